// Part of the backend stand-in (see StubServer): the in-memory data, seeded from
// stubs/server/seed.json, and the rules each command applies to it.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Members, the token ledger (a member's balance is always the sum of its ledger rows), bids with
 * their posts and winners, comments, notifications, news, the ad catalogue, store, shops and the
 * lottery. Every reply is computed from the request and this data. Fields are public so a test can
 * read or arrange the state after StubServer.reset().
 */
public class Store {

    /** The request fields each command's ssid is built from, in the order the app lists them. */
    static final Map<String, List<String>> SSID_FIELDS = Map.of(
            "registration", Arrays.asList("email", "timestamp"),
            "sdk_earn_point", Arrays.asList("email", "sdk_id", "timestamp"));
    static final String SSID_SECRET = "goAdfun-ssid-secret";
    static final String MEDIA = "http://www.media.example";
    static final String LEVEL_STEP = "1000";

    public static class Member {
        public String email, passwd, type, facebook_uid, fname, lname, nick_name, nick_update_yn, user_thum;
        public String sex, birth, address, city, state, zipcode, push, uid, serialno, ver_info, ref_info;
        public String checkin_day;
        public int checkin_step;
        public boolean fblike_done;
    }

    public static class LedgerRow {
        public String email, desc, kind, reg_date;
        public BigDecimal amount;
    }

    public static class Bid {
        public String bid_id, title, bid_info, thum_url, main_hookup_ad, enter_fee_yn;
        public BigDecimal enter_token, item_price, min_token;
        public int max_token, winner_count, view_cnt;
        /** Start and end as hours from the moment the seed is loaded. */
        public int start_hours, end_hours;
        public List<String> images;
        public long start, end, reg;
        public boolean closed;
        public List<Winner> winners = new ArrayList<>();
    }

    public static class Winner {
        public String nick_name, user_thum, win_price, prize, prize_url;
        public int rank;
    }

    public static class BidPost {
        public String bid_id, email, nick_name, reg_date;
        public BigDecimal post_token;
        public long seq;
    }

    public static class Comment {
        public String contents_id, type, email, nick_name, user_thum, comment, reg_date;
    }

    public static class Noti {
        public String noti_id, email, noti_img_url, category, bid_no, status, title, content;
        public String sender_id, sender_nick, sender_thum, reg_date;
        public boolean read;
    }

    public static class News {
        public String news_id, title, content, reg_date;
    }

    public static class StoreItem {
        public String category, item_id, title, item_info, thum_url, exp_date, reg_date;
        public int stock_cnt, token_amount;
    }

    public static class Prize {
        public String item_id, product_name;
        /** Probability of drawing this prize on one play; the rest of 1.0 is a loss. */
        public double chance;
        public BigDecimal token;
    }

    public static class Lottery {
        public String lottery_id, sdk_name, is_video_ad, facebook_flag;
        public BigDecimal token_price;
        public int daily_limit;
        public List<Prize> prizes;
    }

    public static class Play {
        public String play_id, email, lottery_id, item_id, product, day;
        public boolean win, claimed;
    }

    public static class Checkin {
        public String event_id;
        /** Reward for day 1, 2, ... of consecutive check-ins; the last one repeats. */
        public List<BigDecimal> rewards;
    }

    public static class Order {
        public String email, item_id, title, fname, lname, birth, address, city, state, zipcode, reg_date;
        public int token_amount;
    }

    public static class Rebate {
        public String email, shopping_id, price, ship_date, status, reg_date;
    }

    static class Seed {
        Map<String, String> app;
        List<Member> members;
        List<LedgerRow> ledger;
        List<Bid> bids;
        List<BidPost> bid_posts;
        List<Comment> comments;
        List<Noti> notis;
        List<News> news;
        List<JsonObject> ads;
        List<StoreItem> store_items;
        List<JsonObject> shops;
        Lottery lottery;
        Checkin checkin;
    }

    /** A refusal: result code and the English message the app shows. */
    static class Refuse extends RuntimeException {
        final String code;

        Refuse(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Builds the envelope in the order the app needs: result, message, scalars, total_count, list. */
    static class Reply {
        String result = "00";
        String message = "";
        final JsonObject scalars = new JsonObject();
        String totalCount;
        JsonArray list;

        Reply put(String key, Object value) {
            scalars.addProperty(key, value == null ? "" : String.valueOf(value));
            return this;
        }

        JsonObject build() {
            JsonObject o = new JsonObject();
            o.addProperty("result", result);
            o.addProperty("message", message);
            for (Map.Entry<String, JsonElement> e : scalars.entrySet()) {
                o.add(e.getKey(), e.getValue());
            }
            if (totalCount != null) {
                o.addProperty("total_count", totalCount);
            }
            if (list != null) {
                o.add("list", list);
            }
            return o;
        }
    }

    public String currVer;
    public Map<String, Member> members;
    public List<LedgerRow> ledger;
    public List<Bid> bids;
    public List<BidPost> bidPosts;
    public List<Comment> comments;
    public List<Noti> notis;
    public List<News> news;
    public List<JsonObject> ads;
    public List<StoreItem> storeItems;
    public List<JsonObject> shops;
    public Lottery lottery;
    public Checkin checkin;
    public List<Play> plays;
    public List<Order> orders;
    public List<Rebate> rebates;
    /** e-mail -> ids of the news the member has read. */
    public Map<String, Set<String>> newsRead;
    public List<String> sdkLog;
    public List<String> earnLog;
    public Map<String, byte[]> uploads;
    /** Leaves the token field out of earn replies; the app's earn handlers allow for a reply without it. */
    public boolean earnWithoutToken;
    public Random random = new Random();
    private long mNextId;

    static Store load(Path seed) {
        Store s = new Store();
        s.reload(seed);
        return s;
    }

    public synchronized void reload(Path seedFile) {
        Seed seed;
        try (Reader in = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("stubserver: cannot read " + seedFile, e);
        }
        long now = now();
        mNextId = 1000;
        currVer = seed.app.get("curr_ver");
        members = new LinkedHashMap<>();
        for (Member m : seed.members) {
            for (Field f : Member.class.getFields()) {
                try {
                    if (f.getType() == String.class && f.get(m) == null && !f.getName().equals("checkin_day")) {
                        f.set(m, "");
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            members.put(key(m.email), m);
        }
        ledger = seed.ledger;
        bids = seed.bids;
        for (Bid b : bids) {
            b.start = now + b.start_hours * 3600_000L;
            b.end = now + b.end_hours * 3600_000L;
            b.reg = Math.min(b.start, now);
            b.winners = new ArrayList<>();
        }
        bidPosts = seed.bid_posts;
        for (BidPost p : bidPosts) {
            p.seq = mNextId++;
        }
        comments = seed.comments;
        notis = seed.notis;
        news = seed.news;
        ads = seed.ads;
        storeItems = seed.store_items;
        shops = seed.shops;
        lottery = seed.lottery;
        checkin = seed.checkin;
        plays = new ArrayList<>();
        orders = new ArrayList<>();
        rebates = new ArrayList<>();
        newsRead = new HashMap<>();
        sdkLog = new ArrayList<>();
        earnLog = new ArrayList<>();
        uploads = new HashMap<>();
        earnWithoutToken = false;
        closeEndedBids();
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch

    public synchronized JsonObject handle(Map<String, String> p) {
        String ifId = p.getOrDefault("if_id", "");
        Reply r = new Reply();
        try {
            checkSsid(ifId, p);
            closeEndedBids();
            switch (ifId) {
                case "registration": registration(p, r); break;
                case "login": login(p, r); break;
                case "uid_update": uidUpdate(p, r); break;
                case "email_check": emailCheck(p, r); break;
                case "add_info": addInfo(p, r); break;
                case "nick_search": nickSearch(p, r); break;
                case "user_info": userInfo(p, r); break;
                case "change_pwd": changePwd(p, r); break;
                case "member_out": memberOut(p, r); break;
                case "nick_check": nickCheck(p, r); break;
                case "app_ver": r.put("curr_ver", currVer); break;
                case "point_his_list": pointHistory(p, r); break;
                case "point_inquiry": pointInquiry(p, r); break;
                case "token_send": tokenSend(p, r); break;
                case "event_checkin": eventCheckin(p, r); break;
                case "event_checkin_checked": eventCheckinChecked(p, r); break;
                case "news_list": newsList(p, r); break;
                case "noti_list": notiList(p, r); break;
                case "noti_count": notiCount(p, r); break;
                case "reset_password": resetPassword(p, r); break;
                case "push_set": pushSet(p, r); break;
                case "bid_list": bidList(p, r); break;
                case "bid_detail": bidDetail(p, r); break;
                case "bid_post": bidPost(p, r); break;
                case "bid_result_list": bidResultList(p, r); break;
                case "bid_post_list": bidPostList(p, r); break;
                case "ads_list": adsList(p, r); break;
                case "cmt_write": commentWrite(p, r); break;
                case "cmt_list": commentList(p, r); break;
                case "sdk_earn_point": sdkEarnPoint(p, r); break;
                case "sdk_log_out": sdkLog.add(arg(p, "email") + "|" + arg(p, "sdk_id") + "|" + arg(p, "out_date")); break;
                case "store_list": storeList(p, r); break;
                case "store_checkout": storeCheckout(p, r); break;
                case "shopping_list": r.list = new JsonArray(); shops.forEach(r.list::add); break;
                case "shopping_info": shoppingInfo(p, r); break;
                case "lottery_list": lotteryList(p, r); break;
                case "lottery_play": lotteryPlay(p, r); break;
                case "lottery_result": lotteryResult(p, r); break;
                default: throw new Refuse("90", "Unknown command: " + ifId);
            }
            return r.build();
        } catch (Refuse e) {
            Reply fail = new Reply();
            fail.result = e.code;
            fail.message = e.getMessage();
            return fail.build();
        }
    }

    /** Any request that carries ssid, or whose sender always builds one, must carry the right one. */
    static void checkSsid(String ifId, Map<String, String> p) {
        List<String> fields = SSID_FIELDS.get(ifId);
        if (fields == null && !p.containsKey("ssid")) {
            return;
        }
        if (fields == null) {
            throw new Refuse("02", "Security code not accepted for this request.");
        }
        List<String> values = new ArrayList<>();
        for (String f : fields) {
            values.add(p.getOrDefault(f, ""));
        }
        if (!ssid(values).equals(p.getOrDefault("ssid", ""))) {
            throw new Refuse("02", "Security check failed. Please try again.");
        }
    }

    /** HMAC-SHA256 of the values joined by '|', lower-case hex (the app's SSIDGenerator). */
    public static String ssid(List<String> values) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SSID_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(String.join("|", values).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // member.aspx

    private void registration(Map<String, String> p, Reply r) {
        String email = arg(p, "email").trim();
        String type = arg(p, "type");
        if (!email.contains("@")) {
            throw new Refuse("90", "Please enter a valid e-mail address.");
        }
        Member m = member(email);
        String nick = arg(p, "nick_name").trim();
        String thumb = arg(p, "thumb_url");
        if (thumb.toLowerCase(Locale.US).matches("https?%3a.*")) {
            thumb = StubServer.decode(thumb);
        }
        if ("F".equals(type) && m != null) {
            // A Facebook sign-in for a known e-mail is a log-in.
            if (!arg(p, "facebook_uid").isEmpty()) {
                m.facebook_uid = arg(p, "facebook_uid");
            }
            if (m.user_thum.isEmpty() && !thumb.isEmpty()) {
                m.user_thum = thumb;
            }
            device(m, p);
            r.message = "Welcome back.";
        } else if ("A".equals(type) || "F".equals(type)) {
            if (m != null) {
                throw new Refuse("04", "This e-mail is already registered.");
            }
            if ("A".equals(type) && arg(p, "passwd").length() < 6) {
                throw new Refuse("90", "The password must have at least 6 characters.");
            }
            if ("A".equals(type) && nick.isEmpty()) {
                throw new Refuse("90", "Please enter a nickname.");
            }
            if (!nick.isEmpty() && byNick(nick) != null) {
                throw new Refuse("04", "This nickname is already taken.");
            }
            m = new Member();
            m.email = email;
            m.type = type;
            m.passwd = "A".equals(type) ? arg(p, "passwd") : "adfun";
            m.facebook_uid = arg(p, "facebook_uid");
            m.fname = arg(p, "fname");
            m.lname = arg(p, "lname");
            m.nick_name = nick;
            m.nick_update_yn = nick.isEmpty() ? "N" : "Y";
            m.user_thum = thumb.isEmpty() ? MEDIA + "/img/user/" + (mNextId++) + ".png" : thumb;
            m.sex = m.birth = m.address = m.city = m.state = m.zipcode = "";
            m.push = "Y";
            m.ref_info = arg(p, "ref_info");
            device(m, p);
            members.put(key(email), m);
            r.message = "Welcome to goAdfun.";
        } else {
            throw new Refuse("90", "Unknown registration type.");
        }
        r.put("user_email", m.email).put("user_nick_name", m.nick_name).put("user_thum", m.user_thum)
                .put("md5", "").put("nick_update_yn", m.nick_update_yn);
    }

    private void login(Map<String, String> p, Reply r) {
        Member m = member(arg(p, "user_id"));
        if (m == null) {
            throw new Refuse("02", "No account uses this e-mail.");
        }
        if (!m.passwd.equals(arg(p, "passwd"))) {
            throw new Refuse("02", "The password is wrong.");
        }
        device(m, p);
        r.put("user_email", m.email).put("user_name", (m.fname + " " + m.lname).trim())
                .put("nick_name", m.nick_name).put("user_thum", m.user_thum).put("nick_update_yn", m.nick_update_yn);
    }

    private void uidUpdate(Map<String, String> p, Reply r) {
        must(p, "email").uid = arg(p, "uid");
    }

    private void emailCheck(Map<String, String> p, Reply r) {
        if (arg(p, "email").isEmpty()) {
            throw new Refuse("90", "The e-mail is missing.");
        }
        if (member(arg(p, "email")) != null) {
            r.result = "01";
            r.message = "This e-mail is already registered.";
        }
    }

    private void addInfo(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        if (p.containsKey("nick_name")) {
            String nick = arg(p, "nick_name").trim();
            if (nick.isEmpty()) {
                throw new Refuse("90", "Please enter a nickname.");
            }
            Member owner = byNick(nick);
            if (owner != null && owner != m) {
                throw new Refuse("04", "This nickname is already taken.");
            }
            m.nick_name = nick;
            m.nick_update_yn = "Y";
        }
        if (p.containsKey("fname")) m.fname = arg(p, "fname");
        if (p.containsKey("lname")) m.lname = arg(p, "lname");
        if (p.containsKey("birth_dt")) m.birth = arg(p, "birth_dt");
        if (p.containsKey("address")) m.address = arg(p, "address");
        if (p.containsKey("city")) m.city = arg(p, "city");
        if (p.containsKey("state")) m.state = arg(p, "state");
        if (p.containsKey("zipcode")) m.zipcode = arg(p, "zipcode");
    }

    private void nickSearch(Map<String, String> p, Reply r) {
        Member sender = must(p, "email");
        Member target = byNick(arg(p, "nick_name").trim());
        if (target == null) {
            r.message = "No member uses this nickname.";
        }
        r.put("user_count", target == null ? "0" : "1")
                .put("nick_email", target == null ? "" : target.email)
                .put("nick_name", target == null ? "" : target.nick_name)
                .put("sender_email", sender.email).put("sender_token", fmt(balance(sender.email)));
    }

    private void userInfo(Map<String, String> p, Reply r) {
        Member m = member(arg(p, "email"));
        if (m == null) {
            for (String k : new String[] {"user_email", "user_nick_name", "user_thum", "user_fname", "user_lname",
                    "user_sex", "birth_date", "address", "city", "state", "zipcode"}) {
                r.put(k, "");
            }
            r.put("user_level", "0").put("user_token", "0").put("news_read_flag", "N").put("point_to_next", "0")
                    .put("type", "");
            return;
        }
        BigDecimal earned = earned(m.email);
        BigDecimal step = new BigDecimal(LEVEL_STEP);
        int level = Math.min(5, earned.divideToIntegralValue(step).intValue());
        BigDecimal toNext = level >= 5 ? BigDecimal.ZERO : step.multiply(BigDecimal.valueOf(level + 1)).subtract(earned);
        r.put("user_email", m.email).put("user_nick_name", m.nick_name).put("user_thum", m.user_thum)
                .put("user_fname", m.fname).put("user_lname", m.lname).put("user_sex", m.sex)
                .put("birth_date", m.birth).put("address", m.address).put("city", m.city).put("state", m.state)
                .put("zipcode", m.zipcode).put("user_level", level).put("user_token", fmt(balance(m.email)))
                .put("news_read_flag", unreadNews(m.email) ? "Y" : "N").put("point_to_next", fmt(toNext))
                .put("type", m.type);
    }

    private void changePwd(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        if (!m.passwd.equals(arg(p, "old_pwd"))) {
            throw new Refuse("02", "The current password is wrong.");
        }
        if (arg(p, "new_pwd").length() < 6) {
            throw new Refuse("90", "The new password must have at least 6 characters.");
        }
        m.passwd = arg(p, "new_pwd");
        r.message = "Your password has been changed.";
    }

    private void memberOut(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        if (!m.passwd.equals(arg(p, "passwd"))) {
            throw new Refuse("02", "The password is wrong.");
        }
        members.remove(key(m.email));
        ledger.removeIf(row -> row.email.equalsIgnoreCase(m.email));
        notis.removeIf(n -> n.email.equalsIgnoreCase(m.email));
        newsRead.remove(key(m.email));
        r.message = "Your account has been deleted.";
    }

    private void nickCheck(Map<String, String> p, Reply r) {
        String nick = arg(p, "nick_name").trim();
        if (nick.isEmpty()) {
            throw new Refuse("90", "Please enter a nickname.");
        }
        boolean taken = byNick(nick) != null;
        r.message = taken ? "This nickname is already taken." : "This nickname is available.";
        r.put("exist", taken ? "Y" : "N").put("user_nick_name", nick);
    }

    private void pointHistory(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        String kind = "bid".equals(arg(p, "type")) ? "bid" : "nbid";
        r.put("total_token", fmt(balance(m.email)));
        r.list = new JsonArray();
        for (int i = ledger.size() - 1; i >= 0; i--) {
            LedgerRow row = ledger.get(i);
            if (row.email.equalsIgnoreCase(m.email) && kind.equals(row.kind)) {
                JsonObject o = new JsonObject();
                o.addProperty("reg_date", row.reg_date);
                o.addProperty("desc", row.desc);
                o.addProperty("token", fmt(row.amount));
                r.list.add(o);
            }
        }
    }

    private void pointInquiry(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        r.put("token", fmt(balance(m.email))).put("token_t", fmt(earned(m.email)));
    }

    private void tokenSend(Map<String, String> p, Reply r) {
        Member sender = must(p, "email");
        BigDecimal amount = amount(arg(p, "token"), "Enter the number of tokens to send.");
        Member receiver = member(arg(p, "rcv_email"));
        if (receiver == null) {
            throw new Refuse("90", "The receiver was not found.");
        }
        if (receiver == sender) {
            throw new Refuse("90", "You cannot send tokens to yourself.");
        }
        if (balance(sender.email).compareTo(amount) < 0) {
            throw new Refuse("03", "You do not have enough tokens.");
        }
        addLedger(sender.email, amount.negate(), "Gift to " + receiver.nick_name, "nbid");
        addLedger(receiver.email, amount, "Gift from " + sender.nick_name, "nbid");
        addNoti(receiver.email, "G", "", "", "Tokens received",
                sender.nick_name + " sent you " + fmt(amount) + " tokens.", sender);
        r.message = "Your tokens have been sent.";
        r.put("token", fmt(balance(sender.email)));
    }

    /** The consecutive-day step a check-in today would count as. */
    private int checkinStep(Member m) {
        String yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1).toString();
        int step = yesterday.equals(m.checkin_day) ? m.checkin_step + 1 : 1;
        return Math.min(step, checkin.rewards.size());
    }

    private void eventCheckin(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        boolean done = today().equals(m.checkin_day);
        int step = checkinStep(m);
        r.put("event_flag", done ? "0" : "1").put("event_id", checkin.event_id).put("step_idx", step)
                .put("step_play_idx", step).put("item_idx", step).put("reward", fmt(checkin.rewards.get(step - 1)));
    }

    private void eventCheckinChecked(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        if (!arg(p, "event_id").isEmpty() && !checkin.event_id.equals(arg(p, "event_id"))) {
            throw new Refuse("90", "This check-in event has ended.");
        }
        if (today().equals(m.checkin_day)) {
            throw new Refuse("04", "You have already checked in today.");
        }
        int step = checkinStep(m);
        BigDecimal reward = checkin.rewards.get(step - 1);
        m.checkin_day = today();
        m.checkin_step = step;
        addLedger(m.email, reward, "Daily check-in (day " + step + ")", "nbid");
        r.put("title", "Daily check-in").put("nick_name", m.nick_name).put("reward_token", fmt(reward));
    }

    private void newsList(Map<String, String> p, Reply r) {
        Member m = member(arg(p, "email"));
        r.list = new JsonArray();
        List<News> sorted = new ArrayList<>(news);
        sorted.sort(Comparator.comparing((News n) -> n.reg_date).reversed());
        for (News n : sorted) {
            JsonObject o = new JsonObject();
            o.addProperty("news_id", n.news_id);
            o.addProperty("title", n.title);
            o.addProperty("content", n.content);
            o.addProperty("reg_date", n.reg_date);
            r.list.add(o);
            if (m != null) {
                newsRead.computeIfAbsent(key(m.email), k -> new HashSet<>()).add(n.news_id);
            }
        }
    }

    private void notiList(Map<String, String> p, Reply r) {
        Member m = member(arg(p, "email"));
        List<Noti> mine = new ArrayList<>();
        for (int i = notis.size() - 1; i >= 0; i--) {
            if (m != null && notis.get(i).email.equalsIgnoreCase(m.email)) {
                mine.add(notis.get(i));
            }
        }
        r.totalCount = String.valueOf(mine.size());
        r.list = new JsonArray();
        for (Noti n : page(mine, p)) {
            JsonObject o = new JsonObject();
            o.addProperty("noti_id", n.noti_id);
            o.addProperty("noti_img_url", n.noti_img_url);
            o.addProperty("category", n.category);
            o.addProperty("bid_no", n.bid_no);
            o.addProperty("status", n.status);
            o.addProperty("title", n.title);
            o.addProperty("content", n.content);
            o.addProperty("sender_id", n.sender_id);
            o.addProperty("sender_nick", n.sender_nick);
            o.addProperty("sender_thum", n.sender_thum);
            o.addProperty("reg_date", n.reg_date);
            o.addProperty("read_yn", n.read ? "Y" : "N");
            r.list.add(o);
            n.read = true;
        }
    }

    private void notiCount(Map<String, String> p, Reply r) {
        Member m = member(arg(p, "email"));
        boolean unread = m != null && notis.stream().anyMatch(n -> !n.read && n.email.equalsIgnoreCase(m.email));
        r.put("noti_read_flag", unread ? "Y" : "N")
                .put("news_read_flag", m != null && unreadNews(m.email) ? "Y" : "N");
    }

    private void resetPassword(Map<String, String> p, Reply r) {
        Member m = member(arg(p, "email"));
        if (m == null) {
            throw new Refuse("02", "No account uses this e-mail.");
        }
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            temp.append(chars.charAt(random.nextInt(chars.length())));
        }
        m.passwd = temp.toString();
        System.out.println("stubserver: temporary password for " + m.email + ": " + m.passwd);
        r.message = "A temporary password has been sent to " + m.email + ".";
    }

    private void pushSet(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        String allow = arg(p, "allow").toUpperCase(Locale.US);
        if (!allow.equals("Y") && !allow.equals("N")) {
            throw new Refuse("90", "The push setting must be Y or N.");
        }
        m.push = allow;
    }

    // ---------------------------------------------------------------------------------------
    // bidding.aspx

    private void bidList(Map<String, String> p, Reply r) {
        long now = now();
        List<Bid> open = bids.stream().filter(b -> now < b.end).collect(Collectors.toList());
        r.totalCount = String.valueOf(open.size());
        r.list = new JsonArray();
        for (Bid b : page(open, p)) {
            JsonObject o = new JsonObject();
            o.addProperty("bid_id", b.bid_id);
            o.addProperty("end_date", bidDate(b.end));
            o.addProperty("enter_token", fmt(b.enter_token));
            o.addProperty("enter_fee_yn", b.enter_fee_yn);
            o.addProperty("progress", fmt(progress(b)));
            o.addProperty("reg_date", regDate(b.reg));
            o.addProperty("start_date", bidDate(b.start));
            o.addProperty("status", now < b.start ? "C" : "I");
            o.addProperty("thum_url", b.thum_url);
            o.addProperty("title", b.title);
            r.list.add(o);
        }
    }

    private void bidDetail(Map<String, String> p, Reply r) {
        Bid b = bid(arg(p, "bid_id"));
        Member m = member(arg(p, "email"));
        long now = now();
        b.view_cnt++;
        r.put("bid_id", b.bid_id).put("title", b.title).put("bid_info", b.bid_info)
                .put("start_date", bidDate(b.start)).put("end_date", bidDate(b.end)).put("server_date", bidDate(now))
                .put("enter_fee_yn", b.enter_fee_yn).put("enter_token", fmt(b.enter_token))
                .put("item_price", fmt(b.item_price)).put("main_hookup_ad", b.main_hookup_ad)
                .put("max_token", b.max_token).put("progress", fmt(progress(b)))
                // status "C": open, the countdown runs; time_status "C": coming soon.
                .put("status", now < b.start ? "W" : now < b.end ? "C" : "E")
                .put("time_status", now < b.start ? "C" : now < b.end ? "I" : "E")
                .put("thum_cnt", b.images.size()).put("view_cnt", b.view_cnt)
                .put("user_token", m == null ? "0" : fmt(balance(m.email)));
        r.list = new JsonArray();
        for (String img : b.images) {
            JsonObject o = new JsonObject();
            o.addProperty("img_url", img);
            o.addProperty("img_name", img.substring(img.lastIndexOf('/') + 1));
            r.list.add(o);
        }
    }

    private void bidPost(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        Bid b = bid(arg(p, "bid_id"));
        long now = now();
        if (now < b.start || now >= b.end) {
            throw new Refuse("04", "This bid is not open.");
        }
        BigDecimal amount = amount(arg(p, "post_token"), "Enter the number of tokens to bid.");
        if (amount.compareTo(b.min_token) < 0) {
            throw new Refuse("90", "The lowest bid is " + fmt(b.min_token) + " token(s).");
        }
        if (amount.compareTo(BigDecimal.valueOf(b.max_token)) > 0) {
            throw new Refuse("90", "The highest bid is " + b.max_token + " tokens.");
        }
        boolean fee = "Y".equalsIgnoreCase(b.enter_fee_yn) || "1".equals(b.enter_fee_yn);
        BigDecimal cost = fee ? amount.add(b.enter_token) : amount;
        if (balance(m.email).compareTo(cost) < 0) {
            throw new Refuse("03", "You do not have enough tokens.");
        }
        BidPost post = new BidPost();
        post.bid_id = b.bid_id;
        post.email = m.email;
        post.nick_name = m.nick_name;
        post.post_token = amount;
        post.reg_date = regDate(now);
        post.seq = mNextId++;
        bidPosts.add(post);
        addLedger(m.email, cost.negate(), "Bid on " + b.title, "bid");
        r.message = "Your bid has been placed.";
        r.put("token", fmt(balance(m.email)));
    }

    private void bidResultList(Map<String, String> p, Reply r) {
        List<Bid> closed = bids.stream().filter(b -> b.closed)
                .sorted(Comparator.comparingLong((Bid b) -> b.end).reversed()).collect(Collectors.toList());
        r.totalCount = String.valueOf(closed.size());
        r.list = new JsonArray();
        for (Bid b : page(closed, p)) {
            JsonObject o = new JsonObject();
            o.addProperty("bid_id", b.bid_id);
            o.addProperty("due_date", regDate(b.end).substring(0, 10));
            o.addProperty("enter_fee_yn", b.enter_fee_yn);
            o.addProperty("enter_token", fmt(b.enter_token));
            o.addProperty("max_token", String.valueOf(b.max_token));
            o.addProperty("reg_date", regDate(b.reg));
            o.addProperty("start_date", bidDate(b.start));
            o.addProperty("thum_url", b.thum_url);
            o.addProperty("title", b.title);
            JsonArray users = new JsonArray();
            for (Winner w : b.winners) {
                JsonObject u = new JsonObject();
                u.addProperty("nick_name", w.nick_name);
                u.addProperty("rank", String.valueOf(w.rank));
                u.addProperty("user_thum", w.user_thum);
                u.addProperty("win_price", w.win_price);
                u.addProperty("prize", w.prize);
                u.addProperty("prize_url", w.prize_url);
                users.add(u);
            }
            o.add("userlist", users);
            r.list.add(o);
        }
    }

    private void bidPostList(Map<String, String> p, Reply r) {
        Bid b = bid(arg(p, "bid_id"));
        boolean mine = "P".equals(arg(p, "type"));
        String email = arg(p, "email");
        List<BidPost> rows = new ArrayList<>();
        for (int i = bidPosts.size() - 1; i >= 0; i--) {
            BidPost post = bidPosts.get(i);
            if (post.bid_id.equals(b.bid_id) && (!mine || post.email.equalsIgnoreCase(email))) {
                rows.add(post);
            }
        }
        r.totalCount = String.valueOf(rows.size());
        r.list = new JsonArray();
        for (BidPost post : page(rows, p)) {
            JsonObject o = new JsonObject();
            o.addProperty("reg_date", post.reg_date);
            o.addProperty("post_token", fmt(post.post_token));
            o.addProperty("nick_name", post.nick_name);
            r.list.add(o);
        }
    }

    /** Closes every bid past its end: the highest posts win (earliest first on a tie). */
    void closeEndedBids() {
        long now = now();
        for (Bid b : bids) {
            if (b.closed || now < b.end) {
                continue;
            }
            b.closed = true;
            List<BidPost> posts = bidPosts.stream().filter(x -> x.bid_id.equals(b.bid_id))
                    .sorted(Comparator.comparing((BidPost x) -> x.post_token).reversed()
                            .thenComparingLong(x -> x.seq))
                    .collect(Collectors.toList());
            Set<String> seen = new HashSet<>();
            for (BidPost post : posts) {
                if (b.winners.size() < Math.max(1, b.winner_count) && seen.add(key(post.email))) {
                    Member m = member(post.email);
                    Winner w = new Winner();
                    w.rank = b.winners.size() + 1;
                    w.nick_name = post.nick_name;
                    w.user_thum = m != null ? m.user_thum : MEDIA + "/img/user/none.png";
                    w.win_price = fmt(post.post_token);
                    w.prize = b.title;
                    w.prize_url = MEDIA + b.thum_url;
                    b.winners.add(w);
                }
            }
            String winner = b.winners.isEmpty() ? "none" : b.winners.get(0).nick_name;
            for (String email : posts.stream().map(x -> key(x.email)).collect(Collectors.toCollection(HashSet::new))) {
                addNoti(email, "E", b.bid_id, MEDIA + b.thum_url, "Bid closed",
                        "The bid for " + b.title + " has ended.<br>Winner: " + winner, null);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // advertisement.aspx

    private void adsList(Map<String, String> p, Reply r) {
        r.totalCount = String.valueOf(ads.size());
        r.list = new JsonArray();
        page(ads, p).forEach(r.list::add);
    }

    private void commentWrite(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        String type = arg(p, "comment_type").isEmpty() ? "B" : arg(p, "comment_type");
        if (arg(p, "comment").isEmpty()) {
            throw new Refuse("90", "Please write a comment.");
        }
        Bid b = "B".equals(type) ? bid(arg(p, "contents_id")) : null;
        Comment c = new Comment();
        c.contents_id = arg(p, "contents_id");
        c.type = type;
        c.email = m.email;
        c.nick_name = m.nick_name;
        c.user_thum = m.user_thum;
        c.comment = arg(p, "comment");
        c.reg_date = regDate(now());
        comments.add(c);
        if (b != null) {
            Set<String> others = new HashSet<>();
            for (BidPost post : bidPosts) {
                if (post.bid_id.equals(b.bid_id) && !post.email.equalsIgnoreCase(m.email)) {
                    others.add(key(post.email));
                }
            }
            for (String email : others) {
                addNoti(email, "I", b.bid_id, MEDIA + b.thum_url, "New comment",
                        m.nick_name + " commented on " + b.title + ".", m);
            }
        }
    }

    private void commentList(Map<String, String> p, Reply r) {
        String id = arg(p, "contents_id");
        String type = arg(p, "type").isEmpty() ? "B" : arg(p, "type");
        List<Comment> rows = comments.stream().filter(c -> c.contents_id.equals(id) && c.type.equals(type))
                .collect(Collectors.toList());
        r.totalCount = String.valueOf(rows.size());
        r.list = new JsonArray();
        for (Comment c : page(rows, p)) {
            JsonObject o = new JsonObject();
            o.addProperty("comment", c.comment);
            o.addProperty("user_id", c.email);
            o.addProperty("nick_name", c.nick_name);
            o.addProperty("user_thum", c.user_thum);
            o.addProperty("reg_date", c.reg_date);
            r.list.add(o);
        }
    }

    /** Credits a watched ad: the reward is the token of the catalogue slot named by sdk_id. */
    private void sdkEarnPoint(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        String sdk = arg(p, "sdk_id");
        if (sdk.isEmpty()) {
            throw new Refuse("90", "The ad is missing.");
        }
        BigDecimal reward = BigDecimal.ZERO;
        if (!"nonincentive".equals(arg(p, "ad_category"))) {
            reward = adReward(sdk);
            if (reward == null) {
                throw new Refuse("90", "This ad gives no reward.");
            }
            if ("fblike".equals(sdk)) {
                if (m.fblike_done) {
                    throw new Refuse("04", "You have already been rewarded for liking us.");
                }
                m.fblike_done = true;
            }
            addLedger(m.email, reward, "Watched " + sdk, "nbid");
        }
        earnLog.add(m.email + "|" + sdk + "|" + arg(p, "ad_category") + "|" + arg(p, "timestamp"));
        r.put("sdk_name", sdk).put("token", fmt(reward)).put("md5", "").put("user_token", fmt(balance(m.email)));
        if (earnWithoutToken) {
            r.scalars.remove("token");
        }
    }

    BigDecimal adReward(String sdk) {
        for (JsonObject ad : ads) {
            for (String slot : new String[] {"1", "2"}) {
                if (ad.has("sdk_name" + slot) && sdk.equals(ad.get("sdk_name" + slot).getAsString())) {
                    return new BigDecimal(ad.get("token" + slot).getAsString());
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // store.aspx

    private void storeList(Map<String, String> p, Reply r) {
        String category = arg(p, "category");
        r.list = new JsonArray();
        for (StoreItem item : storeItems) {
            if (!item.category.equals(category)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("category", item.category);
            o.addProperty("item_id", item.item_id);
            o.addProperty("title", item.title);
            o.addProperty("item_info", item.item_info);
            o.addProperty("thum_url", item.thum_url);
            o.addProperty("stock_cnt", String.valueOf(item.stock_cnt));
            o.addProperty("exp_date", item.exp_date);
            o.addProperty("soldout_yn", item.stock_cnt < 1 ? "Y" : "N");
            o.addProperty("token_amount", String.valueOf(item.token_amount));
            o.addProperty("reg_date", item.reg_date);
            r.list.add(o);
        }
    }

    private void storeCheckout(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        StoreItem item = storeItems.stream().filter(i -> i.item_id.equals(arg(p, "store_item_id"))).findFirst()
                .orElseThrow(() -> new Refuse("90", "This item does not exist."));
        if (item.stock_cnt < 1) {
            throw new Refuse("04", "This item is sold out.");
        }
        if (item.exp_date.compareTo(today()) < 0) {
            throw new Refuse("04", "This item is no longer sold.");
        }
        if (balance(m.email).compareTo(BigDecimal.valueOf(item.token_amount)) < 0) {
            throw new Refuse("03", "You do not have enough tokens.");
        }
        item.stock_cnt--;
        addLedger(m.email, BigDecimal.valueOf(-item.token_amount), "Store: " + item.title, "nbid");
        Order o = new Order();
        o.email = m.email;
        o.item_id = item.item_id;
        o.title = item.title;
        o.token_amount = item.token_amount;
        o.fname = m.fname;
        o.lname = m.lname;
        o.birth = m.birth;
        o.address = m.address;
        o.city = m.city;
        o.state = m.state;
        o.zipcode = m.zipcode;
        o.reg_date = regDate(now());
        orders.add(o);
        r.message = "Your order has been placed.";
    }

    private void shoppingInfo(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        if (arg(p, "shopping_id").trim().isEmpty()) {
            throw new Refuse("90", "Please choose the shop.");
        }
        BigDecimal price = amount(arg(p, "order_no"), "Please enter the purchase price.");
        SimpleDateFormat f = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        f.setLenient(false);
        try {
            f.parse(arg(p, "ship_date"));
        } catch (ParseException e) {
            throw new Refuse("90", "Please enter the purchase date.");
        }
        Rebate claim = new Rebate();
        claim.email = m.email;
        claim.shopping_id = arg(p, "shopping_id").trim();
        claim.price = fmt(price);
        claim.ship_date = arg(p, "ship_date");
        claim.status = "pending";
        claim.reg_date = regDate(now());
        rebates.add(claim);
        r.message = "Thank you. Your rebate claim is under review.";
    }

    // ---------------------------------------------------------------------------------------
    // game.aspx

    private int playsLeft(Member m) {
        if (m == null) {
            return lottery.daily_limit;
        }
        long used = plays.stream().filter(x -> x.email.equalsIgnoreCase(m.email) && x.day.equals(today())).count();
        return (int) Math.max(0, lottery.daily_limit - used);
    }

    private void lotteryList(Map<String, String> p, Reply r) {
        r.put("lottery_id", lottery.lottery_id).put("token_price", fmt(lottery.token_price))
                .put("daily_limit", playsLeft(member(arg(p, "email")))).put("sdk_name", lottery.sdk_name)
                .put("is_video_ad", lottery.is_video_ad).put("facebook_flag", lottery.facebook_flag);
        r.list = new JsonArray();
        for (Prize prize : lottery.prizes) {
            JsonObject o = new JsonObject();
            o.addProperty("product_name", prize.product_name);
            r.list.add(o);
        }
    }

    private void lotteryPlay(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        if (!lottery.lottery_id.equals(arg(p, "lottery_id"))) {
            throw new Refuse("90", "This lottery has ended.");
        }
        int left = playsLeft(m);
        if (left < 1) {
            r.result = "01";
            r.message = "You have no tickets left today.";
            r.put("daily_limit", "0").put("success_flag", "N");
            return;
        }
        if (lottery.token_price.signum() > 0) {
            if (balance(m.email).compareTo(lottery.token_price) < 0) {
                throw new Refuse("03", "You do not have enough tokens.");
            }
            addLedger(m.email, lottery.token_price.negate(), "Lottery ticket", "nbid");
        }
        double draw = random.nextDouble();
        Prize won = null;
        double edge = 0;
        for (Prize prize : lottery.prizes) {
            edge += prize.chance;
            if (draw < edge) {
                won = prize;
                break;
            }
        }
        Play play = new Play();
        play.play_id = String.valueOf(mNextId++);
        play.email = m.email;
        play.lottery_id = lottery.lottery_id;
        play.day = today();
        play.win = won != null;
        play.item_id = won == null ? "0" : won.item_id;
        play.product = won == null ? "No prize" : won.product_name;
        plays.add(play);
        r.put("play_id", play.play_id).put("lottery_item_id", play.item_id).put("product", play.product)
                .put("my_token", fmt(balance(m.email))).put("success_flag", play.win ? "Y" : "N")
                .put("daily_limit", left - 1).put("facebook_flag", lottery.facebook_flag);
    }

    private void lotteryResult(Map<String, String> p, Reply r) {
        Member m = must(p, "email");
        Play play = plays.stream().filter(x -> x.play_id.equals(arg(p, "play_id")) && x.email.equalsIgnoreCase(m.email))
                .findFirst().orElseThrow(() -> new Refuse("90", "This ticket was not found."));
        if (!play.win || !play.item_id.equals(arg(p, "lottery_item_id"))) {
            throw new Refuse("04", "This ticket did not win.");
        }
        if (play.claimed) {
            r.message = "This prize has already been credited.";
            return;
        }
        play.claimed = true;
        Prize prize = lottery.prizes.stream().filter(x -> x.item_id.equals(play.item_id)).findFirst().orElse(null);
        if (prize != null && prize.token != null && prize.token.signum() > 0) {
            addLedger(m.email, prize.token, "Lottery prize: " + prize.product_name, "nbid");
        }
        r.message = "Congratulations! Your prize has been credited.";
    }

    // ---------------------------------------------------------------------------------------
    // UploadFile.aspx

    synchronized JsonObject upload(Map<String, String> fields, Map<String, byte[]> files) {
        Reply r = new Reply();
        Member m = member(fields.getOrDefault("user_id", ""));
        byte[] image = files.get("userfile");
        if (m == null) {
            r.result = "02";
            r.message = "Please log in first.";
        } else if (image == null || image.length == 0) {
            r.result = "90";
            r.message = "The image is missing.";
        } else {
            String path = "/Upload/profile/" + (mNextId++) + "_" + fields.getOrDefault("uploadfile", "profile.png");
            uploads.put(path, image);
            m.user_thum = MEDIA + path;
            r.put("user_thum", m.user_thum);
        }
        return r.build();
    }

    synchronized byte[] uploadedImage(String path) {
        return uploads.get(path);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /** The member's balance: the sum of its ledger rows. */
    public synchronized BigDecimal balance(String email) {
        BigDecimal sum = BigDecimal.ZERO;
        for (LedgerRow row : ledger) {
            if (row.email.equalsIgnoreCase(email)) {
                sum = sum.add(row.amount);
            }
        }
        return sum;
    }

    private BigDecimal earned(String email) {
        BigDecimal sum = BigDecimal.ZERO;
        for (LedgerRow row : ledger) {
            if (row.email.equalsIgnoreCase(email) && row.amount.signum() > 0) {
                sum = sum.add(row.amount);
            }
        }
        return sum;
    }

    private void addLedger(String email, BigDecimal amount, String desc, String kind) {
        LedgerRow row = new LedgerRow();
        row.email = member(email) != null ? member(email).email : email;
        row.amount = amount;
        row.desc = desc;
        row.kind = kind;
        row.reg_date = regDate(now());
        ledger.add(row);
    }

    private void addNoti(String email, String status, String bidNo, String img, String title, String content,
            Member sender) {
        Noti n = new Noti();
        n.noti_id = String.valueOf(mNextId++);
        n.email = member(email) != null ? member(email).email : email;
        n.status = status;
        n.category = "N";
        n.bid_no = bidNo;
        n.noti_img_url = img;
        n.title = title;
        n.content = content;
        n.sender_id = sender == null ? "goAdfun" : sender.email;
        n.sender_nick = sender == null ? "goAdfun" : sender.nick_name;
        n.sender_thum = sender == null ? MEDIA + "/img/goadfun.png" : sender.user_thum;
        n.reg_date = regDate(now());
        notis.add(n);
    }

    public synchronized Member member(String email) {
        return email == null || email.trim().isEmpty() ? null : members.get(key(email));
    }

    /** The logged-in member the request names under key, or a refusal. */
    private Member must(Map<String, String> p, String key) {
        if (arg(p, key).isEmpty()) {
            throw new Refuse("02", "Please log in first.");
        }
        Member m = member(arg(p, key));
        if (m == null) {
            throw new Refuse("02", "No account uses this e-mail.");
        }
        return m;
    }

    private Member byNick(String nick) {
        for (Member m : members.values()) {
            if (m.nick_name != null && !m.nick_name.isEmpty() && m.nick_name.equalsIgnoreCase(nick)) {
                return m;
            }
        }
        return null;
    }

    private Bid bid(String id) {
        return bids.stream().filter(b -> b.bid_id.equals(id)).findFirst()
                .orElseThrow(() -> new Refuse("90", "This bid does not exist."));
    }

    private boolean unreadNews(String email) {
        Set<String> read = newsRead.getOrDefault(key(email), Set.of());
        return news.stream().anyMatch(n -> !read.contains(n.news_id));
    }

    private BigDecimal progress(Bid b) {
        BigDecimal posted = BigDecimal.ZERO;
        for (BidPost post : bidPosts) {
            if (post.bid_id.equals(b.bid_id)) {
                posted = posted.add(post.post_token);
            }
        }
        if (b.item_price.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal pct = posted.multiply(BigDecimal.valueOf(100)).divide(b.item_price, 0, RoundingMode.DOWN);
        return pct.min(BigDecimal.valueOf(100));
    }

    /** A positive amount with at most two decimals, thousands commas allowed. */
    private static BigDecimal amount(String text, String missing) {
        try {
            BigDecimal v = new BigDecimal(text.replace(",", "").trim());
            if (v.signum() <= 0 || v.stripTrailingZeros().scale() > 2) {
                throw new Refuse("90", missing);
            }
            return v;
        } catch (NumberFormatException e) {
            throw new Refuse("90", missing);
        }
    }

    /** The request value, with "null" (a Java null the app sent) read as not given. */
    static String arg(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.equals("null") ? "" : v;
    }

    private static <T> List<T> page(List<T> rows, Map<String, String> p) {
        int no = parseInt(arg(p, "page_no"), 1);
        int size = parseInt(arg(p, "page_size"), 100);
        if (no < 1 || size < 1) {
            return rows;
        }
        int from = Math.min(rows.size(), (no - 1) * size);
        return rows.subList(from, Math.min(rows.size(), from + size));
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String fmt(BigDecimal v) {
        return v == null ? "0" : v.stripTrailingZeros().toPlainString();
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.US);
    }

    private static void device(Member m, Map<String, String> p) {
        if (p.containsKey("uid")) m.uid = arg(p, "uid");
        if (p.containsKey("serialno")) m.serialno = arg(p, "serialno");
        if (p.containsKey("ver_info")) m.ver_info = arg(p, "ver_info");
    }

    /** Wall-clock time, read through Instant so that a Robolectric sandbox's fake clock does not apply. */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    static String today() {
        return LocalDate.now(ZoneOffset.UTC).toString();
    }

    static String regDate(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(millis));
    }

    /** The format the bid detail screen parses: MM/dd/yyyy hh:mm:ss a. */
    static String bidDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
