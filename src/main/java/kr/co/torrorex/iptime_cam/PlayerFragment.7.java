package kr.co.torrorex.iptime_cam;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.CheckVideo_Connectivity;
import kr.co.torrorex.iptime_cam.utils.NotifyTapped;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.iptime_cam.utils.OnRecordInterface;
import kr.co.torrorex.iptime_cam.utils.Swipe_noti;
import kr.co.torrorex.iptime_cam.utils.Utils;
import kr.co.torrorex.iptime_cam.utils.ZoomableTextureView;

import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer;

import uk.co.senab.photoview.PhotoView;

// This file shows one section of the PlayerFragment class: live-view playback control,
// camera and recording settings, snapshot capture and periodic status polling.
// Members used here but declared elsewhere in the class:
//   final Runnable sdCardRunnable
//   final Runnable rtspRunnable
//   public void showProgress(String s)
//   public void hideProgress()
//   private void SoundRecord(boolean mbOnSound_recording)
//   void update_pause_ui()
//   private void enable_preset_save_ui(boolean z)
//   void refresh_preset_preview_on_pt_controller(int i, int i1, int i2, boolean z)
//   private void ptz_start_click_ani(boolean z)
//   private void releasePlayer()
//   protected void noti_popup(String s, String s1, int i, View.OnClickListener listener)
//   private void refresh_player()
//   private synchronized void result_of_check(boolean z, int ddns_connecton_status)
//   private void cancelPrevThread()
//   class Check_iptime_cam_rec_storage extends Thread
//   private class Check_Cam_Connectivity extends AsyncTask<Void, Void, Boolean>
//   class VoiceRecordingThread extends Thread
public class PlayerFragment extends Fragment implements
        IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener,
        TextureView.SurfaceTextureListener, View.OnClickListener,
        OnNASRecordFileRetrieved, OnCaptchaLoginFinished,
        OnRecordInterface, NotifyTapped, Swipe_noti {

    PlayerActivity mPlayerActivity;
    boolean mbFinished = false;
    boolean mbIsAcitvityOnForeground = false;
    private ZoomableTextureView mTexture;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mbVideoLoadOK = false;
    private boolean mbNowLoading = false;

    private MediaPlayer mMediaPlayer = null;
    private RecordVideo recordVideo = null;

    private final Handler handler = new Handler(Looper.getMainLooper());

    ipCAM_Obj _settingObj;
    ipCAM_Obj _camObj;

    ipCAM_Obj iptime_cam_obj;

    Bitmap baseBitmap;
    Bitmap base_hor_bitmap;
    private Bitmap scaledBitmap;

    ImageView btn_play_on_view;
    LinearLayout cam_nav_layout;
    ImageView img_rtsp;
    ImageView img_sd_rec;
    TextView tv_rtsp_stopped_msg;
    PhotoView pauseViewUI;
    private ImageButton hor_play_pause_btn;
    private ImageButton hor_sound_mute_btn;
    private ImageButton vertical_play_pause_btn;
    private ImageButton vertical_sound_mute_btn;

    PTZController ptz_controller;
    PTZController ptz_hor_controller;

    CaptchaDialog captchaDialog;
    CheckVideo_Connectivity checkVideo_connectivity;
    PeriodThread mPeriodThread;

    VoiceRecordingThread voiceRecordingThread;
    Check_iptime_cam_rec_storage check_iptime_cam_rec_storage;

    boolean bIs_pause_ui = false;
    Bitmap pauseBitmap = null;

    boolean mbIsRtspRunning = true;
    boolean mbOnSound_recording = false;

    int captcha_setting_mode = -1;

    /**
     * Posted on handler; clear_player_fragment removes any pending run.
     */
    final Runnable hide_current_preset_location = new Runnable() {
        @Override
        public void run() {
            ptz_start_click_ani(false);
            enable_preset_save_ui(true);
            refresh_preset_preview_on_pt_controller(-1, 0, 0, false);
        }
    };



    @Override
    public void show_swipe_hint(boolean bshow) {
        // INVISIBLE rather than GONE, so the layout keeps its space when the hint is hidden.
        cam_nav_layout.setVisibility(bshow ? View.VISIBLE: View.INVISIBLE);
    }

    private int SDCardMount_status = -1;
    private int RecordRun = -1;
    private int RtspOp = -1;
    boolean mSettingsThreadIsRun = false;
    boolean bPreviewSnapshotRun = false;

    // b == true: read the stored value of the mode; otherwise store value and refresh the UI on change
    private synchronized int getSetMode(boolean b, int mode, int value) {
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
                    if (value != SDCardMount_status) {
                        SDCardMount_status = value;
                        mPlayerActivity.runOnUiThread(sdCardRunnable);
                    }
                    break;
                case 1:
                    // While a SettingThread is in flight, RecordRun and RtspOp are stored without
                    // posting a UI refresh, so a poll result arriving mid-change cannot redraw the
                    // switch. Mode 0 is not gated this way and refreshes on every change.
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

    class SettingThread extends Thread {
        int m_mode;
        int m_value;
        String addr;

        public SettingThread(int mode, int value) {
            mSettingsThreadIsRun = true;
            m_mode = mode;
            m_value = value;

            if (_settingObj.iptimeCAM_connected_external) {
                addr = String.format("http://%s.iptimecam.com:%d",
                        _settingObj.iptimeCAM_ddns_host,
                        _settingObj.iptimeCAM_ext_http_port);
            }
            else {
                addr = String.format("http://%s:%d", _settingObj.ipCamAddr, _settingObj.iptimeCAM_http_port);
            }

            // The progress text depends on the mode (0 = SD recording, otherwise RTSP) and on
            // whether value is 1.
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
                    // Records which of the four changes is pending: 0 enables SD recording, 1
                    // stops it, 2 enables RTSP, 3 stops it.
                    captcha_setting_mode = (m_value == 1) ? 0 : 1;
                    builder.append("tmenu=record_event&smenu=record&service_name=ApplySchedule&Run=");
                    builder.append(m_value);
                }
                else {
                    captcha_setting_mode = (m_value == 1) ? 2 : 3;
                    builder.append("tmenu=network&smenu=general&service_name=ApplyRtspOp&rtspOp=");
                    builder.append(m_value);
                }

                int reload_time = 15000;
                String resp = iptimeCamConnection.postQuery(_settingObj, url, builder.toString(), reload_time);

                // A null reply maps to -1, exactly "need_captcha" to -5, any reply containing "ok"
                // to 0, and anything else to 1. The equals test must come before contains.
                if (resp == null) res = -1;
                else {
                    if (resp.equals("need_captcha")) res = -5;
                    else if (resp.contains("ok")) res = 0;
                    else res = 1;
                }

                // Keeps the progress message up for at least 1.5 s. A reply after 400 ms sleeps a
                // further 1100 ms, and an interrupt only shortens the wait.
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
                mPlayerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress message is hidden before the mbFinished check, so it never
                        // stays up after the fragment has finished.
                        hideProgress();

                        if (mbFinished) return;

                        switch (final_result) {
                            case 0:
                                if (m_mode == 0) {
                                    // mSettingsThreadIsRun is still true at this point, so
                                    // getSetMode only stores the value and posts no refresh; the
                                    // switch image is set directly on the next line instead.
                                    getSetMode(false, 1, m_value);
                                    img_sd_rec.setImageResource(m_value == 1 ? R.drawable.switch_new_on : R.drawable.switch_new_off);

                                }
                                else {
                                    getSetMode(false, 2, m_value);
                                    img_rtsp.setImageResource(m_value == 1 ? R.drawable.switch_new_on : R.drawable.switch_new_off);
                                    request_streaming(m_value == 1);
                                }
                                break;

                            case -5:
                                if (captchaDialog != null && captchaDialog.isShowing()) {
                                    // A captcha dialog is already open, so this request is dropped
                                    // rather than opening a second one.
                                    captcha_setting_mode = -1;
                                    return;
                                }

                                captchaDialog =
                                        new CaptchaDialog(mPlayerActivity, _settingObj, null, PlayerFragment.this, false, false);
                                captchaDialog.show();
                                break;

                            default:
                                noti_popup(getString(R.string.notification), "CAM과의 통신에 실패하였습니다", 0, null);
                                break;
                        }
                        mSettingsThreadIsRun = false;
                    }
                });

        }
    }


    void request_streaming(boolean bStart) {
        mbIsRtspRunning = bStart;
        if (bStart) {
            tv_rtsp_stopped_msg.setVisibility(View.INVISIBLE);
            refresh_player();
        }
        else {
            // Stopping tears things down in this order: the connectivity check, voice recording
            // and the paused view first, then the player. The load flags are cleared afterwards,
            // so request_snapshot_preview will not capture from a stopped stream.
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

            releasePlayer();

            refresh_player();

            mbVideoLoadOK = false;
            mbNowLoading = false;
            mTexture.invalidate();
        }
    }



    void cancel_pause() {
        bIs_pause_ui = false;

        // The view is detached from the bitmap before the bitmap is recycled, so it never draws a
        // recycled bitmap.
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

        // Leaving pause restores sound: volume goes back to 80 and both mute buttons show sound
        // on.
        if (mMediaPlayer != null) mMediaPlayer.setVolume(80);
        // bIs_pause_ui is already false here, so both buttons always get the pause icon.
        int vertical_target_resource = bIs_pause_ui ? R.drawable.live_vertical_play : R.drawable.live_vertical_pause;
        int hor_target_resource = bIs_pause_ui ? R.drawable.live_play : R.drawable.live_pause;
        vertical_play_pause_btn.setImageResource(vertical_target_resource);
        hor_play_pause_btn.setImageResource(hor_target_resource);

        update_pause_ui();
    }

    public void request_snapshot_preview() {
        if (mbVideoLoadOK && !bPreviewSnapshotRun && mTexture != null) {
            new PreviewSnapshot().start();
        }
    }

    class PreviewSnapshot extends Thread {
        Bitmap bitmap, scaledBitmap;
        String savedPath;

        PreviewSnapshot() {
            // The flag is set and the bitmap taken in the constructor, on the caller's thread,
            // before start(). A second request made before run() begins is therefore already
            // refused. TextureView.getBitmap is meant to be called on the UI thread.
            bPreviewSnapshotRun = true;

            bitmap = mTexture.getBitmap();
            scaledBitmap = null;
        }

        @Override
        public void run() {
            if (bitmap != null) {
                // The known video size is used in preference to the texture bitmap size, so the
                // saved image takes the stream's aspect ratio even if the view is stretched.
                int   width = mVideoWidth,
                        height = mVideoHeight;

                boolean bVideoSizeValid = (width > 0 && height > 0);

                if (!bVideoSizeValid) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }

                int   bw = width,
                        bh = height;

                final int resolution = 1280;

                // The long side is capped at 1280 and the short side follows the ratio, rounded
                // up. For example, 1920x1080 gives 1280x720 and 1080x1920 gives 720x1280. Sizes
                // already within 1280 are left as they are.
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

                if (bw <= 0 || bh <= 0) { // 이미지가 잘못된 것
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }

                    // Every exit from run() must clear bPreviewSnapshotRun, or
                    // request_snapshot_preview will never start another snapshot.
                    bPreviewSnapshotRun = false;
                    return;
                }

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

                // The layout is <record path>/<serial>/latestScene/latest_scene.jpg.
                savedPath = pathForRecord + "/" + mCamObj.serial + "/latestScene";
                File   dir = new File(savedPath);
                if (!dir.exists()) dir.mkdirs();

                String   path = savedPath + "/latest_scene.jpg",
                        tempPath = savedPath + "/latest_scene_tmp.jpg";

                // The JPEG is written to a temporary file and then renamed, so a half-written
                // image never sits at latest_scene.jpg. The broadcast is only reached if no
                // exception is thrown.
                try {
                    FileOutputStream   out = new FileOutputStream(tempPath);

                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();

                    File   file = new File(path), tempFile = new File(tempPath);

                    if (file.exists()) file.delete();
                    tempFile.renameTo(file);

                    LocalBroadcastManager.getInstance(mPlayerActivity).sendBroadcast(new Intent("snapshot_preview_notification"));
                }
                catch (Exception e) {

                }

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

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true tells the TextureView it may release the SurfaceTexture itself once this
        // returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {

    }

    public ipCAM_Obj mCamObj;



    private void clear_player_fragment(boolean bis_dead) {
        // The pending preset-hide callback is removed so it cannot run against a cleared fragment.
        handler.removeCallbacks(hide_current_preset_location);

        if ( check_cam_connectivity_thread != null && check_cam_connectivity_thread.getStatus() == AsyncTask.Status.RUNNING )
            check_cam_connectivity_thread.cancel(true);

        if ( checkVideo_connectivity != null ) {
            try {
                checkVideo_connectivity.cancelCheck();
            }
            catch ( Exception e ) {

            }
        }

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

        // With bis_dead true, the PTZ controllers, base bitmaps and PeriodThread are left
        // untouched.
        if (!bis_dead) {
            ptz_controller.release();
            ptz_hor_controller.release();
            Utils.releaseBitmap(baseBitmap);
            Utils.releaseBitmap(base_hor_bitmap);
            if ( mPeriodThread != null && mPeriodThread.isAlive() ) mPeriodThread.interrupt();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }



    /*
     Network
     */
    private class PeriodThread extends Thread {
        private String addr;
        int   sd_mount = -1, record_on = -1, rtsp_operation = -1;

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

        @Override
        public void run() {
            // Polls every 10 s until mbFinished is set. No requests are made while the activity is
            // in the background, and an interrupt during the sleep ends the loop.
            while ( !mbFinished ) {
                if ( mbIsAcitvityOnForeground ) {
                    if ( get_sdcard_rec_status() == 0 ) {
                        getSetMode(false, 0, sd_mount);
                        getSetMode(false, 1, record_on);
                    }

                    // Skipped once the camera has shown it has no RTSPOp setting.
                    if ( rtsp_operation != -2 ) {
                        int   res = get_rtsp_op();
                        if ( res == 0 ) {
                            getSetMode(false, 2, rtsp_operation);
                        }
                    }
                }

                try {
                    Thread.sleep( 10000 );
                }
                catch ( Exception e ) {
                    break;
                }
            }
        }

        int get_sdcard_rec_status() {
            String   url = addr + "/cgi/iux_get.cgi?tmenu=record_event&smenu=record&act=status";

            String resp = iptimeCamConnection.getQuery(_camObj, url, 10000);
            if(resp != null) {
                if(parse_json(0, resp) == true) {
                    // The config is fetched only when the card is mounted. Otherwise record_on
                    // keeps its last value (-1 at first), and that value is still written back by
                    // run().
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
                            // A reply with NETINFO but no integer RTSPOp still counts as success.
                            // -2 is then stored once through getSetMode, and the check in run()
                            // stops RTSP polling for the rest of this thread's life.
                            rtsp_operation = -2; // no RTSPOp entry: stop polling it
                        }
                    }
                    catch ( Exception e ) {
                        // A missing NETINFO object returns false and leaves rtsp_operation at its
                        // previous value.
                        return false;
                    }
                    break;
            }

            return true;
        }
    }

    class check_channel_thread extends Thread {
        private boolean   bIsCheckDDNS;
        private boolean   bCanceled;

        check_channel_thread(boolean bIsCheckDDNS) {
            this.bIsCheckDDNS = bIsCheckDDNS;
            bCanceled = false;
        }

        public void setCancel() {
            bCanceled = true;
        }

        @Override
        public void run() {
            final int   result = iptimeCamConnection.checkNetworkChannel2(bIsCheckDDNS, iptime_cam_obj);

            mPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A result is dropped only if setCancel was called before this UI runnable
                    // runs; the network check itself is never interrupted.
                    if ( !bCanceled ) {
                        result_of_check(bIsCheckDDNS, result);
                    }
                }
            });
        }
    }



    Check_Cam_Connectivity check_cam_connectivity_thread = null;

}
