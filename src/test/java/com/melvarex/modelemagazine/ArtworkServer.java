/*
 * Local HTTP fixture for tests that need Glide to load a real image. start serves the app's
 * launcher PNG from a free loopback port, url builds addresses on that port, and waitFor polls
 * until an asynchronous result shows up. Callers stop the server themselves.
 */
package com.melvarex.modelemagazine;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Serves the launcher PNG at /art.png on loopback; any other path answers 404.
 */
final class ArtworkServer {

    private ArtworkServer() {
    }

    static HttpServer start() throws IOException {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        // Port 0 lets the system pick a free port, which url reads back from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/art.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Glide hands its result over on one of its own threads; waits up to ten seconds for it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks 200 times, 50 ms apart. On timeout it returns quietly, so the caller's next
        // assertion reports the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
