/*
 * Stands for the app's server (the ".../CVS_api/LH/" service behind ServerApi, DeviceLogApi and
 * TermsFragment: accounts, verification codes, tokens, synced profile, cycles, reports and notes,
 * terms pages, device log), which can't be had. A small working replacement on the JDK's
 * HttpServer, bound to 127.0.0.1. It takes forms as ServerApi sends them ("<method>.php", fields,
 * then timestamp and checksum) and answers {"status":n,...} computed from what was sent before.
 * State is kept in memory, and also in a JSON file when a path is given.
 * Run: java -cp <classes>:<android-all jar, for org.json> com.dortalor.stub.LhServer [port [file]]
 */
package com.dortalor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a small HTTP server on the loopback address that answers the app's form posts from one JSON
 * state, kept in memory and rewritten to the optional file after each form request. handle strips
 * the base path, parses URL-encoded or multipart fields, checks any checksum and passes
 * "<method>.php" calls to answer. answer serves open methods first, then those in WITH_TOKEN,
 * which need an access token from registerOrLogin (else status -6). A new account needs a
 * registration code from sendVerificationMail or a WeChat id from testConnection. A bad checksum,
 * a bad path or an exception gives status -3; an unknown method gives a 404 with no body.
 */
public class LhServer implements HttpHandler {
    /** Path of the API base on this server. */
    public static final String BASE = "/CVS_api/LH/";
    private static final Charset UTF8 = StandardCharsets.UTF_8, RAW = StandardCharsets.ISO_8859_1;
    private static final String[] PROFILE = {"age", "weight", "height", "ttc", "avg_period_day", "avg_cycle_day",
            "avg_cycle_day_max", "avg_cycle_day_min"};
    private static final String[] REPORT = {"firstHighCheck", "firstHighTime", "firstPeakCheck", "firstPeakTime",
            "gRatio", "osVer", "appVer", "device"};
    private static final List<String> WITH_TOKEN = Arrays.asList("getUserConf", "updateUserInfo", "updateCalendar",
            "updateCalendarNotes", "updateTestReport", "checkStatementVersion", "updateUserStatement", "cleanUserData",
            "exportProductData", "uploadErrorReports", "uploadPendingPhotos");

    private final HttpServer server;
    private final File file;
    private final JSONObject db;
    /** Verification codes by "account/type": {code, time sent}. */
    private final Map<String, String[]> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Least time between two codes of one kind, or two exports, for one account (ms). */
    public long waitMillis = 2 * 60 * 1000;

    public LhServer(int port) throws Exception {
        this(port, null);
    }

    /** port 0 takes any free port; path, if not null, is the JSON file the state is kept in. */
    public LhServer(int port, String path) throws Exception {
        file = path == null ? null : new File(path);
        db = file != null && file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF8))
                : new JSONObject();
        for (String key : new String[] {"accounts", "tokens", "devices", "wechat"})
            if (!db.has(key)) db.put(key, new JSONObject());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The value for System property "lh.api.base". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code mailed to account for type ("registration" or "reset_pw"): what its owner reads; null if none. */
    public synchronized String mailedCode(String account, String type) {
        String[] sent = codes.get(account + "/" + type);
        return sent == null ? null : sent[0];
    }

    /** Publishes a changed statement (1 privacy, 2 terms, 3 both) that every account must agree to. */
    public synchronized void publishNewStatement(int status) throws Exception {
        db.put("statement_version", db.optInt("statement_version", 1) + 1);
        JSONObject accounts = db.getJSONObject("accounts");
        for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
            JSONObject acc = accounts.getJSONObject(it.next());
            acc.put("statement", acc.optInt("statement") | status);
        }
        save();
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        path = path.startsWith(BASE) ? path.substring(BASE.length()) : path.substring(1);
        byte[] body = readAll(ex.getRequestBody());
        String reply, type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("TermsOfService/")) {
                reply = terms(ex, path.substring(15));
                type = ex.getRequestMethod().equals("POST") ? "text/plain; charset=utf-8" : "text/html; charset=utf-8";
            } else {
                Map<String, String> f = fields(ex.getRequestHeaders().getFirst("Content-Type"), body);
                JSONObject r = signed(f) && path.endsWith(".php") ? answer(path.substring(0, path.length() - 4), f)
                        : new JSONObject().put("status", -3);
                reply = r == null ? null : r.toString();
                save();
            }
        } catch (Exception e) {
            reply = "{\"status\":-3}";
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    /** Returns null for an unknown method. */
    private JSONObject answer(String m, Map<String, String> f) throws Exception {
        JSONObject r = new JSONObject().put("status", 0), accounts = db.getJSONObject("accounts");
        String name = f.get("account"), pwd = f.get("password");
        JSONObject acc = empty(name) ? null : accounts.optJSONObject(name);
        long now = System.currentTimeMillis();
        switch (m) {
            case "validateUsername":
                return r.put("status", acc == null ? -1 : 0);
            case "sendVerificationMail": {
                // a registration code goes to a new address, a reset_pw code to a known account
                String kind = f.get("type"), key = name + "/" + kind;
                if (!("registration".equals(kind) ? acc == null && !empty(name) : "reset_pw".equals(kind) && acc != null))
                    return r.put("status", -1);
                String[] last = codes.get(key);
                if (last != null && now - Long.parseLong(last[1]) < waitMillis) return r.put("status", -5);
                String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                codes.put(key, new String[] {code, String.valueOf(now)});
                return r.put("key", code);
            }
            case "registerOrLogin": {
                if (acc == null) {
                    // only an address that was sent a registration code, or a WeChat id, becomes an account
                    if (empty(name) || empty(pwd) || codes.remove(name + "/registration") == null
                            && !db.getJSONObject("wechat").has(name)) return r.put("status", -1);
                    accounts.put(name, acc = new JSONObject().put("password", pwd));
                } else if (!acc.getString("password").equals(pwd)) return r.put("status", -1);
                String access = newToken(), refresh = newToken();
                db.getJSONObject("tokens").put(access, name);
                acc.put("refresh_token", refresh);
                return r.put("accessToken", access).put("refresh_token", refresh);
            }
            case "resetPassword":
                if (acc == null) return r.put("status", -1);
                if (empty(pwd)) return r.put("status", -2);
                acc.put("password", pwd);
                return r;
            case "testConnection": {
                String code = f.get("code");
                if (empty(code)) return r.put("status", -1);
                db.getJSONObject("wechat").put("wx_" + code, "WeChat " + code);
                return r.put("third_account", "wx_" + code).put("nickname", "WeChat " + code);
            }
            case "update_device_log": {
                // 2 for a device seen first now, -2 for one seen before
                JSONObject info = new JSONObject(f.get("params")), devices = db.getJSONObject("devices");
                String device = info.optString("device_name");
                if (device.isEmpty()) return r.put("status", -1);
                r.put("status", devices.has(device) ? -2 : 2);
                devices.put(device, info);
                return r;
            }
        }
        if (!WITH_TOKEN.contains(m)) return null;
        String owner = empty(f.get("accessToken")) ? null : db.getJSONObject("tokens").optString(f.get("accessToken"), null);
        acc = owner == null ? null : accounts.optJSONObject(owner);
        if (acc == null) return r.put("status", -6);
        switch (m) {
            case "getUserConf":
                return r.put("UserInfo", new JSONArray().put(userInfo(acc)));
            case "updateUserInfo":
                for (String key : PROFILE)
                    if (f.containsKey(key)) sub(acc, "profile").put(key, f.get(key));
                return r;
            case "updateCalendar": {
                JSONArray cal = array(f.get("calendar"));
                for (int i = 0; i < cal.length(); i++)
                    cal.getJSONObject(i).put("start_date", cal.getJSONObject(i).getLong("start_date"))
                            .put("end_date", cal.getJSONObject(i).getLong("end_date"));
                acc.put("calendar", cal);
                return r;
            }
            case "updateCalendarNotes": {
                // one note per day (notes_time); a day sent with nothing on it is dropped
                JSONArray in = array(f.get("calendar_notes_data"));
                JSONObject notes = sub(acc, "notes");
                for (int i = 0; i < in.length(); i++) {
                    JSONObject n = in.getJSONObject(i);
                    String time = String.valueOf(n.getLong("notes_time")), text = n.optString("notes");
                    String mood = n.optString("mood", "[]"), bbt = n.optString("bbt", "0");
                    int flow = n.optInt("period_flow"), sex = n.optBoolean("intercourse") ? 1 : 0;
                    if (flow == 0 && sex == 0 && text.isEmpty() && mood.equals("[]") && bbt.equals("0")) notes.remove(time);
                    else notes.put(time, new JSONObject().put("period_flow", flow).put("intercourse", sex)
                            .put("notes", text).put("notes_time", time).put("mood", mood).put("bbt", bbt));
                }
                return r;
            }
            case "updateTestReport": {
                JSONObject reports = sub(acc, "reports");
                JSONArray in = array(f.get("report_data")), gone = array(f.get("report_delete"));
                long last = acc.optLong("report_time");
                for (int i = 0; i < in.length(); i++) {
                    JSONObject t = in.getJSONObject(i);
                    long time = t.getLong("createTime");
                    JSONObject rep = new JSONObject().put("create_utc_time", time).put("testCount", t.getInt("testCount"))
                            .put("real_value", t.getInt("realStatus")).put("smart_value", t.getInt("modifyStatus"));
                    for (String key : REPORT) rep.put(key, t.optString(key, "0"));
                    reports.put(String.valueOf(time), rep);
                    last = Math.max(last, time);
                }
                for (int i = 0; i < gone.length(); i++)
                    reports.remove(String.valueOf(gone.getJSONObject(i).getLong("createTime")));
                acc.put("report_time", last);
                return r.put("testReport_update_time", last);
            }
            case "checkStatementVersion":
                return r.put("statement_status", acc.optInt("statement"));
            case "updateUserStatement":
                acc.put("statement", 0);
                return r;
            case "cleanUserData":
                for (String key : new String[] {"profile", "calendar", "reports", "notes", "report_time"}) acc.remove(key);
                return r;
            case "exportProductData": {
                // the export (the account's data) waits to be fetched with the returned file password
                if (!owner.equals(f.get("email"))) return r.put("status", -1);
                JSONObject last = acc.optJSONObject("export");
                if (last != null && now - last.getLong("time") < waitMillis) return r.put("status", -5);
                String key = newToken().substring(0, 8);
                acc.put("export", new JSONObject().put("time", now).put("key", key)
                        .put("client_time", f.get("client_time")).put("data", userInfo(acc)));
                return r.put("key", key);
            }
            case "uploadErrorReports":
                list(acc, "errors").put(new JSONObject().put("session", f.get("session"))
                        .put("device", f.get("device")).put("os", f.get("os")).put("time", now));
                return r;
            default: // uploadPendingPhotos
                if (!f.containsKey("userfile")) return r.put("status", -1);
                list(acc, "photos").put(new JSONObject().put("session", f.get("session"))
                        .put("file", f.get("userfile")).put("size", Long.parseLong(f.get("size"))));
                return r;
        }
    }

    /** The account's data in the shape getUserConf answers (and the app restores). */
    private static JSONObject userInfo(JSONObject acc) throws Exception {
        JSONObject info = new JSONObject(sub(acc, "profile").toString());
        info.put("calendar", acc.has("calendar") ? acc.getJSONArray("calendar") : new JSONArray());
        info.put("report_data", values(sub(acc, "reports")));
        return info.put("calendar_notes_data", values(sub(acc, "notes")));
    }

    /**
     * page is "<name>.php"; a POST (the app's fetchPageUrl) answers the page's address
     * relative to the API base, as TermsFragment re-roots it; a GET serves the page.
     */
    private String terms(HttpExchange ex, String page) {
        boolean privacy = page.equals("DataPrivacyPage_android.php");
        if (!privacy && !page.equals("TermsOfUsePage_android.php")) return null;
        String query = ex.getRequestURI().getQuery();
        String lang = query != null && query.matches("(.*&)?lang=zh.*") ? "zh" : "en";
        int version = db.optInt("statement_version", 1);
        if (ex.getRequestMethod().equals("POST"))
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/TermsOfService/" + page + "?lang=" + lang
                    + "&update_mode=false&version=" + version;
        String title = privacy ? "Data privacy" : "Terms of use";
        return "<!DOCTYPE html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>Version " + version + ".</p></body></html>";
    }

    /** Form fields in order; a multipart file part gives its file name and "size". */
    private static Map<String, String> fields(String type, byte[] body) throws Exception {
        Map<String, String> f = new LinkedHashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            String text = new String(body, RAW);
            for (String part : text.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher m = Pattern.compile("name=\"([^\"]*)\"(;\\s*filename=\"([^\"]*)\")?")
                        .matcher(part.substring(0, Math.max(head, 0)));
                if (head < 0 || !m.find()) continue;
                String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
                if (m.group(3) != null) f.put("size", String.valueOf(value.length()));
                f.put(m.group(1), m.group(3) != null ? m.group(3) : new String(value.getBytes(RAW), UTF8));
            }
        } else {
            for (String pair : new String(body, UTF8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return f;
    }

    /** A sent checksum must be the timestamp (if any) plus the length of the first field's value. */
    private static boolean signed(Map<String, String> f) {
        if (!f.containsKey("checksum")) return true;
        long ts = f.containsKey("timestamp") ? Long.parseLong(f.get("timestamp")) : 0;
        return Long.parseLong(f.get("checksum")) == ts + f.values().iterator().next().length();
    }

    private void save() throws IOException {
        if (file != null) Files.write(file.toPath(), db.toString().getBytes(UTF8));
    }

    private String newToken() {
        return String.format(Locale.ROOT, "%032x", new BigInteger(128, random));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONArray array(String s) throws Exception {
        return empty(s) ? new JSONArray() : new JSONArray(s);
    }

    private static JSONObject sub(JSONObject o, String key) throws Exception {
        if (!o.has(key)) o.put(key, new JSONObject());
        return o.getJSONObject(key);
    }

    private static JSONArray list(JSONObject o, String key) throws Exception {
        if (!o.has(key)) o.put(key, new JSONArray());
        return o.getJSONArray(key);
    }

    /** The values of o, ordered by their numeric keys. */
    private static JSONArray values(JSONObject o) throws Exception {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
        keys.sort(Comparator.comparingLong(Long::parseLong));
        JSONArray a = new JSONArray();
        for (String k : keys) a.put(o.get(k));
        return a;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        LhServer s = new LhServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081, args.length > 1 ? args[1] : null);
        System.out.println("LH server at " + s.getBaseUrl());
    }
}
