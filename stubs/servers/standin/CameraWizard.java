// Stand-in for the camera's DDNS registration as the set-up wizard drives it (iux_set ApplyDDNS with host and e-mail, then
// the wizard polls network/ddns act=status until DDNS.status leaves 0), written from what the app's ddns_fragment sends and reads.
package standin;

import org.json.JSONObject;

public class CameraWizard {
    /** DDNS.status: 0 while the camera registers with the DDNS server, 0x1001 once registered. */
    public static void install(Camera c) {
        c.onSet("ApplyDDNS", f -> {
            JSONObject d = c.at("network/ddns", "DDNS");
            Camera.put(d, "host", f.get("host"));
            Camera.put(d, "email", f.get("email"));
            Camera.put(d, "status", 0);
            Camera.daemon(() -> {
                try { Thread.sleep(200); } catch (InterruptedException e) {}
                synchronized (c) { if (d == c.at("network/ddns", "DDNS")) Camera.put(d, "status", 0x1001); }
            });
            return "ok";
        });
    }
}
