/*
 * Stub of the ministry's mobile API server (Api.URL), a small working replacement for local runs
 * and tests. It serves one data file: GET <any path>?action=get_objects answers with the file,
 * ?action=get_last_update with {"data":{"update_timestamp": the file's modification time in
 * seconds}}, any other action with HTTP 400. It listens on 127.0.0.1.
 *
 * Run: java stubs/ApiServer.java [port] [data file]   (defaults 18089, src/main/res/raw/data.json)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ApiServer {

    public static HttpServer start(int port, final File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String action = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("action="))
                    action = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
            }
            if ("get_objects".equals(action))
                send(exchange, 200, Files.readAllBytes(data.toPath()));
            else if ("get_last_update".equals(action))
                send(exchange, 200, ("{\"data\":{\"update_timestamp\":" + data.lastModified() / 1000 + "}}").getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 400, ("{\"error\":\"unknown action\"}").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        File data = new File(args.length > 1 ? args[1] : "src/main/res/raw/data.json");
        start(port, data);
        System.out.println("API stub on http://127.0.0.1:" + port + "/mobile-api/?action= serving " + data);
    }
}
