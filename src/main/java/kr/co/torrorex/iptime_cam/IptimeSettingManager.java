/*
 * Runs the camera settings screen: it finds a working network path to the current camera, fetches
 * the settings for a chosen page as JSON on a background thread, and then shows that page's
 * fragment. startSettings resets per-camera state and calls checkChannel, which races a local
 * probe and a DDNS probe; the first probe to report 0 fixes whether requests go through the
 * external address and starts getSettingInfo. The first fetch after entry is always the firmware
 * page, which records the model and firmware version and decides which optional menu entries
 * appear. ActionThread calls get_info for HTTP and parseData to fill mMain.settings, then passes
 * its result code to moveToPage on the UI thread, which opens a page or shows an error. The flags
 * mbFirmware_checked and check_network_channel_needed, together with the shared mMain.settings and
 * mMain.mCurrentCamObj, decide how each step behaves.
 */
package kr.co.torrorex.iptime_cam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import kr.co.torrorex.iptime_cam.iptime_cam_settings.NASRecordSettings;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.NetworkFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.cameraSettingFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.ddnsFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.external_connection_management;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.firmwareUpgradeFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.motionSettingFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.recordScheduleFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.rtsp_connection_fragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.rtsp_setting_fragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.sysLogFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.systemSettingFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.wirelessFragment;
import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.iptimeCAM_settings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the close button, the item listener for the menu list and the
 * callback for the captcha login dialog, so all user input for the settings screen comes back
 * through this one object.
 */
public class IptimeSettingManager implements View.OnClickListener, AdapterView.OnItemClickListener, OnCaptchaLoginFinished {

    /**
     * Each SETTING_ value is used as an index into image_array and mname_array, as the mode of
     * getSettingInfo and parseData, and as the page id in movePage; for example SETTING_RTSP (5)
     * selects image_array[5] and mname_array[5], so the order of both arrays must follow these
     * numbers.
     */
    static final int SETTING_NETWORK = 0;
    static final int SETTING_NETWORK_WIRELESS = 1;
    static final int SETTING_DDNS = 2;
    static final int SETTING_EXTERNAL_CONNECTION = 3;
    static final int SETTING_CAMERA_SETTING = 4;
    static final int SETTING_RTSP = 5;
    static final int SETTING_RTSP_CONNECTION = 6;
    static final int SETTING_SYSTEM_LOG = 7;
    static final int SETTING_SYSTEM = 8;
    static final int SETTING_FIRMWARE_UPGRADE = 9;
    static final int SETTING_RECORDING_SCHEDULE = 10;
    static final int SETTING_MOTION_EVENT = 11;
    static final int SETTING_NAS_RECORDING = 12;

    /**
     * Owning activity; it supplies the shared settings object, the current camera object, the
     * progress dialog, popups and the fragment manager.
     */
    private MainActivity mMain;
    /**
     * False until the first firmware fetch after startSettings has finished; until then fetches
     * run for the firmware page, and failures close the whole settings screen instead of showing a
     * popup.
     */
    private boolean mbFirmware_checked = false;

    /**
     * Set by ActionThread when the camera reports an older firmware than the latest known version,
     * and read and cleared once in moveToPage to show the upgrade prompt in place of the page.
     */
    private boolean mbShould_noti_firm = false;

    /**
     * Root view of the settings screen; hiding it is how every exit path leaves settings.
     */
    View mSelfView;

    /**
     * Setting id of the most recently tapped menu item, replayed by result_of_check and
     * checkChannel once a network path is confirmed.
     */
    private int mCurrentMode;

    private LinearLayout finish_setting_layout;

    private TextView tv_title;
    FrameLayout setting_fragment;

    private ListView setting_menu_listView;
    private MenuListAdapter menuListAdapter;

    /**
     * Visible menu entries in display order as SETTING_ ids; a list position is turned into a
     * setting id only through this list, since optional entries shift later positions.
     */
    private ArrayList<Integer> m_menu_array;

    /**
     * -1 means the menu list is showing; any other value is the setting id of the open page, and
     * the back and close handlers branch on it.
     */
    int mCurrentPageId = -1;

    /**
     * Fragment currently placed in setting_fragment, kept so returning to the list can remove it.
     */
    Fragment newFragment = null;

    /**
     * Both flags start false in startSettings and are set during the firmware fetch;
     * configure_setting_menu reads them to add the RTSP connection and external connection
     * entries.
     */
    private boolean bShow_RTSP_Connection_Menu = false;
    private boolean bSupport_external_connection = false;

    /**
     * Icons indexed by SETTING_ id, not by list position; MenuListAdapter looks them up through
     * m_menu_array.
     */
    private final int[] image_array = {
            R.drawable.setting_icon_network,
            R.drawable.setting_icon_wireless,
            R.drawable.setting_icon_ddns,
            R.drawable.setting_icon_ext_con,
            R.drawable.setting_icon_cam,
            R.drawable.setting_rtsp,
            R.drawable.setting_rtsp_con_info,
            R.drawable.setting_icon_syslog,
            R.drawable.setting_icon_sysconf,
            R.drawable.setting_icon_firm,
            R.drawable.setting_icon_rec_sched,
            R.drawable.setting_icon_event,
            R.drawable.setting_icon_nas_record
    };

    /**
     * Page titles indexed by SETTING_ id, used both for menu labels and for the title bar in
     * movePage.
     */
    private final String[] mname_array = {
            "네트워크 설정", "무선 네트워크 설정", "DDNS 설정", "외부 접속 관리",
            "카메라 설정", "RTSP 설정", "RTSP 접속정보/차단 설정", "시스템 로그",
            "시스템 설정", "펌웨어 업그레이드", "SD카드 녹화 관리", "이벤트 관리",
            "NAS 녹화 관리"
    };

    private TextView tv_model, tv_cam_name;

    protected NotiPopup mNotiPopup;

    /**
     * Last result from each probe thread; -2 means that probe has not reported yet, and only when
     * both hold -1 does result_of_check give up.
     */
    private int ddns_connecton_status = -2;
    private int local_connection_status = -2;
    /**
     * True from startSettings until one probe (or the no-DDNS shortcut) confirms a path; while it
     * is true, result_of_check acts on results and menu taps re-run checkChannel instead of
     * fetching.
     */
    public boolean check_network_channel_needed;

    /**
     * Probe threads of the current channel check, kept so cancelPrevThread can mark them
     * cancelled.
     */
    private check_channel_thread check_channel_local = null;
    private check_channel_thread check_channel_ddns = null;

    /**
     * Only stores the activity; initLayout must run before startSettings because startSettings
     * writes to the views and the adapter.
     */
    IptimeSettingManager(MainActivity _main) {
        mMain = _main;
    }

    private void setTitle(String pageText) {
        tv_title.setText(pageText);
    }

    /**
     * With a page open this returns to the menu list, and when isSETTING is true it also leaves
     * settings in the same call; with the list showing it leaves settings. Leaving always cancels
     * the probe threads, hides the root view and restarts the player when the activity asks for
     * it.
     */
    public void backKeyPressed(boolean isSETTING) {
        if ( mCurrentPageId != -1) {
            setTitle("IP CAM 설정");
            mCurrentPageId = -1;
            setting_fragment.setVisibility(View.GONE);
            setting_menu_listView.setVisibility(View.VISIBLE);
            // Any exception from the removal transaction is swallowed, so the list is shown again
            // even if the fragment could not be removed.
            if (newFragment != null) {
                try {
                    mMain.getSupportFragmentManager().beginTransaction().remove(newFragment).commit();
                } catch (Exception e) {
                }
            }
            if ( isSETTING) {
                cancelPrevThread();
                mSelfView.setVisibility(View.INVISIBLE);
                if ( mMain.mb_need_to_restart_player ) {
                    mMain.restart_player_after_setting();
                }
            }
        }
        else {
            cancelPrevThread();
            mSelfView.setVisibility(View.INVISIBLE);
            if ( mMain.mb_need_to_restart_player ) {
                mMain.restart_player_after_setting();
            }
        }
    }

    /**
     * Binds the views and attaches the adapter; m_menu_array is still null here, so the adapter
     * reports zero rows until configure_setting_menu fills it.
     */
    public void initLayout(View v) {
        mSelfView = v;

        tv_title = (TextView) mSelfView.findViewById(R.id.tv_title);

        tv_model = mSelfView.findViewById(R.id.tv_model);
        tv_cam_name = mSelfView.findViewById(R.id.tv_cam_name);

        setting_fragment = (FrameLayout) mSelfView.findViewById(R.id.setting_fragment);
        // Setting a click listener makes the container clickable, so taps on empty parts of an
        // open page are consumed there; onClick ignores them because it only handles
        // finish_setting_layout.
        setting_fragment.setOnClickListener(this);

        finish_setting_layout = (LinearLayout) mSelfView.findViewById(R.id.finish_setting_layout);
        finish_setting_layout.setOnClickListener(this);
        setting_menu_listView = (ListView) mSelfView.findViewById(R.id.setting_menu_listView);
        setting_menu_listView.setOnItemClickListener(this);

        menuListAdapter = new MenuListAdapter(mMain);
        setting_menu_listView.setAdapter(menuListAdapter);
        menuListAdapter.notifyDataSetChanged();
    }

    /**
     * Turns the tapped position into a setting id through m_menu_array. If no path is confirmed
     * yet, checkChannel runs again and its success fetches mCurrentMode, or the firmware page if
     * that has not been checked. Any exception, such as a position past the end of a rebuilt list,
     * is swallowed and the tap does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            mCurrentMode = m_menu_array.get(position);
            if ( check_network_channel_needed ) checkChannel();
            else getSettingInfo(mCurrentMode);
        }
        catch (Exception e) {}
    }

    /**
     * Holds the most recently started fetch thread.
     */
    private ActionThread actionThread;
    /**
     * Entry point each time settings open for mMain.mCurrentCamObj: it resets the optional-menu
     * flags, builds the base menu, fills the header and starts the channel check, whose success
     * fetches the firmware page first.
     */
    public void startSettings() {
        setTitle("IP CAM 설정");
        if ( mMain.settings == null ) mMain.settings = new iptimeCAM_settings();
        // -1 marks event-block support as unknown; it is decided in moveToPage after the first
        // successful fetch, and because -1 is not 0 the event entry stays in the menu meanwhile.
        mMain.settings.mEvent_block_support_status = -1;
        bShow_RTSP_Connection_Menu = false; // 처음에 초기화
        bSupport_external_connection = false;
        configure_setting_menu();
        check_network_channel_needed = true;

        // A camera without a name shows an empty label instead of failing on null.
        tv_cam_name.setText(mMain.mCurrentCamObj.mCamName != null ? mMain.mCurrentCamObj.mCamName : "");

        String display_name = "CAM";

        // The model name loses its brand prefix in any letter case, for example "ipTIME C200"
        // becomes "iptime c200", then " c200", then " C200", and after trim "C200"; with no model
        // name the label reads "CAM".
        if ( mMain.mCurrentCamObj.modelName != null ) {
            display_name = mMain.mCurrentCamObj.modelName.toLowerCase();
            display_name = display_name.replace("iptime", "");
            display_name = display_name.toUpperCase();
            display_name = display_name.trim();
        }

        tv_model.setText(display_name);

        // Clearing both firmware flags makes the next successful channel check fetch the firmware
        // page and recompute the upgrade prompt for this camera.
        mbFirmware_checked = false;
        mbShould_noti_firm = false;

        checkChannel();
    }

    /**
     * Receives each probe result on the UI thread. The first probe to report 0 wins: it cancels
     * the other probe, records whether the external DDNS path is used and clears
     * check_network_channel_needed, so any later result returns at the top. For example, local
     * reports -1 and then DDNS reports 0: DDNS wins and connected_external becomes true. If both
     * report -1, error_close ends settings; other nonzero results are only stored.
     */
    private synchronized void result_of_check(boolean check_1, int result)
    {
        if ( check_network_channel_needed == false ) return;
        if ( check_1 ) {
            ddns_connecton_status = result;
            if ( result == 0 ) {
                cancelPrevThread();
                mMain.mCurrentCamObj.iptimeCAM_connected_external = true;
                check_network_channel_needed = false;
                getSettingInfo(mbFirmware_checked ? mCurrentMode : SETTING_FIRMWARE_UPGRADE);
            }
        }
        else {
            local_connection_status = result;
            if ( result == 0 ) {
                cancelPrevThread();
                mMain.mCurrentCamObj.iptimeCAM_connected_external = false;
                check_network_channel_needed = false;
                getSettingInfo(mbFirmware_checked ? mCurrentMode : SETTING_FIRMWARE_UPGRADE);
            }
        }

        // Both statuses are reset to -2 before each check, so this fires only after both probes of
        // the current round have reported -1.
        if ( ddns_connecton_status == -1 && local_connection_status == -1 ) {
            error_close(null); // 최종 에러.. 두 채널 모두 먹통상태.
        }
    }

    /**
     * Cancelling only sets a flag; a probe blocked in checkNetworkChannel2 keeps running until
     * that call returns, and its result is then dropped by the UI-thread runnable. Clearing both
     * references lets a new check start fresh.
     */
    private void cancelPrevThread()
    {
        if ( check_channel_local != null && check_channel_local.isAlive() ) {
            check_channel_local.setCancel();
        }
        if ( check_channel_ddns != null && check_channel_ddns.isAlive() ) {
            check_channel_ddns.setCancel();
        }
        check_channel_local = null;
        check_channel_ddns  = null;
    }

    /**
     * With a DDNS address, local and DDNS probes run in parallel and result_of_check picks the
     * first success; without one, the local path is used at once without probing.
     */
    private void checkChannel() // 채널 체크.. DDNS 주소가 없으면 로컬
    {
        if ( iptimeCamConnection.hasDDNSAddress(mMain.mCurrentCamObj) ) {
            // Resetting both statuses first keeps a -1 left over from an earlier round from ending
            // the new round early in result_of_check.
            ddns_connecton_status = -2;
            local_connection_status = -2;
            mMain.showProgress("CAM으로 접속 중 입니다");
            cancelPrevThread();
            check_channel_local = new check_channel_thread(false);
            check_channel_local.start();
            check_channel_ddns = new check_channel_thread(true);
            check_channel_ddns.start();
        }
        else {
            // With no DDNS address there is nothing to race, so the local address is taken as the
            // path and the fetch starts directly.
            mMain.mCurrentCamObj.iptimeCAM_connected_external = false;
            check_network_channel_needed = false;
            getSettingInfo(mbFirmware_checked ? mCurrentMode : SETTING_FIRMWARE_UPGRADE);
        }

        return;
    }

    /**
     * One probe of one path, chosen by bIsCheckDDNS; the blocking check runs off the UI thread and
     * only the result is delivered on the UI thread.
     */
    class check_channel_thread extends Thread {
        private boolean bIsCheckDDNS;
        /**
         * Checked inside the UI-thread runnable rather than in run(), so a cancel that arrives
         * while the probe is still blocked still suppresses its result.
         */
        private boolean bCanceled;

        check_channel_thread(boolean bIsCheckDDNS)
        {
            this.bIsCheckDDNS = bIsCheckDDNS;
            bCanceled = false;
        }

        public void setCancel()
        {
            bCanceled = true;
        }

        @Override
        public void run() {
            // Blocking network check; 0 is treated as success and -1 as failure by
            // result_of_check.
            int result = iptimeCamConnection.checkNetworkChannel2(bIsCheckDDNS, mMain.mCurrentCamObj);

            mMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ( bCanceled ) return;
                    result_of_check(bIsCheckDDNS, result);
                }
            });
            return;
        }
    }

    /**
     * Shared fatal-error path: it hides the progress dialog, marks the list as the current page
     * and shows a popup whose confirm button leaves settings the same way backKeyPressed does. A
     * null message falls back to the generic communication-failure text.
     */
    private void error_close(String msgContent) {
        mMain.hideProgress();
        mCurrentPageId = -1; // 종료
        String msg = (msgContent == null ? "CAM과의 통신에 실패하였습니다." : msgContent);
        mNotiPopup = new NotiPopup(mMain, "알림",
                msg, 0);
        mNotiPopup.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNotiPopup.dismiss();
                cancelPrevThread();
                mSelfView.setVisibility(View.INVISIBLE);
                if ( mMain.mb_need_to_restart_player ) {
                    mMain.restart_player_after_setting();
                }
            }
        });
        mNotiPopup.show();
    }

    /**
     * The close button works in two steps: with a page open it returns to the menu list, and with
     * the list showing it hides the settings view and restarts the player if requested.
     */
    @Override
    public void onClick(View v) {
        if ( v.getId() == R.id.finish_setting_layout ) {
            if ( mCurrentPageId != -1) {
                setTitle("IP CAM 설정");
                mCurrentPageId = -1;
                setting_menu_listView.setVisibility(View.VISIBLE);
                setting_fragment.setVisibility(View.GONE);
                if (newFragment != null) {
                    try {
                        mMain.getSupportFragmentManager().beginTransaction().remove(newFragment).commit();
                    } catch (Exception e) {
                    }
                }
            }
            else {
                // This close path sets the view to GONE, while backKeyPressed and error_close use
                // INVISIBLE.
                mSelfView.setVisibility(View.GONE);
                if ( mMain.mb_need_to_restart_player ) {
                    mMain.restart_player_after_setting();
                }
            }
        }
    }

    /**
     * Maps a setting id to its fragment class and shows it. An id with no case, such as -1 after
     * the first firmware check, leaves newFragment null, so the menu list stays visible while
     * mCurrentPageId still takes that id.
     */
    public void movePage(int id) {
        mCurrentPageId = id;
        newFragment = null;
        switch ( mCurrentPageId ) {
            case SETTING_NETWORK : // 네트워크 설정
                newFragment = Fragment.instantiate(mMain, NetworkFragment.class.getName());
                break;
            case SETTING_NAS_RECORDING:
                newFragment = Fragment.instantiate(mMain, NASRecordSettings.class.getName());
                break;

            case SETTING_NETWORK_WIRELESS :
                newFragment = Fragment.instantiate(mMain, wirelessFragment.class.getName());
                break;

            case SETTING_DDNS : // DDNS
                newFragment = Fragment.instantiate(mMain, ddnsFragment.class.getName());
                break;

            case SETTING_EXTERNAL_CONNECTION : // 외부 접속 관리
                newFragment = Fragment.instantiate(mMain, external_connection_management.class.getName());
                break;

            case SETTING_CAMERA_SETTING : // 카메라 설졍
                newFragment = Fragment.instantiate(mMain, cameraSettingFragment.class.getName());
                break;

            case SETTING_RTSP : // RTSP 설졍
                newFragment = Fragment.instantiate(mMain, rtsp_setting_fragment.class.getName());
                break;

            case SETTING_RTSP_CONNECTION : // RTSP 접속정보
                newFragment = Fragment.instantiate(mMain, rtsp_connection_fragment.class.getName());
                break;

            case SETTING_SYSTEM_LOG : // 시스템 로그
                newFragment = Fragment.instantiate(mMain, sysLogFragment.class.getName());
                break;

            case SETTING_SYSTEM : // 시스템 설정
                newFragment = Fragment.instantiate(mMain, systemSettingFragment.class.getName());
                break;

            case SETTING_FIRMWARE_UPGRADE : // 펌웨어 설정
                newFragment = Fragment.instantiate(mMain, firmwareUpgradeFragment.class.getName());
                break;

            case SETTING_RECORDING_SCHEDULE : // 녹화 관리
                newFragment = Fragment.instantiate(mMain, recordScheduleFragment.class.getName());
                break;

            case SETTING_MOTION_EVENT : // 이벤트 설정
                newFragment = Fragment.instantiate(mMain, motionSettingFragment.class.getName());
                break;
        }

        // commitNowAllowingStateLoss applies the replacement synchronously and does not fail if
        // the activity state is already saved; the data for the page is already in mMain.settings
        // because movePage runs only after a successful parse.
        if ( newFragment != null ) {
            FragmentTransaction transaction = mMain.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.setting_fragment, newFragment);
            transaction.commitNowAllowingStateLoss();

            // The title comes from mname_array using the same id, so a valid page id must also be
            // a valid index there.
            setTitle(mname_array[mCurrentPageId]);
            setting_menu_listView.setVisibility(View.GONE);
            setting_fragment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks a progress message for the mode and starts one ActionThread for it; an unknown mode
     * returns early with no thread and no progress dialog. Before the first firmware check, the
     * firmware page shows the same connecting text as checkChannel, so entering settings looks
     * like a single connecting step.
     */
    private void getSettingInfo(int modeValue) {
        String progress_msg = null;

        switch ( modeValue) {
            case SETTING_NETWORK_WIRELESS : progress_msg = "무선 설정 정보를 가져오고 있습니다"; break;
            case SETTING_EXTERNAL_CONNECTION : progress_msg = "외부 접속 관리 정보를 가져오고 있습니다"; break;
            case SETTING_CAMERA_SETTING : progress_msg = "카메라 설정 정보를 가져오고 있습니다"; break;
            case SETTING_RTSP : progress_msg = "RTSP 설정 정보를 가져오고 있습니다"; break;

            case SETTING_RECORDING_SCHEDULE : progress_msg = "SD카드 녹화설정 정보를 가져오고 있습니다"; break;
            case SETTING_SYSTEM_LOG : progress_msg = "시스템 로그 정보를 가져오고 있습니다"; break;
            case SETTING_SYSTEM : progress_msg = "시스템 설정 정보를 가져오고 있습니다"; break;
            case SETTING_RTSP_CONNECTION:
                progress_msg = "RTSP 접속 정보를 가져오고 있습니다";
                break;
            case SETTING_DDNS : progress_msg = "DDNS 설정 정보를 가져오고 있습니다"; break;
            case SETTING_FIRMWARE_UPGRADE :
                progress_msg = (mbFirmware_checked ? "펌웨어 정보를 가져오고 있습니다" : "CAM으로 접속 중 입니다"); break;
            case SETTING_NETWORK : progress_msg = "네트워크 정보를 가져오고 있습니다"; break;
            case SETTING_MOTION_EVENT : progress_msg = "이벤트 설정 정보를 가져오고 있습니다"; break;
            case SETTING_NAS_RECORDING : progress_msg = "NAS 녹화설정 정보를 가져오고 있습니다."; break;
            default : return;
        }

        // If checkChannel's progress dialog is still showing, it is reused with its text
        // unchanged.
        if ( mMain.isProgressShowingNow() == false ) {
            mMain.showProgress(progress_msg);
        }
        actionThread = new ActionThread(modeValue);
        actionThread.start();
    }

    /**
     * Fetches and parses one settings page off the UI thread, then hands the final code to
     * moveToPage.
     */
    class ActionThread extends Thread {
        /**
         * Set from the constructor, but run() changes it to -1 after the first firmware check so
         * that moveToPage opens no page and the menu list stays.
         */
        private int mMode = -1;

        public ActionThread(int _mode) {
            mMode = _mode;
        }

        /**
         * Turns the fetch result into UI on the main thread: -6 means the camera rejected the
         * stored account, -5 that a captcha login is needed, -2 that the external connection page
         * found no SD card, and 0 success; any other value is a communication failure.
         */
        void moveToPage(final int finalResult) {
            mMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMain.hideProgress();
                    switch (finalResult) {
                        case -6 :
                            error_close("CAM의 사용자 계정 또는 암호가 잘못되었습니다. CAM 등록정보 수정 후 다시 시도하세요");
                            break;

                        case -5 :
                            showCaptchaUI();
                            break;

                        case -2 :
                            mNotiPopup = new NotiPopup(mMain, "알림",
                                    "SD카드 장착 후 외부 접속 관리 설정이 가능합니다.", 0);
                            mNotiPopup.show();
                            break;

                        case 0 :

                            // Decided once per entry after the first successful fetch. For model
                            // "c200" the firmware version without dots is read as a number and
                            // support needs at least 1006, so "1.006" gives 1006 and support 1,
                            // while "1.004" gives 1004 and 0. A version that does not parse keeps
                            // the default 1004, so the result is 0. Every other model gets 1.
                            if ( mMain.settings.mEvent_block_support_status == -1 ) {
                                if ( mMain.settings.model_name.equalsIgnoreCase("c200") == true ) {
                                    int firm_ver = 1004;
                                    try {
                                        firm_ver = Integer.parseInt(mMain.settings.firmware_version.replace(".", ""));
                                    }
                                    catch (Exception e) {}
                                    mMain.settings.mEvent_block_support_status = firm_ver >= 1006 ? 1 : 0;
                                }
                                else {
                                    mMain.settings.mEvent_block_support_status = 1;
                                }

                                // Only the unsupported case changes the menu, because the event
                                // entry is already present while the status is -1.
                                if ( mMain.settings.mEvent_block_support_status == 0 ) {
                                    configure_setting_menu();
                                }
                            }

                            // The upgrade prompt replaces opening the page; its confirm button
                            // goes straight to the firmware upgrade page.
                            if ( mbShould_noti_firm ) { // 펌웨어 업그레이드 필요
                                mbShould_noti_firm = false;
                                mNotiPopup = new NotiPopup(mMain, "알림",
                                        "최신 펌웨어 버전이 있습니다. 펌웨어 업그레이드를 진행 하시겠습니까?", 1);
                                View.OnClickListener confirm_click = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mNotiPopup.dismiss();
                                        movePage(SETTING_FIRMWARE_UPGRADE);
                                    }
                                };
                                mNotiPopup.setConfirmClickListener(confirm_click);
                                mNotiPopup.show();
                            }
                            else {
                                // After the first firmware check mMode is -1 here, so movePage
                                // shows nothing and the user stays on the menu list.
                                movePage(mMode);
                            }
                            break;

                        default :
                            // A failure before the first firmware check means settings never
                            // loaded, so the whole screen is closed; later failures only show a
                            // popup and leave the menu usable.
                            if ( mbFirmware_checked == false ) {
                                error_close(null);
                            }
                            else {
                                mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
                            }
                            break;
                    }
                }
            });
        }

        @Override
        public void run() {
            long start_time = System.currentTimeMillis();
            int ret = -1;
            StringBuilder response = new StringBuilder("");

            String base_addr = mMain.mCurrentCamObj.iptimeCAM_connected_external == true ?
                    String.format("http://%s.iptimecam.com:%d", mMain.mCurrentCamObj.iptimeCAM_ddns_host, mMain.mCurrentCamObj.iptimeCAM_ext_http_port ) :
                    String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port );

            // The stored session id is loaded once per fetch; get_info replaces it if the camera
            // reports a session timeout.
            mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null); // 세션 아이디 가져오고..
            // The labelled loop runs its body once and exists only so that break failOpen can
            // leave it.
            failOpen : while(true) {
                switch (mMode) {
                    case SETTING_NETWORK : //네트워크 설정
                        // MAC fields are cleared first so a failed or partial camera-info request
                        // leaves null instead of values from an earlier camera. That request never
                        // decides success, because ret is overwritten by the general network
                        // request below; a missing eth entry is tolerated, a missing wlan entry
                        // leaves mac_wlan null.
                        mMain.settings.mac_eth = null;
                        mMain.settings.mac_wlan = null;
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=caminfo&smenu=info&act=config", response);

                        if (ret == 0) {
                            try {
                                JSONObject rootObj = new JSONObject(response.toString());
                                JSONObject hwmac = rootObj.getJSONObject("HWMAC");
                                try {
                                    mMain.settings.mac_eth = hwmac.getString("eth");
                                }
                                catch (Exception e) {}
                                mMain.settings.mac_wlan = hwmac.getString("wlan");
                            }
                            catch (Exception e) {}
                        }

                        // The same response buffer is reused; get_info empties it before each
                        // request.
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=network&smenu=general&act=config", response);
                        if (ret == 0) {
                            ret = parseData(mMode, 0, response.toString());
                        }
                        break;

                    case SETTING_NETWORK_WIRELESS : // 무선 네트워크 설정
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=network&smenu=wireless&act=config", response);
                        if (ret == 0) {
                            ret = parseData(mMode, 0, response.toString());
                        }
                        break;

                    case SETTING_DDNS : //DDNS 설정
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=network&smenu=ddns&act=config", response);
                        if (ret == 0) {
                            ret = parseData(mMode, 0, response.toString());
                            // DDNS needs two requests: the config response is parsed with api_mode
                            // 0 and the status response with api_mode 1, and the second runs only
                            // if the first parsed.
                            if (ret == 0) {
                                ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=network&smenu=ddns&act=status", response);
                                if (ret == 0) {
                                    ret = parseData(mMode, 1, response.toString()); // mode : status
                                }
                            }
                        }
                        break;

                    case SETTING_EXTERNAL_CONNECTION : // 외부 접속 관리 카메라로 접속
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=network&smenu=geoip&act=config", response);
                        if ( ret == 0 ) {
                            ret = parseData(mMode, 0, response.toString());
                        }
                        break;

                    case SETTING_CAMERA_SETTING : // 카메라 설졍
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=camera&smenu=camera_setup&act=config", response);
                        if (ret == 0) {
                            ret = parseData(mMode, 0, response.toString());
                        }
                        break;

                    // Both RTSP pages use one request. If that response lacks a NETINFO key, the
                    // general network config is fetched into the same buffer, replacing the RTSP
                    // response, so that parseData still finds NETINFO.
                    case SETTING_RTSP : // RTSP 설졍
                    case SETTING_RTSP_CONNECTION :
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=camera&smenu=rtsp_setup&act=config", response);
                        if (ret == 0) {
                            String _response = response.toString();
                            if ( _response != null && _response.length() > 0 && _response.contains("\"NETINFO\"") == false ) {
                                // NETINFO가 없으면 네트워크 정보를 따로 가져온다
                                ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=network&smenu=general&act=config", response);
                            }
                        }

                        if (ret == 0) {
                            ret = parseData(mMode, 0, response.toString());
                            // The connection list is loaded only when the camera reports RTSPOp,
                            // which parseData marks by setting nUseRtsp to anything but -1; the
                            // list is cleared first and the return value of the list request is
                            // not used.
                            if ( ret == 0 && mMain.settings.nUseRtsp != -1 ) {
                                if ( mMain.settings.ipConnection_array == null )
                                    mMain.settings.ipConnection_array = new ArrayList<>();
                                mMain.settings.ipConnection_array.clear();

                                iptimeCamConnection.get_rtsp_connection_list( mMain.settings.bSupport_block_list, base_addr, mMain.settings.ipConnection_array, mMain.mCurrentCamObj);
                            }
                        }
                        break;

                    case SETTING_SYSTEM_LOG : // 시스템 로그
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=camera&smenu=log&act=config", response);
                        if (ret == 0) {
                            ret = parseData(mMode, 0, response.toString());
                        }
                        break;

                    // System settings and NAS recording read the same system_setup response;
                    // parseData picks different fields by mode.
                    case SETTING_SYSTEM : // 시스템 설정
                    case SETTING_NAS_RECORDING:
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=camera&smenu=system_setup&act=config", response);
                        if (ret == 0) {
                            ret = parseData(mMode, 0, response.toString());
                        }
                        break;

                    // On the first pass the general network config serves as a capability probe: a
                    // NETINFO.RTSPOp field turns on the RTSP connection menu entry, and a response
                    // without NETINFO sets ret to -1 and stops the firmware fetch.
                    case SETTING_FIRMWARE_UPGRADE : // 펌웨어
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=network&smenu=general&act=config", response);
                        if ( ret == 0 && mbFirmware_checked == false ) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.toString());
                                jsonObject = jsonObject.getJSONObject("NETINFO");

                                try {
                                    jsonObject.getInt("RTSPOp");
                                    bShow_RTSP_Connection_Menu = true; // RTSPOp 항목이 있으면 RTSP 접속 메뉴 표시
                                }
                                catch (Exception e) {
                                    bShow_RTSP_Connection_Menu = false;
                                }
                            }
                            catch (Exception e) {
                                ret = -1;
                            }

                            // configure_setting_menu touches the list adapter, so it is posted to
                            // the UI thread rather than called from this thread.
                            if ( bShow_RTSP_Connection_Menu ) { // 메뉴 목록 갱신
                                mMain.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        configure_setting_menu();
                                    }
                                });
                            }
                        }
                        if ( ret == 0 ) {
                            // The main page carries CAMINFO, which parseData turns into model_name
                            // and firmware_version.
                            ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=base&smenu=main", response);
                            if ( ret == 0 ) {
                                ret = parseData(mMode, 0, response.toString());
                                if ( mbFirmware_checked == false ) {
                                    // 최신 펌웨어 버전을 받아오자..
                                    if ( ret == 0 ) {
                                        // Versions are compared as floats, so "1.060" (1.06)
                                        // against "1.058" sets the prompt flag; a null latest
                                        // version or a string that does not parse leaves it false.
                                        String latest_firm_version = iptimeCamConnection.get_lastest_cam_firmware_version(mMain.settings.model_name);
                                        mMain.settings.latest_firmware_version = latest_firm_version;
                                        if ( latest_firm_version != null ) {
                                            try {
                                                float latest_ver = Float.parseFloat(latest_firm_version);
                                                float cam_firm_ver = Float.parseFloat(mMain.settings.firmware_version);
                                                if (latest_ver > cam_firm_ver) mbShould_noti_firm = true;
                                            }
                                            catch (Exception e) {}
                                        }
                                    }
                                    // Once the main page has been fetched the check counts as done
                                    // even if parsing failed, and mMode becomes -1 so a successful
                                    // result opens no page.
                                    mbFirmware_checked = true;
                                    mMode = -1; // 원복
                                }

                                // Firmware 1.058 or newer, compared as floats, enables the
                                // external connection entry, for example "1.060" qualifies and
                                // "1.050" does not; this runs on every firmware fetch, not only
                                // the first, and a version that does not parse changes nothing.
                                try {
                                    if ( Float.parseFloat(mMain.settings.firmware_version) >= Float.parseFloat("1.058")) {
                                        bSupport_external_connection = true;
                                        if ( bSupport_external_connection) {
                                            mMain.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    configure_setting_menu();
                                                }
                                            });
                                        }
                                    }
                                }
                                catch (Exception e) {}
                            }
                        }
                        break;

                    case SETTING_RECORDING_SCHEDULE : // 녹화관리
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=record_event&smenu=record&act=config", response);
                        if (ret == 0) {
                            ret = parseData(mMode, 0, response.toString());
                            if ( ret == 0 ) {
                                ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=record_event&smenu=record&act=status", response);
                                if (ret == 0) {
                                    ret = parseData(mMode, 1, response.toString());
                                }
                            }
                        }
                        break;

                    case SETTING_MOTION_EVENT :
                        ret = get_info(base_addr, "/cgi/iux_get.cgi?tmenu=record_event&smenu=event&act=config", response);
                        if ( ret == 0 ) {
                            ret = parseData(mMode, 0, response.toString());
                        }
                        break;
                }

                break failOpen;
            }

            // If the work took under a second the thread sleeps a full 1000 ms, not the remainder,
            // so for example 300 ms of work shows the progress dialog for about 1300 ms.
            long elapsed_time = System.currentTimeMillis() - start_time;

            if ( elapsed_time < 1000) {
                try { Thread.sleep(1000); } catch (Exception e) {}
            }

            moveToPage(ret);
        }
    }

    /**
     * Rebuilds the menu in a fixed order from current state: the external connection entry only
     * when bSupport_external_connection is true, the RTSP connection entry only when
     * bShow_RTSP_Connection_Menu is true, and the event entry unless event support is exactly 0.
     * It needs mMain.settings and menuListAdapter to exist and must run on the UI thread. Optional
     * entries shift later positions; with external connection shown, camera settings moves from
     * position 3 to 4.
     */
    private void configure_setting_menu() {
        if ( m_menu_array == null ) {
            m_menu_array = new ArrayList<>();
        }

        m_menu_array.clear();

        m_menu_array.add(SETTING_NETWORK); // 네트워크 설정
        m_menu_array.add(SETTING_NETWORK_WIRELESS); // 무선설정
        m_menu_array.add(SETTING_DDNS); // DDNS 설정
        if ( bSupport_external_connection ) {
            m_menu_array.add(SETTING_EXTERNAL_CONNECTION); // 외부 접속 관리
        }
        m_menu_array.add(SETTING_CAMERA_SETTING); // 카메라 설정
        m_menu_array.add(SETTING_RTSP); // RTSP 설정
        if ( bShow_RTSP_Connection_Menu ) {
            m_menu_array.add(SETTING_RTSP_CONNECTION); // RTSP 접속정보
        }
        m_menu_array.add(SETTING_SYSTEM_LOG); // 시스템 로그
        m_menu_array.add(SETTING_SYSTEM); // 시스템 설정
        m_menu_array.add(SETTING_FIRMWARE_UPGRADE); // 펌웨어 업그레이드
        m_menu_array.add(SETTING_RECORDING_SCHEDULE); // 녹화
        if ( mMain.settings.mEvent_block_support_status != 0 ) {
            m_menu_array.add(SETTING_MOTION_EVENT); // 이벤트
        }

        m_menu_array.add(SETTING_NAS_RECORDING); // NAS 녹화

        menuListAdapter.notifyDataSetChanged();
    }

    /**
     * Performs one request and returns 0 with the body in response, or -1 with response left
     * empty. A body containing "//session_timeout" triggers a session refresh: "need_captcha"
     * returns -5, "fail" returns -6, a null refresh returns -1, and any other value is stored on
     * the camera object and through getSetNASSession mode 1 before the request is retried once
     * with the new id.
     */
    private int get_info(String base_addr, String uri, StringBuilder response) {
        boolean bRet = false;
        String url;

        // Clearing first means callers can reuse one buffer and never see a previous body after a
        // failed request.
        response.setLength(0);

        failOpen: while( true ) {
            url = base_addr + uri;
            String result = iptimeCamConnection.sendViaHttpURLConnection(url, 10000, 15000, mMain.mCurrentCamObj.m_session_id);

            if ( result != null && result.contains("//session_timeout") ) { // 세션아이디 갱신해야 함
                result = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);
                if ( result != null ) {
                    // 캡챠가 필요하거나 로그인에 실패한 경우
                    if ( result.equals("need_captcha") ) return -5;
                    else if ( result.equals("fail")) return -6;

                    mMain.mCurrentCamObj.m_session_id = result;
                    MainActivity.getSetNASSession(1, mMain.mCurrentCamObj, mMain.mCurrentCamObj.m_session_id);
                    result = iptimeCamConnection.sendViaHttpURLConnection(url, 10000, 15000, mMain.mCurrentCamObj.m_session_id);
                }
            }

            if ( result != null ) {
                response.append(result);
                bRet = true;
                break failOpen;
            }
            break failOpen;
        }
        return bRet ? 0 : -1;
    }

    /**
     * Parses one response into mMain.settings according to mode, and for DDNS and recording
     * schedule according to api_mode (0 for config, 1 for status). It returns 0 on success, -1
     * when a required field is missing or malformed, and -2 when the external connection page
     * reports no SD card. Optional fields sit in their own try blocks and keep defaults when
     * absent; a break from a catch block leaves the switch with ret still -1. Modes with no case,
     * such as -1, return 0.
     */
    int parseData(int mode, int api_mode, String input) {
        int ret = -1;

        switch ( mode ) {
            case SETTING_NETWORK :
            case SETTING_RTSP :
            // Network and both RTSP pages read NETINFO, where every field up to RTSPURL1 is
            // required; after that, RTSPOp and the DDNS block are optional.
            case SETTING_RTSP_CONNECTION : {
                try {
                    JSONObject rootObj = new JSONObject(input);
                    JSONObject networkObj = rootObj.getJSONObject("NETINFO");

                    mMain.settings.connectedMode = networkObj.getInt("ConnectMode");
                    mMain.settings.useDHCP = networkObj.getInt("UseDHCP");
                    mMain.settings.ipaddr = networkObj.getString("HostIP");
                    mMain.settings.subnet = networkObj.getString("SubMask");
                    mMain.settings.gateway = networkObj.getString("GateWay");
                    mMain.settings.primary_ddns = networkObj.getString("PrimaryIP");
                    mMain.settings.secondary_ddns = networkObj.getString("StandbyIP");
                    mMain.settings.httpPort = networkObj.getString("HttpPort");
                    mMain.settings.rtspPort = networkObj.getString("RTSPPort");
                    mMain.settings.rtsp_stream_url_0 = networkObj.getString("RTSPURL0");
                    mMain.settings.rtsp_stream_url_1 = networkObj.getString("RTSPURL1");
                    mMain.settings.nUseRtsp = -1;

                    mMain.settings.ddns_host_for_ext = null;
                    mMain.settings.ipType = null;

                    // nUseRtsp stays -1 when RTSPOp is absent, which later skips the UPnP fields
                    // here and the connection-list request in ActionThread.
                    try {
                        int nUseRtsp = networkObj.getInt("RTSPOp");
                        mMain.settings.nUseRtsp = nUseRtsp;
                    }
                    catch (Exception e) {
                        mMain.settings.nUseRtsp = -1;
                    }

                    try {
                        JSONObject ddnsObj = rootObj.getJSONObject("DDNS");

                        try {
                            mMain.settings.ipType = ddnsObj.getString("ipType");
                        }
                        catch (Exception e1) {}

                        try {
                            String ddns_host = ddnsObj.getString("host");
                            String ddns_email = ddnsObj.getString("email");

                            // ddns_host_for_ext is set only when both host and email are
                            // non-empty, so a half-filled DDNS record counts as having no external
                            // host.
                            if (ddns_host != null && ddns_host.length() > 0 && ddns_email != null && ddns_email.length() > 0) {
                                mMain.settings.ddns_host_for_ext = ddns_host;
                            }

                            mMain.settings.ext_http_port = ddnsObj.getInt("exhttp");
                            mMain.settings.ext_rtsp_port = ddnsObj.getInt("exrtsp");

                            if (mMain.settings.nUseRtsp != -1) {
                                mMain.settings.upnp_auto_http_ext_port = ddnsObj.getInt("UpnpAutoHttp");
                                mMain.settings.upnp_auto_rtsp_ext_port = ddnsObj.getInt("UpnpAutoRtsp");

                                String httpMode = ddnsObj.getString("http_mode");
                                int mode_value = -1;

                                // The HTTP port mode string maps to a setting in two steps:
                                // "upnp_manual" gives 1, "pforward_manual" gives 2, and any other
                                // string gives 0. The RTSP mode below uses the same mapping.
                                SWITCH:
                                switch (httpMode) {
                                    case "upnp_manual": {
                                        mode_value = 0;
                                        break SWITCH;
                                    }
                                    case "pforward_manual": {
                                        mode_value = 1;
                                        break SWITCH;
                                    }
                                }

                                switch (mode_value) {
                                    case 0:
                                        mMain.settings.ext_http_port_check_mode = 1;
                                        break;
                                    case 1:
                                        mMain.settings.ext_http_port_check_mode = 2;
                                        break;
                                    default:
                                        mMain.settings.ext_http_port_check_mode = 0;
                                        break;
                                }

                                String rtspMode = ddnsObj.getString("rtsp_mode");
                                mode_value = -1;

                                SWITCH:
                                switch (rtspMode) {
                                    case "upnp_manual": {
                                        mode_value = 0;
                                        break SWITCH;
                                    }
                                    case "pforward_manual": {
                                        mode_value = 1;
                                        break SWITCH;
                                    }
                                }

                                switch (mode_value) {
                                    case 0:
                                        mMain.settings.ext_rtsp_port_check_mode = 1;
                                        break;
                                    case 1:
                                        mMain.settings.ext_rtsp_port_check_mode = 2;
                                        break;
                                    default:
                                        mMain.settings.ext_rtsp_port_check_mode = 0;
                                        break;
                                }
                            }
                        }
                        catch (Exception e1) {}
                    }
                    catch (Exception e) {}

                    try {
                        // The network page is complete at this point and returns 0; only the RTSP
                        // pages go on to read the IP block list.
                        if ( mode != SETTING_RTSP && mode != SETTING_RTSP_CONNECTION ) return 0; // rtsp 설정이 아니면 나간다. 아래부터는 rtsp
                        mMain.settings.bSupport_block_list = false;

                        if ( mMain.settings.ipBlock_array == null )
                            mMain.settings.ipBlock_array = new ArrayList<>();
                        mMain.settings.ipBlock_array.clear();

                        JSONObject ipblockObj = null;

                            // IPBLOCK entries are keyed "0", "1", and so on, and reading stops at
                            // the first missing key or the first entry with a bad field. A missing
                            // IPBLOCK object throws into the catch below, leaving
                            // bSupport_block_list false, the list empty and the result 0.
                            try {
                                ipblockObj = rootObj.getJSONObject("IPBLOCK");
                                SimpleDateFormat data_format = new SimpleDateFormat("yyyy.MM.dd");
                                data_format.setTimeZone(TimeZone.getTimeZone("GMT"));
                                SimpleDateFormat time_format = new SimpleDateFormat("HH:mm:ss");
                                time_format.setTimeZone(TimeZone.getTimeZone("GMT"));

                                if (ipblockObj == null) return 0;

                                mMain.settings.bSupport_block_list = true;
                                Date date = new Date();

                                int i = 0;
                                while (true) {
                                    boolean bRet = true;
                                    try {
                                        JSONObject ipblockObj_elem = ipblockObj.getJSONObject(String.valueOf(i));
                                        iptimeCAM_settings.IPBLockElem block_elem = new iptimeCAM_settings.IPBLockElem();
                                        block_elem.blockIP = ipblockObj_elem.getString("blockip");
                                        // Timestamps are seconds and are formatted in GMT, so
                                        // "86400" becomes 86400000 ms, shown as date "1970.01.02"
                                        // and time "00:00:00".
                                        long time_stamp = Long.parseLong(ipblockObj_elem.getString("timestamp")) * 1000;
                                        date.setTime(time_stamp);
                                        block_elem.blockDate = data_format.format(date);
                                        block_elem.blockTime = time_format.format(date);

                                        block_elem.flag = ipblockObj_elem.getInt("flag");
                                        block_elem.status = ipblockObj_elem.getInt("status");

                                        boolean bBlocked = block_elem.status == 1 ? true : false;

                                        block_elem.block_icon_id = bBlocked ? R.drawable.blocking : R.drawable.allow_after_block;
                                        String status_msg = "";
                                        // Flags 16 to 18 describe a one-hour block, 32 to 34 a
                                        // one-day block and 256 a permanent block, which also gets
                                        // its own icon while status is 1. While blocked the text
                                        // states the block, otherwise it reads as allowed after
                                        // blocking; any other flag leaves the text empty.
                                        switch (block_elem.flag) {
                                            case 16:
                                            case 17:
                                            case 18:
                                                status_msg = bBlocked ? "1시간 차단중.." : "차단 후 허용";
                                                break;
                                            case 32:
                                            case 33:
                                            case 34:
                                                status_msg = bBlocked ? "1일 차단중.." : "차단 후 허용";
                                                break;
                                            case 256:
                                                status_msg = bBlocked ? "항상 차단" : "차단 후 허용";
                                                if (bBlocked) {
                                                    block_elem.block_icon_id = R.drawable.block_always;
                                                }
                                                break;
                                        }
                                        block_elem.blockContent = status_msg;
                                        mMain.settings.ipBlock_array.add(block_elem);
                                    } catch (Exception e) {
                                        bRet = false;
                                    }

                                    if (bRet == false) break;
                                    i++;
                                }
                            }
                            catch (Exception e) {}
                    }
                    catch (Exception e) {

                    }
                }
                catch (Exception e) {
                    break;
                }
                ret = 0;
            }
            break;

            // Wireless needs both the Wireless and NETINFO objects with all four fields; any
            // missing field fails the page.
            case SETTING_NETWORK_WIRELESS : {
                try {
                    JSONObject rootObj = new JSONObject(input);
                    JSONObject wirelessObj = rootObj.getJSONObject("Wireless");
                    mMain.settings.wireless_ssid  = wirelessObj.getString("ssid");
                    mMain.settings.wireless_password = wirelessObj.getString("psk");

                    JSONObject wirelessNetObj = rootObj.getJSONObject("NETINFO");
                    mMain.settings.wireless_connection_mode = wirelessNetObj.getInt("ConnectMode");
                    mMain.settings.wireless_dhcp_on = wirelessNetObj.getInt("UseDHCP");
                }
                catch (Exception e) {
                    break;
                }
                ret = 0;
            }
            break;

            case SETTING_DDNS : {
                try {
                    // Config mode requires host and email; port strings, port status and ipType
                    // are optional. The HTTP and RTSP status flags start at 1 and drop to 0 only
                    // when the camera sends a status string without "ok", so a missing status
                    // keeps 1.
                    if ( api_mode == 0 ) {
                        JSONObject rootObj = new JSONObject(input);
                        JSONObject ddnsObj = rootObj.getJSONObject("DDNS");
                        mMain.settings.ddns_host = ddnsObj.getString("host");
                        mMain.settings.ddns_email = ddnsObj.getString("email");

                        mMain.settings.ext_http_status = 1;
                        mMain.settings.ext_rtsp_status = 1;

                        mMain.settings.ipType = null;

                        try {
                            mMain.settings.rtsp = ddnsObj.getString("rtsp");
                            mMain.settings.ext_rtsp = ddnsObj.getString("exrtsp");
                            mMain.settings.http = ddnsObj.getString("http");
                            mMain.settings.ext_http = ddnsObj.getString("exhttp");
                        }
                        catch (Exception e) {}

                        try {
                            String http_status = ddnsObj.getString("http_status");
                            if ( http_status != null && http_status.contains("ok") == false ) {
                                mMain.settings.ext_http_status = 0;
                            }

                            String rtsp_status = ddnsObj.getString("rtsp_status");
                            if ( rtsp_status != null && rtsp_status.contains("ok") == false ) {
                                mMain.settings.ext_rtsp_status = 0;
                            }
                        }
                        catch (Exception e) {}

                        try {
                            mMain.settings.ipType = ddnsObj.getString("ipType");
                        }
                        catch (Exception e) {}

                    } else if ( api_mode == 1 ) {
                        JSONObject rootObj = new JSONObject(input);
                        JSONObject ddnsObj = rootObj.getJSONObject("DDNS");
                        mMain.settings.ddns_status = ddnsObj.getInt("status");
                        mMain.settings.ddns_timestamp = ddnsObj.getLong("timestamp");
                        mMain.settings.ddns_next_update_date = ddnsObj.getLong("remaintime");
                    }
                }
                catch (Exception e) {
                    break;
                }
                ret = 0;
            }
            break;

            case SETTING_EXTERNAL_CONNECTION : // 외부 접속 관리
            {
                try {
                    JSONObject rootObj = new JSONObject(input);
                    JSONObject sdcardObj = rootObj.getJSONObject("SDCARD");

                    // An unmounted SD card returns -2 before any list is cleared, so the lists
                    // keep earlier contents and moveToPage shows the SD card notice instead of
                    // opening the page.
                    mMain.settings.isbSDCardMounted_for_geoip = sdcardObj.getString("Mount").equals("yes") ? true : false;
                    if ( mMain.settings.isbSDCardMounted_for_geoip == false ) {
                        ret = -2;
                        break;
                    }

                    if ( mMain.settings.mArray_accept_list == null )
                        mMain.settings.mArray_accept_list = new ArrayList<>();
                    mMain.settings.mArray_accept_list.clear();

                    if ( mMain.settings.mArray_drop_list == null )
                        mMain.settings.mArray_drop_list = new ArrayList<>();
                    mMain.settings.mArray_drop_list.clear();

                    if ( mMain.settings.mapCountryList == null )
                        mMain.settings.mapCountryList = new LinkedHashMap<>();
                    mMain.settings.mapCountryList.clear();

                    if ( mMain.settings.mArray_white_list == null )
                        mMain.settings.mArray_white_list = new ArrayList<>();
                    mMain.settings.mArray_white_list.clear();

                    String currentPolicy = rootObj.getString("POLICY");
                    mMain.settings.bCurrentPolicy_accept = currentPolicy.equals("accept") ? true : false;

                    // Active and inactive country lists are merged and sorted only by policy: "1"
                    // goes to the accept list, anything else to the drop list.
                    JSONArray fixed_countries = rootObj.getJSONArray("ACTIVE_LIST");

                    for (int i = 0; i < fixed_countries.length(); i++) {
                        JSONObject jsonObject = fixed_countries.getJSONObject(i);
                        iptimeCAM_settings.CountryInfo tempInfo = new iptimeCAM_settings.CountryInfo();
                        tempInfo.name = jsonObject.getString("country_name");
                        tempInfo.code = jsonObject.getString("country");
                        tempInfo.policy = jsonObject.getString("policy").equals("1") ? 1 : 0;

                        if ( tempInfo.policy == 1 ) mMain.settings.mArray_accept_list.add(tempInfo);
                        else mMain.settings.mArray_drop_list.add(tempInfo);
                    }

                    JSONArray inactive_countries = rootObj.getJSONArray("INACTIVE_LIST");

                    for (int i = 0; i < inactive_countries.length(); i++) {
                        JSONObject jsonObject = inactive_countries.getJSONObject(i);
                        iptimeCAM_settings.CountryInfo tempInfo = new iptimeCAM_settings.CountryInfo();
                        tempInfo.name = jsonObject.getString("country_name");
                        tempInfo.code = jsonObject.getString("country");
                        tempInfo.policy = jsonObject.getString("policy").equals("1") ? 1 : 0;

                        if ( tempInfo.policy == 1 ) mMain.settings.mArray_accept_list.add(tempInfo);
                        else mMain.settings.mArray_drop_list.add(tempInfo);
                    }

                    JSONArray whitelist = rootObj.getJSONArray("WHITE_LIST");
                    for (int i = 0; i < whitelist.length(); i++) {
                        JSONObject jsonObject = whitelist.getJSONObject(i);
                        iptimeCAM_settings.WhiteList whiteList = new iptimeCAM_settings.WhiteList();
                        whiteList.sip = jsonObject.getString("sip");
                        whiteList.eip = jsonObject.getString("eip");
                        whiteList.desc = jsonObject.getString("desc");
                        mMain.settings.mArray_white_list.add(whiteList);
                    }

                    // Maps country name to id in response order; entries with empty names are
                    // skipped, and a repeated name replaces the id while LinkedHashMap keeps the
                    // name's first position.
                    JSONArray countries = rootObj.getJSONArray("COUNTRY_LIST");
                    for (int i = 0; i < countries.length(); i++) {
                        JSONObject jsonObject = countries.getJSONObject(i);
                        String country_name = jsonObject.getString("name");
                        if (country_name.length() > 0) {
                            mMain.settings.mapCountryList.put(country_name, jsonObject.getString("id"));
                        }
                    }
                    ret = 0;
                }
                catch (Exception e) {}
           }
            break;

            case SETTING_CAMERA_SETTING : // 카메라 설졍
            {
                try {
                    JSONObject rootObj = new JSONObject(input);
                    JSONObject streamObj = rootObj.getJSONObject("STREAM");

                    // Stream values from the camera become list indexes: main resolution 3 becomes
                    // 1, main bitrate 1024, 512, 256 and 128 become 0 to 3 with any other value
                    // becoming 1, and frame rates 5, 10, 15 and 20 become 0 to 3. Frame rates and
                    // sub-stream values that match no case keep the raw number.
                    mMain.settings.mainResolution = streamObj.getInt("MainResolution");
                    if ( mMain.settings.mainResolution == 3 ) mMain.settings.mainResolution = 1;

                    mMain.settings.mainBitrate = streamObj.getInt("MainBitrate");
                    switch (mMain.settings.mainBitrate) {
                        case 128 : mMain.settings.mainBitrate = 3; break;
                        case 256 : mMain.settings.mainBitrate = 2; break;
                        case 512 : mMain.settings.mainBitrate = 1; break;
                        case 1024 : mMain.settings.mainBitrate = 0; break;
                        default : mMain.settings.mainBitrate = 1; break;
                    }
                    mMain.settings.mainFrame = streamObj.getInt("MainFrame");
                    if ( mMain.settings.mainFrame == 5 ) mMain.settings.mainFrame = 0;
                    else if ( mMain.settings.mainFrame == 10 ) mMain.settings.mainFrame = 1;
                    else if ( mMain.settings.mainFrame == 15 ) mMain.settings.mainFrame = 2;
                    else if ( mMain.settings.mainFrame == 20 ) mMain.settings.mainFrame = 3;

                    // Sub resolution 11 and 13 become 0 and 1, and sub bitrate 256, 128 and 64
                    // become 0, 1 and 2, descending like the main bitrate.
                    mMain.settings.subResolution = streamObj.getInt("SubResolution");
                    if ( mMain.settings.subResolution == 11 ) mMain.settings.subResolution = 0;
                    else if ( mMain.settings.subResolution == 13 ) mMain.settings.subResolution = 1;

                    mMain.settings.subBitrate = streamObj.getInt("SubBitrate");
                    if ( mMain.settings.subBitrate == 256 ) mMain.settings.subBitrate = 0;
                    else if ( mMain.settings.subBitrate == 128 ) mMain.settings.subBitrate = 1;
                    else if ( mMain.settings.subBitrate == 64 ) mMain.settings.subBitrate = 2;

                    mMain.settings.subFrame = streamObj.getInt("SubFrame");
                    if ( mMain.settings.subFrame == 5 ) mMain.settings.subFrame = 0;
                    else if ( mMain.settings.subFrame == 10 ) mMain.settings.subFrame = 1;
                    else if ( mMain.settings.subFrame == 15 ) mMain.settings.subFrame = 2;
                    else if ( mMain.settings.subFrame == 20 ) mMain.settings.subFrame = 3;

                    JSONObject irObj = rootObj.getJSONObject("IR");
                    mMain.settings.ir_mode = irObj.getString("Vision");
                    // Sensitivity defaults to index 1 and is overwritten only when Sens is one of
                    // the five known strings, "visens" to "vsens" giving 0 to 4.
                    mMain.settings.ir_sensitivity_idx = 1;

                    // Schedule support is set true only after all four hour and minute fields were
                    // read, so a camera missing any of them reports no schedule support.
                    try {
                        mMain.settings.bSupport_IR_Sched = false;

                        mMain.settings.SHour = irObj.getInt("SHour");
                        mMain.settings.SMin = irObj.getInt("SMin");
                        mMain.settings.EHour = irObj.getInt("EHour");
                        mMain.settings.EMin = irObj.getInt("EMin");

                        mMain.settings.bSupport_IR_Sched = true;
                    }
                    catch (Exception e) {}

                    try {
                        String sens = irObj.getString("Sens");
                        int value = -1;
                        SWITCH:
                        switch (sens) {
                            case "visens" : value = 0; break SWITCH;
                            case "isens" : value = 1; break SWITCH;
                            case "normal" : value = 2; break SWITCH;
                            case "sens" : value = 3; break SWITCH;
                            case "vsens" : value = 4; break SWITCH;
                        }

                        switch (value) {
                            case 0 : mMain.settings.ir_sensitivity_idx = 0; break;
                            case 1 : mMain.settings.ir_sensitivity_idx = 1; break;
                            case 2 : mMain.settings.ir_sensitivity_idx = 2; break;
                            case 3 : mMain.settings.ir_sensitivity_idx = 3; break;
                            case 4 : mMain.settings.ir_sensitivity_idx = 4; break;
                        }
                    }
                    catch (Exception e) {}

                    // OSD is required and a failure fails the whole page. Positions map "tc",
                    // "tr", "bl", "bc" and "br" to 1 to 5, and anything else to 0. ptz_location is
                    // reset to -1 here so that it stays -1 when the optional PTZ block is missing.
                    try {
                        JSONObject osdObj = rootObj.getJSONObject("OSD");
                        mMain.settings.osd_date_show = osdObj.getInt("DateShow");
                        String osd_str = osdObj.getString("DateLoc");
                        mMain.settings.osd_date_location = 0;
                        if (osd_str.equals("tc")) mMain.settings.osd_date_location = 1;
                        else if (osd_str.equals("tr")) mMain.settings.osd_date_location = 2;
                        else if (osd_str.equals("bl")) mMain.settings.osd_date_location = 3;
                        else if (osd_str.equals("bc")) mMain.settings.osd_date_location = 4;
                        else if (osd_str.equals("br")) mMain.settings.osd_date_location = 5;

                        mMain.settings.osd_title_show = osdObj.getInt("TitleShow");
                        osd_str = osdObj.getString("TitleLoc");
                        mMain.settings.osd_title_location = 0;
                        if (osd_str.equals("tc")) mMain.settings.osd_title_location = 1;
                        else if (osd_str.equals("tr")) mMain.settings.osd_title_location = 2;
                        else if (osd_str.equals("bl")) mMain.settings.osd_title_location = 3;
                        else if (osd_str.equals("bc")) mMain.settings.osd_title_location = 4;
                        else if (osd_str.equals("br")) mMain.settings.osd_title_location = 5;

                        mMain.settings.ptz_location = -1;
                    } catch (Exception e) {
                        break;
                    }

                    try {
                        JSONObject ptzObj = rootObj.getJSONObject("PTZ");
                        mMain.settings.ptz_location = ptzObj.getInt("Startpoint");
                    } catch (Exception e) {
                        //skip;
                    }

                    try {
                        JSONObject voiceObj = rootObj.getJSONObject("VOLUME");

                        mMain.settings.camera_out_volume = voiceObj.getInt("outvolume");
                        // Volume levels 0 and 55 to 100 in steps of 5 map to 0 to 10, for example
                        // 75 becomes 5; other values keep the raw number. VOLUME is required, and
                        // the mirror, flip and rotate flags are reset at the end of this block so
                        // the optional VIDEOMODE below starts from false.
                        switch (mMain.settings.camera_out_volume) {
                            case 0 : mMain.settings.camera_out_volume = 0; break;
                            case 55 : mMain.settings.camera_out_volume = 1; break;
                            case 60 : mMain.settings.camera_out_volume = 2; break;
                            case 65 : mMain.settings.camera_out_volume = 3; break;
                            case 70 : mMain.settings.camera_out_volume = 4; break;
                            case 75 : mMain.settings.camera_out_volume = 5; break;
                            case 80 : mMain.settings.camera_out_volume = 6; break;
                            case 85 : mMain.settings.camera_out_volume = 7; break;
                            case 90 : mMain.settings.camera_out_volume = 8; break;
                            case 95 : mMain.settings.camera_out_volume = 9; break;
                            case 100 : mMain.settings.camera_out_volume = 10; break;
                        }

                        mMain.settings.camera_in_volume = voiceObj.getInt("involume");

                        switch (mMain.settings.camera_in_volume) {
                            case 0 : mMain.settings.camera_in_volume = 0; break;
                            case 55 : mMain.settings.camera_in_volume = 1; break;
                            case 60 : mMain.settings.camera_in_volume = 2; break;
                            case 65 : mMain.settings.camera_in_volume = 3; break;
                            case 70 : mMain.settings.camera_in_volume = 4; break;
                            case 75 : mMain.settings.camera_in_volume = 5; break;
                            case 80 : mMain.settings.camera_in_volume = 6; break;
                            case 85 : mMain.settings.camera_in_volume = 7; break;
                            case 90 : mMain.settings.camera_in_volume = 8; break;
                            case 95 : mMain.settings.camera_in_volume = 9; break;
                            case 100 : mMain.settings.camera_in_volume = 10; break;
                        }

                        mMain.settings.bSet_video_mirror = false;
                        mMain.settings.bSet_video_flip = false;
                        mMain.settings.bSet_Video_rotate_90 = false;
                    } catch (Exception e) {
                        break;
                    }

                    try {
                        JSONObject videoObj = rootObj.getJSONObject("VIDEOMODE");
                        String flip_mirror_mode = videoObj.getString("mode");
                        // Each mode string sets its flags independently, for example
                        // "flipmirror90r" sets rotate, flip and mirror; an unknown mode leaves all
                        // three false.
                        switch (flip_mirror_mode) {
                            case "flip" :
                                mMain.settings.bSet_video_flip = true;
                                break;
                            case "mirror" :
                                mMain.settings.bSet_video_mirror = true;
                                break;
                            case "flipmirror" :
                                mMain.settings.bSet_video_flip = true;
                                mMain.settings.bSet_video_mirror = true;
                                break;
                            case "normal90r" :
                                mMain.settings.bSet_Video_rotate_90 = true;
                                break;
                            case "mirror90r" :
                                mMain.settings.bSet_Video_rotate_90 = true;
                                mMain.settings.bSet_video_mirror = true;
                                break;
                            case "flip90r" :
                                mMain.settings.bSet_Video_rotate_90 = true;
                                mMain.settings.bSet_video_flip = true;
                                break;
                            case "flipmirror90r" :
                                mMain.settings.bSet_Video_rotate_90 = true;
                                mMain.settings.bSet_video_flip = true;
                                mMain.settings.bSet_video_mirror = true;
                                break;
                        }
                    } catch (Exception e) {
                        //skip;
                    }

                    try {
                        mMain.settings.bSupport_advanced_camera_option = false;
                    }
                    catch (Exception e) {
                        break;
                    }

                    // Advanced options count as supported only if every field of both
                    // VIDEOATTRIBUTE and VIDEOADVOPTS parses. The o_ copies keep the values as
                    // received.
                    try {
                        JSONObject videoattrObj = rootObj.getJSONObject("VIDEOATTRIBUTE");
                        mMain.settings.brightness = videoattrObj.getInt("brightness");
                        mMain.settings.saturation = videoattrObj.getInt("saturation");
                        mMain.settings.contrast = videoattrObj.getInt("contrast");
                        mMain.settings.sharpness = videoattrObj.getInt("sharpness");
                        mMain.settings.dehaze = videoattrObj.getInt("dehaze");
                        mMain.settings.default_brightness = videoattrObj.getInt("default_brightness");
                        mMain.settings.default_saturation = videoattrObj.getInt("default_saturation");
                        mMain.settings.default_contrast = videoattrObj.getInt("default_contrast");
                        mMain.settings.default_sharpness = videoattrObj.getInt("default_sharpness");
                        mMain.settings.default_dehaze = videoattrObj.getInt("default_dehaze");

                        videoattrObj = rootObj.getJSONObject("VIDEOADVOPTS");
                        mMain.settings.bitrate_mode = videoattrObj.getInt("bitrate_mode");
                        mMain.settings.main_gop = videoattrObj.getInt("main_gop");
                        mMain.settings.main_min_qp = videoattrObj.getInt("main_min_qp");
                        mMain.settings.main_max_qp = videoattrObj.getInt("main_max_qp");
                        mMain.settings.sub_gop = videoattrObj.getInt("sub_gop");
                        mMain.settings.sub_min_qp = videoattrObj.getInt("sub_min_qp");
                        mMain.settings.sub_max_qp = videoattrObj.getInt("sub_max_qp");
                        mMain.settings.main_qp = videoattrObj.getInt("main_qp");
                        mMain.settings.sub_qp = videoattrObj.getInt("sub_qp");
                        mMain.settings.default_gop = videoattrObj.getInt("default_gop");
                        mMain.settings.default_qp = videoattrObj.getInt("default_qp");
                        mMain.settings.range_min_qp = videoattrObj.getInt("range_min_qp");
                        mMain.settings.range_max_qp = videoattrObj.getInt("range_max_qp");

                        mMain.settings.o_bitrate_mode = mMain.settings.bitrate_mode;
                        mMain.settings.o_main_gop = mMain.settings.main_gop;
                        mMain.settings.o_main_min_qp = mMain.settings.main_min_qp;
                        mMain.settings.o_main_max_qp = mMain.settings.main_max_qp;
                        mMain.settings.o_sub_gop = mMain.settings.sub_gop;
                        mMain.settings.o_sub_min_qp = mMain.settings.sub_min_qp;
                        mMain.settings.o_sub_max_qp = mMain.settings.sub_max_qp;
                        mMain.settings.bSupport_advanced_camera_option = true;
                    }
                    catch (Exception e) {}

                    try {
                        // Without advanced options, frame index 3 (20 fps) is lowered to 2 (15
                        // fps) for both streams.
                        if ( mMain.settings.bSupport_advanced_camera_option == false ) {
                            if ( mMain.settings.mainFrame == 3 ) mMain.settings.mainFrame = 2;
                            if ( mMain.settings.subFrame == 3 )  mMain.settings.subFrame = 2;
                        }
                    }
                    catch (Exception e) {
                        break;
                    }

                }
                catch (Exception e) {
                    break;
                }
                ret = 0;
            }
                break;

            case SETTING_FIRMWARE_UPGRADE : { // 펌웨어 업그레이드
                try {
                    JSONObject rootObj = new JSONObject(input);
                    JSONObject caminfoObj = rootObj.getJSONObject("CAMINFO");

                    mMain.settings.model_name = caminfoObj.getString("Model");

                    String firm_ver = caminfoObj.getString("Firmware");

                    // The firmware string is split at its first space; the part before is the
                    // version and the part after loses its first and last characters, so "1.058
                    // (abc)" gives version "1.058" and date "abc". Without a space neither field
                    // changes and the result is still 0.
                    int div = firm_ver.indexOf(' ');
                    if ( div != -1 ) {
                        mMain.settings.firmware_version = firm_ver.substring(0, div).trim();
                        mMain.settings.firmware_date = firm_ver.substring(div + 1);
                        int date_length = mMain.settings.firmware_date.length();
                        mMain.settings.firmware_date = mMain.settings.firmware_date.substring(1, date_length - 1);
                    }
                }
                catch (Exception e) {
                    break;
                }
                ret = 0;}
                break;

            case SETTING_RECORDING_SCHEDULE :
        {
            try {
                if ( api_mode == 0 ) {
                    JSONObject rootObj = new JSONObject(input);
                    JSONObject recordObj = rootObj.getJSONObject("RECORD");

                    // RUN is required; TYPE and DURATION are optional and become -1 when missing.
                    // Durations 5, 10 and 15 map to 0 to 2, and any other value to 3.
                    mMain.settings.bRecordRun = (recordObj.getInt("RUN") == 1);

                    try {
                        mMain.settings.nVideoQuality = -1;
                        mMain.settings.nVideoQuality = recordObj.getInt("TYPE");
                    }
                    catch (Exception e) {
                        mMain.settings.nVideoQuality = -1;
                    }

                    try {
                        mMain.settings.sd_record_duration = -1;

                        mMain.settings.sd_record_duration = recordObj.getInt("DURATION");
                        switch (mMain.settings.sd_record_duration) {
                            case 5 : mMain.settings.sd_record_duration = 0; break;
                            case 10 : mMain.settings.sd_record_duration = 1; break;
                            case 15 : mMain.settings.sd_record_duration = 2; break;
                            default : mMain.settings.sd_record_duration = 3; break;
                        }

                    }
                    catch (Exception e) {
                        mMain.settings.sd_record_duration = -1;
                    }

                    JSONObject scheduleObj = recordObj.getJSONObject("SCHEDULE");

                    if ( mMain.settings.scheduleList == null ) mMain.settings.scheduleList = new ArrayList<>();
                    mMain.settings.scheduleList.clear();

                    // The schedule must contain all seven keys "0" to "6"; a missing one fails the
                    // page after the list was cleared.
                    for ( int i = 0; i < 7; ++i ) {
                        String key = String.format("%d", i);
                        mMain.settings.scheduleList.add(scheduleObj.getString(key));
                    }

                    try {

                        // Recording sensitivity is optional: 25, 50, 75 and 100 map to 0 to 3, and
                        // anything else or a missing block leaves 1.
                        mMain.settings.sensivity_idx = 1;

                        JSONObject eventObj = rootObj.getJSONObject("SENS");
                        int value = eventObj.getInt("SENS");
                        switch (value) {
                            case 25 : mMain.settings.sensivity_idx = 0; break;
                            case 50 : mMain.settings.sensivity_idx = 1; break;
                            case 75 : mMain.settings.sensivity_idx = 2; break;
                            case 100 : mMain.settings.sensivity_idx = 3; break;
                            default : mMain.settings.sensivity_idx = 1; break;
                        }
                    }
                    catch (Exception e) {
                        //skip;
                    }
                }
                else if ( api_mode == 1 ) { // api_mode : 1
                    JSONObject rootObj = new JSONObject(input);
                    JSONObject caminfoObj = rootObj.getJSONObject("SDCARD");

                    // Status mode: an unmounted card shows "-" as its total and an empty used
                    // size, while a mounted card requires both size strings.
                    mMain.settings.bSDCardMounted = caminfoObj.getString("Mount").equals("yes") ? true : false;

                    if ( mMain.settings.bSDCardMounted == false ) {
                        mMain.settings.totalSize = "-";
                        mMain.settings.usedSize = "";
                    }
                    else {
                        mMain.settings.totalSize = caminfoObj.getString("Total");
                        mMain.settings.usedSize = caminfoObj.getString("Used");
                    }
                }
            }
            catch (Exception e) {
                break;
            }
            ret = 0;
        }
                break;

            case SETTING_MOTION_EVENT :
            {
                try {
                    JSONObject rootObj = new JSONObject(input);
                    JSONObject eventObj = rootObj.getJSONObject("SENS");

                    // Same sensitivity mapping as the recording page, but here SENS, RUN and
                    // EBLOCK are all required.
                    mMain.settings.event_sensivity_idx = eventObj.getInt("SENS");
                    switch (mMain.settings.event_sensivity_idx) {
                        case 25 : mMain.settings.event_sensivity_idx = 0; break;
                        case 50 : mMain.settings.event_sensivity_idx = 1; break;
                        case 75 : mMain.settings.event_sensivity_idx = 2; break;
                        case 100 : mMain.settings.event_sensivity_idx = 3; break;
                        default : mMain.settings.event_sensivity_idx = 1; break;
                    }

                    mMain.settings.bUseBlockMotionEvent = eventObj.getInt("RUN") == 1 ? true : false;

                    String block_string = eventObj.getString("EBLOCK");
                    // EBLOCK is a comma-separated string stored piece by piece, so "1,0,1" becomes
                    // three entries "1", "0", "1".
                    String[] blockValue = block_string.split(",");

                    if ( mMain.settings.motion_block_list == null ) mMain.settings.motion_block_list = new ArrayList<>();
                    mMain.settings.motion_block_list.clear();

                    for ( int i = 0 ; i < blockValue.length; ++i ) {
                        mMain.settings.motion_block_list.add(blockValue[i]);
                    }

                    try {
                        JSONObject videoObj = rootObj.getJSONObject("VIDEOMODE");

                        // Any video mode containing "90r" marks the block grid as rotated; a
                        // missing VIDEOMODE counts as not rotated.
                        mMain.settings.bMotion_block_90r = videoObj.getString("mode").contains("90r") ? true : false;

                    }
                    catch (Exception e) {
                        mMain.settings.bMotion_block_90r = false;
                    }
                }
                catch (Exception e) {
                    break;
                }

                ret = 0;
            }
            break;

            case SETTING_SYSTEM_LOG :
            {
                try {
                    if ( mMain.settings.array_log == null )
                        mMain.settings.array_log = new ArrayList<>();

                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sf.setTimeZone(TimeZone.getTimeZone("GMT"));

                    mMain.settings.array_log.clear();

                    JSONObject rootObj = new JSONObject(input);
                    JSONObject sysloginfoObj = rootObj.getJSONObject("sysloginfo");

                    mMain.settings.log_status = sysloginfoObj.getInt("run");
                    mMain.settings.log_max_count = sysloginfoObj.getInt("maxCount");

                    JSONObject historyObj = rootObj.getJSONObject("history");

                    // Rows are keyed "row1" up to "row" plus maxCount, and reading stops at the
                    // first missing row. The log list is cleared first, so a failure partway keeps
                    // the rows read so far while the result is -1.
                    for ( int i = 1; i <= mMain.settings.log_max_count; ++i ) {
                        String key = String.format("row%d", i);
                        JSONObject logObj;
                        try {
                            logObj = historyObj.getJSONObject(key);
                        }
                        catch (Exception e) {
                            break;
                        }

                        sysLogFragment.LogInfo logInfo = new sysLogFragment.LogInfo();
                        String timestamp = logObj.getString("timestamp");

                        // A timestamp starting with '*' is shown as "*****"; otherwise it is
                        // seconds formatted in GMT. An empty timestamp throws on charAt and fails
                        // the whole page.
                        if ( timestamp.charAt(0) == '*' ) {
                            logInfo.logTime = "*****";
                        }
                        else {
                            long time_value = Long.parseLong(timestamp);

                            Date logDate = new Date();
                            logDate.setTime(time_value*1000);

                            logInfo.logTime = sf.format(logDate);
                        }

                        logInfo.contents = logObj.getString("message");

                        mMain.settings.array_log.add(logInfo);
                    }
                }
                catch (Exception e) {
                    break;
                }

                ret = 0;}
                break;

            case SETTING_SYSTEM :
            {
                try {
                    JSONObject rootObj = new JSONObject(input);

                    JSONObject languageObj = rootObj.getJSONObject("LANGUAGE");
                    mMain.settings.lang = languageObj.getString("Mode");

                    JSONObject timeObj = rootObj.getJSONObject("TIME");

                    mMain.settings.ntpServer = timeObj.getString("NtpServer");
                    mMain.settings.time_zone_idx = timeObj.getInt("NtpTimeZone");
                    // Time zone indexes outside 0 to 32 fall back to 14, then ranges are shifted
                    // down: 7 to 8 by 1, 10 by 2, 12 to 14 by 3, 16 to 22 by 4 and 24 to 32 by 5.
                    // For example 14 becomes 11, 20 becomes 16 and 32 becomes 27, while 9 stays 9.
                    if ( mMain.settings.time_zone_idx < 0 || mMain.settings.time_zone_idx > 32 )
                        mMain.settings.time_zone_idx = 14;

                    if ( mMain.settings.time_zone_idx >= 7 && mMain.settings.time_zone_idx <= 8 )
                        mMain.settings.time_zone_idx--;
                    else if ( mMain.settings.time_zone_idx == 10 )
                        mMain.settings.time_zone_idx -= 2;
                    else if ( mMain.settings.time_zone_idx >= 12 && mMain.settings.time_zone_idx <= 14 )
                        mMain.settings.time_zone_idx -= 3;
                    else if ( mMain.settings.time_zone_idx >= 16 && mMain.settings.time_zone_idx <= 22 )
                        mMain.settings.time_zone_idx -= 4;
                    else if ( mMain.settings.time_zone_idx >= 24 && mMain.settings.time_zone_idx <= 32 )
                        mMain.settings.time_zone_idx -= 5;

                    mMain.settings.year = timeObj.getInt("Year");
                    mMain.settings.month = timeObj.getInt("Month");
                    mMain.settings.day = timeObj.getInt("Day");
                    mMain.settings.dayofweek = timeObj.getInt("Wday");
                    mMain.settings.hour = timeObj.getInt("Hour");
                    mMain.settings.min = timeObj.getInt("Min");
                    mMain.settings.sec = timeObj.getInt("Sec");

                    JSONObject netinfoObj = rootObj.getJSONObject("NETINFO");
                    mMain.settings.hostName = netinfoObj.getString("HostName");

                    JSONObject userObj = rootObj.getJSONObject("USER");
                    mMain.settings.usrid = userObj.getString("Userid");
                    mMain.settings.usrpw = userObj.getString("Userpw");
                    mMain.settings.session_timeout = userObj.getInt("SessionTimeout");

                    JSONObject sessionObj = rootObj.getJSONObject("SESSION");
                    mMain.settings.default_userinfo = sessionObj.getInt("default_userinfo");

                    // CSRF is optional and counts as on only when run is "1".
                    mMain.settings.bUse_CSRF = false;

                    try {
                        JSONObject csrfObj = rootObj.getJSONObject("CSRF");
                        String run = csrfObj.getString("run");
                        mMain.settings.bUse_CSRF = run.equals("1") ? true : false;
                    }
                    catch (Exception e) {
                        //skip;
                    }


                    // Auto-reboot fields are reset first so that a camera without an AUTOREBOOT
                    // block reports no support. Days, hour and minute are read only when run is
                    // "start".
                    try {
                        mMain.settings.bSupport_auto_booting_option = false;
                        mMain.settings.bAuto_booting_run = false;
                        mMain.settings.days = null;
                        mMain.settings.reboot_hour = 0;
                        mMain.settings.reboot_minute = 0;
                    }
                    catch (Exception e) {
                        break;
                    }

                    try {
                        JSONObject autoRebootObj = rootObj.getJSONObject("AUTOREBOOT");
                        if ( autoRebootObj != null ) {
                            mMain.settings.bSupport_auto_booting_option = true;
                            mMain.settings.bAuto_booting_run = autoRebootObj.getString("run").equals("start") ? true : false;
                            if ( mMain.settings.bAuto_booting_run ) {
                                mMain.settings.days = autoRebootObj.getString("days");
                                mMain.settings.reboot_hour = autoRebootObj.getInt("hour");
                                mMain.settings.reboot_minute = autoRebootObj.getInt("min");
                            }
                        }
                    }
                    catch (Exception e) {
                        mMain.settings.bSupport_auto_booting_option = false;
                    }
                }
                catch (Exception e) {
                    break;
                }
                // The result is already 0 here; the ONVIF block is optional, and bAccepctOnVIF
                // stays -1 when it is absent or malformed.
                ret = 0;

                try {
                    mMain.settings.bAccepctOnVIF = -1;
                    JSONObject rootObj = new JSONObject(input);
                    JSONObject onVifObj = rootObj.getJSONObject("ONVIFINTERNET");
                    if ( onVifObj != null ) {
                        mMain.settings.bAccepctOnVIF = onVifObj.getInt("access");
                    }
                }
                catch (Exception e) {
                }
            }
                break;

            case SETTING_NAS_RECORDING :
            {
                // NAS recording reads the host name and the four NAS fields from the shared
                // system_setup response, and all of them are required.
                try {
                    JSONObject rootObj = new JSONObject(input);

                    JSONObject netinfoObj = rootObj.getJSONObject("NETINFO");
                    mMain.settings.hostName = netinfoObj.getString("HostName");

                    JSONObject nasObj = rootObj.getJSONObject("NAS");
                    mMain.settings.nasAddress = nasObj.getString("nasAddress");
                    mMain.settings.regAddress = nasObj.getString("regAddress");
                    mMain.settings.regName = nasObj.getString("regName");
                    mMain.settings.regAccount = nasObj.getString("nasUsername");
                }
                catch (Exception e) {
                    break;
                }
                ret = 0;
            }
                break;

            default :
                ret = 0;
                break;
        }
        return ret;
    }

    /**
     * Builds menu rows from m_menu_array: each position is turned into a setting id, which selects
     * the icon and title. Rows are recycled through the Holder tag.
     */
    class MenuListAdapter extends BaseAdapter {
        private Context mContext;

        public MenuListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return (m_menu_array != null ? m_menu_array.size() : 0);
        }

        @Override
        public Object getItem(int i) {
            // Rows carry no item object; onItemClick reads m_menu_array directly instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.iptime_cam_settings_listitem, null);
                holder = new Holder();
                holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
                holder.setting_menu_title = (TextView) convertView.findViewById(R.id.setting_menu_title);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The icon and title are indexed by setting id, not by position, so the rows stay
            // correct when optional entries shift positions.
            int mID = m_menu_array.get(position);
            holder.img_icon.setImageResource(image_array[mID]);
            holder.setting_menu_title.setText(mname_array[mID]);

            return convertView;
        }
    }

    /**
     * Caches the two child views of a recycled row so getView avoids repeated findViewById calls.
     */
    private class Holder
    {
        ImageView img_icon;
        TextView setting_menu_title;
    }

    /**
     * Opens the captcha login for the current camera with this manager as callback; the outcome
     * arrives in onCaptchaLoginFinished.
     */
    public void showCaptchaUI() {
        new CaptchaDialog(mMain, mMain.mCurrentCamObj, null, this, false, false).show();
    }

    @Override
    public void onCaptchaLoginCancelled() {

    }

    @Override
    public void onCaptchaLoginFinished(int result_of_authorize, NASRecordedFile nasDB) {
        if ( result_of_authorize == 0 ) {
            if ( mbFirmware_checked == false ) {
                getSettingInfo(SETTING_FIRMWARE_UPGRADE);
            }
            else {
                mMain.noti_popup(mMain.getString(R.string.notification), "CAM 로그인이 완료 되었습니다.", 0, null);
            }
        }
        else {
            if ( mbFirmware_checked == false ) {
                error_close(null);
            }
            else {
                mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
            }
        }
    }
}
