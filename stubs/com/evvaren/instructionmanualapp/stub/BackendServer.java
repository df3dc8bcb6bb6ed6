/*
 * Stand-in for the app's own API server (the backend that ApplicationData's URLs name under
 * server_root_url), which can't be had. Plain JDK (com.sun.net.httpserver) on loopback only, so it
 * runs from main() or inside the Robolectric JVM. State lives in memory; every answer is computed
 * from the request and that state, over the small catalogue in catalogue.json beside this file.
 * Errors use NetworkManager's envelope {"error": {"code", "message"}}. Mails (sign-up, password,
 * e-mail change) are not sent: they are printed and listed at /web/mails. The sign-in pages of the
 * outside services (OIDC, au, myTOKYOGAS) are stand-in forms on this server under /web/.
 */
package com.evvaren.instructionmanualapp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class BackendServer {
    public static final int DEFAULT_PORT = 18080;
    private static final String APP = "biz.torisetsu.app://";
    private static final String COOKIE = "_torisetsu_session";
    private static final ZoneId JST = ZoneId.of("Asia/Tokyo");
    private static final int PAGE = 5;

    private final HttpServer http;
    private final String root;
    private final Map<String, Object> cat;
    private final Map<Long, Map<String, Object>> products = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> categories = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> terms = new LinkedHashMap<>();
    private final Map<String, Long> janCodes = new HashMap<>();
    private final List<Map<String, Object>> notifications = new ArrayList<>();

    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Device> sessions = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> oidcSessions = new HashMap<>();
    private final Map<String, String[]> authKeys = new HashMap<>();
    private final Map<String, Long> linkCodes = new HashMap<>();
    private final Map<String, Long> alertIds = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final List<Map<String, Object>> outbox = new ArrayList<>();
    private long seq = 10000;
    /** Alert ids go on from the clock: a device keeps the ids it was shown across restarts of this server. */
    private long alertSeq = System.currentTimeMillis();

    static final class Device {
        final String id;
        String accessKey;
        User user;
        User signIn;

        Device(String id) {
            this.id = id;
        }
    }

    static final class User {
        final String id;
        String nickname = "";
        String email = "";
        String password;
        final List<Map<String, Object>> auths = new ArrayList<>();
        final Map<String, Object> profile = new LinkedHashMap<>();
        final Map<Long, Map<String, Object>> ownerships = new LinkedHashMap<>();
        final Map<Long, byte[]> photos = new HashMap<>();
        final Set<String> channels = new LinkedHashSet<>();
        final Map<String, String> agreed = new HashMap<>();
        final Map<String, List<String>> tabOrder = new HashMap<>();
        final Map<Long, Map<String, Object>> readers = new LinkedHashMap<>();
        final Set<Long> notifiedAlerts = new HashSet<>();
        final List<Map<String, Object>> oneOffAlerts = new ArrayList<>();
        final List<Long> links = new ArrayList<>();
        final Map<String, Map<String, Object>> subscriptions = new HashMap<>();
        final List<String> switchable = new ArrayList<>();
        final List<Object> reactions = new ArrayList<>();
        final List<Map<String, Object>> tasks = new ArrayList<>();
        byte[] factoryImage;
        String mtgUpdatedAt;

        User(String id) {
            this.id = id;
        }
    }

    private static final class Req {
        HttpExchange ex;
        String method;
        String[] seg;
        Map<String, Object> p = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Device dev;
    }

    private static final class Res {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // start

    /** `java -cp <classes> com.evvaren.instructionmanualapp.stub.BackendServer [port]` */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", DEFAULT_PORT);
        BackendServer server = start(port, null);
        System.out.println("Backend stand-in listening on " + server.root);
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port); a null catalogue reads the one in stubs/. */
    @SuppressWarnings("unchecked")
    public static BackendServer start(int port, File catalogue) throws IOException {
        File file = catalogue != null ? catalogue
                : new File(System.getProperty("backend.catalogue", "stubs/com/evvaren/instructionmanualapp/stub/catalogue.json"));
        Map<String, Object> cat = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        return new BackendServer(port, cat);
    }

    private BackendServer(int port, Map<String, Object> cat) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.cat = cat;
        for (Map<String, Object> c : list(cat.get("categories"))) categories.put(str(c.get("group")), c);
        for (Map<String, Object> p : list(cat.get("products"))) {
            products.put(num(p.get("id")), p);
            janCodes.put(str(p.get("jan")), num(p.get("id")));
        }
        for (Map<String, Object> t : list(cat.get("terms"))) terms.put(str(t.get("type")), new LinkedHashMap<>(t));
        for (Map<String, Object> n : list(cat.get("notifications"))) notifications.add(new LinkedHashMap<>(n));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String rootUrl() {
        return root;
    }

    public void stop() {
        http.stop(0);
    }

    /** Publishes a new version of a terms-of-use type; users who agreed an older one get an alert. */
    public synchronized void publishTerms(String type, String version, String body) {
        Map<String, Object> t = terms.computeIfAbsent(type, k -> new LinkedHashMap<>(Map.of("type", type, "title", type)));
        t.put("version", version);
        t.put("body", body);
    }

    /** Publishes a notification to every user; a forced one is opened by the app on its next home call. */
    public synchronized long publishNotification(String category, String message, String linkTo, boolean forced) {
        long id = ++seq;
        Map<String, Object> n = obj("id", id, "category", category, "message", message, "link_to", linkTo,
                "published_at", now(), "force", forced);
        notifications.add(n);
        for (User u : users.values()) addReader(u, n);
        return id;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            r.seg = path.replaceAll("^/+|/+$", "").split("/");
            readParams(r);
            synchronized (this) {
                r.dev = device(ex);
                res = route(r);
            }
        } catch (Fail f) {
            res = error(f.status, f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            res = error(500, 500, "サーバーでエラーが発生しました");
        }
        if (Boolean.getBoolean("backend.log")) {
            System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + res.status
                    + (res.status >= 400 ? " " + new String(res.body, StandardCharsets.UTF_8) : ""));
        }
        res.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(res.body);
        }
    }

    private void readParams(Req r) throws IOException {
        String q = r.ex.getRequestURI().getRawQuery();
        if (q != null) r.p.putAll(form(q));
        byte[] body = r.ex.getRequestBody().readAllBytes();
        String type = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("application/json") && !text.isBlank()) {
            Object json = Json.parse(text);
            if (json instanceof Map) r.p.putAll(map(json));
        } else if (type.startsWith("multipart/form-data")) {
            multipart(r, body, "--" + type.replaceAll(".*boundary=", ""));
        } else if (!text.isBlank()) {
            r.p.putAll(form(text));
        }
    }

    private static Map<String, Object> form(String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static void multipart(Req r, byte[] body, String boundary) {
        byte[] b = boundary.getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, b, 0);
        while (pos >= 0) {
            int start = pos + b.length + 2;
            int next = indexOf(body, b, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
            String name = m.find() ? m.group(1) : "";
            if (headers.contains("filename=")) r.files.put(name, data);
            else r.p.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The device of the session cookie, else of the X-Device-Id / X-Access-Key headers. */
    private Device device(HttpExchange ex) {
        for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : cookie.split(";\\s*")) {
                if (c.startsWith(COOKIE + "=") && sessions.containsKey(c.substring(COOKIE.length() + 1))) {
                    return sessions.get(c.substring(COOKIE.length() + 1));
                }
            }
        }
        Device d = devices.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Device-Id")));
        String key = ex.getRequestHeaders().getFirst("X-Access-Key");
        return d != null && d.accessKey.equals(key) ? d : null;
    }

    private Res route(Req r) throws IOException {
        String first = r.seg[0];
        switch (first) {
            case "api":
                return api(r, String.join("/", Arrays.copyOfRange(r.seg, 1, r.seg.length)));
            case "web":
                return web(r, String.join("/", Arrays.copyOfRange(r.seg, 1, r.seg.length)));
            case "site":
                return page(String.join("/", Arrays.copyOfRange(r.seg, 1, r.seg.length)), sitePage(r));
            case "manuals":
                return manual(r.seg.length > 1 ? r.seg[1] : "");
            case "images":
                return image(r.seg);
            case "au":
            case "mytokyogas":
                return page("アプリに戻ります", "<p>" + esc(String.join("/", r.seg)) + "</p>");
            default:
                throw new Fail(404, 404, "ページが見つかりません");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // API

    private Res api(Req r, String path) throws IOException {
        if (path.equals("devices/log_in")) return logIn(r);
        if (path.startsWith("terms_of_use/") && r.method.equals("GET")) return json(termsJson(path.substring(13)));
        if (path.matches("(au|mytokyogas)/(torisetsu_)?terms_of_use") && r.method.equals("GET")) return json(termsJson(termsType(path)));
        if (r.dev == null) throw new Fail(401, 1001, "ログインしていません。アプリを再起動してください");
        Device d = r.dev;
        User u = d.user;
        String[] s = path.split("/");
        switch (path) {
            case "home": return home(r);
            case "ownerships": return r.method.equals("GET") ? json(ownershipGroup(u, r.p)) : createOwnership(r);
            case "products/search": return json(search(r));
            case "products/search_by_jan": return json(searchByJan(u, str(r.p.get("jan_code"))));
            case "products/unknown_jan": return saveUnknownJan(r);
            case "tasks": return json(obj("task", createTask(u, r.p)));
            case "linkage/ownerships": return json(linkageOwnerships(r));
            case "linkage/links": return json(linkageLinks(u));
            case "curations": return json(curations(r.p));
            case "notifications": return json(notificationList(u, str(r.p.get("category"))));
            case "channels": return json(obj("channels", mapList(list(cat.get("channels")), c -> channelJson(u, c))));
            case "subscriptions": return json(obj("categories", mapList(list(cat.get("notification_categories")), c -> subscriptionJson(u, c))));
            case "subscriptions/edit": return editSubscription(r);
            case "accounts/sign_up":
            case "accounts/email/set": return requestMail(r, path.endsWith("sign_up") ? "sign_up" : "set_email");
            case "accounts/password/set":
            case "accounts/password/reset": return requestMail(r, path.endsWith("set") ? "set_password" : "reset_password");
            case "accounts/email/change": return requestMail(r, "change_email");
            case "accounts/password/change": return changePassword(r);
            case "accounts/sign_in": return signIn(r);
            case "accounts/sign_out": return signOut(r);
            case "accounts/switch": return switchAccount(r);
            case "accounts/delete": return deleteAccount(r);
            case "accounts/profile": return profileApi(r);
            case "accounts/factory_image": return factoryImage(r);
            case "oidc/start": return oidcStart(r);
            case "oidc/sessions": return oidcSession(r);
            case "oidc/sign_in":
            case "oidc/link": return oidcFinish(r, path.endsWith("link"));
            case "oidc/unlink": return unlinkAuth(r, str(r.p.get("auth_type")), "連携を解除しました");
            case "au/terms_of_use":
            case "au/torisetsu_terms_of_use":
            case "mytokyogas/terms_of_use": return agreeTerms(r, termsType(path));
            case "au/sign_in":
            case "mytokyogas/sign_in": return serviceAuth(r, s[0], false);
            case "au/link":
            case "mytokyogas/link": return serviceAuth(r, s[0], true);
            case "au/unlink":
            case "mytokyogas/unlink": return unlinkAuth(r, s[0], s[0].equals("au") ? "au IDとの連携を解除しました" : "myTOKYOGASとの連携を解除しました");
            case "mytokyogas/update": return mtgUpdate(r);
            case "external_linkage/link": return externalLink(r);
            case "external_linkage/unlink": return externalUnlink(r);
            case "service_groups": return json(serviceGroups(u));
            case "network_scan/manufacturers": return json(obj("manufacturer", manufacturer(str(r.p.get("mac_address")), str(r.p.get("organization_name")))));
            case "network_scan/ownerships": return json(obj("ownership_ids", ownershipsByDevice(u, r.p)));
            default:
        }
        if (s.length >= 3 && s[0].equals("ownerships") && s[2].equals("photos")) return photo(r, u, num(s[1]), s.length > 3 ? num(s[3]) : 0, s.length > 4);
        if (s.length == 3 && s[0].equals("products") && s[2].equals("details")) return json(details(r, num(s[1])));
        if (s.length == 2 && s[0].equals("notifications")) return json(notificationDetails(u, num(s[1])));
        if (s.length == 3 && s[0].equals("channels")) return subscribe(r, s[1], s[2].equals("subscribe"));
        if (s.length == 4 && s[0].equals("channels") && s[2].equals("ownerships")) return json(channelScreen(s[1], s[3]));
        if (s.length == 2 && s[0].equals("terms_of_use")) return agreeTerms(r, s[1]);
        if (s.length == 4 && s[0].equals("accounts") && s[1].equals("switchable_users")) return deleteSwitchable(r, s[2]);
        if (s.length == 3 && s[0].equals("technical_support") && s[2].equals("start")) return json(technicalSupport(r, num(s[1])));
        throw new Fail(404, 404, "APIが見つかりません: " + path);
    }

    private static String termsType(String path) {
        if (path.startsWith("au/torisetsu")) return "au_torisetsu";
        return path.startsWith("au/") ? "au" : path.startsWith("mytokyogas/") ? "mytokyogas" : path;
    }

    private Res logIn(Req r) {
        String id = str(r.p.get("device_id"));
        String key = str(r.p.get("access_key"));
        String version = str(r.p.get("terms_of_use_version"));
        if (id.isEmpty()) throw new Fail(400, 11000, "端末IDがありません");
        Device d = devices.get(id);
        if (d != null && !key.isEmpty() && !key.equals(d.accessKey)) throw new Fail(400, 1701, "端末の認証情報が一致しません。利用規約に同意しなおしてください");
        if (d == null) {
            // An unknown device must agree to the terms first, unless it holds a key this server issued before a restart.
            if (version.isEmpty() && key.isEmpty()) throw new Fail(400, 1701, "利用規約に同意してください");
            d = new Device(id);
            d.accessKey = key.isEmpty() ? UUID.randomUUID().toString() : key;
            d.user = d.signIn = newUser();
            devices.put(id, d);
        }
        if (!version.isEmpty()) d.user.agreed.put("app", version);
        else d.user.agreed.putIfAbsent("app", termsVersion("app"));
        String token = UUID.randomUUID().toString();
        sessions.put(token, d);
        Map<String, Object> body = profile(d);
        body.put("profile_choices", profileChoices());
        body.put("version_status", versionStatus(str(r.p.get("app_version"))));
        Res res = json(body);
        res.headers.put("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
        return res;
    }

    /** ok, old (an update is out), expired (below the minimum), disabled (withdrawn) or invalid (never released). */
    private String versionStatus(String appVersion) {
        if (appVersion.isEmpty()) return "ok";
        if (listOf(cat.get("disabled_app_versions")).contains(appVersion)) return "disabled";
        int latest = compareVersions(appVersion, str(cat.get("latest_app_version")));
        if (latest > 0) return "invalid";
        if (compareVersions(appVersion, str(cat.get("minimum_app_version"))) < 0) return "expired";
        return latest < 0 ? "old" : "ok";
    }

    private static int compareVersions(String version, String other) {
        String[] a = version.split("\\D+");
        String[] b = other.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    private User newUser() {
        User u = new User("u" + (++seq));
        users.put(u.id, u);
        for (Map<String, Object> n : notifications) if (!Boolean.TRUE.equals(n.get("force"))) addReader(u, n);
        return u;
    }

    private void addReader(User u, Map<String, Object> n) {
        long id = ++seq;
        Object link = n.get("link_to");
        u.readers.put(id, obj("id", id, "notification_id", n.get("id"), "category", n.get("category"), "link_to", link,
                "image_url", null, "status", "new", "message", n.get("message"), "published_at", n.get("published_at"),
                "force", Boolean.TRUE.equals(n.get("force"))));
    }

    // ---------------------------------------------------------------------------------------------
    // home

    @SuppressWarnings("unchecked")
    private Res home(Req r) {
        Device d = r.dev;
        User u = d.user;
        Map<String, Object> owns = map(r.p.get("ownerships"));
        for (Map<String, Object> up : list(owns.get("updates"))) applyUpdate(u, up);
        for (Map<String, Object> del : list(owns.get("deletes"))) {
            u.ownerships.remove(num(del.get("id")));
        }
        for (Map<String, Object> up : list(map(r.p.get("notifications")).get("updates"))) {
            Map<String, Object> reader = u.readers.get(num(up.get("id")));
            if (reader != null) reader.put("status", str(up.get("status")));
        }
        for (Object id : listOf(map(r.p.get("alerts")).get("notified_ids"))) u.notifiedAlerts.add(num(id));
        for (Map<String, Object> re : list(r.p.get("reactions"))) {
            u.reactions.add(re);
            count(str(re.get("referer_type")) + "/" + str(re.get("referer_id")) + "/" + str(re.get("action")), 1);
        }
        for (String line : str(r.p.get("access_logs")).split("\n")) {
            String[] f = line.split(",");
            if (f.length > 3) count(f[1] + "/" + f[3] + "/" + f[2], 1);
        }
        Map<String, Object> tabs = map(r.p.get("tabs"));
        for (String location : tabs.keySet()) {
            List<String> names = new ArrayList<>();
            for (Object name : listOf(tabs.get(location))) names.add(str(name));
            if (!names.isEmpty()) u.tabOrder.put(location, names);
        }
        u.profile.putAll(map(map(r.p.get("accounts")).get("profile")));

        Map<String, Object> res = new LinkedHashMap<>();
        Map<String, Object> ids = new LinkedHashMap<>();
        for (Map<String, Object> o : u.ownerships.values()) {
            ((List<Object>) ids.computeIfAbsent("status_" + o.get("status"), k -> new ArrayList<>())).add(List.of(o.get("product_id"), o.get("id")));
        }
        res.put("ownerships", obj("choices", choices(u), "product_ids", ids));
        Long forced = null;
        for (Map<String, Object> reader : u.readers.values()) {
            if (Boolean.TRUE.equals(reader.get("force")) && !"opened".equals(reader.get("status"))) forced = num(reader.get("notification_id"));
        }
        res.put("force_notification_id", forced);
        res.put("alerts", alerts(u));
        res.put("links", linksJson(u));
        res.put("content_types", List.of(
                obj("style", "official", "id", "official", "title", "取扱説明書・メーカー公式情報"),
                obj("style", "technical_support", "id", "technical_support", "title", "テクニカルサポート"),
                obj("style", "article", "id", "article", "title", "記事")));
        res.put("tabs", tabs(u));
        res.put("accounts", profile(d));
        res.put("au", serviceInfo(u, "au"));
        res.put("mytokyogas", serviceInfo(u, "mytokyogas"));
        return json(res);
    }

    @SuppressWarnings("unchecked")
    private void applyUpdate(User u, Map<String, Object> up) {
        Map<String, Object> o = u.ownerships.get(num(up.get("id")));
        if (o == null) return;
        String key = str(up.get("key"));
        Object value = up.get("value");
        if (key.equals("bookmarks")) {
            List<Object> marks = (List<Object>) o.computeIfAbsent("bookmarks", k -> new ArrayList<>());
            for (Map<String, Object> change : list(value)) {
                Map<String, Object> before = map(change.get("before"));
                Map<String, Object> after = change.get("after") == null ? null : new LinkedHashMap<>(map(change.get("after")));
                int at = marks.size();
                for (int i = 0; i < marks.size(); i++) {
                    Map<String, Object> m = map(marks.get(i));
                    if (!before.isEmpty() && (num(m.get("id")) == num(before.get("id")) && num(before.get("id")) > 0
                            || num(m.get("local_id")) == num(before.get("local_id")) && before.get("id") == null)) at = i;
                }
                if (at < marks.size()) marks.remove(at);
                if (after != null) {
                    if (after.get("id") == null) after.put("id", ++seq);
                    marks.add(Math.min(at, marks.size()), after);
                }
            }
        } else if (value == null || "".equals(value) && !key.matches("name|line|note|smkl")) {
            o.remove(key);
        } else {
            o.put(key, value);
        }
        if (key.equals("product_id")) {
            Map<String, Object> p = products.get(num(value));
            o.remove("candidates");
            o.put("progress", "");
            if (p != null) o.put("name", p.get("name"));
        }
    }

    private Map<String, Object> choices(User u) {
        Set<String> lines = new LinkedHashSet<>();
        for (Object l : listOf(cat.get("lines"))) lines.add(str(l));
        for (Map<String, Object> o : u.ownerships.values()) if (!str(o.get("line")).isEmpty()) lines.add(str(o.get("line")));
        return obj("lines", new ArrayList<>(lines), "smkls", List.of());
    }

    private List<Object> alerts(User u) {
        List<Object> out = new ArrayList<>();
        String[][] rules = {{"app", "terms_of_use", ""}, {"au", "au_terms_of_use", "au"}, {"mytokyogas", "mtg_terms_of_use", "mytokyogas"}};
        for (String[] rule : rules) {
            String agreed = u.agreed.get(rule[0]);
            if (agreed == null || agreed.equals(termsVersion(rule[0])) || !rule[2].isEmpty() && auth(u, rule[2]) == null) continue;
            // a device with no account agrees to the app's terms as a client; an account agrees through its required terms
            String type = rule[0].equals("app") && u.auths.isEmpty() ? "torisetsu_terms_of_use" : rule[1];
            Map<String, Object> a = obj("id", alertId(u, rule[0] + "@" + termsVersion(rule[0])), "type", type,
                    "message", str(terms.get(rule[0]).get("title")) + "が改定されました。内容をご確認ください。",
                    "required_terms_of_uses", List.of(termsJson(rule[0])));
            out.add(a);
        }
        out.addAll(u.oneOffAlerts);
        out.removeIf(a -> u.notifiedAlerts.contains(num(map(a).get("id"))));
        u.oneOffAlerts.removeIf(a -> u.notifiedAlerts.contains(num(a.get("id"))));
        return out;
    }

    private long alertId(User u, String key) {
        return alertIds.computeIfAbsent(u.id + "/" + key, k -> ++alertSeq);
    }

    private Map<String, Object> tabs(User u) {
        Map<String, Object> tabs = new LinkedHashMap<>();
        tabs.put("ownerships", ordered(u, "ownerships", List.of(
                obj("type", "ownerships", "name", "ownerships/status_owned", "label", "使っている", "query_params", obj("status", "owned"),
                        "style", obj("layout", "list")),
                obj("type", "ownerships", "name", "ownerships/status_not_owned", "label", "ほしい", "query_params", obj("status", "not_owned"),
                        "style", obj("layout", "grid", "cover", obj("image_url", root + "images/covers/wishlist.png"))))));
        List<Map<String, Object>> channels = new ArrayList<>();
        channels.add(obj("type", "articles", "name", "articles", "label", "ピックアップ", "query_params", obj()));
        for (String name : u.channels) {
            Map<String, Object> c = channel(name);
            channels.add(obj("type", "articles", "name", "channels/" + name, "label", c.get("short_display_name"),
                    "query_params", obj("channel", name), "delete_action", obj("action", "unsubscribe_channel", "channel_name", name)));
        }
        channels.add(obj("type", "web", "name", "web/guide", "label", "使い方", "query_params", obj("path", "/guide")));
        tabs.put("channels", ordered(u, "channels", channels));
        List<Map<String, Object>> notes = new ArrayList<>();
        notes.add(obj("type", "notifications", "name", "notifications/all", "label", "すべて", "query_params", obj(),
                "new_count", newCount(u, "")));
        for (Map<String, Object> c : list(cat.get("notification_categories"))) {
            notes.add(obj("type", "notifications", "name", "notifications/" + c.get("name"), "label", c.get("display_name"),
                    "query_params", obj("category", c.get("name")), "new_count", newCount(u, str(c.get("name")))));
        }
        tabs.put("notifications", ordered(u, "notifications", notes));
        tabs.put("settings", List.of());
        return tabs;
    }

    private List<Map<String, Object>> ordered(User u, String location, List<Map<String, Object>> tabs) {
        List<String> order = u.tabOrder.getOrDefault(location, List.of());
        List<Map<String, Object>> out = new ArrayList<>(tabs);
        out.sort(Comparator.comparingInt(t -> {
            int i = order.indexOf(str(t.get("name")));
            return i < 0 ? order.size() + tabs.indexOf(t) : i;
        }));
        return out;
    }

    private long newCount(User u, String category) {
        return u.readers.values().stream().filter(n -> "new".equals(n.get("status"))
                && (category.isEmpty() || category.equals(n.get("category")))).count();
    }

    private Map<String, Object> serviceInfo(User u, String type) {
        Map<String, Object> a = auth(u, type);
        Map<String, Object> info = obj("linked", a != null, "id", a == null ? null : a.get("id"),
                "terms_of_use_version", u.agreed.get(type));
        if (type.equals("mytokyogas")) info.put("updated_at", u.mtgUpdatedAt);
        return info;
    }

    // ---------------------------------------------------------------------------------------------
    // accounts

    private Map<String, Object> profile(Device d) {
        User u = d.user;
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("user_id", u.id);
        user.put("access_key", d.accessKey);
        user.put("nickname", u.nickname);
        user.put("primary_email", u.email);
        user.put("auths", u.auths);
        for (String k : List.of("gender", "province", "family_conf1", "family_conf2", "job_category", "factory_province",
                "business_type", "business_scale", "factory_name")) {
            user.put(k, u.profile.getOrDefault(k, ""));
        }
        user.put("birth_year", num(u.profile.get("birth_year")));
        user.put("factory_image_url", u.factoryImage == null ? null : root + "api/accounts/factory_image?v=" + Arrays.hashCode(u.factoryImage));
        if (!d.signIn.auths.isEmpty()) {
            user.put("sign_in_user", obj("user_id", d.signIn.id, "nickname", d.signIn.nickname, "primary_email", d.signIn.email,
                    "auths", d.signIn.auths));
        }
        List<Object> switchable = new ArrayList<>();
        if (d.user != d.signIn) switchable.add(obj("user_id", d.signIn.id, "display_name", displayName(d.signIn)));
        for (String id : d.signIn.switchable) {
            if (users.containsKey(id) && !id.equals(d.user.id)) switchable.add(obj("user_id", id, "display_name", displayName(users.get(id))));
        }
        user.put("switchable_users", switchable);
        user.put("status_list", List.of(
                obj("display_name", "au ID", "status", auth(u, "au") != null ? "linked" : "not_enrolled"),
                obj("display_name", "myTOKYOGAS", "status", auth(u, "mytokyogas") != null ? "linked" : "not_enrolled")));
        return obj("user", user);
    }

    private static String displayName(User u) {
        return !u.nickname.isEmpty() ? u.nickname : !u.email.isEmpty() ? u.email : u.id;
    }

    private Map<String, Object> profileChoices() {
        Map<String, Object> c = map(cat.get("profile_choices"));
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : c.keySet()) out.put(k + "_choices", pairs(c.get(k)));
        out.put("factory_province_choices", pairs(c.get("province")));
        List<Object> years = new ArrayList<>();
        int year = LocalDate.now(JST).getYear();
        for (int y = year - 15; y >= year - 100; y--) years.add(obj("value", String.valueOf(y), "display_value", y + "年"));
        out.put("birth_year_choices", years);
        return out;
    }

    private static List<Object> pairs(Object choices) {
        List<Object> out = new ArrayList<>();
        for (Object o : listOf(choices)) out.add(obj("value", str(listOf(o).get(0)), "display_value", str(listOf(o).get(1))));
        return out;
    }

    private Map<String, Object> auth(User u, String type) {
        for (Map<String, Object> a : u.auths) if (type.equals(a.get("type"))) return a;
        return null;
    }

    private User owner(String type, String id) {
        for (User u : users.values()) {
            Map<String, Object> a = auth(u, type);
            if (a != null && id.equals(a.get("id"))) return u;
        }
        return null;
    }

    /** The device moves to `target`; with "merge" an anonymous current user's data goes with it. */
    private void switchTo(Device d, User target, String migrate) {
        User old = d.user;
        if (old != target && old.auths.isEmpty()) {
            if ("merge".equals(migrate)) {
                target.ownerships.putAll(old.ownerships);
                target.photos.putAll(old.photos);
                target.channels.addAll(old.channels);
            }
            old.agreed.forEach(target.agreed::putIfAbsent);
            users.remove(old.id);
        }
        d.user = d.signIn = target;
    }

    private Res withProfile(Device d, String message) {
        Map<String, Object> body = profile(d);
        if (message != null) body.put("message", message);
        return json(body);
    }

    private Res requestMail(Req r, String kind) {
        String email = str(r.p.get("email")).trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(400, 11000, "メールアドレスの形式が正しくありません");
        User holder = owner("email", email);
        User user = r.dev.signIn;
        switch (kind) {
            case "sign_up":
            case "set_email":
            case "change_email":
                if (holder != null) throw new Fail(400, 11000, "このメールアドレスは既に登録されています");
                if (kind.equals("change_email") && (user.password == null || !user.password.equals(str(r.p.get("password"))))) {
                    throw new Fail(400, 11000, "パスワードが正しくありません");
                }
                if (kind.equals("sign_up")) user = r.dev.user;
                break;
            default:
                if (holder == null) throw new Fail(400, 11000, "このメールアドレスは登録されていません");
                user = holder;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, obj("kind", kind, "email", email, "user", user.id));
        String link = root + "web/accounts/confirm?token=" + token;
        outbox.add(obj("to", email, "kind", kind, "link", link, "sent_at", now()));
        System.out.println("[backend stand-in] mail to " + email + " (" + kind + "): " + link);
        return json(obj("email", email, "message", "確認メールを送信しました"));
    }

    private Res changePassword(Req r) {
        User u = r.dev.signIn;
        if (u.password == null || !u.password.equals(str(r.p.get("old_password")))) throw new Fail(400, 11000, "現在のパスワードが正しくありません");
        String pw = str(r.p.get("new_password"));
        if (pw.length() < 8) throw new Fail(400, 11000, "パスワードは8文字以上で入力してください");
        u.password = pw;
        return withProfile(r.dev, null);
    }

    private Res signIn(Req r) {
        User u = owner("email", str(r.p.get("email")).trim());
        if (u == null || u.password == null || !u.password.equals(str(r.p.get("password")))) {
            throw new Fail(400, 11000, "メールアドレスまたはパスワードが正しくありません");
        }
        switchTo(r.dev, u, str(r.p.get("migrate_action")));
        return withProfile(r.dev, null);
    }

    private Res signOut(Req r) {
        if (r.dev.signIn.auths.isEmpty()) throw new Fail(400, 11000, "サインインしていません");
        User fresh = newUser();
        fresh.agreed.put("app", r.dev.signIn.agreed.getOrDefault("app", termsVersion("app")));
        r.dev.user = r.dev.signIn = fresh;
        return withProfile(r.dev, "サインアウトしました");
    }

    private Res switchAccount(Req r) {
        Device d = r.dev;
        User target;
        String userId = str(r.p.get("user_id"));
        if (!userId.isEmpty()) {
            target = users.get(userId);
            boolean allowed = target == d.signIn || d.signIn.switchable.contains(userId);
            if (target == null || !allowed) throw new Fail(400, 11000, "切り替えできないユーザーです");
        } else {
            target = owner("email", str(r.p.get("email")).trim());
            if (target == null || target.password == null || !target.password.equals(str(r.p.get("password")))) {
                throw new Fail(400, 11000, "メールアドレスまたはパスワードが正しくありません");
            }
            if (d.signIn.auths.isEmpty()) throw new Fail(400, 11000, "切り替えるにはサインインしてください");
            if (bool(r.p.get("skip_next_authentication")) && !d.signIn.switchable.contains(target.id) && target != d.signIn) {
                d.signIn.switchable.add(target.id);
            }
        }
        d.user = target;
        return withProfile(d, displayName(target) + "に切り替えました");
    }

    private Res deleteSwitchable(Req r, String userId) {
        if (!r.dev.signIn.switchable.remove(userId)) throw new Fail(400, 11000, "切り替え先に登録されていません");
        return withProfile(r.dev, null);
    }

    private Res deleteAccount(Req r) {
        User gone = r.dev.signIn;
        users.remove(gone.id);
        for (Device d : devices.values()) {
            if (d.signIn == gone || d.user == gone || d == r.dev) {
                d.user = d.signIn = newUser();
                d.user.agreed.put("app", gone.agreed.getOrDefault("app", termsVersion("app")));
            }
        }
        return withProfile(r.dev, "退会しました");
    }

    private Res profileApi(Req r) {
        Map<String, Object> body = profile(r.dev);
        if (r.method.equals("POST")) {
            for (String k : List.of("gender", "birth_year", "province", "family_conf1", "family_conf2", "job_category",
                    "factory_province", "business_type", "business_scale", "factory_name")) {
                if (r.p.containsKey(k)) r.dev.user.profile.put(k, r.p.get(k));
            }
            if (r.p.containsKey("nickname")) r.dev.user.nickname = str(r.p.get("nickname"));
            body = profile(r.dev);
        }
        body.put("profile_choices", profileChoices());
        return json(body);
    }

    private Res factoryImage(Req r) {
        User u = r.dev.user;
        if (r.method.equals("GET")) {
            if (u.factoryImage == null) throw new Fail(404, 404, "画像がありません");
            return bytes("image/jpeg", u.factoryImage);
        }
        u.factoryImage = r.files.get("file");
        return withProfile(r.dev, null);
    }

    // ---------------------------------------------------------------------------------------------
    // sign-in with outside services (OIDC, au, myTOKYOGAS) and external linkage

    private Res oidcStart(Req r) {
        String action = str(r.p.get("auth_action"));
        String type = str(r.p.get("auth_type"));
        List<Object> required = new ArrayList<>();
        if (!termsVersion("app").equals(r.dev.user.agreed.get("app"))) required.add(termsJson("app"));
        String message = "";
        if (action.equals("link") && auth(r.dev.signIn, type) != null) throw new Fail(400, 11000, "既に連携済みです");
        if (action.equals("signin") && !r.dev.user.ownerships.isEmpty() && r.dev.user.auths.isEmpty()) {
            message = "この端末に登録済みの製品は、サインインするアカウントに引き継ぐか削除するかを選べます。";
        }
        return json(obj("auth_type", type, "auth_action", action, "message", message, "required_terms_of_uses", required));
    }

    private Res oidcSession(Req r) {
        String id = UUID.randomUUID().toString().replace("-", "");
        agreeAll(r.dev.user, str(r.p.get("agreed_terms_of_uses")));
        oidcSessions.put(id, obj("type", str(r.p.get("auth_type")), "action", str(r.p.get("auth_action")),
                "migrate", str(r.p.get("migrate_action")), "device", r.dev.id, "subject", null));
        return json(obj("session_id", id, "auth_url", root + "web/oidc/auth?session=" + id));
    }

    private Res oidcFinish(Req r, boolean link) {
        Map<String, Object> s = oidcSessions.get(str(r.p.get("session_id")));
        if (s == null || s.get("subject") == null) throw new Fail(400, 11000, "認証が完了していません。もう一度お試しください");
        oidcSessions.remove(str(r.p.get("session_id")));
        User holder = owner(str(s.get("type")), str(s.get("subject")));
        if (link && holder != null && holder != r.dev.signIn) throw new Fail(400, 11000, "このアカウントは別のユーザーに連携されています");
        return attach(r, str(s.get("type")), str(s.get("subject")), link, str(s.get("migrate")), false);
    }

    /** Signs in with (or links) an outside account `type`/`id`; a new account gets the device's current user. */
    private Res attach(Req r, String type, String id, boolean link, String migrate, boolean force) {
        Device d = r.dev;
        User holder = owner(type, id);
        String conflict = type.equals("au") ? "mytokyogas" : type.equals("mytokyogas") ? "au" : null;
        if (link) {
            if (holder == d.signIn) throw new Fail(400, 11000, "既に連携済みです");
            if (conflict != null && auth(d.signIn, conflict) != null) throw new Fail(400, 11000, "au IDとmyTOKYOGASは同時に連携できません");
            if (holder != null && !force) throw new Fail(400, 11200, "このアカウントは別のユーザーに連携されています。連携を移しますか？");
            if (holder != null) holder.auths.remove(auth(holder, type));
            d.signIn.auths.add(obj("type", type, "id", id, "email", id.contains("@") ? id : null));
            return withProfile(d, "連携しました");
        }
        if (holder == null) {
            holder = d.user.auths.isEmpty() && "merge".equals(migrate) ? d.user : newUser();
            holder.auths.add(obj("type", type, "id", id, "email", id.contains("@") ? id : null));
            if (holder.email.isEmpty() && id.contains("@")) holder.email = id;
        }
        switchTo(d, holder, migrate);
        return withProfile(d, null);
    }

    private Res unlinkAuth(Req r, String type, String message) {
        User u = r.dev.signIn;
        Map<String, Object> a = auth(u, type);
        if (a == null) throw new Fail(400, 11000, "連携されていません");
        if (u.auths.size() == 1 && !type.equals("au") && !type.equals("mytokyogas")) {
            throw new Fail(400, 11000, "最後のサインイン方法は解除できません");
        }
        u.auths.remove(a);
        return withProfile(r.dev, message);
    }

    private Res serviceAuth(Req r, String type, boolean link) {
        String[] key = authKeys.remove(str(r.p.get("auth_info_key")));
        if (key == null || !key[0].equals(type)) throw new Fail(400, 11000, "認証情報が無効です。もう一度お試しください");
        if (type.equals("au")) {
            agree(r.dev.user, "au", str(r.p.get("au_terms_of_use_version")));
            agree(r.dev.user, "au_torisetsu", str(r.p.get("torisetsu_terms_of_use_version")));
        } else {
            agree(r.dev.user, "mytokyogas", str(r.p.get("terms_of_use_version")));
        }
        boolean force = bool(r.p.get("force_mode"));
        try {
            return attach(r, type, key[1], link, str(r.p.get("migrate_action")), force);
        } catch (Fail f) {
            if (f.code == 11200) authKeys.put(str(r.p.get("auth_info_key")), key);
            throw f;
        }
    }

    private Res mtgUpdate(Req r) {
        String[] key = authKeys.remove(str(r.p.get("auth_info_key")));
        Map<String, Object> a = auth(r.dev.signIn, "mytokyogas");
        if (a == null) throw new Fail(400, 11000, "myTOKYOGASと連携されていません");
        if (key == null || !key[1].equals(a.get("id"))) throw new Fail(400, 11000, "連携中のmyTOKYOGAS IDと一致しません");
        String[] window = System.getProperty("backend.mtgMaintenance", "2-5").split("-");
        int hour = ZonedDateTime.now(JST).getHour();
        if (hour >= Integer.parseInt(window[0]) && hour < Integer.parseInt(window[1])) {
            throw new Fail(400, 11100, "<p>myTOKYOGASの情報更新は<b>" + window[0] + ":00〜" + window[1] + ":00</b>の間はご利用いただけません。</p>");
        }
        User u = r.dev.signIn;
        u.mtgUpdatedAt = now();
        int added = 0;
        for (Object id : listOf(map(cat.get("mytokyogas_products")).get(key[1]))) {
            if (u.ownerships.values().stream().noneMatch(o -> num(o.get("product_id")) == num(id) && "owned".equals(o.get("status")))) {
                newOwnership(u, num(id), "owned", "", "");
                added++;
            }
        }
        return json(obj("message", added > 0 ? "myTOKYOGASの製品を" + added + "件登録しました" : "myTOKYOGASの製品はすべて登録済みです"));
    }

    private Res externalLink(Req r) {
        User u = r.dev.signIn;
        String code = str(r.p.get("auth_code")).trim();
        Long origin = linkCodes.get(code);
        if (origin == null) throw new Fail(400, 11000, "連携コードが正しくありません");
        Map<String, Object> partner = partner(origin);
        agreeAll(u, str(r.p.get("agreed_terms_of_uses")));
        List<Object> required = new ArrayList<>();
        for (Object t : listOf(partner.get("terms_of_use_types"))) {
            if (!termsVersion(str(t)).equals(u.agreed.get(str(t)))) required.add(termsJson(str(t)));
        }
        if (!required.isEmpty()) {
            return json(obj("required_terms_of_uses", required, "message", partner.get("display_name") + "との連携には規約への同意が必要です"));
        }
        linkCodes.remove(code);
        if (!u.links.contains(origin)) u.links.add(origin);
        return withProfile(r.dev, partner.get("display_name") + "と連携しました");
    }

    private Res externalUnlink(Req r) {
        if (!r.dev.signIn.links.remove((Long) num(r.p.get("origin_id")))) throw new Fail(400, 11000, "連携されていません");
        return withProfile(r.dev, "連携を解除しました");
    }

    private Map<String, Object> partner(long id) {
        for (Map<String, Object> p : list(cat.get("partners"))) if (num(p.get("id")) == id) return p;
        throw new Fail(404, 404, "連携先が見つかりません");
    }

    private List<Object> linksJson(User u) {
        List<Object> out = new ArrayList<>();
        for (long id : u.links) {
            Map<String, Object> p = partner(id);
            out.add(obj("id", id, "display_name", p.get("display_name"), "terms_of_use_types", p.get("terms_of_use_types")));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // terms of use

    private String termsVersion(String type) {
        Map<String, Object> t = terms.get(type);
        return t == null ? "" : str(t.get("version"));
    }

    private Map<String, Object> termsJson(String type) {
        Map<String, Object> t = terms.get(type);
        if (t == null) throw new Fail(404, 404, "規約が見つかりません");
        return obj("type", type, "title", t.get("title"), "version", t.get("version"), "body", t.get("body"), "content_type", "html");
    }

    private Res agreeTerms(Req r, String type) {
        termsJson(type);
        String version = str(r.p.get("terms_of_use_version"));
        if (!version.equals(termsVersion(type))) throw new Fail(400, 11000, "規約が更新されています。最新の規約をご確認ください");
        r.dev.user.agreed.put(type, version);
        if (r.dev.signIn != r.dev.user) r.dev.signIn.agreed.put(type, version);
        return json(obj("type", type, "version", version, "agreed", true));
    }

    private void agree(User u, String type, String version) {
        if (!version.isEmpty()) u.agreed.put(type, version);
    }

    private void agreeAll(User u, String agreedJson) {
        if (agreedJson.isBlank()) return;
        try {
            for (Map<String, Object> t : list(Json.parse(agreedJson))) agree(u, str(t.get("type")), str(t.get("version")));
        } catch (IllegalArgumentException ignored) {
            // not a list of terms: nothing was agreed
        }
    }

    // ---------------------------------------------------------------------------------------------
    // products, ownerships, photos, tasks, linkage

    private Map<String, Object> product(long id) {
        Map<String, Object> p = products.get(id);
        if (p == null) throw new Fail(404, 1301, "製品が見つかりません");
        return p;
    }

    private Map<String, Object> productJson(Map<String, Object> p) {
        Map<String, Object> c = categories.get(str(p.get("category")));
        long id = num(p.get("id"));
        List<Object> variations = new ArrayList<>();
        for (Map<String, Object> v : list(p.get("variations"))) {
            variations.add(obj("id", v.get("id"), "name", v.get("name"), "model_number", v.get("model_number"),
                    "image_url", root + "images/products/" + v.get("id") + ".png"));
        }
        return obj("id", id, "name", p.get("name"), "model_number", p.get("model_number"), "manufacturer", p.get("manufacturer"),
                "image_url", root + "images/products/" + id + ".png", "colors", List.of(), "variations", variations,
                "released_on", p.get("released_on"), "upcoming", Boolean.TRUE.equals(p.get("upcoming")),
                "share_url", root + "site/products/" + id, "category_order", c.get("order"), "category_color", c.get("color"),
                "category_group", c.get("group"), "category", obj("name", c.get("name"), "display_name", c.get("display_name")),
                "incomplete", Boolean.TRUE.equals(p.get("incomplete")));
    }

    private Res createOwnership(Req r) {
        User u = r.dev.user;
        Map<String, Object> p = product(num(r.p.get("product_id")));
        String status = str(r.p.get("status"));
        if (status.isEmpty()) status = "owned";
        for (Map<String, Object> o : u.ownerships.values()) {
            if (num(o.get("product_id")) == num(p.get("id")) && status.equals(o.get("status"))) {
                throw new Fail(400, 11000, "この製品は既に登録されています");
            }
        }
        Map<String, Object> o = newOwnership(u, num(p.get("id")), status, str(r.p.get("line")), str(r.p.get("linkage_params")));
        if (!str(r.p.get("action")).isEmpty()) {
            u.reactions.add(obj("action", r.p.get("action"), "referer_type", r.p.get("referrer_type"), "referer_id", r.p.get("referrer_id")));
            count(str(r.p.get("referrer_type")) + "/" + str(r.p.get("referrer_id")) + "/" + str(r.p.get("action")), 1);
        }
        if (status.equals("owned")) {
            Map<String, Object> n = obj("id", ++seq, "category", "product", "message", p.get("name") + "(" + p.get("model_number")
                    + ")の取扱説明書を登録しました。", "link_to", APP + "products/" + p.get("id") + "?o=" + o.get("id"), "published_at", now());
            addReader(u, n);
        }
        return json(obj("ownership", o, "product", productJson(p)));
    }

    private Map<String, Object> newOwnership(User u, long productId, String status, String line, String linkage) {
        long id = ++seq;
        Map<String, Object> p = products.get(productId);
        Map<String, Object> o = obj("id", id, "name", p == null ? "" : p.get("name"), "product_id", productId, "status", status,
                "progress", "", "registered_on", LocalDate.now(JST).toString(), "registered_at", now(), "bookmarks", new ArrayList<>(),
                "photos", new ArrayList<>(), "note", "", "icons", List.of());
        if (!line.isEmpty()) o.put("line", line);
        if (!linkage.isEmpty()) o.put("linkage", obj("origin", form(linkage).getOrDefault("origin", "partner")));
        u.ownerships.put(id, o);
        return o;
    }

    private Map<String, Object> ownershipGroup(User u, Map<String, Object> q) {
        List<Object> cats = new ArrayList<>();
        if (!str(q.get("channel")).isEmpty()) cats = listOf(channel(str(q.get("channel"))).get("categories"));
        List<Object> owns = new ArrayList<>();
        Map<Long, Object> prods = new LinkedHashMap<>();
        List<Map<String, Object>> listed = new ArrayList<>(u.ownerships.values());
        Collections.reverse(listed);
        for (Map<String, Object> o : listed) {
            Map<String, Object> p = products.get(num(o.get("product_id")));
            if (!str(q.get("status")).isEmpty() && !q.get("status").equals(o.get("status"))) continue;
            if (!str(q.get("origin")).isEmpty() && !q.get("origin").equals(map(o.get("linkage")).get("origin"))) continue;
            if (!cats.isEmpty() && (p == null || !cats.contains(p.get("category")))) continue;
            owns.add(o);
            if (p != null) prods.put(num(p.get("id")), productJson(p));
            for (Map<String, Object> c : list(o.get("candidates"))) prods.put(num(c.get("product_id")), productJson(product(num(c.get("product_id")))));
        }
        Set<String> groups = new LinkedHashSet<>();
        Set<String> makers = new LinkedHashSet<>();
        for (Map<String, Object> c : categories.values()) {
            for (Object p : prods.values()) if (c.get("group").equals(map(p).get("category_group"))) groups.add(str(c.get("group")));
        }
        for (Object p : prods.values()) makers.add(str(map(p).get("manufacturer")));
        List<Object> byCategory = new ArrayList<>();
        for (String g : groups) {
            Map<String, Object> c = categories.get(g);
            byCategory.add(accordion(g, str(c.get("display_name")), str(c.get("color")), "-registered_at"));
        }
        byCategory.add(accordion("*", "その他", "#9E9E9E", "-registered_at"));
        List<Object> byMaker = new ArrayList<>();
        for (String m : makers) byMaker.add(accordion(m, m, "#607D8B", "category_order"));
        byMaker.add(accordion("*", "その他", "#9E9E9E", "-registered_at"));
        List<Object> orders = List.of(
                obj("name", "category", "display_name", "カテゴリー別", "groups", byCategory),
                obj("name", "recent", "display_name", "最近見た順", "groups", List.of(accordion("recent", "最近見た製品", "#455A64", "-recent"))),
                obj("name", "manufacturer", "display_name", "メーカー別", "groups", byMaker));
        List<Object> categoryGroups = new ArrayList<>();
        for (Map<String, Object> c : categories.values()) categoryGroups.add(obj("name", c.get("group"), "display_name", c.get("display_name"), "color", c.get("color")));
        return obj("ownerships", owns, "products", new ArrayList<>(prods.values()), "choices", choices(u), "reorder", orders,
                "product_category_groups", categoryGroups);
    }

    private static Map<String, Object> accordion(String name, String displayName, String color, String orderBy) {
        return obj("name", name, "display_name", displayName, "image_url", null, "empty", "hidden", "background_color", color.replace("#", ""),
                "bar_type", "small", "text_color", "FFFFFF", "order_by", List.of(orderBy, "-registered_at"));
    }

    private Res photo(Req r, User u, long ownershipId, long photoId, boolean delete) {
        Map<String, Object> o = u.ownerships.get(ownershipId);
        List<Object> photos = o == null ? new ArrayList<>() : listOf(o.get("photos"));
        if (delete) {
            if (o == null || u.photos.remove(photoId) == null) throw new Fail(400, 1401, "写真は既に削除されています");
            photos.removeIf(ph -> num(map(ph).get("id")) == photoId);
            return json(obj("id", photoId));
        }
        if (photoId > 0) {
            if (o == null || !u.photos.containsKey(photoId)) throw new Fail(404, 1402, "写真が見つかりません");
            return bytes("image/jpeg", u.photos.get(photoId));
        }
        if (o == null) throw new Fail(404, 1403, "登録製品が見つかりません");
        byte[] file = r.files.get("file");
        if (file == null || file.length == 0) throw new Fail(400, 11000, "写真がありません");
        long id = ++seq;
        u.photos.put(id, file);
        photos.add(obj("type", str(r.p.get("type")), "id", id));
        o.put("photos", photos);
        return json(obj("id", id, "type", str(r.p.get("type"))));
    }

    private Map<String, Object> details(Req r, long productId) {
        User u = r.dev.user;
        Map<String, Object> p = product(productId);
        if (Boolean.TRUE.equals(p.get("incomplete")) && !bool(r.p.get("with_incomplete"))) throw new Fail(404, 1302, "この製品の情報は準備中です");
        long oid = num(r.p.get("ownership_id"));
        Map<String, Object> own = u.ownerships.get(oid);
        if (own == null) {
            for (Map<String, Object> o : u.ownerships.values()) if (num(o.get("product_id")) == productId) own = o;
        }
        List<Object> groups = new ArrayList<>();
        List<Object> official = new ArrayList<>();
        Map<String, Object> manualCategory = obj("name", "manual", "display_name", "取扱説明書", "group", "official", "icon_path", "/images/groups/manual.png");
        if (p.get("manual") != null) {
            official.add(obj("id", productId * 10 + 1, "name", p.get("model_number") + " 取扱説明書", "type", "pdf", "priority", 1,
                    "category", manualCategory, "url", root + "manuals/" + productId + ".pdf", "ext_browser_url", root + "manuals/" + productId + ".pdf",
                    "created_on", p.get("released_on")));
        }
        official.add(obj("id", productId * 10 + 2, "name", "製品情報ページ", "type", "web", "priority", 2, "url", root + "site/products/" + productId));
        if (p.get("phone") != null) {
            official.add(obj("id", productId * 10 + 3, "name", p.get("manufacturer") + " お客様相談窓口 " + p.get("phone"), "type", "phone",
                    "priority", 3, "url", p.get("phone")));
        }
        groups.add(obj("id", "official", "title", "取扱説明書・メーカー公式情報", "short_title", "説明書", "icon_path", "/images/groups/official.png",
                "style", "official", "items", official));
        if (own != null) groups.add(obj("id", "personal", "title", "ユーザー入力欄", "style", "personal", "items", List.of()));
        Map<String, Object> f = supportFunctionOf(productId);
        if (f != null) {
            String url = APP + "services/technical_support/" + f.get("id") + "/start" + (own != null ? "?o=" + own.get("id") : "");
            groups.add(obj("id", "technical_support", "title", "テクニカルサポート", "style", "technical_support", "items", List.of(
                    obj("id", productId * 10 + 4, "name", f.get("title"), "type", "web", "priority", 1, "url", url,
                            "ext_data", obj("status", supportOpen(f) ? "受付中" : "受付時間外")))));
        }
        Map<String, Object> res = obj("product", productJson(p), "contents", obj("groups", groups));
        if (own != null) res.put("ownership", own);
        long articleId = num(r.p.get("article_id"));
        if (articleId > 0) {
            for (Map<String, Object> a : list(cat.get("articles"))) if (num(a.get("id")) == articleId) res.put("article", articleJson(a));
            count("curation/" + articleId + "/access", 1);
        }
        return res;
    }

    private Map<String, Object> search(Req r) {
        String keyword = Normalizer.normalize(str(r.p.get("keyword")), Normalizer.Form.NFKC).toLowerCase().trim();
        long productId = num(r.p.get("product_id"));
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> p : products.values()) {
            String text = Normalizer.normalize(p.get("name") + " " + p.get("model_number") + " " + p.get("manufacturer") + " " + p.get("jan")
                    + " " + categories.get(str(p.get("category"))).get("display_name"), Normalizer.Form.NFKC).toLowerCase();
            boolean match = productId > 0 ? num(p.get("id")) == productId : !keyword.isEmpty()
                    && Arrays.stream(keyword.split("\\s+")).allMatch(text::contains);
            if (match) found.add(productJson(p));
        }
        Map<String, Object> res = obj("products", found, "more_items", false, "supports_request", true,
                "fill_request_message", "お探しの製品が見つからない場合は、登録をリクエストできます。");
        String request = "<a href=\"" + APP + "tasks/new?type=product_registration\">製品の登録をリクエストする</a>";
        if (found.isEmpty()) res.put("message", keyword.isEmpty() ? "製品名や型番を入力してください" : "「" + esc(keyword) + "」に一致する製品が見つかりませんでした。" + request);
        else res.put("message", "お探しの製品がない場合は " + request);
        return res;
    }

    private Map<String, Object> searchByJan(User u, String jan) {
        Long id = janCodes.get(jan.trim());
        if (id != null) return productJson(product(id));
        return obj("jan_code", jan, "message", "このバーコードの製品は見つかりませんでした");
    }

    private Res saveUnknownJan(Req r) {
        String jan = str(r.p.get("jan_code")).trim();
        long id = num(product(num(r.p.get("product_id"))).get("id"));
        if (!jan.matches("\\d{8}|\\d{13}")) throw new Fail(400, 11000, "バーコードの形式が正しくありません");
        janCodes.putIfAbsent(jan, id);
        return json(obj("jan_code", jan, "product_id", janCodes.get(jan)));
    }

    private Map<String, Object> createTask(User u, Map<String, Object> p) {
        String type = str(p.get("type"));
        Map<String, Object> task = obj("id", ++seq, "type", type, "status", "accepted", "created_at", now());
        if (type.equals("ownership_registration")) {
            Map<String, Object> params = p.get("parameters") instanceof String ? map(Json.parse(str(p.get("parameters")))) : map(p.get("parameters"));
            String status = str(params.get("status")).isEmpty() ? "owned" : str(params.get("status"));
            long productId = num(params.get("product_id"));
            Map<String, Object> o;
            if (productId > 0) {
                o = newOwnership(u, num(product(productId).get("id")), status, str(p.get("line")), str(p.get("linkage_params")));
                o.put("progress", "processing");
                o.put("progress_message", "取扱説明書を準備しています");
            } else {
                String keyword = str(params.get("keyword"));
                if (keyword.isBlank()) throw new Fail(400, 11000, "製品名を入力してください");
                o = newOwnership(u, 0, status, str(p.get("line")), str(p.get("linkage_params")));
                o.put("keyword", keyword);
                o.put("name", keyword);
                List<Object> candidates = new ArrayList<>();
                for (Object found : listOf(search(fakeReq(keyword)).get("products"))) candidates.add(obj("product_id", map(found).get("id")));
                o.put("progress", candidates.isEmpty() ? "processing" : "candidates");
                o.put("progress_message", candidates.isEmpty() ? "製品を調べています" : "候補の製品から選んでください");
                if (!candidates.isEmpty()) o.put("candidates", candidates);
            }
            task.put("ownership_id", o.get("id"));
        } else if (type.equals("contents_modification")) {
            task.put("content_id", num(p.get("content_id")));
        } else {
            throw new Fail(400, 11000, "受け付けられない依頼です");
        }
        u.tasks.add(task);
        return task;
    }

    private static Req fakeReq(String keyword) {
        Req q = new Req();
        q.p.put("keyword", keyword);
        return q;
    }

    /** linkage_params is a query string from the partner: product_id, keyword, status, origin. */
    private Map<String, Object> linkageOwnerships(Req r) {
        User u = r.dev.user;
        String params = str(r.p.get("linkage_params"));
        Map<String, Object> lp = form(params);
        long accepted = num(r.p.get("accepted_ownership_id"));
        long rejected = num(r.p.get("rejected_ownership_id"));
        long productId = num(lp.get("product_id"));
        String status = str(lp.get("status")).isEmpty() ? "owned" : str(lp.get("status"));
        if (accepted > 0) {
            Map<String, Object> o = u.ownerships.get(accepted);
            if (o == null) throw new Fail(404, 1403, "登録製品が見つかりません");
            o.put("linkage", obj("origin", lp.getOrDefault("origin", "partner")));
            return obj("registered_ownership_details", obj("ownership", o, "product", productJson(product(num(o.get("product_id"))))));
        }
        for (Map<String, Object> o : u.ownerships.values()) {
            if (productId > 0 && num(o.get("product_id")) == productId && num(o.get("id")) != rejected) {
                return obj("candidate_ownership_details", obj("ownership", o, "product", productJson(product(productId))));
            }
        }
        if (productId == 0 && str(lp.get("keyword")).isEmpty()) return obj("redirect_to", APP + "owned");
        return obj("search_keyword", str(lp.get("keyword")), "ownership_status", status,
                "search_action", productId > 0 && !status.equals("owned") ? "show_product" : "register_ownership", "product_id", productId);
    }

    private Map<String, Object> linkageLinks(User u) {
        Map<String, Object> partner = list(cat.get("partners")).get(0);
        long id = num(partner.get("id"));
        if (!u.links.contains(id)) {
            String code = String.format("%06d", (++seq * 7919) % 1000000);
            linkCodes.put(code, id);
            return obj("alert", obj("id", alertId(u, "links/" + code), "type", "links_link_required",
                    "message", partner.get("display_name") + "と連携すると、登録製品を編集できます。", "extra", obj("code", code)));
        }
        return obj("alert", obj("id", ++alertSeq, "type", "simple", "message", partner.get("display_name") + "と連携済みです。"));
    }

    private Map<String, Object> supportFunctionOf(long productId) {
        for (Map<String, Object> f : list(cat.get("support_functions"))) if (num(f.get("product_id")) == productId) return f;
        return null;
    }

    private static boolean supportOpen(Map<String, Object> f) {
        List<Object> hours = listOf(f.get("hours"));
        int h = ZonedDateTime.now(JST).getHour();
        return h >= num(hours.get(0)) && h < num(hours.get(1));
    }

    private Map<String, Object> technicalSupport(Req r, long functionId) {
        Map<String, Object> f = null;
        for (Map<String, Object> x : list(cat.get("support_functions"))) if (num(x.get("id")) == functionId) f = x;
        if (f == null) throw new Fail(404, 1501, "サポートが見つかりません");
        long oid = num(r.p.get("ownership_id"));
        Map<String, Object> own = r.dev.user.ownerships.get(oid);
        if (oid > 0 && own == null) throw new Fail(400, 11000, "登録製品が見つかりません");
        Map<String, Object> p = product(own != null && num(own.get("product_id")) > 0 ? num(own.get("product_id")) : num(f.get("product_id")));
        String feature = str(r.p.get("feature"));
        Map<String, Object> res = obj("title", f.get("title"), "image_url", root + "images/products/" + p.get("id") + ".png", "feature", feature);
        if (!feature.equals("menu")) {
            res.put("certificate_number", String.format("TS%d-%06d", functionId, ++seq));
            res.put("product", productJson(p));
        }
        return res;
    }

    private Map<String, Object> serviceGroups(User u) {
        Set<String> makers = new HashSet<>();
        for (Map<String, Object> o : u.ownerships.values()) {
            Map<String, Object> p = products.get(num(o.get("product_id")));
            if (p != null) makers.add(str(p.get("manufacturer")));
        }
        List<Object> programs = new ArrayList<>();
        for (Map<String, Object> f : list(cat.get("support_functions"))) {
            if (!makers.contains(str(f.get("manufacturer")))) continue;
            programs.add(obj("id", f.get("id"), "name", "support_" + f.get("id"), "display_name", f.get("title"), "actions", List.of(
                    obj("name", "サポートを受ける", "url", APP + "services/technical_support/" + f.get("id") + "/start"))));
        }
        List<Object> groups = new ArrayList<>();
        if (!programs.isEmpty()) groups.add(obj("name", "technical_support", "display_name", "テクニカルサポート", "programs", programs, "contracts", List.of()));
        return obj("service_groups", groups);
    }

    private String manufacturer(String mac, String organization) {
        String prefix = mac.toUpperCase().replace('-', ':');
        for (Map.Entry<String, Object> e : map(cat.get("mac_prefixes")).entrySet()) if (prefix.startsWith(e.getKey())) return str(e.getValue());
        return organization.replaceAll("(?i),?\\s*(co\\.?,?\\s*)?(ltd|inc|corp(oration)?)\\.?$", "").trim();
    }

    private List<Object> ownershipsByDevice(User u, Map<String, Object> q) {
        String mac = str(q.get("mac_address")).toUpperCase();
        String model = str(q.get("model_number"));
        String maker = manufacturer(mac, str(q.get("organization_name")));
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> o : u.ownerships.values()) {
            Map<String, Object> p = products.get(num(o.get("product_id")));
            boolean sameMac = !mac.isEmpty() && mac.equalsIgnoreCase(str(map(o.get("network_device_info")).get("mac_address")));
            boolean sameModel = p != null && !model.isEmpty() && model.startsWith(str(p.get("model_number"))) && maker.equals(p.get("manufacturer"));
            if (sameMac || sameModel) ids.add(o.get("id"));
        }
        return ids;
    }

    // ---------------------------------------------------------------------------------------------
    // articles, notifications, channels

    private Map<String, Object> articleJson(Map<String, Object> a) {
        long pid = num(a.get("product_id"));
        Map<String, Object> c = categories.get(str(products.get(pid).get("category")));
        return obj("id", a.get("id"), "product_id", pid, "caption", a.get("caption"), "comment", a.get("comment"), "provider", a.get("provider"),
                "link_to", APP + "products/" + pid + "?a=" + a.get("id"), "image_path", "/images/products/" + pid + ".png",
                "footer_label1", a.get("provider"), "footer_label2", c.get("display_name"), "category_color", c.get("color"),
                "style", a.getOrDefault("style", "normal"), "curator", obj("name", a.get("provider")), "published_at", a.get("published_at"),
                "view_count", counts.getOrDefault("curation/" + a.get("id") + "/access", 0),
                "like_count", counts.getOrDefault("curation/" + a.get("id") + "/like", 0));
    }

    private Map<String, Object> curations(Map<String, Object> q) {
        List<Object> cats = str(q.get("channel")).isEmpty() ? List.of() : listOf(channel(str(q.get("channel"))).get("categories"));
        List<Map<String, Object>> all = new ArrayList<>();
        Set<String> groups = new LinkedHashSet<>();
        for (Map<String, Object> a : list(cat.get("articles"))) {
            String group = str(products.get(num(a.get("product_id"))).get("category"));
            if (!cats.isEmpty() && !cats.contains(group)) continue;
            groups.add(group);
            if (!str(q.get("category_group")).isEmpty() && !group.equals(q.get("category_group"))) continue;
            all.add(a);
        }
        all.sort(Comparator.comparing((Map<String, Object> a) -> str(a.get("published_at"))).reversed());
        int from = (int) num(q.get("from"));
        List<Object> page = new ArrayList<>();
        for (int i = from; i < Math.min(all.size(), from + PAGE); i++) page.add(articleJson(all.get(i)));
        List<Object> cg = new ArrayList<>();
        for (String g : groups) {
            Map<String, Object> c = categories.get(g);
            cg.add(obj("name", g, "display_name", c.get("display_name"), "color", c.get("color")));
        }
        return obj("articles", page, "product_categories", cg, "published_at", all.isEmpty() ? null : all.get(0).get("published_at"),
                "next", from + PAGE < all.size() ? (Object) (long) (from + PAGE) : null);
    }

    private Map<String, Object> notificationList(User u, String category) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> n : u.readers.values()) if (category.isEmpty() || category.equals(n.get("category"))) items.add(new LinkedHashMap<>(n));
        items.sort(Comparator.comparing((Map<String, Object> n) -> str(n.get("published_at"))).reversed());
        if (!items.isEmpty()) items.get(items.size() - 1).put("oldest", true);
        return obj("notifications", items, "fetched_at", now());
    }

    private Map<String, Object> notificationDetails(User u, long notificationId) {
        for (Map<String, Object> n : u.readers.values()) if (num(n.get("notification_id")) == notificationId) return n;
        throw new Fail(404, 1601, "お知らせが見つかりません");
    }

    private Map<String, Object> channel(String name) {
        for (Map<String, Object> c : list(cat.get("channels"))) if (name.equals(c.get("name"))) return c;
        throw new Fail(404, 1201, "チャンネルが見つかりません");
    }

    private Map<String, Object> channelJson(User u, Map<String, Object> c) {
        Map<String, Object> j = obj("id", c.get("id"), "name", c.get("name"), "display_name", c.get("display_name"),
                "short_display_name", c.get("short_display_name"), "icon_url", root + "images/channels/" + c.get("name") + ".png",
                "description", c.get("description"), "images", List.of(obj("image_url", root + "images/channels/" + c.get("name") + ".png")));
        if (u.channels.contains(str(c.get("name")))) j.put("subscription", obj("subscribed", true));
        return j;
    }

    private Res subscribe(Req r, String name, boolean on) {
        User u = r.dev.user;
        Map<String, Object> c = channel(name);
        if (on == u.channels.contains(name)) throw new Fail(400, 11000, on ? "既に購読しています" : "購読していません");
        if (on) {
            u.channels.add(name);
            u.oneOffAlerts.add(obj("id", ++alertSeq, "type", "tab_added", "message", c.get("display_name") + "をタブに追加しました",
                    "tab_name", "channels/" + name));
        } else {
            u.channels.remove(name);
        }
        return json(obj("channel", channelJson(u, c)));
    }

    private Map<String, Object> channelScreen(String channelName, String screen) {
        Map<String, Object> c = channel(channelName);
        if (!screen.equals("owned")) throw new Fail(404, 1202, "画面が見つかりません");
        return obj("channel_name", channelName, "name", screen, "display_name", c.get("short_display_name") + "の登録製品",
                "style", obj("layout", "list"), "query_params", obj("channel", channelName, "status", "owned"));
    }

    private Map<String, Object> subscriptionJson(User u, Map<String, Object> c) {
        Map<String, Object> j = obj("name", c.get("name"), "display_name", c.get("display_name"), "description", c.get("description"),
                "subscription", u.subscriptions.getOrDefault(str(c.get("name")), obj("push", true, "megaphone", true, "alert", true)),
                "unsubscribable", Boolean.TRUE.equals(c.get("unsubscribable")));
        if (c.get("subcategories") != null) j.put("subcategories", mapList(list(c.get("subcategories")), s -> subscriptionJson(u, s)));
        return j;
    }

    private Res editSubscription(Req r) {
        String name = str(r.p.get("category"));
        boolean editable = false;
        for (Map<String, Object> c : list(cat.get("notification_categories"))) {
            for (Map<String, Object> s : list(c.get("subcategories"))) editable |= name.equals(s.get("name")) && Boolean.TRUE.equals(s.get("unsubscribable"));
        }
        if (!editable) throw new Fail(400, 11000, "この通知は変更できません");
        r.dev.user.subscriptions.put(name, obj("push", bool(r.p.get("push")), "megaphone", bool(r.p.get("megaphone")), "alert", bool(r.p.get("alert"))));
        return json(obj("category", name, "subscription", r.dev.user.subscriptions.get(name)));
    }

    // ---------------------------------------------------------------------------------------------
    // files and pages

    private Res manual(String file) {
        Map<String, Object> p = products.get(file.endsWith(".pdf") ? num(file.substring(0, file.length() - 4)) : -1L);
        if (p == null || p.get("manual") == null || Boolean.TRUE.equals(p.get("manual_withdrawn"))) {
            throw new Fail(404, 404, "取扱説明書は公開を終了しました");
        }
        List<String[]> sections = new ArrayList<>();
        for (Object s : listOf(p.get("manual"))) sections.add(new String[]{str(listOf(s).get(0)), str(listOf(s).get(1))});
        return bytes("application/pdf", Media.pdf(p.get("model_number") + " Instruction Manual", sections));
    }

    private Res image(String[] seg) throws IOException {
        String name = seg[seg.length - 1].replace(".png", "");
        String color = "#B0BEC5";
        if (seg.length > 2 && seg[1].equals("products")) {
            long id = num(name);
            Map<String, Object> p = products.get(id >= 100000 ? id / 100 : id);
            if (p == null) throw new Fail(404, 404, "画像が見つかりません");
            color = str(categories.get(str(p.get("category"))).get("color"));
        } else if (seg.length > 2 && seg[1].equals("channels")) {
            color = str(categories.get(str(listOf(channel(name).get("categories")).get(0))).get("color"));
        }
        return bytes("image/png", Media.png(color, 96));
    }

    private String sitePage(Req r) {
        String path = String.join("/", Arrays.copyOfRange(r.seg, 1, r.seg.length));
        if (path.startsWith("products/")) {
            Map<String, Object> p = product(num(path.substring(9)));
            return "<h2>" + esc(str(p.get("name"))) + " " + esc(str(p.get("model_number"))) + "</h2><p>" + esc(str(p.get("manufacturer")))
                    + "</p><p><a href=\"" + root + "manuals/" + p.get("id") + ".pdf\">取扱説明書(PDF)</a></p>";
        }
        if (path.equals("supported_products") || path.equals("guide")) {
            StringBuilder b = new StringBuilder("<p>とりせつで取扱説明書を見られる製品:</p><ul>");
            for (Map<String, Object> p : products.values()) {
                b.append("<li><a href=\"").append(APP).append("products/").append(p.get("id")).append("\">").append(esc(str(p.get("manufacturer"))))
                        .append(" ").append(esc(str(p.get("name")))).append(" ").append(esc(str(p.get("model_number")))).append("</a></li>");
            }
            return b + "</ul>";
        }
        return "<p>とりせつ公式サイト(スタンドイン): " + esc(path) + "</p>";
    }

    private Res web(Req r, String path) {
        boolean post = r.method.equals("POST");
        switch (path) {
            case "au/sign_in":
            case "au/link":
            case "mytokyogas/sign_in":
            case "mytokyogas/link":
            case "mytokyogas/update": {
                String[] part = path.split("/");
                String service = part[0].equals("au") ? "au ID" : "myTOKYOGAS ID";
                if (!post) return page(service + "でログイン", "<form method=\"post\"><p>" + service + ": <input name=\"login_id\" value=\"\"></p>"
                        + "<p>パスワード: <input type=\"password\" name=\"password\"></p><button>ログイン</button></form>");
                String login = str(r.p.get("login_id")).trim();
                if (login.isEmpty() || str(r.p.get("password")).isEmpty()) return page(service + "でログイン", "<p>IDとパスワードを入力してください</p>");
                String key = UUID.randomUUID().toString().replace("-", "");
                authKeys.put(key, new String[]{part[0], login});
                String action = part[1].equals("sign_in") ? "signin" : part[1];
                return redirect(root + part[0] + "/" + action + "/" + key);
            }
            case "mytokyogas/terms_of_use":
                return page(str(termsJson("mytokyogas").get("title")), str(termsJson("mytokyogas").get("body")));
            case "mytokyogas/privacy":
                return page("myTOKYOGAS 個人情報の取り扱い", "<p>連携で受け取る情報は、登録製品の表示にのみ使います。</p>");
            case "tasks/new": {
                if (!post) {
                    if (r.dev == null) throw new Fail(401, 1001, "ログインしていません");
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, obj("kind", "task", "device", r.dev.id));
                    return page("製品の登録をリクエスト", "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\"" + token + "\">"
                            + hidden("status", r) + hidden("linkage_params", r) + "<p>製品名・型番: <input name=\"keyword\" value=\""
                            + esc(str(r.p.get("keyword"))) + "\"></p><button>リクエストする</button></form>");
                }
                Map<String, Object> t = tokens.remove(str(r.p.get("token")));
                if (t == null) throw new Fail(400, 11000, "ページの有効期限が切れました");
                User u = devices.get(str(t.get("device"))).user;
                String status = str(r.p.get("status")).isEmpty() ? "owned" : str(r.p.get("status"));
                createTask(u, obj("type", "ownership_registration", "parameters", obj("keyword", r.p.get("keyword"), "status", status),
                        "linkage_params", r.p.get("linkage_params")));
                return redirect(APP + "tasks/new/complete?type=ownership_registration&status=" + enc(status));
            }
            case "oidc/auth": {
                Map<String, Object> s = oidcSessions.get(str(r.p.get("session")));
                if (s == null) throw new Fail(404, 404, "セッションが見つかりません");
                if (!post) return page(s.get("type") + "でログイン", "<form method=\"post\"><input type=\"hidden\" name=\"session\" value=\""
                        + esc(str(r.p.get("session"))) + "\"><p>" + esc(str(s.get("type"))) + "のアカウント(メールアドレス): <input name=\"account\"></p>"
                        + "<button>許可する</button></form>");
                // This consent page grants the OIDC session for whatever account text is typed,
                // with no password or other credential. A real identity provider authenticates the
                // user before it returns the subject to the app.
                String account = str(r.p.get("account")).trim();
                if (account.isEmpty()) return page("ログイン", "<p>アカウントを入力してください</p>");
                s.put("subject", account);
                return redirect(APP + "oidc/sessions/" + r.p.get("session") + "/" + s.get("action"));
            }
            case "accounts/confirm":
                return confirm(r, post);
            case "mails": {
                StringBuilder b = new StringBuilder("<ul>");
                for (Map<String, Object> m : outbox) {
                    b.append("<li>").append(esc(str(m.get("sent_at")))).append(" ").append(esc(str(m.get("to")))).append(" ")
                            .append(esc(str(m.get("kind")))).append(": <a href=\"").append(m.get("link")).append("\">").append(m.get("link")).append("</a></li>");
                }
                return page("送信メール(スタンドイン)", b + "</ul>");
            }
            default:
                throw new Fail(404, 404, "ページが見つかりません");
        }
    }

    private static String hidden(String name, Req r) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(str(r.p.get(name))) + "\">";
    }

    private Res confirm(Req r, boolean post) {
        String token = str(r.p.get("token"));
        Map<String, Object> t = tokens.get(token);
        if (t == null || str(t.get("kind")).equals("task")) throw new Fail(404, 404, "リンクの有効期限が切れています");
        String kind = str(t.get("kind"));
        boolean needsPassword = !kind.equals("change_email");
        if (!post) {
            return page("メールアドレスの確認", "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\"" + token + "\"><p>"
                    + esc(str(t.get("email"))) + "</p>" + (needsPassword ? "<p>パスワード(8文字以上): <input type=\"password\" name=\"password\"></p>" : "")
                    + "<button>確定する</button></form>");
        }
        String pw = str(r.p.get("password"));
        if (needsPassword && pw.length() < 8) return page("メールアドレスの確認", "<p>パスワードは8文字以上で入力してください</p>");
        User u = users.get(str(t.get("user")));
        if (u == null) throw new Fail(404, 404, "アカウントが見つかりません");
        String email = str(t.get("email"));
        if (kind.equals("sign_up") || kind.equals("set_email") || kind.equals("change_email")) {
            if (owner("email", email) != null) return page("メールアドレスの確認", "<p>このメールアドレスは既に登録されています</p>");
            Map<String, Object> a = auth(u, "email");
            if (a == null) u.auths.add(a = obj("type", "email"));
            a.put("id", email);
            a.put("email", email);
            u.email = email;
        }
        if (needsPassword) u.password = pw;
        tokens.remove(token);
        return page("完了しました", "<p>手続きが完了しました。アプリに戻ってください。</p>");
    }

    private static Res page(String title, String body) {
        Res res = new Res();
        res.type = "text/html; charset=utf-8";
        res.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        return res;
    }

    private static Res redirect(String location) {
        Res res = new Res();
        res.status = 302;
        res.headers.put("Location", location);
        return res;
    }

    private static Res bytes(String type, byte[] body) {
        Res res = new Res();
        res.type = type;
        res.body = body;
        return res;
    }

    private static Res json(Object o) {
        return bytes("application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Res error(int status, int code, String message) {
        Res res = json(obj("error", obj("code", code, "message", message)));
        res.status = status;
        return res;
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    private void count(String key, int n) {
        counts.merge(key, n, Integer::sum);
    }

    private static String now() {
        return OffsetDateTime.now(JST).withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        if (o instanceof String && ((String) o).startsWith("{")) o = Json.parse((String) o);
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listOf(Object o) {
        if (o instanceof String && ((String) o).startsWith("[")) o = Json.parse((String) o);
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object x : listOf(o)) if (x instanceof Map) out.add((Map<String, Object>) x);
        return out;
    }

    private static List<Object> mapList(List<Map<String, Object>> in, java.util.function.Function<Map<String, Object>, Object> f) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : in) out.add(f.apply(m));
        return out;
    }

    private static String str(Object o) {
        if (o == null) return "";
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o instanceof String ? (String) o : o instanceof Map || o instanceof List ? Json.write(o) : String.valueOf(o);
    }

    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean bool(Object o) {
        return Boolean.TRUE.equals(o) || "true".equals(str(o)) || "1".equals(str(o));
    }
}
