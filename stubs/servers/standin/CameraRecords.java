// Stand-in for the camera's SD card recordings (player/record GetDayList and GetFileList, /files/<dir>/...), served from a
// folder of its own that each reset fills with sample recordings of today and yesterday.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;

public class CameraRecords {
    /** The SD card: a folder per day named yyyyMMdd, recordings yyyyMMddHHmmss__<seconds>.mp4, events in .motion. */
    public static File sd;

    public static void install(Camera c) throws IOException {
        sd = Files.createTempDirectory("sdcard").toFile();
        c.onReset(() -> {
            try {
                for (File d : sd.listFiles()) { for (File f : d.listFiles()) f.delete(); d.delete(); }
                LocalDate t = LocalDate.now();
                day(t, "101500__60", "1;1;3;1", "123000__1799", null);
                day(t.minusDays(1), "080000__120", "30;5");
            } catch (IOException e) { throw new RuntimeException(e); }
            JSONObject s = c.at("record_event/record", "SDCARD"), n = c.at("camera/system_setup", "NAS");
            if (!s.has("Mount")) Camera.put(s, "Mount", "yes");
            if (!n.has("nasAddress")) for (String k : new String[] {"nasAddress", "regName", "nasUsername"}) Camera.put(n, k, "");
        });
        c.onGet("player/record/GetDayList", f -> {
            JSONArray a = new JSONArray();
            for (File d : sd.listFiles(File::isDirectory)) if (d.getName().startsWith(String.valueOf(f.get("month")))) {
                JSONObject o = new JSONObject();
                Camera.put(o, "day", Integer.parseInt(d.getName().substring(6)));
                Camera.put(o, "event", new File(d, ".motion").exists() ? 1 : 0);
                Camera.put(o, "dirname", d.getName());
                a.put(o);
            }
            return "{\"daylist\":" + a + "}";
        });
        c.onGet("player/record/GetFileList", f -> {
            JSONArray a = new JSONArray();
            File[] l = new File(sd, String.valueOf(f.get("date"))).listFiles((d, n) -> !n.startsWith("."));
            if (l != null) { Arrays.sort(l); for (File x : l) { JSONObject o = new JSONObject(); Camera.put(o, "filename", x.getName()); a.put(o); } }
            return "{\"filelist\":" + a + "}";
        });
        c.onPath("/files/", ex -> {
            String p = ex.getRequestURI().getPath();
            File f = new File(sd, p.substring(7));
            if (!c.authorized(ex)) { ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + Camera.REALM + "\""); Camera.send(ex, 401, "unauthorized"); }
            else if (p.contains("..") || !f.isFile()) Camera.send(ex, 404, "not found");
            else Camera.send(ex, 200, Files.readAllBytes(f.toPath()));
        });
    }

    /** A day folder; args: pairs of "HHmmss__seconds" and its motion events ("start;length;…" in seconds, or null). */
    static void day(LocalDate d, String... rec) throws IOException {
        String date = String.format("%04d%02d%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth());
        File dir = new File(sd, date);
        dir.mkdirs();
        StringBuilder motion = new StringBuilder();
        for (int i = 0; i < rec.length; i += 2) {
            String name = date + rec[i] + ".mp4";
            byte[] b = new byte[40000 + i * 1000];
            new Random(name.hashCode()).nextBytes(b);
            Files.write(new File(dir, name).toPath(), b);
            if (rec[i + 1] != null) motion.append(name).append(';').append(rec[i + 1]).append('\n');
        }
        if (motion.length() > 0) Files.writeString(new File(dir, ".motion").toPath(), motion);
    }
}
