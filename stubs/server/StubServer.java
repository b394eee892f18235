package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's tracking server: HTTPS on 127.0.0.1:443 for every host the app calls
 * (stubs/hosts points them here), with the certificate build/certificate.sh makes. Its data lives
 * in memory, seeded from stub-data.json; it checks the session cookie and CSRF token as the app
 * sends them and stores what the app adds, edits and deletes. One instance per JVM.
 */
public final class StubServer {
    private static StubServer running;

    /** The live data: one array per kind of record, as in stub-data.json. */
    public JSONObject data;
    /** sessionid -> session record ("username", "started", "agent"). */
    public final Map<String, JSONObject> sessions = new HashMap<>();
    /** Every request served, newest last, as "METHOD path". */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final List<Route> routes = new ArrayList<>();
    private int nextId = 1000;

    private StubServer() throws Exception {
        reset();
        Accounts.register(this);
        Shell.register(this);
        Assets.register(this);
        AssetTabs.register(this);
        Users.register(this);
        Alerts.register(this);
        Billing.register(this);
        Batteries.register(this);
    }

    /** Starts the server once and returns it; later calls return the same instance. */
    public static synchronized StubServer start() {
        if (running == null) {
            try {
                StubServer server = new StubServer();
                server.listen();
                running = server;
            } catch (Exception e) {
                throw new IllegalStateException("Stub server failed to start", e);
            }
        }
        return running;
    }

    /** Reloads the seed data and ends every session. */
    public synchronized void reset() throws IOException, JSONException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-data.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        sessions.clear();
        requests.clear();
        JSONArray seeded = list("sessions");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject session = seeded.getJSONObject(i);
            sessions.put(session.getString("id"), session);
        }
    }

    private void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    /**
     * Adds an endpoint. The pattern is a regular expression for the whole path; its groups are
     * read with Call.group. With auth set, a call without a valid session gets 401.
     */
    public void route(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pattern), auth, handler));
    }

    public synchronized int newId() {
        return nextId++;
    }

    /** The records of one kind in the data. */
    public JSONArray list(String kind) {
        JSONArray array = data.optJSONArray(kind);
        if (array == null) {
            array = new JSONArray();
            put(data, kind, array);
        }
        return array;
    }

    /** The record of that kind whose field equals the value, or null. */
    public JSONObject find(String kind, String field, Object value) {
        JSONArray array = list(kind);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && String.valueOf(item.opt(field)).equals(String.valueOf(value))) {
                return item;
            }
        }
        return null;
    }

    /** Removes the records of that kind whose field equals the value; true if any was there. */
    public boolean remove(String kind, String field, Object value) {
        JSONArray array = list(kind);
        boolean removed = false;
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && String.valueOf(item.opt(field)).equals(String.valueOf(value))) {
                array.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    /** Starts a session for the user and returns its id. */
    public synchronized String openSession(String username, String agent) {
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject session = new JSONObject();
        put(session, "username", username);
        put(session, "started", System.currentTimeMillis());
        put(session, "agent", agent == null ? "" : agent);
        sessions.put(id, session);
        return id;
    }

    /** The ids of the user's open sessions, oldest first. */
    public synchronized List<String> sessionsOf(String username) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : sessions.entrySet()) {
            if (entry.getValue().optString("username").equals(username)) {
                ids.add(entry.getKey());
            }
        }
        ids.sort((a, b) -> Long.compare(sessions.get(a).optLong("started"), sessions.get(b).optLong("started")));
        return ids;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        Call call = null;
        try {
            call = new Call(this, exchange, readAll(exchange.getRequestBody()));
            synchronized (this) {
                requests.add(call.method + " " + call.path);
                reply = dispatch(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, "Server Error: " + e);
        }
        if (call != null && call.cookie("csrftoken") == null) {
            reply.cookie("csrftoken", UUID.randomUUID().toString().replace("-", ""));
        }
        for (String cookie : reply.cookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            exchange.getResponseBody().write(reply.body);
        }
        exchange.close();
    }

    private Reply dispatch(Call call) throws Exception {
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(call.path);
            if (!route.method.equals(call.method) || !matcher.matches()) {
                continue;
            }
            call.matcher = matcher;
            if (call.method.equals("POST") && call.path.startsWith("/json/")) {
                String token = call.param("csrfmiddlewaretoken");
                if (token == null || token.isEmpty()) {
                    token = call.header("X-CSRFToken");
                }
                if (call.cookie("csrftoken") == null || !call.cookie("csrftoken").equals(token)) {
                    return Reply.status(403, "CSRF verification failed.");
                }
            }
            if (route.auth && call.user() == null) {
                return Reply.status(401, "Authentication required.");
            }
            return route.handler.handle(call);
        }
        return Reply.status(404, "Not Found: " + call.path);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** The start of every reply that went well. */
    static JSONObject ok() throws Exception {
        return new JSONObject().put("error", false);
    }

    /** One page ("page", from 1) of the records, each shaped, with lastKey true on the last page. */
    static Reply page(Call call, List<JSONObject> records, int size, String lastKey, Shape shape) throws Exception {
        int page = Math.max(1, call.intParam("page", 1));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(records.size(), page * size); i++) {
            data.put(shape.json(call, records.get(i)));
        }
        return Reply.json(ok().put("data", data).put(lastKey, page * size >= records.size()));
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Answers one endpoint. */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** A record as a reply shows it. */
    interface Shape {
        JSONObject json(Call call, JSONObject record) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, Pattern pattern, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** One request: its path, params (query and form together), cookies and signed-in user. */
    public static final class Call {
        public final StubServer server;
        public final String method;
        public final String path;
        public final Map<String, List<String>> params = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final HttpExchange exchange;
        Matcher matcher;

        Call(StubServer server, HttpExchange exchange, byte[] body) {
            this.server = server;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            if (headers != null) {
                for (String header : headers) {
                    for (String part : header.split(";")) {
                        String[] pair = part.trim().split("=", 2);
                        // Version 1 cookies come quoted, with $-attributes beside them.
                        if (pair.length == 2 && !pair[0].startsWith("$")) {
                            cookies.put(pair[0], pair[1].replaceAll("^\"|\"$", ""));
                        }
                    }
                }
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String part : query.split("&")) {
                String[] pair = part.split("=", 2);
                String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
                String value = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        public String group(int index) {
            return matcher.group(index);
        }

        public String param(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        public List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<>() : values;
        }

        public String cookie(String name) {
            return cookies.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String sessionId() {
            String id = cookie("sessionid");
            return id != null && server.sessions.containsKey(id) ? id : null;
        }

        /** The signed-in user's record, or null. */
        public JSONObject user() {
            String id = sessionId();
            return id == null ? null : server.find("users", "username", server.sessions.get(id).optString("username"));
        }

        /** The signed-in user's customer record, or null. */
        public JSONObject customer() {
            JSONObject user = user();
            return user == null ? null : server.find("customers", "id", user.opt("customer"));
        }

        /** True when the record belongs to the signed-in user's customer. */
        public boolean mine(JSONObject record) {
            JSONObject customer = customer();
            return record != null && customer != null && record.optInt("customer") == customer.optInt("id");
        }

        /** The signed-in customer's record of that kind with the id, or null. */
        public JSONObject own(String kind, Object id) {
            JSONObject record = server.find(kind, "id", id);
            return mine(record) ? record : null;
        }

        /** The signed-in customer's records of that kind. */
        public List<JSONObject> owned(String kind) {
            List<JSONObject> records = new ArrayList<>();
            JSONArray all = server.list(kind);
            for (int i = 0; i < all.length(); i++) {
                if (mine(all.optJSONObject(i))) {
                    records.add(all.optJSONObject(i));
                }
            }
            return records;
        }
    }

    /** What an endpoint answers. */
    public static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final List<String> cookies = new ArrayList<>();

        private Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String type, byte[] body) {
            return new Reply(200, type, body);
        }

        public static Reply status(int code, String text) {
            return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** A reply with "error" true and the message, as the app's JSON calls read failures. */
        public static Reply error(String message) {
            JSONObject json = new JSONObject();
            put(json, "error", true);
            put(json, "error_msg", message);
            return json(json);
        }

        /** A failure with field errors, as the forms show them on their inputs; null when there are none. */
        public static Reply fieldErrors(JSONObject errors) {
            if (errors.length() == 0) {
                return null;
            }
            JSONObject json = new JSONObject();
            put(json, "error", true);
            put(json, "error_msg", "Please correct the marked fields.");
            put(json, "errors", errors);
            return json(json);
        }

        public Reply cookie(String name, String value) {
            cookies.add(name + "=" + value + "; Path=/");
            return this;
        }
    }
}
