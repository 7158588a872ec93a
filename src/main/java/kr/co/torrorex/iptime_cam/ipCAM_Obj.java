/*
 * Holds what the app knows about one saved camera and can be passed around with Java
 * serialization. setCursorData fills it from one database row: it first calls clearPrevValue, then
 * reads the common columns and branches on location. For location 3 the row's NAS and ONVIF
 * columns carry ipTIME camera values, and for location 2 they carry NAS-CAM values; other
 * locations read only the common camera columns. All fields are public and read directly, so
 * changing the column-to-field mapping here changes what every reader of the object sees.
 */
package kr.co.torrorex.iptime_cam;

import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.Serializable;

public class ipCAM_Obj implements Serializable {
// COMMON
    public String serial;       // serial
    public String mCamName;     // cam_name
    /**
     * Starts at -1 and is reset to -1 by clearPrevValue; setCursorData then overwrites it from the
     * row.
     */
    public int location = -1;   // location
    public String modelName;    // modelName
    /**
     * Forced to 0 for location 3, because in those rows the use_http_stream column holds the
     * time-range flag instead.
     */
    public int nUseStreamHttp = 0; // use_http_stream, RTSP/HTTP 여부

    public boolean bIsConnectivity_OK = false;  // 연결 이상여부
    public String ipCamAddr;    // cam_addr
    public boolean bipTIME_CAM = false; // ipTIME CAM 여부
    public int efm_http_port = -1;
    public String efm_onvif_serial = "";
    public int efm_default_admin = 0;

                /////// NAS-CAM 전용 멤버변수 ////////
        // NAS-CAM
    public String internalName; // nas_cam_internal_name
    public int nas_inputtype = -1;   // nas_inputtype

        // NVR
    public String nas_usrpw;
    public String last_motion_dectected_time = null;

        // NVR 카메라
    public String m_session_id;
    public String m_expiry_time;
    public int firmwareVersionInt;
    public String nas_session_id_for_iptime_cam;
    public int nas_nvr_status = -1; // NVR 상태
    public int sd_card_status = -1;

    public String m_captcha_image_name;
    public String m_captcha_code;
    /**
     * Marked transient, so the bitmap is left out when the object is serialized and is null after
     * deserialization.
     */
    public transient Bitmap iptimeCAM_nas_captcha_image_bitmap;
    public String iptimeCAM_nas_captcha_image_filename;

        // NAS 공통
    public String NasURL;
    public int nIsSamenetWithNAS;
    public String nas_addr;     // nas_addr
    public String nas_ext_ip;   // nas_ext_ip
    public String nas_usrid;    // nas_usrid
    public int nas_http_port;   // nas_http_port
    public String recordAbsolutePath;
    public int record_storage_access_mode;
        // NAS 의 ONVIF 접속용 URL, ONVIF 외부포트, 내부포트
    public String onVIF_URL;
    public int onVIF_ext_port;
    public int onVif_port;

    public String efm_cam_name_from_onvif = null;
    public int motion_notification_on = 0;
    public int motion_alarm_snapshot_only_wifi = 0;
    public int motion_alarm_recv_time_range_enabled = 0;
    public String motion_alarm_recv_time_range = null;
    public int motion_alarm_vibration_enabled;

        ////////// ipTIME CAM /////////
    public String mCam_ID;      // cam_id
    public String mCam_PW;      // cam_pw

    public String iptimeCAM_ddns_host; // nas_addr
    /**
     * Start at -1 and are set only by the location 3 branch. clearPrevValue doesn't reset them, so
     * a reused object keeps earlier ports when it reads a row from another location.
     */
    public int iptimeCAM_http_port = -1;    // nas_http_port
    public int iptimeCAM_rtsp_port = -1;    // cam_onvif_port

    public int iptimeCAM_ext_http_port = -1;
    public int iptimeCAM_ext_rtsp_port = -1;

    public boolean iptimeCAM_connected_external = false;

    public String iptimeCAM_email;  // nas_usrid
    public String iptimeCAM_firmwareVersion;  // nas_recordabsolutepath
    public String iptimeCAM_streamingURL;  // cam_onvif_url

    public String cam_name_for_iptime_cam_on_nas;
    public ipCAM_Obj() {
    }

    /**
     * Resets six fields to defaults: port, nas_inputtype and location to -1, bUseAuth to false,
     * and both credentials to null. As a result, a non-ipTIME row without auth leaves the
     * credentials null instead of carrying over another camera's ID and password. Other fields,
     * such as nas_addr, keep their earlier values when an object is reused.
     */
    public void clearPrevValue() {
        port = -1;
        bUseAuth = false;
        nas_inputtype = -1;
        location = -1;

        mCam_ID = null;
        mCam_PW = null;
    }
    /**
     * mCursor must already be positioned on a row that contains every column named below;
     * getColumnIndex returns -1 for a name that is missing. NasURL is cleared on every call, and
     * no branch here sets it again.
     */
    public void setCursorData(Cursor mCursor) {
        clearPrevValue();

        NasURL = null;
        serial = mCursor.getString(mCursor.getColumnIndex("serial"));


        location = mCursor.getInt(mCursor.getColumnIndex("location"));
        mCamName = mCursor.getString(mCursor.getColumnIndex("cam_name"));
        ipCamAddr = mCursor.getString(mCursor.getColumnIndex("cam_addr"));
        // Example: a location 3 row reads nas_addr into iptimeCAM_ddns_host and cam_onvif_port
        // into iptimeCAM_rtsp_port. A location 2 row reads the same two columns into nas_addr and
        // onVif_port.
        if( location == 3 ) { // ipTIME CAM
            nUseStreamHttp = 0;
            modelName = mCursor.getString(mCursor.getColumnIndex("modelName"));

            internalName = mCursor.getString(mCursor.getColumnIndex("nas_cam_internal_name"));
            // For this location the credentials are always read; the cam_use_auth column is not
            // consulted.
            bUseAuth = true;
            // NAS용 컬럼을 ipTIME CAM 값 저장에 재사용
            mCam_ID = mCursor.getString(mCursor.getColumnIndex("cam_id"));
            mCam_PW = mCursor.getString(mCursor.getColumnIndex("cam_pw"));
            iptimeCAM_http_port = mCursor.getInt(mCursor.getColumnIndex("nas_http_port"));
            iptimeCAM_rtsp_port = mCursor.getInt(mCursor.getColumnIndex("cam_onvif_port"));
            iptimeCAM_ddns_host = mCursor.getString(mCursor.getColumnIndex("nas_addr"));
            iptimeCAM_email = mCursor.getString(mCursor.getColumnIndex("nas_usrid"));
            iptimeCAM_firmwareVersion = mCursor.getString(mCursor.getColumnIndex("nas_recordabsolutepath"));
            iptimeCAM_streamingURL = mCursor.getString(mCursor.getColumnIndex("cam_onvif_url"));

            // strSource holds a stream address for every location: here the streaming URL, and in
            // the other branch cam_source.
            strSource = iptimeCAM_streamingURL;

            // Each motion-alarm field below comes from a column named for NAS data, so the writer
            // of the row and this reader have to use the same pairing.
            motion_notification_on = mCursor.getInt(mCursor.getColumnIndex("nas_firm_ver"));
            last_motion_dectected_time = mCursor.getString(mCursor.getColumnIndex("nas_usrpw"));
            motion_alarm_snapshot_only_wifi = mCursor.getInt(mCursor.getColumnIndex("cam_onvif_ext_port"));
            motion_alarm_vibration_enabled = mCursor.getInt(mCursor.getColumnIndex("nas_inputtype"));
            motion_alarm_recv_time_range = mCursor.getString(mCursor.getColumnIndex("nas_ext_ip"));
            motion_alarm_recv_time_range_enabled = mCursor.getInt(mCursor.getColumnIndex("use_http_stream"));

        } else {
            nUseStreamHttp = mCursor.getInt(mCursor.getColumnIndex("use_http_stream"));
            strSource = mCursor.getString(mCursor.getColumnIndex("cam_source"));
            port = mCursor.getInt(mCursor.getColumnIndex("cam_port"));
            // Any value other than 1 leaves authentication off, and the credentials stay null from
            // clearPrevValue.
            bUseAuth = (mCursor.getInt(mCursor.getColumnIndex("cam_use_auth")) == 1 ) ? true : false;
            if( bUseAuth ) {
                mCam_ID = mCursor.getString(mCursor.getColumnIndex("cam_id"));
                mCam_PW = mCursor.getString(mCursor.getColumnIndex("cam_pw"));
            }
            modelName = mCursor.getString(mCursor.getColumnIndex("modelName"));

            // Only NAS-CAM rows read the NAS, ONVIF and session columns; for other locations those
            // fields keep whatever they held before.
            if( location == 2 ) { // NAS-CAM
                nas_inputtype = mCursor.getInt(mCursor.getColumnIndex( "nas_inputtype" ));
                internalName = mCursor.getString(mCursor.getColumnIndex( "nas_cam_internal_name" )); // 카메라 내부이름 nas_cam_internal_name
                nas_addr = mCursor.getString(mCursor.getColumnIndex( "nas_addr" )); // 아이피 주소 nas_addr
                nas_usrid = mCursor.getString(mCursor.getColumnIndex( "nas_usrid" )); // 접속 아이디 nas_usrid
                nas_usrpw = mCursor.getString(mCursor.getColumnIndex( "nas_usrpw" )); // 접속 패스워드 nas_usrpw
                nas_http_port = mCursor.getInt(mCursor.getColumnIndex( "nas_http_port" ));
                firmwareVersionInt = mCursor.getInt(mCursor.getColumnIndex( "nas_firm_ver" ));
                recordAbsolutePath = mCursor.getString(mCursor.getColumnIndex( "nas_recordabsolutepath" ));
                nas_ext_ip = mCursor.getString(mCursor.getColumnIndex( "nas_ext_ip" ));

                onVIF_URL = mCursor.getString(mCursor.getColumnIndex( "cam_onvif_url" ));
                ext_port = mCursor.getInt(mCursor.getColumnIndex( "cam_ext_port" ));
                onVif_port = mCursor.getInt(mCursor.getColumnIndex( "cam_onvif_port" ));
                onVIF_ext_port = mCursor.getInt(mCursor.getColumnIndex( "cam_onvif_ext_port" ));

                m_session_id = mCursor.getString(mCursor.getColumnIndex( "m_session_id" ));
            }
        }
    }

// COMMON
    public String strSource;   // cam_source, 또는 스트리밍 URL
    /**
     * Set only in the non-ipTIME branch, so for location 3 it stays -1 from clearPrevValue.
     */
    public int port;    // cam_port
    /**
     * Always true for location 3 rows; for other rows it follows cam_use_auth.
     */
    public boolean bUseAuth = false;    // 아이디, 패스워드 필요한가?

// NAS-CAM
    public int ext_port;   // cam_ext_port

}
