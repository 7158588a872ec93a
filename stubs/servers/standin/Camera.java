// Stand-in for the vendor's IP camera on 127.0.0.1 (HTTP CGI pages, login, captcha, RTSP), written from what the app sends and reads.
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.regex.*;
import javax.imageio.ImageIO;
import org.json.JSONObject;

public class Camera {
    static Camera cam, onvif;
    static final SecureRandom RND = new SecureRandom();
    static final String REALM = "camera";
    public final int httpPort, rtspPort;
    public String user, password;
    public boolean captcha;
    public JSONObject state;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    final Map<String, String> captchas = new ConcurrentHashMap<>();
    String lastCaptcha;
    final Map<String, Function<Map<String, String>, String>> gets = new ConcurrentHashMap<>(), sets = new ConcurrentHashMap<>();
    final Map<String, HttpHandler> paths = new ConcurrentSkipListMap<>(Comparator.reverseOrder()); // longer prefixes first
    final List<Runnable> resets = new CopyOnWriteArrayList<>();

    public static synchronized Camera get() {
        if (cam == null) try {
            cam = new Camera();
            for (String n : new String[] {"CameraPlayer", "CameraSettings", "CameraSystem", "CameraRecords", "CameraNas", "CameraOnvif", "CameraAlarm"})
                try { Class.forName("standin." + n).getMethod("install", Camera.class).invoke(null, cam); } catch (ClassNotFoundException e) {}
        } catch (Exception e) { throw new RuntimeException(e); }
        return cam;
    }

    /** A second camera on its own ports and account, found by the LAN search as a plain ONVIF camera (started on the first call). */
    public static synchronized Camera onvif() {
        if (onvif == null) try {
            Camera c = onvif = new Camera();
            c.onReset(() -> { c.password = "camera2!"; put(c.at("network/general", "NETINFO"), "HostName", "cam2"); put(c.at("base/main", "CAMINFO"), "Model", "NVT-2"); });
            CameraOnvif.install(c);
        } catch (Exception e) { throw new RuntimeException(e); }
        return onvif;
    }

    Camera() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        httpPort = http.getAddress().getPort();
        ServerSocket rtsp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        rtspPort = rtsp.getLocalPort();
        daemon(() -> { while (true) try { Socket s = rtsp.accept(); daemon(() -> rtsp(s)); } catch (IOException e) { return; } });
        gets.put("base/main", f -> { put(at("base/main", "SESSION"), "use_captcha", captcha ? 1 : 0); return state.optJSONObject("base/main").toString(); });
        gets.put("app/apply/caminfo", f -> { JSONObject r = new JSONObject(); put(r, "CAMINFO", at("base/main", "CAMINFO"));
            put(r, "NETINFO", at("network/general", "NETINFO")); put(r, "DDNS", at("network/ddns", "DDNS")); return r.toString(); });
        reset();
    }

    /** Factory state: default account, no captcha, fresh state, no sessions, empty request logs; then the extensions' onReset hooks. */
    public synchronized void reset() {
        user = "admin"; password = "camera1!"; captcha = false; lastCaptcha = null;
        sessions.clear(); captchas.clear(); requests.clear(); Lookup.requests.clear();
        state = json(String.format("""
            {'base/main':{SESSION:{use_captcha:0},CAMINFO:{Model:'C200',Firmware:'1.064 (2021-05-20)'}},
             'network/general':{NETINFO:{HostIP:'127.0.0.1',HttpPort:'%d',RTSPPort:'%d',HostName:'cam1',
               RTSPURL0:'rtsp://127.0.0.1:%2$d/stream_ch00_0',RTSPURL1:'rtsp://127.0.0.1:%2$d/stream_ch01_0'}},
             'network/ddns':{DDNS:{host:'cam1',email:'cam1@example.com'}}}""", httpPort, rtspPort));
        resets.forEach(Runnable::run);
        if (this == cam && onvif != null) onvif.reset();
    }

    /** GET iux_get.cgi: key "tmenu/smenu/act" (tried first) or "tmenu/smenu"; a null answer gives 404. */
    public void onGet(String tmenuSmenu, Function<Map<String, String>, String> h) { gets.put(tmenuSmenu, h); }
    /** POST iux_set.cgi with this service_name, or "smenu/service_name" (tried first; form or multipart fields; a file part's bytes as an ISO-8859-1 string). */
    public void onSet(String serviceName, Function<Map<String, String>, String> h) { sets.put(serviceName, h); }
    /** Any request whose path starts with the prefix (its body can still be read). */
    public void onPath(String pathPrefix, HttpHandler h) { paths.put(pathPrefix, h); }
    /** Runs now and after every reset(), e.g. to add the extension's state. */
    public void onReset(Runnable r) { resets.add(r); r.run(); }
    public String captchaCode() { return lastCaptcha; }
    public void expireSessions() { sessions.clear(); }

    /** A live session cookie or Basic auth with the admin account. */
    public boolean authorized(HttpExchange ex) {
        Matcher m = Pattern.compile("efm_session_id=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        return m.find() && sessions.contains(m.group(1)) || basic(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
    }

    /** state[key][name] (created when missing). */
    public synchronized JSONObject at(String key, String name) {
        JSONObject o = state.optJSONObject(key), c;
        if (o == null) put(state, key, o = new JSONObject());
        if ((c = o.optJSONObject(name)) == null) put(o, name, c = new JSONObject());
        return c;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), body = log(requests, ex);
            for (Map.Entry<String, HttpHandler> e : paths.entrySet()) if (path.startsWith(e.getKey())) { e.getValue().handle(ex); return; }
            if (path.equals("/login_handler.cgi")) login(ex, form(body));
            else if (path.equals("/captcha.cgi")) {
                String n = hex(8), c = String.format("%05d", RND.nextInt(100000));
                captchas.put(n, c); lastCaptcha = c; send(ex, 200, n);
            } else if (path.startsWith("/captcha/") && path.endsWith(".gif") && captchas.containsKey(path.substring(9, path.length() - 4)))
                send(ex, 200, gif(captchas.get(path.substring(9, path.length() - 4))));
            else if (path.equals("/cgi/iux_get.cgi")) iux(ex, form(ex.getRequestURI().getRawQuery()), true);
            else if (path.equals("/cgi/iux_set.cgi")) iux(ex, fields(ex, body), false);
            else if (path.equals("/")) send(ex, 200, "<html></html>");
            else send(ex, 404, "not found");
        } finally { ex.close(); }
    }

    void login(HttpExchange ex, Map<String, String> f) throws IOException {
        boolean ok = user.equals(f.get("username")) && password.equals(f.get("passwd"));
        if (captcha || "1".equals(f.get("captcha_on"))) {
            String c = captchas.remove(String.valueOf(f.get("captcha_file")));
            ok &= c != null && c.equals(f.get("captcha_code"));
        }
        String id = hex(16);
        if (ok) sessions.add(id);
        send(ex, ok ? 200 : 401, ok ? id : "fail");
    }

    void iux(HttpExchange ex, Map<String, String> f, boolean get) throws IOException {
        String key = f.get("tmenu") + "/" + f.get("smenu"), r;
        if (!key.equals("base/main") && !authorized(ex)) { send(ex, 200, "//session_timeout"); return; }
        synchronized (this) {
            Function<Map<String, String>, String> h = get ? gets.getOrDefault(key + "/" + f.get("act"), gets.get(key)) : sets.getOrDefault(f.get("smenu") + "/" + f.get("service_name"), sets.get(f.get("service_name")));
            if (h != null) r = h.apply(f);
            else if (get) r = state.has(key) ? state.optJSONObject(key).toString() : null;
            else {
                JSONObject o = state.optJSONObject(key);
                if (o == null) put(state, key, o = new JSONObject());
                for (Map.Entry<String, String> e : f.entrySet()) {
                    if (Set.of("tmenu", "smenu", "service_name").contains(e.getKey())) continue;
                    JSONObject t = o; // into the inner object that already has the key, else the page object
                    for (Iterator<String> i = o.keys(); i.hasNext(); ) { JSONObject c = o.optJSONObject(i.next()); if (c != null && c.has(e.getKey())) t = c; }
                    put(t, e.getKey(), e.getValue());
                }
                r = "ok";
            }
        }
        send(ex, r == null ? 404 : 200, r == null ? "not found" : r);
    }

    void rtsp(Socket s) {
        try (s; BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1))) {
            OutputStream o = s.getOutputStream();
            String nonce = hex(8);
            for (String l; (l = r.readLine()) != null; ) {
                if (l.isEmpty()) continue;
                Map<String, String> h = new HashMap<>();
                for (String x; (x = r.readLine()) != null && !x.isEmpty(); ) {
                    int i = x.indexOf(':');
                    if (i > 0) h.put(x.substring(0, i).trim().toLowerCase(), x.substring(i + 1).trim());
                }
                String[] q = l.split(" ");
                String url = q.length > 1 ? q[1] : "", name = url.substring(url.lastIndexOf('/') + 1), cseq = h.get("cseq"), a = h.getOrDefault("authorization", "");
                JSONObject n = at("network/general", "NETINFO");
                requests.add(q[0] + " " + url);
                // Only DESCRIBE and PLAY are served here, and every other method gets 501. An RTSP
                // server is expected to handle OPTIONS, SETUP and TEARDOWN as well, so a client
                // that sends SETUP before PLAY is refused. No Session header is ever issued.
                if (!q[0].equals("DESCRIBE") && !q[0].equals("PLAY")) reply(o, cseq, "501 Not Implemented", "", "");
                else if (!basic(a) && !digest(a, q[0], nonce))
                    reply(o, cseq, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n", "");
                else if (name.isEmpty() || !n.optString("RTSPURL0").endsWith("/" + name) && !n.optString("RTSPURL1").endsWith("/" + name))
                    reply(o, cseq, "404 Not Found", "", "");
                else if (q[0].equals("DESCRIBE"))
                    reply(o, cseq, "200 OK", "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n",
                          "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + name + "\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n");
                else {
                    // PLAY is answered without a Session or RTP-Info header. The video then
                    // follows on this same control connection, which is then never read again, so
                    // later requests on it, TEARDOWN included, get no reply until the peer goes.
                    reply(o, cseq, "200 OK", "", "");
                    stream(o);
                }
            }
        } catch (Exception e) {}
    }

    /** The live video: 4 KiB of one counting byte every 100 ms, until the peer goes. */
    static void stream(OutputStream o) throws IOException {
        byte[] b = new byte[4096];
        try {
            for (int i = 0; ; i++) { Arrays.fill(b, (byte) i); o.write(b); o.flush(); Thread.sleep(100); }
        } catch (InterruptedException e) { throw new InterruptedIOException(); }
    }

    static void reply(OutputStream o, String cseq, String status, String hdr, String body) throws IOException {
        o.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + hdr + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(ISO_8859_1));
        o.flush();
    }

    boolean basic(String a) {
        try { return a.startsWith("Basic ") && new String(Base64.getDecoder().decode(a.substring(6).trim()), UTF_8).equals(user + ":" + password); }
        catch (IllegalArgumentException e) { return false; }
    }

    /** RFC 2617 digest without qop: MD5(MD5(user:realm:password):nonce:MD5(method:uri)). */
    boolean digest(String a, String method, String nonce) {
        Map<String, String> p = new HashMap<>();
        for (Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(a); m.find(); ) p.put(m.group(1), m.group(2));
        return a.startsWith("Digest ") && user.equals(p.get("username")) && REALM.equals(p.get("realm")) && nonce.equals(p.get("nonce"))
            && md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":" + md5(method + ":" + p.get("uri"))).equals(p.get("response"));
    }

    /** The code as five black bars, bar i (d+1)*4 pixels high for digit d. */
    static byte[] gif(String code) throws IOException {
        BufferedImage im = new BufferedImage(50, 40, BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < 50; x++) for (int y = 0; y < 40; y++)
            im.setRGB(x, y, x % 10 >= 2 && x % 10 < 8 && 40 - y <= 4 * (code.charAt(x / 10) - '0' + 1) ? 0xff000000 : -1);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "gif", o);
        return o.toByteArray();
    }

    /** Reads the body (left readable for handlers), logs "METHOD uri[ body]", returns the body. */
    static String log(List<String> l, HttpExchange ex) throws IOException {
        byte[] b = ex.getRequestBody().readAllBytes();
        ex.setStreams(new ByteArrayInputStream(b), null);
        String s = new String(b, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/") ? ISO_8859_1 : UTF_8);
        l.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (b.length > 0 ? " " + s : ""));
        return s;
    }

    static Map<String, String> fields(HttpExchange ex, String body) {
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/") || b < 0) return form(body);
        Map<String, String> m = new HashMap<>();
        for (String p : body.split(Pattern.quote("--" + ct.substring(b + 9)))) {
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(p);
            int i = p.indexOf("\r\n\r\n");
            if (i > 0 && n.find() && n.start() < i && p.endsWith("\r\n")) m.put(n.group(1), p.substring(i + 4, p.length() - 2));
        }
        return m;
    }

    public static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String p : s.split("&")) { int i = p.indexOf('='); if (i > 0) m.put(dec(p.substring(0, i)), dec(p.substring(i + 1))); }
        return m;
    }

    static String dec(String s) { try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; } }

    public static void send(HttpExchange ex, int code, String body) throws IOException { send(ex, code, body.getBytes(UTF_8)); }

    public static void send(HttpExchange ex, int code, byte[] b) throws IOException {
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    public static JSONObject json(String s) { try { return new JSONObject(s); } catch (Exception e) { throw new RuntimeException(e); } }
    public static void put(JSONObject o, String k, Object v) { try { o.put(k, v); } catch (Exception e) { throw new RuntimeException(e); } }
    static String hex(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return String.format("%0" + 2 * n + "x", new BigInteger(1, b)); }
    static String md5(String s) {
        try { return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))); }
        catch (Exception e) { throw new RuntimeException(e); }
    }
    static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }
}
