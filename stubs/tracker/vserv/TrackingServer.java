/*
 * STAND-IN for the Vserv analytics tracking server that VservAgent reports to
 * (http://s.vserv.mobi/analytic/track.php), which cannot be had here. It is not
 * part of the MIDlet: the emulator's JVM reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the agent keeps its URL.
 * It answers each tracking request with 200, gives a device that sends an empty
 * uId a new analytics id in X-VSER-ANALYTIC-ID (ids it has given are not given
 * again while it runs), keeps the id of one that sends it, and logs each
 * request's event fields.
 *
 * Run: java -cp target/test-classes vserv.TrackingServer PORT
 */
package vserv;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TrackingServer {

    private static final String[] FIELDS = { "propId", "mn", "mv", "vr", "uId", "st" };

    private final HttpServer server;

    private final PrintStream log;

    private final List<Map<String, String>> requests = new ArrayList<>();

    private int lastId;

    public TrackingServer(int port, PrintStream log) throws IOException {
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/analytic/track.php", this::track);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The query fields of each request so far, in order. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void track(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            fields.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
        }
        String id;
        synchronized (this) {
            String uId = fields.get("uId");
            id = uId == null || uId.isEmpty() ? "" + ++lastId : uId;
            requests.add(fields);
            StringBuilder line = new StringBuilder(fields.containsKey("mn") ? "start" : "end");
            for (String field : FIELDS) {
                if (fields.containsKey(field)) {
                    line.append(' ').append(field).append('=').append(fields.get(field));
                }
            }
            log.println(line.append(" -> X-VSER-ANALYTIC-ID ").append(id));
        }
        exchange.getResponseHeaders().add("X-VSER-ANALYTIC-ID", id);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]), System.out);
        System.out.println("tracking stand-in on 127.0.0.1:" + server.port());
    }
}
