// Stand-in for the taxi back ends (legacy client.maps.example, new api.dispatch.example), the reverse geocoder (api.map.baidu.com qt=rgc) and the stats beacon: one in-memory server on port 80 of the address that the hosts file (stubs/hosts) gives their names.
package taxibackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders, taxis, codes and accounts live in memory; taxis, accounts and banners come from stubs/data/. Positions are
 * the clients' map units: spherical Web Mercator metres of BD09LL degrees.
 */
public final class TaxiBackend {
    private static final String DATA = "stubs/data/", AUDIO_URL = "http://api.dispatch.example/pairing/audio?order_id=";
    /** A driver answers on this poll of a waiting order; a taxi moves STEP map units per position poll. */
    private static final int REPLY_POLLS = 3, STEP = 300, METRES_A_MINUTE = 500, WINDOW = 2700, PAGE = 10;
    private static final int WAITING = 1, TAKEN = 2, GOT_ON = 4, NOT_GOT_ON = 5, CANCELLED = 8, EXPIRED = 9;
    private static final Taxi NOBODY = new Taxi();
    private static final Random random = new Random();

    private static JSONObject fleet, people, banners;
    private static byte[] banner;
    private static JSONArray places;
    private static final List<Taxi> taxis = new ArrayList<>();
    private static final Set<String> cities = new HashSet<>(), verified = new HashSet<>();
    private static final Map<String, Order> orders = new LinkedHashMap<>();
    private static final List<Order> ratings = new ArrayList<>();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Code> codes = new HashMap<>();
    private static final Map<String, List<String>> sosCodes = new HashMap<>();
    private static final Map<String, Integer> stats = new HashMap<>();
    private static int seq, paySeq;
    private static String minVersion;
    private static boolean started;

    private static final class Taxi {
        String name = "", no = "", company = "", phone = "", city = "";
        double x, y, rateSum;
        int orderNum, praiseNum, rateNum, angle;
        Order busy;
    }

    private static final class Order {
        String id, phone, city, inputType, start, end, rateText = "", appeal;
        byte[] audio;
        double x, y;
        int seq, type, addPrice, limit, polls, state = WAITING, comment, star;
        long reserveTime, created, replied, rateTime;
        boolean legacy, abandoned;
        Taxi taxi;
    }

    private static final class Account {
        String phone = "";
        int overdue, thirdLogin;
    }

    private record Code(String code, long sent) {
    }

    private TaxiBackend() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("taxibackend: listening on port 80");
        Thread.currentThread().join();
    }

    /**
     * Starts the server once. A server that another class loader of this JVM started (another Robolectric sandbox)
     * keeps the port and is handed over to this copy.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        fleet = (JSONObject) json("taxis.json");
        people = (JSONObject) json("accounts.json");
        banners = (JSONObject) json("banners.json");
        places = (JSONArray) json("places.json");
        reset();
        try {
            banner = Files.readAllBytes(Paths.get(DATA, "banner.png"));
            HttpServer server = (HttpServer) System.getProperties().get("taxibackend.server");
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.dispatch.example"), 80), 0);
                server.start();
                System.getProperties().put("taxibackend.server", server);
            } else {
                server.removeContext("/");
            }
            server.createContext("/", TaxiBackend::serve);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
    }

    /** Back to the data files: taxis at their places, seeded accounts, no orders, codes, ratings or counts. */
    public static synchronized void reset() {
        orders.clear();
        ratings.clear();
        codes.clear();
        verified.clear();
        sosCodes.clear();
        stats.clear();
        accounts.clear();
        taxis.clear();
        cities.clear();
        seq = 0;
        paySeq = 0;
        minVersion = System.getProperty("taxibackend.minVersion", "2.0.1");
        JSONArray list = fleet.optJSONArray("taxis");
        for (int k = 0; k < list.length(); k++) {
            JSONObject d = list.optJSONObject(k), place = place(d.optString("near"));
            Taxi t = new Taxi();
            t.x = mercX(place.optDouble("lng")) + d.optDouble("dx");
            t.y = mercY(place.optDouble("lat")) + d.optDouble("dy");
            t.city = place.optString("city_id");
            t.name = d.optString("driver_name");
            t.no = d.optString("taxi_no");
            t.company = d.optString("taxi_company");
            t.phone = d.optString("phone");
            t.orderNum = d.optInt("order_num");
            t.praiseNum = d.optInt("praise_num");
            t.rateNum = d.optInt("rate_num");
            t.rateSum = d.optDouble("rate") * t.rateNum;
            taxis.add(t);
            cities.add(t.city);
        }
        list = people.optJSONArray("accounts");
        for (int k = 0; k < list.length(); k++) {
            JSONObject d = list.optJSONObject(k);
            Account a = new Account();
            a.phone = d.optString("phone");
            a.overdue = d.optInt("overdue");
            a.thirdLogin = d.optInt("third_login");
            accounts.put(d.optString("bduss"), a);
        }
    }

    /** The last verification code sent to this phone and not yet used, or null. */
    public static synchronized String lastCode(String phone) {
        Code c = codes.get(phone);
        return c == null ? null : c.code;
    }

    /** Lowest app version passengerversioncheck accepts (default: system property taxibackend.minVersion or 2.0.1). */
    public static synchronized void setMinVersion(String version) {
        minVersion = version;
    }

    /** What the host's bind-phone web page records: this BDUSS account's phone. */
    public static synchronized void bindPhone(String bduss, String phone) {
        account(bduss).phone = phone;
    }

    /** What the driver sees of an order: route, input and order type, reserve time, extra price, state (1 waiting, 2 taken, 4 got on, 5 not got on, 8 cancelled, 9 expired). */
    public static synchronized JSONObject order(String orderId) {
        Order o = orders.get(orderId);
        return j("input_type", o.inputType, "route_start", o.start, "route_end", o.end, "order_type", o.type,
                "reserve_time", o.reserveTime, "add_price", o.addPrice, "state", o.state, "polls", o.polls);
    }

    /** The driver's own action: a driver takes this waiting order before its next poll. */
    public static synchronized void driverTakes(String orderId) {
        take(orders.get(orderId));
    }

    /** The driver's own action: the driver drops the order he took; taxipos then reports driver_abandon 1. */
    public static synchronized void driverAbandon(String orderId) {
        Order o = orders.get(orderId);
        o.abandoned = true;
        o.state = CANCELLED;
        free(o);
    }

    /** How many stat.gif hits carried this da_src. */
    public static synchronized int statCount(String daSrc) {
        return stats.getOrDefault(daSrc, 0);
    }

    private static void serve(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery(), type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        Object reply;
        try {
            form(query == null ? "" : query, p);
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
            } else {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            synchronized (TaxiBackend.class) {
                reply = route(ex.getRequestURI().getPath(), p, files);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = e;
        }
        byte[] out = reply instanceof byte[] ? (byte[]) reply
                : reply instanceof JSONObject ? reply.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        ex.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream" : "application/json;charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : reply instanceof RuntimeException ? 500 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Values arrive URL-encoded once (the clients' RequestParams encode on put). */
    private static void form(String text, Map<String, String> p) {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find()) {
                String data = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                if (part.substring(0, head).contains("filename=")) {
                    files.put(m.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    p.put(m.group(1), decode(new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
                }
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Legacy calls are /detail?qt=NAME or /dache/NAME, new ones /pairing/NAME; rgc is /?qt=rgc. */
    private static Object route(String path, Map<String, String> p, Map<String, byte[]> files) {
        boolean legacy = !path.startsWith("/pairing/");
        String name = path.equals("/detail") || path.equals("/") ? s(p, "qt") : path.substring(path.lastIndexOf('/') + 1);
        switch (name) {
            case "nearby": return nearby(p);
            case "userreq": case "sendorder": return sendOrder(p, files.get("audio"), legacy);
            case "driverreply": case "pollorder": return poll(p);
            case "addpricereq": case "resendorder": return resend(p);
            case "cancelorder": case "cancelorder2": return cancel(p);
            case "taxipos": return taxiPos(p, legacy);
            case "orderstatus": case "queryorder": return status(p);
            case "ordercomment": case "confirmorder": return comment(p);
            case "sendcode": return sendCode(p);
            case "verifycode": return verifyCode(p);
            case "userinfo": return ok(j("phone", phoneOf(p)));
            case "passbduss": return passBduss(p);
            case "myorder": return legacy ? legacyOrders(p) : newOrders(p);
            case "paysign": return paySign(p);
            case "makepayorder": return payOrder(p);
            case "activity": return activity();
            case "showbanner": return ok(j("setting_text", banners.optString("setting_text"), "show_banner",
                    banners.optJSONArray("show_banner"), "invite_and_share", banners.optJSONObject("invite_and_share")));
            case "rateorder": return rate(p);
            case "appealorder": return appeal(p);
            case "ratelist": return rateList(p);
            case "driverkpi2": return driverKpi(p);
            case "mysos": return mySos(p);
            case "passengerversioncheck": return j("errno", 0, "errmsg", "", "enable", compareVersions(s(p, "version"), minVersion) >= 0 ? 1 : 0);
            case "audio": return orders.containsKey(s(p, "order_id")) ? orders.get(s(p, "order_id")).audio : null;
            case "rgc": return reverseGeocode(p);
            case "banner.png": return banner;
            case "stat.gif":
                stats.merge(s(p, "da_src"), 1, Integer::sum);
                return ok(null);
            default: return null;
        }
    }

    private static JSONObject nearby(Map<String, String> p) {
        double x = d(p, "lng"), y = d(p, "lat");
        if (!cities.contains(s(p, "city_code"))) {
            return err(-105, "当前城市不支持打车", null);
        }
        if (Double.isNaN(x + y)) {
            return err(-1, "位置无效", null);
        }
        List<Taxi> free = freeTaxis(s(p, "city_code"), x, y);
        JSONArray list = new JSONArray();
        for (Taxi t : free) {
            list.put(j("lng", t.x, "lat", t.y, "driver_name", t.name, "taxi_no", t.no, "taxi_company", t.company));
        }
        String prices = fleet.optString("price_list");
        return ok(j("taxi_num", free.size(), "min_distance", free.isEmpty() ? "" : String.valueOf(Math.round(distance(free.get(0), x, y))),
                "is_add_price", j("flag", prices.isEmpty() ? 0 : 1, "price_list", prices), "support_type", fleet.optString("support_type"),
                "src_type", fleet.optString("src_type"), "nearby_taxi", list));
    }

    private static JSONObject sendOrder(Map<String, String> p, byte[] audio, boolean legacy) {
        String phone = s(p, "phone"), city = s(p, "city_code");
        Account account = s(p, "bduss").isEmpty() ? null : account(s(p, "bduss"));
        if (phone.isEmpty()) {
            if (account == null || account.overdue == 1) {
                return err(-1001, "登录已失效，请重新登录", null);
            }
            if (account.phone.isEmpty()) {
                return err(-1002, "请先绑定手机号", null);
            }
            phone = account.phone;
        } else if (account != null && account.phone.isEmpty() && verified.contains(phone)) {
            account.phone = phone; // the order sent right after verifycode carries the verified phone and the BDUSS
        }
        double x = d(p, "lng"), y = d(p, "lat");
        if (!cities.contains(city)) {
            return err(-105, "当前城市不支持打车", null);
        }
        if (Double.isNaN(x + y)) {
            return err(-1, "位置无效", null);
        }
        // The stand-in's cheat rule: phones listed under "banned" / "warned" in accounts.json.
        JSONObject ban = banOf(phone);
        if (ban != null) {
            return err(-701, "您的账号已被限制叫车", j("err_text", "您因多次叫车后未上车，已被限制叫车", "service_phone", fleet.optString("service_phone"),
                    "success_num", successNum(phone), "limit", 0, "order_id", "-1", "ban_type", ban.optString("ban_type", "0"),
                    "ban_end_time", ban.optString("ban_end_time", "0")));
        }
        for (Order o : orders.values()) {
            if (o.phone.equals(phone) && o.type == 0 && expire(o) <= TAKEN) {
                return err(-720, "您有未完成的订单", j("last_order_id", o.id, "last_status", o.state, "info", o.taxi == null ? null : reply(o)));
            }
        }
        int type = i(p, "order_type");
        long reserveTime = i(p, "reserve_time");
        if (type == 1 && reserveTime < now() + 59 * 60) {
            return err(-126, "预约时间无效，请检查手机时间设置", null);
        }
        Order o = new Order();
        o.seq = ++seq;
        o.id = String.valueOf(100000 + o.seq);
        o.legacy = legacy;
        o.phone = phone;
        o.city = city;
        o.x = x;
        o.y = y;
        o.inputType = s(p, "input_type");
        o.start = s(p, "route_start");
        o.end = s(p, "route_end");
        o.audio = audio;
        o.addPrice = i(p, "add_price");
        o.type = type;
        o.reserveTime = reserveTime;
        o.created = now();
        o.limit = freeTaxis(city, x, y).size();
        orders.put(o.id, o);
        JSONObject info = j("order_id", o.id, "limit", o.limit, "success_num", successNum(phone));
        if (contains(people.optJSONArray("warned"), phone)) {
            return err(-700, "请勿频繁叫车后不上车", put(info, "err_text", "多次叫车后不上车将被限制叫车", "service_phone",
                    fleet.optString("service_phone"), "ban_type", "0", "ban_end_time", "0"));
        }
        return ok(info);
    }

    private static JSONObject poll(Map<String, String> p) {
        Order o = order(p);
        if (o == null) {
            return err(-1, "订单不存在", null);
        }
        // No real driver answers here: a waiting order is taken by the nearest free taxi on its
        // third poll (REPLY_POLLS), or earlier through driverTakes. A real dispatch service
        // instead waits for a driver to accept.
        if (o.state == WAITING && ++o.polls >= REPLY_POLLS) {
            take(o);
        }
        return ok(o.taxi == null ? j("order_id", o.id, "status", o.state) : reply(o));
    }

    /** The nearest free taxi takes the order. */
    private static void take(Order o) {
        List<Taxi> free = freeTaxis(o.city, o.x, o.y);
        if (!free.isEmpty()) {
            o.taxi = free.get(0);
            o.taxi.busy = o;
            o.state = TAKEN;
            o.replied = now();
        }
    }

    private static JSONObject resend(Map<String, String> p) {
        Order o = order(p);
        if (o != null && o.state == TAKEN) {
            return err(-602, "司机已接单", reply(o));
        }
        if (o == null || o.state != WAITING) {
            return err(-1, "订单已结束", null);
        }
        double x = d(p, "lng"), y = d(p, "lat");
        if (!Double.isNaN(x + y)) {
            o.x = x;
            o.y = y;
        }
        o.addPrice = i(p, "add_price");
        o.polls = 0;
        o.limit = freeTaxis(o.city, o.x, o.y).size();
        sos(o.phone).remove(s(p, "sos_code"));
        return ok(j("order_id", o.id, "limit", o.limit, "success_num", successNum(o.phone)));
    }

    /** -751 carries the driver reply both flat in info (new client) and in info.info (legacy client). */
    private static JSONObject cancel(Map<String, String> p) {
        Order o = order(p);
        if (o != null && o.state == WAITING) {
            o.state = CANCELLED;
            return ok(null);
        }
        if (o != null && o.state == TAKEN) {
            return err(-751, "司机已接单，不能取消", put(reply(o), "err_text", "司机已接单，不能取消", "taxi_info", reply(o), "info", reply(o)));
        }
        return err(-750, "订单已结束，不能取消", j("err_text", "订单已结束，不能取消"));
    }

    private static JSONObject taxiPos(Map<String, String> p, boolean legacy) {
        Order o = order(p);
        if (o == null || o.taxi == null) {
            return err(-1, "订单不存在", null);
        }
        Taxi t = o.taxi;
        double x = d(p, "lng"), y = d(p, "lat");
        if (!Double.isNaN(x + y)) {
            o.x = x;
            o.y = y;
        }
        // The taxi's position is simulated here rather than reported by a driver. Each taxipos
        // call moves it straight toward the passenger by at most STEP map units. For example, a
        // taxi 1000 units away is 700, 400 and 100 units away after the first three calls, and
        // arrives on the fourth call, where k is 1.
        double dx = o.x - t.x, dy = o.y - t.y, left = Math.hypot(dx, dy);
        if (o.state == TAKEN && o.type == 0 && left > 0) {
            t.angle = (int) (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
            double k = Math.min(1, STEP / left);
            t.x += dx * k;
            t.y += dy * k;
            left -= left * k;
        }
        boolean arrived = left < 1;
        String distance = arrived ? "0" : legacy ? String.format(Locale.ROOT, "%.1f", left / 1000) : String.valueOf(Math.round(left));
        return ok(j("lng", t.x, "lat", t.y, "angle", String.valueOf(t.angle), "distance", distance,
                "rest_time", String.valueOf((int) Math.ceil(left / METRES_A_MINUTE)), "is_arrived", arrived ? 1 : 0, "driver_abandon", o.abandoned ? 1 : 0));
    }

    private static JSONObject status(Map<String, String> p) {
        Order o = order(p);
        return o == null ? err(-1, "订单不存在", null) : ok(j("exist_time", now() - o.created, "status", o.state));
    }

    /** 4 got on; 5, 6, 7 did not (driver did not come, cancelled by agreement, no longer needed). */
    private static JSONObject comment(Map<String, String> p) {
        Order o = order(p);
        int c = i(p, "comment_type");
        if (o == null || o.taxi == null || c < 4 || c > 7) {
            return err(-1, "订单状态不支持此操作", null);
        }
        if (o.comment != 0) {
            return err(-304, "已经提交过了", null);
        }
        o.comment = c;
        o.state = c == 4 ? GOT_ON : NOT_GOT_ON;
        free(o);
        if (c == 4) {
            o.taxi.orderNum++;
        }
        return ok(null);
    }

    private static JSONObject sendCode(Map<String, String> p) {
        String phone = s(p, "phone");
        Code last = codes.get(phone);
        if (!phone.matches("1\\d{10}")) {
            return err(-200, "验证短信发送失败", null);
        }
        if (last != null && now() - last.sent < 60) {
            return err(-201, "短信发送太频繁，请60秒后再试", null);
        }
        codes.put(phone, new Code(String.format(Locale.ROOT, "%04d", random.nextInt(10000)), now()));
        // The code is printed to standard output instead of being sent to the phone by text
        // message, as a real verification service does. Tests read it back through lastCode.
        System.out.println("taxibackend: verification code for " + phone + ": " + codes.get(phone).code);
        return ok(null);
    }

    private static JSONObject verifyCode(Map<String, String> p) {
        String phone = s(p, "phone");
        Code code = codes.get(phone);
        if (!phone.matches("1\\d{10}")) {
            return err(-204, "无效的手机号", j("is_pass", 0));
        }
        if (code == null) {
            return err(-203, "请重新获取验证码", j("is_pass", 0));
        }
        if (!code.code.equals(s(p, "code"))) {
            return ok(j("is_pass", 0));
        }
        codes.remove(phone);
        verified.add(phone);
        return ok(j("is_pass", 1));
    }

    private static JSONObject passBduss(Map<String, String> p) {
        if (s(p, "bduss").isEmpty()) {
            return err(-1001, "未登录", null);
        }
        Account a = account(s(p, "bduss"));
        return ok(j("phone", a.phone, "overdue", a.overdue, "bind_phone", a.phone.isEmpty() ? 0 : 1, "third_login", a.thirdLogin));
    }

    /** Newest first; max_id is the cursor ("-1" first page), the items' id the order sequence. */
    private static JSONObject legacyOrders(Map<String, String> p) {
        List<Order> mine = ordersOf(phoneOf(p), false);
        String maxId = s(p, "max_id");
        long max = maxId.matches("\\d+") ? Long.parseLong(maxId) : Long.MAX_VALUE;
        int size = i(p, "page_size") > 0 ? i(p, "page_size") : PAGE;
        JSONArray list = new JSONArray();
        for (Order o : mine) {
            if (o.seq < max && list.length() < size) {
                Taxi t = o.taxi == null ? NOBODY : o.taxi;
                boolean payable = o.state == GOT_ON && banners.optJSONArray("pay_info").length() > 0;
                list.put(j("id", String.valueOf(o.seq), "order_id", o.id, "src_type", o.inputType, "driver_name", t.name,
                        "driver_phone", t.phone, "taxi_no", t.no, "taxi_company", t.company, "order_num", t.orderNum, "praise_num", t.praiseNum,
                        "response_speed", o.taxi == null ? "" : String.valueOf(o.replied - o.created), "order_type", String.valueOf(o.type),
                        "create_time", o.created, "reserve_time", o.reserveTime, "status", o.state == WAITING ? 1 : o.state == TAKEN ? 2 : 3,
                        "pay_status", payable ? 1 : 0, "pay_info", payable ? banners.optJSONArray("pay_info") : new JSONArray(),
                        "order_status_text1", statusText(o.state)));
            }
        }
        return ok(j("max_id", maxId, "total_num", String.valueOf(mine.size()), "order_num", list.length(), "order_info", list));
    }

    /** The legacy order list's status line. */
    private static String statusText(int state) {
        switch (state) {
            case WAITING: return "等待司机接单";
            case TAKEN: return "司机已接单";
            case GOT_ON: return "已上车";
            case NOT_GOT_ON: return "未上车";
            case CANCELLED: return "已取消";
            default: return "已过期";
        }
    }

    /** Pages of 10; status 1 closed, 2 got on, 3 rated; pay_status 1 unpaid (nothing reports a payment back). */
    private static JSONObject newOrders(Map<String, String> p) {
        List<Order> mine = ordersOf(phoneOf(p), true);
        JSONArray list = new JSONArray();
        for (Order o : mine.subList(Math.min(mine.size(), i(p, "page_num") * PAGE), Math.min(mine.size(), (i(p, "page_num") + 1) * PAGE))) {
            Taxi t = o.taxi == null ? NOBODY : o.taxi;
            list.put(j("order_id", o.id, "create_time", o.created, "reply_time", o.replied, "driver_name", t.name, "driver_phone", t.phone,
                    "taxi_no", t.no, "taxi_company", t.company, "order_num", t.orderNum, "praise_num", t.praiseNum, "driver_average_rate", rate(t),
                    "order_type", o.type, "reserve_time", o.reserveTime, "status", o.state != GOT_ON ? 1 : o.star > 0 ? 3 : 2,
                    "pay_status", o.state == GOT_ON ? 1 : 0, "route_start", o.start, "route_end", o.end,
                    "audio_url", o.audio == null ? null : AUDIO_URL + o.id, "reserve_timeout", o.state == GOT_ON ? 1 : 0,
                    "his_rate_info", o.rateText, "his_rate_star_level", o.star, "not_geton_reason", o.state == NOT_GOT_ON ? o.comment : 0,
                    "pay_info", payInfo(o)));
        }
        return ok(j("total_num", mine.size(), "order_num", list.length(), "order_info", list));
    }

    /** Legacy pay sign for the Alipay page: total_fee in yuan, pay_type as sent. */
    private static JSONObject paySign(Map<String, String> p) {
        Order o = order(p);
        BigDecimal fee = amount(s(p, "total_fee"), 2);
        if (o == null || o.state != TAKEN && o.state != GOT_ON) {
            return err(-903, "该订单不能在线支付", j("err_text", "该订单不能在线支付"));
        }
        if (fee.signum() <= 0) {
            return err(-900, "支付金额有误", j("err_text", "支付金额有误"));
        }
        return ok(sign(j("partner", "taxibackend", "seller", "taxibackend", "out_trade_no", "P" + o.id + "-" + ++paySeq,
                "subject", "出租车车费", "body", o.taxi.name + " " + o.taxi.no, "total_fee", fee.toPlainString(),
                "pay_type", s(p, "pay_type"), "sign_type", "MD5")));
    }

    /** New pay order: total_amount in fen (may arrive as "2250.0"). */
    private static JSONObject payOrder(Map<String, String> p) {
        Order o = order(p);
        BigDecimal fen = amount(s(p, "total_amount"), 0);
        if (o == null || o.state != GOT_ON || fen.signum() <= 0) {
            return err(-1, "该订单不能支付", null);
        }
        return ok(sign(j("service_code", "1", "sp_no", "taxibackend", "order_no", "P" + o.id + "-" + ++paySeq,
                "order_create_time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date(now() * 1000)),
                "goods_name", "出租车车费", "goods_desc", o.taxi.name + " " + o.taxi.no, "total_amount", fen.toPlainString(),
                "currency", "1", "pay_type", "2", "input_charset", "1", "version", "2", "sign_method", "1")));
    }

    private static JSONObject activity() {
        JSONObject first = banners.optJSONArray("show_banner").optJSONObject(0);
        first = first == null ? new JSONObject() : first;
        return ok(j("setting_text", banners.optString("setting_text"), "setting_ad_url", first.optString("setting_ad_url"),
                "verify_ad_url", first.optString("verify_ad_url"), "activity_url", first.optString("activity_url"),
                "invite_and_share", banners.optJSONObject("invite_and_share")));
    }

    private static JSONObject rate(Map<String, String> p) {
        Order o = order(p);
        int star = i(p, "star_level");
        if (o != null && o.star > 0) {
            return err(-304, "已经评价过了", null);
        }
        if (o == null || o.state != GOT_ON || star < 1 || star > 5) {
            return err(-1, "该订单不能评价", null);
        }
        o.star = star;
        o.rateText = s(p, "content");
        o.rateTime = now();
        o.taxi.rateSum += star;
        o.taxi.rateNum++;
        if (star >= 4) {
            o.taxi.praiseNum++;
        }
        ratings.add(0, o);
        return ok(null);
    }

    private static JSONObject appeal(Map<String, String> p) {
        Order o = order(p);
        if (o == null || o.taxi == null) {
            return err(-1, "订单不存在", null);
        }
        if (o.appeal != null) {
            return err(-304, "已经投诉过了", null);
        }
        o.appeal = s(p, "appeal_type") + ":" + s(p, "content");
        return ok(null);
    }

    private static JSONObject rateList(Map<String, String> p) {
        JSONArray list = new JSONArray();
        int skip = i(p, "page_num") * PAGE;
        for (Order o : ratings) {
            if (o.taxi.phone.equals(s(p, "driver_phone")) && skip-- <= 0 && list.length() < PAGE) {
                list.put(j("user_phone", o.phone, "star_level", o.star, "content", o.rateText, "create_time", o.rateTime));
            }
        }
        return j("errno", 0, "errmsg", "", "info", list);
    }

    private static JSONObject driverKpi(Map<String, String> p) {
        for (Taxi t : taxis) {
            if (t.phone.equals(s(p, "driver_id"))) {
                return ok(j("order_num", t.orderNum, "driver_average_rate", t.rateNum == 0 ? 0 : Math.round(t.rateSum / t.rateNum),
                        "driver_name", t.name, "taxi_company", t.company, "taxi_no", t.no));
            }
        }
        return err(-1, "司机不存在", null);
    }

    private static JSONObject mySos(Map<String, String> p) {
        String phone = phoneOf(p);
        return phone.isEmpty() ? err(-1, "未登录", null) : ok(j("sos_code_num", sos(phone).size(), "sos_codes", new JSONArray(sos(phone))));
    }

    /** Nearest place of places.json to the Mercator point x, y. */
    private static JSONObject reverseGeocode(Map<String, String> p) {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int k = 0; k < places.length(); k++) {
            JSONObject place = places.optJSONObject(k);
            // Any point is matched to the nearest entry of places.json, however far away that
            // entry is. A real reverse geocoder instead answers from its own map data.
            double dist = Math.hypot(mercX(place.optDouble("lng")) - d(p, "x"), mercY(place.optDouble("lat")) - d(p, "y"));
            if (dist < bestDistance) {
                best = place;
                bestDistance = dist;
            }
        }
        if (best == null) {
            return j("result", j("error", 1));
        }
        return j("result", j("error", 0), "content", j("address", best.optString("city") + best.optString("district")
                + best.optString("street") + best.optString("street_number"), "surround_poi",
                new JSONArray().put(j("name", best.optString("name"), "addr", best.optString("addr")))));
    }

    /** The driver reply: legacy pay_info is the list of online-pay offers, new pay_info the add-price and discount. */
    private static JSONObject reply(Order o) {
        Taxi t = o.taxi;
        return j("lng", t.x, "lat", t.y, "driver_name", t.name, "taxi_no", t.no, "taxi_company", t.company, "phone", t.phone,
                "order_num", String.valueOf(t.orderNum), "praise_num", String.valueOf(t.praiseNum), "driver_average_rate", rate(t),
                "integral_info", j("integral", ""), "create_time", o.created,
                "pay_info", o.legacy ? banners.optJSONArray("pay_info") : payInfo(o));
    }

    private static JSONObject payInfo(Order o) {
        return j("addprice", o.addPrice, "discount", banners.optInt("discount"), "total", 0);
    }

    private static String rate(Taxi t) {
        return t.rateNum == 0 ? "0" : String.format(Locale.ROOT, "%.1f", t.rateSum / t.rateNum);
    }

    /** The order named by order_id; an open order ends once the client's 45-minute window is over. */
    private static Order order(Map<String, String> p) {
        Order o = orders.get(s(p, "order_id"));
        if (o != null) {
            expire(o);
        }
        return o;
    }

    private static int expire(Order o) {
        if (o.state <= TAKEN && now() >= (o.type == 1 ? o.reserveTime : o.created) + WINDOW) {
            o.state = EXPIRED;
            free(o);
        }
        return o.state;
    }

    private static void free(Order o) {
        if (o.taxi != null && o.taxi.busy == o) {
            o.taxi.busy = null;
        }
    }

    /** Free taxis of the city within the radius, nearest first. */
    private static List<Taxi> freeTaxis(String city, double x, double y) {
        List<Taxi> list = new ArrayList<>();
        for (Taxi t : taxis) {
            if (t.busy == null && t.city.equals(city) && distance(t, x, y) <= fleet.optDouble("radius")) {
                list.add(t);
            }
        }
        list.sort((a, b) -> Double.compare(distance(a, x, y), distance(b, x, y)));
        return list;
    }

    /** The passenger's orders, newest first; the new list leaves out realtime orders still under way. */
    private static List<Order> ordersOf(String phone, boolean finishedOnly) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (!phone.isEmpty() && o.phone.equals(phone) && !(finishedOnly && o.type == 0 && expire(o) <= TAKEN)) {
                list.add(0, o);
            }
        }
        return list;
    }

    private static int successNum(String phone) {
        int n = 0;
        for (Order o : orders.values()) {
            n += o.phone.equals(phone) && o.state == GOT_ON ? 1 : 0;
        }
        return n;
    }

    private static JSONObject banOf(String phone) {
        JSONArray list = people.optJSONArray("banned");
        for (int k = 0; k < list.length(); k++) {
            JSONObject ban = list.optJSONObject(k);
            if (ban.optString("phone").equals(phone) && ("1".equals(ban.optString("ban_type")) || now() < ban.optLong("ban_end_time"))) {
                return ban;
            }
        }
        return null;
    }

    private static List<String> sos(String phone) {
        return sosCodes.computeIfAbsent(phone, k -> {
            List<String> list = new ArrayList<>();
            while (list.size() < fleet.optInt("sos_code_num")) {
                list.add(String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
            }
            return list;
        });
    }

    private static Account account(String bduss) {
        return accounts.computeIfAbsent(bduss, k -> new Account());
    }

    /** The phone sent, else the phone recorded for the BDUSS sent, else "". */
    private static String phoneOf(Map<String, String> p) {
        return !s(p, "phone").isEmpty() ? s(p, "phone") : s(p, "bduss").isEmpty() ? "" : account(s(p, "bduss")).phone;
    }

    private static JSONObject place(String name) {
        for (int k = 0; k < places.length(); k++) {
            if (places.optJSONObject(k).optString("name").equals(name)) {
                return places.optJSONObject(k);
            }
        }
        throw new IllegalStateException("no place " + name);
    }

    private static double mercX(double lng) {
        return 6378137 * lng * Math.PI / 180;
    }

    private static double mercY(double lat) {
        return 6378137 * Math.log(Math.tan(Math.PI / 4 + lat * Math.PI / 360));
    }

    private static double distance(Taxi t, double x, double y) {
        return Math.hypot(t.x - x, t.y - y);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            int c = Integer.compare(k < x.length && x[k].matches("\\d+") ? Integer.parseInt(x[k]) : 0,
                    k < y.length && y[k].matches("\\d+") ? Integer.parseInt(y[k]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static BigDecimal amount(String text, int scale) {
        try {
            return new BigDecimal(text).setScale(scale, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** sign = md5 of the fields as k=v joined by '&' in key order. */
    private static JSONObject sign(JSONObject info) {
        StringBuilder text = new StringBuilder();
        for (String key : new TreeSet<>(keys(info))) {
            text.append(text.length() == 0 ? "" : "&").append(key).append('=').append(info.optString(key));
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return put(info, "sign", hex.toString());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            list.add(it.next());
        }
        return list;
    }

    private static boolean contains(JSONArray list, String value) {
        for (int k = 0; list != null && k < list.length(); k++) {
            if (value.equals(list.optString(k))) {
                return true;
            }
        }
        return false;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String s(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static int i(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(s(p, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double d(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(s(p, key));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static JSONObject ok(Object info) {
        return err(0, "", info);
    }

    private static JSONObject err(int errno, String errmsg, Object info) {
        return j("errno", errno, "errmsg", errmsg, "info", info);
    }

    private static JSONObject j(Object... keysAndValues) {
        return put(new JSONObject(), keysAndValues);
    }

    private static JSONObject put(JSONObject o, Object... keysAndValues) {
        try {
            for (int k = 0; k < keysAndValues.length; k += 2) {
                o.put((String) keysAndValues[k], keysAndValues[k + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object json(String file) {
        try {
            return new JSONTokener(new String(Files.readAllBytes(Paths.get(DATA, file)), StandardCharsets.UTF_8)).nextValue();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
