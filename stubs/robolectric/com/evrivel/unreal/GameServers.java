/*
 * Stand-in for the game's servers: one local HTTP server on 127.0.0.1 at a free port. GET serves
 * the files of a folder (a "Range: bytes=N-" header gives 206 and the bytes from N); the bodies
 * POSTed to any path (crash reports, push logs) are kept per path.
 */
package com.evrivel.unreal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameServers implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final HttpServer server;
    private final File folder;
    private final List<String[]> posts = new ArrayList<>();

    public GameServers(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The address of a path on this server, such as "/report".
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The bodies POSTed to path so far, waiting up to timeoutMs until there are at least count.
     */
    public List<String> posts(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (posts) {
            while (true) {
                List<String> bodies = new ArrayList<>();
                for (String[] post : posts) {
                    if (post[0].equals(path)) {
                        bodies.add(post[1]);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (bodies.size() >= count || left <= 0) {
                    return bodies;
                }
                posts.wait(left);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[server] POST " + path + " " + text);
            synchronized (posts) {
                posts.add(new String[] {path, text});
                posts.notifyAll();
            }
        } else {
            File file = new File(folder, path);
            if (!file.isFile()) {
                status = 404;
            } else {
                body = Files.readAllBytes(file.toPath());
                String range = exchange.getRequestHeaders().getFirst("Range");
                Matcher m = range == null ? null : RANGE.matcher(range);
                if (m != null && m.matches()) {
                    int from = (int) Math.min(Long.parseLong(m.group(1)), body.length);
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    body = Arrays.copyOfRange(body, from, body.length);
                    status = 206;
                }
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
