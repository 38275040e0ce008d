// Stand-in for the app's backend server (HTTP + JSON), used by the tests and for local runs.
// JDK only, all state in memory. Run: java stubs/server/standin/StandInServer.java [port]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    // Settings.
    private String aboutText = "开发者：本地测试服务\n客服电话：00000000000";
    private String version = "2&100&50&5000&nohttp://127.0.0.1/help&weixin";
    private int yearFen = 29000, monthFen = 2900;
    private final String partnerId = "1900000001";
    private final String signKey = "standinkey0123456789abcdefghijkl";

    // State.
    private final Map<String, String> users = new HashMap<>();      // full user name -> password
    private final Map<String, Long> vipUntil = new HashMap<>();     // full user name -> expiry ms
    private final List<String> orders = new ArrayList<>();          // jiqima of each (unpaid) order
    // Data sets by name: "ybg_b_<uname0>" holds a table list, "ybg_d_<uname0>_<tname>" a table's rows.
    private final Map<String, DataSet> data = new HashMap<>();
    private long nextOrder = 1;

    private static final class DataSet {
        final LinkedHashMap<String, List<String>> tables = new LinkedHashMap<>(); // tname -> cnames
        final List<Map<String, String>> rows = new ArrayList<>();
    }

    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::serve);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.base());
    }

    public int port() { return server.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void setVip(String username, long expiryMillis) { vipUntil.put(username, expiryMillis); }

    public synchronized void setVersion(String version) { this.version = version; }

    public synchronized void setPrices(int yearFen, int monthFen) {
        this.yearFen = yearFen;
        this.monthFen = monthFen;
    }

    public synchronized List<String> orders() { return new ArrayList<>(orders); }

    public synchronized boolean hasUser(String name) { return users.containsKey(name); }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String action = path.substring(path.lastIndexOf('/') + 1);
            String[] reply;
            try {
                reply = handle(action, parseQuery(ex.getRequestURI().getRawQuery()),
                        ex.getRemoteAddress().getAddress().getHostAddress());
            } catch (IllegalArgumentException e) { // malformed percent-encoding
                reply = new String[] {"text/plain; charset=utf-8", "bad request", "400"};
            }
            if (reply == null) reply = new String[] {"text/plain; charset=utf-8", "not found", "404"};
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply[0]);
            ex.sendResponseHeaders(reply.length > 2 ? Integer.parseInt(reply[2]) : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> p = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return p;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static String[] json(String body) { return new String[] {"application/json; charset=utf-8", body}; }

    private static String[] msg(String m) { return json(obj("message", m)); }

    private synchronized String[] handle(String action, Map<String, String> p, String ip) {
        switch (action) {
            case "login.action": {
                String pw = users.get(p.get("userName"));
                return msg(pw != null && pw.equals(p.get("password")) ? "1" : "-1");
            }
            case "link.action": {
                String name = p.get("userName"), pw = p.get("password");
                if (empty(name) || empty(pw)) return msg("-1");
                if (users.containsKey(name)) return msg("2");
                users.put(name, pw);
                return msg("1");
            }
            case "getversion.action": {
                String tips = "VIP月卡" + monthFen / 100 + "元，年卡" + yearFen / 100 + "元，\n可在应用内购买。";
                return json(obj("url", aboutText, "tips", tips, "version", version));
            }
            case "gettables.action": {
                DataSet ds = data.get(listName(p.get("uname0")));
                if (ds == null || ds.tables.isEmpty()) return json(obj("ishave", "false")); // no tables
                StringBuilder sb = new StringBuilder("{\"ishave\":\"true\",\"tables\":[");
                String sep = "";
                for (Map.Entry<String, List<String>> t : ds.tables.entrySet()) {
                    sb.append(sep).append("{\"tname\":").append(q(t.getKey()))
                            .append(",\"cnames\":").append(arr(t.getValue())).append('}');
                    sep = ",";
                }
                return json(sb.append("]}").toString());
            }
            case "addtable.action": {
                String u = p.get("uname0"), t = p.getOrDefault("tname", "").trim();
                if (empty(u) || t.isEmpty()) return msg("-1");
                DataSet ds = data.computeIfAbsent(listName(u), k -> new DataSet());
                if (ds.tables.containsKey(t)) return msg("-1");
                List<String> cnames = new ArrayList<>();
                for (String c : p.getOrDefault("cnames", "").split("[,;，；]")) {
                    if (!c.trim().isEmpty()) cnames.add(c.trim());
                }
                ds.tables.put(t, cnames);
                data.put(rowsName(u, t), new DataSet());
                return msg("1");
            }
            case "deltablename.action": {
                String u = p.get("uname0"), t = p.get("tablename");
                DataSet ds = data.get(listName(u));
                if (ds == null || ds.tables.remove(t) == null) return msg("-1");
                data.remove(rowsName(u, t));
                return msg("1");
            }
            case "getisvip.action": {
                Long until = vipUntil.get(p.get("username"));
                String v = until == null ? "0" : (until > System.currentTimeMillis() ? "v" : "-v") + until;
                return json(obj("isvip", v));
            }
            case "getdataoftable.action": {
                DataSet ds = data.get(rowsName(p.get("uname0"), p.get("tname")));
                if (ds == null || ds.rows.isEmpty()) return json(obj("ishave", "false"));
                StringBuilder sb = new StringBuilder("{\"ishave\":\"true\",\"data\":[");
                String sep = "";
                for (Map<String, String> row : ds.rows) {
                    sb.append(sep).append(obj(row));
                    sep = ",";
                }
                return json(sb.append("]}").toString());
            }
            case "deldata.action": {
                DataSet ds = data.get(rowsName(p.get("uname0"), p.get("tname")));
                if (ds != null) ds.rows.clear();
                return msg("1");
            }
            case "getcnames.action": {
                DataSet ds = data.get(listName(p.get("uname0")));
                List<String> cnames = ds == null ? null : ds.tables.get(p.get("tname"));
                return json(cnames == null ? "{}" : "{\"result\":{\"cnames\":" + arr(cnames) + "}}");
            }
            case "tijiaobiaoge.action": {
                String u = p.get("uname0"), t = p.get("tname");
                DataSet ds = data.get(listName(u));
                String[] text = {"text/plain; charset=utf-8", "提交失败：没有此表"};
                if (ds == null || !ds.tables.containsKey(t)) return text;
                Map<String, String> row = new LinkedHashMap<>(p);
                row.remove("uname0");
                row.remove("tname");
                row.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                row.put("ip", ip);
                data.computeIfAbsent(rowsName(u, t), k -> new DataSet()).rows.add(row);
                text[1] = "提交成功";
                return text;
            }
            case "changepsw.action": {
                String name = p.get("username"), pw = p.get("psw");
                if (!users.containsKey(name) || empty(pw)) return json(obj("status", "fail"));
                users.put(name, pw);
                return json(obj("status", "ok"));
            }
            case "getjiage.action": {
                String qz = p.getOrDefault("qianzhui", "");
                return json("{\"size\":2,\"jajiamus\":[" + obj("key", "N" + qz, "jiage", "" + yearFen) + ","
                        + obj("key", "Y" + qz, "jiage", "" + monthFen) + "]}");
            }
            case "getprepayid2.action": {
                String jiqima = p.getOrDefault("jiqima", ""), appid = p.getOrDefault("appid", "");
                if (jiqima.isEmpty() || "NY".indexOf(jiqima.charAt(0)) < 0 || !users.containsKey(jiqima.substring(1))) {
                    return json(obj("result", "FAIL"));
                }
                orders.add(jiqima);
                // The prepay id here is built locally from the current time and a counter, and
                // WeChat is never contacted. In WeChat Pay, prepay ids are issued by WeChat's own
                // unified-order service, so the WeChat client SDK would not accept an id made this
                // way. No payment result ever comes back either: the order only stays in orders,
                // and vipUntil changes only through setVip.
                String prepayid = "wx" + System.currentTimeMillis() + String.format("%06d", nextOrder++);
                byte[] nb = new byte[16];
                random.nextBytes(nb);
                String nonce = hex(nb);
                String ts = "" + System.currentTimeMillis() / 1000;
                String signed = "appid=" + appid + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partnerId
                        + "&prepayid=" + prepayid + "&timestamp=" + ts + "&key=" + signKey;
                String price = "" + (jiqima.charAt(0) == 'N' ? yearFen : monthFen);
                return json(obj("result", "SUCCESS", "prepayid", prepayid, "jiage", price, "nonce_str", nonce,
                        "partnerid", partnerId, "timestamp", ts, "sign2", md5(signed)));
            }
            case "deleteuser2.action": {
                String name = p.get("username2");
                if (name == null || users.remove(name) == null) return msg("-1");
                vipUntil.remove(name);
                return msg("1");
            }
            case "changedataname.action": {
                String from = p.get("datanameold"), to = p.get("datanamenew");
                if (empty(to) || !data.containsKey(from)) return msg("-1");
                data.put(to, data.remove(from));
                return msg("1");
            }
            default:
                return null;
        }
    }

    private static String listName(String uname0) { return "ybg_b_" + uname0; }

    private static String rowsName(String uname0, String tname) { return "ybg_d_" + uname0 + "_" + tname; }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    // ---- JSON / hashing helpers ----

    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static String obj(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return obj(m);
    }

    static String obj(Map<String, String> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(q(e.getKey())).append(':').append(q(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static String arr(List<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (String s : items) {
            if (sb.length() > 1) sb.append(',');
            sb.append(q(s));
        }
        return sb.append(']').toString();
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
