// Stand-in for the app's server: routing, request parsing and the reply envelope (Error, Message, ReturnedObject/ReturnedObjectList).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Matches "METHOD a/{var}/b" patterns (relative to WmsServer.BASE) and runs one action at a time. */
final class Router implements HttpHandler {
    interface Action {
        JsonObject run(Req req);
    }

    /** What an action sees: path variables, query parameters and the JSON body (empty object if none). */
    static final class Req {
        final Map<String, String> vars;
        final Map<String, String> query;
        final JsonElement body;

        Req(Map<String, String> vars, Map<String, String> query, JsonElement body) {
            this.vars = vars;
            this.query = query;
            this.body = body;
        }

        String var(String name) {
            return vars.get(name);
        }

        int intVar(String name) {
            try {
                return Integer.parseInt(vars.get(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        JsonObject obj() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Action action;

        Route(String method, String pattern, Action action) {
            this.method = method;
            this.parts = split(pattern);
            this.action = action;
        }
    }

    static boolean verbose;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final List<Route> routes = new ArrayList<>();
    private final Object lock;

    Router(Object lock) {
        this.lock = lock;
    }

    void add(String method, String pattern, Action action) {
        routes.add(new Route(method, pattern, action));
    }

    // ---- reply envelope ----

    static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("Error", false);
        r.addProperty("Message", "");
        return r;
    }

    static JsonObject ok(JsonElement returnedObject) {
        JsonObject r = ok();
        r.add("ReturnedObject", returnedObject);
        return r;
    }

    static JsonObject list(JsonElement returnedObjectList) {
        JsonObject r = ok();
        r.add("ReturnedObjectList", returnedObjectList);
        return r;
    }

    private static final String BARE = "(bare)";

    /** A reply that is sent as the element itself, without the envelope (for a JSON array request). */
    static JsonObject bare(JsonElement element) {
        JsonObject r = new JsonObject();
        r.add(BARE, element);
        return r;
    }

    static JsonObject error(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("Error", true);
        r.addProperty("Message", message);
        return r;
    }

    // ---- dispatch ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getRawPath().substring(WmsServer.BASE.length());
        int status = 200;
        JsonObject reply;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            JsonElement body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            Route found = null;
            Map<String, String> vars = null;
            for (Route r : routes) {
                if (!r.method.equals(method)) continue;
                vars = match(r.parts, split(path));
                if (vars != null) {
                    found = r;
                    break;
                }
            }
            if (found == null) {
                status = 404;
                reply = error("Ruta no encontrada: " + method + " " + path);
            } else {
                Req req = new Req(vars, query(ex.getRequestURI().getRawQuery()), body);
                synchronized (lock) {
                    reply = found.action.run(req);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = error("Error interno: " + e);
        }
        byte[] out = GSON.toJson(reply.has(BARE) ? reply.get(BARE) : reply).getBytes(StandardCharsets.UTF_8);
        if (verbose) System.out.println(method + " " + path + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String[] split(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    private static Map<String, String> match(String[] pattern, String[] segs) {
        if (pattern.length != segs.length) return null;
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            String seg = decode(segs[i]);
            if (pattern[i].startsWith("{")) {
                vars.put(pattern[i].substring(1, pattern[i].length() - 1), seg);
            } else if (!pattern[i].equalsIgnoreCase(seg)) {
                return null;
            }
        }
        return vars;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    /** The app encodes path parts with URLEncoder, so "+" is a space here too. */
    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
