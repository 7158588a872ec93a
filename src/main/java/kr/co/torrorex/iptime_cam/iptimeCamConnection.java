/*
 * Static HTTP helpers that talk to a network camera's CGI endpoints, to a DDNS lookup service and
 * to a firmware version host, for PTZ, NAS, captcha, backup, snapshot, upload and connection-list
 * features. Every call gets a base URL from the ipCAM_Obj: the DDNS host name plus the external
 * port when iptimeCAM_connected_external is set, otherwise the local address plus the HTTP port.
 * checkNetworkChannel sets up that choice by racing a direct probe against a DDNS port lookup.
 * getQuery and postQuery spot a "//session_timeout" reply, log in again through sessionRefresh,
 * store the new session on the camera object and through MainActivity, then retry once. Failures
 * come back as null, -1, false or "fail" rather than as exceptions.
 */
package kr.co.torrorex.iptime_cam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kr.co.torrorex.iptime_cam.utils.HandleDDNSString;
import kr.co.torrorex.iptime_cam.utils.Utils;
import kr.co.torrorex.iptime_cam.utils.iptimeCAM_settings;

import org.json.JSONObject;

public class iptimeCamConnection {
    private static int nDDNSConnected = -1;
    private static int nIPConnected = -1;
    /**
     * Put into both coordinates of the Point from requestPTZ_position when the camera reports no
     * PTZ support; -0x800 is -2048.
     */
    public static final int PTZ_NOT_SUPPORT_MODEL = -0x800;
    /**
     * Returned in place of a response body by sessionRefresh, getQuery and postQuery when the
     * camera needs a captcha before it will accept a login.
     */
    public static final String CAPTCHA_NEEDED = "need_captcha";

    /**
     * Used in finally blocks where the stream may never have been opened or may already be closed.
     * Null is ignored and any close error is swallowed.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Form-encodes with UTF-8. If encoding throws (a null argument, for example), the input is
     * returned unchanged, so a null stays null and String.format prints it as "null".
     */
    private static String encodeParam(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (Exception ignored) {
            return s;
        }
    }

    /**
     * GET helper that returns the body text of either the success response or the error response.
     * It returns null only when no StringBuffer was created, meaning the failure came before
     * reading began. If the read itself fails, the text read so far is returned.
     */
    static public String sendViaHttpURLConnection(String urlStr, int connection_timeout, int read_timeout, String session_id) {
        String ret = null;
        HttpURLConnection con = null;
        StringBuffer sb = null;

        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(connection_timeout);
            con.setReadTimeout(read_timeout);
            con.setUseCaches(false);
            con.setDoInput(true);
            // Referer is the request URL itself. "Connection: close" asks the server to end the
            // connection after the reply.
            con.setRequestProperty("Referer", urlStr);
            con.setRequestProperty("Connection", "close");

            // a session id carrying the marker is a Basic auth token instead of a cookie
            if (session_id != null) {
                // Callers such as get_ddns_register_info and get_iptime_cam_motion_data build the
                // token as the marker followed by base64 "user:pass". Every occurrence of the
                // marker is removed before the header is sent.
                if (session_id.contains("||::^^::||")) {
                    con.setRequestProperty("Authorization", "Basic " + session_id.replace("||::^^::||", ""));
                } else {
                    con.setRequestProperty("Cookie", "efm_session_id=" + session_id);
                }
            }

            con.setRequestMethod("GET");

            InputStreamReader isr;
            // getResponseCode is what actually sends the request. For a non-200 status the body
            // comes from the error stream, so a 401 page reaches the caller as text, not as null.
            // If the error stream is null, the InputStreamReader constructor throws and the method
            // returns null.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                isr = new InputStreamReader(is);
            } else {
                InputStream es = con.getErrorStream();
                isr = new InputStreamReader(es);
            }

            BufferedReader br = new BufferedReader(isr);
            sb = new StringBuffer();
            char buffer[] = new char[1500];

            while (true) {
                // Reads at most 1499 chars per pass and appends only what was read. The loop ends
                // when read returns -1 (or 0), and the line breaks are kept.
                int This_read = br.read(buffer, 0, buffer.length - 1);
                if (This_read > 0)
                    sb.append(buffer, 0, This_read);
                else
                    break;
            }

            br.close();

        } catch (Exception e) {
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        if (sb != null) {
            ret = sb.toString();
        }

        return ret;
    }

    /**
     * POST variant of the GET helper. params is written as the UTF-8 request body before the
     * response is read. Unlike the GET helper, any exception here, including one during reading,
     * gives null. readLine drops line breaks, so a multi-line reply comes back as one joined line.
     * A null params throws inside the try and also gives null.
     */
    static public String sendviaHttpURLConnectionPost (String urlStr, String params, int connection_timeout, int read_timeout, String session_id) {

        String ret = null;
        HttpURLConnection con = null;
        StringBuffer sb = null;
        try {

            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(connection_timeout);
            con.setReadTimeout(read_timeout);
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setRequestMethod("POST");

            con.setDoOutput(true);
            con.setRequestProperty("Referer", urlStr);
            con.setRequestProperty("Connection", "close");

            if (session_id != null) {
                if (session_id.contains("||::^^::||")) {
                    con.setRequestProperty("Authorization", "Basic " + session_id.replace("||::^^::||", ""));
                } else {
                    con.setRequestProperty("Cookie", "efm_session_id=" + session_id);
                }
            }

            // The body must be written to the output stream before getResponseCode; setDoOutput
            // above is required for getOutputStream to work.
            OutputStream os = con.getOutputStream();
            os.write(params.getBytes("utf-8"));
            os.flush();
            os.close();

            InputStreamReader isr;

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                isr = new InputStreamReader(is);
            } else {
                InputStream es = con.getErrorStream();
                isr = new InputStreamReader(es);
            }

            BufferedReader br = new BufferedReader(isr);
            sb = new StringBuffer();

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();

        } catch (Exception e) {
            sb = null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        if (sb != null) {
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * Unauthenticated GET of the main page with 10 s timeouts. sessionRefresh reads
     * SESSION.use_captcha from this JSON to decide whether a plain login can work.
     */
    public static String getNeedCaptcha (String iptime_base_url) {

        String ret = null;
        try {
            ret = sendViaHttpURLConnection(iptime_base_url + "/cgi/iux_get.cgi?tmenu=base&smenu=main", 10000, 10000, null);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * POSTs credentials to login_handler.cgi. On HTTP 200 the body is returned as the session id
     * that postQuery and getQuery store. Any other status returns the literal "fail", and an
     * exception returns null. The username and password are form-encoded, while the captcha file
     * name and answer are inserted as given, with null replaced by an empty string.
     */
    public static String Login (boolean use_captcha, String iptime_base_url, String username, String password, String captcha_image_name, String captcha_answer) {

        String loginUrl = iptime_base_url + "/login_handler.cgi";
        HttpURLConnection con = null;
        StringBuffer sb = null;

        String ret = null;
        boolean isFailed = false;
        try {
            URL url = new URL(loginUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setRequestMethod("POST");

            con.setDoOutput(true);
            con.setRequestProperty("Referer", loginUrl);
            con.setRequestProperty("Connection", "close");

            String parameters;
            String encUsername = URLEncoder.encode(username, "utf-8");
            String encPassword = URLEncoder.encode(password, "utf-8");

            // Example: username "a b" and password "x&y" give
            // "act=session_id&captcha_on=0&username=a+b&passwd=x%26y".
            if (!use_captcha) {
                parameters = String.format("act=session_id&captcha_on=0&username=%s&passwd=%s",
                        encUsername, encPassword);
            } else {
                String capture_file = captcha_image_name == null ? "" : captcha_image_name;
                String capture_code = captcha_answer == null ? "" : captcha_answer;
                parameters = String.format("act=session_id&captcha_on=1&captcha_file=%s&captcha_code=%s&username=%s&passwd=%s",
                        capture_file, capture_code, encUsername, encPassword);
            }

            OutputStream os = con.getOutputStream();
            os.write(parameters.getBytes("utf-8"));
            os.flush();
            os.close();

            InputStreamReader isr;
            int nResponseCode = con.getResponseCode();
            if (nResponseCode == HttpURLConnection.HTTP_OK) {
                isr = new InputStreamReader(con.getInputStream());
            } else {
                isr = new InputStreamReader(con.getErrorStream());
            }

            BufferedReader br = new BufferedReader(isr);
            sb = new StringBuffer();

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();
            // The error body is still read, but this flag makes the method return "fail" instead
            // of that body.
            if (nResponseCode != HttpURLConnection.HTTP_OK) {
                isFailed = true;
            }
        } catch (Exception e) {
            sb = null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        if (isFailed) {
            return "fail";
        } else if (sb != null) {
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * Thin wrapper over the GET helper with the session id. The helper already swallows
     * exceptions, so failure shows as null.
     */
    public static String getDDNS_config(String iptime_base_url, String session_id) {

        String ret = null;
        try {
            ret = sendViaHttpURLConnection(iptime_base_url + "/cgi/iux_get.cgi?tmenu=network&smenu=ddns&act=config", 10000, 10000, session_id);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Same pattern as getDDNS_config, for the DDNS status query.
     */
    public static String getDDNS_status(String iptime_base_url, String session_id) {

        String ret = null;
        try {
            ret = sendViaHttpURLConnection(iptime_base_url + "/cgi/iux_get.cgi?tmenu=network&smenu=ddns&act=status", 10000, 10000, session_id);
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Same pattern, for the camera info query under the app menu.
     */
    public static String get_iptimecam_info(String iptime_base_url, String session_id) {

        String ret = null;
        try {
            ret = sendViaHttpURLConnection(iptime_base_url + "/cgi/iux_get.cgi?tmenu=app&smenu=apply&act=caminfo", 10000, 10000, session_id);
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * POSTs a DDNS registration with form-encoded host and email and a 15 s read timeout. The
     * session id goes only into the efm_session_id cookie; the Basic-token marker is not checked
     * here. It returns the success or error body, or null on any exception, including a null host
     * or email passed to URLEncoder.
     */
    public static String register_DDNS (String iptime_base_url, String host_name, String email, String session_id) {

        String url = iptime_base_url + "/cgi/iux_set.cgi";
        HttpURLConnection con = null;
        StringBuffer sb = null;
        String ret = null;

        try {
            URL tmpUrl = new URL(url);
            con = (HttpURLConnection) tmpUrl.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setRequestMethod("POST");

            con.setDoOutput(true);
            con.setRequestProperty("Referer", url);
            con.setRequestProperty("Connection", "close");

            if (session_id != null) {
                con.setRequestProperty("Cookie", "efm_session_id=" + session_id);
            }

            String parameters  = String.format("tmenu=network&smenu=ddns&service_name=ApplyDDNS&host=%s&email=%s",
                    URLEncoder.encode(host_name, "utf-8"), URLEncoder.encode(email, "utf-8"));

            OutputStream os = con.getOutputStream();
            os.write(parameters.getBytes("utf-8"));
            os.flush();
            os.close();

            InputStreamReader isr;
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                isr = new InputStreamReader(is);
            } else {
                InputStream es = con.getErrorStream();
                isr = new InputStreamReader(es);
            }

            BufferedReader br = new BufferedReader(isr);
            sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            br.close();

        } catch (Exception e) {
            sb = null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        if (sb != null) {
            ret = sb.toString();
        }
        return ret;
    }

    public static Point requestPTZ_position(ipCAM_Obj sourceCam) {

        Point pos = null;
        String ptzreturn;
        String base_url;

        if (sourceCam.iptimeCAM_connected_external) {
            base_url = String.format("http://%s.iptimecam.com:%d", sourceCam.iptimeCAM_ddns_host, sourceCam.iptimeCAM_ext_http_port);
        } else {
            base_url = String.format("http://%s:%d", sourceCam.ipCamAddr, sourceCam.iptimeCAM_http_port);
        }

        String Target_URL = base_url + "/cgi/iux_get.cgi?tmenu=player&smenu=live&act=ptz";

        // Returns null when no body came back, or when the JSON lacks PTZ.Cur_x or PTZ.Cur_y or
        // those strings are not integers.
        ptzreturn = sendViaHttpURLConnection(Target_URL, 10000, 10000, sourceCam.m_session_id);
        if (ptzreturn != null) {
            pos = new Point();

            // This substring test runs before any JSON parsing, so "none" anywhere in the reply
            // marks the model as unsupported.
            if (ptzreturn.contains("none")) {
                pos.x = PTZ_NOT_SUPPORT_MODEL;
                pos.y = PTZ_NOT_SUPPORT_MODEL;
            } else {
                try {
                    JSONObject ptz_json_obj = new JSONObject(ptzreturn);
                    JSONObject Obj0 = ptz_json_obj.getJSONObject("PTZ");

                    pos.x = Integer.parseInt(Obj0.getString("Cur_x"));
                    pos.y = Integer.parseInt(Obj0.getString("Cur_y"));
                } catch (Exception ignored) {
                    pos = null;
                }
            }
        }

        return pos;
    }

    /**
     * Sends a PTZ command and returns the POST helper's result. A non-null new_position means an
     * absolute "manual" move to its x/y, with a 25 s read timeout; cmd is then ignored. Otherwise
     * cmd picks a direction start or "center" (35 s). Any other cmd value sends "Run=" with
     * nothing after it. The connect timeout is always 10 s; the timeout variable only sets the
     * read timeout.
     */
    public static String requestPTZControl(int cmd, ipCAM_Obj sourceCam, Point new_position) {
        String postParam = null;
        int timeout = 10000;
        String base_url;

        if (sourceCam.iptimeCAM_connected_external) {
            base_url = String.format("http://%s.iptimecam.com:%d", sourceCam.iptimeCAM_ddns_host, sourceCam.iptimeCAM_ext_http_port);
        } else {
            base_url = String.format("http://%s:%d", sourceCam.ipCamAddr, sourceCam.iptimeCAM_http_port);
        }

        String Target_URL = base_url + "/cgi/iux_set.cgi";

        if (new_position != null) {

            timeout = 25000;
            // Example: Point(120, 45) gives "...&Run=manual&Xpoint=120&Ypoint=45".
            postParam = String.format("tmenu=camera&smenu=camera_setup&service_name=ApplyPTZ&Run=manual&Xpoint=%d&Ypoint=%d",
                    new_position.x, new_position.y);

        } else {
            postParam = "tmenu=camera&smenu=camera_setup&service_name=ApplyPTZ&Run=";

            // 0: left, 1: up, 2: right, 3: down, 6: home
            switch (cmd) {
                case 0:
                    postParam += "start&Direction=left";
                    break;

                case 2:
                    postParam += "start&Direction=right";
                    break;

                case 1:
                    postParam += "start&Direction=up";
                    break;

                case 3:
                    postParam += "start&Direction=down";
                    break;

                case 6:
                    // Home needs a longer read timeout than a direction start; example: cmd 6
                    // gives "...ApplyPTZ&Run=center" with 35000 ms.
                    timeout = 35000;
                    postParam += "center";
                    break;

            }
        }

        String result = iptimeCamConnection.sendviaHttpURLConnectionPost(Target_URL, postParam, 10000, timeout, sourceCam.m_session_id);
        return result;
    }

    /**
     * Asks the DDNS lookup service which ports are registered for a host and email. The fixed
     * credential string is wrapped in the marker form so the POST helper sends it as a Basic
     * Authorization header. Host and email go into the query without URL encoding. The reply is
     * whatever text the service returns; check_ddns_host splits it on '/'.
     */
    public static String get_ddns_register_info(String iptimeCam, String email) {

        String search_url = String.format("http://camddns.example/cam_ddns/ddns_search_by_host.php");
        String session_id = "||::^^::||" + Base64.encodeToString(String.format("DDNS_USER:DDNS_PASSWORD").getBytes(), Base64.NO_WRAP);
        String enc_data = null;

        // if encoding fails, the plain query is sent
        try {
            enc_data = String.format("search_method=getallport&host=%s.iptimecam.com&email=%s", iptimeCam, email);
            // The query text is replaced by whatever HandleDDNSString.getString returns. A null
            // result makes this method return null without sending anything.
            enc_data = HandleDDNSString.getString(enc_data);
        } catch (Exception ignored) {
        }
        if (enc_data == null) return null;

        // The whole processed query travels as the single form field "sg".
        String postParam = "sg=" + enc_data;
        String result = null;
        try {
            result = iptimeCamConnection.sendviaHttpURLConnectionPost(search_url, postParam, 10000, 10000, session_id);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * GET with Basic credentials built from User and Passwd through the marker form. getBytes uses
     * the platform default charset.
     */
    public static String get_iptime_cam_motion_data(String query_url, String User, String Passwd) {
        String ret_data = null;
        try {
            String session_id = "||::^^::||"
                    + Base64.encodeToString(String.format("%s:%s", User, Passwd).getBytes(), Base64.NO_WRAP);
            ret_data = iptimeCamConnection.sendViaHttpURLConnection(query_url, 10000, 10000, session_id);
        } catch (Exception e) {

        }
        return ret_data;
    }

    /**
     * Uploads a file as multipart/form-data to iux_set.cgi. send_voice selects the voice-playback
     * fields (app/apply/ApplyPlayVoice, part VoiceFile, 10 s read) or the settings-restore fields
     * (camera/system_setup/ApplyRestore, part RestoreFile, 30 s read). It returns the response or
     * error body, or null if anything throws. Only the session cookie is set, never Basic auth.
     */
    public static String send_file(ipCAM_Obj target, String filePath, boolean send_voice) {
        StringBuffer sb = null;
        HttpURLConnection conn = null;
        FileInputStream fileIn = null;
        PrintWriter writer = null;
        try {
            String serverUrl;
            if (target.iptimeCAM_connected_external) {
                serverUrl = String.format("http://%s.iptimecam.com:%d", target.iptimeCAM_ddns_host, target.iptimeCAM_ext_http_port);
            } else {
                serverUrl = String.format("http://%s:%d", target.ipCamAddr, target.iptimeCAM_http_port);
            }

            serverUrl += "/cgi/iux_set.cgi";

            URL url = new URL(serverUrl);
            conn = (HttpURLConnection) url.openConnection();

            if (target.m_session_id != null) {
                conn.setRequestProperty("Cookie", "efm_session_id=" + target.m_session_id);
            }

            conn.setRequestProperty("Referer", serverUrl);
            conn.setRequestProperty("Connection", "close");
            // The header declares BOUNDARY_STRING. Each part starts with "--" plus it, and the
            // closing delimiter adds a trailing "--". The CRLF in front of that closing delimiter
            // ends the file bytes.
            String BOUNDARY_STRING = "--------ipcamFileTransferBoundary";
            String boundary = "--" + BOUNDARY_STRING;
            String endBoundary = "\r\n" + boundary + "--" + "\r\n";
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY_STRING);

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(send_voice ? 10000 : 30000);

            OutputStream httpOut = conn.getOutputStream();

            // The PrintWriter and the raw file bytes share httpOut. The text headers must be
            // flushed before raw bytes are written, or the bytes could land ahead of the buffered
            // text.
            writer = new PrintWriter(new OutputStreamWriter(httpOut, "UTF-8"), true);
            writer.append(boundary).append("\r\n");

            if (send_voice) {
                writer.append("Content-Disposition: form-data; name=\"tmenu\"\r\n").append("\r\n").append("app").append("\r\n");
            } else {
                writer.append("Content-Disposition: form-data; name=\"tmenu\"\r\n").append("\r\n").append("camera").append("\r\n");
            }

            writer.append(boundary).append("\r\n");
            if (send_voice) {
                writer.append("Content-Disposition: form-data; name=\"smenu\"\r\n").append("\r\n").append("apply").append("\r\n");
            } else {
                writer.append("Content-Disposition: form-data; name=\"smenu\"\r\n").append("\r\n").append("system_setup").append("\r\n");
            }

            writer.append(boundary).append("\r\n");
            if (send_voice) {
                writer.append("Content-Disposition: form-data; name=\"service_name\"\r\n").append("\r\n")
                        .append("ApplyPlayVoice").append("\r\n");
            } else {
                writer.append("Content-Disposition: form-data; name=\"service_name\"\r\n").append("\r\n")
                        .append("ApplyRestore").append("\r\n");
            }

            writer.append(boundary).append("\r\n");
            if (send_voice) {
                writer.append("Content-Disposition: form-data; name=\"VoiceFile\"; filename=\"VoiceFile\"\r\n");
            } else {
                writer.append("Content-Disposition: form-data; name=\"RestoreFile\"; filename=\"settingFile\"\r\n");
            }

            writer.append("Content-Type: application/octet-stream\r\n\r\n");
            // This flush sets the order: every part header and the octet-stream header reach the
            // socket before any file byte.
            writer.flush();

            File send_file = new File(filePath);
            fileIn = new FileInputStream(send_file);
            // The buffer holds the whole file in one array. The minimum of 1 matters because a
            // zero-length buffer makes read return 0 instead of -1, and this loop would never end
            // for an empty file.
            byte[] buffer = new byte[Math.max((int)send_file.length(), 1)];
            int read;

            while ((read = fileIn.read(buffer)) != -1) {
                httpOut.write(buffer, 0, read);
            }

            httpOut.flush();
            fileIn.close();

            // Written through the writer after the raw bytes. Closing the writer also closes
            // httpOut, so the request body is complete before getResponseCode.
            writer.write(endBoundary);
            writer.flush();
            writer.close();

            // Both branches only pick the stream; a 4xx or 5xx body is returned like a success
            // body, so callers must inspect the text.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                sb = new StringBuffer();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;
                sb = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
            } else {
                sb = new StringBuffer();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));

                String line;
                sb = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                br.close();
            }
        } catch (Exception e) {
        } finally {
            // These closes are harmless after the normal path already closed them. They cover the
            // paths where an exception skipped the earlier close calls.
            closeQuietly(fileIn);
            closeQuietly(writer);
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The voice file is removed whether or not the upload worked; a restore file is left in
        // place.
        if (send_voice) {
            // remove voice file.
            File del_file = new File(filePath);
            if (del_file.exists()) {
                del_file.delete();
            }
        }

        String ret = null;
        if (sb != null) ret = sb.toString();
        return ret;
    }

    /**
     * Logs in again with the camera's stored ID and password and returns a session id, "fail",
     * null, or CAPTCHA_NEEDED. It first fetches the main page. If that JSON has
     * SESSION.use_captcha equal to 1, it stops before logging in. A missing reply or a parse error
     * skips the check and goes straight to a captcha-less login.
     */
    public static String sessionRefresh(ipCAM_Obj nasObj) {
        String session_id = null;
        String base_url;

        if (nasObj.iptimeCAM_connected_external) {
            base_url = String.format("http://%s.iptimecam.com:%d", nasObj.iptimeCAM_ddns_host, nasObj.iptimeCAM_ext_http_port);
        } else {
            base_url = String.format("http://%s:%d", nasObj.ipCamAddr, nasObj.iptimeCAM_http_port);
        }

        String captcha_processing = getNeedCaptcha(base_url);

        if (captcha_processing != null) {
            try {
                JSONObject ret1 = new JSONObject(captcha_processing);
                JSONObject ret2 = ret1.getJSONObject("SESSION");
                if (ret2.getInt("use_captcha") == 1) {
                    return CAPTCHA_NEEDED;
                }
            } catch (Exception e) {

            }
        }

        session_id = Login(false, base_url, nasObj.mCam_ID, nasObj.mCam_PW, null, null);
        return session_id;
    }

    /**
     * True only when both the DDNS host and the email are non-null and non-empty, which
     * get_ddns_register_info needs to run a lookup.
     */
    public static boolean hasDDNSAddress(ipCAM_Obj source_cam) {
        if (source_cam.iptimeCAM_ddns_host != null && source_cam.iptimeCAM_ddns_host.length() > 0 &&
                source_cam.iptimeCAM_email != null && source_cam.iptimeCAM_email.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the external port registered for the camera's DDNS host, or -1. The lookup reply is
     * split on '/'. It needs at least four fields, and field 2 is the port; example: "a/b/8080/c"
     * gives 8080. The root of the DDNS host on that port is then probed. Any reply, even an error
     * page, keeps the port, and only a null reply resets it to -1.
     */
    public static int check_ddns_host(ipCAM_Obj source_cam) {
        int new_port = -1;
        try {
            String reg_info_data = get_ddns_register_info(source_cam.iptimeCAM_ddns_host, source_cam.iptimeCAM_email);
            String[] reg_entries;

            if (reg_info_data != null && reg_info_data.length() > 0) {
                reg_entries = reg_info_data.split("/");
                if (reg_entries != null && reg_entries.length > 3) {

                    try {
                        new_port = Integer.parseInt(reg_entries[2]);
                    } catch (Exception ignored) {
                    }

                }
            }

            if (new_port != -1) {
                String url = String.format("http://%s.iptimecam.com:%d", source_cam.iptimeCAM_ddns_host, new_port);
                String ddnsReturn = sendViaHttpURLConnection(url, 10000, 10000, null);

                if (ddnsReturn == null) {
                    new_port = -1;
                }
            }

        } catch (Exception e) {
        }

        return new_port;
    }

    /**
     * Non-null means something answered on that URL, whatever the status, because the GET helper
     * returns error bodies too.
     */
    public static String checkJustConnectable(String checkUrl) {
        return sendViaHttpURLConnection(checkUrl, 10000, 10000, null);
    }

    /**
     * Sequential channel check that returns 0 on success and -1 on failure. With useDDNS, a found
     * port is written into final_cam.iptimeCAM_ext_http_port as a side effect. Without it, the
     * local main page must parse as JSON with CAMINFO.Model and CAMINFO.Firmware. getString throws
     * for a missing key, which the outer catch turns into -1.
     */
    public static int checkNetworkChannel2(boolean useDDNS, ipCAM_Obj final_cam) {
        int ret = 0;

        try {

            if (useDDNS) { // use ddns
                int nResult = check_ddns_host(final_cam);
                if (nResult != -1) {
                    final_cam.iptimeCAM_ext_http_port = nResult;
                } else {
                    ret = -1;
                }
            } else { // query the camera info directly
                String bUrl = String.format("http://%s:%d/cgi/iux_get.cgi?tmenu=base&smenu=main",
                        final_cam.ipCamAddr, final_cam.iptimeCAM_http_port);

                String ddnsReturn = sendViaHttpURLConnection(bUrl, 10000, 10000, null);

                if (ddnsReturn != null) {
                    JSONObject jsonRet1 = new JSONObject(ddnsReturn);
                    JSONObject jsonRet2 = jsonRet1.getJSONObject("CAMINFO");

                    String camModel = jsonRet2.getString("Model");
                    String camFirm = jsonRet2.getString("Firmware");

                    if (camFirm == null || camModel == null) {
                        ret = -1;
                    }

                } else {
                    ret = -1;
                }
            }

        } catch (Exception ignored) {
            ret = -1;
        }

        return ret;
    }

    /**
     * Runs a direct local probe and a DDNS port lookup at the same time, on two single-thread
     * executors. It returns 0 when the local address answers within 10 s. Otherwise it waits up to
     * 15 s more for DDNS. A found port is stored in iptimeCAM_ext_http_port and 1 is returned; if
     * neither works, it returns -1. The worst-case wait is about 25 s.
     */
    public static int checkNetworkChannel(ipCAM_Obj final_cam) {
        int ret = 1;
        boolean ip_success = false;
        boolean ddns_success = false;

        ExecutorService target_ip_executor = Executors.newSingleThreadExecutor();
        Future<Integer> target_ip = target_ip_executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() {

                int nInnerRet = 0;
                try {
                    String bUrl = String.format("http://%s:%d", final_cam.ipCamAddr, final_cam.iptimeCAM_http_port);

                    // Probes the bare root URL with a 7 s connect timeout. Any HTTP reply counts
                    // as success, since the helper returns null only when nothing was read.
                    String ddnsReturn = sendViaHttpURLConnection(bUrl, 7000, 10000, null);
                    if (ddnsReturn == null) {
                        nInnerRet = -1;
                    } else {
                        nInnerRet = 0;
                    }
                } catch (Exception e) {
                    nInnerRet = -1;
                }
                return nInnerRet;
            }
        });

        ExecutorService target_ddns_executor = Executors.newSingleThreadExecutor();
        Future<Integer> target_ddns = target_ddns_executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() {

                int nInnerRet2 = 0;
                try {
                    nInnerRet2 = check_ddns_host(final_cam);
                } catch (Exception e) {
                    nInnerRet2 = -1;
                }
                return nInnerRet2;
            }
        });
        // shutdown lets the submitted tasks keep running and only stops new submissions, so the
        // threads end once their tasks finish.
        target_ip_executor.shutdown();
        target_ddns_executor.shutdown();

        try {
            // A timeout or exception here falls through to the DDNS wait instead of failing. On
            // success, the DDNS task is interrupted and the external port is left untouched.
            if (target_ip.get(10000, TimeUnit.MILLISECONDS) == 0) {
                ip_success = true;
                // cancel on ddns.
                target_ddns.cancel(true);
                return 0;
            }
        } catch (Exception ignored) {
        }

        try {
            int nResult = target_ddns.get(15000, TimeUnit.MILLISECONDS);
            if (nResult != -1) {
                final_cam.iptimeCAM_ext_http_port = nResult;
                ddns_success = true;
            }
        } catch (Exception ignored) {
        }

        // After the early return, ip_success is false here, so the result is 1 when DDNS produced
        // a port and -1 otherwise.
        if (!ip_success && ddns_success) {
            ret = 1;
        } else if (ip_success && !ddns_success) {
            ret = 0;
        } else if (!ip_success && !ddns_success) {
            ret = -1;
        }

        return ret;
    }

    /**
     * POST wrapper that handles session expiry. If the reply contains "//session_timeout", it logs
     * in again. A new session id is stored on source and passed to
     * MainActivity.getSetNASSession(1, ...), then the request is sent once more. The retried reply
     * is not checked again, so each call re-logs at most once. A null refresh result is returned
     * as null.
     */
    public static String postQuery(ipCAM_Obj source, String headerUrl, String postParam, int nReadTimeout) {
        String retStr = sendviaHttpURLConnectionPost(headerUrl, postParam, 10000, nReadTimeout, source.m_session_id);
        if (retStr != null && retStr.contains("//session_timeout")) {
            retStr = sessionRefresh(source);
            if (retStr != null) {
                if (retStr.equals(iptimeCamConnection.CAPTCHA_NEEDED)) {
                    return iptimeCamConnection.CAPTCHA_NEEDED;
                } else if (retStr.equals("fail")) {
                    // login failed, "fail" is returned as is
                } else {
                    source.m_session_id = retStr;
                    MainActivity.getSetNASSession(1, source, retStr);
                    retStr = sendviaHttpURLConnectionPost(headerUrl, postParam, 10000, nReadTimeout, source.m_session_id);
                }
            }
        }
        return retStr;
    }

    /**
     * GET counterpart of postQuery, with the same expiry detection, single re-login, session
     * storage and single retry.
     */
    public static String getQuery(ipCAM_Obj source, String headerUrl, int nReadTimeout) {
        String retStr = sendViaHttpURLConnection(headerUrl, 10000, nReadTimeout, source.m_session_id);
        if (retStr != null && retStr.contains("//session_timeout")) {
            retStr = sessionRefresh(source);
            if (retStr != null) {
                if (retStr.equals(iptimeCamConnection.CAPTCHA_NEEDED)) {
                    return iptimeCamConnection.CAPTCHA_NEEDED;
                } else if (retStr.equals("fail")) {
                    // login failed, "fail" is returned as is
                } else {
                    source.m_session_id = retStr;
                    MainActivity.getSetNASSession(1, source, retStr);
                    retStr = sendViaHttpURLConnection(headerUrl, 10000, nReadTimeout, source.m_session_id);
                }
            }
        }
        return retStr;
    }

    /**
     * Downloads a file into "<record path>/backups/<targetFileName>" and returns true on success.
     * The status is never compared with 200. HttpURLConnection's getInputStream throws for an
     * error status, which gives false. Success needs the Content-Length to be unknown (-1) or
     * equal to the bytes written; example: length 4096 with 2048 written gives false, and the
     * partial file stays on disk.
     */
    public static boolean download_backup_file(Context parent, String search_url, String targetFileName, int connection_timeout, int read_timeout, String session_id) {

        String base_out_path = Utils.getRecordPath(parent);
        if (null == base_out_path) return false;
        String out_path = null;
        out_path = base_out_path + "/backups";

        boolean ret = false;
        HttpURLConnection con = null;
        InputStream in = null;
        OutputStream output = null;

        try {
            URL url = new URL(search_url);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(connection_timeout);
            con.setReadTimeout(read_timeout);
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setRequestProperty("Referer", search_url);
            con.setRequestProperty("Connection", "close");

            if (session_id != null) {
                con.setRequestProperty("Cookie", "efm_session_id=" + session_id);
            }

            con.setRequestMethod("GET");
            // Sends the request and receives the headers, so getContentLength below has a value to
            // report.
            con.getResponseCode();

            int len = con.getContentLength();

            File tmp = new File(out_path);
            if (!tmp.exists()) {
                // The mkdirs result is not checked; if the folder cannot be made, FileOutputStream
                // throws and the method returns false.
                tmp.mkdirs();
            }

            String outName = out_path + "/" + targetFileName;
            int count = 0;
            byte data[] = new byte[2048];
            long total = 0;

            in = new BufferedInputStream(con.getInputStream(), data.length);
            output = new FileOutputStream(outName);

            while ((count = in.read(data, 0, data.length)) > 0) {
                output.write(data, 0, count);
                total += count;
            }

            output.flush();
            output.close();
            in.close();

            if (len == -1 || len == total) ret = true; else ret = false;

        } catch (Exception e) {
            ret = false;
        } finally {
            closeQuietly(output);
            closeQuietly(in);
            if (con != null) {
                con.disconnect();
            }
        }


        return ret;
    }

    /**
     * Builds a NAS query for the camera by command code and sends it through postQuery with a 25 s
     * read timeout, so session refresh applies. Codes: 12 lists partitions, 13 sets partition and
     * folder (both encoded), 14 gets camera info, 15 sends a user name. nas_address is inserted
     * unencoded. Any other code posts an empty parameter string.
     */
    public static String get_nas_info(int nas_cmd, ipCAM_Obj source, String nas_address, String nas_partition_name, String nas_folder_name, String user_name) {
        String postParam = "";
        String ret;

        String base_url;

        if (source.iptimeCAM_connected_external) {
            base_url = String.format("http://%s.iptimecam.com:%d", source.iptimeCAM_ddns_host, source.iptimeCAM_ext_http_port);
        } else {
            base_url = String.format("http://%s:%d", source.ipCamAddr, source.iptimeCAM_http_port);
        }

        String postUrl = base_url + "/cgi/iux_set.cgi";

        switch (nas_cmd) {
            case 12: {
                postParam = String.format("tmenu=camera&smenu=system_setup&service_name=NAS_ApplyGetPartition&address=%s", nas_address);
            }
            break;

            case 13: {
                postParam = String.format("tmenu=camera&smenu=system_setup&service_name=NAS_ApplySetPartition&address=%s&partition_name=%s&folder_name=%s",
                        nas_address,  encodeParam(nas_partition_name), encodeParam(nas_folder_name));
            }
            break;

            case 14: {
                postParam = String.format("tmenu=camera&smenu=system_setup&service_name=NAS_ApplyGetCaminfo&address=%s", nas_address);
            }
            break;

            case 15: {
                // Despite the variable name, this holds the user name. Null becomes empty, and
                // only a non-empty name is form-encoded.
                String encodeFolder = user_name;
                if (encodeFolder == null) encodeFolder = "";
                if (encodeFolder.length() > 0) {
                    try {
                        encodeFolder = URLEncoder.encode(encodeFolder, "utf-8");
                    } catch (Exception ignored) {
                    }
                }

                postParam = String.format("tmenu=camera&smenu=system_setup&service_name=NAS_ApplyLoginInfo&address=%s&username=%s",
                        nas_address, encodeFolder);
            }
            break;
        }

        ret = postQuery(source, postUrl, postParam, 25000);
        return ret;
    }

    /**
     * Sends NAS login details through postQuery, returning its reply, "fail", null or
     * CAPTCHA_NEEDED. captcha_on becomes "on" or "off". The captcha file and answer are added only
     * when both are non-null, and neither they nor address are encoded. When encoding throws, the
     * raw id or pw is used, so a null one is appended as the text "null".
     */
    public static String log_to_nas(ipCAM_Obj source, String address, String id, String pw, String captcha_filename, String captcha_answer, boolean captcha_on) {

        StringBuilder postParam = new StringBuilder("");
        String base_url;

        if (source.iptimeCAM_connected_external) {
            base_url = String.format("http://%s.iptimecam.com:%d", source.iptimeCAM_ddns_host, source.iptimeCAM_ext_http_port);
        } else {
            base_url = String.format("http://%s:%d", source.ipCamAddr, source.iptimeCAM_http_port);
        }

        String postUrl = base_url + "/cgi/iux_set.cgi";

        postParam.append("tmenu=camera&smenu=system_setup&service_name=NAS_ApplyLogin");
        postParam.append("&address=").append(address);
        postParam.append("&captcha_on=").append(captcha_on ? "on" : "off");

        if (captcha_on) {
            if (captcha_filename != null && captcha_answer != null) {
                postParam.append("&captcha_file=").append(captcha_filename)
                        .append("&captcha=").append(captcha_answer);
            }
        }

        String encodeId = null, encodePw = null;
        try {
            encodeId = URLEncoder.encode(id, "utf-8");
        } catch (Exception ignored) {
        }

        try {
            encodePw = URLEncoder.encode(pw, "utf-8");
        } catch (Exception ignored) {
        }

        if (encodeId == null) {
            encodeId = id;
        }

        if (encodePw == null) {
            encodePw = pw;
        }

        postParam.append("&username=").append(encodeId);
        postParam.append("&password=").append(encodePw);

        String ret = postQuery(source, postUrl, postParam.toString(), 25000);
        return ret;
    }

    public static int getCaptcha(ipCAM_Obj source, String address) {

        boolean success = true;
        String postParam;
        HttpURLConnection con = null;

        String base_url;
        if (source.iptimeCAM_connected_external) {
            base_url = String.format("http://%s.iptimecam.com:%d", source.iptimeCAM_ddns_host, source.iptimeCAM_ext_http_port);
        } else {
            base_url = String.format("http://%s:%d", source.ipCamAddr, source.iptimeCAM_http_port);
        }

        String postUrl = base_url + "/cgi/iux_set.cgi";
        postParam = String.format("tmenu=camera&smenu=system_setup&service_name=NAS_ApplyGetCaptcha&address=%s", address);
        String ret = postQuery(source, postUrl, postParam, 25000);

        // Cleared first so a failed request never leaves a stale name for a later captcha login to
        // send.
        source.iptimeCAM_nas_captcha_image_filename = null;

        if (ret != null) {
            if (ret.equals(iptimeCamConnection.CAPTCHA_NEEDED)) {
                return -5;
            }

            String file_name = null;
            String file_port = null;

            try {
                // A reply with no "_" (such as "fail") throws on tmp[1] and leaves file_port null,
                // so the method returns -1. The first segment is still stored as the file name.
                String[] tmp = ret.split("_");
                file_name = tmp[0];
                source.iptimeCAM_nas_captcha_image_filename = file_name;
                file_port = tmp[1];
            } catch (Exception ignored) {
            }

            if (file_port == null) {
                return -1;
            }

            try {
                String captcha_image_url = "http://" + address + ":" + file_port + "/captcha/" + source.iptimeCAM_nas_captcha_image_filename + ".gif";

                // read image.
                URL url = new URL(captcha_image_url);
                con = (HttpURLConnection) url.openConnection();

                con.setConnectTimeout(10000);
                con.setReadTimeout(15000);
                con.setDoInput(true);
                con.setRequestMethod("GET");

                // decodeStream returns null for data it cannot decode, which the check below turns
                // into -1.
                source.iptimeCAM_nas_captcha_image_bitmap = BitmapFactory.decodeStream(con.getInputStream());
            } catch (Exception e) {
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

            if (success) {
                if (source.iptimeCAM_nas_captcha_image_bitmap == null) {
                    return -1;
                }
            }
        } else {
            success = false;
        }

        return success ? 0 : -1;
    }

    /**
     * Registers the camera with a NAS or removes it, then sends the result through postQuery with
     * a 25 s read timeout. Code 16 registers, with the name, partition and folder encoded. Codes
     * 17 and 18 remove it, differing only in flag=0 or flag=1. Any other code posts an empty
     * string.
     */
    public static String reg_or_delete_nas (int nas_cmd, ipCAM_Obj source, String nas_address, String nas_device_name, String nas_partition_name, String nas_folder_name,
                                            int nas_auto_delete, int nas_duration, int nas_use_percent) {
        String postParam = "";

        String ret;
        String base_url;

        if (source.iptimeCAM_connected_external) {
            base_url = String.format("http://%s.iptimecam.com:%d", source.iptimeCAM_ddns_host, source.iptimeCAM_ext_http_port);
        } else {
            base_url = String.format("http://%s:%d", source.ipCamAddr, source.iptimeCAM_http_port);
        }

        String postUrl = base_url + "/cgi/iux_set.cgi";

        switch (nas_cmd) {
            case 16: {
                // nas_auto_delete 0 maps to "off" and anything else to "on"; example: auto_delete
                // 1, duration 7, percent 80 gives
                // "&auto_delete=on&media_duration=7&media_keep=80".
                postParam = String.format("tmenu=camera&smenu=system_setup&service_name=NAS_ApplySetCaminfo&address=%s&act=regist&ipcam_name=%s&partition_name=%s&folder_name=%s" +
                                "&auto_delete=%s&media_duration=%d&media_keep=%d", nas_address,
                        encodeParam(nas_device_name), encodeParam(nas_partition_name), encodeParam(nas_folder_name), nas_auto_delete == 0 ? "off" : "on",
                        nas_duration, nas_use_percent);
            }
            break;

            case 17: {
                postParam = String.format("tmenu=camera&smenu=system_setup&service_name=NAS_ApplySetCaminfo&act=remove&address=%s&ipcam_name=%s&flag=0", nas_address, encodeParam(nas_device_name));
            }
            break;

            case 18: {
                postParam = String.format("tmenu=camera&smenu=system_setup&service_name=NAS_ApplySetCaminfo&act=remove&address=%s&ipcam_name=%s&flag=1", nas_address, encodeParam(nas_device_name));
            }
            break;
        }

        ret = postQuery(source, postUrl, postParam, 25000);
        return ret;
    }

    /**
     * Unauthenticated GET of "<model>.version" from a fixed download host. model_name is not
     * URL-encoded, and the body text is returned as is, or null.
     */
    public static String get_lastest_cam_firmware_version(String model_name) {

        String version_info_url = String.format("http://download.camvendor.example/online_upgrade.ipcam/%s.version", model_name);
        String result = null;
        try {
            result = sendViaHttpURLConnection(version_info_url, 10000, 10000, null);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Saves one JPEG snapshot to capture_path. It returns 0 on success, the HTTP status for a
     * non-200 reply (example: 401), or -1 when an exception occurs. A null cam means no Basic
     * header and the longer "/record_event/..." path. A non-null cam sends its ID and password and
     * uses the shorter path. use_record_event chooses screenview.jpg over meventshot.jpg.
     */
    public static int get_cam_snapshot(String capture_header, String capture_path, boolean use_record_event, ipCAM_Obj cam) {
        boolean success = true;
        HttpURLConnection con = null;
        int response_code = 0;
        int error_code = -1;
        InputStream in = null;
        OutputStream output = null;

        String auth_base = null;

        if (cam != null) {
            auth_base = Base64.encodeToString(String.format("%s:%s", cam.mCam_ID, cam.mCam_PW).getBytes(), Base64.NO_WRAP);
        }

        String capture_url;

        if (use_record_event) {
            if (auth_base != null) {
                capture_url = capture_header + "/event/screenview.jpg";
            } else {
                capture_url = capture_header + "/record_event/event/images/screenview.jpg";
            }
        } else {
            if (auth_base != null) {
                capture_url = capture_header + "/event/mevent/meventshot.jpg";
            } else {
                capture_url = capture_header + "/record_event/event/mevent/meventshot.jpg";
            }
        }

        try {
            URL url = new URL(capture_url);
            con = (HttpURLConnection) url.openConnection();

            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setRequestMethod("GET");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Referer", capture_url);

            if (auth_base != null) {
                con.setRequestProperty("Authorization", "Basic " + auth_base);
            }

            response_code = con.getResponseCode();

            if (response_code == HttpURLConnection.HTTP_OK) {

                int nFullLen = 0;

                int count;
                byte data[] = new byte[2048];
                long total = 0;

                in = new BufferedInputStream(con.getInputStream(), data.length);
                output = new FileOutputStream(capture_path);
                while ((count = in.read(data, 0, data.length)) > 0) {
                    output.write(data, 0, count);
                    total += count;
                }

                output.flush();
                output.close();
                in.close();

                // With nFullLen at 0, this comparison holds for every byte count, so reaching it
                // means success.
                if (nFullLen <= total) {
                    success = true;
                } else {
                    success = false;
                }
            } else {
                error_code = response_code;
                success = false;
            }

        } catch (Exception e) {
            success = false;
        } finally {
            closeQuietly(output);
            closeQuietly(in);
            if (con != null) {
                con.disconnect();
            }
        }

        return (success ? 0 : error_code);
    }

    /**
     * Fills elem_list with the clients currently connected to the camera and returns 0 once a
     * NETSTAT object was parsed, or -1 otherwise. The list is cleared first, so it is empty on any
     * failure. rtsp_mode chooses the RTSP status endpoint or the general info one. getQuery
     * handles session refresh; a CAPTCHA_NEEDED or "fail" reply fails the JSON parse and leaves
     * -1.
     */
    public static int get_rtsp_connection_list(boolean rtsp_mode, String header_url, ArrayList<iptimeCAM_settings.IPConnectionElem> elem_list, ipCAM_Obj cam) {

        int res = -1;
        String api_url;
        String ret_val;

        elem_list.clear();

        if (rtsp_mode) {
            api_url = header_url + "/cgi/iux_get.cgi?tmenu=camera&smenu=rtsp_setup&act=status";
        } else {
            api_url = header_url + "/cgi/iux_get.cgi?tmenu=caminfo&smenu=info&act=status";
        }

        ret_val = getQuery(cam, api_url, 10000);
        if (ret_val != null) {

            try {
                JSONObject obj_root_1 = new JSONObject(ret_val);
                JSONObject obj_root_2 = obj_root_1.getJSONObject("NETSTAT");
                // getJSONObject throws when NETSTAT is missing, so this check is only reached with
                // a non-null object.
                if (obj_root_2 != null) {
                    res = 0;
                }

                // Both formats use GMT, so the date and time shown are UTC rather than
                // device-local.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                Date tmpDate = new Date();

                // entries are keyed "0", "1", ... until the first missing one
                int start_index = 0;
                while (true) {
                    try {
                        JSONObject in_obj = obj_root_2.getJSONObject(String.valueOf(start_index));
                        start_index++;

                        iptimeCAM_settings.IPConnectionElem tmpelem = new iptimeCAM_settings.IPConnectionElem();

                        tmpelem.ip_addr = in_obj.getString("client_ip");

                        // access_time is in epoch seconds, which is why it is multiplied by 1000
                        // for Date. The single Date instance is reused for each entry.
                        long connection_time = in_obj.getLong("access_time");
                        tmpDate.setTime(connection_time * 1000);

                        tmpelem.connectionDate = dateFormat.format(tmpDate);
                        tmpelem.connectionTime = timeFormat.format(tmpDate);

                        // Seconds are split into parts; example: 3725 gives 1 h, 2 min, 5 s and
                        // the three-part string, while 125 gives 2 min, 5 s and the hour-less
                        // string.
                        long connection_duration = in_obj.getLong("elapsed_time");
                        long connection_sec = connection_duration % 60;
                        long connection_min = (connection_duration / 60) % 60;
                        long connection_hour = connection_duration / 3600;

                        if (connection_hour > 0)
                            tmpelem.elapsedTime = String.format("%02d시간 %02d분 %02d초", connection_hour, connection_min, connection_sec);
                        else
                            tmpelem.elapsedTime = String.format("%02d분 %02d초", connection_min, connection_sec);
                        elem_list.add(tmpelem);

                    } catch (Exception e) {
                        // A missing key or field in any entry ends the loop. That entry and all
                        // later ones are dropped, and res stays 0.
                        break;
                    }
                }

            } catch (Exception ignored) {
            }
        }

        return res;
    }

    /**
     * Returns -1 when the camera cannot be reached or its info cannot be parsed. It returns 0 when
     * motion alarms are supported: any model other than the one compared below, or that model with
     * new enough firmware. It returns 1 for that model with older firmware. As a side effect, it
     * sets iptimeCAM_connected_external from checkNetworkChannel (1 means external), and the DDNS
     * path also updates the external port.
     */
    public static int check_motion_alaram_support(ipCAM_Obj tmpCam) {
        int res = checkNetworkChannel(tmpCam);
        if (res == -1) return -1;
        tmpCam.iptimeCAM_connected_external = res == 1;

        String backup_del_url;
        if (tmpCam.iptimeCAM_connected_external) {
            backup_del_url = String.format("http://%s.iptimecam.com:%d", tmpCam.iptimeCAM_ddns_host, tmpCam.iptimeCAM_ext_http_port);
        } else {
            backup_del_url = String.format("http://%s:%d", tmpCam.ipCamAddr, tmpCam.iptimeCAM_http_port);
        }

        backup_del_url += "/cgi/iux_get.cgi?tmenu=base&smenu=main";

        String ret_val = getQuery(tmpCam, backup_del_url, 12000);
        if (ret_val == null) {
            return -1;
        }

        String fw_ver = null;
        String model_name = null;
        try {
            JSONObject ret1 = new JSONObject(ret_val);
            JSONObject ret2 = ret1.getJSONObject("CAMINFO");
            model_name = ret2.getString("Model");
            String firmware = ret2.getString("Firmware");

            int nSepIndex = firmware.indexOf(' ');
            if (nSepIndex != -1) {
                fw_ver = firmware.substring(0, nSepIndex).trim();
            }

            if (fw_ver == null || model_name == null) {
                return -1;
            }

            if (!model_name.equalsIgnoreCase("c200")) {
                return 0;
            }
        } catch (Exception e) {
            return -1;
        }

        // c200 needs firmware 1030 (dots removed) or newer
        int nVersion = 0;
        try {
            nVersion = Integer.parseInt(fw_ver.replace(".", ""));
        } catch (Exception ignored) {
        }

        return nVersion >= 1030 ? 0 : 1;
    }

    /**
     * Fetches the motion-event snapshot into a cache file and returns it decoded, or null. It
     * first tries without credentials. Only a 401 leads to a retry with the camera's ID and
     * password, on the shorter authenticated path. The file name is fixed, so each call overwrites
     * the previous snapshot.
     */
    public static Bitmap get_motion_event_alarm_snapshot(Context context, ipCAM_Obj cam) {
        boolean bExternal = cam.iptimeCAM_connected_external;
        String cgi_header;

        if (bExternal) {
            cgi_header = String.format("http://%s.iptimecam.com:%d", cam.iptimeCAM_ddns_host, cam.iptimeCAM_ext_http_port);
        } else {
            cgi_header = String.format("http://%s:%d", cam.ipCamAddr, cam.iptimeCAM_http_port);
        }

        String filePath = null;
        boolean bExternal_Cache_Dir = true;

        try {
            // getExternalCacheDir can return null, and getPath on null throws, which switches to
            // the internal cache dir.
            filePath = context.getExternalCacheDir().getPath();
        } catch (Exception ignored) {
            bExternal_Cache_Dir = false;
        }

        if (!bExternal_Cache_Dir) {
            filePath = context.getCacheDir().getPath();
        }

        File tmpDirFile = new File(filePath);
        if (!tmpDirFile.exists()) {
            tmpDirFile.mkdirs();
        }

        filePath += "/motion_alarm_snapshot.jpg";

        Bitmap result = null;
        int nGetCaptureResult;

        nGetCaptureResult = iptimeCamConnection.get_cam_snapshot(cgi_header, filePath, false, null);

        if (nGetCaptureResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
            nGetCaptureResult = iptimeCamConnection.get_cam_snapshot(cgi_header, filePath, false, cam);
        }

        if (nGetCaptureResult == 0) {
            try {
                BitmapFactory.Options img_options = new BitmapFactory.Options();
                // This pass reads only the image size into img_options and allocates no pixels;
                // the real decode follows with the flag cleared.
                img_options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, img_options);
                // The sample size is fixed at 2 whatever size was read. Halving both sides and
                // using 2 bytes per pixel turns 1920x1080 into 960x540, about 1 MB.
                img_options.inSampleSize = 2;
                img_options.inJustDecodeBounds = false;
                img_options.inPreferredConfig = Bitmap.Config.RGB_565;
                result = BitmapFactory.decodeFile(filePath, img_options);

            } catch (Exception ignored) {

            }
        }

        return result;
    }

    /**
     * Returns true only when the active network uses Wi-Fi. API 23 and later check the transports
     * of the active network's capabilities, and older versions check the type and connected state
     * of the active NetworkInfo. Any exception, or no active network, gives false.
     */
    public static boolean isConnectedWiFi(Context context) {
        boolean ret = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    if (capabilities != null) {
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            ret = true;
                        }
                    }
                } else {
                    NetworkInfo set_sala = cm.getActiveNetworkInfo();
                    if (set_sala != null) {
                        if (set_sala.getType() == ConnectivityManager.TYPE_WIFI && set_sala.isConnected()) {
                            ret = true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }

        return ret;
    }
}
