// Stand-in for the config server and the upload servers that can't be had: a JDK HttpServer on this machine.
// Check-update requests are answered from config files in a folder: <code>.json holds
// {"version": n, "type": 1|2|3, "networkType": 0|1, "data": <the config>}; a code without a file gets version -2.
// Event (/track) and balance (/balance) uploads are kept, in memory and in <folder>/received.log, and answered {"code":200}.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class StubServer {
    private final HttpServer server;
    private final File folder;
    private final List<String[]> received = new ArrayList<>();

    public StubServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies received on a path ("/track" or "/balance"), in order. */
    public synchronized List<String> received(String path) {
        List<String> bodies = new ArrayList<>();
        for (String[] entry : received) {
            if (entry[0].equals(path)) bodies.add(entry[1]);
        }
        return bodies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.endsWith("/checkUpdate")) {
                String productId = path.split("/")[2];
                reply(exchange, 200, checkUpdate(productId, new JSONObject(body), exchange).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/download/")) {
                File file = new File(folder, path.substring("/download/".length()) + ".json");
                if (file.exists()) reply(exchange, 200, content(file));
                else reply(exchange, 404, new byte[0]);
            } else {
                synchronized (this) {
                    received.add(new String[]{path, body});
                    Files.writeString(new File(folder, "received.log").toPath(), path + " " + body + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                reply(exchange, 200, "{\"code\":200}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject checkUpdate(String productId, JSONObject request, HttpExchange exchange) throws Exception {
        JSONArray configs = new JSONArray();
        int maxVersion = 0;
        JSONArray asked = request.getJSONArray("configs");
        for (int i = 0; i < asked.length(); i++) {
            String code = asked.getJSONObject(i).getString("code");
            File file = new File(folder, code + ".json");
            JSONObject item = new JSONObject().put("code", code);
            if (file.exists()) {
                JSONObject config = new JSONObject(Files.readString(file.toPath()));
                int version = config.getInt("version");
                maxVersion = Math.max(maxVersion, version);
                item.put("version", version).put("type", config.optInt("type", 2))
                        .put("networkType", config.optInt("networkType"))
                        .put("url", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/download/" + code)
                        .put("md5", md5(productId, content(file)));
            } else {
                item.put("version", -2).put("type", 2);
            }
            configs.put(item);
        }
        return new JSONObject().put("code", 200).put("maxVersion", maxVersion).put("configs", configs);
    }

    private static byte[] content(File file) throws Exception {
        Object data = new JSONObject(Files.readString(file.toPath())).get("data");
        return data.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(String key, byte[] content) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(content)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void reply(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
