// Stand-in for the maker's WAP gateway (the JAD's alternate host) and its ad service, servers that
// can't be had. A request whose line names an absolute https://host/file, or whose X-Online-Host
// header names the origin, is fetched from that origin over plain http and relayed chunked. Any other
// request is the ad service: /ucad?ad=ID answers a small ad document built from the id, and the ad's
// link /ucad?click=ID a card. Run: java stubs/Gateway.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class Gateway implements HttpHandler {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new Gateway());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String origin = uri.getHost() != null ? uri.getAuthority() : exchange.getRequestHeaders().getFirst("X-Online-Host");
        String type = "text/xml";
        int status = 200;
        byte[] data;
        if (origin == null) {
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
