/*
 * Process-wide static state for one camera session's login, model, network, DDNS and stream
 * values, read and written through the class itself. clearValue resets most of it to null or fixed
 * defaults, while the final constants never change.
 */
package kr.co.torrorex.iptime_cam.utils;

public class iptimeSettings {

    public static String sessionKey;

    public static final int MODEL_C200 = 0;
    public static final int MODEL_C200E = 1;
    /**
     * clearValue resets this to 0, the same value as MODEL_C200.
     */
    public static int MODEL_ID;

    public static String cameraModel;
    public static String cameraName;
    public static String id;
    public static String pw;
    public static int http_port;

    public static final int SETTING_BY_WIRED = 0;
    public static final int SETTING_BY_WIRELESS = 1;
    public static int networkType;

    public static String wireless_ssid;
    public static String wireless_pw;
    public static String changed_ssid;  // for ssid info.

    public static boolean bComplete;
    public static boolean bDdnsRegisterSuccess;

    public static String ddnsAddress;           // ddns id
    public static String email;                 // ddns email

    public static String internalName;

    public static String firm_version;

    public static String ip_addr;

    public static final String IPTIME_C200_RTSP_STREAM_URL_0 = "stream_ch00_0";
    public static final String IPTIME_C200_RTSP_STREAM_URL_1 = "stream_ch00_1";


    public static String onVIF_stream_url;
    public static String onVIF_stream_url_1;
    public static String onVIF_stream_url_2;
    public static String onVIF_random_key;

    /**
     * internalName and firm_version are not assigned here, so they keep their values across a
     * reset.
     */
    public static void clearValue() {
        MODEL_ID = 0;

        bComplete = false;
        bDdnsRegisterSuccess = false;

        cameraModel = null;
        cameraName = null;
        id = null;
        pw = null;

        // 1 equals SETTING_BY_WIRELESS, so after a reset the network type is wireless.
        networkType = 1;

        wireless_ssid = null;
        wireless_pw = null;

        changed_ssid = null;

        onVIF_random_key = null;

        ddnsAddress = null;         // ddns id
        email = null;               // ddns email

        // 80 and 554 are the standard HTTP and RTSP ports.
        http_port = 80;
        rtsp_port = 554;

        ip_addr = null;

        onVIF_stream_url = null;
        onVIF_stream_url_1 = null;
        onVIF_stream_url_2 = null;

        sessionKey = null;
    }

    /**
     * This is declared after clearValue but is still a static field of the class, so that method
     * can assign it regardless of where it appears.
     */
    public static int rtsp_port;
}
