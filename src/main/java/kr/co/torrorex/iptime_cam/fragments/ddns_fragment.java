/*
 * Collects a DDNS host name and e-mail for the camera, checks them locally, and then hands
 * registration to a background thread that talks to the camera over HTTP. The thread sends the
 * register request, logs in again once if the session timed out, and polls the DDNS status. It
 * then posts the outcome to the UI thread, which either moves to page 9 or shows an error and
 * re-enables the buttons. Input, address, port, credentials and session key all pass through
 * static fields of iptimeSettings. At most one worker is referenced at a time, and a stopped
 * worker's result is dropped.
 */
package kr.co.torrorex.iptime_cam.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import kr.co.torrorex.iptime_cam.NewCAM_ipTIME;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

import org.json.JSONObject;

public class ddns_fragment extends Fragment  implements View.OnClickListener {
    /**
     * Host activity, cast in onAttach, so attaching to any other activity type throws
     * ClassCastException. It supplies system services, strings, page navigation and UI-thread
     * posting.
     */
    NewCAM_ipTIME mBase;
    TextView tv_model;
    EditText edit_cam_name;
    TextView tv_ipaddr;
    EditText edit_host;
    EditText edit_email;
    TextView tv_desc;
    ImageView img_info_icon;
    ImageView img_ddns_waiting;
    LinearLayout reg_ddns_desc_layout;
    LinearLayout reg_on_registering_layout;
    InputMethodManager imm;
    Button apply_btn;
    Button skip_ddns_btn;

    public ddns_fragment() {
        mDdnsThread = null;
    }

    /**
     * Current registration worker, or null before the first apply and after a live worker has been
     * cancelled.
     */
    DdnsRegisterThread mDdnsThread;

    /**
     * Only the field that holds focus is asked to hide the keyboard, and imm is null until
     * onCreateView has run.
     */
    void hideKeyboard() {
        if (imm == null) return;
        if (edit_host.hasFocus()) {
            imm.hideSoftInputFromWindow(edit_host.getWindowToken(), 0);
        }
        if (edit_email.hasFocus()) {
            imm.hideSoftInputFromWindow(edit_email.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mBase = (NewCAM_ipTIME)context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        iptimeSettings.bComplete = true;
        imm = (InputMethodManager) mBase.getSystemService(Context.INPUT_METHOD_SERVICE);
        View root = inflater.inflate(R.layout.fragment_ddns_reg, container, false);

        edit_host = root.findViewById(R.id.edit_host);
        edit_email = root.findViewById(R.id.edit_email);
        // Asks keyboards that honour this private option to start in English input, matching the
        // ASCII-only host check in onClick.
        edit_host.setPrivateImeOptions("defaultInputmode=english;");
        edit_email.setPrivateImeOptions("defaultInputmode=english;");

        img_info_icon = root.findViewById(R.id.img_info_icon);

        img_ddns_waiting = root.findViewById(R.id.img_ddns_waiting);
        tv_desc = root.findViewById(R.id.tv_desc);

        reg_ddns_desc_layout = root.findViewById(R.id.reg_ddns_desc_layout);
        reg_on_registering_layout = root.findViewById(R.id.reg_on_registering_layout);
        // The loading GIF is bound once here, but it is only seen while reg_on_registering_layout
        // is visible during registration.
        Glide.with(mBase).asGif().load(R.drawable.new_loading_small).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(img_ddns_waiting);
        reg_on_registering_layout.setVisibility(View.INVISIBLE);

        tv_model = root.findViewById(R.id.tv_model);
        tv_ipaddr = root.findViewById(R.id.tv_ipaddr);
        edit_cam_name = root.findViewById(R.id.edit_cam_name);
        // Each label is filled only when the shared value is non-empty; otherwise the layout's own
        // text stays.
        if (iptimeSettings.cameraModel != null && iptimeSettings.cameraModel.length() > 0) {
            tv_model.setText(iptimeSettings.cameraModel);
        }
        if (iptimeSettings.ip_addr != null && iptimeSettings.ip_addr.length() > 0) {
            tv_ipaddr.setText(iptimeSettings.ip_addr);
        }
        if (iptimeSettings.cameraName != null && iptimeSettings.cameraName.length() > 0) {
            edit_cam_name.setText(iptimeSettings.cameraName);
        }

        apply_btn = root.findViewById(R.id.apply_btn);
        apply_btn.setOnClickListener(this);
        skip_ddns_btn = root.findViewById(R.id.skip_ddns_btn);
        skip_ddns_btn.setOnClickListener(this);

        return root;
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
    public void onDestroyView()
    {
        hideKeyboard();
        super.onDestroyView();
        // Cancelling here stops a late worker result from touching views that no longer exist,
        // alongside the getView check in noti_result.
        cancelPrevThread();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apply_btn: {
                hideKeyboard();

                // Both values are written to iptimeSettings before validation, so rejected input
                // still replaces the shared values; the worker later reads them from there.
                iptimeSettings.ddnsAddress = edit_host.getText().toString();
                iptimeSettings.email = edit_email.getText().toString();

                // check host name
                if (iptimeSettings.ddnsAddress.length() <= 0) {
                    setErrorMessage(false, mBase.getString(R.string.hostname_input_error_1));
                    return;
                } else {
                    // Only ASCII letters, digits and '-' pass: "my-cam01" is accepted, while
                    // "my_cam" stops at '_' with the second host-name error.
                    for(int i = 0; i < iptimeSettings.ddnsAddress.length(); i++) {
                        char ch = iptimeSettings.ddnsAddress.charAt(i);
                        if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch=='-') {
                            continue;
                        } else {
                            setErrorMessage(false, mBase.getString(R.string.hostname_input_error_2));
                            return;
                        }
                    }
                }
                if (iptimeSettings.email.length() <= 0) {
                    setErrorMessage(false, mBase.getString(R.string.email_input_error_1));
                    return;
                } else {
                    // The only local rule is that an '@' is present, so "a@" passes here and is
                    // left to the camera's error codes 0x2018 or 0x201C.
                    int index = iptimeSettings.email.indexOf('@');
                    if (index == -1) {
                        setErrorMessage(false, mBase.getString(R.string.email_input_error_2));
                        return;
                    }
                }

                registerDDNS();
            } break;

            case R.id.skip_ddns_btn:
            {
                mBase.askCancelRegisteringCAM();
            } break;
        }
    }

    /**
     * When bDefault is true, str is ignored and the info icon and default description are
     * restored; otherwise the caution icon shows str. Both paths switch from the registering panel
     * back to the description panel.
     */
    void setErrorMessage(boolean bDefault, String str) {
        if (reg_ddns_desc_layout.getVisibility() != View.VISIBLE) reg_ddns_desc_layout.setVisibility(View.VISIBLE);
        if (reg_on_registering_layout.getVisibility() == View.VISIBLE) reg_on_registering_layout.setVisibility(View.INVISIBLE);

        if (bDefault) {
            img_info_icon.setImageResource(R.drawable.info_icon);
            tv_desc.setText(R.string.reg_ddns_desc);
            tv_desc.setTextColor(Color.parseColor("#8D8D8D"));
        } else {
            img_info_icon.setImageResource(R.drawable.caution_icon);
            tv_desc.setTextColor(Color.parseColor("#B6450E"));
            tv_desc.setText(str);
        }
    }

    void cancelPrevThread() {
        // setStop only raises a flag checked in noti_result; it does not end the network calls
        // already running in the worker. A finished worker keeps its reference until registerDDNS
        // replaces it.
        if (mDdnsThread != null && mDdnsThread.isAlive()) {
            mDdnsThread.setStop();
            mDdnsThread = null;
        }
    }

    void registerDDNS() {
        // The buttons are re-enabled only on the failure path of noti_result; on success the page
        // changes instead.
        skip_ddns_btn.setEnabled(false);
        apply_btn.setEnabled(false);
        apply_btn.setTextColor(Color.parseColor("#ABB09B"));
        reg_ddns_desc_layout.setVisibility(View.INVISIBLE);
        reg_on_registering_layout.setVisibility(View.VISIBLE);
        cancelPrevThread();
        mDdnsThread = new DdnsRegisterThread();
        mDdnsThread.start();
    }

    class DdnsRegisterThread extends Thread
    {
        private boolean bStop;

        public DdnsRegisterThread() {
            bStop = false;
        }

        public void setStop() {
            bStop = true;
        }

        /**
         * Reads sessionKey at call time, so a retry after a re-login uses the refreshed key.
         */
        String requestDDNS_register(String strAddr) {
            return iptimeCamConnection.register_DDNS(strAddr, iptimeSettings.ddnsAddress, iptimeSettings.email, iptimeSettings.sessionKey);
        }
        /**
         * A null reply is retried once, and a session timeout triggers one re-login and one more
         * request. Any missing reply, timeout or JSON error yields -1. A reply of
         * {"DDNS":{"status":4097}} returns 0x1001.
         */
        int getStatus(String strAddr) {
            int nStatus = -1;
            String szStatus = iptimeCamConnection.getDDNS_status(strAddr, iptimeSettings.sessionKey);
            if (szStatus == null) {
                szStatus = iptimeCamConnection.getDDNS_status(strAddr, iptimeSettings.sessionKey);
            }
            if (szStatus != null) {
                if(szStatus.contains("//session_timeout") == true) {
                    // need re login
                    String szSessionKey = iptimeCamConnection.Login(false, strAddr, iptimeSettings.id, iptimeSettings.pw, null, null);
                    // The literal "fail" counts as a failed login, the same as null, and the old
                    // session key is kept.
                    if (szSessionKey != null && !szSessionKey.equals("fail")) {
                        iptimeSettings.sessionKey = szSessionKey;
                        szStatus = iptimeCamConnection.getDDNS_status(strAddr, iptimeSettings.sessionKey);
                    }
                }
                if(szStatus != null && szStatus.contains("//session_timeout") == false) {
                    try {
                        JSONObject ddns = (new JSONObject(szStatus)).getJSONObject("DDNS");
                        int status = ddns.getInt("status");
                        nStatus = status;
                    } catch (Exception e) {}
                }
            }

            return nStatus;
        }

        void noti_result(int errCode)
        {
            // bStop is tested both before posting and inside the Runnable, because a cancel can
            // land between the two.
            if (!bStop) {
                mBase.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bStop || getView() == null) return;
                        // 0x1001 is the only status treated as success; it sets the shared success
                        // flag before navigating.
                        if (errCode == 0x1001) {
                            iptimeSettings.bDdnsRegisterSuccess = true;
                            mBase.movePage(9);
                        } else {
                            apply_btn.setEnabled(true);
                            skip_ddns_btn.setEnabled(true);
                            apply_btn.setTextColor(Color.parseColor("#000000"));
                            {
                                // -1 covers every case where no usable reply arrived, from either
                                // the register request or the status poll.
                                if (errCode == -1)
                                    setErrorMessage(false, "ipTIME CAM과의 통신에 실패하였습니다.");
                                else {
                                    switch (errCode) {
                                        // DDNS registration error codes
                                        case 0x2008: // blocked
                                            setErrorMessage(false, "차단됨");
                                            break;
                                        case 0x2011: // e-mail already registered to another host
                                            setErrorMessage(false, String.format("다른 호스트에 등록된 이메일 주소 입니다. 다른 이메일 주소를 입력하세요. (%04x)", errCode));
                                            break;
                                        case 0x2007: // host name already registered to another ipTIME CAM
                                            setErrorMessage(false, "다른 ipTIME CAM에 등록된 호스트 이름 입니다. 다른 이름을 입력하세요.");
                                            break;

                                        case 0x2018: // invalid e-mail address
                                        case 0x201C:
                                            setErrorMessage(false, "유효한 이메일 주소를 입력하세요. 회사 및 학교 메일주소가 인증되지 않는 경우, gmail 등의 공개된 이메일을 입력하세요.");
                                            break;

                                        case 0x201B: // could not connect to the DDNS server
                                            setErrorMessage(false, "DDNS 서버와 연결에 실패하였습니다. ipTIME CAM에 연결된 공유기의 인터넷 연결상태를 확인하세요.");
                                            break;
                                        default:
                                            setErrorMessage(false, String.format("DDNS 등록에 실패하였습니다. (0x%04x)", errCode));
                                            break;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void run() {
            int errCode = -1;
            String strAddr;
            if (iptimeSettings.http_port == 80) {
                strAddr = "http://" + iptimeSettings.ip_addr;
            } else {
                strAddr = String.format("http://%s:%d", iptimeSettings.ip_addr, iptimeSettings.http_port);
            }
            // A null reply, meaning no response, gets exactly one retry before the worker gives up
            // with -1.
            String szRet = requestDDNS_register(strAddr);
            if (szRet == null) {
                // retry 1 count
                szRet = requestDDNS_register(strAddr);
            }

            if (szRet != null){
                if (szRet.contains("//session_timeout") == true) {
                    // need re login
                    String szSessionKey = iptimeCamConnection.Login(false, strAddr, iptimeSettings.id, iptimeSettings.pw, null, null);
                    if (szSessionKey != null && !szSessionKey.equals("fail")) {
                        iptimeSettings.sessionKey = szSessionKey;
                        szRet = requestDDNS_register(strAddr);
                    }
                }

                // Acceptance is a plain substring test for "ok"; any other reply skips polling and
                // reports -1.
                if (szRet != null && szRet.contains("ok")) {
                    // poll the status for up to 60 seconds while it stays 0
                    long startTime = System.currentTimeMillis();
                    // continue jumps to the always-true test, so status is requested again at once
                    // while it stays 0. Once 60000 ms have passed, the last value is kept: a
                    // status still 0 reaches noti_result and shows the default message with
                    // 0x0000.
                    do {
                        long curTime = System.currentTimeMillis();
                        if ((curTime - startTime) <= 60000) {
                            errCode = getStatus(strAddr);
                            if (errCode == 0) continue;
                        }
                        break;
                    }
                    while (true);
                }
            }

            // Runs exactly once per worker run, whatever path was taken, so the UI always leaves
            // the registering state unless the worker was stopped.
            noti_result(errCode);
        }
    }
}
