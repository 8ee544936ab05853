package com.minevel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * STAND-IN for the licence server, which is not available here. It answers every licence request
 * with 403 "refused": it never grants a licence. Start it with
 * java stubs/server/com/minevel/stubs/LicenceServer.java [port]
 * and point Constants.licenseServerURL at http://127.0.0.1:port/.
 */
public class LicenceServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "refused".getBytes("UTF-8");
                exchange.sendResponseHeaders(403, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("licence server stand-in, refusing every request, on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
