// Stand-in back end: the older generation's shop, addresses, orders, points, favourites, community posts and map points, from in-memory state per user.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves the older app's shop, CMS and GIS routes from the shared content JSON and metro station
 * data, together with per-user in-memory lists of addresses, orders, favourites and returns keyed
 * by the user object; lost-item posts and other posts are shared by all users. handle first
 * answers the routes that work without a login; for a set of user-bound routes it gives a
 * login-expired error when there is no user, and for other unknown routes it gives null. One
 * counter, nextId, numbers addresses, orders, returns and posts, so within one OldShop no two of
 * them get the same number. Orders bought with money start at status 10 (awaiting payment), and
 * orders bought with points start at 25; an order moves from 10 to 25 only through pay, which also
 * sends the user a notice. Smart-box occupancy is counted afresh from the orders' EquipmentID on
 * each request, and nothing ever frees a cell.
 */
final class OldShop {
    private final Api api;
    private final Map<Api.User, List<JsonObject>> addrs = new HashMap<>(), orders = new HashMap<>(), fms = new HashMap<>(), returns = new HashMap<>();
    private final List<JsonObject> lost = new ArrayList<>(), posts = new ArrayList<>();
    private int nextId = 1000;
    private static final int CELLS = 4;
    /** The page of a business district, its news items (a button to the good they tell of) and guides. */
    private static final String PAGE = "https://static-pages.example/static/BusinessDistrict.html";

    OldShop(Api api) {
        this.api = api;
    }

    private static <T> List<T> of(Map<Api.User, List<T>> m, Api.User u) {
        return m.computeIfAbsent(u, k -> new ArrayList<>());
    }

    private JsonObject good(String id) {
        for (JsonElement e : api.content.getAsJsonArray("goods"))
            if (Json.string(e.getAsJsonObject(), "ID").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private JsonArray goods(String type) {
        JsonArray a = new JsonArray();
        for (JsonElement e : api.content.getAsJsonArray("goods")) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            if (!Json.string(g, "BusinessType").equals(type)) continue;
            g.addProperty("Image", g.getAsJsonArray("Picture").get(0).getAsString());
            g.addProperty("Desccription", Json.string(g, "Description"));
            g.addProperty("Surplus", g.get("Inventory").getAsInt());
            a.add(g);
        }
        return a;
    }

    private JsonObject find(List<JsonObject> list, String key, String id) {
        for (JsonObject o : list) if (Json.string(o, key).equals(id)) return o;
        return null;
    }

    private JsonObject order(Api.User u, JsonObject g, int quantity, double total, int status, String address) {
        JsonObject item = Json.object("ID", Json.string(g, "ID"), "Name", Json.string(g, "Name"), "NewPrice", g.get("NewPrice"), "OldPrice", g.get("OldPrice"),
                "Image", g.getAsJsonArray("Picture").get(0), "Quantity", quantity, "BusinessType", Json.string(g, "BusinessType"), "VouchId", "");
        int id = ++nextId;
        JsonObject o = Json.object("ID", id, "OrderSumID", id, "OnlyOne", "1", "Status", status, "StatusDisplay", status == 10 ? "待付款" : "待发货", "Returned", 0.0,
                "BusinessType", Json.string(g, "BusinessType"), "TotalCount", quantity, "TotalPrice", total, "GoodsList", Json.array(List.of(item)),
                "OrderCode", "E" + id, "Code", "E" + id, "CreateTime", Api.now(), "Address", address);
        of(orders, u).add(0, o);
        return o;
    }

    /** A pick-up order names the station's service centre it is fetched from (the pick-up points of /ESS/GIM/GetBySelfPoints). */
    private void pickUp(JsonObject o, String poi) {
        Metro.Station s = poi.matches("\\d+") ? api.metro.stations.get(Integer.valueOf(poi)) : null;
        if (s == null) return;
        o.addProperty("BySelfPOI", s.id);
        o.addProperty("BySelfName", s.name);
        o.addProperty("BySelfAddress", s.name + "站服务中心");
    }

    private static boolean running(JsonObject o) {
        return Json.string(o, "BeginTime").compareTo(Api.now()) <= 0 && Api.now().compareTo(Json.string(o, "EndTime")) < 0;
    }

    /** A station's two smart boxes of CELLS cells each; isfull is 1 while a cell is free, as the app reads it. */
    private JsonArray boxes(Metro.Station s) {
        JsonArray a = new JsonArray();
        for (String b : new String[]{"A", "B"}) {
            int used = 0;
            for (List<JsonObject> list : orders.values()) for (JsonObject o : list) if (Json.string(o, "EquipmentID").equals("E" + s.id + b)) used++;
            a.add(Json.object("eid", "E" + s.id + b, "ename", s.name + b + "柜", "isfull", used < CELLS ? 1 : 0, "networkname", b + "柜"));
        }
        return a;
    }

    private JsonObject page(String listName, List<JsonObject> list) {
        return Api.ok(Json.object(listName, Json.array(list), "HasElse", false, "LastId", 0, "PageIndex", 1, "Count", list.size()));
    }

    /** The payment service's notice that an order is paid (a test's call): it then waits for dispatch. */
    boolean pay(String orderCode) {
        for (Map.Entry<Api.User, List<JsonObject>> e : orders.entrySet())
            for (JsonObject o : e.getValue())
                if (Json.string(o, "OrderCode").equals(orderCode) && o.get("Status").getAsInt() == 10) {
                    o.addProperty("Status", 25);
                    o.addProperty("StatusDisplay", "待发货");
                    api.notice(e.getKey(), "付款成功", "订单" + orderCode + "已付款，等待发货。");
                    return true;
                }
        return false;
    }

    /** An older-generation reply for the shop, CMS and GIS paths, or null. */
    JsonObject handle(Req r, String route, Api.User u) {
        switch (route) {
            case "/ess/gim/getgood": {
                JsonObject g = good(r.p("ID"));
                if (g == null) return Api.err(4404, "商品不存在");
                JsonObject d = g.deepCopy();
                d.addProperty("DisplayPicture", g.getAsJsonArray("Picture").get(0).getAsString());
                d.addProperty("Surplus", g.get("Inventory").getAsInt());
                d.addProperty("LimitCount", 0);
                d.addProperty("SalesVolume", 0);
                d.addProperty("CommentCount", 0);
                d.addProperty("CurrentLimit", 0);
                d.addProperty("CanBySelf", true);
                d.add("ShopInfo", new JsonArray());
                d.add("Comment", new JsonArray());
                return Api.ok(d);
            }
            case "/ess/gim/getintegralgoodslist":
                return Api.ok(Json.object("GoodList", goods("5"), "HasElse", false, "LastId", 0));
            case "/ess/gim/getticketlist":
                return Api.ok(Json.object("GoodList", goods("4"), "HasElse", false, "LastId", 0));
            case "/cms/tcm/getnewscategory":
                return Api.ok(api.content.get("newsCategories"));
            case "/cms/tcm/getlostarticlelist":
                return page("NewsList", lost);
            case "/cms/tcm/getnoticelist":
            case "/cms/tcm/getnotice": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement e : api.content.getAsJsonArray("notices")) {
                    JsonObject n = e.getAsJsonObject();
                    list.add(Json.object("Id", n.get("Id"), "ID", n.get("Id"), "Name", n.get("Title"), "Title", n.get("Title"), "Content", n.get("Content"),
                            "PublishTime", n.get("TimeCreate"), "Time", n.get("TimeCreate"), "Url", n.get("JumpUrl"), "Images", new JsonArray()));
                }
                if (route.endsWith("list")) return page("NewsList", list);
                JsonObject n = find(list, "ID", r.p("ID"));
                return n == null ? Api.err(4404, "须知不存在") : Api.ok(n);
            }
            case "/ess/sim/getshoplist": { // shops within R metres (R 0: any distance), nearest first
                double x = Double.parseDouble(r.p("X")), y = Double.parseDouble(r.p("Y"));
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement e : api.content.getAsJsonArray("shops")) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    long m = Math.round(Metro.km(y, x, o.get("Y").getAsDouble(), o.get("X").getAsDouble()) * 1000);
                    if (r.i("R", 0) > 0 && m > r.i("R", 0)) continue;
                    o.addProperty("Distance", m + "m");
                    o.addProperty("Picture", "");
                    list.add(o);
                }
                list.sort((a, b) -> Integer.compare(Integer.parseInt(Json.string(a, "Distance").replace("m", "")), Integer.parseInt(Json.string(b, "Distance").replace("m", ""))));
                return Api.ok(Json.object("ShopList", list.subList(0, Math.min(list.size(), r.i("Count", 10))), "HasElse", list.size() > r.i("Count", 10), "LastId", 0));
            }
            case "/ess/bcms/getbusinessdistrict": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement e : api.content.getAsJsonArray("districts")) {
                    JsonObject d = e.getAsJsonObject();
                    list.add(Json.object("Id", d.get("Id"), "Name", d.get("Name"), "Cover", d.get("Cover"), "Url", PAGE + "?district=" + Json.string(d, "Id")));
                }
                return Api.ok(Json.object("BusinessDistricts", list));
            }
            case "/ess/bcms/getbusinessdistrictnews": { // one district's news (BusinessDistrictID 0: every district's), newest first, a page of Count
                JsonObject d = null;
                List<JsonObject> items = new ArrayList<>();
                for (JsonElement e : api.content.getAsJsonArray("districts")) {
                    if (!r.p("BusinessDistrictID").equals("0") && !r.p("BusinessDistrictID").equals(Json.string(e.getAsJsonObject(), "Id"))) continue;
                    d = e.getAsJsonObject();
                    for (JsonElement n : d.getAsJsonArray("News"))
                        items.add(Json.object("Name", n.getAsJsonObject().get("Name"), "PublishTime", n.getAsJsonObject().get("PublishTime"), "Tag", d.get("Id"), "Content", "",
                                "Images", n.getAsJsonObject().get("Images"), "Url", PAGE + "?goods=" + Json.string(n.getAsJsonObject(), "Goods")));
                }
                if (d == null) return Api.err(4404, "商圈不存在");
                items.sort((a, b) -> Json.string(b, "PublishTime").compareTo(Json.string(a, "PublishTime")));
                int n = Math.max(1, r.i("Count", 10)), from = Math.min(items.size(), (Math.max(1, r.i("PageIndex", 1)) - 1) * n);
                boolean one = !r.p("BusinessDistrictID").equals("0");
                String id = one ? Json.string(d, "Id") : "0";
                return Api.ok(Json.object("BusinessDistrictID", id, "BusinessDistrictName", one ? d.get("Name") : "", "Description", one ? d.get("Description") : "",
                        "HeadImage", one ? d.get("HeadImage") : "", "Count", items.size(), "Introduction", PAGE + "?district=" + id + "&part=intro",
                        "ShoppingGuide", PAGE + "?district=" + id + "&part=ibuy", "TrafficGuide", PAGE + "?district=" + id + "&part=traffic",
                        "Items", items.subList(from, Math.min(items.size(), from + n))));
            }
            case "/ess/ea/getbusinessactivity": { // the district activity running now; none: an empty Url
                for (JsonElement e : api.content.getAsJsonArray("districtActivities"))
                    if (running(e.getAsJsonObject()))
                        return Api.ok(e);
                return Api.ok(Json.object("Name", "", "BeginTime", "", "EndTime", "", "Url", ""));
            }
            case "/cms/tcm/getapphomeadv": { // the home adverts running now
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement e : api.content.getAsJsonArray("homeAdverts"))
                    if (running(e.getAsJsonObject()))
                        list.add(e.getAsJsonObject());
                return Api.ok(Json.object("SubjectList", list));
            }
            case "/ess/sam/getprovince":
                return Api.ok(Json.object("Items", List.of(Json.object("ProvinceID", "33", "ProvinceName", "浙江省"))));
            case "/ess/sam/getcity":
                return Api.ok(Json.object("Items", List.of(Json.object("CityID", "3302", "CityName", "宁波市", "ZipCode", "315000"))));
            case "/ess/sam/getdistrict":
                return Api.ok(Json.object("Items", List.of(Json.object("DistrictID", "330203", "DistrictName", "海曙区"), Json.object("DistrictID", "330212", "DistrictName", "鄞州区"))));
            case "/ess/gim/getbyselfpoints":
            case "/gis/wbim/getwisdombox":
            case "/swms/ssim/getstationssketchpoint": {
                List<JsonObject> list = new ArrayList<>();
                for (Metro.Station s : api.metro.stations.values())
                    list.add(route.contains("wisdom") ? Json.object("networkid", "B" + s.id, "networkname", s.name + "智能柜", "networkaddress", s.name + "站厅", "equipment", boxes(s))
                            : Json.object("ID", s.id, "Id", s.id, "Name", s.name, "Description", s.name + "站服务中心", "LineNOs", api.metro.lineIds(s), "X", s.lng, "Y", s.lat, "Photo", ""));
                return Api.ok(route.contains("byself") ? Json.object("Items", list) : Json.array(list));
            }
            case "/swms/ssim/getstationsandlandmarkwithinitials": { // type 1: the stations, 2: the landmarks at their exits; grouped by initial letter
                Map<String, List<JsonObject>> groups = new TreeMap<>();
                for (Metro.Station s : api.metro.stations.values()) {
                    List<String[]> names = new ArrayList<>(); // name, initials, exit
                    JsonArray exits = api.metro.net.getAsJsonObject("exits").getAsJsonArray(String.valueOf(s.id));
                    if (!r.p("type").equals("2")) names.add(new String[]{s.name, s.letter, ""});
                    else if (exits != null) for (JsonElement x : exits)
                        for (String n : Metro.strings(x.getAsJsonObject().getAsJsonArray("Landmarks")))
                            names.add(new String[]{n, Json.string(api.metro.net.getAsJsonObject("landmarkInitials"), n), Json.string(x.getAsJsonObject(), "Name")});
                    for (String[] n : names)
                        if (n[0].contains(r.p("query")) || n[1].toLowerCase().startsWith(r.p("query").toLowerCase()))
                            groups.computeIfAbsent(n[1].substring(0, 1), k -> new ArrayList<>()).add(Json.object("Initials", n[1], "LandmarkName", n[0],
                                    "LineNos", api.metro.lineIds(s), "OutboundName", n[2], "StationId", s.id, "StationName", s.name, "Type", r.i("type", 1)));
                }
                JsonArray data = new JsonArray();
                for (Map.Entry<String, List<JsonObject>> g : groups.entrySet()) {
                    for (JsonObject o : g.getValue()) o.addProperty("Count", g.getValue().size());
                    data.add(Json.object("Key", g.getKey(), "Landmarks", g.getValue()));
                }
                return Api.ok(data);
            }
            default:
        }
        if (u == null) return route.startsWith("/ess/") || route.startsWith("/pay/") || route.startsWith("/ums/fm/") || route.startsWith("/cms/tcm/set")
                || route.equals("/ums/um/scorehistory") || route.equals("/ums/um/scoretopten") || route.equals("/ums/um/getmessages") ? Api.err(101, "登录过期，请重新登录") : null;
        switch (route) {
            case "/ess/sam/getaddrlist":
                return Api.ok(Json.object("AddressList", Json.array(of(addrs, u))));
            case "/ess/sam/getaddr": {
                JsonObject a = find(of(addrs, u), "Id", r.p("ID"));
                return a == null ? Api.err(4404, "地址不存在") : Api.ok(a);
            }
            case "/ess/sam/addorupdateaddr": {
                if (r.p("RevName").isEmpty() || !Api.phone(r.p("Mobile"))) return Api.err(4001, "收货人或手机号不正确");
                JsonObject a = find(of(addrs, u), "Id", r.p("UpdateId"));
                if (a == null) of(addrs, u).add(a = Json.object("Id", String.valueOf(++nextId), "UserId", u.guid));
                boolean def = r.p("IsDefault").equalsIgnoreCase("true") || of(addrs, u).size() == 1;
                if (def) for (JsonObject o : of(addrs, u)) o.addProperty("IsDefault", false);
                for (String k : new String[]{"Province", "City", "Area", "Street", "Postcode", "RevName", "Mobile"}) a.addProperty(k, r.p(k));
                a.addProperty("ProvinceID", r.p("ProvId"));
                a.addProperty("CityID", r.p("CityId"));
                a.addProperty("AreaID", r.p("AreaId"));
                a.addProperty("Telephone", r.p("Mobile"));
                a.addProperty("DetailAddress", r.p("Province") + r.p("City") + r.p("Area") + r.p("Street"));
                a.addProperty("IsDefault", def);
                return Api.ok(new JsonObject());
            }
            case "/ess/sam/removeaddr":
                return of(addrs, u).remove(find(of(addrs, u), "Id", r.p("ID"))) ? Api.ok(new JsonObject()) : Api.err(4404, "地址不存在");
            case "/ess/om/createsinglevirtualorder":
            case "/ess/om/createsingleorder": {
                JsonObject s = Json.parse(r.p("SalesJson")).getAsJsonObject(), g = good(Json.string(s, "GoodsID"));
                int n = s.get("Quantity").getAsInt();
                if (g == null) return Api.err(4404, "商品不存在");
                if (n < 1 || n > g.get("Inventory").getAsInt()) return Api.err(4501, "库存不足");
                double postage = s.get("SendType").getAsInt() == 1 ? g.get("Postage").getAsDouble() : 0;
                if (route.endsWith("virtualorder")) return Api.ok(Json.object("Postage", postage));
                double total = g.get("NewPrice").getAsDouble() * n + postage;
                JsonObject o = order(u, g, n, total, 10, Json.string(s, "DetailAddress")), a = find(of(addrs, u), "Id", Json.string(s, "SendId"));
                o.addProperty("SendMethod", Json.string(s, "SendType"));
                o.addProperty("EquipmentID", Json.string(s, "EquipmentID"));
                if (s.get("SendType").getAsInt() == 2) pickUp(o, Json.string(s, "SendId"));
                o.addProperty("Address", (a != null ? a : Json.object("DetailAddress", Json.string(s, "DetailAddress"))).toString());
                return Api.ok(Json.object("PaySumOrderID", o.get("ID"), "TotalPrice", total, "GoodsName", Json.string(g, "Name"), "GoodsDescription", Json.string(g, "Description")));
            }
            case "/ess/om/integralexchange": {
                JsonObject g = good(r.p("GoodsID"));
                int n = r.i("Quantity", 1);
                if (g == null || !Json.string(g, "BusinessType").equals("5")) return Api.err(4404, "商品不存在");
                int cost = (int) g.get("NewPrice").getAsDouble() * n;
                if (cost > u.coin) return Api.err(4502, "积分不足");
                u.coin -= cost;
                u.scores.add(0, Json.object("UserID", u.id, "Opration", 2, "CreateTime", Api.now().substring(0, 16), "Value", cost, "Remark", "兑换" + Json.string(g, "Name")));
                pickUp(order(u, g, n, cost, 25, r.p("AddressID")), r.p("BySelfPOI"));
                return Api.ok(new JsonObject());
            }
            case "/ess/om/getordersbyuser":
                return Api.ok(Json.object("OrderList", Json.array(of(orders, u)), "HasElse", false, "LastId", 0));
            case "/ess/om/getorder": {
                JsonObject o = find(of(orders, u), "ID", r.p("orderid"));
                if (o == null) return Api.err(4404, "订单不存在");
                JsonObject d = o.deepCopy();
                JsonArray goods = new JsonArray();
                for (JsonElement e : o.getAsJsonArray("GoodsList")) {
                    JsonObject g = e.getAsJsonObject();
                    goods.add(Json.object("ID", g.get("ID"), "Name", g.get("Name"), "Price", g.get("NewPrice"), "Count", g.get("Quantity"), "Picture", g.get("Image"), "BusinessType", g.get("BusinessType"), "ValidateCodeList", new JsonArray()));
                }
                d.add("GoodList", goods);
                d.addProperty("OrderID", Json.string(o, "ID"));
                d.addProperty("Price", o.get("TotalPrice").getAsDouble());
                d.addProperty("LastPrice", o.get("TotalPrice").getAsDouble());
                return Api.ok(d);
            }
            case "/ess/om/applyforreturn": {
                JsonObject o = find(of(orders, u), "ID", r.p("OrderId"));
                if (o == null) return Api.err(4404, "订单不存在");
                if (o.get("Status").getAsInt() == 10) return Api.err(4503, "订单未付款");
                double price, left = o.get("TotalPrice").getAsDouble() - o.get("Returned").getAsDouble();
                try {
                    price = Double.parseDouble(r.p("Price"));
                } catch (NumberFormatException e) {
                    price = 0;
                }
                if (price <= 0 || price > left + 1e-9) return Api.err(4504, "退款金额不能超过" + left + "元");
                o.addProperty("Returned", o.get("Returned").getAsDouble() + price);
                of(returns, u).add(0, Json.object("ID", String.valueOf(++nextId), "Code", "R" + nextId, "OrderId", r.p("OrderId"), "StatusDisplay", "退款审核中",
                        "TotalCount", r.p("Quantity"), "TotalPrice", String.valueOf(price), "Type", r.p("Type"), "Description", r.p("Description")));
                return Api.ok(new JsonObject());
            }
            case "/ess/om/getreturnordersbyuser": {
                List<JsonObject> list = of(returns, u);
                int n = Math.max(1, r.i("Count", 10)), from = Math.min(list.size(), (Math.max(1, r.i("pageIndex", 1)) - 1) * n);
                JsonObject reply = Api.ok(Json.object("Orders", list.subList(from, Math.min(list.size(), from + n))));
                reply.addProperty("IsSuccess", true);
                return reply;
            }
            case "/ess/om/deleteorder":
                return of(orders, u).remove(find(of(orders, u), "ID", r.p("ID"))) ? Api.ok(new JsonObject()) : Api.err(4404, "订单不存在");
            // appId, nonceStr and paySign come back empty, and prepayID is only "wx" plus the
            // order id, whereas WeChat Pay's app payment needs a real app id, nonce and signature
            // from its own order call; so here an order becomes paid only through a call to pay,
            // never through this route.
            case "/pay/wxpay/createwxorder":
                return find(of(orders, u), "ID", r.p("OrderId")) == null ? Api.err(4404, "订单不存在")
                        : Api.ok(Json.object("Payment", "WXPAY", "appId", "", "timeStamp", String.valueOf(System.currentTimeMillis() / 1000), "nonceStr", "",
                        "package", "Sign=WXPay", "paySign", "", "signType", "MD5", "prepayID", "wx" + r.p("OrderId")));
            case "/pay/wxpay/querywxorder": {
                JsonObject o = find(of(orders, u), "ID", r.p("OrderId"));
                return Api.ok(Json.object("result_code", o != null && o.get("Status").getAsInt() != 10 ? "SUCCESS" : "NOTPAY", "device_info", ""));
            }
            case "/ums/um/scorehistory":
                return Api.ok(Json.object("Items", Json.array(u.scores), "HasElse", false, "PageIndex", r.i("PageIndex", 1), "Count", u.scores.size()));
            case "/ums/um/scoretopten": {
                List<JsonObject> top = new ArrayList<>();
                List<Api.User> all = new ArrayList<>(api.users.values());
                all.sort((a, b) -> b.coin - a.coin);
                for (Api.User x : all.subList(0, Math.min(10, all.size())))
                    top.add(Json.object("UserID", x.id, "NickName", x.nick, "HeadImage", x.head, "Score", x.coin, "Rank", top.size() + 1));
                return Api.ok(Json.object("TopTenInfo", top, "CurrentUserRankInfo", List.of(Json.object("UserID", u.id, "NickName", u.nick, "HeadImage", u.head, "Score", u.coin, "Rank", all.indexOf(u) + 1))));
            }
            case "/ums/fm/getfmlist":
                return Api.ok(Json.object("FMList", Json.array(of(fms, u)), "HasElse", false, "LastId", 0));
            case "/ums/fm/createfm":
                if (r.p("content").isEmpty()) return Api.err(4001, "内容不能为空");
                of(fms, u).add(0, Json.object("Type", r.p("type"), "Name", r.p("name"), "Content", r.p("content"), "CreateTime", Api.now()));
                return Api.ok(Json.object("Result", "收藏成功"));
            case "/ums/um/getmessages": {
                List<JsonObject> list = new ArrayList<>(u.notices);
                for (JsonElement e : api.content.getAsJsonArray("notices")) list.add(e.getAsJsonObject());
                int from = Math.min(list.size(), Math.max(0, r.i("lastid", 0))), to = Math.min(list.size(), from + Math.max(1, r.i("count", 10)));
                List<JsonObject> page = new ArrayList<>();
                for (JsonObject n : list.subList(from, to))
                    page.add(Json.object("ID", n.get("Id"), "SenderID", "0", "SenderName", "系统消息", "Title", n.get("Title"), "Content", n.get("Content"),
                            "SendTime", n.get("TimeCreate"), "Status", "0", "Url", n.get("JumpUrl")));
                return Api.ok(Json.object("MSGList", page, "HasElse", to < list.size(), "LastId", to)); // LastId: how many the app has so far
            }
            case "/cms/tcm/setlostarticle":
            case "/cms/tcm/setclue":
            case "/cms/tcm/setmessage":
            case "/cms/tcm/setspeak": {
                if (r.p("Content").trim().isEmpty()) return Api.err(4001, "内容不能为空");
                JsonObject p = Json.object("Id", ++nextId, "Name", u.nick.isEmpty() ? u.phone : u.nick, "Content", r.p("Content"), "PublishTime", Api.now(), "Url", "", "Images", new JsonArray(), "Kind", route.substring(9));
                (route.endsWith("lostarticle") ? lost : posts).add(0, p);
                return Api.ok(new JsonObject());
            }
            default:
                return null;
        }
    }
}
