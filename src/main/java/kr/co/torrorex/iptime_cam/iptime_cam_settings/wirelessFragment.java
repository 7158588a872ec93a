/*
 * Lets the user pick a scanned wireless network or type a network name and password, then sends
 * them to the current camera over HTTP. Scanning (mode 1) and connecting (mode 0) run on an
 * ActionThread. Its noti_result posts back to the UI thread, which restores the widgets and shows
 * the outcome. A connect first sends a test request, then polls the camera's status every ten
 * seconds for up to 120 seconds. Meanwhile a main-looper Runnable ticks counting_time once a
 * second into the progress message. A successful scan replaces mArrayOfAPs, which wifiListAdapter
 * renders, with mCurrentSelected choosing the highlighted row.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment handles clicks on its own buttons and taps on list rows, so both listeners are the
 * fragment itself.
 */
public class wirelessFragment extends Fragment  implements View.OnClickListener, AdapterView.OnItemClickListener {
    MainActivity mMain;
    LinearLayout research_layout;
    LinearLayout scan_wait_layout;
    ImageView waiting_img;
    TextView tv_back_guide;
    Button btn_attempt_to_connect;
    LinearLayout show_pw_layout;
    ImageView img_show_pw;
    ListView wifi_list;
    /**
     * Backing list read directly by wifiListAdapter; it is cleared before each rescan and replaced
     * by the thread's aplist when a scan finds at least one network.
     */
    ArrayList<APInfo> mArrayOfAPs;
    wifiListAdapter mListAdapter;
    EditText edit_ssid;
    EditText edit_pw;

    /**
     * Holds the thread started most recently by doAction, which cancelPrevThread stops when the
     * view is destroyed.
     */
    ActionThread mActionThread = null;
    protected NotiPopup mNotiPopup;
    /**
     * m_ssid and m_pass are captured on the UI thread when connect is pressed, then read by the
     * worker in setWifi_info and in the success popup.
     */
    String m_ssid;
    String m_pass;
    /**
     * A value of -1 means no row is selected; getView compares it with each position to choose the
     * background colour.
     */
    int mCurrentSelected = -1;
    int mSelectedColor = 0;
    boolean bShowPW = false;
    InputMethodManager imm;
    /**
     * Only the field that currently has focus gets its soft keyboard hidden; imm is null until
     * onCreateView runs, so an earlier call does nothing.
     */
    private void hideKeyboard(){
        if(imm==null){
            return;
        }
        if(edit_ssid.hasFocus()){
            imm.hideSoftInputFromWindow(edit_ssid.getWindowToken(), 0);
        }
        if(edit_pw.hasFocus()){
            imm.hideSoftInputFromWindow(edit_pw.getWindowToken(), 0);
        }
    }

    //================================================
    // Fragment 특수함수
    //================================================
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, because the fragment reads its settings, camera object
        // and popup helpers; any other activity makes this cast throw.
        mMain = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        imm = (InputMethodManager)mMain.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = inflater.inflate(R.layout.iptime_setting_wireless_fragment, container, false);
        mSelectedColor = Color.parseColor("#E8F2D3");
        // The list is created only when null, so scan results survive when the view is rebuilt on
        // the same fragment instance.
        if(mArrayOfAPs==null){
            mArrayOfAPs = new ArrayList<APInfo>();
        }
        // Resets the countdown so a reopened view does not continue from a previous connect
        // attempt's count.
        counting_time = 0;
        tv_back_guide = (TextView) view.findViewById(R.id.tv_back_guide);
        edit_ssid = (EditText)view.findViewById(R.id.edit_ssid);
        edit_pw = (EditText)view.findViewById(R.id.edit_pw);
        btn_attempt_to_connect = (Button)view.findViewById(R.id.btn_attempt_to_connect);
        show_pw_layout = (LinearLayout)view.findViewById(R.id.show_pw_layout);
        img_show_pw = (ImageView)view.findViewById(R.id.img_show_pw);
        research_layout = (LinearLayout)view.findViewById(R.id.research_layout);
        scan_wait_layout = (LinearLayout)view.findViewById(R.id.scan_wait_layout);

        waiting_img = (ImageView)view.findViewById(R.id.waiting_img);
        RequestOptions requestOptions = new RequestOptions();
        // Plays the animated loading image in the scan-wait area; the decoded resource is
        // disk-cached so repeated scans reuse it.
        Glide.with(mMain)
                .asGif()
                .load(R.drawable.new_loading_small)
                .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(waiting_img);

        btn_attempt_to_connect.setOnClickListener(this);
        show_pw_layout.setOnClickListener(this);
        research_layout.setOnClickListener(this);
        // Prefills both fields from the stored settings so the current configuration can be
        // resubmitted unchanged.
        edit_ssid.setText(mMain.settings.wireless_ssid);
        edit_pw.setText(mMain.settings.wireless_password);
        wifi_list = (ListView)view.findViewById(R.id.wifi_list);
        mListAdapter = new wifiListAdapter(mMain);
        wifi_list.setAdapter(mListAdapter);
        wifi_list.setOnItemClickListener(this);
        mListAdapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops pending countdown ticks so the Runnable no longer rewrites the progress message. The
     * stop flag set by cancelPrevThread also makes a still-running thread skip its UI updates on
     * views that are gone.
     */
    @Override
    public void onDestroyView() {
        hideKeyboard();
        handler.removeCallbacks(Counting_Time);
        super.onDestroyView();
        cancelPrevThread();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Tapping the already selected row returns early, so a password already typed for that
        // network is not wiped.
        if(mCurrentSelected==i){
            return;
        }
        // For example, tapping row 2 sets mCurrentSelected to 2, copies that network's name,
        // clears the password, and redraws so row 2 takes the selected colour.
        mCurrentSelected = i;
        APInfo capinfo = mArrayOfAPs.get(i);
        edit_ssid.setText(capinfo.ssid);
        edit_pw.setText("");
        mListAdapter.notifyDataSetChanged();
    }

    public void network_warning_popup(String title, String message, int btn_num, View.OnClickListener listener){
        // The popup is kept in mNotiPopup so the confirm listener can dismiss it; with a null
        // listener no confirm handler is attached.
        mNotiPopup = new NotiPopup(mMain, title, message, btn_num);
        if(listener!=null) {
            mNotiPopup.setConfirmClickListener(listener);
        }
        mNotiPopup.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_attempt_to_connect: {
                m_ssid = edit_ssid.getText().toString();
                // Only the network name is required; an empty password is still sent, which open
                // networks need.
                if(m_ssid.length()<=0){
                    mMain.noti_popup(mMain.getString(R.string.notification), "네트워크 이름을 입력하세요.", 0, null);
                    return;
                }
                m_pass = edit_pw.getText().toString();

                String security_msg_str = String.format("무선 연결 진행시, 네트워크 연결이 끊어질 수 있습니다. 계속 진행 하시겠습니까?");
                // The connection only starts from the confirm button of this warning, since
                // changing the wireless settings can drop the phone's link to the camera.
                network_warning_popup(getString(R.string.notification), security_msg_str, 1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mNotiPopup.dismiss();
                        doAction(0);
                    }
                });

            } break;

            case R.id.show_pw_layout: {
                bShowPW = !bShowPW;
                // The cursor position is saved first because changing the input type can move the
                // selection; it is restored afterwards so editing continues in place.
                int pos = edit_pw.getSelectionStart();
                if(bShowPW){
                    // The URI text variation shows characters in plain text, while the password
                    // variation masks them again.
                    edit_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    img_show_pw.setImageResource(R.drawable.btn_bcheck_check);
                } else {
                    edit_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    img_show_pw.setImageResource(R.drawable.btn_bcheck_uncheck);
                }
                edit_pw.setSelection(pos);
            }break;

            case R.id.research_layout: {
                // Both buttons stay disabled until noti_result re-enables them, so a second scan
                // or connect cannot start while this one runs. The list and selection are cleared
                // so stale rows do not show during the scan.
                tv_back_guide.setVisibility(View.INVISIBLE);
                scan_wait_layout.setVisibility(View.VISIBLE);
                btn_attempt_to_connect.setEnabled(false);
                research_layout.setEnabled(false);
                mCurrentSelected = -1;
                mArrayOfAPs.clear();
                mListAdapter.notifyDataSetChanged();
                doAction(1);
            } break;
        }
    }

    //================================================
    // Classes and sub functions
    //================================================
    private class APInfo{
        public String ssid;
        public String password_type;
        public int signal_strength;
        public boolean hasPassword;
    }

    /**
     * getItem returns null, so rows are read straight from mArrayOfAPs by position. Assigning a
     * new list to that field and calling notifyDataSetChanged is enough to refresh the view.
     */
    class wifiListAdapter extends BaseAdapter {
        private Context mContext;
        public wifiListAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return mArrayOfAPs != null ? mArrayOfAPs.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            Holder mHolder;
            // Recycled row views keep their child views in a Holder tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.iptime_setting_wireless_listitem, null);
                mHolder = new Holder();
                mHolder.img_security = (ImageView)convertView.findViewById(R.id.img_security);
                mHolder.img_signal = (ImageView)convertView.findViewById(R.id.img_signal);
                mHolder.tv_ssid = (TextView)convertView.findViewById(R.id.tv_ssid);
                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder) convertView.getTag();
            }
            APInfo capinfo = mArrayOfAPs.get(position);
            mHolder.tv_ssid.setText(capinfo.ssid);
            mHolder.img_security.setVisibility(capinfo.hasPassword?View.VISIBLE:View.INVISIBLE);
            int image_id;
            // Signal maps to four images: below 30 gives level 0, 30 to 50 gives level 2, 51 to 69
            // gives level 3, and 70 or more gives level 4. For example, 50 shows level 2 and 55
            // shows level 3.
            if(capinfo.signal_strength<30){
                image_id = R.drawable.signal_level_0;
            } else if(capinfo.signal_strength<=50){
                image_id = R.drawable.signal_level_2;
            } else if(capinfo.signal_strength<70){
                image_id = R.drawable.signal_level_3;
            } else {
                image_id = R.drawable.signal_level_4;
            }
            mHolder.img_signal.setImageResource(image_id);

            // The background is set on every bind, because a recycled view may still carry the
            // highlight of the row it showed before.
            int target_color;
            if(mCurrentSelected==position){
                target_color = mSelectedColor;
            } else {
                target_color = Color.WHITE;
            }
            convertView.setBackgroundColor(target_color);
            return convertView;
        }
    }
    class Holder {
        ImageView img_security;
        ImageView img_signal;
        TextView tv_ssid;
    }

    /**
     * Acts only while the thread is alive. It hides the progress dialog here because a stopped
     * thread's noti_result returns before its own hideProgress call.
     */
    void cancelPrevThread(){
        if(mActionThread!=null&&mActionThread.isAlive()){
            mActionThread.setStop();
            mMain.hideProgress();
            mActionThread = null;
        }
    }

    void doAction(int nMode_){
        hideKeyboard();
        // Only connect mode shows the progress dialog; scan mode relies on scan_wait_layout, which
        // the rescan click has already shown.
        if(nMode_==0){
            mMain.showProgress("무선 네트워크로 연결 중 입니다");
        }
        mActionThread = new ActionThread(nMode_);
        mActionThread.start();
    }
    /**
     * Incremented on the main thread by Counting_Time, read by the worker's polling loop, and
     * reset in onCreateView and at the start of each connect.
     */
    int counting_time;
    final String count_down_msg = "무선 네트워크에 연결 중 입니다.";
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second until counting_time reaches 120, then stops. For example, after
     * five ticks the message reports 5 seconds of the 120-second maximum. Removing its callbacks
     * in noti_result or onDestroyView ends it early.
     */
    final Runnable Counting_Time= new Runnable() {
        @Override
        public void run() {
            if(counting_time<120) {
                counting_time++;
                String update_msg = String.format("%s\n(%d초 진행 중, 최대 120초)", count_down_msg, counting_time);
                mMain.changeProgressMessage(update_msg);
                handler.postDelayed(Counting_Time, 1000);
            }
        }
    };
    /**
     * Runs one request sequence per start: mode 0 applies the entered network, and any other mode
     * scans. aplist and new_wireless_ip_addr are filled on the worker and read later by the UI
     * runnable in noti_result.
     */
    class ActionThread extends Thread {
        private boolean bStop = false;
        private int m_nMode;
        ArrayList<APInfo> aplist;
        String new_wireless_ip_addr;
        public ActionThread(int nWorkingMode_)
        {
            bStop = false;
            m_nMode = nWorkingMode_;
        }
        public void setStop()
        {
            bStop = true;
        }

        void noti_result(int final_result){
            // bStop is checked before posting and again inside the runnable, because setStop may
            // be called after the post but before it runs on the UI thread.
            if(bStop){
                return;
            }
            mMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(bStop){
                        return;
                    }
                    handler.removeCallbacks(Counting_Time);
                    scan_wait_layout.setVisibility(View.INVISIBLE);
                    btn_attempt_to_connect.setEnabled(true);
                    research_layout.setEnabled(true);
                    mMain.hideProgress();
                    // Codes are shared by both modes: 0 is success, 1 to 3 map to mode-specific
                    // failure messages, and -5 opens the captcha screen. Anything else, including
                    // -1 from a missing response, takes the default message.
                    switch (final_result){
                        case 0:
                        {
                            if(m_nMode==0){
                                // With connection mode 0 a success popup appears only if the
                                // status poll returned an IP. Otherwise the message depends on
                                // whether DHCP is on in the settings.
                                if(mMain.settings.wireless_connection_mode==0){
                                    if(new_wireless_ip_addr!=null&&new_wireless_ip_addr.length()>0){
                                        mMain.noti_popup(mMain.getString(R.string.notification), "무선 설정이 완료 되었습니다.", 0, null);
                                    } else {
                                        if(mMain.settings.wireless_dhcp_on==1){
                                            mMain.noti_popup(mMain.getString(R.string.notification), "무선 네트워크에서 IP주소를 할당받지 못하여 연결에 실패하였습니다.", 0, null);
                                        } else {
                                            mMain.noti_popup(mMain.getString(R.string.notification), "무선 네트워크에서 IP주소를 할당받지 못했습니다. IP CAM의 네트워크 설정에서 DHCP를 사용으로 변경 후 다시 시도하세요.", 0, null);
                                        }
                                    }
                                } else {
                                    // In the other connection mode the camera is now reached at
                                    // its new wireless IP. That address replaces the stored one
                                    // and is registered to the database before the user is sent
                                    // back.
                                    mMain.mCurrentCamObj.ipCamAddr = new_wireless_ip_addr;
                                    mMain.register_iptime_cam_to_DB(2, mMain.mCurrentCamObj);
                                    String noti_msg = String.format("무선 연결이 완료 되었습니다.\n\n[무선 네트워크 이름]\n%s\n\n[IP주소]\n%s", m_ssid, new_wireless_ip_addr);
                                    network_warning_popup("새로 연결된 무선 네트워크 정보", noti_msg, 0, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            mNotiPopup.dismiss();
                                            mMain.settingManager.check_network_channel_needed = true;
                                            mMain.settingManager.backKeyPressed(false);
                                        }
                                    });
                                }
                            } else {
                                // A scan counts as successful only if at least one named network
                                // was parsed. An empty result leaves the cleared list, shows the
                                // guide text and raises a popup.
                                boolean bAPsearchSuccess = ((aplist!=null) && (aplist.size()>0));
                                if(bAPsearchSuccess) {
                                    mArrayOfAPs = aplist;
                                    mListAdapter.notifyDataSetChanged();
                                    tv_back_guide.setVisibility(View.INVISIBLE);
                                } else {
                                    tv_back_guide.setVisibility(View.VISIBLE);
                                    mMain.noti_popup(mMain.getString(R.string.notification), "검색된 무선 네트워크가 없습니다.", 0, null);
                                }
                            }
                        }
                            break;
                        case 1:
                        {
                            if (m_nMode == 0) {
                                mMain.noti_popup(mMain.getString(R.string.notification), "무선 네트워크 설정에 실패하였습니다.", 0, null);
                            } else {
                                mMain.noti_popup(mMain.getString(R.string.notification), "무선 검색에 실패하였습니다.", 0, null);
                            }
                        } break;
                        case 2: {
                            if(m_nMode==0){
                                mMain.noti_popup(mMain.getString(R.string.notification), "무선 네트워크 암호가 잘못 되었습니다.", 0, null);
                            } else {
                                mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
                            }
                        } break;
                        case 3: {
                            if(m_nMode==0){
                                mMain.noti_popup(mMain.getString(R.string.notification), "무선 네트워크 연결에 실패 하였습니다. 네트워크 상태를 확인 후 다시 시도하세요.", 0, null);
                            } else {
                                mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
                            }
                        } break;
                        case -5: {
                            mMain.settingManager.showCaptchaUI();
                        } break;
                        default: {
                            if (m_nMode == 0) {
                                mMain.noti_popup(mMain.getString(R.string.notification), "무선 네트워크 연결에 실패 하였습니다. 네트워크 상태를 확인 후 다시 시도하세요.", 0, null);
                            } else {
                                mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
                            }
                        } break;
                    }
                }
            });
        }
        @Override
        public void run() {
            int result = 0;
            String main_url;
            // The base URL uses the DDNS host and external HTTP port when the camera is reached
            // from outside, and the local address and HTTP port otherwise.
            if(mMain.mCurrentCamObj.iptimeCAM_connected_external){
                main_url = String.format("http://%s.iptimecam.com:%d", mMain.mCurrentCamObj.iptimeCAM_ddns_host, mMain.mCurrentCamObj.iptimeCAM_ext_http_port);
            } else {
                main_url = String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);
            }
            if(m_nMode==0){
                new_wireless_ip_addr = null;
                counting_time=0;
                // The first request uses the test service. Polling starts only if the camera
                // answers with "ok"; otherwise that request's code (1, -1 or -5) is reported
                // directly.
                result = setWifi_info(main_url, true);
                if(result==0){
                    handler.postDelayed(Counting_Time, 1000);
                    // Result starts at 3, so a loop that ends on the elapsed-time check without a
                    // final status reports the connection-failure message.
                    long start_time = System.currentTimeMillis();
                    result = 3;
                    int wireless_status = 3;
                    while(true) {
                        if(counting_time<120) {
                            long current_time = System.currentTimeMillis();
                            if (current_time - start_time >= 120000) {
                                break;
                            }
                            wireless_status = getWirelessStatus(main_url);
                            // In connection mode 1, status 1 with an IP address triggers the final
                            // apply request; any outcome other than "ok" or no response leaves
                            // result at 3.
                            if(wireless_status==1&&(new_wireless_ip_addr != null && new_wireless_ip_addr.length() > 0)
                                    && mMain.settings.wireless_connection_mode==1){
                                int apply_result = setWifi_info(main_url, false);
                                // no response (-1) is also taken as connected
                                if (apply_result == -1 || apply_result == 0) {
                                    result = 1;
                                }
                                break;
                            }
                            if(wireless_status==1 && mMain.settings.wireless_connection_mode==1){
                                // connected without an IP address yet, keep waiting
                                wireless_status = -1;
                            }
                            // Statuses 0 and -1 mean not decided yet, so the loop sleeps ten
                            // seconds and polls again. Within the 120-second limit that allows
                            // roughly twelve polls.
                            if(wireless_status==0||wireless_status==-1){
                                try {
                                    Thread.sleep(10000);
                                } catch(Exception e){
                                }
                                continue;
                            }
                        }
                        // Any other status ends the loop as the result, so 2 reaches the
                        // wrong-password message and 3 the connection-failure message.
                        result = wireless_status;
                        break;
                    }
                    // status 1 means connected
                    if(result==1){
                        // Status 1 is converted to the shared success code 0 that noti_result
                        // expects.
                        result = 0;
                    }
                }
            } else {
                aplist = null;
                result = search_ap(main_url);
            }
            noti_result(result);
        }
        int search_ap(String host_url_){
            int result = -1;
            String apsearch_url = host_url_+"/cgi/iux_get.cgi?tmenu=network&smenu=wireless&act=apsearch";
            String resp = null;
            // Reads the cached session ID before the request. If the reply carries the
            // session-timeout marker, the session is refreshed and the request is retried once.
            mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);
            resp = iptimeCamConnection.sendViaHttpURLConnection(apsearch_url, 10000, 15000, mMain.mCurrentCamObj.m_session_id);
            if(resp!=null){
                if(resp.contains("//session_timeout")){
                    String refreshed_session_id = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);
                    if(refreshed_session_id!=null){
                        // The refresh can answer "need_captcha", which gives -5, or "fail", which
                        // gives 1. Any other value is taken as the new session ID and is both set
                        // on the camera object and stored through getSetNASSession.
                        if(refreshed_session_id.equals("need_captcha")){
                            return -5;
                        } if(refreshed_session_id.equals("fail")){
                            return 1;
                        } else{
                            mMain.mCurrentCamObj.m_session_id  = refreshed_session_id;
                            MainActivity.getSetNASSession(1,mMain.mCurrentCamObj,refreshed_session_id);
                        }
                    } else {
                        // 세션 자동 갱신 실패.
                        return -1;
                    }
                    resp = iptimeCamConnection.sendViaHttpURLConnection(apsearch_url, 10000, 15000, mMain.mCurrentCamObj.m_session_id);
                }
            }
            if(resp!=null){
                aplist = new ArrayList<APInfo>();
                // A malformed entry or an entry with an empty SSID is skipped on its own, while a
                // top-level parse error makes the whole scan -1. For example,
                // {"ssid":"x","auth":"open","signal":40} becomes an entry without a lock icon.
                try{
                    JSONObject respObj = new JSONObject(resp);
                    JSONArray ar_apsearch = respObj.getJSONArray("APSearch");
                    int ap_result_num = ar_apsearch.length();
                    for(int ap_index=0; ap_index<ap_result_num;ap_index++){
                        JSONObject apInfo = ar_apsearch.getJSONObject(ap_index);
                        APInfo new_ap_info = new APInfo();
                        try {
                            new_ap_info.ssid = apInfo.getString("ssid");
                            if(new_ap_info.ssid.length()>0){
                                new_ap_info.password_type = apInfo.getString("auth");
                                new_ap_info.signal_strength = apInfo.getInt("signal");
                                new_ap_info.hasPassword = !new_ap_info.password_type.equals("open");
                                aplist.add(new_ap_info);
                            }
                        } catch (Exception e){
                        }
                    }
                    result = 0;
                } catch(Exception e){
                    result = -1;
                }
            } else {
                result = -1;
            }
            return result;
        }

        /**
         * BTestMode chooses the service name, ApplyTestWifi for the trial connection or
         * ApplyConnect for the final apply; both send the same encoded SSID, password and
         * connection mode.
         */
        int setWifi_info(String host_url_, boolean BTestMode){
            int result = -1;
            String setwifi_url = host_url_+"/cgi/iux_set.cgi";
            String reqArgs;
            String postResp = null;
            String apply_connect = "ApplyConnect";
            String apply_test_connect = "ApplyTestWifi";
            if(BTestMode){
                reqArgs = String.format("tmenu=network&smenu=wireless&service_name=%s&ssid=%s&psk=%s&connmode=%d", apply_test_connect, formEncode(m_ssid), formEncode(m_pass), mMain.settings.wireless_connection_mode);
            } else {
                reqArgs = String.format("tmenu=network&smenu=wireless&service_name=%s&ssid=%s&psk=%s&connmode=%d", apply_connect, formEncode(m_ssid), formEncode(m_pass), mMain.settings.wireless_connection_mode);
            }
            postResp = iptimeCamConnection.postQuery(mMain.mCurrentCamObj, setwifi_url, reqArgs, 15000);
            // A reply of exactly "need_captcha" gives -5, a reply containing "ok" gives 0, any
            // other reply gives 1, and no reply gives -1.
            if(postResp!=null) {
                if(postResp.equals("need_captcha")){
                    return -5;
                }
                if(postResp.contains("ok")) {
                    result = 0;
                } else {
                    result = 1;
                }
            } else {
                result = -1;
            }
            return result;
        }

        /**
         * Percent-encodes form values, turning a space into "+" so "my net" is sent as "my+net".
         * UTF-8 is always supported, so the raw value is returned only in theory.
         */
        private String formEncode(String value){
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return value;
            }
        }

        /**
         * Returns -1 when there is no reply, no TESTWIFI object, or a parse error. If status
         * parses but "ip" is missing, the status is still returned and new_wireless_ip_addr keeps
         * its previous value.
         */
        int getWirelessStatus(String host_url_){
            int result = -1;
            String getstatus_url = host_url_+"/cgi/iux_get.cgi?tmenu=network&smenu=wireless&act=status";
            String reqResp = iptimeCamConnection.getQuery(mMain.mCurrentCamObj, getstatus_url, 10000);
            if(reqResp!=null) {
                if (reqResp.contains("TESTWIFI")) {
                    try {
                        JSONObject respObj = new JSONObject(reqResp);
                        JSONObject testWifiObj = respObj.getJSONObject("TESTWIFI");
                        result = testWifiObj.getInt("status");
                        new_wireless_ip_addr = testWifiObj.getString("ip");
                    } catch (Exception e) {
                    }
                } else {
                    result = -1;
                }
            } else {
                result = -1;
            }
            return result;
        }
    }
}
