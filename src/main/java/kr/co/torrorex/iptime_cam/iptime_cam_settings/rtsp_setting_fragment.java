/*
 * Handles the camera's RTSP settings: the internal RTSP port (554 or a typed value), whether the
 * RTSP server is on, and the external RTSP port with its registration mode. Values are read from
 * mMain.settings when the view is built. Edits only enable the matching apply buttons when they
 * differ from the stored values. Each apply runs an ActionThread that posts the change to the
 * camera's CGI endpoint and, on success, writes the new value back into mMain.settings on the UI
 * thread. Outside a public-IP environment a PortCheckThread asks the camera to scan the external
 * port, and a changed external port or mode needs a successful scan before it can be applied.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.iptimeCAM_settings;

public class rtsp_setting_fragment extends Fragment implements View.OnClickListener
{
    /**
     * Registration modes, also used as indexes into port_check_mode_array and the dialog choices.
     * Their values 0, 1 and 2 equal PortCheckThread's CHECK_EXT_BOTH, CHECK_EXT_HTTP and
     * CHECK_EXT_RTSP, which the request builders compare the mode against: 0 sends upnp_auto, 1
     * upnp_manual and 2 pforward_manual.
     */
    static final int CHECK_PORT_MODE_UPNP_AUTO = 0;
    static final int CHECK_PORT_MODE_UPNP_MANUAL = 1;
    static final int CHECK_PORT_MODE_PFORWARD = 2;

    ImageView img_default_rtsp, img_rtsp_use, img_rtsp_not_use, waiting_ext_rtsp;
    Button btn_port_apply, btn_rtsp_op_apply, btn_ext_port_apply;
	EditText edit_rtsp, edit_ext_rtsp;
	LinearLayout use_default_rtsp_layout, rtsp_op_layout, ext_ports_layout;
	LinearLayout radio_rtsp_use, radio_rtsp_not_use, rtsp_ext_url_layout, ext_ports_layout_ui, public_ip_layout;
	TextView tv_port_mode_rtsp, tv_ext_rtsp_status, tv_rtsp_ext_url_1, tv_rtsp_ext_url_2;
	TextView tv_rtsp_streaming_url_1, tv_rtsp_streaming_url_2;
	Button btn_port_apply_2, btn_rtsp_op_apply_2, btn_port_ext_rtsp_check;
	String main_stream_url_path, sub_stream_url_path;
	InputMethodManager imm;
    protected NotiPopup mNotiPopup;
	
    /**
     * Passed to ActionThread so that run() picks which of the three requests to send.
     */
    final int THREAD_MODE_SET_PORT = 1;
    final int THREAD_MODE_SET_RTSP_OP = 2;
    final int THREAD_MODE_SET_EXT_PORTS = 3;
    
    /**
     * Labels indexed by ext_rtsp_port_check_mode, so their order must follow the CHECK_PORT_MODE_
     * values.
     */
    final String[] port_check_mode_array = {
    		"UPnP 자동등록",
    		"UPnP 수동등록",
    		"포트포워드 수동등록"
    };
    
	ActionThread mActionThread = null;

    MainActivity mMain;
    /**
     * Set in onDestroyView; PortCheckThread reads it before posting UI work, so a late scan result
     * doesn't touch the views of a destroyed view.
     */
    boolean bFragmentDestroyed = false;

    /**
     * True while the checkbox forces port 554; the field is then disabled and shows 554.
     */
    boolean bUseDefaultRtspPort = true;
    /**
     * Port that the next THREAD_MODE_SET_PORT request sends; onClick sets it only after
     * validation, and it stays -1 until then.
     */
    private int mRtsp_port = -1;
    /**
     * 1 means on and 0 means off; -1 means the settings carry no value, which hides the on/off and
     * external sections.
     */
    int nUseRtsp = -1;
    /**
     * Last text typed in edit_rtsp, kept so that unticking the default box restores it instead of
     * leaving 554.
     */
    String last_input_rtsp;
    /**
     * Pending external port and mode, not yet saved; they are compared with mMain.settings to
     * decide whether apply is enabled and whether a new scan is needed.
     */
    int ext_rtsp_port = -1, ext_rtsp_port_check_mode = CHECK_PORT_MODE_UPNP_AUTO;
    /**
     * bNeedCheckExt_rtsp_port blocks the external apply until a scan succeeds after the port or
     * mode changed. bPort_restart_required makes a running scan start another one when it
     * finishes.
     */
    boolean bNeedCheckExt_rtsp_port = false, bPort_restart_required = false;
    
    PortCheckThread mPortCheckThread;
    /**
     * True when settings report ipType "public"; in that case no scan runs and public_ip_layout
     * replaces the external port controls.
     */
    boolean mb_public_ip_env = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to MainActivity; every method reaches the settings, the camera object
        // and the popups through mMain.
        mMain = (MainActivity) context;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imm = (InputMethodManager) mMain.getSystemService(Context.INPUT_METHOD_SERVICE);
		
        View v = inflater.inflate(R.layout.iptime_setting_rtsp_settings, container, false);
        bFragmentDestroyed = false;
        
        // RTSP Port
        edit_rtsp = (EditText)v.findViewById(R.id.edit_rtsp);
        // watcher_port re-evaluates the port apply buttons on every edit, including the setText
        // calls made by enableRtspEdit.
        edit_rtsp.addTextChangedListener(watcher_port);
        
        tv_rtsp_streaming_url_1 = (TextView)v.findViewById(R.id.tv_rtsp_streaming_url_1);
        tv_rtsp_streaming_url_2 = (TextView)v.findViewById(R.id.tv_rtsp_streaming_url_2);
        
        use_default_rtsp_layout = (LinearLayout)v.findViewById(R.id.use_default_rtsp_layout);
        img_default_rtsp = (ImageView)v.findViewById(R.id.img_default_rtsp);
        use_default_rtsp_layout.setOnClickListener(this);

        btn_port_apply = (Button)v.findViewById(R.id.btn_port_apply);
        btn_port_apply.setOnClickListener(this);
        // All apply buttons start disabled; only the change checks and successful scans enable
        // them.
        btn_port_apply.setEnabled(false);
        
        btn_port_apply_2 = (Button)v.findViewById(R.id.btn_port_apply_2);
        btn_port_apply_2.setOnClickListener(this);
        btn_port_apply_2.setEnabled(false);

        btn_rtsp_op_apply = (Button)v.findViewById(R.id.btn_rtsp_op_apply);
        btn_rtsp_op_apply.setOnClickListener(this);
        btn_rtsp_op_apply.setEnabled(false);
        
        btn_rtsp_op_apply_2 = (Button)v.findViewById(R.id.btn_rtsp_op_apply_2);
        btn_rtsp_op_apply_2.setOnClickListener(this);
        btn_rtsp_op_apply_2.setEnabled(false);
        
        // On screens narrower than 360dp, for example 320dp, the inline apply buttons become
        // INVISIBLE (they keep their space) and the _2 buttons are shown instead. Both ids share
        // one onClick branch.
        boolean bWideScreen = mMain.getResources().getConfiguration().screenWidthDp >= 360;

        btn_port_apply.setVisibility( bWideScreen ? View.VISIBLE : View.INVISIBLE );
        btn_port_apply_2.setVisibility( bWideScreen ? View.GONE : View.VISIBLE );

        btn_rtsp_op_apply.setVisibility( bWideScreen ? View.VISIBLE : View.INVISIBLE );
        btn_rtsp_op_apply_2.setVisibility( bWideScreen ? View.GONE : View.VISIBLE );

        // Seeded before initUI_with_data, so that for a non-default stored port enableRtspEdit
        // fills the field with that port.
        last_input_rtsp = mMain.settings.rtspPort;

        // external
        ext_ports_layout = (LinearLayout)v.findViewById(R.id.ext_ports_layout);
        waiting_ext_rtsp = (ImageView)v.findViewById(R.id.waiting_ext_rtsp);
        edit_ext_rtsp = (EditText)v.findViewById(R.id.edit_ext_rtsp);
        edit_ext_rtsp.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String input = edit_ext_rtsp.getText().toString();
				// Empty or non-numeric text leaves ext_rtsp_port at its previous value. Clearing
				// the field therefore keeps the last number for the change check.
				try { ext_rtsp_port = Integer.parseInt(input); } catch (Exception e) {}
				checkChangesOnExtPort();
			}
		});
        
        tv_port_mode_rtsp = (TextView)v.findViewById(R.id.tv_port_mode_rtsp);
        tv_port_mode_rtsp.setOnClickListener(this);
        
        btn_port_ext_rtsp_check = (Button)v.findViewById(R.id.btn_port_ext_rtsp_check);
        btn_port_ext_rtsp_check.setOnClickListener(this);
        
        tv_ext_rtsp_status = (TextView)v.findViewById(R.id.tv_ext_rtsp_status);
        
        btn_ext_port_apply = (Button)v.findViewById(R.id.btn_ext_port_apply);
        btn_ext_port_apply.setEnabled(false);
        btn_ext_port_apply.setOnClickListener(this);

        // rtsp op
        rtsp_op_layout = (LinearLayout)v.findViewById(R.id.rtsp_op_layout);
        radio_rtsp_use = (LinearLayout)v.findViewById(R.id.radio_rtsp_use);
        radio_rtsp_not_use = (LinearLayout)v.findViewById(R.id.radio_rtsp_not_use);
        img_rtsp_not_use = (ImageView)v.findViewById(R.id.img_rtsp_not_use);
        img_rtsp_use = (ImageView)v.findViewById(R.id.img_rtsp_use);
        radio_rtsp_use.setOnClickListener(this);
        radio_rtsp_not_use.setOnClickListener(this);

        rtsp_ext_url_layout = (LinearLayout)v.findViewById(R.id.rtsp_ext_url_layout);
        tv_rtsp_ext_url_1 = (TextView)v.findViewById(R.id.tv_rtsp_ext_url_1);
        tv_rtsp_ext_url_2 = (TextView)v.findViewById(R.id.tv_rtsp_ext_url_2);
        
		// update data to views
        nUseRtsp = mMain.settings.nUseRtsp;
        mb_public_ip_env = false;
        
        // layout for public ip
        public_ip_layout = (LinearLayout)v.findViewById(R.id.public_ip_layout);
        ext_ports_layout_ui = (LinearLayout)v.findViewById(R.id.ext_ports_layout_ui);
        // With no RTSP state in settings, the on/off and external sections are hidden and no scan
        // starts.
        if (nUseRtsp != -1) {
            img_rtsp_not_use.setImageResource( nUseRtsp==1 ? R.drawable.ic_radio_off : R.drawable.ic_radio_on );
            img_rtsp_use.setImageResource( nUseRtsp==1 ? R.drawable.ic_radio_on : R.drawable.ic_radio_off );
            
            ext_rtsp_port_check_mode = mMain.settings.ext_rtsp_port_check_mode;
            // The stored mode is used directly as an index into the labels.
            tv_port_mode_rtsp.setText(port_check_mode_array[ext_rtsp_port_check_mode]);
            
            ext_rtsp_port = mMain.settings.ext_rtsp_port;
            mb_public_ip_env = (mMain.settings.ipType != null && mMain.settings.ipType.equals("public"));
            
            // set_port_check_mode runs first because its setText fires the external watcher. That
            // fixes ext_rtsp_port (in UPnP auto mode, to the camera's auto port) before the scan
            // reads it.
            if ( !mb_public_ip_env ) {
            	set_port_check_mode();
            	startPortCheck();
            }

            ext_ports_layout_ui.setVisibility( mb_public_ip_env ? View.GONE : View.VISIBLE );
            public_ip_layout.setVisibility( mb_public_ip_env ? View.VISIBLE : View.GONE );

        }
        else {
        	rtsp_op_layout.setVisibility(View.GONE);
        	ext_ports_layout.setVisibility(View.GONE);
        }
        
		initUI_with_data();

		return v;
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
    	// The flag is set before teardown so that a scan result arriving later is ignored.
    	// cancelPrevThread marks a running ActionThread stopped and hides its progress dialog.
    	bFragmentDestroyed = true;
    	hideKeyboard();
        super.onDestroyView();
        cancelPrevThread();
    }

    /**
     * Shows a NotiPopup and keeps it in mNotiPopup; a confirm listener is attached only when one
     * is given.
     */
    public void warning_popup(String title, String msg, int type, View.OnClickListener confirmClickListener) {
        mNotiPopup = new NotiPopup(mMain, title, msg, type);
        
        if ( confirmClickListener!=null )
        	mNotiPopup.setConfirmClickListener(confirmClickListener);
        
        mNotiPopup.show();
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	    case R.id.use_default_rtsp_layout:
	    	// Toggling swaps the field text between 554 and the last typed value through
	    	// enableRtspEdit.
	    	bUseDefaultRtspPort = !bUseDefaultRtspPort;
	    	enableRtspEdit();
	    	break;
	    case R.id.btn_port_apply:
	    case R.id.btn_port_apply_2:
	    	{
	    		// For example, "8554" is accepted. "0", "70000" or an empty field (which leaves
	    		// -1) shows the range popup, and nothing is sent.
	    		if ( !bUseDefaultRtspPort ) {
		    		String rtsp = edit_rtsp.getText().toString();
		        	int rtsp_port = -1;
		    		try { rtsp_port = Integer.parseInt(rtsp); } catch (Exception e) {
		    		}
		    		
		    		if ( rtsp_port < 1 || rtsp_port > 65535 ) {
						// popup noti
						mMain.noti_popup(getString(R.string.notification), "RTSP 포트번호를 1 ~ 65535 범위로 입력하세요", 0, null);
						return;
		    		}
		    		
				    mRtsp_port = rtsp_port;
	    		}
	    		else {
	    			// With the default box ticked, the typed text is ignored and 554 is sent.
	    			mRtsp_port = 554;
	    		}
			    doAction(THREAD_MODE_SET_PORT);
	    	}
		    break;
	    case R.id.btn_rtsp_op_apply:
	    case R.id.btn_rtsp_op_apply_2:
		    doAction(THREAD_MODE_SET_RTSP_OP);
	    	break;
	    case R.id.radio_rtsp_use:
	    	// Clicking the already selected radio returns early. Otherwise checkChangesOnRtspOp
	    	// compares the choice with the stored value, so choosing the stored option again
	    	// disables apply.
	    	if ( nUseRtsp == 1 ) return;
	    	nUseRtsp = 1;
	    	img_rtsp_not_use.setImageResource(R.drawable.ic_radio_off);
	    	img_rtsp_use.setImageResource(R.drawable.ic_radio_on);
	    	checkChangesOnRtspOp();
	    	break;
	    case R.id.radio_rtsp_not_use:
	    	if ( nUseRtsp == 0 ) return;
	    	nUseRtsp = 0;
	    	img_rtsp_not_use.setImageResource(R.drawable.ic_radio_on);
	    	img_rtsp_use.setImageResource(R.drawable.ic_radio_off);
	    	checkChangesOnRtspOp();
	    	break;
	    case R.id.tv_port_mode_rtsp:
	    	popup_select("등록방식", port_check_mode_array);
	    	break;
	    case R.id.btn_port_ext_rtsp_check:
	    	// The typed text is validated before a scan is requested.
	    	if ( !check_ext_port_range() ) return;
	    	startPortCheck();	
	    	break;
	    case R.id.btn_ext_port_apply:
	    	// Apply is refused after any change to port or mode until a scan has succeeded;
	    	// PortCheckThread.noti_result clears the flag.
	    	if ( bNeedCheckExt_rtsp_port ) {
		    	mMain.noti_popup(getString(R.string.notification), "RTSP 포트상태 확인이 필요합니다", 0, null);
	    		return;
	    	}
	    	
	    	if ( !check_ext_port_range() ) return;
	    	doAction(THREAD_MODE_SET_EXT_PORTS);
	    	break;
		}
	}
	
	/**
	 * Re-parses the field into a local that shadows the field of the same name, so it validates
	 * what is shown rather than the last parsable value. For example, "0" or an empty field gives
	 * the range popup. "80", while the stored external HTTP port is 80, gives the clash popup. The
	 * clash check only runs when the value is in range, so at most one popup appears.
	 */
	private boolean check_ext_port_range(){
    	String sPort = edit_ext_rtsp.getText().toString();
    	int ext_rtsp_port = -1;
		try { ext_rtsp_port = Integer.parseInt(sPort); } catch (Exception e) {
		}
		
		boolean bInRange = false;
		if ( ext_rtsp_port > 0 && ext_rtsp_port <= 65535 ) {
			bInRange = true;
		}
		else {
			// popup noti
			mMain.noti_popup(getString(R.string.notification), "포트번호는 1 ~ 65535 범위로 입력하세요", 0, null);
		}
		
		if ( bInRange ) {
			// ext_rtsp_port,ext_http_port는 다른값이어야 함
			int ext_http_port = mMain.settings.ext_http_port;
			if ( ext_rtsp_port == ext_http_port ) {
				mMain.noti_popup(getString(R.string.notification), "RTSP 외부포트와 HTTP 외부포트 번호가 동일합니다. 다른 값을 입력하세요.", 0, null);
				bInRange = false;
			}
		}
		
		return bInRange;
	}
	
	/**
	 * Only a thread that is still running is stopped and dropped.
	 */
	void cancelPrevThread() {
		if (mActionThread!=null) {
			if (mActionThread.isAlive()) {
				mActionThread.setStop();
				mMain.hideProgress();
				mActionThread = null;
			}
		}
	}
	
	private void hideKeyboard() {
		// imm is null until onCreateView has run.
		if (imm==null) return;
		
		if ( edit_rtsp.hasFocus() ) {
    		imm.hideSoftInputFromWindow(edit_rtsp.getWindowToken(), 0);
    	}
		if ( edit_ext_rtsp.hasFocus() ) {
    		imm.hideSoftInputFromWindow(edit_ext_rtsp.getWindowToken(), 0);
    	}
	}

	/**
	 * The ActionThread constructor shows the progress dialog on this calling thread before the
	 * thread starts.
	 */
	void doAction(int mode) {
		hideKeyboard();
		mActionThread = new ActionThread(mode);
		mActionThread.start();
	}

	void initUI_with_data() {
		// Default mode is derived from the stored port string being exactly "554". enableRtspEdit
		// then fills the field to match.
		bUseDefaultRtspPort = mMain.settings.rtspPort.equals("554");
		enableRtspEdit();
		
		main_stream_url_path = get_streaming_url_path(mMain.settings.rtsp_stream_url_0);
		sub_stream_url_path = get_streaming_url_path(mMain.settings.rtsp_stream_url_1);
		
		// URLs follow the stored on/off state, not the pending nUseRtsp.
		boolean rtsp_not_used = (mMain.settings.nUseRtsp == 0);
		
		set_internal_rtsp_streaming_url(rtsp_not_used);
		set_ext_rtsp_streaming_url(rtsp_not_used);
	}

	void checkChangesOfValues(int changed_field) {
    	// The comparison is on text, so "0554" against a stored "554" counts as a change.
    	boolean changed_rtsp_port = !edit_rtsp.getText().toString().equals(mMain.settings.rtspPort);
    	
		btn_port_apply.setEnabled(changed_rtsp_port);
		btn_port_apply_2.setEnabled(changed_rtsp_port);
	}

	private void checkChangesOnRtspOp() {
		btn_rtsp_op_apply.setEnabled(mMain.settings.nUseRtsp != nUseRtsp);
		btn_rtsp_op_apply_2.setEnabled(mMain.settings.nUseRtsp != nUseRtsp);
	}

	private void checkChangesOnExtPort() {
		// For example, with a stored port of 10554 in mode 0, typing 10555 makes both values true.
		// Apply becomes enabled, but pressing it gives the "check needed" popup until a scan
		// succeeds.
		bNeedCheckExt_rtsp_port = mMain.settings.ext_rtsp_port_check_mode != ext_rtsp_port_check_mode
							|| mMain.settings.ext_rtsp_port != ext_rtsp_port;
		
		boolean changed = bHasBeenChanged_ext_port();
		btn_ext_port_apply.setEnabled(changed);
	}

	private boolean bHasBeenChanged_ext_port() {
		return mMain.settings.ext_rtsp_port_check_mode != ext_rtsp_port_check_mode
				|| mMain.settings.ext_rtsp_port != ext_rtsp_port;
	}
	
	final TextWatcher watcher_port = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			checkChangesOfValues(1);
		}
    	
    };
    
    void enableRtspEdit() {
    	edit_rtsp.setEnabled(!bUseDefaultRtspPort);
    	edit_rtsp.setBackgroundResource( bUseDefaultRtspPort ? R.drawable.edit_disabled : R.drawable.edit_normal_text );
    	img_default_rtsp.setImageResource( bUseDefaultRtspPort ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck );
    	
    	if ( bUseDefaultRtspPort ) {
    		// The typed text is saved before it is overwritten. Both setText calls fire
    		// watcher_port: with a stored port of 8554, ticking default shows 554 and enables
    		// apply.
    		last_input_rtsp = edit_rtsp.getText().toString();
    		edit_rtsp.setText( "554" );
    	}
		else {
			edit_rtsp.setText(last_input_rtsp);
		}
    }
	
    private void startPortCheck() {
    	// Resets bPort_restart_required because this call is the restart it asked for. The spinner
    	// and disabled controls stay until PortCheckThread.noti_result re-enables them.
    	if (mb_public_ip_env) return; // no check
    	
    	bPort_restart_required = false;
    	
    	startAnimation(waiting_ext_rtsp, true);
    	tv_ext_rtsp_status.setText("포트상태 확인중");
    	
    	enable_ext_port_layout(false);

		// check ext port status
		mPortCheckThread = new PortCheckThread();
		mPortCheckThread.start();
	}
    
    void enable_ext_port_layout(boolean enabled) {
    	btn_port_ext_rtsp_check.setEnabled(enabled);
    	tv_port_mode_rtsp.setEnabled(enabled);

    	if ( enabled )
    	{
    		// In UPnP auto mode the field stays disabled, since the port comes from the camera.
    		if (ext_rtsp_port_check_mode != PortCheckThread.CHECK_EXT_BOTH) {
    			edit_ext_rtsp.setEnabled(enabled);
    			edit_ext_rtsp.setBackgroundResource(R.drawable.edit_normal_text);
    		}
    		
    		// Apply is re-enabled only if the pending port or mode differs from the stored one.
    		btn_ext_port_apply.setEnabled(bHasBeenChanged_ext_port());
    	}
    	else {
    		edit_ext_rtsp.setEnabled(false);
    		edit_ext_rtsp.setBackgroundResource(R.drawable.edit_disabled);
    		btn_ext_port_apply.setEnabled(false);
    	}
    }
    
    Animation getRotationAni() {
    	return AnimationUtils.loadAnimation(mMain, R.anim.rotate);
    }
    /**
     * true shows the view and starts the rotate animation; false clears any animation and hides
     * the view.
     */
    void startAnimation(View v, boolean bStart) {

    	if ( bStart ) {
    		v.setVisibility(View.VISIBLE);
    		v.startAnimation(getRotationAni());
    	}
    	else {
			if(v.getAnimation() != null)
				v.clearAnimation();

			v.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Sends one apply request off the UI thread. It is built on the UI thread by doAction, and its
     * result is posted back through runOnUiThread.
     */
    class ActionThread extends Thread {
		private ArrayList<iptimeCAM_settings.IPBLockElem> mUpateArrayList = null;
		private int m_nMode;
		private boolean bStop = false;
		public ActionThread(int nMode) {
			mMain.showProgress("설정을 적용 중 입니다");
			
			bStop = false;
			m_nMode = nMode;
		}
		
		public void setStop() {
			bStop = true;
		}

		@Override
		public void run() {
			
			String iptimeCAM_url;
			if ( mMain.mCurrentCamObj.iptimeCAM_connected_external )
				iptimeCAM_url = String.format("http://%s.iptimecam.com:%d", mMain.mCurrentCamObj.iptimeCAM_ddns_host, mMain.mCurrentCamObj.iptimeCAM_ext_http_port);
			else
				iptimeCAM_url = String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);
			
			String result = null;

			switch(m_nMode) {
			case THREAD_MODE_SET_PORT:
				// rtsp port change
				result = set_port(iptimeCAM_url);
				break;
			case THREAD_MODE_SET_RTSP_OP:
				result = set_rtsp_op(iptimeCAM_url);
				break;
			case THREAD_MODE_SET_EXT_PORTS:
				result = set_ext_ports(iptimeCAM_url);
				break;
			}
			
			// Any reply containing "ok" gives 0 (success). Exactly "need_captcha" gives -5, other
			// text gives 1 (setting failed), and null, which includes an unknown mode, gives -1
			// (communication failure).
			int final_code = 1;
			if ( result!=null ) {
				if ( result.contains("ok") )
					final_code = 0;
				else if ( result.equals("need_captcha") )
					final_code = -5;
			}
			else final_code = -1;
			
			noti_result(final_code);
		}
		
		String set_port(String iptimeCAM_url) {
			iptimeCAM_url += "/cgi/iux_set.cgi";
	    	
	    	// The stored HTTP port is sent alongside, so the request carries both ports.
	    	String param = "tmenu=network&smenu=general&service_name=ApplyPort&" + "RTSPPort=" + mRtsp_port + "&HTTPPort=" + mMain.settings.httpPort;

	    	String result = postQuery(iptimeCAM_url, param, 30000);

			return result;
		}
		
		String set_rtsp_op(String iptimeCAM_url) {
			iptimeCAM_url += "/cgi/iux_set.cgi";
	    	
	    	String param = "tmenu=network&smenu=general&service_name=ApplyRtspOp" + "&rtspOp=" + nUseRtsp;
	    	
	    	String result = postQuery(iptimeCAM_url, param, 30000);
			
			return result;
		}
		
		String set_ext_ports(String iptimeCAM_url) {
			iptimeCAM_url += "/cgi/iux_set.cgi";
			
			StringBuilder param = new StringBuilder();
			
			// Both external ports and both modes are sent. The HTTP ones come from stored
			// settings, so only the RTSP part changes.
			param.append("tmenu=network&smenu=general&service_name=ApplyExtPort&exrtsp=");
	    	param.append(ext_rtsp_port);
	    	param.append("&exhttp=");
	    	param.append(mMain.settings.ext_http_port);
	    	
	    	param.append("&rtsp_mode=");
	    	switch ( ext_rtsp_port_check_mode ) {
	    	case PortCheckThread.CHECK_EXT_HTTP:
	    		param.append("upnp_manual");
	    		break;
	    	case PortCheckThread.CHECK_EXT_RTSP:
	    		param.append("pforward_manual");
	    		break;
	    	default:
	    		param.append("upnp_auto");
	    		break;
	    	}
	    	
	    	param.append("&http_mode=");
	    	switch ( mMain.settings.ext_http_port_check_mode ) {
	    	case PortCheckThread.CHECK_EXT_HTTP:
	    		param.append("upnp_manual");
	    		break;
	    	case PortCheckThread.CHECK_EXT_RTSP:
	    		param.append("pforward_manual");
	    		break;
	    	default:
	    		param.append("upnp_auto");
	    		break;
	    	}
	    	
	    	final String result = postQuery(iptimeCAM_url, param.toString(), 30000);

			return result;
		}
		
		String postQuery(String url, String param, int nTimeout) {
            // Sends the request with the session id returned by getSetNASSession with 0. If the
            // reply carries the session-timeout marker, the session is refreshed once:
            // "need_captcha" is passed up, and "fail" is returned as the result, giving final_code
            // 1. Any other value is stored as the new session id, and the request is sent once
            // more.
            mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);

            // send config request
            String result = iptimeCamConnection.sendviaHttpURLConnectionPost(url, param, 12000, nTimeout, mMain.mCurrentCamObj.m_session_id);

            if(result!=null && result.contains("//session_timeout")) {
                result = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);
                if(result!=null) {
                	if(result.equals("need_captcha")) {
                    	return "need_captcha";
                	}
                	
                	if(!result.equals("fail")) {
                    	// session key is updated!
                        mMain.mCurrentCamObj.m_session_id = result;
                        MainActivity.getSetNASSession(1, mMain.mCurrentCamObj, result); // save session

                        // send config request
                        result = iptimeCamConnection.sendviaHttpURLConnectionPost(url, param, 12000, nTimeout, mMain.mCurrentCamObj.m_session_id);
                	}
                }
            }
            
			return result;
		}

		/**
		 * Requests the general network config; the reply is not used.
		 */
		void update_info(String iptimeCAM_url) {
			iptimeCamConnection.sendViaHttpURLConnection(iptimeCAM_url + "/cgi/iux_get.cgi?tmenu=network&smenu=general&act=config", 10000, 15000, mMain.mCurrentCamObj.m_session_id);
		}

		void noti_result(final int final_code) {
	    	// A stopped thread skips all UI work; cancelPrevThread has hidden the progress dialog
	    	// shown in its constructor. The network request itself is not interrupted.
	    	if ( bStop ) return;
	    	
	    	mMain.runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			mMain.hideProgress();
	    			if ( final_code == -5 )
	    				mMain.settingManager.showCaptchaUI();
	    			else if ( final_code == 0 ){ 
	    				if ( m_nMode == THREAD_MODE_SET_PORT ) {
			    			// The new port is written to the camera object, the DB and settings,
			    			// so later change checks compare against it.
			    			mMain.mCurrentCamObj.iptimeCAM_rtsp_port = mRtsp_port;
			    			mMain.register_iptime_cam_to_DB(2, mMain.mCurrentCamObj);
			    			mMain.settings.rtspPort = String.valueOf(mRtsp_port);
			    			btn_port_apply.setEnabled(false);
			    			btn_port_apply_2.setEnabled(false);
			    			
			    			// A rescan happens only when the external section is in use. If a scan
			    			// is still running, it is flagged to restart on finishing instead of
			    			// starting a second thread.
			    			if ( nUseRtsp != -1 && !mb_public_ip_env ) {
			    				// restart port check
			    				if ( mPortCheckThread!=null && mPortCheckThread.isAlive() ) {
			    					bPort_restart_required = true;
			    				}
			    				else startPortCheck();
			    			}
			    			
			    			set_internal_rtsp_streaming_url( nUseRtsp==0 ? true : false );
				    	}
	    				else if ( m_nMode == THREAD_MODE_SET_RTSP_OP ) {
	    					mMain.settings.nUseRtsp = nUseRtsp;
	    					checkChangesOnRtspOp();
	    					
	    					boolean rtsp_not_used = (mMain.settings.nUseRtsp==0);
	    					set_internal_rtsp_streaming_url(rtsp_not_used);
	    					set_ext_rtsp_streaming_url(rtsp_not_used);
	    					
	    					if ( !mb_public_ip_env ) {
			    				// restart port check
			    				if ( mPortCheckThread!=null && mPortCheckThread.isAlive() ) {
			    					bPort_restart_required = true;
			    				}
			    				else startPortCheck();
		    				}
	    				}
				    	else if ( m_nMode == THREAD_MODE_SET_EXT_PORTS ) {
				    		// Commits the pending mode and port. Apply is only reachable after a
				    		// successful scan, and the flag is cleared to match.
				    		mMain.settings.ext_rtsp_port_check_mode = ext_rtsp_port_check_mode;
				    		mMain.settings.ext_rtsp_port = ext_rtsp_port;
				    		bNeedCheckExt_rtsp_port = false;
				    		btn_ext_port_apply.setEnabled(false);
				    		
				    		set_ext_rtsp_streaming_url( nUseRtsp==0 ? true : false );
				    	}
				    	
	    				mMain.noti_popup(mMain.getString(R.string.notification), "설정이 완료 되었습니다.", 0, null);
	    			}
	    			else if ( final_code == 1 ) {
	    				mMain.noti_popup(mMain.getString(R.string.notification), "설정에 실패 하였습니다.", 0, null);
	    			}
	    			else {
	    				mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패 하였습니다.", 0, null); 
	    			}
	    		}
	    	});
		}
	}
    
    private void set_port_check_mode() {
    	// In UPnP auto mode the field shows the camera's auto-assigned external port and is
    	// locked; otherwise it shows the pending port. setText fires the external watcher, so an
    	// auto port of 10554 becomes ext_rtsp_port 10554 before the change check runs.
    	boolean disabled = (ext_rtsp_port_check_mode==PortCheckThread.CHECK_EXT_BOTH);

    	int port = (ext_rtsp_port_check_mode==PortCheckThread.CHECK_EXT_BOTH) ? mMain.settings.upnp_auto_rtsp_ext_port : ext_rtsp_port;
    	edit_ext_rtsp.setText(String.format("%d", port));
    	edit_ext_rtsp.setEnabled(!disabled);
    	edit_ext_rtsp.setBackgroundResource( disabled ? R.drawable.edit_disabled : R.drawable.edit_normal_text );
    	
    	checkChangesOnExtPort();
    }
    
    /**
     * Asks the camera to scan the external RTSP port and reports the result on the UI thread.
     * exhttp is sent as 0 so the HTTP port is not scanned.
     */
    class PortCheckThread extends Thread {

		public static final int CHECK_EXT_BOTH = 0;
		public static final int CHECK_EXT_HTTP = 1;
		public static final int CHECK_EXT_RTSP = 2;
		
		private int rtsp_check_result = -1;
		
		public PortCheckThread() {
			rtsp_check_result = -1;
		}
		
		@Override
		public void run() {
			String iptimeCAM_url;
			if ( mMain.mCurrentCamObj.iptimeCAM_connected_external )
				iptimeCAM_url = String.format("http://%s.iptimecam.com:%d", mMain.mCurrentCamObj.iptimeCAM_ddns_host, mMain.mCurrentCamObj.iptimeCAM_ext_http_port);
			else
				iptimeCAM_url = String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);
			
			iptimeCAM_url += "/cgi/iux_set.cgi";
			
			StringBuilder query = new StringBuilder();
	    	
	    	query.append("tmenu=network&smenu=general&service_name=ApplyPortScan&");

	    	query.append("exrtsp=");
	    	query.append(ext_rtsp_port);
	    	query.append("&exhttp=");
	    	query.append(0); // disable exhttp port scan
	    	
	    	query.append("&rtsp_mode=");
	    	switch ( ext_rtsp_port_check_mode ) {
	    	case CHECK_EXT_RTSP:
	    		query.append("pforward_manual");
	    		break;
	    	case CHECK_EXT_HTTP:
	    		query.append("upnp_manual");
	    		break;
    		default:
	    		query.append("upnp_auto");
	    		break;
	    	}
	    	query.append("&http_mode=");
	    	switch ( mMain.settings.ext_http_port_check_mode ) {
	    	case CHECK_EXT_RTSP:
	    		query.append("pforward_manual");
	    		break;
	    	case CHECK_EXT_HTTP:
	    		query.append("upnp_manual");
	    		break;
    		default:
	    		query.append("upnp_auto");
	    		break;
	    	}
	    	
	    	// Uses the connection class's own postQuery, not ActionThread.postQuery.
	    	String result = iptimeCamConnection.postQuery(mMain.mCurrentCamObj, iptimeCAM_url, query.toString(), 30000 );

	    	int final_code = 1;
			if ( result != null ) {
				// For example, "portscan:ok;fail" becomes "ok;fail", and vals[1] "fail" gives 2. A
				// second field other than ok, fail or 0 leaves -1, which is shown as not
				// confirmed.
				if ( result.contains("portscan:") ) {
					final_code = 0;
					
					String [] vals = result.replace("portscan:", "").split(";");
					if (vals != null && vals.length > 1) {
						// 1: open, 2: blocked, 0: upnp not supported
						switch(vals[1]) {
						case "ok": rtsp_check_result = 1; break;
						case "fail": rtsp_check_result = 2; break;
						case "0": rtsp_check_result = 0; break;
						}
					}
				}
				else if ( result.equals("need_captcha") )
					final_code = -5;
			}
			else final_code = -1;
			noti_result(final_code);
		}

		void noti_result(final int final_code) {
			// Skips all UI work once the view is destroyed.
			if (bFragmentDestroyed) return;
			
			mMain.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Controls are re-enabled whatever the outcome. On failure port_status stays
					// -1, and only a successful scan clears bNeedCheckExt_rtsp_port.
					startAnimation(waiting_ext_rtsp, false);
					enable_ext_port_layout(true);
					
					if ( final_code == -5 )
						mMain.settingManager.showCaptchaUI();
					else {
						int port_status = -1;

						if ( final_code == 0 ) {
							bNeedCheckExt_rtsp_port = false;
							port_status = rtsp_check_result;
						}
						
						set_ext_port_status( port_status );
					}
					
					// Set by a successful apply while this scan ran. startPortCheck clears the
					// flag, so one extra scan follows.
					if ( bPort_restart_required ) {
						startPortCheck();
					}
				}
	    	});
		}
    	
    }
    
	/**
	 * 1 means open, 2 means blocked and 0 means UPnP unsupported. In port-forward mode 0 is shown
	 * as blocked, since UPnP plays no part there.
	 */
	private void set_ext_port_status(int status) {
		boolean bPFordward = (ext_rtsp_port_check_mode == PortCheckThread.CHECK_EXT_RTSP);
		
		switch(status) {
		case 0:
			tv_ext_rtsp_status.setText(bPFordward ? "포트 차단됨" : "UPnP 미지원 - 포트포워드 수동등록(공유기) 설정 필요");
			break;
		case 1:
			tv_ext_rtsp_status.setText("포트 개방됨");
			break;
		case 2:
			tv_ext_rtsp_status.setText("포트 차단됨");
			break;
		default:
			tv_ext_rtsp_status.setText("포트개방 여부 확인되지 않음");
			break;
		}
	}

    void checkChangeStatus(boolean bPFordward) {
    }
    
    String get_streaming_url_path(String w_rtsp_url) {
    	String ret = null;
    	
    	try {
	    	String url_ = w_rtsp_url.replace("rtsp://", "");
	    	int n_first_slash = url_.indexOf('/');
	    	
	    	if ( n_first_slash != -1 )
	    		ret = url_.substring(n_first_slash);
    	}
    	catch(Exception e) {
    	}
    	
    	return ret;
    }

	private void set_internal_rtsp_streaming_url(boolean no_rtsp) {
		if (no_rtsp) {
			tv_rtsp_streaming_url_1.setText("RTSP 서버 사용 안함");
			tv_rtsp_streaming_url_2.setText("");
			return;
		}

		String url_0 = main_stream_url_path!=null ? String.format("rtsp://%s:%s%s", mMain.settings.ipaddr, mMain.settings.rtspPort, main_stream_url_path) : "";
		tv_rtsp_streaming_url_1.setText(url_0);

		String url_1 = sub_stream_url_path!=null ? String.format("rtsp://%s:%s%s", mMain.settings.ipaddr, mMain.settings.rtspPort, sub_stream_url_path) : "";
		tv_rtsp_streaming_url_2.setText(url_1);
	}

	private void set_ext_rtsp_streaming_url(boolean no_rtsp) {
		// Without a DDNS host for external access, the external URL section is hidden.
		if (mMain.settings.ddns_host_for_ext == null) {
			rtsp_ext_url_layout.setVisibility(View.GONE);
			return;
		}
		else if (no_rtsp) {
			tv_rtsp_ext_url_1.setText("RTSP 서버 사용 안함");
			tv_rtsp_ext_url_2.setText("");
			return;
		}

		// Uses the stored external port, so the URLs change only after an external apply succeeds.
		String url_0 = main_stream_url_path!=null ? String.format("rtsp://%s.iptimecam.com:%d%s", mMain.settings.ddns_host_for_ext, mMain.settings.ext_rtsp_port, main_stream_url_path) : "";
		tv_rtsp_ext_url_1.setText(url_0);

		String url_1 = sub_stream_url_path!=null ? String.format("rtsp://%s.iptimecam.com:%d%s", mMain.settings.ddns_host_for_ext, mMain.settings.ext_rtsp_port, sub_stream_url_path) : "";
		tv_rtsp_ext_url_2.setText(url_1);
	}

	void popup_select(String title, final String[] items ) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mMain, R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Only the three known positions change the mode. set_port_check_mode then
            	// refreshes the field and the change check.
            	if ( which >= 0 && which <= 2 ) {
            		ext_rtsp_port_check_mode = which;
            		tv_port_mode_rtsp.setText(port_check_mode_array[ext_rtsp_port_check_mode]);
            		set_port_check_mode();
            	}
            }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    
}
