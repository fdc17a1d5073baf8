/*
 * Sets up what the MIDlet talks to and starts it: start() is synchronized and checks started,
 * serves pages/ plus a few computed paths on port 18000, launches the gateway stub as its own JVM,
 * writes the JAD that WebClient.startApp reads, waits for the gateway port, runs Headless and
 * waits for the Home card. The other static helpers read GameController.screen.segments, each an {
 * item, text, box } array, to tell tests what is shown and to move the focus.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.microemu.app.Headless;

/** Starts, once per JVM, a web server over pages/, the gateway stand-in and the MIDlet in Headless. */
final class Browser implements HttpHandler {
    static final String SITE = "http://localhost:18000/";
    static final String GATEWAY = "localhost:18090";
    /**
     * Written on the server's pool threads and read by test threads, hence volatile; echo stores
     * method, body and query, and slow stores slow.
     */
    static volatile String received;
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18000), 0);
        server.createContext("/", new Browser());
        // A cached pool keeps slow.wml's 20 second sleep from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // java runs the stub's source file directly, and the shutdown hook ends that process when
        // the test JVM exits.
        Process gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Gateway.java", "18090")
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
        File jad = new File("target/test.jad");
        try (FileWriter w = new FileWriter(jad)) {
            // MIDlet-Version 1.0.0 is what Updater compares with the served update descriptors.
            w.write("MIDlet-1: WebClient, , WebClient\nMIDlet-Name: WebClient\nMIDlet-Vendor: WebClient\n"
                    + "MIDlet-Version: 1.0.0\nWebClient-Home: " + SITE + "index.wml\n"
                    + "WebClient-Ucad-Url: http://" + GATEWAY + "/ucad\nWebClient-Ucad-Key: test\n"
                    + "WebClient-Update-Url: " + SITE + "update.xml\nWebClient-Debug: 0\n");
        }
        // Polls the gateway port up to 100 times, 100 ms apart, and goes on after about 10 seconds
        // even if it never answered.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", 18090)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "WebClient" });
        waitFor("Home");
    }

    public void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] data;
        if (path.equals("/cgi-bin/echo.py")) {
            String query = exchange.getRequestURI().getRawQuery();
            // E.g. a POST with body name=alice and no query gives POST name=alice; the card shows
            // it url-decoded, with & escaped for WML.
            received = exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8") + (query == null ? "" : query);
            data = ("<wml><card title=\"Received\"><p>" + URLDecoder.decode(received, "UTF-8").replace("&", "&amp;") + "</p></card></wml>").getBytes("UTF-8");
        } else if (path.equals("/slow.wml")) {
            received = "slow";
            // Length 0 starts an open-ended chunked body, so half a card goes out and the
            // connection stays busy for 20 seconds.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<wml><card title=\"Slow\"><p>".getBytes());
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e) {
            }
            exchange.close();
            return;
        } else if (path.equals("/deck.wml")) {
            // Serves the decoded query as the page, pairing with deck().
            data = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8").getBytes("UTF-8");
        } else if (path.equals("/same.xml")) {
            data = "<update><version>1.0</version><url>http://localhost/x.jad</url></update>".getBytes();
        } else {
            data = Files.readAllBytes(new File("pages" + path).toPath());
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/vnd.wap.wml; charset=utf-8");
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    /** Waits until the shown card's title and text hold the text. */
    static void waitFor(String text) throws InterruptedException {
        String shown = null;
        for (int i = 0; i < 100; i++) {
            AppScreen screen = GameController.screen;
            // shown is updated inside the condition so the error names the last title and text
            // seen.
            if (screen != null && screen.card != null && (shown = screen.card.title + "\n" + shown()).contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(text + " not shown in " + shown);
    }

    /** The url of a deck served as it is given. */
    static String deck(String wml) throws java.io.UnsupportedEncodingException {
        return SITE + "deck.wml?" + java.net.URLEncoder.encode(wml, "UTF-8");
    }

    static void open(String url) {
        GameController.handleRequest(new Request(url));
    }

    /** The shown card's text as laid out on the screen, one line a row. */
    static String shown() {
        StringBuilder sb = new StringBuilder();
        int y = 0;
        for (Object o : GameController.screen.segments) {
            int[] box = (int[]) ((Object[]) o)[2];
            // A new row starts whenever the segment's y changes; segments in one row are joined
            // without a separator.
            if (box[1] != y) {
                sb.append('\n');
                y = box[1];
            }
            sb.append(((Object[]) o)[1]);
        }
        return sb.toString();
    }

    /** The segment showing the text, as { item, text, box }. */
    static Object[] segment(String text) {
        for (Object o : GameController.screen.segments) {
            if (text.equals(((Object[]) o)[1])) {
                return (Object[]) o;
            }
        }
        throw new AssertionError(text + " not shown in " + shown());
    }

    /** Moves the focus down to the item showing the text, once the screen shows. */
    static void focus(String text) throws InterruptedException {
        // Slot 3 of the segment's item is what gets compared with the card's cardLinks entries.
        Object key = ((Object[]) segment(text)[0])[3];
        AppScreen screen = GameController.screen;
        // dispatchKey ignores keys while the screen is not shown, so this waits up to 5 seconds
        // first.
        for (int i = 0; i < 50 && !screen.isShown(); i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 20 && (screen.focus < 0 || !key.equals(screen.card.cardLinks.elementAt(screen.focus))); i++) {
            // 6 is Canvas.DOWN; there are at most 20 presses, and no failure if the item is never
            // reached.
            WebClient.instance.dispatchKey(6);
        }
    }
}
