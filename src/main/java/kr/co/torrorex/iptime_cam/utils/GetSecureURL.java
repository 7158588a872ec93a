/*
 * Runs in the background to get a secure download URL for one recorded file on the camera's NAS
 * and reports the outcome to the listener. doInBackground builds an encoded target path into
 * m_targetFilePath, which sendViaUrlConnection later posts to the NAS. It then tries requestURL
 * with the session id from MainActivity.getSetNASSession. If that fails, it logs in again once,
 * saves the new session and retries. requestURL stores the re-encoded URL in m_secure_url, and
 * onPostExecute passes it with the result code.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import kr.co.torrorex.iptime_cam.EFMNas;
import kr.co.torrorex.iptime_cam.HttpConnection;
import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.NASRecordedFile;
import kr.co.torrorex.iptime_cam.ipCAM_Obj;

public class GetSecureURL extends AsyncTask<Void, Void, Integer> {
    private OnSecureURLFinished mDelegate;
    private NASRecordedFile mFile;
    private ipCAM_Obj mCamObj;
    private String m_secure_url;
    private String mFileName;
    private String m_targetFilePath;
    private int result;
    EFMNas nasDevice;

    /*cgi 호출 결과치*/
    public static final int URL_SUCCESS = 0;
    public static final int URL_NEED_CAPTCHA = 1;
    public static final int URL_SESSION_TIMEOUT = 2;
    public static final int URL_COMMUNICATION_FAIL = 3;

    public GetSecureURL(ipCAM_Obj _camobj, NASRecordedFile _file, OnSecureURLFinished _listener){
        mCamObj = _camobj;
        mFile = _file;
        mDelegate = _listener;
        if(mCamObj.NasURL == null){
            mCamObj.NasURL = mCamObj.nas_inputtype == 0 ? String.format("http://%s.ipdisk.co.kr:%d", mCamObj.nas_addr, mCamObj.nas_http_port) : String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
        }
    }


    /**
     * Returns a URL_ code. The default is COMMUNICATION_FAIL, which stays when the body is null or
     * an exception is swallowed. m_secure_url is set only on the success path.
     */
    int requestURL(){
        int return_val = URL_COMMUNICATION_FAIL;
        String url_return_str = "";
        try  {
            url_return_str = sendViaUrlConnection();

            if (url_return_str != null) {
                if(url_return_str.contains("//session_timeout")) {
                    return_val = URL_SESSION_TIMEOUT;
                }
                else {
                    StringBuilder constructedUrl = new StringBuilder();
                    // Empty segments are skipped, so a leading slash is dropped. For example, "/x
                    // y/z" splits to ["", "x y", "z"] and becomes "x%20y/z". An empty body splits
                    // to [""], which yields an empty URL that still counts as success.
                    String[] tmpUrlArray = url_return_str.split("/");
                    int param_Length = tmpUrlArray.length;
                    if (tmpUrlArray != null && param_Length > 0) {
                        for (int i = 0; i< param_Length; i++) {
                            if (tmpUrlArray[i].length() > 0) {
                                String tmp = URLEncoder.encode(tmpUrlArray[i], "utf-8");
                                // URLEncoder writes spaces as "+", which is rewritten to %20 so
                                // the segment stays valid in a URL path.
                                constructedUrl.append(tmp.replace("+", "%20"));
                                if (i!= param_Length-1) {
                                    constructedUrl.append("/");
                                }
                            }
                        }
                        m_secure_url = constructedUrl.toString();
                        return_val = URL_SUCCESS;
                    }
                }
            }
        } catch (Exception e) {} //ignore
        return return_val;
    }

    /**
     * Returns the response body with its lines joined, or null on any exception or non-200 status.
     * m_targetFilePath must already be set by doInBackground.
     */
    private  String sendViaUrlConnection (){
                // Execute HTTP Post Request
        final String strURL = mCamObj.NasURL + "/cgi/advanced/exp_filelist_iframe_get_secureurl.cgi";
        HttpURLConnection urlConnection = null;
        StringBuffer sb = null;
        String result = null;

        try {
            URL url = new URL(strURL);
            urlConnection = (HttpURLConnection)url.openConnection();

            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Referer", strURL);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            long ts = Calendar.getInstance().getTimeInMillis();
            String email = mCamObj.m_expiry_time;
            // fname is "/mnt/" followed by the already encoded target path. expiration comes from
            // m_expiry_time, and ts is the current time in milliseconds.
            String postbody = String.format("fname=%s&expiration=%s&ts=%d", "/mnt/"+m_targetFilePath, email, ts);
            // The session is sent as the efm_session_id cookie, so a null session id would be sent
            // as the text "null".
            urlConnection.setRequestProperty("Cookie", "efm_session_id="+mCamObj.m_session_id);
            OutputStream outputStream = urlConnection.getOutputStream();
            outputStream.write(postbody.getBytes("utf-8"));
            outputStream.flush();
            outputStream.close();

            if (urlConnection.getResponseCode() == 200) {
                BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                sb = new StringBuffer();
                String strLine = null;
                // readLine strips line breaks, so a multi-line body arrives as one joined string.
                while ((strLine = responseBuffer.readLine()) != null) {
                    sb.append(strLine);
                }
            }
        } catch (Exception e) {
            sb = null;
        }
        finally {
            // Runs on both success and error, so the connection is released even when the read
            // throws.
            if(urlConnection != null) urlConnection.disconnect();
        }

        if (sb != null)
            result = sb.toString();

        return result;
    }
    @Override
    protected Integer doInBackground(Void... voids) {
        // Builds the path from recordAbsolutePath, internalName and the file name. For example,
        // "/rec/cam A", "c1" and "f.mp4" give "rec/cam%20A/c1/f.mp4". The file name is appended
        // without encoding.
        StringBuilder UrlBuilder = new StringBuilder();
        StringBuilder tmpUrlBuilder = new StringBuilder();
        tmpUrlBuilder.append(mCamObj.recordAbsolutePath);
        tmpUrlBuilder.append("/");
        tmpUrlBuilder.append(mCamObj.internalName);
        String tmpUrlString = tmpUrlBuilder.toString();
        try {
            String[] tmpUrlArray = tmpUrlString.split("/");
            for (String tmpString : tmpUrlArray) {
                if (tmpString.length() == 0) continue;
                String tmp = URLEncoder.encode(tmpString, "utf-8");
                UrlBuilder.append(tmp.replace("+", "%20"));
                UrlBuilder.append("/");
            }
            UrlBuilder.append(mFile.filename);
        } catch (Exception e) {
            //ignore
        }
        // If encoding throws partway, the partial path built so far is still used.
        m_targetFilePath = UrlBuilder.toString();

        int mRequestResult;
        // 1. try request Secure URL with stored Session ID
            // 1-1. get stored session ID
        mCamObj.m_session_id  =MainActivity.getSetNASSession(0,mCamObj,null);
                    // 1-2. if stored session exists, check session alive
        if (mCamObj.m_session_id != null) {
            // check session via request Secure URL
            mRequestResult = requestURL();
            // A first-try success returns at once. Otherwise the earlier result is kept as the
            // fallback value.
            if (mRequestResult == URL_SUCCESS) {
                return mRequestResult;          //OK
            }
        }
        else mRequestResult = URL_COMMUNICATION_FAIL;    // set default

        boolean bRetry = false;

        // Login types 3 and 4 return NEED_CAPTCHA without logging in. Types outside 1 to 4 skip
        // re-login and return the earlier result.
        int loginType =  HttpConnection.getLoginType(mCamObj.NasURL, mCamObj.nas_usrid);

        if (loginType >=1 && loginType <=4) {
            if(loginType ==3 ||loginType==4){ //2Factor 인증 기능 켜져 있을 경우
                return URL_NEED_CAPTCHA;
            }


            EFMNas nasdevice = new EFMNas();
            nasdevice.m_loginType = loginType;
            nasdevice.NasURL = mCamObj.NasURL;
            nasdevice.nas_usrid = mCamObj.nas_usrid;
            nasdevice.nas_usrpw = mCamObj.nas_usrpw;

            String returned = HttpConnection.doLogin(nasdevice);                                   //<-------- re-login here
            if (returned != null && !returned.contains("//session_timeout")) {
                mCamObj.m_session_id = returned;
                // The new session is saved through mode 1 before the retry. The retry's code is
                // then returned whatever it is.
                MainActivity.getSetNASSession(1,mCamObj,returned); //1. session store here
                mRequestResult = requestURL();
                bRetry = true;
            }


             // When the login returns null or the session_timeout marker, the task returns -1,
             // which matches no URL_ constant.
             if (!bRetry) return  -1;
        }

        return mRequestResult;
    }
    @Override
    protected void onPostExecute(Integer result){
        // Runs on the UI thread, and m_secure_url is null unless a request succeeded.
        mDelegate.onSecureURLFinished(result,m_secure_url, mFile);
    }
}
