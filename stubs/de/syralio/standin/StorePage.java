/*
 * Stand-in for the app store's page of this app, served on this machine for the runs and tests
 * (VersionChecker reads the address from the system property syralio.store.url). It answers
 * every request with a page whose seventh "htlgb" element holds the version it was given.
 */
package de.syralio.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StorePage {
    private final HttpServer server;

    public StorePage(final String version) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            StringBuilder page = new StringBuilder("<html><body>");
            for (int i = 0; i < 6; i++) {
                page.append("<div class=\"htlgb\">field ").append(i).append("</div>");
            }
            page.append("<div class=\"htlgb\">").append(version).append("</div></body></html>");
            byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to give as syralio.store.url: the package name follows it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/store/apps/details?id=";
    }

    public void stop() {
        server.stop(0);
    }
}
