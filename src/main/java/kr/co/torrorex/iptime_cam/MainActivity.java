/*
 * Main screen of the camera app. It loads every row of the NAS_SERVER_LIST table into a cursor and
 * shows the rows through the inner adapter. A tap opens the player activity and a long press opens
 * an edit and delete menu. Startup checks permissions and then runs the Next runnable, which
 * queries the table, switches between the greeting and the list, starts or stops the motion alarm
 * service and, on first launch, moves old recording folders. Registration, editing and deletion
 * each rewrite the table, reopen mCursor and rebuild mMap_CAM_list. Static session maps keyed by
 * camera serial are shared across classes through synchronized accessors.
 */
package kr.co.torrorex.iptime_cam;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import kr.co.torrorex.iptime_cam.utils.MotionNotiService;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.OnOptionSelected;
import kr.co.torrorex.iptime_cam.utils.OptionPopup;
import kr.co.torrorex.iptime_cam.utils.Utils;
import kr.co.torrorex.iptime_cam.utils.iptimeCAM_settings;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

/**
 * One instance handles list clicks, long clicks, view clicks and the option popup callback;
 * mCurrentOptionMode tells selectedOptionIndex which kind of menu produced the choice.
 */
public class MainActivity extends FragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener,
		OnOptionSelected {
	
	private Context mContext;
	/**
	 * Set in onPause once the activity is finishing; Next checks it first, so a delayed startup
	 * query does not reach the DBHelper that onPause has already closed and nulled.
	 */
	private boolean mbFinishRequested = false;
	protected DBHelper mDBHelper = null;
	/**
	 * Shared cursor over all camera rows. The adapter, click handlers, popups and the delete task
	 * all position it by list index, so list positions must equal cursor rows. Every database
	 * write closes it and replaces it.
	 */
	protected Cursor mCursor = null;
	/**
	 * -1 until a menu opens; open_menu_popup sets 1 for an existing-camera menu, and 0 selects the
	 * add-device branch in selectedOptionIndex.
	 */
	int mCurrentOptionMode = -1;

	String ffmpegExec;

	private RelativeLayout intro_layout;
	ListView cam_list;
	LinearLayout dim_layout;
	camListAdapter cam_list_adapter;
	LinearLayout greeting;
	TextView tv_greeting, tv_greeting_no_cam;
	LinearLayout reg_cam_btn_layout;
	Button qr_iptime_btn;
	View cam_reg_type_select;
	LinearLayout reg_select_back_layout;
	RelativeLayout manual_reg_layout, auto_reg_layout, nas_reg_layout, iptime_cam_reg_layout;
	TextView topbar_text;

	LinearLayout move_main_layout, cam_register_layout, main_area;

	CamRegisterManager registerManager;
	public IptimeSettingManager settingManager;

	View iptime_cam_settings;
	String[] choices;

	/**
	 * Values stored in the location column. Rows with LOCATION_FROM_IPTIME_CAM get an extra
	 * settings entry in the menu, their own icons and the camera-specific database paths.
	 */
	public static final int LOCATION_FROM_ONVIF = 0;
	public static final int LOCATION_FROM_MANUAL = 1;
	public static final int LOCATION_FROM_IPTIME_NAS = 2;
	public static final int LOCATION_FROM_IPTIME_CAM = 3;

	/**
	 * Modes passed to CamRegisterManager.setMode. onClick maps each registration-type button to
	 * one of the first three, and the edit menus use SHOW_FOR_INFO_NAS or SHOW_FOR_MODIFY.
	 */
	public static final int REG_NEW_ONVIF = 0; // 1.ONVIF 검색으로 등록
	public static final int REG_NEW_FROM_IPTIME_NAS = 1; // 2.ipTIME 저장장치에서 등록
	public static final int REG_NEW_MANUAL = 2; // 3.직접 입력으로 등록
	public static final int REG_NEW_IPTIME_CAM = 3; // 4.ipTIME CAM을 검색하여 등록
	public static final int REG_LIST_NAS = 4; // 리스트의 NAS 목록으로부터 접속
	public static final int SHOW_FOR_INFO_NAS = 5; // 리스트의 NAS 목록으로부터 정보보기
	public static final int SHOW_FOR_MODIFY = 6; // 리스트의 목록으로부터 정보수정

	/**
	 * Mode argument of register_iptime_cam_to_DB. The first two insert a new row with a fresh
	 * time-based serial; the other two update the existing row whose serial matches obj.serial.
	 */
	public static final int iptime_db_op_from_qr = 0; // 최초 QR 스캔에서 등록
	public static final int iptime_db_op_from_other_ways = 1; // 수동 입력으로 등록
	public static final int iptime_db_op_update = 2; // 편집 수정으로 업데이트
	public static final int iptime_db_op_motion_setting = 3; // 모션 알람 수정

	public static final int REC_STORAGE_ACCESS_SD_CARD = 1; // SD CARD 이용의 로컬 디렉토리 접속
	public static final int REC_STORAGE_ACCESS_NAS = 2; // ipTIME NAS 이용하여 ipTIME CAM들의 녹화본에 접속

	/**
	 * Stops a second tap from starting another PlayerActivity. It is cleared when
	 * PLAYER_ACTIVITY_RESULT comes back or when startActivityForResult throws.
	 */
	private boolean mb_player_activity_started = false;

	/**
	 * Set when the player returns with a settings or restart request; restart_player_after_setting
	 * reopens the player only while this is true, and clears it first.
	 */
	public boolean mb_need_to_restart_player = false;

	/**
	 * Snapshot of all rows as ipCAM_Obj, rebuilt on every list tap together with selected_index.
	 * The snapshot receiver redraws the list only once this holds entries.
	 */
	public static ArrayList<ipCAM_Obj> mCam_array_list;

	private ProgressDialog progress;

	private static final int SETTING_ACTIVITY_RESULT = 129;
	private static final int NEW_IPTIME_CAM_ACTIVITY_RESULT = 130;
	private static final int ANDROID_API_23_PERMISSION_RESPONSE = 3;

	protected NotiPopup mNotiPopup;

	public static final String SQL_SELECT_ALL = "select * from NAS_SERVER_LIST order by _id";

	private final static int PLAYER_ACTIVITY_RESULT = 554;

	/**
	 * Cursor row picked for deletion. It is captured before the confirmation popup so that the
	 * confirm listener knows which row to delete.
	 */
	private int mTargetCamIndex;
	/**
	 * Static caches keyed by camera serial and recreated in onCreate. The two session maps are
	 * read and written through the synchronized accessors further down.
	 */
	public static HashMap<String, String> mMap_NAS_Session = null;
	public static HashMap<String, String> mMap_NAS_On_ipCAM_Session = null;
	public static HashMap<String, ArrayList<NASRecordedFile>> mMap_recordFile = null;

	public static int selected_index = 0;
	
	/**
	 * Set of camera names now in the table. refreshCAMList stores 1 for every name after each
	 * change, and the map is cleared when the table is empty. isCamExist checks it, and the same
	 * map object is handed to the QR registration activity.
	 */
	public HashMap<String,Integer> mMap_CAM_list = null;
	
	/**
	 * True while the slide-out animation runs: set in onAnimationStart and cleared in
	 * onAnimationEnd.
	 */
	boolean mbIsRightPannelAnimationStart = false;

	Animation aniMoveFile_in = null;
	Animation aniMoveFile_out = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cam_reg_type_select.getVisibility() == View.VISIBLE) {
				cam_reg_type_select.setVisibility(View.INVISIBLE);
				return true;
			} else if (dim_layout.getVisibility() == View.VISIBLE) {
				registerManager.isClosable();
				return true;
			}else if(iptime_cam_settings.getVisibility() == View.VISIBLE){
				settingManager.backKeyPressed(false);
				return true;
			}else if(applock_handler.isShowing()){
				if(applock_handler.mMode == 2){
					finish();
				}else{
					applock_handler.cancel_alarm();
				}
				
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mbFinishRequested = false;
		mb_player_activity_started = false;
		mb_need_to_restart_player = false;
		selected_index = 0;
		setContentView(R.layout.main);

		this.mContext = this;
		
		mMap_recordFile = null;
		mCurrentCamObj = new ipCAM_Obj();
		
		ffmpegExec = getCacheDir() + "/ffmpeg";
		
		cam_list = (ListView) findViewById(R.id.cam_list); 
		cam_list.setOnItemClickListener(this);
		cam_list.setOnItemLongClickListener(this);
		cam_list_adapter = new camListAdapter(this);
		cam_list.setAdapter(cam_list_adapter);

		intro_layout = (RelativeLayout) findViewById(R.id.intro_layout);

		dim_layout = (LinearLayout) findViewById(R.id.dim_layout);
		dim_layout.setOnClickListener(this);

		greeting = (LinearLayout) findViewById(R.id.greeting);
		tv_greeting = (TextView) findViewById(R.id.tv_greeting);
		tv_greeting_no_cam = (TextView) findViewById(R.id.tv_greeting_no_cam);

		reg_cam_btn_layout = (LinearLayout) findViewById(R.id.reg_cam_btn_layout);
		reg_cam_btn_layout.setOnClickListener(this);
		qr_iptime_btn = (Button) findViewById(R.id.qr_iptime_btn);
		qr_iptime_btn.setOnClickListener(this);

		cam_reg_type_select = findViewById(R.id.cam_reg_type_select);
		cam_reg_type_select.setOnClickListener(this);
		reg_select_back_layout = (LinearLayout) cam_reg_type_select.findViewById(R.id.reg_select_back_layout);
		manual_reg_layout = (RelativeLayout) cam_reg_type_select.findViewById(R.id.manual_reg_layout);
		auto_reg_layout = (RelativeLayout) cam_reg_type_select.findViewById(R.id.auto_reg_layout);
		nas_reg_layout = (RelativeLayout) cam_reg_type_select.findViewById(R.id.nas_reg_layout);
		iptime_cam_reg_layout = (RelativeLayout) cam_reg_type_select.findViewById(R.id.iptime_cam_reg_layout);

		reg_select_back_layout.setOnClickListener(this);
		manual_reg_layout.setOnClickListener(this);
		auto_reg_layout.setOnClickListener(this);
		nas_reg_layout.setOnClickListener(this);
		iptime_cam_reg_layout.setOnClickListener(this);
		
		topbar_text = (TextView) findViewById(R.id.topbar_text);

		move_main_layout = (LinearLayout) findViewById(R.id.move_main_layout);
		cam_register_layout = (LinearLayout) findViewById(R.id.cam_register_layout);

		main_area = (LinearLayout) findViewById(R.id.main_area);

		cam_list_adapter.notifyDataSetChanged();

		choices = new String[] { 
				getString(R.string.add_cam_title), 
				getString(R.string.add_cam_auto),
				getString(R.string.add_cam_manual), 
				getString(R.string.add_cam_from_nas),
				getString(R.string.cancel)
		};
		
		aniMoveFile_in = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
		aniMoveFile_out = AnimationUtils.loadAnimation(this, R.anim.slide_from_right_out);
		aniMoveFile_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		// The outgoing animation hides the dim layer and the panel only in onAnimationEnd, so the
		// panel stays visible while it slides out.
		aniMoveFile_out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mbIsRightPannelAnimationStart = true;

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dim_layout.setVisibility(View.GONE);
				move_main_layout.setVisibility(android.view.View.GONE);
				mbIsRightPannelAnimationStart = false;
			}
		});
		// The screen height in pixels is handed to the register manager's layout setup.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		registerManager = new CamRegisterManager(this);
		registerManager.initLayout(cam_register_layout,dm.heightPixels);
		
		
		// 설정을 위한 초기화 작업.
		settings = new iptimeCAM_settings();
		iptime_cam_settings = findViewById(R.id.iptime_cam_setting);
		settingManager = new IptimeSettingManager(this);
		settingManager.initLayout(iptime_cam_settings);
		
		mDBHelper = new DBHelper(this);
		mMap_recordFile = new HashMap<String, ArrayList<NASRecordedFile>>();
		mMap_CAM_list = new HashMap<String, Integer>();
		mMap_NAS_Session = new HashMap<String, String>();
		mMap_NAS_On_ipCAM_Session = new HashMap<String, String>();
		
		applock_handler = new applocksetting(this, findViewById(R.id.frame_app_lock_settings));
		
		layout_btn_app_pass = (LinearLayout)findViewById(R.id.layout_btn_app_pass);
		layout_btn_app_pass.setOnClickListener(this);
		
		// A stored lock key is accepted only if it has exactly four characters; any other length
		// is treated as no lock. For example, a five-character value leaves app_key null and the
		// button shows the lock label.
		app_key = Utils.handle_app_key(this,null);
		if(app_key != null && app_key.length() != 4)
			app_key = null;
		
		tv_app_pass = (TextView)findViewById(R.id.tv_app_pass);
		img_app_pass = (ImageView)findViewById(R.id.img_app_pass);
		// Label and icon both follow app_key; apply_lock_settings repeats this same pair whenever
		// the key changes.
		tv_app_pass.setText((app_key == null) ? R.string.app_lock: R.string.app_unlock);
		img_app_pass.setImageResource((app_key == null) ? R.drawable.app_unlock : R.drawable.app_lock);
		
		// The worker thread only posts back to the UI thread. On API 23 and later, all five
		// permissions must already be granted to schedule Next after 1500 ms; otherwise they are
		// requested and onRequestPermissionsResult continues. Below API 23, Next simply runs after
		// 1500 ms, and the intro layout stays on screen until then.
		new Thread(new Runnable() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Runtime Permission check
						if (Build.VERSION.SDK_INT >= 23) {
							if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
									&& ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
									&& ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
									&& ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
									&& ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

							) {
								new Handler(Looper.getMainLooper()).postDelayed(new Next(), 1500);
							} else {
								ActivityCompat.requestPermissions(((MainActivity) mContext),
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
												Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO
										}, ANDROID_API_23_PERMISSION_RESPONSE);

							}
						} else {
							new Handler(Looper.getMainLooper()).postDelayed(new Next(), 1500);
						}
					}
				});

			}
		}).start();
		
		
		
		// The receiver stays registered until onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mPreviewSnapshotReceiver,
		      new IntentFilter("snapshot_preview_notification"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SETTING_ACTIVITY_RESULT) { // 처음 권한 설정을 유도했을 때.
			// Runtime Permission check
			if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				showPermissionDialgSetting();
			} else {
				new Handler(Looper.getMainLooper()).post(new Next());
			}
		}else if(requestCode == NEW_IPTIME_CAM_ACTIVITY_RESULT){
			if(iptimeSettings.bComplete){
				// 여기서 신규 등록을 마친 IPTIME CAM을 등록한다.
				register_iptime_cam_to_DB(iptime_db_op_from_qr, null);
			}
		}else if(requestCode == PLAYER_ACTIVITY_RESULT){
			// 플레이어 액티비티가 종료되었다. 설정 액티비티 시작 직전인지 확인한다.
			mb_player_activity_started = false;
			// Result 8080 opens the settings overlay and 8087 reopens the player directly. Both
			// set mb_need_to_restart_player so the player can be reopened after settings. The
			// returned object and index replace the current selection only when both the data and
			// the object are present.
			if(resultCode == 8080 || resultCode == 8087){
				if(null != data){
					ipCAM_Obj returned_obj = (ipCAM_Obj)data.getSerializableExtra("camObj");
					if(null != returned_obj){
						mCurrentCamObj = returned_obj;
						selected_index = data.getIntExtra("selected_index", 0);
					}
				}
				
		        mb_need_to_restart_player = true;
		        
				if(resultCode == 8080){
					start_iptime_cam_setting(true);
				}else{
					// 플레이어를 다시 시작한다.
					restart_player_after_setting();
				}
			}
		}
	}

	// 퍼미션 획득 실패했을 때.
	private void showPermissionDialgSetting() {
		AlertDialog.Builder alert = new AlertDialog.Builder(
                this , R.style.Theme_AppCompat_Light_Dialog_Alert);
		alert.setTitle(R.string.runtime_perm_title);
		alert.setMessage(R.string.runtime_perm_message);
		alert.setCancelable(false);
		alert.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:" + mContext
							.getPackageName()));
					startActivityForResult(i, SETTING_ACTIVITY_RESULT);
				} catch (Exception e) {
				}
			}
		}).show();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == ANDROID_API_23_PERMISSION_RESPONSE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				new Handler(Looper.getMainLooper()).postDelayed(new Next(), 1500);
			} else {
				showPermissionDialgSetting();
			}
		} 
	}

	/**
	 * Changes the text only while a dialog is showing; otherwise the call has no effect.
	 */
	public void changeProgressMessage(String message) {
		if (this.progress != null && this.progress.isShowing()) {
			this.progress.setMessage(message);
		}
	}

	/**
	 * Replaces any visible progress dialog with a new non-cancelable one; a null message uses the
	 * default loading string.
	 */
	public void showProgress(String message) {
		if (this.progress != null && this.progress.isShowing()) {
			this.progress.dismiss();
		}
		if (message == null){
			message = getString(R.string.loading_massage);
		}
		this.progress = new ProgressDialog(this, 3);
		this.progress.setTitle("");
		this.progress.setMessage(message);
		this.progress.setCancelable(false);
		
		this.progress.show();
	}

	public void hideProgress() {
		if (this.progress != null && this.progress.isShowing()) {
			this.progress.dismiss();
		}
	}

	public boolean isProgressShowingNow() {
		if(this.progress != null && this.progress.isShowing()){
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {

		int reg_mode = -1;
		switch (v.getId()) {
		case R.id.reg_cam_btn_layout: {
			cam_reg_type_select.setVisibility(View.VISIBLE);
		}
			break;

		case R.id.reg_select_back_layout: {
			cam_reg_type_select.setVisibility(View.INVISIBLE);
		}
			break;
		case R.id.qr_iptime_btn:
		case R.id.iptime_cam_reg_layout: {
			if (iptimeCamConnection.isConnectedWiFi(MainActivity.this)) {
				if(v.getId() == R.id.iptime_cam_reg_layout){
					cam_reg_type_select.setVisibility(View.INVISIBLE);
				}
				// The same map object is handed over, not a copy, so a later refreshCAMList is
				// visible through it.
				NewCAM_ipTIME.map_exist_cam_list = mMap_CAM_list;
				startActivityForResult(new Intent(this,NewCAM_ipTIME.class),NEW_IPTIME_CAM_ACTIVITY_RESULT);
				
			} else {
				noti_popup(getString(R.string.notification), getString(R.string.wifi_not_connected_qr_code), 0, null);
			}
		}
			break;
		case R.id.manual_reg_layout: {
			reg_mode = REG_NEW_MANUAL;

		}
			break;
		case R.id.auto_reg_layout: {
			if (iptimeCamConnection.isConnectedWiFi(MainActivity.this)) {
				reg_mode = REG_NEW_ONVIF;
			} else {
				
				noti_popup(getString(R.string.notification), getString(R.string.wifi_not_connected), 0, null);
			}
		}
			break;
		case R.id.nas_reg_layout: {
			reg_mode = REG_NEW_FROM_IPTIME_NAS;
		}
			break;
		case R.id.layout_btn_app_pass:
			// From API 21 the lock screen opens after a 200 ms delay on the main handler instead
			// of at once. The mode is 0 without a key and 1 with one.
			if(Build.VERSION.SDK_INT >= 21){
				handler.postDelayed(runnable_show_app_key_ui, 200);
			}else{
				applock_handler.show_ui((app_key == null) ? 0 : 1);
			}
			break;
		default:
			break;
		}

		if (reg_mode != -1) {
			cam_reg_type_select.setVisibility(View.INVISIBLE);
			
			registerManager.clearForm();
			registerManager.setMode(reg_mode, null);
			showRightSlidingPannel(true,reg_mode);
		}
	}

	@Override
	public void selectedOptionIndex(int optionIndex, int option_1_info) {
		if (mCurrentOptionMode == 0) {
			// 신규 장치 추가
			switch (optionIndex) {
			case 0: // 자동 등록
			case 1: // 직접 등록
			case 2: // NAS 저장장치에서 등록
			{
				if (optionIndex == 0) {
					if (!iptimeCamConnection.isConnectedWiFi(MainActivity.this)) {
						noti_popup(getString(R.string.notification), getString(R.string.wifi_not_connected), 0, null);

						return;
					}
				}
				registerManager.clearForm();
				registerManager.setMode(optionIndex, null);
				showRightSlidingPannel(true, optionIndex);
			}
				break;
			default:
				break;
			}
		} else if (mCurrentOptionMode == 1) {
			// 기존 장치 편집
			mCursor.moveToPosition(option_1_info);
			
			// The row is loaded into the shared mCurrentCamObj, which the panel, the settings
			// overlay and the delete task all read.
			mCurrentCamObj.setCursorData(mCursor);
			if (mCurrentCamObj.location == LOCATION_FROM_IPTIME_CAM) {
				// 여기서는 편집과 삭제가 가능하다.
				
				/*
				 * "편집", "ipTIME CAM 설정변경", "삭제"
				 * */
				
				switch (optionIndex) {
				
				case 0: // Right sliding pannel을 연다.
					registerManager.clearForm();
					registerManager.setMode(SHOW_FOR_MODIFY, mCurrentCamObj);
					showRightSlidingPannel(true, optionIndex);
					break;
				case 1: // 모션 녹화 설정 및 PTZ 프리셋 설정 등을 진행한다.
					start_iptime_cam_setting(true);
					break;
					
				case 2:{
					mTargetCamIndex = option_1_info;
					// Deletion starts only after confirmation. The task constructor then re-reads
					// the row at mTargetCamIndex into mCurrentCamObj.
					noti_popup(getString(R.string.notification), "선택한 CAM을 삭제하시겠습니까?\n(로컬 보관함의 파일도 삭제됩니다)", 1, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							mNotiPopup.dismiss();
							new DeleteCAM_RecordThread(mTargetCamIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
				}
					break;
				}
				
				
				return;
			} else {
				switch (optionIndex) {
				case 0: {
					// Right sliding pannel을 연다.
					registerManager.clearForm();
					// Rows from NAS storage open in info mode; every other row opens in modify
					// mode.
					registerManager.setMode((mCurrentCamObj.location == LOCATION_FROM_IPTIME_NAS) ? SHOW_FOR_INFO_NAS : SHOW_FOR_MODIFY, mCurrentCamObj);
					showRightSlidingPannel(true, optionIndex);
				}
					break;
				case 1: {
					mTargetCamIndex = option_1_info;
					
					noti_popup(getString(R.string.notification), "선택한 CAM을 삭제하시겠습니까?\n(로컬 보관함의 파일도 삭제됩니다)", 1, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							mNotiPopup.dismiss();
							new DeleteCAM_RecordThread(mTargetCamIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
				}
					break;
				}
				

			}
		}
	}

	/**
	 * Showing makes the panel and the dim layer visible before sliding in. Hiding first cancels
	 * the manager's external port task if it is still running, then slides out; the out-animation
	 * listener hides the views when it ends.
	 */
	public void showRightSlidingPannel(boolean bShow,int currentFunctionMode){
		if(bShow){
			cam_register_layout.setVisibility(View.VISIBLE);
			dim_layout.setVisibility(View.VISIBLE);
			
			move_main_layout.setVisibility(android.view.View.VISIBLE);
			move_main_layout.startAnimation(aniMoveFile_in);
		}else{
			if((registerManager.getExternalPortThread != null) && (registerManager.getExternalPortThread.getStatus() == AsyncTask.Status.RUNNING)){
				registerManager.getExternalPortThread.cancel(true);
			}
			move_main_layout.startAnimation(aniMoveFile_out);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (mb_player_activity_started) {
			return;
		}
	
		mb_player_activity_started = true;
		mb_need_to_restart_player = false;
		
		mCursor.moveToPosition(position);
		mCurrentCamObj.setCursorData(mCursor);
		
		if (mCam_array_list == null) {
			mCam_array_list = new ArrayList<ipCAM_Obj>();
		}
		if (mCam_array_list.size() > 0) {
			mCam_array_list.clear();
		}
		// This loop leaves the cursor on the last row; mCurrentCamObj was already filled from the
		// tapped row before it ran.
		for (int i = 0; i < mCursor.getCount(); i++) {
			mCursor.moveToPosition(i);
			ipCAM_Obj tmp_obj = new ipCAM_Obj();
			tmp_obj.setCursorData(mCursor);
			mCam_array_list.add(tmp_obj);
		}

		selected_index = position;		
		if(null != mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap && !mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap.isRecycled()){
			// 메모리 해제해야 한다.
			mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap.recycle();
			mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap = null;
		}
		
		Intent intent = new Intent(mContext, PlayerActivity.class);

		
		try{
			startActivityForResult(intent, PLAYER_ACTIVITY_RESULT);
		}catch(Exception e){
			mb_player_activity_started = false;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		open_menu_popup(position);
		return true;
	}
	
	
	
	/**
	 * Builds the long-press menu with the camera name as its first entry, sets mode 1 and passes
	 * row n, so selectedOptionIndex can re-read that row. The adapter's settings button also calls
	 * this.
	 */
	private void open_menu_popup(int n){
		String[] option_list = null;
		mCurrentOptionMode = 1;
		mCursor.moveToPosition(n);
		int cam_location = mCursor.getInt(mCursor.getColumnIndex("location"));
		String cam_name_tmp = mCursor.getString(mCursor.getColumnIndex("cam_name"));
		if (cam_location == LOCATION_FROM_IPTIME_CAM) {
			option_list = new String[] { 
					cam_name_tmp, 
					getString(R.string.menu_edit),
					getString(R.string.menu_modify),
					getString(R.string.menu_delete),
					getString(R.string.cancel) 
			};
		} else {
			option_list = new String[] { 
					cam_name_tmp,
					getString(R.string.menu_edit), 
					getString(R.string.menu_delete),
					getString(R.string.cancel) 
			};
		}

		OptionPopup pop = new OptionPopup(this, 0, option_list, this, n);
		pop.show();
	}

	/**
	 * Writes a camera-type row. The QR mode reads only the static settings, so obj may be null
	 * only there. The other modes read obj, and the update modes match its serial. After the
	 * write, the cursor is reopened, the list is refreshed, and for motion settings the alarm
	 * service is checked again.
	 */
	public void register_iptime_cam_to_DB(int mode, ipCAM_Obj obj){
		boolean bUpdate = false;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		switch (mode) {
		case iptime_db_op_from_qr: // 최초 QR 스캔에서 등록
		{
			// The serial is the insert time in milliseconds; for example, a row created at
			// 123456789 ms gets serial "123456789". It keys sessions, recording folders and later
			// updates.
			values.put("serial", "" + System.currentTimeMillis());
			values.put("location", LOCATION_FROM_IPTIME_CAM);
			values.put("modelName",iptimeSettings.cameraModel);
			
			values.put("cam_name", iptimeSettings.cameraName);
			values.put("cam_addr", iptimeSettings.ip_addr);
			values.put("nas_cam_internal_name", iptimeSettings.internalName);
			values.put("cam_id", iptimeSettings.id);
			values.put("cam_pw", iptimeSettings.pw);
			values.put("nas_http_port", iptimeSettings.http_port);
			values.put("cam_onvif_port", iptimeSettings.rtsp_port);
			
			// The DDNS host and email are stored only when DDNS registration succeeded; otherwise
			// those columns stay unset.
			if(iptimeSettings.bDdnsRegisterSuccess){
				values.put("nas_addr", iptimeSettings.ddnsAddress);
				values.put("nas_usrid", iptimeSettings.email);
			}
			// Some columns are reused for camera-type rows. The firmware version goes into
			// nas_recordabsolutepath, and the motion settings below go into nas_firm_ver,
			// cam_onvif_ext_port, nas_inputtype, use_http_stream and nas_ext_ip. Code that reads
			// these rows must use the same mapping.
			values.put("nas_recordabsolutepath", iptimeSettings.firm_version);
			values.put("cam_onvif_url", iptimeSettings.onVIF_stream_url);
			
			
			
			db.insert("NAS_SERVER_LIST", null, values);

		}
		break;

		case iptime_db_op_from_other_ways: // 수동, 또는 ONVIF 등으로 추가
		{
			values.put("serial", "" + System.currentTimeMillis());
			values.put("location", LOCATION_FROM_IPTIME_CAM);
			values.put("modelName", obj.modelName);
			values.put("cam_name", obj.mCamName);
			values.put("cam_addr", obj.ipCamAddr);
			values.put("nas_cam_internal_name", obj.internalName);
			values.put("cam_id", obj.mCam_ID);
			values.put("cam_pw", obj.mCam_PW);
			values.put("nas_http_port", obj.iptimeCAM_http_port);
			values.put("cam_onvif_port", obj.iptimeCAM_rtsp_port);
			values.put("nas_addr", obj.iptimeCAM_ddns_host);
			values.put("nas_usrid", obj.iptimeCAM_email);
			values.put("nas_recordabsolutepath", obj.firmwareVersionInt);
			values.put("cam_onvif_url", obj.iptimeCAM_streamingURL);

			db.insert("NAS_SERVER_LIST", null, values);
		}
		break;

		// This mode only updates the five motion columns; the name and connection columns are
		// untouched.
		case iptime_db_op_motion_setting: // 모션 알람 수정
		{
			values.put("nas_firm_ver", obj.motion_notification_on);
			values.put("cam_onvif_ext_port", obj.motion_alarm_snapshot_only_wifi); // 1일때만 wifi에서만....
			values.put("nas_inputtype", obj.motion_alarm_vibration_enabled);
			values.put("use_http_stream",obj.motion_alarm_recv_time_range_enabled);
			values.put("nas_ext_ip", obj.motion_alarm_recv_time_range);

			bUpdate = true;

		}
		break;
		
		case iptime_db_op_update: // 편집 수정으로 업데이트
		{
			values.put("cam_name", obj.mCamName);
			values.put("cam_addr", obj.ipCamAddr);
			values.put("cam_id", obj.mCam_ID);
			values.put("cam_pw", obj.mCam_PW);
			
			values.put("nas_http_port",obj.iptimeCAM_http_port);
			values.put("cam_onvif_port",obj.iptimeCAM_rtsp_port);
			values.put("nas_addr",obj.iptimeCAM_ddns_host);
			values.put("nas_usrid",obj.iptimeCAM_email);
			
			
		
			bUpdate = true;

		}
		break;
		}

		// Updates match by serial; when no row matches, nothing changes.
		if (bUpdate) {
			db.update("NAS_SERVER_LIST", values, "serial=?", new String[] { obj.serial });
		}

		// The old cursor is closed before it is replaced, so the adapter, which is notified next,
		// reads the new rows.
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = db.rawQuery(SQL_SELECT_ALL, null);
		cam_list_adapter.notifyDataSetChanged();
		// With rows present, the list replaces the greeting and fills the main area. The empty
		// branch only clears the name map.
		if (mCursor.getCount() > 0) {
			topbar_text.setText(R.string.main_subtitle);
			tv_greeting_no_cam.setVisibility(View.GONE);
			tv_greeting.setVisibility(View.GONE);
			greeting.setVisibility(View.GONE);
			cam_list.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) main_area.getLayoutParams();
			param.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			main_area.setLayoutParams(param);

			refreshCAMList();
		} else {
			mMap_CAM_list.clear();
		}
		if (db != null) {
			db.close();
		}

		// 모션 알람을 위한 서비스 재시작 혹은 시작.
		if(mode == iptime_db_op_motion_setting){
			check_motion_alarm_service();
		}
	}
	
	// ipCAM 혹은 ONVIF를 이용한 추가...
	public void registerCAM_to_DB(int mode, ipCAM_Obj obj) {
		boolean bUpdate = false;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		if (mode == 0) { // 일반으로 추가 또는 NAS에서 추가.
			values.put("serial", obj.serial = "" + System.currentTimeMillis());
			values.put("location", obj.location);
			values.put("cam_name", obj.mCamName);
			values.put("use_http_stream", obj.nUseStreamHttp);
			values.put("cam_addr", obj.ipCamAddr);
			values.put("cam_source", obj.strSource);
			values.put("cam_port", obj.port);
			values.put("cam_use_auth", ((obj.bUseAuth)?1:0));
			if (obj.bUseAuth) {
				values.put("cam_id", obj.mCam_ID);
				values.put("cam_pw", obj.mCam_PW);
			}
			values.put("modelName", obj.modelName);
			
			// Only NAS-sourced inserts carry the NAS connection and session columns.
			if (obj.location == LOCATION_FROM_IPTIME_NAS) {
				values.put("nas_inputtype", obj.nas_inputtype);
				values.put("nas_cam_internal_name", obj.internalName);
				values.put("nas_addr", obj.nas_addr);
				values.put("nas_usrid", obj.nas_usrid);
				values.put("nas_usrpw", obj.nas_usrpw);
				values.put("nas_http_port", obj.nas_http_port);
				values.put("nas_firm_ver", obj.firmwareVersionInt);
				values.put("nas_recordabsolutepath", obj.recordAbsolutePath);
				values.put("nas_ext_ip", obj.nas_ext_ip); // 임시로 쓴다
				values.put("cam_onvif_url", obj.onVIF_URL);
				values.put("cam_ext_port", obj.ext_port);
				values.put("cam_onvif_port", obj.onVif_port);
				values.put("cam_onvif_ext_port", obj.onVIF_ext_port);
				values.put("m_session_id", obj.m_session_id);
			}
			db.insert("NAS_SERVER_LIST", null, values);

		} else if (mode == 1) { // 편집
			values.put("cam_name", obj.mCamName);
			values.put("use_http_stream", obj.nUseStreamHttp);
			values.put("cam_addr", obj.ipCamAddr);
			values.put("cam_source", obj.strSource);
			values.put("cam_port", obj.port);
			values.put("cam_use_auth", ((obj.bUseAuth)?1:0));
			if (obj.bUseAuth) {
				values.put("cam_id", obj.mCam_ID);
				values.put("cam_pw", obj.mCam_PW);
			}
			bUpdate = true;
		}

		if (bUpdate) {
			db.update("NAS_SERVER_LIST", values, "serial=?", new String[] { obj.serial });
		}

		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = db.rawQuery(SQL_SELECT_ALL, null);
		cam_list_adapter.notifyDataSetChanged();
		if (mCursor.getCount() > 0) {
			topbar_text.setText(R.string.main_subtitle);
			tv_greeting_no_cam.setVisibility(View.GONE);
			tv_greeting.setVisibility(View.GONE);
			greeting.setVisibility(View.GONE);
			cam_list.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) main_area.getLayoutParams();
			param.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			main_area.setLayoutParams(param);

			// 여기서 map table을 다시 만들어야 한다.
			refreshCAMList();
		}else{
			mMap_CAM_list.clear();
		}
		if (db != null) {
			db.close();
		}
	}

	// NAS나 카메라를 삭제한다.
	private void deleteDB(String serial,boolean bDeleteIptimeCAM) {
		if (serial == null) {
			return;
		}
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		String whereClause = "serial=?";
		String[] whereArgs = new String[] { serial };
		db.delete("NAS_SERVER_LIST", whereClause, whereArgs);
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = db.rawQuery(SQL_SELECT_ALL, null);

		cam_list_adapter.notifyDataSetChanged();

		if (mCursor.getCount() <= 0) {
			topbar_text.setText(R.string.greeting_title);
			tv_greeting_no_cam.setVisibility(View.VISIBLE);
			tv_greeting.setVisibility(View.VISIBLE);
			greeting.setVisibility(View.VISIBLE);
			cam_list.setVisibility(View.GONE);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) main_area.getLayoutParams();
			param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			main_area.setLayoutParams(param);
			
			mMap_CAM_list.clear();
		} else {
			// 여기서 map table을 다시 만들어야 한다.
			refreshCAMList();
		}
		if (db != null) {
			db.close();
		}
		
		// 모션 알람을 위한 서비스 재시작 혹은 시작.
		if(bDeleteIptimeCAM){
			check_motion_alarm_service();
		}
		
		Utils.access_screen_ratio(this, serial, 2, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration at the end of onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPreviewSnapshotReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (this.isFinishing()) {
			mbFinishRequested = true;

		
			if (mDBHelper != null) {
				mDBHelper.close();
				mDBHelper = null;
			}
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}

	}

    /**
     * Only mode 1 popups get the confirm listener. mNotiPopup always holds the latest popup, which
     * the delete confirm listeners dismiss.
     */
    public void noti_popup(String title, String message, int mode, View.OnClickListener listener) {
  
    	mNotiPopup = new NotiPopup(this, title, message, mode);
		if (mode == 1) {
			if (null != listener) {
				mNotiPopup.setConfirmClickListener(listener);
			}
		}
		mNotiPopup.show();
	}

	protected boolean isCamExist(String cam_name) {
		if (mMap_CAM_list.containsKey(cam_name)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rebuilds the name set from the current cursor, so duplicate names collapse into one key. It
	 * leaves the cursor on the last row, so callers reposition before reading.
	 */
	protected void refreshCAMList() {
		mMap_CAM_list.clear();
		int count = mCursor.getCount();
		int columnIndexCAM = mCursor.getColumnIndex("cam_name");
		int i;
		for (i = 0; i < count; i++) {
			mCursor.moveToPosition(i);
			mMap_CAM_list.put(mCursor.getString(columnIndexCAM), 1);
		}
	}

	/**
	 * Startup step run on the main looper once permissions are settled. It opens the cursor,
	 * chooses between greeting and list, and starts the motion service when cameras exist. On the
	 * first run only, it handles migration and the lock screen before hiding the intro.
	 */
	private class Next implements Runnable {
		public void run() {
			if (mbFinishRequested) {
				return;
			}

			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			mCursor = db.rawQuery(SQL_SELECT_ALL, null);
			cam_list_adapter.notifyDataSetChanged();
			boolean bCamExists = true;
			// The empty branch restores the greeting and shrinks the main area to wrap its
			// content.
			if (mCursor == null || mCursor.getCount() <= 0) {
				bCamExists = false;
				topbar_text.setText(R.string.greeting_title);
				tv_greeting_no_cam.setVisibility(View.VISIBLE);
				tv_greeting.setVisibility(View.VISIBLE);
				greeting.setVisibility(View.VISIBLE);
				cam_list.setVisibility(View.GONE);
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) main_area.getLayoutParams();
				param.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				main_area.setLayoutParams(param);

				mMap_CAM_list.clear();
			} else {
				topbar_text.setText(R.string.main_subtitle);
				tv_greeting_no_cam.setVisibility(View.GONE);
				tv_greeting.setVisibility(View.GONE);
				greeting.setVisibility(View.GONE);
				cam_list.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) main_area.getLayoutParams();
				param.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				main_area.setLayoutParams(param);
				refreshCAMList();
			}

			if (db != null) {
				db.close();
			}

			if (bCamExists) {
				// 모션 알람을 위한 서비스를 시작한다.
				check_motion_alarm_service();
			}

			if(bFirstOnStart){
				bFirstOnStart = false;

				// When the migration helper returns false, recordings are moved on a worker thread
				// behind a progress dialog that stays up at least 2 seconds; for example, a 500 ms
				// move sleeps 1500 ms more. The UI thread then hides the intro, calls the helper
				// with false and shows the lock screen. The return skips the intro hiding below,
				// since the posted runnable does it instead.
				if(!Utils.handle_migration_key(MainActivity.this, true, true)){
					// 녹화 디렉터리를 옮기는 동안 진행 표시를 보여준다.
					showProgress("ipTIME CAM 앱을 실행 중입니다");

					new Thread(new Runnable() {
						@Override
						public void run() {

							long st = System.currentTimeMillis();
							migration_local_records_files();
							long diff = System.currentTimeMillis() - st;
							if( diff <= 2000){
								try{
									Thread.sleep(2000-diff);
								}catch(Exception e){}
							}

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									hideProgress();
									intro_layout.setVisibility(View.GONE);
									
									Utils.handle_migration_key(MainActivity.this, false, true);
									
									if(app_key != null){
										applock_handler.show_ui(2);
									}
								}
							});
						}
					}).start();

					return ;
				}
				
				
				if(app_key != null){
					applock_handler.show_ui(2);
				}
			}

			
			intro_layout.setVisibility(View.GONE);

		}
	}
	
	// 설정을 위한 초기화 작업.
	public iptimeCAM_settings settings = null;

	
	/**
	 * Shows or hides the settings overlay; only showing starts the manager's settings flow.
	 */
	public void start_iptime_cam_setting(boolean bStart){
		iptime_cam_settings.setVisibility(bStart ? View.VISIBLE:View.INVISIBLE);
		if(bStart){
			settingManager.startSettings();
		}
	}
	
	/**
	 * Runs once per request. The flag is cleared before the launch, so a second call does nothing
	 * until PLAYER_ACTIVITY_RESULT sets it again. Like onItemClick, it recycles the captcha bitmap
	 * first.
	 */
	public void restart_player_after_setting(){
		if(!mb_need_to_restart_player){
			return;
		}
		mb_need_to_restart_player = false;
		Intent intent = new Intent(mContext, PlayerActivity.class);

		if(null != mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap && !mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap.isRecycled()){
			// 메모리 해제해야 한다.
			mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap.recycle();
			mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap = null;
		}
		
		try{
			startActivityForResult(intent, PLAYER_ACTIVITY_RESULT);
		}catch(Exception e){}
	}

	/**
	 * A type of 0 reads the session, and any other type stores it. Storing null is ignored, and
	 * locations other than NAS or camera always give null. Stores always return null.
	 */
	public static synchronized String getSetNASSession_on_iptime_cam(int type, ipCAM_Obj obj, String nas_session) {
		
		// Sessions are keyed by obj.serial, so each camera row has its own entry.
		if (type == 1 && nas_session == null)
			return null;
		if (obj.location != MainActivity.LOCATION_FROM_IPTIME_NAS && obj.location != MainActivity.LOCATION_FROM_IPTIME_CAM) {
			return null;
		}

		String serial = obj.serial;
		
		if (null == mMap_NAS_On_ipCAM_Session) {
			mMap_NAS_On_ipCAM_Session = new HashMap<String, String>();
		}
		if (type == 0) { // 꺼내야 함.
			if (mMap_NAS_On_ipCAM_Session.containsKey(serial)) {
				return mMap_NAS_On_ipCAM_Session.get(serial);
			} else {
				return null;
			}
		} else { // 넣어야 함.
			mMap_NAS_On_ipCAM_Session.put(serial, nas_session);
			
		}
		
		return null;
	}
	
	/**
	 * Same contract as the method above, but on mMap_NAS_Session; reads also return null when
	 * obj.serial is null. Both methods are static synchronized, so they share the class lock.
	 */
	public static synchronized String getSetNASSession(int type, ipCAM_Obj obj, String nas_session) {
		

		if (type == 1 && nas_session == null)
			return null;
		if (obj.location != MainActivity.LOCATION_FROM_IPTIME_NAS && obj.location != MainActivity.LOCATION_FROM_IPTIME_CAM) {
			return null;
		}

		String serial = obj.serial;
		// Like the method above, this map is created on first use if it is still null.
		if (null == mMap_NAS_Session) {
			mMap_NAS_Session = new HashMap<String, String>();
		}
		if (type == 0) { // 꺼내야 함.
			if (null != serial && mMap_NAS_Session.containsKey(serial)) {
				return mMap_NAS_Session.get(serial);
			}
		} else { // 넣어야 함.
			mMap_NAS_Session.put(serial, nas_session);
		}
		
		return null;
	}
	
	/**
	 * If any camera has motion alarms enabled, it starts the service when no service intent is
	 * recorded, using a foreground start on API 26 and later, or else reuses the running service's
	 * intent. With none enabled, it stops the service and cancels all of this app's notifications.
	 */
	public void check_motion_alarm_service(){
		// 모션 알람을 위한 서비스 재시작 혹은 시작.
		ArrayList<ipCAM_Obj> mMotionAlarmWorkerCheckList = MotionNotiService.get_motion_enabled_cam_list(getApplicationContext());
		if(mMotionAlarmWorkerCheckList != null && mMotionAlarmWorkerCheckList.size() > 0){
			if(MotionNotiService.serviceIntent==null) {
				foregroundServiceIntent = new Intent(MainActivity.this, MotionNotiService.class);
				if (Build.VERSION.SDK_INT >= 26) {
					startForegroundService(foregroundServiceIntent);
				}else{
					startService(foregroundServiceIntent);
				}
			} else {
				foregroundServiceIntent = MotionNotiService.serviceIntent;
			}
		}else{
			try{
				stopService(new Intent(getApplicationContext(), MotionNotiService.class));
			}catch(Exception e){}
			NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			mNM.cancelAll();
		}
	}
	
	public void playLiveStreaming(ipCAM_Obj obj){
		
	}
	
	/**
	 * A null text restores the default title for the current state: the greeting title with no
	 * rows, the subtitle otherwise.
	 */
	public void setTitleText(String text){
		if(text != null){
			topbar_text.setText(text);
		}else{
			topbar_text.setText((mCursor == null || mCursor.getCount() <= 0) ? R.string.greeting_title : R.string.main_subtitle);
		}
	}

	
	public ipCAM_Obj mCurrentCamObj;
	String app_key = null;
	/**
	 * Lets Next run migration and the startup lock only once per activity instance.
	 */
	boolean bFirstOnStart = true;
	private applocksetting applock_handler;
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Posted by the lock button with a 200 ms delay on API 21 and later.
	 */
	final Runnable runnable_show_app_key_ui = new Runnable(){

		@Override
		public void run() {
			applock_handler.show_ui((app_key == null) ? 0 : 1);
		}
		
	};
	
	private LinearLayout layout_btn_app_pass;
	private ImageView img_app_pass;
	private TextView tv_app_pass;
	
	public String get_app_key(){
		return app_key;
	}
	
	/**
	 * Takes the new key, or null when the lock is removed; this method only updates the field and
	 * the button.
	 */
	public void apply_lock_settings(String new_key){
		app_key = new_key;
		tv_app_pass.setText((app_key == null) ? R.string.app_lock: R.string.app_unlock);
		img_app_pass.setImageResource((app_key == null) ? R.drawable.app_unlock : R.drawable.app_lock);
	}
	
	private Intent foregroundServiceIntent = null;
	
	/**
	 * Migration step. If the record directory already exists, the method returns. Otherwise it
	 * creates the directory and moves each plain file from every subfolder of the old external
	 * iptime_cam folder into a subfolder with the same name. It then renames each per-name
	 * recording folder to its row's serial, unless a folder with that serial already exists.
	 * Exceptions in the renaming pass are swallowed.
	 */
	private void migration_local_records_files(){
		String recordDirectory = Utils.getRecordPath(this);
		if(recordDirectory == null){
			return;
		}
		// 만약 마이그레이션 해야 할 대상이 없는 경우에는 바로 지나간다.
		File recordDir = new File(recordDirectory);
		if(recordDir.exists()){	// 이미 끝났다.
			return;
		}
		
		recordDir.mkdirs();
		
		// 기존에 SD 카드에 존재하던 local records 디렉터리가 있는지 확인한다.
		File sdCardDir = Environment.getExternalStorageDirectory();
		
		if(sdCardDir != null && sdCardDir.exists()){
			String sdCardDirPath = sdCardDir.getAbsolutePath();
			sdCardDir = new File(sdCardDirPath + "/iptime_cam");

			// 기존에 SD 카드에 iptime_cam 디렉터리가 존재했던 경우 그 디렉터리를 기기 내부의 디렉터리로 이동시킨다.
			if(sdCardDir.exists()){
				File[] fileList = sdCardDir.listFiles();
				if(fileList == null){
					fileList = new File[0];
				}
				for (File files : fileList) {
					if(files.isDirectory()){
						File tmp_dir = new File(recordDirectory+ "/" + files.getName());
						if(!tmp_dir.exists()){
							tmp_dir.mkdirs();
						}
						
						File[] fileList2 = files.listFiles();
						if(fileList2 == null){
							fileList2 = new File[0];
						}
						for(File files2 : fileList2){
							if(files2.isFile()){
								files2.renameTo(new File(tmp_dir.getAbsolutePath()+"/" + files2.getName()));
							}
						}
						
						// File.delete succeeds only on an empty directory, so a folder whose files
						// could not be moved stays behind.
						files.delete();
					}
				}
				
				sdCardDir.delete();
			}
		}
				
			
		// 기기 내부에 존재하는 녹화 디렉터리의 폴더명을 serial 로 모두 변경한다.
		try{
			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			Cursor mCursor = db.rawQuery(SQL_SELECT_ALL, null);
			if(mCursor != null && mCursor.getCount() > 0){
				int cam_count = mCursor.getCount();
				for(int index=0;index<cam_count;index++){
					mCursor.moveToPosition(index);
					String serialNumber = mCursor.getString(mCursor.getColumnIndex("serial"));
					String camName = mCursor.getString(mCursor.getColumnIndex("cam_name"));
					
					// For example, a row named Door with serial 123 has recordDirectory/Door
					// renamed to recordDirectory/123.
					File currentDir = new File(recordDirectory + "/" + camName);
					File targetDir = null;
					if(currentDir.exists() &&currentDir.isDirectory()){
						targetDir = new File(recordDirectory + "/" + serialNumber);
						if(!targetDir.exists()){
							currentDir.renameTo(targetDir);
						}
					}
				}
			}
			
			if(mCursor != null){
				mCursor.close();
			}
			if(db != null){
				db.close();
			}
		}catch(Exception e){}
	}
	
	/**
	 * Redraws the list when a new preview snapshot is announced, so getView reloads the image. It
	 * does nothing until a list tap has filled mCam_array_list.
	 */
	private final BroadcastReceiver mPreviewSnapshotReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (action != null && action.equals("snapshot_preview_notification")) {
    			if (mCam_array_list != null && mCam_array_list.size() > 0) {
					cam_list_adapter.notifyDataSetChanged();
        		}
    		}
    		
    	}
	};

	/**
	 * View holder kept in each row's tag, so recycled rows skip findViewById.
	 */
	private class Holder{
		ImageView img;
		TextView filename;
		TextView cam_address;
		TextView tv_cam_ddns;
		TextView tv_sep;
		LinearLayout btn_settings; 
		LinearLayout cam_layout;  
		ImageView sub_img;
	}
	
	
	
	/**
	 * Deletes a camera in order. The constructor loads the row into mCurrentCamObj. onPreExecute
	 * clears presets and alarm settings for camera-type rows and shows progress. doInBackground
	 * removes the serial's recording folder two levels deep, and onPostExecute deletes the
	 * database row.
	 */
	private class DeleteCAM_RecordThread extends AsyncTask<Void, Void, Integer> {
		
		int mSelectedIndex;
		public DeleteCAM_RecordThread(int n) {
			mSelectedIndex = n;
			mCursor.moveToPosition(mSelectedIndex);
			mCurrentCamObj.setCursorData(mCursor);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mCurrentCamObj.location == LOCATION_FROM_IPTIME_CAM){
				// PTZ를 위한 프리셋을 삭제한다.
				Utils.delete_pt_preset(MainActivity.this, mCurrentCamObj.serial);
				// 자동 삭제 설정.
				Utils.motion_alarm_days_storage(MainActivity.this, mCurrentCamObj.serial, 2, null);
			}

			showProgress("CAM을 삭제 중 입니다");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				long st = System.currentTimeMillis();
				String dir_path = Utils.getRecordPath(mContext);
				if(dir_path == null){
					return 0;
				}
				// Recordings live under recordDirectory/serial, the same path that migration and
				// the adapter's snapshot lookup use.
				dir_path += "/" + mCurrentCamObj.serial;
				File dir = new File(dir_path);
				if(dir.exists() && dir.isDirectory()){
					File[] files = dir.listFiles();
					File[] inner_files;
					
					if(files != null && files.length > 0){
						for(File tmpFile:files){
							if(tmpFile.isDirectory()){
								inner_files = tmpFile.listFiles();
								if(inner_files != null && inner_files.length > 0){
									for(File tmpInnerFile:inner_files){
										tmpInnerFile.delete();
									}
								}
							}
							tmpFile.delete();
						}
					}
					
					dir.delete();
				}
				
				st = System.currentTimeMillis() - st;
				
				// Sleeps the full 500 ms, not the remainder; for example, 100 ms of work finishes
				// at about 600 ms.
				if(st <= 500){
					Thread.sleep(500);
				}
				return  0;

			} catch (Exception e) {	}
			return 0;
		}

		@Override
		protected void onCancelled(Integer num) {
			hideProgress();
		}

		@Override
		protected void onPostExecute(Integer num) {
			hideProgress();
	        deleteDB(mCurrentCamObj.serial, (mCurrentCamObj.location == LOCATION_FROM_IPTIME_CAM));
			
		}

	}


	
	/**
	 * The row count comes straight from mCursor, so the adapter must be notified after every
	 * cursor swap; getView moves the shared cursor to each position.
	 */
	class camListAdapter extends BaseAdapter implements View.OnClickListener {

		private Context mContext = null;
		int corner_radius;

		public camListAdapter(Context context) {
			this.mContext = context;
			// 5 dp converted to pixels for this screen, for example 10 px at density 2.0.
			corner_radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, getResources().getDisplayMetrics());
		}

		@Override
		public int getCount() {
			return (mCursor != null) ? mCursor.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			Holder holder = null;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listitem, null);
				holder = new Holder();

				holder.img = (ImageView) v.findViewById(R.id.listitem_img);
				holder.filename = (TextView) v.findViewById(R.id.listitem_filename);
				holder.cam_address = (TextView) v.findViewById(R.id.cam_address);
				holder.tv_cam_ddns = (TextView) v.findViewById(R.id.tv_cam_ddns);
				holder.tv_sep = (TextView) v.findViewById(R.id.tv_sep);
				holder.btn_settings = (LinearLayout) v.findViewById(R.id.btn_settings);
				holder.btn_settings.setOnClickListener(this);
				holder.cam_layout = (LinearLayout) v.findViewById(R.id.cam_layout);
				
				holder.sub_img = (ImageView) v.findViewById(R.id.sub_img);

				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}
			
			
			mCursor.moveToPosition(position);
			
			int defaultIcon = R.drawable.reg_cam;
			int subIcon = R.drawable.cam_list;
			// Camera-type rows pick their own icons, with a separate pair for one model-name
			// suffix. They show a DDNS line and a separator only when nas_addr is non-empty, with
			// a fixed domain suffix appended to the host.
			if (mCursor.getInt(mCursor.getColumnIndex("location")) == LOCATION_FROM_IPTIME_CAM) {
				defaultIcon = R.drawable.reg_cam_iptime;
				subIcon = R.drawable.cam_list_iptime;
				
				String tmp_modelName = mCursor.getString(mCursor.getColumnIndex("modelName"));
				if(tmp_modelName != null && tmp_modelName.toLowerCase().endsWith("c200e")){
					defaultIcon = R.drawable.reg_cam_iptime_c200e;
					subIcon = R.drawable.cam_list_iptime_c200e;
				}
				
				boolean bShowDDNS = false;
				String ddns_host = mCursor.getString(mCursor.getColumnIndex("nas_addr"));
				if(ddns_host != null && ddns_host.length() > 0){
					bShowDDNS = true;
					ddns_host = ddns_host+".iptimecam.com";
					holder.tv_cam_ddns.setText(ddns_host);
				}
				holder.filename.setText(mCursor.getString(mCursor.getColumnIndex("cam_name")));
				holder.cam_address.setText(mCursor.getString(mCursor.getColumnIndex("cam_addr")));
				holder.tv_cam_ddns.setVisibility((bShowDDNS)?View.VISIBLE:View.GONE);
				holder.tv_sep.setVisibility((bShowDDNS)?View.VISIBLE:View.GONE);
				
			}else{
				holder.filename.setText(mCursor.getString(mCursor.getColumnIndex("cam_name")));
				holder.cam_address.setText(mCursor.getString(mCursor.getColumnIndex("cam_addr")));
				holder.tv_cam_ddns.setVisibility(View.GONE);
				holder.tv_sep.setVisibility(View.GONE);
			}
			
			// The row position is stored on the settings button so that onClick can open the menu
			// for that row.
			holder.btn_settings.setTag(Integer.valueOf(position));
			
			String record_path = Utils.getRecordPath(this.mContext);
			String serial = mCursor.getString(mCursor.getColumnIndex("serial"));
			
			// The latest snapshot is loaded with Glide and keyed on the file's modified time, so a
			// newer snapshot bypasses the cache. Without a snapshot, the default icon shows and
			// the sub-icon is hidden.
			File fileTarget = new File(String.format(record_path+"/"+serial+"/latestScene/latest_scene.jpg"));
			if(fileTarget.exists()){
				int targetWidth = holder.img.getWidth(); 
				int targetHeight = holder.img.getHeight();
				Glide
		          .with(mContext)
		          .load(fileTarget)
		          .signature(new ObjectKey("" + fileTarget.lastModified()))
		          .override(targetWidth, targetHeight)
		          .placeholder(defaultIcon)
		          .into(holder.img);
				holder.sub_img.setImageResource(subIcon);
				holder.sub_img.setVisibility(View.VISIBLE);
			}else{
				holder.img.setImageResource(defaultIcon);
				holder.sub_img.setVisibility(View.GONE);
			}

			return v;
		}

		@Override
		public void onClick(View v) {

			// The tag holds the row position that getView set.
			if(v.getId() == R.id.btn_settings) {
				int settings_index = (Integer) v.getTag();
				open_menu_popup(settings_index);
			}
		}
	}
}
