package kr.co.torrorex.iptime_cam;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import java.util.HashMap;

import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.CheckVideo_Connectivity;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.NotifyTapped;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.iptime_cam.utils.OnRecordInterface;
import kr.co.torrorex.iptime_cam.utils.Swipe_noti;
import kr.co.torrorex.iptime_cam.utils.ZoomableTextureView;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

import uk.co.senab.photoview.PhotoView;

/**
 * Plays one camera's stream with LibVLC on a TextureView. It also handles PTZ touch control,
 * presets, recording, snapshots, sound recording and camera settings for that camera. Periodic and
 * delayed UI work is posted through the main-thread handler.
 */
public class PlayerFragment extends Fragment implements IVLCVout.OnNewVideoLayoutListener,
        IVLCVout.Callback, View.OnClickListener, TextureView.SurfaceTextureListener,
        OnNASRecordFileRetrieved, OnCaptchaLoginFinished, OnRecordInterface, NotifyTapped, Swipe_noti {

    public int[] preset_btn_assgined_img_array = new int[]{R.drawable.preset_01, R.drawable.preset_02,
            R.drawable.preset_03, R.drawable.preset_04, R.drawable.preset_05};
    public int[] preset_btn_assgined_hor_img_array = new int[]{R.drawable.preset_h01, R.drawable.preset_h02,
            R.drawable.preset_h03, R.drawable.preset_h04, R.drawable.preset_h05};
    PlayerActivity mPlayerActivity;
    ipCAM_Obj iptime_cam_obj;
    ipCAM_Obj _settingObj;
    ipCAM_Obj _camObj;


    RelativeLayout root;
    FrameLayout surfaceFrame;
    TextView title;
    TextView title_ic_back_label;
    LinearLayout ptz_background_layout,hor_ptz_background_layout;
    LinearLayout ptz_center_layout,ptz_hor_center_layout;
    LinearLayout textureview_layout;
    PhotoView pauseViewUI;

    Button save_preset, save_hor_preset;
    private ImageButton show_local_btn, vertical_play_pause_btn, snapshot_btn, record_btn, show_nas_btn, zoom_btn, vertical_setting_btn,vertical_sound_mute_btn, vertical_rec_sound_btn;
    private ImageButton hor_play_pause_btn, hor_snapshot_btn, hor_record_btn, hor_zoom_btn, hor_sound_mute_btn;
    ImageButton hor_rec_sound_btn;
    private TextView rec_display;
    TextView title_nas_addr;
    private LinearLayout rec_display_layout;
    LinearLayout title_layout_top_pannel;
    ImageView cam_nav_img, img_live_icon,img_rtsp,img_rec_sound_send_waiting;
    TextView title_live_mark,tv_rec_sound_count,tv_rec_sound_message;
    LinearLayout title_layout, cam_nav_layout, south_vertical_layout;
    LinearLayout rec_sound_display_layout;

    RelativeLayout pannel;
    LinearLayout caminfo_layout,settings_layout,horizon_pannel,video_loading_layout;
    LinearLayout preset_layout, preset_select_layout, preset_popup_layout, preset_hor_layout, preset_hor_select_layout;
    EditText edit_cam_name, edit_cam_addr, edit_cam_port, edit_cam_id, edit_cam_pw, edit_cam_source;
    LinearLayout account_use_layout, source_use_layout, sd_record_switch,rtsp_switch,password_show_layout, ptz_status, ptz_hor_status,dim_layout;
    private ImageButton btn_mirror, btn_flip,btn_hor_mirror, btn_hor_flip;
    FrameLayout mirror_layout,  flip_layout, mirror_hor_layout, flip_hor_layout, ptz_layout;
    ImageView waiting, waiting_mirror_img,waiting_mirror_hor_img, waiting_flip_img,waiting_flip_hor_img;
    ImageView img_use_acount, ptz_waiting_img, ptz_hor_waiting_img;
    ImageView  snapshot_img;
    TextView tv_ptz_status, tv_ptz_hor_status, tv_video_loading, tv_rtsp_stopped_msg, tv_guide_loading;
    PTZController ptz_controller, ptz_hor_controller;

    ImageView img_show_password;
    ImageView img_sd_rec,img_source_path,img_select_arrow, img_hor_select_arrow;
    private ZoomableTextureView mTexture;
    ImageButton close_btn;
    Button close_under_btn;
    ImageButton iptime_cam_setting_btn,show_iptime_cam_sdcard_btn,screen_ratio_btn,hor_screen_ratio_btn;

    ImageView[] preset_img_elem; // 프리셋 이미지
    LinearLayout[] popup_layout_elem;
    ImageView img_selected_index,img_guide_waiting,img_hor_selected_index;
    ImageButton[] preset_btn,preset_hor_btn;
    ptz_popup_select_event_handler popup_click_listener;

    Bitmap baseBitmap;
    Bitmap base_hor_bitmap;
    private Bitmap scaledBitmap;

    // guide popup layout
    LinearLayout swipe_guide_layout;
    int rec_voice_landscape_left_margin = 0;

    // using bottom anim 관련
    int view_change_layout_default_bottom_margin;
    int view_change_layout_expanded_bottom_margin;
    int rec_layout_default_bottom_margin;
    int rec_layout_expanded_bottom_margin;

    int btn_play_on_view_bottom_margin_portrait;
    int btn_play_on_view_bottom_margin_landscape;

    int bkColor_hor_preset_enabled, bkColor_vert_preset_enabled;

    PeriodThread mPeriodThread;
    SettingThread settingThread;
    Check_Cam_Connectivity check_cam_connectivity_thread;
    Check_iptime_cam_rec_storage check_iptime_cam_rec_storage;
    CheckVideo_Connectivity checkVideo_connectivity;
    CaptchaDialog captchaDialog;

    boolean bInitResume;
    public String mCamName;
    int mPlayer_id;
    public ipCAM_Obj mCamObj;
    HashMap<Integer, Point> mPresetMap;
    boolean mbFinished = false;
    boolean mbIsAcitvityOnForeground = false;
    private boolean mbRecordSuccess = false;
    boolean isRecording = false;
    private ProgressDialog progress;
    boolean mbPtz_on_going = false;
    boolean mbPtz_get_init_pos = false;
    private boolean mbVideoLoadOK = false;
    private boolean mbNowLoading = false;
    private LibVLC libvlc = null;
    private MediaPlayer mMediaPlayer = null;
    private MediaPlayer.EventListener mPlayerListener;
    private boolean mbSnapshotOnProgress = false;
    private int mRecordCounter = 0;
    private int portrait_width = -1;
    private int portrait_height = -1;
    private RecordVideo recordVideo = null;
    private boolean bOnRecord = false;
    /**
     * Bound to the main looper, so every runnable posted here may update views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    boolean bShowPassword = false;

    boolean bMute = false;
    private boolean bUse_Streaming_quality_HD; // 스트리밍 화질 HD 적용/해제
    ImageButton btn_quality_iptime_streaming;

    private boolean bipTIME_CAM = false;
    int rec_sound_count_down = 10;
    protected NotiPopup mNotiPopup;
    int mbLastQuery_is_iptime_cam_recored_file = -1;
    boolean bipTIME_cam_check_storage = false;
    boolean bipTIME_CAM_support_ptz = false;
    int mVideoModeChecked = -1;
    boolean bMirrorOn = false, bFlipOn = false;

    private int mVideoWidth, mVideoHeight;

    boolean mVideoMode_on_setting = false;
    private boolean mbLR_ON = false;
    private boolean mbUD_ON = false;

    boolean bIs_pause_ui = false;
    Bitmap pauseBitmap = null;
    public String mFilePath;
    String m_streaming_ip_addr = null;
    int m_streaming_port = -1;
    ImageView btn_play_on_view;
    boolean mbIsRtspRunning = true;
    PopupWindow mPopupWindow;
    View popupView;
    int m_preset_selected_idx = 0;
    int m_current_preset_btn_idx = -1;

    boolean bPt_init_support = false;
    boolean bCleanup_processed = false;
    boolean mbOnSound_recording = false;
    boolean bSurface_destroyed = false;
    VoiceRecordingThread voiceRecordingThread;

    int mSwipeHintIndex = -1, mLastIdx = 0;
    String mRecordDuration;

    int captcha_setting_mode = -1; // 로그인창 종류
    boolean bLayouted = false;

    // 화면 회전관련
    boolean bVideoRotatedClockWise = false;
    boolean bVideoFillFrameRect = true;
    boolean b90r_init = true;

    final View.OnTouchListener prevent_swipe_touch_listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow ScrollView to intercept touch events.
                    ViewParent par;
                    // The parent is asked not to intercept on touch-down only. Returning false
                    // lets the view handle the touch as usual.
                    if ((par = v.getParent()) != null)
                        par.requestDisallowInterceptTouchEvent(true);
                    break;
            }
            return false;
        }
    };

    final View.OnTouchListener ptz_touch_listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.getId();
            final int action = event.getAction();

            ViewParent par;
            if ((par = v.getParent()) != null)
                par.requestDisallowInterceptTouchEvent(true);

            // Without PTZ support every event is consumed and does nothing. The parent has already
            // been told not to intercept, so the gesture still cannot scroll the container.
            if (!bipTIME_CAM_support_ptz)
                return true;

            // Until video is loaded, the initial PTZ position is known, no PTZ request is in
            // flight and no video-mode change is pending, a touch-down is not handled here.
            // Returning false leaves it to the view's own touch handling.
            if ((!mbVideoLoadOK || mbPtz_on_going || !mbPtz_get_init_pos || mVideoMode_on_setting) && action == 0)
                return false;

            int x = (int) event.getX();
            int y = (int) event.getY();

            // This listener must only be attached to PTZController views, or this cast throws
            // ClassCastException.
            PTZController ptz_ctr = (PTZController) v;
            /**
             * 0 - left
             * 1 - top
             * 2 - right
             * 3 - bottom
             * 4 - focus
             */
            int zone = -1;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A preset is selected but the camera has not yet moved to it. In this state a
                    // touch inside the PTZ view does not start a focus drag. Only the arrow
                    // buttons or the preset marker react.
                    boolean bPreset_init_movement = ((ptz_ctr.current_preset != -1) && !ptz_ctr.m_preset_move_ok);
                    if (!bPreset_init_movement && ptz_ctr.rc_ptz_view.contains(x, y)) {
                        if (ptz_ctr.get_focus_rect().contains(x, y)) {
                            zone = 4;
                            ptz_ctr.mbTouchDowned = true;
                        }
                    } else if (ptz_ctr.rc_left_btn.contains(x, y)) {
                        zone = 0;
                    } else if (ptz_ctr.rc_top_btn.contains(x, y)) {
                        zone = 1;
                    } else if (ptz_ctr.rc_right_btn.contains(x, y)) {
                        zone = 2;
                    } else if (ptz_ctr.rc_bottom_btn.contains(x, y)) {
                        zone = 3;
                    } else
                        zone = -1;

                    // In the pending-preset state, a touch that hits no arrow is consumed either
                    // way. Only a touch on the preset marker sends request 7 with the stored
                    // point. If mPresetMap has no entry for the preset, nothing is sent.
                    if (bPreset_init_movement && (zone == -1)) {
                        if (ptz_ctr.current_preset_rect.contains(x, y)) {
                            // move to preset location
                            ptz_start_click_ani(false);
                            Point preset_location_point = mPresetMap.get(ptz_ctr.current_preset);
                            if (preset_location_point != null)
                                process_ptz_request(null, 7, preset_location_point); // 7 : move to preset
                        }
                        return true;
                    }

                    // Starting a focus drag while a preset is shown clears the preset preview, so
                    // the marker does not stay on screen while the position changes.
                    if ((zone == 4) && (ptz_ctr.current_preset != -1))
                        refresh_preset_preview_on_pt_controller(-1, 0, 0, false);

                    ptz_ctr.buttonPressed(true, zone, x, y);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Moves only take effect after a touch-down inside the focus area set
                    // mbTouchDowned. Moves from arrow presses are ignored.
                    if (ptz_ctr.mbTouchDowned) {
                        ptz_ctr.mbMoveStarted = true;
                        // move on ptz view
                        ptz_ctr.move_on_ptz_view(x, y);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Only a completed touch sends a PTZ request, using whichever button was
                    // pressed on touch-down. ACTION_CANCEL below resets the same state without
                    // sending anything.
                    process_ptz_request(ptz_ctr, ptz_ctr.current_pressed_btn_id, null);
                    ptz_ctr.mbTouchDowned = false;
                    ptz_ctr.mbMoveStarted = false;
                    ptz_ctr.buttonPressed(false, -1, x, y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    ptz_ctr.mbTouchDowned = false;
                    ptz_ctr.mbMoveStarted = false;
                    ptz_ctr.buttonPressed(false, -1, x, y);
                    break;
            }
            return false;
        }
    };

    final Runnable RecSoundCouter = new Runnable() {
        public void run() {
            // count down
            if (mbOnSound_recording) {

                // The count is decremented before it is shown. Starting from 10, the runs show 9
                // down to 0, and the eleventh run stops sound recording. Once mbOnSound_recording
                // is false the runnable stops re-posting itself.
                rec_sound_count_down--;
                if (rec_sound_count_down >= 0) {
                    tv_rec_sound_count.setText(String.format("%d", rec_sound_count_down));
                    handler.postDelayed(RecSoundCouter, 1000);//1sec
                } else {
                    SoundRecord(false);
                }
            }
        }
    };

    final Runnable hide_current_preset_location = new Runnable() {
        public void run() {
            ptz_start_click_ani(false);
            enable_preset_save_ui(true);
            refresh_preset_preview_on_pt_controller(-1, 0, 0, false);

        }
    };
    final Runnable recordStartedRunnable = new Runnable() {
        public void run() {
            hideProgress();
            record_btn.setImageResource(R.drawable.rec_on);
            hor_record_btn.setImageResource(R.drawable.rec_on);
            bOnRecord = true;
            // The counter resets before the first tick is posted. The display starts at 00:00 and
            // the first tick shows 00:01.
            mRecordCounter = 0;
            rec_display.setText("00:00");
            rec_display_layout.setVisibility(View.VISIBLE);
            handler.postDelayed(countRecord_Runnable, 1000); // 1초후에 countRecord_Runnable 수행
            Toast.makeText(mPlayerActivity, "녹화가 시작 되었습니다\n(최대 1분간 녹화가 진행됩니다)", Toast.LENGTH_SHORT).show();

        }
    };

    final Runnable recordResultRunnable = new Runnable() {
        public void run() {
            hideProgress();
            record_btn.setImageResource(R.drawable.rec_default);
            hor_record_btn.setImageResource(R.drawable.rec_default);
            int hour = 0;
            int min = 0;
            int sec = 0;
            String toast_text = null;
            if (mbRecordSuccess) {
                try {
                    // The duration is in milliseconds. For example, 3725000 gives 1 h (3725000 /
                    // 3600000), 2 min (125000 / 60000) and 5 s (5000 / 1000). If the value is null
                    // or not a number, the exception is swallowed and the toast shows 00:00:00.
                    int total_duration = Integer.parseInt(mRecordDuration);
                    hour = total_duration / 3600000; //1000 * 60 * 60;
                    min = (total_duration % 3600000) / 60000;
                    sec = ((total_duration % 3600000) % 60000) / 1000;
                } catch (Exception e) {

                }
                toast_text = String.format("녹화가 완료 되었습니다 (%02d:%02d:%02d)", hour, min, sec);
            } else {
                toast_text = "녹화에 실패 하였습니다";
            }

            bOnRecord = false;
            // Removing the pending tick keeps the timer from advancing once recording has ended.
            // The runnable also stops re-posting because bOnRecord is now false.
            handler.removeCallbacks(countRecord_Runnable);
            rec_display_layout.setVisibility(View.INVISIBLE);
            Toast.makeText(mPlayerActivity, toast_text, Toast.LENGTH_LONG).show();

        }
    };

    private final Runnable countRecord_Runnable = new Runnable() {
        public void run() {
            mRecordCounter++;
            // mRecordCounter counts seconds. For example, 75 gives "01:15". Minutes are not
            // wrapped at 60.
            String text = String.format("%02d:%02d", mRecordCounter / 60, mRecordCounter % 60);
            rec_display.setText(text);
            if (bOnRecord)
                handler.postDelayed(countRecord_Runnable, 1000);

        }
    };
    check_ptz_init_position ptz_init_position_thread = null;

    /*
        checkVideoConnectivity 용 데이터
     */
    private boolean check_network_channel_needed = true;
    private int ddns_connecton_status = -2;
    private int local_connection_status = -2;
    private check_channel_thread check_channel_local = null;
    private check_channel_thread check_channel_ddns = null;

    class check_channel_thread extends Thread {
        private boolean bIsCheckDDNS;
        private boolean bCanceled;

        check_channel_thread(boolean bIsCheckDDNS) {
            this.bIsCheckDDNS = bIsCheckDDNS;
            bCanceled = false;
        }

        public void setCancel() {
            bCanceled = true;
        }

        public void run() {
            // The channel check runs on this worker thread. Its result is handed to the UI thread.
            final int result = iptimeCamConnection.checkNetworkChannel2(this.bIsCheckDDNS, iptime_cam_obj);
            mPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The cancel flag is read when the UI runnable runs. A check cancelled after
                    // its result was posted therefore still has that result dropped.
                    if (!bCanceled)
                        result_of_check(bIsCheckDDNS, result);
                }
            });

        }
    }

    final Runnable sdCardRunnable = new Runnable() {
        public void run() {
            int _status = getSetMode(true, 0, 0);

            int recOn = getSetMode(true, 1, 0);
            // With no SD card support, the switch is dimmed and always shows off, whatever recOn
            // is.
            if (_status == 1) { //support sdcard
                sd_record_switch.setAlpha(1);
                img_sd_rec.setImageResource((recOn == 1) ? R.drawable.switch_new_on : R.drawable.switch_new_off);

            } else {
                sd_record_switch.setAlpha(0.3f);
                img_sd_rec.setImageResource(R.drawable.switch_new_off);
            }
        }
    };

    final Runnable rtspRunnable = new Runnable() {
        public void run() {
            final int _status = getSetMode(true, 2, 0);

            if (_status == -2) { // rtsp not supported
                rtsp_switch.setVisibility(View.GONE);
            } else {
                if (rtsp_switch.getAlpha() != 1.0f)
                    rtsp_switch.setAlpha(1.0f);
                img_rtsp.setImageResource((_status == 1) ? R.drawable.switch_new_on : R.drawable.switch_new_off);

                // Streaming is only requested when its running state differs from the camera's
                // RTSP setting. Repeated polls therefore do not send duplicate start or stop
                // requests.
                if (_status == 0) {
                    if (mbIsRtspRunning)
                        request_streaming(false);
                } else if (_status == 1) {
                    if (!mbIsRtspRunning)
                        request_streaming(true);
                }

            }

        }
    };

    private int SDCardMount_status = -1;
    private int RecordRun = -1;
    private int RtspOp = -1;
    boolean mSettingsThreadIsRun = false;
    boolean bPreviewSnapshotRun = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a PlayerActivity, or this cast throws ClassCastException.
        mPlayerActivity = (PlayerActivity) context; // Get Activity
    }

    public PlayerFragment(ipCAM_Obj mCamObj, int mPlayer_id, int mLastIdx) {
        this.mPlayer_id = mPlayer_id;
        this.mCamObj = mCamObj;
        // mCamObj must not be null, since its name is read immediately.
        mCamName = mCamObj.mCamName;
        this.mLastIdx = mLastIdx;
    }
}
