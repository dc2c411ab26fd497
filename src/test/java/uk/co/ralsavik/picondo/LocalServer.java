/*
 * Binds a JDK HttpServer to a free loopback port, records each request as a Request and writes
 * back the Reply that the test's function returns. Tests build client addresses with url, inspect
 * the traffic through requests, and stop the server with close.
 */
package uk.co.ralsavik.picondo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import com.sun.net.httpserver.HttpServer;

/**
 * A loopback HTTP server for tests of the program's web clients. Each request is kept and
 * answered with the reply the test computes from it; a HEAD request gets its status alone.
 */
public final class LocalServer implements AutoCloseable {

    /**
     * contentType is null when the request had no Content-Type header.
     */
    public record Request(String method, String uri, String contentType, String body) {
    }

    /**
     * An empty body sends no content at all.
     */
    public record Reply(int status, String body) {
    }

    private final HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence a copy-on-write
     * list.
     */
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public LocalServer(Function<Request, Reply> answer) throws IOException {
        // Port 0 asks the system for any free port, so runs do not clash over a fixed one; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Recorded before answering, so a request is kept even when the answer function
            // throws.
            requests.add(request);
            Reply reply = answer.apply(request);
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            boolean head = request.method().equals("HEAD");
            // A length of -1 tells HttpServer that no body follows, as both a HEAD reply and an
            // empty reply need.
            exchange.sendResponseHeaders(reply.status(), head || body.length == 0 ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange completes the response.
            exchange.close();
        });
        server.start();
    }

    /**
     * The address of the path on this server.
     */
    public String url(String path) {
        // Reads the bound port, which is known only after the server has been created.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The live list, not a copy: it keeps growing as requests arrive.
     */
    public List<Request> requests() {
        return requests;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
