// Stands in for the SDK's servers (sign-in, real-name/anti-addiction, payment limits, events, business logs) on
// 127.0.0.1 for tests and the host run; it is not the real service. State lives in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private static final DateTimeFormatter BIRTH = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
    private static final List<String> TYPES = Arrays.asList("track", "purchase", "device_login", "user_login", "device_initialize",
            "device_update", "device_add", "user_initialize", "user_update", "user_add");
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final List<JSONObject> events = new ArrayList<>(), logs = new ArrayList<>();
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private final Map<String, Integer> ages = new HashMap<>();
    private final Map<String, String> tokenUser = new HashMap<>(), userToken = new HashMap<>();
    private final Map<String, Long> spent = new HashMap<>();
    private String player;

    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
    }

    public static StandInServer start() {
        try {
            StandInServer s = new StandInServer();
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public synchronized void player(String nameOrCancel) { player = nameOrCancel; }

    public synchronized List<JSONObject> events() { return new ArrayList<>(events); }

    public synchronized List<JSONObject> logs() { return new ArrayList<>(logs); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            String method = ex.getRequestMethod(), in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(method) && in.isBlank()) throw new Refusal(400, "body missing");
            JSONObject body = "POST".equals(method) ? new JSONObject(in) : null;
            synchronized (this) {
                reply = route(method + " " + ex.getRequestURI().getPath(), body, query(ex.getRequestURI().getRawQuery()),
                        header(ex, "X-UA"), header(ex, "Accept-Language"), header(ex, "X-TAP-Anti-Addiction-Token"));
            }
        } catch (Refusal r) {
            status = r.status;
            reply = obj("message", r.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = obj("message", "bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = obj("message", String.valueOf(e));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Object route(String call, JSONObject b, Map<String, String> q, String ua, String lang, String token)
            throws Refusal, JSONException {
        switch (call) {
            case "POST /event/v1/events": return event(b, ua, lang);
            case "GET /event/v1/events": return obj("events", new JSONArray(events));
            case "GET /event/v1/profile": {
                String key = q.containsKey("device_id") ? "device:" + q.get("device_id")
                        : q.containsKey("user_id") ? "user:" + q.get("user_id") : null;
                if (key == null) throw new Refusal(400, "device_id or user_id needed");
                JSONObject p = profiles.get(key);
                return p == null ? new JSONObject() : new JSONObject(p.toString());
            }
            case "POST /openlog/v1/business":
                logs.add(b.put("ua", ua).put("lang", lang));
                return obj("stored", logs.size());
            case "GET /openlog/v1/business": return obj("logs", new JSONArray(logs));
            case "POST /login/v1/authorize": return authorize(b);
            case "GET /real-name/v1/anti-addiction-token": return state(q.getOrDefault("user_identifier", ""));
            case "POST /real-name/v1/anti-addiction-token-manual": return manual(b);
            case "POST /real-name/v1/anti-addiction-token-upgrade": {
                String user = b.optString("user_identifier");
                if (!ages.containsKey(user)) throw new Refusal(404, "no real-name record for " + user);
                return issue(user);
            }
            case "POST /real-name/v1/payment-check": return paymentCheck(userOf(token), amount(b));
            case "POST /real-name/v1/payment-submit": {
                String month = userOf(token) + "@" + YearMonth.now();
                long total = spent.getOrDefault(month, 0L) + amount(b);
                spent.put(month, total);
                return obj("spent", total);
            }
            default: throw new Refusal(404, "no such endpoint: " + call);
        }
    }

    private JSONObject event(JSONObject b, String ua, String lang) throws Refusal, JSONException {
        String type = b.optString("type");
        if (b.optString("client_id").isEmpty()) throw new Refusal(400, "client_id missing");
        if (!TYPES.contains(type)) throw new Refusal(400, "unknown event type: " + type);
        JSONObject props = b.optJSONObject("properties");
        int cut = type.indexOf('_');
        String op = type.substring(cut + 1);
        if (cut > 0 && !op.equals("login")) {
            String who = type.substring(0, cut), id = b.optString(who + "_id");
            if (id.isEmpty()) throw new Refusal(400, who + "_id missing");
            JSONObject profile = profiles.computeIfAbsent(who + ":" + id, k -> new JSONObject());
            props = props == null ? new JSONObject() : props;
            for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                String k = it.next();
                if (op.equals("add") && !(props.get(k) instanceof Number && (profile.opt(k) == null || profile.opt(k) instanceof Number)))
                    throw new Refusal(400, "add needs numbers: " + k);
            }
            for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = props.get(k), old = profile.opt(k);
                if (op.equals("update") || old == null) profile.put(k, v);
                else if (op.equals("add")) profile.put(k, whole(old) && whole(v) ? (Object) (((Number) old).longValue()
                        + ((Number) v).longValue()) : (Object) (((Number) old).doubleValue() + ((Number) v).doubleValue()));
            }
        }
        events.add(b.put("ua", ua).put("lang", lang));
        return obj("stored", events.size());
    }

    private JSONObject authorize(JSONObject b) throws Refusal {
        String client = b.optString("client_id");
        if (client.isEmpty()) throw new Refusal(403, "client_id missing");
        String name = player;
        player = null;
        if (name == null) throw new Refusal(403, "no player signed in");
        if (name.equals("cancel")) return obj("cancelled", true);
        JSONArray scopes = b.optJSONArray("scopes");
        String openId = hash("open/" + client + "/" + name);
        JSONObject token = obj("kid", fresh(16), "token_type", "mac", "mac_key", fresh(20), "mac_algorithm", "hmac-sha-1",
                "scopes", scopes == null ? new JSONArray() : scopes);
        return obj("account", obj("open_id", openId, "union_id", hash("union/" + client + "/" + name), "name", name,
                "avatar", url() + "/avatar/" + openId + ".png", "email", openId.substring(0, 12) + "@players.test",
                "access_token", token));
    }

    private JSONObject manual(JSONObject b) throws Refusal {
        String user = b.optString("user_identifier"), card = b.optString("id_card");
        if (user.isEmpty()) throw new Refusal(400, "user_identifier missing");
        if (b.optString("name").isBlank()) throw new Refusal(400, "name is blank");
        if (!card.matches("\\d{17}[\\dX]")) throw new Refusal(400, "id card must be 17 digits and a digit or X");
        LocalDate birth, today = LocalDate.now();
        try {
            birth = LocalDate.parse(card.substring(6, 14), BIRTH);
        } catch (DateTimeParseException e) {
            throw new Refusal(400, "id card has no real birth date");
        }
        if (birth.isAfter(today)) throw new Refusal(400, "id card birth date is in the future");
        ages.put(user, Period.between(birth, today).getYears());
        return issue(user);
    }

    private JSONObject issue(String user) {
        tokenUser.remove(userToken.get(user));
        String token = fresh(24);
        tokenUser.put(token, user);
        userToken.put(user, token);
        return state(user);
    }

    private JSONObject state(String user) {
        Integer age = ages.get(user);
        if (age == null) return obj("verified", false, "anti_addiction_token", "", "age_limit", -1, "remaining_time", 0);
        return obj("verified", true, "anti_addiction_token", userToken.get(user),
                "age_limit", age < 8 ? 0 : age < 16 ? 8 : age < 18 ? 16 : 18, "remaining_time", age < 18 ? 3600 : -1);
    }

    private JSONObject paymentCheck(String user, long amount) {
        int age = ages.get(user);
        long month = spent.getOrDefault(user + "@" + YearMonth.now(), 0L);
        if (age >= 18) return obj("status", true, "title", "Payment allowed", "description", "No payment limit for adults.");
        if (age < 8) return obj("status", false, "title", "Payment not allowed", "description", "Players under 8 cannot pay.");
        long single = age < 16 ? 5000 : 10000, limit = age < 16 ? 20000 : 40000;
        if (amount > single) return obj("status", false, "title", "Single payment limit", "description",
                "A single payment is limited to " + single + " fen at age " + age + "; this one is " + amount + " fen.");
        if (month + amount > limit) return obj("status", false, "title", "Monthly payment limit", "description",
                "Payments are limited to " + limit + " fen a month; " + month + " fen spent, " + amount + " fen asked.");
        return obj("status", true, "title", "Payment allowed", "description",
                "Spent this month with this payment: " + (month + amount) + " of " + limit + " fen.");
    }

    private String userOf(String token) throws Refusal {
        String user = tokenUser.get(token);
        if (user == null) throw new Refusal(401, "unknown anti-addiction token");
        return user;
    }

    private static long amount(JSONObject b) throws Refusal {
        Object a = b.opt("amount");
        if (!(a instanceof Number) || !whole(a) || ((Number) a).longValue() < 0) throw new Refusal(400, "amount must be whole fen >= 0");
        return ((Number) a).longValue();
    }

    private static boolean whole(Object n) { return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte; }

    private static JSONObject obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return new JSONObject(m);
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private String fresh(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b, bytes);
    }

    private static String hash(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)), 16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(String.format("%02x", b[i]));
        return s.toString();
    }
}
