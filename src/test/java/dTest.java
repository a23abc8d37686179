/*
 * Tests d over its real b against the JDK's HttpServer on a free local port: the handler stores
 * the request body in received and answers with the status and body the test set beforehand. One
 * test checks the escaped, TAB-joined request and the splitting of the reply into lines, the other
 * that any status but 200 becomes e with the trimmed body or HTTP plus the status.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

/** d and its b over HTTP: the reply's lines, and the service's errors. */
public class dTest {

    /**
     * status and body are set by the test before each call, and received is written by the
     * server's handler thread.
     */
    HttpServer server;
    String received;
    int status;
    String body;

    d client() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer that there is no response body, used when body is empty.
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        // "key" and 3 become the first two fields of every request line.
        return new d(new b(), "http://127.0.0.1:" + server.getAddress().getPort() + "/", "key", 3);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void sendsEscapedFieldsAndSplitsTheReplyIntoLines() throws Exception {
        d client = client();
        status = 200;
        body = "";
        long before = System.currentTimeMillis();
        // An empty reply has no lines; the third field shows TAB, backslash and newline escaped.
        assertEquals(0, client.a(new String[]{"send", "1", "a\tb\\c\nd"}).length);
        assertEquals("key\t3\tsend\t1\ta\\tb\\\\c\\nd", received);
        assertTrue(client.a() >= before);

        // Lines are split only at newline and returned raw, escapes and TABs left for f.a; the
        // empty middle line stays, and the last needs no newline.
        body = "x\\ty\tz\n\nlast";
        assertArrayEquals(new String[]{"x\\ty\tz", "", "last"}, client.a(new String[]{"chats", "0"}));
    }

    @Test
    public void otherStatusThrowsTheServiceMessageOrTheStatus() throws Exception {
        d client = client();
        // 299 is an error too, since only 200 counts as success; the trailing newline is trimmed
        // off the message.
        status = 299;
        body = "Unbekannter Chat\n";
        assertError(client, "Unbekannter Chat");
        status = 500;
        // With an empty body the message falls back to HTTP and the status.
        body = "";
        assertError(client, "HTTP 500");
    }

    static void assertError(d client, String message) throws Exception {
        try {
            client.a(new String[]{"hello"});
            fail("no error");
        } catch (e error) {
            assertEquals(message, error.getMessage());
        }
    }
}
