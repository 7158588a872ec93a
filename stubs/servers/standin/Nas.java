// Stand-in for the NAS that keeps the cameras' recordings (its own HTTP server on 127.0.0.1), written from what the app and the
// stand-in camera send: logins with sessions and captcha, its camera list, recordings and event files from its own folder (sample
// recordings made at reset), files served, secure URLs that serve a file until they expire. The name lookup answers with its port.
// For the stand-in camera's relay, ipcam_status.cgi also takes act=partition, mkdir, regist and remove.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import org.json.JSONArray;
import org.json.JSONObject;

public class Nas {
    static Nas nas;
    public final int port;
    public final File root; // <partition>/<folder>/<camera>/<yyyyMMdd>/<file>, events in <yyyyMMdd>/ievt/<base>.isevt
    public String name, user, password, version;
    public boolean captcha;
    public long skew; // ms added to the NAS clock
    public final List<String> requests = new CopyOnWriteArrayList<>();
    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    final Map<String, String> captchas = new ConcurrentHashMap<>();
    final Map<String, JSONObject> cams = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, Object[]> shares = new ConcurrentHashMap<>(); // token -> {file, expiry}
    String lastCaptcha;

    public static synchronized Nas get() {
        if (nas == null) try { nas = new Nas(); } catch (IOException e) { throw new UncheckedIOException(e); }
        return nas;
    }

    Nas() throws IOException {
        root = Files.createTempDirectory("nas").toFile();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        port = http.getAddress().getPort();
        Lookup.route("/myipdisk/myipdisk.php", this::lookup);
        reset();
    }

    /** Factory state: the admin account, no captcha, no sessions or shares, two cameras of the stand-in camera with sample recordings. */
    public synchronized void reset() {
        name = "nas1"; user = "admin"; password = "nas1pass!"; version = "1.3.00"; captcha = false; skew = 0; lastCaptcha = null;
        sessions.clear(); captchas.clear(); shares.clear(); requests.clear(); cams.clear();
        try (var w = Files.walk(root.toPath())) { w.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root.toPath())).forEach(p -> p.toFile().delete()); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        Camera c = Camera.get();
        for (String[] s : new String[][] {{"front", "stream_ch00_0"}, {"back", "stream_ch01_0"}}) {
            regist(Map.of("partition", "HDD1", "document_root", "record", "ipcam_name", s[0], "ipcam_address", "127.0.0.1:" + c.rtspPort + "/" + s[1],
                "ipcam_port", "" + c.rtspPort, "onvif_port", "" + c.httpPort, "account", c.user, "password", c.password));
            File d = new File(dir(cams.get(s[0])), "20240105");
            write(new File(d, "10h30m00s_05m.mp4"), "video " + s[0] + " 1");
            write(new File(d, "ievt/10h30m00s_05m.isevt"), "filename=10h30m00s_05m.mp4\nsensitivity=[0:10 60:80 120:12 180:90 240:11]\n");
            write(new File(root, "HDD1/record/" + s[0] + "/20240106/08h00m00s_03m.mp4"), "video " + s[0] + " 2");
        }
    }

    public String captchaCode() { return lastCaptcha; }
    public void expireSessions() { sessions.clear(); }
    public Set<String> camNames() { return cams.keySet(); }
    long now() { return System.currentTimeMillis() + skew; }

    File dir(JSONObject c) { return new File(root, c.optString("partition") + "/" + c.optString("document_root") + "/" + c.optString("ipcam_name")); }

    static void write(File f, String s) {
        f.getParentFile().mkdirs();
        try { Files.writeString(f.toPath(), s); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Adds a camera (the fields of a caminfo entry) and makes its folder; false when the name is taken. */
    public synchronized boolean regist(Map<String, String> f) {
        String n = f.get("ipcam_name");
        if (n == null || cams.containsKey(n)) return false;
        JSONObject c = new JSONObject();
        for (String k : "ipcam_name partition document_root ipcam_address ipcam_port account password onvif_port".split(" ")) Camera.put(c, k, f.getOrDefault(k, ""));
        for (String[] d : new String[][] {{"use_auth", "on"}, {"onvif_url", "/onvif/device_service"}, {"ext_ip", ""}, {"extport", "0"},
                {"onvif_extport", "0"}, {"auto_delete", "on"}, {"media_duration", "30"}, {"media_keep", "30"}})
            Camera.put(c, d[0], f.getOrDefault(d[0], d[1]));
        cams.put(n, c);
        dir(c).mkdirs();
        return true;
    }

    void lookup(HttpExchange ex) throws IOException {
        String id = String.valueOf(Camera.form(ex.getRequestURI().getRawQuery()).get("userid"));
        Camera.send(ex, 200, id.equalsIgnoreCase(name) ? name + "\n127.0.0.1:" + port + "\n" : "nouser");
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), body = Camera.log(requests, ex);
            Map<String, String> q = Camera.form(ex.getRequestURI().getRawQuery());
            Matcher m = Pattern.compile("efm_session_id=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            String a = ex.getRequestHeaders().getFirst("Authorization");
            if (a != null && !a.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8)))) // sent credentials must be the account's
                Camera.send(ex, 401, "unauthorized");
            else if (path.equals("/login.cgi")) Camera.send(ex, 200, "version".equals(q.get("act")) ? version : captcha ? "3" : "1");
            else if (path.equals("/captcha.cgi")) {
                String n = Camera.hex(8), c = String.format("%05d", Camera.RND.nextInt(100000));
                captchas.put(n, c); lastCaptcha = c; Camera.send(ex, 200, n);
            } else if (path.startsWith("/captcha/") && path.endsWith(".gif") && captchas.containsKey(path.substring(9, path.length() - 4)))
                Camera.send(ex, 200, Camera.gif(captchas.get(path.substring(9, path.length() - 4))));
            else if (path.equals("/login_handler.cgi")) Camera.send(ex, 200, login(Camera.form(body)));
            else if (path.startsWith("/ipcam-")) {
                int i = path.indexOf('/', 1);
                JSONObject c = i < 0 ? null : cams.get(path.substring(7, i));
                file(ex, c == null ? null : new File(dir(c), path.substring(i)));
            } else if (path.startsWith("/share/")) {
                Object[] s = shares.get(path.substring(7).split("/")[0]);
                file(ex, s != null && now() < (Long) s[1] ? (File) s[0] : null);
            } else if (!m.find() || !sessions.contains(m.group(1))) Camera.send(ex, 200, "//session_timeout");
            else if (path.equals("/cgi/advanced/ipcam_status.cgi")) Camera.send(ex, 200, status(q));
            else if (path.equals("/cgi/advanced/exp_filelist_iframe_get_secureurl.cgi")) secure(ex, Camera.form(body));
            else Camera.send(ex, 404, "not found");
        } finally { ex.close(); }
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) Camera.put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void file(HttpExchange ex, File f) throws IOException {
        if (f != null && f.isFile()) Camera.send(ex, 200, Files.readAllBytes(f.toPath()));
        else Camera.send(ex, 404, "not found");
    }

    // body: act=session_id&captcha_on=on|off[&captcha_file=&captcha=]&username=&password=; the session id, else error=N
    synchronized String login(Map<String, String> f) {
        if (captcha || "on".equals(f.get("captcha_on"))) {
            String c = captchas.remove(String.valueOf(f.get("captcha_file")));
            if (c == null) return "error=9";
            if (!c.equals(f.get("captcha"))) return "error=8";
        }
        if (!user.equals(f.get("username"))) return "error=1";
        if (!password.equals(f.get("password"))) return "error=2";
        String id = Camera.hex(16);
        sessions.add(id);
        return id;
    }

    synchronized String status(Map<String, String> q) {
        String act = String.valueOf(q.get("act"));
        JSONObject r = new JSONObject();
        if (act.equals("caminfo")) {
            Camera.put(r, "samenet", "1");
            Camera.put(r, "caminfo", new JSONArray(cams.values()));
        } else if (act.equals("record_files")) {
            JSONObject c = cams.get(q.get("name"));
            StringBuilder b = new StringBuilder();
            File[] days = c == null ? null : dir(c).listFiles(File::isDirectory);
            if (days != null) for (File d : days) for (File f : d.listFiles(File::isFile)) b.append(d.getName()).append('/').append(f.getName()).append('\n');
            return b.toString();
        } else if (act.equals("partition")) {
            JSONArray a = new JSONArray();
            for (File p : root.listFiles(File::isDirectory)) {
                JSONArray ch = new JSONArray();
                for (File d : p.listFiles(File::isDirectory)) ch.put(obj("full_path", p.getName() + "/" + d.getName()));
                a.put(obj("partition_name", p.getName(), "child_dir", ch));
            }
            Camera.put(r, "nasdir", a);
        } else if (act.equals("mkdir")) return new File(root, q.get("partition_name") + "/" + q.get("folder_name")).mkdir() ? "ok" : "exists";
        else if (act.equals("regist")) return regist(q) ? "ok" : "exists";
        else if (act.equals("remove")) return cams.remove(String.valueOf(q.get("ipcam_name"))) != null ? "ok" : "none";
        else return "unknown act";
        return r.toString();
    }

    // body: fname=/mnt/<partition>/<folder>/<camera>/<yyyyMMdd>/<file>&expiration=<n>m|h|d or eternal; answers share/<token>/<file>
    void secure(HttpExchange ex, Map<String, String> f) throws IOException {
        File file = new File(root, String.valueOf(f.get("fname")).replaceFirst("^/mnt/", ""));
        Matcher e = Pattern.compile("(\\d+)([mhd])").matcher(String.valueOf(f.get("expiration")));
        if (!file.isFile() || !e.matches() && !"eternal".equals(f.get("expiration"))) { Camera.send(ex, 404, "not found"); return; }
        long ms = !e.matches() ? Long.MAX_VALUE - now() : Long.parseLong(e.group(1)) * Map.of("m", 60000L, "h", 3600000L, "d", 86400000L).get(e.group(2));
        String t = Camera.hex(8);
        shares.put(t, new Object[] {file, now() + ms});
        Camera.send(ex, 200, "share/" + t + "/" + file.getName());
    }
}
