/*
 * Runs the camera's system-settings screen: ten menu rows, each paired with a detail panel, of
 * which setFocusedMenuItem shows one at a time. onCreateView binds the views, fill_data copies
 * current values from mMain.settings and mMain.mCurrentCamObj into labels and draft fields, and a
 * PeriodThread then refreshes the camera clock text every three seconds. Most taps only change
 * draft fields until an apply button calls doAction, which shows progress and starts an
 * ActionThread that posts a form to the camera and hands the result back on the UI thread through
 * noti_result and ApplyToUI_after_setting. Reset, restore and reboot then run a 60-second
 * countdown alongside systemRebootCheck. Motion-alarm options are not posted by ActionThread; they
 * are saved at once through register_iptime_cam_to_DB and Utils.motion_alarm_days_storage.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.Utils;

import org.json.JSONObject;

/**
 * Serves as the click listener for menu rows, apply buttons and option rows, and as the item
 * listener for the reboot-day grid. The auto-reboot controls and the alarm day rows use the inner
 * ClickHandler and ClickAlarm_Handler instead.
 */
public class systemSettingFragment extends Fragment implements OnClickListener , OnItemClickListener{
	/**
	 * Set in onAttach by casting the host context, so every method here relies on the host being a
	 * MainActivity. It supplies settings, the current camera record, progress and popup helpers.
	 */
	MainActivity mMain;
	/**
	 * Stays null until onCreateView runs; hideKeyboard returns early while it is null.
	 */
	InputMethodManager imm;
	/**
	 * Holds the most recent confirmation popup. The confirm listeners dismiss it through this
	 * field, so each warning_popup call replaces the one they will dismiss.
	 */
	protected NotiPopup mNotiPopup;

	TextView tv_cam_name,tv_admin_id,tv_language,tv_camera_time;
	/**
	 * These three arrays share one index order: 0 name, 1 account, 2 session and language, 3 CSRF,
	 * 4 ONVIF, 5 backup, 6 time, 7 motion alarm, 8 auto reboot, 9 reboot. onClick, fill_data and
	 * setFocusedMenuItem all depend on that order.
	 */
	ImageView[] check_img_array;
	LinearLayout[] layout_array;
	/**
	 * Declared as View[] but filled with a LinearLayout[] array, so every element stored in it
	 * must be a LinearLayout at run time.
	 */
	View[] layout_detail_array;

	Button btn_reboot;

	TextView tv_setting_title;
	// 항목 1번
	EditText edit_camera_name;
	Button btn_apply_camera_name;
	// 항목 2번
	EditText edit_cam_id,edit_cam_pw;
	LinearLayout show_pw_layout;
	ImageView img_show_pw;
	Button btn_setting_account;
	// 항목 3번
	TextView tv_session_timeout,tv_language_setting;
	Button btn_setting_session_timeout;
	Button btn_setting_lang;

	// 항목 4번
	Button btn_reset;Button btn_backup_download;Button btn_setting_restore;Button btn_select_file;
	EditText edit_selected_file;
	// 항목 5번
	TextView tv_setting_camera_time;
	TextView tv_setting_time_server,tv_setting_time_zone;
	Button btn_time_setting;
	// CSRF 보안설정
	TextView tv_csrf;
	ImageView img_csrf_on,img_csrf_off;
	LinearLayout csrf_on_layout,csrf_off_layout;
	Button btn_csrf_setting;

	// ONVIF 외부접속
	TextView tv_onvif;
	LinearLayout onvif_allow_layout,onvif_not_allowed_layout;
	ImageView img_allow,img_not_allowed;
	Button btn_onvif_setting;

	// 항목 6번 - 모션 알람
	TextView tv_motion_status;
	LinearLayout motion_noti_on_off_layout,motion_snapshot_opt_layout,motion_alarm_opt_vibration_layout;
	ImageView img_motion_noti_on_off,img_check_motion_wifi_only,img_check_motion_vibration;

	
	LinearLayout motion_alarm_opt_activate_time_layout,motion_alarm_receive_time_range_layout;
	TextView tv_alarm_shour,tv_alarm_smin,tv_alarm_ehour,tv_alarm_emin;
	ImageView img_check_alarm_activate_time;

	GridView day_grid;
	GridAdapter gridAdapter;

	ClickHandler click_handler;

	// 예약 자동 재시작
	private int reboot_hour,reboot_minute;
	/**
	 * Draft value of the auto-reboot on/off radio. The day grid, the every-day row and the time
	 * labels ignore taps while it is false; the value reaches the camera only when the apply
	 * button sends THREAD_MODE_AUTO_REBOOT.
	 */
	private boolean bUse_auto_reboot ;
	/**
	 * When true, the request carries days=1111111 and checked_day_array is cleared; checking any
	 * grid day switches it back off.
	 */
	private boolean bEveryday ;
	LinearLayout auto_reboot_on_layout,auto_reboot_off_layout,every_day_layout,day_and_time_frame_layout;
	ImageView img_auto_reboot_on,img_auto_reboot_off,img_every_day;
	TextView tv_reboot_hour,tv_reboot_minute,tv_auto_boot_state;
	Button btn_auto_reboot_apply;

	// 모션 알람
	ClickAlarm_Handler motion_alarm_day_handler;

	/**
	 * Each day row carries an Integer tag from 0 (Sunday) to 6 (Saturday), which
	 * ClickAlarm_Handler uses as an index into the two alarm day arrays.
	 */
	LinearLayout alarm_every_day_layout,alarm_sun_day_layout
		,alarm_mon_day_layout,alarm_tue_day_layout,alarm_wed_day_layout
		,alarm_thu_day_layout,alarm_fri_day_layout,alarm_sat_day_layout;
	ImageView[] alarm_img_days_array;
	ImageView alarm_img_every_day; 
	/**
	 * One flag per day, Sunday first, with 1 meaning checked. If every entry is 0 the alarm is
	 * treated as every day and the stored day string is cleared.
	 */
	int[] alarm_checked_day_array = {0,0,0,0,0,0,0};


    /**
     * Reference to the last started action thread, used by cancelPrevThread to stop its result
     * from reaching the UI.
     */
    ActionThread mActionThread = null;
	
    /**
     * Popup modes tell applyToUI how to read the row index picked in popup_select.
     */
    final int POPMODE_SESSION_VALID_TIME = 0;
    final int POPMODE_LANGUAGE = 1;
    final int POPMODE_TIME_SERVER = 2;
    final int POPMODE_TIME_ZONE = 3;
    final int POPMODE_SELECTED_BACKUP_FILE = 4;
    
    /**
     * Thread modes select both the form ActionThread builds and the follow-up
     * ApplyToUI_after_setting runs on success; doAction also picks its progress text from them.
     */
    final int THREAD_MODE_SET_NAME = 0;
    final int THREAD_MODE_SET_ACCOUNT = 1;
    final int THREAD_MODE_SET_SESSION_TIMEOUT = 2;
    final int THREAD_MODE_SET_LANGUAGE = 3;
    final int THREAD_MODE_SET_RESET = 4;
    final int THREAD_MODE_DOWNLOAD_BACKUP_FILE = 5;
    final int THREAD_MODE_SET_RESTORE_FROM_FILE = 6;
    final int THREAD_MODE_SET_CAMERA_TIME = 7;
    final int THREAD_MODE_SET_CAMERA_REBOOT = 8;
    final int THREAD_MODE_SELECT_BACKFILE = 9;
    final int THREAD_MODE_SET_MOTION_ARLAM = 10;
	final int THREAD_MODE_CSRF_SETTING = 20;
	final int THREAD_MODE_AUTO_REBOOT = 21;
	final int THREAD_MODE_ONVIF_INTERNET = 22;

    PeriodThread periodThread;

    /**
     * Set by doAction and reset to -1 inside noti_result when the result arrives on the UI thread.
     */
    int mCurrentThreadMode = -1;
    /**
     * Keeps the mode chosen before a confirmation popup opens; the popup's confirm listener reads
     * it back and passes it to doAction.
     */
    int mCurrentModeForAsking = -1;
    
    /**
     * Set in onDestroyView so that systemRebootCheck stops probing and skips its final UI update
     * after the view is gone.
     */
    boolean mbDestroyed = false;

	/**
	 * Captured when the user's input is validated, read by ActionThread to build the request, and
	 * read again by ApplyToUI_after_setting to update labels and the stored credentials.
	 */
	String mCamName,mUserID,mUserPW,mLang;

    /**
     * Value sent as SessionExpTime; it is always one of 1, 10, 20 ... 60, since both fill_data and
     * applyToUI map it through session_value_array.
     */
    int sessionTimeout = 10;
    boolean bShowPW = false;

    /**
     * Background for the focused menu row; other rows are painted white by setFocusedMenuItem.
     */
    int selectedColor;
	//---------------- Methods ------------------------------
	public systemSettingFragment() {}
	/**
	 * Casts the attaching context; a host that is not a MainActivity throws ClassCastException
	 * here.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		mMain = (MainActivity)activity;
	}

	/**
	 * Binds every view and wires listeners, then fills data, focuses the first item and starts a
	 * new PeriodThread. Each call starts a fresh poller, and onDestroyView stops it through
	 * cancelPrevThread.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mbDestroyed = false;
		// Needed by hideKeyboard, which is called from onClick, doAction and onDestroyView.
		imm = (InputMethodManager)mMain.getSystemService(Context.INPUT_METHOD_SERVICE); 
		View v = inflater.inflate(R.layout.iptime_setting_system_fragment, container,false);
		selectedColor = Color.parseColor("#E6F3D0");
		
		tv_cam_name = (TextView) v.findViewById(R.id.tv_cam_name); 
		tv_admin_id = (TextView) v.findViewById(R.id.tv_admin_id); 
		tv_language = (TextView) v.findViewById(R.id.tv_language); 
		tv_camera_time = (TextView) v.findViewById(R.id.tv_camera_time); 

		// Ten entries in the menu order noted on the array fields; fill_data hides entries 4, 7
		// and 8 by these same indices when a feature is unsupported.
		check_img_array = new ImageView[10];
		check_img_array[0] = (ImageView) v.findViewById(R.id.img_checked_1);
		check_img_array[1] = (ImageView) v.findViewById(R.id.img_checked_2);
		check_img_array[2] = (ImageView) v.findViewById(R.id.img_checked_3);
		check_img_array[3] = (ImageView) v.findViewById(R.id.img_checked_csrf);
		check_img_array[4] = (ImageView) v.findViewById(R.id.img_checked_onvif);
		check_img_array[5] = (ImageView) v.findViewById(R.id.img_checked_4);
		check_img_array[6] = (ImageView) v.findViewById(R.id.img_checked_5);
		check_img_array[7] = (ImageView) v.findViewById(R.id.img_checked_6);
		check_img_array[8] = (ImageView) v.findViewById(R.id.img_checked_7);
		check_img_array[9] = (ImageView) v.findViewById(R.id.img_checked_8);
		layout_array = new LinearLayout[10];
		layout_array[0] = (LinearLayout) v.findViewById(R.id.item_layout_1);
		layout_array[1] = (LinearLayout) v.findViewById(R.id.item_layout_2);
		layout_array[2] = (LinearLayout) v.findViewById(R.id.item_layout_3);
		layout_array[3] = (LinearLayout) v.findViewById(R.id.item_layout_csrf);
		layout_array[4] = (LinearLayout) v.findViewById(R.id.item_layout_onvif);
		layout_array[5] = (LinearLayout) v.findViewById(R.id.item_layout_4);
		layout_array[6] = (LinearLayout) v.findViewById(R.id.item_layout_5);
		layout_array[7] = (LinearLayout) v.findViewById(R.id.item_layout_6);
		layout_array[8] = (LinearLayout) v.findViewById(R.id.item_layout_7);
		layout_array[9] = (LinearLayout) v.findViewById(R.id.item_layout_8);
		// Every header row goes through onClick, which maps its id back to the same index to pick
		// the panel and title.
		for(int i = 0;i < layout_array.length;i++) layout_array[i].setOnClickListener(this);
		// Each detail view must be a LinearLayout in the layout, or storing it into this
		// LinearLayout[] throws ArrayStoreException.
		layout_detail_array = new LinearLayout[10];
		layout_detail_array[0] = v.findViewById(R.id.detail_layout_1);
		layout_detail_array[1] = v.findViewById(R.id.detail_layout_2);
		layout_detail_array[2] = v.findViewById(R.id.detail_layout_3);
		layout_detail_array[3] = v.findViewById(R.id.detail_layout_csrf);
		layout_detail_array[4] = v.findViewById(R.id.detail_layout_onvif);
		layout_detail_array[5] = v.findViewById(R.id.detail_layout_4);
		layout_detail_array[6] = v.findViewById(R.id.detail_layout_5);
		layout_detail_array[7] = v.findViewById(R.id.detail_layout_6);
		layout_detail_array[8] = v.findViewById(R.id.detail_layout_7);
		layout_detail_array[9] = v.findViewById(R.id.detail_layout_8);
		// The reboot button is enabled only when item 9 is focused through a header click; every
		// other header click disables it.
		btn_reboot = (Button) v.findViewById(R.id.btn_reboot); btn_reboot.setOnClickListener(this);

		// 항목 1번
		tv_setting_title = (TextView) v.findViewById(R.id.tv_setting_title); 
		// 상세 항목 1번
		edit_camera_name = (EditText) v.findViewById(R.id.edit_camera_name); 
		btn_apply_camera_name = (Button) v.findViewById(R.id.btn_apply_camera_name); btn_apply_camera_name.setOnClickListener(this);
		// 항목 2번
		edit_cam_id = (EditText) v.findViewById(R.id.edit_cam_id); 
		edit_cam_pw = (EditText) v.findViewById(R.id.edit_cam_pw); 
		show_pw_layout = (LinearLayout) v.findViewById(R.id.show_pw_layout); 
		img_show_pw = (ImageView) v.findViewById(R.id.img_show_pw); 
		btn_setting_account = (Button) v.findViewById(R.id.btn_setting_account); btn_setting_account.setOnClickListener(this);
		// 항목 3번
		tv_session_timeout = (TextView) v.findViewById(R.id.tv_session_timeout); 
		btn_setting_session_timeout = (Button) v.findViewById(R.id.btn_setting_session_timeout); btn_setting_session_timeout.setOnClickListener(this);
		// The show-password row only toggles how edit_cam_pw displays its text; it changes no
		// setting.
		show_pw_layout.setOnClickListener(this);
		tv_session_timeout.setOnClickListener(this);
		tv_language_setting = (TextView) v.findViewById(R.id.tv_language_setting);
		btn_setting_lang = (Button) v.findViewById(R.id.btn_setting_lang); btn_setting_lang.setOnClickListener(this);
		tv_language_setting.setOnClickListener(this);

		// 항목 4번
		btn_reset = (Button) v.findViewById(R.id.btn_reset); btn_reset.setOnClickListener(this);
		btn_backup_download = (Button) v.findViewById(R.id.btn_backup_download); btn_backup_download.setOnClickListener(this);
		btn_setting_restore = (Button) v.findViewById(R.id.btn_setting_restore); btn_setting_restore.setOnClickListener(this);
		btn_select_file = (Button) v.findViewById(R.id.btn_select_file); btn_select_file.setOnClickListener(this);
		edit_selected_file = (EditText) v.findViewById(R.id.edit_selected_file); 
		// 항목 5번
		tv_setting_camera_time = (TextView) v.findViewById(R.id.tv_setting_camera_time); 
		tv_setting_time_server = (TextView) v.findViewById(R.id.tv_setting_time_server); 
		tv_setting_time_zone = (TextView) v.findViewById(R.id.tv_setting_time_zone); 
		btn_time_setting = (Button) v.findViewById(R.id.btn_time_setting); btn_time_setting.setOnClickListener(this);
		tv_setting_time_server.setOnClickListener(this);
		tv_setting_time_zone.setOnClickListener(this);
		// CSRF 보안설정
		tv_csrf = (TextView) v.findViewById(R.id.tv_csrf); 
		img_csrf_on = (ImageView) v.findViewById(R.id.img_csrf_on); 
		csrf_on_layout = (LinearLayout) v.findViewById(R.id.csrf_on_layout);
		img_csrf_off = (ImageView) v.findViewById(R.id.img_csrf_off); 
		csrf_off_layout = (LinearLayout) v.findViewById(R.id.csrf_off_layout);
		btn_csrf_setting = (Button) v.findViewById(R.id.btn_csrf_setting);
		csrf_on_layout.setOnClickListener(this);
		csrf_off_layout.setOnClickListener(this);
		btn_csrf_setting.setOnClickListener(this);
		// ONVIF 외부접속
		tv_onvif = (TextView) v.findViewById(R.id.tv_onvif); 
		onvif_allow_layout = (LinearLayout) v.findViewById(R.id.onvif_allow_layout); 
		onvif_not_allowed_layout = (LinearLayout) v.findViewById(R.id.onvif_not_allowed_layout); 
		img_allow = (ImageView) v.findViewById(R.id.img_allow); 
		img_not_allowed = (ImageView) v.findViewById(R.id.img_not_allowed); 
		btn_onvif_setting = (Button) v.findViewById(R.id.btn_onvif_setting);
		onvif_allow_layout.setOnClickListener(this);
		onvif_not_allowed_layout.setOnClickListener(this);
		btn_onvif_setting.setOnClickListener(this);

		// 항목 6번 - 모션 알람
		tv_motion_status = (TextView) v.findViewById(R.id.tv_motion_status); 
		motion_noti_on_off_layout = (LinearLayout) v.findViewById(R.id.motion_noti_on_off_layout); 
		img_motion_noti_on_off = (ImageView) v.findViewById(R.id.img_motion_noti_on_off); 
		motion_snapshot_opt_layout = (LinearLayout) v.findViewById(R.id.motion_snapshot_opt_layout); 
		motion_alarm_opt_vibration_layout = (LinearLayout) v.findViewById(R.id.motion_alarm_opt_vibration_layout); 
		img_check_motion_wifi_only = (ImageView) v.findViewById(R.id.img_check_motion_wifi_only); 
		img_check_motion_vibration = (ImageView) v.findViewById(R.id.img_check_motion_vibration); 

		motion_noti_on_off_layout.setOnClickListener(this);
		motion_snapshot_opt_layout.setOnClickListener(this);
		motion_alarm_opt_vibration_layout.setOnClickListener(this);

		
		motion_alarm_opt_activate_time_layout = (LinearLayout) v.findViewById(R.id.motion_alarm_opt_activate_time_layout); 
		img_check_alarm_activate_time = (ImageView) v.findViewById(R.id.img_check_alarm_activate_time); 
		motion_alarm_receive_time_range_layout = (LinearLayout) v.findViewById(R.id.motion_alarm_receive_time_range_layout);
		tv_alarm_shour = (TextView) v.findViewById(R.id.tv_alarm_shour); 
		tv_alarm_smin = (TextView) v.findViewById(R.id.tv_alarm_smin); 
		tv_alarm_ehour = (TextView) v.findViewById(R.id.tv_alarm_ehour); 
		tv_alarm_emin = (TextView) v.findViewById(R.id.tv_alarm_emin); 
		motion_alarm_opt_activate_time_layout.setOnClickListener(this);
		tv_alarm_shour.setOnClickListener(this);
		tv_alarm_smin.setOnClickListener(this);
		tv_alarm_ehour.setOnClickListener(this);
		tv_alarm_emin.setOnClickListener(this);
		day_grid = (GridView) v.findViewById(R.id.day_grid); 
		// The adapter draws its cells from checked_day_array, so changing that array and calling
		// notifyDataSetChanged redraws the reboot days.
		gridAdapter = new GridAdapter(mMain);
		day_grid.setAdapter(gridAdapter);
		day_grid.setOnItemClickListener(this);
		
		// 항목 7번 - 예약 자동 재시작
		auto_reboot_on_layout = (LinearLayout) v.findViewById(R.id.auto_reboot_on_layout);
		auto_reboot_off_layout = (LinearLayout) v.findViewById(R.id.auto_reboot_off_layout);
		every_day_layout = (LinearLayout) v.findViewById(R.id.every_day_layout);
		img_auto_reboot_on = (ImageView) v.findViewById(R.id.img_auto_reboot_on);
		img_auto_reboot_off = (ImageView) v.findViewById(R.id.img_auto_reboot_off);
		img_every_day = (ImageView) v.findViewById(R.id.img_every_day);
		day_and_time_frame_layout = (LinearLayout) v.findViewById(R.id.day_and_time_frame_layout);
		tv_reboot_hour = (TextView) v.findViewById(R.id.tv_reboot_hour);
		tv_reboot_minute = (TextView) v.findViewById(R.id.tv_reboot_minute);
		btn_auto_reboot_apply = (Button) v.findViewById(R.id.btn_auto_reboot_apply);
		// One ClickHandler instance serves the auto-reboot controls and, below, the every-day
		// alarm row.
		auto_reboot_on_layout.setOnClickListener(click_handler = new ClickHandler());
		auto_reboot_off_layout.setOnClickListener(click_handler);
		every_day_layout.setOnClickListener(click_handler);
		tv_reboot_hour.setOnClickListener(click_handler);
		tv_reboot_minute.setOnClickListener(click_handler);
		btn_auto_reboot_apply.setOnClickListener(click_handler);
		tv_auto_boot_state = (TextView) v.findViewById(R.id.tv_auto_boot_state);
		
		alarm_every_day_layout = (LinearLayout) v.findViewById(R.id.alarm_every_day_layout);
		alarm_img_every_day = (ImageView) v.findViewById(R.id.alarm_img_every_day);
		alarm_every_day_layout.setOnClickListener(click_handler);
		alarm_sun_day_layout = (LinearLayout) v.findViewById(R.id.alarm_sun_day_layout);
		alarm_mon_day_layout = (LinearLayout) v.findViewById(R.id.alarm_mon_day_layout);
		alarm_tue_day_layout = (LinearLayout) v.findViewById(R.id.alarm_tue_day_layout);
		alarm_wed_day_layout = (LinearLayout) v.findViewById(R.id.alarm_wed_day_layout);
		alarm_thu_day_layout = (LinearLayout) v.findViewById(R.id.alarm_thu_day_layout);
		alarm_fri_day_layout = (LinearLayout) v.findViewById(R.id.alarm_fri_day_layout);
		alarm_sat_day_layout = (LinearLayout) v.findViewById(R.id.alarm_sat_day_layout);
		
		// These tags must match the order of alarm_img_days_array and alarm_checked_day_array,
		// because ClickAlarm_Handler uses the tag to index both.
		alarm_sun_day_layout.setTag(0);
		alarm_mon_day_layout.setTag(1);
		alarm_tue_day_layout.setTag(2);
		alarm_wed_day_layout.setTag(3);
		alarm_thu_day_layout.setTag(4);
		alarm_fri_day_layout.setTag(5);
		alarm_sat_day_layout.setTag(6);
		alarm_sun_day_layout.setOnClickListener(motion_alarm_day_handler = new ClickAlarm_Handler());
		alarm_mon_day_layout.setOnClickListener(motion_alarm_day_handler);
		alarm_tue_day_layout.setOnClickListener(motion_alarm_day_handler);
		alarm_wed_day_layout.setOnClickListener(motion_alarm_day_handler);
		alarm_thu_day_layout.setOnClickListener(motion_alarm_day_handler);
		alarm_fri_day_layout.setOnClickListener(motion_alarm_day_handler);
		alarm_sat_day_layout.setOnClickListener(motion_alarm_day_handler);
		
		// Sunday through Saturday, the same order as the tags and as the characters of the stored
		// day string.
		alarm_img_days_array = new ImageView[] {
				(ImageView) v.findViewById(R.id.alarm_img_sun_day),
				(ImageView) v.findViewById(R.id.alarm_img_mon_day),
				(ImageView) v.findViewById(R.id.alarm_img_tue_day),
				(ImageView) v.findViewById(R.id.alarm_img_wed_day),
				(ImageView) v.findViewById(R.id.alarm_img_thu_day),
				(ImageView) v.findViewById(R.id.alarm_img_fri_day),
				(ImageView) v.findViewById(R.id.alarm_img_sat_day),
		};
		
		//-------------------------------------------------
		fill_data();
		// fill_data must run after every view above is bound because it writes into them; item 0
		// starts as the visible panel.
		setFocusedMenuItem(0);

		// Polling starts only once the clock labels exist, because the poller writes to them on
		// the UI thread.
		periodThread = new PeriodThread();
		periodThread.start();
		return v;
	}

	/**
	 * Row i stands for 1 when i is 0 and for i*10 otherwise; for example, row 3 gives a session
	 * timeout of 30 in applyToUI.
	 */
	final static String session_value_array[] = {
		"1","10","20","30","40","50","60"
	};
	/**
	 * Row 0 maps to language code "en" and row 1 to "kr" in applyToUI and fill_data.
	 */
	final static String language_value_array[] = {
		"영어","한국어"
	};
	/**
	 * 28 rows, indices 0 to 27. fill_data falls back to row 11 for an out-of-range stored index,
	 * and ActionThread converts the row index into the camera's NtpTimeZone value before sending.
	 */
	final static String time_zone_value_array[] = {
		"(GMT) 그리니치 표준시:런던, 리스본",
		"(GMT+01:00) 프라하, 브뤼셀, 파리, 사라예보, 베를린, 로마, 빈",
		"(GMT+02:00) 아테네, 이스탄불, 예루살렘, 카이로, 헬싱키",
		"(GMT+03:00) 바그다드, 모스크바, 쿠웨이트",
		"(GMT+03:30) 테헤란",
		"(GMT+04:00) 바쿠, 예레반, 아부다비",
		"(GMT+05:00) 에카테린부르그, 이슬라마바드, 카라치",
		"(GMT+05:30) 뉴델리, 캘커타",
		"(GMT+06:00) 알마타, 아스타나, 다카, 노브시비스크",
		"(GMT+07:00) 방콕, 하노이, 자카르타",
		"(GMT+08:00) 베이징, 홍콩, 울란바토르, 쿠알라룸푸르, 싱가포르",
		"(GMT+09:00) 서울, 도쿄",
		"(GMT+10:00) 괌, 블라디보스톡, 시드니, 멜버른",
		"(GMT+11:00) 마가단, 솔로몬 군도, 뉴 칼레도니아",
		"(GMT+12:00) 오클랜드, 웰링턴, 피지, 캄차카반도, 마샬군도",
		"(GMT+13:00) 누쿠알로파",
		"(GMT-01:00) 아조레스, 까보베르데 군도",
		"(GMT-02:00) 중부-대서양",
		"(GMT-03:00) 브라질리아, 부에노스아이레스",
		"(GMT-04:00) 대서양 표준시, 산티아고",
		"(GMT-05:00) 동부 표준시, 뉴욕, 보고타, 리마",
		"(GMT-06:00) 중부 표준시, 멕시코시티, 캐나다",
		"(GMT-07:00) 산지 표준시, 애리조나",
		"(GMT-08:00) 샌프란시스코:태평양 표준시",
		"(GMT-09:00) 알래스카",
		"(GMT-10:00) 하와이",
		"(GMT-11:00) 미드웨이 아일랜드, 사모아",
		"(GMT-12:00) 에니위톡, 콰잘렌"
	};
	/**
	 * Only these names can be sent as NtpServer; fill_data shows row 0 when the camera's current
	 * server matches none of them.
	 */
	final static String time_server_value_array[] = {
		"clock.torrorex.co.kr","time.windows.com", "time.kriss.re.kr",
		"ntp1.epidc.co.kr", "time.bora.net",
		"time.nist.gov", "time-nw.nist.gov", "time-a.nist.gov", "time-b.nist.gov"
	};
	/**
	 * Any of these characters makes checkChar return 2 for a new account ID or password.
	 */
	final static String notPermittedChars_2 = "+@%$&;|`><\"'/?*:\\";
	/**
	 * Appended after a field label in the account error popups, so its list must be kept in step
	 * with notPermittedChars_2.
	 */
	String notPermittedDesc_account = "+ @ % $ & ; | ` > < \" ' / ? * \\ : 기호는 사용할 수 없습니다";
	/**
	 * Copies current camera values into labels and drafts and hides the motion, auto-reboot and
	 * ONVIF items when the camera or model does not offer them. mMain.settings.lang must be
	 * non-null, since equals is called on it directly.
	 */
	void fill_data(){
		String camName = mMain.settings.hostName;
		tv_cam_name.setText(camName);
		tv_admin_id.setText(mMain.settings.usrid);
		mLang = mMain.settings.lang;
		// Any code other than "kr" is shown as row 0, while mLang keeps the raw code until a
		// language is picked.
		language_index = mMain.settings.lang.equals("kr") ? 1 : 0;
		tv_language.setText(language_value_array[language_index]);
		try{
			String sDate = "";
			// The stored year is an offset to which 2000 is added before it is printed with four
			// digits.
			sDate += String.format("%04d년 %02d월 %02d일 ",mMain.settings.year + 2000,mMain.settings.month,mMain.settings.day);
			String sDayOfWeek = "";
			// dayofweek runs from 0 for Sunday to 6 for Saturday; any other value adds no weekday
			// text.
			switch(mMain.settings.dayofweek){
			case 0: sDayOfWeek= "일요일 "; break;
			case 1: sDayOfWeek = "월요일 "; break;
			case 2: sDayOfWeek = "화요일 "; break;
			case 3: sDayOfWeek = "수요일 "; break;
			case 4: sDayOfWeek = "목요일 "; break;
			case 5: sDayOfWeek = "금요일 "; break;
			case 6: sDayOfWeek = "토요일 "; break;
			}
			sDate += sDayOfWeek;
			sDate += String.format("%02d시 %02d분 %02d초",mMain.settings.hour,mMain.settings.min,mMain.settings.sec);
			tv_camera_time.setText(sDate);
			tv_setting_camera_time.setText(sDate);
		}catch(Exception e){}
		
		sessionTimeout = mMain.settings.session_timeout;
		// Maps the stored timeout to its popup row; a value outside the list, such as 25, shows
		// row 1 and resets sessionTimeout to 10, so the label and the value sent stay in
		// agreement.
		switch(mMain.settings.session_timeout){
		case 1:session_time_index = 0;break;
		case 10: session_time_index = 1; break;
		case 20: session_time_index = 2; break;
		case 30: session_time_index = 3; break;
		case 40: session_time_index = 4; break;
		case 50: session_time_index = 5; break;
		case 60: session_time_index = 6; break;
		default: session_time_index = 1;sessionTimeout = 10;break;
		}
		tv_session_timeout.setText(session_value_array[session_time_index]);
		tv_language_setting.setText(language_value_array[language_index]);
		
		time_server_index = 0;
		// Requires an exact, case-sensitive match with a list entry; otherwise time_server_index
		// stays 0.
		for(int i = 0;i < time_server_value_array.length;i++){
			if(time_server_value_array[i].equals(mMain.settings.ntpServer)){
				time_server_index = i;
				break;
			}
		}
		tv_setting_time_server.setText(time_server_value_array[time_server_index]);
		time_zone_index = mMain.settings.time_zone_idx;
		// Keeps the index within the 28 rows, so an unexpected stored value cannot index past the
		// array.
		if(time_zone_index < 0 || time_zone_index > 27)time_zone_index = 11;
		tv_setting_time_zone.setText(time_zone_value_array[time_zone_index]);

		bUse_CSRF = mMain.settings.bUse_CSRF;
		tv_csrf.setText(bUse_CSRF ? "설정됨" : "설정안됨");
		img_csrf_on.setImageResource(bUse_CSRF ? R.drawable.ic_radio_on : R.drawable.ic_radio_off);
		img_csrf_off.setImageResource(bUse_CSRF ? R.drawable.ic_radio_off : R.drawable.ic_radio_on);

		boolean bSupport_motion_alarm = true;

		// Only model c200 is version-checked; every other model keeps motion alarm support.
		if(mMain.settings.model_name.equalsIgnoreCase("c200")){
			int fw_version = 1004;
			try{
				// The version digits are joined after dropping dots: "1.0.30" becomes 1030 and
				// passes, while "1.0.4" becomes 104 and fails. A parse failure keeps 1004, which
				// is also below 1030.
				fw_version = Integer.parseInt(mMain.settings.firmware_version.replace(".", ""));
			}catch(Exception e){
			}
			if(fw_version < 1030){
				bSupport_motion_alarm = false;
			}
		}
		
		if(bSupport_motion_alarm){
			// Motion settings come from the per-camera record mCurrentCamObj, not from
			// mMain.settings.
			boolean bMotionOn = (mMain.mCurrentCamObj.motion_notification_on == 1);
			// 설정됨, 안됨
			tv_motion_status.setText(bMotionOn ? "설정됨" : "설정안됨");
			img_motion_noti_on_off.setImageResource(bMotionOn ? R.drawable.switch_new_on : R.drawable.switch_new_off);
	
			boolean bSnapshot_only_wifi = false;
			boolean bAlarm_vibration_enabled = false;
			boolean bMotion_alarm_recv_time_range_enabled = false;
			// With notifications off, the three sub-options are shown unchecked whatever their
			// stored values are.
			if(bMotionOn){
				bSnapshot_only_wifi = (mMain.mCurrentCamObj.motion_alarm_snapshot_only_wifi == 1);
				bAlarm_vibration_enabled = (mMain.mCurrentCamObj.motion_alarm_vibration_enabled == 1);
				bMotion_alarm_recv_time_range_enabled = (mMain.mCurrentCamObj.motion_alarm_recv_time_range_enabled == 1);
			}
			img_check_motion_wifi_only.setImageResource(bSnapshot_only_wifi ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
			img_check_motion_vibration.setImageResource(bAlarm_vibration_enabled ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
	
			// May write and save a default time range when the stored one is missing or cannot be
			// parsed.
			initMotionAlarmRecvTime();
			img_check_alarm_activate_time.setImageResource(bMotion_alarm_recv_time_range_enabled ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
			// INVISIBLE keeps the range row's space in the layout, so the panel does not shift
			// when it is toggled.
			motion_alarm_receive_time_range_layout.setVisibility(bMotion_alarm_recv_time_range_enabled ? View.VISIBLE : View.INVISIBLE);
			
			// Mode 0 reads the stored day string for this camera's serial. Only a string of
			// exactly seven characters is used, one per day from Sunday, where '1' marks a checked
			// day.
			String days_storage = Utils.motion_alarm_days_storage(mMain, mMain.mCurrentCamObj.serial, 0, null);
			boolean bRegestred_motion_alarm_days = (days_storage != null &&
					days_storage.length() == 7);
			if(bRegestred_motion_alarm_days){
				for(int i = 0;i < 7;i++){
					if(days_storage.charAt(i) == '1'){
						alarm_img_days_array[i].setImageResource(R.drawable.btn_bcheck_check);
						alarm_checked_day_array[i] = 1;
					}
				}
			}else 
				alarm_img_every_day.setImageResource(R.drawable.btn_bcheck_check);
		}else{
			// Hides the motion menu row and its panel by their shared index 7.
			layout_array[7].setVisibility(View.GONE);
			layout_detail_array[7].setVisibility(View.GONE);
		}

		if(mMain.settings.bSupport_auto_booting_option){
			// 예약 자동 재시작
			reboot_hour = 0;
			reboot_minute = 0;
			bUse_auto_reboot = mMain.settings.bAuto_booting_run;

			// setText with a resource id shows the localized run or stop text.
			tv_auto_boot_state.setText(bUse_auto_reboot ? R.string.run : R.string.stop);
			img_auto_reboot_on.setImageResource(bUse_auto_reboot ? R.drawable.ic_radio_on : R.drawable.ic_radio_off);
			img_auto_reboot_off.setImageResource(bUse_auto_reboot ? R.drawable.ic_radio_off : R.drawable.ic_radio_on);
			// Dimming only changes appearance; taps still arrive, and the handlers themselves
			// return while bUse_auto_reboot is false.
			day_and_time_frame_layout.setAlpha(bUse_auto_reboot ? 1.0f : 0.3f);

			reboot_hour = mMain.settings.reboot_hour;
			reboot_minute = mMain.settings.reboot_minute;
			tv_reboot_hour.setText(String.format("%02d", reboot_hour));
			tv_reboot_minute.setText(String.format("%02d", reboot_minute));
			// Days are loaded only when auto reboot is running. A string starting with 1111111
			// turns on every day; otherwise each of the first seven characters sets one grid cell,
			// and any extra characters are skipped.
			if(bUse_auto_reboot && mMain.settings.days != null){
				if(mMain.settings.days.startsWith("1111111")){
					bEveryday = true;
					img_every_day.setImageResource(R.drawable.btn_bcheck_check);
				}else{
					int day_len = mMain.settings.days.length();
					for(int i = 0;i < day_len;i++){
						if(i < checked_day_array.length){
							checked_day_array[i] = 
									mMain.settings.days.charAt(i) == '1' ? 1 :0;
						}
					}
					// Redraws the grid because the adapter reads checked_day_array directly.
					gridAdapter.notifyDataSetChanged();
				}
			}
			
		}else{
			layout_array[8].setVisibility(View.GONE);
			layout_detail_array[8].setVisibility(View.GONE);
		}

		// A value of -1 means the camera has no ONVIF option, 1 means allowed, and any other value
		// is shown as not allowed.
		if(mMain.settings.bAccepctOnVIF == -1){
			layout_array[4].setVisibility(View.GONE);
			layout_detail_array[4].setVisibility(View.GONE);
		}else{
			bOnvifAccepted = (mMain.settings.bAccepctOnVIF == 1);
			tv_onvif.setText(bOnvifAccepted ? R.string.allow : R.string.not_allowed);
			img_allow.setImageResource(bOnvifAccepted ? R.drawable.ic_radio_on : R.drawable.ic_radio_off);
			img_not_allowed.setImageResource(bOnvifAccepted ? R.drawable.ic_radio_off : R.drawable.ic_radio_on);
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
    /**
     * Marks the view destroyed first so background work started earlier stops touching it, stops
     * the countdown, hides any open keyboard while the fields still exist, and then stops both
     * threads.
     */
    @Override
    public void onDestroyView()
    {
		mbDestroyed = true;
		// Without this the countdown would keep posting progress text after the view is gone.
		handler.removeCallbacks(Counting_Time);

		hideKeyboard(edit_camera_name);
		hideKeyboard(edit_cam_id);
		hideKeyboard(edit_cam_pw);
		
		super.onDestroyView();
		// A stopped ActionThread skips noti_result, and the interrupted PeriodThread returns out
		// of its sleep at once.
		cancelPrevThread();
    }
	int session_time_index = 1;
	int language_index = 1;
	int time_server_index = 0;
	int time_zone_index = 11;
	boolean bUse_CSRF, bOnvifAccepted, bIsNAS_same_network;

	/**
	 * Seconds left in the reboot countdown. Counting_Time decrements it on the UI thread, and
	 * systemRebootCheck uses it as its deadline.
	 */
	int counting_time = 0;
	String count_down_msg = "";
	
	/**
	 * Bound to the main looper so that Counting_Time runs on the UI thread, where it may update
	 * progress text.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Each tick lowers the counter by one, shows the remaining seconds under count_down_msg, and
	 * schedules itself one second later. Starting from 60, the first tick shows 59; it stops
	 * rescheduling once the counter reaches 0.
	 */
	final Runnable Counting_Time = new Runnable() {
		@Override
		public void run() {
			if(counting_time > 0){
				counting_time--;
				String countMessage = String.format("%s\n(%d초 남음)",count_down_msg,counting_time);
				mMain.changeProgressMessage(countMessage);
				handler.postDelayed(Counting_Time, 1000);
			}
		}
	};

	/**
	 * Stores the picked row into a draft field and its label; nothing is sent to the camera until
	 * the matching apply button is pressed.
	 */
	void applyToUI(int final_mode,int final_value){
		// popup 에서 선택한 값을 UI 에 적용
		switch (final_mode) {
		case POPMODE_SESSION_VALID_TIME:
			// Row 0 gives 1 and row n gives n*10, so row 4 gives 40.
			sessionTimeout = final_value == 0 ? 1 : final_value * 10;
			tv_session_timeout.setText(session_value_array[final_value]);
			break;
		case POPMODE_LANGUAGE:
			mLang = final_value == 0 ? "en" : "kr";
			tv_language_setting.setText(language_value_array[final_value]);
			break;
		case POPMODE_TIME_SERVER:
			time_server_index = final_value;
			tv_setting_time_server.setText(time_server_value_array[final_value]);
			break;
		case POPMODE_TIME_ZONE:
			time_zone_index = final_value;
			tv_setting_time_zone.setText(time_zone_value_array[final_value]);
			break;
		case POPMODE_SELECTED_BACKUP_FILE:
			// Valid because the popup was built from backupFileList in the same order, so the row
			// index picks the same entry.
			selected_backup_file_name = backupFileList.get(final_value);
			edit_selected_file.setText(selected_backup_file_name);
			break;
		default:
			break;
		}
	}
	/**
	 * The dialog returns the tapped row index, which applyToUI reads according to the given mode.
	 */
	void popup_select(final int final_Mode,String title,String[] value_array){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mMain,R.style.Theme_AppCompat_Light_Dialog_Alert);
		dialog.setTitle(title);
		dialog.setItems(value_array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				applyToUI(final_Mode, which);
			}
		});
		AlertDialog helpAlert = dialog.create();
		helpAlert.show();
	}
	/**
	 * A confirm listener is attached only for type 1 with a non-null listener; otherwise the popup
	 * shows with none.
	 */
	public void warning_popup(String Title, String Message,int type,OnClickListener listener){
		mNotiPopup = new NotiPopup(mMain, Title, Message,type);
		if(type == 1 && listener != null)mNotiPopup.setConfirmClickListener(listener);
		mNotiPopup.show();
	}

	/**
	 * Scans left to right and returns at the first problem character: 1 for a code of 255 or more,
	 * 2 for a listed symbol, 0 if none. For example, "a@" gives 2, and a name starting with a
	 * Hangul letter gives 1.
	 */
	int checkChar(String name){
		for(int i = 0;i < name.length();i++){
			char c = name.charAt(i);
			if(c >= 255){
				return 1;
			}
			if(notPermittedChars_2.indexOf(c) != -1)return 2;
		}
		return 0;
	}

	/**
	 * Action cases validate input or open pickers and start work through doAction. Header cases
	 * only set index and title, which the block after the switch uses to switch panels.
	 */
	@Override
	public void onClick(View v) {
		int index = -1;
		String title = null;
		switch (v.getId()) {
        case R.id.btn_apply_camera_name:
        	// An empty name opens a popup and sends nothing; otherwise every character must be in
        	// the allowed set.
        	mCamName = edit_camera_name.getText().toString();
        	if(mCamName.length() <= 0){
        		mMain.noti_popup(mMain.getString(R.string.notification),"변경할 카메라 이름을 입력하세요.",0, null);
        	}else{
        		int i,len = mCamName.length();
        		for(i = 0;i < len;i++){
        			char c = mCamName.charAt(i);
        			// A name such as cam_01 passes, while "cam 01" stops at the space and shows
        			// the allowed-character popup.
        			if((c>='0'&&c<='9')||
        					(c>='A'&&c<='Z')||(c>='a'&&c<='z')||
        					(c=='~')||(c=='!')||(c=='@')||(c=='#')||(c=='^')||
        					(c=='*')||(c=='(')||(c==')')||(c=='_')||(c=='-')||(c=='+')||
        					(c=='=')||(c=='?')||(c==':')||(c=='{')||(c=='}')){
        				
        			}else{
                		mMain.noti_popup(mMain.getString(R.string.notification),"카메라 이름은 영문/숫자 및 ~!@#^*()_-+=?:{} 기호만 입력 가능합니다.",0, null);
                		return;
        			}
        		}
        		doAction(THREAD_MODE_SET_NAME);
        	}
            break;
        case R.id.show_pw_layout:
        	bShowPW = !bShowPW;
        	// The cursor position is saved here and put back after the input type changes.
        	int clist = edit_cam_pw.getSelectionStart ();
    		if(bShowPW){
    			// The URI variation shows the password as plain text; the password variation masks
    			// it again.
    			edit_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
    			img_show_pw.setImageResource(R.drawable.btn_bcheck_check);
    		}else{
    			edit_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    			img_show_pw.setImageResource(R.drawable.btn_bcheck_uncheck);
    		}
    		edit_cam_pw.setSelection(clist);
    		break;
        case R.id.btn_setting_account:
        	// Checks run in order: empty ID, ID characters, empty password, password characters,
        	// then the default pair. The first failure shows its popup and returns without
        	// sending.
        	mUserID = edit_cam_id.getText().toString();
        	if(mUserID.length() <= 0){
        		mMain.noti_popup(mMain.getString(R.string.notification),"새 계정을 입력하세요.",0, null);
        		return;
        	}
        	int nResult = checkChar(mUserID);
        	if(nResult == 1){
        		mMain.noti_popup(mMain.getString(R.string.notification),"새 계정은 영문/숫자/기호로 입력하세요.",0, null);
        		return;
        	}else if(nResult == 2){
        		mMain.noti_popup(mMain.getString(R.string.notification),"새 계정에 " + notPermittedDesc_account,0, null);
        		return;
        	}

        	mUserPW = edit_cam_pw.getText().toString();
        	if(mUserPW.length() <= 0){
        		mMain.noti_popup(mMain.getString(R.string.notification),"새 암호를 입력하세요.",0, null);
        		return;
        	}
        	nResult = checkChar(mUserPW);
        	if(nResult == 1){
        		mMain.noti_popup(mMain.getString(R.string.notification),"새 암호는 영문/숫자/기호로 입력하세요.",0, null);
        		return;
        	}else if(nResult == 2){
        		mMain.noti_popup(mMain.getString(R.string.notification),"새 암호에 " + notPermittedDesc_account,0, null);
        		return;
        	}
        	// Only the exact pair admin/admin is refused; changing either value lets the request
        	// go out.
        	boolean bOnInitialAccount = (mUserID.equals("admin") && mUserPW.equals("admin"));
        	if(bOnInitialAccount){
        		mMain.noti_popup(mMain.getString(R.string.notification),"기본 계정으로 설정할 수 없습니다. 계정 또는 암호를 변경하여 설정하세요.",0, null);
        		return;
        	}
            doAction(THREAD_MODE_SET_ACCOUNT);
            break;
        case R.id.tv_session_timeout:
    		// 자동 로그아웃 시간
    		popup_select(POPMODE_SESSION_VALID_TIME, "자동 로그아웃 시간", session_value_array);
    		break;
        case R.id.btn_setting_session_timeout:
        	doAction(THREAD_MODE_SET_SESSION_TIMEOUT);
        	break;
        
        case R.id.tv_language_setting:
        	// 언어 설정
    		popup_select(POPMODE_LANGUAGE, "언어 설정", language_value_array);
    		break;
        case R.id.btn_setting_lang:
            doAction(THREAD_MODE_SET_LANGUAGE);
            break;
            

        case R.id.btn_reset:
    		// The mode is kept so that the confirm listener can start the reset after the popup
    		// closes.
    		mCurrentModeForAsking = THREAD_MODE_SET_RESET;
        	warning_popup(getString(R.string.notification), "초기 설정 복원시 시스템의 모든 설정 정보가 초기화 되고, 현재 ipTIME CAM의 등록정보가 삭제됩니다. 계속 진행 하시겠습니까?",1,
        			new OnClickListener() {
						@Override
						public void onClick(View v) {
							mNotiPopup.dismiss();
							doAction(mCurrentModeForAsking);
						}
					});
            break;
        case R.id.btn_backup_download:
        	doAction(THREAD_MODE_DOWNLOAD_BACKUP_FILE);
            break;
        case R.id.btn_setting_restore:
        	// Restore requires a file name chosen earlier through the select-file popup.
        	if(selected_backup_file_name == null || selected_backup_file_name != null && selected_backup_file_name.length() <= 0){
        		mMain.noti_popup(mMain.getString(R.string.notification), "설정 파일을 선택하세요.",0, null);
        		return;
        	}
        	mCurrentModeForAsking = THREAD_MODE_SET_RESTORE_FROM_FILE;
        	warning_popup(getString(R.string.notification), "설정 파일 복원 후 시스템이 재시작 됩니다. 계속 진행 하시겠습니까?",1,
        			new OnClickListener() {
						@Override
						public void onClick(View v) {
							mNotiPopup.dismiss();
							doAction(mCurrentModeForAsking);
						}
					});
    		break;
        // The file list is built on a worker thread; the chooser popup appears only when
        // ApplyToUI_after_setting runs on success.
        case R.id.btn_select_file:
            // 전송할 설정파일 선택
        	doAction(THREAD_MODE_SELECT_BACKFILE);
    		break;
        case R.id.tv_setting_time_server:
    		// Time Server 설정	
    		popup_select(POPMODE_TIME_SERVER, "Time Server 설정", time_server_value_array);
    		break;
        case R.id.tv_setting_time_zone:
        	// 표준 시간대
    		popup_select(POPMODE_TIME_ZONE, "표준 시간대", time_zone_value_array);
            break;
        case R.id.btn_time_setting:
        	doAction(THREAD_MODE_SET_CAMERA_TIME);
            break;
        case R.id.item_layout_1:
            index = 0;
            title = "카메라 이름 설정";
        	break;
        case R.id.item_layout_2:
            index = 1;
            // default_userinfo of 0 gives the password-set title; any other value gives the
            // not-set title.
            title = (mMain.settings.default_userinfo == 0 ? "관리자 계정 설정 (암호: 설정됨)" : "관리자 계정 설정 (암호: 설정안됨)");
            break;
        case R.id.item_layout_3:
            index = 2;
            title = "언어설정";
            break;
        case R.id.item_layout_csrf:
        	index = 3;
        	title = "CSRF 보안설정";
        	break;
        case R.id.item_layout_onvif:
        	index = 4;
        	title = "ONVIF 외부접속";
        	break;
        case R.id.item_layout_4:
        	index = 5;
        	title = "설정백업 및 복구";
            break;
        case R.id.item_layout_5:
        	index = 6;
        	title = "카메라 시간설정";
            break;
        case R.id.tv_alarm_shour:
        case R.id.tv_alarm_smin:
        	// Mode 0 edits the start of the alarm range, and mode 1 the end.
        	show_time_picker(0);
			break;
        case R.id.tv_alarm_ehour:
        case R.id.tv_alarm_emin:
        	show_time_picker(1);
			break;
        case R.id.item_layout_6:
        	index = 7;
        	title = "";
        	break;
        case R.id.item_layout_7:
        	index = 8;
        	title = "카메라 자동 재시작";
        	break;
        case R.id.item_layout_8:
        	index = 9;
        	title = "카메라 재시작";
        	break;
        case R.id.motion_noti_on_off_layout:
        	// Turning notifications off also clears the three sub-options and hides the time
        	// range; turning them on leaves the sub-options as they were.
        	boolean bMotionOn = (mMain.mCurrentCamObj.motion_notification_on == 1);
        	mMain.mCurrentCamObj.motion_notification_on = (bMotionOn ? 0 : 1);
        	if(bMotionOn){
        		mMain.mCurrentCamObj.motion_alarm_snapshot_only_wifi = 0;
        		mMain.mCurrentCamObj.motion_alarm_vibration_enabled = 0;
        		mMain.mCurrentCamObj.motion_alarm_recv_time_range_enabled = 0;        		
        		img_check_motion_wifi_only.setImageResource(R.drawable.btn_bcheck_uncheck);
        		img_check_motion_vibration.setImageResource(R.drawable.btn_bcheck_uncheck);
        		img_check_alarm_activate_time.setImageResource(R.drawable.btn_bcheck_uncheck);
        		motion_alarm_receive_time_range_layout.setVisibility(View.INVISIBLE);
        	}
        	tv_motion_status.setText(bMotionOn ? "설정안됨" : "설정됨");
        	set_iptime_cam_motion_alarm(bMotionOn ? 0 : 1);
            break;
        case R.id.motion_snapshot_opt_layout:
        	bMotionOn = (mMain.mCurrentCamObj.motion_notification_on == 1);
        	// Each sub-option toggles only while notifications are on and is saved to the local DB
        	// at once with code 3.
        	if(bMotionOn){

            	boolean bOldState 	= (mMain.mCurrentCamObj.motion_alarm_snapshot_only_wifi == 1);
            	mMain.mCurrentCamObj.motion_alarm_snapshot_only_wifi = bOldState ? 0 : 1;
        		img_check_motion_wifi_only.setImageResource(bOldState ?	R.drawable.btn_bcheck_uncheck : R.drawable.btn_bcheck_check);
        		mMain.register_iptime_cam_to_DB(3, mMain.mCurrentCamObj);
        	}
        	break;
        case R.id.motion_alarm_opt_vibration_layout:
        	bMotionOn = (mMain.mCurrentCamObj.motion_notification_on == 1);
        	if(bMotionOn){
            	boolean bOldState 	= (mMain.mCurrentCamObj.motion_alarm_vibration_enabled == 1);
            	mMain.mCurrentCamObj.motion_alarm_vibration_enabled = bOldState ? 0 : 1;
        		img_check_motion_vibration.setImageResource(bOldState ?	R.drawable.btn_bcheck_uncheck : R.drawable.btn_bcheck_check);
        		mMain.register_iptime_cam_to_DB(3, mMain.mCurrentCamObj);
        	}
        	break;
        case R.id.motion_alarm_opt_activate_time_layout:
        	bMotionOn = (mMain.mCurrentCamObj.motion_notification_on == 1);
        	if(bMotionOn){
            	boolean bOldState 	= (mMain.mCurrentCamObj.motion_alarm_recv_time_range_enabled == 1);
            	mMain.mCurrentCamObj.motion_alarm_recv_time_range_enabled = bOldState ? 0 : 1;
        		img_check_alarm_activate_time.setImageResource(bOldState ?	R.drawable.btn_bcheck_uncheck : R.drawable.btn_bcheck_check);
        		motion_alarm_receive_time_range_layout.setVisibility(bOldState ? View.INVISIBLE : View.VISIBLE);
        		mMain.register_iptime_cam_to_DB(3, mMain.mCurrentCamObj);
        	}
        	break;
    	//--------------------------------------------------------------------------------------------
    	case R.id.btn_csrf_setting:
			doAction(THREAD_MODE_CSRF_SETTING);
			break;
    	case R.id.btn_onvif_setting:
			doAction(THREAD_MODE_ONVIF_INTERNET);
			break;
    	//--------------------------------------------------------------------------------------------
    	case R.id.onvif_allow_layout:
        case R.id.onvif_not_allowed_layout:
        	// The radio choice is only a draft until the ONVIF apply button sends it.
        	bOnvifAccepted = (v.getId() == R.id.onvif_allow_layout);
        	img_allow.setImageResource(bOnvifAccepted ? R.drawable.ic_radio_on : R.drawable.ic_radio_off);
        	img_not_allowed.setImageResource(bOnvifAccepted ? R.drawable.ic_radio_off : R.drawable.ic_radio_on);
        	break;
    	//--------------------------------------------------------------------------------------------
        case R.id.csrf_on_layout:
        	bUse_CSRF = true;
        	img_csrf_on.setImageResource(R.drawable.ic_radio_on);
        	img_csrf_off.setImageResource(R.drawable.ic_radio_off);
        	break;
        case R.id.csrf_off_layout:
        	bUse_CSRF = false;
        	img_csrf_on.setImageResource(R.drawable.ic_radio_off);
        	img_csrf_off.setImageResource(R.drawable.ic_radio_on);
        	break;
        case R.id.btn_reboot:
        	// Reboot also waits for confirmation; the listener passes the saved mode to doAction.
        	mCurrentModeForAsking = THREAD_MODE_SET_CAMERA_REBOOT;
        	warning_popup(getString(R.string.notification), "시스템을 재시작 합니다. 계속 진행 하시겠습니까?",1,
        			new OnClickListener() {
						@Override
						public void onClick(View v) {
							mNotiPopup.dismiss();
							doAction(mCurrentModeForAsking);
						}
					});
        	break;
		}
		// Only header clicks set index. Keyboards for fields outside the new panel are hidden
		// before the panel switches.
		if(index != -1){
			if(index != 1){
				hideKeyboard(edit_cam_id);
				hideKeyboard(edit_cam_pw);
			}
			if(index != 0){
				hideKeyboard(edit_camera_name);
			}
			setFocusedMenuItem(index);
			tv_setting_title.setText(title);
			// The reboot button is usable only while the reboot panel is showing.
			btn_reboot.setEnabled(false);
			if(index == 9)btn_reboot.setEnabled(true);
		}
		
	}
    //=================== 모션 알람을 위한 메소드 ========================================
    private void set_iptime_cam_motion_alarm(int new_state){
    	// Writes the new state to the camera record, updates the switch icon and saves the record
    	// with code 3.
    	mMain.mCurrentCamObj.motion_notification_on = new_state;
    	img_motion_noti_on_off.setImageResource(mMain.mCurrentCamObj.motion_notification_on == 1 ? R.drawable.switch_new_on : R.drawable.switch_new_off);
    	mMain.register_iptime_cam_to_DB(3, mMain.mCurrentCamObj);
    }
    /**
     * Motion alarm receive range in 24-hour values, loaded by initMotionAlarmRecvTime and changed
     * by show_time_picker.
     */
    private int shour, smin;
    private int ehour, emin;
    /**
     * Parses the stored "h:m:h:m" text; at least four parts are needed, so "8:30:18:0" shows 08 30
     * 18 00. If parts are missing or any part fails to parse, the range becomes 0:0 to 23:59 and
     * is saved back as "0:0:23:59".
     */
    private void initMotionAlarmRecvTime(){
    	
    	boolean bExist = false;
    	if(mMain.mCurrentCamObj.motion_alarm_recv_time_range != null){
    		try{
    			String[] hours_array = mMain.mCurrentCamObj.motion_alarm_recv_time_range.split(":");
    			if(hours_array != null && hours_array.length > 3){
    				shour = Integer.parseInt(hours_array[0]);
    				smin = Integer.parseInt(hours_array[1]);
    				ehour = Integer.parseInt(hours_array[2]);
    				emin = Integer.parseInt(hours_array[3]);
    				bExist = true;
    			}
    		}catch(Exception e){}
    	}
    	if(!bExist){
    		// 해당 시간대 정보가 없는 경우, 
    		shour = 0;
    		smin = 0;
    		ehour = 23;
    		emin = 59;
        	mMain.mCurrentCamObj.motion_alarm_recv_time_range = 
        			String.format("%d:%d:%d:%d", shour,smin,ehour,emin);
            	mMain.register_iptime_cam_to_DB(3, mMain.mCurrentCamObj);
    	}
    	tv_alarm_shour.setText(String.format("%02d", shour));
		tv_alarm_smin.setText(String.format("%02d", smin));
		tv_alarm_ehour.setText(String.format("%02d", ehour));
		tv_alarm_emin.setText(String.format("%02d", emin));
    }
	/**
	 * Opens a 24-hour picker at the current start or end. On set, only the chosen half changes,
	 * but the whole range string is rebuilt from all four values and saved with code 3.
	 */
	void show_time_picker(final int final_mode){
		int hour = final_mode == 0 ? shour : ehour;
		int minute = final_mode == 0 ? smin : emin;
		TimePickerDialog dial = new TimePickerDialog(mMain, android.R.style.Theme_Holo_Light_Dialog,
				new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				if(final_mode == 0){
					shour = hour;
					smin = minute;
				}else{
					ehour = hour;
					emin = minute;
				}

				// 모션 알람 적용
				if(final_mode==0){
					tv_alarm_shour.setText(String.format("%02d", shour));
					tv_alarm_smin.setText(String.format("%02d", smin));
				}
				else{
					tv_alarm_ehour.setText(String.format("%02d", ehour));
					tv_alarm_emin.setText(String.format("%02d", emin));
				}
				// 모션 알람 설정을 위해 camInfo 에 정보 반영해주고, DB 에 반영
            	mMain.mCurrentCamObj.motion_alarm_recv_time_range = 
            			String.format("%d:%d:%d:%d", shour,smin,ehour,emin);
            	mMain.register_iptime_cam_to_DB(3, mMain.mCurrentCamObj);
			}
		}, hour, minute, true);
		dial.setTitle(final_mode == 0 ? "알람 수신 시작 시간" : "알람 수신 종료 시간");
		// A transparent window background leaves only the dialog theme's own content visible.
		Window window = dial.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		dial.show();
	}
	//----------------------------------------------------------------------------------------
    void cancelPrevThread(){
    	// Stops the action thread's result delivery and closes its progress display; the poller
    	// gets both the stop flag and an interrupt so a sleeping thread ends at once.
    	if(mActionThread != null && mActionThread.isAlive()){
    		mActionThread.setStop();
    		mMain.hideProgress();
    		mActionThread = null;
    	}
    	if(periodThread != null && periodThread.isAlive()){
    		periodThread.setStop();
    		periodThread.interrupt();
    	}
    }
    /**
     * Shows the check mark, highlight and detail panel only at the given index; an index outside 0
     * to 9 hides every panel.
     */
    void setFocusedMenuItem(int index){
		// 현재 선택된 메뉴에 해당하는 상세 설정 보여주기
		for(int i = 0;i < check_img_array.length;i++){
			check_img_array[i].setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
		}
		for(int i = 0;i < layout_array.length;i++){
			layout_array[i].setBackgroundColor(i == index ? selectedColor : Color.WHITE);
		}
		for(int i = 0;i < layout_detail_array.length;i++){
			layout_detail_array[i].setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
		}
    }
    
    /**
     * Refreshes the camera clock: it obtains a session once, then every three seconds requests
     * status, reads the TIME object and shows it in the same text format as fill_data. A null
     * reply, a captcha reply or a parse error skips that round.
     */
    class PeriodThread extends Thread{
        private boolean bStop = false;
        
        public void setStop(){
        	bStop = true;
        }
        public void run(){
            bStop = false;
             // External connections use the DDNS host with the external port; otherwise the
             // camera's local address and HTTP port are used.
             String url = mMain.mCurrentCamObj.iptimeCAM_connected_external ? 
             		String.format("http://%s.iptimecam.com:%d", 
   						 mMain.mCurrentCamObj.iptimeCAM_ddns_host, 
   						 mMain.mCurrentCamObj.iptimeCAM_ext_http_port) :
 					String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);
             url += "/cgi/iux_get.cgi?tmenu=camera&smenu=system_setup&act=status";
             // The session id is kept on the shared camera record, which ActionThread also
             // overwrites before each request.
             mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);
             while(!bStop){
            	 // The sleep comes first, so the first refresh arrives three seconds after start;
            	 // an interrupt ends the thread.
            	 try{Thread.sleep(3000);}
            	 catch(InterruptedException e){
            		 return;
            	 }catch(Exception e){}
        		 
        		 // json parsing
        		 String iux_get_json = iptimeCamConnection.getQuery(mMain.mCurrentCamObj, url,10000);
        		 // A need_captcha reply is skipped here; only ActionThread turns it into the
        		 // captcha UI.
        		 if(iux_get_json == null || iux_get_json.equals("need_captcha"))continue;
        		final StringBuilder date = new StringBuilder("");
         		try{
         			JSONObject root = new JSONObject(iux_get_json);
         			JSONObject TIME = root.getJSONObject("TIME");
         			final int year = TIME.getInt("Year"), month = TIME.getInt("Month"), day = TIME.getInt("Day") ,
         					Wday = TIME.getInt("Wday"),Hour = TIME.getInt("Hour"), Min= TIME.getInt("Min"), Sec= TIME.getInt("Sec");
         			String sDate = "";
        			sDate += String.format("%04d년 %02d월 %02d일 ",year + 2000,month,day);
        			String sDayOfWeek = "";
        			switch(Wday){
        			case 0: sDayOfWeek= "일요일 "; break;
        			case 1: sDayOfWeek = "월요일 "; break;
        			case 2: sDayOfWeek = "화요일 "; break;
        			case 3: sDayOfWeek = "수요일 "; break;
        			case 4: sDayOfWeek = "목요일 "; break;
        			case 5: sDayOfWeek = "금요일 "; break;
        			case 6: sDayOfWeek = "토요일 "; break;
        			}
        			sDate += sDayOfWeek;
        			sDate += String.format("%02d시 %02d분 %02d초",Hour,Min,Sec);
					date.append(sDate);

	         		// Views may only be touched on the UI thread, so the formatted text is handed
	         		// over in a StringBuilder the runnable can capture.
	         		mMain.runOnUiThread(new Runnable() {
	        			@Override
	        			public void run() {
	        				// Checked again because the runnable can run after setStop was called.
	        				if(bStop)return;
	        				try{
	        					tv_camera_time.setText(date);
	        					tv_setting_camera_time.setText(date);
	        				}catch(Exception e){}
	        			}
	        		});
         		} catch(Exception e){}
             }
        }
    }
    /**
     * Performs one request per instance for the mode fixed at construction, then reports a single
     * result code through noti_result.
     */
    class ActionThread extends Thread{
        private boolean bStop = false;
        private int m_nMode ;
        public ActionThread(int nMode){
        	bStop = false;
        	m_nMode = nMode;
        }
        public void setStop(){
        	bStop = true;
        }
        /**
         * Result codes: -5 opens the captcha UI, 0 runs the success follow-up, 1 means the camera
         * replied without "ok", and any other value means no reply. Nothing is shown once setStop
         * was called.
         */
        void noti_result(final int final_result){
			if(!bStop){
				mMain.runOnUiThread(new Runnable() {
					@Override
					public void run() {						
						mMain.hideProgress();	

						// Runs on the UI thread before the follow-up, so a new action started from
						// the follow-up sets its own mode afterward.
						mCurrentThreadMode = -1;
						switch (final_result) {
						case -5:
							mMain.settingManager.showCaptchaUI();
							break;
						case 0:
							ApplyToUI_after_setting(m_nMode);
							break;
						case 1:
							mMain.noti_popup(mMain.getString(R.string.notification),"요청한 작업이 실패하였습니다.",0, null);
							break;
						default:
							mMain.noti_popup(mMain.getString(R.string.notification),"CAM과의 통신에 실패하였습니다.",0, null);
							break;
						}
					}
				});
			}
        }
        
        /**
         * Selecting a backup file only lists local files; every other mode posts a form to the
         * camera, and restore uploads a file instead.
         */
        @Override
        public void run() {
            if(m_nMode == THREAD_MODE_SELECT_BACKFILE){
            	// 저장된 설정 파일 목록 가져오기
            	if(backupFileList == null) backupFileList = new ArrayList<>();
            	// Cleared first so that names from an earlier listing never remain in the chooser.
            	backupFileList.clear();
            	try{
            		String recordPath = Utils.getRecordPath(mMain);
            		if(recordPath == null){
            			// With no record path the list stays empty, and success is still reported
            			// so that the follow-up shows the no-files message.
            			noti_result(0);
            			return;
            		}
            		File backupDir = new File(recordPath + "/backups");
            		if(backupDir.exists()){
            			File[] files = backupDir.listFiles();
            			if(files != null){
            				for(int i = 0;i < files.length;i++){
            					if(files[i].isFile() && files[i].getName().endsWith(".cfg")){
            						backupFileList.add(files[i].getName());
            					}
            				}
            			}
            		}
            	}catch(Exception e){}
            	noti_result(0);
            	return;
            }
        	// Same base as the poller; the backup download below also builds its URL from it.
        	String baseUrl = mMain.mCurrentCamObj.iptimeCAM_connected_external ? 
             		String.format("http://%s.iptimecam.com:%d", 
   						 mMain.mCurrentCamObj.iptimeCAM_ddns_host, 
   						 mMain.mCurrentCamObj.iptimeCAM_ext_http_port) :
 					String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);
        	String url = baseUrl + "/cgi/iux_set.cgi";
			StringBuilder out = new StringBuilder("");
			out.append("tmenu=camera&smenu=system_setup");

			// A session is fetched before every request and kept on the camera record, where the
			// backup download reads it again.
			mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);
			// Read timeout in milliseconds: 15000 by default and 25000 for a name change.
			int read_timeout = 15000;
			switch(m_nMode){
			case THREAD_MODE_SET_NAME:
				out.append("&service_name=ApplyCamName");
				out.append("&Name=");
				// The name is URL-encoded, though the allowed set above already excludes spaces
				// and ampersands.
				out.append(Uri.encode(mCamName));
				read_timeout = 25000;
				break;
			case THREAD_MODE_SET_ACCOUNT:
				/*
				[PARAMETERS]
				CurUserid=현재 아이디
				CurUserpw=현재 암호
				UserID=변경할 아이디
				UserPW=변경할 암호
				*/
				out.append("&service_name=ApplyAdmin");
				// The IDs are added without encoding; checkChar has already refused +, %, &,
				// spaces-free symbols such as ; and others for the new ID, while both passwords
				// are encoded.
				out.append("&CurUserid=");
				out.append(mMain.mCurrentCamObj.mCam_ID);
				out.append("&CurUserpw=");
				out.append(Uri.encode(mMain.mCurrentCamObj.mCam_PW));
				out.append("&UserID=");
				out.append(mUserID);
				out.append("&UserPW=");
				out.append(Uri.encode(mUserPW));
				break;
			case THREAD_MODE_SET_SESSION_TIMEOUT:
				// 자동 로그아웃 시간
				out.append("&service_name=ApplySession");
				out.append("&SessionExpTime=");
				out.append(sessionTimeout);
				break;
			case THREAD_MODE_SET_LANGUAGE:
				// Language = en : 영어, kr : 한국어
				out.append("&service_name=ApplyLanguage");
				out.append("&Language=");
				out.append(mLang);
				break;
			case THREAD_MODE_CSRF_SETTING:
				out.append("&service_name=ApplyCSRF");
				out.append("&run=");
				out.append(bUse_CSRF ? "on" : "off");
				break;
			case THREAD_MODE_ONVIF_INTERNET:
				out.append("&service_name=ApplyOnvifInternet");
				out.append("&access=");
				out.append(bOnvifAccepted ? "accept" : "drop");
				break;
			case THREAD_MODE_AUTO_REBOOT:
				out.append("&service_name=ApplyRebootSchedule");
				out.append("&run=");
				// Enabled reboot sends days Sunday first, then hour and minute; for example,
				// Monday and Wednesday at 3:05 give run=start&days=0101000&hour=3&min=5. Disabled
				// always sends stop with zero days and time.
				if(bUse_auto_reboot){
					out.append("start&days=");
                    if(bEveryday){
                    	out.append("1111111");
                    }else{
                    	for(int i = 0;i < checked_day_array.length;i++){
                    		out.append(checked_day_array[i]);
                    	}
                    }
					out.append(String.format("&hour=%d&min=%d",reboot_hour,reboot_minute));
                }else{
                	out.append("stop&days=0000000&hour=0&min=0");
                }
				break;
			case THREAD_MODE_SET_RESET:
				out.append("&service_name=ApplyInit");
				break;
			// The reply to this request names the backup file before the first colon; the download
			// itself follows the POST.
			case THREAD_MODE_DOWNLOAD_BACKUP_FILE:
				// 여기서는 요청만.. request
				out.append("&service_name=ApplyBackup");
				break;
			case THREAD_MODE_SET_CAMERA_TIME:
				out.append("&service_name=ApplyTime");
				out.append("&NtpServer=");
				out.append(time_server_value_array[time_server_index]);
				out.append("&NtpTimeZone=");
				// 목록 인덱스를 카메라의 NtpTimeZone 값으로 변환
				int tz_value = time_zone_index;
				// Converts the row index to the camera value: 0 to 5 stay the same, 6 to 7 add 1,
				// 8 adds 2, 9 to 11 add 3, 12 to 18 add 4, 19 to 27 add 5. Row 11 sends 14 and row
				// 27 sends 32.
				if(tz_value >=6 && tz_value <= 7){
					tz_value++;
				}else if(tz_value == 8){
					tz_value+=2;
				}
				else if(tz_value >= 9 && tz_value <= 11){
					tz_value+=3;
				}				
				else if(tz_value >=12 && tz_value <= 18){
					tz_value+=4;					
				}
				else if(tz_value >=19 && tz_value <= 27){
					tz_value+=5;
				}
				out.append(tz_value);
				break;
			case THREAD_MODE_SET_CAMERA_REBOOT:
				out.append("&service_name=ApplyReboot");
				break;
			}
			
            int nResult;
            
            // Restore uploads the chosen file with send_file and does not post the form built
            // above; its reply is judged the same way and it returns without the minimum delay
            // below.
            if(m_nMode == THREAD_MODE_SET_RESTORE_FROM_FILE){
            	String recordPath = Utils.getRecordPath(mMain);
            	if(recordPath == null){
            		noti_result(1);
            		return;
            	}
            	String filePath = recordPath + "/backups/" + selected_backup_file_name;
            	String response = iptimeCamConnection.send_file(mMain.mCurrentCamObj,filePath,false);
            	if(response != null){
            		if(response.equals("need_captcha")){
            			nResult = -5;
            		}else{
            			// Success only requires "ok" to appear somewhere in the reply text.
            			nResult = response.contains("ok") ? 0 : 1;
            		}
            		
            	}else{
            		nResult = -1;
            	}
            	noti_result(nResult);
            	return;
            }
            // Timing is measured so a fast reply still keeps the progress visible for about one
            // second: a 300 ms reply sleeps another 700 ms.
            long elapsed = System.currentTimeMillis();
            String response = iptimeCamConnection.postQuery(mMain.mCurrentCamObj, url,out.toString(),read_timeout);
            if(response != null){
        		if(response.equals("need_captcha")){
        			nResult = -5;
        		}else{
        			nResult = response.contains("ok") ? 0 : 1;
        		}
            }else{
        		nResult = -1;
            }
            // After a successful backup request, the file named before the first colon is
            // downloaded from the camera's backup path with the current session. It must pass
            // isPlainFileName; a rejected name or a failed download reports -1, the no-reply
            // message.
            if(nResult == 0 && m_nMode == THREAD_MODE_DOWNLOAD_BACKUP_FILE){
            	
            	mBackup_setting_file_path = "";
            	String[] received_array = response.split(":");
            	boolean bDownloaded = false;
            	if(isPlainFileName(received_array[0])){
            		String backup_download_url = baseUrl + "/backup/" + received_array[0];
            		bDownloaded = iptimeCamConnection.download_backup_file(
    						mMain, backup_download_url, received_array[0], 10000, 15000,mMain.mCurrentCamObj.m_session_id);
            	}
            	if(bDownloaded){
            		mBackup_setting_file_path = Utils.getRecordPath(mMain) + "/backups/" + 
					received_array[0] + " 파일로 저장됨";
            		nResult = 0;
            	}else{
            		nResult = -1;
            	}
            }
        	elapsed = System.currentTimeMillis() - elapsed;
			if(elapsed < 1000){
    			try{
    				Thread.sleep(1000-elapsed);
    			}catch(Exception e){}
    		}
			noti_result(nResult);
        }
    }
	//==================================================================================
    void doAction(int mode){
    	// 버튼을 눌렀을 때 동작
		hideKeyboard(edit_camera_name);
		// Every apply path goes through this method: it hides keyboards, shows the progress text
		// for the mode, records the mode, and starts a new ActionThread. Modes with no text case
		// show an empty progress message.
		hideKeyboard(edit_cam_id);
		hideKeyboard(edit_cam_pw);
    	
    	String big_msg = "";
    	switch(mode){
    	case THREAD_MODE_SET_NAME:
    		big_msg = "카메라 이름을 설정 중 입니다";
    		break;
    	case THREAD_MODE_SET_ACCOUNT:
    		big_msg = "관리자 계정을 설정 중 입니다";
    		break;
    	case THREAD_MODE_SET_SESSION_TIMEOUT:
    		big_msg = "설정을 진행 중 입니다";
    		break;
    	case THREAD_MODE_SET_LANGUAGE:
    		big_msg = "언어 설정을 진행 중 입니다";
    		break;
    	case THREAD_MODE_SET_RESET:
    		big_msg = "시스템을 초기화 중 입니다";
    		break;
    	case THREAD_MODE_DOWNLOAD_BACKUP_FILE:
    		big_msg = "설정 파일을 다운로드 중 입니다";
    		break;
    	case THREAD_MODE_SET_RESTORE_FROM_FILE:
    		big_msg = "설정 파일을 전송 중 입니다";
    		break;
    	case THREAD_MODE_SET_CAMERA_TIME:
    		big_msg = "카메라 시간 설정을 진행 중 입니다";
    		break;
    	case THREAD_MODE_SET_CAMERA_REBOOT:
    		big_msg = "시스템 재시작을 요청 중 입니다";
    		break;
    	case THREAD_MODE_SELECT_BACKFILE:
    		big_msg = "설정 파일 목록을 가져오는 중 입니다";
    		break;
		case THREAD_MODE_CSRF_SETTING:
			big_msg = "CSRF 보안 설정을 진행 중 입니다";
			break;
		case THREAD_MODE_AUTO_REBOOT:
			big_msg = "카메라 자동 재시작 설정을 진행 중 입니다";
			break;
		case THREAD_MODE_ONVIF_INTERNET:
			big_msg = "OVIF 외부접속 설정을 진행 중 입니다";
			break;
    	}
    	mMain.showProgress(big_msg);
    	mCurrentThreadMode = mode;
    	mActionThread = new ActionThread(mode);
    	mActionThread.start();
    }

    // -----------------------------------------------------
    private void systemRebootCheck(){
    	// 재부팅 완료 확인
    	Thread thread = new Thread(new Runnable() {
    		// Runs off the UI thread: it waits 30 seconds for the camera to go down, then probes
    		// every two seconds while the countdown lasts. With the countdown started at 60,
    		// probing covers about the last 30 seconds, then one popup reports whether the camera
    		// answered.
    		public void run() {
    			try{
    				// 부팅 시작을 기다린다.
    				Thread.sleep(30000);
    			}catch(Exception e){}

    			final String capture_img_url = mMain.mCurrentCamObj.iptimeCAM_connected_external ? String.format("http://%s.iptimecam.com:%d",
   					 mMain.mCurrentCamObj.iptimeCAM_ddns_host, mMain.mCurrentCamObj.iptimeCAM_ext_http_port):String.format("http://%s:%d",mMain.mCurrentCamObj.ipCamAddr,mMain.mCurrentCamObj.iptimeCAM_http_port);
    			boolean bResponded = false;
    			// Either a reply or the countdown reaching 0 ends the loop; the counter is
    			// decremented only by Counting_Time on the UI thread.
    			while(!mbDestroyed && counting_time > 0){
    				String response = iptimeCamConnection.checkJustConnectable(capture_img_url);
    				if(response != null){
    					bResponded = true;
    					break;
    				}
    				try{Thread.sleep(2000);}catch(Exception e){}
    			}
    			final boolean final_responded = bResponded;
    			// finalize
    			mMain.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A destroyed view gets no popup and keeps whatever progress state was
						// left.
						if(mbDestroyed)return;
						mMain.hideProgress();
            			handler.removeCallbacks(Counting_Time);

            			mMain.noti_popup(mMain.getString(R.string.notification),
            					final_responded ? "시스템 재시작이 완료 되었습니다." : "카메라가 응답하지 않습니다. 잠시 후 다시 확인하세요.",
            					0, 
            					null);
					}
            	});
    		}
    	});
    	thread.start();
    }
    /**
     * Runs on the UI thread only for result 0. It updates summary labels and stored data for the
     * mode, starts the countdown for reset, restore and reboot, and finally shows a popup when
     * bAlert is true, with a default message if none was set.
     */
    private void ApplyToUI_after_setting(int nModeForSetting){
    	String big_msg = null;
    	boolean bAlert = true;
		switch(nModeForSetting){
		case THREAD_MODE_SET_NAME:
			tv_cam_name.setText(mCamName);
			edit_camera_name.setText("");
			break;
		case THREAD_MODE_SET_ACCOUNT:
			tv_admin_id.setText(mUserID);
			edit_cam_id.setText("");
			edit_cam_pw.setText("");
			// The camera record keeps the new pair so that later requests log in with it; code 2
			// saves the record.
			mMain.mCurrentCamObj.mCam_ID = mUserID;
			mMain.mCurrentCamObj.mCam_PW = mUserPW;
			
            mMain.register_iptime_cam_to_DB(2, mMain.mCurrentCamObj);
			
            // A default-account flag of 1 is cleared here, and the panel title switches to the
            // password-set wording.
            if(mMain.settings.default_userinfo == 1){
    			mMain.settings.default_userinfo = 0;
        		tv_setting_title.setText("관리자 계정 설정 (암호: 설정됨)");
            }
			break;
		case THREAD_MODE_SET_SESSION_TIMEOUT:
			break;
		case THREAD_MODE_SET_LANGUAGE:
			tv_language.setText(mLang.equals("kr") ? "한국어" : "영어");
			break;
		case THREAD_MODE_CSRF_SETTING:
			tv_csrf.setText(bUse_CSRF ? "설정됨" : "설정안됨");
			break;
		case THREAD_MODE_AUTO_REBOOT:
			tv_auto_boot_state.setText(bUse_auto_reboot ? R.string.run : R.string.stop);
			break;
		case THREAD_MODE_ONVIF_INTERNET:
			tv_onvif.setText(bOnvifAccepted ? R.string.allow : R.string.not_allowed);
			break;
		case THREAD_MODE_SET_RESET:
			bAlert = false;
			// Replaces the finished progress with a countdown; Counting_Time and systemRebootCheck
			// both read counting_time, so it is set before either starts.
			counting_time = 60;
			count_down_msg = "시스템 초기화 후 재부팅 중 입니다.";
			big_msg = "시스템 초기화 후 재부팅 중 입니다.";
			mMain.showProgress(big_msg);

			// 재부팅 완료 통지가 없으므로, 카메라가 응답할 때까지 2초마다 지속적으로 체크..
			handler.postDelayed(Counting_Time, 1000);
			systemRebootCheck();
			break;
		case THREAD_MODE_DOWNLOAD_BACKUP_FILE:
			bAlert = true;
			big_msg = "설정 파일 다운로드를 완료 하였습니다.\n\n" + mBackup_setting_file_path;
			break;
		case THREAD_MODE_SET_RESTORE_FROM_FILE:
			bAlert = false;
			counting_time = 60;
			count_down_msg = "설정 파일을 적용 후 재부팅 중 입니다.";
			big_msg = "설정 파일을 적용 후 재부팅 중 입니다.";
			mMain.showProgress(big_msg);
			handler.postDelayed(Counting_Time, 1000);
			systemRebootCheck();
			break;
		case THREAD_MODE_SET_CAMERA_TIME:
			break;
		case THREAD_MODE_SET_CAMERA_REBOOT:
			bAlert = false;
			counting_time = 60;
			count_down_msg = "시스템을 재시작 중 입니다.";
			big_msg = "시스템을 재시작 중 입니다.";
			mMain.showProgress(big_msg);

			handler.postDelayed(Counting_Time, 1000);
			systemRebootCheck();
			break;
		case THREAD_MODE_SELECT_BACKFILE:
			// An empty list shows a message and clears the file field; otherwise the chooser
			// opens, and its choice reaches applyToUI as a backup-file selection.
			if(backupFileList == null || backupFileList.size() <= 0){
				bAlert = true;
				edit_selected_file.setText("");
				big_msg = "저장된 설정 파일이 없습니다.";
			}else{
				bAlert = false;
				popup_select(POPMODE_SELECTED_BACKUP_FILE, "설정 파일 선택", 
						backupFileList.toArray (new String[backupFileList.size ()]));
			}
			break;
		// Modes without a case, such as the motion-alarm mode, end silently.
		default:
			bAlert = false;
			break;
		}
		
		if(bAlert){
			if(big_msg == null) big_msg = "설정이 완료 되었습니다.";
		    mMain.noti_popup(mMain.getString(R.string.notification),big_msg,0, null);
		}
    }
	/**
	 * Accepts only a single non-empty name without slash, backslash or NUL and not "." or "..",
	 * because the name is joined into both the download URL path and the local backups path.
	 */
	private static boolean isPlainFileName(String name){
		return name != null && name.length() > 0
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}
	/**
	 * Only a field that currently holds focus closes the keyboard, using that field's window
	 * token.
	 */
	private void hideKeyboard(EditText text){
		if(imm == null)return;
		if (text.hasFocus()) {
			imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
		}
	}
	//----------------- 파일 선택을 위한 것들 -----------------------
	ArrayList<String> backupFileList;
	/**
	 * Set only by picking a row in the backup-file chooser; restore refuses to start while it is
	 * null or empty.
	 */
	String selected_backup_file_name;
	/**
	 * Filled by ActionThread after a successful backup download and shown in the completion popup.
	 */
	String mBackup_setting_file_path;
	/**
	 * Cached on each grid cell view's tag so that reused cells skip findViewById.
	 */
	private class Holder {
		ImageView img; TextView label_day;
	}
    class ClickAlarm_Handler implements OnClickListener{
		@Override
		public void onClick(View v) {
			// The tag was set in onCreateView; the bounds check keeps both day arrays in range.
			int nDayIdx = (Integer) v.getTag();
			if(nDayIdx >= 0 && nDayIdx < 7){
				alarm_checked_day_array[nDayIdx] = 
						alarm_checked_day_array[nDayIdx] == 1 ? 0 : 1;
				alarm_img_days_array[nDayIdx].setImageResource(
						alarm_checked_day_array[nDayIdx] == 1 ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);

				// 하나라도 체크된 것이 있으면 every day 는 .uncheck
				Boolean bAllUnCheck = true;
				// After the toggle, the every-day state depends on whether any day is still
				// checked.
				for(int ele : alarm_checked_day_array){
					if(ele == 1){
						bAllUnCheck = false;
						break;
					}
				}
				// With no day checked, every-day is shown and mode 1 with null clears the stored
				// days; otherwise the seven flags are stored, so Monday and Friday give "0100010".
				if(bAllUnCheck){
					// 전부 unchecked 인 경우 - every day 설정 및 db delete
					alarm_img_every_day.setImageResource(R.drawable.btn_bcheck_check);
					for(ImageView img_view : alarm_img_days_array){
						img_view.setImageResource(R.drawable.btn_bcheck_uncheck);	
					}
					Utils.motion_alarm_days_storage(mMain, 
							mMain.mCurrentCamObj.serial, 
							1, null);
				}
				else{
					// every day unchecked, 선택된 요일을 저장
					alarm_img_every_day.setImageResource(R.drawable.btn_bcheck_uncheck);
					StringBuilder days = new StringBuilder();
					for(int ele : alarm_checked_day_array){
						days.append(ele);
					}
					Utils.motion_alarm_days_storage(mMain, 
							mMain.mCurrentCamObj.serial, 
							1, days.toString());
				}
			}
		}
    }
	/**
	 * Handles the auto-reboot controls and the every-day alarm row; auto-reboot changes stay as
	 * drafts until the apply button sends them.
	 */
	class ClickHandler implements OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			// Choosing every day unchecks all seven days and clears the stored day string.
			case R.id.alarm_every_day_layout:
				// 모든 날 알람 수신
				alarm_img_every_day.setImageResource(R.drawable.btn_bcheck_check);
				for(int i = 0;i < alarm_checked_day_array.length;i++){
					alarm_checked_day_array[i] = 0;
					alarm_img_days_array[i].setImageResource(R.drawable.btn_bcheck_uncheck);
				}
				Utils.motion_alarm_days_storage(mMain, 
						mMain.mCurrentCamObj.serial, 
						1, null);
				break;
			case R.id.btn_auto_reboot_apply:
		    	if(bUse_auto_reboot){
		    		boolean bSetted = false;
		    		// When auto reboot is on, the request needs every day or at least one checked
		    		// day; when it is off, the stop request goes out without this check.
		    		if(bEveryday){
		    			bSetted = true;
		    		}else{
		    			for(int i = 0;i < checked_day_array.length;i++){
		    				if(checked_day_array[i] == 1){
		    					bSetted = true;
		    					break;
		    				}
		    			}
		    		}
		    		if(!bSetted){
		        		mMain.noti_popup(mMain.getString(R.string.notification),"자동 재시작할 요일을 선택하세요.",0, null);
		        		return;
		    		}
		    	}
	    		doAction(THREAD_MODE_AUTO_REBOOT);
				break;
			case R.id.every_day_layout:
				// 매일 재시작
	    		if(!bUse_auto_reboot)return;
				// Toggles every-day; turning it on clears the grid, while turning it off leaves no
				// day checked until the user picks one.
				bEveryday ^= true;
				img_every_day.setImageResource(bEveryday ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
				if(bEveryday){
	    			for(int i = 0;i < checked_day_array.length;i++){
	    				checked_day_array[i] = 0;
	    			}
	    			gridAdapter.notifyDataSetChanged();
	    		}
				break;
			// Only the radio and dimming change here; the schedule is sent by the apply button.
			case R.id.auto_reboot_on_layout:
				// 자동 재시작 관련
				bUse_auto_reboot = true;
				img_auto_reboot_on.setImageResource(R.drawable.ic_radio_on);
				img_auto_reboot_off.setImageResource(R.drawable.ic_radio_off);
				day_and_time_frame_layout.setAlpha(1.0f);
				break;
			case R.id.auto_reboot_off_layout:
				// 자동 재시작 관련
				bUse_auto_reboot = false;
				img_auto_reboot_on.setImageResource(R.drawable.ic_radio_off);
				img_auto_reboot_off.setImageResource(R.drawable.ic_radio_on);
				day_and_time_frame_layout.setAlpha(0.3f);
				break;
			case R.id.tv_reboot_hour:
			case R.id.tv_reboot_minute:
				// Opens a 24-hour picker at the current reboot time; the picked time is only a
				// draft until apply.
				if(!bUse_auto_reboot)return;
				
				TimePickerDialog dial = new TimePickerDialog(mMain, android.R.style.Theme_Holo_Light_Dialog,
						new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						reboot_hour = hour;
						reboot_minute = minute;
						tv_reboot_hour.setText(String.format("%02d",reboot_hour));
						tv_reboot_minute.setText(String.format("%02d",reboot_minute));
					}
				}, reboot_hour, reboot_minute, true);
				Window window = dial.getWindow();
				if (window != null) {
					window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				}
				dial.show();
				break;
			}
		}
	}
	/**
	 * Grid labels, Sunday first, indexed the same way as checked_day_array.
	 */
	final String [] day_array = {"일","월","화","수","목","금","토"};
	/**
	 * Auto-reboot days, separate from the motion alarm days; 1 means checked.
	 */
	int[] checked_day_array = {0,0,0,0,0,0,0};
	/**
	 * Draws one cell per reboot day from the outer arrays, so notifyDataSetChanged is enough to
	 * show a change.
	 */
	class GridAdapter extends BaseAdapter {
		private Context mContext;

		public GridAdapter(Context context) {
			this.mContext = context;

		}

		@Override
		public int getCount() {
			return checked_day_array.length;
		}

		@Override
		public Object getItem(int position) {
			// Callers work with positions; no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;

			if (null == convertView) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent; a reused convertView already carries its Holder.
				convertView = inflater.inflate(R.layout.date_check_item,null);
				holder = new Holder();
				
				holder.img = (ImageView) convertView.findViewById(R.id.img_check);
				holder.label_day = (TextView) convertView.findViewById(R.id.day_label);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			// Each redraw reads the current flag, so reused cells never keep a stale check mark.
			holder.img.setImageResource(checked_day_array[position] == 1 ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
			holder.label_day.setText(day_array[position]);
			return convertView;
		}
	}
	/**
	 * Ignores taps while auto reboot is off. Checking a day while every-day is on turns every-day
	 * off; unchecking never turns it back on.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int index, long arg3) {
		if(!bUse_auto_reboot)return;
		
		// grid
		checked_day_array[index] = 
				checked_day_array[index] == 1 ? 0 : 1;
		if(checked_day_array[index] == 1 && bEveryday){
			bEveryday = false;
			img_every_day.setImageResource(R.drawable.btn_bcheck_uncheck);
		}
		gridAdapter.notifyDataSetChanged();
	}
}
