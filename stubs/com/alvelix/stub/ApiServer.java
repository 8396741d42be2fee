/*
 * Stand-in for the app's server (api.php, upgrade.php, article.php, goods.php, chat.php), which
 * can't be had: a small HTTP server on 127.0.0.1 that does each action for real on the data in
 * seed.json beside it, keeping orders, logistics, read and deleted mails and opened resources per
 * uuid in memory. Started in-process by the launcher and the tests, or alone through main.
 */
package com.alvelix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {
    public static final int PORT = 18080;
    private static final String[] STATUS_NAMES = {"已取消", "待付款", "待发货", "已发货", "", "已完成"};

    private HttpServer server;
    private String base;
    private JSONObject seed;
    private final Map<String, User> users = new HashMap<String, User>();
    private int lastOrderId = 1000;

    static class User {
        Set<String> read = new HashSet<String>();
        Set<String> deleted = new HashSet<String>();
        LinkedList<String> opened = new LinkedList<String>();
        LinkedList<JSONObject> orders = new LinkedList<JSONObject>();
        Map<String, JSONObject> logistics = new HashMap<String, JSONObject>();
    }

    /** A refused request: answered with Result false and this message. */
    static class Fail extends Exception {
        Fail(String message) {
            super(message);
        }
    }

    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer();
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            s.base = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/";
            String text = new String(readAll(ApiServer.class.getResourceAsStream("seed.json")), "UTF-8");
            s.seed = new JSONObject(text.replace("{base}", s.base));
            s.server.createContext("/", s);
            s.server.start();
            return s;
        } catch (Exception e) {
            throw new RuntimeException("stub server failed to start", e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        ApiServer s = start(PORT);
        System.out.println("stub server listening on " + s.base);
    }

    /** The shop ships a waiting order (unpaid 1 or cash on delivery 2): it becomes 3 and gets logistics lines. */
    public synchronized boolean ship(String uuid, String orderId) {
        try {
            User u = user(uuid);
            JSONObject o = order(u, orderId);
            int s = Integer.parseInt(o.getString("status"));
            if (s != 1 && s != 2) {
                return false;
            }
            setState(o, 3);
            JSONObject l = new JSONObject();
            l.put("shipping_name", "顺丰速运");
            l.put("waybillno", "SF" + (3100000000L + Long.parseLong(orderId)));
            l.put("list", new JSONArray());
            u.logistics.put(orderId, l);
            addLine(l, "卖家已发货");
            addLine(l, "顺丰速运已揽件，正发往转运中心");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String uuid = ex.getRequestHeaders().getFirst("uuid");
        if (uuid != null && uuid.trim().equals("")) {
            uuid = null;
        }
        String type = "text/html; charset=utf-8";
        byte[] body = null;
        try {
            if (path.equals("/api.php") || path.equals("/upgrade.php")) {
                type = "application/json; charset=utf-8";
                body = api(new String(readAll(ex.getRequestBody()), "UTF-8")).toString().getBytes("UTF-8");
            } else if (path.equals("/article.php")) {
                body = article(q.get("act"), q.get("id"), uuid);
            } else if (path.equals("/goods.php")) {
                body = goodsPage(q.get("id"));
            } else if (path.equals("/chat.php")) {
                body = page("在线客服", "<p>您好，我是Lke客服，请问有什么可以帮您？</p><p>客服时间：每天9:00-21:00</p>");
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                type = "image/png";
                body = image(path);
            } else if (path.startsWith("/download/")) {
                type = "application/vnd.android.package-archive";
                body = "stand-in package".getBytes("UTF-8");
            }
        } catch (Exception e) {
            body = null;
        }
        int code = 200;
        if (body == null) {
            code = 404;
            type = "text/html; charset=utf-8";
            body = page("页面不存在", "<p>找不到该页面</p>");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private JSONObject api(String text) throws JSONException {
        JSONObject out = new JSONObject();
        try {
            JSONObject p;
            try {
                p = new JSONObject(text);
            } catch (JSONException e) {
                throw new Fail("请求数据格式错误");
            }
            for (String k : new String[] {"Action", "uuid", "unix", "client", "client_ver", "appver", "appverc", "sign"}) {
                need(p, k);
            }
            action(p.getString("Action"), p, user(p.getString("uuid")), out);
            out.put("Result", true);
            out.put("MessageString", "");
        } catch (Fail f) {
            out = new JSONObject();
            out.put("Result", false);
            out.put("MessageString", f.getMessage());
        }
        out.put("time", System.currentTimeMillis() / 1000L);
        out.put("usecode_status", 0);
        return out;
    }

    private void action(String action, JSONObject p, User u, JSONObject out) throws Fail, JSONException {
        switch (action) {
        case "RefreshGlobalData":
            break;
        case "CheckAppUpGrade":
            JSONObject up = seed.getJSONObject("upgrade");
            for (String k : names(up)) {
                out.put(k, up.get(k));
            }
            break;
        case "CheckUseCode":
            need(p, "usecode");
            throw new Fail("使用码无效");
        case "ProbaformulaAllData":
            out.put("datauptime", seed.get("datauptime"));
            out.put("checkucresult", 0);
            out.put("data", seed.get("chance"));
            break;
        case "Get_SiteMail_NotReadNum":
            int num = 0;
            for (JSONObject m : list(seed.getJSONArray("sitemails"))) {
                String id = m.getString("sm_id");
                if (!u.read.contains(id) && !u.deleted.contains(id)) {
                    num++;
                }
            }
            out.put("num", num);
            break;
        case "BoyBabyResList":
            need(p, "sex");
            List<JSONObject> res = new ArrayList<JSONObject>();
            if (num(need(p, "ismy")) == 1) {
                for (String id : u.opened) {
                    res.add(find(seed.getJSONArray("resources"), "res_id", id));
                }
            } else {
                res = list(seed.getJSONArray("resources"));
            }
            JSONArray resPage = new JSONArray();
            for (JSONObject r : page(p, res)) {
                resPage.put(pick(r, "res_id", "headico", "popnum", "rescome", "title"));
            }
            out.put("data", resPage);
            break;
        case "SiteMailList":
            List<JSONObject> mails = new ArrayList<JSONObject>();
            for (JSONObject m : list(seed.getJSONArray("sitemails"))) {
                if (!u.deleted.contains(m.getString("sm_id"))) {
                    mails.add(m);
                }
            }
            JSONArray mailPage = new JSONArray();
            for (JSONObject m : page(p, mails)) {
                JSONObject item = pick(m, "sm_id", "title", "add_time");
                item.put("is_read", u.read.contains(m.getString("sm_id")) ? "1" : "0");
                mailPage.put(item);
            }
            out.put("data", mailPage);
            break;
        case "Delete_SiteMail":
            String smId = need(p, "sm_id");
            if (find(seed.getJSONArray("sitemails"), "sm_id", smId) == null || !u.deleted.add(smId)) {
                throw new Fail("站内信不存在");
            }
            break;
        case "GetGoodsInfo":
            out.put("data", goodsInfo(need(p, "goods_id")));
            break;
        case "GetRegionAll":
            region(p, out, "data");
            break;
        case "MergeGetAction":
            String acts = need(p, "mergeaction");
            if (acts.contains("GetCartData")) {
                JSONArray lines = cart(p);
                JSONObject cartData = new JSONObject();
                cartData.put("goods_amount", money(amount(lines)));
                cartData.put("cart_goods", lines);
                out.put("GetCartData_data", cartData);
                out.put("ShowBonus", pick(seed.getJSONObject("bonus"), "word", "hintword", "bonus_sn"));
            }
            if (acts.contains("GetBuyModeList")) {
                out.put("GetBuyModeList_data", seed.get("buymodes"));
            }
            if (acts.contains("GetPayList")) {
                out.put("GetPayList_data", seed.get("pays"));
            }
            if (acts.contains("GetCustomerServiceList")) {
                out.put("GetCustomerServiceList_data", seed.get("services"));
            }
            if (acts.contains("GetRegionAll")) {
                region(p, out, "GetRegionAll_data");
            }
            break;
        case "OrderDone":
            out.put("data", new JSONArray().put(orderDone(p, u)));
            break;
        case "UuidOrderList":
            JSONArray orders = new JSONArray();
            for (JSONObject o : page(p, u.orders)) {
                orders.put(o);
            }
            out.put("data", orders);
            break;
        case "CancelUuidOrder":
        case "ReceivedUuidOrder":
            JSONObject o = order(u, need(p, "order_id"));
            String back = need(p, "backdata");
            int s = Integer.parseInt(o.getString("status"));
            if (action.equals("CancelUuidOrder")) {
                if (s != 1 && s != 2) {
                    throw new Fail("该订单不能取消");
                }
                setState(o, 0);
            } else {
                if (s != 3) {
                    throw new Fail("该订单不能确认收货");
                }
                setState(o, 5);
                addLine(u.logistics.get(o.getString("order_id")), "已签收，感谢使用顺丰速运");
            }
            out.put("backdata", back);
            out.put("data", pick(o, "status", "status_name", "can_cancel", "can_pay", "can_ship", "can_logistics", "twice_buy"));
            break;
        case "UuidOrderLogistics":
            JSONObject lo = order(u, need(p, "order_id"));
            JSONObject l = u.logistics.get(lo.getString("order_id"));
            if (l == null) {
                throw new Fail("该订单还没有物流信息");
            }
            JSONObject d = pick(l, "shipping_name", "waybillno", "list");
            d.put("thumb", lo.getJSONArray("glist").getJSONObject(0).getString("thumb"));
            d.put("bm_name", lo.getString("bm_name"));
            out.put("data", d);
            break;
        case "GetAlipaySignaturesUrl":
            need(p, "order_type");
            JSONObject po = order(u, need(p, "order_id"));
            if (!po.has("alipay_payinfo")) {
                throw new Fail("该订单不需要在线支付");
            }
            out.put("data", po.getString("alipay_payinfo"));
            break;
        default:
            throw new Fail("未知的操作: " + action);
        }
    }

    private JSONObject goodsInfo(String id) throws Fail, JSONException {
        JSONArray supple = seed.getJSONArray("supple");
        if (id.equals("-1")) {
            id = supple.getJSONObject(0).getString("goods_id");
        }
        JSONObject g = find(seed.getJSONArray("goods"), "goods_id", id);
        JSONObject d;
        if (g != null) {
            d = pick(g, "goods_name", "goods_brief", "app_price", "mis_price", "gallery", "attr", "goods_spec");
        } else {
            g = find(supple, "goods_id", id);
            if (g == null) {
                throw new Fail("商品不存在");
            }
            d = pick(g, "goods_name", "goods_brief", "app_price", "mis_price", "gallery", "attr");
            JSONArray list = new JSONArray();
            for (JSONObject s : list(supple)) {
                list.put(pick(s, "goods_id", "goods_name"));
            }
            d.put("goods_supple", list);
        }
        return d;
    }

    /** regiontime goes at the top level, where RegionManager.saveRegion reads it; the tree only when the client's differs. */
    private void region(JSONObject p, JSONObject out, String key) throws Fail, JSONException {
        int time = num(need(p, "checkregiontime"));
        out.put("regiontime", seed.getInt("regiontime"));
        if (time != seed.getInt("regiontime")) {
            out.put(key, seed.getJSONObject("region"));
        }
    }

    /** The cart lines of the url-encoded Jsonencode, checked and priced. */
    private JSONArray cart(JSONObject p) throws Fail, JSONException {
        JSONArray cart;
        try {
            cart = new JSONObject(URLDecoder.decode(need(p, "Jsonencode"), "UTF-8")).getJSONArray("cart");
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw new Fail("购物车数据错误");
        }
        if (cart.length() == 0) {
            throw new Fail("购物车是空的");
        }
        JSONArray lines = new JSONArray();
        for (int i = 0; i < cart.length(); i++) {
            JSONObject c = cart.optJSONObject(i);
            if (c == null) {
                throw new Fail("购物车数据错误");
            }
            String goodsId = c.optString("goods_id");
            String specId = c.optString("spec_id");
            JSONObject g = find(seed.getJSONArray("goods"), "goods_id", goodsId);
            JSONObject spec = null;
            if (g != null) {
                JSONArray specs = g.getJSONArray("goods_spec");
                spec = find(specs, "spec_id", specId);
                // The goods page sends the goods id as spec id when the first spec was left selected.
                if (spec == null && specId.equals(goodsId)) {
                    spec = specs.getJSONObject(0);
                }
                if (spec == null) {
                    throw new Fail("商品规格不存在");
                }
            } else {
                g = find(seed.getJSONArray("supple"), "goods_id", goodsId);
                if (g == null) {
                    throw new Fail("商品不存在");
                }
            }
            int n;
            try {
                n = Integer.parseInt(c.optString("goods_number"));
            } catch (NumberFormatException e) {
                n = 0;
            }
            if (n < 1 || n > 10) {
                throw new Fail("商品数量应为1到10");
            }
            JSONObject line = pick(g, "goods_id", "goods_name", "thumb");
            line.put("spec_id", spec == null ? "0" : spec.getString("spec_id"));
            line.put("spec_name", spec == null ? "" : spec.getString("spec_name"));
            line.put("goods_number", String.valueOf(n));
            line.put("goods_price", (spec == null ? g : spec).getString("app_price"));
            lines.put(line);
        }
        return lines;
    }

    private JSONObject orderDone(JSONObject p, User u) throws Fail, JSONException {
        for (String k : new String[] {"consignee", "mobile", "address"}) {
            need(p, k);
        }
        String provinceId = need(p, "province");
        String cityId = need(p, "city");
        JSONObject region = seed.getJSONObject("region");
        JSONObject district = null;
        if (find(region.getJSONArray("one"), "id", provinceId) != null
                && find(region.getJSONObject("two").optJSONArray(provinceId), "id", cityId) != null) {
            district = find(region.getJSONObject("three").optJSONArray(cityId), "id", need(p, "district"));
        }
        if (district == null) {
            throw new Fail("收货地区不存在");
        }
        JSONObject bm = find(seed.getJSONArray("buymodes"), "bm_id", need(p, "bm_id"));
        if (bm == null) {
            throw new Fail("订购方式不存在");
        }
        JSONObject pay = find(seed.getJSONArray("pays"), "pay_id", need(p, "pay_id"));
        if (pay == null) {
            throw new Fail("支付方式不存在");
        }
        if (find(seed.getJSONArray("services"), "cus_id", need(p, "cus_id")) == null) {
            throw new Fail("售后客服不存在");
        }
        boolean cod = pay.getString("is_cod").equals("1");
        if (cod && !bm.getString("support_cod").equals("1")) {
            throw new Fail("选择的订购方式不支持货到付款");
        }
        JSONArray lines = cart(p);
        double bonus = 0;
        String sn = p.optString("bonus_sn").trim();
        if (!sn.equals("")) {
            JSONObject b = seed.getJSONObject("bonus");
            if (!sn.equalsIgnoreCase(b.getString("sn"))) {
                throw new Fail("代金券无效");
            }
            bonus = Double.parseDouble(b.getString("amount"));
        }
        double goods = amount(lines);
        double shipping = Double.parseDouble(bm.getString("shipping_fee"));
        String id = String.valueOf(++lastOrderId);
        JSONObject o = new JSONObject();
        o.put("order_id", id);
        o.put("order_sn", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + id);
        o.put("pay_log_id", String.valueOf(lastOrderId + 50000));
        o.put("bm_name", bm.getString("bm_name"));
        o.put("add_time", now("yyyy-MM-dd HH:mm"));
        o.put("pay_id", pay.getString("pay_id"));
        o.put("pay_name", pay.getString("pay_name"));
        o.put("shipping_fee", money(shipping));
        o.put("total_fee", money(goods + shipping));
        o.put("order_amount", money(Math.max(0, goods + shipping - bonus)));
        JSONArray glist = new JSONArray();
        for (JSONObject line : list(lines)) {
            glist.put(pick(line, "goods_id", "spec_id", "goods_name", "goods_number", "thumb"));
        }
        o.put("glist", glist);
        setState(o, cod ? 2 : 1);
        u.orders.addFirst(o);
        return o;
    }

    private void setState(JSONObject o, int s) throws JSONException {
        o.put("status", String.valueOf(s));
        o.put("status_name", STATUS_NAMES[s]);
        o.put("can_cancel", s == 1 || s == 2 ? "1" : "0");
        o.put("can_pay", s == 1 ? "1" : "0");
        o.put("can_ship", s == 3 ? "1" : "0");
        o.put("can_logistics", s == 3 || s == 5 ? "1" : "0");
        o.put("twice_buy", s == 0 || s == 5 ? "1" : "0");
        if (s == 1 && o.getString("pay_id").equals("5")) {
            o.put("alipay_payinfo", "out_trade_no=\"" + o.getString("order_sn") + "\"&subject=\"Lke订单" + o.getString("order_sn")
                    + "\"&total_fee=\"" + o.getString("order_amount") + "\"&notify_url=\"" + base + "alipay_notify.php"
                    + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&sign=\"stub\"&sign_type=\"RSA\"");
        } else {
            o.remove("alipay_payinfo");
        }
    }

    /** Newest first. */
    private void addLine(JSONObject logistics, String remark) throws JSONException {
        JSONArray list = new JSONArray();
        list.put(new JSONObject().put("remark", remark).put("time", now("yyyy-MM-dd HH:mm:ss")));
        JSONArray old = logistics.getJSONArray("list");
        for (int i = 0; i < old.length(); i++) {
            list.put(old.get(i));
        }
        logistics.put("list", list);
    }

    private byte[] article(String act, String id, String uuid) throws Exception {
        if ("sitemail".equals(act)) {
            JSONObject m = find(seed.getJSONArray("sitemails"), "sm_id", id);
            if (m == null || uuid != null && user(uuid).deleted.contains(id)) {
                return null;
            }
            if (uuid != null) {
                user(uuid).read.add(id);
            }
            return page(m.getString("title"), "<p>" + m.getString("add_time") + "</p><p>" + m.getString("content") + "</p>");
        } else if ("reslib".equals(act)) {
            JSONObject r = find(seed.getJSONArray("resources"), "res_id", id);
            if (r == null) {
                return null;
            }
            if (uuid != null) {
                user(uuid).opened.remove(id);
                user(uuid).opened.addFirst(id);
            }
            r.put("popnum", r.getInt("popnum") + 1);
            return page(r.getString("title"), "<p>" + r.getString("rescome") + "</p><p>" + r.getString("content") + "</p>");
        }
        return null;
    }

    private byte[] goodsPage(String id) throws Exception {
        if (id == null || id.equals("-1")) {
            return null;
        }
        JSONObject g = goodsInfo(id);
        StringBuilder sb = new StringBuilder("<p>" + g.getString("goods_brief") + "</p><p>￥" + g.getString("app_price") + "</p>");
        for (JSONObject a : list(g.getJSONArray("attr"))) {
            sb.append("<p>").append(a.getString("name")).append("：").append(a.getString("val")).append("</p>");
        }
        JSONArray gallery = g.getJSONArray("gallery");
        for (int i = 0; i < gallery.length(); i++) {
            sb.append("<img width=\"100%\" src=\"").append(gallery.getString(i)).append("\">");
        }
        return page(g.getString("goods_name"), sb.toString());
    }

    /** A solid placeholder picture, its colour taken from the name. */
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.35f, 0.95f));
        g.fillRect(0, 0, 240, 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
        try {
            return html.getBytes("UTF-8");
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private User user(String uuid) {
        User u = users.get(uuid);
        if (u == null) {
            u = new User();
            users.put(uuid, u);
        }
        return u;
    }

    private static JSONObject order(User u, String orderId) throws Fail, JSONException {
        for (JSONObject o : u.orders) {
            if (o.getString("order_id").equals(orderId)) {
                return o;
            }
        }
        throw new Fail("订单不存在");
    }

    private static <T> List<T> page(JSONObject p, List<T> all) throws Fail {
        int page = num(need(p, "page"));
        int size = num(need(p, "size"));
        if (page < 1 || size < 1 || size > 50) {
            throw new Fail("分页参数错误");
        }
        return all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
    }

    private static String need(JSONObject p, String key) throws Fail {
        String v = p.optString(key, "").trim();
        if (v.equals("")) {
            throw new Fail("缺少参数: " + key);
        }
        return v;
    }

    private static int num(String v) throws Fail {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Fail("参数错误: " + v);
        }
    }

    private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.getJSONObject(i).getString(key).equals(value)) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject pick(JSONObject o, String... keys) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : keys) {
            r.put(k, o.get(k));
        }
        return r;
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> r = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) {
            r.add(a.getJSONObject(i));
        }
        return r;
    }

    private static List<String> names(JSONObject o) throws JSONException {
        List<String> r = new ArrayList<String>();
        JSONArray a = o.names();
        for (int i = 0; a != null && i < a.length(); i++) {
            r.add(a.getString(i));
        }
        return r;
    }

    private static double amount(JSONArray lines) throws JSONException {
        double sum = 0;
        for (JSONObject l : list(lines)) {
            sum += Double.parseDouble(l.getString("goods_price")) * Integer.parseInt(l.getString("goods_number"));
        }
        return sum;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String now(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> r = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                try {
                    r.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                } catch (Exception e) {
                }
            }
        }
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
