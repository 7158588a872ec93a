package kr.co.torrorex.iptime_cam;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.fragment.app.Fragment;

import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.NotifyTapped;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.iptime_cam.utils.OnRecordInterface;
import kr.co.torrorex.iptime_cam.utils.Swipe_noti;

import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;

public class PlayerFragment extends Fragment implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, TextureView.SurfaceTextureListener,
                                        View.OnClickListener,
                                        OnNASRecordFileRetrieved, OnCaptchaLoginFinished, OnRecordInterface, NotifyTapped, Swipe_noti {
    PlayerActivity mPlayerActivity;
    LinearLayout title_layout;
    LinearLayout preset_layout;
    FrameLayout ptz_layout;
    LinearLayout hor_ptz_background_layout;
    LinearLayout ptz_status;
    PTZController ptz_controller;
    PTZController ptz_hor_controller;


    boolean mbFinished = false;
    boolean mbPtz_get_init_pos = false;
    boolean bipTIME_cam_check_storage = false;
    boolean bipTIME_CAM_support_ptz = false;
    int mVideoModeChecked = -1;
    boolean bMirrorOn = false;
    boolean bFlipOn = false;
    boolean mVideoMode_on_setting = false;
    boolean mbIsRtspRunning = true;
    boolean bPt_init_support = false;
    boolean bVideoRotatedClockWise = false;
    private ImageButton btn_mirror;
    private ImageButton btn_flip;
    private ImageButton btn_hor_mirror;
    private ImageButton btn_hor_flip;

    ImageButton iptime_cam_setting_btn;
    ImageButton show_iptime_cam_sdcard_btn;
    private ImageButton show_nas_btn;
    ipCAM_Obj iptime_cam_obj;
    CaptchaDialog captchaDialog;
    check_ptz_init_position ptz_init_position_thread = null;
    public ipCAM_Obj mCamObj;

    private class video_mode_thread extends Thread {
        int m_Mode;
        int result;
        boolean bMirror;
        boolean bFlip;

        /**
         * Mode 0 toggles mirror and any other mode toggles flip. The other flag keeps its current
         * value, so the request always carries the full combined state. The shared flags are only
         * updated once the camera accepts it.
         */
        video_mode_thread(int mode) {
            m_Mode = mode;
            result = -1;
            bMirror = bMirrorOn;
            bFlip = bFlipOn;

            if (m_Mode == 0) {
                bMirror = !bMirrorOn; // 미러 설정 toggle
            } else {
                bFlip = !bFlipOn; // 플립 설정 toggle
            }
        }
        @Override
        public void run() {
            String ajax_url = (mCamObj.iptimeCAM_connected_external) ?
                    (String.format("http://%s.ddns-service.example:%d", mCamObj.iptimeCAM_ddns_host, mCamObj.iptimeCAM_ext_http_port)) :
                    (String.format("http://%s:%d", mCamObj.ipCamAddr, mCamObj.iptimeCAM_http_port));

            ajax_url += "/cgi/iux_set.cgi";

            String query_str = "";

            StringBuilder query_str_sb = new StringBuilder();
            query_str_sb.append(query_str);

            query_str_sb.append("tmenu=player&smenu=live&service_name=ApplyVideoMode&mode=");

            // Mirror is bit 0 and flip is bit 1, so mirror plus flip gives 3, which maps to
            // "flipmirror". The "90r" suffix keeps the rotation the camera last reported, since
            // only mirror or flip is toggled here.
            int mirror_flip_mode = (bMirror? 1 : 0) + (bFlip? 2 : 0);
            switch (mirror_flip_mode) {
                default:
                case 0:
                    query_str_sb.append((bVideoRotatedClockWise) ? "normal90r" : "normal");
                    break;
                case 1:
                    query_str_sb.append((bVideoRotatedClockWise) ? "mirror90r" : "mirror");
                    break;
                case 2:
                    query_str_sb.append((bVideoRotatedClockWise) ? "flip90r" : "flip");
                    break;
                case 3:
                    query_str_sb.append((bVideoRotatedClockWise) ? "flipmirror90r" : "flipmirror");
                    break;
            }

            query_str = query_str_sb.toString();


            String resp = iptimeCamConnection.postQuery(mCamObj, ajax_url, query_str, 10000);
            if (resp != null) {
                if (resp.equals("need_captcha")) {
                    result = -5;
                } else {
                    // A reply containing "ok" counts as success (0), and any other reply gives 1.
                    // A null reply leaves result at -1, so neither switch case runs, but the
                    // loading indicator is still cleared.
                    result = (resp.contains("ok")) ? 0 : 1;
                    if (result == 0) {
                        // After a successful change, the UI waits 2 s before the new state is
                        // applied.
                        try {Thread.sleep(2000); } catch (Exception e) {}
                    }
                }
            }

            mPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have finished while the request was in flight, so views are
                    // left untouched in that case.
                    if (mbFinished) {
                        return;
                    }

                    mVideoMode_on_setting = false;

                    switch (result) {
                        case -5:
                            // If a captcha dialog is already open, this returns early. That skips
                            // clearing the loading indicator and refreshing the mode image.
                            if (captchaDialog != null && captchaDialog.isShowing()) {
                                return;
                            }

                            captchaDialog = new CaptchaDialog(mPlayerActivity, mCamObj, null, PlayerFragment.this, false, false);
                            captchaDialog.show();
                            break;
                        case 0:
                            bMirrorOn = bMirror;
                            bFlipOn = bFlip;
                            set_video_mirror_flip_adjust(null);
                            break;
                    }
                    show_set_video_mode_loading(m_Mode, false);
                    setVideoModeImage();
                }
            });

        }
    }

    /**
     * Runs two retry loops in order: first the PTZ position, then the live video config. Each
     * retries every 2 s until the camera answers or mbFinished is set, posts its result to the UI
     * thread once, and then breaks.
     */
    private class check_ptz_init_position extends Thread {
        private ipCAM_Obj pCamObj;
        private String addr;
        private Point init_positon;

        public check_ptz_init_position(ipCAM_Obj camObj) {
            pCamObj = camObj;
            init_positon = null;
            if (pCamObj.iptimeCAM_connected_external) {
                addr = String.format("http://%s.ddns-service.example:%d", pCamObj.iptimeCAM_ddns_host, pCamObj.iptimeCAM_ext_http_port);
            } else {
                addr = String.format("http://%s:%d", pCamObj.ipCamAddr, pCamObj.iptimeCAM_http_port);
            }
        }
        @Override
        public void run() {
            while (!mbFinished) {
                init_positon = iptimeCamConnection.requestPTZ_position(pCamObj);
                if (init_positon == null) {
                    try { Thread.sleep(2000); } catch (Exception e) {}
                    continue;
                }

                mPlayerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mbFinished) {
                            return;
                        }

                        // An x of -2048 in the reported position means the camera has no pan/tilt.
                        // Any other value enables the PTZ controls and presets.
                        bipTIME_CAM_support_ptz = (init_positon.x != -2048);

                        if (bipTIME_CAM_support_ptz) {
                            set_ptz_positon(init_positon);

                            boolean bShowPanel = (title_layout.getVisibility() == View.VISIBLE);
                            ptz_controller.set_pt_support_flag(1);
                            preset_layout.setVisibility(View.VISIBLE);
                            ptz_status.setVisibility(View.VISIBLE);

                            ptz_hor_controller.set_pt_support_flag(1);
                            // In landscape, the horizontal PTZ background follows the title bar's
                            // visibility, and the portrait PTZ layout stays hidden.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                hor_ptz_background_layout.setVisibility((bShowPanel) ? View.VISIBLE : View.INVISIBLE);
                                ptz_layout.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            ptz_controller.set_pt_support_flag(0);
                            ptz_hor_controller.set_pt_support_flag(0);
                        }

                        mbPtz_get_init_pos = true;
                    }
                });

                break;
            }

            // Only -1 is retried here. A captcha reply (-5) ends the loop, so the buttons get
            // enabled but the mode image and adjust step are skipped.
            while (!mbFinished) {
                // This is written on this worker thread and read later inside the UI-thread
                // runnable.
                mVideoModeChecked = get_video_mode();
                if (mVideoModeChecked == -1) {
                    try { Thread.sleep(2000); } catch (Exception e) {}
                    continue;
                }

                mPlayerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mbFinished) {
                            return;
                        }

                        if (!mbIsRtspRunning) {
                            set_rtsp_off_status();
                        }

                        btn_mirror.setAlpha(1f);
                        btn_hor_mirror.setAlpha(1f);
                        btn_flip.setAlpha(1f);
                        btn_hor_flip.setAlpha(1f);

                        iptime_cam_setting_btn.setEnabled(true);
                        iptime_cam_setting_btn.setAlpha(1f);

                        if (mVideoModeChecked == 1) {
                            setVideoModeImage();
                            set_video_mirror_flip_adjust(init_positon);
                        }
                    }
                });
                break;
            }
        }

        /**
         * Besides returning a code, this sets bMirrorOn, bFlipOn and bVideoRotatedClockWise from
         * VIDEOMODE.mode. Rotation is only ever set to true here, never cleared. It returns 1 for
         * a known mode, -5 for a captcha reply, and -1 for no reply, bad JSON or an unknown mode.
         */
        private int get_video_mode() {
            String ptz_init_pos_url = addr + "/cgi/iux_get.cgi?tmenu=player&smenu=live&act=config";
            String resp = iptimeCamConnection.getQuery(pCamObj, ptz_init_pos_url, 20000);
            if (resp != null) {
                if (resp.equals("need_captcha")) {
                    return -5;
                }

                try {
                    JSONObject j = new JSONObject(resp);
                    String v_mode = j.getJSONObject("VIDEOMODE").getString("mode").trim();
                    boolean bFound = false;
                    int rslt = -1;

                    switch (v_mode) {
                        case "normal":
                            bMirrorOn = false;
                            bFlipOn = false;
                            bFound = true;
                            break;
                        case "mirror":
                            bMirrorOn = true;
                            bFlipOn = false;
                            bFound = true;
                            break;
                        case "flip":
                            bMirrorOn = false;
                            bFlipOn = true;
                            bFound = true;
                            break;
                        case "flipmirror":
                            bMirrorOn = true;
                            bFlipOn = true;
                            bFound = true;
                            break;
                        case "normal90r":
                            bVideoRotatedClockWise = true;
                            bMirrorOn = false;
                            bFlipOn = false;
                            bFound = true;
                            break;
                        case "mirror90r":
                            bVideoRotatedClockWise = true;
                            bMirrorOn = true;
                            bFlipOn = false;
                            bFound = true;
                            break;
                        case "flip90r":
                            bVideoRotatedClockWise = true;
                            bMirrorOn = false;
                            bFlipOn = true;
                            bFound = true;
                            break;
                        case "flipmirror90r":
                            bVideoRotatedClockWise = true;
                            bMirrorOn = true;
                            bFlipOn = true;
                            bFound = true;
                            break;
                    }

                    if (bFound) {
                        rslt = 1;
                    } else {
                        rslt = -1;
                    }

                    // NETINFO and PTZ are optional. A missing or malformed section is ignored and
                    // does not change the returned code. mbIsRtspRunning is only ever switched off
                    // here, when RTSPOp is not 1.
                    try {
                        JSONObject NETINFO_obj = j.getJSONObject("NETINFO");
                        if (Integer.parseInt(NETINFO_obj.getString("RTSPOp")) != 1) {
                            mbIsRtspRunning = false;
                        }
                    } catch (Exception e) {};

                    try {
                        JSONObject PTZ_obj = j.getJSONObject("PTZ");
                        // Any present pt_init_support key sets the flag, whatever its value. A
                        // missing key throws and is caught, which leaves the flag unchanged.
                        if (PTZ_obj.getString("pt_init_support") != null) {
                            bPt_init_support = true;
                        }
                    } catch (Exception e) {};

                    return rslt;
                } catch (Exception e) {

                }
            }

            return -1;
        }
    }

   /**
    * Probes the camera for NAS recording registration and SD card mount. Status values are -1
    * unknown, 0 unavailable, 1 available and -5 captcha required. Mode 0 retries every 3 s until
    * both are known. Any other mode makes one pass and reports through
    * set_rec_file_available_check.
    */
   class Check_iptime_cam_rec_storage extends Thread {
        private boolean bStop = false;
        private int m_Mode;

        public Check_iptime_cam_rec_storage(int mode) {
            m_Mode = mode;
        }

        public void setStop() {
            bStop = true;
        }

        @Override
        public void run() {

            // Both statuses start as unknown so each run asks the camera again. Within the loop, a
            // status is only queried while it is still -1, so a value already found is not
            // requested twice.
            iptime_cam_obj.nas_nvr_status = -1;
            iptime_cam_obj.sd_card_status = -1;
            boolean bNeedCaptcha = false;

            while (!bStop) {
                iptime_cam_obj.m_session_id = MainActivity.getSetNASSession(0, iptime_cam_obj, null);
                boolean external = iptime_cam_obj.iptimeCAM_connected_external;

                int addr_type = (external) ? 1 : 0;
                if (addr_type != -1) {
                    String addr;
                    if (addr_type == 0) {
                        addr = String.format("http://%s:%d", iptime_cam_obj.ipCamAddr, iptime_cam_obj.iptimeCAM_http_port);
                    } else {
                        addr = String.format("http://%s.ddns-service.example:%d", iptime_cam_obj.iptimeCAM_ddns_host, iptime_cam_obj.iptimeCAM_ext_http_port);
                    }
                    // The PTZ/video-mode thread is started at most once, from the first pass that
                    // finds the reference still null.
                    if (ptz_init_position_thread == null) {
                        ptz_init_position_thread = new check_ptz_init_position(iptime_cam_obj);
                        ptz_init_position_thread.start();
                    }

                    if (iptime_cam_obj.nas_nvr_status == -1) {
                        String QleryStr2 = addr + "/cgi/iux_get.cgi?tmenu=camera&smenu=system_setup&act=status";
                        String resp = iptimeCamConnection.getQuery(iptime_cam_obj, QleryStr2, 20000);
                        if (resp != null) {
                            if (resp.equals("need_captcha")) {
                                bNeedCaptcha = true;
                            } else {
                                try {
                                    JSONObject j = new JSONObject(resp).getJSONObject("NAS");

                                    String nas_addr = j.getString("nasAddress");
                                    String nas_mount = j.getString("regName");
                                    String usrid = j.getString("nasUsername");

                                    // NAS recording counts as registered only when address,
                                    // registration name and username are all non-empty. The
                                    // password is cleared rather than read from the camera.
                                    if (nas_addr.length() > 0 && nas_mount.length() > 0 && usrid.length() > 0) {
                                        iptime_cam_obj.nas_nvr_status = 1;
                                        // An address ending with this DDNS suffix gives input type
                                        // 0, and any other address gives 1.
                                        iptime_cam_obj.nas_inputtype = (nas_addr.endsWith(".nas-ddns.example")) ? 0 : 1;
                                        iptime_cam_obj.nas_addr = nas_addr;
                                        iptime_cam_obj.nas_usrid = usrid;
                                        iptime_cam_obj.nas_usrpw = null;
                                        iptime_cam_obj.cam_name_for_iptime_cam_on_nas = nas_mount;
                                    } else {
                                        iptime_cam_obj.nas_nvr_status = 0;
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                    }

                    if (iptime_cam_obj.sd_card_status == -1) {
                        String QleryStr2 = addr + "/cgi/iux_get.cgi?tmenu=record_event&smenu=record&act=status";

                        String resp = iptimeCamConnection.getQuery(iptime_cam_obj, QleryStr2, 20000);
                        if (resp != null) {
                            if (resp.equals("need_captcha")) {
                                bNeedCaptcha = true;
                            } else {
                                try {
                                    JSONObject j = new JSONObject(resp).getJSONObject("SDCARD");
                                    String mount_stat = j.getString("Mount");
                                    iptime_cam_obj.sd_card_status = (mount_stat.equals("yes")) ? 1 : 0;
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }


                if (m_Mode != 0) {
                    set_rec_file_available_check(iptime_cam_obj.sd_card_status, iptime_cam_obj.nas_nvr_status, bNeedCaptcha);
                    break;
                } else if (iptime_cam_obj.sd_card_status == -1 || iptime_cam_obj.nas_nvr_status == -1) {
                    // In mode 0, a captcha reply stops the retries. Both statuses become -5, and
                    // both buttons are still enabled by passing 1, 1.
                    if (bNeedCaptcha) {
                        iptime_cam_obj.nas_nvr_status = -5;
                        iptime_cam_obj.sd_card_status = -5;
                        set_rec_file_enabled(1, 1);
                        break;
                    }
                    try {Thread.sleep(3000);} catch (Exception e) {}
                    continue;
                }

                set_rec_file_enabled(iptime_cam_obj.sd_card_status, iptime_cam_obj.nas_nvr_status);
                break;
            }
        }
        void set_rec_file_enabled(int final_sd_card, int final_nvr_status) {
            // bStop is checked both before posting and inside the runnable, because a stop can be
            // requested while the runnable waits in the UI queue.
            if (bStop) {
                return;
            }
            mPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bStop) {
                        return;
                    }

                    show_iptime_cam_sdcard_btn.setEnabled((final_sd_card == 1));
                    show_iptime_cam_sdcard_btn.setAlpha((final_sd_card == 1) ? 1.0f : 0.3f);

                    show_nas_btn.setEnabled((final_nvr_status == 1));
                    show_nas_btn.setAlpha((final_nvr_status == 1) ? 1.0f : 0.3f);
                }
            });
        }
       void set_rec_file_available_check(int final_sd_card, int final_nvr_status, boolean bNeedCaptcha) {
           if (bStop) {
               return;
           }
           mPlayerActivity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   if (bStop) {
                       return;
                   }

                   hideProgress();
                   if (bNeedCaptcha) {
                       iptime_cam_obj.record_storage_access_mode = 0;
                       if (captchaDialog != null && captchaDialog.isShowing()) {
                           // When a dialog is already open, the storage flag is cleared. Only a
                           // dialog created here sets it, which records that this storage check
                           // opened the login.
                           bipTIME_cam_check_storage = false;
                           return;
                       }
                       bipTIME_cam_check_storage = true;
                       captchaDialog = new CaptchaDialog(mPlayerActivity, iptime_cam_obj, null, PlayerFragment.this, false, false);
                       captchaDialog.show();
                       return;
                   }

                   bipTIME_cam_check_storage = false;
                   // If either status is still unknown, both are reset to -1 so the next check
                   // queries both again.
                   if (final_sd_card == -1 || final_nvr_status == -1) {
                       iptime_cam_obj.nas_nvr_status = -1;
                       iptime_cam_obj.sd_card_status = -1;
                       noti_popup(getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
                       return;
                   }


                   noti_popup(getString(R.string.notification), "SD카드 및 NAS 녹화 등록정보가 확인 되었습니다.", 0, null);
                   show_iptime_cam_sdcard_btn.setEnabled((final_sd_card == 1));
                   show_iptime_cam_sdcard_btn.setAlpha((final_sd_card == 1) ? 1.0f : 0.3f);

                   show_nas_btn.setEnabled((final_nvr_status == 1));
                   show_nas_btn.setAlpha((final_nvr_status == 1) ? 1.0f : 0.3f);

               }
           });
       }

    }

}
