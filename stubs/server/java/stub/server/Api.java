// Stand-in for the app's back-end (www.appserver.example), written from the app's calls
// (ApiClient and its callers). This file: the in-memory state and every endpoint, each answer
// computed from the state that earlier requests built.
package stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import javax.imageio.ImageIO;

public class Api {
    static final String LOGIN = "로그인 정보가 없습니다. 다시 로그인해주세요.", NO_SHOP = "매장 정보가 없습니다.",
            NO_PCARD = "터치머니 카드가 없습니다.", BAD_LOGIN = "아이디 또는 비밀번호가 일치하지 않습니다.";
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    final ZoneId zone = ZoneId.of("Asia/Seoul");
    final SecureRandom rnd = new SecureRandom();
    final String web, img;
    final Map<String, H> routes = new HashMap<>();
    long seq = 1000;

    public final J config;
    public final List<J> shops, brands, offers, products, events, messages, tevents, banners, surveys;
    public final List<J> users = new ArrayList<>(), cards = new ArrayList<>(), logs = new ArrayList<>(), coupons = new ArrayList<>(),
            inbox = new ArrayList<>(), comments = new ArrayList<>(), pcards = new ArrayList<>(), histories = new ArrayList<>(),
            rfcards = new ArrayList<>(), payments = new ArrayList<>();
    /** token -> user; tel -> pending SMS {code, purpose, login_id, exp}; "survey:user" -> answers by question id. */
    public final Map<String, J> tokens = new HashMap<>(), sms = new HashMap<>(), answers = new HashMap<>();
    /** user id -> status of the account merge into that user. */
    public final Map<Long, String> merges = new HashMap<>();
    /** Deleted accounts: login id, the reason picked (1-6, 0 for none) and the comment given with reason 6. */
    public final List<J> signouts = new ArrayList<>();

    /** An endpoint: the request and the user its token names (null if none). */
    interface H { Object run(Req r, J u); }

    public static class Req {
        public String query, token;
        public Object json;
        public final Map<String, String> p = new HashMap<>();
        final List<Long> ids = new ArrayList<>();

        public String p(String k) { return p.getOrDefault(k, ""); }
        boolean has(String k) { return !p(k).isEmpty(); }
        long l(String k) { try { return Long.parseLong(p(k)); } catch (NumberFormatException e) { return 0; } }
        int i(String k) { return (int) l(k); }
        double d(String k) { try { return Double.parseDouble(p(k)); } catch (NumberFormatException e) { return 0; } }
        boolean b(String k) { return p(k).equals("true"); }
        long id(int n) { return ids.get(n); }
    }

    public static class Res {
        public final int status;
        public final Object body;
        public String type = "application/json; charset=utf-8", location;
        Res(int status, Object body) { this.status = status; this.body = body; }
    }

    /** The starting data no screen of the app creates; "@img/" and "@web/" become this server's addresses. */
    static String seedText() {
        try {
            return java.nio.file.Files.readString(java.nio.file.Path.of(System.getProperty("stub.seed", "stubs/server/seed.json")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Api(String web) {
        this.web = web;
        img = web + "/images/";
        J d = (J) J.parse(seedText().replace("@img/", img).replace("@web/", web + "/"));
        config = (J) d.get("config");
        shops = list(d, "shops", "shop_defaults");
        brands = list(d, "brands", null);
        offers = list(d, "offers", "offer_defaults");
        products = list(d, "products", null);
        events = list(d, "events", null);
        messages = list(d, "messages", null);
        tevents = list(d, "tevents", null);
        banners = list(d, "banners", null);
        surveys = list(d, "surveys", null);
        for (J sv : surveys) for (Object q : sv.a("survey_questions")) ((J) d.get("question_defaults")).forEach(((J) q)::putIfAbsent);
        for (J s : shops) {
            String n = s.s("id"), p = img + "shop" + n;
            s.p("main_img_url", p + "_main.jpg").p("shoplist_img_url", p + "_list.jpg").p("logo_url", p + "_logo.png").p("msg_img_url", p + "_icon.png")
                    .p("front_img_url", img + "card" + n + "_front.png").p("back_img_url", img + "card" + n + "_back.png")
                    .p("custom_stamp_img_url", img + "stamp" + n + ".png").p("og_review_url", web + "/og/review/" + n)
                    .p("images", List.of(J.of("url", img + "small/shop" + n + "_1.jpg"), J.of("url", img + "small/shop" + n + "_2.jpg")))
                    .p("og_checkin_url", web + "/og/checkin/" + n).p("og_coupon_url", web + "/og/coupon/" + n);
        }
        for (J b : brands) b.p("logo_url", img + "brand" + b.s("id") + "_logo.png").p("small_logo_img", img + "brand" + b.s("id") + "_small.png");
        for (J o : offers) o.p("img_url", img + "offer" + o.s("id") + ".jpg");
        for (J e : events) e.p("content_img_url", img + "event" + e.s("id") + ".jpg").p("og_event_url", web + "/og/event/" + e.s("id"));
        for (J m : messages) m.p("content_img_url", img + "message" + m.s("id") + ".jpg");
        for (Object o : d.a("users")) newUser(((J) o).s("login_id"), ((J) o).s("password")).putAll((J) o);
        for (J s : shops) s.p("owner", login(s.s("owner")) == null ? 0 : login(s.s("owner")).l("id"));
        routes();
    }

    static List<J> list(J d, String k, String defaults) {
        List<J> l = new ArrayList<>();
        for (Object o : d.a(k)) {
            if (defaults != null) ((J) d.get(defaults)).forEach(((J) o)::putIfAbsent);
            l.add((J) o);
        }
        return l;
    }

    // ---- dispatch: "METHOD /path" with numeric segments as "*" ----

    public synchronized Res handle(String method, String path, String query, String body, String headerToken) {
        Req r = new Req();
        r.query = query == null ? "" : query;
        form(r.p, r.query);
        String b = body == null ? "" : body.trim();
        if (b.startsWith("{") || b.startsWith("[")) r.json = J.parse(b);
        else form(r.p, b);
        if (r.json instanceof J) ((J) r.json).forEach((k, v) -> { if (v instanceof String) r.p.put(k, (String) v); });
        StringBuilder key = new StringBuilder(method).append(' ');
        for (String seg : path.split("/")) {
            if (seg.matches("\\d{1,18}")) { r.ids.add(Long.parseLong(seg)); seg = "*"; }
            if (!seg.isEmpty()) key.append('/').append(seg);
        }
        r.token = r.has("auth_token") ? r.p("auth_token") : headerToken;
        H h = routes.get(key.toString());
        // Under maintenance (server_alert set) only the auto-login answers, with the alert; the rest get the maintenance page.
        if (!config.s("server_alert").isEmpty() && !key.toString().equals("POST /m/users/check_gcmid"))
            return typed(new Res(503, "<html><body><h1>서버 점검중</h1><p>" + config.s("server_alert") + "</p></body></html>"), "text/html; charset=utf-8", null);
        try {
            if (h == null) return method.equals("GET") && path.startsWith("/images/") ? image(path) : err(404, "없는 주소입니다: " + path);
            Object o = h.run(r, r.token == null ? null : tokens.get(r.token));
            return o instanceof Res ? (Res) o : new Res(200, o);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new Res(500, J.of("msg", "NOK", "dtl", "서버 오류입니다.", "message", "서버 오류: " + e));
        }
    }

    static void form(Map<String, String> m, String s) {
        for (String kv : s.split("&")) if (kv.indexOf('=') > 0) m.put(dec(kv.substring(0, kv.indexOf('='))), dec(kv.substring(kv.indexOf('=') + 1)));
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    void open(String k, H h) { routes.put(k, h); }

    /** Needs a known token; without one every reply style reads an error: msg/dtl and message. */
    void auth(String k, H h) {
        routes.put(k, (r, u) -> u == null ? new Res(401, J.of("msg", "NOK", "dtl", LOGIN, "message", LOGIN)) : h.run(r, u));
    }

    /** A solid placeholder picture whose colour follows the file name, shaped like the app's cards (height/width at least 0.632). */
    Res image(String path) {
        // Any name under /images/ that ends in .png or .jpg gets a freshly drawn single-colour
        // 160x102 picture, whether or not such a picture exists. A real image server answers only
        // for files it actually holds.
        String name = path.substring(path.lastIndexOf('/') + 1);
        boolean png = name.endsWith(".png");
        if (!png && !name.endsWith(".jpg")) return err(404, "이미지가 없습니다.");
        BufferedImage im = new BufferedImage(160, 102, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f));
        g.fillRect(0, 0, 160, 102);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try { ImageIO.write(im, png ? "png" : "jpeg", o); } catch (IOException e) { throw new UncheckedIOException(e); }
        return typed(new Res(200, o.toByteArray()), png ? "image/png" : "image/jpeg", null);
    }

    static Res typed(Res x, String type, String location) { x.type = type; x.location = location; return x; }

    static Res html(String title, String text) {
        return typed(new Res(200, "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>"),
                "text/html; charset=utf-8", null);
    }

    // ---- helpers ----

    String now() { return ZonedDateTime.now(zone).format(TS); }
    String today() { return now().substring(0, 10); }
    String days(int n) { return LocalDate.now(zone).plusDays(n).toString(); }
    static J ok(Object... kv) { J j = J.of("msg", "OK"); j.putAll(J.of(kv)); return j; }
    static J nok(String dtl) { return J.of("msg", "NOK", "dtl", dtl); }
    static Res err(int status, String message) { return new Res(status, J.of("message", message)); }
    static long id(J j) { return j.l("id"); }

    static J find(List<J> l, String k, Object v) {
        for (J j : l) if (j.s(k).equals(String.valueOf(v))) return j;
        return null;
    }

    static List<J> where(List<J> l, String k, Object v) {
        List<J> o = new ArrayList<>();
        for (J j : l) if (j.s(k).equals(String.valueOf(v))) o.add(j);
        return o;
    }

    static List<J> map(List<J> l, Function<J, J> f) {
        List<J> o = new ArrayList<>();
        for (J j : l) o.add(f.apply(j));
        return o;
    }

    static List<J> page(List<J> l, int off, int n) {
        off = Math.max(0, Math.min(off, l.size()));
        return new ArrayList<>(l.subList(off, Math.min(l.size(), off + n)));
    }

    static List<J> rev(List<J> l) { List<J> o = new ArrayList<>(l); Collections.reverse(o); return o; }
    List<J> mine(List<J> l, J u) { return where(l, "user", id(u)); }
    List<J> at(List<J> l, J s) { return where(l, "shop_id", id(s)); }
    J shop(long id) { return find(shops, "id", id); }
    J offer(long id) { return find(offers, "id", id); }
    public J login(String id) { return id.isEmpty() ? null : find(users, "login_id", id); }
    J user(long id) { return find(users, "id", id); }
    int unread(J u) { return where(mine(inbox, u), "read", false).size(); }
    boolean needProfile(J u) { return u.s("name").isEmpty() || u.s("birth").isEmpty() || u.i("gender") == 0; }
    String addr(J s) { return (s.s("address1") + " " + s.s("address2")).trim(); }
    boolean pwOk(J u, String pw) { return u != null && !u.s("password").isEmpty() && u.s("password").equals(pw); }
    J card(J u, J s) { return find(mine(cards, u), "shop_id", id(s)); }
    J pshop(J h) { return shop(h.l("shop_id")); }
    J myPcard(J u, long id) { return find(mine(pcards, u), "id", id); }

    /** The shop and the other shops of its brand. */
    List<J> places(J s) { return s.l("brand_id") == 0 ? List.of(s) : where(shops, "brand_id", s.l("brand_id")); }

    /** The shops where the touching money of shop s can be spent. */
    List<J> avl(J s) {
        List<J> l = new ArrayList<>();
        for (Object n : s.a("tmoney_shops")) l.add(shop(((Number) n).longValue()));
        return l.isEmpty() ? List.of(s) : l;
    }

    /** The service's own page (shop 1) takes inquiries that only their writer and its owner see; other shops' reviews are public. */
    List<J> readable(List<J> cm, J s, J u) {
        if (s != null && id(s) == 1 && s.l("owner") != id(u)) cm.removeIf(c -> c.l("user") != id(u));
        return cm;
    }

    boolean visited(J u, J s) {
        for (J g : at(mine(logs, u), s)) if (g.i("log_type") <= 2) return true;
        return id(s) == 1;
    }

    List<J> near(List<J> l, Req r, Function<J, J> at) {
        double la = r.d("lat_code"), lo = r.d("long_code");
        List<J> o = new ArrayList<>(l);
        if (la != 0 || lo != 0) o.sort(Comparator.comparingDouble(x -> Math.pow(at.apply(x).d("lat_code") - la, 2) + Math.pow(at.apply(x).d("long_code") - lo, 2)));
        return o;
    }

    List<J> downOffers() {
        List<J> l = where(offers, "downloadable", true);
        l.removeIf(o -> o.s("valid_until").compareTo(today()) < 0);
        return l;
    }

    int taken(J o, boolean todayOnly) {
        List<J> l = where(coupons, "offer_id", id(o));
        return todayOnly ? where(l, "created", today()).size() : l.size();
    }

    boolean soldOut(J o) { return o.i("daily_stock") > 0 && taken(o, true) >= o.i("daily_stock"); }
    boolean possessed(J u, J o) { return u != null && find(mine(coupons, u), "offer_id", id(o)) != null; }

    List<J> popular(J u) {
        List<J> l = downOffers();
        l.sort(Comparator.comparingInt(o -> -taken(o, false)));
        return map(l, o -> downJson(o, u));
    }

    /** 0 usable, 1 used, 2 expired, 3 not yet valid. */
    int status(J c) {
        String t = today();
        return c.b("used") ? 1 : c.s("valid_until").compareTo(t) < 0 ? 2 : c.s("valid_from").compareTo(t) > 0 ? 3 : 0;
    }

    List<J> myCoupons(J u, J s) { List<J> l = where(mine(coupons, u), "deleted", false); return s == null ? l : at(l, s); }
    List<J> usable(J u, J s) { List<J> l = myCoupons(u, s); l.removeIf(c -> status(c) != 0); return l; }

    // ---- the JSON shapes the app reads ----

    /** A shop in a list: its mile policy without the "&#...#&" marks only the shop page turns into bold text. */
    J shopJson(J s) {
        return s.pick("name_kor name_eng branch_name_kor branch_name_eng id biztype_id event_or_intro shoplist_img_url lat_code long_code "
                + "is_new is_partner_shop is_payment_shop").p("mile_policy", s.s("mile_policy").replaceAll("(?s)&#(.*?)#&", "$1"))
                .p("download_coupon_count", at(downOffers(), s).size()).p("event_count", at(events, s).size()).p("total_users", at(cards, s).size());
    }

    J branchJson(J s) {
        return s.pick("name_kor lat_code long_code").p("shop_id", id(s)).p("branch_name", s.s("branch_name_kor")).p("address", addr(s));
    }

    J downJson(J o, J u) {
        J s = shop(o.l("shop_id")), j = o.pick("shop_id id dtl cond valid_until img_url weblink multi_place_usable");
        j.putAll(s.pick("name_kor branch_name_kor logo_url og_coupon_url lat_code long_code"));
        return j.p("address", addr(s)).p("possessed", possessed(u, o)).p("sold_out", soldOut(o));
    }

    J couponJson(J c) {
        J s = shop(c.l("shop_id")), j = c.pick("coupon_id shop_id dtl cond valid_from valid_until use_time img_url weblink multi_place_usable coupon_type");
        j.putAll(s.pick("name_kor branch_name_kor logo_url og_coupon_url"));
        return j.p("address", addr(s)).p("status", status(c)).p("show_how_to_use", true);
    }

    J detail(J c) {
        J s = shop(c.l("shop_id"));
        return c.pick("dtl valid_until valid_from cond img_url weblink").p("show_how_to_use", true).p("og_coupon_url", s.s("og_coupon_url"))
                .p("shop", s.pick("name_kor branch_name_kor id").p("address", addr(s)));
    }

    J cardJson(J c) {
        J s = shop(c.l("shop_id")), u = user(c.l("user")), b = find(brands, "id", s.l("brand_id")), j = c.pick("id shop_id current_mile last_mile "
                + "total_mile valid_until timest mts sts");
        j.putAll(s.pick("name_kor name_eng branch_name_kor biztype_id mile_mode max_mile front_img_url back_img_url stamp_img_url "
                + "custom_stamp_img_url bar_rgb current_mile_field is_partner_shop is_payment_shop"));
        List<J> rec = new ArrayList<>();
        int all = 0, here = 0;
        for (J g : rev(mine(logs, u))) {
            if (g.i("log_type") > 2 || g.i("mile") == 0) continue;
            if (g.l("shop_id") == id(s) && rec.size() < 4) rec.add(g.pick("mile timest"));
            all++;
            if (g.l("shop_id") == 1) here++;
        }
        j.p("branch_id", id(s)).p("brand_id_for_home_button", b != null && b.b("is_global") ? id(b) : 0).p("mile_code", s.i("max_mile"))
                .p("customer_type", c.i("total_mile") >= 50 ? "VIP" : "일반").p("card_valid", c.b("archived") ? 0 : 1).p("last_4records", rec);
        return id(s) != 1 ? j : j.p("touching_card_info", s.pick("name_kor name_eng branch_name_kor branch_name_eng")
                .p("total_milecards", mine(cards, u).size() - 1).p("total_touching", all).p("total_touching_at_shop", here));
    }

    J infoJson(J m) {
        J s = shop(m.l("shop_id")), c = find(coupons, "coupon_id", m.l("coupon_id"));
        J j = m.pick("msg_id msg_type num1 num2 shop_id shop_message_id shop_event_id coupon_id extra_string timest");
        j.putAll(s.pick("name_kor name_eng branch_name_kor branch_name_eng msg_img_url brand_id"));
        return c == null ? j : j.p("used_yn", c.b("used")).p("canceled_yn", c.b("canceled")).p("valid_until", c.s("valid_until"));
    }

    J commentJson(J c) {
        J u = user(c.l("user")) == null ? new J() : user(c.l("user"));
        return c.pick("id comment created_at point reply updated_at").p("login_id", u.s("login_id")).p("writer", u.s("name"));
    }

    J popup(J m) {
        return shop(m.l("shop_id")).pick("brand_id").p("shop_id", m.l("shop_id")).p("popup_title", m.s("title")).p("extra_1", m.s("content_img_url"))
                .p("extra_2", m.s("content")).p("extra_3", m.s("linkurl"));
    }

    J surveyInfo(J sv, J u) { return sv.pick("id survey_type shop_coupon_name").p("finished", answers.containsKey(id(sv) + ":" + id(u))); }
    J tshop(J s) { return s.pick("id name_kor branch_name_kor tmoney_detail msg_img_url").p("tmoney_avl_shops_count", avl(s).size()); }
    List<J> productsOf(J s) { return map(at(products, s), p -> p.pick("id price detail significant reward_titles is_available")); }

    J histJson(J h) {
        return h.pick("id history_type amount balance_at created_at refund_or_not").p("name_kor", pshop(h).s("name_kor"))
                .p("branch_name_kor", pshop(h).s("branch_name_kor"));
    }

    J session(J u, J o) {
        return o.p("terms_agreement", J.of("checked", u.i("terms") >= config.i("terms_version"), "title", config.s("terms_title"), "url",
                config.s("terms_url"))).p("app_info", config.get("app_info")).p("unread_msg_count", unread(u))
                .p("notice_img_url", config.s("notice_img_url")).p("notice_link", config.s("notice_link"));
    }

    // ---- state changes ----

    J newUser(String login, String password) {
        J u = J.of("id", ++seq, "login_id", login, "password", password, "name", "", "birth", "", "gender", 0, "email", "", "tel", "",
                "social_type", "", "social_id", "", "gcm_id", "", "push", true, "terms", config.i("terms_version"));
        users.add(u);
        issueCard(u, shop(1), false);
        return u;
    }

    String token(J u) {
        byte[] b = new byte[18];
        rnd.nextBytes(b);
        String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(t, u);
        return t;
    }

    String profile(J u, Req r) {
        String b = r.p("birth").replaceAll("\\D", "");
        if (r.has("birth") && b.length() != 8) return "생년월일을 확인해주세요.";
        if (r.has("gender") && !r.p("gender").matches("[12]")) return "성별을 확인해주세요.";
        if (r.has("birth")) u.p("birth", b.substring(0, 4) + "-" + b.substring(4, 6) + "-" + b.substring(6));
        if (r.has("gender")) u.p("gender", r.i("gender"));
        for (String k : new String[] {"name", "email"}) if (r.has(k)) u.p(k, r.p(k));
        return null;
    }

    J sendSms(String tel, String purpose, String login) {
        // The six-digit code is only kept in the sms map, where smsError checks it, and is never
        // delivered to the phone. A real verification service texts the code to the number
        // instead, so a run or test here has to read the code from that map.
        sms.put(tel, J.of("code", String.format("%06d", rnd.nextInt(1000000)), "purpose", purpose, "login_id", login, "exp", System.currentTimeMillis() + 180_000));
        return ok();
    }

    String smsError(Req r, String purpose) {
        J s = sms.get(r.p("tel"));
        if (s == null || !s.s("purpose").equals(purpose)) return "인증번호를 먼저 요청해주세요.";
        if (System.currentTimeMillis() > s.l("exp")) return "인증 시간이 지났습니다. 다시 요청해주세요.";
        return s.s("code").equals(r.p("sms_auth_code")) ? null : "인증번호가 일치하지 않습니다.";
    }

    J telOwner(String tel, J not, boolean idOnly) {
        for (J u : users) if (u != not && u.s("tel").equals(tel) && (!idOnly || !u.s("password").isEmpty())) return u;
        return null;
    }

    J social(Req r) {
        for (J u : users) if (r.has("social_id") && u.s("social_type").equals(r.p("social_type")) && u.s("social_id").equals(r.p("social_id"))) return u;
        return null;
    }

    J log(J u, J s, int type, int mile) {
        J g = J.of("log_id", ++seq, "user", id(u), "shop_id", id(s), "log_type", type, "mile", mile, "timest", now(), "using_coupon", 0);
        logs.add(g);
        return g;
    }

    J msg(J u, J s, int type, long n1, long n2, String text) {
        J m = J.of("msg_id", ++seq, "user", id(u), "shop_id", id(s), "msg_type", type, "num1", n1, "num2", n2, "extra_string", text, "timest", now(), "read", false);
        inbox.add(m);
        return m;
    }

    J issueCard(J u, J s, boolean notify) {
        String t = now();
        int bonus = s.i("new_issue_bonus");
        J c = J.of("id", ++seq, "user", id(u), "shop_id", id(s), "current_mile", bonus, "last_mile", bonus, "total_mile", bonus,
                "valid_until", s.i("card_days") > 0 ? days(s.i("card_days")) : "9999-12-31", "timest", t, "mts", t, "sts", t, "archived", false);
        cards.add(c);
        if (bonus > 0) log(u, s, s.i("mile_mode") == 2 ? 32 : 31, bonus);
        if (!notify) return c;
        msg(u, s, 4, bonus, bonus, "");
        for (J m : at(messages, s)) msg(u, s, 17, 0, 0, m.s("title")).p("shop_message_id", id(m));
        for (J e : at(events, s)) msg(u, s, 10, 0, 0, e.s("title")).p("shop_event_id", id(e));
        return c;
    }

    Object join(J u, J s) {
        if (s == null) return nok(NO_SHOP);
        if (s.i("mile_mode") == 3) return nok("이 매장은 첫 방문 때 카드가 만들어집니다.");
        if (card(u, s) != null) return nok("이미 가입한 멤버십입니다.");
        issueCard(u, s, true);
        return ok("coupon_issued", s.l("welcome_offer") > 0 && give(u, offer(s.l("welcome_offer")), 0) != null);
    }

    J give(J u, J o, long logId) {
        J c = o.pick("shop_id dtl cond img_url weblink multi_place_usable coupon_type").p("coupon_id", ++seq).p("user", id(u)).p("offer_id", id(o))
                .p("log_id", logId).p("valid_from", o.s("valid_from").isEmpty() ? today() : o.s("valid_from"))
                .p("valid_until", o.i("days") > 0 ? days(o.i("days")) : o.s("valid_until")).p("used", false).p("use_time", "").p("deleted", false)
                .p("created", today());
        coupons.add(c);
        msg(u, shop(o.l("shop_id")), 6, 0, 0, c.s("dtl")).p("coupon_id", c.l("coupon_id"));
        return c;
    }

    /** Moves the old account's cards, coupons, logs and messages to the signed-in one, and ends the old one. */
    Object merge(J from, J to) {
        for (J c : mine(cards, from)) {
            J m = card(to, shop(c.l("shop_id")));
            if (m == null) continue;
            cards.remove(c);
            m.p("current_mile", m.i("current_mile") + c.i("current_mile")).p("total_mile", m.i("total_mile") + c.i("total_mile"));
        }
        for (List<J> l : List.of(cards, logs, coupons, inbox, pcards, rfcards, comments)) for (J j : mine(l, from)) j.p("user", id(to));
        if (to.s("tel").isEmpty()) to.p("tel", from.s("tel"));
        users.remove(from);
        tokens.values().removeIf(x -> x == from);
        merges.put(id(to), "done");
        return new J();
    }

    J hist(J c, int type, int amount) {
        int b = c.i("balance") + (type == 1 || type == 4 ? amount : -amount);
        String t = now();
        c.p("balance", b);
        J h = J.of("id", ++seq, "card", id(c), "history_type", type, "amount", amount, "balance_at", b, "created_at", t, "updated_at", t,
                "canceled_yn", false, "refund_or_not", type == 5, "rewards", new ArrayList<>(), "shop_id", c.l("shop_id"));
        histories.add(h);
        return h;
    }

    /** The last charge that may still be cancelled: within 7 days and not yet spent. */
    J cancellable(J c) {
        List<J> l = where(where(where(histories, "card", id(c)), "history_type", 1), "canceled_yn", false);
        J h = l.isEmpty() ? null : l.get(l.size() - 1);
        return h != null && h.i("amount") <= c.i("balance") && h.s("created_at").compareTo(days(-7)) >= 0 ? h : null;
    }

    /** What a shop's reader does with the token the phone handed it: a stamp, points or a check-in
     *  (or, with pay / coupon_id / rfcard, a payment, a coupon use or a touch-card registration).
     *  Replies with the push data it would send the phone. */
    Object touch(Req r, J u) {
        J s = shop(r.l("shop_id")), c = s == null ? null : card(u, s), g;
        if (s == null) return err(404, NO_SHOP);
        if (r.has("pay")) return pay(u, s, r.i("pay"));
        if (r.has("coupon_id")) return use(u, s, r.l("coupon_id"));
        if (r.b("rfcard")) {
            rfcards.add(J.of("id", ++seq, "user", id(u), "shop_id", id(s), "card_name", "", "created_at", now()));
            return J.of("push_type", "2", "title", s.s("name_kor"), "msg", msg(u, s, 2, 0, 0, "터치카드가 등록되었습니다.").s("extra_string"));
        }
        if (c == null) c = issueCard(u, s, true);
        if (c.s("valid_until").compareTo(today()) < 0) return err(400, "유효기간이 지난 카드입니다.");
        int mode = s.i("mile_mode"), n = r.has("mile") ? r.i("mile") : mode == 2 ? 100 : 1, type = mode == 2 ? 2 : 1, max = s.i("max_mile");
        String t = now();
        if (mode == 3) {
            List<J> ins = where(at(mine(logs, u), s), "checkin", true);
            J last = ins.isEmpty() ? null : ins.get(ins.size() - 1);
            boolean out = last != null && last.s("timest").startsWith(today()) && !last.b("checkout");
            n = out ? 0 : 1;
            type = out ? 3 : 1;
            int visits = n;
            for (J x : ins) if (!x.b("checkout") && x.s("timest").startsWith(t.substring(0, 7))) visits++;
            g = log(u, s, 1, n).p("checkin", true).p("checkout", out);
            c.p("current_mile", visits).p("total_mile", c.i("total_mile") + n).p("mts", t);
            msg(u, s, out ? 23 : 21, n, visits, "");
        } else {
            g = log(u, s, type, n);
            c.p("current_mile", c.i("current_mile") + n).p("total_mile", c.i("total_mile") + n).p("sts", t);
            if (mode != 2 && max > 0 && c.i("current_mile") >= max) {
                c.p("current_mile", c.i("current_mile") - max);
                if (s.l("reward_offer") > 0) give(u, offer(s.l("reward_offer")), g.l("log_id"));
            }
            msg(u, s, mode == 2 ? 13 : 5, n, c.i("current_mile"), "");
        }
        c.p("last_mile", n).p("timest", t);
        return J.of("push_type", mode == 2 ? "5" : "4", "title", s.s("name_kor"), "msg", s.s("name_kor") + " " + s.s("branch_name_kor"),
                "content", mode == 2 ? n + "P 적립" : mode == 3 ? (type == 3 ? "체크아웃" : "체크인") : n + "개 스탬프 적립", "log_id", g.s("log_id"),
                "type", "" + type);
    }

    Object pay(J u, J s, int amount) {
        J c = null;
        for (J x : mine(pcards, u)) if (avl(shop(x.l("shop_id"))).contains(s)) c = x;
        if (c == null) return err(400, NO_PCARD);
        if (amount <= 0 || c.i("balance") < amount) return err(400, "터치머니 잔액이 부족합니다.");
        J h = hist(c, 3, amount).p("shop_id", id(s));
        msg(u, s, 26, amount, c.i("balance"), String.format("%,d원 결제 (잔액 %,d원)", amount, c.i("balance")));
        return J.of("push_type", "8", "title", s.s("name_kor"), "msg", amount + "원 결제", "content", amount + "원 결제", "target_object_id", h.s("id"));
    }

    Object use(J u, J s, long n) {
        J c = find(usable(u, null), "coupon_id", n), at = c == null ? null : shop(c.l("shop_id"));
        if (c == null) return err(400, "사용할 수 없는 쿠폰입니다.");
        if (!(c.b("multi_place_usable") ? places(at) : List.of(at)).contains(s)) return err(400, "이 매장에서 쓸 수 없는 쿠폰입니다.");
        log(u, s, 1, 0).p("using_coupon", 1);
        msg(u, s, 7, 0, 0, c.p("used", true).p("use_time", now().substring(0, 19)).s("dtl")).p("coupon_id", n);
        return J.of("push_type", "0", "title", s.s("name_kor"), "msg", c.s("dtl") + " 쿠폰을 사용했습니다.", "content", c.s("dtl") + " 쿠폰 사용");
    }

    Object history(Req r, J u) {
        J s = shop(r.id(0));
        if (s == null) return nok(NO_SHOP);
        List<J> l = rev(at(mine(logs, u), s));
        l.removeIf(g -> g.b("checkin") || r.l("log_id") != 0 && g.l("log_id") >= r.l("log_id"));
        J o = J.of("milelogs", map(page(l, 0, 10), g -> g.pick("log_id log_type mile timest shop_id using_coupon").p("branch_name_kor", s.s("branch_name_kor"))));
        return r.l("log_id") != 0 ? o : o.p("main_img_url", s.s("main_img_url")).p("mile_policy", s.s("mile_policy"));
    }

    Object checkins(Req r, J u) {
        String ym = r.p("YearMonth"), month = ym.length() == 6 ? ym.substring(0, 4) + "-" + ym.substring(4) : "";
        J s = shop(r.id(0));
        if (!ym.matches("\\d{6}") || s == null) return nok("날짜 형식이 올바르지 않습니다.");
        Map<String, J> days = new TreeMap<>();
        boolean before = false, after = false;
        int visits = 0;
        for (J g : where(at(mine(logs, u), s), "checkin", true)) {
            int cmp = g.s("timest").substring(0, 7).compareTo(month);
            before |= cmp < 0;
            after |= cmp > 0;
            if (cmp != 0) continue;
            J day = days.computeIfAbsent(g.s("timest").substring(0, 10).replace("-", ""), k -> J.of("date", k, "checkin", new ArrayList<>(), "checkout", new ArrayList<>()));
            day.a(g.b("checkout") ? "checkout" : "checkin").add(J.of("time", g.s("timest").substring(11, 16).replace(":", ""), "name", s.s("branch_name_kor")));
            if (!g.b("checkout")) visits++;
        }
        return J.of("basic_info", J.of("has_last_month", before, "has_next_month", after, "custom_fields", List.of(J.of("key", "이번달 방문횟수",
                "value", visits + "회"))), "date_info", new ArrayList<>(days.values()));
    }

    Object answer(Req r, J u, boolean put) {
        J sv = find(surveys, "id", r.id(0)), a = new J();
        if (sv == null || !(r.json instanceof J)) return nok("설문 정보가 없습니다.");
        if (put != answers.containsKey(id(sv) + ":" + id(u))) return nok(put ? "참여하지 않은 설문입니다." : "이미 참여한 설문입니다.");
        for (Object o : ((J) r.json).a("answers")) a.put(((J) o).s("question_id"), ((J) o).get("answer"));
        for (Object o : sv.a("survey_questions")) {
            List<?> v = a.get(((J) o).s("id")) instanceof List ? (List<?>) a.get(((J) o).s("id")) : List.of();
            Object first = v.isEmpty() ? "" : v.get(0);
            if (((J) o).b("compulsory") && (first instanceof Number ? ((Number) first).intValue() < 0 : first.toString().isBlank()))
                return nok("필수 문항에 답해주세요: " + ((J) o).s("title"));
        }
        answers.put(id(sv) + ":" + id(u), a);
        if (!put && sv.l("reward_offer") > 0) give(u, offer(sv.l("reward_offer")), 0);
        return ok();
    }

    Object review(Req r, J u, J s, J c) {
        int p = r.i("point");
        if ((p < 2 || p > 10) && !(p == 0 && id(s) == 1)) return nok("별점을 선택해주세요.");
        if (r.p("comment").isBlank()) return nok("내용을 입력해주세요.");
        if (c == null) {
            comments.add(c = J.of("id", ++seq, "shop_id", id(s), "user", id(u), "created_at", now(), "reply", "", "updated_at", ""));
            if (user(s.l("owner")) != null) msg(user(s.l("owner")), s, 16, 0, 0, r.p("comment"));
        }
        c.p("point", p).p("comment", r.p("comment"));
        return ok();
    }

    // ---- endpoints (E numbers as in the api worklist) ----

    void routes() {
        // E01-E23 accounts, sign-in, phone verification
        open("POST /m/users/check_id", (r, u) -> r.p("login_id").length() < 4 ? nok("아이디는 4자 이상이어야 합니다.")
                : login(r.p("login_id")) != null ? nok("이미 사용중인 아이디입니다.") : ok());
        open("POST /m/users/signup", (r, u) -> r.p("login_id").length() < 4 || r.p("password").length() < 4 ? nok("아이디와 비밀번호는 4자 이상이어야 합니다.")
                : !r.p("password").equals(r.p("password_confirm")) ? nok("비밀번호 확인이 일치하지 않습니다.")
                : login(r.p("login_id")) != null ? nok("이미 사용중인 아이디입니다.") : ok("token", token(newUser(r.p("login_id"), r.p("password")))));
        open("POST /m/users/signin", (r, u) -> {
            J x = login(r.p("login_id"));
            return pwOk(x, r.p("password")) ? ok("token", token(x), "need_profile", needProfile(x)) : nok(BAD_LOGIN);
        });
        open("POST /m/users/check_social_signin", (r, u) -> r.has("social_id") ? J.of("sign_in", social(r) != null) : err(400, "소셜 계정 정보가 없습니다."));
        open("POST /m/users/social_signin", (r, u) -> {
            if (!Set.of("facebook", "kakao").contains(r.p("social_type")) || !r.has("social_id")) return err(400, "소셜 계정 정보가 없습니다.");
            J x = social(r) != null ? social(r) : newUser(r.p("social_id"), "").p("social_type", r.p("social_type")).p("social_id", r.p("social_id"));
            String e = profile(x, r);
            return e != null ? err(400, e) : J.of("token", token(x), "login_id", x.s("login_id"));
        });
        auth("POST /m/users/check_gcmid", (r, u) -> {
            if (r.has("gcm_id")) u.p("gcm_id", r.p("gcm_id"));
            return r.b("update_only") ? ok() : session(u, ok("server_alert", config.s("server_alert"), "need_profile", needProfile(u)));
        });
        auth("POST /m/users/check_tel", (r, u) -> !r.p("tel").matches("01\\d{8,9}") ? nok("전화번호를 확인해주세요.")
                : r.b("debug") ? session(u, sendSms(r.p("tel"), "verify", "")) : sendSms(r.p("tel"), "verify", ""));
        auth("POST /m/users/check_smscode", (r, u) -> {
            String e = smsError(r, "verify");
            if (e != null) return nok(e);
            sms.remove(r.p("tel"));
            J other = telOwner(r.p("tel"), u, false);
            return session(u.p("tel", r.p("tel")), ok("sign_in", other != null));
        });
        auth("POST /m/users/check_exist_tel", (r, u) -> {
            J o = telOwner(r.p("tel"), u, false);
            return o == null ? J.of("login_id", "", "social_type", "", "name", "")
                    : o.pick("social_type name").p("login_id", o.s("social_type").isEmpty() ? o.s("login_id") : "");
        });
        auth("POST /m/users/merge_user_account", (r, u) -> login(r.p("login_id")) == u || !pwOk(login(r.p("login_id")), r.p("password"))
                ? err(400, BAD_LOGIN) : merge(login(r.p("login_id")), u));
        auth("POST /m/users/merge_social_account", (r, u) -> social(r) == null || social(r) == u ? err(404, "이 소셜 계정으로 가입한 회원이 없습니다.")
                : merge(social(r), u));
        auth("POST /m/users/merge_account_status", (r, u) -> merges.containsKey(id(u)) ? J.of("status", merges.get(id(u))) : err(404, "통합 신청 내역이 없습니다."));
        auth("POST /m/users/update", (r, u) -> {
            J c = find(mine(rfcards, u), "id", r.has("remove_rfcard") ? r.p("remove_rfcard") : r.p("rename_rfcard"));
            if (r.has("remove_rfcard") || r.has("rename_rfcard"))
                return c == null ? nok("등록된 카드가 없습니다.") : r.has("remove_rfcard") ? ok("removed", rfcards.remove(c))
                        : r.has("card_name") ? ok("card_name", c.p("card_name", r.p("card_name")).s("card_name")) : nok("카드 이름을 입력해주세요.");
            if (r.has("push")) u.p("push", r.b("push"));
            String e = profile(u, r);
            return e == null ? ok() : nok(e);
        });
        auth("POST /m/users", (r, u) -> u.pick("name gender login_id").p("user_birth", u.s("birth")));
        auth("POST /m/users/ex_pass", (r, u) -> {
            if (!pwOk(u, r.p("pass_cur"))) return nok("현재 비밀번호가 일치하지 않습니다.");
            if (r.p("pass_new").length() < 4) return nok("새 비밀번호는 4자 이상이어야 합니다.");
            u.p("password", r.p("pass_new"));
            return ok();
        });
        auth("POST /m/users/logout", (r, u) -> {
            tokens.remove(r.token);
            u.p("gcm_id", "");
            return new J();
        });
        auth("POST /m/users/signout", (r, u) -> {
            cards.removeAll(mine(cards, u));
            signouts.add(J.of("login_id", u.s("login_id"), "reason", r.i("reason"), "comment", r.p("comment")));
            tokens.values().removeIf(x -> x == u);
            return ok("signed_out", users.remove(u));
        });
        open("POST /m/users/find_id", (r, u) -> telOwner(r.p("tel"), null, true) == null ? nok("이 번호로 가입한 아이디가 없습니다.")
                : sendSms(r.p("tel"), "find_id", ""));
        open("POST /m/users/find_id_check_sms", (r, u) -> {
            String e = smsError(r, "find_id");
            if (e != null) return nok(e);
            sms.remove(r.p("tel"));
            return ok("user_id", telOwner(r.p("tel"), null, true).s("login_id"));
        });
        open("POST /m/users/reset_pw_check_id", (r, u) -> {
            J x = login(r.p("user_id"));
            return x != null && pwOk(x, x.s("password")) && x.s("tel").equals(r.p("tel")) ? sendSms(r.p("tel"), "reset", x.s("login_id"))
                    : nok("아이디와 전화번호가 맞는 계정이 없습니다.");
        });
        open("POST /m/users/reset_pw_check_sms", (r, u) -> smsError(r, "reset") == null ? ok() : nok(smsError(r, "reset")));
        open("POST /m/users/reset_pw_change", (r, u) -> {
            String e = smsError(r, "reset");
            if (e != null) return nok(e);
            if (r.p("new_pw").length() < 4) return nok("새 비밀번호는 4자 이상이어야 합니다.");
            login(sms.remove(r.p("tel")).s("login_id")).p("password", r.p("new_pw"));
            return ok();
        });
        auth("PUT /api/v1/in/agree_terms", (r, u) -> u.p("terms", config.i("terms_version")).pick("terms"));

        // E24-E33 dashboard, cards, history, check-in, archive, RF cards; the shop reader's touch
        auth("POST /m/dashboard", (r, u) -> {
            List<J> cs = where(mine(cards, u), "archived", false), cps = rev(usable(u, null));
            cs.sort(Comparator.comparing((J c) -> c.s("timest")).thenComparing(c -> c.l("id")).reversed());
            J o = J.of("main_banners", banners, "mobile_order_shops", map(where(shops, "mobile_order", true), s -> s.pick("name_kor branch_name_kor")
                    .p("shop_id", id(s)).p("image_url", s.s("shoplist_img_url")).p("active_yn", !s.b("order_closed"))));
            J c = cs.isEmpty() ? null : cardJson(cs.get(0));
            if (c != null) o.p("card_count", cs.size()).p("my_card", c.p("is_partner_shop", c.b("is_partner_shop") ? 1 : 0)
                    .p("is_payment_shop", c.b("is_payment_shop") ? 1 : 0));
            return cps.isEmpty() ? o : o.p("my_coupon", couponJson(cps.get(0))).p("coupon_count", cps.size());
        });
        open("GET /api/v1/in/location_based_info/dashboard", (r, u) -> J.of("download_coupons",
                map(near(downOffers(), r, o -> shop(o.l("shop_id"))), o -> downJson(o, null)), "near_store", shopJson(near(shops, r, s -> s).get(0))));
        auth("POST /m/cards", (r, u) -> map(mine(cards, u), this::cardJson));
        auth("POST /m/log_info", (r, u) -> {
            J g = find(mine(logs, u), "log_id", r.p("log_id")), s = g == null ? null : shop(g.l("shop_id")), c = s == null ? null : card(u, s);
            if (c == null) return nok("적립 정보를 찾을 수 없습니다.");
            J sv = find(surveys, "id", s.l("survey_id")), o = ok("milecard", cardJson(c), "coupons_count", usable(u, s).size(),
                    "coupons", map(where(mine(coupons, u), "log_id", g.l("log_id")), this::couponJson), "payment_products", productsOf(s),
                    "checkin_extra_text", g.b("checkout") ? "오늘도 수고하셨습니다." : "");
            o.putAll(s.pick("is_partner_shop is_payment_shop logo_url og_checkin_url og_review_url"));
            return sv == null ? o : o.p("shop", J.of("survey", surveyInfo(sv, u)));
        });
        auth("POST /m/shops/*/log_v2", this::history);
        auth("POST /m/shops/*/event_log", this::history);
        auth("POST /m/checkin/*", this::checkins);
        auth("GET /m/milecards/archived", (r, u) -> J.of("milecards", map(where(mine(cards, u), "archived", true),
                c -> c.pick("id").p("shop", shop(c.l("shop_id")).pick("name_kor")).p("last_visit", c.s("timest")))));
        auth("PUT /m/milecards/*/archive", (r, u) -> {
            J c = find(mine(cards, u), "id", r.id(0));
            return c == null ? err(404, "카드 정보가 없습니다.") : c.l("shop_id") == 1 ? err(400, "터칭 카드는 숨길 수 없습니다.")
                    : c.p("archived", r.b("archive_card")).pick("id archived");
        });
        auth("GET /m/rfcards", (r, u) -> J.of("rfcards", map(mine(rfcards, u), c -> c.pick("id card_name created_at").p("shop", shop(c.l("shop_id")).pick("name_kor")))));
        auth("POST /reader/touch", this::touch);

        // E34-E47 shops, brands, reviews
        open("POST /m/shops", (r, u) -> {
            List<J> l = near(shops, r, s -> s);
            l.removeIf(s -> !(s.s("name_kor") + s.s("branch_name_kor") + s.s("name_eng") + s.s("intro")).toLowerCase().contains(r.p("keyword").toLowerCase()));
            return map(page(l, r.i("count"), 10), this::shopJson);
        });
        auth("GET /api/v1/in/shops/*", (r, u) -> {
            J s = shop(r.id(0)), sv = s == null ? null : find(surveys, "id", s.l("survey_id"));
            if (s == null) return err(404, NO_SHOP);
            List<J> cm = readable(rev(at(comments, s)), s, u);
            double avg = 0;
            for (J c : cm) avg += c.d("point") / cm.size();
            J o = s.pick("name_kor name_eng branch_name_kor branch_name_eng address1 address2 main_img_url commentable is_payment_shop is_partner_shop "
                    + "intro logo_url og_coupon_url weblink brand_id url fb_profile_id tel og_review_url og_checkin_url mile_mode new_issue_bonus mile_policy images")
                    .p("msg", "OK").p("avg_point", Math.round(avg * 10) / 10.0).p("total_users", at(cards, s).size()).p("lat_code_d", s.d("lat_code")).p("long_code_d", s.d("long_code"))
                    .p("download_coupons", map(at(downOffers(), s), x -> downJson(x, u))).p("coupons", map(myCoupons(u, s), this::couponJson))
                    .p("events", map(at(events, s), e -> e.pick("title content content_img_url linkurl og_event_url duration").p("logo_url", s.s("logo_url"))))
                    .p("has_card_yn", card(u, s) != null).p("total_comments", cm.size()).p("shop_visited_yn", visited(u, s))
                    .p("comments", map(page(cm, 0, 10), this::commentJson)).p("shop_owner", s.l("owner") == id(u));
            return sv == null ? o : o.p("survey", surveyInfo(sv, u));
        });
        auth("GET /api/v1/in/shops/*/comments", (r, u) -> J.of("comments", map(page(readable(rev(where(comments, "shop_id", r.id(0))), shop(r.id(0)), u), r.i("offset"), 10), this::commentJson)));
        auth("POST /m/shops/*/getcard_v2", (r, u) -> join(u, shop(r.id(0))));
        open("POST /m/brands", (r, u) -> map(brands, b -> b.pick("name logo_url").p("brand_id", id(b))));
        auth("POST /m/brands/*", (r, u) -> {
            J b = find(brands, "id", r.id(0));
            if (b == null) return nok("브랜드 정보가 없습니다.");
            List<J> ss = where(shops, "brand_id", id(b)), mineThere = new ArrayList<>();
            int count = 0;
            for (J s : ss) count += at(cards, s).size();
            for (J s : ss) if (card(u, s) != null) mineThere.add(s);
            return b.pick("banners buttons photos show_membership_info small_logo_img is_global").p("msg", "OK").p("membership_count", count)
                    .p("hasCard", !mineThere.isEmpty());
        });
        open("POST /m/brands/*/shops", (r, u) -> map(where(shops, "brand_id", r.id(0)), this::branchJson));
        auth("POST /m/brands/*/getcard_v2", (r, u) -> {
            J b = find(brands, "id", r.id(0));
            if (b == null || !b.b("is_global")) return nok("매장별로 운영하는 멤버십입니다. 매장에서 가입해주세요.");
            for (J s : where(shops, "brand_id", id(b))) if (card(u, s) != null) return nok("이미 가입한 멤버십입니다.");
            return join(u, shop(b.l("main_shop")));
        });
        open("GET /m/v1/shops/*/map", (r, u) -> shop(r.id(0)) == null ? List.of() : map(places(shop(r.id(0))), this::branchJson));
        open("GET /m/v1/coupons/*/map", (r, u) -> {
            J c = find(coupons, "coupon_id", r.id(0)), s = c == null ? null : shop(c.l("shop_id"));
            return c == null ? List.of() : map(c.b("multi_place_usable") ? places(s) : List.of(s), this::branchJson);
        });
        auth("POST /m/v1/shopcomments", (r, u) -> {
            J s = shop(r.l("shop_id"));
            return s == null || !s.b("commentable") ? nok("리뷰를 쓸 수 없는 매장입니다.") : !visited(u, s) ? nok("매장을 방문한 뒤에 리뷰를 쓸 수 있습니다.")
                    : review(r, u, s, null);
        });
        auth("PUT /m/v1/shopcomments/*", (r, u) -> {
            J c = find(comments, "id", r.id(0)), s = c == null ? null : shop(c.l("shop_id")), w = c == null ? null : user(c.l("user"));
            if (c == null) return nok("리뷰가 없습니다.");
            if (!r.p.containsKey("reply")) return w == u ? review(r, u, s, c) : nok("내가 쓴 리뷰만 고칠 수 있습니다.");
            if (s.l("owner") != id(u)) return nok("매장 주인만 답글을 쓸 수 있습니다.");
            if (r.has("reply") && w != null) msg(w, s, 11, 0, 0, r.p("reply"));
            return ok("reply", c.p("reply", r.p("reply")).p("updated_at", r.has("reply") ? now() : "").s("reply"));
        });
        auth("DELETE /m/v1/shopcomments/*", (r, u) -> {
            J c = find(comments, "id", r.id(0));
            return c == null || c.l("user") != id(u) ? nok("내가 쓴 리뷰만 지울 수 있습니다.") : ok("deleted", comments.remove(c));
        });
        auth("POST /m/v1/shopcomments/*/report", (r, u) -> {
            J c = find(comments, "id", r.id(0));
            return c == null ? nok("리뷰가 없습니다.") : ok("reports", c.p("reports", c.i("reports") + 1).i("reports"));
        });

        // E48-E56 coupons
        auth("POST /m/coupons/v2", (r, u) -> map(rev(myCoupons(u, null)), this::couponJson));
        auth("POST /m/coupons/delete/*", (r, u) -> {
            J c = find(myCoupons(u, null), "coupon_id", r.id(0));
            return c == null ? nok("쿠폰이 없습니다.") : status(c) == 0 ? nok("아직 쓸 수 있는 쿠폰은 지울 수 없습니다.") : ok("deleted", c.p("deleted", true).b("deleted"));
        });
        auth("GET /api/v1/in/coupons/*", (r, u) -> {
            J c = find(myCoupons(u, null), "coupon_id", r.id(0));
            return c == null ? err(404, "쿠폰 정보가 없습니다.") : detail(c);
        });
        H offerDetail = (r, u) -> {
            J o = find(downOffers(), "id", r.id(0));
            return o == null ? err(404, "쿠폰 정보가 없습니다.") : detail(o).p("possessed", possessed(u, o)).p("sold_out", soldOut(o));
        };
        auth("GET /api/v1/in/shop_coupons/*", offerDetail);
        auth("GET /api/v1/in/shop_multi_coupons/*", offerDetail);
        auth("POST /m/coupon_download_list", (r, u) -> {
            List<J> l = downOffers();
            l.removeIf(o -> card(u, shop(o.l("shop_id"))) == null);
            return J.of("popular_coupons", page(popular(u), 0, 12), "my_shop_coupons", map(l, o -> downJson(o, u)));
        });
        auth("POST /m/more_popular_coupons", (r, u) -> page(popular(u), (Math.max(1, r.i("scroll_num")) - 1) * 12, 12));
        open("GET /api/v1/in/location_based_info/coupon_download_list", (r, u) -> J.of("near_coupons", page(map(near(downOffers(), r,
                o -> shop(o.l("shop_id"))), o -> downJson(o, null)), (Math.max(1, r.i("scroll_num")) - 1) * 12, 12)));
        auth("POST /m/coupon_download", (r, u) -> {
            J o = find(downOffers(), "id", r.p("download_coupon_id"));
            return o == null ? nok("기간이 지났거나 받을 수 없는 쿠폰입니다.").p("status", "invalid")
                    : possessed(u, o) ? nok("이미 받은 쿠폰입니다.").p("status", "possessed")
                    : soldOut(o) ? nok("오늘 준비한 쿠폰이 모두 나갔습니다.").p("status", "sold_out") : ok("coupon_id", give(u, o, 0).l("coupon_id"));
        });

        // E57-E63 inbox, shop messages and events, Touching events, surveys
        auth("POST /m/msg", (r, u) -> {
            if (r.b("unread_count")) return J.of("unread_msg_count", unread(u));
            List<J> l = rev(mine(inbox, u));
            l.removeIf(m -> r.has("msg_id") && m.l("msg_id") >= r.l("msg_id"));
            if (!r.has("msg_id")) for (J m : l) m.p("read", true);
            return map(page(l, 0, 8), this::infoJson);
        });
        auth("POST /m/msg/*", (r, u) -> {
            J m = find(messages, "id", r.id(0));
            return m == null ? nok("메시지가 없습니다.") : popup(m).p("og_message_url", web + "/og/message/" + id(m));
        });
        auth("POST /m/event/*", (r, u) -> {
            J e = find(events, "id", r.id(0));
            return e == null ? nok("이벤트가 없습니다.") : popup(e).p("og_event_url", e.s("og_event_url"));
        });
        auth("GET /api/v1/in/touching_events/*", (r, u) -> {
            J e = find(tevents, "id", r.id(0));
            return e == null ? err(404, "이벤트가 없습니다.") : e.pick("detail_images main_link");
        });
        auth("GET /m/v1/surveys/*", (r, u) -> {
            J sv = find(surveys, "id", r.id(0)), a = sv == null ? null : answers.get(id(sv) + ":" + id(u));
            if (sv == null) return nok("설문 정보가 없습니다.");
            List<J> qs = new ArrayList<>();
            for (Object q : sv.a("survey_questions")) qs.add(((J) q).copy());
            if (a != null) for (J q : qs) if (a.containsKey(q.s("id"))) q.p("previous_answer", a.get(q.s("id")));
            return J.of("title", sv.s("title"), "finished", a != null, "survey_questions", qs);
        });
        auth("POST /m/v1/surveys/*/answers", (r, u) -> answer(r, u, false));
        auth("PUT /m/v1/surveys/*/answers", (r, u) -> answer(r, u, true));

        // E64-E77 and W2 touching money
        auth("GET /api/v1/in/tmoney_cards", (r, u) -> J.of("tmoney_cards", page(map(mine(pcards, u), c -> c.pick("id balance")
                .p("shop", shop(c.l("shop_id")).pick("name_kor branch_name_kor msg_img_url"))), r.i("offset"), 10)));
        open("GET /api/v1/in/tmoney_shops", (r, u) -> {
            List<J> l = near(where(shops, "is_payment_shop", true), r, s -> s);
            Set<Long> seen = new HashSet<>();
            l.removeIf(s -> r.p("type").equals("brand") && s.l("brand_id") != 0 && !seen.add(s.l("brand_id")));
            return J.of("payment_shops", map(page(l, r.i("offset"), 10), s -> s.pick("id name_kor branch_name_kor msg_img_url")));
        });
        open("GET /api/v1/in/tmoney_shops/*/map", (r, u) -> shop(r.id(0)) == null ? err(404, NO_SHOP) : map(avl(shop(r.id(0))), this::branchJson));
        auth("GET /api/v1/in/shops/*/tmoney_products", (r, u) -> {
            J s = shop(r.id(0));
            return s == null || !s.b("is_payment_shop") ? err(404, "터치머니를 쓰지 않는 매장입니다.")
                    : J.of("shop", s.pick("msg_img_url").p("tmoney_avl_shops_count", avl(s).size()), "payment_products", productsOf(s));
        });
        auth("GET /api/v1/in/shops/*/coupons", (r, u) -> shop(r.id(0)) == null ? err(404, NO_SHOP) : J.of("coupons", map(usable(u, shop(r.id(0))),
                c -> c.pick("dtl valid_until img_url coupon_type").p("id", c.l("coupon_id")))));
        auth("GET /api/v1/in/tmoney_products/*", (r, u) -> {
            J p = find(products, "id", r.id(0)), s = p == null ? null : shop(p.l("shop_id"));
            return p == null ? err(404, "상품 정보가 없습니다.") : J.of("shop", tshop(s), "payment_product", p.pick("price reward_titles detail"), "policy", s.get("policy"));
        });
        auth("GET /api/v1/in/tmoney_policy", (r, u) -> {
            J s = shop(r.l("shop_id"));
            return s == null ? err(404, NO_SHOP) : J.of("shop", tshop(s), "policy", s.get("policy"));
        });
        auth("GET /api/v1/in/payment_cards/*", (r, u) -> {
            J c = myPcard(u, r.id(0)), s = c == null ? null : shop(c.l("shop_id"));
            return c == null ? err(404, NO_PCARD) : J.of("payment_card", c.pick("balance").p("histories_ordering_id_desc",
                    map(rev(where(histories, "card", id(c))), this::histJson)), "shop", tshop(s), "coupon_count", usable(u, s).size(), "products", productsOf(s));
        });
        auth("GET /api/v1/in/payment_cards/*/refund", (r, u) -> {
            J c = myPcard(u, r.id(0)), h = c == null ? null : cancellable(c);
            if (c == null) return err(404, NO_PCARD);
            if (r.p("type").equals("refund")) return h == null ? err(400, "취소할 수 있는 충전이 없습니다.") : J.of("payment_history", h.pick("id amount created_at"));
            return c.i("balance") > 0 ? c.pick("balance") : err(400, "환불할 잔액이 없습니다.");
        });
        auth("POST /api/v1/in/payment_cards/*/refund", (r, u) -> {
            J c = myPcard(u, r.id(0));
            return c == null ? err(404, NO_PCARD) : c.i("balance") <= 0 ? err(400, "환불할 잔액이 없습니다.") : hist(c, 5, c.i("balance")).pick("id amount");
        });
        auth("GET /api/v1/in/payment_histories", (r, u) -> {
            J c = myPcard(u, r.l("payment_card_id"));
            return c == null ? err(404, NO_PCARD) : J.of("payment_histories", page(map(rev(where(histories, "card", id(c))), this::histJson), r.i("offset"), 10),
                    "offset", r.i("offset") + 10);
        });
        auth("PUT /api/v1/in/payment_refunds/apply", (r, u) -> {
            J h = find(histories, "id", r.l("payment_history_id")), c = h == null ? null : myPcard(u, h.l("card"));
            return c == null ? err(404, "충전 내역이 없습니다.") : h != cancellable(c) ? err(400, "취소할 수 없는 충전입니다.")
                    : hist(c, 2, h.p("canceled_yn", true).p("updated_at", now()).i("amount")).pick("id amount");
        });
        auth("GET /api/v1/in/pay/done", (r, u) -> {
            List<J> l = mine(payments, u);
            J h = l.isEmpty() ? null : find(histories, "id", l.get(l.size() - 1).l("history"));
            return l.isEmpty() ? err(404, "결제 내역이 없습니다.") : h == null ? err(402, "결제가 완료되지 않았습니다.") : J.of("payment_result",
                    h.pick("updated_at amount"), "shop", pshop(h).pick("id name_kor branch_name_kor"), "reward_coupon_options", h.get("rewards"));
        });
        auth("GET /api/v1/in/pushes/open", (r, u) -> {
            J h = find(histories, "id", r.l("target_object_id")), c = h == null ? null : myPcard(u, h.l("card"));
            return c == null ? err(404, "결제 내역이 없습니다.") : J.of("shop", pshop(h).pick("name_kor branch_name_kor"), "last_payment_history",
                    h.pick("updated_at canceled_yn amount"), "payment_card", c.pick("shop_id balance"), "use_coupon_dtls", List.of(),
                    "payment_products", productsOf(shop(c.l("shop_id"))));
        });
        // W2 the payment gateway's page: it only records a payment waiting for the buyer; the gateway's approval (below) charges the card
        auth("GET /api/v1/in/payment_cards/prepare_test", (r, u) -> {
            J p = find(where(products, "is_available", true), "id", r.l("payment_product_id"));
            if (p == null || !Set.of("card", "bank").contains(r.p("pay_type"))) return err(400, "충전할 수 없는 상품입니다.");
            payments.add(J.of("id", ++seq, "user", id(u), "product", id(p), "pay_type", r.p("pay_type"), "history", 0));
            return html("터치머니 충전 결제", shop(p.l("shop_id")).s("name_kor") + " " + p.s("detail") + " " + p.i("price") + "원: 결제를 기다립니다.");
        });
        // Any signed-in user's POST here approves that user's latest waiting payment, with no
        // money taken and no word from a gateway. A real payment gateway confirms only after the
        // buyer has paid.
        auth("POST /pg/approve", (r, u) -> {
            List<J> l = where(mine(payments, u), "history", 0);
            if (l.isEmpty()) return err(404, "결제를 기다리는 충전이 없습니다.");
            J pay = l.get(l.size() - 1), p = find(products, "id", pay.l("product")), c = find(mine(pcards, u), "shop_id", p.l("shop_id"));
            if (c == null) pcards.add(c = J.of("id", ++seq, "user", id(u), "shop_id", p.l("shop_id"), "balance", 0));
            J h = hist(c, 1, p.i("price"));
            for (Object o : p.a("reward_offers")) h.a("rewards").add(give(u, offer(((Number) o).longValue()), 0).pick("dtl"));
            pay.p("history", id(h));
            return h.pick("id amount balance_at");
        });

        // W1 forward, W3 mobile order, and the terms and shop pages this server's links name
        auth("GET /m/users/forward", (r, u) -> typed(new Res(302, ""), "text/plain", r.query.substring(r.query.indexOf("forward_url=") + 12)));
        open("GET /mobile_order", (r, u) -> html("모바일 주문", "주문할 매장을 고르세요."));
        open("GET /m/terms", (r, u) -> html(config.s("terms_title"), "터칭 서비스 이용약관 (버전 " + config.i("terms_version") + ")"));
        open("GET /shops/*", (r, u) -> shop(r.id(0)) == null ? err(404, NO_SHOP) : html(shop(r.id(0)).s("name_kor"), shop(r.id(0)).s("intro")));
    }
}
