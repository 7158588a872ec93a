/*
 * Finds ONVIF cameras on the local network with one WS-Discovery probe and turns each reply into
 * an ipCAM_Obj. discoverDevices sends the probe over UDP and collects replies until the time runs
 * out or the CancelSignal is set. It parses each reply with parse and maps every ProbeMatch
 * through toCamObj, which reads the address with text and the camera facts with scope. Each device
 * is kept once, keyed by its device service URL, and the whole list goes to the callback in a
 * single call on the calling thread.
 */
package kr.co.torrorex.iptime_cam;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kr.co.torrorex.iptime_cam.utils.OnWSDiscoverResult;

public class NetworkUtils {
    /**
     * Shared with the caller: bCancel is checked before each receive, so setting it ends the loop
     * after the current wait of up to 300 ms.
     */
    public static class CancelSignal {
        public boolean bCancel = false;
    }

    /**
     * Total listening window, in milliseconds, for one discovery run.
     */
    static final int DISCOVERY_TIME = 3000;

    /**
     * WS-Discovery (ONVIF NetworkVideoTransmitter) on the LAN; the target is the system property
     * wsdiscovery.address (default: the standard multicast group). Blocks for up to DISCOVERY_TIME
     * ms and then calls cb once on this thread. bAll: keep every ONVIF device; false: only our CAMs.
     */
    public static void discoverDevices(OnWSDiscoverResult cb, boolean bAll, CancelSignal c) {
        ArrayList<ipCAM_Obj> list = new ArrayList<ipCAM_Obj>();
        // Holds the URLs already listed, so a device that answers more than once is added only
        // once.
        HashSet<String> found = new HashSet<String>();
        // Each call gets a new MessageID, and the probe asks only for devices of the ONVIF
        // NetworkVideoTransmitter type.
        String probe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
                + "<e:Header><w:MessageID>uuid:" + UUID.randomUUID() + "</w:MessageID>"
                + "<w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>"
                + "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header>"
                + "<e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>";
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket();
            byte[] data = probe.getBytes("UTF-8");
            // Port 3702 is the WS-Discovery port; setting wsdiscovery.address sends the probe to
            // that address instead of the multicast group.
            sock.send(new DatagramPacket(data, data.length,
                    InetAddress.getByName(System.getProperty("wsdiscovery.address", "239.255.255.250")), 3702));
            // One buffer sized for the largest UDP payload is reused for every reply; only
            // p.getLength() bytes of it belong to the current packet.
            byte[] buf = new byte[65535];
            long end = System.currentTimeMillis() + DISCOVERY_TIME;
            while ((c == null || !c.bCancel) && System.currentTimeMillis() < end) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                // The short timeout rechecks the cancel flag and the deadline every 300 ms even
                // when nobody answers, so the last wait can end up to 300 ms past the deadline.
                sock.setSoTimeout(300);
                try {
                    sock.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // A reply that is not XML, or a match that throws in toCamObj, drops the rest of
                // that packet but does not stop the loop.
                try {
                    // The lookup matches by local name in any namespace, so replies that use
                    // different prefixes are read the same way.
                    NodeList matches = parse(new ByteArrayInputStream(p.getData(), 0, p.getLength())).getElementsByTagNameNS("*", "ProbeMatch");
                    for (int i = 0; i < matches.getLength(); i++) {
                        ipCAM_Obj obj = toCamObj((Element) matches.item(i));
                        // When bAll is false, only devices that toCamObj marks as our CAM pass;
                        // found.add comes last, so a device that was filtered out never takes a
                        // URL slot.
                        if (obj != null && (bAll || obj.bipTIME_CAM) && found.add(obj.onVIF_URL))
                            list.add(obj);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        } finally {
            // The socket is closed on every path, including a failed send; the callback below
            // still runs, with whatever was found, which may be nothing.
            if (sock != null) sock.close();
        }
        cb.onDiscoveredResult(list);
    }

    /**
     * A new namespace-aware parser is built on each call; without namespace awareness, the
     * getElementsByTagNameNS lookups on the result would not match.
     */
    static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(in).getDocumentElement();
    }

    static String text(Element e, String tag) {
        // Takes the first descendant with this local name and trims its text; an empty string when
        // there is none, so callers can split it or check its length without a null check.
        NodeList l = e.getElementsByTagNameNS("*", tag);
        return l.getLength() > 0 ? l.item(0).getTextContent().trim() : "";
    }

    static String scope(String[] scopes, String prefix) throws Exception {
        for (String s : scopes)
            if (s.startsWith(prefix)) return URLDecoder.decode(s.substring(prefix.length()), "UTF-8");
        return null;
    }

    /* ProbeMatch -> camera: XAddrs gives the device service, Scopes the name, model and our CAM's facts */
    static ipCAM_Obj toCamObj(Element m) throws Exception {
        String xaddr = null;
        for (String s : text(m, "XAddrs").split("\\s+"))
            if (s.startsWith("http://")) { xaddr = s; break; }
        // With no http address the match is skipped; empty XAddrs splits into one empty string and
        // also ends here.
        if (xaddr == null) return null;
        URL u = new URL(xaddr);
        ipCAM_Obj obj = new ipCAM_Obj();
        obj.ipCamAddr = u.getHost();
        obj.onVIF_URL = xaddr;
        // URL.getPort returns -1 when the address has no explicit port, which for http means 80.
        obj.onVif_port = u.getPort() == -1 ? 80 : u.getPort();
        obj.port = -1;
        String[] sc = text(m, "Scopes").split("\\s+");
        String name = scope(sc, "onvif://www.onvif.org/name/"), v;
        // The hardware scope gives the model; without it the model falls back to the name, and
        // both are null when Scopes is empty.
        obj.modelName = (v = scope(sc, "onvif://www.onvif.org/hardware/")) != null ? v : name;
        obj.efm_cam_name_from_onvif = name;
        // Only an x-cam vendor scope of exactly 1 marks the device as our CAM; a missing scope
        // gives false.
        obj.bipTIME_CAM = "1".equals(scope(sc, "x-cam://vendor/"));
        // A value that is not a number makes parseInt throw out of toCamObj.
        if ((v = scope(sc, "x-cam://http_port/")) != null) obj.efm_http_port = Integer.parseInt(v);
        if ((v = scope(sc, "x-cam://key/")) != null) obj.efm_onvif_serial = v;
        if ((v = scope(sc, "x-cam://default_admin/")) != null) obj.efm_default_admin = Integer.parseInt(v);
        return obj;
    }
}
