package com.callaza.stubserver;

/*
 * Stand-in for the app's server, which cannot be had: the "nearby-rest" API behind ApiService.baseUrl
 * (accounts, categories, posts, uploads, system messages, version check, VIP orders), the IM
 * service's user API behind ApiService.imUrl (user/getToken.json, user/refresh.json) and WeChat's
 * pay/orderquery (a billing stand-in: every order stays unpaid).
 * Data lives in memory; uploaded files go to disk. Every answer is computed from earlier calls.
 * Categories and version info come from the data folder (categories.json, version.json and the APK
 * version.json names). VIP status changes only through setVip, called by a test.
 *
 * Start: java -cp gson-2.8.6.jar:<classes> com.callaza.stubserver.StubServer [port] [dataDir]
 * or the system properties stubserver.port / stubserver.data; further settings: stubserver.host
 * (127.0.0.1), stubserver.uploads (upload folder, default a temp folder), stubserver.imAppKey /
 * stubserver.imAppSecret (default Constant's imAppKey / imAppSecret), stubserver.radiusKm (10).
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private static final int BUSINESS = 1, RESUME = 2, DATING = 3;
    private static final String[] KIND_NAMES = {"", "商业信息", "简历", "交友信息"};
    private static final String[] POST_FIELDS = {"contacts", "phone", "details", "imgUrl", "latitude", "longitude",
            "proParentCategory", "proSubCategory", "nickName", "sex", "age", "wechat", "qq", "selfIntroduction",
            "requirements", "name", "skillCertificate", "occupation"};
    private static final String[] BEAN_FIELDS = {"status", "sex", "age", "nickName", "name", "contacts", "phone",
            "wechat", "qq", "details", "selfIntroduction", "requirements", "occupation", "skillCertificate", "imgUrl",
            "addTime", "latitude", "longitude"};

    private final HttpServer server;
    private final File dataDir, uploadDir;
    private final String imAppKey, imAppSecret;
    private final double radiusKm;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final JsonObject categories;

    private final Map<String, String> codes = new HashMap<>();            // phone -> verification code
    private final Map<String, JsonObject> usersByPhone = new HashMap<>();
    private final Map<Integer, JsonObject> users = new HashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();          // userToken -> userId
    private final Map<Integer, JsonObject> posts = new LinkedHashMap<>(); // id -> post (kind, userId, fields)
    private final Map<Integer, LinkedList<Integer>> history = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();           // system messages, oldest first
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final Map<String, String> imTokens = new HashMap<>();         // IM userId -> IM token
    private int nextId = 1;

    private StubServer(String host, int port, File dataDir, File uploadDir, String imAppKey, String imAppSecret,
                       double radiusKm) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = uploadDir;
        this.imAppKey = imAppKey;
        this.imAppSecret = imAppSecret;
        this.radiusKm = radiusKm;
        uploadDir.mkdirs();
        categories = readJson(new File(dataDir, "categories.json"));
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------------------------------------------------------------- public API for tests / runner

    /** Starts a server on 127.0.0.1; port 0 picks a free port. Uploads go to a new temp folder. */
    public static StubServer start(int port, File dataDir) {
        try {
            return new StubServer("127.0.0.1", port, dataDir, Files.createTempDirectory("stubserver-uploads").toFile(),
                    Constant.IM_APP_KEY, Constant.IM_APP_SECRET, 10);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The verification code last issued to this phone (null if none is pending). */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    /** Makes the user a VIP until endDate (epoch millis); a past date ends the VIP status. */
    public synchronized void setVip(int userId, long endDate) {
        JsonObject u = users.get(userId);
        if (u == null) throw new IllegalArgumentException("no user " + userId);
        if (!isVip(u)) u.addProperty("vipStartDate", System.currentTimeMillis());
        u.addProperty("vipEndDate", endDate);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubserver.port", "8080"));
        File data = new File(args.length > 1 ? args[1] : System.getProperty("stubserver.data", "stubs/server/data"));
        String uploads = System.getProperty("stubserver.uploads");
        StubServer s = new StubServer(System.getProperty("stubserver.host", "127.0.0.1"), port, data,
                uploads != null ? new File(uploads) : Files.createTempDirectory("stubserver-uploads").toFile(),
                System.getProperty("stubserver.imAppKey", Constant.IM_APP_KEY),
                System.getProperty("stubserver.imAppSecret", Constant.IM_APP_SECRET),
                Double.parseDouble(System.getProperty("stubserver.radiusKm", "10")));
        System.out.println("StubServer listening on http://" + s.server.getAddress().getHostString() + ":" + s.port()
                + "/ (data " + data.getAbsolutePath() + ", uploads " + s.uploadDir.getAbsolutePath() + ")");
    }

    /** Defaults matching com.callaza.common.Constant's imAppKey / imAppSecret. */
    private static final class Constant {
        static final String IM_APP_KEY = "YOUR_IM_APP_KEY";
        static final String IM_APP_SECRET = "YOUR_IM_APP_SECRET";
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("nearby-rest/upload/")) {
                sendFile(ex, new File(uploadDir, new File(path).getName()));
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("nearby-rest/download/")) {
                sendFile(ex, new File(dataDir, new File(path).getName()));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), p);
            String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
                    ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + port()) + "/";
            Object out;
            synchronized (this) {
                try {
                    out = route(path, p, ex, body, type, base);
                } catch (Refusal r) {
                    out = result(r.code, r.getMessage());
                } catch (NumberFormatException e) {
                    out = result("1405", "参数格式错误: " + e.getMessage());
                }
            }
            if (out == null) {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof String) {
                send(ex, 200, "text/xml;charset=UTF-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json;charset=UTF-8", gson.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=UTF-8",
                    gson.toJson(result("500", "服务器错误: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = f.getName().endsWith(".apk") ? "application/vnd.android.package-archive"
                : URLConnection.guessContentTypeFromName(f.getName());
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private JsonObject readJson(File f) throws IOException {
        try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, JsonObject.class);
        }
    }

    private static JsonObject result(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("returnCode", code);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = result("200", "成功");
        if (data != null) o.add("data", data);
        return o;
    }

    private static String req(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new Refusal("1405", "缺少参数: " + name);
        return v;
    }

    private int user(Map<String, String> p) {
        Integer id = tokens.get(p.get("userToken"));
        if (id == null) throw new Refusal("1407", "登录已失效，请重新登录");
        return id;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    // ---------------------------------------------------------------- routes

    private Object route(String path, Map<String, String> p, HttpExchange ex, byte[] body, String type, String base)
            throws Exception {
        switch (path) {
            // accounts
            case "nearby-rest/login/getVcode":
                if (usersByPhone.containsKey(req(p, "phone"))) throw new Refusal("1402", "该手机号已注册");
                return issueCode(p.get("phone"));
            case "nearby-rest/login/getPasswordVcode":
                if (!usersByPhone.containsKey(req(p, "phone"))) throw new Refusal("1404", "该手机号未注册");
                return issueCode(p.get("phone"));
            case "nearby-rest/login/registerUserInfo": {
                String phone = req(p, "phone");
                if (usersByPhone.containsKey(phone)) throw new Refusal("1402", "该手机号已注册");
                checkCode(phone, p.get("vCode"));
                JsonObject u = new JsonObject();
                int id = nextId++;
                u.addProperty("userId", id);
                u.addProperty("phone", phone);
                u.addProperty("nickName", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
                u.addProperty("headImg", "");
                u.addProperty("sex", "0");
                u.addProperty("province", p.get("province"));
                u.addProperty("city", p.get("city"));
                u.addProperty("area", p.get("adcode"));
                u.addProperty("regTime", System.currentTimeMillis());
                u.addProperty("lastLoginTime", System.currentTimeMillis());
                u.addProperty("level", 0);
                u.addProperty("vipStartDate", 0L);
                u.addProperty("vipEndDate", 0L);
                users.put(id, u);
                usersByPhone.put(phone, u);
                passwords.put(id, req(p, "password"));
                return ok(userJson(u, newToken(id)));
            }
            case "nearby-rest/login/userInfoLogin": {
                JsonObject u = usersByPhone.get(req(p, "phone"));
                if (u == null) throw new Refusal("1401", "该手机号未注册");
                int id = u.get("userId").getAsInt();
                if (!passwords.get(id).equals(p.get("password"))) throw new Refusal("1401", "密码错误");
                u.addProperty("lastLoginTime", System.currentTimeMillis());
                return ok(userJson(u, newToken(id)));
            }
            case "nearby-rest/login/resetPassword": {
                JsonObject u = usersByPhone.get(req(p, "phone"));
                if (u == null) throw new Refusal("1404", "该手机号未注册");
                checkCode(p.get("phone"), p.get("vCode"));
                int id = u.get("userId").getAsInt();
                passwords.put(id, req(p, "password"));
                tokens.values().removeIf(v -> v == id);
                return result("200", "密码已重置");
            }
            case "nearby-rest/login/getUserInfo": {
                JsonObject u = users.get(Integer.valueOf(req(p, "userId")));
                if (u == null) throw new Refusal("1404", "用户不存在");
                return ok(userJson(u, ""));
            }
            case "nearby-rest/login/queryUserInfo":
                return ok(userJson(users.get(user(p)), p.get("userToken")));
            case "nearby-rest/login/updateUserInfo": {
                JsonObject u = users.get(user(p));
                if (p.get("headImg") != null) u.addProperty("headImg", p.get("headImg"));
                u.addProperty("nickName", req(p, "nickName"));
                u.addProperty("sex", req(p, "sex"));
                return ok(userJson(u, p.get("userToken")));
            }
            // uploads
            case "nearby-rest/project/uploadFile": {
                if (!type.startsWith("multipart/")) throw new Refusal("1405", "请以 multipart 上传文件");
                List<String> urls = saveFiles(body, type, base);
                if (urls.isEmpty()) throw new Refusal("1405", "没有收到文件");
                return ok(gson.toJsonTree(String.join(",", urls)));
            }
            // posts
            case "nearby-rest/project/addProject":
                return savePost(BUSINESS, p, "contacts", "phone", "details", "latitude", "longitude", "proParentCategory");
            case "nearby-rest/resume/addResume":
                return savePost(RESUME, p, "name", "sex", "age", "phone", "occupation", "latitude", "longitude",
                        "proParentCategory", "proSubCategory");
            case "nearby-rest/friends/addFriends":
                return savePost(DATING, p, "nickName", "sex", "age", "phone", "latitude", "longitude");
            case "nearby-rest/project/queryProjectDetails":
                return detail(BUSINESS, p);
            case "nearby-rest/resume/queryResumeDetails":
                return detail(RESUME, p);
            case "nearby-rest/friends/queryFriendsDetails":
                return detail(DATING, p);
            case "nearby-rest/project/offProject":
                return offShelf(BUSINESS, p);
            case "nearby-rest/resume/offResume":
                return offShelf(RESUME, p);
            case "nearby-rest/friends/offFriends":
                return offShelf(DATING, p);
            case "nearby-rest/project/deleteProject": {
                if (posts.remove(Integer.valueOf(req(p, "id"))) == null) throw new Refusal("1404", "信息不存在");
                return result("200", "删除成功");
            }
            case "nearby-rest/project/queryProjectList": {
                int uid = user(p);
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject post : posts.values())
                    if (post.get("userId").getAsInt() == uid && post.get("kind").getAsInt() == BUSINESS) mine.add(0, post);
                return ok(page(mine, p));
            }
            case "nearby-rest/project/saveProjectLogs": {
                int uid = user(p);
                Integer id = Integer.valueOf(req(p, "id"));
                if (!posts.containsKey(id)) throw new Refusal("1404", "信息不存在");
                LinkedList<Integer> h = history.computeIfAbsent(uid, k -> new LinkedList<>());
                h.remove(id);
                h.addFirst(id);
                return result("200", "成功");
            }
            case "nearby-rest/project/queryProjectLogsList": {
                List<JsonObject> seen = new ArrayList<>();
                for (Integer id : history.getOrDefault(user(p), new LinkedList<>()))
                    if (posts.containsKey(id)) seen.add(posts.get(id));
                return ok(page(seen, p));
            }
            case "nearby-rest/category/queryCategoryList": {
                JsonElement tree = categories.get(req(p, "type"));
                if (tree == null) throw new Refusal("1404", "没有该类型的分类");
                return ok(tree);
            }
            case "nearby-rest/category/queryDataByCategoryList":
                return nearby(p);
            // system messages
            case "nearby-rest/system/querySystemMsgList": {
                int uid = user(p);
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject m : messages) if (m.get("userId").getAsInt() == uid) mine.add(0, m);
                JsonArray out = new JsonArray();
                for (JsonObject m : slice(mine, p)) out.add(m);
                return ok(out);
            }
            case "nearby-rest/system/queryUnReadMsgCount": {
                int uid = user(p), n = 0;
                for (JsonObject m : messages) if (m.get("userId").getAsInt() == uid && m.get("isRead").getAsInt() == 0) n++;
                JsonObject d = new JsonObject();
                d.addProperty("unReadMsgCount", n);
                return ok(d);
            }
            case "nearby-rest/system/addSystemRecord": {
                JsonObject m = message(req(p, "systemMsgId"));
                if (m.get("userId").getAsInt() != user(p)) throw new Refusal("1404", "消息不存在");
                m.addProperty("isRead", 1);
                return result("200", "成功");
            }
            case "nearby-rest/system/deleteSystemMsg":
                messages.remove(message(req(p, "id")));
                return result("200", "删除成功");
            // version
            case "nearby-rest/project/queryVersion": {
                JsonObject v = readJson(new File(dataDir, "version.json"));
                String url = v.get("url").getAsString();
                if (!url.matches("^(http|https|ftp)://.*$")) v.addProperty("url", base + url.replaceFirst("^/+", ""));
                return ok(v);
            }
            // VIP (billing stand-in: nothing ever gets paid here)
            case "nearby-rest/app/addOrder": {
                JsonObject o = new JsonObject();
                o.addProperty("orderNum", "VIP" + System.currentTimeMillis() + (nextId++));
                o.addProperty("userId", user(p));
                o.addProperty("type", req(p, "type"));
                orders.put(o.get("orderNum").getAsString(), o);
                JsonObject d = new JsonObject();
                d.add("orderNum", o.get("orderNum"));
                return ok(d);
            }
            case "nearby-rest/weiChart/getPrepayId": {
                JsonObject o = order(req(p, "orderNo"));
                if (o.get("userId").getAsInt() != user(p)) throw new Refusal("1404", "订单不存在");
                if (!o.has("prepayId")) o.addProperty("prepayId", "wx" + UUID.randomUUID().toString().replace("-", ""));
                JsonObject d = new JsonObject();
                d.add("prepayId", o.get("prepayId"));
                return ok(d);
            }
            case "nearby-rest/aliPay/pay": {
                JsonObject o = order(req(p, "orderNum"));
                return ok(gson.toJsonTree("app_id=stub&method=alipay.trade.app.pay&charset=utf-8&biz_content="
                        + "{\"out_trade_no\":\"" + o.get("orderNum").getAsString() + "\",\"subject\":\"VIP "
                        + o.get("type").getAsString() + "\"}&sign=unsigned"));
            }
            case "pay/orderquery": {
                // Only out_trade_no is read from the XML body, and appid, mch_id, nonce_str and
                // sign go unchecked, whereas WeChat Pay rejects a request whose signature does not
                // verify.
                Matcher m = Pattern.compile("<out_trade_no>(?:<!\\[CDATA\\[)?([^<\\]]*)").matcher(new String(body, StandardCharsets.UTF_8));
                String no = m.find() ? m.group(1) : "";
                // A known order always answers trade_state NOTPAY, and the reply carries no sign,
                // appid or mch_id; WeChat Pay signs its reply and reports the order's real state,
                // such as SUCCESS once paid. For an unknown order this stub puts ORDERNOTEXIST in
                // return_msg, while WeChat Pay gives it as err_code.
                return orders.containsKey(no)
                        ? "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><out_trade_no>" + no
                        + "</out_trade_no><trade_state>NOTPAY</trade_state><return_msg>OK</return_msg></xml>"
                        : "<xml><return_code>SUCCESS</return_code><result_code>FAIL</result_code>"
                        + "<return_msg>ORDERNOTEXIST</return_msg></xml>";
            }
            // IM user API
            case "user/getToken.json":
            // refresh.json is answered exactly like getToken.json, with a token, and any name or
            // portraitUri sent is ignored; the IM service's refresh call updates the user's name
            // and portrait and answers only with a code.
            case "user/refresh.json": {
                JsonObject o = new JsonObject();
                String nonce = ex.getRequestHeaders().getFirst("Nonce"), time = ex.getRequestHeaders().getFirst("Timestamp");
                if (!imAppKey.equals(ex.getRequestHeaders().getFirst("App-Key")) || nonce == null || time == null
                        || !sha1(imAppSecret + nonce + time).equalsIgnoreCase(String.valueOf(ex.getRequestHeaders().getFirst("Signature")))) {
                    o.addProperty("code", 1004);
                    o.addProperty("errorMessage", "App-Key 或签名错误");
                    return o;
                }
                String userId = p.get("userId");
                if (userId == null || userId.isEmpty()) {
                    o.addProperty("code", 1002);
                    o.addProperty("errorMessage", "userId 为空");
                    return o;
                }
                String token = imTokens.computeIfAbsent(userId, k -> UUID.randomUUID().toString().replace("-", "") + "@im");
                o.addProperty("code", 200);
                o.addProperty("userId", userId);
                o.addProperty("token", token);
                return o;
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject issueCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[StubServer] verification code for " + phone + ": " + code);
        return result("200", "验证码已发送");
    }

    private void checkCode(String phone, String code) {
        if (code == null || code.isEmpty()) throw new Refusal("1403", "请输入验证码");
        if (!codes.containsKey(phone)) throw new Refusal("1403", "请先获取验证码");
        if (!codes.get(phone).equals(code)) throw new Refusal("1403", "验证码错误");
        codes.remove(phone);
    }

    private String newToken(int userId) {
        tokens.values().removeIf(v -> v == userId);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    private static boolean isVip(JsonObject u) {
        return u.get("vipEndDate").getAsLong() > System.currentTimeMillis();
    }

    private static JsonObject userJson(JsonObject u, String token) {
        JsonObject o = u.deepCopy();
        o.addProperty("status", isVip(u) ? "1" : "0");
        o.addProperty("userToken", token);
        return o;
    }

    // ---------------------------------------------------------------- posts

    private JsonObject savePost(int kind, Map<String, String> p, String... required) {
        int uid = user(p);
        for (String r : required) req(p, r);
        Double.parseDouble(p.get("latitude"));
        Double.parseDouble(p.get("longitude"));
        String id = p.get("id");
        JsonObject post;
        if (id == null || id.isEmpty()) {
            post = new JsonObject();
            post.addProperty("id", nextId++);
            post.addProperty("kind", kind);
            post.addProperty("userId", uid);
            post.addProperty("addTime", now());
            posts.put(post.get("id").getAsInt(), post);
        } else {
            post = posts.get(Integer.valueOf(id));
            if (post == null || post.get("kind").getAsInt() != kind || post.get("userId").getAsInt() != uid)
                throw new Refusal("1404", "信息不存在");
        }
        for (String f : POST_FIELDS) if (p.containsKey(f)) post.addProperty(f, p.get(f));
        if (!p.containsKey("proSubCategory") && kind == BUSINESS) post.remove("proSubCategory");
        if (!p.containsKey("imgUrl")) post.remove("imgUrl");
        post.addProperty("status", "1");
        JsonObject m = new JsonObject();
        m.addProperty("id", nextId++);
        m.addProperty("userId", uid);
        m.addProperty("title", (id == null || id.isEmpty() ? "发布成功：" : "修改成功：") + KIND_NAMES[kind]);
        m.addProperty("content", "<p>您的" + KIND_NAMES[kind] + "（编号 " + post.get("id").getAsInt()
                + "）已审核通过并发布，附近的用户现在可以看到它。</p>");
        m.addProperty("isRead", 0);
        m.addProperty("addTime", now());
        messages.add(m);
        return result("200", id == null || id.isEmpty() ? "发布成功" : "修改成功");
    }

    private JsonObject detail(int kind, Map<String, String> p) {
        int uid = user(p);
        JsonArray data = new JsonArray();
        String id = p.get("id");
        if (id != null && !id.isEmpty()) {
            JsonObject post = posts.get(Integer.valueOf(id));
            if (post == null || post.get("kind").getAsInt() != kind) throw new Refusal("1404", "信息不存在");
            data.add(bean(post, false));
        } else {
            JsonObject last = null;
            for (JsonObject post : posts.values())
                if (post.get("userId").getAsInt() == uid && post.get("kind").getAsInt() == kind) last = post;
            if (last != null) data.add(bean(last, false));
        }
        return ok(data);
    }

    private JsonObject offShelf(int kind, Map<String, String> p) {
        JsonObject post = posts.get(Integer.valueOf(req(p, "id")));
        if (post == null || post.get("kind").getAsInt() != kind || post.get("userId").getAsInt() != user(p))
            throw new Refusal("1404", "信息不存在");
        post.addProperty("status", "2");
        return result("200", "已下架");
    }

    private JsonObject nearby(Map<String, String> p) {
        double lat = Double.parseDouble(req(p, "latitude")), lng = Double.parseDouble(req(p, "longitude"));
        String category = p.get("categoryId");
        List<JsonObject> found = new ArrayList<>();
        List<Double> dist = new ArrayList<>();
        for (JsonObject post : posts.values()) {
            if (!"1".equals(post.get("status").getAsString())) continue;
            String[] cat = mapCategory(post);
            if (category != null && !category.isEmpty() && !category.equals(cat[0]) && !category.equals(cat[1])) continue;
            double d = km(lat, lng, post.get("latitude").getAsDouble(), post.get("longitude").getAsDouble());
            if (d > radiusKm) continue;
            int i = 0;
            while (i < dist.size() && dist.get(i) <= d) i++;
            dist.add(i, d);
            found.add(i, post);
        }
        JsonArray out = new JsonArray();
        for (JsonObject post : found) out.add(bean(post, true));
        return ok(out);
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The post's place in the map tree (type 3): {parent id, child id}. */
    private String[] mapCategory(JsonObject post) {
        int kind = post.get("kind").getAsInt();
        if (kind == BUSINESS) return new String[]{str(post, "proParentCategory"), str(post, "proSubCategory")};
        JsonObject nodes = categories.getAsJsonObject("mapNodes");
        if (kind == RESUME) return new String[]{nodes.get("resume").getAsString(), str(post, "proParentCategory")};
        String dating = nodes.get("dating").getAsString(), child = null;
        for (JsonElement e : categories.getAsJsonArray("3")) {
            JsonObject node = e.getAsJsonObject();
            int sex = "0".equals(str(post, "sex")) ? 0 : 1;
            if (node.get("id").getAsString().equals(dating) && node.getAsJsonArray("children").size() > sex)
                child = node.getAsJsonArray("children").get(sex).getAsJsonObject().get("id").getAsString();
        }
        return new String[]{dating, child};
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    /** The post as the app's CallaZaDataBean; mapView gives the map tree's categories (lists), else the stored ones. */
    private JsonObject bean(JsonObject post, boolean mapView) {
        JsonObject b = new JsonObject();
        b.add("id", post.get("id"));
        for (String f : BEAN_FIELDS) if (post.has(f)) b.add(f, post.get(f));
        if (!b.has("sex")) b.addProperty("sex", "");
        String[] cat = mapView || post.get("kind").getAsInt() == DATING ? mapCategory(post)
                : new String[]{str(post, "proParentCategory"), str(post, "proSubCategory")};
        b.addProperty("proParentCategory", cat[0]);
        b.addProperty("proSubCategory", cat[1]);
        JsonObject u = users.get(post.get("userId").getAsInt());
        JsonObject a = new JsonObject();
        a.add("userId", u.get("userId"));
        a.add("headImg", u.get("headImg"));
        a.add("nickName", u.get("nickName"));
        a.add("city", u.get("city"));
        a.add("area", u.get("area"));
        a.addProperty("isVip", isVip(u) ? "1" : "0");
        b.add("author", a);
        b.addProperty("isVip", isVip(u) ? "1" : "0");
        return b;
    }

    private List<JsonObject> slice(List<JsonObject> all, Map<String, String> p) {
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        int limit = Math.max(1, Integer.parseInt(p.getOrDefault("limit", "20")));
        int from = Math.min(all.size(), (page - 1) * limit);
        return all.subList(from, Math.min(all.size(), from + limit));
    }

    private JsonArray page(List<JsonObject> all, Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonObject post : slice(all, p)) out.add(bean(post, true));
        return out;
    }

    // ---------------------------------------------------------------- messages, orders, uploads

    private JsonObject message(String id) {
        for (JsonObject m : messages) if (m.get("id").getAsString().equals(id)) return m;
        throw new Refusal("1404", "消息不存在");
    }

    private JsonObject order(String orderNum) {
        JsonObject o = orders.get(orderNum);
        if (o == null) throw new Refusal("1404", "订单不存在");
        return o;
    }

    /** Stores every multipart part named "files"; returns the URLs they are served at. */
    private List<String> saveFiles(byte[] body, String type, String base) throws IOException {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        List<String> urls = new ArrayList<>();
        if (!bm.find()) return urls;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        for (int pos = indexOf(b, delim, 0); pos >= 0; ) {
            int start = pos + delim.length;
            if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-')) break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(b, delim, headEnd + 4);
            if (next < 0) break;
            String headers = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (name.find() && "files".equals(name.group(1))) {
                String ext = file.find() && file.group(1).matches(".*\\.[A-Za-z0-9]{1,5}$")
                        ? file.group(1).substring(file.group(1).lastIndexOf('.')) : ".jpg";
                String stored = "f" + (nextId++) + "_" + UUID.randomUUID().toString().substring(0, 8) + ext;
                try (OutputStream os = Files.newOutputStream(new File(uploadDir, stored).toPath())) {
                    os.write(b, headEnd + 4, next - headEnd - 4);
                }
                urls.add(base + "nearby-rest/upload/" + stored);
            }
            pos = next;
        }
        return urls;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String sha1(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
