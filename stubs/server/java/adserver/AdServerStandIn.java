// Stand-in for the ad server that the library's GetInfo, AdfurikunEventTracker and house worker
// talk to (the library maker's server, not rebuilt here), on the JDK's own HTTP server:
//   GET  /getinfo?app_id=ID&ad_type=N  the ad info in DATA/getinfo/ID.json; 404 for an unknown app id
//   GET  /files/NAME                   the house ads' files in DATA/files; 404 for an unknown name
//   POST /event                        accepts one JSON event and prints it on a line
// By hand: java -cp target/test-classes adserver.AdServerStandIn PORT DATA
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class AdServerStandIn {
    private final HttpServer server;
    private final Path data;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> getInfoRequests = new CopyOnWriteArrayList<>();

    public AdServerStandIn(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getinfo", this::getInfo);
        server.createContext("/files/", this::file);
        server.createContext("/event", this::event);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        new AdServerStandIn(Integer.parseInt(args[0]), Paths.get(args[1])).start();
        System.out.println("ad server stand-in on port " + args[0] + ", data in " + args[1]);
    }

    public AdServerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The JSON of each event received, in order. */
    public List<String> events() {
        return events;
    }

    /** The app id of each getinfo request received, in order. */
    public List<String> getInfoRequests() {
        return getInfoRequests;
    }

    private void getInfo(HttpExchange exchange) throws IOException {
        String appId = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("app_id=")) {
                appId = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
            }
        }
        getInfoRequests.add(String.valueOf(appId));
        reply(exchange, appId == null ? null : data.resolve("getinfo").resolve(appId + ".json"));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        reply(exchange, data.resolve("files").resolve(name));
    }

    private void event(HttpExchange exchange) throws IOException {
        String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        events.add(event);
        System.out.println("event " + event);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private static void reply(HttpExchange exchange, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
