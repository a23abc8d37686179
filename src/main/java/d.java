import java.io.IOException;
import java.util.Vector;

/** Client des Chat-Dienstes: ein Auftrag ist eine Zeile, die Antwort sind Zeilen. */
public class d {

    private final b transport;
    private final String url;
    private final String key;
    private final int sessionCount;
    /** Time in ms at which the last request was sent. */
    private long lastSent;

    public d(b transport, String url, String key, int sessionCount) {
        this.transport = transport;
        this.url = url;
        this.key = key;
        this.sessionCount = sessionCount;
    }

    /**
     * Sends the key, the session count and the command's fields, TAB-separated and escaped, and
     * returns the reply's lines; an empty reply has none.
     */
    public String[] a(String[] command) throws IOException, e {
        StringBuffer line = new StringBuffer();
        escape(line, key);
        line.append('\t').append(sessionCount);
        for (int i = 0; i < command.length; i++) {
            line.append('\t');
            escape(line, command[i]);
        }
        lastSent = System.currentTimeMillis();
        String reply = transport.a(url, line.toString());

        Vector lines = new Vector();
        int start = 0;
        while (start < reply.length()) {
            int end = reply.indexOf('\n', start);
            if (end < 0) {
                end = reply.length();
            }
            lines.addElement(reply.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Zeitpunkt in ms, zu dem der letzte Auftrag abging. */
    public long a() {
        return lastSent;
    }

    private static void escape(StringBuffer out, String field) {
        for (int i = 0; i < field.length(); i++) {
            char ch = field.charAt(i);
            if (ch == '\\') {
                out.append("\\\\");
            } else if (ch == '\t') {
                out.append("\\t");
            } else if (ch == '\n') {
                out.append("\\n");
            } else {
                out.append(ch);
            }
        }
    }
}
