// Stand-in camera's NAS recording calls (iux_set system_setup NAS_Apply…, iux_get system_setup act=config/status), written from
// iptimeCamConnection and NASRecordSettings: the camera logs in to the NAS over HTTP as a camera would and relays to it; its NAS
// registration is camera state ("camera/system_setup" NAS).
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.*;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import org.json.JSONObject;

public class CameraNas {
    static final Map<String, String> sessions = new ConcurrentHashMap<>(), users = new ConcurrentHashMap<>(); // by NAS URL

    public static void install(Camera c) {
        c.onReset(() -> {
            sessions.clear(); users.clear();
            for (String k : "nasAddress regAddress regName nasUsername".split(" ")) Camera.put(c.at("camera/system_setup", "NAS"), k, "");
        });
        Function<Map<String, String>, String> old = c.gets.getOrDefault("camera/system_setup/config", c.gets.get("camera/system_setup"));
        c.onGet("camera/system_setup/config", f -> {
            JSONObject r = Camera.json(old != null ? old.apply(f) : c.state.optJSONObject("camera/system_setup").toString());
            if (!r.has("NETINFO")) Camera.put(r, "NETINFO", c.at("network/general", "NETINFO"));
            Camera.put(r, "NAS", c.at("camera/system_setup", "NAS"));
            return r.toString();
        });
        Function<Map<String, String>, String> status = c.gets.getOrDefault("camera/system_setup/status", c.gets.get("camera/system_setup"));
        c.onGet("camera/system_setup/status", f -> {
            JSONObject r = Camera.json(status != null ? status.apply(f) : "{}"), n = Camera.json(c.at("camera/system_setup", "NAS").toString());
            Camera.put(n, "stream_status", n.optString("regName").isEmpty() ? "0" : "1");
            Camera.put(r, "NAS", n);
            return r.toString();
        });
        c.onSet("NAS_ApplyLoginInfo", f -> {
            String b = base(f.get("address")), t = b == null ? null : http(b + "/login.cgi?act=auth&username=" + enc(f.get("username")), null, null);
            if (t == null) return "1:fail";
            return (alive(b) ? "112" : t.equals("3") || t.equals("4") ? "111" : "110") + ":ok";
        });
        c.onSet("NAS_ApplyLogin", f -> {
            String b = base(f.get("address")), v = b == null ? null : http(b + "/login.cgi?act=version", null, null);
            if (v == null) return "1:fail";
            if (Integer.parseInt(v.replace(".", "")) < 1284) return "2:fail";
            String t = http(b + "/login.cgi?act=auth&username=" + enc(f.get("username")), null, null);
            boolean cap = "on".equals(f.get("captcha_on"));
            if (!cap && ("3".equals(t) || "4".equals(t))) return "30:fail";
            String r = http(b + "/login_handler.cgi", null, "act=session_id&captcha_on=" + (cap ? "on" : "off") + "&captcha_file=" + enc(f.get("captcha_file"))
                + "&captcha=" + enc(f.get("captcha")) + "&username=" + enc(f.get("username")) + "&password=" + enc(f.get("password")));
            if (r == null) return "1:fail";
            if (r.startsWith("error=")) return r.equals("error=1") ? "40:fail" : cap ? "6:fail" : "4:fail";
            sessions.put(b, r);
            users.put(b, f.get("username"));
            return "ok";
        });
        c.onSet("NAS_ApplyGetCaptcha", f -> {
            String b = base(f.get("address")), n = b == null ? null : http(b + "/captcha.cgi?act=renew", null, null);
            return n == null ? "1:fail" : n + "_" + (URI.create(b).getPort() < 0 ? 80 : URI.create(b).getPort());
        });
        c.onSet("NAS_ApplyGetPartition", f -> nas(f, "partition", r -> r));
        c.onSet("NAS_ApplyGetCaminfo", f -> nas(f, "caminfo", r -> r));
        c.onSet("NAS_ApplySetPartition", f -> nas(f, "mkdir&partition_name=" + enc(f.get("partition_name")) + "&folder_name=" + enc(f.get("folder_name")),
            r -> r.equals("ok") ? r : "51:fail"));
        c.onSet("NAS_ApplySetCaminfo", f -> {
            JSONObject n = c.at("camera/system_setup", "NAS"), net = c.at("network/general", "NETINFO");
            if ("remove".equals(f.get("act"))) {
                String r = "1".equals(f.get("flag")) ? "ok" : nas(f, "remove&ipcam_name=" + enc(f.get("ipcam_name")), x -> "ok");
                if (r.equals("ok")) for (String k : "nasAddress regAddress regName nasUsername".split(" ")) Camera.put(n, k, "");
                return r;
            }
            if (c.at("network/ddns", "DDNS").optString("host").isEmpty()) return "52:fail";
            String addr = net.optString("RTSPURL0").replaceFirst("^rtsp://", ""), name = f.get("ipcam_name");
            String r = nas(f, "regist&ipcam_name=" + enc(name) + "&partition=" + enc(f.get("partition_name")) + "&document_root=" + enc(f.get("folder_name"))
                + "&auto_delete=" + f.get("auto_delete") + "&media_duration=" + f.get("media_duration") + "&media_keep=" + f.get("media_keep")
                + "&ipcam_address=" + enc(addr) + "&ipcam_port=" + net.optString("RTSPPort") + "&onvif_port=" + net.optString("HttpPort")
                + "&account=" + enc(c.user) + "&password=" + enc(c.password), x -> x.equals("ok") ? x : "50:fail");
            if (r.equals("ok")) {
                Camera.put(n, "nasAddress", f.get("address"));
                Camera.put(n, "regAddress", addr.replaceFirst("[:/].*", ""));
                Camera.put(n, "regName", name);
                Camera.put(n, "nasUsername", users.get(base(f.get("address"))));
            }
            return r;
        });
    }

    /** The NAS's answer to ipcam_status.cgi?act=… with the camera's session there: "1:fail" unreachable, "42:fail" not logged in. */
    static String nas(Map<String, String> f, String act, Function<String, String> then) {
        String b = base(f.get("address")), r = b == null ? null : http(b + "/cgi/advanced/ipcam_status.cgi?act=" + act, sessions.get(b), null);
        return r == null ? "1:fail" : r.contains("//session_timeout") ? "42:fail" : then.apply(r);
    }

    static boolean alive(String b) {
        String s = sessions.get(b), r = s == null ? null : http(b + "/cgi/advanced/ipcam_status.cgi?act=caminfo", s, null);
        return r != null && !r.contains("//session_timeout");
    }

    /** The NAS's URL: a name under the lookup's domain gets its port from the lookup, any other address is used as given. */
    static String base(String a) {
        if (a == null || !a.endsWith(".ipdisk.co.kr")) return a == null ? null : "http://" + a;
        String r = http("http://www.ipdisk.co.kr/myipdisk/myipdisk.php?userid=" + enc(a.substring(0, a.length() - 13)), null, null);
        String[] l = r == null ? new String[0] : r.split("\n");
        return l.length < 2 ? null : "http://" + a + l[1].substring(l[1].lastIndexOf(':'));
    }

    static String http(String url, String session, String post) {
        try {
            HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
            h.setConnectTimeout(5000);
            h.setReadTimeout(10000);
            if (session != null) h.setRequestProperty("Cookie", "efm_session_id=" + session);
            if (post != null) { h.setDoOutput(true); h.getOutputStream().write(post.getBytes(UTF_8)); }
            return h.getResponseCode() == 200 ? new String(h.getInputStream().readAllBytes(), UTF_8) : null;
        } catch (IOException e) { return null; }
    }

    static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, UTF_8); }
}
