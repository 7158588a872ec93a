// Stand-in for the camera's motion alarm: its motion event log (iux_get record_event/event act=meventlog, the entries
// since lastlog) and the shot it takes at a motion event (meventshot.jpg), written from what the app's MotionNotiService asks.
package standin;

import com.sun.net.httpserver.HttpHandler;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public class CameraAlarm {
    /** The motion log: event times "yyyy-MM-dd_HH:mm:ss" (camera's local time), in the order seen. */
    public static final List<String> log = new CopyOnWriteArrayList<>();
    static volatile byte[] shot;

    public static void install(Camera c) {
        c.onReset(() -> { log.clear(); shot = null; });
        c.onGet("record_event/event/meventlog", f -> {
            JSONArray a = new JSONArray();
            for (String t : log) if (t.compareTo(f.getOrDefault("lastlog", "")) >= 0) { JSONObject e = new JSONObject(); Camera.put(e, "mevent", t); a.put(e); }
            JSONObject r = new JSONObject();
            Camera.put(r, "meventlog", a);
            return r.toString();
        });
        HttpHandler h = ex -> { // Basic auth (or a session) needed; none before the first event
            if (!c.authorized(ex)) Camera.send(ex, 401, "unauthorized");
            else if (shot == null) Camera.send(ex, 404, "not found");
            else Camera.send(ex, 200, shot);
        };
        c.onPath("/event/mevent/meventshot.jpg", h);
        c.onPath("/record_event/event/mevent/meventshot.jpg", h);
    }

    /** Motion seen at this time: logged, and the camera takes a w x h shot of the scene. */
    public static void motion(String time, int w, int h) throws Exception {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) im.setRGB(x, y, x < w / 2 ? Color.DARK_GRAY.getRGB() : Color.ORANGE.getRGB());
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", o);
        shot = o.toByteArray();
        log.add(time);
    }
}
