import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** HTTP-Transport: schickt einen Auftrag per POST und liefert die Antwort als Text. */
public class b {

    /**
     * POSTs body to url as UTF-8. Status 200 returns the reply's text; any other status throws
     * e with the reply's text, or "HTTP status" where it is empty. A failed connection is an
     * IOException.
     */
    public String a(String url, String body) throws IOException, e {
        HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
        try {
            byte[] data = body.getBytes("UTF-8");
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream out = conn.openOutputStream();
            out.write(data);
            out.close();

            int status = conn.getResponseCode();
            String text;
            try {
                text = read(conn);
            } catch (IOException noBody) {
                // manche Geraete liefern bei Fehlern keinen Inhalt
                if (status == HttpConnection.HTTP_OK) {
                    throw noBody;
                }
                text = "";
            }
            if (status != HttpConnection.HTTP_OK) {
                throw new e(text.length() > 0 ? text.trim() : "HTTP " + status);
            }
            return text;
        } finally {
            conn.close();
        }
    }

    private static String read(HttpConnection conn) throws IOException {
        InputStream in = conn.openInputStream();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
