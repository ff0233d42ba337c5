/*
 * StubServer: a stand-in for the app's taxi server, NOT the real server. It serves both of the
 * server's APIs from one in-memory store: the legacy .aspx API (UserDriverFav.aspx and
 * client.aspx?calltype=...) at baseUrl(), and the new REST API under baseUrl() + "api/".
 * The store is seeded from /stub/seed.json on the class path (stubs/resources/stub/seed.json).
 *
 * Stand-ins, not real behaviour:
 * - Sign-in (POST /api/login?phone=...) only looks up a seeded or registered user by phone and
 *   issues that user's fixed token. There are no passwords and no token expiry.
 * - Payment never charges anything: calls answer unpaid (payment_status 0, "paid":false) unless a
 *   test's own call setPaid(callId) set the call paid.
 *
 * Everything else acts on the store for real: marks made through either API show through both,
 * ratings change the call's rating fields and both driver lookups, placed calls get a free taxi,
 * messages and cancellations are kept, accounts are created, changed and deleted.
 * Bad token: new API answers HTTP 401 with a BaseResult body; legacy answers {"error_code":1} or
 * the text "ERROR". Listens on 127.0.0.1 only. Run standalone: java stub.StubServer [port].
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    // ---- store records (field names = seed.json keys) ----
    static final class User {
        String token, phone, email, firstname, lastname, currency = "€";
        List<Mark> marks = new ArrayList<>(); List<CallRec> calls = new ArrayList<>(); transient byte[] avatar;
    }
    static final class Mark { int driverId; int type; String alias = ""; String comment = ""; }
    static final class Driver {
        int driverId, taxiNo;
        String firstname, lastname, taxiShift = " ", plate, type, phone = "";
        List<int[]> otherRates = new ArrayList<>(); // [driver rate, taxi rate] from other customers
    }
    static final class CallRec {
        String callID, date, roadName = "", municipality = "", destination = "", result = "", payment = "", note = "";
        String geoX = "0", geoY = "0", rating_taxi = "null", rating_driver = "null";
        int roadNo; double estimatedCost = -1; boolean paid; List<Taxi> taxis = new ArrayList<>();
    }
    static final class Taxi { int driverId, taxiStatus; double fare; String distance = ""; int rateDriver, rateTaxi; }
    static final class Seed {
        List<User> users = new ArrayList<>(); List<Driver> drivers = new ArrayList<>();
        List<String> messages = new ArrayList<>(), cancellations = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern DRIVERS_OF_CALL = Pattern.compile("drivers/call/([^/]+)");
    private static final Pattern CALL_STATUS = Pattern.compile("calls/([^/]+)/status");
    private static final int COMING = 1;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    private final List<String> messages, cancellations;
    private final List<String> payments = new ArrayList<>(), placed = new ArrayList<>(), gdpr = new ArrayList<>();
    private int nextCallId = 1, nextUser = 1;
    private HttpServer http;
    private ExecutorService pool;

    private StubServer(Seed seed) {
        for (User u : seed.users) users.put(u.token, u);
        for (Driver d : seed.drivers) drivers.put(d.driverId, d);
        messages = new ArrayList<>(seed.messages);
        cancellations = new ArrayList<>(seed.cancellations);
        for (User u : seed.users) for (CallRec c : u.calls) nextCallId = Math.max(nextCallId, parseInt(c.callID, 0) + 1);
        nextUser = users.size();
    }

    // ---- lifecycle ----

    /** Starts a server seeded from /stub/seed.json on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub/seed.json")) {
            if (in == null) throw new IllegalStateException("/stub/seed.json not on the class path");
            StubServer s = new StubServer(GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class));
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
            s.http.setExecutor(s.pool);
            s.http.createContext("/", s::handle);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT/" — web_server_url; the new API's api_url is baseUrl() + "api/". */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer (stand-in taxi server) at " + s.baseUrl() + " (new API at " + s.baseUrl() + "api/)");
        Thread.currentThread().join();
    }

    // ---- test hooks and read accessors ----

    /** The payment stand-in: only this makes a call answer paid (payment_status 1, "paid":true). */
    public synchronized void setPaid(String callId) {
        CallRec c = findCall(callId);
        if (c == null) throw new IllegalArgumentException("unknown call " + callId);
        c.paid = true;
    }
    /** Each "callid|taxi|type|text", in arrival order. */
    public synchronized List<String> messages() { return new ArrayList<>(messages); }
    /** Each "taxicallid|taxi|driverid|comments", in arrival order. */
    public synchronized List<String> cancellations() { return new ArrayList<>(cancellations); }
    /** Each legacy pay attempt "callid|amount". */
    public synchronized List<String> payments() { return new ArrayList<>(payments); }
    /** Ids of the calls placed through calltype=place, in order. */
    public synchronized List<String> placedCalls() { return new ArrayList<>(placed); }
    /** Tokens that posted account/gdpr, in order. */
    public synchronized List<String> gdprConsents() { return new ArrayList<>(gdpr); }
    /** The user's mark on the driver: 10 blocked, 11 favourite, 0 none (also for an unknown token). */
    public synchronized int markType(String token, int driverId) { Mark m = mark(users.get(token), driverId); return m == null ? 0 : m.type; }
    public synchronized String markAlias(String token, int driverId) { Mark m = mark(users.get(token), driverId); return m == null ? null : m.alias; }
    public synchronized String markComment(String token, int driverId) { Mark m = mark(users.get(token), driverId); return m == null ? null : m.comment; }
    /** The call's rating_driver / rating_taxi as the calls list shows them ("null" when unrated). */
    public synchronized String ratingDriver(String callId) { CallRec c = findCall(callId); return c == null ? null : c.rating_driver; }
    public synchronized String ratingTaxi(String callId) { CallRec c = findCall(callId); return c == null ? null : c.rating_taxi; }
    /** A copy of the user's avatar bytes, or null. */
    public synchronized byte[] avatar(String token) { User u = users.get(token); return u == null || u.avatar == null ? null : u.avatar.clone(); }
    /** The user found by token, e-mail or phone as {token, phone, email, firstname, lastname, currency}; null if none. */
    public synchronized Map<String, String> user(String key) {
        for (User u : users.values()) {
            if (key != null && (key.equals(u.token) || key.equalsIgnoreCase(u.email) || key.equals(u.phone))) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("token", u.token); m.put("phone", u.phone); m.put("email", u.email);
                m.put("firstname", u.firstname); m.put("lastname", u.lastname); m.put("currency", u.currency);
                return m;
            }
        }
        return null;
    }

    // ---- HTTP plumbing ----

    private record Reply(int code, String type, byte[] body) { }
    private static Reply json(int code, JsonElement body) { return new Reply(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8)); }
    private static Reply json(JsonElement body) { return json(200, body); }
    private static Reply text(String body) { return new Reply(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8)); }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        String path = ex.getRequestURI().getRawPath();
        try {
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) { r = route(ex.getRequestMethod(), path, q, ex.getRequestHeaders(), body); }
        } catch (RuntimeException e) {
            r = path.startsWith("/api/") ? json(400, base(5, "bad request: " + e.getMessage()))
                    : json(legacyError(2, "bad request: " + e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        if (r.body().length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(r.body()); }
        ex.close();
    }

    private Reply route(String method, String path, Map<String, String> q, Headers h, byte[] body) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.startsWith("/api/")) return api(method, path.substring(5).replaceAll("/+$", ""), q, h, body);
        if (p.equals("/userdriverfav.aspx")) return driverFav(q);
        if (p.equals("/client.aspx")) return client(q);
        return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // ---- new API (/api/...) ----

    private Reply api(String method, String rest, Map<String, String> q, Headers h, byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        if (rest.equals("login") || rest.equals("account/register") || rest.equals("account/forget")) {
            String key = h.getFirst("ApiKey");
            if (key == null || key.isBlank()) return json(401, base(1, "unauthorized"));
            if (!method.equals("POST")) return json(405, base(5, "method not allowed"));
            if (rest.equals("account/register")) return register(body);
            User u = byPhone(q.get("phone"));
            if (u == null) return json(base(3, "unknown phone"));
            if (rest.equals("account/forget")) return json(ok(new JsonObject()));
            return json(ok(obj("token", u.token, "tokenRefresh", "refresh-" + u.token)));
        }
        User u = users.get(bearer(h.getFirst("Authorization")));
        if (u == null) return json(401, base(1, "unauthorized"));
        Matcher m;
        switch (method + " " + rest) {
            case "GET account": return json(ok(info(u)));
            case "PUT account": return updateAccount(u, body);
            case "DELETE account": users.remove(u.token); return json(ok(new JsonObject()));
            case "GET account/avatar":
                if (u.avatar == null) return json(404, base(4, "no avatar"));
                return new Reply(200, "application/octet-stream", u.avatar.clone());
            case "POST account/avatar": {
                String img = str(body, "image");
                if (img == null || img.isEmpty()) return json(base(5, "no image"));
                u.avatar = Base64.getMimeDecoder().decode(img.replace('-', '+').replace('_', '/'));
                return json(ok(new JsonObject()));
            }
            case "POST account/gdpr": gdpr.add(u.token); return json(ok(new JsonObject()));
            case "GET drivers/marked": {
                JsonArray a = new JsonArray();
                for (Mark k : u.marks) {
                    Driver d = drivers.get(k.driverId);
                    a.add(obj("markType", String.valueOf(k.type), "taxiNo", d.taxiNo, "driverId", d.driverId,
                            "firstName", d.firstname, "lastName", d.lastname, "taxiShift", d.taxiShift, "alias", k.alias));
                }
                return json(ok(obj("drivers", a)));
            }
            case "POST drivers/mark": {
                int type = markTypeOf(str(body, "markType"));
                int driverId = parseInt(str(body, "driverId"), -1);
                if (type < 0) return json(base(5, "bad markType"));
                if (!drivers.containsKey(driverId)) return json(base(4, "unknown driver"));
                setMark(u, driverId, type, str(body, "alias"), str(body, "comments"));
                return json(ok(new JsonObject()));
            }
            default: break;
        }
        if (method.equals("GET") && (m = DRIVERS_OF_CALL.matcher(rest)).matches()) {
            CallRec c = callOf(u, m.group(1));
            if (c == null) return json(base(4, "unknown call"));
            JsonArray a = new JsonArray();
            for (Taxi t : c.taxis) {
                Driver d = drivers.get(t.driverId);
                double[] avg = averages(d.driverId);
                a.add(obj("driverId", d.driverId, "firstname", d.firstname, "lastname", d.lastname, "taxiNo", d.taxiNo,
                        "avgRateDrv", avg[0], "avgRateTaxi", avg[1], "rateForSpecificCall", t.rateDriver));
            }
            return json(ok(obj("driverInfos", a)));
        }
        if (method.equals("GET") && (m = CALL_STATUS.matcher(rest)).matches()) {
            CallRec c = callOf(u, m.group(1));
            if (c == null) return json(base(4, "unknown call"));
            return json(ok(obj("callsInfo", callInfo(c))));
        }
        return json(404, base(4, "not found"));
    }

    private Reply register(JsonObject o) {
        String email = str(o, "email"), phone = str(o, "phone");
        if (email == null || email.isEmpty() || phone == null || phone.isEmpty()) return json(base(5, "email and phone are required"));
        if (taken(null, email, phone)) return json(base(2, "exists"));
        User u = new User();
        do { u.token = "tok-user-" + (++nextUser); } while (users.containsKey(u.token));
        u.email = email; u.phone = phone;
        u.firstname = orEmpty(str(o, "firstname")); u.lastname = orEmpty(str(o, "lastname"));
        users.put(u.token, u);
        return json(ok(obj("token", u.token)));
    }

    private Reply updateAccount(User u, JsonObject o) {
        if (taken(u, str(o, "email"), str(o, "phone"))) return json(base(2, "exists"));
        if (str(o, "firstname") != null) u.firstname = str(o, "firstname");
        if (str(o, "lastname") != null) u.lastname = str(o, "lastname");
        if (str(o, "email") != null && !str(o, "email").isEmpty()) u.email = str(o, "email");
        if (str(o, "phone") != null && !str(o, "phone").isEmpty()) u.phone = str(o, "phone");
        return json(ok(info(u)));
    }

    private static JsonObject info(User u) {
        return obj("firstname", u.firstname, "lastname", u.lastname, "email", u.email, "phone", u.phone);
    }

    private boolean taken(User self, String email, String phone) {
        for (User o : users.values()) {
            if (o == self) continue;
            if (email != null && email.equalsIgnoreCase(o.email)) return true;
            if (phone != null && phone.equals(o.phone)) return true;
        }
        return false;
    }

    private static JsonObject base(int code, String message) { return obj("result", obj("resultCode", code, "message", message)); }
    private static JsonObject ok(JsonObject response) { JsonObject o = base(0, "OK"); o.add("response", response); return o; }

    // ---- legacy API ----

    private Reply driverFav(Map<String, String> q) {
        User u = users.get(q.get("token"));
        if (u == null) return json(legacyError(1, "invalid token"));
        String tp = orEmpty(q.get("tp"));
        if (tp.equals("get")) {
            JsonArray a = new JsonArray();
            for (Mark k : u.marks) {
                Driver d = drivers.get(k.driverId);
                a.add(obj("restrict_type", k.type, "TaxiNo", d.taxiNo, "DriverID", d.driverId,
                        "FName", d.firstname, "LName", d.lastname, "TaxiShift", d.taxiShift, "alias", k.alias));
            }
            return json(obj("error_code", 0, "drivers", a));
        }
        if (tp.equals("upd")) {
            int type = markTypeOf(q.get("type"));
            int driverId = parseInt(q.get("DriverID"), -1);
            if (type < 0 || !drivers.containsKey(driverId)) return json(legacyError(2, "bad type or DriverID"));
            setMark(u, driverId, type, q.get("alias"), q.get("cmnt"));
            return json(obj("error_code", 0));
        }
        return json(legacyError(2, "unknown tp"));
    }

    private Reply client(Map<String, String> q) {
        String calltype = orEmpty(q.get("calltype"));
        boolean textReply = calltype.equals("rate") || calltype.equals("message") || calltype.equals("cancel");
        User u = users.get(q.get("token"));
        if (u == null) return textReply ? text("ERROR") : json(legacyError(1, "invalid token"));
        switch (calltype) {
            case "calls": {
                List<CallRec> list = new ArrayList<>(u.calls);
                list.sort(Comparator.comparing((CallRec c) -> c.date).reversed());
                JsonArray a = new JsonArray();
                for (CallRec c : list) {
                    a.add(obj("callID", c.callID, "date", c.date, "roadName", c.roadName, "roadNo", c.roadNo,
                            "municipality", c.municipality, "destination", c.destination, "result", c.result,
                            "payment", c.payment, "estimatedCost", c.estimatedCost, "geoX", c.geoX, "geoY", c.geoY,
                            "rating_taxi", c.rating_taxi, "rating_driver", c.rating_driver));
                }
                return json(obj("error_code", 0, "calls", a));
            }
            case "place": return place(u, q);
            case "rate": return rate(u, q);
            case "message": {
                CallRec c = callOf(u, q.get("callid"));
                if (c == null || q.get("taxi") == null) return text("ERROR");
                messages.add(q.get("callid") + "|" + q.get("taxi") + "|" + orEmpty(q.get("type")) + "|" + orEmpty(q.get("text")));
                return text("OK");
            }
            case "cancel": {
                CallRec c = callOf(u, q.get("taxicallid"));
                if (c == null) return text("ERROR");
                String taxi = orEmpty(q.get("taxi"));
                int driverId = parseInt(q.get("driverid"), -1);
                Taxi gone = null;
                for (Taxi t : c.taxis) if (String.valueOf(drivers.get(t.driverId).taxiNo).equals(taxi) || t.driverId == driverId) { gone = t; break; }
                if (gone == null) return text("ERROR");
                c.taxis.remove(gone);
                if (c.taxis.isEmpty()) c.result = "Cancelled";
                cancellations.add(c.callID + "|" + taxi + "|" + orEmpty(q.get("driverid")) + "|" + orEmpty(q.get("comments")));
                return text("OK");
            }
            default: break;
        }
        CallRec c = callOf(u, q.get("callid"));
        if (!calltype.equals("details") && !calltype.equals("pay") && !calltype.equals("taxis")) return json(legacyError(2, "unknown calltype"));
        if (c == null) return json(legacyError(2, "unknown call"));
        if (calltype.equals("details")) return json(obj("error_code", 0, "callInfo", callInfo(c)));
        if (calltype.equals("pay")) {
            payments.add(c.callID + "|" + orEmpty(q.get("amount")));
            return json(obj("error_code", 0, "paid", c.paid));
        }
        JsonArray a = new JsonArray();
        for (Taxi t : c.taxis) {
            Driver d = drivers.get(t.driverId);
            a.add(obj("taxi_no", String.valueOf(d.taxiNo), "plate_no", d.plate, "taxi_type", d.type, "distance", t.distance,
                    "driver_id", String.valueOf(d.driverId), "driver_phone", d.phone, "taxi_status", t.taxiStatus, "taxi_call_id", c.callID));
        }
        return json(obj("error_code", 0, "taxis", a));
    }

    /** Assigns the first taxis_num drivers (seed order) the user has not blocked and that are not coming to another call. */
    private Reply place(User u, Map<String, String> q) {
        int want = Math.max(1, parseInt(q.get("taxis_num"), 1));
        List<Driver> free = new ArrayList<>();
        for (Driver d : drivers.values()) {
            Mark k = mark(u, d.driverId);
            if ((k == null || k.type != 10) && !busy(d.driverId) && free.size() < want) free.add(d);
        }
        if (free.isEmpty()) return json(legacyError(3, "no free taxi"));
        CallRec c = new CallRec();
        c.callID = String.valueOf(nextCallId++);
        c.date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SS"));
        c.roadName = orEmpty(q.get("pick_up_address")); c.municipality = orEmpty(q.get("pick_up_city"));
        c.roadNo = parseInt(q.get("adjusted_address_num"), 0);
        c.destination = orEmpty(q.get("destination")); c.note = orEmpty(q.get("note"));
        c.geoX = coord(q.get("pick_up_long")); c.geoY = coord(q.get("pick_up_lat"));
        StringBuilder result = new StringBuilder("Taxi");
        for (int i = 0; i < free.size(); i++) {
            Taxi t = new Taxi();
            t.driverId = free.get(i).driverId; t.taxiStatus = COMING; t.distance = String.format(Locale.US, "%.1f km", 0.8 + 0.7 * i);
            c.taxis.add(t);
            result.append(' ').append(free.get(i).taxiNo);
        }
        c.result = result.toString();
        u.calls.add(c);
        placed.add(c.callID);
        return json(obj("error_code", 0, "callID", c.callID));
    }

    private Reply rate(User u, Map<String, String> q) {
        CallRec c = callOf(u, q.get("callid"));
        if (c == null) return text("ERROR");
        String action = orEmpty(q.get("action"));
        if (action.equals("get")) {
            StringBuilder sb = new StringBuilder("OK\r\n");
            for (Taxi t : c.taxis) {
                Driver d = drivers.get(t.driverId);
                double[] avg = averages(d.driverId);
                sb.append(String.format(Locale.US, "%d~%s %s~%d~%.1f~%.1f\r\n", d.driverId, d.lastname, d.firstname, d.taxiNo, avg[0], avg[1]));
            }
            return text(sb.toString());
        }
        if (!action.equals("set")) return text("ERROR");
        int driverId = parseInt(q.get("driverid"), -1), rd = parseInt(q.get("rate_driver"), 0), rt = parseInt(q.get("rate_taxi"), 0);
        if (rd < 1 || rd > 5 || rt < 1 || rt > 5) return text("ERROR");
        for (Taxi t : c.taxis) {
            if (t.driverId == driverId) {
                t.rateDriver = rd; t.rateTaxi = rt;
                c.rating_driver = String.valueOf(rd); c.rating_taxi = String.valueOf(rt);
                return text("OK");
            }
        }
        return text("ERROR");
    }

    private static JsonObject legacyError(int code, String message) { return obj("error_code", code, "message", message); }

    /** A JSON object from key, value pairs; values go through Gson (null becomes JSON null). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    // ---- store helpers (called with the lock held) ----

    private JsonArray callInfo(CallRec c) {
        JsonArray a = new JsonArray();
        for (Taxi t : c.taxis) {
            a.add(obj("callID", c.callID, "taxiNo", String.valueOf(drivers.get(t.driverId).taxiNo),
                    "taxiStatus", t.taxiStatus, "payment_status", c.paid ? 1 : 0, "fare", t.fare));
        }
        return a;
    }

    /** Average driver and taxi rate: other customers' rates plus every rated taxi of every stored call. 0 when none. */
    private double[] averages(int driverId) {
        double sd = 0, st = 0; int nd = 0, nt = 0;
        List<int[]> rates = new ArrayList<>(drivers.get(driverId).otherRates);
        for (User u : users.values()) for (CallRec c : u.calls) for (Taxi t : c.taxis) if (t.driverId == driverId) rates.add(new int[]{t.rateDriver, t.rateTaxi});
        for (int[] r : rates) {
            if (r[0] > 0) { sd += r[0]; nd++; }
            if (r[1] > 0) { st += r[1]; nt++; }
        }
        return new double[]{nd == 0 ? 0 : sd / nd, nt == 0 ? 0 : st / nt};
    }

    private boolean busy(int driverId) {
        for (User u : users.values()) for (CallRec c : u.calls) for (Taxi t : c.taxis) if (t.driverId == driverId && t.taxiStatus == COMING) return true;
        return false;
    }

    /** Type 10 or 11 replaces the user's mark for the driver; type 0 removes it. */
    private static void setMark(User u, int driverId, int type, String alias, String comment) {
        Mark k = mark(u, driverId);
        if (type == 0) { if (k != null) u.marks.remove(k); return; }
        if (k == null) { k = new Mark(); k.driverId = driverId; u.marks.add(k); }
        k.type = type; k.alias = orEmpty(alias); k.comment = orEmpty(comment);
    }

    private static Mark mark(User u, int driverId) {
        if (u != null) for (Mark k : u.marks) if (k.driverId == driverId) return k;
        return null;
    }

    /** 0, 10 or 11 from "10", 10, or an enum name; -1 otherwise. */
    private static int markTypeOf(String s) {
        if (s == null) return -1;
        switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "0": case "unmarked": return 0;
            case "10": case "blocked": return 10;
            case "11": case "favorite": return 11;
            default: return -1;
        }
    }

    private CallRec callOf(User u, String callId) {
        for (CallRec c : u.calls) if (c.callID.equals(callId)) return c;
        return null;
    }

    private CallRec findCall(String callId) {
        for (User u : users.values()) { CallRec c = callOf(u, callId); if (c != null) return c; }
        return null;
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (phone != null && phone.equals(u.phone)) return u;
        return null;
    }

    // ---- small parsing helpers ----

    /** The token of an Authorization header: the whole value, or what follows "Bearer ". */
    private static String bearer(String auth) {
        return auth == null ? null : auth.trim().replaceFirst("(?i)^Bearer\\s+", "");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    private static int parseInt(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    /** Micro-degrees (as the app saves them) or plain degrees, as a degrees string. */
    private static String coord(String s) {
        try { double v = Double.parseDouble(s.trim().replace(',', '.')); return String.valueOf(Math.abs(v) > 180 ? v / 1e6 : v); }
        catch (RuntimeException e) { return "0"; }
    }

    /** Query keys are case-insensitive (as on ASP.NET); values are percent-decoded, '+' is kept. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // A key that appears more than once keeps only its last value here, because each put
            // replaces the earlier one. ASP.NET's query collection instead joins repeated values
            // with commas, so "a=1&a=2" would read "1,2" there.
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    /** Lenient percent-decoding (UTF-8); a '%' not followed by two hex digits stays as it is. */
    private static String decode(String s) {
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi = c == '%' && i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int lo = hi >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
            if (lo >= 0) { bytes.write(hi * 16 + lo); i += 2; continue; }
            if (bytes.size() > 0) { out.append(bytes.toString(StandardCharsets.UTF_8)); bytes.reset(); }
            // A '+' is copied through unchanged here. ASP.NET's query decoding turns '+' into a
            // space, so a value containing '+' reaches the handlers differently in this stub.
            out.append(c);
        }
        if (bytes.size() > 0) out.append(bytes.toString(StandardCharsets.UTF_8));
        return out.toString();
    }
}
