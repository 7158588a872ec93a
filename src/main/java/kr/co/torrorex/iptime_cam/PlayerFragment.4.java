package kr.co.torrorex.iptime_cam;
import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import kr.co.torrorex.iptime_cam.utils.GetRecordFileThread;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.NotifyTapped;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.iptime_cam.utils.OnRecordInterface;
import kr.co.torrorex.iptime_cam.utils.Swipe_noti;
import kr.co.torrorex.iptime_cam.utils.Utils;
import kr.co.torrorex.iptime_cam.utils.ZoomableTextureView;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer;

import uk.co.senab.photoview.PhotoView;

/**
 * Plays a camera stream through libVLC on a zoomable TextureView and handles PTZ presets,
 * recording, snapshots, pause, stream quality and recorded-file lists.
 */
public class PlayerFragment extends Fragment implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener
        , TextureView.SurfaceTextureListener , View.OnClickListener, OnNASRecordFileRetrieved, OnCaptchaLoginFinished
, OnRecordInterface , NotifyTapped,  Swipe_noti
{

    PlayerActivity mPlayerActivity;
    Check_Cam_Connectivity check_cam_connectivity_thread;
    Check_iptime_cam_rec_storage check_iptime_cam_rec_storage;
    SettingThread settingThread;
    protected NotiPopup mNotiPopup;

    public ipCAM_Obj mCamObj;
    ipCAM_Obj iptime_cam_obj;
    private boolean bUse_Streaming_quality_HD;

    private ZoomableTextureView mTexture;
    PTZController ptz_controller;
    FrameLayout ptz_layout;
    private ImageButton record_btn;
    ImageButton btn_quality_iptime_streaming;
    ImageView img_live_icon;
    ImageView btn_play_on_view;
    private ImageButton snapshot_btn;
    private ImageButton zoom_btn;
    private ImageButton vertical_setting_btn;
    private ImageButton vertical_rec_sound_btn;
    private ImageButton vertical_sound_mute_btn;
    private ImageButton vertical_play_pause_btn;
    ImageButton screen_ratio_btn;

    private ImageButton btn_flip, btn_hor_flip, btn_hor_mirror, btn_mirror;

    private ImageButton hor_record_btn, hor_snapshot_btn, hor_sound_mute_btn, hor_play_pause_btn;
    ImageButton hor_rec_sound_btn;
    private ImageButton hor_zoom_btn;
    ImageButton hor_screen_ratio_btn;

    LinearLayout ptz_center_layout, ptz_hor_center_layout;
    Button save_preset, save_hor_preset;

    PopupWindow mPopupWindow;
    View popupView;
    LinearLayout popup_layout_elem[], preset_popup_layout;

    ImageView preset_img_elem[], img_select_arrow, img_hor_select_arrow;

    ImageButton preset_btn[], preset_hor_btn[];
    ImageButton iptime_cam_setting_btn;
    ImageButton show_iptime_cam_sdcard_btn;
    LinearLayout preset_select_layout, preset_hor_select_layout;

    ImageButton close_btn;
    private ImageButton show_local_btn, show_nas_btn;
    Button close_under_btn;
    TextView title_ic_back_label;
    PhotoView pauseViewUI;



    /**
     * Five drawables per orientation, indexed by preset number minus one.
     */
    public int preset_btn_assgined_img_array[] = { R.drawable.preset_01 , R.drawable.preset_02 , R.drawable.preset_03 , R.drawable.preset_04 , R.drawable.preset_05};
    public int preset_btn_assgined_hor_img_array[] = { R.drawable.preset_h01, R.drawable.preset_h02, R.drawable.preset_h03, R.drawable.preset_h04, R.drawable.preset_h05};

    boolean mbPtz_on_going = false;
    boolean mbPtz_get_init_pos = false;
    private boolean mbVideoLoadOK = false;
    private MediaPlayer mMediaPlayer = null;
    private boolean mbSnapshotOnProgress = false;

    /**
     * Callbacks posted here run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keys are preset numbers 1 to 5, and values are the saved pan/tilt points.
     */
    HashMap<Integer, Point> mPresetMap;

    boolean bShowPassword = false;
    boolean bMute = false;

    LinearLayout password_show_layout;
    EditText edit_cam_pw;
    ImageView img_show_password;
    private boolean bipTIME_CAM = false;
    int mbLastQuery_is_iptime_cam_recored_file = -1;        //-1 : initial value, 2 : camera SD card record list, 3 : NAS

    int btn_play_on_view_bottom_margin_portrait;
    int btn_play_on_view_bottom_margin_landscape;
    LinearLayout rtsp_switch, sd_record_switch;


    int mVideoModeChecked = -1;
    boolean mVideoMode_on_setting = false;
    boolean bIs_pause_ui = false;
    Bitmap pauseBitmap = null;
    /**
     * Index is 0-based. Saved presets use this value plus one as their key.
     */
    int m_preset_selected_idx = 0;

    boolean mbOnSound_recording = false;
    VoiceRecordingThread voiceRecordingThread;


    boolean bVideoFillFrameRect = true;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_ic_back_label:
                mPlayerActivity.finish();
                break;
            case R.id.show_nas_btn:
                boolean show_nas = (mCamObj.location == 3 ) ? true : false;
                mbLastQuery_is_iptime_cam_recored_file = (mCamObj.location == 3) ? 3 : -1;
                // Only location 3 lists NAS recordings from iptime_cam_obj. Any other location
                // lists from mCamObj, with mode 1 for location 2 and mode 3 otherwise.
                if(show_nas) {
                    // SD카드 상태를 아직 모르면 저장장치 정보부터 가져온다
                    if(iptime_cam_obj.sd_card_status != 0 && iptime_cam_obj.sd_card_status != 1) {
                        showProgress("SD카드 및 NAS 녹화등록정보를 가져오고 있습니다");
                        check_iptime_cam_rec_storage = new Check_iptime_cam_rec_storage(1);
                        check_iptime_cam_rec_storage.start();
                        return;
                    }
                    iptime_cam_obj.record_storage_access_mode = 2;
                }
                showProgress("NAS 녹화파일 목록을 가져오고 있습니다");
                new GetRecordFileThread(show_nas ? iptime_cam_obj : mCamObj, mPlayerActivity, this, 0, (mCamObj.location == 2) ? 1 : 3, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case R.id.show_local_btn:
                showProgress("로컬 보관함의 파일을 가져오고 있습니다");
                // The local list uses mode 0 and picks the camera object by bipTIME_CAM, not by
                // location.
                new GetRecordFileThread((bipTIME_CAM) ? iptime_cam_obj : mCamObj, mPlayerActivity, this, 0, 0, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case R.id.show_iptime_cam_sdcard_btn: {
                if(iptime_cam_obj.sd_card_status != 0 && iptime_cam_obj.sd_card_status != 1) {
                    showProgress("SD카드 및 NAS 녹화등록정보를 가져오고 있습니다");
                    check_iptime_cam_rec_storage = new Check_iptime_cam_rec_storage(1);
                    check_iptime_cam_rec_storage.start();
                    return;
                }
                Date date = new Date();
                // The pattern joins year and month with no separator, then adds a dash before the
                // day.
                String getTime = new SimpleDateFormat("yyyyMM-dd").format(date);
                // This records that the last query was the camera SD card list (2), matching the
                // values noted on the field.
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

            case R.id.iptime_cam_setting_btn: {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("camObj", mCamObj);
                intent.putExtras(bundle);
                intent.putExtra("selected_index", mPlayerActivity.get_current_item_index());
                // Returns the camera object and the current item index to the caller with result
                // code 8080, then closes the player.
                mPlayerActivity.setResult(8080, intent);
                mPlayerActivity.finish();
                break;
            }

            case R.id.password_show_layout: {
                bShowPassword = !bShowPassword;
                img_show_password.setImageResource((bShowPassword) ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
                if(bShowPassword)
                    edit_cam_pw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    edit_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            }


            case R.id.preset_hor_select_layout:
            case R.id.preset_select_layout: {

                // Preset and PTZ actions need a loaded video, no PTZ move in flight, a known
                // initial position, and no video-mode change in progress.
                if (!mbVideoLoadOK)
                    return;

                if (mbPtz_on_going)
                    return;


                if (!mbPtz_get_init_pos)
                    return;

                if (mVideoMode_on_setting)
                    return;

                boolean isVerticalPopupWindow = (view.getId() == R.id.preset_select_layout) ? true : false;


                // A second tap on the selector closes an open popup instead of reopening it.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    return;
                }

                // The popup is built once and reused. The interceptor returns true for
                // ACTION_OUTSIDE, so that event is consumed here.
                if (mPopupWindow == null) {
                    mPopupWindow = new PopupWindow(
                            popupView,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );

                    mPopupWindow.setFocusable(true);
                    mPopupWindow.setOutsideTouchable(true);
                    // A transparent background is set so only the popup's own layout is visible.
                    mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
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

                // The popup is restyled on every open for portrait or landscape. The loop assumes
                // exactly five entries in each array.
                preset_popup_layout.setBackgroundColor(Color.parseColor((isVerticalPopupWindow) ? "#F1F1F1" : "#9A9A9A"));
                for (int k = 0; k < 5; k++) {
                    popup_layout_elem[k].setBackgroundResource((isVerticalPopupWindow) ? R.drawable.preset_select_popup_background : R.drawable.preset_select_popup_hor_background);
                    preset_img_elem[k].setImageResource((isVerticalPopupWindow) ? preset_btn_assgined_img_array[k] : preset_btn_assgined_hor_img_array[k]);
                }

                img_select_arrow.setImageResource(R.drawable.preset_close);
                img_hor_select_arrow.setImageResource(R.drawable.preset_hclose);

                // The anchor follows which PTZ layout is visible, not which selector was tapped.
                mPopupWindow.showAsDropDown((ptz_layout.getVisibility() == View.VISIBLE) ? preset_select_layout : preset_hor_select_layout);

                // On dismiss, both arrows are reset to the open icon, whichever orientation opened
                // the popup.
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        img_select_arrow.setImageResource(R.drawable.preset_open);
                        img_hor_select_arrow.setImageResource(R.drawable.preset_hopen);
                    }
                });

                return;
            }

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

                // A null position means there is nothing to store, so no preset is written.
                Point current_pt = getCurrentPT_For_Saving_Preset();
                if (current_pt == null)
                    return;

                // Map keys are 1-based, while the button and drawable arrays are indexed from 0.
                mPresetMap.put(m_preset_selected_idx + 1, current_pt);
                // Presets are stored under the camera serial, so each camera keeps its own set.
                Utils.save_pt_preset(mPlayerActivity, mCamObj.serial, mPresetMap);
                preset_btn[m_preset_selected_idx].setImageResource(preset_btn_assgined_img_array[m_preset_selected_idx]);
                preset_hor_btn[m_preset_selected_idx].setImageResource(preset_btn_assgined_hor_img_array[m_preset_selected_idx]);
                refresh_preset_preview_on_pt_controller(m_preset_selected_idx + 1, current_pt.x, current_pt.y, true);
                break;
            }

            case R.id.rtsp_switch: {
                // A negative mode means the current value is unknown, and nothing is offered.
                // Otherwise the value sent is the opposite of the current one: 1 sends 0, anything
                // else sends 1.
                int setMode = getSetMode(true, 2, 0);
                if (setMode >= 0) {
                    final int mode_value = (setMode == 1) ? 0 : 1;
                    noti_popup(getString(R.string.notification),
                            getString((mode_value == 0) ? R.string.rtsp_off_ask : R.string.rtsp_on_ask), 1,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mNotiPopup.dismiss();
                                    // The setting is sent only after the user confirms in the
                                    // popup.
                                    settingThread = new SettingThread(1, mode_value);
                                    settingThread.start();
                                }
                            });
                }
                break;
            }

            case R.id.sd_record_switch: {
                // The SD recording toggle is offered only when mode 0 reads 1.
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

            case R.id.zoom_btn:
            case R.id.hor_zoom_btn: {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    // Sensor landscape lets either landscape side be used. Going back always
                    // forces portrait.
                    mPlayerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                else {

                    mPlayerActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                break;
            }

            case R.id.snapshot_btn:
            case R.id.hor_snapshot_btn: {
                // Taps are ignored while a snapshot is running. A paused view is captured with
                // argument 1 even when mbVideoLoadOK is false.
                if(mbSnapshotOnProgress) {
                    return;
                }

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

            case R.id.record_btn:
            case R.id.hor_record_btn: {

                if(mbVideoLoadOK)
                    record_live_stream();
                break;
            }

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

            case R.id.btn_quality_iptime_streaming:
            {
                // The live icon shows the current quality, and the button background shows the
                // quality a tap switches to.
                bUse_Streaming_quality_HD = !bUse_Streaming_quality_HD;
                img_live_icon.setImageResource((bUse_Streaming_quality_HD) ? R.drawable.live_hd : R.drawable.live_sd);
                btn_quality_iptime_streaming.setBackgroundResource((bUse_Streaming_quality_HD) ? R.drawable.live_sd : R.drawable.live_hd);

                // Any running connectivity check is cancelled and the player released before a new
                // check starts with the new quality.
                if(check_cam_connectivity_thread != null) {
                    if(check_cam_connectivity_thread.getStatus() == AsyncTask.Status.RUNNING) {
                        check_cam_connectivity_thread.cancel(true);
                    }
                }

                releasePlayer();

                check_cam_connectivity_thread = new Check_Cam_Connectivity(mCamObj);
                check_cam_connectivity_thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }

            case R.id.screen_ratio_btn:
            case R.id.hor_screen_ratio_btn: {

                if(mbVideoLoadOK) {
                    // The ratio choice is saved per camera serial, and setSize(-1, -1) re-lays out
                    // the video with it.
                    bVideoFillFrameRect = !bVideoFillFrameRect;
                    screen_ratio_btn.setImageResource((bVideoFillFrameRect) ? R.drawable.screen_ratio_full_on : R.drawable.screen_ratio_full_off);
                    hor_screen_ratio_btn.setImageResource((bVideoFillFrameRect) ? R.drawable.screen_ratio_full_on : R.drawable.screen_ratio_full_off);
                    Utils.access_screen_ratio(mPlayerActivity, mCamObj.serial, 1, bVideoFillFrameRect);
                    setSize(-1, -1);
                }
                break;
            }

            case R.id.vertical_sound_mute_btn:
            case R.id.hor_sound_mute_btn:{
                // Mute is ignored while paused, because pausing has already forced the volume to
                // 0.
                if (bIs_pause_ui)
                    return;

                if (mbVideoLoadOK && mMediaPlayer != null && mMediaPlayer.getMedia() != null) {
                    bMute = !bMute;
                    vertical_sound_mute_btn.setImageResource((bMute) ? R.drawable.live_vertical_mute : R.drawable.live_vertical_sound_on);
                    hor_sound_mute_btn.setImageResource((bMute) ? R.drawable.sound_mute : R.drawable.sound_on);
                    // 80 is the unmuted volume used throughout this class.
                    mMediaPlayer.setVolume((bMute) ? 0 : 80);

                }
                break;
            }

            case R.id.btn_play_on_view:
            case R.id.hor_play_pause_btn:
            case R.id.vertical_play_pause_btn:{
                // Pausing needs a loaded video, but resuming is always allowed so the paused view
                // can be left at any time.
                boolean bPauseMode = !bIs_pause_ui;

                if(bPauseMode) {
                    if (!mbVideoLoadOK)
                        return;
                }

                // 이전 일시정지 화면 비트맵을 해제한다
                pauseViewUI.setImageBitmap(null);
                if(pauseBitmap != null) {
                    if(!pauseBitmap.isRecycled()) {
                        pauseBitmap.recycle();
                        pauseBitmap = null;
                    }
                }

                if(bPauseMode) {
                    // The zoom is reset before the frame is grabbed and shown in pauseViewUI.
                    mTexture.resetMatrix();
                    mTexture.setVisibility(View.INVISIBLE);
                    pauseViewUI.setVisibility(View.VISIBLE);


                    pauseBitmap = mTexture.getBitmap();
                    pauseViewUI.setImageBitmap(pauseBitmap);

                    // Pausing forces the volume to 0 but leaves bMute unchanged. Resuming then
                    // restores volume 80 only if the user had not muted.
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


                // The flag is updated only after the views are switched, so update_pause_ui sees
                // the new state.
                bIs_pause_ui = bPauseMode;
                int vertical_res_id = (bIs_pause_ui) ? R.drawable.live_vertical_play : R.drawable.live_vertical_pause;
                int hor_res_id = (bIs_pause_ui) ? R.drawable.live_play : R.drawable.live_pause;
                vertical_play_pause_btn.setImageResource(vertical_res_id);
                hor_play_pause_btn.setImageResource(hor_res_id);

                update_pause_ui();
                break;
            }
            case R.id.vertical_rec_sound_btn:
            case R.id.hor_rec_sound_btn: {

                if(!mbVideoLoadOK)
                    return;

                // From Android M on, RECORD_AUDIO must be granted at runtime before voice
                // recording starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(mPlayerActivity, Manifest.permission.RECORD_AUDIO) !=  PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialgSetting();
                    return;
                }

                if(!mbOnSound_recording) {
                    // A new recording is not started while the previous recording thread is still
                    // alive.
                    if((voiceRecordingThread != null) && voiceRecordingThread.isAlive()) {
                        return;
                    }

                    // The flag is set before SoundRecord(true) runs. The stop path does not clear
                    // it here.
                    mbOnSound_recording = true;
                    SoundRecord(true);
                }
                else {
                    SoundRecord(false);
                }
                break;
            }
        }
        // Every case that ends in break falls through to this preset lookup. Only preset button
        // ids match here, so for any other view preset stays -1 and the method returns. Cases that
        // return above never reach it.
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

        int preset = -1;

        // A preset is used only when exactly one of the two id lists matched. Preset numbers are
        // 1-based, from 1 to 5.
        if((preset_num == -1) && (hor_preset_num != -1)) {
            preset = hor_preset_num;
        }
        else if((preset_num != -1) && (hor_preset_num == -1)) {
            preset = preset_num;
        }

        if(preset == -1)
            return;


        if(mbVideoLoadOK) {
            if(mbPtz_on_going)
                return;

            if(!mbPtz_get_init_pos)
                return;

            if (mVideoMode_on_setting)
                return;

            // Tapping the preset that is already current cancels the pending hide, clears the
            // preview and turns the save UI back on, instead of showing the preview again.
            if (isPresetSet(preset)) {
                if(ptz_controller.current_preset == preset) {
                    handler.removeCallbacks(hide_current_preset_location);
                    enable_preset_save_ui(true);
                    refresh_preset_preview_on_pt_controller(-1, 0, 0, false);
                    ptz_start_click_ani(false);
                    return;
                }

                Point target = mPresetMap.get(preset);
                if(target != null) {
                    refresh_preset_preview_on_pt_controller(preset, target.x, target.y, false);
                    // Removing first keeps at most one hide pending, so repeated taps restart the
                    // 3000 ms window instead of stacking callbacks.
                    handler.removeCallbacks(hide_current_preset_location);
                    handler.postDelayed(hide_current_preset_location, 3000);
                    ptz_start_click_ani(true);
                    enable_preset_save_ui(false);
                }
            }

        }
    }

    /**
     * Posted on the main-looper handler, so this runs on the UI thread. It undoes what a preset
     * tap set up: it stops the click animation, turns saving back on and clears the preview.
     */
    final Runnable hide_current_preset_location = new Runnable() {
        @Override
        public void run() {
            ptz_start_click_ani(false);
            enable_preset_save_ui(true);
            refresh_preset_preview_on_pt_controller(-1, 0,0, false);
        }
    };
}
