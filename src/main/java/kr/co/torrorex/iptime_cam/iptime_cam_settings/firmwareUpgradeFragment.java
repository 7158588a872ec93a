/*
 * Fragment screen that looks up the newest firmware for the current camera and, on request, drives
 * the camera through an upgrade over its HTTP CGI endpoints. Creating the view parses the
 * installed version and starts an ActionThread in search mode. The upgrade button starts another
 * thread in upgrade mode, which follows one of two request sequences chosen by that parsed
 * version. Worker threads make blocking requests that refresh the session once on timeout, then
 * hand one outcome code to noti_result. noti_result switches to the UI thread to update text, show
 * popups, ask for a captcha or start systemReboot. Countdown Runnables on a main-looper Handler
 * share counting_time and count_preparing_time with the workers, whose wait loops also end when
 * the countdown reaches zero.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;

import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so the single upgrade button routes through onClick.
 */
public class firmwareUpgradeFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach; every request reads the camera object, settings and session
     * through it.
     */
    MainActivity mMain = null;
    /**
     * Worker for the current search or upgrade; cancelPrevThread stops it so that its result is
     * dropped.
     */
    ActionThread mActionThread = null;

    /**
     * Modes passed to doAction and stored in ActionThread.m_nMode.
     */
    final int THREAD_MODE_SEARCH_NEW_FIRM = 0;
    final int THREAD_MODE_FIRMWARE_UPGRADE = 1;

    /**
     * Result codes for noti_result. They are final fields with constant initializers, so they
     * count as constant variables and can serve as switch labels. FIRMWARE_UPGRADE_FAIL leads to
     * systemReboot, the other two to a popup.
     */
    final int FIRMWARE_DOWNLOAD_FAIL = 0x3E9;
    final int FIRMWARE_UPGRADE_FAIL = 0x3EA;
    final int FIRMWARE_UPGRADE_FAIL_2 = 0x3EB;

    /**
     * Values of the Status field returned by get_firm_status, which the upgrade loops wait for.
     */
    static final int UPGRADE_FILE_IS_GOOD = 10;
    static final int UPGRADE_FILE_WRITE_END = 3;
    static final int UPGRADE_MEM_CLEAR_END = 6;

    /**
     * Installed version with its dots removed, parsed as an integer: "1.2.3" gives 123. It stays 0
     * when parsing fails. It picks the upgrade sequence and the CGI endpoints.
     */
    int int_version = 0;
    final int FIRMWARE_UPGRADE_ALREADY_IN_PROGRESS = 0x3eb;

    static final int UPGRADE_STARTED = 7;

    /**
     * Seconds the upgrade countdown starts from; onCreateView sets it to 300 or 150 depending on
     * the version.
     */
    int FIRMWARE_TIMEOUT = 150;
    /**
     * Seconds of the preparing countdown shown before Counting_Time takes over in the newer
     * sequence; doAction resets it to 30.
     */
    int count_preparing_time = 30;

    boolean bFirmware_equal_or_greater_than_1_44 = false;

    TextView tv_current_version;
    TextView tv_firmware_date;
    TextView tv_firmware_desc;
    Button btn_run_auto_upgrade;

    /**
     * Poller started by startFirmwareUpgrade_2 once the long wait passes 130 s; kept as a field so
     * onDestroyView can stop it.
     */
    CheckAfterUpgradeThread checkAfterUpgradeThread = null;

    ImageView img_loading;

    /**
     * Bound to the main looper, so runnables posted from worker threads still run on the UI thread
     * and may touch views.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared countdown, decremented on the UI thread by Counting_Time or reboot_counter. Worker
     * loops read it as one of their exit conditions.
     */
    int counting_time;

    // -1: not checked yet, 0: same version after upgrade, 1: version changed
    private int bCheck_connection_after_upgrade = -1;

    /**
     * Casts the host to MainActivity; any other host type would throw ClassCastException here.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mMain = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View curView = inflater.inflate(R.layout.iptime_setting_upgrade_fragment, container, false);

        tv_current_version = curView.findViewById(R.id.tv_current_version);
        tv_firmware_date = curView.findViewById(R.id.tv_firmware_date);
        tv_firmware_desc = curView.findViewById(R.id.tv_firmware_desc);

        btn_run_auto_upgrade = curView.findViewById(R.id.btn_run_auto_upgrade);
        btn_run_auto_upgrade.setOnClickListener(this);

        // Shows the installed version and date from the activity's settings before any request is
        // made.
        tv_current_version.setText(mMain.settings.firmware_version);
        tv_firmware_date.setText(mMain.settings.firmware_date);


        img_loading = curView.findViewById(R.id.img_loading);
        // Loads the animated GIF once, then hides it; doAction shows it while searching and
        // noti_result hides it again.
        Glide.with(mMain)
                .asGif()
                .load(R.drawable.new_loading_small)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(img_loading);

        img_loading.setVisibility(View.GONE);

        // Reset because the same fragment can build its view again. A version string that does not
        // parse leaves 0, which selects the older sequence.
        int_version = 0;
        checkAfterUpgradeThread = null;
        try {
            String version = mMain.settings.firmware_version.replace(".", "");
            int_version = Integer.parseInt(version);
        } catch (Exception e) {

        }

        // Example: an int_version of 1052 is at least 1044, so the newer sequence runs and the
        // countdown starts at 300 s.
        bFirmware_equal_or_greater_than_1_44 = int_version >= 1044;
        FIRMWARE_TIMEOUT = bFirmware_equal_or_greater_than_1_44 ? 300 : 150;

        // The search starts as soon as the view is built, before the user presses anything.
        doAction(THREAD_MODE_SEARCH_NEW_FIRM);

        return curView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Stops all three countdowns so none of them keeps calling into the activity after the
        // view is gone.
        handler.removeCallbacks(Counting_Time);
        handler.removeCallbacks(Count_preparing_time);
        handler.removeCallbacks(reboot_counter);

        // A checker that is still polling is told to stop, so it does not outlive the screen.
        if (checkAfterUpgradeThread != null && checkAfterUpgradeThread.isAlive()) {
            checkAfterUpgradeThread.setStop();
            checkAfterUpgradeThread = null;
        }

        super.onDestroyView();

        // Marks the worker stopped, so its noti_result returns without touching views.
        cancelPrevThread();
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();

        if (vId == btn_run_auto_upgrade.getId()) {
            doAction(THREAD_MODE_FIRMWARE_UPGRADE);
        }
    }

    /**
     * Acts only on a live worker. Stopping just sets a flag, so a request already running inside
     * the thread still completes; the progress dialog is hidden at once.
     */
    void cancelPrevThread() {
        if (mActionThread != null) {
            if (mActionThread.isAlive()) {
                mActionThread.setStop();
                mMain.hideProgress();
                mActionThread = null;
            }
        }
    }

    /**
     * Either shows the searching state, or resets both countdowns and opens the progress dialog;
     * then it starts a fresh ActionThread for the mode.
     */
    void doAction(int mode) {
        if (mode == THREAD_MODE_SEARCH_NEW_FIRM) {
            img_loading.setVisibility(View.VISIBLE);
            tv_firmware_desc.setText("최신 버전의 펌웨어를 검색 중 입니다..");
        } else if (mode == THREAD_MODE_FIRMWARE_UPGRADE) {
            // Reset on each run so that a second upgrade counts down from the full timeout again.
            counting_time = FIRMWARE_TIMEOUT;
            count_preparing_time = 30;

            String msg = String.format("펌웨어 업그레이드를 준비 중 입니다.");
            mMain.showProgress(msg);
        }

        mActionThread = new ActionThread(mode);
        mActionThread.start();
    }

    /**
     * Shows the remaining seconds, then decrements and reposts itself every second. Starting from
     * 300, it shows 300 down to 0 and stops with counting_time at -1.
     */
    final Runnable Counting_Time = new Runnable() {
        @Override
        public void run() {
            if (counting_time >= 0) {
                String msg = "펌웨어 업그레이드를 진행 중 입니다.\n(%d초 남음)";
                msg = String.format(msg, counting_time);
                mMain.changeProgressMessage(msg);

                counting_time--;

                handler.postDelayed(Counting_Time, 1000);
            }
        }
    };

    /**
     * Counts the preparing phase from 30 to 0 once per second, then hands over to Counting_Time
     * one second later. The upgrade countdown therefore starts about 31 s after the first post.
     */
    final Runnable Count_preparing_time = new Runnable() {
        @Override
        public void run() {
            if (count_preparing_time >= 0) {
                String msg = "펌웨어 업그레이드를 준비 중 입니다.\n(%d초 남음)";
                msg = String.format(msg, count_preparing_time);
                mMain.changeProgressMessage(msg);

                count_preparing_time--;

                handler.postDelayed(Count_preparing_time, 1000);
            } else {
                handler.postDelayed(Counting_Time, 1000);
            }
        }
    };

    /**
     * Polls the camera every 3 s until it reports a firmware version. It then records in
     * bCheck_connection_after_upgrade whether that version differs from the one shown before the
     * upgrade.
     */
    private class CheckAfterUpgradeThread extends Thread {
        String mAddr;
        boolean bStop;

        public CheckAfterUpgradeThread(String addr) {
            mAddr = addr;
            bStop = false;
        }

        public void setStop() {
            bStop = true;
        }

        @Override
        public void run() {
            // Uses the base/main info page, whose CAMINFO.Firmware text holds the version.
            String url = mAddr + "/cgi/iux_get.cgi?tmenu=base&smenu=main";

            while (!bStop) {
                // A null answer means the camera cannot be reached yet, for example while it
                // reboots.
                String info = iptimeCamConnection.checkJustConnectable(url);
                if (info != null) {
                    String cur_version = null;
                    try {
                        String tmp = (new JSONObject(info)).getJSONObject("CAMINFO").getString("Firmware");
                        // Keeps the text before the first space, so "2.0 build" yields "2.0". A
                        // value without a space leaves cur_version null, and polling continues.
                        int idx = tmp.indexOf(' ');
                        if (idx != -1) {
                            cur_version = tmp.substring(0, idx).trim();
                        }
                    } catch (Exception e) {
                        // do nothing
                    }

                    if (cur_version != null) {
                        // 1 if the reported version differs from the installed one read before the
                        // upgrade, 0 if it is the same. The wait loop in startFirmwareUpgrade_2
                        // watches for this value to leave -1.
                        bCheck_connection_after_upgrade = mMain.settings.firmware_version.equals(cur_version) == false ? 1 : 0;
                        return;
                    }
                }

                try {
                    Thread.sleep(3000);
                } catch (Exception e) {

                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // 펌웨어 업데이트 스레드
    class ActionThread extends Thread {
        /**
         * Body of the last GET or POST; getQuery and the upgrade steps overwrite it on each
         * request and parse it right after.
         */
        private String mResult;
        /**
         * Set by setStop from the UI thread; only noti_result checks it.
         */
        private boolean bStop = false;

        private int m_nMode; // 0: 최신 펌웨어 검색, 1: 최신 펌웨어로 업그레이드

        public void setStop() {
            bStop = true;
        }

        public ActionThread(int mode) {
            bStop = false;
            m_nMode = mode;
        }

        /**
         * Returns at once if the thread was stopped; otherwise it maps the code on the UI thread.
         * 0 reports the search result or success, and the failure codes show popups.
         * FIRMWARE_UPGRADE_FAIL starts systemReboot, -5 opens the captcha UI, and any other value,
         * such as -1, reports a communication failure.
         */
        void noti_result(final int final_result) {
            if (bStop) return;

            mMain.runOnUiThread(new Runnable() {
                public void run() {
                    mMain.hideProgress();

                    // Both countdowns stop here because the result ends any wait.
                    handler.removeCallbacks(Counting_Time);
                    handler.removeCallbacks(Count_preparing_time);

                    img_loading.setVisibility(View.GONE);
                    // In search mode, any nonzero code, including -5, first leaves a
                    // could-not-search text behind whatever the switch then does.
                    if (m_nMode == THREAD_MODE_SEARCH_NEW_FIRM && final_result != 0) {
                        tv_firmware_desc.setText("최신 펌웨어 버전을 검색하지 못하였습니다.");
                    }

                    switch (final_result) {
                        case 0:
                            if (m_nMode == THREAD_MODE_SEARCH_NEW_FIRM) {
                                boolean needUpdate = false;
                                try {
                                    // Compares versions as decimal numbers, so 1.44 < 1.52 means
                                    // an update is available. A version with two dots fails to
                                    // parse and is treated as no update.
                                    double cur = Double.parseDouble(mMain.settings.firmware_version);
                                    double latest = Double.parseDouble(mMain.settings.latest_firmware_version);
                                    if (cur < latest) {
                                        needUpdate = true;
                                    }
                                } catch (Exception e) {

                                }

                                String msg = needUpdate
                                        ? String.format("최신 펌웨어 %s 버전이 검색 되었습니다.", mMain.settings.latest_firmware_version)
                                        : "최신 버전의 펌웨어가 설치되어 있습니다.";

                                // Enables the upgrade button only when a newer version was found.
                                if (needUpdate) {
                                    btn_run_auto_upgrade.setEnabled(true);
                                }

                                tv_firmware_desc.setText(msg);
                            } else if (m_nMode == THREAD_MODE_FIRMWARE_UPGRADE) {
                                mMain.noti_popup(mMain.getString(R.string.notification),
                                        "펌웨어 업그레이드가 완료 되었습니다.", 0, null);
                                // After a successful upgrade, leaves the settings screen through
                                // settingManager.backKeyPressed(true).
                                mMain.settingManager.backKeyPressed(true);
                            }
                            break;
                        case FIRMWARE_DOWNLOAD_FAIL:
                            mMain.noti_popup(mMain.getString(R.string.notification),
                                    "펌웨어 다운로드에 실패 하였습니다.", 0, null);
                            break;
                        case FIRMWARE_UPGRADE_FAIL_2:
                            mMain.noti_popup(mMain.getString(R.string.notification),
                                    "펌웨어 업그레이드에 실패 하였습니다.", 0, null);
                            break;
                        case FIRMWARE_UPGRADE_FAIL: // reboot
                            systemReboot();
                            break;
                        case -5:
                            mMain.settingManager.showCaptchaUI();
                            break;
                        default:
                            mMain.noti_popup(mMain.getString(R.string.notification),
                                    "CAM과의 통신에 실패하였습니다.", 0, null);
                            break;
                    }
                }
            });
        }

        @Override
        public void run() {
            String url = "";
            // External connections use the DDNS host name under a fixed domain plus the external
            // port; local ones use the camera's address and HTTP port.
            if (mMain.mCurrentCamObj.iptimeCAM_connected_external) {
                url = String.format("http://%s.iptimecam.com:%d",
                        mMain.mCurrentCamObj.iptimeCAM_ddns_host, mMain.mCurrentCamObj.iptimeCAM_ext_http_port);
            } else {
                url = String.format("http://%s:%d",
                        mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);
            }

            int ret = 0;
            if (m_nMode == THREAD_MODE_SEARCH_NEW_FIRM) {
                String cgi_url = url + "/cgi/iux_get.cgi?tmenu=camera&smenu=firmware&act=newfirmware";

                // Cleared first so that a failed or unparsable answer leaves it null, which the
                // ret check below relies on.
                mMain.settings.latest_firmware_version = null;
                int query = getQuery(cgi_url, m_nMode); // 인증 발생 경우 처리 포함
                if (query == 0) {
                    try {
                        JSONObject json = new JSONObject(mResult);
                        json = json.getJSONObject("NEWFIRMWARE");
                        mMain.settings.latest_firmware_version = json.getString("ver");
                    } catch (Exception e) {
                        // A body without NEWFIRMWARE.ver counts as a failed query.
                        query = -1;
                    }
                }

                // ret becomes the query result only when this query gave no latest version, so ret
                // stays 0 whenever it did.
                if (mMain.settings.latest_firmware_version == null)
                    ret = query;
            } else if (m_nMode == THREAD_MODE_FIRMWARE_UPGRADE) {
                // The parsed version picks the sequence; the newer sequence also picks its
                // endpoint by int_version.
                if (bFirmware_equal_or_greater_than_1_44) {
                    ret = startFirmwareUpgrade_2(url);
                } else {
                    ret = startFirmwareUpgrade(url);
                }
            } else {
                ret = -1;
            }

            // Every branch of the mode selection ends in this single report.
            noti_result(ret);
        }

        /**
         * Returns the camera's Firmware.Status value. It returns -1 on a failed request or
         * unparsable body, and -5 when a captcha is needed. Versions from 1052 on use the
         * firmware.cgi endpoint.
         */
        int get_firm_status(String url) {
            if( int_version >= 1052 ) {
                url += "/cgi/firmware.cgi?tmenu=camera&smenu=firmware&ssmenu=get&act=status";
            } else {
                url += "/cgi/iux_get.cgi?tmenu=camera&smenu=firmware&act=status";
            }

            int ret = -1;
            ret = getQuery(url, m_nMode);
            if( ret == 0 ) {
                try {
                    JSONObject json = new JSONObject(mResult);
                    json = json.getJSONObject("Firmware");
                    ret = json.getInt("Status");
                } catch (Exception e) {
                    ret = -1;
                }
            }

            return ret;
        }

        /**
         * Sends a GET with the stored session and returns 0 with the body in mResult, -1 on
         * failure, or -5 when the session refresh asks for a captcha. A session_timeout reply
         * triggers one refresh and one retry; the new session is stored through getSetNASSession
         * with mode 1.
         */
        int getQuery(String url, int nType) {
            int nRet = 0;

            mMain.mCurrentCamObj.m_session_id = mMain.getSetNASSession(0, mMain.mCurrentCamObj, null);
            mResult = iptimeCamConnection.sendViaHttpURLConnection(url, 10000, 12000, mMain.mCurrentCamObj.m_session_id);
            if (mResult != null) {
                if (mResult.contains("//session_timeout")) {
                    mResult = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);
                    if (mResult != null) {
                        if(mResult.equals("need_captcha")) {
                            return -5;
                        } else if(mResult.equals("fail")) {
                            // mResult keeps the text "fail" here, so the null check below does not
                            // apply, and nRet stays -1.
                            nRet = -1;
                        } else {
                            mMain.mCurrentCamObj.m_session_id = mResult;
                            mMain.getSetNASSession(1, mMain.mCurrentCamObj, mResult);
                            mResult = iptimeCamConnection.sendViaHttpURLConnection(url, 10000, 12000, mMain.mCurrentCamObj.m_session_id);
                        }
                    } else
                        nRet = -1;
                }

                // Covers a retry that returned nothing.
                if (mResult == null)
                    nRet = -1;
            } else {
                nRet = -1;
            }

            return nRet;
        }
        /**
         * Older sequence: ApplyCreate, wait for status 3, ApplyMemClear, wait for 6, ApplyRun,
         * wait for 10, then wait for the camera to answer. Failures before the file is written
         * send ApplyClear and return FIRMWARE_DOWNLOAD_FAIL. Later failures send ApplyReboot and
         * return FIRMWARE_UPGRADE_FAIL, which noti_result turns into systemReboot.
         */
        int startFirmwareUpgrade(String url){
            String cgi_url = url + "/cgi/iux_set.cgi";
            StringBuilder sb = new StringBuilder("");

            int firmware_status;
            try {
                firmware_status = get_firm_status(url);
                // Stops before changing anything on a failed query or a captcha request; any other
                // status is only kept as the fallback return value.
                if( firmware_status == -5 || firmware_status == -1 )
                    return firmware_status;
            } catch (Exception e) {
                return -1;
            }

            try {

                // Dots become underscores in the version parameter, so 1.52 is sent as 1_52. A
                // null latest version throws here, and the catch returns the initial status.
                String latest_veision = mMain.settings.latest_firmware_version.replace('.','_');

                mResult = null;
                sb.append("tmenu=camera&smenu=firmware&service_name=ApplyCreate&mode=auto&version="+latest_veision);
                mResult = postQuery(cgi_url, sb.toString(), 15000);

                if (mResult == null)
                    return FIRMWARE_DOWNLOAD_FAIL;

                if (mResult.equals("need_captcha"))
                    return -5;

                // Any body without "ok" counts as a refusal, including the text "fail" from a
                // failed session refresh.
                if( mResult.contains("ok") == false ) {
                    ApplyClear(url);
                    return FIRMWARE_DOWNLOAD_FAIL;
                }

                int status = firmware_status;
                long now = System.currentTimeMillis();
                // Polls without pausing until status 3 or until 5 minutes pass; a failed poll
                // returns -1 and the loop simply polls again.
                while (true) {
                    if (System.currentTimeMillis() - now <= 300000) { // 5 분 timeout
                        status = get_firm_status(url);
                        if (status == UPGRADE_FILE_WRITE_END) { // Firmware Image is Flash memory write done
                            break;
                        }
                    } else
                        break;
                }

                if (status != UPGRADE_FILE_WRITE_END) {    // timeout, file (신규 펌웨어 다운로드)write fail
                    ApplyClear(url);
                    return FIRMWARE_DOWNLOAD_FAIL;
                }

                // Memory Clear
                mResult = null;
                sb.setLength(0);
                sb.append("tmenu=camera&smenu=firmware&service_name=ApplyMemClear&mode=auto");
                mResult = postQuery(cgi_url, sb.toString(), 15000);

                if (mResult == null) { // 통신 에러
                    ApplyReboot(url);
                    return FIRMWARE_UPGRADE_FAIL;
                }

                if (mResult.equals("need_captcha"))
                    return -5;

                if( mResult.contains("ok") == false ) {
                    ApplyReboot(url);
                    return FIRMWARE_UPGRADE_FAIL;
                }

                // Memory-clear wait: up to 120 s, with 100 ms pauses between polls.
                now = System.currentTimeMillis();
                status = -1;
                while (true) {
                    if (System.currentTimeMillis() - now <= 120000) {
                        status = get_firm_status(url);
                        if (status == UPGRADE_MEM_CLEAR_END) { // Memory Clear완료
                            break;
                        }
                    } else
                        break;

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                }

                if (status != UPGRADE_MEM_CLEAR_END) {    // timeout, Memory Clear Fail
                    ApplyReboot(url);
                    return FIRMWARE_UPGRADE_FAIL;
                }

                // Apply Run
                mResult = null;
                sb.setLength(0);
                sb.append("tmenu=camera&smenu=firmware&service_name=ApplyRun&mode=auto");

                status = -1;
                mResult = postQuery(cgi_url, sb.toString(), 10000);
                if (mResult == null) { // 통신 에러
                    ApplyReboot(url);
                    return FIRMWARE_UPGRADE_FAIL;
                } else if(mResult.equals("need_captcha")) {
                    return -5;
                } else {

                    if( mResult.contains("ok") == false ) {
                        ApplyReboot(url);
                        return FIRMWARE_UPGRADE_FAIL;
                    }

                    // Both limits apply here. Time is still measured from the now set before the
                    // memory-clear wait, and wait_count allows at most 61 polls, about 6 s of
                    // pauses plus request time.
                    int wait_count = 0;
                    while (true) {
                        if (System.currentTimeMillis() - now <= 120000 && wait_count <= 60) {
                            status = get_firm_status(url);
                            if (status == UPGRADE_FILE_IS_GOOD) {    // New firmware file is good
                                break;
                            }
                        } else
                            break;

                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }

                        wait_count++;
                    }

                    if (status != UPGRADE_FILE_IS_GOOD) {    // timeout, new firmware file check fail
                        ApplyReboot(url);
                        return FIRMWARE_UPGRADE_FAIL;
                    }
                }
            } catch (Exception e) {
                // Any exception in the steps above returns the status read at the start.
                return firmware_status;
            }

            try {
                // 응답 기다림
                handler.postDelayed(Counting_Time, 1000);
                long start = System.currentTimeMillis();

                // Checks every 30 s, for up to 150 s or until the countdown ends. The method
                // returns 0 whether the camera answers or the wait runs out.
                while (counting_time > 0 && (System.currentTimeMillis() - start) <= 150000) {
                    try {
                        Thread.sleep(30000);
                    } catch (Exception e) {

                    }

                    String info = iptimeCamConnection.checkJustConnectable(url);
                    if (info != null) {
                        return 0;
                    }
                }
            } catch (Exception e) {

            }

            return 0;
        }

        /**
         * Newer sequence: one ApplyCreate request, a wait for status 7, then a long wait while the
         * camera upgrades itself. The outcome is judged afterwards by comparing the version the
         * camera reports. It returns 0 when the version changed, FIRMWARE_UPGRADE_FAIL_2 when it
         * stayed the same or the start failed, and -1 or -5 for communication or captcha problems.
         * It sends no ApplyClear or ApplyReboot.
         */
        int startFirmwareUpgrade_2(String url){
            String cgi_url;
            if( int_version >= 1052 ) {
                cgi_url = url + "/cgi/firmware.cgi";
            } else {
                cgi_url = url + "/cgi/iux_set.cgi";
            }

            StringBuilder sb = new StringBuilder("");

            try {
                int firmware_status = get_firm_status(url);
                if( firmware_status == -5 || firmware_status == -1 )
                    return firmware_status;


                // An exception anywhere in this block skips to the checker cleanup and the final
                // mapping of bCheck_connection_after_upgrade.
                String latest_veision = mMain.settings.latest_firmware_version.replace('.','_');

                if( int_version >= 1052 ) {
                    sb.append("tmenu=camera&smenu=firmware&ssmenu=set&service_name=ApplyCreate&mode=auto&version=");
                } else {
                    sb.append("tmenu=camera&smenu=firmware&service_name=ApplyCreate&mode=auto&version=");
                }

                sb.append(latest_veision);
                mResult = postQuery(cgi_url, sb.toString(), 15000);

                if (mResult == null)
                    return FIRMWARE_UPGRADE_FAIL_2;

                if (mResult.equals("need_captcha"))
                    return -5;

                // Unlike a null body, a refusal is reported as -1, which noti_result shows as a
                // communication failure.
                if( mResult.contains("ok") == false ) {
                    return -1;
                }

                int status = firmware_status;
                long now = System.currentTimeMillis();
                while (true) {
                    // Polls without pausing for up to 60 s until the camera reports that the
                    // upgrade started.
                    if (System.currentTimeMillis() - now <= 60000) { // 1분 timeout
                        status = get_firm_status(url);
                        if (status == UPGRADE_STARTED)
                            break;
                    } else
                        break;
                }
                if (status != UPGRADE_STARTED) {    // timeout, upgrade did not start
                    return FIRMWARE_UPGRADE_FAIL_2;
                }

                // Starts the 30 s preparing countdown on the UI thread. Counting_Time then runs
                // from counting_time, which is 300 for this sequence.
                handler.post(Count_preparing_time);

                // 응답 기다림
                try {
                    Thread.sleep(30000);
                } catch (Exception e) {
                }

                // Stops any checker left from an earlier run, so it cannot write this run's result
                // flag.
                if( checkAfterUpgradeThread != null ) {
                    if (checkAfterUpgradeThread.isAlive()) {
                        checkAfterUpgradeThread.setStop();
                        checkAfterUpgradeThread = null;
                    }
                }

                // Reset so that only an answer from the new checker ends the wait below.
                bCheck_connection_after_upgrade = -1;

                boolean bStarted_connection_check = false;

                long start = System.currentTimeMillis();

                // Loops every 3 s until 300 s pass or the countdown hits 0. From 130 s on, a
                // checker runs, and the loop ends as soon as it reports.
                while (counting_time > 0 && (System.currentTimeMillis() - start) <= 300000) {
                    if( (System.currentTimeMillis() - start) >= 130000 ) {
                        if( bStarted_connection_check == false ) {
                            bStarted_connection_check = true;

                            checkAfterUpgradeThread = new CheckAfterUpgradeThread(url);
                            checkAfterUpgradeThread.start();
                        }

                        if( bCheck_connection_after_upgrade != -1 ) {
                            break;
                        }
                    }

                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                    }
                }
            } catch( Exception e) {

            }

            // Stops the checker if it is still polling, for example after the 300 s limit.
            if( checkAfterUpgradeThread != null ) {
                if (checkAfterUpgradeThread.isAlive()) {
                    checkAfterUpgradeThread.setStop();
                    checkAfterUpgradeThread = null;
                }
            }

            int ret = 0;

            // 0 means the camera came back with the old version, 1 that it reports a different
            // one, and -1 that it never answered in time.
            switch(bCheck_connection_after_upgrade) {

                case 0:
                    ret = FIRMWARE_UPGRADE_FAIL_2;
                    break;
                case 1:
                    ret = 0;
                    break;
                default:
                    ret = -1;
            }

            return ret;
        }

        /**
         * Same session handling as getQuery, but for POST with a read timeout set by the caller.
         * It returns the body, or null on failure, "need_captcha", or "fail" when the refresh
         * fails.
         */
        String postQuery(String url, String params, int read_timeout) {
            mMain.mCurrentCamObj.m_session_id = mMain.getSetNASSession(0, mMain.mCurrentCamObj, null);
            String ret = iptimeCamConnection.sendviaHttpURLConnectionPost(url, params, 12000, read_timeout, mMain.mCurrentCamObj.m_session_id );
            if( ret != null ) {
                if (ret.contains("//session_timeout")) {
                    ret = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);
                    if (ret != null) {
                        if(ret.equals("need_captcha")) {
                            return "need_captcha";
                        } else if(ret.equals("fail")) {

                        } else {
                            mMain.mCurrentCamObj.m_session_id = ret;
                            mMain.getSetNASSession(1, mMain.mCurrentCamObj, ret);
                            ret = iptimeCamConnection.sendviaHttpURLConnectionPost(url, params, 12000, read_timeout, mMain.mCurrentCamObj.m_session_id);
                        }
                    }
                }
            }

            return ret;
        }

        /**
         * Sent by the older sequence when the download step fails; its result is not checked.
         */
        String ApplyClear(String url) {
            String cgi = url + "/cgi/iux_set.cgi";
            String params = "tmenu=camera&smenu=firmware&service_name=ApplyClear";
            return postQuery(cgi, params, 10000);
        }

        /**
         * Sent by the older sequence when a later step fails, before systemReboot waits for the
         * camera.
         */
        String ApplyReboot(String url) {
            String cgi = url + "/cgi/iux_set.cgi";
            String params = "tmenu=camera&smenu=firmware&service_name=ApplyReboot";
            return postQuery(cgi, params, 10000);
        }
    }

    /**
     * Gives the camera 60 s to come back. The worker waits 30 s, then polls every 2 s until it
     * answers, reboot_counter has taken counting_time to 0 or 60 s have passed. The progress is
     * hidden, and the popup tells whether the camera answered.
     */
    private void systemReboot() {
        // Shared with reboot_counter, which decrements before showing the value, so the first
        // message shows 59.
        counting_time = 60;
        final long reboot_start = System.currentTimeMillis();
        mMain.showProgress("펌웨어 다운로드 중 시스템 오류가 발생하여 시스템을 재시작 합니다.");
        handler.postDelayed(reboot_counter, 1000);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first poll comes only after 30 s, while reboot_counter keeps counting on
                    // the UI thread.
                    Thread.sleep(30000);
                } catch( Exception e) {

                }

                String url = "";

                if (mMain.mCurrentCamObj.iptimeCAM_connected_external) {
                    url = String.format("http://%s.iptimecam.com:%d",
                            mMain.mCurrentCamObj.iptimeCAM_ddns_host, mMain.mCurrentCamObj.iptimeCAM_ext_http_port);
                } else {
                    url = String.format("http://%s:%d",
                            mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);
                }

                boolean bResponded = false;
                // Ends on the first answer, when the countdown reaches 0, or 60 s after
                // reboot_start.
                while (counting_time > 0 && (System.currentTimeMillis() - reboot_start) <= 60000) {
                    String ret = iptimeCamConnection.checkJustConnectable(url);
                    if (ret != null) {
                        bResponded = true;
                        break;
                    }

                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {

                    }
                }

                // bResponded is reassigned, so the anonymous Runnable needs this final copy.
                final boolean final_responded = bResponded;
                mMain.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMain.hideProgress();
                        // Stops the countdown in case the camera answered before it reached 0.
                        handler.removeCallbacks(reboot_counter);
                        mMain.noti_popup(mMain.getString(R.string.notification),
                                final_responded ? "시스템 재시작이 완료 되었습니다." : "카메라가 응답하지 않습니다. 잠시 후 다시 확인하세요.", 0, null);
                    }
                });
            }
        }).start();
    }

    /**
     * Decrements and shows the remaining seconds once per second, and stops at 0 without
     * reposting.
     */
    final Runnable reboot_counter = new Runnable() {
        @Override
        public void run() {
            if (counting_time > 0) {
                counting_time--;
                String msg = "펌웨어 다운로드 중 시스템 오류가 발생하여 시스템을 재시작 합니다.\n(%d초 남음)";
                msg = String.format(msg, counting_time);

                mMain.changeProgressMessage(msg);

                handler.postDelayed(reboot_counter, 1000);
            }
        }
    };

}
