/*
 * Part of the stand-in for the app's own backend (see StandInServer): one request and its answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A request to the stand-in server: method, path, parameters (query, then form body) and body. */
final class Request {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    final HttpExchange exchange;
    final String method;
    /** The decoded path, e.g. "/media/image.php". */
    final String path;
    /** The raw query, without '?', or "". */
    final String query;
    /** The request body, possibly empty. */
    final byte[] body;
    /** True when the body is form-encoded (application/x-www-form-urlencoded). */
    final boolean form;
    /** The query parameters and then the form parameters of a form-encoded body, decoded (first value wins). */
    final Map<String, String> params;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        path = exchange.getRequestURI().getPath();
        String q = exchange.getRequestURI().getRawQuery();
        query = q == null ? "" : q;
        body = readAll(exchange.getRequestBody());
        Map<String, String> p = new LinkedHashMap<String, String>();
        parseForm(query, UTF_8, p);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        form = type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded");
        if (form) {
            parseForm(new String(body, charsetOf(type)), charsetOf(type), p);
        }
        params = Collections.unmodifiableMap(p);
    }

    /** The request line as the server log keeps it: "GET /path?query". */
    String line() {
        return method + " " + path + (query.isEmpty() ? "" : "?" + query);
    }

    String param(String name) {
        return params.get(name);
    }

    /** The parameter as an int, or dflt when it is missing or not a number. */
    int intParam(String name, int dflt) {
        String value = params.get(name);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return dflt;
    }

    boolean isTrue(String name) {
        return "true".equalsIgnoreCase(params.get(name));
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = data == null || data.length == 0;
        exchange.sendResponseHeaders(status, empty ? -1 : data.length);
        if (!empty) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    void sendJson(String json) throws IOException {
        send(200, "application/json; charset=utf-8", json.getBytes(UTF_8));
    }

    void sendText(int status, String text) throws IOException {
        send(status, "text/plain; charset=utf-8", text.getBytes(UTF_8));
    }

    void notFound(String why) throws IOException {
        sendText(404, why + "\n");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static Charset charsetOf(String contentType) {
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                try {
                    return Charset.forName(part.substring(8).trim().replace("\"", ""));
                } catch (RuntimeException ignored) {
                    break;
                }
            }
        }
        return UTF_8;
    }

    private static void parseForm(String form, Charset charset, Map<String, String> into)
            throws UnsupportedEncodingException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset.name());
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset.name());
            if (!into.containsKey(name)) {
                into.put(name, value);
            }
        }
    }
}
