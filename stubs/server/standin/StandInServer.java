/*
 * Stand-in for the outside servers the service calls, so that a run or a test works on one machine:
 *   - iaas, the platform's user, order, authorization and pay-QR service (POST JSON to /iaas/...,
 *     answering {success, code, message, data});
 *   - WeChat OAuth, access_token by code (GET /sns/oauth2/access_token);
 *   - Aliyun SMS, SendSms as aliyun-java-sdk-core sends it in RPC style (/ with Action=SendSms);
 *   - ChuangWei (Skyworth) pay: contract sync, order sync, auto deduct (POST JSON to /chuangwei/...);
 *   - DangBei auto pay (POST JSON to /dangbei/authPay);
 *   - Youku OTT auto pay over Taobao TOP (POST /top/router/rest, method youku.ott.pay.order.authpay).
 * State lives in memory. The pay platforms only accept requests: an iaas order becomes paid through
 * /iaas/order/update (the program's own pay callback) or when it is created with status "2".
 * Start: java -cp <test classpath> standin.StandInServer [port]   (port 18090 by default),
 * or StandInServer.start(18090) from a test.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public final class StandInServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** numeric ids, unique across restarts of the stand-in */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    private static final Object LOCK = new Object();

    /** "key:", "openid:", "unionid:" or "mobile:" + value -> user {uid, eid, channel, mobile} */
    private static final Map<String, JSONObject> USERS = new HashMap<>();

    private static final Map<String, JSONObject> ORDERS = new LinkedHashMap<>();

    /** uid|bizCode|pid|type -> authorization */
    private static final Map<String, JSONObject> AUTHS = new LinkedHashMap<>();

    private static final Map<String, String> SMS_CODES = new HashMap<>();

    private static final Map<String, JSONObject> LAST_REQUESTS = new HashMap<>();

    private static final String[] ORDER_FIELDS = {"bizCode", "uid", "pid", "gid", "price", "title", "type", "addDays",
        "insertAuth", "callbackUrl", "thirdPartOrderId", "passbackParams", "appVer", "channel"};

    private static HttpServer server;

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
    }

    /** Starts the stand-in once; when the port is taken, a stand-in is assumed to run there already. */
    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        try {
            HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            httpServer.createContext("/", StandInServer::handle);
            httpServer.setExecutor(Executors.newCachedThreadPool());
            httpServer.start();
            server = httpServer;
            System.out.println("stand-in listening on http://127.0.0.1:" + port);
        } catch (BindException e) {
            System.out.println("port " + port + " is taken, using the stand-in that runs there");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Params (query, form or JSON body) of the last request seen at the path, or null. */
    public static JSONObject lastRequest(String path) {
        synchronized (LOCK) {
            JSONObject params = LAST_REQUESTS.get(path);
            return params == null ? null : JSON.parseObject(params.toJSONString());
        }
    }

    /** The code the last SMS to that number carried, or null. */
    public static String smsCode(String mobileNo) {
        synchronized (LOCK) {
            return SMS_CODES.get(mobileNo);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Object answer;
        String text;
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject params = new JSONObject(true);
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String body = read(exchange.getRequestBody()).trim();
            if (body.startsWith("{")) {
                params.putAll(JSON.parseObject(body));
            } else {
                parseForm(body, params);
            }
            synchronized (LOCK) {
                LAST_REQUESTS.put(path, params);
                answer = route(path, params);
                text = JSON.toJSONString(answer == null ? fail(404, "not found") : answer);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = fail(500, "stand-in error: " + e);
            text = JSON.toJSONString(answer);
        }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Object route(String path, JSONObject p) {
        String key = id("key:", p.getString("userKey"));
        String unionId = id("unionid:", p.getString("unionId"));
        String openId = id("openid:", p.getString("openId"));
        String mobile = id("mobile:", p.getString("mobileNo"));
        switch (path) {
            case "/iaas/user/register/key":
                return register(p, key);
            case "/iaas/user/login/key":
                return login(key);
            case "/iaas/user/register/wx":
                return register(p, unionId, openId);
            case "/iaas/user/login/wx":
                return login(unionId, openId);
            case "/iaas/user/register/mobile":
                return register(p, mobile);
            case "/iaas/user/login/mobile":
                return login(mobile);
            case "/iaas/user/bind/mobile":
                return bindMobile(findUser(nonNull(unionId, openId)), mobile);
            case "/iaas/order/create":
                return createOrder(p);
            case "/iaas/order/update":
                return updateOrder(p);
            case "/iaas/order/find":
                JSONObject order = ORDERS.get(p.getString("orderId"));
                return order == null ? fail(404, "请求资源不存在") : ok(order.clone());
            case "/iaas/pay/qrCode":
                String tradeNo = p.getString("outTradeNo");
                return blank(tradeNo) || blank(p.getString("totalFee")) ? fail(400, "参数错误")
                        : ok(obj("wxQrCode", "wx/" + tradeNo + ".png").fluentPut("zfbQrCode", "zfb/" + tradeNo + ".png"));
            case "/iaas/order/count":
                return orderCount(p);
            case "/iaas/order/page":
                return orderPage(p);
            case "/iaas/auth/find":
                return findAuth(p);
            case "/iaas/auth/update":
                return updateAuth(p);
            case "/iaas/auth/vipCount":
                return vipCount(p);
            case "/sns/oauth2/access_token":
                return wxAccessToken(p);
            case "/":
                return "SendSms".equals(p.getString("Action")) ? sms(p) : null;
            case "/chuangwei/contract/sync":
                return platform(p, "S0000", "E0001", obj("skyContractNo", "SKY" + IDS.incrementAndGet()),
                        "appId", "contractNo", "userAccount", "sign");
            case "/chuangwei/order/sync":
                return platform(p, "S0000", "E0001", obj("skyOrderNo", "SKY" + IDS.incrementAndGet()),
                        "appId", "orderNo", "userAccount", "sign");
            case "/chuangwei/autoDeduct":
                return platform(p, "S0000", "E0001", obj("skyOrderNo", "SKY" + IDS.incrementAndGet()),
                        "appId", "contractNo", "orderNo", "userAccount", "sign");
            case "/dangbei/authPay":
                return platform(p, "SUCCESS", "PARAM_ERROR", obj("orderNo", p.getString("orderNo"))
                        .fluentPut("dbOrderNo", "DB" + IDS.incrementAndGet()).fluentPut("status", "WAIT_PAY"),
                        "appKey", "orderNo", "contractId", "sign");
            case "/top/router/rest":
                return top(p);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- iaas users

    private static Object register(JSONObject p, String... ids) {
        List<String> keys = nonNull(ids);
        if (keys.isEmpty()) {
            return fail(400, "参数错误");
        }
        for (String key : keys) {
            if (USERS.containsKey(key)) {
                return key.startsWith("mobile:") ? fail(430, "手机号已存在") : fail(531, "记录已存在");
            }
        }
        long n = IDS.incrementAndGet();
        JSONObject user = obj("uid", String.valueOf(n)).fluentPut("eid", "E" + n).fluentPut("channel", p.getString("channel"));
        for (String key : keys) {
            USERS.put(key, user);
            if (key.startsWith("mobile:")) {
                user.put("mobile", key.substring("mobile:".length()));
            }
        }
        return ok(userView(user));
    }

    private static Object login(String... ids) {
        List<String> keys = nonNull(ids);
        JSONObject user = findUser(keys);
        if (user == null) {
            return keys.isEmpty() ? fail(400, "参数错误") : fail(506, "没有找到相关用户");
        }
        keys.forEach(key -> USERS.putIfAbsent(key, user));
        return ok(userView(user));
    }

    private static Object bindMobile(JSONObject user, String mobileKey) {
        if (mobileKey == null) {
            return fail(400, "参数错误");
        }
        if (user == null) {
            return fail(506, "没有找到相关用户");
        }
        if (USERS.containsKey(mobileKey) && USERS.get(mobileKey) != user) {
            return fail(430, "手机号已存在");
        }
        USERS.put(mobileKey, user);
        user.put("mobile", mobileKey.substring("mobile:".length()));
        return ok(userView(user));
    }

    private static JSONObject findUser(List<String> keys) {
        return keys.stream().filter(USERS::containsKey).map(USERS::get).findFirst().orElse(null);
    }

    private static JSONObject userView(JSONObject user) {
        return obj("uid", user.getString("uid")).fluentPut("eid", user.getString("eid")).fluentPut("mobile", user.getString("mobile"));
    }

    // ---------------------------------------------------------------- iaas orders

    private static Object createOrder(JSONObject p) {
        if (blank(p.getString("uid")) || blank(p.getString("bizCode")) || blank(p.getString("pid"))) {
            return fail(400, "参数错误");
        }
        String id = String.valueOf(IDS.incrementAndGet());
        JSONObject order = obj("id", id);
        for (String key : ORDER_FIELDS) {
            if (p.get(key) != null) {
                order.put(key, p.getString(key));
            }
        }
        JSONArray authList = p.getJSONArray("authList");
        order.fluentPut("status", "0").fluentPut("createTime", now()).fluentPut("updateTime", now())
                .fluentPut("authList", authList == null ? new JSONArray() : authList);
        ORDERS.put(id, order);
        if ("2".equals(p.getString("status"))) {
            pay(order);
        }
        return ok(obj("id", id));
    }

    private static Object updateOrder(JSONObject p) {
        JSONObject order = ORDERS.get(p.getString("orderId"));
        if (order == null) {
            return fail(404, "请求资源不存在");
        }
        if (!"2".equals(order.getString("status"))) {
            if (!blank(p.getString("thirdPartOrderId"))) {
                order.put("thirdPartOrderId", p.getString("thirdPartOrderId"));
            }
            pay(order);
        }
        return ok(null);
    }

    /** Marks the order paid and applies its authList. */
    private static void pay(JSONObject order) {
        order.fluentPut("status", "2").fluentPut("payTime", now()).fluentPut("updateTime", now());
        if ("false".equalsIgnoreCase(order.getString("insertAuth"))) {
            return;
        }
        for (Object item : order.getJSONArray("authList")) {
            JSONObject auth = (JSONObject) JSON.toJSON(item);
            grant(auth.getString("uid"), auth.getString("bizCode"), auth.getString("pid"), auth.getString("type"),
                    auth.getString("title"), days(auth.getString("addDays")));
        }
    }

    /** Paid orders of a bizCode whose pay time is within [startTime, endTime], counted per pid. */
    private static Object orderCount(JSONObject p) {
        String start = p.getString("startTime");
        String end = p.getString("endTime");
        if (blank(start) || blank(end)) {
            return fail(400, "参数错误");
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject order : ORDERS.values()) {
            String payTime = order.getString("payTime");
            if ("2".equals(order.getString("status")) && payTime.compareTo(start) >= 0 && payTime.compareTo(end) <= 0
                    && matches(p, order, "bizCode")) {
                counts.merge(order.getString("pid"), 1, Integer::sum);
            }
        }
        JSONArray list = new JSONArray();
        counts.forEach((pid, count) -> list.add(obj("pid", pid).fluentPut("count", count)));
        return ok(list);
    }

    /** A member's orders, newest first; appVer filters only orders that carry one. */
    private static Object orderPage(JSONObject p) {
        String uid = p.getString("uid");
        String appVer = p.getString("appVer");
        if (blank(uid)) {
            return fail(400, "参数错误");
        }
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : ORDERS.values()) {
            String orderVer = order.getString("appVer");
            if (uid.equals(order.getString("uid")) && (blank(appVer) || blank(orderVer) || appVer.equals(orderVer))) {
                orders.add(order.clone().fluentRemove("authList"));
            }
        }
        Collections.reverse(orders);
        int pageNo = Math.max(1, p.getIntValue("pageNo"));
        int pageSize = p.getIntValue("pageSize") > 0 ? p.getIntValue("pageSize") : 20;
        int from = Math.min(orders.size(), (pageNo - 1) * pageSize);
        return ok(orders.subList(from, Math.min(orders.size(), from + pageSize)));
    }

    // ---------------------------------------------------------------- iaas authorizations

    /** Adds days to the member's authorization, from the later of now and its current end. */
    private static void grant(String uid, String bizCode, String pid, String type, String title, int days) {
        String now = now();
        JSONObject auth = AUTHS.computeIfAbsent(uid + "|" + bizCode + "|" + pid + "|" + type, key -> obj("uid", uid)
                .fluentPut("bizCode", bizCode).fluentPut("pid", pid).fluentPut("type", type)
                .fluentPut("startTime", now).fluentPut("endTime", now).fluentPut("createTime", now));
        if (auth.getString("endTime").compareTo(now) < 0) {
            auth.fluentPut("startTime", now).fluentPut("endTime", now);
        }
        auth.put("endTime", TIME.format(LocalDateTime.parse(auth.getString("endTime"), TIME).plusDays(days)));
        if (!blank(title)) {
            auth.put("title", title);
        }
        auth.put("updateTime", now);
    }

    /** Authorizations of a uid; bizCode, pid and type filter when given ("" means any). */
    private static Object findAuth(JSONObject p) {
        if (blank(p.getString("uid"))) {
            return fail(400, "参数错误");
        }
        JSONArray list = new JSONArray();
        for (JSONObject auth : AUTHS.values()) {
            if (matches(p, auth, "uid") && matches(p, auth, "bizCode") && matches(p, auth, "pid") && matches(p, auth, "type")) {
                list.add(auth.clone());
            }
        }
        return ok(list);
    }

    private static Object updateAuth(JSONObject p) {
        for (String key : new String[] {"uid", "bizCode", "pid", "type", "addDays"}) {
            if (blank(p.getString(key))) {
                return fail(400, "参数错误");
            }
        }
        grant(p.getString("uid"), p.getString("bizCode"), p.getString("pid"), p.getString("type"),
                p.getString("title"), days(p.getString("addDays")));
        return ok(1);
    }

    /** How many of the uids hold the authorization (bizCode, pid, type) not yet ended at the date. */
    private static Object vipCount(JSONObject p) {
        JSONArray uids = p.getJSONArray("uids");
        String date = p.getString("date");
        if (uids == null || blank(date)) {
            return fail(400, "参数错误");
        }
        int count = 0;
        for (Object uid : new LinkedHashSet<>(uids)) {
            JSONObject auth = AUTHS.get(uid + "|" + p.getString("bizCode") + "|" + p.getString("pid") + "|" + p.getString("type"));
            if (auth != null && auth.getString("endTime").compareTo(date) > 0) {
                count++;
            }
        }
        return ok(count);
    }

    // ---------------------------------------------------------------- WeChat, Aliyun SMS

    /** The same code always gives the same openid and unionid. */
    private static Object wxAccessToken(JSONObject p) {
        // Here appid and secret only need to be present and are never matched to any app; the real
        // WeChat endpoint also rejects an unknown appid or a wrong secret with its own errcode.
        if (blank(p.getString("appid")) || blank(p.getString("secret"))) {
            return obj("errcode", 41002).fluentPut("errmsg", "appid missing");
        }
        if (blank(p.getString("code"))) {
            return obj("errcode", 41008).fluentPut("errmsg", "missing code");
        }
        // Here a code may be exchanged any number of times and always yields the same openid and
        // unionid; WeChat accepts each code only once and only for a few minutes, and returns
        // unionid only when the app is bound to an Open Platform account.
        String hash = md5(p.getString("code"));
        return obj("access_token", "AT" + md5(hash + IDS.incrementAndGet())).fluentPut("expires_in", 7200)
                .fluentPut("refresh_token", "RT" + md5(hash + IDS.incrementAndGet()))
                .fluentPut("openid", "o" + hash.substring(0, 27)).fluentPut("scope", "snsapi_userinfo")
                .fluentPut("unionid", "u" + md5("union" + hash).substring(0, 27));
    }

    private static Object sms(JSONObject p) {
        // No request signature, AccessKeyId, timestamp or nonce is checked here; Aliyun verifies
        // the signature first and answers a bad one with SignatureDoesNotMatch.
        String phones = p.getString("PhoneNumbers");
        JSONObject templateParam = null;
        try {
            templateParam = JSON.parseObject(p.getString("TemplateParam"));
        } catch (RuntimeException e) {
            // answered below as illegal template params
        }
        JSONObject answer;
        // Only bare 11-digit numbers starting with 1 pass here; Aliyun also takes mainland numbers
        // prefixed with +86, 0086 or 86, and international numbers.
        if (blank(phones) || !phones.matches("1\\d{10}(,1\\d{10})*")) {
            answer = obj("Code", "isv.MOBILE_NUMBER_ILLEGAL").fluentPut("Message", "invalid mobile number");
        } else if (blank(p.getString("SignName")) || blank(p.getString("TemplateCode"))) {
            answer = obj("Code", "isv.INVALID_PARAMETERS").fluentPut("Message", "SignName and TemplateCode are required");
        } else if (templateParam == null || blank(templateParam.getString("code"))) {
            answer = obj("Code", "isv.TEMPLATE_PARAMS_ILLEGAL").fluentPut("Message", "TemplateParam must hold a code");
        } else {
            // Every valid request is accepted here, however often it repeats; Aliyun applies
            // per-number frequency limits and answers isv.BUSINESS_LIMIT_CONTROL once they are
            // exceeded.
            for (String phone : phones.split(",")) {
                SMS_CODES.put(phone, templateParam.getString("code"));
                System.out.println("[stand-in sms] " + phone + " code " + templateParam.getString("code"));
            }
            answer = obj("Code", "OK").fluentPut("Message", "OK").fluentPut("BizId", IDS.incrementAndGet() + "^0");
        }
        return answer.fluentPut("RequestId", UUID.randomUUID().toString().toUpperCase());
    }

    // ---------------------------------------------------------------- pay platforms (requests accepted, nothing paid)

    /** ChuangWei and DangBei: {"code", "msg", "data"}, or the error code when a required field is missing. */
    private static Object platform(JSONObject p, String okCode, String errorCode, JSONObject data, String... required) {
        for (String field : required) {
            if (blank(p.getString(field))) {
                return obj("code", errorCode).fluentPut("msg", "missing parameter " + field);
            }
        }
        return obj("code", okCode).fluentPut("msg", "success").fluentPut("data", data);
    }

    /** TOP router: answers in the JSON that DefaultTaobaoClient reads by default. */
    private static Object top(JSONObject p) {
        // Only the presence of app_key and sign is checked here; the TOP router also verifies sign
        // against the app secret and requires timestamp and v, answering error code 25 for a bad
        // signature.
        String root = "error_response";
        JSONObject inner;
        String missing = null;
        for (String field : new String[] {"app_key", "sign", "buyer", "original_order_no", "order_no", "product_id"}) {
            missing = missing == null && blank(p.getString(field)) ? field : missing;
        }
        if (!"youku.ott.pay.order.authpay".equals(p.getString("method"))) {
            inner = obj("code", 22).fluentPut("msg", "Invalid method");
        } else if (missing != null) {
            inner = obj("code", 41).fluentPut("msg", "Invalid arguments:" + missing).fluentPut("sub_code", "isv.missing-parameter:" + missing);
        } else {
            root = "youku_ott_pay_order_authpay_response";
            inner = obj("result", obj("success", true).fluentPut("order_no", p.getString("order_no"))
                    .fluentPut("cp_order_no", p.getString("original_order_no")).fluentPut("message", "deduction accepted, waiting for payment"));
        }
        inner.put("request_id", Long.toString(IDS.incrementAndGet(), 36));
        return obj(root, inner);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject obj(String key, Object value) {
        return new JSONObject(true).fluentPut(key, value);
    }

    private static JSONObject ok(Object data) {
        return obj("success", true).fluentPut("code", 200).fluentPut("message", null).fluentPut("data", data);
    }

    private static JSONObject fail(int code, String message) {
        return obj("success", false).fluentPut("code", code).fluentPut("message", message);
    }

    private static boolean matches(JSONObject query, JSONObject row, String key) {
        return blank(query.getString(key)) || query.getString(key).equals(row.getString(key));
    }

    private static String id(String prefix, String value) {
        return blank(value) ? null : prefix + value;
    }

    private static List<String> nonNull(String... values) {
        return Arrays.stream(values).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static int days(String value) {
        return blank(value) ? 0 : Integer.parseInt(value.trim());
    }

    private static String now() {
        return TIME.format(LocalDateTime.now());
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String text, JSONObject params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!key.isEmpty()) {
                    params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
