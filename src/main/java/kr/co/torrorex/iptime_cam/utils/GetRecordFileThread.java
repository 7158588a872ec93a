/*
 * Builds the list of recorded clips for one camera off the UI thread and hands it to a callback.
 * doInBackground picks one of three sources by the location code: the camera's SD card over its
 * HTTP CGI (day list, then file list, then optional motion data), a NAS over its ipcam_status CGI,
 * or the app's local record folder on the device. Each source parses timestamps out of file names
 * into NASRecordedFile entries, sorts them when there are two or more, and returns a status code.
 * onPostExecute then passes that code and the list to the delegate. Session ids are read from and
 * written back to MainActivity and the camera object, and the SD path also writes static fields on
 * NASRecordedFile.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import kr.co.torrorex.iptime_cam.EFMNas;
import kr.co.torrorex.iptime_cam.HttpConnection;
import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.NASRecordedFile;
import kr.co.torrorex.iptime_cam.ipCAM_Obj;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An AsyncTask with no params or progress whose Integer result is a status: 0 for a list, -1 for a
 * failure or unknown location, -2 (SD card and NAS only) when the source had no usable files, -5
 * when a captcha or login type 3 or 4 is needed, and -6 when a linked NAS lacks a password or
 * rejects the login.
 */
public class GetRecordFileThread extends AsyncTask<Void, Void, Integer>
{
    /**
     * Camera being browsed; its addresses, ports, credentials and session ids are read here, and
     * its NasURL and session fields are overwritten.
     */
    private ipCAM_Obj mCamObj = null;
    private Context mContext = null;
    /**
     * Receives the result on the UI thread; onPostExecute calls it without a null check, so it has
     * to be set.
     */
    private OnNASRecordFileRetrieved mDelegate = null;
    /**
     * Passed unchanged to Utils.fileSort to choose the order.
     */
    private int mSortType = 0;
    /**
     * One of the GET_RECORD_FILE_FROM_* codes; it selects the branch in doInBackground and which
     * delegate method onPostExecute calls.
     */
    private int mRecFile_Location = 0;
    /**
     * Zero is the only code routed to the local callback; the three positive codes go to the NAS
     * callback.
     */
    public static final int GET_RECORD_FILE_FROM_LOCAL = 0;
    public static final int GET_RECORD_FILE_FROM_NAS = 1;
    public static final int GET_RECORD_FILE_FROM_IPTIME_CAM_SD_CARD = 2;
    public static final int GET_RECORD_FILE_FROM_IPTIME_CAM_LINKED_NAS = 3;
    /**
     * Used only by the SD-card branch, in the form year-and-month digits, a dash, then the day,
     * e.g. "202403-15".
     */
    private String mKeyMonth = null;
    /**
     * This task's list, handed to the delegate in onPostExecute.
     */
    private ArrayList<NASRecordedFile> reclist = null;
    /**
     * Only stores its arguments; no work starts until execute() runs doInBackground on a
     * background thread.
     */
    public GetRecordFileThread(ipCAM_Obj camObj,
                               Context context,
                               OnNASRecordFileRetrieved delegate,
                               int sortType,
                               int rec_location,
                               String key_month)
    {
        mCamObj = camObj;
        mContext = context;
        mDelegate = delegate;
        mSortType = sortType;
        mRecFile_Location = rec_location;
        mKeyMonth = key_month;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }//onPreExecute

    @Override
    protected Integer doInBackground(Void... arg0)
    {
        int result = 0;


        // SD-card branch: asks the camera for the month's day list, finds the requested day,
        // fetches that day's file list, then attaches motion events.
        if(mRecFile_Location == GET_RECORD_FILE_FROM_IPTIME_CAM_SD_CARD) {
            if (reclist == null)
                reclist = new ArrayList<NASRecordedFile>();
            reclist.clear();

            String device_url = null;
            // Outside the local network the camera is reached by its DDNS host and external port;
            // otherwise by its LAN address and internal HTTP port.
            if(mCamObj.iptimeCAM_connected_external)
                device_url = String.format("http://%s.iptimecam.com:%d", mCamObj.iptimeCAM_ddns_host, mCamObj.iptimeCAM_ext_http_port);
            else
                device_url = String.format("http://%s:%d", mCamObj.ipCamAddr, mCamObj.iptimeCAM_http_port);
            // Mode 0 with a null id returns the session id to send; mode 1 is used below to hand a
            // refreshed id back to MainActivity.
            mCamObj.m_session_id = MainActivity.getSetNASSession(0, mCamObj, null);

            int key_use = 0;
            int key_day = 0;
            try
            {
                // For "202403-15", key_use is 202403 and key_day is 15, and the statics get year
                // 2024, month 3, day 15. A missing dash, a first part shorter than six characters
                // or non-digits throw, and the task returns -1 with an empty list.
                String[] arr_keymonth = mKeyMonth.split("-");
                key_use = Integer.parseInt(arr_keymonth[0]);
                key_day = Integer.parseInt(arr_keymonth[1]);
                NASRecordedFile.cur_year = Integer.parseInt(arr_keymonth[0].substring(0, 4));
                NASRecordedFile.cur_month = Integer.parseInt(arr_keymonth[0].substring(4, 6));
                NASRecordedFile.cur_day = key_day;
            }
            catch(Exception e)
            {
                result = -1;
                return result;
            }
            // These statics on NASRecordedFile are shared by every instance and stay set after the
            // task ends.
            NASRecordedFile.g_yearMonth_key = key_use;

            // Cleared first so it stays null unless the requested day is found in the day list.
            NASRecordedFile.g_currentDirName = null;

            String url_get_daylist = device_url + String.format("/cgi/iux_get.cgi?tmenu=player&smenu=record&act=GetDayList&month=%d", key_use);
            // A null reply means the request failed and gives -1.
            String readString = iptimeCamConnection.sendViaHttpURLConnection(url_get_daylist, 12000, 20000, mCamObj.m_session_id);
			if(readString != null)
            {
                // On a timeout marker the session is refreshed once: "need_captcha" gives -5,
                // "fail" or null gives -1, and any other value is stored as the new session and
                // the day list is requested again. The value -2 in b_session_abnormal marks a
                // successful retry; every other value returns -1.
                if (readString.contains("//session_timeout"))
                {
                    String refreshed_session_id = iptimeCamConnection.sessionRefresh(mCamObj);
                    int b_session_abnormal = 0;
                    if (refreshed_session_id != null) {
                        if (refreshed_session_id.equals("need_captcha")) {
                            result = -5;
                            return result;
                            //need captcha
                        } else if (refreshed_session_id.equals("fail")) {
                            //process fail
                            b_session_abnormal = -1;
                        } else {//success
                            mCamObj.m_session_id = refreshed_session_id;
                            MainActivity.getSetNASSession(1, mCamObj, mCamObj.m_session_id);
                            readString = iptimeCamConnection.sendViaHttpURLConnection(url_get_daylist, 12000, 20000, mCamObj.m_session_id);
                            if (readString == null) {
                                return -1;
                            } else {
                                b_session_abnormal = -2;
                            }
                        }
                    } else {
                        b_session_abnormal = -1;
                    }
                    if (b_session_abnormal != -2) {
                        result = -1;
                        return result;
                    }
                }

                int b_eventlog = 0;
                int b_found = 0;
                String daydirName = null;

                try
                {
                    JSONObject PIn = new JSONObject(readString);
                    if (PIn != null) {
                        // Scans the daylist array for the entry whose day equals key_day; its
                        // event flag decides whether motion data is fetched, and its dirname names
                        // the folder holding that data.
                        JSONArray arr_daylist = PIn.getJSONArray("daylist");
                        int arr_daylist_size = arr_daylist.length();
                        for (int i = 0; i < arr_daylist_size; i++) {
                            JSONObject item = arr_daylist.getJSONObject(i);
                            if (item.getInt("day") == key_day) {
                                b_eventlog = item.getInt("event") == 1 ? 1 : 0 ;
                                daydirName = item.getString("dirname");
                                NASRecordedFile.g_currentDirName = daydirName;
                                b_found = 1;
                                break;
                            }//if
                        }//for
                    }



                    // When no day matches, no file list is requested, the list stays empty and the
                    // result becomes -2.
                    if(b_found == 1) {
                        // The date is key_use followed by the day padded to two digits, e.g.
                        // 202403 and 5 give date=20240305.
                        String url_get_filelist = device_url + String.format("/cgi/iux_get.cgi?tmenu=player&smenu=record&act=GetFileList&date=%d%02d", key_use, key_day);
                        readString = iptimeCamConnection.sendViaHttpURLConnection(url_get_filelist, 10000, 15000, mCamObj.m_session_id);
                        if(readString != null) {
                            JSONObject PFileIn = new JSONObject(readString);
                            JSONArray filelist = PFileIn.getJSONArray("filelist");
                            int size = filelist.length();
                            for( int k = 0; k < size; k++ ) {
                                JSONObject item = filelist.getJSONObject(k);
                                NASRecordedFile s = new NASRecordedFile();
                                // The first 14 characters are read as yyyyMMddHHmmss with no
                                // separators. A name that is too short or not numeric throws into
                                // the outer catch, which ends the loop and keeps only the files
                                // already added.
                                String str_fname = item.getString("filename");
                                int yy = Integer.parseInt( str_fname.substring(0, 4) );
                                int mm = Integer.parseInt( str_fname.substring(4, 6) );
                                int dd = Integer.parseInt( str_fname.substring(6, 8) );
                                int hh = Integer.parseInt( str_fname.substring(8, 10) );
                                int mi = Integer.parseInt( str_fname.substring(10, 12) );
                                int ss = Integer.parseInt( str_fname.substring(12, 14) );
                                // nDate and nTime are numeric forms, e.g. 20240315 and 103000;
                                // leading zeros vanish, so 09:05:00 becomes 90500. mDate and mTime
                                // are display forms like 2024.03.15 and 10:30:00.
                                s.nDate = Integer.parseInt( String.format("%04d%02d%02d", yy, mm, dd) );
                                s.nTime = Integer.parseInt( String.format("%02d%02d%02d", hh, mi, ss) );
                                s.mDate = String.format("%04d.%02d.%02d", yy, mm, dd);
                                s.mTime = String.format("%02d:%02d:%02d", hh, mi, ss);
                                s.filename = str_fname;

                                // Stays -1 when the name has no "__" part or its digits do not
                                // parse; the minute and second fields are only set for a positive
                                // duration.
                                s.rec_duration = -1;
                                int sd = -1;
                                try
                                {
                                    // the duration in seconds follows "__" in the file name
                                    sd = str_fname.indexOf("__");
                                    if(sd != -1)
                                    {
                                        int ed = -1;
                                        ed = str_fname.indexOf(".", sd + 2);
                                        if(ed != -1 && ed > (sd + 2))
                                        {
                                            String str_dur = str_fname.substring(sd + 2, ed);
                                            s.rec_duration = Integer.parseInt( str_dur );
                                            if( s.rec_duration > 0 )
                                            {
                                                s.duration_min = (s.rec_duration / 60);
                                                s.duration_sec = (s.rec_duration % 60);
                                                // A clip of 1799 seconds splits into 29 min 59 s and
                                                // is shown as a full 30 minutes, 1800 seconds; other
                                                // lengths are kept as parsed.
                                                if(s.duration_min == 29 && s.duration_sec == 59)
                                                {
                                                    s.rec_duration = 30 * 60;//30 min * 60 secs => seconds
                                                    s.duration_min = 30;
                                                    s.duration_sec = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    ;
                                }

                                reclist.add(s);
                            }//for

                            // Motion data is fetched only when at least one file was listed, the
                            // day was flagged with event 1 and its directory name is known. It is
                            // read from the .motion file in that directory using the camera's ID
                            // and password.
                            if( (reclist.size() > 0) && b_eventlog == 1 && daydirName != null)
                            {
                                String SD_motiondata = iptimeCamConnection.get_iptime_cam_motion_data(device_url + String.format("/files/%s/.motion", daydirName), mCamObj.mCam_ID, mCamObj.mCam_PW);
                                if(SD_motiondata != null)
                                {
                                    // Each line starts with a 14-character timestamp key and
                                    // carries ';'-separated fields; the first field, holding the
                                    // key, is skipped, and the rest become event times.
                                    String[] arr = SD_motiondata.split("\\n");
                                    if(arr != null)
                                    {
                                        HashMap<String, ArrayList<Integer>> motion_data_list = new HashMap<String, ArrayList<Integer>>();
                                        String key;
                                        ArrayList<Integer> event_time;
                                        String[] arr_data;
                                        for(int m = 0; m < arr.length; m++)
                                        {
                                            try
                                            {
                                                key = arr[m].substring(0, 14);
                                                arr_data = arr[m].split("\\;");
                                                if(arr_data != null)
                                                {
                                                    // A line needs at least three fields, so at least
                                                    // two event values; shorter lines, and lines whose
                                                    // values fail to parse, are dropped.
                                                    if(arr_data.length >= 3)
                                                    {
                                                        // A key already seen gets the new values appended to
                                                        // the list stored under it, so one clip can gather
                                                        // events from several lines.
                                                        event_time = motion_data_list.get(key);
                                                        if(event_time != null)
                                                        {
                                                            for(int n = 1; n < arr_data.length; n++)
                                                                event_time.add( Integer.parseInt(arr_data[n]) );
                                                            if(event_time.size() < 2)
                                                                continue;
                                                            else
                                                                motion_data_list.put(key, event_time);
                                                        }
                                                        else
                                                        {
                                                            ArrayList<Integer> event_time_new = new ArrayList<Integer>();
                                                            for(int n = 1; n < arr_data.length; n++)
                                                                event_time_new.add( Integer.parseInt(arr_data[n]) );
                                                            if(event_time_new.size() < 2)
                                                                continue;
                                                            else
                                                                motion_data_list.put(key, event_time_new);
                                                        }
                                                    }
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                ;
                                            }
                                        }//for

                                        // Clips are matched to motion entries by the first 14
                                        // characters of their file name, the same timestamp used
                                        // as the map key; clips without a match are left
                                        // unchanged.
                                        if(motion_data_list.size() > 0)
                                        {
                                            for(NASRecordedFile ss : reclist)
                                            {
                                                try
                                                {
                                                    key = ss.filename.substring(0, 14);
                                                    event_time = motion_data_list.get(key);
                                                    if(event_time != null)
                                                    {
                                                        ss.event_time_in_sec = event_time;
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    ;
                                                }
                                            }//for
                                        }

                                    }//if(arr != null)
                                }//if(SD_motiondata != null)
                            }//if(reclist.size() > 0)

                        }//if
                        else
                        {
                            result = -1;
                            return result;
                        }
                    }//day found
                }
                catch (Exception ee)
                {
                    // Any JSON or parsing error lands here and is ignored; the result then depends
                    // only on how many files were added before it.
                    ;
                }

                if(reclist.size() > 0) {
                    // Sorting is skipped for a single file. fileSort's result replaces the
                    // task's list.
                    if(reclist.size() >= 2)
                        reclist = Utils.fileSort(reclist, mSortType);
                    result = 0;
                }
                else
                {
                    // -2 tells the caller the day had no listed files, as distinct from a failed
                    // request (-1).
                    result = -2;
                }
            }
            else
                result = -1;
        }
        else if(mRecFile_Location == GET_RECORD_FILE_FROM_NAS || mRecFile_Location == GET_RECORD_FILE_FROM_IPTIME_CAM_LINKED_NAS)
        {
            // NAS branch, used both for a NAS recording directly and for one linked to the camera;
            // the linked case uses the camera's separate NAS name and session id and fails on a
            // missing password.
            boolean isIpTimeCamOnNas = (mRecFile_Location == GET_RECORD_FILE_FROM_IPTIME_CAM_LINKED_NAS);

            if(isIpTimeCamOnNas)
            {
                // For input type 0, nas_addr is looked up through Utils.get_ipdisk_ext_http to get
                // an external port, and -1 from it ends the task with -1 and a null list. Other
                // input types use nas_addr as the whole host part with no port.
                if(mCamObj.nas_inputtype == 0)
                {
                    int ext_http_port = Utils.get_ipdisk_ext_http(mCamObj.nas_addr);
                    if(ext_http_port != -1)
                        mCamObj.nas_http_port = ext_http_port;
                    else
                        return -1;

                    mCamObj.NasURL = String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
                }
                else
                {
                    mCamObj.NasURL = String.format("http://%s", mCamObj.nas_addr);
                }
            }
            else
            {
                // A NasURL already set on the camera object is reused as is. Only a null one is
                // built, with nas_addr as a subdomain for input type 0 or as the host otherwise,
                // plus nas_http_port.
                if(mCamObj.NasURL == null)
                {
                    mCamObj.NasURL = (mCamObj.nas_inputtype == 0) ? String.format("http://%s.ipdisk.co.kr:%d", mCamObj.nas_addr, mCamObj.nas_http_port) : String.format("http://%s:%d", mCamObj.nas_addr, mCamObj.nas_http_port);
                }
            }

            String cam_name = null;

            if(isIpTimeCamOnNas)
                cam_name = mCamObj.cam_name_for_iptime_cam_on_nas;
            else
                cam_name = mCamObj.internalName;

            String cam_name_utf8 = "";
            try
            {
                // An encoding failure leaves the name empty, so the request names no camera.
                cam_name_utf8 = URLEncoder.encode(cam_name);
            }
            catch (Exception e)
            {
                ;
            }

            String filelist = null;
            String full_url = mCamObj.NasURL + "/cgi/advanced/ipcam_status.cgi?act=record_files&name=" + cam_name_utf8 + "&userid=" + URLEncoder.encode(mCamObj.nas_usrid);
            String SessionID = null;
            // The linked case reads and later stores its session through
            // getSetNASSession_on_iptime_cam, kept apart from m_session_id.
            if(isIpTimeCamOnNas) {
                mCamObj.nas_session_id_for_iptime_cam = MainActivity.getSetNASSession_on_iptime_cam(0, mCamObj, null);
                SessionID = mCamObj.nas_session_id_for_iptime_cam;
            }
            else {
                mCamObj.m_session_id = MainActivity.getSetNASSession(0, mCamObj, null);
                SessionID = mCamObj.m_session_id;
            }
            // A null reply gives -1 with a null list.
            filelist = HttpConnection.sendViaHttpURLConnection(full_url, 12000, SessionID);
            if(filelist != null) {
                boolean sessionAlive = true;
                if(filelist.contains("//session_timeout")) {
                    sessionAlive = false;

                    // On a timeout marker the NAS login type decides the next step. Types 3 and 4
                    // return -5, and a type outside 1-4 leaves sessionAlive false, so the result
                    // is -1. Types 1 and 2 log in again with the stored credentials.
                    int login_type = HttpConnection.getLoginType(mCamObj.NasURL, mCamObj.nas_usrid);
                    if(login_type >= 1 && login_type <= 4) {
                        if(login_type == 3 || login_type == 4) {
                            return -5;
                        }
                        if(isIpTimeCamOnNas)
                        {
                            // A linked NAS with no stored password, null or empty, returns -6
                            // before any login attempt.
                            if(mCamObj.nas_usrpw == null || (mCamObj.nas_usrpw != null && mCamObj.nas_usrpw.length() <= 0)) {
                                return -6;
                            }
                        }

                        EFMNas nas_info = new EFMNas();
                        nas_info.m_loginType = login_type;
                        nas_info.NasURL = mCamObj.NasURL;
                        nas_info.nas_usrid = mCamObj.nas_usrid;
                        nas_info.nas_usrpw = mCamObj.nas_usrpw;
                        String sessionKey = HttpConnection.doLogin(nas_info);
                        // A null key, or one carrying the timeout marker, skips the retry;
                        // sessionAlive stays false and the result is -1.
                        if(sessionKey != null && !sessionKey.contains("//session_timeout")) {
                            if(isIpTimeCamOnNas)
                            {
                                // For the linked NAS, a key containing "error" counts as a
                                // rejected login and ends the task without storing the key.
                                if(sessionKey.contains("error")) {
                                    return (login_type == 3 || login_type == 4) ? -5 : -6;
                                }
                                mCamObj.nas_session_id_for_iptime_cam = sessionKey;
                                MainActivity.getSetNASSession_on_iptime_cam(1, mCamObj, sessionKey);
                                SessionID = mCamObj.nas_session_id_for_iptime_cam;
                            }
                            else {
                                mCamObj.m_session_id = sessionKey;
                                MainActivity.getSetNASSession(1, mCamObj, sessionKey);
                                SessionID = mCamObj.m_session_id;
                            }

                            // The list is requested once more with the new session; a failure or
                            // another timeout returns -1.
                            filelist = HttpConnection.sendViaHttpURLConnection(full_url, 10000, SessionID);
                            if(filelist != null && !filelist.contains("//session_timeout"))
                                sessionAlive = true;
                            else
                                return -1;
                        }
                    }
                }//if(filelist.contains("//session_timeout"))

                if(sessionAlive) {

                    // The reply holds one file name per line; blank lines and names containing
                    // "recording" are skipped.
                    String [] fileitems =  filelist.split("\n");
                    if(fileitems != null && fileitems.length > 0) {
                        reclist = new ArrayList<NASRecordedFile>();
                        for(String f : fileitems) {
                            if(f.length() > 0 && !f.contains("recording")) {
                                NASRecordedFile s = new NASRecordedFile();
                                s.filename = f;
                                try {
                                    // Names are read at fixed positions: date at 0-7, hour at
                                    // 9-10, minute at 12-13 and second at 15-16, so characters 8,
                                    // 11 and 14 act as separators. A name that fails here is
                                    // skipped entirely.
                                    int yy = Integer.parseInt(f.substring(0, 4));
                                    int mm = Integer.parseInt(f.substring(4, 6));
                                    int dd = Integer.parseInt(f.substring(6, 8));
                                    int hh = Integer.parseInt(f.substring(9, 11));
                                    int mi = Integer.parseInt(f.substring(12, 14));
                                    int ss = Integer.parseInt(f.substring(15, 17));
                                    s.nDate = Integer.parseInt( String.format("%04d%02d%02d", yy, mm, dd) );
                                    s.nTime = Integer.parseInt( String.format("%02d%02d%02d", hh, mi, ss) );
                                    s.mDate = String.format("%04d.%02d.%02d", yy, mm, dd);
                                    s.mTime = String.format("%02d:%02d:%02d", hh, mi, ss);
                                    s.rec_duration = -1;
                                }
                                catch (Exception e) {
                                    continue;
                                }

                                try {
                                    // Two characters at positions 19-20 give rec_duration; if they
                                    // are absent or not numeric, it stays -1.
                                    int dur = Integer.parseInt(f.substring(19, 21));
                                    s.rec_duration = dur;
                                }
                                catch(Exception e)
                                {
                                    ;
                                }

                                reclist.add(s);
                            }
                            // end if
                        } // end for

                        if(reclist.size() >= 2)
                            reclist = Utils.fileSort(reclist, mSortType);

                        // An empty list after filtering gives -2 rather than -1.
                        result = (reclist.size() > 0) ? 0 : -2;
                    } else {
                        result = -1;
                    }
                } else {
                    result = -1;
                }
            } else {
                result = -1;
            }
        }
        else if(mRecFile_Location == GET_RECORD_FILE_FROM_LOCAL)
        {
            // Local branch: scans the app's record folder for this camera's serial number. It
            // returns 0 even when no files are found, so an empty list is not an error here.
            reclist = new ArrayList<NASRecordedFile>();

            String RecordPath = Utils.getRecordPath(mContext);
            if(RecordPath == null) {
                result = -1;
                return result;
            }

            RecordPath = RecordPath + "/" + mCamObj.serial;
            File rPath = new File(RecordPath);
            // Creates the folder when it is missing; if listFiles still returns null, this is
            // handled like an empty folder.
            if (rPath.exists() == false)
                rPath.mkdirs();

            File[] lstdir = rPath.listFiles();
            if(lstdir != null && lstdir.length > 0)
            {
                // 1: video (mp4), 0: image (jpg)
                int mediaType = 1;
                for(File f : lstdir)
                {
                    if(f.isDirectory())
                        continue;
                    boolean isAvailableExt = false;
                    String fname = f.getName();
                    String ext = null;
                    // Only names ending in .mp4 or .jpg are accepted, matched case-sensitively; a
                    // name with no dot is skipped.
                    int s = fname.lastIndexOf('.');
                    if(s != -1)
                    {
                        ext = fname.substring(s + 1, fname.length());
                        if(ext != null) {
                            if(ext.equals("mp4") || ext.equals("jpg")) {
                                mediaType = (ext.equals("mp4")) ? 1 : 0;
                                isAvailableExt = true;
                            }
                            else
                                isAvailableExt = false;
                        }
                        else
                            isAvailableExt = false;
                    }

                    if(isAvailableExt)
                    {
                        NASRecordedFile s1 = null;
                        try
                        {
                            // Local names are read as yyyyMMdd, one separator at index 8, then
                            // HHmmss at 9-14. For example, "20240315_153045.mp4" gives 2024.03.15
                            // and hour 15, minute 30, second 45. Names that do not fit are
                            // skipped.
                            int yy = Integer.parseInt(fname.substring(0, 4));
                            int mm = Integer.parseInt(fname.substring(4, 6));
                            int dd = Integer.parseInt(fname.substring(6, 8));
                            int hh = Integer.parseInt(fname.substring(9, 11));
                            int mi = Integer.parseInt(fname.substring(11, 13));
                            int ss = Integer.parseInt(fname.substring(13, 15));
                            s1 = new NASRecordedFile();
                            s1.hour = hh;
                            s1.min = mi;
                            s1.sec = ss;
                            s1.nDate = Integer.parseInt(String.format("%04d%02d%02d", yy, mm, dd));
                            s1.nTime = Integer.parseInt(String.format("%02d%02d%02d", hh, mi, ss));
                            s1.mDate = String.format("%04d.%02d.%02d", yy, mm, dd);
                            // Hours above 12 are shown minus 12 with the afternoon prefix, so hour
                            // 15 shows as 03. Hour 12 is afternoon too; hours 0-11 are morning.
                            if(hh > 12)
                                s1.mTime = String.format("오후 %02d:%02d:%02d", (hh-12), mi, ss);
                            else
                                s1.mTime = String.format(hh == 12 ? "오후 %02d:%02d:%02d" : "오전 %02d:%02d:%02d", hh, mi, ss);

                        }
                        catch (Exception e)
                        {
                            continue;
                        }
                        s1.mMediaType = mediaType;
                        s1.fileSize = f.length();
                        s1.fullPath = f.getAbsolutePath();
                        s1.filename = fname;
                        // Only videos get a play time; a missing duration, a failed open or a zero
                        // length leaves mPlayTime unset.
                        if(mediaType == 1) {
                            MediaMetadataRetriever retriever = null;
                            try {
                                System.currentTimeMillis();
                                retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(s1.fullPath);
                                String duration = retriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                int itime = Integer.parseInt(duration);
                                if(itime > 0) {
                                    // The duration is in milliseconds: 3725000 gives 1 hour, 2
                                    // minutes and 5 seconds, shown as (녹화시간: 01:02:05).
                                    int hh = itime / (1000*60*60);
                                    int mi = ((itime%(1000*60*60))/(1000*60));
                                    int ss = (((itime%(1000*60*60))%(1000*60))/1000);
                                    s1.mPlayTime = String.format("(녹화시간: %02d:%02d:%02d)", hh, mi, ss);
                                }
                            }
                            catch (Exception e) {;}
                            finally {
                                // The retriever is released in every case, including after a
                                // failed setDataSource.
                                if(retriever != null) {
                                    try { retriever.release(); } catch (Exception e) {;}
                                }
                            }
                        }
                        reclist.add(s1);
                    }// end if(isAvailableExt)
                }
            }


            if(reclist.size() >= 2)
                reclist = Utils.fileSort(reclist, mSortType);

            result = 0;
        }
        else
        {
            result = -1;
        }

        return result;
    }//doInBackground

    @Override
    protected void onPostExecute(Integer result)
    {
        // Location codes 1-3 go to the NAS callback along with the code, and 0 goes to the local
        // callback. reclist can be null here when a branch returned before creating it, for
        // example after a failed NAS request.
        if(mRecFile_Location > 0)
        {
            mDelegate.OnNASRecordFileRetrieved_finished(result, reclist, mCamObj, mRecFile_Location);
        }
        else
        {
            mDelegate.OnLocalRecordFileRetrieved_finished(result, reclist, mCamObj);
        }
    }
}
