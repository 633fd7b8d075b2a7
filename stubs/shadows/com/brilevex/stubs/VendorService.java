// Stands in for the vendor's web service (auth.do?cmd=queryappversion, queryromversion,
// querytime, querymessage, queryphoneparam, the static pages and the firmware/app files): a small
// HTTP server on loopback answering from its own data, in the flat JSON the app parses.
// start() points the app at it by setting the system property OkHttpUtils.SERVICE_URL_PROPERTY,
// which makes the app's OkHttp client send every request to this server (path and query kept).
package com.brilevex.stubs;

import com.brilevex.common.utils.OkHttpUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VendorService {

    /** The firmware the server offers for one product_id. */
    public static class Rom {
        public final String version;
        public final String fileName;
        public final byte[] data;
        public final String releaseDate = "2020-06-01";
        public final String description;

        public Rom(String version, String fileName, byte[] data) {
            this.version = version;
            this.fileName = fileName;
            this.data = data;
            this.description = "Firmware " + version;
        }
    }

    private HttpServer server;
    private String base;
    /** The app version offered by queryappversion (product 96). */
    public volatile String appVersion = "V1.0.0";
    private String previousUrl;
    /** The "show" header of the static pages: "0" no promo page, anything else shows it. */
    public volatile String showPromo = "0";
    public final Map<String, Rom> roms = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Push message page per client_id (querymessage). */
    public final Map<String, String> messages = new ConcurrentHashMap<>();
    /** Wide camera settings per phone model (queryphoneparam). */
    public final List<String[]> phoneParams = new ArrayList<>();
    /** Every request's cmd (or path), in order. */
    public final List<String> requests = new ArrayList<>();

    public VendorService() {
        setRom("8", "V1.0.5", "sp_firmware_V1.0.5.bin", firmware(4096, 8));
        setRom("28", "V1.2.0", "atom_V1.2.0.zip",
                zip("ATOM/AtomD_V1.2.0.bin", firmware(2048, 28), "ATOM/AtomB_V1.2.0.bin", firmware(2048, 29)));
        setRom("9", "V1.0.3", "kylin_V1.0.3.zip",
                zip("KY01_V1.0.3.bin", firmware(1920, 1), "KY02_V1.0.3.bin", firmware(1920, 2)));
        setRom("99", "V1.0.3", "kylinpro_V1.0.3.zip",
                zip("KY01_V1.0.3.bin", firmware(1920, 1), "KY02_V1.0.3.bin", firmware(1920, 2)));
        setRom("8998", "V1.0.2", "KY0A_V1.0.2.bin", firmware(1920, 10));
        setRom("8999", "V1.0.2", "KY0B_V1.0.2.bin", firmware(1920, 11));
        setRom("29", "V1.1.0", "atom2_V1.1.0.bin", firmware(4096, 30));
        files.put("brilevex.apk", firmware(1024, 96));
        messages.put("023", "/static/message.html");
        phoneParams.add(new String[]{"robolectric", "2", "1.0"});
    }

    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        previousUrl = System.getProperty(OkHttpUtils.SERVICE_URL_PROPERTY);
        System.setProperty(OkHttpUtils.SERVICE_URL_PROPERTY, base);
        return base;
    }

    public synchronized void stop() {
        if (previousUrl == null) {
            System.clearProperty(OkHttpUtils.SERVICE_URL_PROPERTY);
        } else {
            System.setProperty(OkHttpUtils.SERVICE_URL_PROPERTY, previousUrl);
        }
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void setRom(String productId, String version, String fileName, byte[] data) {
        roms.put(productId, new Rom(version, fileName, data));
        files.put(fileName, data);
    }

    /** Plain firmware bytes: a repeating pattern seeded by n. */
    public static byte[] firmware(int size, int n) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31 + n);
        }
        return b;
    }

    /** A zip of name/bytes pairs. */
    public static byte[] zip(Object... nameAndBytes) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            for (int i = 0; i < nameAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) nameAndBytes[i]));
                zip.write((byte[]) nameAndBytes[i + 1]);
                zip.closeEntry();
            }
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            q.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            String cmd = q.get("cmd");
            synchronized (requests) {
                requests.add(cmd != null ? cmd : path);
            }
            if (path.endsWith("/auth.do") && cmd != null) {
                JSONObject json = answer(cmd, q);
                if (json == null) {
                    send(ex, 404, "text/plain", "unknown cmd".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (files.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
                // A file is found by its name, whatever folder the URL names.
                byte[] data = files.get(path.substring(path.lastIndexOf('/') + 1));
                String range = ex.getRequestHeaders().getFirst("Range");
                if (range != null && range.startsWith("bytes=")) {
                    int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                    if (from >= data.length) {
                        send(ex, 416, "text/plain", new byte[0]);
                        return;
                    }
                    byte[] rest = new byte[data.length - from];
                    System.arraycopy(data, from, rest, 0, rest.length);
                    send(ex, 206, "application/octet-stream", rest);
                } else {
                    send(ex, 200, "application/octet-stream", data);
                }
            } else if (path.contains("/static/") || path.endsWith(".html")) {
                ex.getResponseHeaders().set("show", showPromo);
                String page = "<html><body><h1>" + path.substring(path.lastIndexOf('/') + 1) + "</h1></body></html>";
                send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(String cmd, Map<String, String> q) throws JSONException {
        JSONObject json = new JSONObject();
        switch (cmd) {
            case "queryappversion":
                json.put("app_name", "Brilevex");
                json.put("app_version", appVersion);
                json.put("release_description", "Brilevex " + appVersion);
                json.put("app_size", "1.0M");
                json.put("app_url", base + "/files/brilevex.apk");
                return json;
            case "queryromversion": {
                Rom rom = roms.get(String.valueOf(q.get("product_id")));
                if (rom == null) {
                    return json;
                }
                json.put("current_version", rom.version);
                json.put("release_date", rom.releaseDate);
                json.put("release_description", rom.description);
                json.put("rom_size", String.valueOf(rom.data.length / 1024));
                json.put("rom_url", base + "/files/" + rom.fileName);
                return json;
            }
            case "querytime":
                json.put("now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                return json;
            case "querymessage": {
                JSONArray result = new JSONArray();
                String page = messages.get(String.valueOf(q.get("client_id")));
                if (page != null) {
                    result.put(new JSONObject().put("content", base + page));
                }
                return json.put("result", result);
            }
            case "queryphoneparam": {
                JSONArray data = new JSONArray();
                for (String[] p : phoneParams) {
                    data.put(new JSONObject().put("phoneBuildModel", p[0]).put("wideCameraID", p[1])
                            .put("extraCameraScale", p[2]));
                }
                return json.put("data", data);
            }
            default:
                return null;
        }
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            try {
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD") || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
