/*
 * Static helpers shared across the app: sorting a copy of a recorded-file list, sharing a file
 * through a chooser, locating the recording directory, Wi-Fi checks and scanning, IPv4 address and
 * netmask validation, a port lookup over HTTP, and a set of SharedPreferences accessors. Every
 * preference helper commits synchronously, so a read that follows a write to the same store sees
 * the new value. Several accessors fold get, set and remove into one method chosen by a boolean
 * flag or an operation code, so callers must pass the arguments that branch expects. The three
 * preset methods share one store, keyed by user id.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kr.co.torrorex.iptime_cam.HttpConnection;
import kr.co.torrorex.iptime_cam.NASRecordedFile;
import kr.co.torrorex.iptime_cam.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    /**
     * Names of the SharedPreferences files used by the accessors below; CAM_SCREEN_RATIO_KEY is
     * also the prefix of every key written inside its own file.
     */
    public static final String PRESET_PREFER_NAME = "PRESET_STORAGE";
    public static final String AUDIO_RECORD_USE_VOICE_RECOGNITION = "AUDIO_RECORD_USE_VOICE_RECOGNITION";
    public static final String SWIPE_GUIDE_SHOWN = "SWIPE_GUIDE_SHOWN";
    public static final String LOCAL_FILE_MIGRATION = "migration_once_done_key";
    public static final String APP_LOCK_PASSWORD = "ipdisk_lock_info";
    public static final String CAM_SCREEN_RATIO_KEY = "CAM_SCREEN_RATION_KEY";
    public static final String MOTION_ALARM_DAYS = "MOTION_ALARM_DAYS";

    /**
     * Sorts a new ArrayList holding the same elements, so the caller's list keeps its order; the
     * ordering itself comes from FileSort built with sort_by_type.
     */
    public static ArrayList<NASRecordedFile> fileSort(ArrayList<NASRecordedFile> fileLists,int sort_by_type) {
        ArrayList<NASRecordedFile> result_file_list = new ArrayList<>();
        result_file_list.addAll(fileLists);
        Collections.sort (result_file_list, new FileSort(sort_by_type));
        return result_file_list;
    }

    /**
     * Returns the lower-cased text after the last dot, or an empty string when there is no dot;
     * for example "Clip.MP4" gives "mp4", "a.tar.gz" gives "gz", and a name ending in a dot gives
     * "".
     */
    public static String getExtension(String filename) {
        String lowerFilename = filename.toLowerCase();
        int dot = lowerFilename.lastIndexOf(".");
        return (dot == -1) ? "" : lowerFilename.substring(dot + 1, lowerFilename.length());
    }

    /**
     * Opens a share chooser for the file with an ACTION_SEND intent; a null file does nothing, and
     * any exception, such as getUriForFile rejecting a path outside the provider's roots, is
     * swallowed so no chooser appears.
     */
    public static void runFileShare (Context context,File fileSource ) {
        if ( fileSource != null ) {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType  = myMime.getMimeTypeFromExtension(Utils.getExtension(fileSource.getName()));
            try {
                // An extension MimeTypeMap does not know falls back to a generic text type so the
                // intent still has a type.
                if (mimeType == null)
                    mimeType = "text/*";
                final Intent intent = new Intent();
                Uri fileURI = null;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = String.format("%s.%s","kr.co.torrorex.iptime_cam","fileprovider");
                    fileURI = FileProvider.getUriForFile(context, authority, fileSource);
                } else {
                    fileURI = Uri.fromFile(fileSource);
                }
                // The grant flags let the receiving app open the content URI without holding
                // storage permission itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION  );
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM,fileURI);
                intent.setType(mimeType);
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title)));
            } catch ( Exception e ) {

            }
        }
    }

    /**
     * Returns "<app external files dir>/records", or null when external storage is unavailable and
     * getExternalFilesDir gives null; only the parent directory is created here, not the records
     * subdirectory.
     */
    public static String getRecordPath(Context context) {
        String path = null;
        File fh = context.getExternalFilesDir(null);
        if (fh != null) {
            if (!fh.exists()) {
                fh.mkdirs();
            }
            path = fh.getAbsolutePath() + "/records";
        }

        return path;
    }

    public static void runProcess_for_preparing(String command) {
        try {
            // Stdout and stderr are closed at once because nothing reads them, and stdin is closed
            // so the command sees end of input; waitFor then blocks the calling thread until the
            // process exits, and any failure is ignored.
            Process process = Runtime.getRuntime().exec(command);
            InputStream input = process.getInputStream();
            input.close();
            input = process.getErrorStream();
            input.close();
            OutputStream output = process.getOutputStream();
            output.close();
            process.waitFor();
        } catch ( Exception e ) {
        }
    }

    /**
     * Reports false when the Wi-Fi service is unavailable rather than throwing.
     */
    public static boolean isWiFi_service_on(Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if ( wifiManager != null )
            return wifiManager.isWifiEnabled();
        else
            return false;
    }

    /**
     * Appends distinct, non-empty SSIDs below 5000 MHz to SsidList without clearing it; it blocks
     * the calling thread for several seconds, and leaves the list unchanged if Wi-Fi cannot be
     * enabled or is not on within 5 s.
     */
    public static void getWiFiAP_List(Context context,ArrayList<String> SsidList) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if ( wifiManager == null)
            return;
        boolean already_enabled = false;
        if (!wifiManager.isWifiEnabled()) {
            if (!wifiManager.setWifiEnabled(true)) {
                return;
            }
            long pre_time = System.currentTimeMillis();
            while ( System.currentTimeMillis() - pre_time < 5000) {
                if ( wifiManager.isWifiEnabled() == true )
                    break;
            }
            if ( wifiManager.isWifiEnabled() == false )
                return;
        } else
            already_enabled = true;

        wifiManager.startScan();
        // A radio that was just switched on gets 5000 ms for the scan to fill in, one already on
        // gets 2000 ms.
        long mGapTime;
        if ( already_enabled == false )
            mGapTime = 5000;
        else
            mGapTime = 2000;
        try {
            Thread.sleep(mGapTime);
        } catch ( Exception e ) { }
        List<ScanResult> scanList = null;
        // getScanResults returns the latest results the system holds, which may come from an
        // earlier scan if this one has not finished.
        scanList = wifiManager.getScanResults();
        if ( scanList != null && scanList.size() > 0 ) {
            for(ScanResult result: scanList) {
                 if ( result.SSID.length() > 0 ) {
                     if (result.frequency < 5000) { // this is for non-5Ghz
                         if (SsidList.contains(result.SSID) == false)
                             SsidList.add(result.SSID);
                     }
                 }
            }
        }
    }

    /**
     * Expects exactly four numeric octets; the first must be 1 to 223, the middle two 0 to 255 and
     * the last 1 to 254. For example {"192","168","0","1"} passes, while {"10","0","0","255"},
     * {"0","1","2","3"} or any non-numeric part fails.
     */
    public static boolean checkValidIP(String Ipaddr[])
    {
        // A - 1,  B - 128,  C - 192, D - 224 (Multicast IP입니다)
        int Ip[]= { 0, 0, 0, 0 };
        boolean status = false;
        if ( Ipaddr == null || Ipaddr.length != 4 )
            return status;
        try {
            for(int im=0;im<Ipaddr.length;im++ )
                Ip[im] = Integer.parseInt(Ipaddr[im]);
            status = true;
        } catch ( Exception e ) {
            return status;
        }
        // The status check stops the loop at the first octet that fails.
        for(int m=0;m<4;m++) {
            if ( status == false )
                break;
            switch(m)
            {
                case 0:
                    if (Ip[0] <= 0 || Ip[0] > 223) 	status = false;
                    break;
                case 1:
                    if (Ip[1] < 0 || Ip[1] > 255) status = false;
                    break;
                case 2:
                    if (Ip[2] < 0 || Ip[2] > 255) status = false;
                    break;
                case 3:
                    if (Ip[3] <= 0 || Ip[3] > 254) 	status = false;
                    break;
            }
        }
        return status;
    }

    public static boolean checkValidSubnetMask(String netmask[])
    {
        int mask[] = { 255, 254, 252, 248, 240, 224, 192, 128, 0  };
        int value[] = { 0, 0, 0, 0 };
        boolean status = false;
        if ( netmask == null || netmask.length != 4 )
            return status;
        status = true;
        for(int m=0;m<netmask.length;m++) {
            try {
                value[m] = Integer.parseInt(netmask[m]);
            } catch ( Exception e ) {
                return false;
            }
            boolean valid = false;
            for(int k=0;k<mask.length;k++ ) {
                if ( value[m] == mask[k] ) {
                    valid = true;
                    break;
                }
            }
            if ( valid == false ) {
                status = false;
                break;
            }
        }
        if ( status == true ) {
            if ( value[0] != 255 ) {
                if ( value[1] != 0 || value[2] != 0 || value[3] != 0 )
                    status = false;
            }
            if ( value[1] != 255 ) {
                if ( value[2] != 0 || value[3] != 0 )
                    status = false;
            }
            if ( value[2] != 255 ) {
                if ( value[3] != 0 )
                    status = false;
            }
        }
        return status;
    }

    /**
     * Strips the fixed host suffix from name, fetches the lookup page with a 13 s timeout and
     * parses the text after the last colon on the second response line as the port, so "host:8080"
     * there yields 8080. Returns -1 when there is no response, fewer than two lines, no colon or a
     * non-numeric port.
     */
    public static int get_ipdisk_ext_http(String name) {
        int port_no = -1;
        name = name.replace(".ipdisk.co.kr","");
        String url = String.format("http://www.ipdisk.co.kr/myipdisk/myipdisk.php?userid=%s", name);
        try {
            String retData = HttpConnection.sendViaHttpURLConnection(url, 1000 * 13, null);
            if ( retData != null ) {
                String Lines[] = retData.split("\n");
                int nIndex = Lines[1].lastIndexOf(':');
                if (nIndex != -1)
                    port_no = Integer.parseInt(Lines[1].substring(nIndex + 1));
            }
        } catch ( Exception e ) { }
        return port_no;
    }

    /**
     * With set true it stores value and returns true; otherwise it returns the stored flag, which
     * defaults to true before anything is saved.
     */
    public static boolean get_set_audio_record_sound(Context context,boolean set,boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(AUDIO_RECORD_USE_VOICE_RECOGNITION,Context.MODE_PRIVATE);
        if ( set ) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("use_voice_recognition",value);
            editor.commit();
            return true;
        } else {
            return preferences.getBoolean("use_voice_recognition",true);
        }

    }

    /**
     * With save true it marks the guide as shown and returns false; otherwise it returns the flag,
     * false until a save has happened once.
     */
    public static boolean get_set_swipe_guide_shown(Context context,boolean save) {
        SharedPreferences preferences = context.getSharedPreferences(SWIPE_GUIDE_SHOWN,Context.MODE_PRIVATE);
        if ( save ) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("guide_shown",true);
            editor.commit();
            return false;
        } else {
            return preferences.getBoolean("guide_shown",false);
        }
    }

    /**
     * Serialises presets 1 to 5 as {"PRESET":[{"index":k,"x":..,"y":..},...]} under user_id; other
     * keys are ignored, and points with x outside 0 to 355 or y outside 0 to 90 are dropped. For
     * example {1:(10,20), 3:(400,5)} stores only index 1. A null or empty map writes an empty
     * array, which overwrites earlier presets.
     */
    public static void save_pt_preset (Context context,String user_id, HashMap<Integer,Point> value ) {
        StringBuilder sbuffer = new StringBuilder();
        sbuffer.append("{\"PRESET\":[");
        boolean valid = false;
        if ( value!= null && value.size() > 0 ) {
            for(int k=1;k < 6;k++) {
                Point point = value.get(k);
                if ( point != null) {
                    if ( point.x <0 || point.x > 355 )
                        continue;
                    if ( point.y < 0 || point.y > 90 )
                        continue;
                    // valid records whether an entry has already been written, so a comma goes
                    // only between entries.
                    if ( valid == true )
                        sbuffer.append(",");
                    sbuffer.append(String.format("{\"index\":%d,\"x\":%d,\"y\":%d}",k,point.x,point.y));
                    if ( valid == false )
                        valid = true;
                }
            }
        }
        sbuffer.append("]}");
        SharedPreferences preference = context.getSharedPreferences(PRESET_PREFER_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(user_id,sbuffer.toString());
        editor.commit();
    }

    /**
     * Adds stored presets into the caller's map without clearing it, keeping only indexes 1 to 5
     * with x in 0 to 355 and y in 0 to 90, the same limits save_pt_preset applies. A malformed
     * entry is skipped alone; an unparsable string leaves the map unchanged.
     */
    public static void load_pt_preset (Context context,String user_id,HashMap<Integer,Point> value) {
        SharedPreferences preference = context.getSharedPreferences(PRESET_PREFER_NAME,Context.MODE_PRIVATE);
        String data = preference.getString(user_id,null);
        if ( data != null && data.length() > 0 ) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(data);
                JSONArray preset_lists = obj.getJSONArray("PRESET");
                if ( preset_lists != null && preset_lists.length() > 0 ) {
                    for(int k=0;k<preset_lists.length();k++) {
                        try {
                            JSONObject entry = preset_lists.getJSONObject(k);
                            int index = entry.getInt("index");
                            if (index >= 1 && index <= 5) {
                                Point point = new Point();
                                point.x = entry.getInt("x");
                                point.y = entry.getInt("y");
                                if ( point.x >= 0 && point.x <= 355) {
                                    if ( point.y >= 0 && point.y <= 90)
                                        value.put(index,point);
                                }
                            }
                        } catch ( Exception e1 ) {}
                    }
                }
            } catch ( Exception e ) {}
        }
    }

    /**
     * Removes every preset stored for user_id in one step.
     */
    public static void delete_pt_preset(Context context,String user_id) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PRESET_PREFER_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(user_id);
            editor.commit();
        } catch ( Exception e ) { }
    }

    /**
     * Operation 0 returns the string stored under "<user_id>_motion_alarm_days", or null if
     * absent; 1 stores value_data and 2 removes it, both returning null, as does any other index
     * or an exception.
     */
    public static String motion_alarm_days_storage(Context context,String user_id, int index,String value_data) {
        String key_value = String.format("%s_%s", user_id, "motion_alarm_days");
        String value = null;
        try {
            SharedPreferences preferences = context.getSharedPreferences(MOTION_ALARM_DAYS, Context.MODE_PRIVATE);
            switch (index) {
                case 0:
                    value = preferences.getString(key_value,null);
                    break;
                case 1: {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(key_value, value_data);
                    editor.commit();
                }
                    break;
                case 2:
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(key_value);
                    editor.commit();
                    break;
            }
        } catch ( Exception e ) { value = null;}
        return value;
    }

    /**
     * Accepts null and skips bitmaps already recycled, so it can be called more than once on the
     * same bitmap.
     */
    public static void releaseBitmap(Bitmap op) {
        try {
            if ( op != null && op.isRecycled() == false)
                op.recycle();
        } catch ( Exception e ) { }
    }

    /**
     * A null value reads the stored string, null if unset; any other value is stored and null is
     * returned, so this method cannot clear the entry.
     */
    public static String handle_app_key(Context context,String value ) {
        SharedPreferences preference = context.getSharedPreferences(APP_LOCK_PASSWORD,Context.MODE_PRIVATE);
        if ( value == null ) {
            return preference.getString("app_key",null);
        } else {
            SharedPreferences.Editor editor = preference.edit();
            editor.putString("app_key",value);
            editor.commit();
            return null;
        }
    }

    /**
     * With get true it returns the flag, false by default; otherwise it stores value and returns
     * false.
     */
    public static boolean handle_migration_key(Context context,boolean get,boolean value){
        SharedPreferences preference = context.getSharedPreferences(LOCAL_FILE_MIGRATION, Context.MODE_PRIVATE);
        if ( get ) {
            return preference.getBoolean("done_key",false);
        } else {
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("done_key", value);
            editor.commit();
            return false;
        }
    }

    /**
     * Operation 0 reads the flag for key_value with a default of true; 1 stores value and 2
     * removes it, and these and any other code return true. The key is the CAM_SCREEN_RATIO_KEY
     * text joined to key_value with an underscore.
     */
    public static boolean access_screen_ratio(Context context,String key_value,int operation,boolean value) {
        SharedPreferences preference = context.getSharedPreferences(CAM_SCREEN_RATIO_KEY, Context.MODE_PRIVATE);
        String key_name = String.format("%s_%s", CAM_SCREEN_RATIO_KEY,key_value);
        boolean result_value = true;
        switch ( operation) {
            case 0:
                result_value = preference.getBoolean(key_name,true);
                break;
            case 1: {
                SharedPreferences.Editor editor = preference.edit();
                editor.putBoolean(key_name, value);
                editor.commit();
            }
                break;
            case 2: {
                SharedPreferences.Editor editor = preference.edit();
                editor.remove(key_name);
                editor.commit();
            }
                break;
            default:
                result_value = true;
                break;
        }
        return result_value;
    }
}
