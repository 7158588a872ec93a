// Stand-in for the camera's WS-Discovery answer (UDP 127.0.0.1:3702) and its ONVIF SOAP services (GetCapabilities,
// GetProfiles, GetStreamUri with a WS-Security UsernameToken), written from what the app's NetworkUtils and OnVIF_StreamURL send and read.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class CameraOnvif {
    /** Discovery scopes of the vendor's camera: the wizard's 4-digit key, still the factory admin account. */
    public static volatile boolean defaultAdmin;
    public static volatile String key;
    static final String DEV = "urn:uuid:00000000-0000-4000-8000-", TOKEN = "profile_1",
        ENV = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tt=\"http://www.onvif.org/ver10/schema\"";

    /** The cameras that answer discovery: the first one's socket answers for each of them; only the first is the vendor's. */
    static final List<Camera> cams = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void install(Camera c) throws Exception {
        c.onPath("/onvif/", ex -> soap(c, ex));
        cams.add(c);
        if (cams.size() > 1) return;
        c.onReset(() -> { key = "1234"; defaultAdmin = true; });
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 3702));
        Camera.daemon(() -> {
            byte[] b = new byte[65535];
            while (true) try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                udp.receive(p);
                Element probe = parse(Arrays.copyOf(b, p.getLength()));
                for (Camera x : cams) {
                    String r = probeMatch(x, probe);
                    if (r != null) udp.send(new DatagramPacket(r.getBytes(UTF_8), r.getBytes(UTF_8).length, p.getSocketAddress()));
                }
            } catch (Exception e) { if (udp.isClosed()) return; }
        });
    }

    static String probeMatch(Camera c, Element e) throws Exception {
        if (text(e, "Action").endsWith("/discovery/Probe") && e.getElementsByTagNameNS("*", "Probe").getLength() == 1) {
            for (String t : text(e, "Types").split("\\s+")) // an empty Types matches every device
                if (!t.isEmpty() && !t.endsWith(":NetworkVideoTransmitter") && !t.equals("NetworkVideoTransmitter")) return null;
            String name = c.at("network/general", "NETINFO").optString("HostName"), model = c.at("base/main", "CAMINFO").optString("Model", name);
            String s = "onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/" + enc(name) + " onvif://www.onvif.org/hardware/" + enc(model);
            if (c == cams.get(0)) s += " x-cam://vendor/1 x-cam://http_port/" + c.httpPort + " x-cam://key/" + enc(key) + " x-cam://default_admin/" + (defaultAdmin ? 1 : 0);
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
                + "<s:Header><a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action><a:MessageID>urn:uuid:" + UUID.randomUUID()
                + "</a:MessageID><a:RelatesTo>" + esc(text(e, "MessageID")) + "</a:RelatesTo></s:Header><s:Body><d:ProbeMatches><d:ProbeMatch><a:EndpointReference><a:Address>"
                + DEV + String.format("%012d", c.httpPort) + "</a:Address></a:EndpointReference><d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>" + esc(s) + "</d:Scopes><d:XAddrs>"
                + url(c, "device_service") + "</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>";
        }
        return null;
    }

    static void soap(Camera c, HttpExchange ex) throws java.io.IOException {
        Element e, b;
        try { e = parse(ex.getRequestBody().readAllBytes()); b = first(e, "Body"); } catch (Exception x) { e = b = null; }
        Element op = b == null ? null : (Element) b.getElementsByTagNameNS("*", "*").item(0);
        String a = ex.getRequestURI().getPath().substring(7) + "/" + (op == null ? "" : op.getLocalName()), r = null;
        if (!"POST".equals(ex.getRequestMethod()) || op == null) { fault(ex, "Sender", "ter:InvalidArgs"); return; }
        if (!authorized(c, e)) { fault(ex, "Sender", "ter:NotAuthorized"); return; }
        if (a.equals("device_service/GetCapabilities"))
            r = "<tds:GetCapabilitiesResponse xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\"><tds:Capabilities><tt:Media><tt:XAddr>"
                + url(c, "media_service") + "</tt:XAddr></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>";
        else if (a.equals("media_service/GetProfiles"))
            r = "<trt:GetProfilesResponse xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"><trt:Profiles token=\"" + TOKEN + "\" fixed=\"true\"><tt:Name>main</tt:Name></trt:Profiles></trt:GetProfilesResponse>";
        else if (a.equals("media_service/GetStreamUri") && !TOKEN.equals(text(op, "ProfileToken"))) { fault(ex, "Sender", "ter:NoProfile"); return; }
        else if (a.equals("media_service/GetStreamUri"))
            r = "<trt:GetStreamUriResponse xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\"><trt:MediaUri><tt:Uri>rtsp://127.0.0.1:" + c.rtspPort + "/"
                + esc(c.at("network/general", "NETINFO").optString("RTSPURL0").replaceFirst("^rtsp://[^/]*/", ""))
                + "</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>";
        // Every other operation gets ActionNotSupported, GetSystemDateAndTime among them. An ONVIF
        // device answers GetSystemDateAndTime, and answers it without authentication, whereas here
        // a request without a valid UsernameToken is refused as NotAuthorized before the operation
        // is even looked at.
        if (r == null) fault(ex, "Receiver", "ter:ActionNotSupported");
        else { ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8"); Camera.send(ex, 200, ENV + "><s:Body>" + r + "</s:Body></s:Envelope>"); }
    }

    /** UsernameToken with PasswordDigest = Base64(SHA-1(nonce ++ Created ++ password)) for the camera's admin account. */
    static boolean authorized(Camera c, Element e) {
        try {
            Element t = first(e, "UsernameToken");
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            d.update(Base64.getDecoder().decode(text(t, "Nonce")));
            d.update(text(t, "Created").getBytes(UTF_8));
            d.update(c.password.getBytes(UTF_8));
            return c.user.equals(text(t, "Username")) && Base64.getEncoder().encodeToString(d.digest()).equals(text(t, "Password"));
        } catch (Exception x) { return false; }
    }

    /**
     * Every fault is sent with HTTP status 400, whatever its code. The SOAP 1.2 HTTP binding maps
     * an s:Receiver fault to status 500, so the ActionNotSupported reply differs from that
     * binding.
     */
    static void fault(HttpExchange ex, String code, String sub) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        Camera.send(ex, 400, ENV + " xmlns:ter=\"http://www.onvif.org/ver10/error\"><s:Body><s:Fault><s:Code><s:Value>s:" + code + "</s:Value><s:Subcode><s:Value>"
            + sub + "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">" + sub.substring(4) + "</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>");
    }

    static Element parse(byte[] b) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(b)).getDocumentElement();
    }
    static Element first(Element e, String tag) { return (Element) e.getElementsByTagNameNS("*", tag).item(0); }
    static String text(Element e, String tag) { Element x = first(e, tag); return x == null ? "" : x.getTextContent().trim(); }
    static String url(Camera c, String service) { return "http://127.0.0.1:" + c.httpPort + "/onvif/" + service; }
    static String enc(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20"); }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
