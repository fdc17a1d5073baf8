// Stand-in for the maker's WAP gateway (the JAD's alternate host) and its ad service, servers that
// can't be had. The port takes plain http and TLS (a self-signed key made with keytool at start).
// A request whose line names an absolute https://host/file (over TLS only), or whose X-Online-Host
// header names the origin, is fetched from that origin over plain http and relayed chunked. Any other
// request is the ad service: /ucad?ad=ID answers a small ad document built from the id, and the ad's
// link /ucad?click=ID a card. Run: java stubs/Gateway.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

public class Gateway implements HttpHandler {
    private final boolean secure;

    Gateway(boolean secure) {
        this.secure = secure;
    }

    public static void main(String[] args) throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool();
        int plain = inner(false, pool), tlsPort = inner(true, pool);
        File store = File.createTempFile("gateway", ".p12");
        store.delete();
        store.deleteOnExit();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-keystore", store.getPath(), "-storepass", "gateway", "-storetype", "PKCS12").inheritIO().start().waitFor();
        System.setProperty("javax.net.ssl.keyStore", store.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "gateway");
        SSLSocketFactory tls = (SSLSocketFactory) SSLSocketFactory.getDefault();
        ServerSocket front = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        while (true) {
            Socket client = front.accept();
            pool.execute(() -> {
                try {
                    int first = client.getInputStream().read();
                    boolean handshake = first == 0x16;
                    Socket outer = handshake ? tls.createSocket(client, new ByteArrayInputStream(new byte[] { (byte) first }), true) : client;
                    Socket inner = new Socket(InetAddress.getLoopbackAddress(), handshake ? tlsPort : plain);
                    if (!handshake) {
                        inner.getOutputStream().write(first);
                    }
                    pool.execute(() -> pipe(outer, inner));
                    pipe(inner, outer);
                } catch (IOException e) {
                    close(client);
                }
            });
        }
    }

    private static int inner(boolean secure, ExecutorService pool) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new Gateway(secure));
        server.setExecutor(pool);
        server.start();
        return server.getAddress().getPort();
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String origin = uri.getHost() != null ? uri.getAuthority() : exchange.getRequestHeaders().getFirst("X-Online-Host");
        String type = "text/xml";
        int status = 200;
        byte[] data;
        if ("https".equals(uri.getScheme()) && !secure) {
            status = 403;
            data = "https only over TLS".getBytes(StandardCharsets.UTF_8);
        } else if (origin == null) {
            String query = uri.getQuery() == null ? "" : uri.getQuery();
            String id = query.replaceAll(".*\\b(ad|click)=([^&]*).*", "$2");
            data = (query.contains("click=")
                    ? "<?xml version=\"1.0\"?><wml><card title=\"Ad " + id + "\"><p>The page of ad " + id + ".</p></card></wml>"
                    : "<ad><text>Ad " + id + ": visit our sponsor</text><href>http://"
                            + exchange.getRequestHeaders().getFirst("Host") + "/ucad?click=" + id + "</href></ad>")
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            String file = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + origin + file).openConnection();
            conn.setRequestMethod(exchange.getRequestMethod());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if ("POST".equals(exchange.getRequestMethod())) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(exchange.getRequestBody().readAllBytes());
            }
            status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            data = in == null ? new byte[0] : in.readAllBytes();
            type = conn.getContentType();
        }
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, 0);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
