// Stand-in for the camera's live-view pages (video mode, pan/tilt, voice playback, the live stream over HTTP; the
// SD-record and RTSP switches are CameraSystem's ApplySchedule and CameraSettings' ApplyRtspOp),
// written from what the app's PlayerFragment and iptimeCamConnection send and read.
package standin;

import org.json.JSONObject;

public class CameraPlayer {
    /** Bytes of the last voice file the camera was given to play. */
    public static volatile byte[] voice;
    public static final String HTTP_STREAM = "/video/live.mjpg";

    public static void install(Camera c) {
        c.onReset(() -> {
            voice = null;
            Camera.put(c.at("player/live", "VIDEOMODE"), "mode", "normal");
            JSONObject p = c.at("player/live", "PTZ");
            Camera.put(p, "Cur_x", 177); Camera.put(p, "Cur_y", 30); Camera.put(p, "pt_init_support", 1);
            JSONObject n = c.at("network/general", "NETINFO");
            Camera.put(n, "RTSPOp", 1);
            Camera.put(c.state, "camera/rtsp_setup", Camera.json("{}"));
            Camera.put(c.state.optJSONObject("camera/rtsp_setup"), "NETINFO", n);
            Camera.put(c.at("record_event/record", "SDCARD"), "Mount", "yes");
            Camera.put(c.at("record_event/record", "RECORD"), "RUN", 0);
        });
        c.onGet("player/live/config", f -> {
            JSONObject r = Camera.json(c.state.optJSONObject("player/live").toString());
            Camera.put(r, "NETINFO", c.at("network/general", "NETINFO"));
            return r.toString();
        });
        // a camera without pan/tilt has no PTZ object
        c.onGet("player/live/ptz", f -> {
            JSONObject p = c.state.optJSONObject("player/live").optJSONObject("PTZ");
            return p == null ? "none" : "{\"PTZ\":{\"Cur_x\":\"" + p.optInt("Cur_x") + "\",\"Cur_y\":\"" + p.optInt("Cur_y") + "\"}}";
        });
        c.onSet("ApplyPTZ", f -> {
            JSONObject p = c.state.optJSONObject("player/live").optJSONObject("PTZ");
            if (p == null) return "fail";
            int x = p.optInt("Cur_x"), y = p.optInt("Cur_y");
            String run = String.valueOf(f.get("Run")), d = String.valueOf(f.get("Direction"));
            if (run.equals("manual")) { x = Integer.parseInt(f.get("Xpoint")); y = Integer.parseInt(f.get("Ypoint")); }
            else if (run.equals("center")) { x = 177; y = 30; }
            else if (run.equals("start")) { x += d.equals("left") ? -10 : d.equals("right") ? 10 : 0; y += d.equals("up") ? 10 : d.equals("down") ? -10 : 0; }
            else return "fail";
            Camera.put(p, "Cur_x", Math.max(0, Math.min(355, x)));
            Camera.put(p, "Cur_y", Math.max(0, Math.min(90, y)));
            return "ok";
        });
        // the live stream as a generic HTTP camera serves it: Basic auth with the camera's account, no Content-Length
        c.onPath(HTTP_STREAM, ex -> {
            if (!c.authorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + Camera.REALM + "\"");
                Camera.send(ex, 401, "unauthorized");
                return;
            }
            ex.sendResponseHeaders(200, 0);
            Camera.stream(ex.getResponseBody());
        });
        c.onSet("ApplyVideoMode", f -> { Camera.put(c.at("player/live", "VIDEOMODE"), "mode", f.get("mode")); return "ok"; });
        c.onSet("ApplyPlayVoice", f -> {
            String v = f.get("VoiceFile");
            if (v == null || v.isEmpty()) return "fail";
            voice = v.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            return "ok";
        });
    }
}
