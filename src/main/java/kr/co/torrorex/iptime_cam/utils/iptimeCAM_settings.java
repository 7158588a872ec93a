/*
 * Mutable holder for one device's configuration, grouping account, network, external access, DDNS,
 * IP filtering, event, stream, image and wireless values as public fields. It has no methods or
 * constructor, so other code fills the fields directly and reads them back. Nothing here validates
 * ranges or keeps related fields consistent. The nested static classes are element types for the
 * country, whitelist, block and connection lists.
 */
package kr.co.torrorex.iptime_cam.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kr.co.torrorex.iptime_cam.iptime_cam_settings.sysLogFragment;

public class iptimeCAM_settings {
    public String model_name;
    public String firmware_version;
    public String latest_firmware_version;
    public String firmware_date;

    /**
     * Numeric forms of the current and latest firmware versions, kept apart from the string fields
     * above. Nothing here derives one from the other, so code that sets a version string must also
     * set its double if comparisons rely on it.
     */
    public double double_curent_version;
    public double double_latest_version;

    // account
    public String usrid;
    public String usrpw;
    public int session_timeout;

    // network
    public String hostName;
    /**
     * Local HTTP and RTSP ports are strings, while the external ports below are ints, so copying a
     * port between the two groups needs parsing or formatting.
     */
    public String http;
    public String httpPort;
    public String rtsp;
    public String rtspPort;
    public String rtsp_stream_url_0;
    public String rtsp_stream_url_1;

    // external access
    public String ext_http;
    public int ext_http_port;
    public int ext_http_port_check_mode;
    public int ext_http_status;
    public String ext_rtsp;
    public int ext_rtsp_port;
    public int ext_rtsp_port_check_mode;
    public int ext_rtsp_status;
    public int upnp_auto_http_ext_port;
    public int upnp_auto_rtsp_ext_port;

    // DDNS
    public String ddns_host;
    public String ddns_email;
    public int ddns_status;
    public long ddns_next_update_date;

    // registration
    public String regAccount;
    public String regAddress;
    public String regName;

    public String nasAddress;
    public int time_zone_idx;

    public String days;
    /**
     * Like every list and map field in this class, this starts as null, so a caller must assign a
     * collection before adding entries.
     */
    public ArrayList<String> scheduleList;
    public int dayofweek;
    public int reboot_hour;
    public int reboot_minute;

    // schedule start / end time
    public int SHour;
    public int SMin;
    public int EHour;
    public int EMin;

    // SD Card
    public boolean bSDCardMounted;
    public String totalSize;
    public String usedSize;

    public String primary_ddns;             // 프라이머리 DDNS
    public String secondary_ddns;           // 세컨더리 DDNS
    public int sd_record_duration;

    public int log_max_count;
    public boolean bRecordRun;
    public int day;
    /**
     * Entries use the LogInfo type nested in sysLogFragment, which ties this holder to that class.
     */
    public ArrayList<sysLogFragment.LogInfo> array_log;
    public int log_status;
    public long ddns_timestamp;
    public String ddns_host_for_ext;

    public int year;
    public int month;
    public int hour;
    public int min;
    public int sec;

    /**
     * IP Filtering
     */
    public boolean bCurrentPolicy_accept;
    public int bAccepctOnVIF;

    // Country Info
    public static class CountryInfo {
        public String name;
        public String code;
        public int policy;
    }
    /**
     * Drop and accept lists share the CountryInfo element type, so each entry carries its own
     * policy int; nothing here stops one code appearing in both lists.
     */
    public ArrayList<CountryInfo> mArray_drop_list;
    public ArrayList<CountryInfo> mArray_accept_list;

    /**
     * Address range whose start and end are stored as text; nothing checks their format or that
     * the start comes before the end.
     */
    public static class WhiteList {
        public String desc;
        public String sip;              // start ip
        public String eip;              // end ip
    }
    public ArrayList<WhiteList> mArray_white_list;

    /**
     * A LinkedHashMap iterates in insertion order, so anything built from it lists countries in
     * the order they were put in.
     */
    public LinkedHashMap<String, String> mapCountryList;

    // Smart Event
    public int event_sensivity_idx;
    public int sensivity_idx;
    public boolean bUse_CSRF;

    // Block motion event
    public boolean bUseBlockMotionEvent;
    public int mEvent_block_support_status;
    public ArrayList<String> motion_block_list;
    public boolean bMotion_block_90r;

    public static class IPBLockElem {
        public String blockContent;
        public String blockDate;
        public String blockTime;
        public String blockIP;
        public int status;
        public int block_icon_id;
        public int flag;
        /**
         * Each new element starts unchecked and stays so until code sets this flag.
         */
        public boolean bChecked = false;
    }
    public ArrayList<IPBLockElem> ipBlock_array;

    // Connection
    public int connectedMode;
    public static class IPConnectionElem {
        public String ip_addr;
        public String connectionDate;
        public String connectionTime;
        public String elapsedTime;
    }
    public ArrayList<IPConnectionElem> ipConnection_array;

    /**
     * for channel information
     */
    public boolean bSet_Video_rotate_90;
    public boolean bSet_video_mirror;
    public boolean bSet_video_flip;

    // stream settings
    public int mainResolution;
    public int mainFrame;
    public int mainBitrate;
    public int subResolution;
    public int subFrame;
    public int subBitrate;

    // OSD
    public int osd_title_show;
    public int osd_title_location;
    public int osd_date_show;
    public int osd_date_location;

    public int ptz_location;

    // for version compatiblity
    public boolean bAuto_booting_run;
    public boolean bSupport_advanced_camera_option;
    public boolean bSupport_auto_booting_option;
    public boolean bSupport_IR_Sched;
    public boolean bSupport_block_list;

    // for live streaming
    public int nUseRtsp;
    // extra for live streaming
    public int nVideoQuality;

    // Advanced Camera
    public int default_userinfo;
    /**
     * Most default_ values pair with a current value of the same suffix, such as
     * default_brightness with brightness; both are kept, but nothing copies one into the other.
     */
    public int default_brightness;
    public int default_contrast;
    public int default_saturation;
    public int default_sharpness;

    public int brightness;
    public int contrast;
    public int saturation;
    public int sharpness;

    /**
     * Plain int bounds; no check here keeps the sub and main QP values inside them.
     */
    public int range_min_qp;
    public int range_max_qp;

    public int default_qp;
    public int sub_qp;
    public int main_qp;

    public int sub_min_qp;
    public int main_min_qp;

    public int sub_max_qp;
    public int main_max_qp;

    public int default_gop;
    public int sub_gop;
    public int main_gop;

    public int bitrate_mode;
    /**
     * The o_ fields repeat the sub and main min QP, max QP, GOP and bitrate mode, giving a second
     * copy of each value beside the unprefixed one.
     */
    public int o_sub_min_qp;
    public int o_sub_max_qp;
    public int o_sub_gop;
    public int o_main_min_qp;
    public int o_main_max_qp;
    public int o_main_gop;
    public int o_bitrate_mode;

    // for wireless connection
    public int wireless_connection_mode;
    public String wireless_ssid;
    public String wireless_password;
    public int wireless_dhcp_on;
    public String ipaddr;
    public String subnet;
    public String gateway;

    public String mac_eth;
    public String mac_wlan;

    public String ir_mode;
    public int ir_sensitivity_idx;
    public int dehaze;
    public int default_dehaze;

    public int camera_in_volume;
    public int camera_out_volume;

    public boolean isbSDCardMounted_for_geoip;
    public String lang;
    public String ntpServer;

    public String ipType;
    public int useDHCP;
}
