// Stand-in for the ad server and the statistics collector: a small HTTP server on the loopback address.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached as the HTTP proxy, so requests carry the test hosts' absolute URLs; answered by path: .../ads/pool
 * pool JSON; .../ads by the dexid's "format" in the data file (xml, alert, json); .../collect and
 * .../collect/(ce|event)/log uploads; *.png a made image; anything else 200 "ok".
 */
public final class AdServer {
    /** A decoded upload: the path it came to and its text. */
    public static final class Upload {
        public final String path, text;

        Upload(String path, String text) {
            this.path = path;
            this.text = text;
        }
    }

    private final JSONObject data;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean refuse;

    private AdServer(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Reads the data file (property standin.data, else stubs/standin/ads.json); port 0 = any free port. */
    public static AdServer start(int port) throws IOException {
        String file = System.getProperty("standin.data", "stubs/standin/ads.json");
        try {
            return new AdServer(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)), port);
        } catch (org.json.JSONException e) {
            throw new IOException("bad data file " + file, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Uploads that decoded, in arrival order. */
    public List<Upload> uploads() {
        return new ArrayList<Upload>(uploads);
    }

    /** While on, the collector answers every upload as one that does not decode. */
    public void refuseUploads(boolean on) {
        refuse = on;
    }

    /** The path of every request, in arrival order. */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "text/plain; charset=utf-8", kind;
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        requests.add(path);
        int code = 200;
        byte[] out;
        try {
            if (path.endsWith("/ads/pool")) {
                kind = "pool";
                type = "application/json";
                out = bytes(pool(q));
            } else if (path.endsWith("/ads")) {
                JSONObject dex = dex(q.get("dexid"));
                kind = dex.optString("format", "json");
                type = "xml".equals(kind) ? "text/xml; charset=utf-8" : "application/json";
                out = bytes("xml".equals(kind) ? xml(dex, q) : "alert".equals(kind) ? alert(dex, q) : layout(dex, q));
            } else if (path.endsWith("/collect") || path.endsWith("/collect/ce/log") || path.endsWith("/collect/event/log")) {
                boolean collect = path.endsWith("/collect");
                String text = refuse ? null : decode(q.get("x"), "gzip".equals(q.get("cps")));
                if (text != null) {
                    uploads.add(new Upload(path, text));
                    kind = "upload: " + (text.length() > 100 ? text.substring(0, 100) + "..." : text);
                    out = bytes(collect ? "<status>1000</status>" : "ok");
                } else {
                    code = 400;
                    kind = refuse ? "upload refused (switch)" : "upload error: x does not decode";
                    out = bytes(collect ? "<status>4000</status>" : "x does not decode");
                }
            } else if (path.endsWith(".png")) {
                kind = "png";
                type = "image/png";
                out = png(path.substring(path.lastIndexOf('/') + 1));
            } else {
                kind = "ok";
                out = bytes("ok");
            }
        } catch (Exception e) {
            code = 500;
            kind = "error " + e;
            out = bytes(kind);
        }
        StringBuilder sum = new StringBuilder();
        for (String k : new String[] {"dexid", "dex", "key", "page", "alert_type", "cps"}) {
            sum.append(q.containsKey(k) ? k + "=" + q.get(k) + " " : "");
        }
        sum.append(q.containsKey("x") ? "x=" + q.get("x").length() + " chars " : "").append(q.size()).append(" params");
        System.out.println("[standin] " + ex.getRequestMethod() + " " + path + " [" + sum + "] -> " + code + " " + kind);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject dex(String id) throws Exception {
        JSONObject dex = data.getJSONObject("dexids").optJSONObject(id == null ? "" : id.trim());
        return dex != null ? dex : new JSONObject();
    }

    /** The key named by key, else the one named by alert_type; with neither, every key of the dexid. */
    private static List<JSONObject> groups(JSONObject dex, String key, String alertType) throws Exception {
        List<JSONObject> picked = new ArrayList<JSONObject>();
        JSONArray keys = dex.optJSONArray("keys");
        String name = key == null || key.isEmpty() ? alertType : key;
        for (int i = 0; keys != null && i < keys.length(); i++) {
            if (name == null || name.isEmpty() || keys.getJSONObject(i).getString("key").equals(name)) {
                picked.add(keys.getJSONObject(i));
            }
        }
        return picked;
    }

    private static int page(Map<String, String> q) {
        try {
            return Math.max(1, Integer.parseInt(q.get("page")));
        } catch (RuntimeException e) {
            return 1;
        }
    }

    private static int total(JSONObject g) throws Exception {
        return Math.max(1, (g.getJSONArray("ads").length() + g.getInt("page_size") - 1) / g.getInt("page_size"));
    }

    /** One page of a key's ads, filled in with key (unless the layout gives it), keyName, platfrom, icon, banner. */
    private List<JSONObject> ads(JSONObject g, int page, boolean withKey) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray ads = g.getJSONArray("ads");
        int size = g.getInt("page_size");
        String img = data.getString("imageBase");
        for (int i = (page - 1) * size; i < Math.min(ads.length(), page * size); i++) {
            JSONObject ad = new JSONObject(ads.getJSONObject(i).toString());
            if (withKey) {
                ad.put("key", g.getString("key"));
            }
            ad.put("keyName", ad.optString("keyName", g.getString("keyName")));
            ad.put("platfrom", ad.optString("platfrom", "android"));
            ad.put("icon", ad.optString("icon", img + "icon-" + ad.getLong("id") + ".png"));
            ad.put("banner", ad.optString("banner", img + "banner-" + ad.getLong("id") + ".png"));
            list.add(ad);
        }
        return list;
    }

    private JSONArray layouts(List<JSONObject> groups, int page, boolean withKey) throws Exception {
        JSONArray layout = new JSONArray();
        for (JSONObject g : groups) {
            layout.put(new JSONObject().put("key", g.getString("key")).put("total_page", total(g))
                    .put("page_size", g.getInt("page_size")).put("ads", new JSONArray(ads(g, page, withKey))));
        }
        return layout;
    }

    /** {"status":1000,"data":{"dex_id":..,"layout":[..]}}: the key's page, or every key's page; the dexid's "status" replaces 1000. */
    private String layout(JSONObject dex, Map<String, String> q) throws Exception {
        JSONObject d = new JSONObject().put("dex_id", q.getOrDefault("dexid", ""))
                .put("layout", layouts(groups(dex, q.get("key"), null), page(q), true));
        return new JSONObject().put("status", dex.optInt("status", 1000)).put("data", d).toString();
    }

    /** {"status":1000,"data":[{"dex_id":..,"layout":[..]}]} for each dexid in "dex"; ads take the layout's key. */
    private String pool(Map<String, String> q) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : q.getOrDefault("dex", "").split(",")) {
            list.put(new JSONObject().put("dex_id", id.trim())
                    .put("layout", layouts(groups(dex(id), q.get("key"), q.get("alert_type")), page(q), false)));
        }
        return new JSONObject().put("status", 1000).put("data", list).toString();
    }

    /** {"data":[ad]} for AdParser. */
    private String alert(JSONObject dex, Map<String, String> q) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject g : groups(dex, q.get("key"), q.get("alert_type"))) {
            for (JSONObject ad : ads(g, page(q), true)) {
                list.put(ad);
            }
        }
        return new JSONObject().put("data", list).toString();
    }

    /**
     * No key: every tab's page (keys but next and single_ad) with tabN totals. A key: page, total, that key's
     * page and, on page 1, the ads of its "also" key. single_ad: title and actionUrl only (all the handler reads).
     */
    private String xml(JSONObject dex, Map<String, String> q) throws Exception {
        String key = q.get("key");
        int page = page(q);
        boolean noKey = key == null || key.isEmpty();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><data>");
        List<JSONObject> tabs = new ArrayList<JSONObject>(), ads = new ArrayList<JSONObject>();
        for (JSONObject g : groups(dex, null, null)) {
            if (!g.getString("key").matches("next|single_ad")) {
                tabs.add(g);
            }
        }
        List<JSONObject> reply = noKey ? tabs : groups(dex, key, null);
        if ("single_ad".equals(key)) {
            for (JSONObject ad : reply.isEmpty() ? ads : ads(reply.get(0), 1, true)) {
                sb.append("<single_ad id=\"").append(ad.getLong("id")).append("\"><title>").append(esc(ad.getString("title")))
                        .append("</title><actionUrl>").append(esc(ad.getString("actionUrl"))).append("</actionUrl></single_ad>");
            }
            return sb.append("</data>").toString();
        }
        if (!noKey) {
            sb.append("<page>").append(page).append("</page><total>").append(reply.isEmpty() ? 0 : total(reply.get(0))).append("</total>");
        }
        for (JSONObject g : reply) {
            int n = tabs.indexOf(g) + 1;
            sb.append(n > 0 ? "<tab" + n + ">" + total(g) + "</tab" + n + ">" : "");
            ads.addAll(ads(g, page, true));
            if (page == 1 && g.has("also")) {
                for (JSONObject also : groups(dex, g.getString("also"), null)) {
                    ads.addAll(ads(also, 1, true));
                }
            }
        }
        for (JSONObject ad : ads) {
            sb.append("<ads id=\"").append(ad.getLong("id")).append("\" platform=\"").append(esc(ad.getString("platfrom"))).append("\">");
            for (String f : new String[] {"key", "keyName", "title", "icon", "banner", "pkg", "actionUrl", "desc", "details", "size", "vercode"}) {
                sb.append(ad.optString(f).isEmpty() ? "" : "<" + f + ">" + esc(ad.getString(f)) + "</" + f + ">");
            }
            sb.append("</ads>");
        }
        return sb.append("</data>").toString();
    }

    /** x = lowercase hex of DES/ECB/PKCS5Padding(key "tr0exitp") of the text, with gzip Base64(gzip(that hex)); null when it does not decode. */
    private static String decode(String x, boolean gzip) {
        try {
            String hex = x;
            if (gzip) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(x)))) {
                    hex = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
                }
            }
            if (!hex.matches("([0-9a-f]{2})+")) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("tr0exitp".getBytes(StandardCharsets.US_ASCII), "DES"));
            return new String(cipher.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** A small PNG coloured after its file name; names starting with "banner" are wide. */
    private static byte[] png(String name) throws IOException {
        int w = name.startsWith("banner") ? 320 : 72, h = name.startsWith("banner") ? 100 : 72;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
