/*
 * Stand-in for the Parse REST backend: it keeps the objects the SDK saves in memory, applies the
 * Increment and Delete operations, and answers equality queries (also when the SDK sends them as
 * a POST with "_method":"GET") and batches. setAvailable(false) makes it refuse every call.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ParseServer extends LocalServer {

    private final Map<String, List<JSONObject>> classes = new HashMap<>();
    private final Map<String, Integer> queries = new HashMap<>();
    private volatile boolean available = true;

    public ParseServer() throws IOException {
    }

    /** Forgets every object and answers again. */
    public synchronized void reset() {
        classes.clear();
        queries.clear();
        available = true;
    }

    public String getUrl() {
        return getOrigin() + "/parse/";
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** Copies of the stored objects of a class. */
    public synchronized List<JSONObject> objects(String className) throws JSONException {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject object : stored(className)) {
            copies.add(new JSONObject(object.toString()));
        }
        return copies;
    }

    /** How many queries of a class were answered so far. */
    public synchronized int queries(String className) {
        return queries.containsKey(className) ? queries.get(className) : 0;
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        if (!available) {
            sendJson(exchange, 503, new JSONObject().put("code", 1).put("error", "Service unavailable"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String body = readBody(exchange);
        JSONObject params = body.isEmpty() ? new JSONObject(queryParams(exchange)) : new JSONObject(body);
        String method = params.optString("_method", exchange.getRequestMethod());
        params.remove("_method");
        if (path.equals("/parse/batch")) {
            JSONArray results = new JSONArray();
            JSONArray requests = params.getJSONArray("requests");
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                Object result = execute(request.getString("method"), request.getString("path"), request.optJSONObject("body"));
                results.put(new JSONObject().put("success", result));
            }
            sendJson(exchange, 200, results);
        } else if (path.startsWith("/parse/classes/")) {
            Object result = execute(method, path, params);
            sendJson(exchange, result == null ? 404 : "POST".equals(method) ? 201 : 200,
                    result == null ? new JSONObject().put("code", 101).put("error", "object not found") : result);
        } else {
            sendJson(exchange, 404, new JSONObject().put("code", 1).put("error", "unknown path " + path));
        }
    }

    private synchronized Object execute(String method, String path, JSONObject params) throws JSONException {
        String[] parts = path.substring(path.indexOf("/classes/") + "/classes/".length()).split("/");
        String className = parts[0];
        JSONObject object = parts.length > 1 ? find(className, parts[1]) : null;
        String now = now();
        if ("GET".equals(method) && parts.length == 1) {
            return query(className, params);
        } else if ("GET".equals(method)) {
            return object;
        } else if ("POST".equals(method)) {
            object = new JSONObject().put("objectId", UUID.randomUUID().toString().substring(0, 10))
                    .put("createdAt", now).put("updatedAt", now);
            apply(object, params);
            stored(className).add(object);
            return new JSONObject().put("objectId", object.getString("objectId")).put("createdAt", now);
        } else if ("PUT".equals(method) && object != null) {
            apply(object, params);
            object.put("updatedAt", now);
            return new JSONObject().put("updatedAt", now);
        }
        return null;
    }

    private JSONObject query(String className, JSONObject params) throws JSONException {
        queries.put(className, queries(className) + 1);
        Object whereValue = params.opt("where");
        JSONObject where = whereValue instanceof String ? new JSONObject((String) whereValue)
                : whereValue instanceof JSONObject ? (JSONObject) whereValue : new JSONObject();
        int limit = params.has("limit") ? Integer.parseInt(params.get("limit").toString()) : 100;
        JSONArray results = new JSONArray();
        for (JSONObject object : stored(className)) {
            if (results.length() < limit && matches(object, where)) {
                results.put(object);
            }
        }
        JSONObject answer = new JSONObject().put("results", results);
        if (params.has("count")) {
            answer.put("count", results.length());
        }
        return answer;
    }

    private static boolean matches(JSONObject object, JSONObject where) {
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value == null || !value.toString().equals(where.opt(key).toString())) {
                return false;
            }
        }
        return true;
    }

    private static void apply(JSONObject object, JSONObject changes) throws JSONException {
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object change = changes.get(key);
            String op = change instanceof JSONObject ? ((JSONObject) change).optString("__op", null) : null;
            if ("Increment".equals(op)) {
                object.put(key, object.optLong(key, 0) + ((JSONObject) change).getLong("amount"));
            } else if ("Delete".equals(op)) {
                object.remove(key);
            } else {
                object.put(key, change);
            }
        }
    }

    private JSONObject find(String className, String objectId) {
        for (JSONObject object : stored(className)) {
            if (objectId.equals(object.optString("objectId"))) {
                return object;
            }
        }
        return null;
    }

    private List<JSONObject> stored(String className) {
        List<JSONObject> objects = classes.get(className);
        if (objects == null) {
            objects = new ArrayList<>();
            classes.put(className, objects);
        }
        return objects;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
