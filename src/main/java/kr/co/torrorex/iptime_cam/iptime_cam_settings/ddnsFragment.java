/*
 * Shows a camera's DDNS registration and lets the user register, refresh or delete it, using host,
 * email, status and port values held in the activity's shared settings object. A click checks the
 * input, then doAction shows a progress dialog and starts an ActionThread, which sends the request
 * to the camera over HTTP and, after a register or update, polls the DDNS status for up to 60
 * seconds. noti_result brings the outcome back to the UI thread, updates settings and the local
 * DB, and calls initData. initData derives reg_type, and refresh_host_info_layout uses it to
 * unlock or grey out the form.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;

import org.json.JSONObject;

public class ddnsFragment  extends Fragment implements View.OnClickListener
{
    /**
     * Set in onAttach, so the host activity must be a MainActivity or the cast throws;
     * onCreateView relies on it already being set.
     */
    MainActivity mMain;
    /**
     * Kept in a field so the confirm listeners built in onClick can dismiss the popup that invoked
     * them.
     */
    protected NotiPopup mNotiPopup;
    /**
     * The worker started by doAction; cancelPrevThread stops it and clears this reference.
     */
    ActionThread        mActionThread = null;

    InputMethodManager imm;

    EditText    edit_host;
    EditText    edit_email;
    /**
     * Drives refresh_host_info_layout: -1 hides the host block, 0 locks the form, and 1 leaves it
     * editable for another attempt.
     */
    int         reg_type = -1; //-1:init, 0:reg ok, 1:no registered

    LinearLayout host_top_layout;
    LinearLayout ddns_update_layout;
    LinearLayout ddns_delete_layout;
    Button ddns_reg_btn;
    TextView tv_reg_host_name;
    TextView tv_reg_state;
    TextView tv_email;

    TextView tv_last_reg_time;
    TextView tv_next_reg_time;

    TextView label_provider;
    TextView label_host;
    TextView label_email;
    TextView ddns_guide_desc;

    TextView tv_provider;
    TextView tv_fixed_domain;

    /**
     * The colour fields are parsed once in onCreateView and only read by refresh_host_info_layout.
     */
    int enabled_text_color;
    int disabled_color_code;
    int disabled_button_text_color;

    int iptimecam_com_text_color;
    int disabled_iptimecam_com_text_color;

    int enabled_provider_color;
    int disabled_provider_color;

    int enabled_provider_bk_color;
    int disabled_provider_bk_color;
    int disabled_button_bk_color;

    RelativeLayout http_port_layout;
    RelativeLayout rtsp_port_layout;
    TextView tv_http_port;
    TextView tv_rtsp_port;
    /**
     * Captured from the edit fields on a register click; read on the worker thread by query_to_cam
     * mode 0, and by noti_result to save the new registration.
     */
    private String host_name;
    private String host_email;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mMain = (MainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Uses mMain, which is only valid after onAttach; hideKeyboard checks for null in case
        // this never ran.
        imm = (InputMethodManager) mMain.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = inflater.inflate(R.layout.iptime_setting_ddns_fragment, container, false);

        edit_host = view.findViewById(R.id.edit_host);
        edit_email = view.findViewById(R.id.edit_email);

        // Private IME option asking the keyboard to start in English input mode, since the host
        // name only accepts ASCII characters.
        edit_host.setPrivateImeOptions("defaultInputmode=english;");
        edit_email.setPrivateImeOptions("defaultInputmode=english;");

        host_top_layout = view.findViewById(R.id.host_top_layout);
        ddns_update_layout = view.findViewById(R.id.ddns_update_layout);
        ddns_delete_layout = view.findViewById(R.id.ddns_delete_layout);
        ddns_reg_btn = view.findViewById(R.id.ddns_reg_btn);

        tv_reg_host_name = view.findViewById(R.id.tv_reg_host_name);
        tv_reg_state = view.findViewById(R.id.tv_reg_state);
        tv_email = view.findViewById(R.id.tv_email);

        tv_last_reg_time = view.findViewById(R.id.tv_last_reg_time);
        tv_next_reg_time = view.findViewById(R.id.tv_next_reg_time);
        // Placeholder text until initData fills in real values.
        tv_last_reg_time.setText("-");
        tv_next_reg_time.setText("-");

        tv_email.setText("-");

        label_provider = view.findViewById(R.id.label_provider);
        label_host = view.findViewById(R.id.label_host);
        label_email = view.findViewById(R.id.label_email);
        ddns_guide_desc = view.findViewById(R.id.ddns_guide_desc);

        tv_provider = view.findViewById(R.id.tv_provider);
        tv_fixed_domain = view.findViewById(R.id.tv_fixed_domain);
        ddns_reg_btn.setOnClickListener(this);
        ddns_update_layout.setOnClickListener(this);
        ddns_delete_layout.setOnClickListener(this);

        enabled_text_color = Color.parseColor("#626865");
        disabled_color_code = Color.parseColor("#B1B4B2");
        disabled_button_text_color = Color.parseColor("#808080");

        iptimecam_com_text_color = Color.parseColor("#9E9F98");
        disabled_iptimecam_com_text_color = Color.parseColor("#CFCFCC");

        enabled_provider_color = Color.parseColor("#EEF1E5");
        disabled_provider_color = Color.parseColor("#9E9F98");

        enabled_provider_bk_color = Color.parseColor("#EEF0E5");
        disabled_provider_bk_color = Color.parseColor("#F7F8F2");
        disabled_button_bk_color = Color.parseColor("#EAEAEA");

        http_port_layout = view.findViewById(R.id.http_port_layout);
        rtsp_port_layout = view.findViewById(R.id.rtsp_port_layout);

        tv_http_port = view.findViewById(R.id.tv_http_port);
        tv_rtsp_port = view.findViewById(R.id.tv_rtsp_port);

        // The port rows stay hidden unless initData finds a registered state with all four port
        // strings present.
        http_port_layout.setVisibility(View.GONE);
        rtsp_port_layout.setVisibility(View.GONE);

        // Must run after every findViewById above, because initData and refresh_host_info_layout
        // write to all of these views.
        initData();


        return view;
    }

    /**
     * Renders the settings into the views and sets reg_type. Example: host "cam1" with status 4097
     * gives reg_type 0, the host label becomes "cam1" plus the fixed domain suffix, and the form
     * is locked.
     */
    void initData()
    {
        tv_last_reg_time.setText("-");
        tv_next_reg_time.setText("-");
        tv_email.setText("-");
        // A null or empty stored host means nothing is registered, so reg_type becomes -1 and the
        // host block is hidden.
        if(mMain.settings.ddns_host != null && mMain.settings.ddns_host.length() > 0)
        {
            edit_host.setText(mMain.settings.ddns_host);
            if(mMain.settings.ddns_email!=null && mMain.settings.ddns_email.length() > 0)
            {
                edit_email.setText(mMain.settings.ddns_email);
            }
            // Defaults to the failure text with reg_type 1, so any unlisted status, including the
            // -1 set by failed queries, shows failure and keeps the form editable.
            String state = "등록실패";
            tv_reg_host_name.setText("등록실패");
            reg_type = 1;

            http_port_layout.setVisibility(View.GONE);
            rtsp_port_layout.setVisibility(View.GONE);

            // The status comes from the "status" field that getStatus parses; each listed code
            // only picks the message text shown in tv_reg_state.
            switch(mMain.settings.ddns_status)
            {
                case 4097: // 등록 완료
                    reg_type = 0;
                    tv_reg_host_name.setText(mMain.settings.ddns_host+".iptimecam.com");
                    tv_email.setText(mMain.settings.ddns_email);
                    edit_host.setText(mMain.settings.ddns_host);
                    edit_email.setText(mMain.settings.ddns_email);

                    // Both values must be positive. The timestamp is in seconds, so it is
                    // multiplied by 1000 for Date.
                    if(mMain.settings.ddns_timestamp > 0 && mMain.settings.ddns_next_update_date > 0)
                    {
                        Date d = new Date();
                        d.setTime((long)(mMain.settings.ddns_timestamp) * 1000);
                        SimpleDateFormat transTime = new SimpleDateFormat("yyyy년 MM월 dd일 HH시 mm분 ss초");
                        // Times are formatted in GMT, not the device's time zone.
                        TimeZone tz = TimeZone.getTimeZone("GMT");
                        transTime.setTimeZone(tz);
                        String ret = transTime.format(d);
                        tv_last_reg_time.setText(ret);

                        // The next update time is the timestamp plus the remaining seconds. For
                        // example, 1000 + 3600 gives 4600 s, which becomes 4600000 ms for the
                        // Date.
                        long next = mMain.settings.ddns_timestamp + mMain.settings.ddns_next_update_date;
                        d.setTime(next * 1000);
                        ret = transTime.format(d);
                        tv_next_reg_time.setText(ret);
                    }

                    // All four strings must be non-null. query_to_cam sets them to null before
                    // fetching, so a failed or partial port fetch keeps both rows hidden.
                    if(mMain.settings.http != null && mMain.settings.ext_http != null &&
                            mMain.settings.rtsp != null && mMain.settings.ext_rtsp != null)
                    {
                        // For a public IP type, both status flags are forced to 1, overwriting the
                        // values query_to_cam read, so the blocked-port note is never shown.
                        if(mMain.settings.ipType!=null && mMain.settings.ipType.equals("public")) //공인 IP일 경우는 외부포트를 항상 열린 것으로 처리.
                        {
                            mMain.settings.ext_http_status = 1;
                            mMain.settings.ext_rtsp_status = 1;
                        }
                        // Any status other than 1 adds a second line marking the external port as
                        // blocked.
                        String c;
                        if(mMain.settings.ext_http_status == 1) {
                           c = String.format("내부: %s  외부: %s",
                                    mMain.settings.http,
                                    mMain.settings.ext_http);
                        } else {
                           c = String.format("내부: %s  외부: %s\n(외부포트 차단됨)",
                                   mMain.settings.http,
                                   mMain.settings.ext_http);
                        }
                        tv_http_port.setText(c);

                        if(mMain.settings.ext_rtsp_status == 1) {
                            c = String.format("내부: %s  외부: %s",
                                    mMain.settings.rtsp,
                                    mMain.settings.ext_rtsp);
                        } else {
                            c = String.format("내부: %s  외부: %s\n(외부포트 차단됨)",
                                    mMain.settings.rtsp,
                                    mMain.settings.ext_rtsp);
                        }
                        tv_rtsp_port.setText(c);

                        http_port_layout.setVisibility(View.VISIBLE);
                        rtsp_port_layout.setVisibility(View.VISIBLE);
                    }
                    state = "등록됨";
                    break;
                case 8209:
                    state = "다른 호스트에 등록된 이메일 주소";
                    break;
                case 8216:
                case 8220:
                    state = "실제 사용하는 이메일 주소 입력 필요";
                    break;
                case 8199:
                    state = "다른 ipTIME CAM에 등록된 호스트 이름";
                    break;
                case 8200:
                    state = "차단됨";
                    break;
                // Status 0 is the in-progress state that ActionThread.run keeps polling while it
                // lasts.
                case 0: // 등록 요청 처리 중
                    tv_reg_host_name.setText("등록중");
                    state = "";
                    break;
                default:
                    break;
            }
            // For status 0 the state text is empty, which clears the line under the "registering"
            // host label.
            tv_reg_state.setText(state);
        }
        else
            reg_type = -1;

        refresh_host_info_layout();
    }

    /**
     * Every control is switched on reg_type != 0. A registered entry (0) greys the labels and
     * disables the edits and the register button, while -1 and 1 leave them active. Only -1 hides
     * the top host layout.
     */
    void refresh_host_info_layout()
    {
        host_top_layout.setVisibility(reg_type== -1 ? View.GONE : View.VISIBLE);
        label_provider.setTextColor(reg_type != 0 ? enabled_text_color : disabled_color_code);
        label_host.setTextColor(reg_type != 0 ? enabled_text_color : disabled_color_code);
        label_email.setTextColor(reg_type != 0 ? enabled_text_color : disabled_color_code);
        ddns_guide_desc.setTextColor(reg_type != 0? enabled_text_color : disabled_color_code);

        ddns_reg_btn.setEnabled(reg_type != 0);
        ddns_reg_btn.setTextColor(reg_type != 0 ? Color.BLACK : disabled_button_text_color);

        edit_host.setBackgroundResource(reg_type != 0 ? R.drawable.edit_normal_text :
                                                        R.drawable.edit_ddns_disabled);
        edit_email.setBackgroundResource(reg_type != 0 ? R.drawable.edit_normal_text :
                R.drawable.edit_ddns_disabled);

        edit_host.setEnabled(reg_type != 0);
        edit_email.setEnabled(reg_type != 0);

        edit_host.setTextColor(reg_type != 0 ? enabled_text_color : disabled_color_code);
        edit_email.setTextColor(reg_type != 0 ? enabled_text_color : disabled_color_code);

        tv_fixed_domain.setTextColor(reg_type != 0 ? iptimecam_com_text_color :
                disabled_iptimecam_com_text_color);

        tv_provider.setBackgroundColor(reg_type != 0 ? enabled_provider_bk_color :
                disabled_provider_bk_color);
        tv_provider.setTextColor(reg_type != 0 ? enabled_text_color : disabled_color_code );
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
        // Hides the keyboard while the edit fields still exist, before the view is torn down.
        hideKeyboard();
        super.onDestroyView();

        // Sets the worker's stop flag so that, once it finishes, noti_result skips its UI callback
        // instead of touching destroyed views.
        cancelPrevThread();
    }

    /**
     * Replaces mNotiPopup on each call. The confirm listener is attached only for btn_type 1, so
     * other types show a popup with no confirm action.
     */
    public void warning_popup(String title, String msg, int btn_type, View.OnClickListener confirm_click)
    {
        mNotiPopup = new NotiPopup(mMain, title, msg, btn_type);
        if(btn_type == 1 && confirm_click!=null) {
            mNotiPopup.setConfirmClickListener(confirm_click);
        }

        mNotiPopup.show();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ddns_reg_btn:
            {
                // The raw text is stored in fields because the worker thread and noti_result read
                // these values later.
                host_name = edit_host.getText().toString();
                host_email = edit_email.getText().toString();
                if (host_name.length() <= 0) {
                    mMain.noti_popup(mMain.getString(R.string.notification),
                                     mMain.getString(R.string.hostname_input_error_1), 0, null);
                    return;
                }

                // Allows only ASCII letters, digits and hyphen. For example, "my_cam" is rejected
                // when the loop reaches '_'.
                for (int i = 0; i < host_name.length(); i++) {
                    char ch = host_name.charAt(i);

                    if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || (ch == '-'))
                        continue;
                    else {
                        mMain.noti_popup(mMain.getString(R.string.notification),
                                         mMain.getString(R.string.hostname_input_error_2), 0, null);
                        return;
                    }
                }

                // The email check only requires non-empty text that contains '@'.
                if (host_email.length() <= 0) {
                    mMain.noti_popup(mMain.getString(R.string.notification),
                                     mMain.getString(R.string.email_input_error_1), 0, null);
                    return;
                } else if (host_email.indexOf('@') == -1) {
                    mMain.noti_popup(mMain.getString(R.string.notification),
                                     mMain.getString(R.string.email_input_error_2), 0, null);
                    return;
                }

                doAction(0);
            }
            break;
            case R.id.ddns_update_layout:
            {
                doAction(1);
            }
            break;
            case R.id.ddns_delete_layout:
            {
                // When the app is connected through the DDNS address, the warning says deleting it
                // may drop the connection. Both branches then dismiss the popup and run
                // doAction(2).
                if(mMain.mCurrentCamObj.iptimeCAM_connected_external) {
                    warning_popup(mMain.getString(R.string.notification), "현재 DDNS 주소로 접속되어 있습니다. DDNS 주소 삭제시, IP CAM과의 접속이 끊어질 수 있습니다. 삭제 하시겠습니까?",
                                  1,
                                  new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          mNotiPopup.dismiss();
                                          doAction(2);
                                      }
                                  });
                }
                else {
                    warning_popup(getString(R.string.notification), "DDNS 주소를 삭제 하시겠습니까? ", 1,
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mNotiPopup.dismiss();
                            doAction(2);
                        }
                    });
                }

            }
            break;
        }
    }

    void cancelPrevThread()
    {
        // Acts only on a live thread. setStop does not abort the HTTP calls in progress; it only
        // suppresses the result callback, so the progress dialog must be hidden here.
        if(mActionThread!=null && mActionThread.isAlive())
        {
            mActionThread.setStop();
            mMain.hideProgress();
            mActionThread = null;
        }
    }

    // code 0: 등록, 1: 갱신, 2: 삭제
    void doAction(int code)
    {
        // Hides the keyboard first so it does not stay over the progress dialog.
        hideKeyboard();
        String msg;
        switch(code)
        {
            case 0:
                msg = "DDNS를 등록 중 입니다";
                break;
            case 1:
                msg = "DDNS를 갱신 중 입니다";
                break;
            case 2:
                msg = "DDNS를 삭제 중 입니다";
                break;
            default:
                msg = "설정을 진행 중 입니다";
                break;
        }
        // The progress dialog stays up until noti_result or cancelPrevThread hides it.
        mMain.showProgress(msg);

        mActionThread = new ActionThread(code);
        mActionThread.start();
    }

    private void hideKeyboard() {
        // imm is null until onCreateView has run, and onDestroyView can call this method.
        if (imm == null) {
            return;
        }
        if (edit_host.hasFocus()) {
            imm.hideSoftInputFromWindow(edit_host.getWindowToken(), 0);
        }
        if (edit_email.hasFocus()) {
            imm.hideSoftInputFromWindow(edit_email.getWindowToken(), 0);
        }
    }

    /**
     * One thread per request: the constructor fixes the camera address and mode, run performs the
     * request and any polling, and noti_result reports once.
     */
    class ActionThread extends Thread
    {
        /**
         * Written from the UI thread by setStop and checked by noti_result on the worker thread.
         */
        private boolean bStop = false;
        private int current_status = -1;
        private String      addr;
        private int           m_nMode;

        public  ActionThread(int mode)
        {
            if(mMain.mCurrentCamObj.iptimeCAM_connected_external) {
                addr = String.format("http://%s.iptimecam.com:%d",
                        mMain.mCurrentCamObj.iptimeCAM_ddns_host,
                        mMain.mCurrentCamObj.iptimeCAM_ext_http_port);
            } else {
                addr = String.format("http://%s:%d",
                        mMain.mCurrentCamObj.ipCamAddr,
                        mMain.mCurrentCamObj.iptimeCAM_http_port);
            }

            bStop = false;

            m_nMode = mode;
        }

        public void setStop()
        {
            bStop = true;
        }
        /**
         * Sets settings.ddns_status to -1 before querying, so every failure path returns -1. On
         * success it stores status, timestamp and remaining time from the "DDNS" JSON object,
         * which initData later displays.
         */
        int getStatus(String addr)
        {

            mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);
            mMain.settings.ddns_status = -1;
            String temp = iptimeCamConnection.getDDNS_status(addr, mMain.mCurrentCamObj.m_session_id);
            // A null reply gets one immediate retry with the same session.
            if(temp == null) { //한번 실패한경우 다시 시도
                temp = iptimeCamConnection.getDDNS_status(addr, mMain.mCurrentCamObj.m_session_id);
            }
            if(temp != null)
            {
                //session Expired
                if (temp.contains("//session_timeout")) {
                    // A timed-out session is refreshed once. "need_captcha" returns -5 right away,
                    // and "fail" leaves the timed-out reply in place, so the parse below is
                    // skipped and -1 is returned.
                    temp = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);
                    if(temp != null) {
                        if (temp.equals("need_captcha")) {
                            return -5; //need captcha
                        } else if (!temp.equals("fail")) {
                            mMain.mCurrentCamObj.m_session_id = temp;
                            MainActivity.getSetNASSession(1, mMain.mCurrentCamObj, temp);
                            temp = iptimeCamConnection.getDDNS_status(addr, mMain.mCurrentCamObj.m_session_id);
                        }
                    }
                }

                // The timeout check runs again because the reply can still be the timed-out one
                // after a failed refresh.
                if(temp != null && !temp.contains("//session_timeout")) {
                    try {
                        JSONObject jsonObject = new JSONObject(temp);
                        JSONObject ddns = jsonObject.getJSONObject("DDNS");
                        mMain.settings.ddns_status = ddns.getInt("status");
                        mMain.settings.ddns_timestamp = ddns.getLong("timestamp");
                        mMain.settings.ddns_next_update_date = ddns.getLong("remaintime");
                    } catch (Exception ex) {
                        mMain.settings.ddns_status = -1;
                    }
                }


            }
            return mMain.settings.ddns_status;
        }

        /**
         * final_code is query_to_cam's result, not the polled status. On 0, mode 0 saves the new
         * host and email, mode 1 only re-renders, and mode 2 clears host and email; initData then
         * reads whatever status the polling left.
         */
        void noti_result(final int final_code)
        {
            // Once stopped, the whole callback is skipped; cancelPrevThread hides the progress.
            if (bStop == false) {
                mMain.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMain.hideProgress();
                        switch (final_code) {
                            case 0:
                                if(m_nMode == 0)
                                {
                                    //local DB 수정
                                    mMain.mCurrentCamObj.iptimeCAM_ddns_host = host_name;
                                    mMain.mCurrentCamObj.iptimeCAM_email = host_email;
                                    // Saves the updated camera object to the local DB with type 2
                                    // before settings and views are refreshed.
                                    mMain.register_iptime_cam_to_DB(2, mMain.mCurrentCamObj);
                                    mMain.settings.ddns_host = host_name;
                                    mMain.settings.ddns_email = host_email;
                                    initData();
                                }
                                else if(m_nMode == 1)
                                {
                                    initData();
                                    break;
                                }
                                else if(m_nMode == 2)
                                {
                                    mMain.mCurrentCamObj.iptimeCAM_ddns_host = "";
                                    mMain.mCurrentCamObj.iptimeCAM_email = "";

                                    //settings 해당 값 초기화
                                    mMain.settings.ddns_host = "";
                                    mMain.settings.ddns_email = "";
                                    //control view 값 초기화
                                    edit_host.setText("");
                                    edit_email.setText("");
                                    //local DB 수정
                                    mMain.register_iptime_cam_to_DB(2, mMain.mCurrentCamObj);
                                    initData();
                                }
                                break;
                            case -5:
                                // -5 comes from a session refresh that asked for a captcha; the
                                // activity's settings manager shows that UI.
                                mMain.settingManager.showCaptchaUI();
                                break;
                            case 1:
                                mMain.noti_popup(mMain.getString(R.string.notification), "설정에 실패하였습니다.", 0, null);
                                break;
                            // Covers -1, meaning no reply from the camera, and any other
                            // unexpected code.
                            default:
                                mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
                                break;
                        }
                    }
                });
            }
        }
        public void run()
        {
            int retVal = query_to_cam(m_nMode);//0: ok, 1: fail, -1: 통신 실패, -5: need captcha
            // Only register and update poll the status; delete reports its result at once.
            if(m_nMode == 0 || m_nMode == 1) {
                if (retVal == 0) { //등록이 정상적으로 진행이 된 경우에는 DDNS status를 참고하여 결과 처리. 최대 60초까지만 확인.
                    long timeStart = System.currentTimeMillis();
                    do {
                        // This value is the elapsed time since the loop started, and the loop ends
                        // after 60000 ms.
                        long timeRemain = System.currentTimeMillis() - timeStart;
                        if (timeRemain > 60000) {
                            break;
                        }

                        int status = getStatus(addr);
                        // Any status other than 0 ends polling, including -1 on failure and -5 for
                        // a captcha. For example, the sequence 0, 0, 4097 ends on the third call.
                        if (status != 0) //status가 0이면 등록/수정중.
                            break;
                    } while (true);
                }
            }
            noti_result(retVal);
        }

        /**
         * Sends one DDNS request for the mode and returns 0 if the reply contains "ok", 1 if there
         * is another reply, and -1 if there is no reply. Modes 1 and 2 send the stored settings
         * host and email, not the edit fields.
         */
        int query_to_cam(int mode)
        {
            String result = null;
            String addr = "";

            String http_call_body= "";

            int ret_val;
            // Loads the stored session before the request; a refreshed session is saved back with
            // mode 1 below.
            mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);
            if(mode == 0) {
                addr = this.addr;
                result = iptimeCamConnection.register_DDNS(addr, host_name, host_email, mMain.mCurrentCamObj.m_session_id);
            } else if(mode == 1) {
                addr = this.addr+"/cgi/iux_set.cgi";
                // Both values are URL-encoded so characters such as '@' in the email are sent
                // safely as form data.
                http_call_body = String.format("tmenu=network&smenu=ddns&service_name=ApplyUpdate&host=%s&email=%s",
                        Uri.encode(mMain.settings.ddns_host), Uri.encode(mMain.settings.ddns_email));
                result = iptimeCamConnection.sendviaHttpURLConnectionPost(addr, http_call_body, 10000, 20000, mMain.mCurrentCamObj.m_session_id);
            }
            else if(mode == 2) {
                addr = this.addr+"/cgi/iux_set.cgi";
                http_call_body = String.format("tmenu=network&smenu=ddns&service_name=ApplyRemove&host=%s&email=%s",
                        Uri.encode(mMain.settings.ddns_host), Uri.encode(mMain.settings.ddns_email));
                result = iptimeCamConnection.sendviaHttpURLConnectionPost(addr, http_call_body, 10000, 20000, mMain.mCurrentCamObj.m_session_id);
            }

            // A session timeout triggers one refresh and one replay of the same request, using the
            // addr and body already built above.
            if(result!=null && result.contains("//session_timeout")) {
                result = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);
                if (result != null && result.equals("need_captcha")) {
                    return -5; //need captcha
                } else if (result != null && !result.equals("fail")) {
                    mMain.mCurrentCamObj.m_session_id = result;
                    MainActivity.getSetNASSession(1, mMain.mCurrentCamObj, result);

                    if(mode == 0) {
                        result = iptimeCamConnection.register_DDNS(addr, host_name, host_email, mMain.mCurrentCamObj.m_session_id);
                    } else {
                        result = iptimeCamConnection.sendviaHttpURLConnectionPost(addr, http_call_body, 10000, 15000, mMain.mCurrentCamObj.m_session_id);
                    }
                }
            }

            if(result != null)
            {
                // Success is any case-insensitive "ok" substring anywhere in the reply.
                if(result.toLowerCase().contains("ok"))
                {
                    ret_val = 0;
                    if(mode == 0 || mode == 1) {
                        //성공시 포트를 받아오자.
                        addr = this.addr + "/cgi/iux_get.cgi?tmenu=network&smenu=ddns&act=config";
                        // The port values are set to null before the fetch so stale ports are not
                        // shown. Both status flags default to 1 and are set to 0 only when the
                        // matching "*_status" text lacks "ok".
                        mMain.settings.http = null;
                        mMain.settings.ext_http = null;
                        mMain.settings.rtsp = null;
                        mMain.settings.ext_rtsp = null;
                        mMain.settings.ext_http_status = 1;
                        mMain.settings.ext_rtsp_status = 1;
                        result = iptimeCamConnection.sendViaHttpURLConnection(addr, 10000, 15000, mMain.mCurrentCamObj.m_session_id);
                        if (result != null) {
                            try {
                                // getString throws on a missing key, and the exception is
                                // swallowed. Fields read before the missing one keep their values;
                                // for example, if "exhttp" is missing, ext_http stays null and
                                // initData hides the port rows.
                                JSONObject jsonObject = new JSONObject(result);
                                JSONObject ddns = jsonObject.getJSONObject("DDNS");
                                mMain.settings.rtsp = ddns.getString("rtsp");
                                mMain.settings.ext_rtsp = ddns.getString("exrtsp");
                                mMain.settings.http = ddns.getString("http");
                                mMain.settings.ext_http = ddns.getString("exhttp");

                                String segment = ddns.getString("http_status");
                                if(segment != null) {
                                    if(!segment.contains("ok"))
                                        mMain.settings.ext_http_status = 0;
                                }
                                segment = ddns.getString("rtsp_status");
                                if(segment != null) {
                                    if(!segment.contains("ok"))
                                        mMain.settings.ext_rtsp_status = 0;
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                else
                {
                    // A reply without "ok" is reported by noti_result as a settings failure.
                    ret_val = 1;
                }

            } else {
                ret_val = -1;
            }

            return ret_val;

        }
    }
}
