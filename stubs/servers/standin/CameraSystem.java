// Stand-in for the camera's system pages (RTSP connections and blocking, system log, system settings with backup and restore,
// firmware upgrade, SD record schedule, motion events) and for the vendor's firmware version file; written from what the pages send and read.
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.Camera.json;
import static standin.Camera.put;

import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URL;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import javax.imageio.ImageIO;
import org.json.JSONObject;

public class CameraSystem {
    /** The vendor's latest firmware per model, served as /online_upgrade.ipcam/&lt;model&gt;.version (absent: 404); reset to the camera's own. */
    public static final Map<String, String> releases = new ConcurrentHashMap<>();
    static final String SYS = "camera/system_setup", REC = "record_event/record", EV = "record_event/event", RTSP = "camera/rtsp_setup", FW = "camera/firmware";
    // minutes east of GMT for each NtpTimeZone value
    static final int[] TZ = {0, 60, 120, 180, 210, 240, 270, 300, 330, 345, 360, 390, 420, 480, 540, 570, 600, 660, 720, 780,
        -60, -120, -180, -210, -240, -300, -360, -420, -480, -540, -600, -660, -720};
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static String pending;

    public static void install(Camera c) {
        Lookup.route("/online_upgrade.ipcam/", ex -> {
            String p = ex.getRequestURI().getPath(), v = releases.get(p.substring(p.lastIndexOf('/') + 1).replaceFirst("\\.version$", ""));
            Camera.send(ex, v == null ? 404 : 200, v == null ? "not found" : v);
        });
        c.onReset(() -> {
            files.clear(); releases.clear(); pending = null;
            String fw = c.at("base/main", "CAMINFO").optString("Firmware");
            releases.put(c.at("base/main", "CAMINFO").optString("Model"), fw.split(" ")[0]);
            JSONObject n = c.at("network/general", "NETINFO"), d = json("{ConnectMode:0,UseDHCP:1,SubMask:'255.255.255.0',GateWay:'127.0.0.1',"
                + "PrimaryIP:'127.0.0.1',StandbyIP:'',RTSPOp:1}");
            for (String k : keys(d)) if (!n.has(k)) put(n, k, d.opt(k));
            String row = String.join(",", Collections.nCopies(24, "11")), blk = String.join(",", Collections.nCopies(9, "1".repeat(16)));
            for (Map.Entry<String, String> e : Map.of(RTSP, "{IPBLOCK:{},NETSTAT:{}}",
                    "camera/log", "{sysloginfo:{run:1,maxCount:100},history:{}}",
                    SYS, "{LANGUAGE:{Mode:'kr'},TIME:{NtpServer:'time.kriss.re.kr',NtpTimeZone:14},USER:{SessionTimeout:10},SESSION:{},"
                        + "CSRF:{run:'0'},ONVIFINTERNET:{access:0},AUTOREBOOT:{run:'stop',days:'0000000',hour:0,min:0}}",
                    FW, "{Firmware:{Status:0}}",
                    REC, "{RECORD:{RUN:1,TYPE:0,DURATION:10,SCHEDULE:{}},SENS:{SENS:50},SDCARD:{Mount:'yes',Total:'29.7GB',Used:'1.2GB'}}",
                    EV, "{SENS:{SENS:50,RUN:0,EBLOCK:'" + blk + "'},VIDEOMODE:{mode:'normal'}}").entrySet()) {
                JSONObject o = c.state.optJSONObject(e.getKey()), v = json(e.getValue());
                if (o == null) put(c.state, e.getKey(), o = new JSONObject());
                for (String k : keys(v)) {
                    if (!o.has(k)) put(o, k, v.opt(k));
                    else if (o.opt(k) instanceof JSONObject && v.opt(k) instanceof JSONObject) // another extension's part of it
                        for (String k2 : keys(v.optJSONObject(k))) if (!o.optJSONObject(k).has(k2)) put(o.optJSONObject(k), k2, v.optJSONObject(k).opt(k2));
                }
            }
            for (int i = 0; i < 7; i++) if (!c.at(REC, "RECORD").optJSONObject("SCHEDULE").has("" + i)) put(c.at(REC, "RECORD").optJSONObject("SCHEDULE"), "" + i, row);
            log(c, "System started");
        });
        c.onGet(SYS, f -> {
            JSONObject t = c.at(SYS, "TIME");
            // The clock is the host's clock shifted by the chosen zone offset; the stored
            // NtpServer is never contacted, whereas a real NTP client takes its time from that
            // server.
            ZonedDateTime z = ZonedDateTime.now(ZoneOffset.ofTotalSeconds(60 * TZ[Math.max(0, Math.min(32, t.optInt("NtpTimeZone")))]));
            for (Object[] p : new Object[][] {{"Year", z.getYear() - 2000}, {"Month", z.getMonthValue()}, {"Day", z.getDayOfMonth()},
                    {"Wday", z.getDayOfWeek().getValue() % 7}, {"Hour", z.getHour()}, {"Min", z.getMinute()}, {"Sec", z.getSecond()}}) put(t, (String) p[0], p[1]);
            put(c.at(SYS, "USER"), "Userid", c.user);
            put(c.at(SYS, "USER"), "Userpw", c.password);
            put(c.at(SYS, "SESSION"), "default_userinfo", "admin".equals(c.user) && "admin".equals(c.password) ? 1 : 0);
            put(c.at(SYS, "NETINFO"), "HostName", c.at("network/general", "NETINFO").optString("HostName"));
            return c.state.optJSONObject(SYS).toString();
        });
        c.onGet(RTSP + "/config", f -> { // with the network's NETINFO and DDNS, as cameras with a block list answer
            JSONObject r = json(c.state.optJSONObject(RTSP).toString());
            put(r, "NETINFO", c.at("network/general", "NETINFO"));
            put(r, "DDNS", c.at("network/ddns", "DDNS"));
            return r.toString();
        });
        c.onGet(RTSP + "/status", f -> {
            JSONObject s = c.at(RTSP, "NETSTAT");
            for (String k : keys(s)) put(s.optJSONObject(k), "elapsed_time", Instant.now().getEpochSecond() - s.optJSONObject(k).optLong("access_time"));
            return c.state.optJSONObject(RTSP).toString();
        });
        c.onGet(FW + "/newfirmware", f -> { String v = latest(c); return v == null ? null : "{\"NEWFIRMWARE\":{\"ver\":\"" + v + "\"}}"; });
        c.onGet(EV + "/config", f -> {
            JSONObject v = c.at("camera/camera_setup", "VIDEOMODE");
            if (v.has("mode")) put(c.state.optJSONObject(EV), "VIDEOMODE", v);
            return c.state.optJSONObject(EV).toString();
        });

        set(c, "ApplyCamName", f -> { put(c.at("network/general", "NETINFO"), "HostName", f.get("Name")); return "ok"; });
        set(c, "ApplyAdmin", f -> {
            if (!c.user.equals(f.get("CurUserid")) || !c.password.equals(f.get("CurUserpw"))) return "fail";
            c.user = f.get("UserID"); c.password = f.get("UserPW"); c.expireSessions();
            return "ok";
        });
        set(c, "ApplySession", f -> { put(c.at(SYS, "USER"), "SessionTimeout", Integer.valueOf(f.get("SessionExpTime"))); return "ok"; });
        set(c, "ApplyLanguage", f -> { put(c.at(SYS, "LANGUAGE"), "Mode", f.get("Language")); return "ok"; });
        set(c, "ApplyCSRF", f -> { put(c.at(SYS, "CSRF"), "run", "on".equals(f.get("run")) ? "1" : "0"); return "ok"; });
        set(c, "ApplyOnvifInternet", f -> { put(c.at(SYS, "ONVIFINTERNET"), "access", "accept".equals(f.get("access")) ? 1 : 0); return "ok"; });
        set(c, "ApplyRebootSchedule", f -> {
            JSONObject a = c.at(SYS, "AUTOREBOOT");
            put(a, "run", f.get("run")); put(a, "days", f.get("days"));
            put(a, "hour", Integer.valueOf(f.get("hour"))); put(a, "min", Integer.valueOf(f.get("min")));
            return "ok";
        });
        set(c, "ApplyTime", f -> {
            put(c.at(SYS, "TIME"), "NtpServer", f.get("NtpServer"));
            put(c.at(SYS, "TIME"), "NtpTimeZone", Integer.valueOf(f.get("NtpTimeZone")));
            return "ok";
        });
        set(c, "ApplyReboot", f -> { c.expireSessions(); return "ok"; });
        set(c, "ApplyInit", f -> { c.reset(); return "ok"; });
        set(c, "ApplyBackup", f -> {
            JSONObject b = json(c.state.toString());
            b.remove("base/main");
            String name = "backup_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".cfg";
            files.put("/backup/" + name, b.toString().getBytes(UTF_8));
            return name + ":ok";
        });
        set(c, "ApplyRestore", f -> {
            JSONObject b;
            try { b = new JSONObject(new String(f.getOrDefault("RestoreFile", "").getBytes(ISO_8859_1), UTF_8)); } catch (Exception e) { return "fail"; }
            for (String k : keys(b)) if (!k.equals("base/main")) put(c.state, k, b.opt(k));
            c.expireSessions();
            return "ok";
        });
        c.onPath("/backup/", ex -> file(c, ex, true));

        set(c, "ApplySchedule", f -> {
            JSONObject r = c.at(REC, "RECORD");
            for (String[] k : new String[][] {{"Run", "RUN"}, {"EncodingType", "TYPE"}, {"Duration", "DURATION"}})
                if (f.containsKey(k[0])) put(r, k[1], Integer.valueOf(f.get(k[0])));
            if (f.containsKey("Sens")) sens(c, f.get("Sens"));
            for (int i = 0; i < 7; i++) if (f.containsKey("" + i)) put(r.optJSONObject("SCHEDULE"), "" + i, f.get("" + i));
            return "ok";
        });
        set(c, "ApplyFormat", f -> {
            JSONObject s = c.at(REC, "SDCARD");
            if (!"yes".equals(s.optString("Mount"))) return "fail";
            // Formatting here only resets the reported Used space to 0.0GB, leaving Total
            // unchanged and deleting nothing, whereas formatting a real SD card erases what is on
            // it.
            put(s, "Used", "0.0GB");
            return "ok";
        });
        set(c, "ApplyMdSens", f -> { sens(c, f.get("Sens")); return "ok"; });
        set(c, "ApplyMdBlock", f -> {
            put(c.at(EV, "SENS"), "RUN", "start".equals(f.get("Run")) ? 1 : 0);
            if (f.containsKey("Block")) put(c.at(EV, "SENS"), "EBLOCK", f.get("Block"));
            return "ok";
        });
        set(c, "ApplyEventSnapshot", f -> {
            BufferedImage im = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
            long t = System.currentTimeMillis() / 1000;
            // The snapshot is a generated colour gradient that shifts with the current second, not
            // a frame taken from any video, unlike a real camera snapshot.
            for (int x = 0; x < 640; x++) for (int y = 0; y < 360; y++) im.setRGB(x, y, (int) ((x + t) % 256 << 16 | y * 255 / 360 << 8 | t % 256));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try { ImageIO.write(im, "jpg", o); } catch (IOException e) { return "fail"; }
            files.put("screenview.jpg", o.toByteArray());
            return "ok";
        });
        c.onPath("/record_event/event/images/screenview.jpg", ex -> file(c, ex, false));
        c.onPath("/event/screenview.jpg", ex -> file(c, ex, false));

        Function<Map<String, String>, String> ddns = c.sets.get("ApplyRemove");
        set(c, "ApplyRemove", f -> {
            if ("log".equals(f.get("smenu"))) { put(c.state.optJSONObject("camera/log"), "history", new JSONObject()); return "ok"; }
            if (!RTSP.equals("camera/" + f.get("smenu"))) return ddns == null ? null : ddns.apply(f);
            Set<String> ips = new HashSet<>();
            for (int i = 1; i <= Integer.parseInt(f.getOrDefault("count", "0")); i++) ips.add(f.get("ip_" + i));
            JSONObject b = c.at(RTSP, "IPBLOCK"), n = new JSONObject();
            for (int i = 0; b.has("" + i); i++) {
                JSONObject e = b.optJSONObject("" + i);
                if (ips.contains(e.optString("blockip"))) {
                    if ("0".equals(f.get("value"))) continue;
                    put(e, "flag", Integer.valueOf(f.get("value"))); put(e, "status", 1);
                }
                put(n, "" + n.length(), e);
            }
            put(c.state.optJSONObject(RTSP), "IPBLOCK", n);
            return "ok";
        });
        set(c, "Apply", f -> { put(c.at("camera/log", "sysloginfo"), "run", Integer.valueOf(f.get("run"))); return "ok"; });

        for (String s : new String[] {"ApplyCreate", "ApplyMemClear", "ApplyRun", "ApplyClear"}) set(c, s, f -> firmware(c, f));
        c.onPath("/cgi/firmware.cgi", ex -> {
            Map<String, String> f = Camera.fields(ex, new String(ex.getRequestBody().readAllBytes(), ISO_8859_1));
            f.putAll(Camera.form(ex.getRequestURI().getRawQuery()));
            String r;
            synchronized (c) { r = !c.authorized(ex) ? "//session_timeout" : "set".equals(f.get("ssmenu")) ? firmware(c, f) : c.state.optJSONObject(FW).toString(); }
            Camera.send(ex, 200, r);
        });
    }

    /** A set handler that writes a row to the system log when it succeeds. */
    static void set(Camera c, String name, Function<Map<String, String>, String> h) {
        c.onSet(name, f -> { String r = h.apply(f); if (r != null && r.contains("ok") && !"log".equals(f.get("smenu"))) log(c, name + " applied"); return r; });
    }

    static void log(Camera c, String msg) {
        JSONObject l = c.at("camera/log", "sysloginfo"), h = c.at("camera/log", "history");
        if (l.optInt("run") != 1) return;
        for (int i = l.optInt("maxCount") - 1; i >= 1; i--) if (h.has("row" + i)) put(h, "row" + (i + 1), h.opt("row" + i));
        put(h, "row1", new JSONObject(Map.of("timestamp", "" + Instant.now().getEpochSecond(), "message", msg)));
    }

    static void sens(Camera c, String v) {
        put(c.at(REC, "SENS"), "SENS", Integer.valueOf(v));
        put(c.at(EV, "SENS"), "SENS", Integer.valueOf(v));
    }

    /** The version in the vendor's version file for this camera's model, as the camera fetches it; null when it can't. */
    static String latest(Camera c) {
        try (InputStream in = new URL("http://download.camvendor.example/online_upgrade.ipcam/" + c.at("base/main", "CAMINFO").optString("Model") + ".version").openStream()) {
            return new String(in.readAllBytes(), UTF_8).trim();
        } catch (IOException e) { return null; }
    }

    /** Staged upgrade (ApplyCreate: image written, 3; ApplyMemClear: 6; ApplyRun: checked and installed, 10) or, through firmware.cgi, ApplyCreate starting it at once (7). */
    static String firmware(Camera c, Map<String, String> f) {
        JSONObject s = c.at(FW, "Firmware");
        switch (f.get("service_name")) {
            case "ApplyCreate":
                String v = String.valueOf(f.get("version")).replace('_', '.');
                if (!v.equals(latest(c))) return "fail";
                pending = v;
                if (!"set".equals(f.get("ssmenu"))) { put(s, "Status", 3); return "ok"; }
                put(s, "Status", 7);
                break;
            case "ApplyMemClear": if (pending == null) return "fail"; put(s, "Status", 6); return "ok";
            case "ApplyClear": pending = null; put(s, "Status", 0); return "ok";
            default: if (pending == null) return "fail"; put(s, "Status", 10);
        }
        // Installing only rewrites the Firmware string in CAMINFO to the pending version plus
        // today's date and then expires sessions; no image is written, verified or booted, unlike
        // a real firmware upgrade.
        put(c.at("base/main", "CAMINFO"), "Firmware", pending + " (" + LocalDate.now() + ")");
        pending = null;
        c.expireSessions();
        return "ok";
    }

    /** A file the camera made (backup, snapshot); the backup needs the session or Basic auth and is sent chunked. */
    static void file(Camera c, HttpExchange ex, boolean backup) throws IOException {
        String p = ex.getRequestURI().getPath();
        byte[] b = files.get(backup ? p : "screenview.jpg");
        if (b == null) { Camera.send(ex, 404, "not found"); return; }
        if ((backup || p.startsWith("/event/")) && !c.authorized(ex)) { Camera.send(ex, backup ? 200 : 401, backup ? "//session_timeout" : "unauthorized"); return; }
        ex.sendResponseHeaders(200, backup ? 0 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static List<String> keys(JSONObject o) { List<String> l = new ArrayList<>(); o.keys().forEachRemaining(l::add); return l; }
}
