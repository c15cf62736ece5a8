/*
 * Runs a small HTTP server on the loopback address for tests that need real network responses. The
 * constructor binds a free port and starts serving at once; serve and handle register paths, url
 * builds links on the bound port, and stop shuts the server down.
 */
package com.mivorio.dev137436.app216468;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * An HTTP server of the test's own on 127.0.0.1.
 */
final class LocalServer {
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default. url
        // reads the real port back afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange runs on a pool thread, so a slow handler does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Answers path with body of the given content type. */
    void serve(String path, String contentType, byte[] body) {
        handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The body length is sent in advance, so the response uses a fixed length rather than
            // chunks; the body must not change after serve is called.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    void handle(String path, HttpHandler handler) {
        // HttpServer matches contexts by path prefix, so a path also answers requests for longer
        // paths beneath it.
        server.createContext(path, handler);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still running.
        server.stop(0);
    }
}
