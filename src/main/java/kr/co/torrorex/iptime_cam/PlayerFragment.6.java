package kr.co.torrorex.iptime_cam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import java.net.URLEncoder;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.NotifyTapped;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.iptime_cam.utils.OnRecordInterface;
import kr.co.torrorex.iptime_cam.utils.Swipe_noti;
import kr.co.torrorex.iptime_cam.utils.ZoomableTextureView;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer;

import uk.co.senab.photoview.PhotoView;

public class  PlayerFragment extends Fragment  implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, TextureView.SurfaceTextureListener,
        View.OnClickListener, OnNASRecordFileRetrieved, OnCaptchaLoginFinished, OnRecordInterface, NotifyTapped, Swipe_noti {
    /*************** iptime ipCAM  variables *****************/
    protected NotiPopup mNotiPopup;

    public ipCAM_Obj mCamObj;

    PeriodThread mPeriodThread;

    Check_Cam_Connectivity check_cam_connectivity_thread;
    boolean mbFinished = false;
    boolean mbIsAcitvityOnForeground = false;

    boolean mbPtz_on_going = false;

    LinearLayout swipe_guide_layout;
    ImageView img_guide_waiting;
    TextView tv_guide_loading;

    ImageView btn_play_on_view;
    PhotoView pauseViewUI;

    private ImageButton hor_play_pause_btn;
    private ImageButton vertical_play_pause_btn;
    LinearLayout video_loading_layout;

    ImageView waiting;
    ImageView waiting_mirror_img;
    ImageView waiting_mirror_hor_img;
    ImageView waiting_flip_img;
    ImageView waiting_flip_hor_img;

    private ImageButton btn_mirror;
    private ImageButton btn_hor_mirror;
    private ImageButton btn_flip;
    private ImageButton btn_hor_flip;
    ImageView ptz_waiting_img;
    ImageView ptz_hor_waiting_img;

    LinearLayout cam_nav_layout;
    LinearLayout title_layout;

    private ZoomableTextureView mTexture;
    private boolean mbVideoLoadOK = false;
    private boolean mbNowLoading = false;
    private MediaPlayer mMediaPlayer = null;
    private final Handler handler = new Handler(Looper.getMainLooper());

    PlayerActivity mPlayerActivity;

    ipCAM_Obj iptime_cam_obj;

    ipCAM_Obj _camObj;
    ipCAM_Obj _settingObj;
    boolean bInitResume;

    private boolean bipTIME_CAM = false;
    boolean bMirrorOn = false;
    boolean bFlipOn = false;
    boolean mVideoMode_on_setting = false;

    private boolean mbLR_ON = false;
    private boolean mbUD_ON = false;
    boolean bIs_pause_ui = false;
    private boolean bUse_Streaming_quality_HD;
    boolean mbIsRtspRunning = true;
    LinearLayout south_vertical_layout;
    PTZController ptz_controller;
    PTZController ptz_hor_controller;
    TextView tv_ptz_status;
    TextView tv_ptz_hor_status;
    TextView tv_rtsp_stopped_msg;
    Check_iptime_cam_rec_storage check_iptime_cam_rec_storage;
    boolean bCleanup_processed = false;

    VoiceRecordingThread voiceRecordingThread;
    boolean mbOnSound_recording = false;

    boolean bSurface_destroyed = false;

    boolean bLayouted = false;
    boolean bVideoRotatedClockWise = false;

    private boolean check_network_channel_needed = true;
    private int ddns_connecton_status = -2;
    private int local_connection_status = -2;

    private check_channel_thread check_channel_local = null;
    private check_channel_thread check_channel_ddns = null;

    boolean bPreviewSnapshotRun = false;

    /**
     * The scheme is http only when nUseStreamHttp is 1, otherwise rtsp. With a null strSource the
     * URL has no path at all, even for an ipTIME camera.
     */
    public String getStreamingUrl(ipCAM_Obj iptime_cam_obj, String address, int streaming_port) {
        StringBuilder sb = new StringBuilder();
        if(iptime_cam_obj.nUseStreamHttp == 1)
            sb.append("http://");
        else
            sb.append("rtsp://");

        if(iptime_cam_obj.bUseAuth) {
            try {
                // URLEncoder produces form encoding, where a space becomes '+'. The URL userinfo
                // needs %20, so an ID "a b" becomes "a%20b". If encoding throws, the credentials
                // are left out of the URL.
                String encoded_ID = URLEncoder.encode(iptime_cam_obj.mCam_ID, "UTF-8").replace("+", "%20");
                String encoded_PW = URLEncoder.encode(iptime_cam_obj.mCam_PW, "UTF-8").replace("+", "%20");
                sb.append(encoded_ID + ":" + encoded_PW + "@");
            } catch (Exception e) {
            }
        }

        sb.append(address + ":" + streaming_port);

        if(iptime_cam_obj.strSource != null) {
            String str_option_stream_num = iptime_cam_obj.strSource;
            // For an ipTIME camera the stored source is ignored. The path is stream_ch00_0 when HD
            // is chosen and stream_ch00_1 otherwise.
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

    void enter_ptz_show_ui(boolean bShow) {

        mbPtz_on_going = bShow;

        int nVisibility = bShow ? View.VISIBLE : View.INVISIBLE;

        ptz_waiting_img.setVisibility(nVisibility);
        ptz_hor_waiting_img.setVisibility(nVisibility);

        if(bShow) {
            ptz_hor_waiting_img.startAnimation(getRotationAni());
        }else {
            if(ptz_hor_waiting_img.getAnimation() != null)
                ptz_hor_waiting_img.clearAnimation();
        }
    }

    /**
     * Showing sets the button images to the loading state. Hiding only stops the spinners;
     * setVideoModeImage sets the final on/off images.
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
    private void setVideoModeImage() {

        btn_mirror.setImageResource(bMirrorOn ? R.drawable.mirror_on : R.drawable.mirror_off);
        btn_hor_mirror.setImageResource(bMirrorOn ? R.drawable.mirror_on : R.drawable.mirror_off);

        btn_flip.setImageResource(bFlipOn ? R.drawable.flip_on : R.drawable.flip_off);
        btn_hor_flip.setImageResource(bFlipOn ? R.drawable.flip_on : R.drawable.flip_off);
    }

    /**
     * The guards run in order: finished, then not in the foreground, then RTSP stopped. A new
     * connectivity task is started only when nothing is loading, so a second task is never started
     * while loading is still flagged.
     */
    private void refresh_player() {

        if (mbFinished == true)
            return;

        if (mbIsAcitvityOnForeground == false)
            return;

        if (mbIsRtspRunning == false) {
            set_rtsp_off_status();
            return;
        }

        if (mbNowLoading == false) {
            vertical_play_pause_btn.setImageResource(R.drawable.live_vertical_play);
            hor_play_pause_btn.setImageResource(R.drawable.live_play);

            check_cam_connectivity_thread = new Check_Cam_Connectivity(mCamObj);
            check_cam_connectivity_thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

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
     * Brings the PTZ axis in line with the current mirror and flip state. mbLR_ON and mbUD_ON
     * record the state the axis was last adjusted for, so with no change and no reported axis
     * there is nothing to do.
     */
    void set_video_mirror_flip_adjust(Point reported_ptz_axis) {

        boolean bFlipDifferent = bFlipOn != mbUD_ON;
        boolean bMirrorDifferent = bMirrorOn != mbLR_ON;

        if(bFlipDifferent == false && bMirrorDifferent == false && reported_ptz_axis == null)
            return;

        // Axis ranges follow the video orientation: rotated clockwise, x spans 0..90 and y 0..355;
        // otherwise x spans 0..355 and y 0..90. The ranges are only swapped when they are the
        // wrong way round.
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
            // A reported axis is in camera order even when the video is rotated, so mirroring acts
            // on its y against 90. Otherwise x is mirrored against MAX_x_angle, e.g. 355 - 100 =
            // 255.
            if(bVideoRotatedClockWise && reported_ptz_axis != null)
                ptz_axis.y = 90 - ptz_axis.y;
            else
                ptz_axis.x = ptz_controller.MAX_x_angle - ptz_axis.x;

            mbLR_ON = bMirrorOn;
        }

        if(bFlipDifferent) {
            // Same rule for flip: a rotated, reported axis flips its x against 355; otherwise y is
            // flipped against MAX_y_angle, e.g. 90 - 20 = 70.
            if(bVideoRotatedClockWise && reported_ptz_axis != null)
                ptz_axis.x = 355 - ptz_axis.x;
            else
                ptz_axis.y = ptz_controller.MAX_y_angle - ptz_axis.y;

            mbUD_ON = bFlipOn;
        }

        // An axis read from the controller is in screen order when rotated. It is swapped back to
        // camera order here because set_ptz_positon swaps it again.
        if(bVideoRotatedClockWise && reported_ptz_axis == null)
            ptz_axis.set(ptz_axis.y, ptz_axis.x);

        /*************** refresh ptz preset edit preview if a preset is selected  *****************/
        if(ptz_controller.current_preset != -1)
            refresh_preset_preview_on_pt_controller(ptz_controller.current_preset, 0xFFFF, -1, false);

        set_ptz_positon(ptz_axis);

    }

    /**
     * Expects the axis in camera order (x up to 355, y up to 90). When the video is rotated
     * clockwise it swaps x and y before handing the axis to both controllers. The ranges are
     * rechecked here as well, so a direct call also gets ranges that match the orientation.
     */
    void set_ptz_positon(Point ptz_axis) {

        Point swapped_axis = null;
        // Displayed degrees are offsets from the raw axis. Unrotated, axis (200, 50) without flip
        // shows "X: 23도 | Y: 20도"; with flip on, Y shows -10.
        int nHorOffset = bFlipOn ? 60 : 30;
        int nVerOffset = 177;
        int nVisualX;
        int nVisualY;
        if(bVideoRotatedClockWise) {
            if(ptz_controller.MAX_x_angle > ptz_controller.MAX_y_angle) {
                ptz_controller.MAX_x_angle = 90;
                ptz_controller.MAX_y_angle = 355;

                ptz_hor_controller.MAX_x_angle = 90;
                ptz_hor_controller.MAX_y_angle = 355;

            }
            // Rotated, the displayed X comes from the tilt value minus nHorOffset, and the
            // displayed Y from the pan value minus 177.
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

        String strStatus = String.format("X: %d도  |  Y: %d도", nVisualX, nVisualY);
        tv_ptz_status.setText(strStatus);
        tv_ptz_hor_status.setText(strStatus);
        ptz_controller.setPTz_Axis(swapped_axis != null ? swapped_axis : ptz_axis);
        ptz_hor_controller.setPTz_Axis(swapped_axis != null ? swapped_axis : ptz_axis);
    }

    // Checks one network channel (DDNS or local) and reports the result on the UI thread.
    class check_channel_thread extends Thread {

        private boolean bIsCheckDDNS;
        private boolean bCanceled;

        check_channel_thread(boolean bCheckDDNS) {

            bIsCheckDDNS = bCheckDDNS;
            bCanceled = false;
        }

        public  void setCancel() {

            bCanceled = true;
        }

        @Override
        public void run() {

            int result_status =   iptimeCamConnection.checkNetworkChannel2(bIsCheckDDNS, iptime_cam_obj);

            mPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(bCanceled) {
                        return;
                    }

                    result_of_check(bIsCheckDDNS, result_status);
                }
            });
        }
    }

    /**
     * Status values: 0 means the channel works, -1 means it failed, -2 means no result yet. The
     * first channel to report 0 wins. After that, check_network_channel_needed is false and later
     * results are ignored.
     */
    private synchronized void result_of_check(boolean bIsCheckDDNS, int result_status) {

        if(mbFinished) return;
        if(check_network_channel_needed == false) return;

        if(bIsCheckDDNS) {
            ddns_connecton_status = result_status;
            // A DDNS success also copies the external HTTP port into _camObj and _settingObj, so
            // all three objects agree.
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

        // The retry waits until both channels have reported -1. If one is still -2, its own result
        // decides. The retry is posted to the main-thread handler after 2000 ms, and it is skipped
        // if the fragment has finished by then.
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
     * References are cleared even while the threads are still running. Those threads finish their
     * network call, but their posted result is discarded.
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
     * Without a DDNS address only the local path is possible, so it is taken at once. Statuses are
     * reset to -2 so that a -1 from an earlier round cannot trigger a retry too soon.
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
     * Each worker is started only if it is not already alive. This makes repeated calls after
     * every channel result or retry harmless.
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
     * With no player yet, the load flags are reset and loading starts again. With a player, volume
     * is restored unless paused, because onPause mutes it.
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

            // A player that exists but never loaded, outside the first resume, hands the camera
            // object and current index back with result code 8087 and closes the activity.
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

    private void showPermissionDialgSetting() {
        noti_popup(getString(R.string.notification), "음성 전송은 마이크 접근 권한을 필요로 합니다. 앱 정보의 [권한] 항목에서 마이크 접근 권한을 설정하시겠습니까?", 1, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNotiPopup.dismiss();

                Intent intent;
                try {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + mPlayerActivity.getPackageName()));
                    // Request code 129 is matched in onActivityResult.
                    startActivityForResult(intent, 129);
                } catch (Exception e) {}
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission is checked again rather than read from resultCode, because the app
        // settings screen reports no result.
        if(requestCode == 129)
        {
            if(ActivityCompat.checkSelfPermission(mPlayerActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                noti_popup(getString(R.string.notification), "마이크 접근 권한이 설정 되었습니다.", 0, null);
            else
                noti_popup(getString(R.string.notification), "마이크 접근 권한이 설정 되지 않았습니다.", 0, null);
        }
    }
    @Override
    public void onResume() {

        super.onResume();

        mbIsAcitvityOnForeground = true;

        // bInitResume limits the channel check to the first resume.
        if(bipTIME_CAM == true && bInitResume) {

            bInitResume = false;
            checkChannel();
        }

        if(bipTIME_CAM == true && bLayouted == false) {
            // Posting waits until layout is done, so ptz_controller has its position and width.
            // The gauge is aligned only in portrait. In landscape bLayouted stays false and the
            // alignment is tried again on a later resume.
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


    @Override
    public void onPause() {

        super.onPause();

        mbIsAcitvityOnForeground = false;


        // Only one preview snapshot runs at a time, and only after the video has loaded.
        if(mbVideoLoadOK == true && bPreviewSnapshotRun == false)
            new PreviewSnapshot().start();

        if(cam_nav_layout.getVisibility() == View.VISIBLE)
            cam_nav_layout.setVisibility(View.INVISIBLE);

        // A destroyed surface means a full teardown: stop voice recording, reset zoom, leave the
        // pause UI, then clear the player. Otherwise the player is only muted and kept.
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
            if(mMediaPlayer != null) {
                mMediaPlayer.setVolume(0);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Setting this stops refresh_player, channel results and pending retries.
        mbFinished = true;

        // bCleanup_processed makes clear_player_fragment(false) run only once across onDestroyView
        // and onDestroy.
        if(bCleanup_processed != true) {
            bCleanup_processed = true;

            clear_player_fragment(false);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if(bCleanup_processed != true) {
            bCleanup_processed = true;

            clear_player_fragment(false);
        }
    }


}
