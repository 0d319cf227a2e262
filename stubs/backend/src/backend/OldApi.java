// Stand-in back end: the older generation's endpoints (task/ classes: accounts with passwords and WeChat bindings, favourite stations, lines, routes, version compare; OldShop the rest), on the same state as Api.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the older app's paths on the shared Api state. Each request goes to OldShop first, and
 * paths outside /ums/, /swms/ and /update/ return null. Sign-up, login, password change, WeChat
 * sign-in and binding, version compare, the line list, route planning, train times and station
 * detail work without a session; every other path needs a token found in api.tokens, and without
 * one it gives error 101. WeChat bindings are kept here by unionid. Binding an account that is
 * already bound to another unionid is refused with code 109 and recorded in pending by phone;
 * /ums/wxum/overridemobile, with a texted code, then moves the binding. Text codes are checked
 * through Api and removed after a successful use. Train-time replies are serialised, DES-encrypted
 * and Base64-encoded. Versions compare part by part with non-digits dropped, so 1.10 is newer than
 * 1.9, and a missing part counts as 0.
 */
final class OldApi {
    private final Api api;
    private final OldShop shop;
    /** WeChat accounts (unionid) and the users they sign in; bindings refused for a phone that has another, until overridden. */
    private final Map<String, Api.User> weChat = new HashMap<>();
    private final Map<String, String> pending = new HashMap<>();

    OldApi(Api api) {
        this.api = api;
        shop = new OldShop(api);
    }

    boolean pay(String orderCode) {
        return shop.pay(orderCode);
    }

    private JsonObject session(Api.User u) {
        return Json.object("UserId", u.guid, "Token", api.login(u), "Time", Api.now());
    }

    private JsonObject station(Metro.Station s, Api.User u) {
        return Json.object("ID", s.id, "Name", s.name, "LineNOs", api.metro.lineIds(s), "IsCollect", u != null && u.collected.contains(s.id));
    }

    /** An older-generation reply, or null when the path is none of theirs. */
    JsonObject handle(Req r, String route) {
        Api.User u = api.tokens.get(r.token());
        JsonObject sold = shop.handle(r, route, u);
        if (sold != null) return sold;
        if (!route.startsWith("/ums/") && !route.startsWith("/swms/") && !route.startsWith("/update/")) return null;
        switch (route) {
            case "/update/compareversion": {
                String current = Json.string(api.content.getAsJsonObject("version"), "Version");
                boolean need = !r.p("Version").isEmpty() && compare(r.p("Version"), current) < 0;
                List<JsonObject> list = new ArrayList<>();
                if (need) list.add(Json.object("FilesVersion", current));
                return Api.ok(Json.object("NeedUpdate", need, "UpdateSize", "0", "UpdateVersionList", list, "Message", need ? "发现新版本 " + current : ""));
            }
            case "/ums/um/createvcodebymobile":
                if (!Api.phone(r.p("MobilePhone"))) return Api.err(4001, "手机号格式不正确");
                api.sendCode(r.p("MobilePhone"), 4);
                return Api.ok(new JsonObject());
            case "/ums/um/registerbymobile": {
                String phone = r.p("MobilePhone");
                if (!Api.phone(phone) || r.p("Password").isEmpty()) return Api.err(4001, "手机号或密码格式不正确");
                if (!api.checkCode(phone, r.p("VCode"))) return Api.err(4101, "验证码错误");
                Api.User user = api.users.get(phone);
                if (user != null && user.password != null) return Api.err(4102, "该手机号已注册");
                api.codes.remove(phone);
                user = api.account(phone);
                user.password = r.p("Password");
                return Api.ok(session(user));
            }
            case "/ums/um/login": {
                Api.User user = api.users.get(r.p("UserName"));
                if (user == null || user.password == null || !user.password.equalsIgnoreCase(r.p("Pwd")))
                    return Api.err(4103, "用户名或密码错误");
                return Api.ok(session(user));
            }
            case "/ums/um/changepasswordbymobile": {
                String phone = r.p("MobilePhone");
                Api.User user = api.users.get(phone);
                if (user == null) return Api.err(4104, "该手机号未注册");
                if (!api.checkCode(phone, r.p("vcode")) || r.p("Password").isEmpty()) return Api.err(4101, "验证码错误");
                api.codes.remove(phone);
                user.password = r.p("Password");
                return Api.ok(new JsonObject());
            }
            case "/ums/um/loginbyweixinauthorization": { // a WeChat account not yet bound gets UserId "0"
                Api.User user = weChat.get(r.p("UnionID"));
                return Api.ok(user != null ? session(user) : Json.object("UserId", "0", "Token", "", "Time", Api.now()));
            }
            case "/ums/um/firsttimeweixinauthorization": { // the app sends the WeChat unionid as OpenID here; BindType 2: to this phone's account, 1: to a new one
                String id = r.p("OpenID");
                Api.User user = r.p("BindType").equals("1") ? new Api.User() : api.users.get(r.p("UserName"));
                if (id.isEmpty()) return Api.err(4001, "微信授权信息缺失");
                if (user == null || user.phone != null && (user.password == null || !user.password.equalsIgnoreCase(r.p("Password"))))
                    return Api.err(500, "用户名或密码错误"); // the binding page tells only code 500 (as "请检查网络")
                if (weChat.containsValue(user) && weChat.get(id) != user) {
                    pending.put(user.phone, id);
                    return Api.err(109, "已存在绑定关系,是否覆盖");
                }
                if (user.phone == null) user.phone = "";
                weChat.put(id, user);
                return Api.ok(session(user));
            }
            case "/ums/wxum/overridemobile": { // binds the phone's account to the WeChat account it was refused for, with the texted code
                String phone = r.p("MobilePhone"), id = pending.get(phone);
                if (!api.checkCode(phone, r.p("RandomCode"))) return Api.err(4101, "验证码错误");
                if (id == null) return Api.err(4404, "没有待覆盖的绑定");
                api.codes.remove(phone);
                pending.remove(phone);
                weChat.values().remove(api.users.get(phone));
                weChat.put(id, api.users.get(phone));
                return Api.ok(session(api.users.get(phone)));
            }
            case "/swms/slim/getline1": {
                JsonArray lines = new JsonArray();
                for (Metro.Line l : api.metro.lines) {
                    List<JsonObject> stations = new ArrayList<>();
                    for (Metro.Station s : l.stops) stations.add(station(s, u));
                    lines.add(Json.object("ID", l.id, "Name", l.name, "LineNo", l.id, "StationList", stations));
                }
                return Api.ok(lines);
            }
            case "/swms/ssim/getpathlineinfo2":
                return path(r);
            case "/swms/ssim/getstationsintimedatalist3":
                return inTime(r.p("ids"));
            case "/swms/ssim/getstation_ext_stationdetail":
                return detail(stationOf(r.p("ID")));
            case "/swms/ssim/gethomepagstations":
                if (r.p("IsGuest").equals("1")) return Api.ok(new JsonArray()); // a guest has collected no stations
                break;
            default:
        }
        if (u == null) return Api.err(101, "登录过期，请重新登录");
        switch (route) {
            case "/ums/um/getcurrentuser":
                return Api.ok(Json.object("UserName", u.phone, "NickName", u.nick, "Mobile", u.phone, "Gender", u.gender, "HeadUrl", u.head,
                        "Email", "", "Integral", u.coin, "TotalIntegral", u.coin, "Level", 1, "NextLevelRate", 0.0,
                        "IsSignChecked", String.valueOf(LocalDate.now().equals(u.signed))));
            case "/ums/um/editusernickname":
                u.nick = r.p("NickName");
                return Api.ok(new JsonObject());
            case "/ums/um/edituserheadimg": // the picture is kept and served at the user's new HeadUrl
                if (r.files.get("image") == null) return Api.err(4001, "请选择图片");
                u.head = api.upload(r.files.get("image"));
                return Api.ok(new JsonObject());
            case "/ums/um/editusergender":
                u.gender = r.p("gender");
                return Api.ok(new JsonObject());
            case "/ums/um/changemobilephone": {
                String phone = r.p("NewMobilePhone");
                if (!Api.phone(phone)) return Api.err(4001, "手机号格式不正确");
                if (!api.checkCode(phone, r.p("VCode"))) return Api.err(4101, "验证码错误");
                if (api.users.containsKey(phone)) return Api.err(4102, "该手机号已注册");
                api.codes.remove(phone);
                api.users.remove(u.phone);
                u.phone = phone;
                api.users.put(phone, u);
                return Api.ok(new JsonObject());
            }
            case "/ums/um/signcheck": {
                int add = api.sign(u);
                if (add < 0) return Api.err(4301, "今日已签到");
                return Api.ok(Json.object("AddScore", add, "Score", u.coin));
            }
            case "/swms/ssim/gethomepagstations":
            case "/swms/ssim/getstationcollectlist": {
                JsonArray list = new JsonArray();
                for (int id : u.collected) list.add(station(api.metro.stations.get(id), u));
                return Api.ok(list);
            }
            case "/swms/ssim/collectandcanelstation": {
                Metro.Station s = stationOf(r.p("StationID"));
                if (s == null) return Api.err(4404, "站点不存在");
                boolean collect = r.p("IsCollect").equalsIgnoreCase("true") || r.p("IsCollect").equals("1");
                u.collected.remove((Integer) s.id);
                if (collect) u.collected.add(s.id);
                return Api.ok(Json.object("StationId", String.valueOf(s.id), "IsCollect", collect, "Msg", collect ? "收藏成功" : "已取消收藏"));
            }
            case "/swms/ssim/collectstationstatus": {
                Metro.Station s = stationOf(r.p("StationID"));
                if (s == null) return Api.err(4404, "站点不存在");
                boolean has = u.collected.contains(s.id);
                return Api.ok(Json.object("UserID", u.guid, "StationId", String.valueOf(s.id), "HasCollected", has, "IsCollect", has, "Status", true, "Msg", ""));
            }
            case "/swms/ssim/changecollectstation": {
                List<Integer> ids = new ArrayList<>();
                for (String id : r.p("Ids").split(",")) {
                    Metro.Station s = stationOf(id.trim());
                    if (s != null && !ids.contains(s.id)) ids.add(s.id);
                }
                u.collected.clear();
                u.collected.addAll(ids);
                return Api.ok(new JsonObject());
            }
            default:
                return null;
        }
    }

    private Metro.Station stationOf(String id) {
        try {
            return api.metro.stations.get(Integer.valueOf(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Next trains per collected station, two directions per line, its Data DES-encrypted as the app reads it (util.des). */
    private JsonObject inTime(String ids) {
        LocalDateTime now = LocalDateTime.now();
        JsonArray out = new JsonArray();
        for (String id : ids.split(",")) {
            Metro.Station s = stationOf(id.trim());
            if (id.isEmpty()) continue; // none collected
            if (s == null) return Api.err(4404, "站点不存在");
            JsonArray data = new JsonArray();
            for (Metro.Line l : s.lines)
                for (int flag = 1; flag <= 2; flag++) {
                    int off = Metro.offset(l, l.stops.indexOf(s), flag);
                    Metro.Station from = l.stops.get(flag == 1 ? 0 : l.stops.size() - 1), to = l.stops.get(flag == 1 ? l.stops.size() - 1 : 0);
                    List<JsonObject> next = new ArrayList<>();
                    LocalDate day = now.toLocalDate();
                    for (LocalDateTime t = day.atTime(l.first).plusMinutes(off); s != to && !t.isAfter(day.atTime(l.last).plusMinutes(off)) && next.size() < 2; t = t.plusMinutes(l.headway))
                        if (!t.isBefore(now)) next.add(Json.object("InStationTime", Json.object("Hour", t.getHour(), "Minute", t.getMinute(), "Second", 0),
                                "RemainingTime", Duration.between(now, t).getSeconds(), "UpdateTime", Api.now()));
                    data.add(Json.object("Name", s.name, "LineNo", String.valueOf(l.id), "StartStation", from.name, "EndStation", to.name,
                            "StartTime", s == to ? "" : Metro.plus(l.first, off).format(Metro.HM), "EndTime", s == to ? "" : Metro.plus(l.last, off).format(Metro.HM), "InTimeSchedules", next));
                }
            out.add(Json.object("StationTimeData", data));
        }
        try {
            Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8))));
            return Api.ok(Base64.getEncoder().encodeToString(c.doFinal(out.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A station's lines, exits with landmarks, bus lines and bike points (network.json), and its floor map. */
    private JsonObject detail(Metro.Station s) {
        if (s == null) return Api.err(4404, "站点不存在");
        List<JsonObject> lines = new ArrayList<>(), exits = new ArrayList<>();
        for (Metro.Line l : s.lines)
            for (int flag = 1; flag <= 2; flag++) {
                int off = Metro.offset(l, l.stops.indexOf(s), flag);
                Metro.Station to = l.stops.get(flag == 1 ? l.stops.size() - 1 : 0);
                lines.add(Json.object("ID", l.id, "TypeName", l.name, "HandTime", Metro.plus(l.first, off).format(Metro.HM), "EndTime", Metro.plus(l.last, off).format(Metro.HM),
                        "Way", to.name + "方向", "StartStation", l.stops.get(flag == 1 ? 0 : l.stops.size() - 1).name, "EndStation", to.name));
            }
        JsonArray xs = api.metro.net.getAsJsonObject("exits").getAsJsonArray(String.valueOf(s.id));
        for (JsonElement e : xs == null ? new JsonArray() : xs) {
            JsonObject x = e.getAsJsonObject();
            List<JsonObject> marks = new ArrayList<>(), stops = new ArrayList<>(), bikes = new ArrayList<>(), buses = new ArrayList<>();
            for (String n : Metro.strings(x.getAsJsonArray("Landmarks"))) marks.add(Json.object("ID", marks.size() + 1, "Name", n, "Type", 1));
            for (JsonElement b : x.getAsJsonArray("Busstops")) {
                stops.add(Json.object("ID", stops.size() + 1, "Name", b.getAsJsonObject().get("Name")));
                for (JsonElement id : b.getAsJsonObject().getAsJsonArray("Lines"))
                    buses.add(Json.object("Name", api.metro.find("buslines", id.getAsString()).get("Name"), "BusStationIDs", String.valueOf(stops.size()), "Type", 1));
            }
            for (JsonElement b : x.getAsJsonArray("Bikes")) bikes.add(Json.object("ID", b.getAsJsonObject().get("Id"), "Name", b.getAsJsonObject().get("Name"), "Type", 1));
            exits.add(Json.object("ID", exits.size() + 1, "Name", x.get("Name"), "X", s.lng, "Y", s.lat, "StationID", s.id, "CoordType", "bd09ll", "LandmarkList", marks,
                    "BusStationList", stops, "BikePointList", bikes, "FacilityList", new JsonArray(), "BusLineList", buses));
        }
        return Api.ok(Json.object("ID", s.id, "Name", s.name, "EnglishName", s.en, "X", s.lng, "Y", s.lat, "CoordType", "bd09ll", "ImageUrl", s.map, "StationUrl", s.map,
                "StationWikiUrl", "", "FacilityUrl", "", "ShareUrl", "", "StationMerchantUrl", "", "Flag", null, "LineList", lines, "ExitList", exits));
    }

    private JsonObject path(Req r) {
        Metro.Station a = stationOf(r.p("startStationID")), b = stationOf(r.p("endStationID"));
        if (a == null || b == null) return Api.err(4404, "站点不存在");
        Metro.Trip t = api.metro.trip(a, b);
        List<JsonObject> legs = new ArrayList<>();
        for (Metro.Leg leg : t.legs) {
            Metro.Station end = leg.flag() == 1 ? leg.line.stops.get(leg.line.stops.size() - 1) : leg.line.stops.get(0);
            legs.add(Json.object("CostTime", leg.minutes, "LineNO", leg.line.id, "Way", end.name, "PathCount", leg.stops,
                    "StartStation", leg.from.name, "StartStationEnglishName", leg.from.en, "StartStationId", leg.from.id,
                    "EndStation", leg.to.name, "EndStationEnglishName", leg.to.en, "EndStationId", leg.to.id));
        }
        return Api.ok(Json.object("Price", t.price, "PathCount", t.stops, "Change", t.changes, "Distance", String.format("%.1f", t.km),
                "CostTime", t.minutes, "PathInfos", legs));
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
