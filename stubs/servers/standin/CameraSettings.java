// Stand-in for the camera's network, wireless, DDNS, external access (geoip), camera and RTSP setting pages; written from
// what IptimeSettingManager and those pages send and read. What a page applies goes into Camera.state, and the next read
// returns it.
package standin;

import static standin.Camera.json;
import static standin.Camera.put;

import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

public class CameraSettings {
    public static void install(Camera c) {
        c.onReset(() -> {
            merge(c.at("network/general", "NETINFO"), "{ConnectMode:1,UseDHCP:1,SubMask:'255.0.0.0',GateWay:'127.0.0.254',PrimaryIP:'127.0.0.53',StandbyIP:'',RTSPOp:1}");
            merge(c.at("network/ddns", "DDNS"), String.format("{exhttp:%d,exrtsp:%d,UpnpAutoHttp:%1$d,UpnpAutoRtsp:%2$d,http_mode:'upnp_auto',rtsp_mode:'upnp_auto',"
                + "ipType:'private',http_status:'ok',rtsp_status:'ok',status:4097,timestamp:%d,remaintime:86400}", c.httpPort, c.rtspPort, System.currentTimeMillis() / 1000));
            merge(c.at("caminfo/info", "HWMAC"), "{eth:'02:00:00:00:00:01',wlan:'02:00:00:00:00:02'}");
            put(c.state, "network/wireless", json("{Wireless:{ssid:'HomeWiFi',psk:'wifi1234'},TESTWIFI:{status:0,ip:''},APS:[{ssid:'HomeWiFi',auth:'wpa2psk',"
                + "signal:80,psk:'wifi1234'},{ssid:'Office',auth:'wpa2psk',signal:60,psk:'office5678'},{ssid:'Cafe',auth:'open',signal:25,psk:''}]}"));
            put(c.state, "network/geoip", json("{POLICY:'drop',RULES:[{country:'CN',country_name:'China',policy:'0'}],WHITE_LIST:[{sip:'203.0.113.1',"
                + "eip:'203.0.113.10',desc:'office'}],COUNTRY_LIST:[{name:'China',id:'CN'},{name:'Japan',id:'JP'},{name:'United States',id:'US'}]}"));
            put(c.state, "camera/camera_setup", json("{STREAM:{MainResolution:0,MainBitrate:1024,MainFrame:15,SubResolution:11,SubBitrate:256,SubFrame:15},"
                + "IR:{Vision:'auto',Sens:'normal',SHour:18,SMin:0,EHour:6,EMin:0},OSD:{DateShow:1,DateLoc:'tl',TitleShow:1,TitleLoc:'tr'},PTZ:{Startpoint:0},"
                + "VOLUME:{outvolume:80,involume:80},VIDEOATTRIBUTE:{brightness:64,saturation:50,contrast:50,sharpness:50,dehaze:0,default_brightness:64,"
                + "default_saturation:50,default_contrast:50,default_sharpness:50,default_dehaze:0},VIDEOADVOPTS:{bitrate_mode:8,main_gop:30,main_min_qp:20,"
                + "main_max_qp:45,sub_gop:30,sub_min_qp:20,sub_max_qp:45,main_qp:20,sub_qp:20,default_gop:30,default_qp:20,range_min_qp:10,range_max_qp:51}}"));
            put(c.at("player/live", "VIDEOMODE"), "mode", "normal");
            put(c.at("record_event/record", "SDCARD"), "Mount", "yes");
        });

        // network: NETINFO and the DDNS block (external ports and their modes)
        c.onGet("network/general", f -> o("NETINFO", net(c), "DDNS", ddns(c)));
        c.onSet("ApplyAddr", f -> copy(f, net(c), "UseDHCP", "HostIP", "SubMask", "GateWay", "PrimaryIP", "StandbyIP"));
        c.onSet("ApplyPort", f -> { put(net(c), "HttpPort", f.get("HTTPPort")); put(net(c), "RTSPPort", f.get("RTSPPort")); return "ok"; });
        c.onSet("ApplyRtspOp", f -> copy(Map.of("RTSPOp", f.get("rtspOp")), net(c), "RTSPOp"));
        c.onSet("ApplyExtPort", f -> copy(f, ddns(c), "exhttp", "exrtsp", "http_mode", "rtsp_mode"));
        // an external port reaches the camera only where it is the camera's own port (no router between)
        c.onSet("ApplyPortScan", f -> "portscan:" + scan(f.get("exhttp"), c.httpPort) + ";" + scan(f.get("exrtsp"), c.rtspPort));

        // wireless: the access points around the camera, a test connection, then the connection
        c.onGet("network/wireless/config", f -> o("Wireless", wl(c).opt("Wireless"), "NETINFO", net(c)));
        c.onGet("network/wireless/apsearch", f -> {
            JSONArray r = new JSONArray();
            for (JSONObject a : list(wl(c).optJSONArray("APS"))) { JSONObject x = json(a.toString()); x.remove("psk"); r.put(x); }
            return o("APSearch", r);
        });
        c.onGet("network/wireless/status", f -> o("TESTWIFI", wl(c).opt("TESTWIFI")));
        c.onSet("ApplyTestWifi", f -> {
            int st = 3; // 1 connected, 2 wrong key, 3 no such network
            for (JSONObject a : list(wl(c).optJSONArray("APS")))
                if (a.optString("ssid").equals(f.get("ssid"))) st = a.optString("auth").equals("open") || a.optString("psk").equals(f.get("psk")) ? 1 : 2;
            put(wl(c), "TESTWIFI", json(o("status", st, "ip", st == 1 ? net(c).optString("HostIP") : "")));
            if (st == 1) copy(f, wl(c).optJSONObject("Wireless"), "ssid", "psk");
            return "ok";
        });
        c.onSet("ApplyConnect", f -> { put(net(c), "ConnectMode", 1); return copy(f, wl(c).optJSONObject("Wireless"), "ssid", "psk"); });

        // DDNS: registration, update, removal; config and status read the same block
        c.onGet("network/ddns", f -> {
            JSONObject d = json(ddns(c).toString());
            put(d, "http", net(c).opt("HttpPort"));
            put(d, "rtsp", net(c).opt("RTSPPort"));
            return o("DDNS", d);
        });
        c.onSet("ddns/ApplyDDNS", f -> register(c, f));
        c.onSet("ddns/ApplyUpdate", f -> register(c, f));
        c.onSet("ddns/ApplyRemove", f -> copy(Map.of("host", "", "email", ""), ddns(c), "host", "email"));

        // external access: country rules (policy "1" accept, "0" drop; the list of the current policy is the active one), address ranges
        c.onGet("network/geoip", f -> {
            JSONObject g = geo(c), r = json(g.toString());
            JSONArray on = new JSONArray(), off = new JSONArray();
            for (JSONObject x : list(g.optJSONArray("RULES"))) (x.optString("policy").equals(pol(c)) ? on : off).put(x);
            r.remove("RULES");
            put(r, "ACTIVE_LIST", on);
            put(r, "INACTIVE_LIST", off);
            put(r, "SDCARD", c.at("record_event/record", "SDCARD"));
            return r.toString();
        });
        c.onSet("geoip/policy", f -> copy(Map.of("POLICY", f.get("policy")), geo(c), "POLICY"));
        c.onSet("geoip/add", f -> {
            String p = "accept".equals(f.get("policy")) ? "1" : "0", n = null;
            for (JSONObject x : list(geo(c).optJSONArray("COUNTRY_LIST"))) if (x.optString("id").equals(f.get("country"))) n = x.optString("name");
            if (n == null) return "fail";
            if (find(geo(c).optJSONArray("RULES"), "country", f.get("country"), "policy", p) < 0)
                geo(c).optJSONArray("RULES").put(json(o("country", f.get("country"), "country_name", n, "policy", p)));
            return "ok";
        });
        c.onSet("geoip/rm", f -> remove(geo(c).optJSONArray("RULES"), "country", f.get("country"), "policy", pol(c)));
        c.onSet("geoip/add_wl", f -> {
            String s = f.get("startip"), e = f.getOrDefault("endip", "").isEmpty() ? s : f.get("endip");
            JSONArray w = geo(c).optJSONArray("WHITE_LIST");
            int i = find(w, "sip", s, "eip", e);
            if (i < 0) w.put(json(o("sip", s, "eip", e, "desc", f.getOrDefault("desc", ""))));
            else put(w.optJSONObject(i), "desc", f.getOrDefault("desc", ""));
            return "ok";
        });
        c.onSet("geoip/rm_wl", f -> { String[] d = String.valueOf(f.get("delid")).split("_"); return remove(geo(c).optJSONArray("WHITE_LIST"), "sip", d[0], "eip", d[d.length - 1]); });

        // camera: video, IR, OSD, PTZ start point, volume, picture; the mirror/flip mode is the live view's; adv_apply's fields keep their names
        c.onGet("camera/camera_setup", f -> {
            JSONObject r = json(c.state.optJSONObject("camera/camera_setup").toString());
            put(r, "VIDEOMODE", c.at("player/live", "VIDEOMODE"));
            return r.toString();
        });
        c.onSet("camera_setup/apply", f -> {
            JSONObject s = c.state.optJSONObject("camera/camera_setup");
            Map<String, String> names = Map.of("shour", "SHour", "smin", "SMin", "ehour", "EHour", "emin", "EMin", "IRSens", "Sens");
            f.forEach((k, v) -> {
                if (k.equals("video_mode")) put(c.at("player/live", "VIDEOMODE"), "mode", v);
                for (Iterator<String> i = s.keys(); i.hasNext(); ) {
                    JSONObject x = s.optJSONObject(i.next());
                    if (x != null && x.has(names.getOrDefault(k, k))) put(x, names.getOrDefault(k, k), v.equals("on") ? 1 : v.equals("off") ? 0 : num(v));
                }
            });
            return "ok";
        });

        // RTSP settings: the page's own block with NETINFO and the DDNS block
        c.onGet("camera/rtsp_setup/config", f -> {
            JSONObject s = c.state.optJSONObject("camera/rtsp_setup"), r = s == null ? new JSONObject() : json(s.toString());
            put(r, "NETINFO", net(c));
            put(r, "DDNS", ddns(c));
            return r.toString();
        });
    }

    static JSONObject net(Camera c) { return c.at("network/general", "NETINFO"); }
    static JSONObject ddns(Camera c) { return c.at("network/ddns", "DDNS"); }
    static JSONObject wl(Camera c) { return c.state.optJSONObject("network/wireless"); }
    static JSONObject geo(Camera c) { return c.state.optJSONObject("network/geoip"); }
    static String pol(Camera c) { return geo(c).optString("POLICY").equals("accept") ? "1" : "0"; }
    static String scan(String port, int own) { return "0".equals(port) ? "-" : String.valueOf(own).equals(port) ? "ok" : "fail"; }

    static String register(Camera c, Map<String, String> f) {
        put(ddns(c), "status", 4097);
        put(ddns(c), "timestamp", System.currentTimeMillis() / 1000);
        return copy(f, ddns(c), "host", "email");
    }

    /** Puts the named fields that the form has into the object (numbers as numbers); answers "ok". */
    static String copy(Map<String, String> f, JSONObject to, String... names) {
        for (String n : names) if (f.get(n) != null) put(to, n, num(f.get(n)));
        return "ok";
    }

    static Object num(String v) { return v.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(v) : v; }

    static void merge(JSONObject to, String from) {
        JSONObject m = json(from);
        for (Iterator<String> i = m.keys(); i.hasNext(); ) { String k = i.next(); put(to, k, m.opt(k)); }
    }

    static String o(Object... kv) {
        JSONObject r = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(r, (String) kv[i], kv[i + 1]);
        return r.toString();
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static int find(JSONArray a, String k1, String v1, String k2, String v2) {
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString(k1).equals(v1) && a.optJSONObject(i).optString(k2).equals(v2)) return i;
        return -1;
    }

    static String remove(JSONArray a, String k1, String v1, String k2, String v2) {
        int i = find(a, k1, v1, k2, v2);
        if (i < 0) return "fail";
        a.remove(i);
        return "ok";
    }
}
