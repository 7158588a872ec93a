/*
 * Collects how the camera should connect: a wired/wireless toggle, and for wireless an SSID and
 * password, either typed in or reached through a scan page. The toggle state lives in NetworkMode
 * and is mirrored into iptimeSettings.networkType, which is read back on each view creation so the
 * choice survives recreation. The scan button runs a chain of checks (Wi-Fi on from API 29,
 * location permissions from API 23, GPS provider from API 26) before moving to page 4, and
 * onActivityResult re-runs that chain after returning from settings. The next button stores the
 * wireless SSID and password in iptimeSettings and moves to page 5.
 */
package kr.co.torrorex.iptime_cam.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import kr.co.torrorex.iptime_cam.NewCAM_ipTIME;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.utils.Utils;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

public class NetworkSelectFragment extends Fragment implements View.OnClickListener {


    /**
     * Request code for the app-details screen; onActivityResult handles every request code alike.
     */
    private static final int SETTING_ACTIVITY_RESULT = 129;
    ImageView img_show_pw;
    LinearLayout show_pw_layout;
    EditText edit_pw, edit_ssid;
    Button next_btn;
    Button select_wireless_ap_btn;
    /**
     * Null until onCreateView, which is why hideKeyboard checks it first.
     */
    InputMethodManager imm;
    NewCAM_ipTIME mBase;
    LinearLayout network_type_layout, wired_network_layout, wireless_network_layout;
    ImageView wired_network_image, wireless_network_image;
    TextView wired_network_subtitle, wireless_network_subtitle;
    LinearLayout wireless_ap_select_layout, wired_ap_select_layout;

    /**
     * Flipped on each press of show_pw_layout; true means the password is shown as plain text.
     */
    boolean bShowPW = false;
    /**
     * Overwritten from iptimeSettings.networkType in onCreateView; 1 means wireless, 0 means
     * wired.
     */
    int NetworkMode = 1;


    /**
     * Hides the soft keyboard only if one of the two fields holds focus, using that field's window
     * token.
     */
    void hideKeyboard() {
        if(imm == null) return;

        if(edit_ssid.hasFocus()) {
            imm.hideSoftInputFromWindow(edit_ssid.getWindowToken(), 0);
        }
        if(edit_pw.hasFocus()) {
            imm.hideSoftInputFromWindow(edit_pw.getWindowToken(), 0);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mBase = (NewCAM_ipTIME)context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imm = (InputMethodManager)mBase.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = inflater.inflate(R.layout.fragment_network_select, container, false);
        network_type_layout = (LinearLayout)view.findViewById(R.id.network_type_layout);
        // C200E일 경우에는 유선/무선 선택 기능을 제공하지 않고, 무선연결만 제공
        if(iptimeSettings.MODEL_ID == 1) {
            network_type_layout.setVisibility(View.GONE);
            iptimeSettings.networkType = 1;
        }

        edit_ssid = (EditText)view.findViewById(R.id.edit_ssid);
        edit_pw = (EditText)view.findViewById(R.id.edit_pw);
        edit_ssid.setPrivateImeOptions("defaultInputmode=english;");
        edit_pw.setPrivateImeOptions("defaultInputmode=english;");
        select_wireless_ap_btn = (Button)view.findViewById(R.id.select_wireless_ap_btn);
        select_wireless_ap_btn.setOnClickListener(this);
        next_btn = (Button)view.findViewById(R.id.next_btn);
        next_btn.setOnClickListener(this);
        show_pw_layout = (LinearLayout)view.findViewById(R.id.show_pw_layout);
        img_show_pw = (ImageView)view.findViewById(R.id.img_show_pw);
        show_pw_layout.setOnClickListener(this);
        wired_network_layout = (LinearLayout)view.findViewById(R.id.wired_network_layout);
        wireless_network_layout = (LinearLayout)view.findViewById(R.id.wireless_network_layout);
        wired_network_layout.setOnClickListener(this);
        wireless_network_layout.setOnClickListener(this);
        wired_network_image = (ImageView)view.findViewById(R.id.wired_network_image);
        wireless_network_image = (ImageView)view.findViewById(R.id.wireless_network_image);
        wired_network_subtitle = (TextView)view.findViewById(R.id.wired_network_subtitle);
        wireless_network_subtitle = (TextView)view.findViewById(R.id.wireless_network_subtitle);
        wireless_ap_select_layout = (LinearLayout)view.findViewById(R.id.wireless_ap_select_layout);
        wired_ap_select_layout = (LinearLayout)view.findViewById(R.id.wired_ap_select_layout);

        // Prefills the SSID found by IntroFragment's lookup, or one saved by an earlier next
        // press; a null or empty value leaves the field as inflated.
        if(iptimeSettings.changed_ssid != null && iptimeSettings.changed_ssid.length() > 0)
            edit_ssid.setText(iptimeSettings.changed_ssid);

        // Restores the last chosen mode; setNetworkType also writes it back to iptimeSettings.
        NetworkMode = iptimeSettings.networkType;
        setNetworkType(NetworkMode);

        return view;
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-runs the scan-button checks for any request or result code, so returning from any
        // settings screen either continues to page 4 or shows the next popup.
        super.onActivityResult(requestCode, resultCode, data);
        // back from the system settings: the page's check goes on
        onClick(select_wireless_ap_btn);
    }


    @Override
    public void onDestroyView() {
        // Closes the soft keyboard when leaving this page.
        hideKeyboard();
        super.onDestroyView();
    }


    /**
     * Any type other than 1 is treated as wired, so 2 gives NetworkMode 0. INVISIBLE, not GONE,
     * keeps the hidden section's space, so the layout does not shift when toggled.
     */
    void setNetworkType(int type) {
        if(type == 1) {
            wireless_network_image.setImageResource(R.drawable.switch_new_on);
            wired_network_image.setImageResource(R.drawable.switch_new_off);
            wireless_network_subtitle.setText(R.string.use);
            wired_network_subtitle.setText(R.string.use_not);
            NetworkMode = 1;
            wireless_ap_select_layout.setVisibility(View.VISIBLE);
            wired_ap_select_layout.setVisibility(View.INVISIBLE);
        } else {
            wireless_network_image.setImageResource(R.drawable.switch_new_off);
            wired_network_image.setImageResource(R.drawable.switch_new_on);
            wireless_network_subtitle.setText(R.string.use_not);
            wired_network_subtitle.setText(R.string.use);
            NetworkMode = 0;
            wired_ap_select_layout.setVisibility(View.VISIBLE);
            wireless_ap_select_layout.setVisibility(View.INVISIBLE);
        }

        // The only place that syncs the shared setting, so the next page sees the latest toggle.
        iptimeSettings.networkType = NetworkMode;
    }


    /**
     * Only the GPS provider counts; network-only location reads as off.
     */
    boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) mBase.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }


    /**
     * Confirm opens location settings with request code 0; on return, onActivityResult repeats the
     * checks.
     */
    void askAndEnableLocationService() {
        mBase.noti_popup(getString(R.string.notification), getString(R.string.noti_need_location), 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBase.mNotiPopup.dismiss();
                startActivityForResult( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ), 0 );
            }
        });
    }


    /**
     * Confirm opens Wi-Fi settings; on return, the same checks run again.
     */
    void askWifiSeviceTurnOn() {
        mBase.noti_popup(getString(R.string.notification), getString(R.string.noti_turn_on_wifi), 1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBase.mNotiPopup.dismiss();
                startActivityForResult( new Intent( Settings.ACTION_WIFI_SETTINGS ), 0 );
            }
        });
    }


    /**
     * Confirm opens this app's details screen; an exception from starting it is swallowed and the
     * user stays here.
     */
    private void showPermissionDialgSetting() {
        mBase.noti_popup(getString(R.string.notification), "무선 네트워크 검색은 위치 권한을 필요로 합니다. 앱 정보의 [권한] 항목에서 위치 권한을 설정하시겠습니까?", 1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBase.mNotiPopup.dismiss();
                try {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + mBase.getPackageName()));
                    startActivityForResult(i, SETTING_ACTIVITY_RESULT);
                } catch (Exception e) {
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.show_pw_layout:{
                bShowPW = !bShowPW;
                // setInputType can reset the cursor, so its position is saved and restored
                // afterwards; for example, a cursor at 4 in an 8-character password stays at 4.
                int startPosbPW = edit_pw.getSelectionStart();
                if(bShowPW) {
                    edit_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    img_show_pw.setImageResource(R.drawable.btn_bcheck_check);
                } else {
                    edit_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    img_show_pw.setImageResource(R.drawable.btn_bcheck_uncheck);
                }
                edit_pw.setSelection(startPosbPW);
                break;
            }
            case R.id.wired_network_layout:{
                // Wired mode hides the SSID and password section, so the keyboard is closed first;
                // switching to wireless leaves the keyboard as it is.
                hideKeyboard();
                setNetworkType(0);
                break;
            }
            case R.id.wireless_network_layout:{
                setNetworkType(1);
                break;
            }
            case R.id.select_wireless_ap_btn:{
                hideKeyboard();

                // Checks run in this order, each returning early on failure: Wi-Fi service on from
                // API 29, both location permissions from API 23, GPS provider from API 26. Only
                // when all pass does page 4 open.
                if ( Build.VERSION.SDK_INT >= 29 && Utils.isWiFi_service_on(mBase) == false ) {
                    askWifiSeviceTurnOn();
                    return;
                }

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if ( ActivityCompat.checkSelfPermission( mBase, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission( mBase, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        // no permission
                        showPermissionDialgSetting();
                        return;
                    }
                }

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isLocationServiceEnabled() == false ) {
                    // Location service not enabled
                    askAndEnableLocationService();
                    return;
                }

                mBase.movePage(4);
                break;
            }
            case R.id.next_btn:{
                // Only wireless mode needs an SSID: an empty SSID makes the press do nothing and
                // shows no message, while the password may be empty. Wired mode goes straight to
                // page 5 and leaves the stored SSID and password unchanged.
                if(NetworkMode == 1) {
                    String ssidStr = edit_ssid.getText().toString();
                    String PWStr = edit_pw.getText().toString();
                    if(ssidStr.length() <= 0)
                        return;
                    else {
                        iptimeSettings.changed_ssid = ssidStr;
                        iptimeSettings.wireless_pw = PWStr;
                    }
                }
                mBase.movePage(5);
                break;
            }
        }
    }
}
