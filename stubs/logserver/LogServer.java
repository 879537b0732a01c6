/*
 * Stand-in for the maker's log server, which can't be had: a small HTTP server on this machine that
 * stores each log the app posts (BelvoTec.uploadLog, to the URL of the string log_upload_url).
 * Start it with:  java stubs/logserver/LogServer.java [port] [file]   (defaults: 8089, received-logs.txt)
 */
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LogServer {
    private final HttpServer server;
    private final String file;
    /** The bodies received, in order. */
    public final List<String> received = new ArrayList<String>();

    public LogServer(int port, String file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/log", this::receive);
        server.start();
    }

    private void receive(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (received) {
                received.add(body);
                try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                    out.write(body);
                }
            }
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String file = args.length > 1 ? args[1] : "received-logs.txt";
        new LogServer(port, file);
        System.out.println("Log server on http://localhost:" + port + "/log, storing logs in " + file);
    }
}
