/*
 * Each request goes through handle, which merges the JSON body with the decoded query parameters,
 * drops a leading /v1 from the path and calls answer while holding the instance lock, so HTTP
 * calls and the public helper methods cannot interleave. answer serves the SMS-code, register,
 * login and password routes without a token; every other route needs a token from login, and any
 * bike_id must name a bike bound to that user. Users, bikes, fences, rides, alarms and order
 * numbers all draw on the one nextId counter.
 */
package com.pelletia.jusgo.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stands in for the app's backend (shared/api.md), in memory, on com.sun.net.httpserver and fastjson:
 * users, SMS codes, bikes, fences, rides, alarms, prices and orders. Every reply is JSON with an int
 * "status" (200 = OK) and a "message". The SMS gateway prints "SMS <phone>: <code>" and keeps the code
 * (smsCode). What trackers report by themselves comes in through setPosition, addRide and addAlarm.
 * Payments are created and never paid.
 */
public class StubServer {
    // time_to of a ride not yet stopped
    static final String NO_TIME = "0001-01-01 08:00:00";

    // 报警类型 -> 名称
    public final Map<Integer, String> alarmTypes = new LinkedHashMap<>();
    // 保护服务价格（月数、金额、优惠）
    public final JSONArray prices = new JSONArray();
    public final List<JSONObject> orders = new ArrayList<>();
    public final List<String> feedbacks = new ArrayList<>();
    public String wxAppId = "wxjusgo";
    public String wxPartnerId = "1000000001";

    private final Map<String, JSONObject> users = new HashMap<>();   // phone -> user
    private final Map<String, JSONObject> tokens = new HashMap<>();  // token -> user
    private final Map<String, String[]> codes = new HashMap<>();     // phone -> {code, nonce}
    private final Map<Integer, JSONObject> bikes = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> fences = new HashMap<>(); // bike id -> fence
    private final List<JSONObject> rides = new ArrayList<>();
    private final List<JSONObject> alarms = new ArrayList<>();
    private final Map<String, String> notify = new HashMap<>();      // "bike:type" -> methods
    private final Random random = new Random();
    private int nextId = 1;
    private HttpServer server;

    public StubServer() {
        alarmTypes.put(1, "震动报警");
        alarmTypes.put(2, "断电报警");
        alarmTypes.put(3, "越界报警");
        prices.add(price(3, 30, 0));
        prices.add(price(12, 100, 20));
        prices.add(price(6, 55, 5));
    }

    /** Starts on the loopback address (port 0 = any free port) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- for whoever runs the stand-in (tests, the start runner) ----

    /** The last SMS code sent to the phone, or null. */
    public synchronized String smsCode(String phone) {
        String[] c = codes.get(phone);
        return c == null ? null : c[0];
    }

    /** Registers a user with a plain password (kept as its SHA1 hex, as the app sends it). */
    public synchronized JSONObject addUser(String phone, String password) {
        JSONObject u = new JSONObject().fluentPut("id", nextId++).fluentPut("phone", phone)
                .fluentPut("password", hex("SHA-1", password)).fluentPut("portrait", "")
                .fluentPut("name", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
        users.put(phone, u);
        return u;
    }

    /** A new session of the user, as POST /login gives; returns its token. */
    public synchronized String login(String phone) {
        String token = randomHex(32);
        tokens.put(token, users.get(phone));
        return token;
    }

    /** Binds the bike with this ecu_uuid to the user, as POST /bike does; returns the live bike. */
    public synchronized JSONObject addBike(String phone, String ecuUuid, String name) {
        return bind(users.get(phone), ecuUuid, name);
    }

    /** The live bike (token, secret, voltage, ...); changes to it show in the next reply. */
    public synchronized JSONObject bike(int id) {
        return bikes.get(id);
    }

    /** A tracker report: the bike's position (WGS-84) and address text. */
    public synchronized void setPosition(int bikeId, double lat, double lng, String position) {
        bikes.get(bikeId).fluentPut("lat", lat).fluentPut("lng", lng).fluentPut("position", position);
    }

    /** A tracker report: a finished ride with track points {lat, lng, speed}; returns its id. */
    public synchronized int addRide(int bikeId, long from, long to, double[]... points) {
        JSONObject r = newRide(bikeId, time(from), time(to));
        for (double[] p : points) {
            addPoint(r, p[0], p[1], (int) p[2]);
        }
        return r.getIntValue("id");
    }

    /** A tracker report: an alarm of the given type (see alarmTypes); returns its id. */
    public synchronized int addAlarm(int bikeId, int alarmType, double lat, double lng, String position) {
        JSONObject b = bikes.get(bikeId);
        b.put("alarm_count", b.getIntValue("alarm_count") + 1);
        JSONObject a = new JSONObject().fluentPut("id", nextId++).fluentPut("bike_id", bikeId)
                .fluentPut("alarm_type", alarmType).fluentPut("name", alarmTypes.get(alarmType))
                .fluentPut("created", time(System.currentTimeMillis())).fluentPut("alarm_position", position)
                .fluentPut("lat", lat).fluentPut("lng", lng);
        alarms.add(a);
        return a.getIntValue("id");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            String body = read(ex.getRequestBody());
            JSONObject in = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    String[] p = kv.split("=", 2);
                    in.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
                }
            }
            String path = ex.getRequestURI().getPath().replaceFirst("^/v1", "");
            synchronized (this) {
                reply = answer(ex.getRequestMethod() + " " + path, in, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception e) {
            reply = fail(500, e.toString());
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    protected JSONObject answer(String req, JSONObject in, String auth) throws Exception {
        // The app's header "Authorization:Bear" arrives as Authorization = "Bear: <token>"
        JSONObject user = auth == null ? null : tokens.get(auth.replaceFirst("^Bear:", "").trim());
        String phone = in.getString("phone");
        switch (req) {
            case "POST /sms_code":
                String code = String.format("%06d", random.nextInt(1000000));
                String nonce = randomHex(16);
                codes.put(phone, new String[]{code, nonce});
                System.out.println("SMS " + phone + ": " + code);
                return ok().fluentPut("noncestr", nonce);
            case "POST /register":
                if (!codeOk(in)) {
                    return fail(400, "验证码错误");
                }
                if (users.containsKey(phone)) {
                    return fail(400, "手机号已注册");
                }
                addUser(phone, "").put("password", in.getString("password"));
                return ok();
            case "POST /login":
                JSONObject u = users.get(phone);
                if (u == null || !u.getString("password").equalsIgnoreCase(in.getString("password"))) {
                    return fail(400, "手机号或密码错误");
                }
                return ok().fluentPut("user", userInfo(u).fluentPut("token", login(phone)));
            case "PUT /password":
                if (!codeOk(in)) {
                    return fail(400, "验证码错误");
                }
                if (!users.containsKey(phone)) {
                    return fail(400, "用户不存在");
                }
                users.get(phone).put("password", in.getString("password"));
                return ok();
        }
        if (user == null) {
            return fail(401, "需要先登录");
        }
        int uid = user.getIntValue("id");
        int bikeId = in.getIntValue("bike_id");
        JSONObject bike = bikes.get(bikeId);
        if (in.containsKey("bike_id") && (bike == null || bike.getIntValue("user_id") != uid)) {
            return fail(404, "车辆不存在");
        }
        switch (req) {
            case "PUT /push_token":
                user.put("push_token", in.getString("push_token"));
                return ok();
            case "POST /phone":
                if (!codeOk(in)) {
                    return fail(400, "验证码错误");
                }
                if (users.containsKey(phone)) {
                    return fail(400, "手机号已注册");
                }
                users.remove(user.getString("phone"));
                users.put(phone, user.fluentPut("phone", phone));
                return ok();
            case "POST /feedback":
                feedbacks.add(in.getString("content"));
                return ok();
            case "GET /user":
                return ok().fluentPut("user", userInfo(user));
            case "GET /bikes":
                JSONArray list = new JSONArray();
                for (JSONObject b : bikes.values()) {
                    if (b.getIntValue("user_id") == uid) {
                        list.add(b);
                    }
                }
                return ok().fluentPut("bikes", list);
            case "GET /bike":
                return ok().fluentPut("bike", bike);
            case "POST /bike":
                for (JSONObject b : bikes.values()) {
                    if (b.getString("ecu_uuid").equals(in.getString("ecu_uuid")) && b.getIntValue("user_id") != 0) {
                        return fail(400, "车辆已被绑定");
                    }
                }
                return ok().fluentPut("bike", bind(user, in.getString("ecu_uuid"), in.getString("name")));
            case "PUT /bike":
                bike.put("name", in.getString("name"));
                return ok();
            case "DELETE /bike":
                bike.fluentPut("user_id", 0).fluentPut("ride_id", 0);
                return ok();
            case "POST /bike/rpc":
                String action = in.getString("action");
                int mode = bike.getIntValue("control_mode");
                if (mode != 0 && (action.equals("unlock") || action.equals("lock"))) {
                    JSONArray custom = new JSONArray();
                    custom.add(new JSONObject().fluentPut("mode", mode));
                    return fail(400018, "钥匙模式下不能远程开关锁").fluentPut("custom", custom);
                }
                switch (action) {
                    case "unlock":
                    case "lock":
                        bike.put("is_lock", action.equals("lock"));
                        return ok();
                    case "mode_key":
                    case "mode_auto":
                        bike.put("control_mode", action.equals("mode_key") ? 1 : 0);
                        return ok();
                    case "beep":
                        return ok();
                }
                return fail(400, "未知指令");
            case "PUT /bike/sync":
                if (in.containsKey("is_lock")) {
                    bike.put("is_lock", in.getBooleanValue("is_lock"));
                }
                if (in.containsKey("control_mode")) {
                    bike.put("control_mode", in.getIntValue("control_mode"));
                }
                JSONObject current = find(rides, bike.getIntValue("ride_id"));
                if (in.containsKey("ride_info_list") && current != null) {
                    for (Object o : in.getJSONArray("ride_info_list")) {
                        JSONObject p = (JSONObject) o;
                        addPoint(current, p.getDoubleValue("cur_lat"), p.getDoubleValue("cur_lng"), p.getIntValue("speed"));
                    }
                }
                return ok();
            case "POST /start_ride":
                if (bike.getIntValue("ride_id") == 0) {
                    bike.put("ride_id", newRide(bikeId, time(System.currentTimeMillis()), NO_TIME).get("id"));
                }
                return ok();
            case "POST /stop_ride":
                JSONObject ride = find(rides, bike.getIntValue("ride_id"));
                if (ride != null) {
                    ride.put("time_to", time(System.currentTimeMillis()));
                }
                bike.put("ride_id", 0);
                return ok();
            case "GET /price":
                return ok().fluentPut("prices", prices);
            case "PUT /recharge":
                return recharge(in, uid);
            case "GET /fence":
                JSONObject fence = fences.get(bikeId);
                return ok().fluentPut("amount", fence == null ? 0 : 1).fluentPut("fence", fence);
            case "POST /fence":
            case "PUT /fence":
                return ok().fluentPut("fence", putFence(bikeId, in));
            case "DELETE /fence":
                for (Iterator<JSONObject> it = fences.values().iterator(); it.hasNext(); ) {
                    JSONObject f = it.next();
                    if (f.getIntValue("id") == in.getIntValue("fence_id") && owns(uid, f)) {
                        it.remove();
                        return ok();
                    }
                }
                return fail(404, "围栏不存在");
            case "GET /rides":
                return page(rides, bikeId, in, "rides");
            case "DELETE /rides":
                JSONArray ids = in.getJSONArray("ride_ids");
                for (Iterator<JSONObject> it = rides.iterator(); it.hasNext(); ) {
                    JSONObject r = it.next();
                    if (ids.contains(r.getIntValue("id")) && owns(uid, r)) {
                        it.remove();
                    }
                }
                return ok();
            case "GET /alarm":
                return page(alarms, bikeId, in, "alarms");
            case "GET /notify_method":
                JSONArray notifications = new JSONArray();
                for (Map.Entry<Integer, String> t : alarmTypes.entrySet()) {
                    String methods = notify.get(bikeId + ":" + t.getKey());
                    notifications.add(new JSONObject().fluentPut("alarm_type", t.getKey()).fluentPut("name", t.getValue())
                            .fluentPut("methods", methods == null ? "off" : methods));
                }
                return ok().fluentPut("notifications", notifications);
            case "PUT /notify_method":
                notify.put(bikeId + ":" + in.getIntValue("alarm_type"), in.getString("methods"));
                return ok();
        }
        return fail(404, "接口不存在");
    }

    // ---- data ----

    private JSONObject bind(JSONObject user, String ecuUuid, String name) {
        JSONObject bike = null;
        for (JSONObject b : bikes.values()) {
            if (b.getString("ecu_uuid").equals(ecuUuid)) {
                bike = b;
            }
        }
        if (bike == null) {
            // a new ECU: BLE MAC as 12 hex digits, AES key as 32 hex digits
            int id = nextId++;
            bike = new JSONObject().fluentPut("id", id).fluentPut("ecu_id", id).fluentPut("ecu_uuid", ecuUuid)
                    .fluentPut("token", randomHex(12)).fluentPut("secret", randomHex(32))
                    .fluentPut("lat", 0).fluentPut("lng", 0).fluentPut("position", "").fluentPut("voltage", 0)
                    .fluentPut("speed", 0).fluentPut("mileage", 0).fluentPut("total_mileage", 0)
                    .fluentPut("is_lock", true).fluentPut("control_mode", 0).fluentPut("ride_id", 0)
                    .fluentPut("device_type", 1).fluentPut("alarm_count", 0).fluentPut("guard_duration", 0)
                    .fluentPut("remain_guard_duration", 0);
            bikes.put(id, bike);
        }
        return bike.fluentPut("user_id", user.getIntValue("id")).fluentPut("name", name)
                .fluentPut("created", time(System.currentTimeMillis()));
    }

    private JSONObject putFence(int bikeId, JSONObject in) {
        JSONObject f = fences.get(bikeId);
        if (f == null) {
            f = new JSONObject().fluentPut("id", nextId++).fluentPut("bike_id", bikeId);
            fences.put(bikeId, f);
        }
        int type = in.getIntValue("fence_type");
        double lat = in.getDoubleValue("lat");
        double lng = in.getDoubleValue("lng");
        JSONArray extra = new JSONArray();
        if (type == 2) {
            // polygon: its points, centred on their mean
            extra = JSON.parseArray(in.getString("lnglats"));
            lat = 0;
            lng = 0;
            for (Object o : extra) {
                lat += ((JSONObject) o).getDoubleValue("lat") / extra.size();
                lng += ((JSONObject) o).getDoubleValue("lng") / extra.size();
            }
        }
        return f.fluentPut("fence_type", type).fluentPut("lat", lat).fluentPut("lng", lng)
                .fluentPut("radius", in.getFloatValue("radius")).fluentPut("extra", extra);
    }

    private JSONObject recharge(JSONObject in, int uid) throws Exception {
        String channel = in.getString("channel");
        String orderNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + nextId++;
        orders.add(new JSONObject().fluentPut("order_no", orderNo).fluentPut("user_id", uid)
                .fluentPut("bike_id", in.getIntValue("bike_id")).fluentPut("channel", channel)
                .fluentPut("duration", in.getIntValue("duration")).fluentPut("amount", in.getIntValue("amount"))
                .fluentPut("paid", false));
        if ("alipay".equals(channel)) {
            return ok().fluentPut("payment", "out_trade_no=" + orderNo + "&total_amount=" + in.getIntValue("amount")
                    + "&subject=保护服务" + in.getIntValue("duration") + "个月");
        }
        if (!"wechat".equals(channel)) {
            return fail(400, "不支持的支付方式");
        }
        JSONObject pay = new JSONObject(new LinkedHashMap<String, Object>()).fluentPut("appid", wxAppId)
                .fluentPut("partnerid", wxPartnerId).fluentPut("prepayid", "wx" + orderNo)
                .fluentPut("noncestr", randomHex(16)).fluentPut("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .fluentPut("package", "Sign=WXPay");
        return ok().fluentPut("payment", pay.fluentPut("sign", hex("MD5", pay.toJSONString()).toUpperCase()));
    }

    private JSONObject newRide(int bikeId, String from, String to) {
        JSONObject r = new JSONObject().fluentPut("id", nextId++).fluentPut("bike_id", bikeId).fluentPut("time_from", from)
                .fluentPut("time_to", to).fluentPut("mileage", 0f).fluentPut("extra", new JSONArray());
        rides.add(r);
        return r;
    }

    // adds a track point and the distance from the previous one (metres)
    private static void addPoint(JSONObject ride, double lat, double lng, int speed) {
        JSONArray extra = ride.getJSONArray("extra");
        if (!extra.isEmpty()) {
            JSONObject last = extra.getJSONObject(extra.size() - 1);
            double la1 = Math.toRadians(last.getDoubleValue("Lat"));
            double la2 = Math.toRadians(lat);
            double dLng = Math.toRadians(lng - last.getDoubleValue("Lng"));
            double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLng / 2), 2);
            ride.put("mileage", ride.getFloatValue("mileage") + (float) (12742000 * Math.asin(Math.sqrt(a))));
        }
        extra.add(new JSONObject().fluentPut("Lat", lat).fluentPut("Lng", lng).fluentPut("Speed", speed));
    }

    // one page (1-based) of the bike's items, newest first
    private static JSONObject page(List<JSONObject> all, int bikeId, JSONObject in, String key) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject x : all) {
            if (x.getIntValue("bike_id") == bikeId) {
                mine.add(0, x);
            }
        }
        int per = in.getIntValue("per_page");
        int from = (in.getIntValue("page") - 1) * per;
        List<JSONObject> part = from < 0 || from >= mine.size() ? new ArrayList<JSONObject>()
                : mine.subList(from, Math.min(mine.size(), from + per));
        return ok().fluentPut("amount", part.size()).fluentPut(key, part);
    }

    private boolean owns(int uid, JSONObject item) {
        JSONObject b = bikes.get(item.getIntValue("bike_id"));
        return b != null && b.getIntValue("user_id") == uid;
    }

    private boolean codeOk(JSONObject in) {
        String[] c = codes.get(in.getString("phone"));
        if (c == null || !c[0].equals(in.getString("code")) || !c[1].equals(in.getString("nonce_str"))) {
            return false;
        }
        codes.remove(in.getString("phone"));
        return true;
    }

    private static JSONObject find(List<JSONObject> list, int id) {
        for (JSONObject x : list) {
            if (x.getIntValue("id") == id) {
                return x;
            }
        }
        return null;
    }

    private static JSONObject userInfo(JSONObject u) {
        return new JSONObject().fluentPut("id", u.get("id")).fluentPut("name", u.get("name"))
                .fluentPut("phone", u.get("phone")).fluentPut("portrait", u.get("portrait"));
    }

    private static JSONObject price(int months, int amount, int discount) {
        return new JSONObject().fluentPut("Months", months).fluentPut("Amount", amount).fluentPut("Discount", discount);
    }

    private static JSONObject ok() {
        return fail(200, "成功");
    }

    private static JSONObject fail(int status, String message) {
        return new JSONObject().fluentPut("status", status).fluentPut("message", message);
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private String randomHex(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append("0123456789ABCDEF".charAt(random.nextInt(16)));
        }
        return sb.toString();
    }

    private static String hex(String algorithm, String s) {
        try {
            byte[] d = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
