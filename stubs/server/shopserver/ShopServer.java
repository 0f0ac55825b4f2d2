/*
 * Stand-in for the shop's server, which can't be had here: a small working replacement of the API
 * and web pages that the app talks to. JDK HTTP server on 127.0.0.1, state in memory seeded from
 * stubs/server/shop.json; every reply is computed from the request and that state.
 * Run: mvn -B -ntp test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=shopserver.ShopServer
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ShopServer {
    public static final int PORT = 8089;
    static final int PAGE_SIZE = 10;
    static final List<String> DIRECT_BANKS = Arrays.asList("bank_mandiri", "bank_bca", "bank_danamon",
            "bank_bni", "bank_bri", "bank_jatim", "bank_muamalat");

    private final HttpServer server;
    /** The shop's state: the seed data, changed by the requests. */
    public final JSONObject db;
    /** auth_token -> user id */
    private final Map<String, Integer> tokens = new HashMap<>();
    /** captcha id -> code (the code drawn on the image; tests may read it, as a person reads the image) */
    public final Map<String, String> captchas = new HashMap<>();
    /** user id -> verification code sent ("phone" / "email") */
    private final Map<String, String> codes = new HashMap<>();
    /** Push messages the server sent (the device side of Firebase can't be had): user id, data. */
    public final List<JSONObject> pushes = new ArrayList<>();
    private final Random random = new Random();

    public ShopServer(int port) throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/shop.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public ShopServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new ShopServer(port).start();
        System.out.println("Shop server replacement on http://127.0.0.1:" + port);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/assets/")) {
                send(ex, 200, "image/png", image(path, null));
                return;
            }
            if (path.equals("/api/v2/autologin")) {
                // a right user/token signs the browser in (session cookie) and goes on to the page; else to log-in
                JSONObject user;
                synchronized (this) {
                    user = auth(p);
                }
                if (user != null) ex.getResponseHeaders().add("Set-Cookie", "session=" + p.get("auth_token") + "; Path=/");
                ex.getResponseHeaders().add("Location", user != null ? p.getOrDefault("redirect", "/") : "/user/login");
                send(ex, 302, "text/plain", new byte[0]);
                return;
            }
            JSONObject reply;
            synchronized (this) {
                if (path.startsWith("/api/v2/")) reply = api(path.substring(8), p);
                else if (path.startsWith("/payment/")) reply = confirmPayment(path, p);
                else reply = null;
            }
            if (reply == null) {
                Matcher session = Pattern.compile("session=(\\w+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
                Integer signedIn;
                synchronized (this) {
                    signedIn = session.find() ? tokens.get(session.group(1)) : null;
                }
                String who = signedIn == null ? "" : "<p>Masuk sebagai " + userById(signedIn).getString("username") + "</p>";
                String html = "<html><head><title>Konter</title></head><body><h1>Konter</h1>" + who + "<p>" + path + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                // images are stored as site paths; the app loads them with Picasso, which needs full URLs
                String site = "\"http://" + ex.getRequestHeaders().getFirst("Host") + "/assets/";
                String json = reply.toString().replace("\"/assets/", site).replace("\"\\/assets\\/", site);
                send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    // ---------------------------------------------------------------- API

    static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("success", true).put("message", message);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private JSONObject api(String endpoint, Map<String, String> p) throws JSONException {
        switch (endpoint) {
            case "get": return get(p);
            case "login": return login(p);
            case "register": return register(p);
            case "forgot-password": {
                JSONObject u = findUser(p.getOrDefault("user", ""));
                return u == null ? fail("Pengguna tidak ditemukan") : ok("Petunjuk reset password telah dikirim ke " + u.getString("email"));
            }
        }
        JSONObject user = auth(p);
        if (user == null) return fail("Silakan login terlebih dahulu");
        switch (endpoint) {
            case "my_verification": return myVerification(user);
            case "change-password": return changePassword(user, p);
            case "update-security": {
                JSONObject d = user.getJSONObject("data");
                String otp = p.getOrDefault("otp", "none");
                d.put("otp", otp.equals("none") ? "" : otp);
                d.put("login_notify", "1".equals(p.get("login_notify")));
                d.put("order_verify_password", "yes".equals(p.get("password_verify")) ? "yes" : "");
                return ok("Pengaturan keamanan disimpan");
            }
            case "change-pin": {
                String pin = p.getOrDefault("pin_sms", "");
                if (!pin.matches("\\d{4,6}")) return fail("PIN harus 4 sampai 6 angka");
                user.put("pin", pin);
                return ok("PIN transaksi disimpan");
            }
            case "update-profile": return updateProfile(user, p);
            case "send-feedback": {
                if (p.getOrDefault("message", "").trim().isEmpty()) return fail("Pesan tidak boleh kosong");
                if (!db.has("feedback")) db.put("feedback", new JSONArray());
                db.getJSONArray("feedback").put(new JSONObject().put("user", user.getInt("id"))
                        .put("message", p.get("message")).put("invoice_id", p.getOrDefault("invoice_id", "0")));
                return ok("Pesan Anda telah terkirim");
            }
            case "send-testimonial": return sendTestimonial(user, p);
            case "cancel_transaction": {
                JSONObject t = own(db.getJSONArray("transactions"), user, p.get("id"));
                if (t == null || !t.getString("status").equals("wp")) return fail("Transaksi tidak dapat dibatalkan");
                t.put("status", "cl");
                return ok("Transaksi #" + t.getInt("id") + " dibatalkan");
            }
            case "cancel_deposit": {
                JSONObject d = own(db.getJSONArray("deposits"), user, p.get("id"));
                if (d == null || !d.getString("status").equals("wp")) return fail("Deposit tidak dapat dibatalkan");
                d.put("status", "cl");
                return ok("Deposit #" + d.getInt("id") + " dibatalkan");
            }
            case "send-balance": return sendBalance(user, p);
            case "deposit": return deposit(user, p);
            case "order": return order(user, p);
            case "notifications-mark-as-read": {
                for (JSONObject n : each(db.getJSONArray("notifications")))
                    if (n.getInt("user") == user.getInt("id") && (!p.containsKey("id") || p.get("id").equals(String.valueOf(n.getInt("id")))))
                        n.put("read", true);
                return ok("Notifikasi ditandai sudah dibaca");
            }
            case "delete-notifications": {
                boolean readOnly = "already_read".equals(p.get("type"));
                JSONArray keep = new JSONArray();
                for (JSONObject n : each(db.getJSONArray("notifications")))
                    if (n.getInt("user") != user.getInt("id") || (readOnly && !n.getBoolean("read"))) keep.put(n);
                db.put("notifications", keep);
                return ok("Notifikasi dihapus");
            }
            case "verification/request/phone":
            case "verification/request/email": {
                String kind = endpoint.substring(endpoint.lastIndexOf('/') + 1);
                String code = String.format(Locale.US, "%05d", random.nextInt(100000));
                codes.put(user.getInt("id") + "/" + kind, code);
                pushes.add(new JSONObject().put("user", user.getInt("id")).put(kind + "_code", code));
                return ok("Kode verifikasi telah dikirim ke " + user.getString(kind));
            }
            case "verification/send/phone":
            case "verification/send/email": {
                String kind = endpoint.substring(endpoint.lastIndexOf('/') + 1);
                String code = codes.get(user.getInt("id") + "/" + kind);
                if (code == null || !code.equals(p.get("code"))) return fail("Kode verifikasi salah");
                codes.remove(user.getInt("id") + "/" + kind);
                user.getJSONObject("data").put(kind + "_verified", true);
                return ok(kind.equals("phone") ? "Nomor HP berhasil diverifikasi" : "Email berhasil diverifikasi");
            }
            case "verification/send/ktp": {
                if (!p.getOrDefault("nik", "").matches("\\d{16}")) return fail("NIK harus 16 angka");
                if (p.getOrDefault("name", "").trim().isEmpty()) return fail("Nama sesuai KTP harus diisi");
                user.getJSONObject("data").put("ktp_verified", true);
                return ok("Data KTP berhasil diverifikasi");
            }
            default: return fail("Permintaan tidak dikenal: " + endpoint);
        }
    }

    // ---------------------------------------------------------------- users

    private JSONObject findUser(String nameOrEmail) throws JSONException {
        for (JSONObject u : each(db.getJSONArray("users")))
            if (u.getString("username").equalsIgnoreCase(nameOrEmail) || u.getString("email").equalsIgnoreCase(nameOrEmail)) return u;
        return null;
    }

    private JSONObject userById(int id) throws JSONException {
        for (JSONObject u : each(db.getJSONArray("users"))) if (u.getInt("id") == id) return u;
        return null;
    }

    private JSONObject auth(Map<String, String> p) throws JSONException {
        Integer id = tokens.get(p.getOrDefault("auth_token", ""));
        if (id == null) return null;
        JSONObject u = userById(id);
        return u != null && u.getString("username").equals(p.get("auth_username")) ? u : null;
    }

    /** Logs a user in as the app does and gives its token (for the tests' own set-up). */
    public synchronized String tokenFor(String username) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, findUser(username).getInt("id"));
        return token;
    }

    private boolean verified(JSONObject u) throws JSONException {
        JSONObject req = db.getJSONObject("settings").getJSONObject("required_verifications");
        JSONObject d = u.getJSONObject("data");
        for (String k : new String[]{"phone", "email", "ktp"})
            if (req.optBoolean(k) && !d.getBoolean(k + "_verified")) return false;
        return true;
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        JSONObject u = findUser(p.getOrDefault("user", ""));
        if (u == null || !u.getString("password").equals(p.get("password")))
            return fail("Username/email atau password salah");
        JSONObject r = new JSONObject().put("id", u.getInt("id")).put("username", u.getString("username"))
                .put("email", u.getString("email")).put("token", tokenFor(u.getString("username")));
        return new JSONObject().put("success", true).put("results", r);
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String username = p.getOrDefault("username", ""), email = p.getOrDefault("email", "");
        if (username.length() < 4) return fail("Username minimal 4 karakter");
        if (p.getOrDefault("password", "").length() < 6) return fail("Password minimal 6 karakter");
        if (findUser(username) != null || findUser(email) != null) return fail("Username atau email sudah terdaftar");
        JSONArray users = db.getJSONArray("users");
        int id = 1;
        for (JSONObject u : each(users)) id = Math.max(id, u.getInt("id") + 1);
        users.put(new JSONObject().put("id", id).put("username", username).put("password", p.get("password"))
                .put("pin", "").put("name", p.getOrDefault("name", username)).put("email", email).put("gender", "")
                .put("phone", p.getOrDefault("phone", "")).put("address", "").put("balance", 0).put("status", "aktif")
                .put("type", "member").put("reg_date", today("dd-MM-yyyy"))
                .put("data", new JSONObject().put("phone_verified", false).put("email_verified", false)
                        .put("ktp_verified", false).put("otp", "").put("login_notify", false).put("order_verify_password", "")));
        return ok("Pendaftaran berhasil, silakan login");
    }

    private JSONObject changePassword(JSONObject u, Map<String, String> p) throws JSONException {
        if (!u.getString("password").equals(p.get("current_password"))) return fail("Password saat ini salah");
        if (p.getOrDefault("new_password", "").length() < 6) return fail("Password baru minimal 6 karakter");
        u.put("password", p.get("new_password"));
        return ok("Password berhasil diubah");
    }

    private JSONObject updateProfile(JSONObject u, Map<String, String> p) throws JSONException {
        String email = p.getOrDefault("email", ""), phone = p.getOrDefault("phone", "");
        JSONObject other = findUser(email);
        if (other != null && other.getInt("id") != u.getInt("id")) return fail("Email sudah dipakai pengguna lain");
        if (!email.equalsIgnoreCase(u.getString("email"))) u.getJSONObject("data").put("email_verified", false);
        if (!phone.equals(u.getString("phone"))) u.getJSONObject("data").put("phone_verified", false);
        u.put("name", p.getOrDefault("name", u.getString("name"))).put("email", email).put("phone", phone);
        return ok("Profil berhasil disimpan");
    }

    private JSONObject myVerification(JSONObject u) throws JSONException {
        JSONObject d = u.getJSONObject("data");
        JSONObject v = new JSONObject()
                .put("phone", new JSONObject().put("verified", d.getBoolean("phone_verified")).put("data", u.getString("phone")))
                .put("email", new JSONObject().put("verified", d.getBoolean("email_verified")).put("data", u.getString("email")))
                .put("ktp", new JSONObject().put("verified", d.getBoolean("ktp_verified")));
        JSONObject r = new JSONObject().put("required", db.getJSONObject("settings").getJSONObject("required_verifications")).put("verifications", v);
        return new JSONObject().put("success", true).put("results", r);
    }

    private JSONObject account(JSONObject u) throws JSONException {
        int total = 0;
        for (JSONObject t : each(db.getJSONArray("transactions"))) if (t.getInt("user") == u.getInt("id")) total++;
        return new JSONObject().put("id", u.getInt("id")).put("username", u.getString("username")).put("name", u.getString("name"))
                .put("email", u.getString("email")).put("gender", u.getString("gender")).put("phone", u.getString("phone"))
                .put("address", u.getString("address")).put("balance", u.getInt("balance")).put("balance_str", rupiah(u.getInt("balance")))
                .put("status", u.getString("status")).put("type", u.getString("type")).put("total_trx", total)
                .put("reg_date", u.getString("reg_date")).put("data", u.getJSONObject("data"));
    }

    // ---------------------------------------------------------------- the "get" endpoint

    private JSONObject get(Map<String, String> p) throws JSONException {
        // requests[0]=name (no params) or requests[name][param]=value
        Map<String, Map<String, String>> blocks = new LinkedHashMap<>();
        Pattern key = Pattern.compile("^requests\\[([^\\]]+)\\](?:\\[([^\\]]+)\\])?$");
        for (Map.Entry<String, String> e : p.entrySet()) {
            Matcher m = key.matcher(e.getKey());
            if (!m.matches()) continue;
            if (m.group(2) == null && m.group(1).matches("\\d+")) blocks.computeIfAbsent(e.getValue(), k -> new HashMap<>());
            else blocks.computeIfAbsent(m.group(1), k -> new HashMap<>()).put(m.group(2) == null ? "" : m.group(2), e.getValue());
        }
        JSONObject user = auth(p);
        if (user != null && !verified(user))
            return fail("Silakan verifikasi akun Anda terlebih dahulu").put("error_code", "unverified");
        JSONObject reply = new JSONObject().put("success", true);
        for (Map.Entry<String, Map<String, String>> b : blocks.entrySet()) {
            JSONObject block = block(b.getKey(), b.getValue(), user);
            if (block == null) return fail("Silakan login terlebih dahulu");
            reply.put(b.getKey(), block);
        }
        return reply;
    }

    private static JSONObject result(Object value) throws JSONException {
        return new JSONObject().put("success", true).put("result", value);
    }

    private static JSONObject results(Object value) throws JSONException {
        return new JSONObject().put("success", true).put("results", value);
    }

    /** One block of a "get" reply; null when it needs a logged-in user and there is none. */
    private JSONObject block(String name, Map<String, String> q, JSONObject user) throws JSONException {
        JSONObject s = db.getJSONObject("settings");
        switch (name) {
            case "products": return results(db.getJSONArray("products"));
            case "main_page": return results(db.getJSONArray("main_page"));
            case "regional": return results(db.getJSONArray("regional"));
            case "product_layout": return result(s.getString("product_layout"));
            case "payments": return results(db.getJSONArray("payments"));
            case "show_hide_image": return result(s.getBoolean("show_hide_image"));
            case "max_cart_item": return result(s.getInt("max_cart_item"));
            case "main_page_bgcolor": return result(s.getString("main_page_bgcolor"));
            case "recaptcha_key": return result(s.getString("recaptcha_key"));
            case "print_logo": return result(s.getBoolean("print_logo"));
            case "splash_screen": {
                JSONObject sp = s.getJSONObject("splash_screen");
                return new JSONObject().put("success", !sp.getString("image_url").isEmpty()).put("results", sp);
            }
            case "validators": return results(db.getJSONArray("validators"));
            case "vouchers": {
                JSONArray out = new JSONArray();
                for (JSONObject v : each(db.getJSONArray("vouchers")))
                    if (v.getString("product").equals(q.get("product"))) out.put(voucher(v));
                return results(out);
            }
            case "vouchers_by_id": {
                JSONArray out = new JSONArray();
                for (String id : q.getOrDefault("id", "").split(",")) {
                    JSONObject v = id.trim().isEmpty() ? null : voucherById(id.trim());
                    if (v != null) out.put(voucher(v));
                }
                return results(out);
            }
            case "product_details": {
                JSONObject v = voucherById(q.getOrDefault("id", ""));
                if (v == null) return new JSONObject().put("success", false).put("message", "Produk tidak ditemukan");
                JSONObject r = voucher(v).put("shipping_from", v.optString("shipping_from", ""))
                        .put("images", v.optJSONArray("images") == null ? new JSONArray() : v.getJSONArray("images"))
                        .put("total_transactions", history(v.getInt("id"), user).size()).put("total_reviews", reviews(v.getInt("id"), user).size());
                return results(r);
            }
            case "voucher_reviews": return page(reviews(Integer.parseInt(q.getOrDefault("id", "0")), user), q, user);
            case "voucher_transactions": return page(history(Integer.parseInt(q.getOrDefault("id", "0")), user), q, user);
            case "shipping_costs": return shippingCosts(q);
            case "blog_category": {
                JSONArray out = new JSONArray();
                for (JSONObject c : each(db.getJSONArray("blog_category"))) {
                    int n = 0;
                    for (JSONObject post : each(db.getJSONArray("blog"))) if (contains(post.getJSONArray("category"), c.getInt("id"))) n++;
                    out.put(new JSONObject(c.toString()).put("total_posts", n));
                }
                return results(out);
            }
            case "blog": {
                List<JSONObject> posts = new ArrayList<>();
                for (JSONObject post : each(db.getJSONArray("blog")))
                    if ((!q.containsKey("slug") || post.getString("slug").equals(q.get("slug")))
                            && (!q.containsKey("id") || String.valueOf(post.getInt("id")).equals(q.get("id")))) posts.add(0, post);
                return page(posts, q, null);
            }
            case "testimonials": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject t : each(db.getJSONArray("testimonials")))
                    if (t.getBoolean("is_published")) out.add(0, testimonial(t));
                return results(new JSONArray(out));
            }
            case "tos": return result(s.getString("tos"));
            case "faq": return results(db.getJSONArray("faq"));
            case "navigation_menu": return results(db.getJSONArray("navigation_menu"));
        }
        if (user == null) return null;
        switch (name) {
            case "account":
            case "account_details": return results(account(user));
            case "account_menu": return results(db.getJSONArray("account_menu"));
            case "balance": return result(user.getInt("balance"));
            case "unread_notification_count": {
                int n = 0;
                for (JSONObject x : each(db.getJSONArray("notifications"))) if (x.getInt("user") == user.getInt("id") && !x.getBoolean("read")) n++;
                return result(n);
            }
            case "notifications": {
                int status = Integer.parseInt(q.getOrDefault("status", "2"));
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject x : each(db.getJSONArray("notifications")))
                    if (x.getInt("user") == user.getInt("id") && (status == 2 || x.getBoolean("read") == (status == 1)))
                        out.add(0, new JSONObject().put("id", x.getInt("id")).put("title", x.getString("title"))
                                .put("message", x.getString("message")).put("link", x.getString("link"))
                                .put("is_already_read", x.getBoolean("read")).put("is_feedback", false)
                                .put("is_for_admin", false).put("date", x.getString("date")));
                return page(out, q, user);
            }
            case "transactions": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject t : each(db.getJSONArray("transactions"))) {
                    if (t.getInt("user") != user.getInt("id")) continue;
                    JSONObject v = voucherById(String.valueOf(t.getInt("voucher")));
                    if (q.containsKey("status") && !t.getString("status").equals(q.get("status"))) continue;
                    if (q.containsKey("produk") && !(v.getString("name") + " " + v.getString("product")).toLowerCase(Locale.ROOT)
                            .contains(q.get("produk").toLowerCase(Locale.ROOT))) continue;
                    if (q.containsKey("sid") && !(t.getString("customer_id") + " " + t.getString("phone")).contains(q.get("sid"))) continue;
                    if (!inRange(t.getString("date"), q.get("dari_tanggal"), q.get("ke_tanggal"))) continue;
                    out.add(0, transaction(t));
                }
                return page(out, q, user);
            }
            case "transaction_details": {
                JSONObject t = own(db.getJSONArray("transactions"), user, q.get("id"));
                return t == null ? new JSONObject().put("success", false).put("message", "Transaksi tidak ditemukan") : results(transaction(t));
            }
            case "testimonial": {
                for (JSONObject t : each(db.getJSONArray("testimonials")))
                    if (String.valueOf(t.getInt("transaction")).equals(q.get("transaction_id")) && t.getInt("user") == user.getInt("id"))
                        return results(testimonial(t));
                return new JSONObject().put("success", false).put("results", false);
            }
            case "deposit_details": {
                JSONObject d = own(db.getJSONArray("deposits"), user, q.get("id"));
                return d == null ? new JSONObject().put("success", false).put("message", "Deposit tidak ditemukan") : results(deposit(d));
            }
            case "deposits": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject d : each(db.getJSONArray("deposits"))) if (d.getInt("user") == user.getInt("id")) out.add(0, deposit(d));
                return page(out, q, user);
            }
            case "balance_history": {
                String type = q.getOrDefault("type", "all");
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject m : each(db.getJSONArray("mutations")))
                    if (m.getInt("user") == user.getInt("id") && (type.equals("all") || m.getString("type").equals(type))
                            && inRange(m.getString("date"), q.get("dari_tanggal"), q.get("ke_tanggal")))
                        out.add(0, new JSONObject().put("id", m.getInt("id")).put("type", m.getString("type"))
                                .put("amount_str", rupiah(m.getInt("amount"))).put("balance_str", rupiah(m.getInt("balance")))
                                .put("description", m.getString("description")).put("date", m.getString("date")));
                return page(out, q, user);
            }
            case "payment_captcha": {
                String id = Integer.toString(captchas.size() + 1);
                String code = String.format(Locale.US, "%05d", random.nextInt(100000));
                captchas.put(id, code);
                String token = Base64.getEncoder().encodeToString(("captcha_id:" + id).getBytes(StandardCharsets.UTF_8));
                String img = "data:image/png;base64," + Base64.getEncoder().encodeToString(image(null, code));
                return results(new JSONObject().put("token", token).put("captcha", img));
            }
            default: return new JSONObject().put("success", false).put("message", "Permintaan tidak dikenal: " + name);
        }
    }

    private static JSONObject page(List<JSONObject> all, Map<String, String> q, JSONObject user) throws JSONException {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) out.put(all.get(i));
        return results(out).put("pages", Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE));
    }

    // ---------------------------------------------------------------- products

    private JSONObject voucherById(String id) throws JSONException {
        for (JSONObject v : each(db.getJSONArray("vouchers"))) if (String.valueOf(v.getInt("id")).equals(id)) return v;
        return null;
    }

    private JSONObject provider(int id) throws JSONException {
        for (JSONObject pr : each(db.getJSONArray("providers"))) if (pr.getInt("id") == id) return pr;
        return null;
    }

    private JSONObject voucher(JSONObject v) throws JSONException {
        return new JSONObject().put("id", v.getInt("id")).put("code", v.getString("code")).put("name", v.getString("name"))
                .put("image_thumbnail", "/assets/" + v.getString("code").toLowerCase(Locale.ROOT) + ".png")
                .put("price", v.getInt("price")).put("price_str", rupiah(v.getInt("price")))
                .put("shipping", v.optInt("shipping", 0)).put("weight", v.optInt("weight", 0))
                .put("min_qty", v.optInt("min_qty", 1)).put("max_qty", v.optInt("max_qty", 1))
                .put("product_id", v.getString("product")).put("provider", provider(v.getInt("provider")))
                .put("description", v.optString("description", ""));
    }

    /** is_user: written by the user asking (null: nobody logged in). */
    private List<JSONObject> reviews(int voucher, JSONObject me) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : each(db.getJSONArray("reviews")))
            if (r.getInt("voucher") == voucher) {
                JSONObject u = userById(r.getInt("user"));
                out.add(0, new JSONObject().put("is_user", me != null && me.getInt("id") == u.getInt("id")).put("name", u.getString("name")).put("phone", mask(u.getString("phone")))
                        .put("message", r.getString("message")).put("date", r.getString("date")));
            }
        return out;
    }

    private List<JSONObject> history(int voucher, JSONObject me) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : each(db.getJSONArray("transactions")))
            if (t.getInt("voucher") == voucher && t.getString("status").equals("ok")) {
                JSONObject u = userById(t.getInt("user"));
                out.add(0, new JSONObject().put("is_user", me != null && me.getInt("id") == u.getInt("id")).put("name", u.getString("name")).put("phone", mask(u.getString("phone")))
                        .put("customer_id", mask(t.getString("customer_id").isEmpty() ? t.getString("phone") : t.getString("customer_id")))
                        .put("date", t.getString("date")));
            }
        return out;
    }

    private JSONObject shippingCosts(Map<String, String> q) throws JSONException {
        JSONObject v = voucherById(q.getOrDefault("voucher_id", ""));
        if (v == null || v.optInt("shipping", 0) == 0)
            return new JSONObject().put("success", false).put("message", "Produk ini tidak dikirim");
        if (city(Integer.parseInt(q.getOrDefault("province_id", "0")), Integer.parseInt(q.getOrDefault("city_id", "0"))) == null)
            return new JSONObject().put("success", false).put("message", "Kota tujuan tidak dikenal");
        int qty = Math.max(1, Integer.parseInt(q.getOrDefault("quantity", "1")));
        int kg = Math.max(1, (v.getInt("weight") * qty + 999) / 1000);
        JSONArray out = new JSONArray();
        for (JSONObject c : each(db.getJSONArray("couriers"))) {
            int cost = kg * c.getInt("per_kg");
            int total = v.getInt("price") * qty + cost;
            out.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("cost", cost)
                    .put("cost_str", rupiah(cost)).put("etd", c.getString("etd"))
                    .put("payment_amount", total).put("payment_amount_str", rupiah(total)));
        }
        return results(out);
    }

    private JSONObject city(int provinceId, int cityId) throws JSONException {
        for (JSONObject pr : each(db.getJSONArray("regional")))
            if (pr.getInt("id") == provinceId)
                for (JSONObject c : each(pr.getJSONArray("cities"))) if (c.getInt("id") == cityId) return c.put("province", pr.getString("name"));
        return null;
    }

    // ---------------------------------------------------------------- transactions

    private static JSONObject own(JSONArray list, JSONObject user, String id) throws JSONException {
        for (JSONObject x : each(list))
            if (String.valueOf(x.getInt("id")).equals(id) && x.getInt("user") == user.getInt("id")) return x;
        return null;
    }

    private JSONObject payment(String id) throws JSONException {
        for (JSONObject p : each(db.getJSONArray("payments"))) if (p.getString("id").equals(id)) return p;
        return null;
    }

    private int amount(JSONObject t) throws JSONException {
        JSONObject v = voucherById(String.valueOf(t.getInt("voucher")));
        JSONObject sh = t.optJSONObject("shipping");
        return v.getInt("price") * t.getInt("quantity") + (sh == null ? 0 : Integer.parseInt(sh.getJSONObject("courier").getString("cost")));
    }

    private JSONObject transaction(JSONObject t) throws JSONException {
        JSONObject v = voucherById(String.valueOf(t.getInt("voucher")));
        JSONObject pay = payment(t.getString("payment"));
        String st = t.getString("status");
        int amount = amount(t);
        JSONObject r = new JSONObject().put("id", t.getInt("id")).put("image", "")
                .put("product", new JSONObject().put("id", v.getString("product")).put("name", productName(v.getString("product"))))
                .put("provider", provider(v.getInt("provider")))
                .put("voucher", new JSONObject().put("id", v.getInt("id")).put("name", v.getString("name")))
                .put("payment", new JSONObject().put("id", pay.getString("id")).put("logo", "/assets/" + pay.getString("id") + ".png").put("name", pay.getString("name")))
                .put("weight", String.valueOf(v.optInt("weight", 0))).put("customer_id", t.getString("customer_id"))
                .put("phone", t.getString("phone")).put("quantity", t.getInt("quantity"))
                .put("original_amount", String.valueOf(amount)).put("price_str", rupiah(amount)).put("date", t.getString("date"))
                .put("status", statusName(st)).put("sn", t.getString("sn")).put("expired_time", st.equals("wp") ? "23:59 " + t.getString("date").substring(0, 10) : "")
                .put("is_success", st.equals("ok")).put("is_in_process", st.equals("ip")).put("is_waiting_payment", st.equals("wp"))
                .put("is_refund", st.equals("rf")).put("is_expired", false).put("is_cancel", st.equals("cl"))
                .put("shipping", t.has("shipping") ? shipping(t, v) : (Object) false)
                .put("ppob_product", voucher(v));
        if (st.equals("wp") && pay.has("account"))
            r.put("bank_account", new JSONObject().put("account", pay.getString("account")).put("name", pay.getString("account_name")));
        if (st.equals("ok")) {
            JSONArray body = new JSONArray()
                    .put(new JSONArray().put("Produk").put(v.getString("name")))
                    .put(new JSONArray().put(t.getString("customer_id").isEmpty() ? "No. HP" : "ID Pelanggan")
                            .put(t.getString("customer_id").isEmpty() ? t.getString("phone") : t.getString("customer_id")))
                    .put(new JSONArray().put("Harga").put("{HARGA}"));
            JSONObject receipt = new JSONObject().put("date", t.getString("date")).put("title", "KONTER").put("subtitle", "Bukti Pembayaran")
                    .put("body", body).put("footer", "Terima kasih");
            if (!t.getString("sn").isEmpty()) receipt.put("sn", new JSONArray().put(v.getString("product").equals("token_pln") ? "Token" : "SN").put(t.getString("sn")));
            r.put("receipt", receipt);
        }
        return r;
    }

    private JSONObject shipping(JSONObject t, JSONObject v) throws JSONException {
        JSONObject sh = new JSONObject(t.getJSONObject("shipping").toString());
        sh.put("from", new JSONObject().put("province_id", 9).put("province", "Jawa Barat").put("city_id", 23).put("city", "Kota Bandung"));
        if (!sh.has("awb_number")) sh.put("awb_number", "");
        if (!sh.has("delivery_status")) sh.put("delivery_status", "");
        return sh;
    }

    private String productName(String key) throws JSONException {
        for (JSONObject p : each(db.getJSONArray("products"))) if (p.getString("key").equals(key)) return p.getString("name");
        return key;
    }

    static String statusName(String st) {
        switch (st) {
            case "ok": return "Sukses";
            case "ip": return "Diproses";
            case "wp": return "Menunggu Pembayaran";
            case "cl": return "Dibatalkan";
            default: return "Refund";
        }
    }

    private JSONObject testimonial(JSONObject t) throws JSONException {
        JSONObject u = userById(t.getInt("user"));
        return new JSONObject().put("id", t.getInt("transaction")).put("name", u.getString("name")).put("phone", mask(u.getString("phone")))
                .put("is_published", t.getBoolean("is_published")).put("message", t.getString("message"))
                .put("timestamp", t.getLong("timestamp")).put("date", new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(new Date(t.getLong("timestamp") * 1000)));
    }

    private JSONObject sendTestimonial(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject t = own(db.getJSONArray("transactions"), user, p.get("transaction_id"));
        if (t == null || !t.getString("status").equals("ok")) return fail("Testimoni hanya untuk transaksi sukses");
        if (p.getOrDefault("message", "").trim().length() < 2) return fail("Testimoni terlalu pendek");
        for (JSONObject x : each(db.getJSONArray("testimonials")))
            if (x.getInt("transaction") == t.getInt("id")) {
                if (System.currentTimeMillis() / 1000 - x.getLong("timestamp") > 2 * 86400) return fail("Testimoni tidak dapat diubah lagi");
                x.put("message", p.get("message"));
                return ok("Testimoni diperbarui");
            }
        db.getJSONArray("testimonials").put(new JSONObject().put("transaction", t.getInt("id")).put("user", user.getInt("id"))
                .put("message", p.get("message")).put("is_published", true).put("timestamp", System.currentTimeMillis() / 1000));
        return ok("Terima kasih atas testimoni Anda");
    }

    private JSONObject order(JSONObject user, Map<String, String> p) throws JSONException {
        JSONObject v = voucherById(p.getOrDefault("voucher_id", ""));
        if (v == null) return fail("Produk tidak ditemukan");
        int qty = Math.max(1, Integer.parseInt(p.getOrDefault("quantity", "1")));
        if (qty < v.optInt("min_qty", 1) || qty > v.optInt("max_qty", 1)) return fail("Jumlah tidak valid");
        String payment = p.getOrDefault("payment", "");
        JSONObject pay = payment(payment);
        if (pay == null || pay.getBoolean("disabled")) return fail("Metode pembayaran tidak tersedia");
        if (!user.getJSONObject("data").getString("order_verify_password").isEmpty()) {
            String expected = user.optString("order_token", "");
            if (expected.isEmpty() || !expected.equals(p.get("token"))) {
                String token = String.format(Locale.US, "%06d", random.nextInt(1000000));
                user.put("order_token", token);
                pushes.add(new JSONObject().put("user", user.getInt("id")).put("token", token));
                return new JSONObject().put("success", true).put("status", false).put("need_token", true)
                        .put("message", "Masukkan token yang dikirim ke perangkat Anda");
            }
            user.remove("order_token");
        }
        JSONObject t = new JSONObject().put("user", user.getInt("id")).put("voucher", v.getInt("id"))
                .put("customer_id", p.getOrDefault("id_plgn", "")).put("phone", p.getOrDefault("phone", ""))
                .put("quantity", qty).put("payment", payment).put("sn", "").put("date", today("dd-MM-yyyy HH:mm"));
        if (v.optInt("shipping", 0) == 1) {
            int province = Integer.parseInt(p.getOrDefault("shipping[province_id]", "0")), cityId = Integer.parseInt(p.getOrDefault("shipping[city_id]", "0"));
            JSONObject c = city(province, cityId);
            JSONObject courier = null;
            for (JSONObject x : each(shippingCosts(Map.of("voucher_id", p.get("voucher_id"), "province_id", "" + province,
                    "city_id", "" + cityId, "quantity", "" + qty)).optJSONArray("results")))
                if (x.getString("id").equals(p.get("shipping[courier_id]"))) courier = x;
            if (c == null || courier == null) return fail("Alamat atau kurir pengiriman belum dipilih");
            t.put("shipping", new JSONObject()
                    .put("to", new JSONObject().put("name", p.get("shipping[name]")).put("phone", p.get("shipping[phone]"))
                            .put("province_id", province).put("province", c.getString("province")).put("city_id", cityId)
                            .put("city", c.getString("name")).put("postal_code", p.get("shipping[postal_code]")).put("address", p.get("shipping[address]")))
                    .put("courier", new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name"))
                            .put("cost", String.valueOf(courier.getInt("cost"))).put("etd", courier.getString("etd"))));
        } else if (p.getOrDefault("phone", "").length() < 10 && p.getOrDefault("id_plgn", "").isEmpty()) {
            return fail("Nomor tujuan tidak valid");
        }
        int amount = amount(t);
        if (payment.equals("balance")) {
            if (user.getInt("balance") < amount) return fail("Saldo Anda tidak mencukupi");
            user.put("balance", user.getInt("balance") - amount);
            t.put("status", "ok").put("sn", "SN" + System.nanoTime() % 10000000000L);
        } else {
            t.put("status", "wp");
        }
        int id = 100;
        for (JSONObject x : each(db.getJSONArray("transactions"))) id = Math.max(id, x.getInt("id") + 1);
        t.put("id", id);
        db.getJSONArray("transactions").put(t);
        if (payment.equals("balance")) mutation(user, "debet", amount, "Pembelian #" + id);
        return new JSONObject().put("success", true).put("status", true).put("results", new JSONObject().put("id", id))
                .put("message", "Transaksi #" + id + " berhasil dibuat");
    }

    private JSONObject sendBalance(JSONObject user, Map<String, String> p) throws JSONException {
        if (!user.getString("password").equals(p.get("user_password"))) return fail("Password salah");
        JSONObject to = findUser(p.getOrDefault("receiver", ""));
        if (to == null || to.getInt("id") == user.getInt("id")) return fail("Penerima tidak ditemukan");
        int amount;
        try {
            amount = Integer.parseInt(p.getOrDefault("amount", "").replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return fail("Jumlah tidak valid");
        }
        if (amount < 100) return fail("Jumlah minimal Rp 100");
        if (amount > user.getInt("balance")) return fail("Saldo Anda tidak mencukupi");
        user.put("balance", user.getInt("balance") - amount);
        to.put("balance", to.getInt("balance") + amount);
        String note = p.getOrDefault("note", "").isEmpty() ? "" : ": " + p.get("note");
        mutation(user, "debet", amount, "Transfer ke " + to.getString("username") + note);
        mutation(to, "kredit", amount, "Transfer dari " + user.getString("username") + note);
        return ok("Saldo " + rupiah(amount) + " berhasil dikirim ke " + to.getString("username"))
                .put("balance_str", rupiah(user.getInt("balance")));
    }

    /** One entry of the balance history, after the user's balance has changed. */
    private void mutation(JSONObject user, String type, int amount, String description) throws JSONException {
        JSONArray all = db.getJSONArray("mutations");
        all.put(new JSONObject().put("id", all.length() + 1).put("user", user.getInt("id")).put("type", type).put("amount", amount)
                .put("balance", user.getInt("balance")).put("description", description).put("date", today("dd-MM-yyyy HH:mm")));
    }

    private JSONObject deposit(JSONObject d) throws JSONException {
        JSONObject pay = payment(d.getString("payment"));
        String st = d.getString("status");
        JSONObject r = new JSONObject().put("id", d.getInt("id")).put("invoice_id", "DEP" + d.getInt("id"))
                .put("amount", d.getInt("amount")).put("amount_str", rupiah(d.getInt("amount")))
                .put("payment_id", pay.getString("id")).put("payment_logo", "/assets/" + pay.getString("id") + ".png")
                .put("payment", pay.getString("name")).put("status", statusName(st))
                .put("expired_time", st.equals("wp") ? "23:59 " + d.getString("date").substring(0, 10) : "")
                .put("is_success", st.equals("ok")).put("is_in_process", st.equals("ip")).put("is_waiting_payment", st.equals("wp"))
                .put("is_refund", false).put("is_expired", false).put("date", d.getString("date"));
        if (pay.has("account"))
            r.put("bank_account", new JSONObject().put("account", pay.getString("account")).put("name", pay.getString("account_name")));
        return r;
    }

    private JSONObject deposit(JSONObject user, Map<String, String> p) throws JSONException {
        int amount;
        try {
            amount = Integer.parseInt(p.getOrDefault("amount", "").replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return fail("Jumlah deposit tidak valid");
        }
        if (amount < 10000) return fail("Jumlah deposit minimal Rp 10.000");
        JSONObject pay = payment(p.getOrDefault("payment", ""));
        if (pay == null || !pay.has("account")) return fail("Metode pembayaran tidak tersedia");
        int id = 300;
        for (JSONObject x : each(db.getJSONArray("deposits"))) id = Math.max(id, x.getInt("id") + 1);
        db.getJSONArray("deposits").put(new JSONObject().put("id", id).put("user", user.getInt("id")).put("amount", amount)
                .put("payment", pay.getString("id")).put("status", "wp").put("date", today("dd-MM-yyyy HH:mm")));
        return ok("Deposit #" + id + " dibuat").put("results", new JSONObject().put("id", id));
    }

    /** /payment/{payment}/trx/{id} and /payment/{payment}/deposit/{id} (?format=json): "I have paid". */
    private JSONObject confirmPayment(String path, Map<String, String> p) throws JSONException {
        String[] part = path.split("/");
        JSONObject user = auth(p);
        if (part.length < 5 || user == null) return fail("Silakan login terlebih dahulu");
        JSONObject x = own(db.getJSONArray(part[3].equals("deposit") ? "deposits" : "transactions"), user, part[4]);
        if (x == null || !x.getString("status").equals("wp") || !x.getString("payment").equals(part[2]))
            return fail("Tagihan tidak ditemukan");
        if (!DIRECT_BANKS.contains(part[2])) {
            String code = captchas.remove(p.getOrDefault("captcha_id", ""));
            if (code == null || !code.equals(p.get("captcha"))) return fail("Kode captcha salah");
        }
        x.put("status", "ip");
        return ok("Konfirmasi pembayaran diterima");
    }

    // ---------------------------------------------------------------- helpers

    static List<JSONObject> each(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    static boolean contains(JSONArray a, int value) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getInt(i) == value) return true;
        return false;
    }

    /** A date "dd-MM-yyyy[ HH:mm]" within [from, to], both "dd-MM-yyyy" and optional. */
    static boolean inRange(String date, String from, String to) {
        String d = ymd(date);
        return (from == null || from.isEmpty() || d.compareTo(ymd(from)) >= 0) && (to == null || to.isEmpty() || d.compareTo(ymd(to)) <= 0);
    }

    private static String ymd(String dmy) {
        return dmy.substring(6, 10) + dmy.substring(3, 5) + dmy.substring(0, 2);
    }

    static String rupiah(long n) {
        return "Rp " + String.format(Locale.US, "%,d", n).replace(',', '.');
    }

    static String mask(String s) {
        return s.length() <= 4 ? s : s.substring(0, s.length() - 4) + "****";
    }

    static String today(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /** A plain placeholder image for /assets/*, or the captcha code drawn on a PNG. */
    static byte[] image(String path, String text) {
        BufferedImage img = new BufferedImage(text == null ? 96 : 150, text == null ? 96 : 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(text == null ? new Color(0x1565C0 + (path.hashCode() & 0x3F3F3F) % 0x404040) : Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        if (text != null) {
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
            g.drawString(text, 20, 36);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
