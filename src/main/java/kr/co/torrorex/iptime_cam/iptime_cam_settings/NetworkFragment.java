/*
 * Shows a camera's network settings and sends changes to the camera over HTTP. The settings cover
 * DHCP, the static IPv4 address, subnet, gateway, two DNS servers, the HTTP port, the external
 * HTTP port with its registration mode, and the MAC addresses. onAttach keeps the hosting
 * MainActivity, whose settings object holds the stored values. onCreateView binds the views and
 * text watchers, then initUI_with_data copies those settings into the controls. From then on each
 * edit compares the pending values with the stored ones to enable the matching apply buttons.
 * Clicks validate the input and start an ActionThread (apply) or a PortCheckThread (external port
 * scan); both post their outcome back on the UI thread, and a successful apply commits the pending
 * values into the shared settings.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.Utils;

/**
 * Receives its own clicks through onClick; every apply, toggle and check control registers this
 * fragment as its listener.
 */
public class NetworkFragment extends Fragment implements View.OnClickListener {

    /**
     * Modes passed to doAction and switched on in ActionThread.run and noti_result to choose the
     * request and what is committed on success.
     */
    final int THRAED_MODE_SET_IP_ADDR = 0;
    final int THREAD_MODE_SET_PORT = 1;
    final int THREAD_MODE_SET_EXT_PORTS = 3;
	
	/**
	 * The popup most recently opened by warning_popup; the confirm listeners dismiss it through
	 * this field, so opening another popup replaces the reference.
	 */
	protected NotiPopup mNotiPopup;
	
	/**
	 * Set in onDestroyView and cleared in onCreateView; PortCheckThread checks it before touching
	 * any view.
	 */
	boolean bFragmentDestroyed = false;
	
	EditText ip_addr1, ip_addr2, ip_addr3, ip_addr4;
	EditText subnet_addr1, subnet_addr2, subnet_addr3, subnet_addr4;
	EditText gateway_addr1, gateway_addr2, gateway_addr3, gateway_addr4;
	EditText ddns_addr1, ddns_addr2, ddns_addr3, ddns_addr4;
	EditText ddns2_addr1, ddns2_addr2, ddns2_addr3, ddns2_addr4;
	EditText edit_http;
	
	TextView tv_connection_type, tv_dhcp_on_off, tv_port_mode_http, tv_ext_http_status;
	TextView tv_mac_addr_1, tv_mac_addr_2, tv_mac_label_1, tv_mac_label_2;
	Button btn_network_apply, btn_network_apply_2, btn_port_apply, btn_port_apply_2;
	Button btn_port_ext_http_check, btn_ext_port_apply;
	EditText edit_ext_http;
	ImageView img_default_http, dhcp_on_off_image, waiting_ext_http;
	LinearLayout use_default_http_layout, dhcp_on_off_layout;
	LinearLayout ext_ports_layout;
	LinearLayout public_ip_layout, ext_ports_layout_ui, layout_mac_info;
	RelativeLayout layout_mac_1, layout_mac_2;
	MainActivity mMain;
	ActionThread mActionThread = null;
	/**
	 * Pending UI state, compared against mMain.settings to decide whether the apply buttons are
	 * enabled.
	 */
	boolean bUseDHCP = true, bUseDefaultHttpPort = true;	
	/**
	 * The twenty address fields in fixed blocks of four: IP, subnet, gateway, primary DNS,
	 * secondary DNS. validate_ipaddr indexes it by type * 4, so this order must match the CHECK_
	 * constants.
	 */
	ArrayList<EditText> mArrayTextEdit = null;	
	/**
	 * Port chosen in onClick; read later by ActionThread.set_port and by noti_result when the
	 * result is committed.
	 */
	private int mHttp_port = -1;
    /**
     * Dotted addresses built by validate_ipaddr, sent by set_ip_addr and copied into settings
     * after a successful apply.
     */
    String setting_ip, setting_subnet, setting_gateway, setting_ddns_1, setting_ddns_2;
    /**
     * Octets filled by split_ip_addr; an entry stays "" when the stored address has fewer parts.
     */
    String[] ip = { "", "", "", "" };
    String[] subnet = { "", "", "", "" };
    String[] gateway = { "", "", "", "" };
    String[] dns_1 = { "", "", "", "" };
    String[] dns_2 = { "", "", "", "" };
    /**
     * Holds the custom port typed by the user while the default-port box is checked, so unchecking
     * it restores that value.
     */
    String last_input_http;
    InputMethodManager imm;
    /**
     * Pending external HTTP port, parsed from edit_ext_http; it keeps its last value when the text
     * is not a number.
     */
    int ext_http_port = -1;
    /**
     * Index 0 to 2 into port_check_mode_array, matching the CHECK_PORT_MODE_ constants.
     */
    int ext_http_port_check_mode = 0;
    /**
     * True while the mode or external port differs from settings and no scan has succeeded since;
     * btn_ext_port_apply refuses to send while it is set.
     */
    boolean bNeedCheckExt_http_port = false;
    PortCheckThread mPortCheckThread;

	/**
	 * Each value also selects its block of four fields in mArrayTextEdit.
	 */
	static final int CHECK_IPADDR = 0;
	static final int CHECK_SUBNET = 1;
	static final int CHECK_GATEWAY = 2;
	static final int CHECK_DDNS_1 = 3;
	static final int CHECK_DDNS_2 = 4;
	
	/**
	 * Same order as port_check_mode_array and as the mode strings sent to the camera: 1
	 * upnp_manual, 2 pforward_manual, anything else upnp_auto.
	 */
	static final int CHECK_PORT_MODE_UPNP_AUTO = 0;
	static final int CHECK_PORT_MODE_UPNP_MANUAL = 1;
	static final int CHECK_PORT_MODE_PFORWARD = 2;
	
	final String[] port_check_mode_array = { "UPnP 자동등록", "UPnP 수동등록", "포트포워드 수동등록" };
	/**
	 * When settings.ipType is "public", the external-port controls are hidden and no port scan is
	 * started.
	 */
	boolean mb_public_ip_env = false;
	boolean bPort_restart_required = false;
	
	void checkChangesOfValues(int type) {
		
		boolean bEnable = false;
        if (type == 0) {
            if (ipV4 == null)
                ipV4 = new String[4];

            ipV4[0] = ip_addr1.getText().toString();
            ipV4[1] = ip_addr2.getText().toString();
            ipV4[2] = ip_addr3.getText().toString();
            ipV4[3] = ip_addr4.getText().toString();

            String s = String.format("%s.%s.%s.%s", ipV4[0], ipV4[1], ipV4[2], ipV4[3]);
            if (!s.equals(mMain.settings.ipaddr))
                bEnable = true;

            if (!bEnable) {
                ipV4[0] = subnet_addr1.getText().toString();
                ipV4[1] = subnet_addr2.getText().toString();
                ipV4[2] = subnet_addr3.getText().toString();
                ipV4[3] = subnet_addr4.getText().toString();
                s = String.format("%s.%s.%s.%s", ipV4[0], ipV4[1], ipV4[2], ipV4[3]);
                if (!s.equals(mMain.settings.subnet)) {
                    bEnable = true;
                }
            }

            if (!bEnable) {
                ipV4[0] = gateway_addr1.getText().toString();
                ipV4[1] = gateway_addr2.getText().toString();
                ipV4[2] = gateway_addr3.getText().toString();
                ipV4[3] = gateway_addr4.getText().toString();
                s = String.format("%s.%s.%s.%s", ipV4[0], ipV4[1], ipV4[2], ipV4[3]);
                if (!s.equals(mMain.settings.gateway)) {
                    bEnable = true;
                }
            }

            if (!bEnable) {
                ipV4[0] = ddns_addr1.getText().toString();
                ipV4[1] = ddns_addr2.getText().toString();
                ipV4[2] = ddns_addr3.getText().toString();
                ipV4[3] = ddns_addr4.getText().toString();
                s = String.format("%s.%s.%s.%s", ipV4[0], ipV4[1], ipV4[2], ipV4[3]);
                if (!s.equals(mMain.settings.primary_ddns)) {
                    bEnable = true;
                }
            }

            if (!bEnable) {
                ipV4[0] = ddns2_addr1.getText().toString();
                ipV4[1] = ddns2_addr2.getText().toString();
                ipV4[2] = ddns2_addr3.getText().toString();
                ipV4[3] = ddns2_addr4.getText().toString();
                s = String.format("%s.%s.%s.%s", ipV4[0], ipV4[1], ipV4[2], ipV4[3]);
                if (!s.equals(mMain.settings.secondary_ddns)) {
                    bEnable = true;
                }
            }


            btn_network_apply.setEnabled(bEnable);
            btn_network_apply_2.setEnabled(bEnable);
        }
        else {
            String s = edit_http.getText().toString();
            bEnable = !s.equals(mMain.settings.httpPort);
            btn_port_apply.setEnabled(bEnable);
            btn_port_apply_2.setEnabled(bEnable);
        }
    }
	
	/**
	 * Re-evaluates the port apply buttons on each change to edit_http, including changes made by
	 * setText.
	 */
	final TextWatcher watcher_port = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {		
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			checkChangesOfValues(1);
		}

		@Override
		public void afterTextChanged(Editable arg0) {	
		}
	};
	
	/**
	 * Shared by all twenty address fields; each change re-evaluates the network apply buttons.
	 */
	final TextWatcher watcher_ip_addr = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			checkChangesOfValues(0);
		}

		@Override
		public void afterTextChanged(Editable s) {			
		}
		
	};
	
	/**
	 * Updates the switch image and label, locks the address fields while DHCP is on, and sets the
	 * network apply buttons only from whether the DHCP choice differs from the stored one. This
	 * replaces any enable state set by earlier address edits.
	 */
	void enableDHCP() {
		dhcp_on_off_image.setImageResource(bUseDHCP ? R.drawable.switch_new_on : R.drawable.switch_new_off);
		tv_dhcp_on_off.setText(bUseDHCP ? "사용함" : "사용안함");
		enableNetworkAddress(!bUseDHCP);
		boolean bUseDHCP_OLD = (mMain.settings.useDHCP == 1);
		btn_network_apply.setEnabled(bUseDHCP_OLD != this.bUseDHCP);
		btn_network_apply_2.setEnabled(bUseDHCP_OLD != this.bUseDHCP);
	}
	
	/**
	 * Checking the default box saves the typed port and forces "80"; unchecking restores the saved
	 * text. For example, with 8080 typed, checking shows 80 and keeps 8080 in last_input_http.
	 * Because setText fires watcher_port, the port apply buttons follow automatically.
	 */
	void enableHttpEdit() {
		edit_http.setEnabled(!bUseDefaultHttpPort);
		edit_http.setBackgroundResource(bUseDefaultHttpPort ? R.drawable.edit_disabled : R.drawable.edit_normal_text);
		img_default_http.setImageResource(bUseDefaultHttpPort ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
		if(bUseDefaultHttpPort) {
			last_input_http = edit_http.getText().toString();
			edit_http.setText("80");
		}
		else {
			edit_http.setText(last_input_http);
		}
	}
		
	/**
	 * Splits on a literal dot (the regex dot is escaped). A string with fewer than four parts
	 * throws on the missing index, and the exception is swallowed. For example, "10.0.1" fills
	 * three entries and leaves arr[3] unchanged; a null addr leaves arr untouched.
	 */
	void split_ip_addr(String addr, String[] arr) {
		try {
			String IPs[] = addr.split("\\.");
			for(int i=0; i<4; i++) {
				arr[i] = IPs[i];
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Must run after every view is bound. It builds the field list once, then copies settings into
	 * the controls.
	 */
	private void initUI_with_data() {
		if(mArrayTextEdit == null) {
			mArrayTextEdit = new ArrayList<EditText>();
			mArrayTextEdit.add(ip_addr1);
			mArrayTextEdit.add(ip_addr2);
			mArrayTextEdit.add(ip_addr3);
			mArrayTextEdit.add(ip_addr4);
			
			mArrayTextEdit.add(subnet_addr1);
			mArrayTextEdit.add(subnet_addr2);
			mArrayTextEdit.add(subnet_addr3);
			mArrayTextEdit.add(subnet_addr4);
			
			mArrayTextEdit.add(gateway_addr1);
			mArrayTextEdit.add(gateway_addr2);
			mArrayTextEdit.add(gateway_addr3);
			mArrayTextEdit.add(gateway_addr4);
			
			mArrayTextEdit.add(ddns_addr1);
			mArrayTextEdit.add(ddns_addr2);
			mArrayTextEdit.add(ddns_addr3);
			mArrayTextEdit.add(ddns_addr4);
			
			mArrayTextEdit.add(ddns2_addr1);
			mArrayTextEdit.add(ddns2_addr2);
			mArrayTextEdit.add(ddns2_addr3);
			mArrayTextEdit.add(ddns2_addr4);
		}
		
		// DHCP counts as on only when useDHCP is exactly 1; the default-port box is checked only
		// when httpPort is the text "80".
		bUseDHCP = (mMain.settings.useDHCP == 1) ? true : false;
		bUseDefaultHttpPort = mMain.settings.httpPort.equals("80") ? true : false;
		
		split_ip_addr(mMain.settings.ipaddr, ip);
		split_ip_addr(mMain.settings.subnet, subnet);
		split_ip_addr(mMain.settings.gateway, gateway);		
		split_ip_addr(mMain.settings.primary_ddns, dns_1);
		split_ip_addr(mMain.settings.secondary_ddns, dns_2);
		
		// Each setText fires watcher_ip_addr, so the apply buttons are recomputed repeatedly while
		// the fields fill; enableDHCP below sets their final state.
		ip_addr1.setText(ip[0]);
		ip_addr2.setText(ip[1]);
		ip_addr3.setText(ip[2]);
		ip_addr4.setText(ip[3]);
		
		subnet_addr1.setText(subnet[0]);
		subnet_addr2.setText(subnet[1]);
		subnet_addr3.setText(subnet[2]);
		subnet_addr4.setText(subnet[3]);
		
		gateway_addr1.setText(gateway[0]);
		gateway_addr2.setText(gateway[1]);
		gateway_addr3.setText(gateway[2]);
		gateway_addr4.setText(gateway[3]);
		
		ddns_addr1.setText(dns_1[0]);
		ddns_addr2.setText(dns_1[1]);
		ddns_addr3.setText(dns_1[2]);
		ddns_addr4.setText(dns_1[3]);
		
		ddns2_addr1.setText(dns_2[0]);
		ddns2_addr2.setText(dns_2[1]);
		ddns2_addr3.setText(dns_2[2]);
		ddns2_addr4.setText(dns_2[3]);
		
		tv_connection_type.setText( (mMain.settings.connectedMode == 0) ? "유선" : "무선");
		
		enableDHCP();
		enableHttpEdit();
		
		// When nUseRtsp is -1, the whole external-port section is hidden. Otherwise the stored
		// mode is used as an array index, so it must be 0 to 2.
		if(mMain.settings.nUseRtsp != -1) {
			ext_http_port_check_mode = mMain.settings.ext_http_port_check_mode;
			tv_port_mode_http.setText(port_check_mode_array[ext_http_port_check_mode]);								
			ext_http_port = mMain.settings.ext_http_port;
			mb_public_ip_env = (mMain.settings.ipType != null && mMain.settings.ipType.equals("public")) ? true : false;
			// In a non-public environment, opening the screen applies the stored mode to the port
			// field and immediately starts a scan.
			if(mb_public_ip_env == false) {
				set_port_check_mode();
				startPortCheck();
			}
			ext_ports_layout_ui.setVisibility(mb_public_ip_env ? View.GONE : View.VISIBLE);
			public_ip_layout.setVisibility(mb_public_ip_env ? View.VISIBLE : View.GONE);
		}
		else {
			ext_ports_layout.setVisibility(View.GONE);
		}
		
		// A stored MAC string without a colon is treated as absent and set to null in the shared
		// settings.
		if(mMain.settings.mac_eth != null && mMain.settings.mac_eth.contains(":") == false)
			mMain.settings.mac_eth = null;
		
		if(mMain.settings.mac_wlan != null && mMain.settings.mac_wlan.contains(":") == false)
			mMain.settings.mac_wlan = null;
		
		// Three layouts: no MAC hides the section; two MACs fill both rows; one MAC hides the
		// second row and shrinks the first to 37dp, converted to pixels for the current display.
		if(mMain.settings.mac_eth == null && mMain.settings.mac_wlan == null) {
			layout_mac_info.setVisibility(View.GONE);
		}
		else if(mMain.settings.mac_eth != null && mMain.settings.mac_wlan != null) {
			tv_mac_label_1.setText("유선");
			tv_mac_addr_1.setText(mMain.settings.mac_eth);
			tv_mac_label_2.setText("무선");
			tv_mac_addr_2.setText(mMain.settings.mac_wlan);
		}
		else {
			layout_mac_2.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layout_mac_1.getLayoutParams();
			params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 37, getResources().getDisplayMetrics());
			layout_mac_1.setLayoutParams(params);
			
			if(mMain.settings.mac_eth != null) {
				tv_mac_label_1.setText("유선");
				tv_mac_addr_1.setText(mMain.settings.mac_eth);
			}
			else {
				tv_mac_label_1.setText("무선");
				tv_mac_addr_1.setText(mMain.settings.mac_wlan);
			}
		}
	}
	
	/**
	 * Toggles enabled state and background together so disabled fields look disabled; it does
	 * nothing before the list exists.
	 */
	void enableNetworkAddress(boolean bEnable) {
		if(mArrayTextEdit != null) {
			for(EditText editText : mArrayTextEdit) {
				editText.setEnabled(bEnable);
				editText.setBackgroundResource(bEnable ? R.drawable.edit_normal_text : R.drawable.edit_disabled);
			}
		}
	}
	
	/**
	 * Closes the soft keyboard for whichever field has focus; it returns early while imm is still
	 * unset before onCreateView.
	 */
	private void hideKeyboard() {
		if(imm == null)
			return;
		
		if(mArrayTextEdit != null) {
			for(EditText editText : mArrayTextEdit) {
				if(editText.hasFocus())
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}
		
		if(edit_http.hasFocus())
			imm.hideSoftInputFromWindow(edit_http.getWindowToken(), 0);
		
		if(edit_ext_http.hasFocus())
			imm.hideSoftInputFromWindow(edit_ext_http.getWindowToken(), 0);
	}
	
	/**
	 * The cast requires the fragment to be hosted by MainActivity; any other host throws
	 * ClassCastException here.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mMain = (MainActivity) context;		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Obtained before any field can take focus, because hideKeyboard skips all work while imm
		// is null.
		imm = (InputMethodManager) mMain.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = inflater.inflate(R.layout.iptime_setting_network_fragment, container, false);
		
		// Reset so that a recreated view accepts port-scan results again after an earlier
		// onDestroyView.
		bFragmentDestroyed = false;
		
		ip_addr1 = (EditText) view.findViewById(R.id.ip_addr1);
		ip_addr2 = (EditText) view.findViewById(R.id.ip_addr2);
		ip_addr3 = (EditText) view.findViewById(R.id.ip_addr3);
		ip_addr4 = (EditText) view.findViewById(R.id.ip_addr4);
		
		subnet_addr1 = (EditText) view.findViewById(R.id.subnet_addr1);
		subnet_addr2 = (EditText) view.findViewById(R.id.subnet_addr2);
		subnet_addr3 = (EditText) view.findViewById(R.id.subnet_addr3);
		subnet_addr4 = (EditText) view.findViewById(R.id.subnet_addr4);
		
		gateway_addr1 = (EditText) view.findViewById(R.id.gateway_addr1);
		gateway_addr2 = (EditText) view.findViewById(R.id.gateway_addr2);
		gateway_addr3 = (EditText) view.findViewById(R.id.gateway_addr3);
		gateway_addr4 = (EditText) view.findViewById(R.id.gateway_addr4);
		
		ddns_addr1 = (EditText) view.findViewById(R.id.ddns_addr1);
		ddns_addr2 = (EditText) view.findViewById(R.id.ddns_addr2);
		ddns_addr3 = (EditText) view.findViewById(R.id.ddns_addr3);
		ddns_addr4 = (EditText) view.findViewById(R.id.ddns_addr4);
		
		ddns2_addr1 = (EditText) view.findViewById(R.id.ddns2_addr1);
		ddns2_addr2 = (EditText) view.findViewById(R.id.ddns2_addr2);
		ddns2_addr3 = (EditText) view.findViewById(R.id.ddns2_addr3);
		ddns2_addr4 = (EditText) view.findViewById(R.id.ddns2_addr4);
		
		ip_addr1.addTextChangedListener(watcher_ip_addr);
		ip_addr2.addTextChangedListener(watcher_ip_addr);
		ip_addr3.addTextChangedListener(watcher_ip_addr);
		ip_addr4.addTextChangedListener(watcher_ip_addr);
		
		subnet_addr1.addTextChangedListener(watcher_ip_addr);
		subnet_addr2.addTextChangedListener(watcher_ip_addr);
		subnet_addr3.addTextChangedListener(watcher_ip_addr);
		subnet_addr4.addTextChangedListener(watcher_ip_addr);
		
		gateway_addr1.addTextChangedListener(watcher_ip_addr);
		gateway_addr2.addTextChangedListener(watcher_ip_addr);
		gateway_addr3.addTextChangedListener(watcher_ip_addr);
		gateway_addr4.addTextChangedListener(watcher_ip_addr);
		
		ddns_addr1.addTextChangedListener(watcher_ip_addr);
		ddns_addr2.addTextChangedListener(watcher_ip_addr);
		ddns_addr3.addTextChangedListener(watcher_ip_addr);
		ddns_addr4.addTextChangedListener(watcher_ip_addr);
		
		ddns2_addr1.addTextChangedListener(watcher_ip_addr);
		ddns2_addr2.addTextChangedListener(watcher_ip_addr);
		ddns2_addr3.addTextChangedListener(watcher_ip_addr);
		ddns2_addr4.addTextChangedListener(watcher_ip_addr);
		
		edit_http = (EditText) view.findViewById(R.id.edit_http);
		edit_http.addTextChangedListener(watcher_port);
		tv_connection_type = (TextView) view.findViewById(R.id.tv_connection_type);
		dhcp_on_off_layout = (LinearLayout) view.findViewById(R.id.dhcp_on_off_layout);
		dhcp_on_off_image = (ImageView) view.findViewById(R.id.dhcp_on_off_image);
		tv_dhcp_on_off = (TextView) view.findViewById(R.id.tv_dhcp_on_off);
		dhcp_on_off_layout.setOnClickListener(this);	
		use_default_http_layout = (LinearLayout) view.findViewById(R.id.use_default_http_layout);
		img_default_http = (ImageView) view.findViewById(R.id.img_default_http);
		use_default_http_layout.setOnClickListener(this);
		btn_network_apply = (Button) view.findViewById(R.id.btn_network_apply);
		btn_port_apply = (Button) view.findViewById(R.id.btn_port_apply);
		btn_network_apply.setOnClickListener(this);
		btn_port_apply.setOnClickListener(this);
		// Both pairs of apply buttons start disabled; only a detected difference from settings
		// enables them.
		btn_network_apply.setEnabled(false);
		btn_port_apply.setEnabled(false);
		
		btn_network_apply_2 = (Button) view.findViewById(R.id.btn_network_apply_2);
		btn_port_apply_2 = (Button) view.findViewById(R.id.btn_port_apply_2);
		btn_network_apply_2.setOnClickListener(this);
		btn_port_apply_2.setOnClickListener(this);
		btn_network_apply_2.setEnabled(false);
		btn_port_apply_2.setEnabled(false);
		
		// Narrow screens show the second set of apply buttons instead
    	boolean layoutNormal = mMain.getResources().getConfiguration().screenWidthDp >= 360;
    	btn_network_apply.setVisibility( layoutNormal ? View.VISIBLE : View.INVISIBLE );
    	btn_port_apply.setVisibility( layoutNormal ? View.VISIBLE : View.INVISIBLE );
    	
    	btn_network_apply_2.setVisibility(layoutNormal ? View.GONE : View.VISIBLE);
    	btn_port_apply_2.setVisibility(layoutNormal ? View.GONE : View.VISIBLE);
    	
		// Seeded from settings so that unchecking the default box when the stored port is already
		// 80 restores a sensible value.
		last_input_http = mMain.settings.httpPort;
		ext_ports_layout = (LinearLayout) view.findViewById(R.id.ext_ports_layout);
		waiting_ext_http = (ImageView) view.findViewById(R.id.waiting_ext_http);
		edit_ext_http = (EditText) view.findViewById(R.id.edit_ext_http);

		// Parses the port on every change; text that is not a number keeps the previous
		// ext_http_port. For example, clearing the field leaves the old port in place, so the
		// change check sees no difference.
		edit_ext_http.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String str = edit_ext_http.getText().toString();
				try {
					ext_http_port = Integer.parseInt(str);
				} catch (Exception e) {}
				
				checkChangesOnExtPort();
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		tv_port_mode_http = (TextView) view.findViewById(R.id.tv_port_mode_http);
		btn_port_ext_http_check = (Button) view.findViewById(R.id.btn_port_ext_http_check);
		tv_ext_http_status = (TextView) view.findViewById(R.id.tv_ext_http_status);
		btn_ext_port_apply = (Button) view.findViewById(R.id.btn_ext_port_apply);
		btn_ext_port_apply.setEnabled(false);
		
		tv_port_mode_http.setOnClickListener(this);
		btn_port_ext_http_check.setOnClickListener(this);
		btn_ext_port_apply.setOnClickListener(this);
		// Recomputed from settings.ipType in initUI_with_data.
		mb_public_ip_env = false;
		public_ip_layout = (LinearLayout) view.findViewById(R.id.public_ip_layout);
		ext_ports_layout_ui = (LinearLayout) view.findViewById(R.id.ext_ports_layout_ui);
		

		
		layout_mac_info = (LinearLayout) view.findViewById(R.id.layout_mac_info);
		layout_mac_1 = (RelativeLayout) view.findViewById(R.id.layout_mac_1);
		layout_mac_2 = (RelativeLayout) view.findViewById(R.id.layout_mac_2);
		tv_mac_label_1 = (TextView) view.findViewById(R.id.tv_mac_label_1);
		tv_mac_addr_1 = (TextView) view.findViewById(R.id.tv_mac_addr_1);
		tv_mac_label_2 = (TextView) view.findViewById(R.id.tv_mac_label_2);
		tv_mac_addr_2 = (TextView) view.findViewById(R.id.tv_mac_addr_2);
		
		// Must come last, because it reads and writes every view bound above.
		initUI_with_data();
		
		return view;
	}
	
	/**
	 * Scratch array for checkChangesOfValues; validate_ipaddr declares a local of the same name
	 * that shadows it.
	 */
	String[] ipV4 = null;
		
	/**
	 * Reads the four fields of block type * 4 (for example, gateway type 2 reads entries 8 to 11)
	 * and records the index of the first empty one. If any field is empty, a popup names the
	 * address and false is returned. Otherwise the dotted string is saved and the result of the
	 * Utils range check decides the return. For CHECK_DDNS_2 only, all four fields empty returns
	 * true without saving, leaving setting_ddns_2 as onClick set it.
	 */
	boolean validate_ipaddr(int type) {
		boolean ret = false;
		int strLen = -1;
		int index_ = -1;
		
		int base = type * 4;
		int A = base;
		String[] ipV4 = new String[4];
		for(int i=0; i<4 && A<base+4; i++) {
			ipV4[i] = mArrayTextEdit.get(A).getText().toString();
			strLen = ipV4[i].length();
			if(index_ == -1 && strLen <= 0)
				index_ = A;
			
			A++;
		}
		
		switch(type) {
		case CHECK_IPADDR:
			if(index_ != -1) {
				mMain.noti_popup(getString(R.string.notification), "IP주소를 모두 입력하세요", 0, null);
				ret = false;
			}
			else {
				setting_ip = String.format("%s.%s.%s.%s", ipV4[0], ipV4[1], ipV4[2], ipV4[3]);
				ret = false;
			}
			break;
		case CHECK_SUBNET:
			if(index_ != -1) {
				mMain.noti_popup(getString(R.string.notification), "서브넷 마스크를 모두 입력하세요", 0, null);
				ret = false;
			}
			else {
				setting_subnet = String.format("%s.%s.%s.%s", ipV4[0], ipV4[1], ipV4[2], ipV4[3]);
				ret = false;
			}
			break;
		case CHECK_GATEWAY:
			if(index_ != -1) {
				mMain.noti_popup(getString(R.string.notification), "기본게이트웨이 주소를 모두 입력하세요", 0, null);
				ret = false;
			}
			else {
				setting_gateway = String.format("%s.%s.%s.%s", ipV4[0], ipV4[1], ipV4[2], ipV4[3]);
				ret = false;
			}
			break;
		case CHECK_DDNS_1:
			if(index_ != -1) {
				mMain.noti_popup(getString(R.string.notification), "기본 DDNS주소를 모두 입력하세요", 0, null);
				ret = false;
			}
			else {
				setting_ddns_1 = String.format("%s.%s.%s.%s", ipV4[0], ipV4[1], ipV4[2], ipV4[3]);
				ret = false;
			}
			break;
		case CHECK_DDNS_2:
			// The secondary DNS may be left completely empty
			if(ipV4[0].length() <= 0 && ipV4[1].length() <= 0 && ipV4[2].length() <= 0 && ipV4[3].length() <= 0) {
				ret = true;
			}
			else if(index_ != -1) {
				mMain.noti_popup(getString(R.string.notification), "보조 DDNS주소를 모두 입력하세요", 0, null);
				ret = false;
			}
			else {
				setting_ddns_2 = String.format("%s.%s.%s.%s", ipV4[0], ipV4[1], ipV4[2], ipV4[3]);
				ret = false;
			}
			break;
		};
		
		// Only when all four fields are filled: the subnet uses the mask check and every other
		// type the IP check, and this result replaces the value chosen in the switch.
		if(index_ == -1) {
			if(type == CHECK_SUBNET)
				ret = Utils.checkValidSubnetMask(ipV4);
			else
				ret = Utils.checkValidIP(ipV4);
			
			if(ret == false) {
				switch(type) {
				case CHECK_IPADDR:
					mMain.noti_popup(getString(R.string.notification), "잘못된 범위의 IP주소 입니다.", 0, null);break;
				case CHECK_SUBNET:
					mMain.noti_popup(getString(R.string.notification), "잘못된 범위의 서브넷 마스크 입니다.", 0, null);break;
				case CHECK_GATEWAY:
					mMain.noti_popup(getString(R.string.notification), "잘못된 범위의 게이트웨이 주소 입니다.", 0, null);break;
				case CHECK_DDNS_1:
					mMain.noti_popup(getString(R.string.notification), "잘못된 범위의 기본 DDNS 주소 입니다.", 0, null);break;
				case CHECK_DDNS_2:
					mMain.noti_popup(getString(R.string.notification), "잘못된 범위의 보조 DDNS 주소 입니다.", 0, null);break;
				}
			}
		}
		
		return ret;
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
	 * Flags the view as gone so PortCheckThread drops its result, and cancels a running
	 * ActionThread. A running port scan still finishes its request.
	 */
	@Override
	public void onDestroyView() {
		bFragmentDestroyed = true;	
		hideKeyboard();
		super.onDestroyView();
		cancelPrevThread();
	}
	/**
	 * Keeps the popup in mNotiPopup so a confirm listener can dismiss it; a null listener leaves
	 * NotiPopup's own confirm handling.
	 */
	public void warning_popup(String title, String content, int type, View.OnClickListener listener) {
		mNotiPopup = new NotiPopup(mMain, title, content, type);	
		if( listener != null )
			mNotiPopup.setConfirmClickListener( listener );
		mNotiPopup.show();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.use_default_http_layout:
			bUseDefaultHttpPort = !bUseDefaultHttpPort;
			enableHttpEdit();
			break;
			
		case R.id.dhcp_on_off_layout:
			bUseDHCP = !bUseDHCP;
			enableDHCP();
			break;
			
		case R.id.btn_network_apply:
		case R.id.btn_network_apply_2:
			
			// For a static address, the five blocks are validated in order and the first failure
			// stops the apply. setting_ddns_2 is cleared first, so an empty secondary DNS is sent
			// as an empty StandbyIP. With DHCP on, nothing is validated.
			if(bUseDHCP == false) {
				setting_ddns_2 = null;
				if(!validate_ipaddr(CHECK_IPADDR)) return;
				if(!validate_ipaddr(CHECK_SUBNET)) return;
				if(!validate_ipaddr(CHECK_GATEWAY)) return;
				if(!validate_ipaddr(CHECK_DDNS_1)) return;
				if(!validate_ipaddr(CHECK_DDNS_2)) return;	
			}
			
			String msg = bUseDHCP ? "DHCP 서버로 부터 받는 IP주소로 변경됩니다. 계속 진행하시겠습니까?" : "설정하신 IP주소로 변경합니다. 계속 진행하시겠습니까?";
			// The request starts only after the user confirms; cancelling the popup sends nothing.
			warning_popup(getString(R.string.notification), 
					msg, 
					1, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {

                            mNotiPopup.dismiss();
							doAction(THRAED_MODE_SET_IP_ADDR);
						}
					});
			break;
			
		case R.id.btn_port_apply:
		case R.id.btn_port_apply_2:
			// A parse failure leaves p at -1, so both bad text and values such as 70000 fail the
			// range check and nothing is sent.
			int p = -1;
			if(!bUseDefaultHttpPort) {
				String tmp = edit_http.getText().toString();
				try {
					p = Integer.parseInt(tmp);
				}catch(Exception e) {}
				
				if(p < 1 || p > 65535) {
					mMain.noti_popup(getString(R.string.notification), "HTTP 포트번호를 1 ~ 65535 범위로 입력하세요", 0, null);
					return;
				}
				mHttp_port = p;
			}
			else {
				mHttp_port = 80;
			}
			
			doAction(THREAD_MODE_SET_PORT);
			break;
			
		case R.id.tv_port_mode_http:
			popup_select("등록방식", port_check_mode_array);
			break;
			
		case R.id.btn_port_ext_http_check:
			
			// The port must pass the range and RTSP-collision checks before a scan starts.
			if(!check_ext_port_range()) return;
			
			startPortCheck();
			break;
			
		case R.id.btn_ext_port_apply:
			// After any mode or port change, apply stays blocked until a scan has completed with
			// code 0.
			if(bNeedCheckExt_http_port) {
				mMain.noti_popup(getString(R.string.notification), "HTTP 포트상태 확인이 필요합니다", 0, null);
				return;
			}
			
			if(!check_ext_port_range()) return;

			doAction(THREAD_MODE_SET_EXT_PORTS);
			break;
		}
	}
	
	/**
	 * Accepts 1 to 65535 and rejects a port equal to the stored external RTSP port. For example,
	 * with ext_rtsp_port 8554, typing 8554 shows the collision popup and returns false.
	 * Unparseable text stays -1 and fails the range.
	 */
	private boolean check_ext_port_range() {
		boolean r = false;
		String str = edit_ext_http.getText().toString();
		int port = -1;
		
		try {
			port = Integer.parseInt(str);
		}catch(Exception e) {}
		
		if(port > 0 && port <= 65535)
			r = true;
		else
			mMain.noti_popup(getString(R.string.notification), "포트번호는 1 ~ 65535 범위로 입력하세요", 0, null);
		
		if(r) {
			if(port == mMain.settings.ext_rtsp_port) {
				mMain.noti_popup(getString(R.string.notification), "HTTP 외부포트와 RTSP 외부포트 번호가 동일합니다. 다른 값을 입력하세요.", 0, null);
				r = false;	
			}
		}
		
		return r;
	}
	
	/**
	 * Marks the thread as stopped so its result is not shown, and hides its progress indicator;
	 * the request it is running is not interrupted.
	 */
	void cancelPrevThread() {
		// Only a live thread is stopped; a finished one stays referenced until the next doAction
		// replaces it.
		if(mActionThread != null && mActionThread.isAlive()) {
			mActionThread.setStop();
			mMain.hideProgress();
			mActionThread = null;
		}
	}
	
	/**
	 * The ActionThread constructor shows the progress indicator on the calling thread, so this
	 * must run on the UI thread.
	 */
	void doAction(int mode) {
		hideKeyboard();
		mActionThread = new ActionThread(mode);
		mActionThread.start();
	}
	
	/**
	 * Sends one request chosen by the mode, maps the reply to a result code and posts that code
	 * back to the UI.
	 */
	class ActionThread extends Thread {
		private boolean bStop = false;
		private int m_nMode;
		public ActionThread(int mode) {
			mMain.showProgress("설정을 적용 중 입니다");
			bStop = false;
			m_nMode = mode;
		}
		
		public void setStop() {
			bStop = true;
		}

		@Override
		public void run() {
			int final_code = 0;
			// External connections go through the DDNS host name with the external HTTP port;
			// local ones use the camera address and its HTTP port.
			String http_url_prefix = mMain.mCurrentCamObj.iptimeCAM_connected_external ? 
					String.format("http://%s.iptimecam.com:%d", mMain.mCurrentCamObj.iptimeCAM_ddns_host, mMain.mCurrentCamObj.iptimeCAM_ext_http_port) :
						String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);
			String result = null;
			boolean need_wait = true;
			
			switch(m_nMode) {
			case THRAED_MODE_SET_IP_ADDR:
				result = set_ip_addr(http_url_prefix);
				break;
			case THREAD_MODE_SET_PORT:
				try {
					String tmp = String.valueOf(mHttp_port);
					// No wait is needed when the port is unchanged; the catch covers a null
					// httpPort.
					need_wait = mMain.settings.httpPort.equals(tmp) ? false : true;
				}catch(Exception e) {}
				result = set_port(http_url_prefix);	
				break;
			case THREAD_MODE_SET_EXT_PORTS:
				result = set_ext_ports(http_url_prefix);
				need_wait = false;
				break;
			}
			
			// Maps the reply: null gives -1 (no answer); text containing "ok" keeps 0; exactly
			// "need_captcha" gives -5; anything else gives 1.
			if(result != null) {
				if(result.contains("ok") == false) {
					if(result.equals("need_captcha"))
						final_code = -5;
					else
						final_code = 1;
				}
			}
			else {
				final_code = -1;
			}
			
			// Give the camera time to apply the new network settings
			if(final_code == 0 && need_wait == true) {
				try {
					// The ten-second pause applies only to successful IP or changed-port requests;
					// external port requests never wait.
					Thread.sleep(10 * 1000);
				} catch (Exception e) {}
			}
			noti_result(final_code);
		}
		
		/**
		 * Runs its work on the UI thread. On code 0 it commits the pending values into settings
		 * and the current camera object, saving the camera through register_iptime_cam_to_DB. For
		 * a static IP, the camera's address becomes the new IP, so later requests go there.
		 */
		void noti_result(final int final_code) {
			// After cancelPrevThread, which hides the progress, the result is dropped.
			if(!bStop) {
				mMain.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mMain.hideProgress();
						switch(final_code) {
						case 0:
							if(m_nMode == THRAED_MODE_SET_IP_ADDR) {
								if(bUseDHCP == false) {
									mMain.mCurrentCamObj.ipCamAddr = setting_ip;
									mMain.register_iptime_cam_to_DB(2, mMain.mCurrentCamObj);
									mMain.settings.ipaddr = setting_ip;
									mMain.settings.subnet = setting_subnet;
									mMain.settings.gateway = setting_gateway;
									mMain.settings.primary_ddns = setting_ddns_1;
									mMain.settings.secondary_ddns = setting_ddns_2;
								}
								
								mMain.settings.useDHCP = (bUseDHCP ? 1 : 0);
								btn_network_apply.setEnabled(false);
								btn_network_apply_2.setEnabled(false);
							}
							else if(m_nMode == THREAD_MODE_SET_PORT) {
								// The camera record takes the new HTTP port so later connections
								// use it.
								mMain.mCurrentCamObj.iptimeCAM_http_port = mHttp_port;
								mMain.register_iptime_cam_to_DB(2, mMain.mCurrentCamObj);
								String tmp = String.valueOf(mHttp_port);
								boolean bPortRestarted = mMain.settings.httpPort.equals(tmp) ? false : true;
								mMain.settings.httpPort = tmp;
								btn_port_apply.setEnabled(false);
								btn_port_apply_2.setEnabled(false);
							}
							else if(m_nMode == THREAD_MODE_SET_EXT_PORTS) {
								mMain.settings.ext_http_port_check_mode = ext_http_port_check_mode;
								mMain.settings.ext_http_port = ext_http_port;
								bNeedCheckExt_http_port = false;
								btn_ext_port_apply.setEnabled(false);
								mMain.noti_popup(mMain.getString(R.string.notification), "설정이 완료 되었습니다.", 0, null);
								return;
							}

							// On confirm, this sets the network channel check flag and leaves the
							// screen through backKeyPressed(false).
							warning_popup(getString(R.string.notification), 
									"설정이 완료 되었습니다.", 
									0, new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											mNotiPopup.dismiss();								
											mMain.settingManager.check_network_channel_needed = true;
											mMain.settingManager.backKeyPressed(false);
										}
									});
							break;
						case 1:
							mMain.noti_popup(mMain.getString(R.string.notification), "설정에 실패 하였습니다.", 0, null);
							break;
							
						case -5:
							mMain.settingManager.showCaptchaUI();
							break;
							
						default:
							mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패 하였습니다.", 0, null);
							break;
						}
					}
				});
			}
		}
		
		/**
		 * Builds a form-encoded body. DHCP sends only UseDHCP=1; a static setup adds the address,
		 * mask, gateway and both DNS entries, with StandbyIP empty when no secondary DNS was
		 * given. The receive timeout is 20 seconds.
		 */
		String set_ip_addr(String url_prefix) {
			String body = "";
			String postURL = "/cgi/iux_set.cgi";
			
			body = String.format("tmenu=network&smenu=general&service_name=ApplyAddr");
			if(bUseDHCP)
				body += "&UseDHCP=1";
			else
				body += "&UseDHCP=0";
			
			if(!bUseDHCP) {
				body += "&HostIP=" + setting_ip;
				body += "&SubMask=" + setting_subnet;
				body += "&GateWay=" + setting_gateway;
				body += "&UseDNS=false";
				body += "&PrimaryIP=" + setting_ddns_1;
				String str2 = (setting_ddns_2 == null || setting_ddns_2.length() <= 0) ? "" : setting_ddns_2;
				body += "&StandbyIP=" + str2;
			}

			return postQuery(url_prefix + postURL, body, 20 * 1000);
		}
		
		/**
		 * Sends the stored RTSP port along with the new HTTP port in one ApplyPort request.
		 */
		String set_port(String url_prefix) {
			String body = "";
			String postURL = "/cgi/iux_set.cgi";
			body = String.format("tmenu=network&smenu=general&service_name=ApplyPort");
			body += "&RTSPPort=" + mMain.settings.rtspPort;
			body += "&HTTPPort=" + mHttp_port;
			
			if(body != null) {
				return postQuery(url_prefix + postURL, body, 30 * 1000);
			}
			return null;
		}
		
		/**
		 * The RTSP port and mode come from the stored settings, and the HTTP port and mode from
		 * the pending UI values. Modes 1 and 2 map to the manual names, and any other value to
		 * upnp_auto.
		 */
		String set_ext_ports(String url_prefix) {
			String	body = "";
			String postURL = "/cgi/iux_set.cgi";
			body = String.format("tmenu=network&smenu=general&service_name=ApplyExtPort");
			body += "&exrtsp=" + mMain.settings.ext_rtsp_port;
			body += "&exhttp=" + ext_http_port;
			body += "&rtsp_mode=";
			switch(mMain.settings.ext_rtsp_port_check_mode) {
			case 1:
				body += "upnp_manual";break;
			case 2:
				body += "pforward_manual";break;
			default:
				body += "upnp_auto";break;
			}
			
			body += "&http_mode=";
			switch(ext_http_port_check_mode) {
			case 1:
				body += "upnp_manual";break;
			case 2:
				body += "pforward_manual";break;
			default:
				body += "upnp_auto";break;
			}
			
			if(body != null) {
				return postQuery(url_prefix + postURL, body, 30 * 1000);
			}
			return null;
		}
		
		
		/**
		 * Fetches the session with getSetNASSession(0, ...) and posts with 12000 and rec_timeout
		 * as the two timeouts. If the reply contains "//session_timeout", the session is
		 * refreshed: "need_captcha" is returned as is; "fail" becomes the result, which
		 * noti_result maps to code 1; any other reply is stored with getSetNASSession(1, ...) and
		 * the post is retried once. A null refresh returns null.
		 */
		String postQuery(String url, String body, int rec_timeout) {			
			String ret = null;
			mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);
			ret = iptimeCamConnection.sendviaHttpURLConnectionPost(url, body, 12000, rec_timeout, mMain.mCurrentCamObj.m_session_id);
			if( ret != null && ret.contains("//session_timeout") ){
				ret = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);
				if( ret != null ) {
					if( ret.equals("need_captcha") )
						return "need_captcha";
					else if( !ret.equals("fail") ) {
						mMain.mCurrentCamObj.m_session_id = ret;
						MainActivity.getSetNASSession(1, mMain.mCurrentCamObj, ret);
						ret = iptimeCamConnection.sendviaHttpURLConnectionPost(url, body, 12000, rec_timeout, mMain.mCurrentCamObj.m_session_id);
					}
				}
			}
			
			return ret;
		}
		/**
		 * Issues a GET for the general network config with the current session; the returned text
		 * is not kept.
		 */
		void update_info(String url_prefix) {
			final String getURI = "/cgi/iux_get.cgi?tmenu=network&smenu=general&act=config";
			iptimeCamConnection.sendViaHttpURLConnection(url_prefix + getURI, 10000, 15000, mMain.mCurrentCamObj.m_session_id);
		}
	}
	
	/**
	 * Shows the mode names as a list. A pick of 0 to 2 updates ext_http_port_check_mode and its
	 * label, then reapplies the mode to the port field.
	 */
	void popup_select(String title, final String[] str_ui_array) {
		final int STATE_ = 0;
		
		AlertDialog.Builder popupBuilder = new AlertDialog.Builder(mMain, R.style.Theme_AppCompat_Light_Dialog_Alert);
		popupBuilder.setTitle(title);   	
    	popupBuilder.setItems(str_ui_array, new DialogInterface.OnClickListener() {		
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int p = which;
					if(p < 0 || p > CHECK_PORT_MODE_PFORWARD) return;
					
					switch(STATE_) {
					case 0:
						ext_http_port_check_mode = p;
						tv_port_mode_http.setText(port_check_mode_array[ext_http_port_check_mode]);
						set_port_check_mode();
						break;

					}
				}
	    	});
		AlertDialog alert=popupBuilder.create();
		alert.show();
	}
	
	Animation getRotationAni() {
		Animation a = AnimationUtils.loadAnimation(mMain, R.anim.rotate);	
		return a;
	}
	
	/**
	 * Stopping hides the view with INVISIBLE, so it keeps its layout space.
	 */
	void startAnimation(View iv, boolean bStart) {
		if(bStart) {
			Animation a = getRotationAni();
			iv.setVisibility(View.VISIBLE);
			iv.startAnimation(a);
		}
		else {
			if(iv.getAnimation() != null) {
				iv.clearAnimation();
			}
			iv.setVisibility(View.INVISIBLE);
		}	
	}
	
	/**
	 * UPnP auto shows the stored auto-assigned port read-only; the manual modes show ext_http_port
	 * editable. setText fires the ext-port watcher, so in auto mode ext_http_port becomes the
	 * shown port. For example, an auto port of 9000 makes ext_http_port 9000 before the change
	 * check runs.
	 */
	private void set_port_check_mode() {
		EditText editText = edit_ext_http;
		boolean bUpnpAuto = ext_http_port_check_mode == CHECK_PORT_MODE_UPNP_AUTO;
		int port = bUpnpAuto ? mMain.settings.upnp_auto_http_ext_port : ext_http_port;
		editText.setText(String.format("%d", port));
		editText.setEnabled(!bUpnpAuto);
		editText.setBackgroundResource(bUpnpAuto ? R.drawable.edit_disabled : R.drawable.edit_normal_text);
		checkChangesOnExtPort();
	}
	
	/**
	 * The same comparison sets both the need-scan flag and the apply button, so any difference
	 * from settings requires a fresh scan.
	 */
	private void checkChangesOnExtPort() {
		bNeedCheckExt_http_port = mMain.settings.ext_http_port_check_mode != ext_http_port_check_mode || mMain.settings.ext_http_port != ext_http_port;
		btn_ext_port_apply.setEnabled(bHasBeenChanged_ext_port());
	}
	
	private boolean bHasBeenChanged_ext_port() {
		return mMain.settings.ext_http_port_check_mode != ext_http_port_check_mode || mMain.settings.ext_http_port != ext_http_port;
	}
	
	/**
	 * Locks the mode, port and apply controls and shows the spinner until PortCheckThread reports
	 * back; it does nothing in a public-IP environment.
	 */
	private void startPortCheck() {
		if(mb_public_ip_env == true) return;
		bPort_restart_required = false;
		startAnimation(waiting_ext_http, true);
		tv_ext_http_status.setText("포트상태 확인중");
		enable_ext_port_layout(false);
		mPortCheckThread = new PortCheckThread();
		mPortCheckThread.start();
	}
	
	/**
	 * On re-enable, the port field becomes editable only for the manual modes, and apply is
	 * enabled only if the values differ from settings.
	 */
	void enable_ext_port_layout(boolean bEnable) {
		btn_port_ext_http_check.setEnabled(bEnable);
		tv_port_mode_http.setEnabled(bEnable);
		if(bEnable) {
			if(ext_http_port_check_mode != CHECK_PORT_MODE_UPNP_AUTO) {
				edit_ext_http.setEnabled(bEnable);
				edit_ext_http.setBackgroundResource(R.drawable.edit_normal_text);
			}
			btn_ext_port_apply.setEnabled(bHasBeenChanged_ext_port());
		}
		else {
			edit_ext_http.setEnabled(false);
			edit_ext_http.setBackgroundResource(R.drawable.edit_disabled);
			btn_ext_port_apply.setEnabled(false);
		}	
	}
	
	/**
	 * Codes come from PortCheckThread: 1 open, 2 blocked, -1 or anything else undetermined. For 0,
	 * the text says blocked when port-forward mode is selected, and otherwise that UPnP is
	 * unsupported and manual port forwarding is needed.
	 */
	private void set_ext_port_status(int result) {
		TextView textView = tv_ext_http_status;
		boolean bPforward_selected = (ext_http_port_check_mode == CHECK_PORT_MODE_PFORWARD);
		switch(result) {
		case 0:
			if(bPforward_selected)
				textView.setText("포트 차단됨");
			else
				textView.setText("UPnP 미지원 - 포트포워드 수동등록(공유기) 설정 필요");

			break;
		case 1:
			textView.setText("포트 개방됨");
			break;
		case 2:
			textView.setText("포트 차단됨");
			break;
		default:
			textView.setText("포트개방 여부 확인되지 않음");
		}

	}
	
	/**
	 * Asks the camera to scan the pending external HTTP port with exrtsp=0, so only HTTP is
	 * checked, then turns the "portscan:" reply into http_check_result.
	 */
	class PortCheckThread extends Thread {
		public static final int CHECK_EXT_BOTH = 0;
		public static final int CHECK_EXT_HTTP = 1;
		public static final int CHECK_EXT_RTSP = 2;
		/**
		 * Stays -1 (undetermined) unless a recognised scan reply is parsed.
		 */
		private int http_check_result = -1;
		
		public PortCheckThread() {
			http_check_result = -1;
		}
		
		@Override
		public void run() {
			int final_code = 0;
			String postURL = "/cgi/iux_set.cgi";
			String body = "";
			
			String http_url_prefix = mMain.mCurrentCamObj.iptimeCAM_connected_external ? 
					String.format("http://%s.iptimecam.com:%d", mMain.mCurrentCamObj.iptimeCAM_ddns_host, mMain.mCurrentCamObj.iptimeCAM_ext_http_port) :
						String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);

			body += "tmenu=network&smenu=general&service_name=ApplyPortScan&";
			body += "exrtsp=0&";
			body += "exhttp=" + ext_http_port + "&";
			body += "rtsp_mode=";
			
			switch(mMain.settings.ext_rtsp_port_check_mode) {
			case 1:
				body += "upnp_manual";break;
			case 2:
				body += "pforward_manual";break;
			default:
				body += "upnp_auto";break;
			}
			
			body += "&http_mode=";
			switch(ext_http_port_check_mode) {
			case 1:
				body += "upnp_manual";break;
			case 2:
				body += "pforward_manual";break;
			default:
				body += "upnp_auto";break;
			}
			
			if(body != null) {
				String url = http_url_prefix + postURL;
				// Uses the connection helper's postQuery rather than ActionThread's, with a
				// 30-second receive timeout.
				String ret = iptimeCamConnection.postQuery(mMain.mCurrentCamObj, url, body, 30 * 1000);
				if(ret != null ) {
					// Strips the prefix, splits on ';' and needs at least two parts; the first
					// decides the result. For example, "portscan:fail;x" gives 2, and an
					// unrecognised first part leaves -1 with final_code still 0.
					if(ret.contains("portscan:")) {
						ret = ret.replace("portscan:", "");
						String[] results = ret.split(";");
						if(results != null && results.length > 1) {
							
							switch(results[0]) {
							case "ok":
								http_check_result = 1;
								break;
							case "fail":
								http_check_result = 2;
								break;
							case "0":
								http_check_result = 0;
								break;
							}
						}						
					}
					else {
						if(ret.equals("need_captcha")) {
							final_code = -5;
						}
						else {
							final_code = 1;
						}
					}
				}
				else {
					final_code = -1;
				}
			}
			noti_result(final_code);
		}
		
		/**
		 * Dropped once the view is destroyed. Otherwise it stops the spinner and unlocks the
		 * controls; a captcha reply opens the captcha UI. Code 0 clears the need-scan flag even
		 * when the status is undetermined, and the status text is shown for every code except -5.
		 */
		void noti_result(final int final_code) {
			if(!bFragmentDestroyed) {
				mMain.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startAnimation(waiting_ext_http, false);
						enable_ext_port_layout(true);
						if(final_code == -5) {
							mMain.settingManager.showCaptchaUI();
						}
						else {
							if(final_code == 0) {
								bNeedCheckExt_http_port = false;
							}

							set_ext_port_status(http_check_result);
						}
					}
				});
			}
		}
	}

	void checkChangeStatus(boolean bChanged) {
		
	}

}
