/*
 * Stand-in for the app's server (BuildConfig.SERVER_URL, http://localhost:4000), for running and
 * testing DriverKeepAliveService on this machine. It answers only what the app asks of it:
 * POST /api/driver/heartbeat. Each line typed on standard input queues one new order; a heartbeat
 * answers {"newOrders": n}, n being the orders queued since the last answer.
 *
 * Run: java stubs/HeartbeatServer.java [port]   (listens on 127.0.0.1, port 4000 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HeartbeatServer {
    private static final Pattern ROLES = Pattern.compile("\"roles\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final AtomicInteger queuedOrders = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4000;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", HeartbeatServer::handle);
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + port + " (Enter queues a new order)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        while (in.readLine() != null) {
            System.out.println("Queued orders: " + queuedOrders.incrementAndGet());
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())
                || !"/api/driver/heartbeat".equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 404, "{\"error\": \"not found\"}");
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (token.isEmpty()) {
            answer(exchange, 401, "{\"error\": \"unauthorized\"}");
            return;
        }
        Matcher roles = ROLES.matcher(body);
        int newOrders = queuedOrders.getAndSet(0);
        System.out.println("Heartbeat token=" + token + " roles=" + (roles.find() ? roles.group(1) : "")
                + " newOrders=" + newOrders);
        answer(exchange, 200, "{\"newOrders\": " + newOrders + "}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
