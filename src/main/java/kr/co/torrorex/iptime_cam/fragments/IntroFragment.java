/*
 * Shows the intro guide page and, when its next button is pressed, runs a chain of checks before
 * moving on: Wi-Fi connected, location permissions granted (API 23+), and the GPS location
 * provider on (API 26+). Each failed check shows a popup and stops. The permission and location
 * popups can open system settings, and onActivityResult re-runs the same chain on return, while
 * their cancel buttons jump straight to page 3. Once every check passes, a background thread reads
 * the current Wi-Fi SSID into iptimeSettings.wireless_ssid and changed_ssid, then returns to the
 * UI thread to hide the progress and move to page 3. The reset guide button goes to page 2
 * instead.
 */
package kr.co.torrorex.iptime_cam.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.NewCAM_ipTIME;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.Utils;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

public class IntroFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for the app-details settings screen; onActivityResult does not compare against
     * it, so it only labels the request.
     */
    private static final int SETTING_ACTIVITY_RESULT = 129;

    /**
     * Host activity, cast in onAttach; every popup, page move and system-service lookup here goes
     * through it.
     */
    NewCAM_ipTIME mBase;
    ImageView guide_img;
    Button next_btn;
    Button reset_guide_btn;
    /**
     * Holds the latest SSID lookup thread; a new one is made each time all checks pass, and
     * next_btn stays disabled while it runs so a second press cannot start another.
     */
    Check_wireless_network check_wireless_network;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the fragment is hosted by any other activity.
        mBase = (NewCAM_ipTIME)context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        guide_img = (ImageView)view.findViewById(R.id.guide_img);

        // C200E 일때 이미지를 바꿈
        int resId = R.drawable.init_img_01;
        // MODEL_ID 1 is what ModelSelectFragment stores for the c200e layout; any other value
        // keeps the default image.
        if(iptimeSettings.MODEL_ID == 1) {
            resId = R.drawable.init_img_01_c200e;
        }
        guide_img.setImageResource(resId);

        next_btn = (Button)view.findViewById(R.id.next_btn);
        reset_guide_btn = (Button)view.findViewById(R.id.reset_guide_btn);
        next_btn.setOnClickListener(this);
        reset_guide_btn.setOnClickListener(this);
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
        // Runs for any request or result code, including a cancelled settings screen, so the same
        // popup comes back if nothing changed.
        super.onActivityResult(requestCode, resultCode, data);
        // back from the system settings: the page's check goes on
        onClick(next_btn);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.next_btn:{
                // Checks run in this order and each failure returns early, so a later check only
                // runs once the earlier ones pass.
                if(!iptimeCamConnection.isConnectedWiFi(mBase)) {
                    mBase.noti_popup(getString(R.string.notification), "WiFi에 연결되어 있지 않습니다. WiFi에 연결 후 진행하여 주시기 바랍니다.", 0, null);
                    return;
                }

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Both coarse and fine location must be granted; missing either one shows the
                    // settings popup.
                    if (ActivityCompat.checkSelfPermission( mBase, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission( mBase, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // no permission
                        showPermissionDialgSetting();
                        return;
                    }
                }

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isLocationServiceEnabled() ) {
                    // Location service not enabled
                    askAndEnableLocationService();
                    return;
                }

                checkWirelessNetworkAndMove();
                break;
            }
            case R.id.reset_guide_btn:{
                mBase.movePage(2);
                break;
            }
        }
    }


    /**
     * Only the GPS provider is checked, so a device with just network-based location on counts as
     * disabled.
     */
    boolean isLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) mBase.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }


    /**
     * Confirm opens the location source settings with request code 0; cancel skips the SSID lookup
     * and goes straight to page 3 with iptimeSettings left as it was.
     */
    void askAndEnableLocationService() {
        mBase.noti_popup_with_cancel(getString(R.string.notification), "무선 네트워크 정보를 가져오기 위해 위치 서비스가 켜져 있어야 합니다. 시스템 설정으로 이동하여 위치 서비스를 켜시겠습니까?", 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBase.mNotiPopup.dismiss();
                startActivityForResult( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ), 0 );
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBase.mNotiPopup.dismiss();
                mBase.movePage(3);
            }
        });
    }


    /**
     * Confirm opens this app's details screen in system settings, and any exception from starting
     * it is swallowed, leaving the user on this page; cancel moves to page 3 without reading the
     * SSID.
     */
    private void showPermissionDialgSetting() {
        mBase.noti_popup_with_cancel(getString(R.string.notification), "무선 네트워크 정보를 가져오기 위해 [위치] 권한이 필요로 합니다. 앱 정보의 [권한] 항목에서 위치 권한을 설정하시겠습니까?", 1, new View.OnClickListener() {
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
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBase.mNotiPopup.dismiss();
                mBase.movePage(3);
            }
        });
    }


    /**
     * Disables next_btn and shows progress before starting the worker; both are undone only by the
     * Runnable the thread posts when it ends.
     */
    void checkWirelessNetworkAndMove() {
        next_btn.setEnabled(false);
        mBase.showProgress("네트워크 정보를 확인 중 입니다");
        check_wireless_network = new Check_wireless_network();
        check_wireless_network.start();
    }


    /**
     * Runs off the UI thread, writes its result into the shared iptimeSettings fields, and always
     * ends by moving to page 3, even when no SSID was found.
     */
    class Check_wireless_network extends Thread {
        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            String wireless_ssid = null;
            boolean bGetInfo = false;
            WifiManager wifiManager = (WifiManager) mBase.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    wireless_ssid = wifiInfo.getSSID();
                    // Android reports "<unknown ssid>" when the SSID is withheld from the app; in
                    // that case, or for a null or empty value, iptimeSettings is left untouched.
                    if (wireless_ssid != null && wireless_ssid.length() > 0 && !wireless_ssid.equals("<unknown ssid>")) {
                        // Android returns a text SSID wrapped in double quotes, so "home" with
                        // quotes becomes home.
                        if (wireless_ssid.charAt(0) == '"' && wireless_ssid.charAt(wireless_ssid.length() - 1) == '"') {
                            wireless_ssid = wireless_ssid.substring(1, wireless_ssid.length() - 1);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // getFrequency is in MHz, so below 5000 means the 2.4 GHz band: 2437
                            // stores the SSID directly, while 5180 falls through to the AP list
                            // lookup.
                            int frequency = wifiInfo.getFrequency();
                            if (frequency < 5000) {
                                iptimeSettings.wireless_ssid = wireless_ssid;
                                iptimeSettings.changed_ssid = iptimeSettings.wireless_ssid;
                                bGetInfo = true;
                            }
                        }
                        // Reached for 5 GHz connections and below API 21. The scanned list is
                        // matched by unquoted name, and the stored value is the list entry as
                        // given, quotes included. With no match, the settings keep their earlier
                        // values.
                        if (!bGetInfo) {
                            ArrayList<String> AP_list = new ArrayList<>();
                            Utils.getWiFiAP_List(mBase, AP_list);
                            if (AP_list.size() > 0) {
                                for (String AP : AP_list) {
                                    if (AP == null) {
                                        continue;
                                    }
                                    String str = AP;
                                    if (str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"') {
                                        str = str.substring(1, str.length() - 1);
                                    }
                                    if (str.equals(wireless_ssid)) {
                                        iptimeSettings.wireless_ssid = AP;
                                        iptimeSettings.changed_ssid = AP;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            long currentTime = System.currentTimeMillis();
            // If the lookup took 500 ms or less, the thread sleeps a further full 500 ms so the
            // progress stays up at least half a second; for example, 120 ms of work gives about
            // 620 ms in total.
            if(currentTime - startTime <= 500) {
                try {Thread.sleep(500);} catch (Exception e) {}
            }
            // UI changes must happen on the main thread, so hiding progress, re-enabling next_btn
            // and the page move are posted there.
            mBase.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBase.hideProgress();
                    next_btn.setEnabled(true);
                    mBase.movePage(3);
                }
            });
        }
    } // class Check_wireless_network
}
