/*
 * Collects the camera name, administrator ID and password for a new camera, checks them, and
 * stores them in the static fields of iptimeSettings before asking the host NewCAM_ipTIME activity
 * to move on. onCreateView prefills the three fields from those same static fields, so coming back
 * to this page shows the last accepted values. The next button runs checkInputValues, which
 * reports the first rule that fails through setMsgText or a popup; only when every rule passes are
 * the values saved and page 6 requested. A second click target switches the password field between
 * hidden and plain text.
 */
package kr.co.torrorex.iptime_cam.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;

import kr.co.torrorex.iptime_cam.NewCAM_ipTIME;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

public class AccountSettingFragment extends Fragment implements View.OnClickListener {
    NewCAM_ipTIME mBase;
    Button next_btn;
    EditText edit_cam_name, edit_cam_id, edit_cam_pw;
    String name, id, pw;
    InputMethodManager imm;
    ImageView img_info_icon, img_show_pw;
    TextView tv_msg;
    LinearLayout show_pw_layout;
    /**
     * Checked with indexOf, so every character in this string is rejected in IDs and passwords;
     * notPermittedDesc lists the same symbols for the error text, so the two have to be kept in
     * step.
     */
    static final String notPermittedChars = "+@%$&;|`><\"'/?*:\\";
    String notPermittedDesc = "+ @ % $ & ; | ` > < \" ' / ? * \\ : 기호는 사용할 수 없습니다";

    /**
     * Hides the soft keyboard only for whichever of the three fields holds focus. imm is set in
     * onCreateView, so a call before that returns at once.
     */
    void hideKeyboard() {
        if( imm == null )
            return;

        if( edit_cam_name.hasFocus() )
            imm.hideSoftInputFromWindow(edit_cam_name.getWindowToken(), 0);
        if( edit_cam_id.hasFocus() )
            imm.hideSoftInputFromWindow(edit_cam_id.getWindowToken(), 0);
        if( edit_cam_pw.hasFocus() )
            imm.hideSoftInputFromWindow(edit_cam_pw.getWindowToken(), 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mBase = (NewCAM_ipTIME) context;
    }

    /**
     * bInfo true shows the info icon in grey, false the caution icon in a rust colour; every
     * validation failure below passes false.
     */
    void setMsgText(boolean bInfo, String text) {
        img_info_icon.setImageResource(bInfo ? R.drawable.info_icon : R.drawable.caution_icon);
        tv_msg.setTextColor(Color.parseColor(bInfo ? "#8D8D8D" : "#B6450E"));
        tv_msg.setText(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_setting, container, false);

        // onAttach has already run by the time onCreateView is called, so mBase is set here.
        imm = (InputMethodManager) mBase.getSystemService(Context.INPUT_METHOD_SERVICE);

        img_info_icon = rootView.findViewById(R.id.img_info_icon);
        tv_msg = rootView.findViewById(R.id.tv_msg);

        edit_cam_name = rootView.findViewById(R.id.edit_cam_name);
        edit_cam_id = rootView.findViewById(R.id.edit_cam_id);
        edit_cam_pw = rootView.findViewById(R.id.edit_cam_pw);
        // A private IME option string; keyboards that don't recognise it ignore it.
        edit_cam_name.setPrivateImeOptions("defaultInputmode=english;");
        edit_cam_id.setPrivateImeOptions("defaultInputmode=english;");
        edit_cam_pw.setPrivateImeOptions("defaultInputmode=english;");

        next_btn = rootView.findViewById(R.id.next_btn);
        next_btn.setOnClickListener(this);

        show_pw_layout = rootView.findViewById(R.id.show_pw_layout);
        img_show_pw = rootView.findViewById(R.id.img_show_pw);
        show_pw_layout.setOnClickListener(this);

        // The null checks keep the layout's own text when nothing has been accepted yet, for
        // example on a first visit.
        if( iptimeSettings.cameraName != null )
            edit_cam_name.setText(iptimeSettings.cameraName);
        if( iptimeSettings.id != null )
            edit_cam_id.setText(iptimeSettings.id);
        if( iptimeSettings.pw != null )
            edit_cam_pw.setText(iptimeSettings.pw);

        return rootView;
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
        // Runs before super so that the fields, whose focus and window tokens it reads, still
        // exist.
        hideKeyboard();
        super.onDestroyView();
    }

    // 0: 정상, 1: 0xff 이상 문자 포함, 2: 허용되지 않는 기호 포함
    int checkChar(String ins) {
        char ch;
        for( int i = 0; i < ins.length(); i++ ) {
            ch = ins.charAt(i);

            if( ch >= 0xff )
                return 1;

            if( notPermittedChars.indexOf(ch) != -1 )
                return 2;
        }
        return 0;
    }

    /**
     * Checks the name, then the ID, then the password, and stops at the first failure. On success
     * it writes all three to iptimeSettings, which FinishFragment later reads. The name is only
     * checked for emptiness and duplicates, not with checkChar.
     */
    boolean checkInputValues() {
        int nRet;

        name = edit_cam_name.getText().toString();
        if( name.length() <= 0 ) {
            setMsgText(false, mBase.getString(R.string.camera_name_input_error_1));
            return false;
        }

        // A duplicate name is reported in a popup instead of the inline message. The check is
        // skipped when the shared map is null.
        if( NewCAM_ipTIME.map_exist_cam_list != null ) {
            if (  NewCAM_ipTIME.map_exist_cam_list.containsKey( name ) ) {
                mBase.noti_popup( mBase.getString(R.string.notification),
                        "캠이름이 이미 등록되어 있습니다\n다른 이름으로 입력하세요", 0, null );
                return false;
            }
        }

        id = edit_cam_id.getText().toString();
        if( id.length() <= 0 ) {
            setMsgText(false, mBase.getString(R.string.user_id_input_error_1));
            return false;
        }

        nRet = checkChar(id);
        if( nRet == 1 ) {
            setMsgText(false, mBase.getString(R.string.user_id_input_error_2));
            return false;
        }
        if( nRet == 2 ) {
            setMsgText(false, "관리자 ID에 " + notPermittedDesc);
            return false;
        }

        pw = edit_cam_pw.getText().toString();
        // The password needs at least five characters: "abcd" fails here, while "abcde" goes on to
        // the character check. The ID only has to be non-empty.
        if( pw.length() < 5 ) {
            setMsgText(false, mBase.getString(R.string.user_pw_input_error_3));
            return false;
        }

        nRet = checkChar(pw);
        if( nRet == 1 ) {
            setMsgText(false, mBase.getString(R.string.user_pw_input_error_2));
            return false;
        }
        if( nRet == 2 ) {
            setMsgText(false, "관리자 암호에 " + notPermittedDesc);
            return false;
        }

        // Only the exact pair admin/admin is rejected. "admin" with any other password, or another
        // ID with "admin" as the password, passes.
        if( (id.equals("admin")) && (pw.equals("admin")) ) {
            setMsgText(false, "기본 계정으로 설정할 수 없습니다. ID 또는 암호를 변경하여 입력하세요.");
            return false;
        }

        // Reached only after every check passes, so this page never puts a rejected value into the
        // shared settings.
        iptimeSettings.cameraName = name;
        iptimeSettings.id = id;
        iptimeSettings.pw = pw;

        return true;
    }

    /**
     * Starts false. Each tap on show_pw_layout flips it, and the input type and the icon follow
     * it.
     */
    boolean bShowPW = false;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_btn:
                hideKeyboard();
                if (!checkInputValues()) {
                    return;
                }
                mBase.movePage(6);
                break;
            case R.id.show_pw_layout:
                bShowPW = !bShowPW;

                // Changing the input type can move the cursor, so its position is read first and
                // restored afterwards. Without this the caret could jump while the user is
                // editing.
                int cursor_pos = edit_cam_pw.getSelectionStart();
                if( bShowPW ) {
                    // The URI variation shows the password as plain text. The else branch puts the
                    // password variation back.
                    edit_cam_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    img_show_pw.setImageResource(R.drawable.btn_bcheck_check);
                } else {
                    edit_cam_pw.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
                    img_show_pw.setImageResource(R.drawable.btn_bcheck_uncheck);
                }
                edit_cam_pw.setSelection( cursor_pos );
                break;
        }
    }
}
