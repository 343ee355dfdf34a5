/*
 * A stand-in for the app's web service (Constants.API_URL, Constants.WEBVIEW_URL and the other hosts
 * the code names), which can't be reached from here. It answers every call of rest/RestInterface in the
 * shape the app reads, from what it is sent and the state it keeps in memory (users, OTP codes, points
 * and cash, recharges, tickets, coupons, referrals, notifications, campaigns, the call ledger); its lists
 * and settings come from webservice-data.json on the class path. It also serves the ringtone files and
 * images (GET <base>webservice/index/uploads/<name>) and the pages contactus, howtoplay and
 * winners?date=<draw date> under <base>.
 *
 * In tests: WebService.ensureStarted() starts one on a free loopback port (daemon threads) and returns
 * its base URL, http://127.0.0.1:<port>/app/, also left in the system property "zalbemex.service".
 * On its own: the command in the README (Stand-ins, stubs/webservice), run from the project's folder.
 * Every call is POST <base>webservice/index/<path> with the app's envelope
 * {"common":{...},"body":{"payload":{...}}}; the state is lost when the process ends.
 */
package com.zalbemex.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public class WebService implements HttpHandler {

    private static final String PROPERTY = "zalbemex.service";
    private static final String API = "/webservice/index/";
    private static final long MINUTE = 60 * 1000L;
    private static final int PAGE_SIZE = 10;

    /** Starts one server on a free loopback port unless the property already names one. */
    public static synchronized String ensureStarted() {
        String base = System.getProperty(PROPERTY);
        if (base == null) {
            try {
                HttpServer server = start(0, true);
                base = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
            } catch (IOException e) {
                throw new IllegalStateException("web service stand-in did not start", e);
            }
            System.setProperty(PROPERTY, base);
        }
        return base;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, false);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/app/");
    }

    private static HttpServer start(int port, final boolean daemon) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new WebService(loadData()));
        // One worker: the handlers share the state without locks.
        server.setExecutor(Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "webservice-stub");
                t.setDaemon(daemon);
                return t;
            }
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(new Runnable() {
            public void run() {
                server.start();
            }
        });
        starter.setDaemon(daemon);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    private static JsonObject loadData() throws IOException {
        InputStream in = WebService.class.getResourceAsStream("/webservice-data.json");
        if (in == null)
            in = new FileInputStream("stubs/webservice/resources/webservice-data.json");
        try {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- state

    private static class User {
        String uid, phone, name = "", age = "0", sex = "", email = "", gcmid = "", aId = "", dId = "";
        String ringtone = "", language, referralCode;
        int points, tokenId, callIndex;
        long cash; // paise
        boolean verified, disabled, reloadPending;
        long lastSync, lastRecharge;
        final Set<String> calls = new HashSet<String>();
        final List<JsonObject> recharges = new ArrayList<JsonObject>();
        final List<JsonObject> referrals = new ArrayList<JsonObject>();
        final List<JsonObject> notifications = new ArrayList<JsonObject>();
        final List<Purchase> purchases = new ArrayList<Purchase>();
        final Map<String, String> coupons = new LinkedHashMap<String, String>(); // couponId -> email
        final Map<String, Assignment> campaigns = new LinkedHashMap<String, Assignment>();
        final Set<String> removedCampaigns = new HashSet<String>();
        final Set<String> alarms = new HashSet<String>();
    }

    private static class Assignment {
        float remaining;
        boolean sent; // false: new or changed since the last ringtone load
    }

    private static class Purchase {
        String contestId;
        String[] codes, status;
        boolean announced;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final JsonObject data, settings;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> otp = new HashMap<String, String>(); // phone -> code
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private final Map<String, String> drawDates = new HashMap<String, String>(); // contest -> yyyy-MM-dd
    private final Set<String> drawn = new HashSet<String>();
    private final Set<String> ticketCodes = new HashSet<String>();
    private final String startDay;
    private int nextUid = 1001, nextNotificationId, nextRequestId = 301;
    private byte[] mp3;
    private long now;
    private String base;

    private WebService(JsonObject data) {
        this.data = data;
        this.settings = data.getAsJsonObject("settings");
        long start = System.currentTimeMillis();
        startDay = dayFormat.format(start);
        for (JsonElement e : data.getAsJsonArray("tambolas")) {
            JsonObject t = e.getAsJsonObject();
            drawDates.put(str(t, "id"), dayFormat.format(start + t.get("drawInDays").getAsLong() * 24 * 60 * MINUTE));
        }
        for (JsonElement e : data.getAsJsonArray("notifications"))
            nextNotificationId = Math.max(nextNotificationId, Integer.parseInt(str(e.getAsJsonObject(), "id")));
        nextNotificationId = Math.max(100, nextNotificationId + 1);
    }

    // ---------------------------------------------------------------- HTTP

    public void handle(HttpExchange ex) throws IOException {
        now = System.currentTimeMillis();
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null)
                host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            base = "http://" + host + "/app/";
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            int api = path.indexOf(API);
            if (api >= 0 && "POST".equals(method)) {
                String name = path.substring(api + API.length());
                JsonObject request = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                JsonObject body = request.getAsJsonObject("body");
                JsonObject payload = body != null && body.has("payload") ? body.getAsJsonObject("payload") : new JsonObject();
                JsonObject reply = call(name, payload);
                if (reply == null)
                    send(ex, 404, "text/plain", bytes("no endpoint " + name));
                else
                    send(ex, 200, "application/json; charset=utf-8", bytes(gson.toJson(reply)));
            } else if (api >= 0 && "GET".equals(method) && path.startsWith("uploads/", api + API.length())) {
                file(ex, path.substring(api + API.length() + "uploads/".length()));
            } else if ("GET".equals(method) && path.startsWith("/app/")) {
                page(ex, path.substring("/app/".length()), ex.getRequestURI().getRawQuery());
            } else {
                send(ex, 404, "text/plain", bytes("not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", bytes(String.valueOf(e)));
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] content) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, content.length);
        OutputStream out = ex.getResponseBody();
        out.write(content);
        out.close();
    }

    private JsonObject call(String name, JsonObject p) {
        switch (name) {
            case "newUnregisteredUser": return newUnregisteredUser(p);
            case "checkInUser": return checkInUser(p);
            case "registerNewUser": return registerNewUser(p);
            case "userInfo": return userInfo(p);
            case "sendOtp": return sendOtp(p);
            case "userOtpVerification": return userOtpVerification(p);
            case "setGcmId": return setGcmId(p);
            case "preferredLanguage": return preferredLanguage(p);
            case "sendCallReceiveData": return sendCallReceiveData(p);
            case "dailyupdatelocationrewards": return dailyUpdateLocationRewards(p);
            case "dailyupdateloadingqueue": return dailyUpdateLoadingQueue(p);
            case "updatequeueflag": return updateQueueFlag(p);
            case "removeAd": return removeAd(p);
            case "ringtoneloader": return ringtoneLoader(p);
            case "adsList": return adsList(p);
            case "adDetail": return adDetail(p);
            case "setAlarm": return setAlarm(p);
            case "uploadImage": return uploadImage(p);
            case "appsCampaign": return appsCampaign(p);
            case "appsCampaignDetail": return appsCampaignDetail(p);
            case "rechargerequest": return rechargeRequest(p);
            case "getRechargeRequestStatus": return rechargeStatus(p);
            case "rechargePendingStatus": return rechargePendingStatus(p);
            case "transactionList": return transactionList(p);
            case "pointsRupeeRatio": return ok(obj("pointsRupeeRatio", settings.get("pointsRupeeRatio")));
            case "tambolaTicketDetail": return tambolaTicketDetail(p);
            case "tambolaTicketRedeemed": return tambolaTicketRedeemed(p);
            case "userTambolaTicketList": return userTambolaTicketList(p);
            case "couponList": return couponList(p, false);
            case "userCouponList": return couponList(p, true);
            case "couponDetail": return couponDetail(p);
            case "couponRedeemed": return couponRedeemed(p);
            case "referralList": return referralList(p);
            case "referralInfo": return referralInfo(p);
            case "promotionalBanner": return promotionalBanner();
            case "promoDialog": return promoDialog();
            case "userNotificationPage": return userNotificationPage(p);
            case "userNotificationCount": return userNotificationCount(p);
            default: return null;
        }
    }

    private JsonObject ok(JsonObject body) {
        return envelope("success", "200", "OK", body);
    }

    private JsonObject fail(String code, String message) {
        System.out.println("webservice stub: refused " + code + " " + message);
        return envelope("failed", code, message, new JsonObject());
    }

    private JsonObject envelope(String status, String code, String message, JsonObject body) {
        JsonObject header = new JsonObject();
        header.addProperty("status", status);
        header.addProperty("timestamp", timeFormat.format(now));
        JsonObject messages = new JsonObject();
        messages.addProperty("s", code);
        messages.addProperty("m", message);
        messages.addProperty("type", "success".equals(status) ? "success" : "error");
        JsonObject reply = new JsonObject();
        reply.add("header", header);
        reply.add("messages", messages);
        reply.add("body", body);
        return reply;
    }

    // ---------------------------------------------------------------- onboarding and identity

    private JsonObject newUnregisteredUser(JsonObject p) {
        System.out.println("webservice stub: unregistered device " + str(p, "aId") + " " + str(p, "dId") + " " + str(p, "modelNumber"));
        return ok(obj("blockedNumbers", blockedNumbers()));
    }

    private JsonObject checkInUser(JsonObject p) {
        String phone = str(p, "phone");
        if (phone.isEmpty())
            return fail("1001", "Phone number is missing");
        User owner = deviceOwner(p);
        if (owner != null && !phone.equals(owner.phone))
            return deviceError(owner);
        User u = byPhone(phone);
        JsonObject body = new JsonObject();
        body.addProperty("uid", u == null ? "0" : u.uid);
        body.addProperty("smsCode", issueOtp(phone));
        return ok(body);
    }

    private JsonObject registerNewUser(JsonObject p) {
        String phone = str(p, "phone");
        String code = str(p, "smsCode");
        String referral = str(p, "referralCode");
        if (phone.isEmpty())
            return fail("1001", "Phone number is missing");
        User owner = deviceOwner(p);
        if (owner != null && !phone.equals(owner.phone))
            return deviceError(owner);
        boolean codeOk = !code.isEmpty() && code.equals(otp.get(phone));
        if (!code.isEmpty() && !codeOk)
            return fail("1002", "The OTP does not match");
        User u = byPhone(phone);
        // An account that exists is only updated by someone who proves the number.
        if (u != null && !codeOk)
            return fail("1002", "Verify this number with its OTP to update its account");
        User referrer = null;
        if (u == null && !referral.isEmpty() && !"promo".equalsIgnoreCase(referral)) {
            referrer = byReferralCode(referral);
            if (referrer == null)
                return fail("1008", "Invalid referral code");
        }
        if (codeOk)
            otp.remove(phone);
        if (u == null) {
            u = new User();
            u.uid = String.valueOf(nextUid++);
            u.phone = phone;
            u.language = str(settings, "defaultLanguage");
            u.points = num(settings, "registrationBonus");
            u.cash = num(settings, "registrationCash") * 100L;
            String letters = str(p, "name").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
            u.referralCode = (letters + "ZMXX").substring(0, 4) + u.uid;
            users.put(u.uid, u);
            if (referrer != null) {
                int reward = num(settings, "referralReward");
                referrer.points += reward;
                JsonObject r = new JsonObject();
                r.addProperty("name", str(p, "name"));
                r.addProperty("date", dayFormat.format(now));
                r.addProperty("registrationReward", String.valueOf(reward));
                referrer.referrals.add(r);
                notify(referrer, "fragment", "ShareEarnFragment", "Referral reward",
                        str(p, "name") + " joined with your code: " + reward + " points added");
            }
        }
        u.name = str(p, "name");
        u.age = str(p, "age");
        u.sex = str(p, "sex");
        String email = str(p, "emailId");
        if (known(email))
            u.email = email;
        u.ringtone = str(p, "userActualRingtone");
        if (!str(p, "gcmid").isEmpty())
            u.gcmid = str(p, "gcmid");
        bindDevice(u, p);
        if (codeOk)
            u.verified = true;
        return ok(obj("userInfo", userInfo(u)));
    }

    private JsonObject userInfo(JsonObject p) {
        User u = users.get(str(p, "uid"));
        if (u == null) {
            // The app reads this reply without an error check: an unknown uid gets an empty profile.
            u = new User();
            u.uid = str(p, "uid");
            u.phone = "";
            u.referralCode = "";
            u.language = str(settings, "defaultLanguage");
        } else {
            bindDevice(u, p);
            if (!str(p, "gcmid").isEmpty())
                u.gcmid = str(p, "gcmid");
        }
        return ok(obj("userInfo", userInfo(u)));
    }

    private JsonObject userInfo(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("name", u.name);
        o.addProperty("mobile", u.phone);
        o.addProperty("age", toInt(u.age));
        o.addProperty("sex", u.sex);
        o.addProperty("rewardPoint", String.valueOf(u.points));
        o.addProperty("zalbemexCash", cash(u.cash));
        o.addProperty("shareableReferralCode", u.referralCode);
        o.addProperty("userActualRingtone", u.ringtone);
        o.addProperty("totalRechargeRequests", u.recharges.size());
        for (String key : new String[]{"ringDurationOne", "ringDurationTwo", "callDuration", "pointValue",
                "pointPolicyFlag", "globalNotificationFlag"})
            o.add(key, settings.get(key));
        o.addProperty("primaryEmail", u.email);
        o.addProperty("preferredLanguage", u.language);
        o.addProperty("tokenId", u.tokenId);
        o.addProperty("callIndex", u.callIndex);
        return o;
    }

    private JsonObject sendOtp(JsonObject p) {
        String phone = str(p, "phone");
        if (phone.isEmpty())
            return fail("1001", "Phone number is missing");
        // There is no SMS here: the code is logged and returned (the app ignores this reply).
        return ok(obj("smsCode", issueOtp(phone)));
    }

    private JsonObject userOtpVerification(JsonObject p) {
        User u = users.get(str(p, "uid"));
        String phone = str(p, "phone");
        String code = str(p, "smsCode");
        User holder = byPhone(phone);
        boolean verified = u != null && !code.isEmpty() && code.equals(otp.get(phone)) && (holder == null || holder == u);
        if (verified) {
            otp.remove(phone);
            u.phone = phone;
            u.verified = true;
        }
        return ok(obj("isVerified", verified ? 1 : 0));
    }

    private JsonObject setGcmId(JsonObject p) {
        User u = users.get(str(p, "uid"));
        if (u == null)
            return fail("1003", "Unknown user");
        u.gcmid = str(p, "gcmid");
        return ok(new JsonObject());
    }

    private JsonObject preferredLanguage(JsonObject p) {
        User u = users.get(str(p, "uid"));
        if (u == null)
            return fail("1003", "Unknown user");
        u.language = str(p, "language");
        return ok(new JsonObject());
    }

    // ---------------------------------------------------------------- background sync

    private JsonObject sendCallReceiveData(JsonObject p) {
        User u = users.get(str(p, "uid"));
        if (u == null)
            return fail("1008", "Unknown user");
        JsonArray numbers = p.has("numbers") && p.get("numbers").isJsonArray() ? p.getAsJsonArray("numbers") : new JsonArray();
        List<JsonObject> fresh = new ArrayList<JsonObject>();
        for (JsonElement e : numbers) {
            JsonObject c = e.getAsJsonObject();
            // A call is known by its index and time; calls sent again after an error are not paid twice.
            if (!u.calls.contains(str(c, "callIndex") + "|" + str(c, "times")))
                fresh.add(c);
        }
        // A refresh with no calls at all is refused within 15 minutes of the last one.
        if (numbers.size() == 0 && u.lastSync > 0 && now - u.lastSync < 15 * MINUTE)
            return fail("1013", "Points were refreshed less than 15 minutes ago");
        for (JsonObject c : fresh) {
            u.calls.add(str(c, "callIndex") + "|" + str(c, "times"));
            u.points += toInt(str(c, "rewardsEarned"));
            u.callIndex = Math.max(u.callIndex, toInt(str(c, "callIndex")));
        }
        u.tokenId = Math.max(u.tokenId, toInt(str(p, "tokenId")));
        u.lastSync = now;
        JsonObject body = new JsonObject();
        body.addProperty("updatedRewardPoints", u.points);
        body.addProperty("zalbemexCash", cash(u.cash));
        body.add("referralStatus", settings.get("referralStatus"));
        body.add("forcedUpdate", settings.get("forcedUpdate"));
        body.addProperty("isVerified", u.verified ? 1 : 0);
        body.add("missedPointNotification", settings.get("missedPointNotification"));
        return ok(body);
    }

    private JsonObject dailyUpdateLocationRewards(JsonObject p) {
        JsonObject body = new JsonObject();
        for (String key : new String[]{"ringDurationOne", "ringDurationTwo", "callDuration", "pointValue",
                "pointPolicyFlag", "maxNotificationCount"})
            body.add(key, settings.get(key));
        body.add("blockedNumbers", blockedNumbers());
        return ok(body);
    }

    private JsonObject dailyUpdateLoadingQueue(JsonObject p) {
        User u = users.get(str(p, "uid"));
        if (u == null)
            return fail("1003", "Unknown user");
        u.disabled = "yes".equals(str(p, "disableStatus"));
        List<String> current = list(str(p, "currCampaign"));
        updateRemaining(u, current, list(str(p, "totalCurrRing")));
        List<String> remove = new ArrayList<String>();
        for (String id : current)
            if (!active(find("campaigns", "campaignID", id)) || u.removedCampaigns.contains(id))
                remove.add(id);
        int max = num(settings, "maxCampaigns");
        JsonObject body = new JsonObject();
        boolean removal = !remove.isEmpty() || current.size() > max;
        body.addProperty("ringtoneRemoval", removal ? 1 : 0);
        if (removal) {
            body.addProperty("totalCount", max);
            body.addProperty("skipCampaign", "");
            body.addProperty("removeCampaign", join(remove));
        }
        body.add("globalNotificationFlag", settings.get("globalNotificationFlag"));
        body.add("areaFlag", settings.get("areaFlag"));
        boolean assigned = false;
        if (!u.disabled) {
            assigned = u.reloadPending;
            for (JsonElement e : data.getAsJsonArray("campaigns")) {
                String id = str(e.getAsJsonObject(), "campaignID");
                Assignment a = u.campaigns.get(id);
                if (active(e.getAsJsonObject()) && !u.removedCampaigns.contains(id) && (a == null || (!a.sent && a.remaining > 0)))
                    assigned = true;
            }
        }
        body.addProperty("ringtoneAssigned", assigned ? 1 : 0);
        return ok(body);
    }

    private JsonObject updateQueueFlag(JsonObject p) {
        User u = users.get(str(p, "uid"));
        if (u == null)
            return fail("1003", "Unknown user");
        List<String> current = list(str(p, "currCampaign"));
        updateRemaining(u, current, list(str(p, "totalCurrRing")));
        // qStatus 0: no rings left at all; the next ringtone load refills the spent campaigns.
        if (toInt(str(p, "qStatus")) == 0)
            u.reloadPending = true;
        return ok(new JsonObject());
    }

    private JsonObject removeAd(JsonObject p) {
        User u = users.get(str(p, "uid"));
        if (u == null)
            return fail("1003", "Unknown user");
        for (String id : list(str(p, "campaign_id"))) {
            u.campaigns.remove(id);
            u.removedCampaigns.add(id);
        }
        return ok(new JsonObject());
    }

    private JsonObject ringtoneLoader(JsonObject p) {
        User u = users.get(str(p, "uid"));
        if (u == null)
            return fail("1003", "Unknown user");
        for (JsonElement e : data.getAsJsonArray("campaigns")) {
            JsonObject c = e.getAsJsonObject();
            String id = str(c, "campaignID");
            Assignment a = u.campaigns.get(id);
            if (!active(c) || u.removedCampaigns.contains(id) || (a != null && !(u.reloadPending && a.remaining <= 0)))
                continue;
            if (a == null) {
                a = new Assignment();
                u.campaigns.put(id, a);
            }
            a.remaining = c.get("totalRingCount").getAsFloat();
            a.sent = false;
        }
        u.reloadPending = false;
        // "normal" sends what changed since the last load the app took in (its lastUpdatedTime).
        boolean all = !"normal".equals(str(p, "downloadMode")) || str(p, "lastUpdatedTime").isEmpty();
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Assignment> entry : u.campaigns.entrySet()) {
            Assignment a = entry.getValue();
            if (a.remaining <= 0 || (a.sent && !all))
                continue;
            a.sent = true;
            JsonObject c = find("campaigns", "campaignID", entry.getKey());
            JsonObject r = new JsonObject();
            r.addProperty("campaignID", entry.getKey());
            for (String key : new String[]{"ringtoneID", "ringtoneName", "maxDailyRingCount", "maxDailyCount",
                    "weekDays", "startDate", "startTime", "endTime", "notificationText", "notificationFlag"})
                r.add(key, c.get(key));
            r.addProperty("RingtonePath", fileUrl(str(c, "file")));
            r.addProperty("totalRingCount", a.remaining);
            r.addProperty("notificationImage", fileUrl(str(c, "notificationImage")));
            list.add(r);
        }
        JsonObject body = new JsonObject();
        body.addProperty("ringtoneAssignedFlag", list.size() > 0 ? 1 : 0);
        body.add("ringtoneList", list);
        return ok(body);
    }

    private void updateRemaining(User u, List<String> campaigns, List<String> counts) {
        // The app reports only campaigns that still have rings; the others are spent.
        for (Map.Entry<String, Assignment> entry : u.campaigns.entrySet()) {
            int i = campaigns.indexOf(entry.getKey());
            entry.getValue().remaining = i >= 0 && i < counts.size() ? toFloat(counts.get(i)) : 0;
        }
    }

    private boolean active(JsonObject campaign) {
        return campaign != null && (campaign.get("endDate").getAsLong() == 0 || campaign.get("endDate").getAsLong() * 1000 > now);
    }

    // ---------------------------------------------------------------- ads and apps

    private JsonObject adsList(JsonObject p) {
        JsonArray list = new JsonArray();
        for (String id : list(str(p, "currCampaign"))) {
            JsonObject c = find("campaigns", "campaignID", id);
            if (c == null)
                continue;
            JsonObject a = new JsonObject();
            a.add("adId", c.get("adId"));
            a.addProperty("campaign_id", id);
            a.add("title", c.get("title"));
            a.add("ringtoneName", c.get("ringtoneName"));
            a.addProperty("logo", fileUrl(str(c, "logo")));
            list.add(a);
        }
        return ok(obj("adsList", list));
    }

    private JsonObject adDetail(JsonObject p) {
        JsonObject c = p.has("adId") ? find("campaigns", "adId", str(p, "adId")) : null;
        if (c == null && p.has("campaign_id"))
            c = find("campaigns", "campaignID", str(p, "campaign_id"));
        if (c == null)
            return fail("1003", "Ad detail not found");
        JsonObject a = new JsonObject();
        a.add("title", c.get("title"));
        a.add("alarmEnabled", c.get("alarmEnabled"));
        a.add("campaign_id", c.get("campaignID"));
        a.addProperty("alarmDate", dayStart(now) / 1000 + c.get("alarmInDays").getAsLong() * 24 * 3600);
        a.add("alarmTime", c.get("alarmTime"));
        a.add("alarmName", c.get("alarmName"));
        a.addProperty("fullDescription", description(c, str(p, "uid")));
        a.addProperty("mediaLink", fileUrl(str(c, "mediaLink")));
        return ok(obj("adsInfo", a));
    }

    private String description(JsonObject campaign, String uid) {
        String html = "<html><body>" + str(campaign, "fullDescription");
        String upload = "u" + uid + "_" + str(campaign, "campaignID") + ".jpg";
        if (uploads.containsKey(upload))
            html += "<p><img src='" + fileUrl(upload) + "' width='100%'></p>";
        return html + "</body></html>";
    }

    private JsonObject setAlarm(JsonObject p) {
        User u = users.get(str(p, "uid"));
        if (u == null)
            return fail("1003", "Unknown user");
        u.alarms.add(str(p, "campaign_id"));
        return ok(new JsonObject());
    }

    private JsonObject uploadImage(JsonObject p) {
        JsonObject c = find("campaigns", "campaignID", str(p, "campaign_id"));
        if (c == null || !users.containsKey(str(p, "uid")))
            return fail("1003", "Unknown campaign or user");
        byte[] image = Base64.getMimeDecoder().decode(str(p, "data").replaceAll("\\s", ""));
        uploads.put("u" + str(p, "uid") + "_" + str(c, "campaignID") + ".jpg", image);
        return ok(obj("fullDescription", description(c, str(p, "uid"))));
    }

    private JsonObject appsCampaign(JsonObject p) {
        JsonArray campaigns = new JsonArray();
        JsonArray trending = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject app = e.getAsJsonObject();
            JsonObject a = new JsonObject();
            for (String key : new String[]{"id", "name", "shortDescription", "points", "url"})
                a.add(key, app.get(key));
            a.addProperty("logo", fileUrl(str(app, "logo")));
            (app.get("trending").getAsBoolean() ? trending : campaigns).add(a);
        }
        JsonObject body = new JsonObject();
        body.add("appsCampaignList", campaigns);
        body.add("trendingAppsList", trending);
        return ok(body);
    }

    private JsonObject appsCampaignDetail(JsonObject p) {
        JsonObject app = find("apps", "id", str(p, "id"));
        if (app == null)
            return fail("1003", "App not found");
        JsonObject a = new JsonObject();
        for (String key : new String[]{"name", "shortDescription", "longDescription", "instruction", "points", "url"})
            a.add(key, app.get(key));
        a.addProperty("logo", fileUrl(str(app, "logo")));
        return ok(obj("appsCampaign", a));
    }

    // ---------------------------------------------------------------- recharge

    private JsonObject rechargeRequest(JsonObject p) {
        User u = users.get(str(p, "uid"));
        if (u == null)
            return fail("1003", "Unknown user");
        if (mismatch(str(p, "aId"), u.aId) || mismatch(str(p, "dId"), u.dId))
            return fail("1011", "Device mismatch");
        if (u.lastRecharge > 0 && now - u.lastRecharge < 10 * MINUTE)
            return fail("1012", "Please wait for 10 minutes for your next recharge");
        int amount = toInt(str(p, "amount"));
        int point = toInt(str(p, "point"));
        int cash = toInt(str(p, "zalbemexCash"));
        int wallet = toInt(str(p, "walletCash"));
        int ratio = num(settings, "pointsRupeeRatio");
        if (amount < num(settings, "minimumRechargeAmount"))
            return fail("1014", "The minimum recharge is Rs " + num(settings, "minimumRechargeAmount"));
        if (point < 0 || point > u.points)
            return fail("1010", "You do not have enough points");
        if (cash < 0 || cash * 100L > u.cash)
            return fail("1014", "You have only Rs " + cash(u.cash) + " ZalbeMex cash");
        if (wallet < 0 || cash + point / ratio + wallet < amount)
            return fail("1014", "Cash and points do not cover Rs " + amount);
        int cashBack = num(settings, "rechargeCashbackPoints");
        int bonus = num(settings, "rechargeBonus");
        u.points += cashBack + bonus - point;
        u.cash -= cash * 100L;
        u.lastRecharge = now;
        u.tokenId = Math.max(u.tokenId, toInt(str(p, "rechargeToken")));
        JsonObject r = new JsonObject();
        r.addProperty("transactionId", "T" + (u.recharges.size() + 1) + "-" + u.uid);
        r.addProperty("mobile", str(p, "phone"));
        r.addProperty("sp", str(p, "sp"));
        r.addProperty("amount", String.valueOf(amount));
        r.addProperty("points", String.valueOf(point));
        r.addProperty("cash", String.valueOf(cash));
        r.addProperty("rechargeToken", str(p, "rechargeToken"));
        r.addProperty("requestdate", timeFormat.format(now));
        r.addProperty("status", "Completed");
        r.addProperty("rechargeProcess", str(settings, "rechargeProcess"));
        r.addProperty("rechargeBonus", bonus);
        r.addProperty("cashBackPoints", cashBack);
        u.recharges.add(r);
        notify(u, "fragment", "RechargePageFragment", "Recharge done",
                "Rs " + amount + " recharge of " + str(p, "phone") + " is done");
        return ok(rechargeResult(u, r));
    }

    private JsonObject rechargeResult(User u, JsonObject r) {
        JsonObject body = new JsonObject();
        body.addProperty("rechargeStatus", "Completed".equals(str(r, "status")) ? 1 : 0);
        body.addProperty("zalbemexCash", cash(u.cash));
        body.addProperty("rewardPoint", String.valueOf(u.points));
        body.add("rechargeProcess", r.get("rechargeProcess"));
        body.add("rechargeBonus", r.get("rechargeBonus"));
        body.add("cashBackPoints", r.get("cashBackPoints"));
        return body;
    }

    private JsonObject rechargeStatus(JsonObject p) {
        User u = users.get(str(p, "uid"));
        if (u == null || u.recharges.isEmpty())
            return fail("1003", "No recharge request found");
        return ok(rechargeResult(u, u.recharges.get(u.recharges.size() - 1)));
    }

    private JsonObject rechargePendingStatus(JsonObject p) {
        String message = str(settings, "rechargePendingMessage");
        JsonObject body = new JsonObject();
        body.addProperty("isPending", message.isEmpty() ? 0 : 1);
        body.addProperty("pendingMessage", message);
        return ok(body);
    }

    private JsonObject transactionList(JsonObject p) {
        User u = users.get(str(p, "uid"));
        List<JsonObject> all = new ArrayList<JsonObject>(u == null ? Collections.<JsonObject>emptyList() : u.recharges);
        Collections.reverse(all);
        return ok(obj("transactionList", page(all, str(p, "page"))));
    }

    // ---------------------------------------------------------------- tambola

    private JsonObject tambolaTicketDetail(JsonObject p) {
        draw();
        List<JsonObject> open = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("tambolas")) {
            JsonObject t = e.getAsJsonObject();
            if (drawn.contains(str(t, "id")))
                continue;
            JsonObject o = new JsonObject();
            for (String key : new String[]{"id", "prize", "prizeCount", "mrp", "points", "type", "isContestStarted",
                    "contestStartedMessage", "otherPrizes"})
                o.add(key, t.get(key));
            o.addProperty("date", drawLabel(str(t, "id")));
            o.addProperty("totalSoldTickets", sold(str(t, "id")) + " tickets sold");
            o.addProperty("image", fileUrl(str(t, "image")));
            open.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("tambolaTicketParameters", obj("totalTambolaTicket", open.size()));
        body.add("tambolaTicketList", page(open, str(p, "page")));
        return ok(body);
    }

    private JsonObject tambolaTicketRedeemed(JsonObject p) {
        draw();
        User u = users.get(str(p, "uid"));
        JsonObject t = find("tambolas", "id", str(p, "tambola_id"));
        int count = toInt(str(p, "count"));
        if (u == null || t == null || count < 1)
            return fail("1003", "Unknown user, draw or ticket count");
        String id = str(t, "id");
        if (t.get("isContestStarted").getAsInt() <= 0 || drawn.contains(id))
            return fail("1003", "This draw is not on sale");
        int owned = 0;
        for (Purchase pu : u.purchases)
            if (pu.contestId.equals(id))
                owned += pu.codes.length;
        int max = t.get("maxTicketsPerUser").getAsInt();
        if (owned + count > max)
            return fail("1015", "You can buy at most " + max + " tickets for this draw, you have " + owned);
        int cost = toInt(str(t, "points")) * count;
        if (u.points < cost)
            return fail("1014", "You need " + cost + " points for " + count + " tickets, you have " + u.points);
        Purchase pu = new Purchase();
        pu.contestId = id;
        pu.codes = new String[count];
        pu.status = new String[count];
        for (int i = 0; i < count; i++) {
            pu.codes[i] = ticketCode();
            pu.status[i] = "0";
        }
        u.purchases.add(pu);
        u.points -= cost;
        u.cash += count * t.get("cashPerTicket").getAsLong() * 100;
        JsonObject body = new JsonObject();
        body.addProperty("requestid", nextRequestId++);
        body.addProperty("zalbemexCash", cash(u.cash));
        body.addProperty("rewardPoint", String.valueOf(u.points));
        JsonArray list = new JsonArray();
        list.add(purchase(pu));
        body.add("transactionList", list);
        return ok(body);
    }

    private JsonObject userTambolaTicketList(JsonObject p) {
        draw();
        User u = users.get(str(p, "uid"));
        List<JsonObject> all = new ArrayList<JsonObject>();
        if (u != null)
            for (Purchase pu : u.purchases)
                all.add(0, purchase(pu));
        JsonObject body = new JsonObject();
        body.add("transactionParameters", obj("total", all.size()));
        body.add("transactionList", page(all, str(p, "page")));
        return ok(body);
    }

    private JsonObject purchase(Purchase pu) {
        JsonObject t = find("tambolas", "id", pu.contestId);
        JsonObject o = new JsonObject();
        o.addProperty("tambolaTicketDate", drawDates.get(pu.contestId));
        o.add("prize", t.get("prize"));
        o.add("points", t.get("points"));
        o.addProperty("image", fileUrl(str(t, "image")));
        o.add("type", t.get("type"));
        o.addProperty("winnerAnnounced", pu.announced ? 1 : 0);
        JsonArray codes = new JsonArray();
        for (int i = 0; i < pu.codes.length; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("ticketCode", pu.codes[i]);
            c.addProperty("winnerStatus", pu.status[i]);
            codes.add(c);
        }
        o.add("tambolaTicketCodes", codes);
        return o;
    }

    /** Holds each draw whose date has come: the first prizeCount tickets by code win (1), the rest lose (2). */
    private void draw() {
        String today = dayFormat.format(now);
        for (Map.Entry<String, String> d : drawDates.entrySet()) {
            if (drawn.contains(d.getKey()) || today.compareTo(d.getValue()) < 0)
                continue;
            drawn.add(d.getKey());
            List<Object[]> tickets = new ArrayList<Object[]>();
            for (User u : users.values())
                for (Purchase pu : u.purchases)
                    if (pu.contestId.equals(d.getKey())) {
                        pu.announced = true;
                        for (int i = 0; i < pu.codes.length; i++)
                            tickets.add(new Object[]{pu, i});
                    }
            Collections.sort(tickets, new Comparator<Object[]>() {
                public int compare(Object[] a, Object[] b) {
                    return ((Purchase) a[0]).codes[(Integer) a[1]].compareTo(((Purchase) b[0]).codes[(Integer) b[1]]);
                }
            });
            int prizes = toInt(str(find("tambolas", "id", d.getKey()), "prizeCount"));
            for (int i = 0; i < tickets.size(); i++)
                ((Purchase) tickets.get(i)[0]).status[(Integer) tickets.get(i)[1]] = i < prizes ? "1" : "2";
        }
    }

    private int sold(String contestId) {
        int n = 0;
        for (User u : users.values())
            for (Purchase pu : u.purchases)
                if (pu.contestId.equals(contestId))
                    n += pu.codes.length;
        return n;
    }

    private String drawLabel(String contestId) {
        try {
            return new SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH).format(dayFormat.parse(drawDates.get(contestId)));
        } catch (ParseException e) {
            return drawDates.get(contestId);
        }
    }

    private String ticketCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String code;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++)
                b.append(letters.charAt(random.nextInt(letters.length())));
            code = b.toString();
        } while (!ticketCodes.add(code));
        return code;
    }

    // ---------------------------------------------------------------- coupons

    private JsonObject couponList(JsonObject p, boolean claimedOnly) {
        User u = users.get(str(p, "uid"));
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            String email = u == null ? null : u.coupons.get(str(c, "couponId"));
            if (claimedOnly && email == null)
                continue;
            JsonObject o = new JsonObject();
            for (String key : new String[]{"couponId", "couponType", "couponHeader", "title", "companyName", "expiryDate",
                    "fullDescription", "url"})
                o.add(key, c.get(key));
            o.addProperty("companyLogo", fileUrl(str(c, "companyLogo")));
            o.addProperty("isClaimed", email == null ? 0 : 1);
            o.addProperty("isExpired", expired(c) ? 1 : 0);
            o.addProperty("email", email == null ? "" : email);
            all.add(o);
        }
        JsonObject body = new JsonObject();
        if (claimedOnly)
            body.add("couponListParameters", obj("total", String.valueOf(all.size())));
        body.add("couponList", page(all, str(p, "page")));
        return ok(body);
    }

    private JsonObject couponDetail(JsonObject p) {
        JsonObject c = find("coupons", "couponId", str(p, "couponid"));
        if (c == null)
            return fail("1003", "Coupon not found");
        JsonObject o = new JsonObject();
        for (String key : new String[]{"companyName", "couponId", "expiryDate", "fullDescription", "points",
                "shortDescription", "termandCondition", "title"})
            o.add(key, c.get(key));
        o.addProperty("companyLogo", fileUrl(str(c, "companyLogo")));
        o.add("CreationDate", c.get("creationDate"));
        return ok(obj("couponInfo", o));
    }

    private JsonObject couponRedeemed(JsonObject p) {
        // The app reads only claimMessage, so refusals are messages too.
        User u = users.get(str(p, "uid"));
        JsonObject c = find("coupons", "couponId", str(p, "couponid"));
        String email = str(p, "email");
        String message;
        if (u == null || c == null)
            message = "This coupon is not available";
        else if (expired(c))
            message = "This coupon has expired";
        else if (u.coupons.containsKey(str(c, "couponId")))
            message = "You have already claimed this coupon";
        else if (!email.contains("@"))
            message = "Please give a valid email address";
        else if (u.points < toInt(str(c, "points")))
            message = "You need " + str(c, "points") + " points to claim this coupon";
        else {
            u.points -= toInt(str(c, "points"));
            u.coupons.put(str(c, "couponId"), email);
            message = "Your code " + str(c, "code") + " was mailed to " + email;
        }
        return ok(obj("claimMessage", message));
    }

    private boolean expired(JsonObject coupon) {
        return dayFormat.format(now).compareTo(str(coupon, "expiryDate")) > 0;
    }

    // ---------------------------------------------------------------- referral, share, marketing

    private JsonObject referralList(JsonObject p) {
        User u = users.get(str(p, "uid"));
        List<JsonObject> all = new ArrayList<JsonObject>();
        int earned = 0;
        if (u != null)
            for (JsonObject r : u.referrals) {
                all.add(0, r);
                earned += toInt(str(r, "registrationReward"));
            }
        JsonObject parameters = new JsonObject();
        parameters.addProperty("totalRefferals", String.valueOf(all.size()));
        parameters.addProperty("totalEarnedPoints", String.valueOf(earned));
        JsonObject body = new JsonObject();
        body.add("refferalParameters", parameters);
        body.add("refferalList", page(all, str(p, "page")));
        return ok(body);
    }

    private JsonObject referralInfo(JsonObject p) {
        JsonObject share = data.getAsJsonObject("shareInfo");
        JsonObject body = new JsonObject();
        for (String key : new String[]{"shareTitle", "shareText"})
            body.add(key, share.get(key));
        // The app shares referText whole, so it carries the asking user's own code and link.
        User u = users.get(str(p, "uid"));
        body.addProperty("referText", String.format(str(share, "referText"), u == null ? "" : u.referralCode));
        body.addProperty("shareImage", fileUrl(str(share, "shareImage")));
        return ok(body);
    }

    private JsonObject promotionalBanner() {
        JsonObject body = new JsonObject();
        body.add("referralType", settings.get("referralType"));
        body.addProperty("referralValue", String.valueOf(num(settings, "referralReward")));
        body.addProperty("voucherIcon", fileUrl(str(data.getAsJsonObject("voucher"), "voucherIcon")));
        body.add("voucherText", data.getAsJsonObject("voucher").get("voucherText"));
        body.add("rbtOperators", new JsonArray());
        JsonArray banners = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            for (String key : new String[]{"className", "classId", "number", "message"})
                o.add(key, b.get(key));
            o.addProperty("url", fileUrl(str(b, "image")));
            banners.add(o);
        }
        body.add("promotionalBannerPage", banners);
        return ok(body);
    }

    private JsonObject promoDialog() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("promoDialogs")) {
            JsonObject o = copy(e.getAsJsonObject());
            o.addProperty("image", fileUrl(str(o, "image")));
            list.add(o);
        }
        return ok(obj("promoDialog", list));
    }

    // ---------------------------------------------------------------- notifications

    private List<JsonObject> notifications(User u) {
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("notifications")) {
            JsonObject o = copy(e.getAsJsonObject());
            o.addProperty("date", startDay);
            o.addProperty("url", pageUrl(str(o, "url")));
            o.addProperty("icon", fileUrl(str(o, "icon")));
            o.addProperty("notificationImage", fileUrl(str(o, "notificationImage")));
            all.add(o);
        }
        if (u != null)
            all.addAll(u.notifications);
        Collections.sort(all, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return toInt(str(b, "id")) - toInt(str(a, "id"));
            }
        });
        return all;
    }

    private void notify(User u, String type, String className, String title, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(nextNotificationId++));
        o.addProperty("type", type);
        o.addProperty("url", "");
        o.addProperty("className", className);
        o.addProperty("classId", "");
        o.addProperty("icon", fileUrl("note_icon.png"));
        o.addProperty("title", title);
        o.addProperty("date", dayFormat.format(now));
        o.addProperty("notificationText", text);
        o.addProperty("notificationImage", "");
        o.addProperty("socialShare", "0");
        u.notifications.add(o);
    }

    private JsonObject userNotificationPage(JsonObject p) {
        List<JsonObject> all = notifications(users.get(str(p, "uid")));
        JsonObject parameters = new JsonObject();
        parameters.addProperty("total", all.size());
        parameters.addProperty("notificationId", all.isEmpty() ? "0" : str(all.get(0), "id"));
        JsonObject body = new JsonObject();
        body.add("userNotificationPageParameters", parameters);
        body.add("userNotificationPage", page(all, str(p, "page")));
        return ok(body);
    }

    private JsonObject userNotificationCount(JsonObject p) {
        User u = users.get(str(p, "uid"));
        int seen = toInt(str(p, "notificationId"));
        int count = 0;
        for (JsonObject n : notifications(u))
            if (toInt(str(n, "id")) > seen)
                count++;
        JsonObject body = new JsonObject();
        for (String key : new String[]{"pointsRupeeRatio", "minimumRechargeAmount", "pointsDiscountEnable", "liveAppVersion"})
            body.add(key, settings.get(key));
        body.addProperty("count", count);
        body.addProperty("zalbemexCash", cash(u == null ? 0 : u.cash));
        return ok(body);
    }

    // ---------------------------------------------------------------- files and pages

    private void file(HttpExchange ex, String rawName) throws IOException {
        String name = URLDecoder.decode(rawName, "UTF-8");
        String lower = name.toLowerCase(Locale.ROOT);
        if (uploads.containsKey(name)) {
            send(ex, 200, "image/jpeg", uploads.get(name));
        } else if (lower.endsWith(".mp3") && mp3() != null) {
            send(ex, 200, "audio/mpeg", mp3());
        } else if (lower.matches(".*\\.(png|jpg|jpeg|gif|webp)")) {
            send(ex, 200, "image/png", image(name));
        } else {
            send(ex, 404, "text/plain", bytes("no file " + name));
        }
    }

    private byte[] mp3() throws IOException {
        if (mp3 == null) {
            InputStream in = WebService.class.getResourceAsStream("/themos.mp3");
            File asset = new File("src/main/assets/themos.mp3");
            if (in == null && asset.isFile())
                in = new FileInputStream(asset);
            if (in != null) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                    mp3 = out.toByteArray();
                } finally {
                    in.close();
                }
            }
        }
        return mp3;
    }

    /** A small PNG of one colour, picked from the name so that images tell apart. */
    private byte[] image(String name) throws IOException {
        byte[] png = images.get(name);
        if (png == null) {
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++)
                    image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            images.put(name, png);
        }
        return png;
    }

    private void page(HttpExchange ex, String name, String query) throws IOException {
        String title;
        StringBuilder text = new StringBuilder();
        JsonObject pages = data.getAsJsonObject("pages");
        if ("winners".equals(name)) {
            draw();
            String date = "";
            for (String pair : (query == null ? "" : query).split("&"))
                if (pair.startsWith("date="))
                    date = URLDecoder.decode(pair.substring(5), "UTF-8");
            title = "Winners of the draw of " + date;
            for (User u : users.values())
                for (Purchase pu : u.purchases)
                    if (date.equals(drawDates.get(pu.contestId)))
                        for (int i = 0; i < pu.codes.length; i++)
                            if ("1".equals(pu.status[i]))
                                text.append("<li>").append(pu.codes[i]).append(" &ndash; ").append(escape(u.name))
                                        .append(", ").append(mask(u.phone)).append("</li>");
            text.insert(0, "<ul>").append("</ul>");
            if (text.length() == "<ul></ul>".length())
                text = new StringBuilder("<p>No winners announced for this date.</p>");
        } else if (pages.has(name)) {
            title = str(pages.getAsJsonObject(name), "title");
            text.append("<p>").append(escape(str(pages.getAsJsonObject(name), "text"))).append("</p>");
        } else {
            send(ex, 404, "text/plain", bytes("no page " + name));
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", bytes("<html><head><title>" + escape(title) + "</title></head><body><h2>"
                + escape(title) + "</h2>" + text + "</body></html>"));
    }

    // ---------------------------------------------------------------- helpers

    private String issueOtp(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        otp.put(phone, code);
        System.out.println("webservice stub: OTP for " + phone + " is " + code);
        return code;
    }

    private User byPhone(String phone) {
        for (User u : users.values())
            if (phone.equals(u.phone))
                return u;
        return null;
    }

    private User byReferralCode(String code) {
        for (User u : users.values())
            if (code.equalsIgnoreCase(u.referralCode))
                return u;
        return null;
    }

    /** The user this device (ANDROID_ID or IMEI) is bound to; "" and "null" identify no device. */
    private User deviceOwner(JsonObject p) {
        String aId = str(p, "aId"), dId = str(p, "dId");
        for (User u : users.values())
            if ((known(aId) && aId.equals(u.aId)) || (known(dId) && dId.equals(u.dId)))
                return u;
        return null;
    }

    private void bindDevice(User u, JsonObject p) {
        if (known(str(p, "aId")))
            u.aId = str(p, "aId");
        if (known(str(p, "dId")))
            u.dId = str(p, "dId");
    }

    private JsonObject deviceError(User owner) {
        return fail("1009", "This device is registered with another mobile number " + mask(owner.phone));
    }

    private static boolean known(String id) {
        return !id.isEmpty() && !"null".equals(id);
    }

    private static boolean mismatch(String sent, String bound) {
        return known(sent) && known(bound) && !sent.equals(bound);
    }

    private static String mask(String phone) {
        if (phone.length() < 5)
            return phone;
        StringBuilder b = new StringBuilder(phone.substring(0, 2));
        for (int i = 2; i < phone.length() - 2; i++)
            b.append('X');
        return b.append(phone.substring(phone.length() - 2)).toString();
    }

    private JsonArray blockedNumbers() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("blockedNumbers"))
            list.add(obj("mobile", e.getAsString()));
        return list;
    }

    private JsonObject find(String section, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(section))
            if (value.equals(str(e.getAsJsonObject(), key)))
                return e.getAsJsonObject();
        return null;
    }

    private JsonArray page(List<JsonObject> all, String page) {
        JsonArray list = new JsonArray();
        int from = Math.max(0, toInt(page)) * PAGE_SIZE;
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++)
            list.add(all.get(i));
        return list;
    }

    private String fileUrl(String name) {
        return name.isEmpty() ? "" : base + "webservice/index/uploads/" + name;
    }

    private String pageUrl(String url) {
        return url.isEmpty() || url.startsWith("http") ? url : base + url;
    }

    private long dayStart(long time) {
        try {
            return dayFormat.parse(dayFormat.format(time)).getTime();
        } catch (ParseException e) {
            return time;
        }
    }

    /** "[12, 34]", "12,34" and "5.0,3.0" alike. */
    private static List<String> list(String text) {
        List<String> list = new ArrayList<String>();
        for (String part : text.replace("[", "").replace("]", "").split(","))
            if (!part.trim().isEmpty())
                list.add(part.trim());
        return list;
    }

    private static String join(List<String> parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts)
            b.append(b.length() > 0 ? "," : "").append(part);
        return b.toString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    private static int toInt(String text) {
        try {
            return (int) Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static float toFloat(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String cash(long paise) {
        return BigDecimal.valueOf(paise, 2).stripTrailingZeros().toPlainString();
    }

    private static JsonObject copy(JsonObject source) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : source.entrySet())
            o.add(e.getKey(), e.getValue());
        return o;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement)
            o.add(key, (JsonElement) value);
        else if (value instanceof Number)
            o.addProperty(key, (Number) value);
        else
            o.addProperty(key, String.valueOf(value));
        return o;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
