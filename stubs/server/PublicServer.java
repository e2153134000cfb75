// Stand-in for the `public` download server that the program fetches plug-ins and releases from:
// serves one folder over HTTP on 127.0.0.1; a folder URL with ?json lists its entries as a JSON
// array, sub-folders ending in '/'.
//
// Usage: java stubs/server/PublicServer.java <folder> <port>   (port 0 picks a free port)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class PublicServer {
    private static final String CONTEXT = "/download/";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java PublicServer.java <folder> <port>");
            System.exit(2);
        }
        Path root = Paths.get(args[0]).toRealPath();
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext(CONTEXT, exchange -> {
            try (exchange) {
                handle(root, exchange);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("serving " + root + " at http://127.0.0.1:"
                + server.getAddress().getPort() + CONTEXT);
        System.out.flush();
    }

    private static void handle(Path root, HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        Path target = resolve(root, exchange.getRequestURI().getPath());
        if (target != null && Files.isRegularFile(target)) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(target));
        } else if (target != null && Files.isDirectory(target)
                && "json".equals(exchange.getRequestURI().getRawQuery())) {
            send(exchange, 200, "application/json", listing(target));
        } else {
            send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Maps a decoded URL path to a file inside root, or null if it is missing or outside. */
    private static Path resolve(Path root, String urlPath) {
        String path = urlPath == null ? "" : urlPath;
        if (!path.startsWith(CONTEXT)) {
            return null;
        }
        try {
            Path target = root.resolve(path.substring(CONTEXT.length())).normalize();
            return target.startsWith(root) && Files.exists(target) ? target : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] listing(Path folder) throws IOException {
        List<String> names = new ArrayList<>();
        try (Stream<Path> entries = Files.list(folder)) {
            entries.forEach(p -> names.add(p.getFileName() + (Files.isDirectory(p) ? "/" : "")));
        }
        Collections.sort(names);
        StringBuilder json = new StringBuilder("[");
        for (String name : names) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('"').append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
