/*
 * Stand-in for the app's backend server. A small HTTP server on the JDK's com.sun.net.httpserver,
 * bound to 127.0.0.1, with in-memory state seeded from seed.json beside this file. It serves every
 * path the app calls: the signed form API under /api/v2 (accounts and tokens, verify codes, nodes,
 * configs, notices, coupons, plans, orders, devices, daily sign, feedback, Google Play checks), the
 * older signed string calls under /cgi2 (/get_version, /extend_log) and the multipart uploads
 * (/files_upload, /multi_files_upload), GET /stat, and the pages the answers point at (/files/,
 * /pages/, /pay/, /icons/, /generate_204). No payment provider stands behind it: orders stay
 * unpaid unless a Google Play purchase token recorded by this server is verified.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class BackendServer {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String SEED_PATH = "stubs/backend/backend/seed.json";

    /** One account. Passwords are kept as the md5 hex the app sends; times are epoch millis, 0 = unset. */
    public static final class User {
        public long id, digitalId, inviterId = -1;
        public String email = "", passwordMd5 = "", inviteCode = "", inviter = "", lastSignDay = "";
        public long createdAt, trialBeginAt, trialExpiresAt, vipExpiresAt;
        public int setmealType, payTimes, inviteNum;
        public final Set<Integer> receivedGiftTemplates = new HashSet<>();
        /** Devices the account has logged in on, by udid (or device_id when udid is empty). */
        public final Map<String, Device> devices = new LinkedHashMap<>();
    }

    public static final class Device {
        public String udid = "", deviceId = "", deviceName = "", loginIp = "";
        public long createdAt, updatedAt;
    }

    /** Order states as the order list shows them: 2 unpaid, 3 paid, 5 cancelled. */
    public static final class Order {
        public int id, setmealId, payAmt, state;
        public long userId, createdAt, updatedAt, paidAt;
        public String listid, setMealName, outChannel, payType, payUrl, couponDesc = "", googleOrderNo = "";
        public Integer couponId;
    }

    /** A coupon owned by a user. States: 1 usable, 2 held by an unpaid order, 3 used, 4 expired. */
    public static final class UserCoupon {
        public int id, templateId, amount, floorPayAmount, state, source;
        public long userId, begAt, endAt, createdAt, updatedAt;
    }

    /** A Play purchase this server knows of; only these tokens pass google_pay_verify. */
    public static final class GooglePurchase {
        public String purchaseToken, productId, googleOrderNo, listid = "";
        public boolean used;
    }

    private record Token(long userId, long expiresAt) { }

    private record VerifyCode(String code, long expiresAt) { }

    /** A failure answered as {status_code, message}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An answer: the JSON body and, for login calls, the Authorization header. */
    private static final class Res {
        final Map<String, Object> body = new LinkedHashMap<>();
        String auth;
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final String url;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private String md5Key;
    private long tokenTtl;
    private long trialMillis;
    private boolean signEnabled;
    private JsonObject configs;
    private JsonObject userLinks;
    private JsonObject version;
    private JsonObject payChannels;
    private JsonObject pages;
    private final List<JsonObject> nodes = new ArrayList<>();
    private final List<JsonObject> ads = new ArrayList<>();
    private String aesKey, aesIv;
    private final List<JsonObject> plans = new ArrayList<>();
    private final List<JsonObject> notices = new ArrayList<>();
    private final Map<Integer, JsonObject> couponTemplates = new LinkedHashMap<>();
    private byte[] gfwlist;

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> deviceGuests = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<Integer, UserCoupon> coupons = new LinkedHashMap<>();
    private final Map<String, GooglePurchase> googlePurchases = new LinkedHashMap<>();
    private final Map<String, VerifyCode> verifyCodes = new HashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<Map<String, String>> statEvents = new ArrayList<>();
    private final List<Map<String, String>> extendLogs = new ArrayList<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private final List<Map<String, String>> connectReports = new ArrayList<>();
    private final List<Map<String, String>> connects = new ArrayList<>();
    private final List<Map<String, String>> uploads = new ArrayList<>();
    private final List<Map<String, String>> signs = new ArrayList<>();
    private String lastVerifyCode = "";
    private long nextUserId = 20001;
    private int nextOrderId = 1;
    private int nextCouponId = 101;
    private int nextFileId = 1;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        loadSeed(readSeed().replace("{base}", url));
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    public String url() {
        return url;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer server = start(port);
        System.out.println(server.url());
        // The JDK server's dispatcher thread keeps the process alive.
    }

    // ---- accessors for tests (live collections; read them between calls) ----

    public synchronized Map<Long, User> users() { return users; }
    public synchronized User userByEmail(String email) { return findByEmail(email); }
    public synchronized Map<Integer, Order> orders() { return orders; }
    public synchronized Map<Integer, UserCoupon> coupons() { return coupons; }
    /** Coupon templates by id, as seed.json gives them; a gift template added here is handed out on the next receive. */
    public synchronized Map<Integer, JsonObject> couponTemplates() { return couponTemplates; }
    public synchronized String lastVerifyCode() { return lastVerifyCode; }
    public synchronized String verifyCode(String email) {
        VerifyCode c = verifyCodes.get(email.toLowerCase());
        return c == null ? null : c.code();
    }
    public synchronized List<Map<String, String>> statEvents() { return statEvents; }
    public synchronized List<Map<String, String>> extendLogs() { return extendLogs; }
    public synchronized List<Map<String, String>> feedbacks() { return feedbacks; }
    public synchronized List<Map<String, String>> connectReports() { return connectReports; }
    /** connect_node calls: the server id asked for and the node handed out. */
    public synchronized List<Map<String, String>> connects() { return connects; }
    /** The seeded nodes; a test may set a node's "state" to 0 to take it down (and back to 1). */
    public synchronized List<JsonObject> nodes() { return nodes; }
    public synchronized List<Map<String, String>> uploads() { return uploads; }
    public synchronized List<Map<String, String>> signs() { return signs; }
    public synchronized Map<String, byte[]> files() { return files; }
    public synchronized Map<String, GooglePurchase> googlePurchases() { return googlePurchases; }
    /** The version answer of /get_version; a test may change top_version to offer an upgrade. */
    public synchronized JsonObject version() { return version; }

    /** Records a Play purchase so that google_pay_verify accepts its token once. */
    public synchronized void recordGooglePurchase(String purchaseToken, String productId, String googleOrderNo) {
        GooglePurchase g = new GooglePurchase();
        g.purchaseToken = purchaseToken;
        g.productId = productId;
        g.googleOrderNo = googleOrderNo == null ? "" : googleOrderNo;
        googlePurchases.put(purchaseToken, g);
    }

    // ---- seed ----

    private static String readSeed() throws IOException {
        List<Path> candidates = new ArrayList<>();
        String prop = System.getProperty("backend.seed");
        if (prop != null && !prop.isEmpty()) candidates.add(Paths.get(prop));
        candidates.add(Paths.get(SEED_PATH));
        try {
            Path dir = Paths.get(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (int i = 0; i < 4 && dir != null; i++, dir = dir.getParent()) {
                candidates.add(dir.resolve(SEED_PATH));
                candidates.add(dir.resolve("backend/seed.json"));
            }
        } catch (Exception ignored) {
            // no code source location: the other candidates remain
        }
        for (Path p : candidates) {
            if (Files.isRegularFile(p)) return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        }
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        throw new IOException("seed.json not found (tried " + candidates + " and the classpath)");
    }

    private void loadSeed(String text) {
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        long now = now();
        md5Key = str(seed, "md5_key", "");
        tokenTtl = num(seed, "token_ttl_days", 30) * DAY;
        trialMillis = num(seed, "trial_minutes", 60) * 60_000L;
        signEnabled = !seed.has("sign_enabled") || seed.get("sign_enabled").getAsBoolean();
        configs = seed.getAsJsonObject("configs");
        userLinks = seed.getAsJsonObject("user_links");
        version = seed.getAsJsonObject("version");
        payChannels = seed.getAsJsonObject("pay_channels");
        pages = seed.getAsJsonObject("pages");
        for (JsonElement e : seed.getAsJsonArray("nodes")) nodes.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("plans")) plans.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("notices")) notices.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("ads")) ads.add(e.getAsJsonObject());
        aesKey = str(seed, "aes_key", "");
        aesIv = str(seed, "aes_iv", "");
        for (JsonElement e : seed.getAsJsonArray("coupon_templates")) {
            couponTemplates.put((int) num(e.getAsJsonObject(), "id", 0), e.getAsJsonObject());
        }
        StringBuilder gfw = new StringBuilder();
        for (JsonElement e : seed.getAsJsonArray("gfwlist")) gfw.append(e.getAsString()).append('\n');
        gfwlist = gfw.toString().getBytes(StandardCharsets.UTF_8);
        files.put("gfwlist.txt", gfwlist);
        files.put("bluerabbit-latest.apk",
                "Stand-in download: the backend stand-in has no application package.".getBytes(StandardCharsets.UTF_8));

        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = num(o, "id", nextUserId);
            u.digitalId = num(o, "digital_id", 60000000 + u.id);
            u.email = str(o, "email", "");
            String pw = str(o, "password", "");
            u.passwordMd5 = pw.isEmpty() ? "" : md5(pw);
            u.inviteCode = str(o, "invite_code", newInviteCode());
            u.createdAt = now - num(o, "created_days_ago", 0) * DAY;
            if (o.has("trial_days_ago")) {
                u.trialBeginAt = now - num(o, "trial_days_ago", 0) * DAY;
                u.trialExpiresAt = u.trialBeginAt + trialMillis;
            }
            long vipDays = num(o, "vip_days", 0);
            if (vipDays > 0) u.vipExpiresAt = now + vipDays * DAY;
            u.setmealType = (int) num(o, "setmeal_type", 0);
            u.payTimes = (int) num(o, "pay_times", 0);
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("user_coupons")) {
            JsonObject o = e.getAsJsonObject();
            User u = users.get(num(o, "user_id", 0));
            JsonObject t = couponTemplates.get((int) num(o, "template_id", 0));
            if (u == null || t == null) continue;
            UserCoupon c = giveCoupon(u, t, now - num(o, "received_days_ago", 0) * DAY);
            c.state = (int) num(o, "state", 1);
        }
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            User u = users.get(num(o, "user_id", 0));
            JsonObject plan = plan((int) num(o, "setmeal_id", 0));
            if (u == null || plan == null) continue;
            String channel = str(o, "out_channel", "alipay");
            Order order = newOrder(u, plan, channel, num(plan, "sale_price", 0), null,
                    now - num(o, "created_days_ago", 0) * DAY);
            order.state = (int) num(o, "state", 2);
            if (order.state == 3) order.paidAt = order.createdAt + 60_000;
        }
        for (JsonElement e : seed.getAsJsonArray("google_purchases")) {
            JsonObject o = e.getAsJsonObject();
            recordGooglePurchase(str(o, "purchase_token", ""), str(o, "product_id", ""), str(o, "google_order_no", ""));
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        int status = 500;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                status = route(ex, path, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            System.out.println("[backend] " + ex.getRequestMethod() + " " + path + " -> " + status);
            ex.close();
        }
    }

    private int route(HttpExchange ex, String path, byte[] body) throws IOException {
        if (path.startsWith("/api/v2/")) {
            Map<String, String> p = parseQuery(new String(body, StandardCharsets.UTF_8));
            Res res;
            try {
                String sign = p.get("sign");
                if (sign == null || !sign.equals(sign(paramSrc(p)))) throw new Fail(200001, "Signature check failed");
                res = api(ex, path.substring("/api/v2/".length()), p);
            } catch (Fail f) {
                res = fail(f);
            }
            if (res == null) return sendText(ex, 404, "not found");
            if (res.auth != null) ex.getResponseHeaders().set("Authorization", res.auth);
            return sendJson(ex, res);
        }
        if (path.startsWith("/cgi1/") || path.startsWith("/cgi2/")) {
            Res res;
            try {
                res = cgi(ex, path.substring(5), body);
            } catch (Fail f) {
                res = fail(f);
            }
            return res == null ? sendText(ex, 404, "not found") : sendJson(ex, res);
        }
        if (path.equals("/stat")) {
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            q.put("received_at", fmt(now()));
            statEvents.add(q);
            return sendJson(ex, ok(null));
        }
        if (path.equals("/generate_204")) {
            ex.sendResponseHeaders(204, -1);
            return 204;
        }
        if (path.startsWith("/files/")) {
            byte[] data = files.get(path.substring("/files/".length()));
            if (data == null) return sendText(ex, 404, "not found");
            return send(ex, 200, contentType(path), data);
        }
        if (path.startsWith("/pages/")) return page(ex, path.substring("/pages/".length()));
        if (path.startsWith("/pay/")) return payPage(ex, path.substring("/pay/".length()));
        if (path.startsWith("/icons/")) return send(ex, 200, "image/png", icon(path.substring("/icons/".length())));
        return sendText(ex, 404, "not found");
    }

    private int sendJson(HttpExchange ex, Res res) throws IOException {
        byte[] data = ascii(gson.toJson(res.body)).getBytes(StandardCharsets.US_ASCII);
        return send(ex, 200, "application/json; charset=utf-8", data);
    }

    private int sendText(HttpExchange ex, int status, String text) throws IOException {
        return send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        return status;
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".txt") || p.endsWith(".log")) return "text/plain; charset=utf-8";
        if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    // ---- /api/v2 ----

    private Res api(HttpExchange ex, String action, Map<String, String> p) {
        switch (action) {
            case "users/login": return login(ex, p);
            case "users/auto_login": return autoLogin(ex, p);
            case "users/info": return ok(userInfo(auth(ex)));
            case "users/email": return bindEmail(auth(ex), p);
            case "users/inviter": return bindInviter(auth(ex), p);
            case "users/password": return resetPassword(auth(ex), p);
            case "verify_codes": return verifyCodes(p);
            case "users/retrieve_password": return retrievePassword(p);
            case "users/coupons": return userCoupons(auth(ex), p);
            case "orders": return orderList(auth(ex));
            case "orders/cancel": return cancelOrder(auth(ex), p);
            case "get_order": return getOrder(auth(ex), p);
            case "set_meals": return setMeals();
            case "pay_apply": return payApply(auth(ex), p);
            case "get_node_server": return nodeServer(auth(ex));
            case "connect_node": return connectNode(auth(ex), p);
            case "refresh_node": return refreshNode(auth(ex), p);
            case "configs": return ok(configData());
            case "get_notice": return notice(p);
            case "feedbacks_commit": return feedback(auth(ex), p);
            case "connect_status_report": return connectReport(auth(ex), p);
            case "users/sign": return dailySign(auth(ex));
            case "users/devices": return devices(auth(ex));
            case "google_pay_verify": return googlePayVerify(auth(ex), p);
            case "google_pay_bind_order": return googlePayBindOrder(auth(ex), p);
            default: return null;
        }
    }

    private User auth(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null || token.isEmpty()) throw new Fail(200005, "Please log in");
        Token t = tokens.get(token);
        if (t == null || !users.containsKey(t.userId())) throw new Fail(200012, "Invalid login token");
        if (t.expiresAt() <= now()) {
            tokens.remove(token);
            throw new Fail(200013, "Login has expired");
        }
        return users.get(t.userId());
    }

    private Res login(HttpExchange ex, Map<String, String> p) {
        String account = p.getOrDefault("account", "").trim();
        String password = p.getOrDefault("password", "");
        User u = findByEmail(account);
        if (u == null && account.matches("\\d{6,}")) {
            for (User x : users.values()) if (String.valueOf(x.digitalId).equals(account)) u = x;
        }
        if (u == null || u.passwordMd5.isEmpty() || !u.passwordMd5.equalsIgnoreCase(password)) {
            throw new Fail(200006, "Incorrect account or password");
        }
        return loggedIn(ex, u, p);
    }

    private Res autoLogin(HttpExchange ex, Map<String, String> p) {
        String key = deviceKey(p);
        User u = null;
        String uid = p.get("user_id");
        if (uid != null && uid.matches("\\d+")) {
            User byId = users.get(Long.parseLong(uid));
            // A known password-less account logs in again only from a device it has used.
            if (byId != null && byId.passwordMd5.isEmpty() && byId.devices.containsKey(key)) u = byId;
        }
        if (u == null) {
            Long guestId = deviceGuests.get(key);
            User guest = guestId == null ? null : users.get(guestId);
            // A guest that has since set a password needs a real login; the device gets a new guest.
            if (guest != null && guest.passwordMd5.isEmpty()) u = guest;
        }
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            u.digitalId = 60000000L + u.id;
            u.inviteCode = newInviteCode();
            u.createdAt = now();
            users.put(u.id, u);
            deviceGuests.put(key, u.id);
            System.out.println("[backend] new guest user " + u.id + " for device " + key);
        }
        return loggedIn(ex, u, p);
    }

    private Res loggedIn(HttpExchange ex, User u, Map<String, String> p) {
        long now = now();
        String key = deviceKey(p);
        Device d = u.devices.get(key);
        if (d == null) {
            d = new Device();
            d.createdAt = now;
            u.devices.put(key, d);
        }
        d.udid = p.getOrDefault("udid", "");
        d.deviceId = p.getOrDefault("device_id", "");
        String vendor = p.getOrDefault("vendor", "");
        String model = p.getOrDefault("device_name", "");
        d.deviceName = (vendor.isEmpty() || model.startsWith(vendor) ? model : vendor + " " + model).trim();
        d.loginIp = ex.getRemoteAddress().getAddress().getHostAddress();
        d.updatedAt = now;
        String token = hex(16);
        tokens.put(token, new Token(u.id, now + tokenTtl));
        Res res = ok(userInfo(u));
        res.auth = token;
        return res;
    }

    private Res bindEmail(User u, Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email.length() > 50) {
            throw new Fail(200003, "Please enter a valid email address");
        }
        User other = findByEmail(email);
        if (other != null && other != u) throw new Fail(200007, "This email is already bound to another account");
        String inviter = p.get("inviter");
        User inviterUser = inviter == null || inviter.isEmpty() ? null : checkInviter(u, inviter);
        String password = p.get("password");
        if (password != null && !password.isEmpty() && u.passwordMd5.isEmpty()) u.passwordMd5 = password.toLowerCase();
        u.email = email;
        if (inviterUser != null) setInviter(u, inviterUser);
        return ok(userInfo(u));
    }

    private Res bindInviter(User u, Map<String, String> p) {
        User inviter = checkInviter(u, p.getOrDefault("inviter", "").trim());
        setInviter(u, inviter);
        return ok(userInfo(u));
    }

    private User checkInviter(User u, String code) {
        if (!u.inviter.isEmpty()) throw new Fail(200017, "An invite code is already bound");
        for (User x : users.values()) {
            if (x.inviteCode.equalsIgnoreCase(code)) {
                if (x == u) throw new Fail(200018, "You cannot bind your own invite code");
                return x;
            }
        }
        throw new Fail(200011, "Invite code does not exist");
    }

    private static void setInviter(User u, User inviter) {
        u.inviter = inviter.inviteCode;
        u.inviterId = inviter.id;
        inviter.inviteNum++;
    }

    private Res resetPassword(User u, Map<String, String> p) {
        String newPassword = p.getOrDefault("new_password", "");
        if (!newPassword.matches("[0-9a-fA-F]{32}")) throw new Fail(200003, "Please enter a new password");
        if (!u.passwordMd5.isEmpty() && !u.passwordMd5.equalsIgnoreCase(p.getOrDefault("password", ""))) {
            throw new Fail(200010, "The current password is incorrect");
        }
        u.passwordMd5 = newPassword.toLowerCase();
        return ok(userInfo(u));
    }

    private Res verifyCodes(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        if (findByEmail(email) == null) throw new Fail(200009, "This email is not bound to any account");
        String code = String.format("%06d", random.nextInt(1_000_000));
        verifyCodes.put(email.toLowerCase(), new VerifyCode(code, now() + 10 * 60_000L));
        lastVerifyCode = code;
        System.out.println("[backend] verify code for " + email + ": " + code);
        return ok(null);
    }

    private Res retrievePassword(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        VerifyCode c = verifyCodes.get(email.toLowerCase());
        if (c == null || c.expiresAt() <= now() || !c.code().equals(p.get("verify_code"))) {
            throw new Fail(200008, "The verification code is incorrect or has expired");
        }
        User u = findByEmail(email);
        if (u == null) throw new Fail(200009, "This email is not bound to any account");
        String newPassword = p.getOrDefault("new_password", "");
        if (!newPassword.matches("[0-9a-fA-F]{32}")) throw new Fail(200003, "Please enter a new password");
        u.passwordMd5 = newPassword.toLowerCase();
        verifyCodes.remove(email.toLowerCase());
        return ok(userInfo(u));
    }

    private Map<String, Object> userInfo(User u) {
        long now = now();
        boolean vip = isVip(u);
        long end = Math.max(u.vipExpiresAt, u.trialExpiresAt);
        return map("id", u.id, "digital_id", u.digitalId, "email", u.email, "pwd_set", !u.passwordMd5.isEmpty(),
                "level", vip ? 2 : 1, "setmeal_expired_at", fmt(u.vipExpiresAt), "setmeal_type", u.setmealType,
                "expired_at", fmt(u.trialExpiresAt), "try_begin_at", fmt(u.trialBeginAt), "created_at", fmt(u.createdAt),
                "can_sign", signEnabled, "has_sign", today().equals(u.lastSignDay), "invite_code", u.inviteCode,
                "invite_num", u.inviteNum, "inviter", u.inviter, "inviter_id", u.inviterId,
                "live_duration", Math.max(0, (end - now) / 1000), "vip_duration", (int) Math.max(0, (u.vipExpiresAt - now) / DAY),
                "pay_times", u.payTimes, "share_inviter", "", "share_url", url + "/pages/share?code=" + u.inviteCode,
                "telegram_url", str(userLinks, "telegram_url", ""), "faq_url", str(userLinks, "faq_url", ""),
                "welfare_net", str(userLinks, "welfare_net", ""));
    }

    // coupons: oper_type 1 = all of mine, 2 = for a plan (usable flag, default), 3 = receive gifts

    private Res userCoupons(User u, Map<String, String> p) {
        int operType = intParam(p, "oper_type", 1);
        long now = now();
        List<Map<String, Object>> list = new ArrayList<>();
        if (operType == 3) {
            for (JsonObject t : couponTemplates.values()) {
                int tid = (int) num(t, "id", 0);
                if (t.has("gift") && t.get("gift").getAsBoolean() && u.receivedGiftTemplates.add(tid)) {
                    giveCoupon(u, t, now);
                }
            }
            int start = intParam(p, "gift_start_coupon_id", -1);
            for (UserCoupon c : coupons.values()) {
                if (c.userId == u.id && c.source == 1 && couponState(c) == 1 && c.id > start) list.add(couponJson(c, true));
            }
            return ok(list);
        }
        if (operType == 2) {
            JsonObject plan = plan(intParam(p, "setmeal_id", -1));
            if (plan == null) throw new Fail(200019, "Plan not found");
            UserCoupon best = null;
            for (UserCoupon c : coupons.values()) {
                if (c.userId != u.id || couponState(c) != 1) continue;
                boolean usable = couponUsable(c, plan);
                list.add(couponJson(c, usable));
                if (usable && (best == null || c.amount > best.amount || (c.amount == best.amount && c.endAt < best.endAt))) {
                    best = c;
                }
            }
            Res res = ok(list);
            res.body.put("default_coupon_id", best == null ? 0 : best.id);
            return res;
        }
        for (UserCoupon c : coupons.values()) if (c.userId == u.id) list.add(couponJson(c, couponState(c) == 1));
        Collections.reverse(list);
        return ok(list);
    }

    private UserCoupon giveCoupon(User u, JsonObject t, long at) {
        UserCoupon c = new UserCoupon();
        c.id = nextCouponId++;
        c.userId = u.id;
        c.templateId = (int) num(t, "id", 0);
        c.amount = (int) num(t, "amount", 0);
        c.floorPayAmount = (int) num(t, "floor_pay_amount", 0);
        c.begAt = at;
        c.endAt = at + num(t, "valid_days", 30) * DAY;
        c.state = 1;
        c.source = (int) num(t, "source", 1);
        c.createdAt = at;
        c.updatedAt = at;
        if (c.source == 1) u.receivedGiftTemplates.add(c.templateId);
        coupons.put(c.id, c);
        return c;
    }

    private static int couponState(UserCoupon c) {
        return c.state == 1 && c.endAt <= now() ? 4 : c.state;
    }

    private boolean couponUsable(UserCoupon c, JsonObject plan) {
        int sale = (int) num(plan, "sale_price", 0);
        if (couponState(c) != 1 || sale < c.floorPayAmount || c.amount >= sale) return false;
        JsonObject t = couponTemplates.get(c.templateId);
        JsonArray ids = t == null ? null : t.getAsJsonArray("setmeal_ids");
        if (ids == null || ids.size() == 0) return true;
        for (JsonElement e : ids) if (e.getAsInt() == num(plan, "id", -1)) return true;
        return false;
    }

    private Map<String, Object> couponJson(UserCoupon c, boolean usable) {
        JsonObject t = couponTemplates.get(c.templateId);
        return map("id", c.id, "user_id", c.userId, "amount", c.amount, "floor_pay_amount", c.floorPayAmount,
                "beg_expired_at", fmt(c.begAt), "end_expired_at", fmt(c.endAt), "state", couponState(c),
                "source", c.source, "usable", usable ? 1 : 0, "reduce_desc", str(t, "reduce_desc", ""),
                "rule", str(t, "rule", ""), "icon_url", url + "/icons/coupon.png",
                "created_at", fmt(c.createdAt), "updated_at", fmt(c.updatedAt));
    }

    // ---- plans and orders ----

    private Res setMeals() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject plan : plans) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[]{"id", "name", "promote_desc", "mon_avg_price", "price", "sale_price",
                    "promote_type", "product_id", "days", "us_price", "us_sale_price"}) {
                if (plan.has(k)) m.put(k, plan.get(k));
            }
            m.put("created_at", fmt(now() - 90 * DAY));
            m.put("updated_at", fmt(now() - 30 * DAY));
            list.add(m);
        }
        Res res = ok(list);
        res.body.put("out_channel", str(payChannels, "out_channel", ""));
        res.body.put("default_out_channel", str(payChannels, "default_out_channel", ""));
        return res;
    }

    private Res payApply(User u, Map<String, String> p) {
        JsonObject plan = plan(intParam(p, "setmeal_id", -1));
        if (plan == null) throw new Fail(200019, "Plan not found");
        String channel = p.getOrDefault("out_channel", "");
        JsonObject payTypes = payChannels.getAsJsonObject("pay_types");
        if (!("|" + str(payChannels, "out_channel", "") + "|").contains("|" + channel + "|") || !payTypes.has(channel)) {
            throw new Fail(200028, "This payment method is not available");
        }
        UserCoupon coupon = null;
        if (p.containsKey("coupon_id")) {
            coupon = coupons.get(intParam(p, "coupon_id", -1));
            if (coupon == null || coupon.userId != u.id || !couponUsable(coupon, plan)) {
                throw new Fail(200022, "This coupon cannot be used for this plan");
            }
        }
        long expected = num(plan, "sale_price", 0) - (coupon == null ? 0 : coupon.amount);
        if (!String.valueOf(expected).equals(p.get("pay_amt"))) {
            throw new Fail(200020, "The amount does not match the plan price");
        }
        Order o = newOrder(u, plan, channel, expected, coupon, now());
        Res res = ok(null);
        res.body.put("listid", o.listid);
        res.body.put("pay_url", o.payUrl);
        res.body.put("pay_type", o.payType);
        res.body.put("out_channel", o.outChannel);
        res.body.put("pay_amt", String.valueOf(o.payAmt));
        return res;
    }

    private Order newOrder(User u, JsonObject plan, String channel, long payAmt, UserCoupon coupon, long at) {
        Order o = new Order();
        o.id = nextOrderId++;
        o.listid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(at)) + String.format("%06d", o.id);
        o.userId = u.id;
        o.setmealId = (int) num(plan, "id", 0);
        o.setMealName = str(plan, "name", "");
        o.outChannel = channel;
        o.payType = str(payChannels.getAsJsonObject("pay_types"), channel, "");
        o.payUrl = payUrl(o);
        o.payAmt = (int) payAmt;
        if (coupon != null) {
            o.couponId = coupon.id;
            o.couponDesc = "Coupon -" + yuan(coupon.amount);
            coupon.state = 2;
            coupon.updatedAt = at;
        }
        o.state = 2;
        o.createdAt = at;
        o.updatedAt = at;
        orders.put(o.id, o);
        return o;
    }

    private String payUrl(Order o) {
        switch (o.payType) {
            case "800201": return url + "/pay/qr?listid=" + o.listid;
            case "800209": return url + "/pay/h5?listid=" + o.listid;
            case "800220": return url + "/pay/cashier?listid=" + o.listid;
            case "800205": return url + "/pay/sdk?listid=" + o.listid;
            default: return "";
        }
    }

    private Res orderList(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.userId != u.id) continue;
            list.add(0, map("id", o.id, "listid", o.listid, "out_channel", o.outChannel, "pay_type", o.payType,
                    "pay_url", o.payUrl, "set_meal_name", o.setMealName, "coupon_desc", o.couponDesc,
                    "pay_amt", o.payAmt, "state", o.state, "created_at", fmt(o.createdAt), "updated_at", fmt(o.updatedAt)));
        }
        return ok(list);
    }

    private Res cancelOrder(User u, Map<String, String> p) {
        Order o = orders.get(intParam(p, "id", -1));
        if (o == null || o.userId != u.id) throw new Fail(200023, "Order not found");
        if (o.state != 2) throw new Fail(200025, "Only unpaid orders can be cancelled");
        o.state = 5;
        o.updatedAt = now();
        UserCoupon c = o.couponId == null ? null : coupons.get(o.couponId);
        if (c != null && c.state == 2) {
            c.state = 1;
            c.updatedAt = o.updatedAt;
        }
        return ok(null);
    }

    /** Order status for the pay screens: 2 waiting for payment, 3 paid, 4 closed (cancelled). */
    private Res getOrder(User u, Map<String, String> p) {
        Order o = orderByListid(p.get("listid"));
        if (o == null || o.userId != u.id) throw new Fail(200023, "Order not found");
        JsonObject plan = plan(o.setmealId);
        return ok(map("listid", o.listid, "email", users.get(o.userId).email, "out_channel", o.outChannel,
                "pay_type", o.payType, "setmeal_id", String.valueOf(o.setmealId), "type", "2",
                "sale_type", num(plan, "sale_price", 0) < num(plan, "price", 0) ? 2 : 1, "flow", o.setMealName,
                "duration", String.valueOf(num(plan, "days", 0)), "price", String.valueOf(num(plan, "price", 0)),
                "sale_price", String.valueOf(num(plan, "sale_price", 0)), "pay_amt", String.valueOf(o.payAmt),
                "state", o.state == 5 ? 4 : o.state, "attach", o.couponDesc, "successed_at", fmt(o.paidAt),
                "created_at", fmt(o.createdAt)));
    }

    private Order orderByListid(String listid) {
        for (Order o : orders.values()) if (o.listid.equals(listid)) return o;
        return null;
    }

    private void markPaid(Order o, User u) {
        long now = now();
        JsonObject plan = plan(o.setmealId);
        o.state = 3;
        o.paidAt = now;
        o.updatedAt = now;
        UserCoupon c = o.couponId == null ? null : coupons.get(o.couponId);
        if (c != null) {
            c.state = 3;
            c.updatedAt = now;
        }
        u.vipExpiresAt = Math.max(now, u.vipExpiresAt) + num(plan, "days", 0) * DAY;
        u.setmealType = 2;
        u.payTimes++;
    }

    private Res googlePayBindOrder(User u, Map<String, String> p) {
        Order o = orderByListid(p.get("listid"));
        if (o == null || o.userId != u.id || o.state != 2 || !o.outChannel.equals("googlepay")) {
            throw new Fail(200023, "Order not found");
        }
        o.googleOrderNo = p.getOrDefault("google_order_no", "");
        o.updatedAt = now();
        return ok(null);
    }

    private Res googlePayVerify(User u, Map<String, String> p) {
        GooglePurchase g = googlePurchases.get(p.getOrDefault("purchase_token", ""));
        if (g == null) throw new Fail(200045, "The purchase could not be verified");
        String productId = p.getOrDefault("product_id", "");
        String googleOrderNo = p.getOrDefault("google_order_no", "");
        if (!g.productId.equals(productId) || (!g.googleOrderNo.isEmpty() && !g.googleOrderNo.equals(googleOrderNo))) {
            throw new Fail(200048, "The purchase does not match the product");
        }
        if (g.used) throw new Fail(200047, "This purchase has already been verified");
        JsonObject plan = null;
        for (JsonObject x : plans) {
            for (String id : str(x, "product_id", "").split(",")) if (id.trim().equals(productId)) plan = x;
        }
        if (plan == null) throw new Fail(200019, "Plan not found");
        Order o;
        String listid = p.get("listid");
        if (listid != null && !listid.isEmpty()) {
            o = orderByListid(listid);
            if (o == null || o.userId != u.id || o.state != 2 || o.setmealId != num(plan, "id", -1)) {
                throw new Fail(200023, "Order not found");
            }
        } else {
            o = newOrder(u, plan, "googlepay", num(plan, "sale_price", 0), null, now());
        }
        o.googleOrderNo = googleOrderNo;
        markPaid(o, u);
        g.used = true;
        g.listid = o.listid;
        return ok(null);
    }

    // ---- nodes ----

    private Res nodeServer(User u) {
        boolean vip = isVip(u);
        List<Map<String, Object>> list = new ArrayList<>();
        boolean defaultSet = false;
        for (JsonObject n : nodes) {
            int type = (int) num(n, "server_type", 1);
            if (num(n, "state", 1) != 1 || (vip && type == 2)) continue;
            Map<String, Object> m = nodeJson(n, vip);
            boolean isDefault = vip ? num(n, "default_server", 0) == 1 : type == 2;
            m.put("default_server", isDefault && !defaultSet ? 1 : 0);
            defaultSet |= isDefault;
            list.add(m);
        }
        return ok(list);
    }

    /** A node as ServerInfoData reads it; VIP nodes carry no password for non-VIP users. */
    /** Node addresses travel AES/CBC/PKCS5-encrypted in Base64, with the app's key and iv. */
    private String encrypt(String plain) {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(javax.crypto.Cipher.ENCRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"),
                    new javax.crypto.spec.IvParameterSpec(aesIv.getBytes(StandardCharsets.UTF_8)));
            return java.util.Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> nodeJson(JsonObject n, boolean vip) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : n.entrySet()) m.put(e.getKey(), e.getValue());
        m.put("server_ip", encrypt(str(n, "server_ip", "")));
        m.put("connect_ip", 0);
        m.put("attach", "");
        if (!vip && num(n, "server_type", 1) != 2) m.put("server_pwd", "");
        return m;
    }

    private JsonObject node(int serverId) {
        for (JsonObject n : nodes) if (num(n, "server_id", -1) == serverId) return n;
        return null;
    }

    private JsonObject defaultNode(boolean vip, int groupNodeType) {
        JsonObject first = null;
        for (JsonObject n : nodes) {
            int type = (int) num(n, "server_type", 1);
            if (num(n, "state", 1) != 1 || (vip ? type == 2 : type != 2)) continue;
            if (groupNodeType >= 0 && num(n, "node_type", 0) != groupNodeType) continue;
            if (num(n, "default_server", 0) == 1) return n;
            if (first == null) first = n;
        }
        return first;
    }

    private Res connectNode(User u, Map<String, String> p) {
        long now = now();
        boolean vip = isVip(u);
        JsonObject n = node(intParam(p, "server_id", -1));
        if (vip) {
            if (n == null || num(n, "state", 1) != 1 || num(n, "server_type", 1) == 2) n = defaultNode(true, -1);
        } else {
            if (u.trialExpiresAt == 0) {
                u.trialBeginAt = now;
                u.trialExpiresAt = now + trialMillis;
            } else if (u.trialExpiresAt <= now) {
                throw new Fail(200046, str(configs, "trial_runout_desc", "Your free trial has ended"));
            }
            if (n == null || num(n, "state", 1) != 1 || num(n, "server_type", 1) != 2) n = defaultNode(false, -1);
        }
        if (n == null) throw new Fail(200030, "No node is available, please contact customer service");
        connects.add(record("user_id", String.valueOf(u.id), "server_id", p.getOrDefault("server_id", ""),
                "node", String.valueOf(num(n, "server_id", -1))));
        return ok(map("node_info", nodeJson(n, vip), "try_begin_at", fmt(u.trialBeginAt),
                "expired_at", fmt(u.trialExpiresAt)));
    }

    /** state 2 with replace_server_node when the node is gone or down; 200002 once VIP has lapsed. */
    private Res refreshNode(User u, Map<String, String> p) {
        if (!isVip(u)) throw new Fail(200002, "Your VIP membership has expired");
        int serverId = intParam(p, "server_id", -1);
        JsonObject n = node(serverId);
        if (n != null && num(n, "state", 1) == 1 && num(n, "server_type", 1) != 2) {
            return ok(map("id", serverId, "state", 1, "jam_flag", num(n, "jam_flag", 0), "replace_server_id", 0));
        }
        JsonObject r = defaultNode(true, n == null ? -1 : (int) num(n, "node_type", 0));
        if (r == null) r = defaultNode(true, -1);
        if (r == null) throw new Fail(200030, "No node is available, please contact customer service");
        return ok(map("id", serverId, "state", 2, "jam_flag", num(r, "jam_flag", 0),
                "replace_server_id", num(r, "server_id", 0), "replace_server_node", nodeJson(r, true)));
    }

    private Res connectReport(User u, Map<String, String> p) {
        connectReports.add(record("user_id", String.valueOf(u.id), "server_id", p.getOrDefault("server_id", ""),
                "status", p.getOrDefault("status", ""), "udid", p.getOrDefault("udid", "")));
        return ok(null);
    }

    // ---- configs, notices, feedback, sign, devices ----

    private Map<String, Object> configData() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : configs.entrySet()) {
            JsonElement v = e.getValue();
            m.put(e.getKey(), v.isJsonArray() || v.isJsonObject() ? gson.toJson(v) : v);
        }
        m.put("gfwlist_url", url + "/files/gfwlist.txt");
        m.put("gfwlist_md5", md5Bytes(gfwlist));
        return m;
    }

    private Res notice(Map<String, String> p) {
        int type = intParam(p, "notice_type", -1);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : notices) if (num(n, "notice_type", -1) == type) list.add(n);
        return ok(list);
    }

    private Res feedback(User u, Map<String, String> p) {
        String advise = p.getOrDefault("advise", "").trim();
        if (advise.isEmpty()) throw new Fail(200003, "Please describe the problem");
        feedbacks.add(record("user_id", String.valueOf(u.id), "type", p.getOrDefault("type", ""), "advise", advise,
                "contact", p.getOrDefault("contact", ""), "image", p.getOrDefault("image", "")));
        return ok(null);
    }

    private Res dailySign(User u) {
        if (!signEnabled) throw new Fail(200027, "Daily sign is closed");
        if (!isVip(u)) throw new Fail(200029, "Daily sign is for VIP members");
        if (today().equals(u.lastSignDay)) throw new Fail(200026, "You have already signed today");
        long seconds = num(configs, "sign_give_duration", 3600);
        u.vipExpiresAt += seconds * 1000;
        u.lastSignDay = today();
        signs.add(record("user_id", String.valueOf(u.id), "day", u.lastSignDay, "added_seconds", String.valueOf(seconds)));
        return ok(userInfo(u));
    }

    private Res devices(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Device d : u.devices.values()) {
            list.add(map("login_ip", d.loginIp, "udid", d.udid, "device_id", d.deviceId, "device_name", d.deviceName,
                    "created_at", fmt(d.createdAt), "updated_at", fmt(d.updatedAt)));
        }
        return ok(list);
    }

    // ---- /cgi2: signed string bodies and multipart uploads ----

    private Res cgi(HttpExchange ex, String action, byte[] body) throws IOException {
        if (action.equals("/files_upload") || action.equals("/multi_files_upload")) return upload(ex, body);
        String text = new String(body, StandardCharsets.UTF_8);
        int at = text.lastIndexOf("&sign=");
        if (at < 0 || !text.substring(at + 6).equals(sign(text.substring(0, at)))) {
            throw new Fail(200001, "Signature check failed");
        }
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : text.substring(0, at).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        switch (action) {
            case "/get_version":
                return ok(version);
            case "/get_ad": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject a : ads) if (a.get("ad_type").getAsString().equals(p.get("ad_type"))) list.add(a);
                return ok(map("ad_from", 2, "ad_list", list));
            }
            case "/extend_log":
                p.put("received_at", fmt(now()));
                extendLogs.add(p);
                return ok(null);
            default:
                return null;
        }
    }

    private Res upload(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) throw new Fail(200003, "No file received");
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> urls = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = attr(headers, "name");
            String fileName = attr(headers, "filename");
            if (fileName != null) {
                String stored = (nextFileId++) + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                files.put(stored, content);
                urls.add(url + "/files/" + stored);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        if (urls.isEmpty()) throw new Fail(200003, "No file received");
        String joined = String.join(",", urls);
        Map<String, String> record = new LinkedHashMap<>(fields);
        record.put("files", joined);
        record.put("time", fmt(now()));
        uploads.add(record);
        return ok(map("file_name", joined));
    }

    private static String attr(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- pages ----

    private int page(HttpExchange ex, String name) throws IOException {
        JsonArray pg = pages.has(name) ? pages.getAsJsonArray(name) : null;
        String title = pg == null ? name : pg.get(0).getAsString();
        String text = pg == null ? "" : pg.get(1).getAsString();
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        if (q.containsKey("code")) text += " Invite code: " + q.get("code");
        return html(ex, title, "<p>" + esc(text) + "</p>");
    }

    private int payPage(HttpExchange ex, String kind) throws IOException {
        Order o = orderByListid(parseQuery(ex.getRequestURI().getRawQuery()).get("listid"));
        if (o == null) return sendText(ex, 404, "order not found");
        String state = o.state == 3 ? "paid" : o.state == 5 ? "cancelled" : "waiting for payment";
        return html(ex, "Order " + o.listid, "<p>" + esc(o.setMealName) + " - " + yuan(o.payAmt) + "</p>"
                + "<p>Pay way: " + esc(o.outChannel) + " (" + esc(kind) + "), state: " + state + "</p>"
                + "<p>This backend stand-in has no payment provider; the order stays unpaid.</p>");
    }

    private static int html(HttpExchange ex, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] icon(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    /** A recorded event: key, value pairs plus the time it arrived. */
    private static Map<String, String> record(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        m.put("time", fmt(now()));
        return m;
    }

    /** An ordered map from key, value pairs. */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Res ok(Object data) {
        Res r = new Res();
        r.body.put("status_code", 200);
        r.body.put("message", "success");
        if (data != null) r.body.put("data", data);
        return r;
    }

    private static Res fail(Fail f) {
        Res r = new Res();
        r.body.put("status_code", f.code);
        r.body.put("message", f.getMessage());
        return r;
    }

    private User findByEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private JsonObject plan(int id) {
        for (JsonObject p : plans) if (num(p, "id", -1) == id) return p;
        return null;
    }

    private static boolean isVip(User u) {
        return u.vipExpiresAt > now();
    }

    private static String deviceKey(Map<String, String> p) {
        String udid = p.getOrDefault("udid", "");
        return udid.isEmpty() ? p.getOrDefault("device_id", "") : udid;
    }

    private String newInviteCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(chars.charAt(random.nextInt(chars.length())));
            String code = b.toString();
            boolean taken = false;
            for (User u : users.values()) taken |= u.inviteCode.equals(code);
            if (!taken) return code;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** The app's StringUtils.getParamSrc: entries sorted by key, without sign, as k=v joined by &. */
    private static String paramSrc(Map<String, String> p) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (e.getKey().equals("sign") || e.getValue() == null) continue;
            if (b.length() > 0) b.append('&');
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }

    private String sign(String src) {
        return md5(src + md5Key);
    }

    static String md5(String s) {
        return md5Bytes(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5Bytes(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** One line of printable ASCII: everything else becomes a JSON \\uXXXX escape. */
    private static String ascii(String json) {
        StringBuilder b = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String fmt(long millis) {
        return millis <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(now()));
    }

    /** Wall time read through java.time, so a test sandbox that rewrites System.currentTimeMillis() does not move it. */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private static String yuan(int fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static long num(JsonObject o, String key, long def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : def;
    }

    private static String str(JsonObject o, String key, String def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }
}
