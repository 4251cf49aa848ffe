// Stand-in for the licence server, which is outside code and cannot be had here. It holds no card
// keys: every activation, verification and unbind is refused (code 1002). Notices and the latest
// version come from the optional FILE (a properties file, see example.properties).
// Run: java stubs/LicenseServer.java PORT [FILE]   (listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LicenseServer {

    public static void main(String[] args) throws Exception {
        Properties file = new Properties();
        if (args.length > 1) {
            try (Reader reader = Files.newBufferedReader(Path.of(args[1]))) {
                file.load(reader);
            }
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String json;
            if ("POST".equals(exchange.getRequestMethod())) {
                json = "{\"code\":1002,\"msg\":\"卡密不存在（授权服务器替身不持有任何卡密）\"}";
            } else if (query.containsKey("device_id")) {
                json = "{\"code\":0,\"data\":{\"notices\":[" + notice(file) + "]}}";
            } else if (query.containsKey("platform")) {
                json = "{\"code\":0,\"data\":" + update(file, query.get("current_version_code")) + "}";
            } else {
                json = "{\"code\":0,\"msg\":\"ok\"}";
            }
            byte[] out = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out);
            }
        });
        server.start();
        System.out.println("licence server stand-in on http://127.0.0.1:" + port);
    }

    private static String notice(Properties file) {
        String content = file.getProperty("notice.content", "");
        if (content.isEmpty()) return "";
        return "{\"title\":" + quote(file.getProperty("notice.title", "")) + ",\"content\":" + quote(content) + "}";
    }

    private static String update(Properties file, String currentCode) {
        int latest = Integer.parseInt(file.getProperty("latest.version_code", "0"));
        int current = currentCode == null ? 0 : Integer.parseInt(currentCode);
        return "{\"has_update\":" + (latest > current)
                + ",\"force_update\":" + Boolean.parseBoolean(file.getProperty("force", "false"))
                + ",\"version_name\":" + quote(file.getProperty("latest.version_name", ""))
                + ",\"changelog\":" + quote(file.getProperty("changelog", ""))
                + ",\"download_url\":" + quote(file.getProperty("download_url", ""))
                + ",\"size\":" + quote(file.getProperty("size", "")) + "}";
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
