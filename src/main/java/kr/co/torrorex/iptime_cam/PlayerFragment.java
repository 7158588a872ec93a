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
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import kr.co.torrorex.iptime_cam.utils.Utils;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import androidx.core.app.ActivityCompat;
import java.text.SimpleDateFormat;
import java.util.Date;
import kr.co.torrorex.iptime_cam.utils.GetRecordFileThread;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import java.util.ArrayList;
import org.videolan.libvlc.Media;
import android.provider.Settings;
import java.net.URLEncoder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import org.json.JSONObject;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * One object serves as the VLC layout and surface callback, the click and surface-texture
 * listener, and the callback for GetRecordFileThread, CaptchaDialog, RecordVideo, the texture's
 * tap notifier and the pause view's swipe notifier, so `this` is handed to all of them.
 */
public class PlayerFragment extends Fragment implements IVLCVout.OnNewVideoLayoutListener,
        IVLCVout.Callback, View.OnClickListener, TextureView.SurfaceTextureListener,
        OnNASRecordFileRetrieved, OnCaptchaLoginFinished, OnRecordInterface, NotifyTapped, Swipe_noti {

    /**
     * Drawables for preset slots 1–5 in portrait, indexed by slot minus one. A button switches to
     * its entry once mPresetMap holds a point for that slot, and the popup rows and the
     * selected-slot image reuse the same array.
     */
    public int[] preset_btn_assgined_img_array = new int[]{R.drawable.preset_01, R.drawable.preset_02,
            R.drawable.preset_03, R.drawable.preset_04, R.drawable.preset_05};
    /**
     * Landscape counterparts of the preset drawables, indexed the same way; every slot change
     * updates both rows so rotating shows the same state.
     */
    public int[] preset_btn_assgined_hor_img_array = new int[]{R.drawable.preset_h01, R.drawable.preset_h02,
            R.drawable.preset_h03, R.drawable.preset_h04, R.drawable.preset_h05};
    /**
     * Set in onAttach by casting the context, so this fragment needs a PlayerActivity host; its
     * shared PTZ bitmaps, screen size, swipe-guide state and page index are read throughout.
     */
    PlayerActivity mPlayerActivity;
    /**
     * Copy of mCamObj built only for bipTIME_CAM cameras. It carries the NAS and SD-card statuses
     * that Check_iptime_cam_rec_storage fills in and the channel that result_of_check picks, and
     * it is the object passed to record-file queries and the PTZ init thread.
     */
    ipCAM_Obj iptime_cam_obj;
    /**
     * Separate copy read by SettingThread to build its URL and send its queries; result_of_check
     * sets its external flag and external HTTP port together with the other copies.
     */
    ipCAM_Obj _settingObj;
    /**
     * Separate copy read by PeriodThread for its polling address, kept in step with the same
     * channel result as the other copies.
     */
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
    /**
     * Portrait and landscape pan/tilt pads. Every position, preset marker, support flag and click
     * animation is applied to both, so a rotation shows the same state without re-querying the
     * camera.
     */
    PTZController ptz_controller, ptz_hor_controller;

    ImageView img_show_password;
    ImageView img_sd_rec,img_source_path,img_select_arrow, img_hor_select_arrow;
    private ZoomableTextureView mTexture;
    ImageButton close_btn;
    Button close_under_btn;
    ImageButton iptime_cam_setting_btn,show_iptime_cam_sdcard_btn,screen_ratio_btn,hor_screen_ratio_btn;

    /**
     * Images inside the five popup rows; they are reloaded with the portrait or landscape preset
     * drawables each time the popup opens.
     */
    ImageView[] preset_img_elem; // 프리셋 이미지
    /**
     * The five clickable rows of the preset popup. Their clicks go to
     * ptz_popup_select_event_handler, which maps a row to slot 1–5.
     */
    LinearLayout[] popup_layout_elem;
    ImageView img_selected_index,img_guide_waiting,img_hor_selected_index;
    ImageButton[] preset_btn,preset_hor_btn;
    ptz_popup_select_event_handler popup_click_listener;

    /**
     * Backing bitmaps for the two pads, sized from the activity's pad width in onCreateView;
     * clear_player_fragment(false) frees them with Utils.releaseBitmap.
     */
    Bitmap baseBitmap;
    Bitmap base_hor_bitmap;
    /**
     * Scaled snapshot shared by SnapshotThread's background step and its delayed UI cleanup.
     * mbSnapshotOnProgress keeps a second snapshot from reusing this field while the first is
     * still on screen.
     */
    private Bitmap scaledBitmap;

    // guide popup layout
    LinearLayout swipe_guide_layout;
    /**
     * Left margin in pixels (from 150 dp) that places the voice-record overlay beside the
     * landscape controls.
     */
    int rec_voice_landscape_left_margin = 0;

    // using bottom anim 관련
    int view_change_layout_default_bottom_margin;
    int view_change_layout_expanded_bottom_margin;
    /**
     * Bottom margins in pixels converted from dp in onCreateView. The expanded value applies in
     * landscape while the bottom control bar is shown, so the record timer sits above that bar.
     */
    int rec_layout_default_bottom_margin;
    int rec_layout_expanded_bottom_margin;

    /**
     * Bottom margin of the overlay play button: 50 dp in portrait, 105 dp in landscape. It is
     * reapplied when pausing and on each rotation while the button is visible.
     */
    int btn_play_on_view_bottom_margin_portrait;
    int btn_play_on_view_bottom_margin_landscape;

    /**
     * Background colours of the active preset button in each row; set_activated_preset_button
     * applies them and resets the previous button to white (portrait) or transparent (landscape).
     */
    int bkColor_hor_preset_enabled, bkColor_vert_preset_enabled;

    /**
     * Polls SD mount, record and stream state every 10 s; run_check_thread starts it only when no
     * live instance exists.
     */
    PeriodThread mPeriodThread;
    /**
     * Applies one SD-recording or stream on/off change; a new one is created per confirmed switch
     * press or captcha retry.
     */
    SettingThread settingThread;
    /**
     * Probes the stream address before each player start. The quality toggle and request_streaming
     * cancel it when it is still running.
     */
    Check_Cam_Connectivity check_cam_connectivity_thread;
    /**
     * NAS/SD registration check. Mode 0 runs at start-up, and mode 1 runs when the user asks for a
     * list before the SD status is known.
     */
    Check_iptime_cam_rec_storage check_iptime_cam_rec_storage;
    /**
     * Created lazily on the first connectivity check and reused by every later probe;
     * clear_player_fragment asks it to cancel.
     */
    CheckVideo_Connectivity checkVideo_connectivity;
    /**
     * Kept so a new captcha prompt is skipped while one is already showing.
     */
    CaptchaDialog captchaDialog;

    /**
     * True after onCreateView for bipTIME_CAM cameras; the first onResume clears it and runs
     * checkChannel, so the channel race runs once per view.
     */
    boolean bInitResume;
    public String mCamName;
    /**
     * Page index of this fragment among the activity's cameras; compared with mLastIdx to pick the
     * swipe hint and with the activity's start index to decide whether this page shows the swipe
     * guide.
     */
    int mPlayer_id;
    public ipCAM_Obj mCamObj;
    /**
     * Maps preset slot (1–5) to a saved pan/tilt point in camera coordinates. Loaded with
     * Utils.load_pt_preset and written back in full on each save; a missing key means the slot is
     * empty.
     */
    HashMap<Integer, Point> mPresetMap;
    /**
     * Set in onDestroyView. The worker loops and most posted callbacks check it and stop, and only
     * once it is set does releasePlayer also free the LibVLC instance.
     */
    boolean mbFinished = false;
    /**
     * True between onResume and onPause; refresh_player, PeriodThread polling and the post-connect
     * step act only while it holds.
     */
    boolean mbIsAcitvityOnForeground = false;
    /**
     * Written by the RecordVideo callbacks on their thread, then read by the runnables they post
     * to handler on the UI thread.
     */
    private boolean mbRecordSuccess = false;
    /**
     * Loop condition for VoiceRecordingThread. SoundRecord(false) clears it, which ends the read
     * loop and lets the thread go on to upload.
     */
    boolean isRecording = false;
    private ProgressDialog progress;
    /**
     * True while a ptz_thread request is outstanding (set through enter_ptz_show_ui). Pad touches,
     * preset actions and mirror/flip presses are ignored meanwhile.
     */
    boolean mbPtz_on_going = false;
    /**
     * Set once check_ptz_init_position has read the first position; pad and preset input is
     * refused until then.
     */
    boolean mbPtz_get_init_pos = false;
    /**
     * True only after VLC reports Playing. Most buttons do nothing until then, and errors, end of
     * stream, a new connectivity check and stopping the stream reset it.
     */
    private boolean mbVideoLoadOK = false;
    /**
     * True while Check_Cam_Connectivity runs (set in onPreExecute, cleared on completion or
     * cancel), so refresh_player does not start a second check.
     */
    private boolean mbNowLoading = false;
    /**
     * Created once, with transport options, in createPlayer and reused across player restarts;
     * releasePlayer frees it only after mbFinished is set.
     */
    private LibVLC libvlc = null;
    /**
     * Current VLC player. releasePlayer nulls it at once, so null means no stream is attached,
     * which doPlayContinue and setSize both test.
     */
    private MediaPlayer mMediaPlayer = null;
    private MediaPlayer.EventListener mPlayerListener;
    private boolean mbSnapshotOnProgress = false;
    /**
     * Seconds elapsed in the current clip, advanced by countRecord_Runnable and shown as mm:ss.
     */
    private int mRecordCounter = 0;
    private int portrait_width = -1;
    private int portrait_height = -1;
    /**
     * The clip recorder. A second record press stops it while isRecording() is true;
     * clear_player_fragment stops it on teardown.
     */
    private RecordVideo recordVideo = null;
    /**
     * Keeps countRecord_Runnable rescheduling itself each second; recordResultRunnable clears it
     * and removes the pending callback.
     */
    private boolean bOnRecord = false;
    /**
     * Main-looper handler for the delayed and posted UI tasks; runnables posted from worker
     * callbacks through it run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    boolean bShowPassword = false;

    /**
     * User mute choice. Resuming from pause and the Playing event use it to choose volume 0 or 80.
     */
    boolean bMute = false;
    /**
     * Chooses the first or second camera stream path in getStreamingUrl for bipTIME_CAM cameras.
     * Toggling it drops the player and reconnects with the other path.
     */
    private boolean bUse_Streaming_quality_HD; // 스트리밍 화질 HD 적용/해제
    ImageButton btn_quality_iptime_streaming;

    /**
     * True when mCamObj.location is 3. It gates every PTZ, preset, video-mode, switch and voice
     * feature, whose views are only looked up in that case in onCreateView.
     */
    private boolean bipTIME_CAM = false;
    /**
     * Seconds left in a voice recording, counted from 10 by RecSoundCouter; going below 0 stops
     * the recording.
     */
    int rec_sound_count_down = 10;
    /**
     * Last popup shown by noti_popup. Confirm listeners dismiss it through this field, so it
     * always refers to the newest popup.
     */
    protected NotiPopup mNotiPopup;
    /**
     * Which record list was last requested: 2 for the camera's SD card, 3 for NAS, -1 for none.
     * onCaptchaLoginFinished reads it to repeat the same request after a login, and failures reset
     * it.
     */
    int mbLastQuery_is_iptime_cam_recored_file = -1;
    /**
     * Set when a user-requested storage check needs a captcha, so a successful login reruns
     * Check_iptime_cam_rec_storage in mode 1.
     */
    boolean bipTIME_cam_check_storage = false;
    /**
     * Set from the first position reply, true when x is not -2048. When false the pad touch
     * listener consumes touches without acting and the landscape pad background stays hidden.
     */
    boolean bipTIME_CAM_support_ptz = false;
    /**
     * Result of get_video_mode, -1 until a recognised reply. Mirror and flip presses are ignored
     * while it is -1.
     */
    int mVideoModeChecked = -1;
    /**
     * Current camera video mode. PTZ commands, saved preset points and reported positions are
     * remapped through these two flags.
     */
    boolean bMirrorOn = false, bFlipOn = false;

    /**
     * Last known video size from onNewVideoLayout or setSize. releasePlayer zeroes it, and it
     * drives aspect fitting and the scaling of both snapshot kinds.
     */
    private int mVideoWidth, mVideoHeight;

    /**
     * True while a video_mode_thread runs; PTZ, preset and further mirror/flip input waits until
     * it clears.
     */
    boolean mVideoMode_on_setting = false;
    /**
     * Mirror and flip states already applied to the pad axes. set_video_mirror_flip_adjust
     * compares them with bMirrorOn and bFlipOn so that each change reflects the axes exactly once.
     */
    private boolean mbLR_ON = false;
    private boolean mbUD_ON = false;

    /**
     * True while the frozen frame in pauseViewUI replaces the texture. The stream keeps playing
     * underneath at volume 0, so resuming is instant.
     */
    boolean bIs_pause_ui = false;
    /**
     * Frame copied from the texture when pausing; recycled when the pause ends or before the next
     * pause frame is taken.
     */
    Bitmap pauseBitmap = null;
    /**
     * Stream URL built by getStreamingUrl after a successful probe; createPlayer and RecordVideo
     * both read it.
     */
    public String mFilePath;
    /**
     * Address and port of the last successful probe. Once set, Check_Cam_Connectivity rechecks
     * only these instead of resolving the host again.
     */
    String m_streaming_ip_addr = null;
    int m_streaming_port = -1;
    ImageView btn_play_on_view;
    /**
     * Whether the camera's stream is switched on. When false, refresh_player shows the stopped
     * message instead of connecting.
     */
    boolean mbIsRtspRunning = true;
    /**
     * Preset-slot popup, built on first use and reused; pressing a select row while it shows
     * dismisses it instead of reopening.
     */
    PopupWindow mPopupWindow;
    View popupView;
    /**
     * Zero-based slot chosen in the popup and used by the save buttons; the stored slot number is
     * this plus one.
     */
    int m_preset_selected_idx = 0;
    /**
     * One-based slot whose buttons are highlighted, -1 for none; set_activated_preset_button
     * returns early when it is unchanged.
     */
    int m_current_preset_btn_idx = -1;

    /**
     * Set by get_video_mode when the camera config has a PTZ pt_init_support entry. A center
     * request is then sent as mode 6 with no point, instead of mode 5 with a fixed point.
     */
    boolean bPt_init_support = false;
    /**
     * Lets clear_player_fragment(false) run once although both onDestroyView and onDestroy call
     * it.
     */
    boolean bCleanup_processed = false;
    /**
     * True while a voice recording is running; RecSoundCouter stops counting as soon as it is
     * false.
     */
    boolean mbOnSound_recording = false;
    /**
     * Set when VLC reports its surfaces destroyed. The next onPause then does the fuller teardown
     * instead of only muting, and clears the flag.
     */
    boolean bSurface_destroyed = false;
    VoiceRecordingThread voiceRecordingThread;

    /**
     * Drawable for the swipe hint chosen in onCreateView; it stays -1 with a single camera
     * (mLastIdx 0).
     */
    int mSwipeHintIndex = -1, mLastIdx = 0;
    /**
     * Clip length in milliseconds, as text, from onRecordResult; recordResultRunnable parses it
     * for the completion toast.
     */
    String mRecordDuration;

    /**
     * Pending switch change to replay after a captcha login: 0 and 1 turn SD recording on and off,
     * 2 and 3 turn the stream on and off, -1 means none.
     */
    int captcha_setting_mode = -1; // 로그인창 종류
    /**
     * Set once the bottom bar has been aligned to the portrait pad, so the alignment runs once per
     * view.
     */
    boolean bLayouted = false;

    // 화면 회전관련
    boolean bVideoRotatedClockWise = false;
    /**
     * True stretches the video to fill the frame; false keeps the video's aspect ratio. The choice
     * is saved per camera serial.
     */
    boolean bVideoFillFrameRect = true;
    /**
     * Lets setSize switch to aspect fitting on its first sizing only, when the video is taller
     * than it is wide.
     */
    boolean b90r_init = true;

    /**
     * Attached to nearly every control. On touch-down it asks the ancestors not to intercept the
     * gesture, and it returns false so the view's own click handling still runs.
     */
    final View.OnTouchListener prevent_swipe_touch_listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow ScrollView to intercept touch events.
                    ViewParent par;
                    if ((par = v.getParent()) != null)
                        par.requestDisallowInterceptTouchEvent(true);
                    break;
            }
            return false;
        }
    };

    /**
     * Turns touches on a PTZController into PTZ actions: down picks a zone, move drags the focus
     * marker, and up sends the pressed button's action through process_ptz_request.
     */
    final View.OnTouchListener ptz_touch_listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.getId();
            final int action = event.getAction();

            ViewParent par;
            if ((par = v.getParent()) != null)
                par.requestDisallowInterceptTouchEvent(true);

            // Without PTZ support the touch is consumed and nothing else happens.
            if (!bipTIME_CAM_support_ptz)
                return true;

            // A new press (action 0 is ACTION_DOWN) is refused while video is not playing, a PTZ
            // request is in flight, the first position is still unknown or a mirror/flip change is
            // running.
            if ((!mbVideoLoadOK || mbPtz_on_going || !mbPtz_get_init_pos || mVideoMode_on_setting) && action == 0)
                return false;

            int x = (int) event.getX();
            int y = (int) event.getY();

            // The listener is only attached to the two PTZController pads, so this cast holds.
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
                    // While a preset is previewed but the camera has not yet moved there, the pad
                    // area is not selectable, so only the four arrow buttons or the preset marker
                    // respond.
                    boolean bPreset_init_movement = ((ptz_ctr.current_preset != -1) && !ptz_ctr.m_preset_move_ok);
                    // Zones: 4 is the focus marker inside the pad area, 0–3 the left, top, right
                    // and bottom buttons, and -1 anywhere else.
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

                    // During a preview, touching the marker sends action 7 with the saved point so
                    // the camera moves to the preset; any other touch outside the buttons is
                    // consumed without effect.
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

                    // Grabbing the focus marker drops any preset preview first, so the drag starts
                    // from a clean pad.
                    if ((zone == 4) && (ptz_ctr.current_preset != -1))
                        refresh_preset_preview_on_pt_controller(-1, 0, 0, false);

                    ptz_ctr.buttonPressed(true, zone, x, y);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Only a press that began on the focus marker drags it.
                    if (ptz_ctr.mbTouchDowned) {
                        ptz_ctr.mbMoveStarted = true;
                        // move on ptz view
                        ptz_ctr.move_on_ptz_view(x, y);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Release sends whichever button the controller recorded as pressed;
                    // process_ptz_request returns early for a negative action.
                    process_ptz_request(ptz_ctr, ptz_ctr.current_pressed_btn_id, null);
                    ptz_ctr.mbTouchDowned = false;
                    ptz_ctr.mbMoveStarted = false;
                    ptz_ctr.buttonPressed(false, -1, x, y);
                    break;
                // A cancelled gesture resets the pad's press state without sending anything.
                case MotionEvent.ACTION_CANCEL:
                    ptz_ctr.mbTouchDowned = false;
                    ptz_ctr.mbMoveStarted = false;
                    ptz_ctr.buttonPressed(false, -1, x, y);
                    break;
            }
            return false;
        }
    };

    /**
     * Counts the voice recording down once a second. Starting from 10 it posts itself ten more
     * times, showing 9 down to 0; on the eleventh run the count is -1 and it calls
     * SoundRecord(false), so a recording lasts about 11 seconds.
     */
    final Runnable RecSoundCouter = new Runnable() {
        public void run() {
            // count down
            if (mbOnSound_recording) {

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

    /**
     * Posted 3 s after a preset button press. If nothing else happened, it stops the click
     * animation, re-enables saving and hides the preview marker.
     */
    final Runnable hide_current_preset_location = new Runnable() {
        public void run() {
            ptz_start_click_ani(false);
            enable_preset_save_ui(true);
            refresh_preset_preview_on_pt_controller(-1, 0, 0, false);

        }
    };
    /**
     * Runs on the UI thread after RecordVideo reports its start. On failure it only hides the
     * progress dialog; on success it shows the recording icon, resets the counter and starts the
     * per-second timer.
     */
    final Runnable recordStartedRunnable = new Runnable() {
        public void run() {
            hideProgress();
            // The dialog is closed before this check, so a failed start still leaves the screen
            // usable.
            if (!mbRecordSuccess) return;
            record_btn.setImageResource(R.drawable.rec_on);
            hor_record_btn.setImageResource(R.drawable.rec_on);
            bOnRecord = true;
            mRecordCounter = 0;
            rec_display.setText("00:00");
            rec_display_layout.setVisibility(View.VISIBLE);
            handler.postDelayed(countRecord_Runnable, 1000); // 1초후에 countRecord_Runnable 수행
            Toast.makeText(mPlayerActivity, "녹화가 시작 되었습니다\n(최대 1분간 녹화가 진행됩니다)", Toast.LENGTH_SHORT).show();

        }
    };

    /**
     * Runs on the UI thread after RecordVideo finishes. It restores the icons, stops the timer,
     * hides the overlay and reports either the clip length or a failure.
     */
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
                    int total_duration = Integer.parseInt(mRecordDuration);
                    // Splits milliseconds into hours, minutes and seconds; for example 65432 ms
                    // gives 0 h, 1 min, 5 s. A duration that does not parse leaves all three at
                    // zero.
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
            // Stops the elapsed-time counter even if a tick is already queued.
            handler.removeCallbacks(countRecord_Runnable);
            rec_display_layout.setVisibility(View.INVISIBLE);
            Toast.makeText(mPlayerActivity, toast_text, Toast.LENGTH_LONG).show();

        }
    };

    /**
     * Advances the displayed clip time by one second per run; for example, counter 75 shows 01:15.
     */
    private final Runnable countRecord_Runnable = new Runnable() {
        public void run() {
            mRecordCounter++;
            String text = String.format("%02d:%02d", mRecordCounter / 60, mRecordCounter % 60);
            rec_display.setText(text);
            if (bOnRecord)
                handler.postDelayed(countRecord_Runnable, 1000);

        }
    };
    /**
     * Started once by Check_iptime_cam_rec_storage; a non-null value keeps later storage checks
     * from starting another.
     */
    check_ptz_init_position ptz_init_position_thread = null;

    /*
        checkVideoConnectivity 용 데이터
     */
    private boolean check_network_channel_needed = true;
    /**
     * Outcome of each channel probe: -2 means not yet reported and 0 reachable. When both are -1,
     * result_of_check reruns the race after 2 s.
     */
    private int ddns_connecton_status = -2;
    private int local_connection_status = -2;
    /**
     * The two racing probes; cancelPrevThread marks them cancelled and nulls both fields.
     */
    private check_channel_thread check_channel_local = null;
    private check_channel_thread check_channel_ddns = null;

    /**
     * Probes one path, local or DDNS, with iptimeCamConnection.checkNetworkChannel2 and hands the
     * result to result_of_check on the UI thread, unless setCancel was called in the meantime. The
     * losing probe of a race is ignored this way.
     */
    class check_channel_thread extends Thread {
        private boolean bIsCheckDDNS;
        private boolean bCanceled;

        check_channel_thread(boolean bIsCheckDDNS) {
            this.bIsCheckDDNS = bIsCheckDDNS;
            bCanceled = false;
        }

        /**
         * Only raises a flag; the probe itself runs to completion, and its result is discarded
         * when it arrives.
         */
        public void setCancel() {
            bCanceled = true;
        }

        /**
         * The network call blocks this thread; only the result handling is moved to the UI thread.
         */
        public void run() {
            final int result = iptimeCamConnection.checkNetworkChannel2(this.bIsCheckDDNS, iptime_cam_obj);
            mPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!bCanceled)
                        result_of_check(bIsCheckDDNS, result);
                }
            });

        }
    }

    /**
     * Redraws the SD-record switch from cached state: dimmed and off unless the card is mounted
     * (status 1), otherwise on or off according to RecordRun.
     */
    final Runnable sdCardRunnable = new Runnable() {
        public void run() {
            int _status = getSetMode(true, 0, 0);

            int recOn = getSetMode(true, 1, 0);
            if (_status == 1) { //support sdcard
                sd_record_switch.setAlpha(1);
                img_sd_rec.setImageResource((recOn == 1) ? R.drawable.switch_new_on : R.drawable.switch_new_off);

            } else {
                sd_record_switch.setAlpha(0.3f);
                img_sd_rec.setImageResource(R.drawable.switch_new_off);
            }
        }
    };

    /**
     * Applies the cached stream state: -2 hides the switch, 0 stops local playback if it is
     * running and 1 starts it if it is stopped, so polled changes start or stop the player here.
     */
    final Runnable rtspRunnable = new Runnable() {
        public void run() {
            final int _status = getSetMode(true, 2, 0);

            if (_status == -2) { // rtsp not supported
                rtsp_switch.setVisibility(View.GONE);
            } else {
                if (rtsp_switch.getAlpha() != 1.0f)
                    rtsp_switch.setAlpha(1.0f);
                img_rtsp.setImageResource((_status == 1) ? R.drawable.switch_new_on : R.drawable.switch_new_off);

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

    /**
     * Cached camera state, read and written only through the synchronized getSetMode; -1 means not
     * yet known.
     */
    private int SDCardMount_status = -1;
    private int RecordRun = -1;
    private int RtspOp = -1;
    /**
     * True from SettingThread construction until its result is handled. While it is set, polled
     * record and stream values are stored without redrawing, so a poll taken mid-change does not
     * flip the switch back.
     */
    boolean mSettingsThreadIsRun = false;
    /**
     * Prevents overlapping PreviewSnapshot threads; each thread clears it on every exit path.
     */
    boolean bPreviewSnapshotRun = false;

    /**
     * The host activity is cached before the view is created, because onCreateView reads its
     * bitmaps, screen size and swipe state.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPlayerActivity = (PlayerActivity) context; // Get Activity
    }

    /**
     * mLastIdx is the index of the last camera page; together with mPlayer_id it decides which
     * swipe hint this page shows.
     */
    public PlayerFragment(ipCAM_Obj mCamObj, int mPlayer_id, int mLastIdx) {
        this.mPlayer_id = mPlayer_id;
        this.mCamObj = mCamObj;
        mCamName = mCamObj.mCamName;
        this.mLastIdx = mLastIdx;
    }


    /**
     * Inflates the layout, resets per-view state and looks up every view. Only for bipTIME_CAM
     * cameras does it build the three ipCAM_Obj copies, the preset rows and popup and the PTZ
     * pads; other cameras get the read-only info panel instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.player_layout, container, false);
        // These resets run on every view creation, so state left by an earlier view of the same
        // fragment does not carry over.
        bVideoFillFrameRect = true;
        bSurface_destroyed = false;
        mbFinished = false;
        bCleanup_processed = false;
        m_streaming_ip_addr = null;
        m_streaming_port = -1;
        m_preset_selected_idx = 0;
        m_current_preset_btn_idx = -1;
        // Filled from storage further down for bipTIME_CAM cameras; for other cameras it stays
        // empty.
        mPresetMap = new HashMap<Integer, Point>();
        bkColor_vert_preset_enabled = Color.parseColor("#DDE6C7");
        bkColor_hor_preset_enabled = Color.parseColor("#B1CC79");
        bPt_init_support = false;
        // location 3 : ipTIME cam
        if( mCamObj.location == 3){
            bipTIME_CAM = true;
        }
        else{
            bipTIME_CAM = false;
        }

        title_layout_top_pannel = (LinearLayout)rootView.findViewById(R.id.title_layout_top_pannel);
        cam_nav_layout = (LinearLayout)rootView.findViewById(R.id.cam_nav_layout);
        cam_nav_layout.setTag(this);
        cam_nav_img = (ImageView)rootView.findViewById(R.id.cam_nav_img);
        img_guide_waiting = (ImageView)rootView.findViewById(R.id.img_guide_waiting);
        tv_guide_loading = (TextView)rootView.findViewById(R.id.tv_guide_loading);

        root = (RelativeLayout) rootView.findViewById(R.id.root);
        pannel = (RelativeLayout) rootView.findViewById(R.id.pannel);
        // STATUS_BAR
        title_layout = (LinearLayout) rootView.findViewById(R.id.title_layout);
        textureview_layout = (LinearLayout) rootView.findViewById(R.id.textureview_layout);
        surfaceFrame = (FrameLayout) rootView.findViewById(R.id.surfaceFrame);
        // ACTION BAR
        south_vertical_layout = (LinearLayout) rootView.findViewById(R.id.south_vertical_layout);
        dim_layout = (LinearLayout) rootView.findViewById(R.id.dim_layout);

        // 카메라 정보 표시 layout 초기화
        caminfo_layout = (LinearLayout) rootView.findViewById(R.id.caminfo_layout);

        title_ic_back_label = (TextView) rootView.findViewById(R.id.title_ic_back_label);
        title_ic_back_label.setOnClickListener(this);

        // REC
        rec_display_layout = (LinearLayout) rootView.findViewById(R.id.rec_display_layout);
        rec_display = (TextView) rootView.findViewById(R.id.rec_display);
        rec_display.setText("00:00");
        record_btn = (ImageButton) rootView.findViewById(R.id.record_btn);
        snapshot_btn = (ImageButton) rootView.findViewById(R.id.snapshot_btn);
        zoom_btn = (ImageButton) rootView.findViewById(R.id.zoom_btn);
        show_local_btn = (ImageButton) rootView.findViewById(R.id.show_local_btn);
        show_nas_btn = (ImageButton) rootView.findViewById(R.id.show_nas_btn);
        show_iptime_cam_sdcard_btn = (ImageButton) rootView.findViewById(R.id.show_iptime_cam_sdcard_btn);
        vertical_sound_mute_btn = (ImageButton) rootView.findViewById(R.id.vertical_sound_mute_btn);
        vertical_play_pause_btn = (ImageButton) rootView.findViewById(R.id.vertical_play_pause_btn);
        vertical_setting_btn = (ImageButton) rootView.findViewById(R.id.vertical_setting_btn);
        vertical_rec_sound_btn = (ImageButton) rootView.findViewById(R.id.vertical_rec_sound_btn);
        rec_sound_display_layout = (LinearLayout) rootView.findViewById(R.id.rec_sound_display_layout);
        tv_rec_sound_count = (TextView) rootView.findViewById(R.id.tv_rec_sound_count);

        // PTZ
        ptz_layout = (FrameLayout) rootView.findViewById(R.id.ptz_layout);
        ptz_background_layout = (LinearLayout) rootView.findViewById(R.id.ptz_background_layout);
        ptz_controller = (PTZController) rootView.findViewById(R.id.ptz_controller);
        ptz_status = (LinearLayout) rootView.findViewById(R.id.ptz_status);
        ptz_waiting_img = (ImageView) rootView.findViewById(R.id.ptz_waiting_img);
        tv_ptz_status = (TextView) rootView.findViewById(R.id.tv_ptz_status);
        ptz_controller.setOnTouchListener(ptz_touch_listener);

        ptz_hor_controller = (PTZController) rootView.findViewById(R.id.ptz_hor_controller);
        ptz_hor_status = (LinearLayout) rootView.findViewById(R.id.ptz_hor_status);
        ptz_hor_waiting_img = (ImageView) rootView.findViewById(R.id.ptz_hor_waiting_img);
        tv_ptz_hor_status = (TextView) rootView.findViewById(R.id.tv_ptz_hor_status);
        ptz_hor_controller.setOnTouchListener(ptz_touch_listener);

        hor_ptz_background_layout = (LinearLayout) rootView.findViewById(R.id.hor_ptz_background_layout);
        hor_ptz_background_layout.setOnClickListener(this);

        ptz_center_layout = (LinearLayout) rootView.findViewById(R.id.ptz_center_layout);
        ptz_hor_center_layout = (LinearLayout) rootView.findViewById(R.id.ptz_hor_center_layout);
        ptz_center_layout.setOnClickListener(this);
        ptz_hor_center_layout.setOnClickListener(this);

        tv_rtsp_stopped_msg = (TextView) rootView.findViewById(R.id.tv_rtsp_stopped_msg);
        tv_rtsp_stopped_msg.setVisibility(View.INVISIBLE);
        mbIsRtspRunning = true;

        // iptime cam setting
        iptime_cam_setting_btn = (ImageButton) rootView.findViewById(R.id.iptime_cam_setting_btn);
        iptime_cam_setting_btn.setOnClickListener(this);
        btn_mirror = (ImageButton) rootView.findViewById(R.id.btn_mirror);
        btn_flip = (ImageButton) rootView.findViewById(R.id.btn_flip);
        btn_hor_mirror = (ImageButton) rootView.findViewById(R.id.btn_hor_mirror);
        btn_hor_flip = (ImageButton) rootView.findViewById(R.id.btn_hor_flip);
        mirror_layout = (FrameLayout)rootView.findViewById(R.id.mirror_layout);
        flip_layout = (FrameLayout)rootView.findViewById(R.id.flip_layout);
        mirror_hor_layout = (FrameLayout)rootView.findViewById(R.id.mirror_hor_layout);
        flip_hor_layout = (FrameLayout)rootView.findViewById(R.id.flip_hor_layout);
        waiting_mirror_img = (ImageView)rootView.findViewById(R.id.waiting_mirror_img);
        waiting_flip_img = (ImageView)rootView.findViewById(R.id.waiting_flip_img);
        waiting_mirror_hor_img = (ImageView)rootView.findViewById(R.id.waiting_mirror_hor_img);
        waiting_flip_hor_img = (ImageView)rootView.findViewById(R.id.waiting_flip_hor_img);
        btn_mirror.setOnClickListener(this);
        btn_flip.setOnClickListener(this);
        btn_hor_mirror.setOnClickListener(this);
        btn_hor_flip.setOnClickListener(this);
        btn_play_on_view = (ImageView)rootView.findViewById(R.id.btn_play_on_view);
        btn_play_on_view.setOnClickListener(this);
        btn_play_on_view.setVisibility(View.INVISIBLE);

        // horizon pannel
        horizon_pannel = (LinearLayout)rootView.findViewById(R.id.horizon_pannel);
        hor_record_btn = (ImageButton) rootView.findViewById(R.id.hor_record_btn);
        hor_snapshot_btn = (ImageButton) rootView.findViewById(R.id.hor_snapshot_btn);
        hor_zoom_btn = (ImageButton) rootView.findViewById(R.id.hor_zoom_btn);
        hor_sound_mute_btn = (ImageButton) rootView.findViewById(R.id.hor_sound_mute_btn);
        hor_play_pause_btn = (ImageButton) rootView.findViewById(R.id.hor_play_pause_btn);

        // listener 등록
        record_btn.setOnClickListener(this);
        snapshot_btn.setOnClickListener(this);
        zoom_btn.setOnClickListener(this);
        show_local_btn.setOnClickListener(this);
        show_nas_btn.setOnClickListener(this);
        show_iptime_cam_sdcard_btn.setOnClickListener(this);
        vertical_sound_mute_btn.setOnClickListener(this);
        vertical_play_pause_btn.setOnClickListener(this);
        vertical_setting_btn.setOnClickListener(this);

        hor_record_btn.setOnClickListener(this);
        hor_snapshot_btn.setOnClickListener(this);
        hor_zoom_btn.setOnClickListener(this);
        hor_sound_mute_btn.setOnClickListener(this);
        hor_play_pause_btn.setOnClickListener(this);

        // loading layout
        video_loading_layout = (LinearLayout) rootView.findViewById(R.id.video_loading_layout);
        waiting = (ImageView) rootView.findViewById(R.id.waiting);

        hor_rec_sound_btn = (ImageButton) rootView.findViewById(R.id.hor_rec_sound_btn);
        dim_layout.setOnClickListener(this);

        // rec sound send layout
        tv_rec_sound_message = (TextView) rootView.findViewById(R.id.tv_rec_sound_message);
        img_rec_sound_send_waiting = (ImageView) rootView.findViewById(R.id.img_rec_sound_send_waiting);

        // 음성 녹음 버튼 bottom margin
        Resources ress = getResources();

        rec_layout_default_bottom_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ress.getDisplayMetrics());
        rec_layout_expanded_bottom_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, ress.getDisplayMetrics());
        view_change_layout_default_bottom_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, ress.getDisplayMetrics());
        view_change_layout_expanded_bottom_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, ress.getDisplayMetrics());
        rec_voice_landscape_left_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, ress.getDisplayMetrics());
        btn_play_on_view_bottom_margin_portrait = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, ress.getDisplayMetrics());
        btn_play_on_view_bottom_margin_landscape = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, ress.getDisplayMetrics());

        // 해상도 with router
        bUse_Streaming_quality_HD = true;
        btn_quality_iptime_streaming = (ImageButton) rootView.findViewById(R.id.btn_quality_iptime_streaming);
        img_live_icon = (ImageView) rootView.findViewById(R.id.img_live_icon);
        tv_video_loading = (TextView) rootView.findViewById(R.id.tv_video_loading);
        bipTIME_cam_check_storage = false;

        // 스크린 비율 조절
        screen_ratio_btn = (ImageButton) rootView.findViewById(R.id.screen_ratio_btn);
        hor_screen_ratio_btn = (ImageButton) rootView.findViewById(R.id.hor_screen_ratio_btn);
        screen_ratio_btn.setOnClickListener(this);
        hor_screen_ratio_btn.setOnClickListener(this);
        // Reads this camera's saved fit/stretch choice (mode 0 reads); the same call with mode 1
        // stores it after each toggle.
        bVideoFillFrameRect = Utils.access_screen_ratio(mPlayerActivity, mCamObj.serial,0, false);
        if (bVideoFillFrameRect == true){
            screen_ratio_btn.setImageResource(R.drawable.screen_ratio_full_on);
        }
        else{
            screen_ratio_btn.setImageResource(R.drawable.screen_ratio_full_off);
        }
        if (bVideoFillFrameRect == true){
            hor_screen_ratio_btn.setImageResource(R.drawable.screen_ratio_full_on);
        }
        else{
            hor_screen_ratio_btn.setImageResource(R.drawable.screen_ratio_full_off);
        }

        // With more than one camera, the first page shows the left hint, the last page the right
        // hint and middle pages both; for example, with mLastIdx 2, page 1 gets snoti_both.
        mSwipeHintIndex = -1;
        if( mLastIdx > 0)
        {
            if( mPlayer_id == 0)
                mSwipeHintIndex = R.drawable.snoti_left;
            else if( mPlayer_id == mLastIdx)
                mSwipeHintIndex = R.drawable.snoti_right;
            else
                mSwipeHintIndex = R.drawable.snoti_both;
            cam_nav_img.setImageResource(mSwipeHintIndex);
        }

        swipe_guide_layout = (LinearLayout) rootView.findViewById(R.id.swipe_guide_layout);
        title_live_mark = (TextView)rootView.findViewById(R.id.title_live_mark);
        title_live_mark.setText(mCamName);

        // Tapping the swipe guide fades it out over 500 ms and restores the loading layout, which
        // onPreExecute makes transparent while the guide is up.
        swipe_guide_layout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ViewParent p = v.getParent();

                        if (p != null) {
                            // 부모 뷰가 터치를 가로채지 못하게 함
                            p.requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a release on the visible guide triggers the fade; the down event
                        // just stops the parent from intercepting.
                        if (isViewVisibile(swipe_guide_layout) == true) {
                            if (tv_guide_loading.getAnimation() != null)
                                tv_guide_loading.clearAnimation();

                            video_loading_layout.setAlpha(1.0f);

                            v.animate()
                                    .alpha(0f)
                                    .setDuration(500)

                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            swipe_guide_layout.setVisibility(View.INVISIBLE);
                                        }
                                    });
                        }
                        break;
                }
                return true;
            }
        });

        settings_layout = (LinearLayout) rootView.findViewById(R.id.settings_layout);

        // Non-bipTIME_CAM cameras get the info panel and lose every bipTIME_CAM-only control.
        if( bipTIME_CAM == false){
            initAndFill_CamInfo();
            vertical_rec_sound_btn.setVisibility(View.GONE);
            hor_rec_sound_btn.setVisibility(View.GONE);
            btn_quality_iptime_streaming.setVisibility(View.GONE);
            mirror_layout.setVisibility(View.GONE);
            flip_layout.setVisibility(View.GONE);
            mirror_hor_layout.setVisibility(View.GONE);
            flip_hor_layout.setVisibility(View.GONE);
            iptime_cam_setting_btn.setVisibility(View.GONE);
            settings_layout.setVisibility(View.GONE);
        }
        else {
            // Record-list and settings buttons start disabled; Check_iptime_cam_rec_storage and
            // check_ptz_init_position enable them once the camera answers.
            show_nas_btn.setEnabled(false);
            show_nas_btn.setAlpha(0.3f);
            show_iptime_cam_sdcard_btn.setEnabled(false);
            show_iptime_cam_sdcard_btn.setAlpha(0.3f);
            iptime_cam_setting_btn.setEnabled(false);
            iptime_cam_setting_btn.setAlpha(0.3f);

            // The three copies are separate objects, so fields that Check_Cam_Connectivity writes
            // on mCamObj do not reach them, and result_of_check updates each one explicitly.
            iptime_cam_obj = new ipCAM_Obj();
            iptime_cam_obj.serial = mCamObj.serial;
            iptime_cam_obj.mCamName = mCamObj.mCamName;
            iptime_cam_obj.location = mCamObj.location;
            iptime_cam_obj.ipCamAddr = mCamObj.ipCamAddr;
            iptime_cam_obj.iptimeCAM_http_port = mCamObj.iptimeCAM_http_port;
            iptime_cam_obj.iptimeCAM_ddns_host = mCamObj.iptimeCAM_ddns_host;
            iptime_cam_obj.iptimeCAM_email = mCamObj.iptimeCAM_email;
            iptime_cam_obj.mCam_ID = mCamObj.mCam_ID;
            iptime_cam_obj.mCam_PW = mCamObj.mCam_PW;
            // NAS and SD statuses start at -1, the value Check_iptime_cam_rec_storage treats as
            // "query again".
            iptime_cam_obj.nas_inputtype = -1;
            iptime_cam_obj.nas_addr = null;
            iptime_cam_obj.nas_usrid = null;
            iptime_cam_obj.nas_usrpw = null;
            iptime_cam_obj.nas_http_port = -1;
            iptime_cam_obj.NasURL = null;
            iptime_cam_obj.nas_nvr_status = -1;
            iptime_cam_obj.sd_card_status = -1;

            _camObj = new ipCAM_Obj();
            _camObj.serial = mCamObj.serial;
            _camObj.location = mCamObj.location;
            _camObj.mCamName = mCamObj.mCamName;
            _camObj.ipCamAddr = mCamObj.ipCamAddr;
            _camObj.iptimeCAM_http_port = mCamObj.iptimeCAM_http_port;
            _camObj.iptimeCAM_ddns_host = mCamObj.iptimeCAM_ddns_host;
            _camObj.iptimeCAM_email = mCamObj.iptimeCAM_email;
            _camObj.mCam_ID = mCamObj.mCam_ID;
            _camObj.mCam_PW = mCamObj.mCam_PW;

            _settingObj = new ipCAM_Obj();
            _settingObj.serial= mCamObj.serial;
            _settingObj.location= mCamObj.location;
            _settingObj.mCamName= mCamObj.mCamName;
            _settingObj.ipCamAddr= mCamObj.ipCamAddr;
            _settingObj.iptimeCAM_http_port= mCamObj.iptimeCAM_http_port;
            _settingObj.iptimeCAM_ddns_host= mCamObj.iptimeCAM_ddns_host;
            _settingObj.iptimeCAM_email= mCamObj.iptimeCAM_email;
            _settingObj.mCam_ID= mCamObj.mCam_ID;
            _settingObj.mCam_PW = mCamObj.mCam_PW;

            // 해상도 with router
            btn_quality_iptime_streaming.setVisibility(View.VISIBLE);
            btn_quality_iptime_streaming.setOnClickListener(this);
            // The quality button stays disabled until a connectivity check succeeds.
            btn_quality_iptime_streaming.setEnabled(false);
            btn_quality_iptime_streaming.setAlpha(0.3f);

            // hd 상태 idx 0 -> live_hd
            img_live_icon.setImageResource(R.drawable.live_hd);

            // settings menu
            vertical_setting_btn.setVisibility(View.GONE);
            vertical_rec_sound_btn.setVisibility(View.VISIBLE);
            hor_rec_sound_btn.setVisibility(View.VISIBLE);

            // Mirror and flip start dimmed; check_ptz_init_position raises them to full opacity
            // once the video mode has been read.
            btn_mirror.setAlpha(0.3f);
            btn_hor_mirror.setAlpha(0.3f);
            btn_flip.setAlpha(0.3f);
            btn_hor_flip.setAlpha(0.3f);

            // preset layout - portrait
            preset_layout = (LinearLayout) rootView.findViewById(R.id.preset_layout);
            preset_hor_layout = (LinearLayout) rootView.findViewById(R.id.preset_hor_layout);
            preset_btn = new ImageButton[5];
            preset_hor_btn = new ImageButton[5];
            preset_btn[0] = (ImageButton) rootView.findViewById(R.id.preset_btn_1);
            preset_btn[1] = (ImageButton) rootView.findViewById(R.id.preset_btn_2);
            preset_btn[2] = (ImageButton) rootView.findViewById(R.id.preset_btn_3);
            preset_btn[3] = (ImageButton) rootView.findViewById(R.id.preset_btn_4);
            preset_btn[4] = (ImageButton) rootView.findViewById(R.id.preset_btn_5);
            preset_hor_btn[0] = (ImageButton) rootView.findViewById(R.id.preset_hor_btn_1);
            preset_hor_btn[1] = (ImageButton) rootView.findViewById(R.id.preset_hor_btn_2);
            preset_hor_btn[2] = (ImageButton) rootView.findViewById(R.id.preset_hor_btn_3);
            preset_hor_btn[3] = (ImageButton) rootView.findViewById(R.id.preset_hor_btn_4);
            preset_hor_btn[4] = (ImageButton) rootView.findViewById(R.id.preset_hor_btn_5);
            for (int i = 0; i < 5; i++) {
                preset_btn[i].setOnClickListener(this);
                preset_hor_btn[i].setOnClickListener(this);
            }
            save_preset = (Button) rootView.findViewById(R.id.save_preset);
            preset_select_layout = (LinearLayout) rootView.findViewById(R.id.preset_select_layout);
            img_selected_index = (ImageView) rootView.findViewById(R.id.img_selected_index);
            img_select_arrow   = (ImageView)rootView.findViewById(R.id.img_select_arrow);
            save_preset.setOnClickListener(this);
            preset_select_layout.setOnClickListener(this);

            save_hor_preset = (Button) rootView.findViewById(R.id.save_hor_preset);
            preset_hor_select_layout = (LinearLayout) rootView.findViewById(R.id.preset_hor_select_layout);
            img_hor_selected_index = (ImageView) rootView.findViewById(R.id.img_hor_selected_index);
            img_hor_select_arrow = (ImageView)rootView.findViewById(R.id.img_hor_select_arrow);
            save_hor_preset.setOnClickListener(this);
            preset_hor_select_layout.setOnClickListener(this);

            // Loads saved presets and marks the buttons of occupied slots; map key k maps to array
            // index k - 1.
            Utils.load_pt_preset(mPlayerActivity, mCamObj.serial, mPresetMap);
            int final_preset_cnt = mPresetMap.size();
            if (final_preset_cnt > 0) {
                for (int i = 1; i <= 5; i++) {
                    Point pt;
                    pt = mPresetMap.get(i);
                    if (pt != null) {
                        preset_btn[i - 1].setImageResource(preset_btn_assgined_img_array[i - 1]);
                        preset_hor_btn[i - 1].setImageResource(preset_btn_assgined_hor_img_array[i - 1]);
                    }
                }
            }

            // Both pads share the activity's preset number and click bitmaps, so no per-fragment
            // copies are made.
            ptz_controller.mPreset_number_bitmap = mPlayerActivity.m_preset_preview_number;
            ptz_hor_controller.mPreset_number_bitmap = mPlayerActivity.m_preset_preview_number;
            ptz_controller.mPreset_click_bitmap = mPlayerActivity.preset_click_bitmap_array;
            ptz_hor_controller.mPreset_click_bitmap = mPlayerActivity.preset_click_bitmap_array;

            // preset seletced layout - popup
            popupView = (View) getLayoutInflater().inflate(R.layout.preset_select_popup, null);
            preset_popup_layout = (LinearLayout) popupView.findViewById(R.id.preset_popup_layout);

            popup_layout_elem = new LinearLayout[5];
            popup_layout_elem[0] = (LinearLayout) popupView.findViewById(R.id.select_popup_layout_01);
            popup_layout_elem[1] = (LinearLayout) popupView.findViewById(R.id.select_popup_layout_02);
            popup_layout_elem[2] = (LinearLayout) popupView.findViewById(R.id.select_popup_layout_03);
            popup_layout_elem[3] = (LinearLayout) popupView.findViewById(R.id.select_popup_layout_04);
            popup_layout_elem[4] = (LinearLayout) popupView.findViewById(R.id.select_popup_layout_05);

            preset_img_elem = new ImageView[5];
            preset_img_elem[0] = (ImageView) popupView.findViewById(R.id.preset_m_01);
            preset_img_elem[1] = (ImageView) popupView.findViewById(R.id.preset_m_02);
            preset_img_elem[2] = (ImageView) popupView.findViewById(R.id.preset_m_03);
            preset_img_elem[3] = (ImageView) popupView.findViewById(R.id.preset_m_04);
            preset_img_elem[4] = (ImageView) popupView.findViewById(R.id.preset_m_05);

            // One listener instance serves all five rows and decides the slot from the view id.
            popup_click_listener = new ptz_popup_select_event_handler();
            for (int i = 0; i < 5; i++) {
                popup_layout_elem[i].setOnClickListener(popup_click_listener);
            }

            // listener 등록
            vertical_rec_sound_btn.setOnClickListener(this);
            hor_rec_sound_btn.setOnClickListener(this);
            // Glide plays an animated loading image in the portrait spinner; the landscape spinner
            // is rotated by an animation instead (see enter_ptz_show_ui).
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.new_loading_small)  // 재생할 gif 이미지
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(ptz_waiting_img);   // 재생할 이미지 뷰
            ptz_waiting_img.setVisibility(View.INVISIBLE);
            ptz_hor_waiting_img.setVisibility(View.INVISIBLE);

            // The flag tells each pad which orientation it draws for.
            ptz_controller.setOrientation(true);
            ptz_hor_controller.setOrientation(false);
            // Pad height is the activity's pad width times 0.472, rounded up; for example, width
            // 900 gives 424.8, so height 425.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ptz_controller.getLayoutParams();
            int width = mPlayerActivity.mPtz_controller_width;
            int height = (int)Math.ceil((double)width * 0.472);
            layoutParams.width = width;
            layoutParams.height = height;

            // ARGB_4444 backing bitmaps the same size as the pads; both pads share the activity's
            // gray, colour and not-supported bitmaps.
            baseBitmap = Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_4444);
            base_hor_bitmap = Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_4444);
            ptz_controller.setPTZ_Bitmap(baseBitmap, mPlayerActivity.scaledGrayBitmap, mPlayerActivity.scaledBeginGrayBitmap, mPlayerActivity.pt_not_supportedBitmap, mPlayerActivity.scaledColorfulbitmap);
            ptz_hor_controller.setPTZ_Bitmap(base_hor_bitmap, mPlayerActivity.scaledGrayBitmap, mPlayerActivity.scaledBeginGrayBitmap, mPlayerActivity.pt_not_supportedBitmap, mPlayerActivity.scaledColorfulbitmap);
            ptz_controller.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) ptz_hor_controller.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            ptz_hor_controller.setLayoutParams(layoutParams);

            ptz_controller.set_ptz_inner_layout(layoutParams.width, layoutParams.height);
            ptz_hor_controller.set_ptz_inner_layout(layoutParams.width, layoutParams.height);

            // The same params object is set on ptz_status, preset_layout and ptz_hor_status, so
            // all three take the pad width.
            layoutParams = (LinearLayout.LayoutParams) ptz_status.getLayoutParams();
            layoutParams.width = width;
            ptz_status.setLayoutParams(layoutParams);
            preset_layout.setLayoutParams(layoutParams);
            ptz_hor_status.setLayoutParams(layoutParams);
            // Shows (177, 30) until the camera reports its real position; with flip off the status
            // text reads X 0, Y 0.
            set_ptz_positon(new Point(177, 30));
            ptz_layout.setVisibility(View.VISIBLE);
            // Support flag -1 until check_ptz_init_position sets 1 or 0; the status and preset
            // rows stay hidden meanwhile.
            ptz_controller.set_pt_support_flag(-1);
            ptz_hor_controller.set_pt_support_flag(-1);
            ptz_status.setVisibility(View.GONE);
            preset_layout.setVisibility(View.GONE);

            // stop button
            rtsp_switch = (LinearLayout) rootView.findViewById(R.id.rtsp_switch);
            rtsp_switch.setOnClickListener(this);
            sd_record_switch = (LinearLayout) rootView.findViewById(R.id.sd_record_switch);
            sd_record_switch.setOnClickListener(this);

            img_rtsp = (ImageView) rootView.findViewById(R.id.img_rtsp);
            img_sd_rec = (ImageView) rootView.findViewById(R.id.img_sd_rec);

            // The first onResume sees this and runs checkChannel once.
            bInitResume = true;
            captcha_setting_mode = -1;
        }

        snapshot_img = (ImageView) rootView.findViewById(R.id.snapshot_img);
        // Posts each VLC event to the UI thread, where playback state and spinners change.
        mPlayerListener = new MyPlayerListener(this);
        mTexture = (ZoomableTextureView) rootView.findViewById(R.id.surface);
        // The texture reports taps (toggling the title bar) and swipe-hint requests back to this
        // fragment.
        mTexture.setTapNotify(this, this);
        mTexture.setKeepScreenOn(true);
        mTexture.setSurfaceTextureListener(this);

        // Locations 0 and 1 hide both record-list buttons, location 2 keeps only the NAS one, and
        // location 3 keeps both.
        switch( mCamObj.location)
        {
            case 0:
                show_nas_btn.setVisibility(View.GONE);
                show_iptime_cam_sdcard_btn.setVisibility(View.GONE);
                break;

            case 1:
                show_nas_btn.setVisibility(View.GONE);
                show_iptime_cam_sdcard_btn.setVisibility(View.GONE);
                break;

            case 2:
                show_iptime_cam_sdcard_btn.setVisibility(View.GONE);
                break;
        }

        // The pause view shows the frozen frame stretched to its size and reports taps and swipes
        // to this fragment like the live texture does.
        pauseViewUI = (PhotoView) rootView.findViewById(R.id.pauseViewUI);
        pauseViewUI.setScaleType(ImageView.ScaleType.FIT_XY);
        pauseViewUI.setTapMotion(this);
        pauseViewUI.set_swipe_noti(this);
        // Every double-tap callback returns false, so none of them consumes the event.
        pauseViewUI.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        bIs_pause_ui = false;

        // Nearly every control gets prevent_swipe_touch_listener so that presses on them are not
        // intercepted by an ancestor.
        root.setOnTouchListener(prevent_swipe_touch_listener);
        // STATUS_BAR
        title_layout.setOnTouchListener(prevent_swipe_touch_listener);
        title_layout_top_pannel.setOnTouchListener(prevent_swipe_touch_listener);
        // ACTION BAR
        vertical_play_pause_btn.setOnTouchListener(prevent_swipe_touch_listener);
        vertical_rec_sound_btn.setOnTouchListener(prevent_swipe_touch_listener);
        vertical_setting_btn.setOnTouchListener(prevent_swipe_touch_listener);
        vertical_sound_mute_btn.setOnTouchListener(prevent_swipe_touch_listener);
        // HORIZON_PAN
        horizon_pannel.setOnTouchListener(prevent_swipe_touch_listener);
        // top layout
        title_ic_back_label.setOnTouchListener(prevent_swipe_touch_listener);
        title_live_mark.setOnTouchListener(prevent_swipe_touch_listener);
        // bottom - hor ptz background layout
        hor_ptz_background_layout.setOnTouchListener(prevent_swipe_touch_listener);
        // ptz center layout
        ptz_center_layout.setOnTouchListener(prevent_swipe_touch_listener);
        ptz_hor_center_layout.setOnTouchListener(prevent_swipe_touch_listener);
        // setting menu
        iptime_cam_setting_btn.setOnTouchListener(prevent_swipe_touch_listener);
        btn_mirror.setOnTouchListener(prevent_swipe_touch_listener);
        btn_flip.setOnTouchListener(prevent_swipe_touch_listener);
        btn_hor_mirror.setOnTouchListener(prevent_swipe_touch_listener);
        btn_hor_flip.setOnTouchListener(prevent_swipe_touch_listener);
        btn_play_on_view.setOnTouchListener(prevent_swipe_touch_listener);
        // horizon pannel
        horizon_pannel.setOnTouchListener(prevent_swipe_touch_listener);
        hor_record_btn.setOnTouchListener(prevent_swipe_touch_listener);
        hor_snapshot_btn.setOnTouchListener(prevent_swipe_touch_listener);
        hor_zoom_btn.setOnTouchListener(prevent_swipe_touch_listener);
        hor_sound_mute_btn.setOnTouchListener(prevent_swipe_touch_listener);
        hor_play_pause_btn.setOnTouchListener(prevent_swipe_touch_listener);
        // existence
        record_btn.setOnTouchListener(prevent_swipe_touch_listener);
        snapshot_btn.setOnTouchListener(prevent_swipe_touch_listener);
        zoom_btn.setOnTouchListener(prevent_swipe_touch_listener);
        show_local_btn.setOnTouchListener(prevent_swipe_touch_listener);
        show_nas_btn.setOnTouchListener(prevent_swipe_touch_listener);
        show_iptime_cam_sdcard_btn.setOnTouchListener(prevent_swipe_touch_listener);
        vertical_sound_mute_btn.setOnTouchListener(prevent_swipe_touch_listener);
        vertical_play_pause_btn.setOnTouchListener(prevent_swipe_touch_listener);
        vertical_setting_btn.setOnTouchListener(prevent_swipe_touch_listener);
        hor_record_btn.setOnTouchListener(prevent_swipe_touch_listener);
        hor_snapshot_btn.setOnTouchListener(prevent_swipe_touch_listener);
        hor_zoom_btn.setOnTouchListener(prevent_swipe_touch_listener);
        hor_sound_mute_btn.setOnTouchListener(prevent_swipe_touch_listener);
        hor_play_pause_btn.setOnTouchListener(prevent_swipe_touch_listener);
        hor_rec_sound_btn.setOnTouchListener(prevent_swipe_touch_listener);
        // 해상도 변경
        btn_quality_iptime_streaming.setOnTouchListener(prevent_swipe_touch_listener);
        // preset_layout is looked up only for bipTIME_CAM cameras, so null means the preset views
        // do not exist.
        if( preset_layout != null){
            preset_layout.setOnTouchListener(prevent_swipe_touch_listener);
            preset_hor_layout.setOnTouchListener(prevent_swipe_touch_listener);
            for (int i = 0; i < 5; i++){
                preset_btn[i].setOnTouchListener(prevent_swipe_touch_listener);
                preset_hor_btn[i].setOnTouchListener(prevent_swipe_touch_listener);
            }
            save_preset.setOnTouchListener(prevent_swipe_touch_listener);
            preset_select_layout.setOnTouchListener(prevent_swipe_touch_listener);
            save_hor_preset.setOnTouchListener(prevent_swipe_touch_listener);
            preset_hor_select_layout.setOnTouchListener(prevent_swipe_touch_listener);
            ptz_status.setOnTouchListener(prevent_swipe_touch_listener);
            ptz_hor_status.setOnTouchListener(prevent_swipe_touch_listener);
        }

        // main cam navigator
        cam_nav_layout.setVisibility(View.INVISIBLE);
        // The swipe guide appears once, on the page the activity started on; clearing the activity
        // flag keeps the other pages from showing it.
        boolean needSwipeUi = mPlayerActivity.get_need_swipe_ui();
        if (needSwipeUi == true){
            int index = mPlayerActivity.get_start_index();
            if (index == mPlayer_id){
                swipe_guide_layout.setVisibility(View.VISIBLE);
                mPlayerActivity.set_need_swipe_ui(false);
            }
        }

        // Starting in landscape applies the landscape layout at once; the inflated layout is
        // portrait.
        int orientation = getResources().getConfiguration().orientation;
        if( orientation != Configuration.ORIENTATION_PORTRAIT)
            handle_screen_orientation(false);

        return rootView;
    }


	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both return false.
	 */
	private boolean isViewVisibile(View view){
		return (view.getVisibility() == View.VISIBLE);
	}


	/**
	 * Runs when the activity handles orientation changes itself, and re-lays out the screen for
	 * the new orientation without recreating the view.
	 */
	@Override
	public void onConfigurationChanged(Configuration t_Newconfig)
	{
		super.onConfigurationChanged(t_Newconfig);
		
		handle_screen_orientation(t_Newconfig.orientation == Configuration.ORIENTATION_PORTRAIT);

	}


	/**
	 * Portrait shows the bottom panel and the portrait pad; landscape hides them and shows the
	 * overlay bar and landscape pad only while the title bar is visible, moving the record and
	 * voice overlays above that bar. Video sizing is posted so it runs after the new layout pass.
	 */
	public void handle_screen_orientation(boolean bPortrait)
	{
		FrameLayout.LayoutParams rec_display_layout_params = (FrameLayout.LayoutParams)this.rec_display_layout.getLayoutParams();
		FrameLayout.LayoutParams proper_snapshot_params = (FrameLayout.LayoutParams)this.snapshot_img.getLayoutParams();
		FrameLayout.LayoutParams lp = null;
		// Both branches reposition the snapshot preview: bottom-right in portrait, top-left in
		// landscape.
		if ( bPortrait )
		{
			
			mPlayerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mPlayerActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 

			this.pannel.setVisibility(View.VISIBLE);
			this.south_vertical_layout.setVisibility(View.VISIBLE);
			this.horizon_pannel.setVisibility(View.INVISIBLE);
			rec_display_layout_params.bottomMargin = this.rec_layout_default_bottom_margin;

			proper_snapshot_params.gravity = Gravity.BOTTOM |Gravity.RIGHT;
			snapshot_img.setLayoutParams(proper_snapshot_params);

			if ( bipTIME_CAM )
			{
				this.ptz_layout.setVisibility(View.VISIBLE);
				
				if ( bipTIME_CAM_support_ptz)
				{
					this.hor_ptz_background_layout.setVisibility(View.INVISIBLE);
				}
				

				lp = (FrameLayout.LayoutParams)rec_sound_display_layout.getLayoutParams();
				lp.gravity = Gravity.CENTER;
				lp.leftMargin = 0;
				lp.bottomMargin = 0;

				// Alignment needs laid-out views: posting waits for layout, so ptz_controller's x
				// and width are real values when the bottom bar copies them.
				if ( mbIsAcitvityOnForeground && !bLayouted )
				{
					// align the bottom layout with the PTZ controller once it has been laid out
					south_vertical_layout.post(new Runnable() {
						@Override
						public void run() {
							float f = ptz_controller.getX();	
							
							RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)south_vertical_layout.getLayoutParams();
							rl.width = ptz_controller.getWidth();
							south_vertical_layout.setX(f);
							south_vertical_layout.setLayoutParams(rl);
							bLayouted =  true;
							
						}
					});

				}
			}

		}
		else
		{
			mPlayerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			mPlayerActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 

			this.pannel.setVisibility(View.GONE);
			this.south_vertical_layout.setVisibility(View.GONE);

			proper_snapshot_params.gravity = Gravity.TOP |Gravity.LEFT;
			snapshot_img.setLayoutParams(proper_snapshot_params);

			if ( bipTIME_CAM )
			{
				this.ptz_layout.setVisibility(View.INVISIBLE);

				// The landscape overlays depend on whether the title bar, and with it the control
				// bar, is currently shown.
				boolean bIsTitleVisible = this.title_layout.getVisibility() == View.VISIBLE ? true:false;


				lp = (FrameLayout.LayoutParams)rec_sound_display_layout.getLayoutParams();
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp.leftMargin = this.rec_voice_landscape_left_margin;

				if ( bIsTitleVisible )
				{
					// With the control bar showing, the voice overlay takes the PTZ background's
					// bottom margin so it sits at the same height.
					lp.bottomMargin = ((FrameLayout.LayoutParams)hor_ptz_background_layout.getLayoutParams()).bottomMargin;
				}
				else
				{
					lp.bottomMargin = rec_layout_default_bottom_margin;
				}
			}
			
			

			if ( this.title_layout.getVisibility() == View.VISIBLE)
			{
				this.horizon_pannel.setVisibility(View.VISIBLE);
				if ( bipTIME_CAM && bipTIME_CAM_support_ptz)
				{
					this.hor_ptz_background_layout.setVisibility(View.VISIBLE);
				}
				rec_display_layout_params.bottomMargin = this.rec_layout_expanded_bottom_margin;
			}
			else
			{
				rec_display_layout_params.bottomMargin = this.rec_layout_default_bottom_margin;
			}

		}

		// The timer margin is set in both branches above and applied once here.
		this.rec_display_layout.setLayoutParams(rec_display_layout_params);


		if ( bipTIME_CAM )
		{
			if ( lp != null )
			{
				this.rec_sound_display_layout.setLayoutParams(lp);
			}
		}

		// resize other activity UIs and video layout as well according to screen orientation
		handler.post(new Runnable() {
			@Override
			public void run() {
				// setSize(-1, -1) keeps the stored video size and only refits it to the new frame.
				if(mTexture != null)
					setSize(-1,-1);
			}
		});


		// The play button is repositioned only while it is showing; pausing sets its margin again
		// anyway.
		if ( this.btn_play_on_view.getVisibility() == View.VISIBLE )
		{
			FrameLayout.LayoutParams lp_play = (FrameLayout.LayoutParams)btn_play_on_view.getLayoutParams();
			lp_play.bottomMargin  = (bPortrait == true) ? this.btn_play_on_view_bottom_margin_portrait : this.btn_play_on_view_bottom_margin_landscape;;
			this.btn_play_on_view.setLayoutParams(lp_play);
			
		}
	}


	/**
	 * Returns true when the back press closed the info panel (dim layout visible), so the caller
	 * should not go on to finish.
	 */
	public boolean back_key_pressed()
	{
		if ( this.dim_layout.getVisibility() == View.VISIBLE )
		{
			this.showCamInfo(false);
			return true;
		}
		return false;
	}


	

	/**
	 * Loads a fresh rotation animation on each call, so several spinners can run independently.
	 */
	Animation getRotationAni()
	{
		return AnimationUtils.loadAnimation(this.mPlayerActivity, R.anim.rotate);
	}


	/**
	 * Replaces any showing dialog with a new non-cancelable one, so at most one progress dialog is
	 * open; a null message uses the default loading text.
	 */
	public void showProgress(String message)
	{
		if (progress != null && progress.isShowing()) {

			progress.dismiss();
		}

		String msg = null;

		// Callers pass specific messages; only a null gets the shared loading string.
		msg = (message == null) ? getString(R.string.loading_massage) : message;

		progress = new ProgressDialog(mPlayerActivity, AlertDialog.THEME_HOLO_LIGHT);
		progress.setTitle("");
		progress.setMessage(msg);

		progress.setCancelable(false);
		progress.show();
	}


	/**
	 * Safe to call when no dialog was ever shown; many result paths call it unconditionally.
	 */
	public void hideProgress()
	{
		if (progress != null && progress.isShowing())
		{
			progress.dismiss();
		}

	}


	/**
	 * Converts a pad action into the command sent to the camera, remapping it for mirror, flip and
	 * 90° rotation, then shows the spinner and starts ptz_thread. Actions are 0–3 for the arrow
	 * buttons, 4 for a drag to an absolute angle, 5 for the center button and 7 for a preset move;
	 * a negative action does nothing.
	 */
	void process_ptz_request(PTZController controller, int action, Point axis)
	{				
		if ( action < 0 )
		{
			return;
		}
		Point angle = null;
		
		// Any action other than a preset move drops the preset preview, and the pending auto-hide
		// is cancelled in every case.
		if ( action != 7  )
		{
			if ( ptz_controller.current_preset != -1)
			{
				refresh_preset_preview_on_pt_controller(-1, 0, 0, false);
			}
			
		}

		// Saving is re-enabled because a preview, which disables it, is never left standing once a
		// command is sent.
		handler.removeCallbacks(hide_current_preset_location);
		enable_preset_save_ui(true);
		
		
		int act = action ;
		// A drag sends the controller's axis; with rotation that axis is replaced by the
		// controller's unrotated origin, and mirror and flip then reflect the matching coordinate.
		if ( action == 4 )
		{
			angle = controller.getPTZ_Axis();

			// Rotated video needs the unrotated origin because the camera works in its own axis
			// order.
			if ( bVideoRotatedClockWise )
			{
				angle.set(controller.get_origin_x(false), controller.get_origin_y(false));
			}

			// Mirror reflects pan about MAX_x_angle, or tilt as 90 - y when rotated; for example,
			// unrotated with MAX_x_angle 355, x 100 is sent as 255.
			if ( bMirrorOn == true)
			{
				if ( bVideoRotatedClockWise)
				{
					angle.y =(int) (90 - angle.y) ;
				}
				else
				{
					angle.x = ptz_controller.MAX_x_angle  - angle.x;
				}

			}

			// Flip reflects tilt about MAX_y_angle, or pan as 355 - x when rotated; for example,
			// unrotated with MAX_y_angle 90, y 70 is sent as 20.
			if ( bFlipOn)
			{
				if ( this.bVideoRotatedClockWise )
				{
					angle.x = (int) (355 - angle.x) ;
				}
				else
				{
					angle.y = ptz_controller.MAX_y_angle  - angle.y;
				}
			}
		}
		else if ( action == 5)
		{
			// With pt_init_support the center request goes out as mode 6 with no point; otherwise
			// as mode 5 with the fixed point (177, 30).
			if ( this.bPt_init_support == true )
			{
				act = 6 ;
			}
			else
			{
				angle = new Point(177, 30);
			}
		}
		else if ( action == 7 )
		{
			// A preset move without a point does nothing, and the spinner is not shown.
			if ( axis == null )
			{
				return;
			}
			angle = new Point();
			angle.x = axis.x;
			angle.y = axis.y;
		}
		else
		{
			// Unrotated arrows: mirror swaps left and right (0 and 2) and flip swaps up and down
			// (1 and 3), so the picture moves the way the arrow points.
			if ( bVideoRotatedClockWise == false )
			{
				if ( bMirrorOn == true)
				{
					if ( action == 0 )
					{
						act = 2;
					}
					else if ( action == 2 )
					{
						act = 0;
					}
				}
				
				if ( bFlipOn)
				{
					if ( action == 1 )
					{
						act = 3;
					}
					else if ( action == 3 )
					{
						act = 1;
					}
				}
			}
			else
			{//시계 방향 90도 돌린 것이다. 
				// When rotated, horizontal arrows become vertical commands and the reverse; for
				// example, left (0) is sent as 3, or as 1 with mirror on.
				if ( action == 0 )
				{
					act = bMirrorOn ? 1 : 3;
				}
				else if ( action == 2 )
				{
					act = bMirrorOn ? 3 : 1;
				}
				else if ( action == 1 )
				{
					act = bFlipOn ? 2 : 0;
				}
				else if ( action == 3 )
				{
					act = bFlipOn ? 0 : 2;
				}
			}

		}


		// The request is marked in flight before the thread starts, so touches that arrive
		// meanwhile are refused.
		this.enter_ptz_show_ui(true);
		ptz_thread thread = new ptz_thread(angle, act);
		thread.start();

	}

	
	

	
	/**
	 * Passing true starts a push-to-talk recording: it raises the flags, starts
	 * VoiceRecordingThread and the countdown. Passing false only clears the flags, resets the
	 * icons and stops the countdown; the thread then sees isRecording false, leaves its loop and
	 * uploads what it captured.
	 */
	private void SoundRecord(boolean bSoundRecrd)
	{
		// Set first so RecSoundCouter stops counting as soon as a stop is requested.
		this.mbOnSound_recording = bSoundRecrd;
		if ( bSoundRecrd )
		{//녹음을 시작한다.
			this.isRecording = true;
			this.tv_rec_sound_count.setVisibility(View.VISIBLE);
			
			if ( this.img_rec_sound_send_waiting.getAnimation() != null )
			{
				this.img_rec_sound_send_waiting.clearAnimation();
			}
					
			this.img_rec_sound_send_waiting.setVisibility(View.GONE);
			this.tv_rec_sound_message.setText(R.string.voice_record_start);
			
			// A new thread per recording; the click handler refuses to start one while the
			// previous thread is still alive.
			voiceRecordingThread = new VoiceRecordingThread();
			voiceRecordingThread.start();

			vertical_rec_sound_btn.setImageResource(R.drawable.rec_sound_vertical_on);
			hor_rec_sound_btn.setImageResource(R.drawable.rec_sound_hor_on);
			this.rec_sound_display_layout.setVisibility(View.VISIBLE);
			rec_sound_count_down = 10;
			this.tv_rec_sound_count.setText(Integer.toString(rec_sound_count_down));

			handler.postDelayed(RecSoundCouter, 1000);
		}
		else
		{
			this.isRecording = false;

			vertical_rec_sound_btn.setImageResource(R.drawable.rec_sound_vertical_defalut);
			hor_rec_sound_btn.setImageResource(R.drawable.rec_sound_hor_defalut);

			handler.removeCallbacks(RecSoundCouter);
		}
	}


	/**
	 * A tap on the video toggles the title bar, and in landscape the control bar with it.
	 */
	@Override
	public void onTappedNotify()
	{
		int visibility = this.title_layout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
		this.show_title_layout(visibility);
		
	}


	/**
	 * Takes a View visibility constant; doPlayContinue passes 0, which equals View.VISIBLE. Only
	 * landscape needs more than the title bar: the control bar, the PTZ background and both
	 * overlays follow it.
	 */
	private void show_title_layout(int layout_visibility)
	{
		this.title_layout.setVisibility(layout_visibility);
		int iOrientation = getResources().getConfiguration().orientation;

		// In portrait only the title bar changes; the bottom panel there is always shown.
		if ( iOrientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			this.horizon_pannel.setVisibility(layout_visibility);
			if ( this.bipTIME_CAM )
			{
				if ( bipTIME_CAM_support_ptz)
				{
					this.hor_ptz_background_layout.setVisibility(layout_visibility);
				}
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.rec_sound_display_layout.getLayoutParams();
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp.leftMargin = this.rec_voice_landscape_left_margin;

				// With the bar hidden the voice overlay drops to the default margin; with it
				// shown, the overlay rises to the bar's height.
				if ( layout_visibility == View.INVISIBLE )
				{
					lp.bottomMargin = this.rec_layout_default_bottom_margin;
				}
				else
				{
					lp.bottomMargin = ((FrameLayout.LayoutParams) this.hor_ptz_background_layout.getLayoutParams()).bottomMargin;
				}
				this.rec_sound_display_layout.setLayoutParams(lp);
			}


			FrameLayout.LayoutParams rec_display_layout_params = (FrameLayout.LayoutParams) this.rec_display_layout.getLayoutParams();

			rec_display_layout_params.bottomMargin = (layout_visibility == View.INVISIBLE ? this.rec_layout_default_bottom_margin : this.rec_layout_expanded_bottom_margin);
			this.rec_display_layout.setLayoutParams(rec_display_layout_params);
		}
	}


	
	/**
	 * While paused, the pads, mirror, flip and quality controls are disabled and dimmed to 0.3;
	 * leaving pause restores them to full opacity.
	 */
	void update_pause_ui()
	{
		this.ptz_controller.setEnabled(!this.bIs_pause_ui);
		this.ptz_hor_controller.setEnabled(!this.bIs_pause_ui);

		this.ptz_controller.setAlpha(bIs_pause_ui ? 0.3f : 1f);
		this.ptz_hor_controller.setAlpha(bIs_pause_ui ? 0.3f : 1f);


		this.btn_mirror.setEnabled(!bIs_pause_ui);
		this.btn_hor_mirror.setEnabled(!bIs_pause_ui);

		this.btn_mirror.setAlpha(bIs_pause_ui ? 0.3f : 1f);
		this.btn_hor_mirror.setAlpha(bIs_pause_ui ? 0.3f : 1f);

		this.btn_flip.setEnabled(!bIs_pause_ui);
		this.btn_hor_flip.setEnabled(!bIs_pause_ui);

		this.btn_flip.setAlpha(bIs_pause_ui ? 0.3f : 1f);
		this.btn_hor_flip.setAlpha(bIs_pause_ui ? 0.3f : 1f);


		this.btn_quality_iptime_streaming.setEnabled( ( !bIs_pause_ui ) );

		this.btn_quality_iptime_streaming.setAlpha(( !bIs_pause_ui? 1.0f : 0.3f ));

	}


	/**
	 * Turned off while a preset preview is showing (the preset button path) and back on when the
	 * preview is hidden or any PTZ request starts.
	 */
	private void enable_preset_save_ui(boolean bEnable )
	{
		float alpha = (bEnable== true) ? 1.0f: 0.3f;
		this.save_preset.setAlpha(alpha);
		this.save_preset.setEnabled(bEnable);

		this.save_hor_preset.setAlpha(alpha);
		this.save_hor_preset.setEnabled(bEnable);

		this.preset_select_layout.setAlpha(alpha);
		this.preset_select_layout.setEnabled(bEnable);

		this.preset_hor_select_layout.setAlpha(alpha);
		this.preset_hor_select_layout.setEnabled(bEnable);
	}

	/**
	 * Highlights slot preset_idx (1–5) in both rows and clears the previous one; a value outside
	 * 1–5, such as -1, only clears.
	 */
	private void set_activated_preset_button(int preset_idx)
	{
		if ( preset_idx == this.m_current_preset_btn_idx )
		{
			return;
		}

		// Slot numbers are one-based, so the arrays are indexed with the slot minus one.
		boolean bCurrentPresetActive = (preset_idx >= 1 && preset_idx <= 5) ? true : false;
		boolean bPreviousPresetActive = (m_current_preset_btn_idx >= 1 && m_current_preset_btn_idx <= 5) ? true : false;
		if ( bPreviousPresetActive )
		{
			this.preset_btn[m_current_preset_btn_idx - 1].setBackgroundColor(Color.WHITE);
			this.preset_hor_btn[m_current_preset_btn_idx - 1].setBackgroundColor(Color.TRANSPARENT);
		}
		if ( bCurrentPresetActive )
		{
			this.preset_btn[preset_idx-1].setBackgroundColor(bkColor_vert_preset_enabled);
			this.preset_hor_btn[preset_idx-1].setBackgroundColor(bkColor_hor_preset_enabled);
		}

		m_current_preset_btn_idx = preset_idx;
	}

	
	/**
	 * Shows the point of slot index as a marker on both pads, or hides it when index is -1, and
	 * highlights the matching buttons. The point is mapped through mirror, flip and rotation
	 * before drawing; for example, unrotated with mirror on, a saved (100, 40) is drawn at (255,
	 * 40).
	 */
	void refresh_preset_preview_on_pt_controller(int index, int x, int y, boolean bMoveSuccess)
	{
		// x equal to 65535 (0xFFFF, as ptz_thread and set_video_mirror_flip_adjust pass) means
		// "redraw the saved point of this slot"; an empty slot then leaves everything unchanged.
		boolean preset_restore = (x == 65535 ? true : false );

		if ( preset_restore )
		{
			Point p = this.mPresetMap.get(index);
			if ( p == null )
			{
				return;
			}
			x = p.x;
			y = p.y;
		}
		
		// A restored preset counts as reached; otherwise the caller states whether the camera
		// already moved there, which the touch listener reads to allow the move-to-preset tap.
		ptz_controller.m_preset_move_ok = preset_restore ? true : bMoveSuccess;
		ptz_hor_controller.m_preset_move_ok = preset_restore ? true : bMoveSuccess;
		
		if(index != -1) { // if set -1, just hide
			// Mirror and flip act in camera axes before the swap, so with rotation mirror changes
			// y and flip changes x.
			if(bMirrorOn) {
				if(bVideoRotatedClockWise) y = 90 - y;
				else x = 355 - x;
			}
			if(bFlipOn) {
				if(bVideoRotatedClockWise) x = 355 - x;
				else y = 90 - y;
			}

			// Rotation swaps the axes last, because the pad always draws in landscape order.
			if(bVideoRotatedClockWise) {
				int temp = y;
				y = x;
				x = temp;
			}
		}
		
		// The button highlight follows the marker, so -1 clears it as well.
		set_activated_preset_button(index);
		
		ptz_controller.set_preset_markup(index, x, y);
		ptz_hor_controller.set_preset_markup(index, x, y);
		
	}


    /**
     * Dispatches every control by id. Cases that end in break, rather than return, still reach the
     * preset lookup after the switch, which finds no slot for their id and returns.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_ic_back_label:
                mPlayerActivity.finish();
                break;
            case R.id.show_nas_btn:
                // For location 3 the NAS list is read through iptime_cam_obj with storage access
                // mode 2; other locations use mCamObj directly.
                boolean show_nas = (mCamObj.location == 3 ) ? true : false;
                mbLastQuery_is_iptime_cam_recored_file = (mCamObj.location == 3) ? 3 : -1;
                if(show_nas) {
                    // SD카드 상태를 아직 모르면 저장장치 정보부터 가져온다
                    if(iptime_cam_obj.sd_card_status != 0 && iptime_cam_obj.sd_card_status != 1) {
                        // When the SD status is still unknown, a mode-1 storage check runs
                        // instead, and the user presses again once it reports.
                        showProgress("SD카드 및 NAS 녹화등록정보를 가져오고 있습니다");
                        check_iptime_cam_rec_storage = new Check_iptime_cam_rec_storage(1);
                        check_iptime_cam_rec_storage.start();
                        return;
                    }
                    // Access mode 2 later lets the failure message name NAS rather than the
                    // camera.
                    iptime_cam_obj.record_storage_access_mode = 2;
                }
                showProgress("NAS 녹화파일 목록을 가져오고 있습니다");
                // Other cameras query mCamObj with source code 1 for location 2; location 3 uses
                // source code 3 with iptime_cam_obj.
                new GetRecordFileThread(show_nas ? iptime_cam_obj : mCamObj, mPlayerActivity, this, 0, (mCamObj.location == 2) ? 1 : 3, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case R.id.show_local_btn:
                showProgress("로컬 보관함의 파일을 가져오고 있습니다");
                // Local files use source code 0; bipTIME_CAM cameras pass their iptime_cam_obj
                // copy.
                new GetRecordFileThread((bipTIME_CAM) ? iptime_cam_obj : mCamObj, mPlayerActivity, this, 0, 0, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            // The SD list needs a known card status (0 or 1) first, exactly like the NAS path.
            case R.id.show_iptime_cam_sdcard_btn: {
                if(iptime_cam_obj.sd_card_status != 0 && iptime_cam_obj.sd_card_status != 1) {
                    showProgress("SD카드 및 NAS 녹화등록정보를 가져오고 있습니다");
                    check_iptime_cam_rec_storage = new Check_iptime_cam_rec_storage(1);
                    check_iptime_cam_rec_storage.start();
                    return;
                }
                Date date = new Date();
                // The SD list is requested for the current date formatted as yyyyMM-dd.
                String getTime = new SimpleDateFormat("yyyyMM-dd").format(date);
                mbLastQuery_is_iptime_cam_recored_file = 2;
                iptime_cam_obj.record_storage_access_mode = 1;
                showProgress("녹화파일 목록을 가져오고 있습니다");
                new GetRecordFileThread(iptime_cam_obj, mPlayerActivity, this, 0, 2, getTime).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
            case R.id.close_btn:
            case R.id.close_under_btn:
                showCamInfo(false);
                break;
            case R.id.vertical_setting_btn:
                showCamInfo(true);
                break;

            // Returns result 8080 to the activity's caller with the camera and current page index,
            // then finishes the activity.
            case R.id.iptime_cam_setting_btn: {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("camObj", mCamObj);
                intent.putExtras(bundle);
                intent.putExtra("selected_index", mPlayerActivity.get_current_item_index());
                mPlayerActivity.setResult(8080, intent);
                mPlayerActivity.finish();
                break;
            }

            // Toggles between visible and masked input types for the read-only password field.
            case R.id.password_show_layout: {
                bShowPassword = !bShowPassword;
                img_show_password.setImageResource((bShowPassword) ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
                if(bShowPassword)
                    edit_cam_pw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    edit_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            }


            // Opens the slot popup under whichever select row is visible and closes it on a repeat
            // press; it needs the same ready state as every other PTZ action.
            case R.id.preset_hor_select_layout:
            case R.id.preset_select_layout: {

                if (!mbVideoLoadOK)
                    return;

                if (mbPtz_on_going)
                    return;


                if (!mbPtz_get_init_pos)
                    return;

                if (mVideoMode_on_setting)
                    return;

                // The orientation decides the popup's colours and images.
                boolean isVerticalPopupWindow = (view.getId() == R.id.preset_select_layout) ? true : false;


                // A second press closes an open popup instead of reopening it.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    return;
                }

                // Built once; later openings only recolour and show it again.
                if (mPopupWindow == null) {
                    mPopupWindow = new PopupWindow(
                            popupView,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );

                    mPopupWindow.setFocusable(true);
                    mPopupWindow.setOutsideTouchable(true);
                    mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
                    // The interceptor consumes ACTION_OUTSIDE events, so touches outside the popup
                    // do not reach the views behind it; other events pass through.
                    mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        }
                    });
                }

                // Colours and images are reset on every opening because the same popup serves both
                // orientations.
                preset_popup_layout.setBackgroundColor(Color.parseColor((isVerticalPopupWindow) ? "#F1F1F1" : "#9A9A9A"));
                for (int k = 0; k < 5; k++) {
                    popup_layout_elem[k].setBackgroundResource((isVerticalPopupWindow) ? R.drawable.preset_select_popup_background : R.drawable.preset_select_popup_hor_background);
                    preset_img_elem[k].setImageResource((isVerticalPopupWindow) ? preset_btn_assgined_img_array[k] : preset_btn_assgined_hor_img_array[k]);
                }

                img_select_arrow.setImageResource(R.drawable.preset_close);
                img_hor_select_arrow.setImageResource(R.drawable.preset_hclose);

                // Anchored under the portrait row while the portrait pad is visible, otherwise
                // under the landscape row.
                mPopupWindow.showAsDropDown((ptz_layout.getVisibility() == View.VISIBLE) ? preset_select_layout : preset_hor_select_layout);

                // Closing the popup restores the open-state arrow icons in both rows.
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        img_select_arrow.setImageResource(R.drawable.preset_open);
                        img_hor_select_arrow.setImageResource(R.drawable.preset_hopen);
                    }
                });

                return;
            }

            // Sends the center command (action 5) under the same ready checks as the pads.
            case R.id.ptz_center_layout:
            case R.id.ptz_hor_center_layout: {
                if (!mbVideoLoadOK)
                    return;

                if (mbPtz_on_going)
                    return;

                if (!mbPtz_get_init_pos)
                    return;

                if (mVideoMode_on_setting)
                    return;

                process_ptz_request(ptz_controller, 5, null);
                break;
            }

            // Stores the current pad position, converted back to camera coordinates, in the
            // selected slot, saves the whole map and shows the marker; saving over an occupied
            // slot replaces its point.
            case R.id.save_preset:
            case R.id.save_hor_preset: {
                if (!mbVideoLoadOK)
                    return;

                if (mbPtz_on_going)
                    return;

                if (!mbPtz_get_init_pos)
                    return;

                if (mVideoMode_on_setting)
                    return;

                // A null point aborts the save and leaves the map unchanged.
                Point current_pt = getCurrentPT_For_Saving_Preset();
                if (current_pt == null)
                    return;

                // The slot key is one-based while the selection index is zero-based.
                mPresetMap.put(m_preset_selected_idx + 1, current_pt);
                Utils.save_pt_preset(mPlayerActivity, mCamObj.serial, mPresetMap);
                preset_btn[m_preset_selected_idx].setImageResource(preset_btn_assgined_img_array[m_preset_selected_idx]);
                preset_hor_btn[m_preset_selected_idx].setImageResource(preset_btn_assgined_hor_img_array[m_preset_selected_idx]);
                refresh_preset_preview_on_pt_controller(m_preset_selected_idx + 1, current_pt.x, current_pt.y, true);
                break;
            }

            // Acts only when the stream state is known (0 or 1). After confirmation,
            // SettingThread(1, value) requests the opposite state.
            case R.id.rtsp_switch: {
                int setMode = getSetMode(true, 2, 0);
                if (setMode >= 0) {
                    // Flipping 1 to 0 and 0 to 1 gives the value to request; for example, a
                    // running stream (1) asks to stop (0).
                    final int mode_value = (setMode == 1) ? 0 : 1;
                    noti_popup(getString(R.string.notification),
                            getString((mode_value == 0) ? R.string.rtsp_off_ask : R.string.rtsp_on_ask), 1,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mNotiPopup.dismiss();
                                    settingThread = new SettingThread(1, mode_value);
                                    settingThread.start();
                                }
                            });
                }
                break;
            }

            // Acts only when the card is mounted (status 1) and the record state is known; after
            // confirmation it requests the opposite record state through SettingThread(0, value).
            case R.id.sd_record_switch: {
                if (getSetMode(true, 0, 0) == 1) {
                    int setMode = getSetMode(true, 1, 0);
                    if (setMode >= 0) {
                        final int mode_value = (setMode == 1) ? 0 : 1;
                        noti_popup(getString(R.string.notification),
                                getString((mode_value == 0) ? R.string.sd_rec_off_ask : R.string.sd_rec_on_ask), 1,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mNotiPopup.dismiss();
                                        settingThread = new SettingThread(0, mode_value);
                                        settingThread.start();
                                    }
                                });
                    }
                }
                break;
            }

            // Requests the other orientation; portrait asks for sensor landscape so either
            // landscape side works.
            case R.id.zoom_btn:
            case R.id.hor_zoom_btn: {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    mPlayerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                else {

                    mPlayerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                break;
            }

            // While paused, the frozen frame is saved (source 1); otherwise a snapshot is taken
            // only once the stream plays (source 0). mbSnapshotOnProgress blocks a second snapshot
            // until the preview of the first has closed.
            case R.id.snapshot_btn:
            case R.id.hor_snapshot_btn: {
                if(mbSnapshotOnProgress) {
                    return;
                }

                // The paused frame is usable even when mbVideoLoadOK is false.
                if(bIs_pause_ui) {
                    SnapshotThread thread = new SnapshotThread(1);
                    thread.execute();
                    return;
                }

                if(mbVideoLoadOK)
                {
                    SnapshotThread thread = new SnapshotThread(0);
                    thread.execute();
                }


                break;
            }

            // Recording reads the stream URL, so it needs a playing stream.
            case R.id.record_btn:
            case R.id.hor_record_btn: {

                if(mbVideoLoadOK)
                    record_live_stream();
                break;
            }

            // Needs playing video, no other mode change running, a read video mode and no PTZ
            // request in flight; video_mode_thread(0) then toggles mirror on the camera.
            case R.id.btn_mirror:
                case R.id.btn_hor_mirror:
            {
                if(mbVideoLoadOK) {
                    if (!mVideoMode_on_setting) {
                        if (mVideoModeChecked != -1) {
                            if (!mbPtz_on_going) {
                                show_set_video_mode_loading(0, true);
                                new video_mode_thread(0).start();
                            }
                        }
                    }
                }
                break;
            }

            case R.id.btn_flip:
            case R.id.btn_hor_flip:
            {
                if(mbVideoLoadOK) {
                    if (!mVideoMode_on_setting) {
                        if (mVideoModeChecked != -1) {
                            if(!mbPtz_on_going) {
                                show_set_video_mode_loading(1, true);
                                new video_mode_thread(1).start();
                            }
                        }
                    }
                }
                break;
            }

            // Toggles HD and SD, cancels a running connectivity check, drops the player and
            // reconnects; the next URL uses the other stream path at the same probed address.
            case R.id.btn_quality_iptime_streaming:
            {
                bUse_Streaming_quality_HD = !bUse_Streaming_quality_HD;
                img_live_icon.setImageResource((bUse_Streaming_quality_HD) ? R.drawable.live_hd : R.drawable.live_sd);
                btn_quality_iptime_streaming.setBackgroundResource((bUse_Streaming_quality_HD) ? R.drawable.live_sd : R.drawable.live_hd);

                // A running check would otherwise start a player with the old quality's URL.
                if(check_cam_connectivity_thread != null) {
                    if(check_cam_connectivity_thread.getStatus() == AsyncTask.Status.RUNNING) {
                        check_cam_connectivity_thread.cancel(true);
                    }
                }

                // Releasing first means the new check's createPlayer starts from a clean player.
                releasePlayer();

                check_cam_connectivity_thread = new Check_Cam_Connectivity(mCamObj);
                check_cam_connectivity_thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }

            // Toggles fit and stretch for this camera, saves the choice and refits the current
            // video.
            case R.id.screen_ratio_btn:
            case R.id.hor_screen_ratio_btn: {

                if(mbVideoLoadOK) {
                    bVideoFillFrameRect = !bVideoFillFrameRect;
                    screen_ratio_btn.setImageResource((bVideoFillFrameRect) ? R.drawable.screen_ratio_full_on : R.drawable.screen_ratio_full_off);
                    hor_screen_ratio_btn.setImageResource((bVideoFillFrameRect) ? R.drawable.screen_ratio_full_on : R.drawable.screen_ratio_full_off);
                    Utils.access_screen_ratio(mPlayerActivity, mCamObj.serial, 1, bVideoFillFrameRect);
                    setSize(-1, -1);
                }
                break;
            }

            // Ignored while paused, because pause already forces volume 0.
            case R.id.vertical_sound_mute_btn:
            case R.id.hor_sound_mute_btn:{
                if (bIs_pause_ui)
                    return;

                // Needs a player with media; volume 0 mutes and 80 restores, the same level used
                // everywhere sound comes back.
                if (mbVideoLoadOK && mMediaPlayer != null && mMediaPlayer.getMedia() != null) {
                    bMute = !bMute;
                    vertical_sound_mute_btn.setImageResource((bMute) ? R.drawable.live_vertical_mute : R.drawable.live_vertical_sound_on);
                    hor_sound_mute_btn.setImageResource((bMute) ? R.drawable.sound_mute : R.drawable.sound_on);
                    mMediaPlayer.setVolume((bMute) ? 0 : 80);

                }
                break;
            }

            // Pausing keeps the stream running: it copies the current texture frame into
            // pauseViewUI, hides the texture and mutes. Resuming shows the texture and restores
            // volume unless the user muted. The previous frame bitmap is released first in both
            // directions.
            case R.id.btn_play_on_view:
            case R.id.hor_play_pause_btn:
            case R.id.vertical_play_pause_btn:{
                // Pausing needs playing video; resuming is always allowed.
                boolean bPauseMode = !bIs_pause_ui;

                if(bPauseMode) {
                    if (!mbVideoLoadOK)
                        return;
                }

                // 이전 일시정지 화면 비트맵을 해제한다
                pauseViewUI.setImageBitmap(null);
                // The view is cleared before recycling so it never draws a recycled bitmap.
                if(pauseBitmap != null) {
                    if(!pauseBitmap.isRecycled()) {
                        pauseBitmap.recycle();
                        pauseBitmap = null;
                    }
                }

                // resetMatrix drops any zoom, so the frozen frame matches the unzoomed view.
                if(bPauseMode) {
                    mTexture.resetMatrix();
                    mTexture.setVisibility(View.INVISIBLE);
                    pauseViewUI.setVisibility(View.VISIBLE);


                    // getBitmap returns a copy of the current frame, owned by this fragment until
                    // recycled.
                    pauseBitmap = mTexture.getBitmap();
                    pauseViewUI.setImageBitmap(pauseBitmap);

                    vertical_sound_mute_btn.setImageResource(R.drawable.live_vertical_mute);
                    hor_sound_mute_btn.setImageResource(R.drawable.sound_mute);
                    mMediaPlayer.setVolume(0);
                    
                    boolean get_vertical_mode = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? true : false;

                    FrameLayout.LayoutParams BtnParam = (FrameLayout.LayoutParams)btn_play_on_view.getLayoutParams();
                    BtnParam.bottomMargin = (get_vertical_mode) ? btn_play_on_view_bottom_margin_portrait : btn_play_on_view_bottom_margin_landscape;
                    btn_play_on_view.setLayoutParams(BtnParam);
                    btn_play_on_view.setVisibility(View.VISIBLE);

                }

                else {
                    mTexture.setVisibility(View.VISIBLE);
                    pauseViewUI.setVisibility(View.INVISIBLE);
                    btn_play_on_view.setVisibility(View.INVISIBLE);

                    if(!bMute) {
                        vertical_sound_mute_btn.setImageResource(R.drawable.live_vertical_sound_on);
                        hor_sound_mute_btn.setImageResource(R.drawable.sound_on);
                        if (mMediaPlayer != null)
                            mMediaPlayer.setVolume(80);
                    }

                }


                bIs_pause_ui = bPauseMode;
                int vertical_res_id = (bIs_pause_ui) ? R.drawable.live_vertical_play : R.drawable.live_vertical_pause;
                int hor_res_id = (bIs_pause_ui) ? R.drawable.live_play : R.drawable.live_pause;
                vertical_play_pause_btn.setImageResource(vertical_res_id);
                hor_play_pause_btn.setImageResource(hor_res_id);

                update_pause_ui();
                break;
            }
            // Needs playing video and, from Android 6, the microphone permission; without the
            // permission it offers the app settings screen. A press while recording stops early,
            // and a new recording waits until the previous thread has finished uploading.
            case R.id.vertical_rec_sound_btn:
            case R.id.hor_rec_sound_btn: {

                if(!mbVideoLoadOK)
                    return;

                // Runtime permissions exist only from API 23, so older versions skip the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(mPlayerActivity, Manifest.permission.RECORD_AUDIO) !=  PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialgSetting();
                    return;
                }

                // A still-running thread means the previous clip is being uploaded; the press is
                // ignored until that thread ends.
                if(!mbOnSound_recording) {
                    if((voiceRecordingThread != null) && voiceRecordingThread.isAlive()) {
                        return;
                    }

                    mbOnSound_recording = true;
                    SoundRecord(true);
                }
                else {
                    SoundRecord(false);
                }
                break;
            }
        }
        // Finds the slot from either row; for example, preset_hor_btn_3 gives hor_preset_num 3 and
        // so preset 3. A view from neither row leaves both at -1 and returns.
        final int preset_res[] = {R.id.preset_btn_1, R.id.preset_btn_2, R.id.preset_btn_3, R.id.preset_btn_4, R.id.preset_btn_5};
        int preset_num = 0;
        for (int k = 0; k < preset_res.length; k++) {
            if (view.getId() == preset_res[k]) {
                preset_num = (k + 1);
                break;
            }
        }
        if((preset_num == 0)) {
            preset_num = -1;
        }

        final int hor_preset_res[] = {R.id.preset_hor_btn_1, R.id.preset_hor_btn_2, R.id.preset_hor_btn_3, R.id.preset_hor_btn_4, R.id.preset_hor_btn_5};
        int hor_preset_num = 0;
        for (int k = 0; k < hor_preset_res.length; k++) {
            if (view.getId() == hor_preset_res[k]) {
                hor_preset_num = (k + 1);
                break;
            }
        }

        if((hor_preset_num == 0)) {
            hor_preset_num = -1;
        }

        // Stays -1 unless exactly one row matched.
        int preset = -1;

        if((preset_num == -1) && (hor_preset_num != -1)) {
            preset = hor_preset_num;
        }
        else if((preset_num != -1) && (hor_preset_num == -1)) {
            preset = preset_num;
        }

        if(preset == -1)
            return;


        // Preset buttons need the same ready state as the pads; before the video plays they do
        // nothing.
        if(mbVideoLoadOK) {
            if(mbPtz_on_going)
                return;

            if(!mbPtz_get_init_pos)
                return;

            if (mVideoMode_on_setting)
                return;

            // Empty slots do nothing. Pressing a saved slot previews it for 3 s with saving
            // disabled, and the camera moves only if the marker itself is then touched (action 7
            // in the pad listener).
            if (isPresetSet(preset)) {
                // Pressing the slot already previewed hides the preview at once.
                if(ptz_controller.current_preset == preset) {
                    handler.removeCallbacks(hide_current_preset_location);
                    enable_preset_save_ui(true);
                    refresh_preset_preview_on_pt_controller(-1, 0, 0, false);
                    ptz_start_click_ani(false);
                    return;
                }

                // The marker is drawn with move-success false, which keeps the pad area
                // unselectable until the user taps the marker or the preview hides.
                Point target = mPresetMap.get(preset);
                if(target != null) {
                    refresh_preset_preview_on_pt_controller(preset, target.x, target.y, false);
                    handler.removeCallbacks(hide_current_preset_location);
                    handler.postDelayed(hide_current_preset_location, 3000);
                    ptz_start_click_ani(true);
                    enable_preset_save_ui(false);
                }
            }

        }
    }

    /**
     * Starts or stops the click animation on both pads together.
     */
    private void ptz_start_click_ani(boolean bRotate)
    {
        ptz_controller.startAnimation(bRotate);
        ptz_hor_controller.startAnimation(bRotate);
    }

    /**
     * A slot counts as set when the map has a point for it.
     */
    private boolean isPresetSet(int buttonId) {
        Point pt = mPresetMap.get(buttonId);
        if(pt!=null)
            return true;
        return false;
    }


    /**
     * Inverse of the preview mapping: it swaps for rotation first, then undoes mirror and flip, so
     * drawing the stored point with refresh_preset_preview_on_pt_controller lands on the same pad
     * position. For example, unrotated with flip on, pad (200, 70) is stored as (200, 20).
     */
    private Point getCurrentPT_For_Saving_Preset() {
        //현재 컨트롤러에서 읽는 x,y값은 항상 가로 기준이므로, 회전/미러/반전 상태에 따라 값을 변환해줌.
        Point pt=ptz_controller.getPTZ_Axis();
        // set takes the old y before x is overwritten, so the swap needs no temporary.
        if(bVideoRotatedClockWise) {
            pt.set(pt.y, pt.x);
        }
        if(bMirrorOn) {
            if(bVideoRotatedClockWise)
                pt.y=90-pt.y;
            else
                pt.x=355-pt.x;
        }
        if(bFlipOn) {
            if(bVideoRotatedClockWise)
                pt.x=355-pt.x;
            else
                pt.y=90-pt.y;
        }
        return pt;
    }


    /**
     * Called by VLC when the video size changes; the stored size then drives setSize.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // A zero width or height means no picture yet and is ignored.
        if (width * height == 0)
            return;

        // store video size
        mVideoWidth = visibleWidth>0 ? visibleWidth : width;
        mVideoHeight = visibleHeight>0 ? visibleHeight : height;
        setSize(mVideoWidth, mVideoHeight);
    }


    /**
     * Cleared so onPause does not do the surface-lost teardown.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vout) {
        bSurface_destroyed = false;
    }


    /**
     * The player cannot draw without its surfaces, so it is released at once and onPause finishes
     * the cleanup.
     */
    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
        bSurface_destroyed = true;
        releasePlayer();
    }


    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }


    /**
     * Sizes the texture and the pause view. Stretch fills the frame; otherwise the video is fitted
     * by aspect ratio. For example, frame 1080×600 (ratio 1.8) with video 1280×720 (ratio 1.78):
     * the frame is wider, so height is 600 and width is 600 × 1.778, about 1066.
     */
    private void setSize(int width, int height) {
        if (mMediaPlayer == null)
            return;

        boolean portrait_mode = true;
        int currentOrientation = getResources().getConfiguration().orientation;
        if(currentOrientation != Configuration.ORIENTATION_PORTRAIT)
            portrait_mode = false;

        // store video size
        if (width > 0 && height > 0) {
            mVideoWidth = width;
            mVideoHeight = height;
        }

        // A size product of 1 or less means no usable video size yet.
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        if (mTexture == null)
            return;

        // get screen size
        int w,h;

        // Portrait measures the frame itself; landscape swaps the activity's stored screen width
        // and height.
        if(portrait_mode) {
            w = surfaceFrame.getWidth();
            h = surfaceFrame.getHeight();
        }else {
            w = mPlayerActivity.mScreenHeight;
            h = mPlayerActivity.mScreenWidth;
        }

        // Aspect ratios are width over height, so a wider frame than video means height is the
        // limit.
        float video_AR = (float) mVideoWidth / (float) mVideoHeight;
        float screen_AR = (float) w / (float) h;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTexture.getLayoutParams();
        // On the first sizing only, a video taller than it is wide switches to aspect fitting
        // whatever choice was saved.
        if(b90r_init)
        {
            if(mVideoHeight>mVideoWidth) {
                bVideoFillFrameRect = false;
            }
            b90r_init=false;
        }
        // Stretch fills the whole frame and ignores the video's ratio.
        if (bVideoFillFrameRect) {
            lp.width = w;
            lp.height = h;
        } else {
            // The frame is narrower than the video, so width limits and the height is derived from
            // it.
            if (screen_AR < video_AR){
                lp.width = w;
                lp.height = (int) ((float)w/video_AR);
            }
            else {
                lp.width = (int) ((float)h*video_AR);
                lp.height = h;
            }
        }
        mTexture.setLayoutParams(lp);

        // The pause view is kept the same size so the frozen frame lines up with the live picture.
        FrameLayout.LayoutParams lpPZ = (FrameLayout.LayoutParams) pauseViewUI.getLayoutParams();
        lpPZ.width = lp.width;
        lpPZ.height = lp.height;
        pauseViewUI.setLayoutParams(lpPZ);

        mTexture.invalidate();
    }


    /**
     * Builds LibVLC once, then a new MediaPlayer, attaches it to the texture and plays mFilePath.
     * Any exception schedules another connection attempt through refresh_player.
     */
    private void createPlayer(String media) {
        releasePlayer();
        try {
            // Create a new media player
            ArrayList<String> options = new ArrayList<String>();
            // Options are applied only when the LibVLC instance is created; because it is kept
            // across restarts, the transport options of the first call stay in effect until
            // mbFinished releases it.
            if (libvlc == null) {
                if(mCamObj.nUseStreamHttp == 0) {
                    options.add("--rtsp-tcp");
                    options.add("--rtsp-frame-buffer-size=500000");
                    options.add("--rtp-timeout=3");
                    options.add("--network-caching=500");
                }
                options.add("--vout=android_display");
                libvlc = new LibVLC(mPlayerActivity, options);
            }
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer(libvlc);
                mMediaPlayer.setEventListener(mPlayerListener);
            }

            // attachViews ties VLC output to the texture, and the layout callbacks come back to
            // onNewVideoLayout.
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mTexture);
            vout.addCallback(this);
            vout.attachViews(this);
            Media new_media;
            // Media is attached only to a player without one, with its own 500 ms network caching
            // option.
            if (mMediaPlayer.getMedia() == null) {
                new_media = new Media(libvlc, Uri.parse(mFilePath));
                new_media.addOption(":network-caching=" + Integer.toString(500));
                mMediaPlayer.setMedia(new_media);
            }
            mMediaPlayer.play();
        } catch (Exception e) {
            // A failed start is treated like a dropped stream: refresh_player retries when the
            // fragment is active and the stream is switched on.
            refresh_player();
        }
    }


    /**
     * Detaches the listener and views on the calling thread, then releases media and player on a
     * new thread. The field is cleared at once so a new player can be built. LibVLC itself
     * survives unless mbFinished is set.
     */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setEventListener(null);
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            // The release thread gets its own reference because the field is nulled right after.
            if (mMediaPlayer.isReleased() == false) {
                // Media release errors are swallowed so the player release still runs.
                final MediaPlayer mp = mMediaPlayer;
                // release the media and the player off the UI thread
                Thread thread = new Thread( new Runnable() {
                    @Override public void run() {
                        try {
                            Media media = mp.getMedia();
                            if (media != null) {
                                media.release();
                                mp.setMedia(null);
                            }
                        }catch (Exception e) {}
                        mp.release();
                    }
                });
                thread.start();
            }

            // From here on callers see no player, even while the release thread is still running.
            mMediaPlayer = null;
        }
        // LibVLC is shared by later players, so it is freed only on final teardown.
        if (mbFinished) {
            if (libvlc != null && libvlc.isReleased() == false) {
                libvlc.release();
            }
            libvlc = null;
        }
        // Zeroed so setSize waits for the next player's layout before resizing.
        mVideoWidth = 0;
        mVideoHeight = 0;
    }


    /**
     * A second press stops the running clip; otherwise RecordVideo starts on the stream URL with
     * an ffmpeg path in the cache directory, and the result arrives through onRecordStart and
     * onRecordResult.
     */
    private void record_live_stream() {
        // The icons are reset at once here; the result toast still comes from onRecordResult.
        if(recordVideo!=null && recordVideo.isRecording()) {
            recordVideo.stopRecord();

            record_btn.setImageResource(R.drawable.rec_default);
            hor_record_btn.setImageResource(R.drawable.rec_default);
        } else {
            showProgress("녹화를 준비 중 입니다");
            recordVideo = new RecordVideo(mPlayerActivity, mFilePath, mPlayerActivity.getCacheDir() + "/ffmpeg", mCamObj.serial, this);    //session id 대신 카메라 serial 을 사용!
            recordVideo.start();
        }
    }


    /**
     * Called from RecordVideo's thread: the outcome goes into a field and the UI work is posted to
     * handler.
     */
    @Override
    public void onRecordStart(boolean bRecordSuccess) {
        mbRecordSuccess = bRecordSuccess;
        handler.post(recordStartedRunnable);
    }


    /**
     * Same hand-off as onRecordStart, with the duration string for the toast.
     */
    @Override
    public void onRecordResult(boolean bRecordSuccess, String recordDuration) {
        mbRecordSuccess = bRecordSuccess;
        mRecordDuration = recordDuration;
        handler.post(recordResultRunnable);
    }

    /**
     * Each call builds a new popup and stores it in mNotiPopup, so confirm listeners always
     * dismiss the current one.
     */
    protected void noti_popup(String title, String message, int btn_type, View.OnClickListener listener) {
        mNotiPopup = new NotiPopup(mPlayerActivity, title, message, btn_type);
        if(listener!=null)
            mNotiPopup.setConfirmClickListener(listener);

        mNotiPopup.show();
    }

    /**
     * On success with files, stores the list in MainActivity.mMap_recordFile under the camera name
     * and opens RecordedFileActivity with recLocation 0. An empty list shows a notice; a non-zero
     * result only closes the progress dialog.
     */
    @Override
    public void OnLocalRecordFileRetrieved_finished(int result, ArrayList<NASRecordedFile> list, ipCAM_Obj camObj) {
        hideProgress();
        if(result == 0) {
            if(list.size()<=0) {
                noti_popup(getString(R.string.notification), getString(R.string.no_local_files), 0, null);
            }else {
                MainActivity.mMap_recordFile.put(camObj.mCamName, list);
                Intent intent = new Intent(mPlayerActivity, RecordedFileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("camObj", camObj);
                intent.putExtras(bundle);
                intent.putExtra("recLocation", 0);
                startActivityForResult(intent, 1);
            }
        }
    }



    /**
     * Fills the read-only info panel for non-bipTIME_CAM cameras. Every field is disabled, and
     * only the password-visibility toggle and the close buttons respond.
     */
    private void initAndFill_CamInfo() {
        bShowPassword = false;
        title = (TextView)caminfo_layout.findViewById(R.id.title);
        title_nas_addr = (TextView)caminfo_layout.findViewById(R.id.title_nas_addr);
        edit_cam_name = (EditText)caminfo_layout.findViewById(R.id.edit_cam_name);
        edit_cam_addr = (EditText)caminfo_layout.findViewById(R.id.edit_cam_addr);
        edit_cam_port = (EditText)caminfo_layout.findViewById(R.id.edit_cam_port);
        edit_cam_source = (EditText)caminfo_layout.findViewById(R.id.edit_cam_source);
        edit_cam_id = (EditText)caminfo_layout.findViewById(R.id.edit_cam_id);
        edit_cam_pw = (EditText)caminfo_layout.findViewById(R.id.edit_cam_pw);
        edit_cam_name.setEnabled(false);
        edit_cam_addr.setEnabled(false);
        edit_cam_port.setEnabled(false);
        edit_cam_source.setEnabled(false);
        edit_cam_id.setEnabled(false);
        edit_cam_pw.setEnabled(false);

        close_btn =(ImageButton) caminfo_layout.findViewById(R.id.close_btn);
        close_under_btn =(Button) caminfo_layout.findViewById(R.id.close_under_btn);
        source_use_layout = (LinearLayout) caminfo_layout.findViewById(R.id.source_use_layout);
        img_source_path = (ImageView) caminfo_layout.findViewById(R.id.img_source_path);
        account_use_layout = (LinearLayout) caminfo_layout.findViewById(R.id.account_use_layout);
        img_use_acount = (ImageView) caminfo_layout.findViewById(R.id.img_use_acount);
        password_show_layout = (LinearLayout) caminfo_layout.findViewById(R.id.password_show_layout);
        img_show_password = (ImageView) caminfo_layout.findViewById(R.id.img_show_password);

        source_use_layout.setEnabled(false);
        account_use_layout.setEnabled(false);

        password_show_layout.setOnClickListener(this);
        close_btn.setOnClickListener(this);
        close_under_btn.setOnClickListener(this);

        // For location 2 the NAS address line is shown, with a fixed domain appended when
        // nas_inputtype is 0.
        if(mCamObj.location == 2)  //2-NAS
        {
            String nas_addr = "";
            if(mCamObj.nas_inputtype == 0)
                nas_addr = mCamObj.nas_addr + ".ipdisk.co.kr";
            else
                nas_addr = mCamObj.nas_addr;
            String title_nas = "NAS주소: " + nas_addr;
            title_nas_addr.setVisibility(View.VISIBLE);
            title_nas_addr.setText(title_nas);
        }else {
            title_nas_addr.setVisibility(View.GONE);
        }

        edit_cam_name.setText(mCamObj.mCamName);
        edit_cam_addr.setText(mCamObj.ipCamAddr);
        String port;
        port = String.format("%d", mCamObj.port);
        edit_cam_port.setText(port);
        edit_cam_source.setText(mCamObj.strSource!=null ? mCamObj.strSource : "");
        img_source_path.setImageResource(mCamObj.strSource!=null ? R.drawable.btn_bcheck_check_disabled : R.drawable.btn_bcheck_uncheck_disabled);
        // Without authentication the credential fields are shown empty even if values are stored.
        if(mCamObj.bUseAuth) {
            edit_cam_id.setText(mCamObj.mCam_ID!=null ? mCamObj.mCam_ID:"");
            edit_cam_pw.setText(mCamObj.mCam_PW!=null ? mCamObj.mCam_PW:"");
            img_use_acount.setImageResource(R.drawable.btn_bcheck_check_disabled);
        }
        else {
            edit_cam_id.setText("");
            edit_cam_pw.setText("");
            img_use_acount.setImageResource(R.drawable.btn_bcheck_uncheck_disabled);
        }
    }


    /**
     * The dim layer and panel always change together; back_key_pressed tests the dim layer to know
     * the panel is open.
     */
    private void showCamInfo(boolean bShow) {
        dim_layout.setVisibility(bShow? View.VISIBLE : View.INVISIBLE);
        caminfo_layout.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Drops every pending retry so a later login result cannot replay a request the user
     * abandoned.
     */
    @Override
    public void onCaptchaLoginCancelled() {
        if(bipTIME_cam_check_storage)
            bipTIME_cam_check_storage = false;
        mbLastQuery_is_iptime_cam_recored_file = -1;
        captcha_setting_mode=-1;
    }


    /**
     * After a successful login it retries whatever needed it, in this order: a pending switch
     * change, then a storage check, then the last record-list request. Non-bipTIME_CAM cameras
     * refetch the NAS list. On failure it clears the pending state and reports a communication
     * error.
     */
    @Override
    public void onCaptchaLoginFinished(int result, NASRecordedFile nas_login_info){
        if(result==0) {
            if(bipTIME_CAM) {
                int mode = -1, fast = -1;
                // captcha_setting_mode maps back to SettingThread arguments; for example, 2
                // becomes SettingThread(1, 1), turning the stream on.
                if(captcha_setting_mode!=-1) {
                    switch (captcha_setting_mode) {
                        case 0:
                            mode = 0;
                            fast = 1;
                            break;
                        case 1:
                            mode = 0;
                            fast = 0;
                            break;
                        case 2:
                            mode = 1;
                            fast = 1;
                            break;
                        case 3:
                            mode = 1;
                            fast = 0;
                            break;
                        default:
                            break;
                    }
                    captcha_setting_mode = -1;
                    if(mode==-1 || fast==-1)
                        return;
                    settingThread = new SettingThread(mode, fast);
                    settingThread.start();
                }else if(bipTIME_cam_check_storage) {
                    // Reruns the user-requested storage check (mode 1) that stopped for the
                    // captcha.
                    showProgress("SD카드 및 NAS 녹화 등록정보를 가져오고 있습니다");

                    check_iptime_cam_rec_storage = new Check_iptime_cam_rec_storage(1);
                    check_iptime_cam_rec_storage.start();
                    bipTIME_cam_check_storage = false;
                }else if(mbLastQuery_is_iptime_cam_recored_file!=-1) {
                    // Repeats the last list request; code 2 reads the SD card for today's date,
                    // otherwise the NAS list with code 3.
                    Date today = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM-dd");
                    String _date = dateFormat.format(today);
                    showProgress("녹화파일 목록을 가져오고 있습니다");
                    if(mbLastQuery_is_iptime_cam_recored_file==2) {
                        new GetRecordFileThread(iptime_cam_obj, mPlayerActivity, this, 0, 2, _date).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else {
                        new GetRecordFileThread(iptime_cam_obj, mPlayerActivity, this, 0, 3, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }else {
                // Non-bipTIME_CAM cameras reach the captcha only through the NAS list, so that
                // request is repeated.
                showProgress("NAS 녹화파일 목록을 가져오고 있습니다");
                new GetRecordFileThread(mCamObj, mPlayerActivity, this, 0, 1, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else {
            // Each failure branch clears the state it owned before reporting, so the next attempt
            // starts clean.
            if(bipTIME_cam_check_storage) {
                bipTIME_cam_check_storage = false;
                String _str = "CAM과의 통신에 실패하였습니다";
                noti_popup(getString(R.string.notification), _str, 0, null);
                return;
            }else if(captcha_setting_mode!=-1) {
                captcha_setting_mode = -1;
                String _str = "CAM과의 통신에 실패하였습니다";
                noti_popup(getString(R.string.notification), _str, 0, null);
                return;
            }else {
                String _str;
                if(bipTIME_CAM) {
                    if(mbLastQuery_is_iptime_cam_recored_file==2)
                        _str ="CAM과의 통신에 실패하였습니다";
                    else
                        _str = "NAS와의 통신에 실패하였습니다";
                }else
                    _str = "NAS와의 통신에 실패하였습니다";
                mbLastQuery_is_iptime_cam_recored_file = -1;
                noti_popup(getString(R.string.notification), _str, 0, null);
                return;
            }
        }
    }


    /**
     * Result 0 opens the file list; -2 (no files) still opens it for recLocation 2 but otherwise
     * shows a notice; -5 and -6 open a CaptchaDialog unless one is showing; any other result
     * reports a communication failure.
     */
    @Override
    public void OnNASRecordFileRetrieved_finished(int result,  ArrayList<NASRecordedFile> _list, ipCAM_Obj camObj, int recLocation) {
        hideProgress();

        ArrayList<NASRecordedFile> __list = _list;
        String _str;
        // 1 for location-3 cameras, used below to choose which failure message to show.
        int rec_location = camObj.location == 3 ? 1:0;
        switch(result) {
            case 0:
                mbLastQuery_is_iptime_cam_recored_file = -1;
                MainActivity.mMap_recordFile.put(camObj.mCamName, __list);
                Intent intent = new Intent(mPlayerActivity, RecordedFileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("camObj", camObj);
                intent.putExtras(bundle);
                intent.putExtra("recLocation", recLocation);
                startActivityForResult(intent, 0);
                return;
            // An empty SD-card listing (recLocation 2) still opens the list screen, while an empty
            // NAS listing gets a notice.
            case -2:
                mbLastQuery_is_iptime_cam_recored_file = -1;
                if(recLocation == 2) {
                    MainActivity.mMap_recordFile.put(camObj.mCamName, __list);
                    intent = new Intent(mPlayerActivity, RecordedFileActivity.class);
                    bundle = new Bundle();
                    bundle.putSerializable("camObj", camObj);
                    intent.putExtras(bundle);
                    intent.putExtra("recLocation", recLocation);
                    startActivityForResult(intent, 0);
                    return;
                }
                _str = "NAS에 녹화된 파일이 없습니다";
                break;
            case -5: //CAPTCHA 입력
                if(captchaDialog!=null && captchaDialog.isShowing()) {
                    mbLastQuery_is_iptime_cam_recored_file = -1;
                    return;
                }
                captchaDialog = new CaptchaDialog(mPlayerActivity, camObj,null, PlayerFragment.this, false, false);
                captchaDialog.show();
                return;
            // Same dialog as -5, except that the flag argument is true.
            case -6: // Network-Err
                if(captchaDialog!=null && captchaDialog.isShowing()) {
                    mbLastQuery_is_iptime_cam_recored_file = -1;
                    return;
                }
                captchaDialog = new CaptchaDialog(mPlayerActivity, camObj,null, PlayerFragment.this, true, false);
                captchaDialog.show();
                return;
            // Names the camera when a location-3 camera was read through a mode other than 2;
            // otherwise names the NAS.
            case 1:
            default:
                if(rec_location != 0 && camObj.record_storage_access_mode != 2)
                    _str ="CAM과의 통신에 실패하였습니다";
                else
                    _str = "NAS와의 통신에 실패하였습니다";
                break;
        }
        mbLastQuery_is_iptime_cam_recored_file = -1;
        noti_popup(getString(R.string.notification), _str, 0, null);
    }


    public String getStreamingUrl(ipCAM_Obj iptime_cam_obj, String address, int streaming_port) {
        StringBuilder sb = new StringBuilder();
        if(iptime_cam_obj.nUseStreamHttp == 1)
            sb.append("http://");
        else
            sb.append("rtsp://");

        // An encoding failure is swallowed and the URL is built without credentials.
        if(iptime_cam_obj.bUseAuth) {
            try {
                String encoded_ID = URLEncoder.encode(iptime_cam_obj.mCam_ID, "UTF-8").replace("+", "%20");
                String encoded_PW = URLEncoder.encode(iptime_cam_obj.mCam_PW, "UTF-8").replace("+", "%20");
                sb.append(encoded_ID + ":" + encoded_PW + "@");
            } catch (Exception e) {
            }
        }

        sb.append(address + ":" + streaming_port);

        // A path is added only when strSource is non-null; bipTIME_CAM cameras then use the HD or
        // SD stream path instead of strSource's text.
        if(iptime_cam_obj.strSource != null) {
            String str_option_stream_num = iptime_cam_obj.strSource;
            if(bipTIME_CAM) {
                if (bUse_Streaming_quality_HD)
                    str_option_stream_num = "stream_ch00_0";
                else
                    str_option_stream_num = "stream_ch00_1";

                sb.append("/" + str_option_stream_num);
            } else {
                sb.append("/" + str_option_stream_num);
            }
        }

        return sb.toString();
    }


    /**
     * Sets mbPtz_on_going together with the spinner, so PTZ input is blocked exactly while the
     * spinner shows. Only the landscape spinner gets a rotation; the portrait one plays the image
     * loaded by Glide.
     */
    void enter_ptz_show_ui(boolean bShow) {

        mbPtz_on_going = bShow;

        int nVisibility = bShow ? View.VISIBLE : View.INVISIBLE;

        ptz_waiting_img.setVisibility(nVisibility);
        ptz_hor_waiting_img.setVisibility(nVisibility);

        // Clearing the animation on hide stops the rotation, which would otherwise keep running on
        // the invisible view.
        if(bShow) {
            ptz_hor_waiting_img.startAnimation(getRotationAni());
        }else {
            if(ptz_hor_waiting_img.getAnimation() != null)
                ptz_hor_waiting_img.clearAnimation();
        }
    }


    /**
     * Also sets mVideoMode_on_setting. Showing swaps the button to a loading image and spins both
     * spinners; hiding stops the spinners but leaves the button image to setVideoModeImage.
     */
    void show_set_video_mode_loading(int mode, boolean bShow)//mode 0:mirror 1:flip
    {
        mVideoMode_on_setting = bShow;
        if(bShow) {
            if (mode == 0) {
                btn_mirror.setImageResource(R.drawable.mirror_loading);
                btn_hor_mirror.setImageResource(R.drawable.mirror_loading);

                waiting_mirror_img.setVisibility(View.VISIBLE);
                waiting_mirror_hor_img.setVisibility(View.VISIBLE);

                waiting_mirror_img.startAnimation(getRotationAni());
                waiting_mirror_hor_img.startAnimation(getRotationAni());
            } else {
                btn_flip.setImageResource(R.drawable.flip_loading);
                btn_hor_flip.setImageResource(R.drawable.flip_loading);

                waiting_flip_img.setVisibility(View.VISIBLE);
                waiting_flip_hor_img.setVisibility(View.VISIBLE);

                waiting_flip_img.startAnimation(getRotationAni());
                waiting_flip_hor_img.startAnimation(getRotationAni());
            }
        }else {
            if(mode == 0)
            {
                waiting_mirror_img.setVisibility(View.INVISIBLE);
                waiting_mirror_hor_img.setVisibility(View.INVISIBLE);

                if(waiting_mirror_img.getAnimation() != null)
                    waiting_mirror_img.clearAnimation();
                if(waiting_mirror_hor_img.getAnimation() != null)
                    waiting_mirror_hor_img.clearAnimation();
            }else {
                waiting_flip_img.setVisibility(View.INVISIBLE);
                waiting_flip_hor_img.setVisibility(View.INVISIBLE);

                if(waiting_flip_img.getAnimation() != null)
                    waiting_flip_img.clearAnimation();
                if(waiting_flip_hor_img.getAnimation() != null)
                    waiting_flip_hor_img.clearAnimation();
            }

        }
    }

    /**
     * Sets both rows' mirror and flip images from bMirrorOn and bFlipOn.
     */
    private void setVideoModeImage() {

        btn_mirror.setImageResource(bMirrorOn ? R.drawable.mirror_on : R.drawable.mirror_off);
        btn_hor_mirror.setImageResource(bMirrorOn ? R.drawable.mirror_on : R.drawable.mirror_off);

        btn_flip.setImageResource(bFlipOn ? R.drawable.flip_on : R.drawable.flip_off);
        btn_hor_flip.setImageResource(bFlipOn ? R.drawable.flip_on : R.drawable.flip_off);
    }


    /**
     * Single entry point for (re)connecting. It does nothing after teardown or in the background,
     * shows the stopped state when the stream is switched off, and otherwise starts
     * Check_Cam_Connectivity unless one is already loading. Errors and failed probes call it
     * again, which forms the retry loop.
     */
    private void refresh_player() {

        if (mbFinished == true)
            return;

        if (mbIsAcitvityOnForeground == false)
            return;

        // A stream switched off on the camera shows a message instead of retrying.
        if (mbIsRtspRunning == false) {
            set_rtsp_off_status();
            return;
        }

        // The play icons show "play" while connecting; the Playing event switches them to "pause".
        if (mbNowLoading == false) {
            vertical_play_pause_btn.setImageResource(R.drawable.live_vertical_play);
            hor_play_pause_btn.setImageResource(R.drawable.live_play);

            check_cam_connectivity_thread = new Check_Cam_Connectivity(mCamObj);
            check_cam_connectivity_thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }


    /**
     * Replaces every loading indicator with the stopped-stream message.
     */
    private void set_rtsp_off_status() {

        if(video_loading_layout.getVisibility() == View.VISIBLE) {
            video_loading_layout.setVisibility(View.INVISIBLE);

            if(waiting.getAnimation() != null)
                waiting.clearAnimation();
        }

        if(isViewVisibile(swipe_guide_layout)) {
            if(img_guide_waiting.getAnimation() != null)
                img_guide_waiting.clearAnimation();
            tv_guide_loading.setVisibility(View.INVISIBLE);
            img_guide_waiting.setVisibility(View.INVISIBLE);

        }
        if(tv_rtsp_stopped_msg.getVisibility() != View.VISIBLE)
            tv_rtsp_stopped_msg.setVisibility(View.VISIBLE);
    }


    /**
     * Brings the pads in line with a new mirror or flip mode. It sets the angle limits to 355×90,
     * or 90×355 when rotated, then reflects whichever axis changed. It returns early when nothing
     * changed and no position was given.
     */
    void set_video_mirror_flip_adjust(Point reported_ptz_axis) {

        // Differences between the wanted mode and the mode already applied to the pad axes.
        boolean bFlipDifferent = bFlipOn != mbUD_ON;
        boolean bMirrorDifferent = bMirrorOn != mbLR_ON;

        if(bFlipDifferent == false && bMirrorDifferent == false && reported_ptz_axis == null)
            return;

        // Rotated video swaps the pad's limits so x spans 90 and y spans 355.
        if(bVideoRotatedClockWise) {
            if(ptz_controller.MAX_x_angle > ptz_controller.MAX_y_angle) {
                ptz_controller.MAX_x_angle = 90;
                ptz_controller.MAX_y_angle = 355;

                ptz_hor_controller.MAX_x_angle = 90;
                ptz_hor_controller.MAX_y_angle = 355;

            }
        }else {
            if(ptz_controller.MAX_x_angle < ptz_controller.MAX_y_angle) {
                ptz_controller.MAX_x_angle = 355;
                ptz_controller.MAX_y_angle = 90;

                ptz_hor_controller.MAX_x_angle = 355;
                ptz_hor_controller.MAX_y_angle = 90;
            }
        }

        /*************** getting ptz axis  *****************/
        Point ptz_axis = reported_ptz_axis != null ? reported_ptz_axis : ptz_controller.getPTZ_Axis();

        /*************** change LR and UD of ptz axis if video mirror or flip has been set  *****************/
        if(bMirrorDifferent) {
            // A reported camera position with rotation is reflected in camera axes (y about 90);
            // otherwise the pad's own x is reflected about its limit; for example, with limit 355,
            // x 100 becomes 255.
            if(bVideoRotatedClockWise && reported_ptz_axis != null)
                ptz_axis.y = 90 - ptz_axis.y;
            else
                ptz_axis.x = ptz_controller.MAX_x_angle - ptz_axis.x;

            mbLR_ON = bMirrorOn;
        }

        // Flip works the same way on the other axis, with the rotated camera case reflecting x
        // about 355.
        if(bFlipDifferent) {
            if(bVideoRotatedClockWise && reported_ptz_axis != null)
                ptz_axis.x = 355 - ptz_axis.x;
            else
                ptz_axis.y = ptz_controller.MAX_y_angle - ptz_axis.y;

            mbUD_ON = bFlipOn;
        }

        // A pad axis read while rotated is swapped back to camera order, because set_ptz_positon
        // swaps again.
        if(bVideoRotatedClockWise && reported_ptz_axis == null)
            ptz_axis.set(ptz_axis.y, ptz_axis.x);

        /*************** refresh ptz preset edit preview if a preset is selected  *****************/
        if(ptz_controller.current_preset != -1)
            refresh_preset_preview_on_pt_controller(ptz_controller.current_preset, 0xFFFF, -1, false);

        // Shows the adjusted position on both pads and in the status text.
        set_ptz_positon(ptz_axis);

    }


    /**
     * Writes an axis to both pads and the status text. The displayed values subtract 177 from pan
     * and 30 (60 when flipped) from tilt; for example, (200, 45) unflipped shows X 23, Y 15. When
     * rotated, the point is swapped before drawing.
     */
    void set_ptz_positon(Point ptz_axis) {

        Point swapped_axis = null;
        // The tilt offset depends on flip because flip reflects tilt about 90.
        int nHorOffset = bFlipOn ? 60 : 30;
        int nVerOffset = 177;
        int nVisualX;
        int nVisualY;
        // Rotated video also resets the pads' limits to 90×355 if they are still the unrotated way
        // round.
        if(bVideoRotatedClockWise) {
            if(ptz_controller.MAX_x_angle > ptz_controller.MAX_y_angle) {
                ptz_controller.MAX_x_angle = 90;
                ptz_controller.MAX_y_angle = 355;

                ptz_hor_controller.MAX_x_angle = 90;
                ptz_hor_controller.MAX_y_angle = 355;

            }
            swapped_axis = new Point(ptz_axis.y, ptz_axis.x);//swap

            nVisualX = swapped_axis.x - nHorOffset;
            nVisualY = swapped_axis.y - nVerOffset;

        }else {
            if(ptz_controller.MAX_x_angle < ptz_controller.MAX_y_angle) {
                ptz_controller.MAX_x_angle = 355;
                ptz_controller.MAX_y_angle = 90;

                ptz_hor_controller.MAX_x_angle = 355;
                ptz_hor_controller.MAX_y_angle = 90;
            }

            nVisualX = ptz_axis.x - nVerOffset;
            nVisualY = ptz_axis.y - nHorOffset;
        }

        // Both status labels always show the same text.
        String strStatus = String.format("X: %d도  |  Y: %d도", nVisualX, nVisualY);
        tv_ptz_status.setText(strStatus);
        tv_ptz_hor_status.setText(strStatus);
        ptz_controller.setPTz_Axis(swapped_axis != null ? swapped_axis : ptz_axis);
        ptz_hor_controller.setPTz_Axis(swapped_axis != null ? swapped_axis : ptz_axis);
    }


    /**
     * Synchronized, and the first path to report 0 wins: it cancels the other probe, records
     * external or local on all three copies (copying the external HTTP port for DDNS) and starts
     * the follow-up threads once.
     */
    private synchronized void result_of_check(boolean bIsCheckDDNS, int result_status) {

        // Results arriving after teardown or after a winner was chosen are ignored.
        if(mbFinished) return;
        if(check_network_channel_needed == false) return;

        // The DDNS path also copies the external HTTP port that the probe found, because
        // SettingThread and PeriodThread build their URLs from it.
        if(bIsCheckDDNS) {
            ddns_connecton_status = result_status;
            if(result_status == 0) {
                //External connection ok. Local connection thread should be stopped, and run next.
                cancelPrevThread();

                iptime_cam_obj.iptimeCAM_connected_external = true;
                _camObj.iptimeCAM_connected_external = true;
                _camObj.iptimeCAM_ext_http_port = iptime_cam_obj.iptimeCAM_ext_http_port;
                _settingObj.iptimeCAM_connected_external = true;
                _settingObj.iptimeCAM_ext_http_port = iptime_cam_obj.iptimeCAM_ext_http_port;

                check_network_channel_needed = false;
                run_check_thread();
            }
        } else {
            local_connection_status = result_status;
            if(result_status == 0) {
                //Local connection ok. DDNS connection thread should be stopped, and run next.
                cancelPrevThread();

                iptime_cam_obj.iptimeCAM_connected_external = false;
                _camObj.iptimeCAM_connected_external = false;
                _settingObj.iptimeCAM_connected_external = false;

                check_network_channel_needed = false;
                run_check_thread();
            }
        }

        // Only when both paths have failed is the race rerun, 2 s later; one failure with the
        // other still pending does nothing.
        if(ddns_connecton_status == -1 && local_connection_status == -1) {
            //All connection failed. Network checking should be run again after a few delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(mbFinished) return;

                    checkChannel();
                }
            }, 2000);
        }
    }


    /**
     * Marks running probes cancelled rather than stopping them, so their late results are dropped;
     * both fields are nulled either way.
     */
    private void cancelPrevThread() {

        if(check_channel_local != null && check_channel_local.isAlive()) {
            check_channel_local.setCancel();
        }

        if(check_channel_ddns != null && check_channel_ddns.isAlive()) {
            check_channel_ddns.setCancel();
        }

        check_channel_local = null;
        check_channel_ddns = null;
    }


    /**
     * With a DDNS address both probes race. Without one the camera is taken as local and the
     * follow-up threads start at once.
     */
    private void checkChannel() {

        if(iptimeCamConnection.hasDDNSAddress(iptime_cam_obj)) {
            check_network_channel_needed = true;

            ddns_connecton_status = -2;
            local_connection_status = -2;

            cancelPrevThread();

            check_channel_local = new check_channel_thread(false);
            check_channel_local.start();
            check_channel_ddns = new check_channel_thread(true);
            check_channel_ddns.start();

        } else {
            iptime_cam_obj.iptimeCAM_connected_external = false;
            _camObj.iptimeCAM_connected_external = false;
            _settingObj.iptimeCAM_connected_external = false;

            check_network_channel_needed = false;
            run_check_thread();
        }
    }


    /**
     * Starts the storage check (mode 0, which also starts the PTZ init thread) and the 10-second
     * poller, each only when no live instance exists, so repeated channel results do not duplicate
     * them.
     */
    void run_check_thread() {

        boolean b_check_iptime_cam_rec_storage_alive = (check_iptime_cam_rec_storage != null && check_iptime_cam_rec_storage.isAlive());
        if(b_check_iptime_cam_rec_storage_alive == false) {
            check_iptime_cam_rec_storage = new Check_iptime_cam_rec_storage(0);
            check_iptime_cam_rec_storage.start();
        }
        boolean b_mPeriodThread_alive = (mPeriodThread != null && mPeriodThread.isAlive());
        if(b_mPeriodThread_alive == false) {
            mPeriodThread = new PeriodThread();
            mPeriodThread.start();
        }
    }


    /**
     * Called on every resume. With no player it shows the title bar and reconnects; with a player
     * it restores volume unless paused.
     */
    public void doPlayContinue() {
        if (mTexture.getSurfaceTextureListener() == null)
            mTexture.setSurfaceTextureListener(this);

        if (mMediaPlayer == null) {
            if(title_layout.getVisibility() != View.VISIBLE)
                show_title_layout(0);

            mbNowLoading = false;
            mbVideoLoadOK = false;
            refresh_player();

        } else {
            if (bIs_pause_ui == false)
                mMediaPlayer.setVolume(80);

            // A player that exists but is neither loading nor loaded makes the activity finish
            // with result 8087, carrying the camera and the current page index.
            if ((bInitResume != true) && (mbNowLoading == false) && mbVideoLoadOK == false)
            {

                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                bundle.putSerializable("camObj", mCamObj);
                intent.putExtras(bundle);

                intent.putExtra("selected_index", mPlayerActivity.get_current_item_index());

                mPlayerActivity.setResult(8087, intent);
                mPlayerActivity.finish();
            }

        }
    }


    /**
     * Offers the app-details settings screen with request code 129; onActivityResult then reports
     * whether the microphone permission is now granted.
     */
    private void showPermissionDialgSetting() {
        noti_popup(getString(R.string.notification), "음성 전송은 마이크 접근 권한을 필요로 합니다. 앱 정보의 [권한] 항목에서 마이크 접근 권한을 설정하시겠습니까?", 1, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNotiPopup.dismiss();

                Intent intent;
                try {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + mPlayerActivity.getPackageName()));
                    startActivityForResult(intent, 129);
                } catch (Exception e) {}
            }
        });
    }


    /**
     * Only the settings round trip (code 129) is handled here; the record-list screens use codes 0
     * and 1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 129)
        {
            if(ActivityCompat.checkSelfPermission(mPlayerActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                noti_popup(getString(R.string.notification), "마이크 접근 권한이 설정 되었습니다.", 0, null);
            else
                noti_popup(getString(R.string.notification), "마이크 접근 권한이 설정 되지 않았습니다.", 0, null);
        }
    }

    /**
     * Marks the fragment as foreground and registers it with the activity as the current page
     * before the first channel check and the playback restart.
     */
    @Override
    public void onResume() {

        super.onResume();

        mbIsAcitvityOnForeground = true;
        mPlayerActivity.current_player_fragment = this;

        // bInitResume makes this run once per view.
        if(bipTIME_CAM == true && bInitResume) {

            bInitResume = false;
            checkChannel();
        }

        // Aligns the bottom bar to the portrait pad after layout; in landscape it waits for a
        // later pass.
        if(bipTIME_CAM == true && bLayouted == false) {
            south_vertical_layout.post(new Runnable() {
                @Override
                public void run() {

                    if(bLayouted == false) {

                        int orientation = getResources().getConfiguration().orientation;

                        if(orientation == Configuration.ORIENTATION_PORTRAIT) {

                            float vertical_bar_left = ptz_controller.getX();

                            RelativeLayout.LayoutParams mPTZ_gauge_current_layoutParams = (RelativeLayout.LayoutParams)south_vertical_layout.getLayoutParams();

                            mPTZ_gauge_current_layoutParams.width = ptz_controller.getWidth();
                            south_vertical_layout.setX(vertical_bar_left);
                            south_vertical_layout.setLayoutParams(mPTZ_gauge_current_layoutParams);

                            bLayouted = true;
                        }
                    }
                }
            });
        }
        doPlayContinue();
    }



    /**
     * Saves a preview frame when playing. If the surface was already destroyed, it stops voice
     * recording, undoes pause and runs the lighter teardown; otherwise it only mutes and keeps the
     * stream alive.
     */
    @Override
    public void onPause() {

        super.onPause();

        mbIsAcitvityOnForeground = false;


        // The preview thread grabs the frame in its constructor, on this thread, while the texture
        // is still valid.
        if(mbVideoLoadOK == true && bPreviewSnapshotRun == false)
            new PreviewSnapshot().start();

        if(cam_nav_layout.getVisibility() == View.VISIBLE)
            cam_nav_layout.setVisibility(View.INVISIBLE);

        // A destroyed surface means the player has already been released in onSurfacesDestroyed,
        // so the rest of the teardown runs here.
        if(bSurface_destroyed) {

            if(mbOnSound_recording)
            {
                if(voiceRecordingThread != null && voiceRecordingThread.isAlive()) {
                    voiceRecordingThread.setStop();
                    SoundRecord(false);
                }
            }

            mTexture.resetMatrix();

            if(bIs_pause_ui) {

                bIs_pause_ui = false;
                update_pause_ui();

                btn_play_on_view.setVisibility(View.INVISIBLE);
                pauseViewUI.setVisibility(View.INVISIBLE);
                mTexture.setVisibility(View.VISIBLE);
            }

            bSurface_destroyed = false;
            clear_player_fragment(true);
        } else {
            // With the surface intact the stream keeps running silently, so returning to the page
            // is immediate.
            if(mMediaPlayer != null) {
                mMediaPlayer.setVolume(0);
            }
        }
    }


    /**
     * mbFinished is set first so loops and posted tasks stop before the full teardown, which runs
     * once.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mbFinished = true;

        if(bCleanup_processed != true) {
            bCleanup_processed = true;

            clear_player_fragment(false);
        }
    }


    /**
     * Covers the case where the view was never destroyed before the fragment; the flag keeps the
     * teardown from running twice.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if(bCleanup_processed != true) {
            bCleanup_processed = true;

            clear_player_fragment(false);
        }
    }




    /**
     * Called through the swipe notifier to show or hide the navigation hint.
     */
    @Override
    public void show_swipe_hint(boolean bshow) {
        cam_nav_layout.setVisibility(bshow ? View.VISIBLE: View.INVISIBLE);
    }


    // b == true: read the stored value of the mode; otherwise store value and refresh the UI on change
    private synchronized int getSetMode(boolean b, int mode, int value) {
        // Modes: 0 is SD mount status, 1 the record run state, 2 the stream operation state. A
        // read returns the cached value, or -1 for any other mode; a write returns 0. Writes to
        // mode 0 redraw on every change, while writes to modes 1 and 2 skip the redraw while a
        // SettingThread is running.
        int val = -1;
        if (b) {
            switch (mode) {
                case 0:
                    return SDCardMount_status;
                case 1:
                    return RecordRun;
                case 2:
                    return RtspOp;
            }
            return val;
        }
        else {
            switch (mode) {
                case 0:
                    // The redraw is posted only when the value changes, so the 10-second poll does
                    // not redraw every time.
                    if (value != SDCardMount_status) {
                        SDCardMount_status = value;
                        mPlayerActivity.runOnUiThread(sdCardRunnable);
                    }
                    break;
                case 1:
                    // During a settings change the value is stored silently; the SettingThread
                    // result then sets and draws the final state.
                    if (mSettingsThreadIsRun) RecordRun = value;
                    else {
                        if (value != RecordRun) {
                            RecordRun = value;
                            mPlayerActivity.runOnUiThread(sdCardRunnable);
                        }
                    }
                    break;
                case 2:
                    if (mSettingsThreadIsRun) RtspOp = value;
                    else {
                        if (value != RtspOp) {
                            RtspOp = value;
                            mPlayerActivity.runOnUiThread(rtspRunnable);
                        }
                    }
                    break;
            }
        }

        return 0;
    }


    /**
     * Applies an SD-recording (mode 0) or stream (mode 1) on/off value on the camera. Construction
     * happens on the UI thread; run sends the query, keeps the dialog up at least 1.5 s and
     * handles the result on the UI thread.
     */
    class SettingThread extends Thread {
        int m_mode;
        int m_value;
        String addr;

        /**
         * The constructor raises mSettingsThreadIsRun at once, so polls arriving before the thread
         * even starts are already held back.
         */
        public SettingThread(int mode, int value) {
            mSettingsThreadIsRun = true;
            m_mode = mode;
            m_value = value;

            // The address comes from the channel chosen by result_of_check: the DDNS host with the
            // external port, or the local address with the HTTP port.
            if (_settingObj.iptimeCAM_connected_external) {
                addr = String.format("http://%s.iptimecam.com:%d",
                        _settingObj.iptimeCAM_ddns_host,
                        _settingObj.iptimeCAM_ext_http_port);
            }
            else {
                addr = String.format("http://%s:%d", _settingObj.ipCamAddr, _settingObj.iptimeCAM_http_port);
            }

            String msg = mode == 0 ?
                    (value == 1 ? "SD카드 녹화를 활성화 중입니다" : "SD카드 녹화를 중단 중입니다")
                    : (value == 1 ? "실시간 영상을 활성화 중입니다" : "실시간 영상을 중단 중입니다");

            showProgress(msg);
        }

        @Override
        public void run() {
            long last_t = System.currentTimeMillis();

            int res;
                String url = addr + "/cgi/iux_set.cgi";
                StringBuilder builder = new StringBuilder();

                if (m_mode == 0) {
                    // Recorded before sending so a captcha login can replay exactly this change.
                    captcha_setting_mode = (m_value == 1) ? 0 : 1;
                    builder.append("tmenu=record_event&smenu=record&service_name=ApplySchedule&Run=");
                    builder.append(m_value);
                }
                else {
                    // Stream changes use codes 2 and 3, matching the mapping in
                    // onCaptchaLoginFinished.
                    captcha_setting_mode = (m_value == 1) ? 2 : 3;
                    builder.append("tmenu=network&smenu=general&service_name=ApplyRtspOp&rtspOp=");
                    builder.append(m_value);
                }

                // Allows up to 15 s for the camera to apply the change.
                int reload_time = 15000;
                String resp = iptimeCamConnection.postQuery(_settingObj, url, builder.toString(), reload_time);

                // No reply gives -1, need_captcha gives -5, a reply containing ok is success, and
                // anything else is failure.
                if (resp == null) res = -1;
                else {
                    if (resp.equals("need_captcha")) res = -5;
                    else if (resp.contains("ok")) res = 0;
                    else res = 1;
                }

                // Pads short replies so the progress dialog does not flash; for example, a 400 ms
                // reply sleeps 1100 ms more.
                long t = System.currentTimeMillis() - last_t;
                long delay = 1500;
                if (t <= delay) {
                    try {
                        Thread.sleep(delay - t);
                    }
                    catch (Exception e) {

                    }
                }

                final int final_result = res;
                // Results are applied on the UI thread, after the dialog has been closed.
                mPlayerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        // After teardown the dialog is still closed, but nothing else is updated.
                        if (mbFinished) return;

                        switch (final_result) {
                            case 0:
                                if (m_mode == 0) {
                                    getSetMode(false, 1, m_value);
                                    img_sd_rec.setImageResource(m_value == 1 ? R.drawable.switch_new_on : R.drawable.switch_new_off);

                                }
                                else {
                                    // On success the new stream value is stored and playback is
                                    // started or stopped to match it.
                                    getSetMode(false, 2, m_value);
                                    img_rtsp.setImageResource(m_value == 1 ? R.drawable.switch_new_on : R.drawable.switch_new_off);
                                    request_streaming(m_value == 1);
                                }
                                break;

                            case -5:
                                // With a captcha dialog already showing, the pending change is
                                // dropped rather than queued.
                                if (captchaDialog != null && captchaDialog.isShowing()) {
                                    captcha_setting_mode = -1;
                                    break;
                                }

                                captchaDialog =
                                        new CaptchaDialog(mPlayerActivity, _settingObj, null, PlayerFragment.this, false, false);
                                captchaDialog.show();
                                break;

                            default:
                                noti_popup(getString(R.string.notification), "CAM과의 통신에 실패하였습니다", 0, null);
                                break;
                        }
                        // captcha_setting_mode survives only for the captcha case, so
                        // onCaptchaLoginFinished can replay the change.
                        if (final_result != -5) captcha_setting_mode = -1;
                        mSettingsThreadIsRun = false;
                    }
                });

        }
    }



    /**
     * Passing true clears the stopped message and reconnects. Passing false cancels any probe,
     * stops voice recording, leaves pause and drops the player, then calls refresh_player, which
     * now shows the stopped state because mbIsRtspRunning is false.
     */
    void request_streaming(boolean bStart) {
        mbIsRtspRunning = bStart;
        if (bStart) {
            tv_rtsp_stopped_msg.setVisibility(View.INVISIBLE);
            refresh_player();
        }
        else {
            // A running probe would otherwise start a player after the stream was switched off.
            if (check_cam_connectivity_thread != null &&
                    check_cam_connectivity_thread.getStatus() == AsyncTask.Status.RUNNING) {
                check_cam_connectivity_thread.cancel(true);
            }

            if (mbOnSound_recording && voiceRecordingThread != null && voiceRecordingThread.isAlive()) {
                voiceRecordingThread.setStop();
                SoundRecord(false);
            }

            if (bIs_pause_ui) {
                cancel_pause();
            }

            // Releases the player before refresh_player, which sees the flag and only shows the
            // stopped message.
            releasePlayer();

            refresh_player();

            mbVideoLoadOK = false;
            mbNowLoading = false;
            mTexture.invalidate();
        }
    }




    /**
     * Forces the live view back and restores volume 80 whatever the mute setting; the icons are
     * chosen after bIs_pause_ui is cleared, so they show pause.
     */
    void cancel_pause() {
        bIs_pause_ui = false;

        pauseViewUI.setImageBitmap(null);

        if (pauseBitmap != null && !pauseBitmap.isRecycled()) {
            pauseBitmap.recycle();
            pauseBitmap = null;
        }

        mTexture.resetMatrix();
        mTexture.setVisibility(View.VISIBLE);
        pauseViewUI.setVisibility(View.INVISIBLE);
        btn_play_on_view.setVisibility(View.INVISIBLE);

        vertical_sound_mute_btn.setImageResource(R.drawable.live_vertical_sound_on);
        hor_sound_mute_btn.setImageResource(R.drawable.sound_on);

        if (mMediaPlayer != null) mMediaPlayer.setVolume(80);
        // bIs_pause_ui is already false, so these always pick the pause images.
        int vertical_target_resource = bIs_pause_ui ? R.drawable.live_vertical_play : R.drawable.live_vertical_pause;
        int hor_target_resource = bIs_pause_ui ? R.drawable.live_play : R.drawable.live_pause;
        vertical_play_pause_btn.setImageResource(vertical_target_resource);
        hor_play_pause_btn.setImageResource(hor_target_resource);

        update_pause_ui();
    }


    /**
     * Saves a preview frame on request, under the same conditions as onPause uses.
     */
    public void request_snapshot_preview() {
        if (mbVideoLoadOK && !bPreviewSnapshotRun && mTexture != null) {
            new PreviewSnapshot().start();
        }
    }


    /**
     * Saves a downscaled latest frame per camera. The constructor grabs the bitmap on the calling
     * thread; run scales it, writes latest_scene.jpg and broadcasts snapshot_preview_notification.
     */
    class PreviewSnapshot extends Thread {
        Bitmap bitmap, scaledBitmap;
        String savedPath;

        /**
         * The flag is raised before the thread starts, so a second request made right away is
         * refused.
         */
        PreviewSnapshot() {
            bPreviewSnapshotRun = true;

            bitmap = mTexture.getBitmap();
            scaledBitmap = null;
        }

        /**
         * Every exit path clears bPreviewSnapshotRun.
         */
        @Override
        public void run() {
            if (bitmap != null) {
                int   width = mVideoWidth,
                        height = mVideoHeight;

                // Prefers the video's own size so the aspect ratio is right even if the texture is
                // stretched.
                boolean bVideoSizeValid = (width > 0 && height > 0);

                if (!bVideoSizeValid) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }

                int   bw = width,
                        bh = height;

                final int resolution = 1280;

                // Caps the longer side at 1280 and keeps the ratio; for example, 1920×1080 gives
                // ratio 0.5625, width 1280 and height 720, while 720×1280 stays 720×1280.
                if (bw > bh) { // 1280 resolution. 가로로 긴 이미지
                    float ratio = (float) bh / (float) bw;

                    if (bw > resolution) bw = resolution;
                    bh = (int) Math.ceil(ratio * bw);
                }
                else { // 세로로 긴 이미지
                    float ratio = (float) bw / (float) bh;

                    if (bh > resolution) bh = resolution;
                    bw = (int) Math.ceil(ratio * bh);
                }

                // A zero or negative size means the frame is unusable, so it is dropped.
                if (bw <= 0 || bh <= 0) { // 이미지가 잘못된 것
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }

                    bPreviewSnapshotRun = false;
                    return;
                }

                // Without a storage path nothing is written.
                String pathForRecord = Utils.getRecordPath(mPlayerActivity);
                if (pathForRecord == null) {
                    bPreviewSnapshotRun = false;
                    return;
                }

                scaledBitmap = Bitmap.createScaledBitmap(bitmap, bw, bh, false);

                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }

                if (scaledBitmap == null) {
                    bPreviewSnapshotRun = false;
                    return;
                }

                // Each camera serial gets its own latestScene folder, created if missing.
                savedPath = pathForRecord + "/" + mCamObj.serial + "/latestScene";
                File   dir = new File(savedPath);
                if (!dir.exists()) dir.mkdirs();

                String   path = savedPath + "/latest_scene.jpg",
                        tempPath = savedPath + "/latest_scene_tmp.jpg";

                // The JPEG is written to a temporary name first and then renamed over
                // latest_scene.jpg, so the final name is only given to a fully written file.
                try {
                    FileOutputStream   out = new FileOutputStream(tempPath);

                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();

                    File   file = new File(path), tempFile = new File(tempPath);

                    if (file.exists()) file.delete();
                    tempFile.renameTo(file);

                    // The broadcast tells listeners in the app that a new preview file exists.
                    LocalBroadcastManager.getInstance(mPlayerActivity).sendBroadcast(new Intent("snapshot_preview_notification"));
                }
                catch (Exception e) {

                }

                // The scaled copy is recycled here because nothing else holds it.
                if (scaledBitmap != null) {
                    if (!scaledBitmap.isRecycled()) {
                        try {
                            scaledBitmap.recycle();
                            scaledBitmap = null;
                        }
                        catch (Exception e) {
                            
                        }
                    }
                }
            }

            bPreviewSnapshotRun = false;
        }


    }


    /**
     * Playback does not depend on this callback; VLC gets the surface through attachViews instead.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {

    }


    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        return true;
    }


    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {

    }




    /**
     * Cancels the pending preset hide, the connectivity and channel probes and the storage thread,
     * closes progress, releases the player and stops a running clip. With bis_dead false (final
     * teardown) it also releases the pads and their bitmaps and interrupts the poller; onPause
     * passes true so those survive until the next resume.
     */
    private void clear_player_fragment(boolean bis_dead) {
        handler.removeCallbacks(hide_current_preset_location);

        // Cancelling the task means its onPostExecute does not run, so no player is created after
        // teardown.
        if ( check_cam_connectivity_thread != null && check_cam_connectivity_thread.getStatus() == AsyncTask.Status.RUNNING )
            check_cam_connectivity_thread.cancel(true);

        if ( checkVideo_connectivity != null ) {
            try {
                checkVideo_connectivity.cancelCheck();
            }
            catch ( Exception e ) {

            }
        }

        // Channel probes are only marked cancelled; their results are ignored from then on.
        cancelPrevThread();
        if ( check_iptime_cam_rec_storage != null && check_iptime_cam_rec_storage.isAlive() ) {
            check_iptime_cam_rec_storage.interrupt();
            check_iptime_cam_rec_storage.setStop();
        }

        hideProgress();

        releasePlayer();

        if ( recordVideo != null && recordVideo.isRecording() ) {
            recordVideo.stopRecord();
        }

        // Pad bitmaps and the poller are kept when the fragment may come back to the foreground.
        if (!bis_dead) {
            ptz_controller.release();
            ptz_hor_controller.release();
            Utils.releaseBitmap(baseBitmap);
            Utils.releaseBitmap(base_hor_bitmap);
            if ( mPeriodThread != null && mPeriodThread.isAlive() ) mPeriodThread.interrupt();
        }
    }


    /**
     * All view setup happens in onCreateView; nothing is deferred to here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }




    /*
     Network
     */
    private class PeriodThread extends Thread {
        /**
         * Fixed at construction from _camObj's channel, so a later channel change needs a new
         * PeriodThread.
         */
        private String addr;
        /**
         * Last parsed values, -1 until parsed. rtsp_operation becomes -2 once the camera's reply
         * lacks the field, which stops that poll for good.
         */
        int   sd_mount = -1, record_on = -1, rtsp_operation = -1;

        /**
         * Uses the external DDNS host and port when the channel race chose external, otherwise the
         * local address and HTTP port.
         */
        public PeriodThread() {
            if ( _camObj.iptimeCAM_connected_external ) {
                addr = String.format("http://%s.iptimecam.com:%d",
                        _camObj.iptimeCAM_ddns_host,
                        _camObj.iptimeCAM_ext_http_port);
            }
            else {
                addr = String.format("http://%s:%d", _camObj.ipCamAddr, _camObj.iptimeCAM_http_port);
            }
        }

        /**
         * Every 10 s while in the foreground, reads the SD and stream state and stores them
         * through getSetMode, which redraws the switches when a value changes. The loop ends when
         * mbFinished is set or an interrupt breaks the sleep.
         */
        @Override
        public void run() {
            while ( !mbFinished ) {
                // In the background the thread keeps sleeping without querying.
                if ( mbIsAcitvityOnForeground ) {
                    if ( get_sdcard_rec_status() == 0 ) {
                        getSetMode(false, 0, sd_mount);
                        getSetMode(false, 1, record_on);
                    }

                    // -2 means the camera has no stream-op entry, so that query is skipped.
                    if ( rtsp_operation != -2 ) {
                        int   res = get_rtsp_op();
                        if ( res == 0 ) {
                            getSetMode(false, 2, rtsp_operation);
                        }
                    }
                }

                // An interrupt, as sent by clear_player_fragment, throws here and ends the thread.
                try {
                    Thread.sleep( 10000 );
                }
                catch ( Exception e ) {
                    break;
                }
            }
        }

        /**
         * Sends the status query first and the config query for the record state only when the
         * card is mounted. It returns 0 when everything needed was parsed and -1 otherwise; an
         * unmounted card leaves record_on as it was.
         */
        int get_sdcard_rec_status() {
            String   url = addr + "/cgi/iux_get.cgi?tmenu=record_event&smenu=record&act=status";

            String resp = iptimeCamConnection.getQuery(_camObj, url, 10000);
            if(resp != null) {
                if(parse_json(0, resp) == true) {
                    // An unmounted card has no record state worth reading, so success is returned
                    // after the first query.
                    if(sd_mount == 1) {
                        url = addr + "/cgi/iux_get.cgi?tmenu=record_event&smenu=record&act=config";

                        resp = iptimeCamConnection.getQuery(_camObj, url, 10000);
                        if(resp != null) {
                            if(parse_json(1, resp) == true) {
                                return 0;
                            }
                        }
                    }
                    else {
                        return 0;
                    }
                }
            }

            return -1;

        }

        /**
         * Returns 0 only when the reply parses; a reply without the field still counts as parsed,
         * with rtsp_operation set to -2.
         */
        int get_rtsp_op() {
            String   url = addr + "/cgi/iux_get.cgi?tmenu=camera&smenu=rtsp_setup&act=config";
            
            String resp = iptimeCamConnection.getQuery(_camObj, url, 10000);

            if ( resp != null ) {
                if ( parse_json(2, resp) == true ) {
                    return 0;
                }
                else {
                    return -1;
                }
            }
            else {
                return -1;
            }
        }

        /**
         * Fills one field per query type and returns false on malformed JSON, leaving that field
         * unchanged.
         */
        boolean parse_json(int json, String resp) {
            switch (json){
                case 0:
                    try {
                        JSONObject root = new JSONObject( resp );
                        JSONObject jo = root.getJSONObject("SDCARD");
                        String mount = jo.getString("Mount");

                        sd_mount = ( mount.equals("yes") ) ? 1 : 0;
                    }
                    catch ( Exception e ) {
                        return false;
                    }
                    break;
                case 1:
                    try {
                        JSONObject root = new JSONObject( resp );
                        JSONObject jo = root.getJSONObject("RECORD");

                        record_on = jo.getInt("RUN");
                    }
                    catch ( Exception e ) {
                        return false;
                    }
                    break;
                case 2:
                    try {
                        JSONObject root = new JSONObject( resp );
                        JSONObject monitorJson = root.getJSONObject("NETINFO");

                        try {
                            rtsp_operation = monitorJson.getInt("RTSPOp");
                        }
                        catch ( Exception e ) {
                            rtsp_operation = -2; // no RTSPOp entry: stop polling it
                        }
                    }
                    catch ( Exception e ) {
                        return false;
                    }
                    break;
            }

            return true;
        }
    }


    /**
     * Toggles mirror (mode 0) or flip (mode 1). The wanted combination is captured at construction
     * and sent as ApplyVideoMode, and only on success are bMirrorOn and bFlipOn updated and the
     * pads adjusted.
     */
    private class video_mode_thread extends Thread {
        int m_Mode;
        int result;
        boolean bMirror;
        boolean bFlip;

        /**
         * The wanted state is computed here, on the UI thread, from the current flags, so a
         * concurrent change cannot alter it mid-request.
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
        /**
         * Uses mCamObj's channel fields, which Check_Cam_Connectivity sets, to pick the external
         * or local address.
         */
        @Override
        public void run() {
            String ajax_url = (mCamObj.iptimeCAM_connected_external) ?
                    (String.format("http://%s.iptimecam.com:%d", mCamObj.iptimeCAM_ddns_host, mCamObj.iptimeCAM_ext_http_port)) :
                    (String.format("http://%s:%d", mCamObj.ipCamAddr, mCamObj.iptimeCAM_http_port));

            ajax_url += "/cgi/iux_set.cgi";

            String query_str = "";

            StringBuilder query_str_sb = new StringBuilder();
            query_str_sb.append(query_str);

            query_str_sb.append("tmenu=player&smenu=live&service_name=ApplyVideoMode&mode=");

            // Bits: mirror adds 1 and flip adds 2; for example, both on gives 3, sent as
            // flipmirror, with 90r appended when rotated.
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


            // No reply leaves result at -1, which only restores the button images.
            String resp = iptimeCamConnection.postQuery(mCamObj, ajax_url, query_str, 10000);
            if (resp != null) {
                if (resp.equals("need_captcha")) {
                    result = -5;
                } else {
                    result = (resp.contains("ok")) ? 0 : 1;
                    if (result == 0) {
                        try {Thread.sleep(2000); } catch (Exception e) {}
                    }
                }
            }

            // The outcome is applied on the UI thread and skipped after teardown.
            mPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mbFinished) {
                        return;
                    }

                    // Cleared for every outcome so PTZ and preset input works again.
                    mVideoMode_on_setting = false;

                    switch (result) {
                        case -5:
                            if (captchaDialog != null && captchaDialog.isShowing()) {
                                return;
                            }

                            captchaDialog = new CaptchaDialog(mPlayerActivity, mCamObj, null, PlayerFragment.this, false, false);
                            captchaDialog.show();
                            break;
                        // Success adopts the new mode, then reflects the pad axes to match it.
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
     * Runs in two phases, each retried every 2 s until it succeeds or mbFinished is set. First the
     * PTZ position, where x -2048 means no PTZ support, shows or hides the pad features and sets
     * mbPtz_get_init_pos. Then the video mode enables mirror, flip and settings and applies a
     * known mode to the pad.
     */
    private class check_ptz_init_position extends Thread {
        private ipCAM_Obj pCamObj;
        private String addr;
        private Point init_positon;

        /**
         * The address is fixed at construction from the object's channel, like the other polling
         * threads.
         */
        public check_ptz_init_position(ipCAM_Obj camObj) {
            pCamObj = camObj;
            init_positon = null;
            if (pCamObj.iptimeCAM_connected_external) {
                addr = String.format("http://%s.iptimecam.com:%d", pCamObj.iptimeCAM_ddns_host, pCamObj.iptimeCAM_ext_http_port);
            } else {
                addr = String.format("http://%s:%d", pCamObj.ipCamAddr, pCamObj.iptimeCAM_http_port);
            }
        }
        @Override
        public void run() {
            while (!mbFinished) {
                init_positon = iptimeCamConnection.requestPTZ_position(pCamObj);
                // No position yet: wait 2 s and ask again.
                if (init_positon == null) {
                    try { Thread.sleep(2000); } catch (Exception e) {}
                    continue;
                }

                // init_positon is a field, so the runnable reads the value from the poll that
                // succeeded.
                mPlayerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mbFinished) {
                            return;
                        }

                        // The support decision is made once from this first reply.
                        bipTIME_CAM_support_ptz = (init_positon.x != -2048);

                        // With PTZ support both pads are enabled and the status and preset rows
                        // appear; in landscape the pad background follows the title bar.
                        if (bipTIME_CAM_support_ptz) {
                            set_ptz_positon(init_positon);

                            boolean bShowPanel = (title_layout.getVisibility() == View.VISIBLE);
                            ptz_controller.set_pt_support_flag(1);
                            preset_layout.setVisibility(View.VISIBLE);
                            ptz_status.setVisibility(View.VISIBLE);

                            ptz_hor_controller.set_pt_support_flag(1);
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                hor_ptz_background_layout.setVisibility((bShowPanel) ? View.VISIBLE : View.INVISIBLE);
                                ptz_layout.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            ptz_controller.set_pt_support_flag(0);
                            ptz_hor_controller.set_pt_support_flag(0);
                        }

                        // Set in both branches, so input checks pass even when PTZ is unsupported;
                        // the touch listener then rejects touches on its own.
                        mbPtz_get_init_pos = true;
                    }
                });

                break;
            }

            // The video mode is read only after the position, so get_video_mode's flags and the
            // first position are both ready for the reconciliation below.
            while (!mbFinished) {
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

                        // get_video_mode may have found the stream switched off, so the stopped
                        // state is shown.
                        if (!mbIsRtspRunning) {
                            set_rtsp_off_status();
                        }

                        btn_mirror.setAlpha(1f);
                        btn_hor_mirror.setAlpha(1f);
                        btn_flip.setAlpha(1f);
                        btn_hor_flip.setAlpha(1f);

                        iptime_cam_setting_btn.setEnabled(true);
                        iptime_cam_setting_btn.setAlpha(1f);

                        // A recognised mode reconciles the pad with the first position as the
                        // reported axis.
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
         * Reads the live-player config: the mode string sets mirror, flip and rotation, and a 90r
         * suffix sets rotation, which this method never clears. It returns 1 for a recognised
         * mode, -1 otherwise or when there is no reply, and -5 on need_captcha. The same reply
         * also flags a stream that is off and whether pt_init_support exists.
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

                    // An unrecognised mode string leaves all the flags as they were.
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

                    // Any RTSPOp other than 1 marks the stream as off; a missing or malformed
                    // entry is ignored.
                    try {
                        JSONObject NETINFO_obj = j.getJSONObject("NETINFO");
                        if (Integer.parseInt(NETINFO_obj.getString("RTSPOp")) != 1) {
                            mbIsRtspRunning = false;
                        }
                    } catch (Exception e) {};

                    // The presence of pt_init_support alone enables mode-6 center requests.
                    try {
                        JSONObject PTZ_obj = j.getJSONObject("PTZ");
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
    * Finds out whether NAS recording and the SD card are set up. Mode 0 (start-up) retries every 3
    * s until both statuses are known; mode 1 (user request) tries once and reports through a popup
    * or a captcha dialog. It also starts check_ptz_init_position the first time it runs.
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

        /**
         * Both statuses are reset at the start, so every run queries both again.
         */
        @Override
        public void run() {

            // -1 is the "unknown" value the queries below fill in.
            iptime_cam_obj.nas_nvr_status = -1;
            iptime_cam_obj.sd_card_status = -1;
            boolean bNeedCaptcha = false;

            while (!bStop) {
                // The session id is refreshed from the shared NAS session store before each round.
                iptime_cam_obj.m_session_id = MainActivity.getSetNASSession(0, iptime_cam_obj, null);
                boolean external = iptime_cam_obj.iptimeCAM_connected_external;

                int addr_type = (external) ? 1 : 0;
                if (addr_type != -1) {
                    String addr;
                    if (addr_type == 0) {
                        addr = String.format("http://%s:%d", iptime_cam_obj.ipCamAddr, iptime_cam_obj.iptimeCAM_http_port);
                    } else {
                        addr = String.format("http://%s.iptimecam.com:%d", iptime_cam_obj.iptimeCAM_ddns_host, iptime_cam_obj.iptimeCAM_ext_http_port);
                    }
                    // Started here once; the field keeps later storage checks from starting a
                    // second one.
                    if (ptz_init_position_thread == null) {
                        ptz_init_position_thread = new check_ptz_init_position(iptime_cam_obj);
                        ptz_init_position_thread.start();
                    }

                    // Each status is queried only while still unknown, so a retry round repeats
                    // only the missing query.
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

                                    // NAS counts as registered only when address, registration
                                    // name and user name are all non-empty; a parse error leaves
                                    // the status at -1 for another try.
                                    if (nas_addr.length() > 0 && nas_mount.length() > 0 && usrid.length() > 0) {
                                        iptime_cam_obj.nas_nvr_status = 1;
                                        // Input type 0 marks an address in the fixed domain form,
                                        // matching how initAndFill_CamInfo rebuilds it.
                                        iptime_cam_obj.nas_inputtype = (nas_addr.endsWith(".ipdisk.co.kr")) ? 0 : 1;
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

                    // SD status becomes 1 for a mounted card and 0 otherwise; need_captcha leaves
                    // it unknown and sets the captcha flag.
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


                // Mode 1 reports after one round, whatever the outcome.
                if (m_Mode != 0) {
                    set_rec_file_available_check(iptime_cam_obj.sd_card_status, iptime_cam_obj.nas_nvr_status, bNeedCaptcha);
                    break;
                } else if (iptime_cam_obj.sd_card_status == -1 || iptime_cam_obj.nas_nvr_status == -1) {
                    // In mode 0 a captcha need marks both statuses -5 and enables both buttons; a
                    // press then finds the status neither 0 nor 1, runs the mode-1 check and
                    // reaches the captcha dialog.
                    if (bNeedCaptcha) {
                        iptime_cam_obj.nas_nvr_status = -5;
                        iptime_cam_obj.sd_card_status = -5;
                        set_rec_file_enabled(1, 1);
                        break;
                    }
                    try {Thread.sleep(3000);} catch (Exception e) {}
                    continue;
                }

                // Both statuses known: enable each button that has storage behind it and stop.
                set_rec_file_enabled(iptime_cam_obj.sd_card_status, iptime_cam_obj.nas_nvr_status);
                break;
            }
        }
        /**
         * bStop is checked before and after the hop to the UI thread, so a stopped check never
         * touches the views.
         */
        void set_rec_file_enabled(int final_sd_card, int final_nvr_status) {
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
       /**
        * Reports a user-requested check: captcha first, then failure when either status is still
        * unknown, otherwise a confirmation with the buttons updated.
        */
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
                   // Access mode 0 and bipTIME_cam_check_storage make a successful login rerun
                   // this check.
                   if (bNeedCaptcha) {
                       iptime_cam_obj.record_storage_access_mode = 0;
                       if (captchaDialog != null && captchaDialog.isShowing()) {
                           bipTIME_cam_check_storage = false;
                           return;
                       }
                       bipTIME_cam_check_storage = true;
                       captchaDialog = new CaptchaDialog(mPlayerActivity, iptime_cam_obj, null, PlayerFragment.this, false, false);
                       captchaDialog.show();
                       return;
                   }

                   bipTIME_cam_check_storage = false;
                   // Either status still unknown: both are reset so the next press checks again,
                   // and failure is reported.
                   if (final_sd_card == -1 || final_nvr_status == -1) {
                       iptime_cam_obj.nas_nvr_status = -1;
                       iptime_cam_obj.sd_card_status = -1;
                       noti_popup(getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
                       return;
                   }


                   // The confirmation is shown even when neither storage is set up; the buttons
                   // then stay disabled.
                   noti_popup(getString(R.string.notification), "SD카드 및 NAS 녹화 등록정보가 확인 되었습니다.", 0, null);
                   show_iptime_cam_sdcard_btn.setEnabled((final_sd_card == 1));
                   show_iptime_cam_sdcard_btn.setAlpha((final_sd_card == 1) ? 1.0f : 0.3f);

                   show_nas_btn.setEnabled((final_nvr_status == 1));
                   show_nas_btn.setAlpha((final_nvr_status == 1) ? 1.0f : 0.3f);

               }
           });
       }

    }


    /**
     * Decides the stream address before playback. With a known address it only rechecks that
     * address, or for an external location-3 camera re-reads the DDNS registration in case the
     * ports changed. Otherwise it resolves the host, tries local and remote paths in turn, and
     * onPostExecute either starts the player or retries through refresh_player after 2 s.
     */
    private class Check_Cam_Connectivity extends AsyncTask<Void, Void, Boolean> {
        private boolean bNeedCheckLocalAndRemoteAddress;
        private String strIPAddress;
        private int port;
        private boolean mbWrongAccountDetected = false;
        /**
         * Shadows the fragment's mCamObj; callers pass the fragment's own object, so the port and
         * external-flag writes here land on it.
         */
        private ipCAM_Obj mCamObj;
        // constructor
        public Check_Cam_Connectivity(ipCAM_Obj target_cam_obj){
            // The constructor runs on the calling thread and only resets the per-run state.
            mCamObj = target_cam_obj;
            strIPAddress = null;
            bNeedCheckLocalAndRemoteAddress = false;
            mbWrongAccountDetected = false;
        }

        /**
         * On the UI thread: marks loading, shows the spinner (hidden behind the swipe guide while
         * it is up) and decides whether a remote fallback exists. Location 3 needs a DDNS host and
         * email; location 2 needs an external port and IP.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mbNowLoading = true;
            mbVideoLoadOK = false;
            video_loading_layout.setVisibility(View.VISIBLE);
            boolean bGuideVisible = isViewVisibile(swipe_guide_layout);
            if (bipTIME_CAM){
                tv_video_loading.setText(bUse_Streaming_quality_HD ? "영상을 준비 중 입니다 (HD)" : "영상을 준비 중 입니다 (SD)");
                if (bGuideVisible)
                    tv_guide_loading.setText(bUse_Streaming_quality_HD ? "영상을 준비 중 입니다 (HD)" : "영상을 준비 중 입니다 (SD)");
                btn_quality_iptime_streaming.setEnabled(false);
                btn_quality_iptime_streaming.setAlpha((float) 0.3);
            }

            if (waiting.getAnimation() != null)
                waiting.clearAnimation();
            waiting.startAnimation(PlayerFragment.this.getRotationAni());

            // While the guide is up the normal loading layout is made transparent and the guide's
            // own spinner runs instead.
            if (bGuideVisible){
                video_loading_layout.setAlpha((float) 0.0);
                tv_guide_loading.setVisibility(View.VISIBLE);
                img_guide_waiting.setVisibility(View.VISIBLE);
                if (img_guide_waiting.getAnimation() != null)
                    img_guide_waiting.clearAnimation();
                img_guide_waiting.startAnimation(getRotationAni());
            }else{
                video_loading_layout.setAlpha((float) 1.0);
            }

            // Created once and reused by every later check.
            if (checkVideo_connectivity == null)
                checkVideo_connectivity = new CheckVideo_Connectivity();
            if (mCamObj.location == 3) {
                if (mCamObj.iptimeCAM_ddns_host != null && mCamObj.iptimeCAM_ddns_host.length() > 0 &&
                    mCamObj.iptimeCAM_email != null && mCamObj.iptimeCAM_email.length() > 0)
                    bNeedCheckLocalAndRemoteAddress = true;
            }else if (mCamObj.location == 2) {
                if (mCamObj.ext_port > 0 && mCamObj.nas_ext_ip != null && mCamObj.nas_ext_ip.length() > 0)
                    bNeedCheckLocalAndRemoteAddress = true;
            }
        }

        /**
         * HTTP streams are checked by URL and RTSP streams by sending a command with the
         * credentials. Any non-zero result is a failure, and 401 also sets mbWrongAccountDetected,
         * which onPostExecute turns into a popup that closes the player.
         */
        private boolean checkConnection(String strIPaddr, int nPort){
            int nConnectivity;
            String streaming_url = getStreamingUrl(mCamObj, strIPaddr, nPort);
            boolean bOK = true;
            if (mCamObj.nUseStreamHttp == 1)
                nConnectivity = checkVideo_connectivity.check_streaming_server(streaming_url);
            else
                nConnectivity = checkVideo_connectivity.check_rtsp_command(strIPaddr, nPort, mCamObj.strSource, mCamObj.mCam_ID, mCamObj.mCam_PW);
            if (nConnectivity != 0) {
                bOK = false;
                if (nConnectivity == 401)
                    mbWrongAccountDetected = true;
            }
            return bOK;
        }

        /**
         * The registration info is split on '/' and its third and fourth fields are read as the
         * external HTTP and RTSP ports; both must parse to positive numbers. The DDNS host is then
         * resolved to IPv4 within 8 s and the stream probed; on success the address, port and any
         * changed HTTP port are stored and 0 is returned, otherwise -1.
         */
        int check_iptime_cam_ddns_changes(){
            String ret = iptimeCamConnection.get_ddns_register_info(mCamObj.iptimeCAM_ddns_host, mCamObj.iptimeCAM_email);
            if (ret != null && ret.length() > 0){
                // At least four fields are needed, because indexes 2 and 3 are read.
                String[] token = ret.split("/");
                if (token != null && token.length > 3){
                    int ext_http_port = -1;
                    int ext_rtsp_port = -1;
                    try{
                        ext_http_port = Integer.parseInt(token[2]);
                        ext_rtsp_port = Integer.parseInt(token[3]);
                    }catch (Exception ee){}

                    // A field that does not parse leaves its port at -1, which ends the attempt
                    // here.
                    if (ext_http_port > 0 && ext_rtsp_port > 0) {
                        try {
                            // resolve the DDNS host to an IPv4 address, giving up after 8 seconds
                            ExecutorService ddns_lookup_executor = Executors.newSingleThreadExecutor();
                            // The lookup runs on its own single-thread executor so the wait can be
                            // bounded.
                            Future<InetAddress> ddns_lookup = ddns_lookup_executor.submit(new Callable<InetAddress>() {
                                @Override
                                public InetAddress call() {
                                    InetAddress inet_address = null;
                                    try {
                                        InetAddress[] inetAddress = InetAddress.getAllByName(mCamObj.iptimeCAM_ddns_host + ".iptimecam.com");
                                        if (inetAddress != null) {
                                            for (InetAddress address : inetAddress) {
                                                if (address instanceof Inet4Address)
                                                    return address;
                                            }
                                        }
                                    } catch (Exception ee) {
                                    }
                                    return inet_address;
                                }
                            });
                            // shutdown lets the worker end after the lookup; get then waits at
                            // most 8 s, and a timeout is caught below as a failure.
                            ddns_lookup_executor.shutdown();
                            // Only the first IPv4 address found is used; none gives null.
                            InetAddress inet_addr = ddns_lookup.get(8000, TimeUnit.MILLISECONDS);
                            if (inet_addr != null) {
                                String ip_addr = inet_addr.getHostAddress();
                                if (ip_addr != null) {
                                    if (checkConnection(ip_addr, ext_rtsp_port)) {
                                        m_streaming_ip_addr = ip_addr;
                                        m_streaming_port = ext_rtsp_port;
                                        if (mCamObj.iptimeCAM_ext_http_port != ext_http_port)
                                            mCamObj.iptimeCAM_ext_http_port = ext_http_port;
                                        return 0;
                                    }
                                }
                            }
                        } catch (Exception ee) {
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * Runs off the UI thread and returns true when a usable address and port were found, which
         * onPostExecute reads.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Fast path for reconnects: the address found earlier is rechecked without resolving
            // again.
            if (m_streaming_ip_addr != null && m_streaming_port != -1) {
                // External bipTIME_CAM connections re-read the DDNS registration instead, since
                // the external ports may have changed.
                if (mCamObj.location == 3 && mCamObj.iptimeCAM_connected_external){
                    int retCode = check_iptime_cam_ddns_changes();
                    return retCode == 0 ? true : false;
                }
                return checkConnection(m_streaming_ip_addr, m_streaming_port);
            }
            // The host lookup runs on its own executor so it can be abandoned after 8 s; only IPv4
            // addresses are accepted.
            InetAddress inet_addr = null;
            // Shut down in the finally block, so the lookup thread is released on every path.
            ExecutorService lookup_executor = Executors.newSingleThreadExecutor();
            try {
                inet_addr = lookup_executor.submit(new Callable<InetAddress>() {
                    @Override
                    public InetAddress call() {
                        InetAddress inet_address = null;
                        try {
                            InetAddress[] inetAddress = InetAddress.getAllByName(mCamObj.ipCamAddr);
                            if (inetAddress != null) {
                                for (InetAddress address : inetAddress) {
                                    if (address instanceof Inet4Address) {
                                        return address;
                                    }
                                }
                            }
                        } catch (Exception ee) {
                        }
                        return inet_address;
                    }
                }).get(8000, TimeUnit.MILLISECONDS);
                // Without a remote fallback, an unresolved host ends the check as a failure.
                if (inet_addr == null){
                    if (bNeedCheckLocalAndRemoteAddress == false)
                        return false;
                }
                strIPAddress = inet_addr.getHostAddress();
            }catch (Exception ee){
                if (bNeedCheckLocalAndRemoteAddress == false)
                    return false;
            } finally {
                lookup_executor.shutdown();
            }
            // The same rule applies when the lookup threw and left no address.
            if (strIPAddress == null){
                if (bNeedCheckLocalAndRemoteAddress == false)
                    return false;
            }
            if (strIPAddress == null)
                strIPAddress = "";

            boolean bResult = false;
            long st_time = System.currentTimeMillis();
            // Location 3 tries local first when on Wi-Fi, then the DDNS address, then local again
            // when not on Wi-Fi.
            if (mCamObj.location == 3) {
                mCamObj.iptimeCAM_connected_external = false;
                port = mCamObj.iptimeCAM_rtsp_port;
                // The Wi-Fi state decides whether local is tried first or last.
                boolean bIsWiFiConnected = iptimeCamConnection.isConnectedWiFi(mPlayerActivity);
                if (bIsWiFiConnected) {
                    if (checkConnection(strIPAddress, port)) {
                        return true;
                    }
                }

                // The remote path reads the same slash-separated registration record as
                // check_iptime_cam_ddns_changes.
                if (bNeedCheckLocalAndRemoteAddress) {
                    String ret = iptimeCamConnection.get_ddns_register_info(mCamObj.iptimeCAM_ddns_host, mCamObj.iptimeCAM_email);
                    if (ret != null && ret.length() > 0) {
                        String[] token = ret.split("/");
                        if (token != null && token.length > 3) {
                            int ext_http_port = -1;
                            int ext_rtsp_port = -1;
                            try {
                                int parsed_http_port = Integer.parseInt(token[2]);
                                ext_rtsp_port = Integer.parseInt(token[3]);
                                ext_http_port = parsed_http_port;
                            } catch (Exception ee) {
                            }

                            if (ext_http_port > 0 && ext_rtsp_port > 0) {
                                try {
                                    // resolve the DDNS host to an IPv4 address, giving up after 8 seconds
                                    ExecutorService ddns_lookup_executor = Executors.newSingleThreadExecutor();
                                    // Same bounded IPv4 lookup of the DDNS host as in
                                    // check_iptime_cam_ddns_changes.
                                    Future<InetAddress> ddns_lookup = ddns_lookup_executor.submit(new Callable<InetAddress>() {
                                        @Override
                                        public InetAddress call() {
                                            InetAddress inet_address = null;
                                            try {
                                                InetAddress[] inetAddress = InetAddress.getAllByName(mCamObj.iptimeCAM_ddns_host + ".iptimecam.com");
                                                if (inetAddress != null) {
                                                    for (InetAddress address : inetAddress) {
                                                        if (address instanceof Inet4Address)
                                                            return address;
                                                    }
                                                }
                                            } catch (Exception ee) {
                                            }
                                            return inet_address;
                                        }
                                    });
                                    ddns_lookup_executor.shutdown();
                                    inet_addr = ddns_lookup.get(8000, TimeUnit.MILLISECONDS);
                                    if (inet_addr != null) {
                                        String ip_addr = inet_addr.getHostAddress();
                                        if (ip_addr != null) {
                                            if (checkConnection(ip_addr, ext_rtsp_port)) {
                                                // A remote success records the external channel,
                                                // address, RTSP port and HTTP port for later
                                                // requests.
                                                mCamObj.iptimeCAM_connected_external = true;
                                                strIPAddress = ip_addr;
                                                port = ext_rtsp_port;
                                                mCamObj.iptimeCAM_ext_http_port = ext_http_port;
                                                return true;
                                            }
                                        }
                                    }
                                } catch (Exception ee) {
                                }
                            }
                        }
                    }
                }
                // A 401 from an earlier probe stops further attempts.
                if (mbWrongAccountDetected) {
                    return false;
                }else {
                    // Off Wi-Fi the local address is tried last; on Wi-Fi it has already failed.
                    if (!bIsWiFiConnected) {
                        if (checkConnection(strIPAddress, port)) {
                            return true;
                        }
                    }
                }
            }else {
                // Other locations try the camera's own port, then for location 2 the NAS external
                // IP and port when local fails.
                port = mCamObj.port;
                bResult = checkConnection(strIPAddress, port);
                if (mbWrongAccountDetected)
                    return false;else
                    if (bResult == false){  //if local address connection fails
                        // bNeedCheckLocalAndRemoteAddress is true only for location 2 here, so
                        // locations 0 and 1 have no fallback.
                        if (bNeedCheckLocalAndRemoteAddress){
                            strIPAddress = mCamObj.nas_ext_ip;
                            port = mCamObj.ext_port;
                            bResult = checkConnection(strIPAddress, port);
                        }
                    }
            }
            // Makes the slower path take at least about half a second: when it took under 500 ms
            // it sleeps 500 ms more, so 200 ms becomes 700 ms.
            long interval = System.currentTimeMillis()-st_time;
            if (interval<500)	{
                try{
                    Thread.sleep(500);
                }
                catch(Exception e){
                }
            }
            return bResult;
        }

        /**
         * A cancelled check only clears the loading flag; no retry is scheduled.
         */
        @Override
        protected void onCancelled(Boolean aBoolean) {
            mbNowLoading = false;
        }

        /**
         * Ignored after teardown or in the background. On success the probed address is stored the
         * first time, so later reconnects use the fast path.
         */
        @Override
        protected void onPostExecute(Boolean getCamConnectivity) {
            mbNowLoading = false;
            if (mbFinished || !mbIsAcitvityOnForeground)
                return;
            // A wrong account is treated as fatal: the popup's confirm closes the player activity.
            if (mbWrongAccountDetected){
                noti_popup(getString(R.string.notification),
                        "CAM의 사용자 계정 또는 암호가 잘못되었습니다. CAM 정보를 수정 후 다시 시도하세요",
                        0,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mNotiPopup.dismiss();
                                mPlayerActivity.finish();
                            }
                        });
                return;
            }
            // The quality button is enabled only once a connection has succeeded and the view is
            // not paused.
            if (getCamConnectivity) {
                if (bipTIME_CAM && bIs_pause_ui == false){
                    btn_quality_iptime_streaming.setEnabled(true);
                    btn_quality_iptime_streaming.setAlpha((float) 1.0);
                }

                // A stored address from an earlier success is reused, and the check may have
                // updated its port fields.
                if (m_streaming_ip_addr != null && m_streaming_port != -1)
                    mFilePath = getStreamingUrl(mCamObj, m_streaming_ip_addr, m_streaming_port);
                else {
                    m_streaming_ip_addr = strIPAddress;
                    m_streaming_port = port;
                    mFilePath = getStreamingUrl(mCamObj, strIPAddress, port);
                }
                createPlayer(mFilePath);
            } else {
                // A failed check retries through refresh_player after 2 s, which again checks the
                // teardown and foreground state.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mbFinished)
                            return;
                        refresh_player();
                    }
                }, 2000);
            }
        }
    }



    /**
     * Records 8 kHz mono 16-bit PCM into a temporary file until isRecording drops, then uploads it
     * with send_file, retrying once after a session refresh. A stop request or teardown deletes
     * the file without uploading. Every path ends by hiding the voice overlay on the UI thread.
     */
    class VoiceRecordingThread extends Thread
    {
        private AudioRecord mAudioRecord = null;
        private String mFilePath;
        private long mTotalRecordedBytes;
        /**
         * Recording format: 8000 samples per second, mono, 16-bit, so each second is 16000 bytes.
         */
        private int mSampleRate = 8000;
        private int mChannelCount = AudioFormat.CHANNEL_IN_MONO;
        private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        private int mBufferSize;
        /**
         * Set by setStop from onPause or request_streaming, and it means "discard"; a normal stop
         * only clears isRecording and uploads.
         */
        private boolean bStopRecording = false;
        private int mAudioSource;

        public VoiceRecordingThread()
        {
            bStopRecording = false;
        }

        public void setStop()
        {
            bStopRecording = true;
        }

        /**
         * mFilePath here is the thread's own temp path and shadows the fragment's stream URL.
         */
        public void run()
        {
            // The activity decides whether to record from the voice-recognition source or the
            // plain microphone.
            mAudioSource = mPlayerActivity.get_voice_recording_use_voice_recognition() ?  MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC;

            mTotalRecordedBytes = 0;
            String record_path =  Utils.getRecordPath(mPlayerActivity);
            if(record_path == null)
            {
                mPlayerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        SoundRecord(false);

                        if(img_rec_sound_send_waiting.getAnimation() != null)
                            img_rec_sound_send_waiting.clearAnimation();
                        rec_sound_display_layout.setVisibility(View.INVISIBLE);
                    }
                });

                return;
            }

            // The temp folder is created if missing; the file name is fixed, so each recording
            // overwrites the last.
            record_path += "/temp";
            File file = new File(record_path);
            if(file.exists() == false)
                file.mkdirs();

            // Opening the stream truncates any earlier file at this path.
            mFilePath = record_path + "/record_file.tmp";

            boolean bIsCreated = false;
            FileOutputStream outS = null;
            try {
                outS = new FileOutputStream(mFilePath);
                bIsCreated = true;
            } catch (Exception e) {

            }

            boolean bIsRecorded = false;
            if (bIsCreated) {
                try {
                    // The buffer is the platform minimum for this format, and each read returns at
                    // most that many bytes.
                    mBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
                            mChannelCount, mAudioFormat);

                    mAudioRecord = new AudioRecord(mAudioSource,
                            mSampleRate, mChannelCount, mAudioFormat,
                            mBufferSize);
                    mAudioRecord.startRecording();

                    byte[] buffer = new byte[mBufferSize];

                    // The loop checks the stop flags before every read, so a stop takes effect
                    // within one buffer.
                    while (true) {
                        if (!isRecording) break;

                        if(mbFinished || bStopRecording)
                            break;

                        // Reads block until audio is available, which paces the loop.
                        int read = mAudioRecord.read(buffer, 0, buffer.length);
                        // Zero or negative reads are skipped and polling continues.
                        if (read <= 0) {
                            continue;
                        }

                        try {
                            outS.write(buffer, 0, read);
                        } catch (Exception e) {
                            break;
                        }

                        mTotalRecordedBytes += read;
                    }
                }catch (Exception e)
                {

                } finally {
                    if (mAudioRecord != null) {
                        try {
                            mAudioRecord.stop();
                        } catch (Exception e) {
                        }

                        mAudioRecord.release();
                    }
                }

                // The recording counts only when at least one byte was written.
                try {
                    outS.close();
                    bIsRecorded = (mTotalRecordedBytes > 0)? true : false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A stop request or teardown discards the recording instead of uploading it.
            if(mbFinished || bStopRecording)
            {
                File tempF = new File(mFilePath);
                if(tempF.exists())
                    tempF.delete();

                mPlayerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(img_rec_sound_send_waiting.getAnimation() != null)
                            img_rec_sound_send_waiting.clearAnimation();

                        rec_sound_display_layout.setVisibility(View.INVISIBLE);
                    }
                });

                return;
            }

            String result = null;
            // Upload happens only when something was recorded; the overlay switches to a sending
            // spinner meanwhile.
            if(bIsRecorded) {

                {
                    mPlayerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            tv_rec_sound_count.setVisibility(View.GONE);
                            img_rec_sound_send_waiting.setVisibility(View.VISIBLE);

                            img_rec_sound_send_waiting.startAnimation(getRotationAni());

                            tv_rec_sound_message.setText(R.string.voice_record_send);
                        }
                    });

                    // The session id is taken from the shared store before sending.
                    mCamObj.m_session_id = MainActivity.getSetNASSession(0, mCamObj, null);
                    result = iptimeCamConnection.send_file(mCamObj, mFilePath, true);
                    if (result != null) {
                        // On a session timeout the session is refreshed once: need_captcha hides
                        // the overlay and opens the login, fail gives up, and any other reply is a
                        // new session id, which is saved and used for one more send.
                        if(result.contains("//session_timeout")) {
                            result = iptimeCamConnection.sessionRefresh(mCamObj);
                            if(result != null)
                            {
                                if(result.equals("need_captcha"))
                                {
                                    mPlayerActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if(img_rec_sound_send_waiting.getAnimation() != null)
                                                img_rec_sound_send_waiting.clearAnimation();
                                            rec_sound_display_layout.setVisibility(View.INVISIBLE);
                                            if (!mbFinished) {

                                                if (captchaDialog != null && captchaDialog.isShowing())
                                                    return;

                                                captchaDialog = new CaptchaDialog(mPlayerActivity, mCamObj, null, PlayerFragment.this, false, false);
                                                captchaDialog.show();
                                            }
                                        }
                                    });

                                    return;
                                }
                                else if(result.equals("fail"))
                                {
                                    //fail
                                }
                                else
                                {
                                    // The new session id is also written back to the shared store
                                    // so other requests reuse it.
                                    mCamObj.m_session_id = result;
                                    MainActivity.getSetNASSession(1, mCamObj, result);
                                    result = iptimeCamConnection.send_file(mCamObj, mFilePath, true);
                                }
                            }
                        }
                    }
                    else
                    {
                        // No reply deletes the temp file; a file left after a reply is overwritten
                        // by the next recording.
                        File tempF = new File(mFilePath);
                        if(tempF.exists())
                            tempF.delete();
                    }
                }
            }

            // Final step for the normal path: hide the overlay whatever the send result.
            mPlayerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(img_rec_sound_send_waiting.getAnimation() != null)
                        img_rec_sound_send_waiting.clearAnimation();

                    rec_sound_display_layout.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    /**
     * Posts each VLC event to the UI thread. Errors and end of stream mark the video as not loaded
     * and reconnect; Playing hides the spinners and sets the volume.
     */
    private class MyPlayerListener implements MediaPlayer.EventListener
    {
        private WeakReference<PlayerFragment> mOwner;

        private MyPlayerListener(PlayerFragment owner) {
            mOwner = new WeakReference<PlayerFragment>(owner);
        }

        /**
         * Called on a VLC thread; only the event type is carried over to the UI thread.
         */
        @Override
        public void onEvent(MediaPlayer.Event event) {
            final int event_type = event.type;
            mPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Events other than these three are ignored.
                    switch (event_type) {
                        case MediaPlayer.Event.EncounteredError:
                            mbVideoLoadOK = false;
                            refresh_player();
                            break;
                        case MediaPlayer.Event.EndReached:
                            mbVideoLoadOK = false;
                            refresh_player();

                            break;
                        case MediaPlayer.Event.Playing:
                            mbVideoLoadOK = true;
                            video_loading_layout.setVisibility(View.INVISIBLE);
                            waiting.clearAnimation();

                            if (isViewVisibile(swipe_guide_layout)) {
                                if (img_guide_waiting.getAnimation() != null)
                                    img_guide_waiting.clearAnimation();
                                tv_guide_loading.setVisibility(View.INVISIBLE);
                                img_guide_waiting.setVisibility(View.INVISIBLE);
                            }

                            // While paused the player stays muted; otherwise volume is 80 unless
                            // muted or in the background, and the icons switch to pause.
                            if (bIs_pause_ui) {
                                if (mMediaPlayer != null)
                                    mMediaPlayer.setVolume(0);
                            } else {
                                vertical_play_pause_btn.setImageResource(R.drawable.live_vertical_pause);
                                hor_play_pause_btn.setImageResource(R.drawable.live_pause);
                                if (mMediaPlayer != null)
                                    mMediaPlayer.setVolume(!bMute && mbIsAcitvityOnForeground ? 80 : 0);
                            }
                            break;
                    }
                }
            });
        }
    }


    /**
     * Sends one PTZ command with the same session-timeout recovery as the voice upload, reads back
     * the position and, on the UI thread, hides the spinner and applies the position.
     */
    private class ptz_thread extends Thread
    {
        private Point pt;
        private Point resultPoint;
        private boolean bIsRange;
        private boolean bIsCenter;
        int m_nMode;

        public ptz_thread(Point tpt, int nMode)
        {
            m_nMode = nMode;
            pt = tpt;
            resultPoint = null;
            // Mode 4 (drag) takes its position from the command reply; modes 5 and 6 are center
            // requests, which always report the fixed center point.
            bIsRange = (m_nMode == 4)? true : false;
            bIsCenter = (m_nMode == 5 || m_nMode == 6)? true : false;
        }

        /**
         * Runs entirely off the UI thread except for the final runnable, which always hides the
         * spinner.
         */
        @Override
        public void run() {
            Point ptResult = null;
            String result = null;
            // Session id from the shared store, as in the voice upload.
            mCamObj.m_session_id = MainActivity.getSetNASSession(0, mCamObj, null);
            result = iptimeCamConnection.requestPTZControl(m_nMode, mCamObj, this.pt);
            if (result != null) {
                // A timeout gets one session refresh; need_captcha hides the spinner, opens the
                // login and ends the thread without updating the position.
                if(result.contains("//session_timeout")) {
                    result = iptimeCamConnection.sessionRefresh(mCamObj);
                    if(result != null)
                    {
                        if(result.equals("need_captcha"))
                        {
                            mPlayerActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!mPlayerActivity.isFinishing()) {
                                        enter_ptz_show_ui(false);

                                        if(captchaDialog != null && captchaDialog.isShowing())
                                            return;

                                        captchaDialog = new CaptchaDialog(mPlayerActivity, mCamObj, null, PlayerFragment.this, false, false);
                                        captchaDialog.show();
                                    }
                                }
                            });

                            return;
                        }
                        else if(result.contains("fail"))
                        {
                            // A failed refresh leaves no result, which hides the preset preview
                            // below.
                            result = null;
                        }
                        else
                        {
                            mCamObj.m_session_id = result;
                            MainActivity.getSetNASSession(1, mCamObj, result);
                            result = iptimeCamConnection.requestPTZControl(m_nMode, mCamObj, this.pt);
                        }
                    }
                }

                // Only a reply containing ok produces a position.
                if (result != null) {
                    if (result.contains("ok")) {

                        String[] api_result;

                        // Non-drag commands ask the camera for its new position; drags, or a
                        // failed query, fall back to the reply text.
                        if (bIsRange == false) {
                            ptResult = iptimeCamConnection.requestPTZ_position(mCamObj);
                        }

                        if (ptResult != null) {
                            resultPoint = ptResult;
                        } else {
                            try {
                                // The reply is parsed as x:y; for example, 200:45 gives (200, 45).
                                // A parse error leaves no position, which hides the preset
                                // preview.
                                api_result = result.split("\\:");

                                if (api_result != null) {
                                    if (api_result.length >= 2) {
                                        resultPoint = new Point();
                                        resultPoint.x = Integer.parseInt(api_result[0]);
                                        resultPoint.y = Integer.parseInt(api_result[1]);
                                    }
                                }
                            } catch (Exception e) {
                                resultPoint = null;
                            }
                        }

                        // A 2 s pause after success, before the UI update.
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {

                        }
                    }
                }
            }

            // On the UI thread the spinner is always hidden first, releasing mbPtz_on_going.
            mPlayerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    enter_ptz_show_ui(false);
                    if (resultPoint != null) {
                        // Center requests show the fixed center point whatever the camera
                        // reported.
                        if (bIsCenter) {
                            resultPoint.x = 177;
                            resultPoint.y = 30;
                        }

                        // Adjust the reported position to the mirrored/flipped video orientation
                        if (bMirrorOn) {
                            // For example, unrotated with mirror on, a reported x of 100 shows as
                            // 255.
                            if (bVideoRotatedClockWise) resultPoint.y = 90 - resultPoint.y;
                            else resultPoint.x = 355 - resultPoint.x;
                        }

                        if (bFlipOn) {
                            if (bVideoRotatedClockWise) resultPoint.x = 355 - resultPoint.x;
                            else resultPoint.y = 90 - resultPoint.y;
                        }

                        // The display uses the mapped point, the same mapping the preset preview
                        // applies.
                        set_ptz_positon(resultPoint);

                        // An active preset preview is redrawn from its saved point (0xffff) so it
                        // stays correct after the move.
                        if (ptz_controller.current_preset != -1)
                            refresh_preset_preview_on_pt_controller(ptz_controller.current_preset, 0xffff, -1, false);
                    } else {
                        refresh_preset_preview_on_pt_controller(-1, 0, 0, false);
                    }
                }
            });
        }
    }






    /**
     * Saves a full-size snapshot, with the longer side capped at 1920, as a timestamped JPEG in
     * the camera's folder and shows it for 1 s. Source 0 grabs the live texture; source 1 reuses
     * the pause frame.
     */
    class SnapshotThread extends AsyncTask<Void, Void, Integer>
    {
        Bitmap bitmap;
        int m_nSnapshotSource;
        String savedPath;

        final int threshold = 5 * 1024 * 1024;

        /**
         * 0 takes the live texture and 1 the bitmap shown by the pause view.
         */
        SnapshotThread(int nSnapshotSource)
        {
            m_nSnapshotSource = nSnapshotSource;
            bitmap = null;
        }

        /**
         * The bitmap is taken on the UI thread, before the background step.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mbSnapshotOnProgress = true;

            // The pause frame is borrowed from the view, so it is not recycled after scaling.
            if(m_nSnapshotSource == 0)
                bitmap = mTexture.getBitmap();
            else
            {
                // The drawable is read from the view, which holds pauseBitmap while paused.
                BitmapDrawable pauseUI_bitmap = (BitmapDrawable)pauseViewUI.getDrawable();
                if(pauseUI_bitmap != null)
                {
                    bitmap = pauseUI_bitmap.getBitmap();
                }
            }

            scaledBitmap = null;
        }

        /**
         * Returns 0 when the JPEG was written and -1 otherwise; onPostExecute picks the preview or
         * cleanup from it.
         */
        @Override
        protected Integer doInBackground(final Void... params) {
            boolean bHasVideoSize = false;
            int nResultSync = -1;

            // Needs an active player with media and a bitmap, even for the pause frame.
            if(mMediaPlayer == null || mMediaPlayer.getMedia() == null || bitmap == null)
            {
                return nResultSync;
            }

            nResultSync = 0;
            // The video size is preferred, so a stretched view still gives a correctly
            // proportioned file.
            bHasVideoSize  = (mVideoWidth > 0 && mVideoHeight > 0);

            int width = bHasVideoSize ? mVideoWidth : bitmap.getWidth();
            int height = bHasVideoSize ? mVideoHeight : bitmap.getHeight();

            // Caps the longer side at 1920 and keeps the ratio; for example, 2560×1440 becomes
            // 1920×1080.
            if(width > height) {
                float ratio = (float)height / width;
                width = (width > 1920)? 1920 : width;
                height = (int) Math.ceil (width * ratio);
            }
            else
            {
                float ratio = (float)width / height;
                height = (height > 1920)? 1920 : height;
                width = (int) Math.ceil (height * ratio);
            }

            if(width > 0 && height > 0) {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                // Only the live grab is recycled; the pause frame still belongs to the pause view.
                if (m_nSnapshotSource == 0 && bitmap != null && bitmap.isRecycled() == false) {
                    bitmap.recycle();
                    bitmap = null;
                }

                if(scaledBitmap == null)
                    return -1;

                String record_path = Utils.getRecordPath(mPlayerActivity);
                if(record_path == null)
                    return -1;

                // Snapshots go into a folder per camera serial, created if missing.
                savedPath =  record_path + "/" + mCamObj.serial;

                File file = new File(savedPath);
                if(file.exists() == false)
                    file.mkdirs();

                final Calendar calendar = Calendar.getInstance();
                // HOUR runs 0–11, so PM adds 12 to make 24-hour time; for example, 3 PM gives 15.
                int hour = calendar.get (Calendar.HOUR);
                if(calendar.get(Calendar.AM_PM) == Calendar.PM)
                {
                    hour += 12;
                }

                // The name format is year, month, day, then hour, minute, second and milliseconds,
                // so names sort by time and rarely collide.
                String str_date = String.format("%04d%02d%02d_%02d%02d%02d_%03d",
                        calendar.get (Calendar.YEAR),
                        calendar.get (Calendar.MONTH)+1,
                        calendar.get (Calendar.DAY_OF_MONTH),
                        hour,calendar.get (Calendar.MINUTE),
                        calendar.get (Calendar.SECOND),
                        calendar.get (Calendar.MILLISECOND));


                savedPath += "/" + str_date + ".jpg";

                try {
                    FileOutputStream outS = new FileOutputStream(savedPath);
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outS);


                    outS.close();
                } catch (Exception e) {
                    nResultSync = -1;
                }
            }
            else
            {
                nResultSync = -1;
            }

            return nResultSync;
        }

        /**
         * After teardown the scaled bitmap is recycled at once. On success it stays on screen for
         * 1 s before being recycled, and only then is mbSnapshotOnProgress cleared.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            // On this path mbSnapshotOnProgress is not cleared; the view is already gone.
            if(mbFinished)
            {
                if(scaledBitmap != null && scaledBitmap.isRecycled() == false)
                {
                    scaledBitmap.recycle();
                    scaledBitmap = null;
                }
            }
            else
            {
                if (result == 0) {
                    snapshot_img.setImageBitmap(scaledBitmap);
                    snapshot_img.setVisibility(View.VISIBLE);

                    // The delayed task clears the preview, recycles the bitmap and ends the
                    // snapshot, in that order.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            snapshot_img.setVisibility(View.INVISIBLE);
                            snapshot_img.setImageBitmap(null);

                            if (scaledBitmap != null && scaledBitmap.isRecycled() == false) {
                                scaledBitmap.recycle();
                                scaledBitmap = null;
                            }

                            mbSnapshotOnProgress = false;
                        }
                    }, 1000);
                } else {
                    if (scaledBitmap != null && scaledBitmap.isRecycled() == false) {
                        scaledBitmap.recycle();
                        scaledBitmap = null;
                    }
                    mbSnapshotOnProgress = false;
                }
            }
        }


    }


    /**
     * Maps a popup row to slot 1–5, stores it zero-based in m_preset_selected_idx and updates both
     * select images. Any click closes the popup.
     */
    class ptz_popup_select_event_handler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int index = -1;
            switch (view.getId()) {
                case R.id.select_popup_layout_01:
                    index = 1;
                    break;
                case R.id.select_popup_layout_02:
                    index = 2;
                    break;
                case R.id.select_popup_layout_03:
                    index = 3;
                    break;
                case R.id.select_popup_layout_04:
                    index = 4;
                    break;
                case R.id.select_popup_layout_05:
                    index = 5;
                    break;
            }

            // An unknown row id leaves the selection unchanged but still closes the popup.
            if (index != -1) {
                m_preset_selected_idx = index - 1;
                img_selected_index.setImageResource(preset_btn_assgined_img_array[m_preset_selected_idx]);
                img_hor_selected_index.setImageResource(preset_btn_assgined_hor_img_array[m_preset_selected_idx]);
            }

            // The dismiss listener set when the popup opened restores the arrow icons.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    }
}
