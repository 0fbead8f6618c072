/*
 * Part of the stand-in backend: a small HTTP server on the loopback address that stands in for the app's
 * own web service (everything after "/wsapi/", see the contract derived from the app's code) and for the
 * few outside hosts the app calls (health/country, Google Places, IP lookup, amenities). The app is pointed
 * at it by the system property commuter.backend (app.net.BackendRedirect), so routing ignores host and prefix.
 * This class holds the server, the router and the request/response helpers; the state lives in Store, and
 * the endpoints are registered by one *Handlers class per section of the contract.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    /** One endpoint: returns a JSONObject (sent as JSON), a String (sent as plain text) or Bytes, always HTTP 200. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Thrown to end a request early: an HTTP status (403 = expired session) or a JSON reply with HTTP 200. */
    public static final class Reply extends RuntimeException {
        final int http;
        final JSONObject body;

        Reply(int http, JSONObject body) {
            super(null, null, false, false);
            this.http = http;
            this.body = body;
        }
    }

    /** A reply of raw bytes (a picture) with their content type. */
    public static final class Bytes {
        final String type;
        final byte[] data;

        public Bytes(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Store store;
    private final Map<String, Handler> routes = new HashMap<>();

    private BackendServer(int port, Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store.baseUrl = baseUrl();
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        AuthHandlers.register(this);
        SearchHandlers.register(this);
        CheckoutHandlers.register(this);
        PassHandlers.register(this);
        WalletHandlers.register(this);
        OfferHandlers.register(this);
        RouteRequestHandlers.register(this);
        CabHandlers.register(this);
        MiscHandlers.register(this);
        OutsideHandlers.register(this);
    }

    /** Starts a server on the loopback address; port 0 picks a free port. The store is seeded from seed.json. */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port, Store.seeded());
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("backend could not start", e);
        }
    }

    /** Start command: {@code java backend.BackendServer [port]} serves until killed. */
    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in backend at " + s.baseUrl() + " (set -Dcommuter.backend=" + s.baseUrl() + ")");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public Store store() {
        return store;
    }

    // ---- what a test may read or set (delegating to the store) ----

    /** Card payments (chkout/trx) are declined until a test approves them. */
    public void approveCardPayments(boolean approve) {
        synchronized (store) { store.approveCards = approve; }
    }

    /** When set, registration answers 303 and e-mail login is refused until v1/verify. Off by default. */
    public void requireEmailVerification(boolean require) {
        synchronized (store) { store.requireVerification = require; }
    }

    public String walletOtp(String email) {
        synchronized (store) { Store.User u = store.userByEmail(email); return u == null ? null : u.otp; }
    }

    public String verificationToken(String email) {
        synchronized (store) { return store.tokenFor(store.verifyTokens, email); }
    }

    public String passwordResetToken(String email) {
        synchronized (store) { return store.tokenFor(store.resetTokens, email); }
    }

    public String sessionToken(String email) {
        synchronized (store) { return store.tokenFor(store.sessions, email); }
    }

    public double walletBalance(String email) {
        synchronized (store) { Store.User u = store.userByEmail(email); return u == null ? 0 : u.balance; }
    }

    /** Fixes "now" for schedules, passes and tracking (e.g. Clock.fixed) ; the system clock by default. */
    public void setClock(Clock clock) {
        synchronized (store) { store.clock = clock; }
    }

    // ---- router ----

    /**
     * Registers an endpoint. The path is what follows "/wsapi/" (or the whole path for outside hosts),
     * without slashes at either end; a trailing "/*" takes the last segment as a parameter (maybe empty).
     */
    public void on(String method, String path, Handler h) {
        routes.put(method + " " + path, h);
    }

    private Handler find(String method, String path, String[] param) {
        Handler h = routes.get(method + " " + path);
        if (h != null) return h;
        int slash = path.lastIndexOf('/');
        if (slash >= 0 && (h = routes.get(method + " " + path.substring(0, slash) + "/*")) != null) {
            param[0] = decode(path.substring(slash + 1));
            return h;
        }
        param[0] = "";
        return routes.get(method + " " + path + "/*");
    }

    static String routePath(String rawPath) {
        String p = rawPath.replaceAll("/{2,}", "/");
        int w = p.indexOf("/wsapi/");
        if (w >= 0) p = p.substring(w + 7);
        else if (p.endsWith("/wsapi")) p = "";
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        Req r = null;
        try {
            String[] param = new String[1];
            String path = routePath(ex.getRequestURI().getRawPath());
            Handler h = find(ex.getRequestMethod(), path, param);
            if (h == null) {
                out = err(404, "No such endpoint: " + ex.getRequestMethod() + " " + path);
            } else {
                r = new Req(this, ex, path, param[0]);
                synchronized (store) {
                    try {
                        out = h.handle(r);
                    } catch (Reply reply) {
                        status = reply.http;
                        out = reply.body;
                    }
                }
            }
        } catch (Exception e) {
            out = err(500, "Server error: " + e);
        }
        String type = "application/json; charset=utf-8";
        if (out instanceof String) type = "text/plain; charset=utf-8";
        else if (out instanceof Bytes) type = ((Bytes) out).type;
        else if (out == null) out = err(500, "empty reply");
        byte[] bytes = out instanceof Bytes ? ((Bytes) out).data : out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (r != null && r.cookie != null) ex.getResponseHeaders().set("Set-Cookie", r.cookie);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- request ----

    /** One request: path parameter, query (first and all values), JSON body, headers and the session. */
    public static final class Req {
        public final Store st;
        public final String method, path, param;
        public final JSONObject body;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final HttpExchange ex;
        String cookie;

        Req(BackendServer server, HttpExchange ex, String path, String param) throws IOException {
            this.st = server.store;
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            this.param = param;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("[&?]")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    query.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String text = read(ex.getRequestBody()).trim();
            JSONObject b;
            try {
                b = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            } catch (JSONException e) {
                b = new JSONObject();
            }
            body = b;
        }

        /** First value of a query parameter, or null. */
        public String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public List<String> qAll(String name) {
            return query.getOrDefault(name, new ArrayList<>());
        }

        /** A JSON object passed in a query parameter, URL-decoded again until it parses (stops/price encodes twice). */
        public JSONObject qJson(String value) {
            String s = value;
            for (int i = 0; s != null && i < 3 && !s.trim().startsWith("{"); i++) s = decode(s);
            try {
                return s == null ? new JSONObject() : new JSONObject(s);
            } catch (JSONException e) {
                throw new Reply(200, err(400, "query is not JSON"));
            }
        }

        public String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        public String remoteAddress() {
            return ex.getRemoteAddress().getAddress().getHostAddress();
        }

        /** True when the session query names a user whose token is unknown or expired. */
        public boolean badToken() {
            String id = q("userid");
            return id != null && !id.isEmpty() && !id.equals("0") && user() == null;
        }

        /** True when the request carries no session at all (a guest's), which is not an expired one. */
        public boolean noSession() {
            return user() == null && !badToken();
        }

        /** The session's user from userid+token in the query, else from the SESSION cookie; null if none. */
        public Store.User user() {
            String id = q("userid"), token = q("token");
            if (id != null && token != null) {
                Long owner = st.sessions.get(token);
                return owner != null && String.valueOf(owner).equals(id) ? st.users.get(owner) : null;
            }
            String c = header("Cookie");
            if (c != null) {
                for (String part : c.split(";")) {
                    String p = part.trim();
                    if (p.startsWith("SESSION=")) {
                        Long owner = st.sessions.get(p.substring(8));
                        if (owner != null) return st.users.get(owner);
                    }
                }
            }
            return null;
        }

        /** The user, or HTTP 403 (the app's "session expired" on the endpoints that handle it). */
        public Store.User user403() {
            Store.User u = user();
            if (u == null) throw new Reply(403, err(403, "Session expired"));
            return u;
        }

        /** The user, or a JSON 401 (endpoints where the app does not handle HTTP 403). */
        public Store.User user401() {
            Store.User u = user();
            if (u == null) throw new Reply(200, err(401, "Please log in again"));
            return u;
        }

        /** Sends a session cookie (no Expires attribute, which the app's cookie store would drop). */
        public void setSession(String token) {
            cookie = "SESSION=" + token + "; Path=/; HttpOnly";
        }
    }

    // ---- JSON helpers ----

    /** Builds a JSON object from key/value pairs; null values are left out. */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    public static JSONObject ok(Object... kv) {
        return status(200, kv);
    }

    public static JSONObject status(int code, Object... kv) {
        JSONObject o = obj(kv);
        put(o, "statusCode", code);
        return o;
    }

    /** A failed outcome: HTTP 200 with the code in statusCode and the text in errorMsg and msg. */
    public static JSONObject err(int code, String msg) {
        return status(code, "errorMsg", msg, "msg", msg);
    }

    /** A JSON error reply to throw from a handler. */
    public static Reply fail(int code, String msg) {
        return new Reply(200, err(code, msg));
    }

    public static JSONObject put(JSONObject o, String k, Object v) {
        try {
            return o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static JSONArray arr(Iterable<?> items) {
        JSONArray a = new JSONArray();
        for (Object i : items) a.put(i);
        return a;
    }

    /** Money as text with two decimals and a dot ("12.50"). */
    public static String fmt(double v) {
        return String.format(java.util.Locale.US, "%.2f", v);
    }

    public static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** A whole number from a parameter, 0 when absent or not a number. */
    public static long num(String s) {
        try {
            return s == null ? 0 : (long) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }
}
