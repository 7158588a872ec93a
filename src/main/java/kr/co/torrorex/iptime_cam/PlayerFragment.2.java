package kr.co.torrorex.iptime_cam;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import java.util.HashMap;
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

public class PlayerFragment extends Fragment implements
        IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener,
        TextureView.SurfaceTextureListener, View.OnClickListener, OnNASRecordFileRetrieved,
        OnCaptchaLoginFinished, OnRecordInterface, NotifyTapped, Swipe_noti
{
    ImageView ptz_waiting_img;
    ImageView ptz_hor_waiting_img;
    HashMap<Integer, Point> mPresetMap;

    boolean bInitResume;

    Bitmap baseBitmap;
    Bitmap base_hor_bitmap;

    int bkColor_vert_preset_enabled;
    int bkColor_hor_preset_enabled;

    private boolean bUse_Streaming_quality_HD;

    ipCAM_Obj iptime_cam_obj;

    int rec_layout_default_bottom_margin;
    int rec_layout_expanded_bottom_margin;
    int view_change_layout_default_bottom_margin;
    int view_change_layout_expanded_bottom_margin;
    int rec_voice_landscape_left_margin;

    int btn_play_on_view_bottom_margin_portrait;
    int btn_play_on_view_bottom_margin_landscape;
    private boolean bipTIME_CAM = false;

    private ZoomableTextureView mTexture;
    FrameLayout surfaceFrame;

    private MediaPlayer.EventListener mPlayerListener;

    PhotoView pauseViewUI;
    boolean mbFinished = false;

    LinearLayout caminfo_layout;
    LinearLayout dim_layout;
    LinearLayout textureview_layout;
    // STATUS_BAR
    LinearLayout title_layout;
    LinearLayout title_layout_top_pannel;
    // ACTION BAR
    LinearLayout south_vertical_layout;
    // REC
    private LinearLayout rec_display_layout;
    LinearLayout rec_sound_display_layout;
    private TextView rec_display;
    TextView tv_rec_sound_count;
    TextView title_live_mark;
    // rec sound send layout
    TextView tv_rec_sound_message;
    ImageView img_rec_sound_send_waiting;
    // PTZ
    FrameLayout ptz_layout;
    LinearLayout ptz_background_layout;
    PTZController ptz_controller;
    LinearLayout ptz_status;
    TextView tv_ptz_status;
    LinearLayout ptz_hor_status;
    TextView tv_ptz_hor_status;
    PTZController ptz_hor_controller;
    LinearLayout hor_ptz_background_layout;
    // ptz 중앙 원 제거 layout
    LinearLayout ptz_center_layout;
    LinearLayout ptz_hor_center_layout;
    TextView title_ic_back_label;
    TextView tv_rtsp_stopped_msg;
    // 해상도 변경 버튼
    TextView tv_video_loading;
    ImageButton btn_quality_iptime_streaming;
    ImageView img_live_icon;
    // setting menu
    LinearLayout settings_layout;
    ImageButton iptime_cam_setting_btn;
    ImageView btn_play_on_view;
    ImageButton show_iptime_cam_sdcard_btn;
    // mirror, flip
    private ImageButton btn_mirror;
    private ImageButton btn_flip;
    private ImageButton btn_hor_mirror;
    private ImageButton btn_hor_flip;
    FrameLayout mirror_layout;
    FrameLayout flip_layout;
    FrameLayout mirror_hor_layout;
    FrameLayout flip_hor_layout;
    ImageView waiting_mirror_img;
    ImageView waiting_flip_img;
    ImageView waiting_mirror_hor_img;
    ImageView waiting_flip_hor_img;
    // horizon_pannel
    LinearLayout horizon_pannel;
    ImageButton hor_rec_sound_btn;
    // 스크린 비율 조절
    ImageButton screen_ratio_btn;
    // setting - ptz position preset
    LinearLayout preset_layout;
    LinearLayout preset_hor_layout;
    ImageButton preset_btn[];
    ImageButton preset_hor_btn[];
    Button save_preset;
    Button save_hor_preset;
    LinearLayout preset_select_layout;
    LinearLayout preset_hor_select_layout;
    LinearLayout preset_popup_layout;
    ImageView img_selected_index;
    ImageView img_hor_selected_index;
    ImageView img_select_arrow;
    ImageView img_hor_select_arrow;
    private ImageButton show_local_btn;
    private ImageButton record_btn;
    private ImageButton snapshot_btn;
    private ImageButton zoom_btn;
    private ImageButton vertical_sound_mute_btn;
    private ImageButton vertical_play_pause_btn;
    private ImageButton vertical_setting_btn;
    private ImageButton show_nas_btn;
    private ImageButton vertical_rec_sound_btn;
    ImageButton hor_screen_ratio_btn;
    private ImageButton hor_record_btn;
    private ImageButton hor_snapshot_btn;
    private ImageButton hor_zoom_btn;
    private ImageButton hor_sound_mute_btn;
    private ImageButton hor_play_pause_btn;
    ImageView snapshot_img;
    // loading layout
    LinearLayout video_loading_layout;
    ImageView waiting;

    PlayerActivity mPlayerActivity;

    // ipTIME cam
    ipCAM_Obj _camObj;
    RelativeLayout pannel;

    // preset seletced layout - popup
    ptz_popup_select_event_handler popup_click_listener;
    LinearLayout[] popup_layout_elem;
    ImageView[] preset_img_elem;

    View popupView;

    RelativeLayout root;
    LinearLayout cam_nav_layout;
    ImageView cam_nav_img;
    LinearLayout swipe_guide_layout;

    LinearLayout rtsp_switch;
    LinearLayout sd_record_switch;
    ImageView img_rtsp;
    ImageView img_sd_rec;
    ipCAM_Obj _settingObj;
    ImageView img_guide_waiting;
    TextView tv_guide_loading;

    /**
     * Every per-view flag and index is reset here, so a recreated view never starts with state
     * from an earlier one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.player_layout, container, false);
        // This is a default only. It is replaced below by the value read from
        // Utils.access_screen_ratio for this camera's serial.
        bVideoFillFrameRect = true;
        bSurface_destroyed = false;
        mbFinished = false;
        bCleanup_processed = false;
        m_streaming_ip_addr = null;
        // A port of -1 and a null address mean no streaming endpoint is set yet. A preset button
        // index of -1 means no button is current.
        m_streaming_port = -1;
        m_preset_selected_idx = 0;
        m_current_preset_btn_idx = -1;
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
        // The tag lets code that holds only this view find the owning fragment.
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
        // Both PTZ controllers share one touch listener, so it has to handle either orientation.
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
        // The stopped message starts hidden, and RTSP is assumed to be running when the view is
        // first created.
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
        // The on-view play button starts hidden.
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

        // These margins are given in dp and converted to pixels for this screen, with the fraction
        // truncated by the int cast. For example, 65 dp at density 2.0 gives 130 px, and 10 dp at
        // density 1.5 gives 15 px.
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
        // The ratio flag comes from stored per-serial data, and both ratio buttons (portrait and
        // landscape) show the same on/off image for it.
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

        // A value of -1 means no swipe hint. With a single camera (mLastIdx is 0) no hint image is
        // set and cam_nav_img keeps its layout image. With several cameras, the first page gets
        // snoti_left, the last gets snoti_right, and the others get snoti_both.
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

        // The swipe guide takes every touch. Returning true consumes the whole gesture, so nothing
        // under the guide gets a touch while it is visible.
        swipe_guide_layout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // On ACTION_DOWN the parent is told not to intercept. Without this, a
                        // scrolling or paging parent could take the gesture, and ACTION_UP would
                        // never reach this listener.
                        ViewParent p = v.getParent();

                        if (p != null) {
                            // 부모 뷰가 터치를 가로채지 못하게 함
                            p.requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The fade starts only while the guide is still visible. After the end
                        // action sets it INVISIBLE, later taps start no new animation.
                        if (isViewVisibile(swipe_guide_layout) == true) {
                            if (tv_guide_loading.getAnimation() != null)
                                tv_guide_loading.clearAnimation();

                            // The loading layout is set back to full opacity when the guide is
                            // dismissed, so it shows normally after the guide fades.
                            video_loading_layout.setAlpha(1.0f);

                            // The guide fades over 500 ms and becomes INVISIBLE only in the end
                            // action. Its alpha stays 0 afterward, so showing it again needs the
                            // alpha reset as well as the visibility.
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

        // Generic cameras get the camera info panel and lose every control that only an ipTIME cam
        // supports.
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
            // On an ipTIME cam the NAS, SD card and setting buttons start disabled and dimmed to
            // 0.3 alpha. They are not enabled anywhere in this method.
            show_nas_btn.setEnabled(false);
            show_nas_btn.setAlpha(0.3f);
            show_iptime_cam_sdcard_btn.setEnabled(false);
            show_iptime_cam_sdcard_btn.setAlpha(0.3f);
            iptime_cam_setting_btn.setEnabled(false);
            iptime_cam_setting_btn.setAlpha(0.3f);

            // Three separate ipCAM_Obj instances are filled from mCamObj, so each holds its own
            // set of connection fields. Changing a field on one does not change the others.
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
            // The NAS and SD card fields start at -1 or null here. Code that reads them has to
            // treat these values as not yet filled.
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
            btn_quality_iptime_streaming.setEnabled(false);
            btn_quality_iptime_streaming.setAlpha(0.3f);

            // hd 상태 idx 0 -> live_hd
            img_live_icon.setImageResource(R.drawable.live_hd);

            // settings menu
            vertical_setting_btn.setVisibility(View.GONE);
            vertical_rec_sound_btn.setVisibility(View.VISIBLE);
            hor_rec_sound_btn.setVisibility(View.VISIBLE);

            btn_mirror.setAlpha(0.3f);
            btn_hor_mirror.setAlpha(0.3f);
            btn_flip.setAlpha(0.3f);
            btn_hor_flip.setAlpha(0.3f);

            // preset layout - portrait
            preset_layout = (LinearLayout) rootView.findViewById(R.id.preset_layout);
            preset_hor_layout = (LinearLayout) rootView.findViewById(R.id.preset_hor_layout);
            // Both preset arrays have a fixed size of 5, matching the five preset button ids and
            // the five popup rows below.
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

            // Presets are keyed by a 1-based number from 1 to 5, matching array index i - 1. Any
            // key outside 1..5 is loaded into the map but gets no button image. An empty map
            // leaves every button with its layout image.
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

            // Both controllers refer to the preset bitmaps owned by the activity. They are shared,
            // not copied per controller.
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

            popup_click_listener = new ptz_popup_select_event_handler();
            // All five popup rows share one click handler, which has to tell the rows apart by the
            // clicked view.
            for (int i = 0; i < 5; i++) {
                popup_layout_elem[i].setOnClickListener(popup_click_listener);
            }

            // listener 등록
            vertical_rec_sound_btn.setOnClickListener(this);
            hor_rec_sound_btn.setOnClickListener(this);
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.new_loading_small)  // 재생할 gif 이미지
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(ptz_waiting_img);   // 재생할 이미지 뷰
            ptz_waiting_img.setVisibility(View.INVISIBLE);
            ptz_hor_waiting_img.setVisibility(View.INVISIBLE);

            ptz_controller.setOrientation(true);
            ptz_hor_controller.setOrientation(false);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ptz_controller.getLayoutParams();
            int width = mPlayerActivity.mPtz_controller_width;
            // The controller height is a fixed ratio of the width, rounded up. For example, a
            // width of 600 px gives ceil(283.2) = 284 px.
            int height = (int)Math.ceil((double)width * 0.472);
            layoutParams.width = width;
            layoutParams.height = height;

            // Each controller gets its own base bitmap of the controller size, so the two views
            // never draw into the same pixels. ARGB_4444 uses 2 bytes per pixel; at 600x284 that
            // is 340,800 bytes per bitmap.
            baseBitmap = Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_4444);
            base_hor_bitmap = Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_4444);
            ptz_controller.setPTZ_Bitmap(baseBitmap, mPlayerActivity.scaledGrayBitmap, mPlayerActivity.scaledBeginGrayBitmap, mPlayerActivity.pt_not_supportedBitmap, mPlayerActivity.scaledColorfulbitmap);
            ptz_hor_controller.setPTZ_Bitmap(base_hor_bitmap, mPlayerActivity.scaledGrayBitmap, mPlayerActivity.scaledBeginGrayBitmap, mPlayerActivity.pt_not_supportedBitmap, mPlayerActivity.scaledColorfulbitmap);
            ptz_controller.setLayoutParams(layoutParams);

            // The same local is reused for the horizontal controller with the same width and
            // height. Both controllers are therefore sized alike, and set_ptz_inner_layout gets
            // identical values.
            layoutParams = (LinearLayout.LayoutParams) ptz_hor_controller.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            ptz_hor_controller.setLayoutParams(layoutParams);

            ptz_controller.set_ptz_inner_layout(layoutParams.width, layoutParams.height);
            ptz_hor_controller.set_ptz_inner_layout(layoutParams.width, layoutParams.height);

            // This one LayoutParams instance is now shared by ptz_status, preset_layout and
            // ptz_hor_status, so a later change to it through any of those views changes all
            // three.
            layoutParams = (LinearLayout.LayoutParams) ptz_status.getLayoutParams();
            layoutParams.width = width;
            ptz_status.setLayoutParams(layoutParams);
            preset_layout.setLayoutParams(layoutParams);
            ptz_hor_status.setLayoutParams(layoutParams);
            set_ptz_positon(new Point(177, 30));
            ptz_layout.setVisibility(View.VISIBLE);
            // Both controllers start with a support flag of -1, with the PTZ status and preset
            // bars hidden. Nothing in this method changes that.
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

            // bInitResume and captcha_setting_mode are set only for ipTIME cams. For other cameras
            // they keep whatever value they already had.
            bInitResume = true;
            captcha_setting_mode = -1;
        }

        snapshot_img = (ImageView) rootView.findViewById(R.id.snapshot_img);
        mPlayerListener = new MyPlayerListener(this);
        mTexture = (ZoomableTextureView) rootView.findViewById(R.id.surface);
        // The fragment receives both tap and swipe notifications from the zoomable texture.
        mTexture.setTapNotify(this, this);
        // The screen stays on while the video view is attached and visible.
        mTexture.setKeepScreenOn(true);
        mTexture.setSurfaceTextureListener(this);

        // Locations 0 and 1 hide both the NAS and SD card buttons, and location 2 hides only the
        // SD card button. Location 3 keeps both visible but disabled from above, and any other
        // value changes neither.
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

        pauseViewUI = (PhotoView) rootView.findViewById(R.id.pauseViewUI);
        // FIT_XY stretches the paused frame to fill the view, ignoring its aspect ratio.
        pauseViewUI.setScaleType(ImageView.ScaleType.FIT_XY);
        pauseViewUI.setTapMotion(this);
        pauseViewUI.set_swipe_noti(this);
        // Replacing the double-tap listener with one that returns false for every event means this
        // view acts on no single or double tap here. Tap handling goes through setTapMotion
        // instead.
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

        // The same swipe-blocking touch listener is attached to each control. A View holds a
        // single OnTouchListener, so the repeated calls below for the same view only replace it
        // with the same listener.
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
        // The preset views are looked up only in the ipTIME cam branch, so for other cameras
        // preset_layout stays null and this block is skipped.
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
        // The swipe guide is shown at most once per activity flag. Only the fragment whose
        // mPlayer_id equals the start index shows it, and it clears the flag, so pages created
        // later skip it.
        boolean needSwipeUi = mPlayerActivity.get_need_swipe_ui();
        if (needSwipeUi == true){
            int index = mPlayerActivity.get_start_index();
            if (index == mPlayer_id){
                swipe_guide_layout.setVisibility(View.VISIBLE);
                mPlayerActivity.set_need_swipe_ui(false);
            }
        }

        // The layout starts in portrait form. Any other orientation, including undefined, has the
        // landscape arrangement applied before the view is returned.
        int orientation = getResources().getConfiguration().orientation;
        if( orientation != Configuration.ORIENTATION_PORTRAIT)
            handle_screen_orientation(false);

        return rootView;
    }


}
