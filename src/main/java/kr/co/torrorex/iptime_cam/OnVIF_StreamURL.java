/*
 * Makes three authenticated SOAP calls to an ONVIF camera on a background thread and hands the
 * resulting RTSP URI to the listener on the UI thread. doInBackground chains the calls through
 * post. The device service URL found by discovery gives the media service address, and that
 * service then returns the profile list and the stream URI for the first profile's token. post
 * stores each HTTP 200 answer in mAnswer, so each step must read its answer before the next post
 * replaces it.
 */
package kr.co.torrorex.iptime_cam;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;

import kr.co.torrorex.iptime_cam.utils.OnVIF_Result;

/**
 * Asks an ONVIF camera for its RTSP stream URI with the typed account (WS-Security UsernameToken):
 * GetCapabilities (media service address), GetProfiles, GetStreamUri of the first profile.
 * Result: 0 with the URI, the HTTP status when the camera refuses, -1 on any other failure.
 */
public class OnVIF_StreamURL extends AsyncTask<Void, Void, Integer> {
    private ipCAM_Obj mCamObj;
    private OnVIF_Result mDelegate;
    private String mUri;
    /**
     * Root of the latest HTTP 200 answer; a refused call leaves the previous answer in place, so
     * each step reads it only after its own 200.
     */
    private Element mAnswer;

    public OnVIF_StreamURL(Context context, ipCAM_Obj obj, OnVIF_Result listener) {
        mCamObj = obj;
        mDelegate = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            int code = post(mCamObj.onVIF_URL, "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Category>Media</Category></GetCapabilities>");
            // Any code other than 200, such as 401 for a rejected account, ends the chain and is
            // passed on as the result.
            if (code != 200) return code;
            // A missing Media element makes item(0) null and throws, and an empty XAddr makes the
            // next URL invalid; both cases end as -1.
            String media = NetworkUtils.text((Element) mAnswer.getElementsByTagNameNS("*", "Media").item(0), "XAddr");

            code = post(media, "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>");
            if (code != 200) return code;
            // getAttribute returns an empty string when the first profile has no token.
            String token = ((Element) mAnswer.getElementsByTagNameNS("*", "Profiles").item(0)).getAttribute("token");

            // The token is escaped so that characters such as & or < in it cannot break the XML
            // body.
            code = post(media, "<GetStreamUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><StreamSetup>"
                    + "<Stream xmlns=\"http://www.onvif.org/ver10/schema\">RTP-Unicast</Stream>"
                    + "<Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>RTSP</Protocol></Transport></StreamSetup>"
                    + "<ProfileToken>" + TextUtils.htmlEncode(token) + "</ProfileToken></GetStreamUri>");
            if (code != 200) return code;
            mUri = NetworkUtils.text((Element) mAnswer.getElementsByTagNameNS("*", "MediaUri").item(0), "Uri");
            // An empty Uri counts as a failure even though the camera answered 200.
            return mUri.length() > 0 ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread; mUri stays null for every result other than 0.
        mDelegate.onVIF_result(result, mUri);
    }

    /* SOAP 1.2 POST with a UsernameToken (PasswordDigest); keeps the parsed answer on HTTP 200 */
    int post(String url, String body) throws Exception {
        // Each request gets a fresh random 16-byte nonce, sent Base64-encoded next to the digest.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        // Created is in UTC, to the second, with a literal Z; Locale.US keeps the digits ASCII
        // whatever the device language.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = fmt.format(new Date());
        // PasswordDigest is Base64(SHA-1(nonce bytes + Created text + password)), so the Created
        // string that is sent must be exactly the one hashed here.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update(created.getBytes("UTF-8"));
        sha1.update(mCamObj.mCam_PW.getBytes("UTF-8"));
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Header>"
                + "<Security s:mustUnderstand=\"1\" xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><UsernameToken>"
                + "<Username>" + TextUtils.htmlEncode(mCamObj.mCam_ID) + "</Username>"
                + "<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">"
                + Base64.encodeToString(sha1.digest(), Base64.NO_WRAP) + "</Password>"
                + "<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-soap-message-security-1.0#Base64Binary\">"
                + Base64.encodeToString(nonce, Base64.NO_WRAP) + "</Nonce>"
                + "<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" + created + "</Created>"
                + "</UsernameToken></Security></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The connect and read timeouts are 5 s each, so one call can take about 10 s before
            // it fails.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            OutputStream os = con.getOutputStream();
            os.write(xml.getBytes("UTF-8"));
            os.close();
            int code = con.getResponseCode();
            // The body is parsed only on 200; for any other code the stream is left unread and
            // only the code is returned.
            if (code == 200) mAnswer = NetworkUtils.parse(con.getInputStream());
            return code;
        } finally {
            // The connection is released even when writing or parsing throws.
            con.disconnect();
        }
    }
}
