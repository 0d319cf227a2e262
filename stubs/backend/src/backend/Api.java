// Stand-in back end: the endpoints, routed on the path, answering from in-memory state (accounts, cards, trips, trades, messages) and the seed data.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Api {
    static final class User {
        private static int count;
        final int id = ++count;
        final String guid = UUID.randomUUID().toString().replace("-", "");
        String phone, nick = "", head = "", gender = "0";
        int coin, streak;
        LocalDate signed;
        final List<Card> cards = new ArrayList<>();
        Card pending;
        final List<JsonObject> across = new ArrayList<>();
        final List<Trade> trades = new ArrayList<>();
        final List<JsonObject> orderMessages = new ArrayList<>();
        final List<JsonObject> notices = new ArrayList<>();
        final Set<String> read = new HashSet<>();
        String inStation, password;
        LocalDateTime inTime;
        final List<Integer> collected = new ArrayList<>();
        final List<JsonObject> scores = new ArrayList<>();
        final List<String> coupons = new ArrayList<>();
        final Map<String, String> orgUsers = new LinkedHashMap<>();
        final Map<String, List<JsonObject>> orgOrders = new LinkedHashMap<>();
        final Set<String> orgSigned = new HashSet<>();
    }

    static final class Card {
        final String guid = UUID.randomUUID().toString().replace("-", "");
        String number, name, bankName = "", bankCode = "UNIONPAY";
        int type = 1;
        boolean master;
    }

    static final class Trade {
        String code, beginCode, endCode;
        User user;
        LocalDateTime in, out;
        int price, status = 280, refunded;
        final List<JsonObject> refunds = new ArrayList<>();
    }

    final Metro metro;
    final JsonObject content;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new LinkedHashMap<>();
    final Map<String, String> codes = new LinkedHashMap<>();
    private final Map<String, Trade> trades = new LinkedHashMap<>();
    private final Map<String, int[]> bikes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int messageId = 100;
    private final OldApi older = new OldApi(this);
    private final Map<String, User> sdkTokens = new LinkedHashMap<>();
    /** Uploaded pictures by path. */
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /** The interconnected cities (orgID, name, terms page or ""). */
    private static final String[][] ORGS = {{"ningbo_metro", "示例城轨", ""},
            {"shaoxing_metro", "绍兴地铁", "https://app.transit.example/intercon/terms/shaoxing_metro.html"}, {"taizhou_metro", "台州地铁", ""}};

    Api(Metro metro, JsonObject content) {
        this.metro = metro;
        this.content = content;
        for (JsonElement e : metro.list("bikes")) {
            JsonObject b = e.getAsJsonObject();
            bikes.put(Json.string(b, "Id"), new int[]{b.get("Capacity").getAsInt(), b.get("Bikes").getAsInt()});
        }
    }

    static JsonObject ok(Object data) {
        return Json.object("Code", 200, "Message", "成功", "Data", data);
    }

    static JsonObject err(int code, String message) {
        return Json.object("Code", code, "Message", message, "Data", new JsonObject());
    }

    static String now() {
        return LocalDateTime.now().format(Metro.TIME);
    }

    // ---- test hooks -------------------------------------------------------------------------

    synchronized String lastSmsCode(String phone) {
        return codes.get(phone);
    }

    /** Completes the user's pending bank-card binding (or binds a test card when none is pending). */
    synchronized boolean bindCard(String phone) {
        User u = users.get(phone);
        if (u == null) return false;
        Card c = u.pending;
        if (c == null) {
            c = new Card();
            c.number = "6222020000000000" + String.format("%03d", u.cards.size());
            c.name = u.nick;
            describe(c);
        }
        u.pending = null;
        c.master = u.cards.isEmpty();
        u.cards.add(c);
        notice(u, "银行卡绑定成功", "尾号" + last4(c.number) + "的银行卡已绑定，可使用乘车码乘车。");
        return true;
    }

    synchronized String gateIn(String phone, String code) {
        User u = users.get(phone);
        if (u == null || metro.byCode.get(code) == null) return null;
        u.inStation = code;
        u.inTime = LocalDateTime.now();
        return across(u, 7, code, u.inTime);
    }

    /** Exit through a gate: records the exit and creates the (unpaid) trade; returns its OrderCode. */
    synchronized String gateOut(String phone, String code) {
        User u = users.get(phone);
        if (u == null || u.inStation == null || metro.byCode.get(code) == null) return null;
        Trade t = new Trade();
        t.user = u;
        t.beginCode = u.inStation;
        t.endCode = code;
        t.in = u.inTime;
        t.out = LocalDateTime.now();
        t.price = metro.trip(metro.byCode.get(t.beginCode), metro.byCode.get(code)).price * 100;
        t.code = "QR" + t.out.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", trades.size() + 1);
        across(u, 8, code, t.out);
        u.inStation = null;
        trades.put(t.code, t);
        u.trades.add(t);
        JsonObject m = Json.object("Id", ++messageId, "Title", "行程扣款", "Content", name(t.beginCode) + "-" + name(t.endCode) + " 票价"
                + String.format("%.2f", t.price / 100.0) + "元", "ImageUrl", "", "TimeCreate", t.out.format(Metro.TIME), "JumpUrl", "", "OrderCode", t.code);
        u.orderMessages.add(0, m);
        return t.code;
    }

    /** A ride through another city's gates (that city charges it): the newest order first. */
    synchronized boolean interTrip(String phone, String org, String from, String to, int cents) {
        User u = users.get(phone);
        if (u == null) return false;
        u.orgOrders.computeIfAbsent(org, k -> new ArrayList<>()).add(0, Json.object("tradeTime", LocalDateTime.now().format(Metro.TIME), "amount", String.valueOf(cents),
                "status", "1", "acrossInfoList", Arrays.asList(Json.object("acrossType", 1, "stationName", from), Json.object("acrossType", 2, "stationName", to))));
        return true;
    }

    /** The ticket office issues the user an electronic single ticket (its virtual card number), as when its purchase is paid. */
    synchronized String giveCoupon(String phone) {
        User u = users.get(phone);
        if (u == null) return null;
        String no = String.format("8800%012d", random.nextInt(Integer.MAX_VALUE));
        u.coupons.add(no);
        return no;
    }

    /** An electronic single ticket costs the lowest fare. */
    private int couponPrice() {
        return metro.list("fares").get(0).getAsJsonArray().get(1).getAsInt() * 100;
    }

    synchronized boolean signInterPay(String phone, String org) {
        User u = users.get(phone);
        return u != null && u.orgSigned.add(org);
    }

    synchronized boolean takeBike(String id) {
        int[] b = bikes.get(id);
        return b != null && b[1] > 0 && b[1]-- > 0;
    }

    synchronized boolean payTrade(String orderCode) {
        Trade t = trades.get(orderCode);
        if (t == null) return older.pay(orderCode);
        t.status = 290;
        return true;
    }

    synchronized boolean refund(String orderCode, int cents) {
        Trade t = trades.get(orderCode);
        if (t == null || t.status == 280 || cents <= 0 || t.refunded + cents > t.price) return false;
        t.refunded += cents;
        t.refunds.add(Json.object("OrderCode", t.code, "Status", 30, "TotalPrice", t.price, "Price", cents, "TimeCreate", now(), "TimeUpdate", now()));
        return true;
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Keeps an uploaded picture; returns its address. */
    String upload(byte[] picture) {
        String path = "/app/upload/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
        uploads.put(path, picture);
        return "https://oss.transit-cdn.example" + path;
    }

    synchronized byte[] uploaded(String path) {
        return uploads.get(path);
    }

    private String across(User u, int type, String code, LocalDateTime time) {
        String guid = UUID.randomUUID().toString().replace("-", "");
        u.across.add(0, Json.object("GuidAcross", guid, "TimeAcross", time.format(Metro.TIME), "Type", type, "Station", code, "StationName", name(code)));
        return guid;
    }

    private String name(String code) {
        Metro.Station s = metro.byCode.get(code);
        return s == null ? code : s.name;
    }

    private static String last4(String number) {
        return number.length() > 4 ? number.substring(number.length() - 4) : number;
    }

    void notice(User u, String title, String text) {
        u.notices.add(0, Json.object("Id", ++messageId, "Title", title, "Content", text, "ImageUrl", "", "TimeCreate", now(), "JumpUrl", ""));
    }

    private void describe(Card c) {
        for (JsonElement e : metro.list("banks")) {
            JsonArray b = e.getAsJsonArray();
            if (c.number.startsWith(b.get(0).getAsString())) {
                c.bankName = b.get(1).getAsString();
                c.bankCode = b.get(2).getAsString();
                c.type = b.get(3).getAsInt();
            }
        }
    }

    String sendCode(String phone) {
        return sendCode(phone, 6);
    }

    /** The older screens take 4-digit codes. */
    String sendCode(String phone, int digits) {
        String code = String.format("%0" + digits + "d", random.nextInt((int) Math.pow(10, digits)));
        codes.put(phone, code);
        // The code is only stored in memory and printed to standard output, so no text message
        // reaches the phone; a real SMS verification service delivers the code to the handset.
        System.out.println("[backend] SMS to " + phone + ": 验证码 " + code);
        return code;
    }

    boolean checkCode(String phone, String code) {
        return !code.isEmpty() && code.equals(codes.get(phone));
    }

    String login(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    User account(String phone) {
        User u = users.get(phone);
        if (u == null) {
            u = new User();
            u.phone = phone;
            users.put(phone, u);
        }
        return u;
    }

    static boolean phone(String p) {
        return p.matches("1\\d{10}");
    }

    private static String sha(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject page(List<JsonObject> all, int index, int size, String listName) {
        int from = Math.max(0, (index - 1) * size), to = Math.min(all.size(), from + size);
        return Json.object("HasElse", to < all.size(), listName, from < to ? all.subList(from, to) : Collections.emptyList(), "Count", all.size(), "PageIndex", index);
    }

    /** Daily sign-in: the coins it adds (one more per day in a row, up to 7), or -1 when already signed today. */
    int sign(User u) {
        LocalDate today = LocalDate.now();
        if (today.equals(u.signed)) return -1;
        u.streak = today.minusDays(1).equals(u.signed) ? Math.min(u.streak + 1, 7) : 1;
        u.signed = today;
        u.coin += u.streak;
        u.scores.add(0, Json.object("UserID", u.id, "Opration", 1, "CreateTime", now().substring(0, 16), "Value", u.streak, "Remark", "每日签到"));
        return u.streak;
    }

    private JsonObject profile(User u, String token) {
        return Json.object("Token", token, "Guid", u.guid, "BindCard", !u.cards.isEmpty(), "Extension", extension(u),
                "Mobilephone", u.phone, "NickName", u.nick, "HeadImageUrl", u.head, "Gender", u.gender, "Coin", u.coin,
                "Signed", LocalDate.now().equals(u.signed));
    }

    /** 13: the ride code is open and nothing is owed; 12: a trade is unpaid. */
    private static int extension(User u) {
        for (Trade t : u.trades) if (t.status == 280) return 12;
        return 13;
    }

    // ---- routing ----------------------------------------------------------------------------

    private static final Pattern SDK = Pattern.compile("/itps/api/sdk/(?:user/tp/)?(\\d+)/(.*)");

    synchronized JsonObject handle(Req r) {
        String route = r.route;
        Matcher m = SDK.matcher(route);
        if (m.matches()) {
            // The Wenzhou channel's "SDK" endpoints are twins of the plain ones.
            switch (m.group(2)) {
                case "login":
                    return sdkLogin(r);
                case "binddetail":
                    route = "/user/bind/card/detail";
                    break;
                case "can/bind/card":
                    route = "/user/can/bind/card";
                    break;
                case "bindcard":
                    route = "/pay/bind/card";
                    break;
                default:
                    route = "/itps/api/" + m.group(2);
            }
        }
        if (route.startsWith("/intercon/")) return intercon(r, route.substring(10));
        JsonObject old = older.handle(r, route);
        if (old != null) return old;
        switch (route) {
            case "/push/version":
                return ok(content.get("version"));
            case "/push/passcode/mobilephone":
            case "/pay/send/message":
                if (!phone(r.p("Mobilephone"))) return err(4001, "手机号格式不正确");
                sendCode(r.p("Mobilephone"));
                return ok(new JsonObject());
            case "/user/open/login":
            case "/user/mobilephone/complete": {
                String phone = r.p("LoginName").isEmpty() ? r.p("Mobilephone") : r.p("LoginName");
                if (!phone(phone)) return err(4001, "手机号格式不正确");
                if (!checkCode(phone, r.p("Passcode"))) return err(4101, "验证码错误");
                codes.remove(phone);
                return ok(Json.object("Token", login(account(phone))));
            }
            case "/user/open/register": {
                String phone = r.p("MobilePhone");
                if (!phone(phone)) return err(4001, "手机号格式不正确");
                if (!checkCode(phone, r.p("Passcode"))) return err(4101, "验证码错误");
                if (users.containsKey(phone)) return err(4102, "该手机号已注册");
                codes.remove(phone);
                account(phone).password = r.p("Password");
                return ok(Json.object("Token", login(account(phone))));
            }
            case "/cms/tcm/getlooppicture":
                return loopPictures(r);
            case "/cms/tcm/getnewslist":
                return news(r);
            case "/stations/dict": {
                JsonObject dict = new JsonObject();
                for (Map.Entry<String, Metro.Station> e : metro.byCode.entrySet()) dict.addProperty(e.getKey(), String.valueOf(e.getValue().id));
                return ok(dict);
            }
            case "/stations/nearest": {
                try {
                    return ok(metro.station(metro.nearest(Double.parseDouble(r.p("Latitude")), Double.parseDouble(r.p("Longitude")))));
                } catch (NumberFormatException e) {
                    return err(4001, "缺少坐标");
                }
            }
            case "/itps/api/ts/station/list":
                return stationList();
            case "/stationlines/estimation":
                return estimate(r);
            case "/bikes/gps": {
                JsonArray out = new JsonArray();
                for (String id : r.p("BikeIDs").split(",")) {
                    int[] b = bikes.get(id.trim());
                    out.add(Json.object("VacancyCount", b == null ? -1 : b[0] - b[1], "RealCount", b == null ? -1 : b[1]));
                }
                return ok(out);
            }
            case "/itps/message/event":
                return events(r);
            default:
        }
        JsonObject station = stationRoutes(route);
        if (station != null) return station;
        JsonObject bus = busRoutes(r, route);
        if (bus != null) return bus;
        // Everything below needs a user.
        String token = r.token();
        User u = tokens.get(token);
        if (u == null && (route.equals("/user/person/profile") || route.startsWith("/itps/") || route.startsWith("/user/")
                || route.startsWith("/push/") || route.startsWith("/pay/")))
            return err(4123, token.isEmpty() ? "请先登录" : "登录已失效，请重新登录");
        if (u == null) return null;
        return userRoutes(r, route, u, token);
    }

    /** The city interconnection SDK's server (its success code is 1000, 1104 = access token unknown). */
    private JsonObject intercon(Req r, String action) {
        if (action.equals("initsdk")) {
            for (User u : users.values())
                if (u.guid.equals(r.p("uid"))) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    sdkTokens.put(token, u);
                    return Json.object("Code", 1000, "Message", "成功", "Data", Json.object("accessToken", token));
                }
            return Json.object("Code", 1001, "Message", "用户不存在");
        }
        User u = sdkTokens.get(r.header("AccessToken"));
        if (u == null) return Json.object("Code", 1104, "Message", "accessToken无效");
        String org = r.p("orgId");
        Object data;
        switch (action) {
            case "getorglist": {
                List<JsonObject> list = new ArrayList<>();
                for (String[] o : ORGS)
                    list.add(Json.object("orgName", o[1], "orgID", o[0], "targetUserID", u.orgUsers.getOrDefault(o[0], ""), "logo", ""));
                data = Json.object("orgList", list);
                break;
            }
            case "getorgannouncement":
                data = null;
                for (String[] o : ORGS) if (o[0].equals(org)) data = Json.object("announcement", o[2]);
                break;
            case "getreginfo":
                data = Json.object("orgID", org, "mobilephone", u.phone);
                break;
            case "startuserreg":
                u.orgUsers.put(org, u.guid.substring(0, 16) + org.hashCode());
                data = Json.object("txHash", sha(u.guid + org).substring(0, 32));
                break;
            case "queryreginfo":
                data = Json.object("targetOrgID", org, "targetUserID", u.orgUsers.getOrDefault(org, ""));
                break;
            case "getpaylist":
                // Alipay withholding is a billing contract: signed only by a test's own call (signInterPay).
                data = Json.object("payList", Collections.singletonList(Json.object("payInfoID", "1", "payChannel", "ALIPAY", "payType", "支付宝", "isBind", u.orgSigned.contains(org) ? 1 : 0, "extendJson", "")));
                break;
            case "getqrcode":
                if (!u.orgSigned.contains(org)) return Json.object("Code", 1005, "Message", "未签约免密支付");
                data = Json.object("qrCode", sha(u.guid + "|" + org + "|" + System.nanoTime()).substring(0, 48).toUpperCase(), "cardConfig", Json.object("QR_MR_SEC", 5, "QR_AR_SEC", 60));
                break;
            case "getacrossorderlist": {
                List<JsonObject> all = u.orgOrders.getOrDefault(org, Collections.emptyList());
                int size = r.i("pageSize", 10), from = Math.min(all.size(), (r.i("page", 1) - 1) * size);
                data = Json.object("orderList", all.subList(from, Math.min(all.size(), from + size)));
                break;
            }
            default:
                return null;
        }
        return data == null ? Json.object("Code", 1404, "Message", "城市不存在") : Json.object("Code", 1000, "Message", "成功", "Data", data);
    }

    private JsonObject sdkLogin(Req r) {
        for (User u : users.values())
            if (u.guid.equals(r.p("guiduser"))) return ok(Json.object("Token", login(u)));
        return err(4404, "用户不存在");
    }

    private JsonObject userRoutes(Req r, String route, User u, String token) {
        switch (route) {
            case "/user/person/profile":
                return ok(profile(u, token));
            case "/push/passcode":
                return ok(Json.object("Passcode", sendCode(u.phone)));
            case "/user/sign": {
                int coin = sign(u);
                if (coin < 0) return err(4301, "今日已签到");
                return ok(Json.object("Coin", coin));
            }
            case "/user/mobilephone/change": {
                String phone = r.p("Mobilephone");
                if (!phone(phone)) return err(4001, "手机号格式不正确");
                if (!checkCode(u.phone, r.p("FirstStepPasscode")) || !checkCode(phone, r.p("Passcode"))) return err(4101, "验证码错误");
                if (users.containsKey(phone)) return err(4102, "该手机号已注册");
                codes.remove(u.phone);
                codes.remove(phone);
                users.remove(u.phone);
                u.phone = phone;
                users.put(phone, u);
                return ok(new JsonObject());
            }
            case "/user/person/profile/change":
                if (!r.p("NickName").isEmpty()) u.nick = r.p("NickName");
                if (!r.p("HeadImageUrl").isEmpty()) u.head = r.p("HeadImageUrl");
                if (!r.p("Gender").isEmpty()) u.gender = r.p("Gender");
                return ok(new JsonObject());
            case "/user/get/secret":
                return ok(Json.object("SecretValue", sha(u.guid + LocalDate.now()).substring(0, 32)));
            case "/user/can/bind/card":
                return canBind(r.p("CardCode"), u);
            case "/pay/bind/card":
                return bindRequest(r, u);
            case "/user/bind/card/detail": {
                List<JsonObject> items = new ArrayList<>();
                for (Card c : u.cards)
                    if (r.p("GuidBind").isEmpty() || r.p("GuidBind").equals(c.guid))
                        items.add(c.master ? 0 : items.size(), Json.object("GuidBind", c.guid, "EndCardCode", last4(c.number), "BankName", c.bankName,
                                "BankCode", c.bankCode, "CardType", c.type, "IsMaster", c.master, "ChannelPay", 23));
                return ok(Json.object("Items", items));
            }
            case "/user/set/master/card":
            case "/user/remove/bind/card": {
                Card card = null;
                for (Card c : u.cards) if (c.guid.equals(r.p("GuidBind"))) card = c;
                if (card == null) return err(4404, "银行卡不存在");
                if (route.endsWith("master/card")) {
                    for (Card c : u.cards) c.master = c == card;
                } else {
                    u.cards.remove(card);
                    if (card.master && !u.cards.isEmpty()) u.cards.get(0).master = true;
                }
                return ok(new JsonObject());
            }
            case "/itps/tp/identity/100/info":
                return ok(Json.object("UID", u.guid));
            case "/itps/tp/100/open":
            case "/itps/tp/open/18/empty":
                return ok(new JsonObject());
            case "/itps/tp/user/alipay/open":
                // No third-party account is ever signed here.
                return ok(Json.object("GuidUser", u.guid, "RelationId", "", "TemporaryGuidUser", ""));
            case "/user/thirdparty/open":
                return ok(Json.object("GuidUser", u.guid, "RelationId", ""));
            case "/itps/api/qr/build": // the SDK channel answers a user without a card as unsigned (4216)
                return r.route.startsWith("/itps/api/sdk/") && u.cards.isEmpty() ? err(4216, "未签约免密支付") : qrBuild(u, null);
            case "/itps/api/qr/singleticket/build":
                return u.coupons.isEmpty() ? err(4301, "没有可用的电子单程票") : qrBuild(u, u.coupons.get(0));
            case "/itps/api/qr/trade/record":
            case "/itps/api/qr/across/list": {
                int index = Math.max(1, r.i("Index", 1)), count = Math.max(1, r.i("Count", 10));
                return ok(page(u.across, index, count, "Items"));
            }
            case "/itps/api/qr/trade/list":
                return tradeList(u, r.p("Status"), Math.max(1, r.i("Index", 1)), Math.max(1, r.i("Count", 10)));
            case "/itps/api/qr/trade/detail": {
                Trade t = trades.get(r.p("OrderCode"));
                if (t == null || t.user != u) return err(4404, "GETLISTQRCODEORDER FAILD!ORDER NOT EXISTS");
                JsonObject d = Json.object("OrderCode", t.code, "BeginTimeAcross", t.in.format(Metro.TIME), "EndTimeAcross", t.out.format(Metro.TIME),
                        "MatchType", 1, "BeginStation", t.beginCode, "EndStation", t.endCode, "ChannelPay", 23, "Status", String.valueOf(t.status),
                        "PriceRefund", t.refunded, "PriceActually", t.price);
                if (t.status == 280) d.addProperty("TradeMemo", "扣款失败，请确认银行卡余额后重新支付");
                return ok(d);
            }
            case "/itps/api/qr/trade/abnormal/apply/list":
                return ok(Json.object("Items", new JsonArray(), "Count", 0));
            case "/itps/api/qr/trade/repay": {
                Trade t = trades.get(r.p("OrderCode"));
                if (t == null || t.user != u) return err(4404, "GETLISTQRCODEORDER FAILD!ORDER NOT EXISTS");
                // The payment is handed to the bank; it stays unpaid until the bank reports otherwise.
                return ok(new JsonObject());
            }
            case "/itps/api/qr/trade/refund/list": {
                Trade t = trades.get(r.p("OrderCode"));
                if (t == null || t.user != u) return err(4404, "GETLISTQRCODEORDER FAILD!ORDER NOT EXISTS");
                return ok(Json.object("Count", t.refunds.size(), "Items", t.refunds));
            }
            case "/itps/api/h5/rubbishcoupon/coupon/contains": // Memo: the held ticket's virtual card number; Price: its fare in cents
                return ok(Json.object("ContainsFlag", !u.coupons.isEmpty(), "Memo", u.coupons.isEmpty() ? "" : u.coupons.get(0), "Price", u.coupons.isEmpty() ? 0 : couponPrice()));
            case "/itps/api/h5/rubbishcoupon/coupon/qrcode/authentication":
                return ok(Json.object("AuthFlag", !u.coupons.isEmpty()));
            case "/itps/api/h5/rubbishcoupon/coupon/orderlist":
                return ok(new JsonArray());
            case "/itps/api/h5/rubbishcoupon/coupon/trade/query":
                return ok(Json.object("IsUseExtra", 0, "CouponPrice", 0, "ExtraPrice", 0));
            case "/itps/api/h5/rubbishcoupon/coupon/repay":
                return err(4404, "GETLISTQRCODEORDER FAILD!ORDER NOT EXISTS");
            case "/itps/message/order":
            case "/itps/message/notice": {
                boolean orders = route.endsWith("order");
                List<JsonObject> all = new ArrayList<>();
                List<JsonObject> source = new ArrayList<>(orders ? u.orderMessages : u.notices);
                if (!orders) for (JsonElement e : content.getAsJsonArray("notices")) source.add(e.getAsJsonObject());
                for (JsonObject o : source) {
                    JsonObject c = o.deepCopy();
                    c.addProperty("IsRead", u.read.contains((orders ? "o" : "n") + Json.string(o, "Id")));
                    if (!c.has("OrderCode")) c.addProperty("OrderCode", "");
                    all.add(c);
                }
                return ok(page(all, Math.max(1, r.i("PageIndex", 1)), Math.max(1, r.i("PageSize", 20)), "Items"));
            }
            case "/itps/message/orders/changeread":
            case "/itps/message/notice/changeread":
                if (Boolean.parseBoolean(r.p("IsRead"))) u.read.add((route.contains("orders") ? "o" : "n") + r.p("Id"));
                else u.read.remove((route.contains("orders") ? "o" : "n") + r.p("Id"));
                return ok(new JsonObject());
            default:
        }
        Matcher m;
        if ((m = Pattern.compile("/itps/tp/user/query/(\\d+)/sign").matcher(route)).matches())
            return ok(Json.object("AgreeStatus", 0));
        if ((m = Pattern.compile("/itps/tp/user/argreement/(\\d+)/signurl").matcher(route)).matches())
            return ok(Json.object("SignUrl", "https://static-pages.example/static/Empower.html?channel=" + m.group(1)));
        if (Pattern.matches("/itps/tp/qr/\\d+/qrcode", route))
            return err(4216, "未签约免密支付");
        if (Pattern.matches("/itps/tp/trade/(mobile/)?\\w+/list", route))
            return tradeList(u, r.p("Status"), Math.max(1, r.i("Page", 1)), Math.max(1, r.i("Size", 10)));
        return null;
    }

    private JsonObject canBind(String number, User u) {
        if (!number.matches("\\d{16,19}")) return ok(Json.object("CanBind", false, "Extension", 0));
        for (Card c : u.cards) if (c.number.equals(number)) return ok(Json.object("CanBind", false, "Extension", 13));
        for (User other : users.values())
            for (Card c : other.cards) if (c.number.equals(number)) return ok(Json.object("CanBind", false, "Extension", 11));
        return ok(Json.object("CanBind", true, "Extension", 0));
    }

    /** Step two of binding: the bank's confirmation page. The card is bound when the bank reports back (a test hook). */
    private JsonObject bindRequest(Req r, User u) {
        String number = r.p("AccountNumber");
        if (!number.matches("\\d{16,19}") || r.p("CustomerName").isEmpty() || r.p("CertifiId").length() < 15)
            return err(4142, "银行卡信息有误");
        Card c = new Card();
        c.number = number;
        c.name = r.p("CustomerName");
        describe(c);
        u.pending = c;
        String body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>银联无卡支付开通</title></head><body>"
                + "<h3>" + (c.bankName.isEmpty() ? "银联卡" : c.bankName) + " 尾号" + last4(number) + "</h3>"
                + "<p>持卡人：" + c.name + "，预留手机：" + r.p("Mobilephone") + "</p>"
                + "<p>请在银行页面完成开通验证。</p>"
                + "<button onclick=\"window.ucityApp &amp;&amp; ucityApp.onBindBankCardSuccess()\">完成</button></body></html>";
        return ok(Json.object("Body", body));
    }

    /** A batch of ride codes: on the bound card, or on an electronic single ticket (coupon) when one is given. */
    private JsonObject qrBuild(User u, String coupon) {
        if (coupon == null && u.cards.isEmpty()) return err(4142, "请先绑定银行卡");
        int seconds = 60;
        LocalDateTime begin = LocalDateTime.now().withNano(0);
        List<JsonObject> list = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            String invalid = begin.plusSeconds((long) seconds * i).format(Metro.TIME);
            list.add(Json.object("Content", sha(u.guid + "|" + coupon + "|" + invalid + "|" + random.nextInt()).substring(0, 48).toUpperCase(), "TimeInvalid", invalid));
        }
        return ok(Json.object("TimeBeginBuild", begin.format(Metro.TIME), "EffectiveSeconds", seconds, "ListQRCodeDetail", list));
    }

    private JsonObject tradeList(User u, String status, int index, int count) {
        List<JsonObject> items = new ArrayList<>();
        for (int i = u.trades.size() - 1; i >= 0; i--) {
            Trade t = u.trades.get(i);
            if (status.equals("280") && t.status != 280 || status.equals("290") && t.status == 280) continue;
            items.add(Json.object("OrderCode", t.code, "StationBeginName", name(t.beginCode), "StationEndName", name(t.endCode),
                    "TimeCreate", t.out.format(Metro.TIME), "PriceActually", t.price, "Status", t.status, "PriceRefund", t.refunded, "ChannelPay", 23));
        }
        return ok(page(items, index, count, "Items"));
    }

    // ---- content ----------------------------------------------------------------------------

    JsonObject loopPictures(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : content.getAsJsonArray("loop")) {
            JsonObject o = e.getAsJsonObject();
            if (r.p("Location").isEmpty() || r.p("Location").equals(Json.string(o, "Location")))
                list.add(Json.object("Photo", o.get("Photo"), "JumpType", 9, "JumpID", "", "Category", Json.string(o, "Location"),
                        "JumpJSON", Json.write(Json.object("id", o.get("Url")))));
        }
        return ok(Json.object("LoopList", list.subList(0, Math.min(list.size(), r.i("Count", 10)))));
    }

    JsonObject news(Req r) {
        List<JsonObject> list = new ArrayList<>();
        String tag = r.p("TagID").isEmpty() ? "0" : r.p("TagID");
        for (JsonElement e : content.getAsJsonArray("news")) {
            JsonObject o = e.getAsJsonObject();
            if (!tag.equals("0") && !tag.equals(Json.string(o, "TagID"))) continue;
            if (r.p("IsTop").equals("1") && !Json.string(o, "IsTop").equals("1")) continue;
            if (!r.p("StartTime").isEmpty() && Json.string(o, "PublishTime").compareTo(r.p("StartTime")) < 0) continue;
            list.add(Json.object("Id", o.get("Id"), "ID", o.get("Id"), "Name", o.get("Name"), "PublishTime", o.get("PublishTime"),
                    "Url", "https://app.transit.example/news/" + Json.string(o, "Id") + ".html", "Images", o.get("Images"),
                    "Type", o.get("Type"), "IsTop", o.get("IsTop"), "Category", o.get("TagID")));
        }
        return ok(page(list, Math.max(1, r.i("PageIndex", 1)), Math.max(1, r.i("Count", 20)), "NewsList"));
    }

    /** The page of a news item (its Url), or null. */
    String newsPage(String route) {
        Matcher m = Pattern.compile("/news/(\\d+)\\.html").matcher(route);
        if (!m.matches()) return null;
        for (JsonElement e : content.getAsJsonArray("news")) {
            JsonObject o = e.getAsJsonObject();
            if (Json.string(o, "Id").equals(m.group(1)))
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Json.string(o, "Name") + "</title></head><body><h3>"
                        + Json.string(o, "Name") + "</h3><p>" + Json.string(o, "PublishTime") + "</p></body></html>";
        }
        return null;
    }

    private JsonObject events(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : content.getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.addProperty("TimeInvalid", LocalDateTime.parse(Json.string(o, "TimeInvalid"), Metro.TIME).atZone(ZoneId.systemDefault()).toEpochSecond());
            list.add(o);
        }
        return ok(page(list, Math.max(1, r.i("PageIndex", 1)), Math.max(1, r.i("PageSize", 20)), "Items"));
    }

    // ---- stations, lines, buses -------------------------------------------------------------

    private JsonObject stationList() {
        List<JsonObject> items = new ArrayList<>();
        for (Metro.Line l : metro.lines)
            for (int i = 0; i < l.stops.size(); i++) {
                Metro.Station s = l.stops.get(i);
                StringBuilder landmarks = new StringBuilder();
                JsonArray exits = metro.net.getAsJsonObject("exits").getAsJsonArray(String.valueOf(s.id));
                if (exits != null)
                    for (JsonElement x : exits)
                        for (String n : Metro.strings(x.getAsJsonObject().getAsJsonArray("Landmarks")))
                            landmarks.append(landmarks.length() > 0 ? " " : "").append(n);
                items.add(Json.object("Code", l.codes.get(i), "Name", s.name, "Letter", s.letter.substring(0, 1), "Landmark", landmarks.toString(),
                        "Line", String.format("%02d", l.id), "StationId", s.id,
                        "MapX", (int) ((s.lng - 121.48) * 20000), "MapY", (int) ((29.96 - s.lat) * 20000))); // offline map point
            }
        return ok(Json.object("Items", items));
    }

    private Metro.Station station(String id) {
        try {
            return metro.stations.get(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonObject estimate(Req r) {
        Metro.Station a = station(r.p("StartStationId")), b = station(r.p("EndStationId"));
        if (a == null || b == null) return err(4404, "站点不存在");
        Metro.Trip t = metro.trip(a, b);
        return ok(Json.object("Price", t.price, "PathCount", t.stops, "CostTime", t.minutes, "ChangeCount", t.changes,
                "ChangeStationName", String.join("、", t.changeNames)));
    }

    private JsonObject stationRoutes(String route) {
        Matcher m = Pattern.compile("/stations/(\\d+)(/around)?").matcher(route);
        if (m.matches()) {
            Metro.Station s = station(m.group(1));
            if (s == null) return err(4404, "站点不存在");
            return ok(m.group(2) == null ? metro.station(s) : around(s));
        }
        m = Pattern.compile("/stationlines/scheduletime/(\\d+)").matcher(route);
        if (m.matches()) {
            Metro.Station s = station(m.group(1));
            if (s == null) return err(4404, "站点不存在");
            return ok(metro.schedule(s, LocalDateTime.now()));
        }
        return null;
    }

    private JsonObject around(Metro.Station s) {
        JsonArray exits = metro.net.getAsJsonObject("exits").getAsJsonArray(String.valueOf(s.id));
        JsonArray facilities = metro.net.getAsJsonObject("facilities").getAsJsonArray(String.valueOf(s.id));
        List<JsonObject> landmarks = new ArrayList<>(), busstops = new ArrayList<>(), bikePoints = new ArrayList<>();
        for (JsonElement e : exits == null ? new JsonArray() : exits) {
            JsonObject x = e.getAsJsonObject();
            List<JsonObject> names = new ArrayList<>();
            for (String n : Metro.strings(x.getAsJsonArray("Landmarks"))) names.add(Json.object("Name", n));
            landmarks.add(Json.object("OutboundName", x.get("Name"), "Lankmarks", names));
            for (JsonElement b : x.getAsJsonArray("Busstops")) {
                JsonObject stop = b.getAsJsonObject();
                List<JsonObject> lines = new ArrayList<>();
                for (JsonElement id : stop.getAsJsonArray("Lines")) {
                    JsonObject bus = metro.find("buslines", id.getAsString());
                    List<String> stops = Metro.strings(bus.getAsJsonArray("Stops"));
                    int i = stops.indexOf(Json.string(stop, "Name"));
                    for (int flag = 1; flag <= 2; flag++) {
                        int rank = flag == 1 ? i : stops.size() - 1 - i;
                        if (rank == stops.size() - 1) continue;
                        lines.add(Json.object("BuslineId", bus.get("Id"), "BuslineName", bus.get("Name"), "Flag", flag,
                                "EndBusstop", flag == 1 ? stops.get(stops.size() - 1) : stops.get(0), "BusStopId", i + 1, "Strank", rank));
                    }
                }
                busstops.add(Json.object("ShowBusstopName", stop.get("Name"), "Buslines", lines));
            }
            for (JsonElement b : x.getAsJsonArray("Bikes"))
                bikePoints.add(Json.object("BikeId", b.getAsJsonObject().get("Id"), "BikeName", b.getAsJsonObject().get("Name")));
        }
        return Json.object("OutboundLankmarks", landmarks, "OutboundBusstops", busstops, "OutboundBikes", bikePoints,
                "StationFacilties", facilities == null ? new JsonArray() : facilities);
    }

    /** Bus positions: buses leave each terminus every Headway minutes from First to Last and take StopMinutes per stop. */
    private JsonObject busRoutes(Req r, String route) {
        Matcher m = Pattern.compile("/buslines/(\\d+)/(info|vehiclepos|(\\d)/(\\d+))").matcher(route);
        if (!m.matches()) return null;
        JsonObject bus = metro.find("buslines", m.group(1));
        if (bus == null) return err(4404, "线路不存在");
        int flag = m.group(3) != null ? Integer.parseInt(m.group(3)) : r.i("Flag", 1);
        List<String> stops = Metro.strings(bus.getAsJsonArray("Stops"));
        if (flag == 2) Collections.reverse(stops);
        LocalTime first = LocalTime.parse(Json.string(bus, "First")), last = LocalTime.parse(Json.string(bus, "Last"));
        int headway = bus.get("Headway").getAsInt(), per = bus.get("StopMinutes").getAsInt();
        if (m.group(2).equals("info")) {
            List<JsonObject> list = new ArrayList<>();
            for (int i = 0; i < stops.size(); i++) list.add(Json.object("BusStopName", stops.get(i), "Strank", i));
            return ok(Json.object("BuslineId", bus.get("Id"), "BusLineName", bus.get("Name"), "StartStationName", stops.get(0),
                    "EndStationName", stops.get(stops.size() - 1), "StartTime", Json.string(bus, "First"), "EndTime", Json.string(bus, "Last"), "BusStopList", list));
        }
        double now = LocalTime.now().toSecondOfDay() / 60.0;
        List<Double> positions = new ArrayList<>(); // stops travelled by each bus on the road
        for (int d = first.toSecondOfDay() / 60; d <= last.toSecondOfDay() / 60; d += headway) {
            double p = (now - d) / per;
            if (p >= 0 && p <= stops.size() - 1) positions.add(p);
        }
        if (m.group(2).equals("vehiclepos")) {
            List<JsonObject> list = new ArrayList<>();
            for (double p : positions) list.add(Json.object("Strank", (int) p, "Position", p - Math.floor(p) < 0.25 ? 1 : 2));
            return ok(list);
        }
        int target = flag == 1 ? Integer.parseInt(m.group(4)) - 1 : stops.size() - Integer.parseInt(m.group(4));
        double best = -1;
        for (double p : positions) if (p <= target && p > best) best = p;
        int minutes, away;
        if (best >= 0) {
            minutes = (int) Math.ceil((target - best) * per);
            away = target - (int) Math.floor(best);
        } else {
            int next = -1;
            for (int d = first.toSecondOfDay() / 60; d <= last.toSecondOfDay() / 60 && next < 0; d += headway) if (d > now) next = d;
            if (next < 0 || target < 0 || target >= stops.size()) return err(4404, "暂无车辆");
            minutes = (int) Math.ceil(next - now) + target * per;
            away = target;
        }
        return ok(Json.object("DURAS", Collections.singletonList(Json.object("DURA", minutes, "STATIONS", away))));
    }
}
