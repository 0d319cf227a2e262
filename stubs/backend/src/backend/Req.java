// Stand-in back end: one request, its normalised path and its parameters merged from query, form, multipart and JSON body (and multipart files).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Req {
    final String method;
    /** Path as sent, with "//" collapsed and no trailing "/". */
    final String path;
    /** Lower-case path without a leading /ucity, /app or /api: the routing key. */
    final String route;
    final int port;
    private final Map<String, String> params = new HashMap<>();
    /** The bytes of the multipart file parts, by field name. */
    final Map<String, byte[]> files = new HashMap<>();
    private final HttpExchange ex;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod();
        port = ex.getLocalAddress().getPort();
        URI uri = ex.getRequestURI();
        // "//Api/x" is parsed as a network-path reference: its first segment lands in the authority.
        String raw = (uri.getRawAuthority() != null && uri.getScheme() == null ? "/" + uri.getRawAuthority() : "")
                + (uri.getRawPath() == null ? "" : uri.getRawPath());
        String p = decode(raw).replaceAll("/{2,}", "/");
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        path = p;
        String r = p.toLowerCase(Locale.ROOT);
        while (r.matches("/(ucity|app|api)/.*")) r = r.substring(r.indexOf('/', 1));
        route = r;
        form(uri.getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        String text = new String(body, StandardCharsets.UTF_8);
        String given = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")); // the boundary keeps its case
        if (type.startsWith("multipart/")) multipart(new String(body, StandardCharsets.ISO_8859_1), given.substring(type.indexOf("boundary=") + 9));
        else if (text.trim().startsWith("{")) json(text);
        else form(text);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void put(String k, String v) {
        if (k.trim().isEmpty()) return;
        params.put(k.trim().toLowerCase(Locale.ROOT), v == null ? "" : v.trim());
    }

    private void form(String s) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) put(urlDecode(pair), "");
            else put(urlDecode(pair.substring(0, eq)), urlDecode(pair.substring(eq + 1)));
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void json(String s) {
        try {
            JsonObject o = Json.parse(s).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet())
                put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        } catch (RuntimeException e) {
            // not JSON after all
        }
    }

    private void multipart(String s, String boundary) {
        boundary = boundary.replace("\"", "");
        for (String part : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            byte[] raw = value.getBytes(StandardCharsets.ISO_8859_1); // the part as sent: text in UTF-8, a file as it is
            if (part.substring(0, head).contains("filename=")) files.put(field, raw);
            put(field, new String(raw, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A parameter, case-insensitive and trimmed; "" when absent. */
    String p(String name) {
        String v = params.get(name.toLowerCase(Locale.ROOT));
        return v == null ? "" : v;
    }

    int i(String name, int def) {
        try {
            return Integer.parseInt(p(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    String header(String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v.trim();
    }

    /** The user token from the ITPS_TOKEN / UCITY_USER_TOKEN headers or the ITPS_TOKEN / Token parameters. */
    String token() {
        for (String v : new String[]{header("ITPS_TOKEN"), header("UCITY_USER_TOKEN"), p("ITPS_TOKEN"), p("Token")})
            if (!v.isEmpty()) return v;
        return "";
    }
}
