// Stand-in for the vendor's lookup servers (plain http on 127.0.0.1:80, named through stubs/hosts): the DDNS port lookup,
// answered from the stand-in camera's state; the NAS name lookup and firmware file are added through route().
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class Lookup {
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    static HttpServer server;

    public static synchronized void start() {
        if (server != null) return;
        try { server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0); } catch (IOException e) { throw new UncheckedIOException(e); }
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        route("/cam_ddns/ddns_search_by_host.php", Lookup::ddns);
    }

    /** Serves every request whose path starts with this one (starts the server when needed; replaces an earlier route). */
    public static synchronized void route(String path, HttpHandler h) {
        start();
        try { server.removeContext(path); } catch (IllegalArgumentException e) {}
        server.createContext(path, ex -> { try { Camera.log(requests, ex); h.handle(ex); } finally { ex.close(); } });
    }

    // body "sg=" + the query "search_method=getallport&host=<name>.iptimecam.com&email=<mail>" (passed on unchanged by the
    // native encoder stand-in); answer "<host>/<address>/<external http port>/<external rtsp port>/<port status>", the status
    // from the camera's port scan: 0 both open, 1 RTSP closed, 2 HTTP closed, 128 both closed
    static void ddns(HttpExchange ex) throws IOException {
        Map<String, String> f = Camera.form(new String(ex.getRequestBody().readAllBytes(), UTF_8).replaceFirst("^sg=", ""));
        Camera c = Camera.get();
        JSONObject d = c.at("network/ddns", "DDNS");
        String host = d.optString("host") + ".iptimecam.com";
        boolean hit = "getallport".equals(f.get("search_method")) && !d.optString("host").isEmpty()
            && host.equalsIgnoreCase(f.get("host")) && d.optString("email").equalsIgnoreCase(f.get("email"));
        boolean http = CameraSettings.scan(d.optString("exhttp"), c.httpPort).equals("ok"), rtsp = CameraSettings.scan(d.optString("exrtsp"), c.rtspPort).equals("ok");
        int status = !http && !rtsp ? 128 : (http ? 0 : 2) + (rtsp ? 0 : 1);
        Camera.send(ex, hit ? 200 : 404, hit ? host + "/127.0.0.1/" + d.optString("exhttp") + "/" + d.optString("exrtsp") + "/" + status : "not found");
    }
}
