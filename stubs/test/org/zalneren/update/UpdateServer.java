// Stand-in for the app's update server (api.update.example), which is not reachable here: a small
// HTTP server on 127.0.0.1 that serves one release. GET /app/v1/update?current=..&platform=android
// gives the release description {"version","size","url","sha256"} (the shape the native core
// stand-in accepts), and its url serves the APK. start() points the code's update address at it
// through the system property zalneren.update.base, which SystemDownloadUpdater and the native core
// stand-in read.
package org.zalneren.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class UpdateServer {
    public final String version;
    public final byte[] apk;
    private HttpServer server;
    private String base;

    public UpdateServer(String version, byte[] apk) {
        this.version = version;
        this.apk = apk;
    }

    /** Starts on a free port of 127.0.0.1 and sets zalneren.update.base; returns the base address. */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/app/v1/update", this::describe);
        server.createContext("/app/v1/files/", this::file);
        server.start();
        System.setProperty("zalneren.update.base", base);
        return base;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            if (base.equals(System.getProperty("zalneren.update.base"))) {
                System.clearProperty("zalneren.update.base");
            }
        }
    }

    private void describe(HttpExchange exchange) throws IOException {
        String body;
        try {
            body = new JSONObject()
                    .put("version", version)
                    .put("size", apk.length)
                    .put("url", base + "/app/v1/files/zalneren-" + version + ".apk")
                    .put("sha256", sha256(apk))
                    .toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/app/v1/files/zalneren-" + version + ".apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", apk);
        } else {
            send(exchange, 404, "text/plain", "нет такого файла".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
