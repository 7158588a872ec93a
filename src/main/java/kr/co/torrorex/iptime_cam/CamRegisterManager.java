/*
 * Runs the camera-registration side panel. initLayout binds every form view once, then setMode
 * hides all forms, shows the ones for the chosen mode (auto discovery, NAS login, NAS camera list,
 * manual entry, edit or NAS camera view) and fills them from an ipCAM_Obj. Taps reach one onClick
 * switch, and list taps reach onItemClick. Network work (ONVIF discovery, camera login, NAS login,
 * captcha download, DDNS port lookup and bulk NAS import) runs on threads or AsyncTasks and
 * reports back on the UI thread. That work shares mMode, mSelectedCAMObj, discovered_list and
 * mNasDevice. Saves go through MainActivity's database calls, and exitRegisterManager then closes
 * the panel.
 */
package kr.co.torrorex.iptime_cam;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnVIF_Result;
import kr.co.torrorex.iptime_cam.utils.OnWSDiscoverResult;
import kr.co.torrorex.iptime_cam.utils.Utils;

import org.json.JSONObject;

/**
 * One instance is registered as the listener for list taps, ONVIF stream results, WS-Discovery
 * results, view clicks and captcha-login results. Each callback branches on mMode or on the view
 * id, so all of them read the same shared fields below.
 */
public class CamRegisterManager implements OnItemClickListener, OnVIF_Result, OnWSDiscoverResult, OnClickListener,
                                            OnCaptchaLoginFinished
{
	/**
	 * Host activity, used for string resources, popups, the progress overlay, database writes,
	 * isCamExist name checks and runOnUiThread hops from worker threads.
	 */
	MainActivity mMain;
	
	/**
	 * Read once from string resources in the constructor and prepended, with a space, to the model
	 * and IP text of discovery-mode rows in CamAdapter.
	 */
	String prefix_model, prefix_ipaddr;
	
	/**
	 * Screen mode set by setMode: 0 auto discovery, 1 NAS login, 2 manual registration, 4 NAS
	 * camera list, 5 view a NAS camera, 6 edit a camera. onItemClick, registerDB, hideKeyboard,
	 * fillForm and exitRegisterManager all branch on it.
	 */
	int mMode;
	/**
	 * bShow_PW drives all three show-password toggles in onClick (general form, auto form and edit
	 * form). startDiscovery and clearForm reset it to false. bUse_Source and bUse_Account mirror
	 * the general form's source-path and account checkboxes and decide in registerDB whether those
	 * values are saved or stored as null.
	 */
	boolean bShow_PW = false, bUse_Source = false, bUse_Account = false;
	/**
	 * True only while CaptchaThread runs. isClosable refuses to close the panel then, except in
	 * mode 5.
	 */
	boolean mbThreadIsRunning = false;
	/**
	 * Streaming protocol radio state. registerDB turns it into nUseStreamHttp 0 for RTSP or 1 for
	 * HTTP, and fillForm sets it back from the object.
	 */
	boolean mbUseRtsp = true;
	
	private final String ipdiskurl = "http://www.ipdisk.co.kr/myipdisk/myipdisk.php?userid=";
	
	//TAB UI
	LinearLayout back_layout, research_layout;
	TextView title;
	
	//auto layout
	ListView discovered_cam_listview;
	/**
	 * Rows shown by CamAdapter. It is replaced wholesale by discovery results or the NAS camera
	 * list, and nascam_checklist stores positions in this list.
	 */
	ArrayList<ipCAM_Obj> discovered_list;
	/**
	 * The camera the forms read from and save into. setMode, onItemClick and the discovery and NAS
	 * login results set it; clearForm and an empty discovery result set it to null.
	 */
	ipCAM_Obj mSelectedCAMObj = null;
	CamAdapter adapter;
	/**
	 * mLastSelectedIndex is the highlighted row, or -1 for none. paddingTop is a title top padding
	 * in pixels computed in the constructor and applied only in modes 4 and 5.
	 */
	int selectedColor, mLastSelectedIndex = -1, paddingTop;
	
	//auto setting layout
	EditText edit_auto_cam_name, edit_auto_cam_addr, edit_auto_cam_port, edit_auto_cam_source, edit_auto_cam_id, edit_auto_cam_pw;
	Button confirm_auto_account_btn, cam_auto_register_btn;

	ImageView img_auto_show_password;
	LinearLayout password_auto_show_layout;
	
	ScrollView cam_register_auto_form_layout, cam_register_form_layout, nas_login_form_layout;
	EditText edit_cam_name, edit_cam_addr, edit_cam_port, edit_cam_source, edit_cam_id, edit_cam_pw; 
	LinearLayout source_use_layout, account_use_layout, password_show_layout;
	ImageView img_source_path,img_use_acount, img_show_password;
	Button cam_register_btn;
	LinearLayout cam_register_btn_layout;
	
	//Option for RTSP returned streaming url<S>
	LinearLayout streaming_protocol_layout, rtsp_layout, http_layout;
	ImageView rtsp_check_image, http_check_image;
	//Option for RTSP returned streaming url<E>
	
	View cam_edit_iptime_cam_layout;
    TextView tv_iptime_model;
    EditText      edit_iptime_cam_name, edit_iptime_cam_addr, edit_iptime_rtsp_port,
            edit_iptime_http_port, edit_iptime_cam_id, edit_iptime_cam_pw;
    LinearLayout  password_show_iptime_layout;
    ImageView     img_show_iptime_password;
    EditText      edit_host_name, edit_email;
    Button        cam_iptime_edit_btn;

    LinearLayout   motion_noti_on_off_layout, motion_snapshot_opt_layout, motion_alarm_opt_vibration_layout,
            motion_alarm_receive_time_range_layout;
    ImageView      img_motion_noti_on_off, img_check_motion_vibration, img_check_motion_wifi_only;
    TextView       tv_ext_http, tv_ext_rtsp;
    /**
     * Bound to the main looper so the captcha scroll can be posted with a delay from the touch
     * listener.
     */
    final Handler  handler;
    /**
     * Scrolls the NAS login form down to the captcha refresh button. It runs 300 ms after the
     * captcha field is pressed, so the button stays in view once the keyboard has opened.
     */
    final Runnable catchaLocationRunnable;
    TextView tv_ext_http_label;
    TextView tv_ext_rtsp_label;

    ProgressBar                  prog_waiting;
    /**
     * Kept so fillForm_iptime_cam can cancel a lookup that is still running before it starts a new
     * one for another camera.
     */
    public GetExternalPortThread getExternalPortThread;
    ScrollView                   scroll_root_view;
    
    //from nas layout
    EFMNas mNasDevice;
    
    LinearLayout nas_layout_addr_type, nas_layout_check_port, nas_layout_show_pw;
    EditText serverList_edit_nas_addr, serverList_edit_nas_port, serverList_edit_nas_usrid, serverList_edit_nas_usrpw,
                refresh_captcha_code;
    LinearLayout  login_captcha_layout, severList_layout_port;
    ImageView     refresh_captcha_image;
    Button        nas_login_btn, refresh_captcha_refresh_btn;
    ProgressBar   waiting;
    TextView      label_nas_addr_type, label_nas_port;
    
    ImageView check_port_layout_img, checkall_nascam, nas_show_pw_img;
    /**
     * NAS login form toggles: show password, use default port 80, and the check-all box of the NAS
     * camera list.
     */
    boolean bNAS_ShowPW = false, bNAS_UseDefaultPort = false, bCheckAll_NAS_CAM = false;
    
    /**
     * Positions in discovered_list that the user checked for NAS import, in the order they were
     * checked. registerDB case 4 walks it, and CamAdapter reads it to draw each row's check icon.
     */
    ArrayList<Integer> nascam_checklist = new ArrayList<Integer>();
    
    //motion alarm select day array
    int[] alarm_checked_day_array = {0,0,0,0,0,0,0};
    LinearLayout alarm_every_day_layout, alarm_sun_day_layout, alarm_mon_day_layout, alarm_tue_day_layout,
                    alarm_wed_day_layout, alarm_thu_day_layout, alarm_fri_day_layout, alarm_sat_day_layout,
                    motion_alarm_opt_activate_time_layout;
	ImageView alarm_img_every_day, img_check_alarm_activate_time;
	TextView tv_alarm_shour, tv_alarm_smin, tv_alarm_ehour, tv_alarm_emin;
	/**
	 * Start and end of the motion-alarm receive window, in 24-hour time. initMotionAlarmRecvTime
	 * loads them and show_time_picker changes them.
	 */
	int shour, smin, ehour, emin;
	/**
	 * Check images for Sunday to Saturday. Index i matches alarm_checked_day_array[i] and the tag
	 * 0 to 6 set on each day layout in initLayout; an array of all zeros means the every-day
	 * option.
	 */
	ImageView[] alarm_img_days_array;
	ClickAlarm_Handler motion_alarm_day_handler;
	private LinearLayout voice_record_option_layout;
	private ImageView    img_voice_record_reduce_noise;
	/**
	 * Noise-reduction option for voice recording. setMode reloads it from Utils storage when
	 * editing a location 3 camera, and the onClick toggle writes it back.
	 */
	boolean              bVoiceRecordUseNoiseReduction;
    
    //listOption (mode option)
    LinearLayout manual_option, manual_iptime_layout, manual_other_layout;
    ImageView img_checked_iptime, img_checked_other;
    ScrollView cam_register_form_manual_iptime_layout;
    RelativeLayout iptime_title_logo_layout;
    TextView tv_model;
    
    /* IPTIME CAM 등록 혹은 다른 장치 등록 */
    boolean bReg_manual_iptime_cam;
    
    /* iptime cam 수동 등록 */
    LinearLayout manual_iptime_layout_show_pw, manual_iptime_default_port_layout,
                    manual_iptime_email_layout, login_iptime_manual_captcha_layout, manual_iptime_port_layout;
    LinearLayout  iptime_cam_addr_type_layout;
    ImageView manual_iptime_show_pw_img, manual_iptime_port_img,img_manual_iptime_captcha;
    Button btn_manual_iptime_captcha, manual_iptime_login_btn;
    EditText edit_manual_iptime_name, edit_manual_cam_addr, edit_manual_iptime_port,
                edit_manual_iptime_email, edit_manual_iptime_usrid, edit_manual_iptime_usrpw,
                edit_manual_iptime_captcha;
    TextView label_manual_iptime_addr_type, label_manual_iptime_port, tv_manual_iptime_email;
            
    /**
     * State of the manual form for bipTIME_CAM cameras: captcha shown, password shown, and default
     * HTTP port 80 chosen. clearForm resets all three to false.
     */
    boolean bShow_iptimecam_manual_captcha, bShow_iptimecam_manual_pw, bUse_iptimecam_default_http_port;
    
    ProgressBar manual_iptime_waiting;
    
    /**
     * Chooses DDNS lookup (true) or a direct address and port (false) for manual registration.
     * clearForm makes true the default, matching the label and layouts it shows.
     */
    boolean     bUse_iptimecam_ddns;

    /**
     * Looks up the external HTTP and RTSP ports and the port-block status for a DDNS host and
     * e-mail. The results go into the fields below and are shown by onPostExecute, so the
     * background method's return value is unused.
     */
    class GetExternalPortThread extends AsyncTask<Void, Void, Integer>
    {

         String mDDNS;
         String mEmail;
        

        /**
         * A value of -1 means unknown. set_port_status shows the not-confirmed text for any port
         * of 0 or less.
         */
        int ext_http_port = -1, ext_rtsp_port = -1, ext_port_status = -1;
        public GetExternalPortThread(String ddns, String email)
        {
            mDDNS = ddns;
            mEmail = email;
        }
        /**
         * Shows the spinner and locks the host and e-mail fields for the length of the lookup.
         * onPostExecute and onCancelled both unlock them.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            prog_waiting.setVisibility(View.VISIBLE);
            edit_host_name.setEnabled(false);
            edit_email.setEnabled(false);
        }

        @Override
        protected Integer doInBackground(Void... arg)
        {
            // Start time for the 30-second polling limit.
            long checkTime = System.currentTimeMillis();
            // The loop ends on cancel(true), after 30 000 ms, or at the first non-null reply,
            // whichever comes first.
            while(!isCancelled() && (System.currentTimeMillis() - checkTime) < (30 * 1000))
            {
                try{
                    // The reply is slash-separated: field 2 is the HTTP port, field 3 the RTSP
                    // port and field 4 a status code.
                    String str = iptimeCamConnection.get_ddns_register_info(mDDNS,mEmail);
                    if(str != null)
                    {
                        if(str.length() > 0)
                        {
                            // Example: a reply "x/y/8080/554/2" splits into five parts, giving
                            // ext_http_port 8080, ext_rtsp_port 554 and ext_port_status 2.
                            String[] sArr = str.split("/");
                            if(sArr != null && sArr.length > 3)
                            {
                                try{
                                    ext_http_port = Integer.parseInt(sArr[2]);
                                    ext_rtsp_port = Integer.parseInt(sArr[3]);
                                }catch(Exception e)
                                {
                                    //port 정보 가져오지 못하면 포트번호 복원해줌.
                                    ext_http_port = -1;
                                    ext_rtsp_port = -1;
                                }
                            }

                            // If field 4 is missing or not a number, ext_port_status stays -1, and
                            // onPostExecute then treats both ports as open.
                            if(sArr.length > 4)
                            {
                                try{
                                    ext_port_status = Integer.parseInt(sArr[4]);
                                }catch(Exception e){}
                            }
                        }
                        // Any non-null reply ends polling, even an empty one; an empty reply
                        // leaves both ports at -1.
                        break;
                    }
                    // A null reply, or an exception from the lookup, waits 300 ms and tries again
                    // until the deadline.
                    Thread.sleep(300);
                }catch(Exception e)
                {
                }
            }
            return 0;
        }

        /**
         * After a cancel only the spinner and field locks are undone; the port labels keep the
         * text set by fillForm_iptime_cam.
         */
        @Override
        protected void onCancelled(Integer result)
        {
            prog_waiting.setVisibility(View.GONE);
            edit_host_name.setEnabled(true);
            edit_email.setEnabled(true);
        }
        @Override
        protected void onPostExecute(Integer result)
        {
            prog_waiting.setVisibility(View.GONE);
            edit_host_name.setEnabled(true);
            edit_email.setEnabled(true);

            boolean bHTTP_port_open = true;
            boolean bRTSP_port_open = true;

            // Status 1 marks RTSP blocked, 2 marks HTTP blocked and 128 marks both; every other
            // value, including -1, leaves both open.
            switch(ext_port_status)
            {
                case 1: bRTSP_port_open = false;
                    break;
                case 2: bHTTP_port_open = false;
                    break;
                case 128: bHTTP_port_open = false;
                    bRTSP_port_open = false;
                    break;
            }

            // Example: port 8080 with status 2 shows the HTTP port with the blocked suffix, while
            // the RTSP port is shown as a plain number.
            set_port_status(tv_ext_http, ext_http_port, bHTTP_port_open);
            set_port_status(tv_ext_rtsp, ext_rtsp_port, bRTSP_port_open);
        }
    }
	
    /* IPTIME CAM 관련 콜백 */
    class check_motion_support extends Thread
    {
        /**
         * Result of the support check: 0 supported, 1 firmware too old, anything else a failed
         * request. It stays -1 until run sets it.
         */
        private int result = -1;
        public check_motion_support()
        {
            result = -1;
        }

        @Override
        public void run()
        {
            // Blocking network call, which is why this runs on its own Thread and not on the UI
            // thread.
            result = iptimeCamConnection.check_motion_alaram_support(mSelectedCAMObj);
            // Popups and view changes must happen on the UI thread, so the result is handled
            // through runOnUiThread, which also hides the progress overlay shown by onClick.
            mMain.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mMain.hideProgress();
                    String str_noti = mMain.getString(R.string.notification);
                    switch(result)
                    {
                        case 0://support
                            // Motion notification is switched on only after the camera confirms
                            // support, so a failed check leaves the stored flag unchanged.
                            set_iptime_cam_motion_alarm(1);
                            break;
                        case 1://fw upgrade is needed
                            mMain.noti_popup("펌웨어 업그레이드 필요", "모션 알람은 펌웨어 v1.030 버전 부터 지원 됩니다.", 0, null);
                            break;
                        default://request fail.
                            mMain.noti_popup(str_noti, "CAM과의 통신에 실패 하였습니다.", 0, null);
                            break;
                    }
                }
            });
        }
    }
	
    /**
     * Sets the motion-notification flag (1 on, 0 off), updates the switch image and saves the
     * object with code 3. The option toggles in onClick use the same code for their saves.
     */
    private void set_iptime_cam_motion_alarm(int value)
    {
        mSelectedCAMObj.motion_notification_on = value;
        img_motion_noti_on_off.setImageResource(value == 1?R.drawable.switch_new_on:R.drawable.switch_new_off);

        //set register DB
        mMain.register_iptime_cam_to_DB(3, mSelectedCAMObj);
    }
    
	/**
	 * Caches resources that do not depend on views. Views stay null until initLayout runs, so
	 * initLayout must come before setMode, clearForm or any callback.
	 */
	public CamRegisterManager(MainActivity m)
	{
		mMain = m;
		prefix_model = m.getString(R.string.cam_model);
    	prefix_ipaddr = m.getString(R.string.cam_ip_addr);
    	selectedColor = Color.parseColor("#d5e199");
        // Converts 3 dp to pixels as densityDpi / 160 * 3; on a 480 dpi screen this gives 9 px.
        paddingTop = (int)((float)mMain.getResources().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * 3);
        handler = new Handler(Looper.getMainLooper());
        catchaLocationRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                nas_login_form_layout.smoothScrollTo(0, refresh_captcha_refresh_btn.getBottom());
            }
        };
        mNasDevice = new EFMNas();
        // Input method service, used by hideKeyboard to close the soft keyboard for whichever
        // field has focus.
        imm = (InputMethodManager)mMain.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/**
	 * Looks up every view under baseLayout and wires click listeners to this object. height is the
	 * panel height, used to size the list. It resets the thread-running flag, so a panel rebuilt
	 * during a captcha load is not left unclosable.
	 */
	public void initLayout(LinearLayout baseLayout, int height)
	{
		mbThreadIsRunning = false;
		
		title = (TextView) baseLayout.findViewById(R.id.title);
		back_layout = (LinearLayout) baseLayout.findViewById(R.id.back_layout);
		research_layout = (LinearLayout) baseLayout.findViewById(R.id.research_layout);
		
        checkall_nascam = (ImageView) baseLayout.findViewById(R.id.checkall_nascam);
		
		back_layout.setOnClickListener(this);
		research_layout.setOnClickListener(this);
		
		discovered_cam_listview = (ListView) baseLayout.findViewById(R.id.discovered_cam_listview);
		discovered_cam_listview.setOnItemClickListener(this);
        
        // A fresh empty list is bound to a new adapter here. Later code replaces the list
        // reference, and the adapter reads discovered_list each time it is drawn, so it always
        // shows the current list.
        discovered_list = new ArrayList<ipCAM_Obj>();

        adapter = new CamAdapter();
        
        discovered_cam_listview.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        cam_register_form_layout = (ScrollView) baseLayout.findViewById(R.id.cam_register_form_layout);
        cam_register_auto_form_layout = (ScrollView) baseLayout.findViewById(R.id.cam_register_auto_form_layout);
        
        nas_login_form_layout = (ScrollView) baseLayout.findViewById(R.id.nas_login_form_layout);
        
        ViewGroup.LayoutParams param = discovered_cam_listview.getLayoutParams();
        // The list takes 30 % of the panel height; for example, a height of 1600 gives 480 px.
        param.height = Math.round(height * 0.3f);
        discovered_cam_listview.setLayoutParams(param);
        
		label_nas_port = (TextView) nas_login_form_layout.findViewById(R.id.label_nas_port);
		severList_layout_port = (LinearLayout) nas_login_form_layout.findViewById(R.id.severList_layout_port);
		nas_layout_addr_type = (LinearLayout) nas_login_form_layout.findViewById(R.id.nas_layout_addr_type);
		nas_layout_check_port = (LinearLayout) nas_login_form_layout.findViewById(R.id.nas_layout_check_port);
		nas_layout_show_pw = (LinearLayout) nas_login_form_layout.findViewById(R.id.nas_layout_show_pw);
		
		serverList_edit_nas_addr = (EditText) nas_login_form_layout.findViewById(R.id.serverList_edit_nas_addr);
		serverList_edit_nas_port = (EditText) nas_login_form_layout.findViewById(R.id.serverList_edit_nas_port);
		serverList_edit_nas_usrid = (EditText) nas_login_form_layout.findViewById(R.id.serverList_edit_nas_usrid);
		serverList_edit_nas_usrpw = (EditText) nas_login_form_layout.findViewById(R.id.serverList_edit_nas_usrpw);
		
		login_captcha_layout = (LinearLayout) nas_login_form_layout.findViewById(R.id.login_captcha_layout);
		refresh_captcha_image = (ImageView) nas_login_form_layout.findViewById(R.id.refresh_captcha_image);
		refresh_captcha_code = (EditText) nas_login_form_layout.findViewById(R.id.refresh_captcha_code);
        // Touching the captcha field schedules the captcha scroll. It returns false so the
        // EditText still handles the touch and gains focus.
        refresh_captcha_code.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    handler.postDelayed(catchaLocationRunnable, 300);
                }
                return false;
            }
        });

		waiting = (ProgressBar) nas_login_form_layout.findViewById(R.id.waiting);
		
		refresh_captcha_refresh_btn = (Button) nas_login_form_layout.findViewById(R.id.refresh_captcha_refresh_btn);
		refresh_captcha_refresh_btn.setOnClickListener(this);
		
		// Passes a private IME option string on the address and account fields; input methods that
		// read this string start in English input.
		serverList_edit_nas_addr.setPrivateImeOptions("defaultInputmode=english;");
		serverList_edit_nas_usrid.setPrivateImeOptions("defaultInputmode=english;");
		serverList_edit_nas_usrpw.setPrivateImeOptions("defaultInputmode=english;");
		
		label_nas_addr_type = (TextView) nas_login_form_layout.findViewById(R.id.label_nas_addr_type);
		nas_login_btn = (Button) nas_login_form_layout.findViewById(R.id.nas_login_btn);
		
		check_port_layout_img = (ImageView) nas_login_form_layout.findViewById(R.id.check_port_layout_img);
		nas_show_pw_img = (ImageView) nas_login_form_layout.findViewById(R.id.nas_show_pw_img);
		
		nas_layout_addr_type.setOnClickListener(this);
		nas_layout_check_port.setOnClickListener(this);
		nas_layout_show_pw.setOnClickListener(this);
		nas_login_btn.setOnClickListener(this);
		
		// The check-all icon sits in the shared title area and is shown only in mode 4 by setMode.
		checkall_nascam.setOnClickListener(this);
        
		edit_cam_name = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_name);
		edit_cam_addr = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_addr);
		edit_cam_port = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_port);
		edit_cam_source = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_source);
		edit_cam_id = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_id);
		edit_cam_pw = (EditText) cam_register_form_layout.findViewById(R.id.edit_cam_pw);
		edit_cam_addr.setPrivateImeOptions("defaultInputmode=english;");
		edit_cam_source.setPrivateImeOptions("defaultInputmode=english;");
		edit_cam_id.setPrivateImeOptions("defaultInputmode=english;");
		edit_cam_pw.setPrivateImeOptions("defaultInputmode=english;");
		source_use_layout = (LinearLayout) cam_register_form_layout.findViewById(R.id.source_use_layout);
		account_use_layout = (LinearLayout) cam_register_form_layout.findViewById(R.id.account_use_layout);
		password_show_layout = (LinearLayout) cam_register_form_layout.findViewById(R.id.password_show_layout);
		
		img_source_path = (ImageView) cam_register_form_layout.findViewById(R.id.img_source_path);
		img_use_acount = (ImageView) cam_register_form_layout.findViewById(R.id.img_use_acount);
		img_show_password = (ImageView) cam_register_form_layout.findViewById(R.id.img_show_password);
		
		cam_register_btn_layout = (LinearLayout) cam_register_form_layout.findViewById(R.id.cam_register_btn_layout);
		cam_register_btn = (Button) cam_register_form_layout.findViewById(R.id.cam_register_btn);
		
		source_use_layout.setOnClickListener(this);
		account_use_layout.setOnClickListener(this);
		password_show_layout.setOnClickListener(this);
		cam_register_btn.setOnClickListener(this);
		
		edit_auto_cam_name = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_name);
		edit_auto_cam_addr = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_addr);
		edit_auto_cam_port = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_port);
		edit_auto_cam_source = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_source);
		edit_auto_cam_id = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_id);
		edit_auto_cam_pw = (EditText) cam_register_auto_form_layout.findViewById(R.id.edit_auto_cam_pw);
		
		password_auto_show_layout = (LinearLayout) cam_register_auto_form_layout.findViewById(R.id.password_auto_show_layout);
		img_auto_show_password = (ImageView) cam_register_auto_form_layout.findViewById(R.id.img_auto_show_password);
        
		cam_auto_register_btn = (Button) cam_register_auto_form_layout.findViewById(R.id.cam_auto_register_btn);
		confirm_auto_account_btn = (Button) cam_register_auto_form_layout.findViewById(R.id.confirm_auto_account_btn);
		
		password_auto_show_layout.setOnClickListener(this);
		cam_auto_register_btn.setOnClickListener(this);
		confirm_auto_account_btn.setOnClickListener(this);
		
		// In the auto form the address, port and source are filled by discovery or stream lookup
		// and never typed. Only the account check is enabled until credentials are confirmed,
		// which then enables registration.
		edit_auto_cam_addr.setEnabled(false);
		edit_auto_cam_port.setEnabled(false);
		edit_auto_cam_source.setEnabled(false);
		confirm_auto_account_btn.setEnabled(true);
		cam_auto_register_btn.setEnabled(false);
        
        //OnVIF RTSP url info start <S>
        mbUseRtsp = true;
        // Protocol section of the general form, shown for manual, edit and view modes. Its radio
        // images are redrawn by setProtocol.
        streaming_protocol_layout = (LinearLayout) cam_register_form_layout.findViewById(R.id.streaming_protocol_layout);
        rtsp_layout = (LinearLayout) cam_register_form_layout.findViewById(R.id.rtsp_layout);
        http_layout = (LinearLayout) cam_register_form_layout.findViewById(R.id.http_layout);
        
        rtsp_check_image = (ImageView) cam_register_form_layout.findViewById(R.id.rtsp_check_image);
        http_check_image = (ImageView) cam_register_form_layout.findViewById(R.id.http_check_image);
        
        rtsp_layout.setOnClickListener(this);
        http_layout.setOnClickListener(this);
        
        //OnVIF RTSP url info end <E>
        
    /* iptime cam edit layout */
    cam_edit_iptime_cam_layout = baseLayout.findViewById(R.id.cam_edit_iptime_cam_layout);
    tv_iptime_model            = (TextView) cam_edit_iptime_cam_layout.findViewById(R.id.tv_iptime_model);

    edit_iptime_cam_name  = (EditText) cam_edit_iptime_cam_layout.findViewById(R.id.edit_iptime_cam_name);
    edit_iptime_cam_addr  = (EditText) cam_edit_iptime_cam_layout.findViewById(R.id.edit_iptime_cam_addr);
    edit_iptime_rtsp_port = (EditText) cam_edit_iptime_cam_layout.findViewById(R.id.edit_iptime_rtsp_port);
    edit_iptime_http_port = (EditText) cam_edit_iptime_cam_layout.findViewById(R.id.edit_iptime_http_port);
    edit_iptime_cam_id    = (EditText) cam_edit_iptime_cam_layout.findViewById(R.id.edit_iptime_cam_id);
    edit_iptime_cam_pw    = (EditText) cam_edit_iptime_cam_layout.findViewById(R.id.edit_iptime_cam_pw);

    password_show_iptime_layout = (LinearLayout) cam_edit_iptime_cam_layout
            .findViewById(R.id.password_show_iptime_layout);
    img_show_iptime_password    = (ImageView) cam_edit_iptime_cam_layout.findViewById(R.id.img_show_iptime_password);

    edit_host_name = (EditText) cam_edit_iptime_cam_layout.findViewById(R.id.edit_host_name);
    edit_email     = (EditText) cam_edit_iptime_cam_layout.findViewById(R.id.edit_email);

    cam_iptime_edit_btn = (Button) cam_edit_iptime_cam_layout.findViewById(R.id.cam_iptime_edit_btn);

    motion_noti_on_off_layout = (LinearLayout) cam_edit_iptime_cam_layout
            .findViewById(R.id.motion_noti_on_off_layout);
    img_motion_noti_on_off    = (ImageView) cam_edit_iptime_cam_layout.findViewById(R.id.img_motion_noti_on_off);
    motion_noti_on_off_layout.setOnClickListener(this);

    img_check_motion_wifi_only    = (ImageView) cam_edit_iptime_cam_layout
            .findViewById(R.id.img_check_motion_wifi_only);
    motion_snapshot_opt_layout    = (LinearLayout) cam_edit_iptime_cam_layout
            .findViewById(R.id.motion_snapshot_opt_layout);
    motion_snapshot_opt_layout.setOnClickListener(this);

    img_check_motion_vibration   = (ImageView) cam_edit_iptime_cam_layout
            .findViewById(R.id.img_check_motion_vibration);
    motion_alarm_opt_vibration_layout   = (LinearLayout) cam_edit_iptime_cam_layout
            .findViewById(R.id.motion_alarm_opt_vibration_layout);
    motion_alarm_opt_vibration_layout.setOnClickListener(this);

    img_check_alarm_activate_time = (ImageView) cam_edit_iptime_cam_layout
            .findViewById(R.id.img_check_alarm_activate_time);
    motion_alarm_opt_activate_time_layout = (LinearLayout) cam_edit_iptime_cam_layout
            .findViewById(R.id.motion_alarm_opt_activate_time_layout);

    motion_alarm_receive_time_range_layout = (LinearLayout) cam_edit_iptime_cam_layout
            .findViewById(R.id.motion_alarm_receive_time_range_layout);

    tv_alarm_shour = (TextView) cam_edit_iptime_cam_layout.findViewById(R.id.tv_alarm_shour);
    tv_alarm_smin  = (TextView) cam_edit_iptime_cam_layout.findViewById(R.id.tv_alarm_smin);
    tv_alarm_ehour = (TextView) cam_edit_iptime_cam_layout.findViewById(R.id.tv_alarm_ehour);
    tv_alarm_emin  = (TextView) cam_edit_iptime_cam_layout.findViewById(R.id.tv_alarm_emin);

    motion_alarm_opt_activate_time_layout.setOnClickListener(this);

    tv_alarm_shour.setOnClickListener(this);
    tv_alarm_smin.setOnClickListener(this);
    tv_alarm_ehour.setOnClickListener(this);
    tv_alarm_emin.setOnClickListener(this);

    //alarm_every_day_layout
    alarm_every_day_layout = (LinearLayout) cam_edit_iptime_cam_layout
            .findViewById(R.id.alarm_every_day_layout);
    alarm_img_every_day    = (ImageView) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_img_every_day);
    alarm_every_day_layout.setOnClickListener(this);

    alarm_sun_day_layout = (LinearLayout) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_sun_day_layout);
    alarm_mon_day_layout = (LinearLayout) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_mon_day_layout);
    alarm_tue_day_layout = (LinearLayout) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_tue_day_layout);
    alarm_wed_day_layout = (LinearLayout) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_wed_day_layout);
    alarm_thu_day_layout = (LinearLayout) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_thu_day_layout);
    alarm_fri_day_layout = (LinearLayout) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_fri_day_layout);
    alarm_sat_day_layout = (LinearLayout) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_sat_day_layout);

    // Tags 0 to 6 are read back by ClickAlarm_Handler as the index into alarm_checked_day_array
    // and alarm_img_days_array, so this order must match the image array below.
    alarm_sun_day_layout.setTag(0);
    alarm_mon_day_layout.setTag(1);
    alarm_tue_day_layout.setTag(2);
    alarm_wed_day_layout.setTag(3);
    alarm_thu_day_layout.setTag(4);
    alarm_fri_day_layout.setTag(5);
    alarm_sat_day_layout.setTag(6);

    // One shared handler serves all seven day layouts and tells them apart only by their tag.
    motion_alarm_day_handler = new ClickAlarm_Handler();
    alarm_sun_day_layout.setOnClickListener(motion_alarm_day_handler);
    alarm_mon_day_layout.setOnClickListener(motion_alarm_day_handler);
    alarm_tue_day_layout.setOnClickListener(motion_alarm_day_handler);
    alarm_wed_day_layout.setOnClickListener(motion_alarm_day_handler);
    alarm_thu_day_layout.setOnClickListener(motion_alarm_day_handler);
    alarm_fri_day_layout.setOnClickListener(motion_alarm_day_handler);
    alarm_sat_day_layout.setOnClickListener(motion_alarm_day_handler);

    // Sunday first, the same order as the tags above.
    alarm_img_days_array = new ImageView[] {
            (ImageView) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_img_sun_day),
            (ImageView) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_img_mon_day),
            (ImageView) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_img_tue_day),
            (ImageView) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_img_wed_day),
            (ImageView) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_img_thu_day),
            (ImageView) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_img_fri_day),
            (ImageView) cam_edit_iptime_cam_layout.findViewById(R.id.alarm_img_sat_day) };
    // True here only until setMode mode 6 reloads the stored value for a location 3 camera.
    bVoiceRecordUseNoiseReduction = true;
    voice_record_option_layout = (LinearLayout) cam_edit_iptime_cam_layout.findViewById(R.id.voice_record_option_layout);
    img_voice_record_reduce_noise = (ImageView) cam_edit_iptime_cam_layout.findViewById(R.id.img_voice_record_reduce_noise);
    voice_record_option_layout.setOnClickListener(this);

    iptime_title_logo_layout = (RelativeLayout) baseLayout.findViewById(R.id.iptime_title_logo_layout);
    tv_model                 = (TextView) baseLayout.findViewById(R.id.tv_model);

    // Spinner shown while GetExternalPortThread runs.
    prog_waiting = (ProgressBar) cam_edit_iptime_cam_layout.findViewById(R.id.prog_waiting);

    tv_ext_http_label = (TextView) cam_edit_iptime_cam_layout.findViewById(R.id.tv_ext_http_label);
    tv_ext_rtsp_label = (TextView) cam_edit_iptime_cam_layout.findViewById(R.id.tv_ext_rtsp_label);
    tv_ext_http       = (TextView) cam_edit_iptime_cam_layout.findViewById(R.id.tv_ext_http);
    tv_ext_rtsp       = (TextView) cam_edit_iptime_cam_layout.findViewById(R.id.tv_ext_rtsp);

    // Root scroll view of the edit form; setMode scrolls it back to the top when a location 3
    // camera is opened.
    scroll_root_view = (ScrollView) cam_edit_iptime_cam_layout.findViewById(R.id.scroll_root_view);

    password_show_iptime_layout.setOnClickListener(this);
    cam_iptime_edit_btn.setOnClickListener(this);

    //listOption (mode option)
    //IPTIME CAM layout
    manual_option = (LinearLayout) baseLayout.findViewById(R.id.manual_option);
    manual_iptime_layout = (LinearLayout) baseLayout.findViewById(R.id.manual_iptime_layout);
    manual_other_layout = (LinearLayout) baseLayout.findViewById(R.id.manual_other_layout);
    img_checked_iptime = (ImageView) baseLayout.findViewById(R.id.img_checked_iptime);
    img_checked_other = (ImageView) baseLayout.findViewById(R.id.img_checked_other);

    manual_iptime_layout.setOnClickListener(this);
    manual_other_layout.setOnClickListener(this);
    //!IPTIME CAM layout

    cam_register_form_manual_iptime_layout = (ScrollView) baseLayout
            .findViewById(R.id.cam_register_form_manual_iptime_layout);
    edit_manual_iptime_name                = (EditText) cam_register_form_manual_iptime_layout
            .findViewById(R.id.edit_manual_iptime_name);

    edit_manual_cam_addr  = (EditText) cam_register_form_manual_iptime_layout
            .findViewById(R.id.edit_manual_cam_addr);
    iptime_cam_addr_type_layout = (LinearLayout) cam_register_form_manual_iptime_layout
            .findViewById(R.id.iptime_cam_addr_type_layout);
    label_manual_iptime_addr_type = (TextView) cam_register_form_manual_iptime_layout
            .findViewById(R.id.label_manual_iptime_addr_type);
    iptime_cam_addr_type_layout.setOnClickListener(this);

    manual_iptime_email_layout = (LinearLayout) cam_register_form_manual_iptime_layout
            .findViewById(R.id.manual_iptime_email_layout);
    tv_manual_iptime_email     = (TextView) cam_register_form_manual_iptime_layout
            .findViewById(R.id.tv_manual_iptime_email);
    edit_manual_iptime_email   = (EditText) cam_register_form_manual_iptime_layout
            .findViewById(R.id.edit_manual_iptime_email);
    manual_iptime_port_layout  = (LinearLayout) cam_register_form_manual_iptime_layout
            .findViewById(R.id.manual_iptime_port_layout);
    label_manual_iptime_port   = (TextView) cam_register_form_manual_iptime_layout
            .findViewById(R.id.label_manual_iptime_port);
    edit_manual_iptime_port    = (EditText) cam_register_form_manual_iptime_layout
            .findViewById(R.id.edit_manual_iptime_port);
    manual_iptime_default_port_layout = (LinearLayout) cam_register_form_manual_iptime_layout
            .findViewById(R.id.manual_iptime_default_port_layout);
    manual_iptime_port_img            = (ImageView) cam_register_form_manual_iptime_layout
            .findViewById(R.id.manual_iptime_port_img);
    manual_iptime_default_port_layout.setOnClickListener(this);

    edit_manual_iptime_usrid        = (EditText) cam_register_form_manual_iptime_layout
            .findViewById(R.id.edit_manual_iptime_usrid);
    edit_manual_iptime_usrpw        = (EditText) cam_register_form_manual_iptime_layout
            .findViewById(R.id.edit_manual_iptime_usrpw);
    manual_iptime_layout_show_pw    = (LinearLayout) cam_register_form_manual_iptime_layout
            .findViewById(R.id.manual_iptime_layout_show_pw);
    manual_iptime_show_pw_img       = (ImageView) cam_register_form_manual_iptime_layout
            .findViewById(R.id.manual_iptime_show_pw_img);
    manual_iptime_layout_show_pw.setOnClickListener(this);

    //captcha layout
    login_iptime_manual_captcha_layout = (LinearLayout) cam_register_form_manual_iptime_layout
            .findViewById(R.id.login_iptime_manual_captcha_layout);
    edit_manual_iptime_captcha         = (EditText) cam_register_form_manual_iptime_layout
            .findViewById(R.id.edit_manual_iptime_captcha);
    btn_manual_iptime_captcha          = (Button) cam_register_form_manual_iptime_layout
            .findViewById(R.id.btn_manual_iptime_captcha);
    img_manual_iptime_captcha       = (ImageView) cam_register_form_manual_iptime_layout
            .findViewById(R.id.img_manual_iptime_captcha);
    manual_iptime_waiting              = (ProgressBar) cam_register_form_manual_iptime_layout
            .findViewById(R.id.manual_iptime_waiting);

    btn_manual_iptime_captcha.setOnClickListener(this);

    //login
    manual_iptime_login_btn = (Button) cam_register_form_manual_iptime_layout
            .findViewById(R.id.manual_iptime_login_btn);
    manual_iptime_login_btn.setOnClickListener(this);
    }
	
	/**
	 * Hides every form, then shows the ones for the given mode and fills them. selectedObj is read
	 * only in modes 5 and 6, so other modes may pass null, as the NAS login result does for mode
	 * 4. A mode with no case below leaves every form hidden.
	 */
	public void setMode(int mode, final ipCAM_Obj selectedObj)
	{
		mMode = mode;
		// No row is highlighted until a list tap or result sets an index.
		mLastSelectedIndex = -1;
        // Edit mode labels the general form's button as an edit; every other mode labels it as
        // add.
        cam_register_btn.setText(mMode == 6?R.string.edit_button_title:R.string.add_cam_btn);
        edit_cam_addr.setEnabled(true);

        //auto mode
        cam_register_auto_form_layout.setVisibility(View.GONE);

        streaming_protocol_layout.setVisibility(View.GONE);
        cam_register_form_layout.setVisibility(View.GONE);
        nas_login_form_layout.setVisibility(View.GONE);
        cam_edit_iptime_cam_layout.setVisibility(View.GONE);
        iptime_title_logo_layout.setVisibility(View.GONE);//iptime logo view

        manual_option.setVisibility(View.GONE);//ipTIME CAM 등록 Layout

        cam_register_form_manual_iptime_layout.setVisibility(View.GONE);//iptime 수동 등록 layout, option에 따라 아래 조절된다.

		
		// The hides above run first, so each case only turns on what it needs.
		switch(mMode)
		{
		// Discovery runs only when the list is empty, so reopening mode 0 keeps the previous
		// results until the research button is pressed.
		case 0: //auto search
            checkall_nascam.setVisibility(View.GONE);
            research_layout.setVisibility(View.VISIBLE);
            discovered_cam_listview.setVisibility(View.VISIBLE);
            title.setPadding(0, 0, 0, 0);
            
            title.setText(R.string.reg_title_auto);
            
            if(discovered_list.size() <= 0)
                startDiscovery();
            
            cam_register_form_layout.setVisibility(View.GONE);
    		cam_register_btn_layout.setVisibility(View.GONE);
    		nas_login_form_layout.setVisibility(View.GONE);
    		
    		cam_register_auto_form_layout.setVisibility(View.VISIBLE);
            
			break;			
		// Shows the imported NAS camera list together with the general form, whose fields fillForm
		// later makes read-only.
		case 4: //NAS camera list
            checkall_nascam.setVisibility(View.VISIBLE);
            
            discovered_cam_listview.setVisibility(View.VISIBLE);
            // Modes 4 and 5 add the pixel padding from the constructor above the title.
            title.setPadding(0, paddingTop, 0, 0);
            
            title.setText(R.string.reg_title_nas);
            
            cam_register_form_layout.setVisibility(View.VISIBLE);
    		cam_register_btn_layout.setVisibility(View.VISIBLE);
    		nas_login_form_layout.setVisibility(View.GONE);
    		
			break;
		case 2: //manual registration
        {
            checkall_nascam.setVisibility(View.GONE);
            research_layout.setVisibility(View.GONE);
            discovered_cam_listview.setVisibility(View.GONE);
            title.setPadding(0, 0, 0, 0);

            title.setText(R.string.reg_title_manual);

            cam_register_btn_layout.setVisibility(View.VISIBLE);
            streaming_protocol_layout.setVisibility(View.VISIBLE);
            rtsp_layout.setEnabled(true);
            http_layout.setEnabled(true);
            manual_option.setVisibility(View.VISIBLE);

            // Manual registration starts from a new blank object, which becomes mSelectedCAMObj;
            // the manual threads later write into the same object.
            fillForm(mSelectedCAMObj = new ipCAM_Obj(), false);

            // The manual form for bipTIME_CAM cameras is the default choice; the other choice
            // shows the general form instead.
            bReg_manual_iptime_cam = true;
            img_checked_iptime.setVisibility(View.VISIBLE);
            img_checked_other.setVisibility(View.INVISIBLE);

            cam_register_form_manual_iptime_layout.setVisibility(View.VISIBLE);
            cam_register_form_layout.setVisibility(View.GONE);
        }
		break;

		// NAS login starts with the captcha hidden and the NAS details cleared, so a captcha image
		// name or session from an earlier login is not reused.
		case 1: //NAS login
			research_layout.setVisibility(View.GONE);
			checkall_nascam.setVisibility(View.GONE);
			
			discovered_cam_listview.setVisibility(View.GONE);
			title.setPadding(0, 0, 0, 0);
			
			title.setText(R.string.add_cam_from_nas);
			
			cam_register_form_layout.setVisibility(View.GONE);
    		nas_login_form_layout.setVisibility(View.VISIBLE);
    		
    		login_captcha_layout.setVisibility(View.GONE);
            
            mNasDevice.clear();
            
            refresh_captcha_code.setText("");
			
			break;
			
		// Edit mode takes the passed camera as the selection. Cameras with location 3 get the
		// dedicated form; all others use the general form.
		case 6: //edit camera
			checkall_nascam.setVisibility(View.GONE);
            research_layout.setVisibility(View.GONE);
            discovered_cam_listview.setVisibility(View.GONE);
			nas_login_form_layout.setVisibility(View.GONE);
			
			title.setPadding(0, 0, 0, 0);
			title.setText(selectedObj.mCamName);

            mSelectedCAMObj = selectedObj;

            if(mSelectedCAMObj.location == 3)//ipTIME CAM
            {
                cam_edit_iptime_cam_layout.setVisibility(View.VISIBLE);
                //type by option
                int moptionvalue = mSelectedCAMObj.motion_notification_on == 1?1:0;
                int mwifioption = moptionvalue == 0?0:mSelectedCAMObj.motion_alarm_snapshot_only_wifi == 1?1:0;
                int mvibratevalue = moptionvalue == 0?0:mSelectedCAMObj.motion_alarm_vibration_enabled == 1?1:0;
                int activate_value = moptionvalue == 0?0:mSelectedCAMObj.motion_alarm_recv_time_range_enabled == 1?1:0;

                img_motion_noti_on_off.setImageResource(moptionvalue == 1?R.drawable.switch_new_on : R.drawable.switch_new_off);
                img_check_motion_wifi_only.setImageResource(mwifioption == 1?R.drawable.btn_bcheck_check
                                                            : R.drawable.btn_bcheck_uncheck);
                img_check_motion_vibration.setImageResource(mvibratevalue == 1?R.drawable.btn_bcheck_check
                                                            : R.drawable.btn_bcheck_uncheck);

                img_check_alarm_activate_time.setImageResource(activate_value == 1?R.drawable.btn_bcheck_check :
                                                               R.drawable.btn_bcheck_uncheck);
                // The time-range block is visible only when both notification and the time-range
                // option are on.
                motion_alarm_receive_time_range_layout.setVisibility(activate_value == 1?View.VISIBLE:View.GONE);
                // Loads the alarm window and weekdays; it may also write a default window back to
                // the database.
                initMotionAlarmRecvTime();

                // Called with both flags false to read the stored setting; the voice-record toggle
                // in onClick passes true with the new value to write it.
                bVoiceRecordUseNoiseReduction = Utils.get_set_audio_record_sound(mMain, false, false);
                img_voice_record_reduce_noise.setImageResource(bVoiceRecordUseNoiseReduction ?
                                                                       R.drawable.btn_bcheck_check :
                                                                       R.drawable.btn_bcheck_uncheck);

                //model logo
                try
                {
                    // The model title block is shown only for a non-empty model name; otherwise it
                    // stays hidden from the hide step above.
                    if(mSelectedCAMObj.modelName != null && mSelectedCAMObj.modelName.length() > 0)
                    {
                        iptime_title_logo_layout.setVisibility(View.VISIBLE);

                        // Drops the brand prefix and its trailing space, so only the model code
                        // appears in the title.
                        String show_model = mSelectedCAMObj.modelName.replace("ipTIME ","");

                        tv_model.setText(show_model);
                    }
                }
                catch(Exception e)
                {

                }

                //scroll bar 위치 복원
                if(scroll_root_view.getScrollY() != 0)
                    scroll_root_view.scrollTo(0,0);

                // Fills the edit fields and, when DDNS data is present, starts the external port
                // lookup.
                fillForm_iptime_cam();
            }
            else
            {
                // Cameras that are not location 3 use the general form, editable, with the
                // protocol choice enabled.
                cam_register_form_layout.setVisibility(View.VISIBLE);
                cam_register_btn_layout.setVisibility(View.VISIBLE);
                streaming_protocol_layout.setVisibility(View.VISIBLE);
                rtsp_layout.setEnabled(true);
                http_layout.setEnabled(true);

                fillForm(mSelectedCAMObj, false);

            }
			
			break;
			
			
		// View mode shows the general form read-only, with the register button hidden and the
		// protocol radios disabled.
		case 5: //view NAS camera
			checkall_nascam.setVisibility(View.GONE);
            research_layout.setVisibility(View.GONE);
            
            discovered_cam_listview.setVisibility(View.GONE);
			nas_login_form_layout.setVisibility(View.GONE);
			title.setPadding(0, paddingTop, 0, 0);
			title.setText(selectedObj.mCamName);
            
    		cam_register_form_layout.setVisibility(View.VISIBLE);
    		cam_register_btn_layout.setVisibility(View.GONE);
    		streaming_protocol_layout.setVisibility(View.VISIBLE);
    		rtsp_layout.setEnabled(false);
    		http_layout.setEnabled(false);
    		
			fillForm(selectedObj, true);

			break;
		}
	}

    /**
     * Any port of 0 or less shows the not-confirmed text. A blocked port shows its number followed
     * by a blocked note, and an open port shows the number alone.
     */
    private void set_port_status(TextView view, int port, boolean bOpen)
    {

        if(port <= 0)
        {
            view.setText("확인되지 않음");
        }
        else
        {
            view.setText(bOpen ? String.valueOf(port) : port + " (포트 차단됨)");
        }

    }

    /**
     * Resets the external-port area and fills the edit fields from mSelectedCAMObj. A port lookup
     * starts only when both DDNS host and e-mail are non-empty.
     */
    private void fillForm_iptime_cam()
    {
        prog_waiting.setVisibility(View.GONE);

        edit_host_name.setEnabled(true);
        edit_email.setEnabled(true);

        tv_ext_http.setText("");
        tv_ext_rtsp.setText("");

        // Null strings on the object are shown as empty text rather than the word null.
        tv_iptime_model.setText(mSelectedCAMObj.modelName != null?mSelectedCAMObj.modelName : "");

        edit_iptime_cam_name.setText(mSelectedCAMObj.mCamName);
        edit_iptime_cam_addr.setText(mSelectedCAMObj.ipCamAddr != null?mSelectedCAMObj.ipCamAddr : "");

        // Ports are ints, so a camera with no stored port shows "0" rather than an empty field.
        String rtspPort = mSelectedCAMObj.iptimeCAM_rtsp_port + "";
        String httpPort = mSelectedCAMObj.iptimeCAM_http_port + "";

        edit_iptime_rtsp_port.setText(rtspPort);
        edit_iptime_http_port.setText(httpPort);

        edit_iptime_cam_id.setText(mSelectedCAMObj.mCam_ID != null?mSelectedCAMObj.mCam_ID : "");
        edit_iptime_cam_pw.setText(mSelectedCAMObj.mCam_PW != null?mSelectedCAMObj.mCam_PW : "");

        edit_host_name.setText(mSelectedCAMObj.iptimeCAM_ddns_host != null?mSelectedCAMObj.iptimeCAM_ddns_host : "");
        edit_email.setText(mSelectedCAMObj.iptimeCAM_email != null?mSelectedCAMObj.iptimeCAM_email : "");

        // Becomes true only when a lookup starts; it decides whether the four external-port labels
        // are shown.
        boolean bPort = false;
        //DDNS 사용
        if(mSelectedCAMObj.iptimeCAM_ddns_host != null && mSelectedCAMObj.iptimeCAM_email != null
           && mSelectedCAMObj.iptimeCAM_ddns_host.length() > 0 && mSelectedCAMObj.iptimeCAM_email.length() > 0)
        {
            // A running lookup is cancelled first. Its loop checks isCancelled on each pass, so
            // two tasks do not both write the same labels.
            if(getExternalPortThread != null && getExternalPortThread.getStatus() == AsyncTask.Status.RUNNING)
                getExternalPortThread.cancel(true);

            getExternalPortThread = new GetExternalPortThread(mSelectedCAMObj.iptimeCAM_ddns_host,
                                                              mSelectedCAMObj.iptimeCAM_email);
            getExternalPortThread.execute();
            bPort = true;
        }

        // With no DDNS data the external-port rows stay hidden and no lookup runs.
        tv_ext_http_label.setVisibility(bPort?View.VISIBLE:View.GONE);
        tv_ext_rtsp_label.setVisibility(bPort?View.VISIBLE:View.GONE);
        tv_ext_http.setVisibility(bPort?View.VISIBLE:View.GONE);
        tv_ext_rtsp.setVisibility(bPort?View.VISIBLE:View.GONE);
    }

    /**
     * Checks the edit form in order: name, duplicate name, address, RTSP port, HTTP port, account
     * and password. The first failure shows a popup and returns before the object changes. Host
     * and e-mail are saved as typed without checks.
     */
    private void edit_iptime_cam_db()
    {
        String name = edit_iptime_cam_name.getText().toString();

        if(name.length() <= 0)
        {
            mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_name), 0, null);
            return;
        }

        //if changed cam name check exist cam with requseted name
        if(!name.equals(mSelectedCAMObj.mCamName) && mMain.isCamExist(name))
        {
            // Reached only when the name was changed to one that already exists, so saving a
            // camera under its own unchanged name passes.
            mMain.noti_popup(mMain.getString(R.string.notification),
                    "캠이름이 이미 등록되어 있습니다\n다른 이름으로 입력하세요",
                    0, null);
            return;
        }

        String addr = edit_iptime_cam_addr.getText().toString();

        if(addr.length() <= 0)
        {
            mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_addr), 0, null);
            return;
        }

        String port = edit_iptime_rtsp_port.getText().toString();
        // -1 stays when the text is not a number and then fails the 1 to 65535 check; for example,
        // "70000" and "abc" both show the RTSP range popup.
        int p = -1;

        try
        {
            p = Integer.parseInt(port);
        }
        catch(Exception e)
        {

        }

        if(p <= 0 || p > 65535)
        {
            mMain.noti_popup(mMain.getString(R.string.notification), "RTSP 포트번호를 1 ~ 65535 범위로 입력하세요", 0, null);
            return;
        }

        port = edit_iptime_http_port.getText().toString();
        int http_port = -1;

        try
        {
            http_port = Integer.parseInt(port);
        }
        catch(Exception e)
        {

        }

        if(http_port <= 0 || http_port > 65535)
        {
            mMain.noti_popup(mMain.getString(R.string.notification), "HTTP 포트번호를 1 ~ 65535 범위로 입력하세요", 0, null);
            return;
        }

        String id = edit_iptime_cam_id.getText().toString();

        if(id.length() <= 0)
        {
            mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_account), 0, null);
            return;
        }

        String pw = edit_iptime_cam_pw.getText().toString();

        if(pw.length() <= 0)
        {
            mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_pw), 0, null);
            return;
        }

        //set cam obj
        String ddns = edit_host_name.getText().toString();
        String email = edit_email.getText().toString();

        // Fields are written only after every check has passed, so a rejected edit leaves the
        // object as it was.
        mSelectedCAMObj.mCamName = name;
        mSelectedCAMObj.ipCamAddr = addr;
        mSelectedCAMObj.iptimeCAM_http_port = http_port;
        mSelectedCAMObj.iptimeCAM_rtsp_port = p;
        mSelectedCAMObj.mCam_ID = id;
        mSelectedCAMObj.mCam_PW = pw;
        mSelectedCAMObj.iptimeCAM_ddns_host = ddns;
        mSelectedCAMObj.iptimeCAM_email = email;

        // Code 2 is used here for an update of a location 3 camera; code 1 elsewhere registers a
        // new one.
        mMain.register_iptime_cam_to_DB(2, mSelectedCAMObj); //db update

        Toast.makeText(mMain, "IP CAM 정보가 수정되었습니다", Toast.LENGTH_SHORT).show();

        exitRegisterManager();
    }

    /* NAS 선택 목록 전체 처리 */
    private void selectAll_From_NAS(boolean bAll)
    {
        // Clearing first means false leaves nothing checked, and true rebuilds positions 0 to n-1
        // with no duplicates.
        nascam_checklist.clear();

        if(bAll)
        {
            int nSize = discovered_list.size();

            for(int i = 0; i < nSize; i++)
            {
                nascam_checklist.add(i);
            }
        }

        checkall_nascam.setImageResource(bAll?R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);

        // The redraw makes each row's check icon read the new list.
        adapter.notifyDataSetChanged();
    }


	/* Event handler when item selected */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		// Mode 0 saves the form into the old selection before switching rows. Every other mode
		// just selects the row and shows it in the general form.
		switch (mMode)
		{
		case 0:
			// Both conditions mean a row is already shown whose typed values should be kept.
			if(mSelectedCAMObj != null && mLastSelectedIndex != -1)
			{
				hideKeyboard();
				// Typed name, port, source and account go back into the previous object, so
				// switching back shows them again; an unreadable port is stored as -1.
				mSelectedCAMObj.mCamName = edit_auto_cam_name.getText().toString();
				int p = -1;
				try {
					p = Integer.parseInt(edit_auto_cam_port.getText().toString());
				} catch (Exception e) { }
				mSelectedCAMObj.port = p;
				mSelectedCAMObj.strSource = edit_auto_cam_source.getText().toString();
				mSelectedCAMObj.mCam_ID = edit_auto_cam_id.getText().toString();
				mSelectedCAMObj.mCam_PW = edit_auto_cam_pw.getText().toString();
				
				// The highlight is moved before the new object is loaded, and fillForm_Auto then
				// refills every field from it.
				mLastSelectedIndex = position;
				adapter.notifyDataSetChanged();
				
				mSelectedCAMObj = discovered_list.get(position);
				
				fillForm_Auto(mSelectedCAMObj, false);
			}
			else
			{
				mLastSelectedIndex = position;
				adapter.notifyDataSetChanged();
			
	            mSelectedCAMObj = discovered_list.get(position);
	            
	            fillForm_Auto(mSelectedCAMObj, false);
			}
			break;
		default:
			mLastSelectedIndex = position;
			adapter.notifyDataSetChanged();
			
            mSelectedCAMObj = discovered_list.get(position);
            
            // NAS login and NAS list modes show rows read-only; other modes such as edit can
            // change the fields.
            boolean bReadOnly = mMode == 1 || mMode == 4;
            fillForm(mSelectedCAMObj, bReadOnly);
            break;
		}
        
	}
	
	/**
	 * Resets the auto form and list, then runs WS-Discovery on a plain thread. Results arrive
	 * through onDiscoveredResult, which closes the progress overlay shown here.
	 */
	public void startDiscovery()
	{
		hideKeyboard();
		
		bShow_PW = false;
		edit_auto_cam_name.setText("");
		edit_auto_cam_addr.setText("");
		edit_auto_cam_port.setText("");
		edit_auto_cam_source.setText("");
		edit_auto_cam_id.setText("");
		edit_auto_cam_pw.setText("");
		
		confirm_auto_account_btn.setEnabled(true);
		cam_auto_register_btn.setEnabled(false);
		
		img_auto_show_password.setImageResource(R.drawable.btn_bcheck_uncheck);
		edit_auto_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		// The list is cleared and redrawn before the search, so old rows do not stay visible while
		// it runs.
		discovered_list.clear();
		adapter.notifyDataSetChanged();
		
		
		// discoverDevices runs off the UI thread; this object is passed as its result listener.
		new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkUtils.discoverDevices(CamRegisterManager.this, true, null);
            }
        }).start();
        
        mMain.showProgress("IP CAM을 검색 중 입니다");
	}
	
	/**
	 * Checks the typed credentials for the selected camera. bipTIME_CAM cameras use the login
	 * thread; others request an ONVIF stream URL, whose result arrives at onVIF_result.
	 */
	public void getStreamingUri()
	{
		// Does nothing without discovery results or a selection, for example when the confirm
		// button is pressed before any search has finished.
		if(discovered_list.size() <= 0 || mSelectedCAMObj == null)
			return;
		
		hideKeyboard();
		
		mSelectedCAMObj.mCam_ID = edit_auto_cam_id.getText().toString();
		mSelectedCAMObj.mCam_PW = edit_auto_cam_pw.getText().toString();
		
		mMain.showProgress("계정/암호를 확인 중 입니다");
		
		// Both paths later call hideProgress themselves, closing the overlay shown just above.
		if(mSelectedCAMObj.bipTIME_CAM)
			new LoginAndGetInfo_ipTIME_CAM_Thread(mSelectedCAMObj).start();
        else
            new OnVIF_StreamURL(mMain, mSelectedCAMObj, this).execute();
	}
	
	

	@Override
	public void onVIF_result(int result, String strStreamingUri)
	{
		//result <S>
		mMain.hideProgress();
		
		if(result == 0 && strStreamingUri != null)
		{
			int p = -1;
			String rtsp_url = "", host = "";
	        
	        if(strStreamingUri.startsWith("rtsp://"))
	        {
	        	// The camera is marked to stream over RTSP, and 554 is kept as the port fallback.
	        	mSelectedCAMObj.nUseStreamHttp = 0;
	        	p = 0;
	        	rtsp_url = strStreamingUri.replace("rtsp://", "");
	        	host = "554";
	        }
	        
	        switch (p)
	        {
	        case 0: //rtsp 정보 파싱
	        	//rtsp port 정보 파싱
	        	int idx_end = rtsp_url.indexOf('/');
	        	// Searches for ':' only after the last '@' before the first '/', so a colon in
	        	// user:password is skipped. With no '@', lastIndexOf gives -1 and the search
	        	// starts at 0.
	        	int idx = rtsp_url.indexOf(':', rtsp_url.lastIndexOf('@', idx_end != -1 ? idx_end : rtsp_url.length()) + 1);
	            if (idx != -1 && (idx_end == -1 || idx < idx_end))
	            {
	                int idx_slash = rtsp_url.indexOf("/", idx);
	                if (idx_slash != -1)
	                {
	                    host = rtsp_url.substring(idx + 1, idx_slash);
	                }
	            }
	            
	            String source = "";
	            // The source is everything after the first slash, "live/ch1" in the example above;
	            // a URL with no slash leaves it empty.
	            idx = rtsp_url.indexOf("/");
	            if(idx != -1)
	            	source = rtsp_url.substring(idx + 1);
	            
	            // Any port text that is not a number falls back to 554.
	            try
	            {
	                Integer.parseInt(host);
	            }
	            catch (Exception e) { host = "554"; }
	            
	            edit_auto_cam_source.setText(source);
	            edit_auto_cam_port.setText(host);
	            // Marks the row as verified. fillForm_Auto reads this flag to keep the credentials
	            // locked and registration enabled when the row is selected again.
	            mSelectedCAMObj.bIsConnectivity_OK = true;
	            
	            //컨트롤 비활성화.
	            edit_auto_cam_id.setEnabled(false);
	            edit_auto_cam_pw.setEnabled(false);
	            confirm_auto_account_btn.setEnabled(false);
	            cam_auto_register_btn.setEnabled(true);
	            
	            mMain.noti_popup("알림", "계정/암호가 확인 되었습니다", 0, null);
	            
	            break;
	        case -1: //not an rtsp url
	        	mMain.noti_popup("알림", "CAM과의 통신에 실패하였습니다", 0, null);
	            break;
	        }
		}
		else
		{
			// Only 400 and 401 are reported as wrong credentials; other codes and a null URL are
			// reported as a communication failure.
			if(result == 400 || result == 401)
				mMain.noti_popup("알림", "CAM의 계정 또는 암호가 잘못 되었습니다", 0, null);
			else
				mMain.noti_popup("알림", "CAM과의 통신에 실패하였습니다", 0, null);
		}
		//result <E>
	}

	/**
	 * Called from the discovery thread, so all work is posted to the UI thread. An empty or null
	 * result closes the panel; otherwise the first camera is selected and shown.
	 */
	@Override
	public void onDiscoveredResult(final ArrayList<ipCAM_Obj> searched_list)
	{
		mMain.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mMain.hideProgress();
				
				if(searched_list == null || searched_list.size() <= 0)
				{
					mLastSelectedIndex = -1;
					mSelectedCAMObj = null;
					mMain.noti_popup("알림", "검색된 CAM이 없습니다", 0, null);
					
					exitRegisterManager();
					return;
				}
				else
				{
					mLastSelectedIndex = 0;
					// The list reference is replaced with the discovery result itself rather than
					// copied into the existing list.
					discovered_list = searched_list;
					adapter.notifyDataSetChanged();
					
					mSelectedCAMObj = discovered_list.get(0);
					fillForm_Auto(mSelectedCAMObj, false);
				}
				
			}
		});
	}
	
    /**
     * Returns false and leaves the panel open only while a captcha load runs outside mode 5; every
     * other case closes the panel and returns true.
     */
    public boolean isClosable()
    {
    	if(mMode == 5)
    	{
    		exitRegisterManager();
    		return true;
    	}
    	
        // CaptchaThread also disables back_layout for the same period, so this mainly guards
        // callers outside this class.
        if(mbThreadIsRunning)
            return false;

        exitRegisterManager();
        return true;
    }
	
	
	/**
	 * Single click handler for every wired view, keyed on the view id. The day layouts and NAS row
	 * checkboxes use their own listeners instead.
	 */
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		switch(id)
		{
		case R.id.back_layout:
			isClosable();
			break;
		
		case R.id.cam_auto_register_btn:
		// All three register buttons call registerDB, which picks the save path from mMode and,
		// for a location 3 camera, from the edit form.
		case R.id.cam_iptime_edit_btn:
		case R.id.cam_register_btn:
			registerDB();
			break;
			
		case R.id.checkall_nascam:
			// The assignment flips the flag and passes the new value in one step.
			selectAll_From_NAS(bCheckAll_NAS_CAM = !bCheckAll_NAS_CAM);
			break;
			
		case R.id.source_use_layout:
			bUse_Source = !bUse_Source;
			img_source_path.setImageResource(bUse_Source ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
			// The source field is editable only while its checkbox is on; registerDB then requires
			// it to be non-empty.
			edit_cam_source.setEnabled(bUse_Source);
			break;
		case R.id.account_use_layout:
			bUse_Account = !bUse_Account;
			img_use_acount.setImageResource(bUse_Account ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
			edit_cam_id.setEnabled(bUse_Account);
			edit_cam_pw.setEnabled(bUse_Account);
			break;
		case R.id.password_auto_show_layout:
		case R.id.password_show_iptime_layout:
		case R.id.password_show_layout:
		{
			// Picks the password field and its icon: the general form's own pair, the edit form's
			// pair, or otherwise the auto form's pair.
			EditText passwordEditText = (id == R.id.password_show_layout?edit_cam_pw: edit_auto_cam_pw);
			if(id == R.id.password_show_iptime_layout)
				passwordEditText = edit_iptime_cam_pw;

			ImageView changeIcon = id == R.id.password_show_layout ? img_show_password : img_auto_show_password;

			if(id == R.id.password_show_iptime_layout)
				changeIcon = img_show_iptime_password;

			// The single shared flag is flipped, so the icon and input type follow its new value.
			bShow_PW = !bShow_PW;
			changeIcon.setImageResource(bShow_PW ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
			
			// Changing the input type can move the cursor, so its position is saved and restored
			// afterwards.
			int cursorPos = passwordEditText.getSelectionStart();
			
			if(bShow_PW)
				passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			else
				passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
			passwordEditText.setSelection(cursorPos);
		}
			break;
		case R.id.research_layout:
			if(mMode == 0)
				startDiscovery();
			break;
		//onvif streaming state
		case R.id.rtsp_layout:
		case R.id.http_layout:
			// The tapped radio sets the choice; setProtocol redraws both images from it.
			mbUseRtsp = (id == R.id.rtsp_layout);
			setProtocol();
			break;
			
			
		case R.id.confirm_auto_account_btn:
			getStreamingUri();
			break;
			
		case R.id.nas_layout_addr_type:
		{
			// Dialog item 0 hides the port because the domain lookup supplies it; any other item
			// asks for a typed address and port.
			AlertDialog.Builder addr_type_dlg = new AlertDialog.Builder(mMain, R.style.Theme_AppCompat_Light_Dialog_Alert);
            
            addr_type_dlg.setTitle(R.string.input_type);
            addr_type_dlg.setItems(R.array.urltype, new DialogInterface.OnClickListener() 
            {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
					case 0: //ipdisk domain
						mNasDevice.nas_inputtype = 0;
						label_nas_addr_type.setText(R.string.ipdisk_domain);
						label_nas_port.setVisibility(View.GONE);
						severList_layout_port.setVisibility(View.GONE);
						
						break;
					default: //direct input
						mNasDevice.nas_inputtype = 1;
						label_nas_addr_type.setText(R.string.manual_input);
						label_nas_port.setVisibility(View.VISIBLE);
						severList_layout_port.setVisibility(View.VISIBLE);
						
						break;
					}
				}
			});
            addr_type_dlg.show();
		}
            break;
		case R.id.nas_layout_check_port:
			// Turning the box on writes "80" and locks the port field. Turning it off only unlocks
			// the field and keeps the text.
			bNAS_UseDefaultPort = !bNAS_UseDefaultPort;
			check_port_layout_img.setImageResource(bNAS_UseDefaultPort? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
			if(bNAS_UseDefaultPort)
			{
				serverList_edit_nas_port.setText("80");
			}
			serverList_edit_nas_port.setEnabled(!bNAS_UseDefaultPort);
			
			break;
		case R.id.nas_layout_show_pw:
		{
			bNAS_ShowPW = !bNAS_ShowPW;
			nas_show_pw_img.setImageResource(bNAS_ShowPW ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
			
			// Same cursor save and restore as the other password toggles.
			int length = serverList_edit_nas_usrpw.getSelectionStart();
			
			if(bNAS_ShowPW)
			{
				serverList_edit_nas_usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			else
			{
				serverList_edit_nas_usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			
			serverList_edit_nas_usrpw.setSelection(length);
		}
			break;
			
		case R.id.nas_login_btn:
			// Checks in order: address, then the port only for direct input, then account,
			// password, and the captcha when it is shown. The first missing value shows a popup
			// and stops before the login starts.
			mNasDevice.nas_addr = serverList_edit_nas_addr.getText().toString();
			if(mNasDevice.nas_addr.length() <= 0)
			{
				mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_nas_addr), 0, null);
				return;
			}
			
			
			if(mNasDevice.nas_inputtype != 0)//ipdisk domain gets its port from the DDNS lookup
			{
				String p = serverList_edit_nas_port.getText().toString();
				int n_port = -1;
				
				try{
					n_port = Integer.parseInt(p);
				}catch(Exception e)
				{
					
				}
				
				// Example: "0" or "65536" shows the valid-port popup, and "8000" is stored as
				// nas_http_port.
				if(n_port <= 0 || n_port > 65535)
				{
					mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_valid_port), 0, null);
					return;
				}
				
				mNasDevice.nas_http_port = n_port;
			}
			
			
			mNasDevice.nas_usrid = serverList_edit_nas_usrid.getText().toString();
			
			if(mNasDevice.nas_usrid.length() <= 0)
			{
				mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_nas_account), 0, null);
				return;
			}
			
			mNasDevice.nas_usrpw = serverList_edit_nas_usrpw.getText().toString();
			
			if(mNasDevice.nas_usrpw.length() <= 0)
			{
				mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_nas_pw), 0, null);
				return;
			}
			
			if(login_captcha_layout.getVisibility() == View.VISIBLE)
			{
				mNasDevice.m_captcha_code = refresh_captcha_code.getText().toString();
				
				// A captcha of fewer than 5 characters is rejected before any network call.
				if(mNasDevice.m_captcha_code.length() < 5)
				{
					mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_captcha), 0, null);
					return;
				}

			}
			// The string argument is not read by doInBackground; all inputs come from mNasDevice.
			new LoginProsse().execute("");
			
			break;
			
		case R.id.refresh_captcha_refresh_btn: //refresh captcha clicked
			reloadCaptcha();
			
			break;			
		
        /* IPTIME CAM 등록 또는 수정 */
        case R.id.manual_iptime_layout: //iptime cam
            // Selecting the choice that is already active does nothing, so the forms are not
            // toggled again.
            if(bReg_manual_iptime_cam) return;
            hideKeyboard();

            bReg_manual_iptime_cam = true;

            img_checked_iptime.setVisibility(View.VISIBLE);
            img_checked_other.setVisibility(View.INVISIBLE);

            cam_register_form_manual_iptime_layout.setVisibility(View.VISIBLE);
            cam_register_form_layout.setVisibility(View.GONE);

            break;
        case R.id.manual_other_layout: //other cam
            // Switching to the other-camera choice shows the general form while the manual object
            // stays the same.
            if(!bReg_manual_iptime_cam) return;
            hideKeyboard();

            bReg_manual_iptime_cam = false;

            img_checked_iptime.setVisibility(View.INVISIBLE);
            img_checked_other.setVisibility(View.VISIBLE);

            cam_register_form_manual_iptime_layout.setVisibility(View.GONE);
            cam_register_form_layout.setVisibility(View.VISIBLE);

            break;

        case R.id.iptime_cam_addr_type_layout:
        {
            AlertDialog.Builder iptime_addr_type_dlg;

            //dialog
            iptime_addr_type_dlg = new AlertDialog.Builder(mMain, R.style.Theme_AppCompat_Light_Dialog_Alert);
            iptime_addr_type_dlg.setTitle(R.string.input_type);
            // Item 0 uses DDNS: the host is typed against a fixed suffix, the port is hidden and
            // e-mail is asked for. Any other item takes a direct address with a port and no
            // e-mail.
            iptime_addr_type_dlg.setItems(R.array.iptime_cam_url_type, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == 0) //ipTIME CAM DDNS
                    {

                        bUse_iptimecam_ddns = true;
                        //label
                        label_manual_iptime_addr_type.setText(".iptimecam.com");
                        //layout 조정
                        manual_iptime_port_layout.setVisibility(View.GONE);
                        label_manual_iptime_port.setVisibility(View.GONE);
                        tv_manual_iptime_email.setVisibility(View.VISIBLE);
                        manual_iptime_email_layout.setVisibility(View.VISIBLE);

                    }else //manual address
                    {
                        bUse_iptimecam_ddns = false;
                        //label
                        label_manual_iptime_addr_type.setText(R.string.manual_input);
                        //layout 조정
                        manual_iptime_port_layout.setVisibility(View.VISIBLE);
                        label_manual_iptime_port.setVisibility(View.VISIBLE);
                        tv_manual_iptime_email.setVisibility(View.GONE);
                        manual_iptime_email_layout.setVisibility(View.GONE);
                    }
                }
            });

            iptime_addr_type_dlg.show();
        }
            break;
        case R.id.manual_iptime_default_port_layout: //IPTIME CAM DEFAULT PORT
            // Same default-port toggle as the NAS form, writing "80" and locking the field only
            // while the box is on.
            bUse_iptimecam_default_http_port = !bUse_iptimecam_default_http_port;
            manual_iptime_port_img.setImageResource(bUse_iptimecam_default_http_port?R.drawable.btn_bcheck_check:R.drawable.btn_bcheck_uncheck);

            if(bUse_iptimecam_default_http_port)
                edit_manual_iptime_port.setText("80");

            edit_manual_iptime_port.setEnabled(!bUse_iptimecam_default_http_port);

            break;

        case R.id.manual_iptime_layout_show_pw:
        {
            bShow_iptimecam_manual_pw = !bShow_iptimecam_manual_pw;
            manual_iptime_show_pw_img.setImageResource(bShow_iptimecam_manual_pw?
                                                               R.drawable.btn_bcheck_check:
                                                               R.drawable.btn_bcheck_uncheck);

            // Same cursor save and restore as the other password toggles.
            int length = edit_manual_iptime_usrpw.getSelectionStart();

            if(bShow_iptimecam_manual_pw)
                edit_manual_iptime_usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                                                                      InputType.TYPE_TEXT_VARIATION_PASSWORD);
            else
                edit_manual_iptime_usrpw.setInputType(InputType.TYPE_CLASS_TEXT |
                                                                      InputType.TYPE_TEXT_VARIATION_PASSWORD);

            edit_manual_iptime_usrpw.setSelection(length);
        }
            break;

        case R.id.manual_iptime_login_btn:
            register_iptime_cam_manually();

            break;
        /* motion alarm options start */
        case R.id.motion_noti_on_off_layout:
            // Turning off clears and saves every sub-option. Turning on goes through
            // check_motion_support, which sets the flag only after the camera confirms support.
            if(mSelectedCAMObj.motion_notification_on == 1)//for turn off
            {
                mSelectedCAMObj.motion_alarm_snapshot_only_wifi = 0;
                img_check_motion_wifi_only.setImageResource(R.drawable.btn_bcheck_uncheck);
                mSelectedCAMObj.motion_alarm_vibration_enabled = 0;
                img_check_motion_vibration.setImageResource(R.drawable.btn_bcheck_uncheck);
                mSelectedCAMObj.motion_alarm_recv_time_range_enabled = 0;
                img_check_alarm_activate_time.setImageResource(R.drawable.btn_bcheck_uncheck);
                motion_alarm_receive_time_range_layout.setVisibility(View.GONE);
                set_iptime_cam_motion_alarm(0);
            }
            else
            {
                // The progress overlay is closed by check_motion_support on the UI thread.
                mMain.showProgress("ipTIME CAM 정보를 확인 중 입니다");
                new check_motion_support().start();
            }
            break;
        case R.id.motion_alarm_opt_vibration_layout:
            // Sub-options respond only while notification is on. The stored value flips between 0
            // and 1, and any value other than 1 counts as 0, so it becomes 1.
            if(mSelectedCAMObj.motion_notification_on == 1)
            {
                int vibrate_value = (mSelectedCAMObj.motion_alarm_vibration_enabled == 1 ? 1 : 0);
                mSelectedCAMObj.motion_alarm_vibration_enabled = vibrate_value == 1 ? 0 : 1;
                int on_off_value = mSelectedCAMObj.motion_alarm_vibration_enabled;
                img_check_motion_vibration.setImageResource(on_off_value == 1 ? R.drawable.btn_bcheck_check :
                                                            R.drawable.btn_bcheck_uncheck);
                mMain.register_iptime_cam_to_DB(3, mSelectedCAMObj);
            }
            break;
        case R.id.motion_snapshot_opt_layout:
            if(mSelectedCAMObj.motion_notification_on == 1)
            {
                int wifi_value = (mSelectedCAMObj.motion_alarm_snapshot_only_wifi == 1 ? 1 : 0);
                mSelectedCAMObj.motion_alarm_snapshot_only_wifi = wifi_value == 1 ? 0 : 1;
                int on_off_value = mSelectedCAMObj.motion_alarm_snapshot_only_wifi;
                img_check_motion_wifi_only.setImageResource(on_off_value == 1 ? R.drawable.btn_bcheck_check :
                                                            R.drawable.btn_bcheck_uncheck);
                mMain.register_iptime_cam_to_DB(3, mSelectedCAMObj);
            }
            break;
        /* motion alarm options end */
        /* motion alarm availabe time start */
        case R.id.motion_alarm_opt_activate_time_layout:
            if(mSelectedCAMObj.motion_notification_on == 1)
            {
                // Same toggle rule as the other options; the time-range block below is shown or
                // hidden to match.
                int activate_value = (mSelectedCAMObj.motion_alarm_recv_time_range_enabled == 1 ? 1 : 0);
                mSelectedCAMObj.motion_alarm_recv_time_range_enabled = activate_value == 1 ? 0 : 1;
                int on_off_value = mSelectedCAMObj.motion_alarm_recv_time_range_enabled;
                img_check_alarm_activate_time.setImageResource(on_off_value == 1 ? R.drawable.btn_bcheck_check :
                                            R.drawable.btn_bcheck_uncheck);
                //set view
                motion_alarm_receive_time_range_layout.setVisibility(on_off_value == 1?View.VISIBLE:View.GONE);
                mMain.register_iptime_cam_to_DB(3, mSelectedCAMObj);
            }
            break;
        // The hour and minute labels open the same picker, mode 0 for the start time and mode 1
        // for the end time.
        case R.id.tv_alarm_shour:
        case R.id.tv_alarm_smin:
            show_time_picker(0);
            break;
        case R.id.tv_alarm_ehour:
        case R.id.tv_alarm_emin:
            show_time_picker(1);
            break;
        // Every-day clears all per-day flags and stores a null day list, the value this class also
        // writes when no single day is left.
        case R.id.alarm_every_day_layout:
            alarm_img_every_day.setImageResource(R.drawable.btn_bcheck_check);
            //초기화
            for(int i = 0; i < alarm_checked_day_array.length; i++)
            {
                // Sets each flag back to 0 and its image to unchecked.
                int value = 0;
                alarm_checked_day_array[i] = value;
                alarm_img_days_array[i].setImageResource(R.drawable.btn_bcheck_uncheck);
            }//for
            //update storage
            Utils.motion_alarm_days_storage(mMain, mSelectedCAMObj.serial, 1, null);//save storage days array list(default every)
            break;
        /* motion alarm availabe time end */

        case R.id.voice_record_option_layout:
            // Flips the option and writes it through Utils, then redraws its check image.
            bVoiceRecordUseNoiseReduction = !bVoiceRecordUseNoiseReduction;
            Utils.get_set_audio_record_sound(mMain, true, bVoiceRecordUseNoiseReduction);
            //화면 반영
            img_voice_record_reduce_noise.setImageResource(bVoiceRecordUseNoiseReduction?
                                                                   R.drawable.btn_bcheck_check:
                                                                   R.drawable.btn_bcheck_uncheck);
            break;
			
		default:
			break;
		}
	}
    /**
     * Manual registration of a bipTIME_CAM camera, run off the UI thread. The DDNS path first
     * looks up the external HTTP port, then both paths log in and read camera info. Result codes
     * are 0 success, -1 failure, -2 DDNS failure, 401 wrong credentials and -5 captcha needed.
     */
    class LoginAndGetInfo_iptime_manually extends Thread
    {
        private ipCAM_Obj cam_obj;
        private boolean mbUseDDNS;

        public LoginAndGetInfo_iptime_manually(ipCAM_Obj obj, boolean bUse_DDNS)
        {
            cam_obj = obj;
            mbUseDDNS = bUse_DDNS;
        }

        @Override
        public void run()
        {
            // Both stay -1 unless the DDNS reply holds two numeric port fields.
            int http_port = -1, rtsp_port = -1;

            if(mbUseDDNS)
            {
                // ipCamAddr holds the typed DDNS host here, because register_iptime_cam_manually
                // stores the same text in ipCamAddr and iptimeCAM_ddns_host.
                String return_value = iptimeCamConnection.get_ddns_register_info(cam_obj.ipCamAddr,
                                                                                 cam_obj.iptimeCAM_email);

                if(return_value != null && return_value.length() > 0)
                {
                    String[] sValue = return_value.split("/");

                    if(sValue != null && sValue.length > 3)
                    {
                        try
                        {
                            http_port = Integer.parseInt(sValue[2]);
                            rtsp_port = Integer.parseInt(sValue[3]);
                        }
                        catch(Exception e)
                        {
                            rtsp_port = -1;
                            http_port = -1;
                        }
                    }
                }

                // Either port missing or not positive counts as a DDNS failure (-2), so no login
                // is tried.
                if(http_port <= 0 || rtsp_port <= 0)// DDNS 조회 실패
                {
                    notify_result_to_mainThread(-2);
                    return;
                }

                cam_obj.iptimeCAM_ext_http_port = http_port;
                // Builds the camera URL from the DDNS host name, the fixed DDNS suffix and the
                // external HTTP port found above.
                String url = String.format("http://%s.iptimecam.com:%d", cam_obj.iptimeCAM_ddns_host, cam_obj.iptimeCAM_ext_http_port);

                int ret = get_iptime_cam_info(url);

                notify_result_to_mainThread(ret);
            }
            else
            {
                // The direct path uses the typed address and port as entered.
                String url = String.format("http://%s:%d",cam_obj.ipCamAddr, cam_obj.iptimeCAM_http_port);
                int ret = get_iptime_cam_info(url);
                notify_result_to_mainThread(ret);
            }
        }

        /**
         * Turns the result code into UI on the main thread. For -5 the CaptchaDialog's result
         * comes back through onCaptchaLoginFinished, which starts this thread again.
         */
        void notify_result_to_mainThread(final int final_result)
        {
            mMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mMain.hideProgress();

                    switch(final_result)
                    {
                        case -5: //captcha dialog
                            CaptchaDialog dlg = new CaptchaDialog(mMain, cam_obj, null, CamRegisterManager.this, false, true);
                            dlg.show();
                            break;
                        case -2://ddns error
                            mMain.noti_popup("알림", "ipTIME CAM DDNS에서 정보를 가져오지 못하였습니다. 등록정보를 확인 후 재시도 바랍니다.", 0, null);
                            break;
                        case 0://success
                            // Code 1 inserts the camera. The object saved is the one this thread
                            // filled, because register_iptime_cam_manually passed mSelectedCAMObj
                            // in.
                            mMain.register_iptime_cam_to_DB(1, mSelectedCAMObj);//DB 업데이트 작업
                            Toast.makeText(mMain, "IP CAM이 등록 되었습니다", Toast.LENGTH_SHORT).show();
                            exitRegisterManager();
                            break;
                        case 401://account fail, ...
                            mMain.noti_popup("알림", "사용자 계정 또는 암호가 잘못 되었습니다", 0, null);
                            break;
                        default://general error
                            mMain.noti_popup("알림", "CAM과의 통신에 실패하였습니다", 0, null);
                            break;
                    }
                }
            });

        }

        /**
         * Reuses a stored session or logs in. It reads the camera's JSON info, logs in once more
         * if that session has timed out, and copies model, network and DDNS fields into
         * mSelectedCAMObj.
         */
        int get_iptime_cam_info(String url)
        {
            //get Session Information.
            if(cam_obj.m_session_id == null)
            {
                // A null reply means no connection and "fail" means refused; any other text is
                // taken as the new session id.
                String ret = iptimeCamConnection.Login(false, url, cam_obj.mCam_ID,
                                                       cam_obj.mCam_PW, null, null);

                if(ret == null)
                {
                    return -1;//input connection failed
                }
                else if(ret.equals("fail"))
                {
                    //fail case
                    int check_captcha_returnvalue = checkCaptcha(url);

                    // A refused login is reported as a captcha request (-5) or wrong credentials
                    // (401), depending on what checkCaptcha finds.
                    switch(check_captcha_returnvalue)
                    {
                        case -1: //request fail
                            return -1;
                        case 0: //not use captcha
                            return 401;
                        case 1: //use captcha
                            return -5;
                    }
                }
                else
                {
                    cam_obj.m_session_id = ret;//success!
                }
            }

            //after session
            String session_info = iptimeCamConnection.get_iptimecam_info(url, cam_obj.m_session_id);

            // A null info reply counts as a communication failure.
            if(session_info == null)
            {
                return -1;//request fail
            }

            // Only one re-login is tried. If the second info read returns null, the JSON parse
            // below throws and the method returns -1.
            if(session_info.contains("//session_timeout"))//session expired: log in again
            {
                session_info = iptimeCamConnection.Login(false, url, cam_obj.mCam_ID, cam_obj.mCam_PW, null, null);

                if(session_info == null)
                {
                    return -1;
                }
                else if(session_info.equals("fail"))//fail case
                {
                    int check_captcha_returnvalue = checkCaptcha(url);

                    switch(check_captcha_returnvalue)
                    {
                        case -1: //request fail
                            return -1;
                        case 0: //not use captcha
                            return 401;
                        case 1: //use captcha
                            return -5;
                    }
                }
                else
                {
                    cam_obj.m_session_id = session_info;//new session: read the info again
                    session_info = iptimeCamConnection.get_iptimecam_info(url, cam_obj.m_session_id);
                }
            }

            boolean bSupport = false;
            try
            {
                JSONObject json = new JSONObject(session_info);

                //info
                JSONObject cam_info = json.getJSONObject("CAMINFO");
                String raw_model_string = cam_info.getString("Model");

                // Only two model codes are rewritten, without regard to case, into branded names;
                // any other model string is kept as the camera sent it.
                if(raw_model_string != null && raw_model_string.equalsIgnoreCase("c200"))
                    raw_model_string = "ipTIME C200";
                else if(raw_model_string != null && raw_model_string.equalsIgnoreCase("c200e"))
                    raw_model_string = "ipTIME C200E";

                /* netinfo */
                JSONObject net_info = json.getJSONObject("NETINFO");
                String host_ip = net_info.getString("HostIP");
                // A port that is not a number throws here and ends in the -1 return at the bottom.
                int rtsp_port = Integer.parseInt(net_info.getString("RTSPPort"));
                int http_port = Integer.parseInt(net_info.getString("HttpPort"));
                String raw_host_name = net_info.getString("HostName");
                String raw_rtsp_url = net_info.getString("RTSPURL0");

                /* DDNS */
                JSONObject ddns_info = json.getJSONObject("DDNS");
                String host_name = ddns_info.getString("host");
                String host_email = ddns_info.getString("email");

                // The stream path is the text after the last slash; for example, ".../live/main"
                // gives "main".
                if(raw_rtsp_url != null && raw_rtsp_url.length() > 0)
                {
                    int idx = raw_rtsp_url.lastIndexOf('/');

                    if(idx != -1)
                    {
                        cam_obj.iptimeCAM_streamingURL = raw_rtsp_url.substring(idx + 1).trim();
                        bSupport = true;
                    }
                }

                // Without a usable RTSPURL0 the method returns -1 before anything is written to
                // the selected object.
                if(!bSupport)
                {
                    return -1;
                }

                //set cam_obj
                mSelectedCAMObj.bipTIME_CAM = true;
                mSelectedCAMObj.location = 3;//ipTIME CAM

                mSelectedCAMObj.modelName = raw_model_string;
                mSelectedCAMObj.internalName = raw_host_name;
                // The address is replaced with the HostIP reported by the camera, so a typed DDNS
                // host is stored only in iptimeCAM_ddns_host.
                mSelectedCAMObj.ipCamAddr = host_ip;
                mSelectedCAMObj.iptimeCAM_http_port = http_port;
                mSelectedCAMObj.iptimeCAM_rtsp_port = rtsp_port;

                // The camera's own DDNS host and e-mail replace the typed values.
                mSelectedCAMObj.iptimeCAM_ddns_host = host_name;
                mSelectedCAMObj.iptimeCAM_email = host_email;

                return 0;
            }
            catch (Exception e)
            {
            }

            return -1; //fail (parse error)
        }

        //return값 : -1 시스템 에러, 0 isn`t use captcha, 1 use captcha.
        int checkCaptcha(String url)
        {
            // Reads SESSION.use_captcha from the reply: 1 gives 1 and any other number gives 0. A
            // null reply, bad JSON or a missing key gives -1.
            String check_value = iptimeCamConnection.getNeedCaptcha(url);

            //determine captcha or use
            if(check_value != null)
            {
                try
                {
                    JSONObject json = new JSONObject(check_value);
                    JSONObject session = json.getJSONObject("SESSION");

                    //captcha value
                    return session.getInt("use_captcha") == 1 ? 1 : 0;
                }catch(Exception e)
                {
                }
            }//if check_value

            return -1;
        }

    }
	
	/**
	 * Confirms the account of a discovered bipTIME_CAM camera for the auto form. It uses the same
	 * login and session steps as the manual thread, but fills only cam_obj and reports on the auto
	 * form.
	 */
	class LoginAndGetInfo_ipTIME_CAM_Thread extends Thread
	{
		private ipCAM_Obj cam_obj;
		
		public LoginAndGetInfo_ipTIME_CAM_Thread(ipCAM_Obj obj)
		{
			cam_obj = obj;
		}

		@Override
		public void run()
		{
            // The HTTP port comes from the discovery data, so no port is typed in this path.
            cam_obj.iptimeCAM_http_port = cam_obj.efm_http_port;//set http port information from OnVIF bulk info.
            String url = String.format("http://%s:%d",cam_obj.ipCamAddr, cam_obj.efm_http_port);

            int ret = get_iptime_cam_info(url);

            notify_result_to_mainThread(ret);
		}

		void notify_result_to_mainThread(final int final_result)
		{
			mMain.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					mMain.hideProgress();
					
					switch(final_result)
					{
                        // A captcha request opens the dialog; its result returns through
                        // onCaptchaLoginFinished, which starts this thread again outside mode 2.
                        case -5: //captcha dialog
                            CaptchaDialog dlg = new CaptchaDialog(mMain, cam_obj, null, CamRegisterManager.this, false, true);
                            dlg.show();
                            break;
                        // Fills the stream path and RTSP port, locks the credential fields and
                        // enables registration, the same end state as onVIF_result.
                        case 0: //success case
                            edit_auto_cam_source.setText(cam_obj.iptimeCAM_streamingURL);
							String rtspPort = "" + cam_obj.iptimeCAM_rtsp_port;
							edit_auto_cam_port.setText(rtspPort);
							
							// Marks the row verified, so fillForm_Auto keeps it locked if the user
							// selects it again.
							cam_obj.bIsConnectivity_OK = true;

							//copy account info.
							edit_auto_cam_id.setText(cam_obj.mCam_ID);
							edit_auto_cam_pw.setText(cam_obj.mCam_PW);

						    edit_auto_cam_id.setEnabled(false);
						    edit_auto_cam_pw.setEnabled(false);
						    confirm_auto_account_btn.setEnabled(false);
						    cam_auto_register_btn.setEnabled(true);
							
							mMain.noti_popup("알림", "계정/암호가 확인 되었습니다", 0, null);
							break;
						case 401://account fail, ...
							mMain.noti_popup("알림", "CAM의 계정 또는 암호가 잘못 되었습니다", 0, null);
							break;
						default://general error(-1)
							mMain.noti_popup("알림", "CAM과의 통신에 실패하였습니다", 0, null);
							break;
					}
				}
			});
			
		}
		
		/**
		 * Same login and timeout handling as the manual thread. It reads fewer fields, uses 554
		 * when RTSPPort is 0 or less, and uses modelName when HostName is empty.
		 */
		int get_iptime_cam_info(String url)
		{
            //get Session Information.
            if(cam_obj.m_session_id == null)
            {
                String ret = iptimeCamConnection.Login(false, url, cam_obj.mCam_ID,
                                                       cam_obj.mCam_PW, null, null);

                if(ret == null)
                {
                    return -1;//input connection failed
                }
                else if(ret.equals("fail"))
                {
                    //fail case
                    int check_captcha_returnvalue = checkCaptcha(url);

                    switch(check_captcha_returnvalue)
                    {
                        case -1: //request fail
                            return -1;
                        case 0: //not use captcha
                            return 401;
                        case 1: //use captcha
                            return -5;
                    }
                }
                else
                {
                    cam_obj.m_session_id = ret;//success!
                }
            }

            //after session
            String session_info = iptimeCamConnection.get_iptimecam_info(url, cam_obj.m_session_id);

            if(session_info == null)
            {
                return -1;//request fail
            }

            if(session_info.contains("//session_timeout"))//session expired: log in again
            {
                // As in the manual thread, only one re-login is tried after a session timeout.
                session_info = iptimeCamConnection.Login(false, url, cam_obj.mCam_ID, cam_obj.mCam_PW, null, null);

                if(session_info == null)
                {
                    return -1;
                }
                else if(session_info.equals("fail"))//fail case
                {
                    int check_captcha_returnvalue = checkCaptcha(url);

                    switch(check_captcha_returnvalue)
                    {
                        case -1: //request fail
                            return -1;
                        case 0: //not use captcha
                            return 401;
                        case 1: //use captcha
                            return -5;
                    }
                }
                else
                {
                    cam_obj.m_session_id = session_info;//new session: read the info again
                    session_info = iptimeCamConnection.get_iptimecam_info(url, cam_obj.m_session_id);
                }
            }

            boolean bSupport = false;
            try
            {
                // A null or malformed reply throws here and returns -1.
                JSONObject json = new JSONObject(session_info);

                /* netinfo */
                JSONObject net_info = json.getJSONObject("NETINFO");

                int rtsp_port = Integer.parseInt(net_info.getString("RTSPPort"));
                String raw_host_name = net_info.getString("HostName");
                String raw_rtsp_url = net_info.getString("RTSPURL0");

                /* DDNS */
                JSONObject ddns_info = json.getJSONObject("DDNS");
                String host_name = ddns_info.getString("host");
                String host_email = ddns_info.getString("email");


                //set cam obj
                cam_obj.iptimeCAM_ddns_host = host_name;
                // These DDNS values are saved with the camera when registerDB later registers it.
                cam_obj.iptimeCAM_email = host_email;

                // An empty HostName falls back to the model name, so internalName is set either
                // way.
                if(raw_host_name != null && raw_host_name.length() > 0)
                    cam_obj.internalName = raw_host_name;
                else
                    cam_obj.internalName = cam_obj.modelName;

                //DEFAULT PORT
                cam_obj.iptimeCAM_rtsp_port = rtsp_port > 0 ? rtsp_port : 554;

                if(raw_rtsp_url != null && raw_rtsp_url.length() > 0)
                {
                    int idx = raw_rtsp_url.lastIndexOf('/');

                    if(idx != -1)
                    {
                        cam_obj.iptimeCAM_streamingURL = raw_rtsp_url.substring(idx + 1).trim();
                        bSupport = true;
                    }
                }

                // The port and DDNS fields above are already written even when this returns -1.
                if(!bSupport)
                {
                    return -1;
                }

                return 0;
            }
            catch (Exception e)
            {
            }

            return -1; //fail (parse error)
		}
        //return값 : -1 시스템 에러, 0 isn`t use captcha, 1 use captcha.
        int checkCaptcha(String url)
        {
            String check_value = iptimeCamConnection.getNeedCaptcha(url);

            //determine captcha or use
            if(check_value != null)
            {
                try
                {
                    JSONObject json = new JSONObject(check_value);
                    JSONObject session = json.getJSONObject("SESSION");

                    //captcha value
                    return session.getInt("use_captcha") == 1 ? 1 : 0;
                }catch(Exception e)
                {
                }
            }//if check_value

            return -1;
        }
	}

    /**
     * Closes the soft keyboard if one of the current mode's fields has focus. Mode 1 checks the
     * NAS fields, mode 0 the auto form, and every other mode the general, edit and manual fields.
     */
    private void hideKeyboard()
    {
        // Each field is checked on its own, and hideSoftInputFromWindow is called only for a field
        // that has focus.
        if(mMode == 1)
        {
            if(serverList_edit_nas_addr.hasFocus())
                imm.hideSoftInputFromWindow(serverList_edit_nas_addr.getWindowToken(), 0);

            if(serverList_edit_nas_port.hasFocus())
                imm.hideSoftInputFromWindow(serverList_edit_nas_port.getWindowToken(), 0);

            if(serverList_edit_nas_usrid.hasFocus())
                imm.hideSoftInputFromWindow(serverList_edit_nas_usrid.getWindowToken(), 0);

            if(serverList_edit_nas_usrpw.hasFocus())
                imm.hideSoftInputFromWindow(serverList_edit_nas_usrpw.getWindowToken(), 0);

            if(refresh_captcha_code.hasFocus())
                imm.hideSoftInputFromWindow(refresh_captcha_code.getWindowToken(), 0);

        }
        else if(mMode == 0)
        {
            if(edit_auto_cam_name.hasFocus())
                imm.hideSoftInputFromWindow(edit_auto_cam_name.getWindowToken(), 0);

            if(edit_auto_cam_id.hasFocus())
                imm.hideSoftInputFromWindow(edit_auto_cam_id.getWindowToken(), 0);

            if(edit_auto_cam_pw.hasFocus())
                imm.hideSoftInputFromWindow(edit_auto_cam_pw.getWindowToken(), 0);
        }
        else
        {
            if(edit_iptime_cam_name.hasFocus())
                imm.hideSoftInputFromWindow(edit_cam_name.getWindowToken(), 0);

            if(edit_cam_name.hasFocus())
                imm.hideSoftInputFromWindow(edit_cam_name.getWindowToken(), 0);

            if(edit_cam_addr.hasFocus())
                imm.hideSoftInputFromWindow(edit_cam_addr.getWindowToken(), 0);

            if(edit_cam_port.hasFocus())
                imm.hideSoftInputFromWindow(edit_cam_port.getWindowToken(), 0);

            if(edit_cam_source.hasFocus())
                imm.hideSoftInputFromWindow(edit_cam_source.getWindowToken(), 0);

            if(edit_cam_id.hasFocus())
                imm.hideSoftInputFromWindow(edit_cam_id.getWindowToken(), 0);

            if(edit_cam_pw.hasFocus())
                imm.hideSoftInputFromWindow(edit_cam_pw.getWindowToken(), 0);

            if(edit_iptime_cam_addr.hasFocus())
                imm.hideSoftInputFromWindow(edit_iptime_cam_addr.getWindowToken(), 0);

            if(edit_iptime_rtsp_port.hasFocus())
                imm.hideSoftInputFromWindow(edit_iptime_rtsp_port.getWindowToken(), 0);

            if(edit_iptime_http_port.hasFocus())
                imm.hideSoftInputFromWindow(edit_iptime_http_port.getWindowToken(), 0);

            if(edit_iptime_cam_id.hasFocus())
                imm.hideSoftInputFromWindow(edit_iptime_cam_id.getWindowToken(), 0);

            if(edit_iptime_cam_pw.hasFocus())
                imm.hideSoftInputFromWindow(edit_iptime_cam_pw.getWindowToken(), 0);

            if(edit_host_name.hasFocus())
                imm.hideSoftInputFromWindow(edit_host_name.getWindowToken(), 0);

            if(edit_email.hasFocus())
                imm.hideSoftInputFromWindow(edit_email.getWindowToken(), 0);

            //manual-register | m_iptime manual
            if(edit_manual_iptime_name.hasFocus())
                imm.hideSoftInputFromWindow(edit_manual_iptime_name.getWindowToken(), 0);

            if(edit_manual_cam_addr.hasFocus())
                imm.hideSoftInputFromWindow(edit_manual_cam_addr.getWindowToken(), 0);

            if(edit_manual_iptime_email.hasFocus())
                imm.hideSoftInputFromWindow(edit_manual_iptime_email.getWindowToken(), 0);

            if(edit_manual_iptime_port.hasFocus())
                imm.hideSoftInputFromWindow(edit_manual_iptime_port.getWindowToken(), 0);

            if(edit_manual_iptime_usrid.hasFocus())
                imm.hideSoftInputFromWindow(edit_manual_iptime_usrid.getWindowToken(), 0);

            if(edit_manual_iptime_usrpw.hasFocus())
                imm.hideSoftInputFromWindow(edit_manual_iptime_usrpw.getWindowToken(), 0);

            if(edit_manual_iptime_captcha.hasFocus())
                imm.hideSoftInputFromWindow(edit_manual_iptime_captcha.getWindowToken(), 0);
            //!manual-register

        }
    }

    /**
     * Frees the captcha bitmap in the NAS modes, hides the keyboard and asks MainActivity to close
     * the side panel. Every successful save and every discovery with no results ends here.
     */
    private void exitRegisterManager()
    {
        // Only modes 1 and 4 can hold a captcha bitmap.
        if(mMode == 1 || mMode == 4)
        {
            releaseBitmap();
        }

        //keyboard control.
        hideKeyboard();
        //종료 프로세스
        mMain.showRightSlidingPannel(false, -1);
    }
	
	/**
	 * Fills the general form from obj. NAS modes 1, 4 and 5 draw disabled checkbox images; other
	 * modes set the source and account flags from obj. bReadOnly enables or disables the inputs.
	 */
	public void fillForm(ipCAM_Obj obj, boolean bReadOnly)
	{
        edit_cam_name.setEnabled(!bReadOnly);
        edit_cam_addr.setEnabled(!bReadOnly);
        edit_cam_port.setEnabled(!bReadOnly);

        edit_cam_source.setEnabled(!bReadOnly);
        edit_cam_id.setEnabled(!bReadOnly);
        edit_cam_pw.setEnabled(!bReadOnly);
        source_use_layout.setEnabled(!bReadOnly);
        account_use_layout.setEnabled(!bReadOnly);

        edit_cam_name.setText(obj.mCamName);

        // In NAS modes the flags are not changed; only the disabled images show whether obj has a
        // source path and uses authentication.
        if(mMode == 1 || mMode == 4 || mMode == 5)
        {
            img_source_path.setImageResource(obj.strSource != null?R.drawable.btn_bcheck_check_disabled
                                                     : R.drawable.btn_bcheck_uncheck_disabled);

            img_use_acount.setImageResource(obj.bUseAuth?R.drawable.btn_bcheck_check_disabled
                                                    :R.drawable.btn_bcheck_uncheck_disabled);
        }
        else
        {
            // In edit mode the name field is locked even though bReadOnly is false.
            if(mMode == 6)
                edit_cam_name.setEnabled(false);

            bUse_Source = obj.strSource != null?true:false;
            edit_cam_source.setEnabled(bUse_Source);
            edit_cam_source.setText(bUse_Source ? obj.strSource : "");
            img_source_path.setImageResource(bUse_Source?R.drawable.btn_bcheck_check
                                                     :R.drawable.btn_bcheck_uncheck);

            // The account flag follows obj.bUseAuth, and the id and password fields are enabled
            // only when it is true.
            bUse_Account = obj.bUseAuth;
            edit_cam_id.setEnabled(bUse_Account);
            edit_cam_pw.setEnabled(bUse_Account);
            edit_cam_id.setText(bUse_Account && obj.mCam_ID != null ? obj.mCam_ID : "");
            edit_cam_pw.setText(bUse_Account && obj.mCam_PW != null ? obj.mCam_PW : "");

            img_use_acount.setImageResource(bUse_Account?R.drawable.btn_bcheck_check
                                                        :R.drawable.btn_bcheck_uncheck);
        }


        // These lines run for every mode after the branch above, so the final address, port,
        // source and account text always comes from obj.
        edit_cam_addr.setText(obj.ipCamAddr != null ? obj.ipCamAddr : "");
        // A port of -1 shows as an empty field.
        edit_cam_port.setText(obj.port != -1 ? String.format("%s",obj.port) : "");
        edit_cam_source.setText(obj.strSource != null ? obj.strSource : "");
        edit_cam_id.setText(obj.mCam_ID != null ? obj.mCam_ID : "");
        edit_cam_pw.setText(obj.mCam_PW != null ? obj.mCam_PW : "");

        // The protocol is refreshed only when its section is visible; nUseStreamHttp 0 selects
        // RTSP and any other value selects HTTP.
        if(streaming_protocol_layout.getVisibility() == View.VISIBLE)
        {
            mbUseRtsp = !(obj.nUseStreamHttp != 0);

            setProtocol();
        }
	}
	
	/**
	 * Name priority: the ONVIF-reported name of a bipTIME_CAM camera when set, else mCamName, else
	 * modelName. The verification flag decides whether the credentials are locked and which button
	 * is enabled.
	 */
	public void fillForm_Auto(ipCAM_Obj obj, boolean bReadOnly)
	{
		if(obj.mCamName == null)
			edit_auto_cam_name.setText(obj.modelName);
		else
			edit_auto_cam_name.setText(obj.mCamName);
		//iptime cam일때 비디오 이름변경
        if(obj.bipTIME_CAM && obj.efm_cam_name_from_onvif != null && obj.efm_cam_name_from_onvif.length() > 0)
            edit_auto_cam_name.setText(obj.efm_cam_name_from_onvif);

        // Puts the cursor after the name.
        edit_auto_cam_name.setSelection(edit_auto_cam_name.getText().toString().length());
		edit_auto_cam_addr.setText(obj.ipCamAddr != null ? obj.ipCamAddr : "");
        // bipTIME_CAM cameras use their own port and stream fields; a port of 0 or less shows as
        // empty.
        if(obj.bipTIME_CAM)
        {
            edit_auto_cam_port.setText(obj.iptimeCAM_rtsp_port > 0? String.format("%s", obj.iptimeCAM_rtsp_port) : "");
            edit_auto_cam_source.setText(obj.iptimeCAM_streamingURL != null? obj.iptimeCAM_streamingURL : "");//url
        }
        else
        {
            edit_auto_cam_port.setText(obj.port != -1 ? String.format("%s",obj.port) : "");
            edit_auto_cam_source.setText(obj.strSource != null ? obj.strSource : "");//url
        }
		edit_auto_cam_id.setText(obj.mCam_ID != null ? obj.mCam_ID : "");
		
		edit_auto_cam_pw.setText(obj.mCam_PW != null ? obj.mCam_PW : "");
		
		// Unverified rows enable account confirmation; verified rows enable registration instead.
		confirm_auto_account_btn.setEnabled(!obj.bIsConnectivity_OK);
		cam_auto_register_btn.setEnabled(obj.bIsConnectivity_OK);
		
		edit_auto_cam_id.setEnabled(!obj.bIsConnectivity_OK);
		edit_auto_cam_pw.setEnabled(!obj.bIsConnectivity_OK);
	}
	
	/**
	 * Saves mSelectedCAMObj according to mMode: auto discovery, manual or edit, or a NAS batch.
	 * Paths that need neither a thread nor a separate edit method fall through to the shared toast
	 * and exit at the end.
	 */
	void registerDB()
	{
		switch(mMode)
		{
		case 0: //auto search
			// Generic discovered cameras get location 0; bipTIME_CAM cameras are changed to 3
			// below.
			mSelectedCAMObj.location = 0;
			//필드 값 가져오기(auto)
			String auto_cam_name = edit_auto_cam_name.getText().toString();

			if(auto_cam_name.length() <= 0)
			{
				mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_name), 0, null);
				return;
			}
			// Auto registration rejects any name already in use, since it always creates a new
			// entry.
			if(mMain.isCamExist(auto_cam_name))
			{
				mMain.noti_popup(mMain.getString(R.string.notification),
                        "캠이름이 이미 등록되어 있습니다\n다른 이름으로 입력하세요",
                        0, null);
				return;
			}
			
            // bipTIME_CAM cameras save with register_iptime_cam_to_DB code 1 and close here,
            // skipping the shared toast below.
            if(mSelectedCAMObj.bipTIME_CAM)
            {
                mSelectedCAMObj.location = 3;
                mSelectedCAMObj.mCamName = auto_cam_name;

                // Copies the HTTP port found by discovery.
                mSelectedCAMObj.iptimeCAM_http_port = mSelectedCAMObj.efm_http_port;//default port information.
                mMain.register_iptime_cam_to_DB(1, mSelectedCAMObj); //DB 업데이트 작업
                Toast.makeText(mMain, "IP CAM이 등록되었습니다", Toast.LENGTH_SHORT).show();//result
                exitRegisterManager();
                return;
            }
            else
            {
                String auto_cam_addr = edit_auto_cam_addr.getText().toString();
                String str_auto_cam_port = edit_auto_cam_port.getText().toString();

                // 554 is used when the port text is not a number.
                int auto_cam_port = 554;

                try {
                    auto_cam_port = Integer.parseInt(str_auto_cam_port);
                } catch (Exception e) { }

                String auto_cam_source = edit_auto_cam_source.getText().toString();
                String auto_cam_id = edit_auto_cam_id.getText().toString();
                String auto_cam_pw = edit_auto_cam_pw.getText().toString();

                //stream over rtsp
                mSelectedCAMObj.nUseStreamHttp = 0;

                //필드 체크 -> mSelectedCAMObj 채워넣기
                mSelectedCAMObj.mCamName = auto_cam_name;
                mSelectedCAMObj.ipCamAddr = auto_cam_addr;
                mSelectedCAMObj.port = auto_cam_port;
                mSelectedCAMObj.strSource = auto_cam_source;
                // Auto-registered cameras are always saved with authentication, using whatever
                // account the form holds.
                mSelectedCAMObj.bUseAuth = true;
                mSelectedCAMObj.mCam_ID = auto_cam_id;
                mSelectedCAMObj.mCam_PW = auto_cam_pw;

                // Code 0 always creates a new entry.
                mMain.registerCAM_to_DB(0, mSelectedCAMObj); //항상 새항목 생성
            }
			
			break;
		case 2: //manual
		case 6: //edit
			// A camera whose location is already 3, such as one being edited, is saved through
			// edit_iptime_cam_db, which shows its own toast and closes the panel.
			if(mSelectedCAMObj.location == 3)//ipTIME CAM
            {
                edit_iptime_cam_db();
                return;
            }

			// Manually registered cameras get location 1; edited cameras keep their location.
			if(mMode == 2)
				mSelectedCAMObj.location = 1;

			String sname = edit_cam_name.getText().toString();
			
			if(sname.length() <= 0)
			{
				mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_name), 0, null);
				return;
			}
			
			// Edit mode rejects a name only if it changed and is taken; manual mode rejects any
			// taken name.
			if(mMode == 6) //in case edit
    		{
				if(!mSelectedCAMObj.mCamName.equals(sname) && mMain.isCamExist(sname)) //rename, change
				{
					mMain.noti_popup(mMain.getString(R.string.notification),
                            "캠이름이 이미 등록되어 있습니다\n다른 이름으로 입력하세요",
                            0, null);
					return;
				}
    		}
			else
			{
                if(mMain.isCamExist(sname))
                {
                    mMain.noti_popup(mMain.getString(R.string.notification),
                                     "캠이름이 이미 등록되어 있습니다\n다른 이름으로 입력하세요",
                                     0, null);
                    return;
                }
			}
			
			// Stored before the remaining checks, so a later rejection still leaves this protocol
			// value on the object.
			mSelectedCAMObj.nUseStreamHttp = mbUseRtsp ? 0 : 1;
			
			String saddr = edit_cam_addr.getText().toString();
            
			if(saddr.length() <= 0)
			{
				mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_addr), 0, null);
                return;
			}
			
            // -1 means not a number and fails the range check below.
            int port = -1;
            String sport = edit_cam_port.getText().toString();
            try
            {
            	port = Integer.parseInt(sport);
            }
            catch(Exception e)
            {
            	
            }
            
            if(port <= 0 || port > 65535)
            {
            	mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_valid_port), 0, null);
                return;
            }
            
			// Source, id and password stay null when their checkboxes are off, and null is what
			// gets saved.
			String ssource = null;
            
            if(bUse_Source)
            {
            	ssource = edit_cam_source.getText().toString();
                if(ssource.length() <= 0)
                {
                	mMain.noti_popup(mMain.getString(R.string.notification),
                            mMain.getString(R.string.empty_cam_source_url), 0, null);
                    return;
                }
            }
            
            String sid = null, spw = null;
            if(bUse_Account)
            {
            	sid = edit_cam_id.getText().toString();
                
            	if(sid.length() <= 0)
            	{
            		mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_account), 0, null);
                    return;
            	}
                
            	spw = edit_cam_pw.getText().toString();
            	
            	if(spw.length() <= 0)
            	{
            		mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_cam_pw), 0, null);
                    return;
            	}
            }
            
			mSelectedCAMObj.mCamName = sname;
			mSelectedCAMObj.ipCamAddr = saddr;
			mSelectedCAMObj.port = port;
			mSelectedCAMObj.strSource = ssource;
			mSelectedCAMObj.bUseAuth = bUse_Account;
			mSelectedCAMObj.mCam_ID = sid;
			mSelectedCAMObj.mCam_PW = spw;
			
			
			// Edit saves with code 1 and manual with code 0.
			mMain.registerCAM_to_DB(mMode == 6 ? 1 : 0, mSelectedCAMObj);
			
			break;
			
		case 4: //NAS camera list
            
            // Builds a new object for each checked row, joining its camera fields with the NAS
            // login details. The list is then handed to NASRegisterThread, which closes the panel
            // itself, so this case returns before the shared toast.
            if(nascam_checklist.size() <= 0)
            {
            	mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.nas_no_checked_cam), 0, null);
            	return;
            }
          
            ArrayList<ipCAM_Obj> cams_insert = new ArrayList<ipCAM_Obj>();
           
            ipCAM_Obj t_obj;
            ipCAM_Obj t_register;
            
            for(Integer index : nascam_checklist)
            {
            	// Indices are positions in the current discovered_list.
            	t_obj = discovered_list.get(index);
            
            	t_register = new ipCAM_Obj();
            	
            	t_register.location = 2;
            	t_register.mCamName = t_obj.mCamName; //모델명이 중복되면 별도의 조치가 필요
            	t_register.internalName = t_obj.internalName;
            	t_register.ipCamAddr = t_obj.ipCamAddr;
            	t_register.port = t_obj.port;
            	t_register.ext_port = t_obj.ext_port;
            	t_register.strSource = t_obj.strSource;
            	t_register.nas_ext_ip = t_obj.nas_ext_ip;
            	t_register.nIsSamenetWithNAS = t_obj.nIsSamenetWithNAS;
            	t_register.nUseStreamHttp = t_obj.nUseStreamHttp;
            	t_register.recordAbsolutePath = t_obj.recordAbsolutePath;
            	t_register.onVIF_URL = t_obj.onVIF_URL;
            	t_register.onVif_port = t_obj.onVif_port;
            	t_register.onVIF_ext_port = t_obj.onVIF_ext_port;
            	t_register.bUseAuth = t_obj.bUseAuth;
            	t_register.mCam_ID = t_obj.mCam_ID;
            	t_register.mCam_PW = t_obj.mCam_PW;
            	
            	//NAS정보
            	t_register.nas_inputtype = mNasDevice.nas_inputtype;
            	t_register.nas_addr = mNasDevice.nas_addr;
            	t_register.nas_usrid = mNasDevice.nas_usrid;
            	t_register.nas_usrpw = mNasDevice.nas_usrpw;
            	t_register.nas_http_port = mNasDevice.nas_http_port;
            	// The NAS firmware number and session are copied too, so the saved camera can
            	// reuse that session.
            	t_register.firmwareVersionInt = mNasDevice.nasfirmver_integer;//extra field
            	t_register.m_session_id = mNasDevice.m_session_id; //extra field
            	
            	cams_insert.add(t_register);
            }
            
            //save cams to DB in background
            new NASRegisterThread(cams_insert).execute();
            
            return;
		}
		
		// Reached by mode 0 non-bipTIME_CAM cameras, by modes 2 and 6 for other cameras, and by
		// any mode with no case above.
		Toast.makeText(mMain, mMode == 6 ?"IP CAM 정보가 수정되었습니다" : "IP CAM이 등록되었습니다", Toast.LENGTH_SHORT).show();
		exitRegisterManager();
	}


	/**
	 * Starts a new captcha download; CaptchaThread clears the old image and code first.
	 */
	void reloadCaptcha()
	{
		new CaptchaThread().execute();
	}

    /**
     * Checks the manual form, fills mSelectedCAMObj and starts the manual login thread. Checks run
     * in order: name, duplicate, address, then e-mail for DDNS or port for a direct address, then
     * account and password.
     */
    private void register_iptime_cam_manually()
    {
        hideKeyboard();

        String camName = edit_manual_iptime_name.getText().toString();
        String camAddr = edit_manual_cam_addr.getText().toString();
        String camMail = edit_manual_iptime_email.getText().toString();
        String camPort = edit_manual_iptime_port.getText().toString();
        String camUsrID = edit_manual_iptime_usrid.getText().toString();
        String camUsrPW = edit_manual_iptime_usrpw.getText().toString();
        String camCaptchaNum = edit_manual_iptime_captcha.getText().toString();

        if(camName.length() <= 0)
        {
            mMain.noti_popup(mMain.getString(R.string.notification),
                             mMain.getString(R.string.empty_cam_name), 0, null);
            return;
        }

        if(mMain.isCamExist(camName))
        {
            mMain.noti_popup(mMain.getString(R.string.notification),
                             "캠이름이 이미 등록되어 있습니다\n다른 이름으로 입력하세요",
                             0, null);
            return;
        }

        if(camAddr.length() <= 0)
        {
            mMain.noti_popup(mMain.getString(R.string.notification),
                             "ipTIME CAM 주소를 입력하세요", 0, null);
            return;
        }

        // In DDNS mode the port stays -1; the thread looks up the real port and never reads this
        // value.
        int port = -1;
        if (bUse_iptimecam_ddns)
        {
            if(camMail.length() <= 0)
            {
                mMain.noti_popup(mMain.getString(R.string.notification), "이메일 주소를 입력하세요", 0, null);
                return;
            }
        }
        else
        {
            // Example: an empty or non-numeric port text stays -1 and shows the valid-port popup.
            try
            {
                port = Integer.parseInt(camPort);
            }
            catch(Exception e)
            {

            }

            if(port <= 0 || port > 65535)
            {
                mMain.noti_popup(mMain.getString(R.string.notification), mMain.getString(R.string.empty_valid_port), 0, null);
                return;
            }
        }

        if(camUsrID.length() <= 0)
        {
            mMain.noti_popup(mMain.getString(R.string.notification), "사용자 계정을 입력하세요", 0, null);

            return;
        }

        if(camUsrPW.length() <= 0)
        {
            mMain.noti_popup(mMain.getString(R.string.notification), "사용자 암호를 입력하세요", 0, null);
            return;
        }

        //set cam_obj

        mSelectedCAMObj.bipTIME_CAM = true;
        // Records whether the camera is reached through DDNS or a direct address.
        mSelectedCAMObj.iptimeCAM_connected_external = bUse_iptimecam_ddns; //external(ddns) or internal

        mSelectedCAMObj.mCamName = camName;
        mSelectedCAMObj.ipCamAddr = camAddr;
        mSelectedCAMObj.iptimeCAM_http_port = port;
        mSelectedCAMObj.mCam_ID = camUsrID;
        mSelectedCAMObj.mCam_PW = camUsrPW;
        // The same typed text goes into both the address and the DDNS host; the thread later
        // replaces the address with the camera's HostIP.
        mSelectedCAMObj.iptimeCAM_ddns_host = camAddr;
        mSelectedCAMObj.iptimeCAM_email = camMail;

        mMain.showProgress("ipTIME CAM에 접속 중 입니다");
        // Runs on mSelectedCAMObj, the blank object created by setMode(2).
        new LoginAndGetInfo_iptime_manually(mSelectedCAMObj, bUse_iptimecam_ddns).start();

    }
    /**
     * Redraws both radio images from mbUseRtsp; exactly one of them is on.
     */
    private void setProtocol()
	{
		rtsp_check_image.setImageResource(mbUseRtsp ? R.drawable.ic_radio_on : R.drawable.ic_radio_off);
		http_check_image.setImageResource(mbUseRtsp ? R.drawable.ic_radio_off : R.drawable.ic_radio_on);
	}
	
	/**
	 * 화면 구성 상태를 초기화.
	 */
	public void clearForm()
	{
		// Resets every form, flag and list to its starting state. It needs initLayout to have run,
		// since it touches views from every form.
		discovered_list.clear();
		adapter.notifyDataSetChanged();
		
		mSelectedCAMObj = null;
		// The check-all flag, the check list and its icon are reset together, so they stay in
		// step.
		bCheckAll_NAS_CAM = false;
		nascam_checklist.clear();
		checkall_nascam.setImageResource(R.drawable.btn_bcheck_uncheck);//checkbox image reset
		edit_cam_name.setText("");
		edit_cam_addr.setText("");
		edit_cam_port.setText("");
		edit_cam_source.setText("");
		edit_cam_id.setText("");
		edit_cam_pw.setText("");
		
		bUse_Source = false;
		edit_cam_source.setEnabled(false);
		img_source_path.setImageResource(R.drawable.btn_bcheck_uncheck);
		
		bUse_Account = false;
		edit_cam_id.setEnabled(false);
		edit_cam_pw.setEnabled(false);
		img_use_acount.setImageResource(R.drawable.btn_bcheck_uncheck);
		
		// The password field is masked again, together with the shared show flag and icon.
		edit_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		bShow_PW = false;
		img_show_password.setImageResource(R.drawable.btn_bcheck_uncheck);
		
		bNAS_ShowPW = false;
		nas_show_pw_img.setImageResource(R.drawable.btn_bcheck_uncheck);
		serverList_edit_nas_usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		//Auto mode
		edit_auto_cam_name.setText("");
		edit_auto_cam_addr.setText("");
		edit_auto_cam_port.setText("");
		edit_auto_cam_source.setText("");
		edit_auto_cam_id.setText("");
		edit_auto_cam_pw.setText("");
		
		confirm_auto_account_btn.setEnabled(true);
		cam_auto_register_btn.setEnabled(false);
		
		img_auto_show_password.setImageResource(R.drawable.btn_bcheck_uncheck);
		edit_auto_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		// RTSP is the default protocol again.
		mbUseRtsp = true;
		rtsp_check_image.setImageResource(R.drawable.ic_radio_on);
		http_check_image.setImageResource(R.drawable.ic_radio_off);

        /* iptime cam setting */
        tv_iptime_model.setText("");
        edit_iptime_cam_name.setText("");
        edit_iptime_cam_addr.setText("");
        edit_iptime_rtsp_port.setText("");
        edit_iptime_http_port.setText("");
        edit_iptime_cam_id.setText("");
        edit_iptime_cam_pw.setText("");
        edit_host_name.setText("");
        edit_email.setText("");

        img_show_iptime_password.setImageResource(R.drawable.btn_bcheck_uncheck);
        edit_iptime_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        /* manual iptime camera */
        bUse_iptimecam_ddns = true;//set true by default.
        // Manual-form toggles go back to off, matching the images reset at the end.
        bShow_iptimecam_manual_pw = false;
        bUse_iptimecam_default_http_port = false;
        bShow_iptimecam_manual_captcha = false;

        edit_manual_iptime_name.setText("");
        edit_manual_cam_addr.setText("");
        edit_manual_iptime_email.setText("");
        edit_manual_iptime_port.setText("");
        edit_manual_iptime_port.setEnabled(true);
        edit_manual_iptime_usrid.setText("");
        edit_manual_iptime_usrpw.setText("");
        edit_manual_iptime_captcha.setText("");

        login_iptime_manual_captcha_layout.setVisibility(View.GONE);

        // The DDNS label and layouts match the DDNS default set above.
        label_manual_iptime_addr_type.setText(".iptimecam.com");

        manual_iptime_port_layout.setVisibility(View.GONE);
        label_manual_iptime_port.setVisibility(View.GONE);

        tv_manual_iptime_email.setVisibility(View.VISIBLE);
        manual_iptime_email_layout.setVisibility(View.VISIBLE);

        manual_iptime_show_pw_img.setImageResource(R.drawable.btn_bcheck_uncheck);
        edit_manual_iptime_usrpw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        manual_iptime_port_img.setImageResource(R.drawable.btn_bcheck_uncheck);
	}

	/**
	 * Detaches the captcha image from its view before recycling it, so the view never draws a
	 * recycled bitmap. It then drops the reference.
	 */
	void releaseBitmap()
    {
        refresh_captcha_image.setImageBitmap(null);

        // Checking isRecycled lets this run more than once without error.
        if(bitmap != null && !bitmap.isRecycled())
        {
            bitmap.recycle();
            bitmap = null;
        }
    }


    /**
     * On result 0 the login thread starts again, the manual one in mode 2 and the discovery one
     * otherwise. Any other result shows a communication failure.
     */
    @Override
    public void onCaptchaLoginFinished(int result, NASRecordedFile Out_RecodingInfo)
    {
        if(result == 0)
        {
            if(mMode == 2)//manual registration
            {
                mMain.showProgress("ipTIME CAM에 접속 중 입니다");//show Progress again.
                new LoginAndGetInfo_iptime_manually(mSelectedCAMObj, bUse_iptimecam_ddns).start();
            }
            else
            {
                mMain.showProgress("계정/암호를 확인 중 입니다");//show Progress again.
                new LoginAndGetInfo_ipTIME_CAM_Thread(mSelectedCAMObj).start();
            }
        }
        else
        {
            mMain.noti_popup("알림", "CAM과의 통신에 실패하였습니다", 0, null);
        }
    }

    /**
     * Cancelling the captcha leaves the form as it is; the progress overlay was already hidden
     * before the dialog opened.
     */
    @Override
    public void onCaptchaLoginCancelled()
    {

    }

	/**
	 * Asks the NAS to renew its captcha and stores the reply body as the image name. It runs on
	 * CaptchaThread's background thread; on any failure the name stays null, as CaptchaThread set
	 * it.
	 */
	void getCaptchaImageFileName()
	{
    	HttpURLConnection hc = null;
    	
    	
    	// NasURL must already be set by a LoginProsse run that reached the captcha step.
    	String captchaURL = mNasDevice.NasURL + "/captcha.cgi?act=renew";
    	
        try{
            URL url = new URL(captchaURL);
            hc = (HttpURLConnection) url.openConnection();
            hc.setConnectTimeout(10 * 1000);
            hc.setReadTimeout(10 * 1000);
            hc.setUseCaches(false);
            hc.setDoInput(true);
            // Sends the request URL itself as Referer.
            hc.setRequestProperty("Referer", captchaURL);
            hc.setRequestMethod("GET");

            if(hc.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(hc.getInputStream()));
                StringBuffer result = new StringBuffer();
                String line = null;

                // Lines are joined with no separator, so a reply spread over lines becomes one
                // name.
                while((line = br.readLine()) != null){
                    result.append(line);
                }

                mNasDevice.m_captcha_image_name = result.toString();
            }
            
        } catch (Exception e){
            
        	
        } finally{
            if(hc != null){
                hc.disconnect();
            }
        }
   }
	
    /**
     * Written by getCaptchaBitmap on the background thread and read on the UI thread after
     * CaptchaThread finishes.
     */
    Bitmap bitmap;
	/**
	 * Downloads the captcha image named by getCaptchaImageFileName. decodeStream returns null for
	 * data it cannot decode, and an IOException leaves the current value.
	 */
	void getCaptchaBitmap()
	{
		HttpURLConnection connection = null;
		
		try
		{
			String captchaURL = mNasDevice.NasURL + "/captcha/" + mNasDevice.m_captcha_image_name + ".gif";
			
			URL url = new URL(captchaURL);
			
			connection = (HttpURLConnection)url.openConnection();
			
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			
			bitmap = BitmapFactory.decodeStream(connection.getInputStream());
			
		}
		catch(IOException e)
		{
			
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Loads a new captcha: the name, then the image. The screen is locked from the start until it
	 * finishes, and a popup appears if either step failed.
	 */
	class CaptchaThread extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// While this is true, isClosable keeps the panel open.
			mbThreadIsRunning = true;
			
			// Clearing the name and bitmap first means a failed download cannot show an old
			// captcha.
			mNasDevice.m_captcha_image_name = null;
        	refresh_captcha_code.setText("");
            
        	releaseBitmap();
        	
        	// Back, login and refresh are disabled so a login cannot start before the new captcha
        	// arrives.
        	back_layout.setEnabled(false);
			nas_login_btn.setEnabled(false);
			refresh_captcha_refresh_btn.setEnabled(false);
			refresh_captcha_image.setVisibility(View.INVISIBLE);
			waiting.setVisibility(View.VISIBLE);
		}
		
		//프로세스 처리 후
        @Override
        protected void onPostExecute(Integer result)
        { 
        	mbThreadIsRunning = false;

			back_layout.setEnabled(true);
			nas_login_btn.setEnabled(true);
			refresh_captcha_refresh_btn.setEnabled(true);
			refresh_captcha_image.setVisibility(View.VISIBLE);
			waiting.setVisibility(View.INVISIBLE);
			
	       // Success needs both a name and a decoded bitmap.
	       if(mNasDevice.m_captcha_image_name != null && bitmap != null)
	       {
	    	   refresh_captcha_image.setImageBitmap(bitmap);
	       }
	       else
	       {
	    	   mMain.noti_popup(mMain.getString(R.string.notification),
                   "NAS와의 통신에 실패하였습니다", 0, null);
	       }
       }
        
        //실제 처리
		@Override
		protected Integer doInBackground(Void... arg0)
		{ 
			getCaptchaImageFileName();
			
			// The image is fetched only after a name was received.
			if(mNasDevice.m_captcha_image_name != null)
			{
				getCaptchaBitmap();
			}
            
            return 0;
		}
	}
	
	/**
	 * Input method service set in the constructor.
	 */
	InputMethodManager imm;
	
		/*NAS 로그인*/
		private class LoginProsse extends AsyncTask<String, Integer, String> 
		{
			/**
			 * Camera list parsed from the NAS; it stays null on every path except "ok".
			 */
			private ArrayList<ipCAM_Obj> mCam_list;
			
		    @Override
		    protected void onPreExecute() 
		    {
		        super.onPreExecute();
		      
		        // The overlay is hidden in onPostExecute on every outcome.
		        mMain.showProgress("NAS에 로그인 중 입니다");
		    }
		    
			/**
			 * Works out the NAS address and port, checks the firmware, then reuses the session or
			 * logs in and fetches the camera list. It returns a status word that onPostExecute
			 * turns into a message.
			 */
			@Override
			protected String doInBackground(String... lsstr)
			{
				String NAS_Addr = null;
				
				mCam_list = null;
				
				// In domain mode the address is the lookup service's user id; the lookup reply
				// supplies the port.
				if(mNasDevice.nas_inputtype == 0)
				{
					//ddns
                    String str = null;
					
				     try
				     {
				    	 // A null reply makes contains throw, and the catch reports it as
				    	 // "exception".
				    	 str = HttpConnection.sendViaHttpURLConnection("http://www.ipdisk.co.kr/myipdisk/myipdisk.php?userid=" + mNasDevice.nas_addr, 10000, null);
				    	 
				    	 if(str.contains("nouser"))
				    	 {
				    		 return "nouser";
				    	 }
				    	 
				    	 if(str.contains("reserveduser"))
				    	 {
				    		 return "reserveduser";
				    	 }
				     }
				     catch(Exception e)
				     {
				    	 return "exception";
				     }
					
					NAS_Addr = str;
				}
				else
				{
					NAS_Addr = mNasDevice.nas_addr;
				}
				
				int p = -1;
				String sport = null;
				
				if(mNasDevice.nas_inputtype == 0)
				{
					// The reply needs at least two lines, and the second must end in ":port"; for
					// example, a second line "host:8000" gives "8000".
					String[] lines = NAS_Addr.split("\n");
					
					if(lines.length < 2)
						return "exception";
					
					int idx = lines[1].lastIndexOf(':');
					
					if(idx == -1)
						return "exception";
					
					// idx is never -1 at this point, because that case returned just above.
					sport = idx == -1?"0":lines[1].substring(idx + 1);
				}
				else
				{
					sport = String.format("%d", mNasDevice.nas_http_port);
				}
				
				try
				{
					p = Integer.parseInt(sport);
				}
				catch(Exception e){}
				
				// A port of 0 or less, or one that is not a number, ends the login as "exception".
				if(p <= 0)
					return "exception";
				else
					mNasDevice.nas_http_port = p;

				// In domain mode the address is placed under the lookup service's domain; direct
				// mode uses the typed address as is.
				mNasDevice.NasURL = mNasDevice.nas_inputtype == 0 ? 
                        String.format("http://%s.ipdisk.co.kr:%d", mNasDevice.nas_addr,p):
                        String.format("http://%s:%d", mNasDevice.nas_addr,p);
                
				
			    // Fetches the NAS firmware version text.
			    String firmver = HttpConnection.sendViaHttpURLConnection(mNasDevice.NasURL + "/login.cgi?act=version", 10000, null);
			    
			    // A null reply, or one of 20 or more characters, is not taken as a version.
			    if(firmver == null || firmver.length() >= 20)
	               	   return "exception";
			    
			    //check valid firmware version
			    String strver = firmver.replace(".", "");
			    // Dots are removed before parsing; for example, "1.3.05" gives 1305, which passes,
			    // and "1.2.00" gives 1200, which is rejected.
			    int ver = -1;
			    
			    try
			    {
			    	ver = Integer.parseInt(strver);
			    }
			    catch(Exception e){}
			    
			    if(ver < 1284)
			    	return "firmwareNotSupported";//new firmware is needed
			    
			    //firmware version is in supported area
			    mNasDevice.nasfirmver_integer = ver;
			    
			    String redata = null;
			    
			    //reuse an existing session when still valid
			    int accesstype = -1;
			    // A stored session is tried first. A timeout or a list that fails to parse falls
			    // through to a fresh login.
			    if(mNasDevice.m_session_id != null)
			    {
			    	String strParam = mNasDevice.NasURL + "/cgi/advanced/ipcam_status.cgi?act=caminfo";
			    	
			    	redata = HttpConnection.sendViaHttpURLConnection(strParam, 10000, mNasDevice.m_session_id);
			    	
			    	if(redata == null)
			    		return "exception";
			    	
			    	if(!redata.contains("//session_timeout"))
			    	{
			    		mCam_list = HttpConnection.parseCamList(redata); //json parsing
			    		
			    		if(mCam_list != null)
			    			return "ok";
			    	}
			    }

			    // The login type for this account decides whether a captcha is needed and is saved
			    // for the error handling in onPostExecute.
			    accesstype = HttpConnection.getLoginType(mNasDevice.NasURL, mNasDevice.nas_usrid);
			    
			    //save access type
			    mNasDevice.m_loginType = accesstype;
			    
			    // Types 1 to 4 can log in, and 3 and 4 need a captcha. Any other type ends as
			    // "exception".
			    if(accesstype >= 1 && accesstype <= 4)
			    {
			    	if(accesstype == 3 || accesstype == 4)
			    	{
			    		//Captcha Code Exist Check
			    		if(mNasDevice.m_captcha_image_name == null)
			    			return "captchaNeeded";
			    	}
			    				    			
			    	String session_id = HttpConnection.doLogin(mNasDevice);

			    	// For captcha login types an empty session id means the captcha code was
			    	// wrong.
			    	if((accesstype == 3 || accesstype == 4) && session_id != null && session_id.equals(""))
			    	{
			    		return "wrong_captcha_code";
			    	}
			    	
			    	// A reply that contains "error" carries a code digit; any other non-empty
			    	// reply is taken as the session id.
			    	if(session_id != null && session_id.length() > 0)
			    	{
			    		if(!session_id.contains("error"))
			    		{
				    		mNasDevice.m_session_id = session_id;
				    		
					    	String strParam = mNasDevice.NasURL + "/cgi/advanced/ipcam_status.cgi?act=caminfo";
					    	
					    	redata = HttpConnection.sendViaHttpURLConnection(strParam, 10000, mNasDevice.m_session_id);
					    	
					    	if(redata == null)
					    		return "exception";
					    		
				    		// A list that fails to parse after a fresh login falls through to
				    		// "exception".
				    		mCam_list = HttpConnection.parseCamList(redata); //json parsing
				    		
				    		if(mCam_list != null)
				    	    	return "ok";
			    		}
			    		else
			    		{
			    			try{
			    				// The code is the single character at index 6; for example, a
			    				// reply "error=8" gives 8, which maps to a wrong captcha, while 1,
			    				// 2 and 4 map to a wrong account.
			    				int errvalue = Integer.parseInt(session_id.substring(6, 7));
			    				
			    				switch(errvalue)
			    				{
			    				case 1: case 2: case 4:
			    					return "useridfail";
			    				case 8:
			    				case 9:
			    					return "wrong_captcha_code";
			    				}
			    			}catch(Exception e){}
			    		}
			    	}
			    }

			    // Every path that did not return a status above ends here.
			    return "exception";
			}
			
			@Override
		    protected void onPostExecute(String result)
		    {
		        super.onPostExecute(result);
		        
		        // result is never null, because every return above is a string literal.
		        if(result.equals("ok"))
		        {
		        	hideKeyboard();
		        	
		        	if(mCam_list.size() > 0)
		        	{
		        		// setMode(4) shows the list and general form; null is safe because mode 4
		        		// does not read the object. The NAS list then replaces discovered_list and
		        		// the first camera is shown read-only.
		        		setMode(4, null);
		        		
		        		mLastSelectedIndex = 0;		
						discovered_list = mCam_list;
						adapter.notifyDataSetChanged();
						discovered_cam_listview.setSelection(0);
						
						mSelectedCAMObj = discovered_list.get(0);
						fillForm(mSelectedCAMObj, true);
		        	}
		        	else
		        	{
		        		mMain.noti_popup(mMain.getString(R.string.notification),
                                mMain.getString(R.string.noti_no_cam_on_nas), 0, null);
		        	}
		        }
		        //errors
		        else if(result.equals("nouser"))
		        {
		        	mMain.noti_popup(mMain.getString(R.string.notification),
                            mMain.getString(R.string.logo_error_serviceid_nouser), 0, null);
		        }
		        else if(result.equals("reserveduser"))
		        {
		        	mMain.noti_popup(mMain.getString(R.string.notification),
                            mMain.getString(R.string.logo_error_serviceid_nouser), 0, null);
		        	
		        }
		        else if(result.equals("useridfail"))
		        {
		        	// With captcha login types a wrong account also needs a new captcha, so one is
		        	// loaded.
		        	if(mNasDevice.m_loginType == 3 || mNasDevice.m_loginType == 4)
		        	{
		        		mMain.noti_popup(mMain.getString(R.string.notification),
                                mMain.getString(R.string.logo_error_login_idpw_with_captcha), 0, null);
		        		
		        		reloadCaptcha();
		        	}
		        	else
		        	{
		        		mMain.noti_popup(mMain.getString(R.string.notification),
                                mMain.getString(R.string.logo_error_login_idpw), 0, null);
		        	}
		        }
		        else if(result.equals("wrong_captcha_code"))
		        {
		        	// A new captcha is loaded before the popup for captcha login types.
		        	if(mNasDevice.m_loginType == 3|| mNasDevice.m_loginType == 4)
		        	{
		        		reloadCaptcha();
		        	}
		        	
		        	mMain.noti_popup(mMain.getString(R.string.notification),
                            mMain.getString(R.string.captcha_is_wrong), 0, null);
		        }
		        else if(result.equals("firmwareNotSupported"))
		        {
		        	// Shown when the firmware number is below the supported minimum.
		        	mMain.noti_popup(mMain.getString(R.string.notification),
		        					 mMain.getString(R.string.ipcam_low_nasversion), 0, null);
		        }
		        else if(result.equals("captchaNeeded"))
		        {
		        	// Loads a captcha and shows its input area; the next login press sends the
		        	// typed code.
		        	reloadCaptcha();
		        	login_captcha_layout.setVisibility(View.VISIBLE);
		        }
		        else{//exception
		        	mMain.noti_popup(mMain.getString(R.string.notification),
                            mMain.getString(R.string.logo_error_neterror), 0, null);
		        }
		        
		        // Runs on every result, so the overlay never stays up.
		        mMain.hideProgress();
		        
		    }
		}
		
		/**
		 * Saves the imported NAS cameras one at a time. Name clashes are resolved in the
		 * background, and each camera is handed to the UI thread through publishProgress for the
		 * database write. The worker waits until that write is done before taking the next camera.
		 */
		class NASRegisterThread extends AsyncTask<Void, ipCAM_Obj, Integer>
	    {
		    private ArrayList<ipCAM_Obj> mList;
		    /**
		     * Volatile so the worker sees the UI thread's write when it polls.
		     */
		    private volatile boolean bProcessed;
		    public NASRegisterThread(ArrayList<ipCAM_Obj> cams)
		    {
		    	mList = cams;
		    	bProcessed = false;
		    }
		    
		    @Override
		    protected void onPreExecute()
		    {
		    	super.onPreExecute();
		    	
		    	mMain.showProgress("캠을 등록 중 입니다");
		    }
		    
	        @Override
	        protected Integer doInBackground(Void... idxes)
	        {
	        	// With an empty list it returns at once and onPostExecute still closes the panel.
	        	if(mList != null && mList.size() > 0)
	        	{
	        		int nIndex;
	        		for(ipCAM_Obj t : mList)
	        		{
	        			boolean bRename;
	        			//name이 등록되어 있다면 이름 바꿔줘야함..
	        			if(mMain.isCamExist(t.mCamName))
	        			{
	        				// Tries the suffixes " (1)" to " (100)"; for example, if "Cam" and
	        				// "Cam (1)" are taken, the camera is saved as "Cam (2)".
	        				nIndex = 1;
	        				bRename = true;
	        				while(nIndex <= 100)
	        				{
	        					String s_nIdx = t.mCamName + " (" + nIndex + ")" ;
	        					
	        					bRename = mMain.isCamExist(s_nIdx)?true : false;
	        					
	        					if(bRename)
	        					{
	        						nIndex++;
	        						continue;
	        					}
	        					
	        					t.mCamName = s_nIdx;
	        					break;
	        				}
	        				
	        				//처리할 수 없는 케이스
	        				if(bRename)
	        				{
	        					// A camera for which all 100 suffixes are taken is skipped and not
	        					// saved.
	        					continue;
	        				}
	        			}
	        			
	        			// Reset before publishing, so the loop waits for this camera's write and
	        			// not the previous one.
	        			bProcessed = false;
	        			// The worker then polls every 50 ms until onProgressUpdate sets the flag.
	        			publishProgress(t);
	        			
	        			//wait until the UI thread has stored the camera
	        			while(!bProcessed)
	        			{
	        				try{
	        					Thread.sleep(50);
	        				}catch(Exception e)
	        				{
	        					
	        				}
	        			}
	        		}
	        	}
	        	
	        	return 0;
	        }
	         
	        @Override
	        protected void onProgressUpdate(ipCAM_Obj... rObj)
	        {
	        	// Inserts the camera with code 0, stores its NAS session, and only then releases
	        	// the waiting worker.
	        	mMain.registerCAM_to_DB(0, rObj[0]);
	        	MainActivity.getSetNASSession(1, rObj[0], rObj[0].m_session_id);
	        	bProcessed = true;
	        }
	        
	        @Override
	        protected void onPostExecute(Integer result)
	        {
	        	mMain.hideProgress();
	        	
	        	Toast.makeText(mMain, "IP CAM이 등록되었습니다", Toast.LENGTH_SHORT).show();
	        	// Closes the panel once the whole list has been processed, including skipped
	        	// cameras.
	        	exitRegisterManager();
	        }
	    }

    /**
     * Toggles one weekday of the motion-alarm filter. If no day is left checked it switches back
     * to every day; otherwise it stores the seven flags as a digit string.
     */
    class ClickAlarm_Handler implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The tag set in initLayout gives the day index 0 (Sunday) to 6 (Saturday).
            int pos = (Integer) v.getTag(); //get position value

            // Tags outside 0 to 6 are ignored.
            if(pos < 0 || pos >= 7) return;

            int value = 0;

            value = alarm_checked_day_array[pos];
            value = value == 1 ? 0 : 1;
            alarm_checked_day_array[pos] = value;
            alarm_img_days_array[pos].setImageResource(value == 1 ?
                                                               R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);

            //no day selected -> every day
            Boolean lock_day = true;
            // lock_day stays true only if every flag is 0.
            for(int lvalue : alarm_checked_day_array)
            {
                if(lvalue == 1)
                {
                    lock_day = false;
                    break;
                }
            }

            // With no day left checked, every day is selected and a null day list is stored.
            if(lock_day)
            {
                //every day check update image
                alarm_img_every_day.setImageResource(R.drawable.btn_bcheck_check);
                //초기화
                for(int i = 0; i < alarm_checked_day_array.length; i++)
                {
                    alarm_checked_day_array[i] = 0;
                    alarm_img_days_array[i].setImageResource(R.drawable.btn_bcheck_uncheck);
                }//for

                Utils.motion_alarm_days_storage(mMain, mSelectedCAMObj.serial, 1, null);//save storage days array list(default every)
            }
            else
            {
                alarm_img_every_day.setImageResource(R.drawable.btn_bcheck_uncheck);

                // Example: Monday and Friday checked gives "0100010".
                StringBuilder mBuilder = new StringBuilder();
                for(int mvalue : alarm_checked_day_array)
                {
                    mBuilder.append(mvalue);
                }
                //save storage days array list
                Utils.motion_alarm_days_storage(mMain, mSelectedCAMObj.serial, 1, mBuilder.toString());

            }
        }
    }	
    /**
     * Loads the alarm window from the "sh:sm:eh:em" text; if it cannot be read, 0:0 to 23:59 is
     * saved back as the default. It then loads the weekday string from storage and draws the
     * labels and check images.
     */
    private void initMotionAlarmRecvTime()
    {
        //initial Text view , time value-
        shour = 0;
        smin = 0;
        ehour = 0;
        emin = 0;
        boolean bParseOK = false;

        //parsing time string
        if(mSelectedCAMObj.motion_alarm_recv_time_range != null)
        {
            // A part that is not a number throws and leaves bParseOK false, so the default is
            // used.
            try
            {
                String[] sarr = mSelectedCAMObj.motion_alarm_recv_time_range.split(":");
                // At least four parts are needed; for example, "22:0:6:30" gives 22, 0, 6 and 30,
                // shown as "22", "00", "06" and "30".
                if(sarr != null && sarr.length > 3)
                {
                    shour = Integer.parseInt(sarr[0]);
                    smin = Integer.parseInt(sarr[1]);
                    ehour = Integer.parseInt(sarr[2]);
                    emin = Integer.parseInt(sarr[3]);

                    bParseOK = true;
                }
            }catch(Exception e)
            {

            }//try-catch
        }//if

        // The defaults are written to the database, so the next load parses them.
        if(!bParseOK)
        {
            shour = 0;
            smin = 0;
            ehour = 23;
            emin = 59;

            // Stored without zero padding, for example "0:0:23:59".
            mSelectedCAMObj.motion_alarm_recv_time_range = String.format("%d:%d:%d:%d", shour,smin,ehour,emin);
            mMain.register_iptime_cam_to_DB(3, mSelectedCAMObj);//update
        }
        tv_alarm_shour.setText(String.format("%02d",shour));
        tv_alarm_smin.setText(String.format("%02d",smin));
        tv_alarm_ehour.setText(String.format("%02d",ehour));
        tv_alarm_emin.setText(String.format("%02d",emin));
        
        //init day value
        Arrays.fill(alarm_checked_day_array, 0);
        // Weekday flags are read from Utils storage by camera serial.
        String av_days = Utils.motion_alarm_days_storage(mMain, mSelectedCAMObj.serial, 0, null);// get storage days array list
        alarm_img_every_day.setImageResource(R.drawable.btn_bcheck_uncheck);//every day reset..

        // Only a 7-character string is read; a character other than '1' counts as unchecked. Any
        // other length selects every day.
        if(av_days != null && av_days.length() == 7)
        {
            int count = 0;
            for(int i = 0; i < av_days.length(); i++)
            {
                int value = av_days.charAt(i) == '1'? 1 : 0;
                alarm_checked_day_array[i] = value;

                alarm_img_days_array[i].setImageResource(value == 1 ?
                                                                 R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);

                if(value == 1)
                    count++;
            }//for
            //update
            if(count <= 0)
            {
                // A stored string of all zeros selects every day and stores the null list.
                alarm_img_every_day.setImageResource(R.drawable.btn_bcheck_check);
                Utils.motion_alarm_days_storage(mMain, mSelectedCAMObj.serial, 1, null);// save storage days array list(every day)
            }
        }
        else
        {
            for(ImageView iv : alarm_img_days_array)
            {
                iv.setImageResource(R.drawable.btn_bcheck_uncheck);
            }

            alarm_img_every_day.setImageResource(R.drawable.btn_bcheck_check);
        }
    }

    //time picker window start/end
    void show_time_picker(final int final_mode)
    {
        // Mode 0 edits the start time and mode 1 the end time; the picker opens at the current
        // value in 24-hour form.
        int ihour = final_mode == 0 ? shour : ehour;
        int imin = final_mode == 0 ? smin : emin;

        // Every confirmed time saves the whole range at once; for example, a start of 7:05 stores
        // "7:5:23:59" if the end is 23:59.
        TimePickerDialog time_dlg = new TimePickerDialog(mMain,
                                                         android.R.style.Theme_Holo_Light_Dialog,
                                                         new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int h, int m)
            {
                if(final_mode == 0)
                {
                    shour = h;
                    smin = m;

                    tv_alarm_shour.setText(String.format("%02d",shour));
                    tv_alarm_smin.setText(String.format("%02d",smin));
                }
                else
                {
                    ehour = h;
                    emin = m;

                    tv_alarm_ehour.setText(String.format("%02d",ehour));
                    tv_alarm_emin.setText(String.format("%02d",emin));
                }

                // The range text is rebuilt from all four fields, so the side not being edited
                // keeps its value.
                mSelectedCAMObj.motion_alarm_recv_time_range = String.format("%d:%d:%d:%d", shour, smin, ehour, emin);
                mMain.register_iptime_cam_to_DB(3, mSelectedCAMObj);//update
            }
        }, ihour, imin, true);

        time_dlg.setTitle(final_mode == 0 ? "알람 수신 시작 시간" : "알람 수신 종료 시간");
        Window dialogWindow = time_dlg.getWindow();

        // Makes the dialog window background transparent when the dialog has a window.
        if(dialogWindow != null)
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        time_dlg.show();
    }

    /**
     * Rows for discovered_list. Discovery rows show the icon, model and IP; NAS rows show the name
     * and a checkbox. getItem returns null and getItemId 0, so callers index discovered_list
     * directly.
     */
    private class CamAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return discovered_list.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if(convertView == null)
            {
                // Inflated with a null parent. The checkbox listener is attached once per new row
                // and reused when the row is recycled.
                convertView = ((LayoutInflater) mMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.cam_list_item, null);
                holder = new ViewHolder();
                holder.nas_cam_check_layout = (LinearLayout) convertView.findViewById(R.id.nas_cam_check_layout);
                holder.checkIconView = (ImageView) convertView.findViewById(R.id.check_icon);
                holder.iconView = (ImageView) convertView.findViewById(R.id.main_icon);
                holder.modelText = (TextView) convertView.findViewById(R.id.cam_name);
                holder.addressText = (TextView) convertView.findViewById(R.id.cam_address);
                // The listener gets the current position through tags refreshed in getView, not
                // through a captured position, because a recycled row shows different positions.
                holder.nas_cam_check_layout.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ImageView checkIcon = (ImageView) v.getTag();
                        int index = (Integer) checkIcon.getTag();
                        // The int is boxed, so indexOf searches by value, while remove(int)
                        // removes by position, which is why the position from indexOf is passed.
                        int listIdx = nascam_checklist.indexOf(index);

                        if(listIdx == -1)
                        {
                            nascam_checklist.add(index);
                            checkIcon.setImageResource(R.drawable.btn_bcheck_check);

                            // Checking the last unchecked row also turns on the check-all icon.
                            if(nascam_checklist.size() == discovered_list.size())
                            {
                                bCheckAll_NAS_CAM = true;
                                checkall_nascam.setImageResource(R.drawable.btn_bcheck_check);
                            }
                        }
                        else
                        {
                            // Any uncheck turns check-all off.
                            nascam_checklist.remove(listIdx);
                            checkIcon.setImageResource(R.drawable.btn_bcheck_uncheck);
                            bCheckAll_NAS_CAM = false;
                            checkall_nascam.setImageResource(R.drawable.btn_bcheck_uncheck);
                        }
                    }
                });
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            ipCAM_Obj obj = discovered_list.get(position);

            // Only the selected row gets the highlight color; every other row is reset to white,
            // because recycled views keep their old background.
            if(mLastSelectedIndex != -1 && position == mLastSelectedIndex)
                convertView.setBackgroundColor(selectedColor);
            else
                convertView.setBackgroundColor(Color.WHITE);

            // Discovery rows hide the checkbox and show the address; every other mode shows NAS
            // rows.
            if(mMode == 0)
            {
                int icon = R.drawable.cam_list;
                if(obj.bipTIME_CAM)
                {
                    icon = R.drawable.cam_list_iptime;
                    // Model names ending in "c200e", in any case, get their own icon; other
                    // bipTIME_CAM cameras get the generic one.
                    if(obj.modelName != null && obj.modelName.toLowerCase().endsWith("c200e"))
                        icon = R.drawable.cam_list_iptime_c200e;
                }
                holder.iconView.setImageResource(icon);
                holder.nas_cam_check_layout.setVisibility(View.GONE);
                holder.addressText.setVisibility(View.VISIBLE);

                // bipTIME_CAM cameras with an ONVIF-reported name show it in parentheses after the
                // model.
                String model_str = obj.bipTIME_CAM && obj.efm_cam_name_from_onvif != null
                                   && obj.efm_cam_name_from_onvif.length() > 0
                                   ? prefix_model + " " + obj.modelName + " (" + obj.efm_cam_name_from_onvif + ")"
                                   : prefix_model + " " + obj.modelName;
                holder.modelText.setText(model_str);
                holder.addressText.setText(prefix_ipaddr + " " + obj.ipCamAddr);
                holder.modelText.setGravity(Gravity.BOTTOM);
            }
            else
            {
                holder.addressText.setVisibility(View.GONE);
                holder.nas_cam_check_layout.setVisibility(View.VISIBLE);
                holder.modelText.setText(obj.mCamName);
                holder.iconView.setImageResource(R.drawable.cam_list);

                // The check icon is redrawn from nascam_checklist on each bind, so recycled rows
                // show the right state.
                int listIdx = nascam_checklist.indexOf(position);
                holder.checkIconView.setImageResource(listIdx != -1 ? R.drawable.btn_bcheck_check
                                                                    : R.drawable.btn_bcheck_uncheck);
                holder.modelText.setPadding(0, 0, 0, 0);
                // The position goes on the check icon, and the icon goes on its layout, for the
                // click listener to read.
                holder.checkIconView.setTag(position);
                holder.nas_cam_check_layout.setTag(holder.checkIconView);
                holder.modelText.setGravity(Gravity.CENTER);
            }

            return convertView;
        }

        /**
         * Always returns null; rows are read from discovered_list by position.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }
    }

    /**
     * Caches each row's views so getView does not look them up again when a view is recycled.
     */
    private class ViewHolder
    {
        TextView addressText;
        ImageView checkIconView;
        ImageView iconView;
        TextView modelText;
        LinearLayout nas_cam_check_layout;
    }
}
