// Stand-in for the app's backend (cannot be had): one HTTP call as the handlers see it, with its
// path after /v3, query, form fields (url-encoded or multipart text parts) and JSON body.
package apistub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Request {
    final String method;
    /** The path's segments after the leading "v3", decoded. */
    final List<String> path = new ArrayList<>();
    final Map<String, String> query = new HashMap<>();
    final Map<String, String> form = new HashMap<>();
    /** Names of multipart parts that carried a file (their content is not kept). */
    final List<String> files = new ArrayList<>();
    /** The body when it is JSON, else null. */
    final JsonElement json;
    /** The values of the matched route's {} segments. */
    final List<String> args = new ArrayList<>();
    private final HttpExchange exchange;
    Store.User user;
    String token;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod().toUpperCase();
        String[] segments = exchange.getRequestURI().getRawPath().split("/");
        for (String segment : segments) {
            if (!segment.isEmpty()) {
                path.add(decode(segment.replace("+", "%2B")));
            }
        }
        if (!path.isEmpty() && path.get(0).equals("v3")) {
            path.remove(0);
        }
        parsePairs(exchange.getRequestURI().getRawQuery(), query);

        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = header("Content-Type") == null ? "" : header("Content-Type").toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parsePairs(text, form);
        } else if (type.startsWith("multipart/")) {
            parseMultipart(new String(body, StandardCharsets.ISO_8859_1), header("Content-Type"));
        }
        json = type.contains("json") || text.trim().startsWith("{") ? Json.parse(text) : null;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String arg(int index) {
        return args.get(index);
    }

    /** A form field, else a query parameter, else a member of a JSON object body; null when absent. */
    String field(String name) {
        String value = form.containsKey(name) ? form.get(name) : query.get(name);
        if (value == null && json != null && json.isJsonObject()) {
            value = Json.str(json.getAsJsonObject(), name);
        }
        return value;
    }

    /** The first of these fields that is present and not blank. */
    String anyField(String... names) {
        for (String name : names) {
            String value = field(name);
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return null;
    }

    JsonObject body() {
        return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    /** A required number field. */
    double number(String name) {
        if (Store.empty(field(name))) {
            throw ApiError.bad("The field " + name + " is needed");
        }
        return number(name, 0);
    }

    /** A number field, or the given value when it is absent. */
    double number(String name, double otherwise) {
        String value = field(name);
        if (Store.empty(value)) {
            return otherwise;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw ApiError.bad("The field " + name + " must be a number");
        }
    }

    private static void parsePairs(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                into.put(decode(pair), "");
            } else {
                into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Reads the text parts into form and notes the file parts; body is the raw bytes as Latin-1. */
    private void parseMultipart(String body, String contentType) {
        int at = contentType.toLowerCase().indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String name = attribute(headers, "name");
            if (name == null) {
                continue;
            }
            if (attribute(headers, "filename") != null) {
                files.add(name);
            } else {
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }
}
