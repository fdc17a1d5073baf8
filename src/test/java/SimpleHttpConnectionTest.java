/*
 * Tests SimpleHttpConnection against a one-shot TLS server. answer() makes a keystore once, then
 * opens a server on a free port. Its thread reads the request headers up to the blank line, plus
 * any Content-Length body, into request, writes the canned response and closes. answer() then
 * opens the connection to origin.test/f through that localhost port, and body() reads the answer
 * until the stream ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.HttpConnection;
import javax.net.ssl.SSLServerSocketFactory;

import org.junit.Test;

/** Response framings and broken answers, from a TLS socket server that answers one request as told. */
public class SimpleHttpConnectionTest {
    private static SSLServerSocketFactory tls;
    private String request;

    private HttpConnection answer(String method, String response) throws Exception {
        if (tls == null) {
            // keytool refuses to add its default alias to a store that already has it, so the old
            // file is deleted first.
            new File("target/test.p12").delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-keystore", "target/test.p12", "-storepass", "test-key", "-storetype", "PKCS12").start().waitFor();
            // These must be set before the first getDefault, which builds the default context from
            // them.
            System.setProperty("javax.net.ssl.keyStore", "target/test.p12");
            System.setProperty("javax.net.ssl.keyStorePassword", "test-key");
            tls = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        }
        ServerSocket server = tls.createServerSocket(0);
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder sb = new StringBuilder();
                while (!sb.toString().endsWith("\r\n\r\n")) {
                    sb.append((char) in.read());
                }
                int length = sb.indexOf("Content-Length: ");
                // 16 is the length of "Content-Length: "; the value runs to the next CR and that
                // many body bytes are read, or none when the header is absent.
                for (int i = length < 0 ? 0 : Integer.parseInt(sb.substring(length + 16, sb.indexOf("\r", length))); i > 0; i--) {
                    sb.append((char) in.read());
                }
                request = sb.toString();
                socket.getOutputStream().write(response.getBytes());
                server.close();
            } catch (IOException e) {
            }
        }).start();
        // Scheme, origin host and path, then the host:port actually connected to.
        HttpConnection conn = SimpleHttpConnection.openConnection("https://", "origin.test", "/f", "localhost:" + server.getLocalPort());
        if (method != null) {
            conn.setRequestMethod(method);
        }
        return conn;
    }

    private static String body(HttpConnection conn) throws IOException {
        InputStream in = conn.openInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            out.write(c);
        }
        return out.toString();
    }

    @Test
    public void readsChunkedLengthHeadAndContinueAnswers() throws Exception {
        // Two chunks, the second with a ;x extension to skip, then the closing 0 chunk: Hello plus
        // space World.
        HttpConnection conn = answer("POST", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nHello\r\n6;x\r\n World\r\n0\r\n\r\n");
        OutputStream out = conn.openOutputStream();
        out.write("a=1".getBytes());
        out.close();
        assertEquals("Hello World", body(conn));
        // Through the proxy the request line carries the full url and Host names the origin; the
        // posted body is sent with its length.
        assertTrue(request, request.startsWith("POST https://origin.test/f HTTP/1.1\r\nHost: origin.test\r\n"));
        assertTrue(request, request.endsWith("Content-Length: 3\r\n\r\na=1"));

        // Content-Length 3 stops the body after abc though six bytes follow; no method set means
        // GET.
        assertEquals("abc", body(answer(null, "HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\nabcdef")));
        assertTrue(request, request.startsWith("GET https://origin.test/f HTTP/1.1\r\n"));
        // HEAD has no body even with a Content-Length of 10.
        assertEquals("", body(answer("HEAD", "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n")));
        // The interim 100 is skipped, and the status and headers of the 201 are used.
        conn = answer("GET", "HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 201 Created\r\nContent-Type: text/x\r\nContent-Length: 2\r\n\r\nok");
        assertEquals(201, conn.getResponseCode());
        assertEquals("text/x", conn.getType());
        assertEquals("ok", body(conn));
    }

    @Test
    public void brokenStatusLineOrHeaderIsAnIOException() throws Exception {
        // A non-HTTP protocol, a status line without a code, a header without a colon, an empty
        // header name and a non-hex chunk size.
        String[] broken = { "ICY 200 OK\r\n\r\n", "HTTP/1.1\r\n\r\n", "HTTP/1.1 200 OK\r\nno colon\r\n\r\n",
                "HTTP/1.1 200 OK\r\n: empty name\r\n\r\n", "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n" };
        for (String response : broken) {
            try {
                answer("GET", response).getResponseCode();
                fail(response);
            } catch (IOException expected) {
            }
        }
    }
}
