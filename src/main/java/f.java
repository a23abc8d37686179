import java.util.Vector;

/** Kleine Hilfen: Antwortzeilen zerlegen, Schluessel pruefen, Zahlen formatieren. */
public class f {

    /** Splits one reply line at TAB and undoes the escapes \\, \t and \n. */
    public static String[] a(String line) {
        Vector fields = new Vector();
        StringBuffer field = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\t') {
                fields.addElement(field.toString());
                field.setLength(0);
            } else if (ch == '\\' && i + 1 < line.length()) {
                char next = line.charAt(++i);
                field.append(next == 't' ? '\t' : next == 'n' ? '\n' : next);
            } else {
                field.append(ch);
            }
        }
        fields.addElement(field.toString());
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /** Ein Schluessel ist genau 26 Zeichen lang, jedes a-z oder 2-7. */
    public static boolean a_4(String key) {
        if (key == null || key.length() != 26) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if (!(ch >= 'a' && ch <= 'z' || ch >= '2' && ch <= '7')) {
                return false;
            }
        }
        return true;
    }

    /** Makes a typed key comparable: no whitespace, lower case. */
    public static String c(String typed) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < typed.length(); i++) {
            char ch = typed.charAt(i);
            if (ch > ' ') {
                out.append(Character.toLowerCase(ch));
            }
        }
        return out.toString();
    }

    /** Zwei Ziffern, unter 10 mit einer 0 davor (7 -> "07"). */
    public static String a(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
