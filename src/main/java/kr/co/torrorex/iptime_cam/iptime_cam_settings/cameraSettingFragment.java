/*
 * Loads a camera's current settings from the activity's shared settings object into this screen,
 * lets the user edit them, and posts the chosen values to the camera over HTTP on a background
 * thread. Editing happens through list dialogs, number pickers, time pickers and check or radio
 * images. Basic choices are kept in this fragment's own index and flag fields until apply. Picture
 * and encoder values are written straight into mMain.settings as they are picked, and the
 * o_-prefixed fields there hold the last applied encoder values. onAttach must set mMain before
 * onCreateView binds the views and init_data fills them. Each apply goes through doAction to an
 * ActionThread, whose noti_result posts the outcome back to the UI thread and may start a
 * once-a-second restart countdown.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.NumberPickerDialog;
import kr.co.torrorex.iptime_cam.utils.ValueSelected;

/**
 * NumberPickerDialog calls back into valueSelected because open_value_picker passes this fragment
 * as its listener, and every clickable view is routed through the single onClick below by view id.
 */
public class cameraSettingFragment extends Fragment implements View.OnClickListener, ValueSelected {
    /**
     * Holds the thread running the current apply request. doAction assigns a fresh thread on every
     * apply, and cancelPrevThread stops and clears it when the view is destroyed.
     */
    ActionThread mActionThread = null;
    MainActivity mMain;
    TextView  tv_main_resolution, tv_sub_resolution;
    TextView tv_main_bitrate, tv_sub_bitrate;
    TextView tv_main_frame_rate, tv_sub_frame_rate;
    TextView tv_osd_display_date, tv_osd_display_camera_name; //카메라 화면 상단좌측, 상단중앙, 상단우측, 하단좌측, 하단 중앙, 하단 우측
    TextView tv_camera_volume,tv_mic_volume;
    TextView tv_ptz_position; //0:중앙 1:마지막 위치 (ptz 가능한 카메라만 표시)
    TextView tv_ir_sensitivity,tv_ir_stime, tv_ir_etime;


    LinearLayout mirror_check_layout, flip_check_layout, clockwise_check_layout; //(거울모드, 좌우대칭, 시계방향90도회전)체크
    ImageView img_show_cam_name, img_mirror_check, img_flip_check, img_clockwise_check; //화면에 카메라이름 표시, 거울모드 체크,좌우대칭 체크,시계방향 90도 회전
    LinearLayout show_date_layout, show_cam_name_layout,clockwise_layout, ptz_init_location_layout, adjust_video_detail_layout; //화면에 날짜 표시 layout
    LinearLayout ir_auto_layout, ir_off_layout, ir_on_layout, ir_sched_layout, ir_sched_radio_layout;
    LinearLayout setting_video_advanced_default_layout, setting_video_default_layout, setting_smog_on_layout, setting_smog_off_layout;

    Button apply_btn, apply_advanced_btn; //적용버튼
    ImageView img_ir_auto, img_ir_off, img_ir_on, img_ir_sched, img_adv;
    ImageView img_smog_on, img_smog_off; //스모그 ON, OFF
    ImageView img_show_date; //날짜표시 체크박스
    LinearLayout advanced_options_layout;
    FrameLayout adv_option_toggle_layout;
    TextView tv_brightness, tv_saturation, tv_contrast, tv_sharpness, tv_bitrate_mode, tv_main_gop, tv_sub_gop, tv_main_qp_min, tv_sub_qp_min,  tv_main_qp_max, tv_sub_qp_max;
    TextView tv_switch_adv_option;

    /**
     * The index order must match the switches in ActionThread.run, which map 0 to 5 onto the
     * position codes tl, tc, tr, bl, bc and br. An index outside that range is sent as tl.
     */
    static final String[] display_position_array = new String[]{"상단좌측", "상단중앙", "상단우측", "하단좌측", "하단중앙", "하단우측"};
    /**
     * Only the index is stored. ActionThread sends MainResolution=3 for index 1 and 0 for any
     * other index.
     */
    static final String[] main_stream_resol_array = new String[]{"1080p", "720p"};
    /**
     * ActionThread sends SubResolution=13 for index 1 and 11 for any other index.
     */
    static final String[] sub_stream_resol_array = new String[]{"VGA","360p"};
    /**
     * These labels are shown on screen. The matching _select arrays below are what the dialogs
     * list, and applyToUI uses the tapped row index on the label arrays, so each pair must keep
     * the same length and order.
     */
    static final String[] main_bitrate_array = new String[]{"1024 Kbps", "512 Kbps", "256 Kbps", "128 Kbps"};
    static final String[] sub_bitrate_array = new String[]{"256 Kbps", "128 Kbps", "64 Kbps"};
    /**
     * Each entry is the dialog row for the label at the same index, so row 2 ("256") sets
     * main_bitrate_idx to 2 and the text "256 Kbps".
     */
    static final String[] main_bitrate_array_select = new String[]{"1024", "512", "256", "128"};
    static final String[] sub_bitrate_array_select = new String[]{"256", "128", "64"};


    /**
     * Both arrays are built in onCreateView with four entries (5 to 20) when advanced options are
     * supported and three otherwise. checkIndexRange clamps stored frame indexes against the
     * length actually built.
     */
    String[] main_framerate_array,  sub_framerate_array; //고급 옵션 지원 여부에 따라 설정됨

    static final String[] ptz_position_array = new String[]{"중앙", "마지막 위치"};
    /**
     * Index 0 is mute. In ActionThread, index n from 1 to 10 is sent as 50 + 5n, so index 3 gives
     * 65 and index 10 gives 100.
     */
    static final String[] volume_array = new String[]{"음소거", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};

    /**
     * ActionThread maps indexes 0 to 4 to the codes visens, isens, normal, sens and vsens.
     * init_data replaces a stored index outside 0 to 4 with 1.
     */
    static final String[] ir_sensitivity_array = new String[]{"매우둔감", "둔감", "보통", "민감", "매우민감"};
    /**
     * applyToUI turns row 0 into bitrate_mode 4 and row 1 into 8, and every display of the mode
     * shows 4 as VBR and any other value as CVBR.
     */
    static final String[] bit_rate_mode_array = new String[]{"VBR","CVBR"};


    /**
     * The settings object stores the IR mode as a string. init_data turns day, night and sched
     * into these constants, and ActionThread turns them back, with IR_AUTO sent as auto.
     */
    final int IR_AUTO = 0, IR_OFF = 1, IR_ON = 2, IR_SCHED = 3;
    /**
     * Each popup_select call passes one of these codes, and the dialog hands it back to applyToUI
     * to choose which index field the tapped row updates.
     */
    final int POPMODE_MAIN_STREAM = 0, POPMODE_SUB_STREAM = 1, POPMODE_MAIN_BITRATE = 2, POPMODE_SUB_BITRATE = 3,
              POPMODE_MAIN_FRAME_RATE = 4, POPMODE_SUB_FRAME_RATE = 5, POPMODE_OSD_DATE_POS = 6 , POPMODE_OSD_CAM_NAME_POS = 7,
              POPMODE_PTZ_POSITION =8, POPMODE_CAMERA_VOLUME = 9, POPMODE_MIC_VOLUME = 10,
              POPMODE_IR_SENSITIVITY = 11, POPMODE_BIT_RATE_MODE = 12;
    /**
     * These starting values only last until init_data overwrites each one from mMain.settings.
     */
    int current_ir = IR_AUTO, main_resol_idx = 0, sub_resol_idx = 0, main_bitrate_idx = 0, sub_bitrate_idx = 0, main_framerate_idx=2, sub_framerate_idx=2, ptz_init_position_idx=0;
    int camera_volume_idx = 10, mic_volume_idx = 10, ir_sensitivity_idx;
    int osd_date_display_idx = 0, osd_date_display_cam_name_idx = 0;
    boolean bEanabled_osd_date_display = false,bEanabled_osd_cam_name_display=false,
            bSet_video_mirror = false, bSet_video_flip = false, bSet_Video_rotate_90 = false;
    /**
     * The IR schedule start and end time. They are loaded, shown and sent only when the camera
     * reports schedule support.
     */
    int ehour, emin, shour, smin;

    /**
     * Set once in onCreateView and used as the flat background of every field that is turned off.
     */
    int disabled_color;
    boolean bSupport_ir_sched;

    /**
     * Starts false on each view creation to match the collapsed advanced panel that init_data
     * sets. Each tap on the toggle row flips it.
     */
    boolean bAdv_opt_open;

    /**
     * Keeps the most recent confirmation popup so that its confirm listener can dismiss it. Each
     * choice_popup call replaces the reference.
     */
    protected NotiPopup mNotiPopup; // 사용자 확인 필요한 popup


    public cameraSettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any activity that is
        // not MainActivity. Every other method reaches settings, progress and popups through this
        // field.
        mMain = (MainActivity) context;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout parameters; attachToRoot is false because the
        // fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.iptime_setting_camera_settings, container, false);

        tv_main_resolution = view.findViewById(R.id.tv_main_resolution);
        tv_sub_resolution = view.findViewById(R.id.tv_sub_resolution);
        tv_main_bitrate = view.findViewById(R.id.tv_main_bitrate);
        tv_sub_bitrate = view.findViewById(R.id.tv_sub_bitrate);
        tv_main_frame_rate = view.findViewById(R.id.tv_main_frame_rate);
        tv_sub_frame_rate = view.findViewById(R.id.tv_sub_frame_rate);
        tv_osd_display_date = view.findViewById(R.id.tv_osd_display_date);
        tv_osd_display_camera_name = view.findViewById(R.id.tv_osd_display_camera_name); //카메라 이름표시 위치
        show_date_layout = view.findViewById(R.id.show_date_layout);
        img_show_date = view.findViewById(R.id.img_show_date);
        show_cam_name_layout = view.findViewById(R.id.show_cam_name_layout);
        img_show_cam_name = view.findViewById(R.id.img_show_cam_name);
        ir_auto_layout = view.findViewById(R.id.ir_auto_layout);
        img_ir_auto = view.findViewById(R.id.img_ir_auto);
        tv_ir_sensitivity = view.findViewById(R.id.tv_ir_sensitivity);
        ir_off_layout = view.findViewById(R.id.ir_off_layout);
        img_ir_off = view.findViewById(R.id.img_ir_off);
        ir_on_layout = view.findViewById(R.id.ir_on_layout);
        img_ir_on = view.findViewById(R.id.img_ir_on);
        tv_ptz_position = view.findViewById(R.id.tv_ptz_position);
        tv_camera_volume = view.findViewById(R.id.tv_camera_volume);
        tv_mic_volume = view.findViewById(R.id.tv_mic_volume);
        mirror_check_layout = view.findViewById(R.id.mirror_check_layout); // 거울모드 체크
        img_mirror_check = view.findViewById(R.id.img_mirror_check);
        flip_check_layout = view.findViewById(R.id.flip_check_layout); //좌우대칭 체크
        img_flip_check = view.findViewById(R.id.img_flip_check);
        clockwise_layout = view.findViewById(R.id.clockwise_layout);
        clockwise_check_layout = view.findViewById(R.id.clockwise_check_layout); //시계방향으로 90도 회전 체크
        img_clockwise_check = view.findViewById(R.id.img_clockwise_check);
        ptz_init_location_layout = view.findViewById(R.id.ptz_init_location_layout);
        // The three video check rows share onClick with the other views. Each tap flips a local
        // flag and its check image, and nothing is sent before apply.
        mirror_check_layout.setOnClickListener(this);
        flip_check_layout.setOnClickListener(this);
        clockwise_check_layout.setOnClickListener(this);
        apply_btn = view.findViewById(R.id.apply_btn);

        tv_main_resolution.setOnClickListener(this);
        tv_sub_resolution.setOnClickListener(this);
        tv_main_bitrate.setOnClickListener(this);
        tv_sub_bitrate.setOnClickListener(this);
        tv_main_frame_rate.setOnClickListener(this);
        tv_sub_frame_rate.setOnClickListener(this);
        tv_osd_display_date.setOnClickListener(this);
        tv_osd_display_camera_name.setOnClickListener(this);
        show_date_layout.setOnClickListener(this);
        show_cam_name_layout.setOnClickListener(this);
        ir_auto_layout.setOnClickListener(this);
        tv_ir_sensitivity.setOnClickListener(this);
        ir_off_layout.setOnClickListener(this);
        ir_on_layout.setOnClickListener(this);
        tv_ptz_position.setOnClickListener(this);
        tv_camera_volume.setOnClickListener(this);
        tv_mic_volume.setOnClickListener(this);
        apply_btn.setOnClickListener(this);

        adjust_video_detail_layout = view.findViewById(R.id.adjust_video_detail_layout);
        advanced_options_layout=view.findViewById(R.id.advanced_options_layout);
        adv_option_toggle_layout=view.findViewById(R.id.adv_option_toggle_layout);
        bAdv_opt_open = false;

        // The arrays are chosen before init_data, because both checkIndexRange and the frame-rate
        // setText calls index into them.
        main_framerate_array = mMain.settings.bSupport_advanced_camera_option?new String[]{"5", "10", "15", "20"}:new String[]{"5", "10", "15"};
        sub_framerate_array = mMain.settings.bSupport_advanced_camera_option?new String[]{"5", "10", "15", "20"}:new String[]{"5", "10", "15"};

        // The advanced views are looked up and wired only when supported; otherwise these fields
        // stay null. The code that touches them is reached only through this flag or through click
        // listeners registered here, such as the init_data advanced block, valueSelected,
        // check_advanced_opts and open_adv_option_ui.
        if( mMain.settings.bSupport_advanced_camera_option) {
            setting_video_default_layout = view.findViewById(R.id.setting_video_default_layout);
            setting_smog_on_layout = view.findViewById(R.id.setting_smog_on_layout);
            setting_smog_off_layout = view.findViewById(R.id.setting_smog_off_layout);
            img_smog_on = view.findViewById(R.id.img_smog_on); //스모그 on
            img_smog_off = view.findViewById(R.id.img_smog_off);
            tv_brightness = view.findViewById(R.id.tv_brightness);
            tv_saturation = view.findViewById(R.id.tv_saturation);

            tv_contrast = view.findViewById(R.id.tv_contrast);
            tv_sharpness = view.findViewById(R.id.tv_sharpness);
            tv_bitrate_mode = view.findViewById(R.id.tv_bitrate_mode);
            tv_main_gop = view.findViewById(R.id.tv_main_gop);
            tv_sub_gop = view.findViewById(R.id.tv_sub_gop);
            tv_main_qp_min = view.findViewById(R.id.tv_main_qp_min);
            tv_sub_qp_min = view.findViewById(R.id.tv_sub_qp_min);
            tv_main_qp_max = view.findViewById(R.id.tv_main_qp_max);
            tv_sub_qp_max= view.findViewById(R.id.tv_sub_qp_max);

            setting_video_advanced_default_layout = view.findViewById(R.id.setting_video_advanced_default_layout);
            apply_advanced_btn = view.findViewById(R.id.apply_advanced_btn);
            img_adv = view.findViewById(R.id.img_adv);
            tv_switch_adv_option = view.findViewById(R.id.tv_switch_adv_option);
            setting_video_default_layout.setOnClickListener(this);
            setting_smog_on_layout.setOnClickListener(this);
            setting_smog_off_layout.setOnClickListener(this);

            tv_brightness.setOnClickListener(this);
            tv_saturation.setOnClickListener(this);
            tv_contrast.setOnClickListener(this);
            tv_sharpness.setOnClickListener(this);
            tv_bitrate_mode.setOnClickListener(this);
            tv_main_gop.setOnClickListener(this);
            tv_sub_gop.setOnClickListener(this);
            tv_main_qp_min.setOnClickListener(this);
            tv_sub_qp_min.setOnClickListener(this);
            tv_main_qp_max.setOnClickListener(this);
            tv_sub_qp_max.setOnClickListener(this);
            setting_video_advanced_default_layout.setOnClickListener(this);
            apply_advanced_btn.setOnClickListener(this);
            adv_option_toggle_layout.setOnClickListener(this);
        }

        // Schedule views are looked up only when supported, so setIR and init_data check
        // bSupport_ir_sched before touching img_ir_sched, tv_ir_stime or tv_ir_etime.
        bSupport_ir_sched = mMain.settings.bSupport_IR_Sched;
        ir_sched_layout = view.findViewById(R.id.ir_sched_layout);
        if(bSupport_ir_sched){
            ir_sched_layout.setVisibility(View.VISIBLE);
            ir_sched_radio_layout = view.findViewById(R.id.ir_sched_radio_layout);
            img_ir_sched = view.findViewById(R.id.img_ir_sched);
            tv_ir_stime = view.findViewById(R.id.tv_ir_stime);
            tv_ir_etime = view.findViewById(R.id.tv_ir_etime);

            ir_sched_radio_layout.setOnClickListener(this);
            tv_ir_stime.setOnClickListener(this);
            tv_ir_etime.setOnClickListener(this);
        } else ir_sched_layout.setVisibility(View.GONE);

        // Parsed once here rather than on each enable or disable.
        disabled_color = Color.parseColor("#EEF0E5");

        // init_data runs last because it writes into every view bound above, and setIR needs the
        // schedule views when they exist.
        init_data();
        return view;
    }

    /**
     * Only the upper bound is checked: an index too large for its array falls back to 0, and the
     * two volumes fall back to 10, the last entry. For example, a stored subFrame of 3 on a camera
     * without advanced options (three frame rates) becomes 0 and shows 5. Negative values pass
     * through unchanged.
     */
    private void checkIndexRange() {
        if( main_resol_idx >= main_stream_resol_array.length) main_resol_idx = 0;
        if( main_bitrate_idx >= main_bitrate_array.length) main_bitrate_idx = 0;
        if( main_framerate_idx >= main_framerate_array.length) main_framerate_idx = 0;

        if( sub_resol_idx >= sub_stream_resol_array.length) sub_resol_idx = 0;

        if( sub_bitrate_idx >= sub_bitrate_array.length) sub_bitrate_idx = 0;
        if( sub_framerate_idx >= sub_framerate_array.length) sub_framerate_idx = 0;

        if( osd_date_display_idx >= display_position_array.length) osd_date_display_idx = 0;
        if( osd_date_display_cam_name_idx >= display_position_array.length) osd_date_display_cam_name_idx = 0;

        if( ptz_init_position_idx >= ptz_position_array.length) ptz_init_position_idx = 0;

        if( camera_volume_idx >= volume_array.length) camera_volume_idx = 10;
        if( mic_volume_idx >= volume_array.length) mic_volume_idx = 10;

    }
    /**
     * Runs from onCreateView, so each new view reloads from mMain.settings and drops any basic
     * choice that was picked but not applied. It copies stored values into the index fields,
     * clamps them, and then updates text, check images, radio states and the visibility of
     * optional rows.
     */
    void init_data(){
        main_resol_idx = mMain.settings.mainResolution;
        main_bitrate_idx = mMain.settings.mainBitrate;
        main_framerate_idx = mMain.settings.mainFrame;
        sub_resol_idx = mMain.settings.subResolution;
        sub_bitrate_idx = mMain.settings.subBitrate;
        sub_framerate_idx = mMain.settings.subFrame;

        // The stored OSD flags are ints, and only the value 1 counts as shown.
        bEanabled_osd_date_display = mMain.settings.osd_date_show == 1;
        osd_date_display_idx = mMain.settings.osd_date_location;

        bEanabled_osd_cam_name_display = mMain.settings.osd_title_show == 1;
        osd_date_display_cam_name_idx = mMain.settings.osd_title_location;

        // Starts from IR_AUTO, so any ir_mode other than day, night or sched shows as automatic.
        // equals is called on ir_mode, so it must not be null.
        current_ir = IR_AUTO;
        if( mMain.settings.ir_mode.equals("day")) current_ir = IR_OFF;
        else if( mMain.settings.ir_mode.equals("night")) current_ir = IR_ON;
        else if( mMain.settings.ir_mode.equals("sched")) current_ir = IR_SCHED;

        // A location of 0 or 1 is shown, and any other value hides the row. The raw value stays in
        // the field: -1 stays -1, and ActionThread then leaves out Startpoint. A value such as 5
        // is hidden but then clamped to 0 by checkIndexRange, so Startpoint=0 is sent.
        ptz_init_position_idx = mMain.settings.ptz_location;
        if( ptz_init_position_idx == 0 || ptz_init_position_idx == 1 )
            tv_ptz_position.setText( ptz_position_array[ptz_init_position_idx]);
        else
            ptz_init_location_layout.setVisibility(View.GONE);

        camera_volume_idx = mMain.settings.camera_out_volume;
        mic_volume_idx = mMain.settings.camera_in_volume;

        // The clamp must come before the setText calls below, which index the arrays without
        // further checks.
        checkIndexRange();

        tv_main_resolution.setText(main_stream_resol_array[main_resol_idx]);
        tv_sub_resolution.setText(sub_stream_resol_array[sub_resol_idx]);
        // Index 0 uses the widest label, "1024 Kbps", so it gets 12 dip and the others get 13.
        // applyToUI repeats this rule when the selection changes.
        tv_main_bitrate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, main_bitrate_idx==0?12:13);
        tv_main_bitrate.setText(main_bitrate_array[main_bitrate_idx]);
        tv_sub_bitrate.setText(sub_bitrate_array[sub_bitrate_idx]);
        tv_main_frame_rate.setText(main_framerate_array[main_framerate_idx]);
        tv_sub_frame_rate.setText(sub_framerate_array[sub_framerate_idx]);
        tv_osd_display_date.setText( display_position_array[osd_date_display_idx]);
        tv_osd_display_camera_name.setText( display_position_array[osd_date_display_cam_name_idx]);
        tv_camera_volume.setText( volume_array[camera_volume_idx]);
        tv_mic_volume.setText( volume_array[mic_volume_idx]);

        setOSD_date();
        setOSD_camera_name();
        // Besides drawing the radios, setIR enables the sensitivity field only in automatic mode
        // and the schedule time fields only in schedule mode.
        setIR(current_ir);

        ir_sensitivity_idx = mMain.settings.ir_sensitivity_idx;
        // Any stored sensitivity outside 0 to 4 shows as index 1 and is sent as isens unless the
        // user changes it.
        if( ir_sensitivity_idx < 0 || ir_sensitivity_idx > 4) ir_sensitivity_idx = 1;
        tv_ir_sensitivity.setText(ir_sensitivity_array[ir_sensitivity_idx]);

        bSet_video_flip = mMain.settings.bSet_video_flip;
        bSet_video_mirror = mMain.settings.bSet_video_mirror;

        img_flip_check.setImageResource( bSet_video_flip?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);
        img_mirror_check.setImageResource( bSet_video_mirror?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);

        // The picture-adjust row, the rotation row and the advanced toggle are hidden together
        // when unsupported. The advanced panel always starts collapsed.
        int adv_supported = mMain.settings.bSupport_advanced_camera_option? View.VISIBLE:View.GONE;
        adjust_video_detail_layout.setVisibility(adv_supported);
        clockwise_layout.setVisibility(adv_supported);
        adv_option_toggle_layout.setVisibility(adv_supported);
        advanced_options_layout.setVisibility(View.GONE);

        if( mMain.settings.bSupport_advanced_camera_option){
            bSet_Video_rotate_90 = mMain.settings.bSet_Video_rotate_90;
            img_clockwise_check.setImageResource( bSet_Video_rotate_90?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);


            tv_brightness.setText(String.valueOf(mMain.settings.brightness) );
            tv_saturation.setText(String.valueOf(mMain.settings.saturation) );
            tv_contrast.setText(String.valueOf(mMain.settings.contrast) );
            tv_sharpness.setText(String.valueOf(mMain.settings.sharpness) );

            // dehaze 0 selects the off radio and any non-zero value selects the on radio. The
            // default button and the two smog rows keep the same rule.
            img_smog_on.setImageResource( mMain.settings.dehaze==0?R.drawable.ic_radio_off:R.drawable.ic_radio_on);
            img_smog_off.setImageResource( mMain.settings.dehaze==0?R.drawable.ic_radio_on:R.drawable.ic_radio_off);

            // bitrate_mode 4 shows VBR and every other value shows CVBR, the same test applyToUI
            // and the default button rely on.
            tv_bitrate_mode.setText(mMain.settings.bitrate_mode==4?"VBR":"CVBR");
            tv_main_gop.setText(String.valueOf(mMain.settings.main_gop));
            tv_sub_gop.setText(String.valueOf(mMain.settings.sub_gop));

            tv_main_qp_min.setText(String.valueOf(mMain.settings.main_min_qp));
            tv_sub_qp_min.setText(String.valueOf(mMain.settings.sub_min_qp));

            tv_main_qp_max.setText(String.valueOf(mMain.settings.main_max_qp));
            tv_sub_qp_max.setText(String.valueOf(mMain.settings.sub_max_qp));

        }
        if(bSupport_ir_sched){
            shour = mMain.settings.SHour;
            smin = mMain.settings.SMin;
            ehour = mMain.settings.EHour;
            emin = mMain.settings.EMin;
            // Times are shown as two-digit 24-hour HH:MM, so 7 and 5 become "07:05".
            // show_time_picker keeps the same format.
            tv_ir_stime.setText( String.format("%02d:%02d", shour, smin));
            tv_ir_etime.setText(String.format("%02d:%02d", ehour, emin));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroyView() {
        // Pending countdown ticks are removed first, so none can update the activity's progress
        // after the view is gone. cancelPrevThread then stops any running request from reporting
        // back.
        handler.removeCallbacks(countRunnable);
        super.onDestroyView();
        cancelPrevThread();
    }

    /**
     * Enabled fields get the edit-box background and disabled ones the flat disabled colour.
     * setEnabled also decides whether the field still responds to taps.
     */
    void set_view_background(View v, boolean bEnabled){
        if( bEnabled)
            v.setBackgroundResource(R.drawable.edit_normal_text);
        else
            v.setBackgroundColor(disabled_color);
        v.setEnabled(bEnabled);
    }

    /**
     * Every radio is reset to off, then only the chosen mode's radio is set on. Schedule time
     * fields are usable only in IR_SCHED and the sensitivity field only in IR_AUTO.
     */
    void setIR(int mode){
        current_ir = mode;

        img_ir_auto.setImageResource(R.drawable.ic_radio_off);
        img_ir_off.setImageResource(R.drawable.ic_radio_off);
        img_ir_on.setImageResource(R.drawable.ic_radio_off);
        if( bSupport_ir_sched){
            img_ir_sched.setImageResource(R.drawable.ic_radio_off);
            set_view_background(tv_ir_stime, current_ir == IR_SCHED);
            set_view_background(tv_ir_etime, current_ir == IR_SCHED);
        }
        // The sensitivity field first gets the disabled colour. Only the IR_AUTO case below gives
        // it the edit background back, so the three other modes leave it grey.
        tv_ir_sensitivity.setBackgroundColor(disabled_color);
        tv_ir_sensitivity.setEnabled(current_ir==IR_AUTO);

        switch( mode){
            case IR_AUTO:
                img_ir_auto.setImageResource(R.drawable.ic_radio_on);
                tv_ir_sensitivity.setBackgroundResource(R.drawable.edit_normal_text);
                break;
            case IR_OFF:
                img_ir_off.setImageResource(R.drawable.ic_radio_on);
                break;
            case IR_ON:
                img_ir_on.setImageResource(R.drawable.ic_radio_on);
                break;
            case IR_SCHED:
                img_ir_sched.setImageResource(R.drawable.ic_radio_on);
                break;
        }


    }

    void setOSD_date(){
        // The date position field is usable only while date display is on. The field, its
        // background and the check image are all driven by the one flag.
        tv_osd_display_date.setEnabled(bEanabled_osd_date_display);
        if( bEanabled_osd_date_display)
            tv_osd_display_date.setBackgroundResource(R.drawable.edit_normal_text);
        else
            tv_osd_display_date.setBackgroundColor(disabled_color);
        img_show_date.setImageResource( bEanabled_osd_date_display?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);
    }

    void setOSD_camera_name(){
        // Same rule as setOSD_date, applied to the camera name display flag and its position
        // field.
        tv_osd_display_camera_name.setEnabled(bEanabled_osd_cam_name_display);
        if( bEanabled_osd_cam_name_display)
            tv_osd_display_camera_name.setBackgroundResource(R.drawable.edit_normal_text);
        else
            tv_osd_display_camera_name.setBackgroundColor(disabled_color);
        img_show_cam_name.setImageResource( bEanabled_osd_cam_name_display?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);
    }

    /**
     * value is the row index tapped in the popup_select dialog. It is stored in the index field
     * picked by mode and shown from the matching label array. For example, tapping "128" in the
     * main bitrate dialog gives value 3, which sets main_bitrate_idx to 3 and the text "128 Kbps"
     * at 13 dip.
     */
    void applyToUI( int mode, int value){
        switch (mode) {
            case POPMODE_MAIN_STREAM:
                main_resol_idx = value;
                tv_main_resolution.setText( main_stream_resol_array[value]);
                break;
            case POPMODE_SUB_STREAM:
                sub_resol_idx = value;
                tv_sub_resolution.setText( sub_stream_resol_array[value]);
                break;
            case POPMODE_MAIN_BITRATE:
                main_bitrate_idx = value;
                tv_main_bitrate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, main_bitrate_idx==0?12:13);
                tv_main_bitrate.setText( main_bitrate_array[main_bitrate_idx]);
                break;
            case POPMODE_SUB_BITRATE:
                sub_bitrate_idx = value;
                tv_sub_bitrate.setText( sub_bitrate_array[value]);
                break;
            case POPMODE_MAIN_FRAME_RATE:
                main_framerate_idx = value;
                tv_main_frame_rate.setText( main_framerate_array[value]);
                break;
            case POPMODE_SUB_FRAME_RATE:
                sub_framerate_idx = value;
                tv_sub_frame_rate.setText( sub_framerate_array[value]);
                break;
            case POPMODE_OSD_DATE_POS:
                osd_date_display_idx = value;
                tv_osd_display_date.setText( display_position_array[value]);
                break;
            case POPMODE_OSD_CAM_NAME_POS:
                osd_date_display_cam_name_idx = value;
                tv_osd_display_camera_name.setText( display_position_array[value]);
                break;
            case POPMODE_PTZ_POSITION:
                ptz_init_position_idx = value;
                tv_ptz_position.setText( ptz_position_array[value]);
                break;

            case POPMODE_CAMERA_VOLUME:
                camera_volume_idx = value;
                tv_camera_volume.setText( volume_array[value]);
                break;
            case POPMODE_MIC_VOLUME:
                mic_volume_idx = value;
                tv_mic_volume.setText( volume_array[value]);
                break;
            case POPMODE_IR_SENSITIVITY:
                ir_sensitivity_idx = value;
                tv_ir_sensitivity.setText( ir_sensitivity_array[value]);
                break;
            case POPMODE_BIT_RATE_MODE:
                // Unlike the other modes, the bitrate mode is written straight into settings as 4
                // for row 0 or 8 for row 1. The advanced apply button is then rechecked against
                // the last applied value.
                mMain.settings.bitrate_mode = value==0 ? 4:8;
                tv_bitrate_mode.setText(mMain.settings.bitrate_mode == 4 ? "VBR" : "CVBR");
                check_advanced_opts();
                break;
        }
    }

    /**
     * final_Mode is captured by the item listener, so the tapped row index goes back to applyToUI
     * with the same mode code. The list rows must line up with the arrays applyToUI indexes for
     * that mode.
     */
    void popup_select(final int final_Mode, String title, final String[] list){
            AlertDialog.Builder builder = new AlertDialog.Builder(mMain, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setTitle(title);
            builder.setItems(list,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        applyToUI( final_Mode, which);
                    }
                });
            // create alert dialog

        AlertDialog alertDialog = builder.create();
            // show alert dialog
            alertDialog.show();
    }

    /**
     * The view id doubles as the request key. NumberPickerDialog hands it back to valueSelected
     * with the chosen value, together with the start value and the min and max passed here.
     */
    private void open_value_picker(int id, String title, int val, int min_val, int max_val) {
        NumberPickerDialog valuePicker = new NumberPickerDialog(mMain, title, id, val, min_val, max_val, this);
        valuePicker.show();
    }
    /**
     * Each chosen value is written straight into settings and its text field. Brightness,
     * saturation, contrast and sharpness clear the flag, because they go out with the basic apply
     * and are not in check_advanced_opts. GOP and QP values leave it set so the advanced apply
     * button is rechecked. Unknown ids change nothing.
     */
    @Override
    public void valueSelected(int id, int val) {
        boolean bAdvOptionsChanged = true;
        switch (id) {
            case R.id.tv_brightness:
                mMain.settings.brightness = val;
                tv_brightness.setText( String.valueOf(val) );
                bAdvOptionsChanged = false;
                break;
            case R.id.tv_saturation:
                mMain.settings.saturation = val;
                tv_saturation.setText(String.valueOf(val));
                bAdvOptionsChanged = false;
                break;
            case R.id.tv_contrast:
                mMain.settings.contrast = val;
                tv_contrast.setText( String.valueOf(val) );
                bAdvOptionsChanged = false;
                break;
            case R.id.tv_sharpness:
                mMain.settings.sharpness = val;
                tv_sharpness.setText( String.valueOf(val) );
                bAdvOptionsChanged = false;
                break;
            case R.id.tv_main_gop:
                mMain.settings.main_gop = val;
                tv_main_gop.setText( String.valueOf(val) );
                break;
            case R.id.tv_main_qp_min:
                mMain.settings.main_min_qp = val;
                tv_main_qp_min.setText( String.valueOf(val) );
                break;
            case R.id.tv_main_qp_max:
                mMain.settings.main_max_qp = val;
                tv_main_qp_max.setText( String.valueOf(val) );
                break;
            case R.id.tv_sub_gop:
                mMain.settings.sub_gop = val;
                tv_sub_gop.setText( String.valueOf(val) );
                break;
            case R.id.tv_sub_qp_min:
                mMain.settings.sub_min_qp = val;
                tv_sub_qp_min.setText( String.valueOf(val) );
                break;
            case R.id.tv_sub_qp_max:
                mMain.settings.sub_max_qp = val;
                tv_sub_qp_max.setText( String.valueOf(val) );
                break;
            default:
                bAdvOptionsChanged = false;
                break;
        }
        if( bAdvOptionsChanged) check_advanced_opts();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_main_resolution:
                popup_select(POPMODE_MAIN_STREAM, "HD 스트림 해상도", main_stream_resol_array);
                break;
            case R.id.tv_sub_resolution:
                popup_select(POPMODE_SUB_STREAM, "SD 스트림 해상도", sub_stream_resol_array);
                break;
            case R.id.tv_main_bitrate:
                popup_select(POPMODE_MAIN_BITRATE, "HD 스트림 비트율 (Kbps)", main_bitrate_array_select);
                break;
            case R.id.tv_sub_bitrate:
                popup_select(POPMODE_SUB_BITRATE, "SD 스트림 비트율 (Kbps)", sub_bitrate_array_select);
                break;
            case R.id.tv_main_frame_rate:
                popup_select(POPMODE_MAIN_FRAME_RATE, "HD 스트림 초당프레임", main_framerate_array);
                break;
            case R.id.tv_sub_frame_rate:
                popup_select(POPMODE_SUB_FRAME_RATE, "SD 스트림 초당프레임", sub_framerate_array);
                break;
            case R.id.tv_osd_display_date:
                popup_select(POPMODE_OSD_DATE_POS, "날짜표시 위치", display_position_array);
                break;
            case R.id.tv_osd_display_camera_name:
                popup_select(POPMODE_OSD_CAM_NAME_POS, "카메라 이름표시 위치", display_position_array);
                break;
            case R.id.show_date_layout:
                // The OSD checkboxes only flip local flags and redraw. Nothing goes to the camera
                // until apply.
                bEanabled_osd_date_display = !bEanabled_osd_date_display;
                setOSD_date();
                break;
            case R.id.show_cam_name_layout:
                bEanabled_osd_cam_name_display = !bEanabled_osd_cam_name_display;
                setOSD_camera_name();
                break;
            case R.id.ir_auto_layout:
                setIR(IR_AUTO);
                break;
            case R.id.tv_ir_sensitivity:
                popup_select(POPMODE_IR_SENSITIVITY, "IR 민감도", ir_sensitivity_array);
                break;
            case R.id.ir_off_layout:
                setIR(IR_OFF);
                break;
            case R.id.ir_on_layout:
                setIR(IR_ON);
                break;
            case R.id.ir_sched_radio_layout:
                setIR(IR_SCHED);
                break;
            case R.id.tv_ir_stime:
                // Mode 0 edits the schedule start time and mode 1 the end time.
                show_time_picker(0);
                break;
            case R.id.tv_ir_etime:
                show_time_picker(1);
                break;
            case R.id.tv_ptz_position:
                popup_select(POPMODE_PTZ_POSITION, "PTZ 시작시 위치", ptz_position_array);
                break;
            case R.id.tv_camera_volume:
                popup_select(POPMODE_CAMERA_VOLUME, "카메라 볼륨", volume_array);
                break;
            case R.id.tv_mic_volume:
                popup_select(POPMODE_MIC_VOLUME, "마이크 볼륨", volume_array);
                break;

            case R.id.mirror_check_layout:
                bSet_video_mirror = !bSet_video_mirror;
                img_mirror_check.setImageResource( bSet_video_mirror?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);
                break;
            case R.id.flip_check_layout:
                bSet_video_flip = !bSet_video_flip;
                img_flip_check.setImageResource( bSet_video_flip?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);
                break;
            case R.id.clockwise_check_layout:
                bSet_Video_rotate_90 = !bSet_Video_rotate_90;
                img_clockwise_check.setImageResource( bSet_Video_rotate_90?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);
                break;



            case R.id.setting_video_default_layout:
                // Restores the picture defaults into settings and the views together.
                // check_advanced_opts is not called because none of these values is compared for
                // the advanced apply button.
                mMain.settings.brightness = mMain.settings.default_brightness;
                mMain.settings.saturation = mMain.settings.default_saturation;
                mMain.settings.contrast = mMain.settings.default_contrast;
                mMain.settings.sharpness = mMain.settings.default_sharpness;
                mMain.settings.dehaze = mMain.settings.default_dehaze;
                tv_brightness.setText(String.valueOf(mMain.settings.default_brightness));
                tv_saturation.setText(String.valueOf(mMain.settings.default_saturation));
                tv_contrast.setText(String.valueOf(mMain.settings.default_contrast));
                tv_sharpness.setText(String.valueOf(mMain.settings.default_sharpness));
                img_smog_on.setImageResource( mMain.settings.default_dehaze==0?R.drawable.ic_radio_off:R.drawable.ic_radio_on);
                img_smog_off.setImageResource( mMain.settings.default_dehaze==0?R.drawable.ic_radio_on:R.drawable.ic_radio_off);

                break;
            case R.id.setting_smog_on_layout:
                // Smog rows set dehaze to 1 or 0 in settings right away and swap the two radio
                // images. The value is sent with the next basic apply when advanced options are
                // supported.
                mMain.settings.dehaze = 1;
                img_smog_on.setImageResource( R.drawable.ic_radio_on);
                img_smog_off.setImageResource( R.drawable.ic_radio_off);

                break;
            case R.id.setting_smog_off_layout:
                mMain.settings.dehaze = 0;
                img_smog_on.setImageResource( R.drawable.ic_radio_off);
                img_smog_off.setImageResource( R.drawable.ic_radio_on);
                break;

            case R.id.tv_brightness:
                // Brightness allows 0 to 128, while saturation, contrast and sharpness below allow
                // 0 to 100.
                open_value_picker(R.id.tv_brightness,"밝기 설정", mMain.settings.brightness, 0, 128);
                break;
            case R.id.tv_saturation:
                open_value_picker(R.id.tv_saturation,"채도 설정", mMain.settings.saturation, 0, 100);
                break;
            case R.id.tv_contrast:
                open_value_picker(R.id.tv_contrast,"대비 설정", mMain.settings.contrast, 0, 100);
                break;
            case R.id.tv_sharpness:
                open_value_picker(R.id.tv_sharpness,"선명도 설정", mMain.settings.sharpness, 0, 100);
                break;
            case R.id.tv_bitrate_mode:
                popup_select(POPMODE_BIT_RATE_MODE, "비트율 모드", bit_rate_mode_array);
                break;
            case R.id.tv_main_gop:
                // GOP pickers use 10 to 50, the same bounds the advanced apply checks before
                // sending.
                open_value_picker(R.id.tv_main_gop,"GOP 설정 (HD 스트림)", mMain.settings.main_gop, 10, 50);
                break;
            case R.id.tv_sub_gop:
                open_value_picker(R.id.tv_sub_gop,"GOP 설정 (SD 스트림)", mMain.settings.sub_gop, 10, 50);
                break;
            case R.id.tv_main_qp_min:
                // QP pickers are bounded by range_min_qp and range_max_qp from settings, the same
                // bounds the advanced apply validates against.
                open_value_picker(R.id.tv_main_qp_min,"QP 최소 (HD 스트림)", mMain.settings.main_min_qp, mMain.settings.range_min_qp, mMain.settings.range_max_qp);
                break;
            case R.id.tv_sub_qp_min:
                open_value_picker(R.id.tv_sub_qp_min,"QP 최소 (SD 스트림)", mMain.settings.sub_min_qp, mMain.settings.range_min_qp, mMain.settings.range_max_qp);
                break;
            case R.id.tv_main_qp_max:
                open_value_picker(R.id.tv_main_qp_max,"QP 최대 (HD 스트림)", mMain.settings.main_max_qp, mMain.settings.range_min_qp, mMain.settings.range_max_qp);
                break;
            case R.id.tv_sub_qp_max:
                open_value_picker(R.id.tv_sub_qp_max,"QP 최대 (SD 스트림)", mMain.settings.sub_max_qp, mMain.settings.range_min_qp, mMain.settings.range_max_qp);
                break;

            case R.id.setting_video_advanced_default_layout:
                // Both GOPs get default_gop, QP min and max open to the full allowed range, and
                // the mode becomes 8, shown as CVBR. check_advanced_opts then enables apply only
                // if this differs from the last applied values.
                mMain.settings.main_gop = mMain.settings.default_gop;
                mMain.settings.sub_gop = mMain.settings.default_gop;

                mMain.settings.main_min_qp = mMain.settings.range_min_qp;
                mMain.settings.sub_min_qp = mMain.settings.range_min_qp;
                mMain.settings.main_max_qp = mMain.settings.range_max_qp;
                mMain.settings.sub_max_qp = mMain.settings.range_max_qp;
                mMain.settings.bitrate_mode = 8;

                tv_bitrate_mode.setText( "CVBR");
                tv_main_gop.setText( String.valueOf(mMain.settings.main_gop) );
                tv_sub_gop.setText( String.valueOf(mMain.settings.sub_gop) );

                tv_main_qp_min.setText( String.valueOf(mMain.settings.main_min_qp) );
                tv_sub_qp_min.setText( String.valueOf(mMain.settings.sub_min_qp) );

                tv_main_qp_max.setText( String.valueOf(mMain.settings.main_max_qp) );
                tv_sub_qp_max.setText( String.valueOf(mMain.settings.sub_max_qp) );

                check_advanced_opts();
                break;

            case R.id.adv_option_toggle_layout:
                // Flips the panel state and redraws the arrow, the toggle text and the panel
                // together.
                bAdv_opt_open = !bAdv_opt_open;
                open_adv_option_ui(bAdv_opt_open);
                break;


            case R.id.apply_advanced_btn: {
                // GOP must be 10 to 50 for both streams, or a notice is shown and nothing is sent.
                if( mMain.settings.main_gop < 10 || mMain.settings.main_gop > 50 ||
                        mMain.settings.sub_gop < 10 || mMain.settings.sub_gop > 50){
                    mMain.noti_popup(mMain.getString(R.string.notification), "GOP 범위는 10 ~ 50 입니다.", 0, null);
                    return;
                }
                // Each stream's QP min and max must lie within range_min_qp to range_max_qp, with
                // min not above max. For example, with a range of 10 to 51, a main min of 30 and a
                // max of 25 is rejected with the range message.
                if( mMain.settings.main_min_qp < mMain.settings.range_min_qp ||
                        mMain.settings.main_max_qp > mMain.settings.range_max_qp ||
                        mMain.settings.sub_min_qp < mMain.settings.range_min_qp ||
                        mMain.settings.sub_max_qp > mMain.settings.range_max_qp ||
                        mMain.settings.main_min_qp > mMain.settings.main_max_qp ||
                        mMain.settings.sub_min_qp > mMain.settings.sub_max_qp ){
                    String msg = String.format("QP 범위는 %d ~ %d 입니다.", mMain.settings.range_min_qp, mMain.settings.range_max_qp);
                    mMain.noti_popup(mMain.getString(R.string.notification), msg, 0, null);
                    return;
                }

                // The request is sent only after the user confirms the server restart. The
                // listener dismisses the popup through mNotiPopup and starts the advanced apply.
                choice_popup(mMain.getString(R.string.notification), "고급 옵션 설정시 카메라 서버가 재시작 됩니다. 계속 진행하시겠습니까?", 1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mNotiPopup.dismiss();
                        doAction(1);
                    }
                });

            }
                break;

            case R.id.apply_btn:
                // settings.bSet_Video_rotate_90 holds the last applied rotation. Only a change to
                // it asks for confirmation, because that apply restarts the camera server.
                // Otherwise the basic settings are sent at once.
                if( mMain.settings.bSet_Video_rotate_90 != bSet_Video_rotate_90){
                    choice_popup(mMain.getString(R.string.notification), "90도 회전 변경시 카메라 서버가 재시작 됩니다. 계속 진행하시겠습니까?", 1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mNotiPopup.dismiss();
                            doAction(0);
                        }
                    });
                }
                else
                    doAction(0);
                break;
        }
    }

    void open_adv_option_ui( boolean bOpen) {
        // The arrow image turns to 180 degrees when open and back to 0 when closed, over 200 ms.
        img_adv.animate().rotation(bOpen ? 180 : 0).setDuration(200).start();
        tv_switch_adv_option.setText(bOpen ? R.string.adv_option_close : R.string.adv_option_open);
        advanced_options_layout.setVisibility(bOpen ? View.VISIBLE : View.GONE);
    }

    void show_time_picker(final int final_mode){
        int opend_hour, open_min;
            // The picker opens at the stored start or end time. The result goes only into the
            // fields and label, and is sent with the next apply.
            opend_hour = final_mode==0?shour:ehour;
            open_min = final_mode==0?smin:emin;
        // The last argument true gives a 24-hour picker, matching the HH:MM labels.
        TimePickerDialog timePickerDialog = new TimePickerDialog(mMain, android.R.style.Theme_Holo_Light_Dialog, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if( final_mode == 0){
                    shour = hourOfDay;
                    smin = minute;
                    tv_ir_stime.setText( String.format("%02d:%02d", shour, smin));
                }
                else {
                    ehour = hourOfDay;
                    emin = minute;
                    tv_ir_etime.setText(String.format("%02d:%02d", ehour, emin));
                }
            }
        }, opend_hour, open_min, true);
        timePickerDialog.setTitle(final_mode == 0 ? "시작 시간" : "중단 시간");
        // getWindow can return null, so the transparent background is set only when a window
        // exists.
        Window window = timePickerDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        timePickerDialog.show();

    }

    void cancelPrevThread(){
        // setStop only keeps noti_result from posting any result; the thread itself may still
        // finish its HTTP request. The progress shown by doAction is hidden here because
        // noti_result will not hide it.
        if (mActionThread != null && mActionThread.isAlive()) {
            mActionThread.setStop();
            mMain.hideProgress();
            mActionThread = null;
        }
    }
    void doAction(int mode){
        // Progress is shown before the thread starts. It is hidden in noti_result, or in
        // cancelPrevThread if the view goes away first.
        mMain.showProgress("카메라 설정을 적용 중 입니다");
        mActionThread = new ActionThread(mode);
        mActionThread.start();
    }

    void check_advanced_opts(){
        // Apply is enabled only while at least one of the seven encoder values differs from its o_
        // snapshot. For example, changing main_gop from 30 to 25 enables it, and setting it back
        // to 30 disables it again.
        boolean bPossibleApply = mMain.settings.bitrate_mode != mMain.settings.o_bitrate_mode ||
                mMain.settings.main_gop != mMain.settings.o_main_gop || mMain.settings.main_min_qp != mMain.settings.o_main_min_qp || mMain.settings.main_max_qp != mMain.settings.o_main_max_qp ||
                mMain.settings.sub_gop != mMain.settings.o_sub_gop || mMain.settings.sub_min_qp != mMain.settings.o_sub_min_qp || mMain.settings.sub_max_qp != mMain.settings.o_sub_max_qp;
        apply_advanced_btn.setEnabled(bPossibleApply);
    }

    /**
     * Bound to the main looper, so countRunnable always runs on the UI thread where it updates the
     * progress message.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds left in the restart countdown. ActionThread sets it to 30 before each request, or to
     * 40 minus the elapsed seconds when no reply arrives. noti_result resets it to 25 if it is
     * already at or below zero.
     */
    int remainTime = 25;
    final Runnable countRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick shows the current count, then decrements it. Starting from 3, the ticks
            // show 3, 2, 1 and 0 one second apart, and the tick that shows 0 drops it to -1, hides
            // the progress and shows the completion notice instead of reposting.
            String msg = String.format("카메라 서버를 재시작 중입니다.\n(%d초 남음)", remainTime);
            mMain.changeProgressMessage(msg);
            remainTime--;
            if( remainTime < 0){
                mMain.hideProgress();
                mMain.noti_popup(mMain.getString(R.string.notification), "설정이 완료 되었습니다.", 0, null);
            }
            else
                handler.postDelayed(this, 1000);
        }
    };
    /**
     * Mode 0 sends the basic settings (service_name=apply) and mode 1 the encoder settings
     * (service_name=adv_apply). run builds the form body from this fragment's fields and settings,
     * posts it, and reports one result code through noti_result.
     */
    class ActionThread extends Thread {
        private boolean bStop = false;
        private int m_nMode;
        /**
         * bStop starts false, and only setStop turns it on.
         */
        public ActionThread(int mode) {
            bStop = false;
            m_nMode = mode;
        }
        public void setStop() {
            bStop = true;
        }

        /**
         * Codes: 0 success, 1 failure, -5 captcha needed, and -1 or anything else a communication
         * failure. Nothing is posted once setStop has been called. Otherwise everything runs on
         * the UI thread, starting by hiding the progress.
         */
        void noti_result(final int final_code){
            if (!bStop) {
                    mMain.runOnUiThread(new Runnable() {
                        public void run() {
                            mMain.hideProgress();
                        // An advanced apply that succeeds copies the sent values into the o_
                        // snapshot and disables its button. It then shows a restart countdown
                        // instead of a completion popup and returns before the switch below.
                        if( m_nMode == 1 && final_code == 0){
                            mMain.settings.o_bitrate_mode = mMain.settings.bitrate_mode;
                            mMain.settings.o_main_gop = mMain.settings.main_gop;
                            mMain.settings.o_main_min_qp = mMain.settings.main_min_qp;
                            mMain.settings.o_main_max_qp = mMain.settings.main_max_qp;
                            mMain.settings.o_sub_gop = mMain.settings.sub_gop;
                            mMain.settings.o_sub_min_qp = mMain.settings.sub_min_qp;
                            mMain.settings.o_sub_max_qp = mMain.settings.sub_max_qp;
                            apply_advanced_btn.setEnabled(false);


                            // A count at or below zero, such as -1 left by an earlier countdown,
                            // restarts at 25. Otherwise the value from run is used.
                            if(remainTime <= 0) remainTime = 25;

                            String msg = String.format("카메라 서버를 재시작 중입니다.\n(%d초 남음)", remainTime);
                            mMain.showProgress(msg);
                            handler.postDelayed(countRunnable, 1000);
                            return;
                        }

                            // Reached by every basic apply result and by advanced applies that did
                            // not succeed.
                            switch (final_code) {
                            case 1:
                                mMain.noti_popup(mMain.getString(R.string.notification), "설정에 실패하였습니다.", 0, null);
                                break;

                            case 0:
                                // A basic apply that changed the rotation records it as applied
                                // and runs the restart countdown. Without a rotation change, the
                                // done notice appears at once.
                                if( bSet_Video_rotate_90 != mMain.settings.bSet_Video_rotate_90) {
                                    mMain.settings.bSet_Video_rotate_90 = bSet_Video_rotate_90;
                                    if(remainTime <= 0) remainTime = 25;

                                    String msg = String.format("카메라 서버를 재시작 중입니다.\n(%d초 남음)", remainTime);
                                    mMain.showProgress(msg);
                                    handler.postDelayed(countRunnable, 1000);
                                }
                                else
                                    mMain.noti_popup(mMain.getString(R.string.notification), "설정이 완료 되었습니다.", 0, null);
                                break;

                            case -5:
                                // Session refresh asked for a captcha, so the settings manager's
                                // captcha screen is shown and no popup.
                                mMain.settingManager.showCaptchaUI();
                                break;

                            case -1:
                            default:
                                mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
                                break;
                        }

                        }
                    });
            }
        }
        public void run() {
            // nResult starts at 1, so the failure notice is shown unless a later branch changes it
            // or the reply contains "ok".
            int nResult = 1;
            // With an external connection the URL uses the DDNS host and external port. Otherwise
            // it uses the camera address with the local HTTP port chosen here.
            int nHttpPort = mMain.mCurrentCamObj.iptimeCAM_connected_external?mMain.mCurrentCamObj.iptimeCAM_ext_http_port:mMain.mCurrentCamObj.iptimeCAM_http_port;
            String sHost = mMain.mCurrentCamObj.iptimeCAM_connected_external?
                    String.format("http://%s.iptimecam.com:%d", mMain.mCurrentCamObj.iptimeCAM_ddns_host, mMain.mCurrentCamObj.iptimeCAM_ext_http_port):
                    String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, nHttpPort);
            // Starts empty and not null, so if an exception happens before the reply arrives, the
            // final check finds no "ok" and reports nResult.
            String response = "";
            try {
                String sURL = sHost + "/cgi/iux_set.cgi";
                StringBuilder sb = new StringBuilder("");

                // The basic body repeats each field as "&key=value". Every value comes from this
                // fragment's index fields and flags, except the picture values, which come from
                // settings.
                if (m_nMode == 0) {
                    sb.append("tmenu=camera&smenu=camera_setup");
                    sb.append("&service_name=apply");

                    // Startpoint is left out only for -1. init_data can keep -1 when the stored
                    // location is hidden and not clamped.
                    if (ptz_init_position_idx != -1) {
                        sb.append("&");
                        sb.append("Startpoint=");
                        sb.append(ptz_init_position_idx == 0 ? "0" : "1");
                    }
                    sb.append("&");
                    sb.append("Vision=");
                    // Reverse of the init_data mapping: IR_OFF is sent as day, IR_ON as night,
                    // IR_SCHED as sched and IR_AUTO as auto.
                    sb.append(current_ir == IR_OFF ? "day" : (current_ir == IR_ON ? "night" : (current_ir == IR_SCHED ? "sched" : "auto")));
                    // The four schedule numbers are sent whenever the camera supports schedules,
                    // even when another IR mode is chosen.
                    if (bSupport_ir_sched) {
                        sb.append("&");
                        sb.append("shour=");
                        sb.append(shour);
                        sb.append("&");
                        sb.append("smin=");
                        sb.append(smin);
                        sb.append("&");
                        sb.append("ehour=");
                        sb.append(ehour);
                        sb.append("&");
                        sb.append("emin=");
                        sb.append(emin);
                    }
                    sb.append("&");
                    sb.append("IRSens=");
                    // Index 0 to 4 picks the code, and any other index is sent as normal.
                    switch (ir_sensitivity_idx) {
                        case 0:
                            sb.append("visens");
                            break;
                        case 1:
                            sb.append("isens");
                            break;
                        case 2:
                            sb.append("normal");
                            break;
                        case 3:
                            sb.append("sens");
                            break;
                        case 4:
                            sb.append("vsens");
                            break;
                        default:
                            sb.append("normal");
                            break;
                    }

                    sb.append("&");
                    sb.append("DateShow=");
                    sb.append(bEanabled_osd_date_display ? "on" : "off");

                    sb.append("&");
                    sb.append("DateLoc=");
                    String timeLoc;
                    // default shares case 0, so an out-of-range position index is sent as tl. The
                    // title switch below does the same.
                    switch (osd_date_display_idx) {
                        default:
                        case 0:
                            timeLoc = "tl";
                            break;
                        case 1:
                            timeLoc = "tc";
                            break;
                        case 2:
                            timeLoc = "tr";
                            break;
                        case 3:
                            timeLoc = "bl";
                            break;
                        case 4:
                            timeLoc = "bc";
                            break;
                        case 5:
                            timeLoc = "br";
                            break;
                    }
                    sb.append(timeLoc);

                    sb.append("&");
                    sb.append("TitleShow=");
                    sb.append(bEanabled_osd_cam_name_display ? "on" : "off");
                    sb.append("&");
                    sb.append("TitleLoc=");
                    switch (osd_date_display_cam_name_idx) {
                        default:
                        case 0:
                            timeLoc = "tl";
                            break;
                        case 1:
                            timeLoc = "tc";
                            break;
                        case 2:
                            timeLoc = "tr";
                            break;
                        case 3:
                            timeLoc = "bl";
                            break;
                        case 4:
                            timeLoc = "bc";
                            break;
                        case 5:
                            timeLoc = "br";
                            break;
                    }
                    sb.append(timeLoc);

                    sb.append("&");
                    sb.append("MainResolution=");
                    // Index 1 sends 3 and any other index sends 0.
                    sb.append(main_resol_idx == 1 ? "3" : "0");

                    sb.append("&");
                    sb.append("MainBitrate=");
                    String sBitRate;
                    // default shares case 1, so an unknown main bitrate index is sent as 512.
                    switch (main_bitrate_idx) {
                        case 0:
                            sBitRate = "1024";
                            break;
                        default:
                        case 1:
                            sBitRate = "512";
                            break;
                        case 2:
                            sBitRate = "256";
                            break;
                        case 3:
                            sBitRate = "128";
                            break;
                    }
                    sb.append(sBitRate);

                    sb.append("&");
                    sb.append("MainFrame=");
                    String sFps;
                    // An unknown main frame index falls through to 10 fps. Index 3 (20 fps) is
                    // only offered when advanced options are supported.
                    switch (main_framerate_idx) {
                        case 0:
                            sFps = "5";
                            break;
                        default:
                        case 1:
                            sFps = "10";
                            break;
                        case 2:
                            sFps = "15";
                            break;
                        case 3:
                            sFps = "20";
                            break;
                    }
                    sb.append(sFps);

                    sb.append("&");
                    sb.append("SubResolution=");
                    // Index 1 sends 13 and any other index sends 11.
                    sb.append(sub_resol_idx == 1 ? "13" : "11");

                    sb.append("&");
                    sb.append("SubBitrate=");
                    String sBitRateSub;
                    // An unknown sub bitrate index is sent as 64.
                    switch (sub_bitrate_idx) {
                        case 0:
                            sBitRateSub = "256";
                            break;
                        case 1:
                            sBitRateSub = "128";
                            break;
                        default:
                        case 2:
                            sBitRateSub = "64";
                            break;
                    }
                    sb.append(sBitRateSub);

                    sb.append("&");
                    sb.append("SubFrame=");
                    String sSubFps;
                    // Same mapping as the main frame rate, with unknown indexes sent as 10.
                    switch (sub_framerate_idx) {
                        case 0:
                            sSubFps = "5";
                            break;
                        default:
                        case 1:
                            sSubFps = "10";
                            break;
                        case 2:
                            sSubFps = "15";
                            break;
                        case 3:
                            sSubFps = "20";
                            break;
                    }
                    sb.append(sSubFps);

                    sb.append("&");
                    sb.append("outvolume=");
                    String sVolume;
                    // Index 0 sends 0 and index n sends 50 + 5n, so index 6 sends 80. An unknown
                    // index sends 100.
                    switch (camera_volume_idx) {
                        case 0:
                            sVolume = "0";
                            break;
                        case 1:
                            sVolume = "55";
                            break;
                        case 2:
                            sVolume = "60";
                            break;
                        case 3:
                            sVolume = "65";
                            break;
                        case 4:
                            sVolume = "70";
                            break;
                        case 5:
                            sVolume = "75";
                            break;
                        case 6:
                            sVolume = "80";
                            break;
                        case 7:
                            sVolume = "85";
                            break;
                        case 8:
                            sVolume = "90";
                            break;
                        case 9:
                            sVolume = "95";
                            break;
                        case 10:
                            sVolume = "100";
                            break;
                        default:
                            sVolume = "100";
                            break;
                    }
                    sb.append(sVolume);

                    sb.append("&");
                    sb.append("involume=");
                    // an out-of-range index keeps the camera volume value
                    switch (mic_volume_idx) {
                        case 0:
                            sVolume = "0";
                            break;
                        case 1:
                            sVolume = "55";
                            break;
                        case 2:
                            sVolume = "60";
                            break;
                        case 3:
                            sVolume = "65";
                            break;
                        case 4:
                            sVolume = "70";
                            break;
                        case 5:
                            sVolume = "75";
                            break;
                        case 6:
                            sVolume = "80";
                            break;
                        case 7:
                            sVolume = "85";
                            break;
                        case 8:
                            sVolume = "90";
                            break;
                        case 9:
                            sVolume = "95";
                            break;
                        case 10:
                            sVolume = "100";
                            break;
                        default:
                            break;
                    }
                    sb.append(sVolume);

                    sb.append("&");
                    sb.append("video_mode=");

                    // Mirror adds 1 and flip adds 2, giving 0 to 3. Rotation adds the 90r suffix,
                    // so mirror plus flip plus rotation gives 3 and the value flipmirror90r.
                    int video_val = (bSet_video_mirror ? 1 : 0) + (bSet_video_flip ? 2 : 0);
                    String video_mode;
                    switch (video_val) {
                        default:
                        case 0:
                            video_mode = bSet_Video_rotate_90 ? "normal90r" : "normal";
                            break;
                        case 1:
                            video_mode = bSet_Video_rotate_90 ? "mirror90r" : "mirror";
                            break;
                        case 2:
                            video_mode = bSet_Video_rotate_90 ? "flip90r" : "flip";
                            break;
                        case 3:
                            video_mode = bSet_Video_rotate_90 ? "flipmirror90r" : "flipmirror";
                            break;
                    }
                    sb.append(video_mode);

                    // The picture values come from settings, where the pickers, smog rows and
                    // default button have already written them.
                    if (mMain.settings.bSupport_advanced_camera_option) {
                        sb.append("&");
                        sb.append("brightness=");
                        sb.append(mMain.settings.brightness);
                        sb.append("&");
                        sb.append("saturation=");
                        sb.append(mMain.settings.saturation);
                        sb.append("&");
                        sb.append("contrast=");
                        sb.append(mMain.settings.contrast);
                        sb.append("&");
                        sb.append("sharpness=");
                        sb.append(mMain.settings.sharpness);
                        sb.append("&");
                        sb.append("dehaze=");
                        sb.append(mMain.settings.dehaze);
                    }
                } else {
                    // The encoder body copies each stream's min QP into its main_qp or sub_qp
                    // before sending, so both the plain and min fields carry the same number.
                    sb.append("tmenu=camera&smenu=camera_setup");
                    sb.append("&service_name=adv_apply");

                    mMain.settings.main_qp = mMain.settings.main_min_qp;
                    mMain.settings.sub_qp = mMain.settings.sub_min_qp;
                    sb.append("&");
                    sb.append("bitrate_mode=");
                    sb.append(mMain.settings.bitrate_mode);

                    sb.append("&");
                    sb.append("main_gop=");
                    sb.append(mMain.settings.main_gop);
                    sb.append("&");
                    sb.append("sub_gop=");
                    sb.append(mMain.settings.sub_gop);

                    sb.append("&");
                    sb.append("main_qp=");
                    sb.append(mMain.settings.main_qp);
                    sb.append("&");
                    sb.append("main_min_qp=");
                    sb.append(mMain.settings.main_min_qp);
                    sb.append("&");
                    sb.append("main_max_qp=");
                    sb.append(mMain.settings.main_max_qp);

                    sb.append("&");
                    sb.append("sub_qp=");
                    sb.append(mMain.settings.sub_qp);
                    sb.append("&");
                    sb.append("sub_min_qp=");
                    sb.append(mMain.settings.sub_min_qp);
                    sb.append("&");
                    sb.append("sub_max_qp=");
                    sb.append(mMain.settings.sub_max_qp);
                }
                // 30 seconds is the countdown used when the reply arrives and contains "ok". The
                // no-reply branch below replaces it.
                remainTime = 30;

                // getSetNASSession is called with 0 to get the current session id for this camera,
                // and with 1 below to store a refreshed one.
                mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);
                long tpStart = System.currentTimeMillis();
                // The body is sent as one POST to iux_set.cgi with the session id. The retry after
                // a refresh passes 15000 instead of 20000 as its second number.
                response = iptimeCamConnection.sendviaHttpURLConnectionPost(sURL, sb.toString(), 10000, 20000, mMain.mCurrentCamObj.m_session_id);
                if( response != null){
                    // A reply with the session timeout marker triggers a refresh. "need_captcha"
                    // reports -5 and returns. "fail" skips the retry. Any other value becomes the
                    // new session id, is stored, and the same body is sent again.
                    if( response.contains("//session_timeout")){
                        response = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);
                        if( response != null){
                            if( response.equals("need_captcha")){
                                noti_result(-5);
                                return;
                            }
                            else if( !response.equals("fail")){
                                mMain.mCurrentCamObj.m_session_id = response;
                                MainActivity.getSetNASSession(1, mMain.mCurrentCamObj, response);
                                response = iptimeCamConnection.sendviaHttpURLConnectionPost(sURL, sb.toString(), 10000, 15000, mMain.mCurrentCamObj.m_session_id);
                            }
                            // The refresh path sets -1, so only a retried reply that contains "ok"
                            // counts as success.
                            nResult = -1;
                        }
                    }
                    else
                        nResult = -1;
                }
                else {
                    // With no reply at all, an advanced apply or a basic apply that changes the
                    // rotation (the cases that restart the server) counts as success. The
                    // countdown becomes 40 minus the seconds already spent, so a 12-second wait
                    // gives 28. Every other apply reports -1.
                    nResult = -1;
                    if( m_nMode == 1 || bSet_Video_rotate_90 != mMain.settings.bSet_Video_rotate_90){
                        nResult = 0;
                        remainTime = 40 - (int) ((System.currentTimeMillis() - tpStart) / 1000);
                    }
                }
            } catch (Exception e) {
            }
            // A reply containing "ok" anywhere means 0. Otherwise the code worked out above is
            // reported, including when response is null.
            noti_result(response != null && response.contains("ok") ? 0 : nResult);
        }
    }


    //////////////////// for notification popup  /////////////////////

    public void choice_popup(String title, String msg, int nKind, View.OnClickListener clickListener){
        // nKind is passed straight to NotiPopup. The popup is kept in mNotiPopup so the confirm
        // listener can dismiss it, and a null listener leaves the popup's own confirm handling in
        // place.
        mNotiPopup = new NotiPopup(mMain, title, msg, nKind);
        if( clickListener != null)
            mNotiPopup.setConfirmClickListener(clickListener);
        mNotiPopup.show();
    }


}
