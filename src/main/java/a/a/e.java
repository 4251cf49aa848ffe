/*
 * The licence client's HTTP layer. get and post both go through request, which checks that the
 * server address property is set, prefixes it to the path, sends JSON and parses any reply body,
 * error statuses included, into a JSONObject. The address is read anew on every call, so changing
 * the property affects the next request. Card-key normalising, HMAC signing and the texts for
 * known error codes also live here.
 */
package a.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Card keys, the licence server's address and JSON requests to it. */
final class e {
    /** The system property that holds the licence server's address, e.g. http://127.0.0.1:8765 */
    static final String SERVER_PROPERTY = "mr.license.url";
    /**
     * Applied to both connecting and reading, so an unresponsive server fails after about 10 s in
     * either phase.
     */
    private static final int TIMEOUT_MS = 10_000;

    private e() {
    }

    /** Trims the key and drops the blanks inside it. */
    static String normalizeCardKey(String cardKey) {
        // The \s+ pattern removes every whitespace run anywhere in the key, so " AB CD-\t1234 \n"
        // becomes "ABCD-1234".
        return cardKey == null ? "" : cardKey.replaceAll("\\s+", "");
    }

    /** An error text when the server's address is not set, else null. */
    static String checkConfig() {
        // A property that is blank or only whitespace counts as unset, because serverUrl trims it.
        return serverUrl().length() == 0 ? "未设置授权服务器地址（" + SERVER_PROPERTY + "）" : null;
    }

    private static String serverUrl() {
        return System.getProperty(SERVER_PROPERTY, "").trim();
    }

    static Map<String, String> query(String... keysAndValues) {
        Map<String, String> query = new LinkedHashMap<>();
        // Reads pairs two at a time; an odd trailing key with no value is dropped, e.g.
        // ("a","1","b") gives {a=1}. LinkedHashMap keeps the URL's parameters in call order.
        for (int n = 0; n + 1 < keysAndValues.length; n += 2) {
            query.put(keysAndValues[n], keysAndValues[n + 1]);
        }
        return query;
    }

    static JSONObject get(String path) throws Exception {
        return get(path, null);
    }

    static JSONObject get(String path, Map<String, String> query) throws Exception {
        StringBuilder url = new StringBuilder(path);
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // While the builder's length still equals the path's, nothing has been appended
                // yet, so the first pair gets '?' and later ones '&'; a null value becomes empty,
                // e.g. /x with {a=1,b=null} gives /x?a=1&b=.
                url.append(url.length() == path.length() ? '?' : '&')
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return request("GET", url.toString(), null);
    }

    static JSONObject post(String path, JSONObject body) throws Exception {
        // body must be non-null; its toString is what is sent.
        return request("POST", path, body.toString());
    }

    private static JSONObject request(String method, String path, String body) throws Exception {
        // Checked before any connection is opened, so a missing address surfaces as an IOException
        // carrying the config text.
        String configError = checkConfig();
        if (configError != null) {
            throw new IOException(configError);
        }
        // Base and path are joined by plain concatenation.
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            // Only post passes a body; a GET sends headers alone.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and above read the error stream, so the server's JSON error is still
            // parsed and returned rather than thrown; only an absent stream becomes an
            // IOException.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int read; (read = stream.read(buffer)) != -1; ) {
                    text.write(buffer, 0, read);
                }
            }
            // The whole body must be one JSON object; an empty body, HTML or an array makes the
            // JSONObject constructor throw.
            return new JSONObject(text.toString("UTF-8"));
        } finally {
            // Runs even when writing, reading or parsing throws, so the connection is always
            // released.
            conn.disconnect();
        }
    }

    /** HMAC-SHA256 of the card key, device id and timestamp under the secret, in hex. */
    static String sign(String secret, String cardKey, String deviceId, long timestamp) throws Exception {
        // Example: key ABCD-1234, device d1 and timestamp 1700 sign the text "ABCD-1234|d1|1700",
        // giving 64 hex characters.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String data = cardKey + "|" + deviceId + "|" + timestamp;
        return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            // %02x formats a negative byte as its unsigned value, so -1 gives "ff" and every byte
            // yields exactly two characters.
            out.append(String.format("%02x", value));
        }
        return out.toString();
    }

    static String defaultText(int code) {
        // Codes not listed, such as 1007 or 1009, fall to the default, which embeds the number in
        // the text.
        switch (code) {
            case 1001: return "请输入卡密";
            case 1002: return "卡密不存在";
            case 1003: return "卡密已被禁用";
            case 1004: return "卡密已过期";
            case 1005: return "卡密绑定设备数已达上限";
            case 1006: return "设备未绑定此卡密";
            case 1008: return "服务器维护中";
            case 1010: return "登录状态已失效，请重新验证";
            case 5000: return "服务器内部错误";
            default: return "未知错误（" + code + "）";
        }
    }
}
