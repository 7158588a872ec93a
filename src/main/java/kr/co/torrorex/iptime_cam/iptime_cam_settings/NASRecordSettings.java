/*
 * Lets the user set up recording from the current camera onto a NAS: enter the NAS address, ID and
 * password, log in, pick or create a target folder, set file length, retention and the
 * full-storage policy, then register the camera or delete its registration. Each network step runs
 * on a NasSettingThread started by doAction_nas with a mode constant. The thread calls
 * iptimeCamConnection, turns the reply into an integer result and writes parsed data into fields
 * of the fragment. noti_result then posts to the UI thread, which shows the outcome, switches
 * enabled fields through enable_nas_reg_ui or renew_nas_info, and may chain another request such
 * as a captcha fetch. A separate PeriodThread polls the camera's status page every three seconds
 * and shows whether NAS streaming is working. The UI thread and the worker threads share fields
 * such as nas_addr, nas_id, the selected partition and folder, and the partition and folder lists,
 * so these must be filled before doAction_nas starts a worker.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.NASPathMakeDialog;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.OnNASFolderMakeResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for every clickable view and its own callback for the
 * folder-creation dialog.
 */
public class NASRecordSettings extends Fragment implements View.OnClickListener, OnNASFolderMakeResult
{
    /**
     * Set in onAttach; it supplies the saved settings, the current camera object, and the progress
     * and popup helpers used throughout.
     */
    MainActivity mMain;
    /**
     * Replaced on every doAction_nas call; cancelPrevThread only flags it stopped, so its pending
     * UI callback returns without effect.
     */
    NasSettingThread nasSettingThread;

    /**
     * Characters that checkChar rejects; the quote and the backslash are escaped Java literals.
     */
    static final String notPermittedChars = "$&;|`><\"'/?*:\\";
    String notPermittedDesc = "\"$ & ; | ` > < \" ' / ? * \\ :\" 기호는 사용할 수 없습니다";

    EditText edit_nas_addr;
    LinearLayout nas_layout_addr_type;
    TextView label_nas_addr_type;
    EditText edit_nas_id;
    EditText edit_nas_pw;
    Button btn_check_nas;
    Button btn_reg_or_delete_nas;
    TextView tv_nas_rec_full_action;
    TextView tv_nas_rec_path;
    EditText edit_nas_cam_name;
    ProgressBar waiting;
    ScrollView ScrollBaseView;
    LinearLayout nas_checked_layout;
    View setting_nas_as_nvr_layout;
    TextView tv_nas_record_status;
    TextView label_nas_cam_name;
    /**
     * Created and started in onCreateView, and stopped and interrupted in cancelPrevThread when
     * the view is destroyed.
     */
    PeriodThread periodThread = null;

    LinearLayout show_pw_layout_nas;
    ImageView img_show_pw_nas;
    /**
     * True when the saved settings hold a NAS address; it selects which of the two layouts
     * enable_nas_reg_ui applies and whether a login is followed by a camera lookup.
     */
    boolean bNAS_registered;
    /**
     * Decides whether deletion uses the normal mode or the forced mode.
     */
    boolean bNAS_Logined;
    /**
     * 0 means the address field holds only the host label and run() appends the fixed DDNS suffix;
     * 1 means the field holds the full address as typed.
     */
    int nas_addr_idx;
    /**
     * Index into nas_recording_policy_array; it is also sent to register_cam, and getCamInfo sets
     * it to 0 when the server reports auto_delete as "off".
     */
    int nas_full_of_storage_idx;
    protected NotiPopup mNotiPopup = null;

    /**
     * Popup modes carried through popup_select to applyToUI so that one dialog callback can serve
     * three different lists.
     */
    final int POPMODE_NAS_ADDR_TYPE = 5;
    final int POPMODE_NAS_FULL_OF_STORAGE = 6;
    final int POPMODE_NAS_SELECT_REC_PATH = 7;

    /**
     * The public modes are also passed to iptimeCamConnection as the request selector, for example
     * to get_nas_info and reg_or_delete_nas.
     */
    public static final int THREAD_MODE_GET_PARTITION_LIST = 12;
    public static final int THREAD_MODE_MAKE_FOLDER = 13;
    public static final int THREAD_MODE_GET_CAM_INFO = 14;
    public static final int THREAD_MODE_GET_LOGIN_TYPE = 15;
    public static final int THREAD_MODE_REG_CAM_TO_NAS = 16;
    public static final int THREAD_MODE_DELETE_CAM_TO_NAS = 17;
    public static final int THREAD_MODE_DELETE_FORCE_CAM_TO_NAS = 18;
    public static final int THREAD_MODE_LOGIN_AFTER_CAM_IS_REGISTERED = 19;
    /**
     * These two modes are dispatched only inside NasSettingThread.run().
     */
    final int THREAD_MODE_LOGIN_TO_NAS = 10;
    final int THREAD_MODE_REQUEST_CAPTCHA_IMAGE = 11;

    /**
     * Mode values for enable_nas_reg_ui in the registered layout: 2 unlocks the ID field, and 3
     * locks the password and shows the checked layout.
     */
    final int NAS_REGISTERED_NEED_ID_CHANGE = 2;
    final int NAS_REGISTERED_LOGIN_OK = 3;

    int mNasLoginType = -1;
    /**
     * Set in doAction_nas and reset to -1 when a result reaches the UI thread.
     */
    int mCurrentThreadMode = -1;
    /**
     * Set when a reply returns code 30; while it is true, the check button also requires captcha
     * text and login_to_nas sends the captcha.
     */
    boolean bNeedCaptcha;
    /**
     * Copied from the edit fields when the check button is pressed and read later by the worker
     * thread; nas_captcha_code is refreshed only while a captcha is required.
     */
    String nas_addr;
    String nas_id;
    String nas_pw;
    String nas_captcha_code;

    /**
     * Holds 65dp converted to pixels for the current display.
     */
    int title_height_in_dp;
    boolean  bNAS_PW_SHOW;
    RelativeLayout nas_captcha_layout;
    EditText edit_nas_captcha_code;
    ImageView refresh_captcha_image;
    Button refresh_captcha_refresh_btn;
    /**
     * Bound to the main looper so that the delayed scroll runs on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Positions 0 and 1 match the values of nas_addr_idx.
     */
    static final String[] nas_addr_type_array = new String[]
    {
      "ipDISK 서비스", "직접입력"
    };
    /**
     * Positions 0 and 1 match nas_full_of_storage_idx: 0 stops recording when space runs out, and
     * 1 deletes old files automatically.
     */
    static final String[] nas_recording_policy_array = new String[]
    {
      "공간 부족시 녹화 중지", "공간 부족시 오래된 파일 자동 삭제"
    };

    EditText edit_nas_cam_rec_time;
    EditText edit_nas_cam_rec_day;
    /**
     * Set from the reply's "samenet" field in getCamInfo, where a value of 1 means true.
     */
    boolean bIsNAS_same_network;
    /**
     * Built by getCamInfo as "partition/document_root" when the registered camera is found.
     */
    String nas_record_path;
    /**
     * Minutes per file, valid from 1 to 60, and days to keep files, valid from 1 to 365, as
     * checked before registering.
     */
    int record_time_per_file, record_preservation_day;

    /**
     * Comes from the saved settings when already registered, or from the name field when
     * registering; it is the key that getCamInfo looks up and that deletion sends.
     */
    String cam_name_reg_on_nas;
    /**
     * Maps numeric result codes to user messages; noti_result consults it for any code it does not
     * handle explicitly.
     */
    HashMap<Integer, String> mNAS_Error_Map;

    /**
     * partition_array holds partition names for NASPathMakeDialog; folderPath_array holds
     * "partition/folder" entries, and after a successful login its index 0 is the folder-creation
     * item.
     */
    ArrayList<String> partition_array, folderPath_array;
    /**
     * Filled either by splitting the chosen path or by the folder dialog callback, and read by
     * make_nas_folder and register_cam.
     */
    String selected_partition_name, selected_folder_name;
    /**
     * Names of cameras already on the NAS, filled by getCamInfo with a null name and used to
     * reject duplicate names before registering.
     */
    ArrayList<String> cam_reg_on_nas_array;

    int color_nas_stream_ok, color_nas_stream_error;

    /**
     * Stores the host activity; the cast throws ClassCastException if the fragment is attached to
     * any other activity.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mMain = (MainActivity) context;
    }

    InputMethodManager imm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // hideKeyboard does nothing while this is null.
        imm = (InputMethodManager) mMain.getSystemService(Context.INPUT_METHOD_SERVICE);

        final View mainView = inflater.inflate(R.layout.iptime_setting_nas_record_fragment, container, false);

        setting_nas_as_nvr_layout = mainView.findViewById(R.id.setting_nas_as_nvr_layout);
        edit_nas_addr = (EditText) setting_nas_as_nvr_layout.findViewById(R.id.edit_nas_addr);
        nas_layout_addr_type = (LinearLayout) setting_nas_as_nvr_layout.findViewById(R.id.nas_layout_addr_type);
        label_nas_addr_type = (TextView) setting_nas_as_nvr_layout.findViewById(R.id.label_nas_addr_type);
        edit_nas_id = (EditText) setting_nas_as_nvr_layout.findViewById(R.id.edit_nas_id);
        edit_nas_pw = (EditText) setting_nas_as_nvr_layout.findViewById(R.id.edit_nas_pw);
        nas_captcha_layout = (RelativeLayout) setting_nas_as_nvr_layout.findViewById(R.id.nas_captcha_layout);
        edit_nas_captcha_code = (EditText) setting_nas_as_nvr_layout.findViewById(R.id.edit_nas_captcha_code);
        refresh_captcha_refresh_btn = (Button) setting_nas_as_nvr_layout.findViewById(R.id.refresh_captcha_refresh_btn);
        refresh_captcha_image = (ImageView) setting_nas_as_nvr_layout.findViewById(R.id.refresh_captcha_image);
        btn_check_nas = (Button) setting_nas_as_nvr_layout.findViewById(R.id.btn_check_nas);

        edit_nas_cam_name = (EditText) setting_nas_as_nvr_layout.findViewById(R.id.edit_nas_cam_name);
        tv_nas_rec_path = (TextView) setting_nas_as_nvr_layout.findViewById(R.id.tv_nas_rec_path);
        edit_nas_cam_rec_time = (EditText) setting_nas_as_nvr_layout.findViewById(R.id.edit_nas_cam_rec_time);
        edit_nas_cam_rec_day = (EditText) setting_nas_as_nvr_layout.findViewById(R.id.edit_nas_cam_rec_day);
        tv_nas_rec_full_action = (TextView) setting_nas_as_nvr_layout.findViewById(R.id.tv_nas_rec_full_action);
        btn_reg_or_delete_nas = (Button) setting_nas_as_nvr_layout.findViewById(R.id.btn_reg_or_delete_nas);
        waiting = (ProgressBar) setting_nas_as_nvr_layout.findViewById(R.id.waiting);
        show_pw_layout_nas = (LinearLayout) setting_nas_as_nvr_layout.findViewById(R.id.show_pw_layout_nas);
        img_show_pw_nas = (ImageView) setting_nas_as_nvr_layout.findViewById(R.id.img_show_pw_nas);

        // Every one of these views is routed to the id switch in onClick.
        nas_layout_addr_type.setOnClickListener(this);
        refresh_captcha_refresh_btn.setOnClickListener(this);
        tv_nas_rec_full_action.setOnClickListener(this);
        btn_check_nas.setOnClickListener(this);
        btn_reg_or_delete_nas.setOnClickListener(this);
        tv_nas_rec_path.setOnClickListener(this);
        show_pw_layout_nas.setOnClickListener(this);

        label_nas_cam_name = (TextView) setting_nas_as_nvr_layout.findViewById(R.id.label_nas_cam_name);
        nas_checked_layout = (LinearLayout) setting_nas_as_nvr_layout.findViewById(R.id.nas_checked_layout);

        // The map is created only once, but its entries are put again on each view creation; put
        // replaces entries with the same key, so this causes no duplicates.
        if(mNAS_Error_Map == null) {
            mNAS_Error_Map = new HashMap<Integer, String>();
        }
        mNAS_Error_Map.put(  -1, "NAS와 통신에 실패 하였습니다.");
        mNAS_Error_Map.put(  1, "NAS 주소가 잘못되었습니다. NAS 주소를 확인 후 다시 시도하세요.");
        mNAS_Error_Map.put(  2, "현재 NAS 펌웨어 버전이 낮습니다. (펌웨어 1.2.84 이상 필요)");
        mNAS_Error_Map.put(  3, "ipDISK DDNS 서버에서 정보를 가져오지 못하였습니다. ipDISK 주소를 확인하세요.");
        mNAS_Error_Map.put(  4, "NAS ID 또는 암호가 잘못 되었습니다.");
        mNAS_Error_Map.put(  5,"NAS ID 또는 암호가 잘못 되었습니다.");
        mNAS_Error_Map.put(  6, "NAS ID/암호 또는 보안문자가 잘못 되었습니다.");
        mNAS_Error_Map.put(  30, "보안문자 입력이 필요합니다.");
        mNAS_Error_Map.put(  40, "NAS에 등록된 사용자(ID)가 아닙니다. 등록된 사용자 인지 확인 후 다시 시도하세요.");
        mNAS_Error_Map.put(  41, "NAS ID 또는 암호가 잘못 되었습니다.");
        mNAS_Error_Map.put(  42,"NAS 로그인이 필요합니다.");
        mNAS_Error_Map.put(  43, "등록된 NAS ID에 오류가 있습니다. NAS ID를 새로 입력하세요.");

        mNAS_Error_Map.put(  50, "NAS에 이미 등록된 CAM 이름 입니다. 다른 이름으로 입력하세요.");
        mNAS_Error_Map.put(  51, "NAS에 이미 존재하는 폴더이름 입니다. 다른 이름으로 입력하세요.");
        mNAS_Error_Map.put(  52, "NAS 등록을 위해 CAM의 DDNS 등록이 필요합니다. [DDNS 설정] 메뉴에서 등록 후 다시 설정하세요.");
        mNAS_Error_Map.put(  53, "관리자 권한이 있는 NAS ID로 로그인 하세요.");

        // New lists on each view creation, so any partition, folder or camera data loaded for an
        // earlier view is dropped.
        partition_array = new ArrayList<>();
        folderPath_array = new ArrayList<>();
        cam_reg_on_nas_array = new ArrayList<>();

        tv_nas_record_status = (TextView) mainView.findViewById(R.id.tv_nas_record_status);
        color_nas_stream_ok = Color.parseColor("#626865");
        color_nas_stream_error = Color.parseColor("#d73e25");

        ScrollBaseView = (ScrollView) mainView.findViewById(R.id.ScrollBaseView);
        DisplayMetrics metrics = mMain.getApplicationContext().getResources().getDisplayMetrics();
        // applyDimension scales 65dp by the display density, for example 65 × 2.0 = 130 pixels.
        title_height_in_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, metrics);
        // Touching the captcha field schedules a check 300 ms later, when the keyboard has likely
        // resized the window. If the bottom of the captcha image is below the bottom of the scroll
        // view, the view scrolls toward it.
        edit_nas_captcha_code.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                if(action == MotionEvent.ACTION_DOWN)
                {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int[] pos = new int[2];

                            refresh_captcha_image.getLocationOnScreen(pos);

                            // Bottom edge of the image in screen coordinates: the top y plus the
                            // view height.
                            int rel_refresh_captcha_image_pos_y = pos[1] + refresh_captcha_image.getHeight();

                            ScrollBaseView.getLocationOnScreen(pos);

                            int scrollbaseview_ny = pos[1] + ScrollBaseView.getHeight();

                            // For example, an image bottom at 1400 and a scroll view bottom at
                            // 1200 leads to a scroll to y 1400; at 1100 nothing moves.
                            if (scrollbaseview_ny < rel_refresh_captcha_image_pos_y)
                                ScrollBaseView.smoothScrollTo(0, rel_refresh_captcha_image_pos_y);
                        }
                    }, 300);
                }

                // Returning false lets the EditText still handle the touch, so it gains focus and
                // opens the keyboard.
                return false;
            }
        });

        int nScreenWidth = mMain.getResources().getConfiguration().screenWidthDp;

        LinearLayout linear_nas_nvr = (LinearLayout) setting_nas_as_nvr_layout.findViewById(R.id.linear_nas_nvr);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linear_nas_nvr.getLayoutParams();
        // Caps the content width at 360dp: a 411dp screen gives 360dp, and a 320dp screen keeps
        // 320dp.
        layoutParams.width =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)((nScreenWidth > 360) ? 360 : nScreenWidth), metrics);
        linear_nas_nvr.setLayoutParams(layoutParams);

        // Must run before the check below, because fillData is what sets bNAS_registered.
        fillData();

        // Polling starts whether or not a NAS is registered; the UI callback clears the status
        // text when none is.
        periodThread = new PeriodThread();
        periodThread.start();

        // For a saved registration, the login type is queried at once; run() continues with a
        // camera lookup only for one specific login type.
        if(bNAS_registered) {
            doAction_nas(THREAD_MODE_GET_LOGIN_TYPE);
        }

        return mainView;
    }

    /**
     * Resets the indices and flags, and loads a saved registration into the fields if one exists.
     */
    void fillData()
    {
        nas_addr_idx = 0;
        nas_full_of_storage_idx = 1;
        // The label starts on the DDNS suffix text, matching nas_addr_idx 0 set just above.
        label_nas_addr_type.setText(((0 == 0) ? ".ipdisk.co.kr" : "직접입력"));
        tv_nas_rec_full_action.setText(nas_recording_policy_array[nas_full_of_storage_idx]);

        // Registered means the saved address is non-null and non-empty.
        bNAS_registered = (mMain.settings.nasAddress != null && mMain.settings.nasAddress.length() > 0);
        bNAS_Logined = false;

        if(bNAS_registered)
        {
            nas_addr = mMain.settings.nasAddress;
            nas_id = mMain.settings.regAccount;
            cam_name_reg_on_nas = mMain.settings.regName;

            // An address ending in the DDNS suffix selects index 0 and shows only the host label
            // in the field; any other address selects index 1 and is shown whole.
            nas_addr_idx = ((nas_addr.endsWith(".ipdisk.co.kr")) ? 0:1);
            label_nas_addr_type.setText(((nas_addr_idx == 0) ? ".ipdisk.co.kr" : "직접입력"));

            if(nas_addr_idx == 0) {
                nas_addr = nas_addr.replace(".ipdisk.co.kr", "");
            }

            edit_nas_addr.setText(nas_addr);
            edit_nas_id.setText(nas_id != null ? nas_id : "");
            btn_reg_or_delete_nas.setText("삭제");
            btn_reg_or_delete_nas.setEnabled(true);

            label_nas_cam_name.setText("등록된 CAM 이름");
            // With bNAS_registered true, mode 0 locks everything except the password, keeps the
            // delete button enabled and shows the check button, so the user must log in again.
            enable_nas_reg_ui(0);
        }
        else
        {
            label_nas_cam_name.setText("등록할 CAM 이름");
        }

        // Captcha and password visibility start off whenever the data is refilled.
        mNasLoginType = -1;
        bNeedCaptcha = false;
        bNAS_PW_SHOW = false;

        // Placeholder values until the server or the user supplies real ones.
        record_time_per_file = 1;
        record_preservation_day = 1;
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
        // Only the field that has focus actually hides the keyboard, so calling the helper for
        // every field covers whichever one is active.
        hideKeyboard(edit_nas_addr);
        hideKeyboard(edit_nas_id);
        hideKeyboard(edit_nas_pw);
        hideKeyboard(edit_nas_captcha_code);
        hideKeyboard(edit_nas_cam_name);
        hideKeyboard(edit_nas_cam_rec_time);
        hideKeyboard(edit_nas_cam_rec_day);

        // The image view is emptied before the shared bitmap is recycled, so it never holds a
        // recycled bitmap.
        refresh_captcha_image.setImageBitmap(null);
        if(mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap != null
                && !mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap.isRecycled())
        {
            mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap.recycle();
            mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap = null;
        }

        super.onDestroyView();

        // Stops both workers after the view is gone; their queued UI callbacks check bStop and
        // return early.
        cancelPrevThread();
    }

    /**
     * Hides the soft keyboard only when the given field holds focus; it needs imm from
     * onCreateView.
     */
    private void hideKeyboard(EditText editText)
    {
        if(imm == null) return;

        if (editText.hasFocus()) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    //팝업
    void popup_select(int mode, String message, String[] items)
    {
        // Shows a plain list dialog; the chosen position and the mode go to applyToUI.
        final int finalMode = mode;
        final AlertDialog.Builder anotheral = new AlertDialog.Builder(mMain, R.style.Theme_AppCompat_Light_Dialog_Alert);
        anotheral.setTitle(message);
        anotheral.setItems(items, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyToUI(finalMode, which);
            }
        }).create().show();
    }

    /**
     * The popup is kept in mNotiPopup so that a confirm listener can dismiss it; the listener is
     * attached only for dialog_mode 1.
     */
    public void warning_popup(String title, String message, int dialog_mode, View.OnClickListener confirm_click_listener)
    {
        mNotiPopup = new NotiPopup(mMain, title, message, dialog_mode);
        if(dialog_mode == 1 && confirm_click_listener != null) {
            mNotiPopup.setConfirmClickListener(confirm_click_listener);
        }

        mNotiPopup.show();
    }

    /**
     * Scans in order and returns at the first problem: 1 for a char code of 255 or more, 2 for a
     * character in notPermittedChars, and 0 otherwise. For example "a;b" gives 2, and an empty
     * string gives 0.
     */
    int checkChar(String msg)
    {
        for(int i = 0; i < msg.length(); ++i)
        {
            char c = msg.charAt(i);

            if(c >= 255) {
                return 1;
            }

            if(notPermittedChars.indexOf(c) != -1) {
                return 2;
            }
        }

        return 0;
    }

    //클릭이벤트
    @Override
    public void onClick(View v)
    {
        // All clickable views share this handler, and the view id chooses the action.
        final int id = v.getId();

        switch (id) {
            // Checks that the address, ID and password are non-empty, and the captcha only while
            // one is required. It then logs in, either plainly or followed by a lookup of the
            // registered camera.
            case R.id.btn_check_nas: {

                // These values are stored in fields because the worker thread reads them after
                // this method returns.
                nas_addr = edit_nas_addr.getText().toString();
                if(nas_addr.length() <= 0) {
                    mMain.noti_popup(mMain.getString(R.string.notification), "NAS 주소를 입력하세요.", 0, null);
                    return;
                }

                nas_id = edit_nas_id.getText().toString();
                if(nas_id.length() <= 0) {
                    mMain.noti_popup(mMain.getString(R.string.notification), "NAS ID를 입력하세요.", 0, null);
                    return;
                }

                nas_pw = edit_nas_pw.getText().toString();
                if(nas_pw.length() <= 0)
                {
                    mMain.noti_popup(mMain.getString(R.string.notification), "NAS 암호를 입력하세요.", 0, null);
                    return;
                }

                if(bNeedCaptcha)
                {
                    nas_captcha_code = edit_nas_captcha_code.getText().toString();
                    if (nas_captcha_code.length() <= 0) {
                        mMain.noti_popup(mMain.getString(R.string.notification), "보안문자를 입력하세요. (영문 5글자)", 0, null);
                        return;
                    }
                }
                // An unregistered login goes on to load the partition and folder lists; a
                // registered one looks up the saved camera name.
                doAction_nas((bNAS_registered == false) ? THREAD_MODE_LOGIN_TO_NAS : THREAD_MODE_LOGIN_AFTER_CAM_IS_REGISTERED);

                break;
            }

            // The same button deletes when registered and registers otherwise; its text is
            // switched to match in fillData and renew_nas_info.
            case R.id.btn_reg_or_delete_nas: {

                if(bNAS_registered) {
                    warning_popup(getString(R.string.notification), ((bNAS_Logined) ? "NAS 녹화설정을 삭제 하시겠습니까?" : "NAS 녹화설정을 삭제 하시겠습니까?\n(NAS에 저장된 정보는 별도로 삭제하세요.)"), 1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mNotiPopup.dismiss();
                            // Without a NAS login, the forced delete mode is used, and the
                            // confirmation text tells the user to remove NAS-side data separately.
                            doAction_nas((bNAS_Logined ? THREAD_MODE_DELETE_CAM_TO_NAS : THREAD_MODE_DELETE_FORCE_CAM_TO_NAS));
                        }
                    });
                }
                else {
                    // Registration checks, each of which stops with a popup: a non-empty name,
                    // allowed characters, no duplicate, a time from 1 to 60, days from 1 to 365,
                    // and a path with two parts.
                    cam_name_reg_on_nas = edit_nas_cam_name.getText().toString();
                    if(cam_name_reg_on_nas.length() <= 0) {
                        mMain.noti_popup(mMain.getString(R.string.notification), "등록할 CAM 이름을 입력하세요.", 0, null);
                        return;
                    }

                    boolean isValid = true;

                    int len = cam_name_reg_on_nas.length();
                    // Allows only ASCII letters, digits and ( ) - _ { }; for example "cam 1" fails
                    // on the space.
                    for (int i = 0; i < len; ++i) {
                        char c = cam_name_reg_on_nas.charAt(i);
                        if (((c >= '0') && (c <= '9'))
                                || ((c >= 'A') && (c <= 'Z'))
                                || ((c >= 'a') && (c <= 'z'))
                                || (c == '(')
                                || (c == ')')
                                || (c == '-')
                                || (c == '_')
                                || (c == '{')
                                || (c == '}')
                                ) {
                            // valid
                        } else {
                            isValid = false;
                            break;
                        }
                    }

                    if(isValid == false) {
                        mMain.noti_popup(mMain.getString(R.string.notification), "CAM 이름은 영문/숫자 및 ( ) _ - { } 기호만 입력 가능합니다", 0, null);
                        return;
                    }

                    // The comparison is exact and case-sensitive against the names collected by
                    // getCamInfo during login.
                    if(cam_reg_on_nas_array != null && cam_reg_on_nas_array.size() > 0)
                    {
                        for(String str : cam_reg_on_nas_array)
                        {
                            if(cam_name_reg_on_nas.equals(str)) {
                                mMain.noti_popup(mMain.getString(R.string.notification), "NAS에 이미 등록된 CAM 이름 입니다. 다른 이름으로 입력하세요.", 0, null);
                                return;
                            }
                        }
                    }

                    // Unparsable or empty text leaves nValue at -1, so it fails the range check;
                    // for example "abc" is rejected and "45" is accepted.
                    int nValue = -1;
                    String str_rec_time = edit_nas_cam_rec_time.getText().toString();
                    try {
                        nValue = Integer.parseInt(str_rec_time);
                    } catch ( Exception e) {
                    }

                    if (nValue < 1 || nValue > 60) {
                        mMain.noti_popup(mMain.getString(R.string.notification), "녹화시간은 1 ~ 60분 범위로 입력하세요.", 0, null);
                        return;
                    }
                    record_time_per_file = nValue;

                    String str_rec_day = edit_nas_cam_rec_day.getText().toString();
                    nValue = -1;
                    try {
                        nValue = Integer.parseInt(str_rec_day);
                    } catch ( Exception e) {
                    }

                    if (nValue < 1 || nValue > 365) {
                        mMain.noti_popup(mMain.getString(R.string.notification), "보존기간은 1 ~ 365일 범위로 입력하세요.", 0, null);
                        return;
                    }
                    record_preservation_day = nValue;

                    // An empty path means nothing has been selected or created yet.
                    String str_tv_nas_rec_path = tv_nas_rec_path.getText().toString();
                    if(str_tv_nas_rec_path == null || (str_tv_nas_rec_path != null && str_tv_nas_rec_path.length() <= 0))
                    {
                        mMain.noti_popup(mMain.getString(R.string.notification), "녹화 저장위치를 선택하세요.", 0, null);
                        return;
                    }

                    try {
                        // "HDD1/cam" gives partition "HDD1" and folder "cam"; a path without a
                        // slash throws on index 1 and triggers the folder prompt. Only the first
                        // two segments are used, so "a/b/c" gives folder "b".
                        String[] secondPartition = str_tv_nas_rec_path.split("/");
                        selected_partition_name = secondPartition[0];
                        selected_folder_name = secondPartition[1];
                    }
                    catch (Exception e)
                    {
                        mMain.noti_popup(mMain.getString(R.string.notification), "폴더를 생성 후 등록하세요.", 0, null);
                        return;
                    }
                    // The worker reads every value set above from fields of the fragment.
                    doAction_nas(THREAD_MODE_REG_CAM_TO_NAS);
                }

                break;
            }

            case R.id.nas_layout_addr_type: {

                popup_select(POPMODE_NAS_ADDR_TYPE, "주소 입력방식 선택", nas_addr_type_array);
                break;
            }

            case R.id.tv_nas_rec_full_action: {

                popup_select(POPMODE_NAS_FULL_OF_STORAGE, "", nas_recording_policy_array);
                break;
            }

            case R.id.tv_nas_rec_path: {

                // The list is filled only after a successful login, so before that the path view
                // ignores clicks.
                if(folderPath_array != null && folderPath_array.size() > 0)
                {
                    popup_select(POPMODE_NAS_SELECT_REC_PATH, "녹화 저장위치 선택", folderPath_array.toArray(new String[folderPath_array.size()]));
                }
                break;
            }

            // Clears the old bitmap and fetches a fresh captcha image.
            case R.id.refresh_captcha_refresh_btn: {

                doAction_nas(THREAD_MODE_REQUEST_CAPTCHA_IMAGE);
                break;
            }

            // Switches the password field between visible URI text and hidden password input and
            // swaps the checkbox icon.
            case R.id.show_pw_layout_nas:
            {
                bNAS_PW_SHOW = !bNAS_PW_SHOW;
                // setInputType can reset the cursor, so the position is saved here and restored
                // afterwards.
                int selection = edit_nas_pw.getSelectionStart();

                if(bNAS_PW_SHOW == true)
                {
                    edit_nas_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    img_show_pw_nas.setImageResource(R.drawable.btn_bcheck_check);
                }
                else
                {
                    edit_nas_pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    img_show_pw_nas.setImageResource(R.drawable.btn_bcheck_uncheck);
                }

                edit_nas_pw.setSelection(selection);
                break;
            }

            default: {
                break;
            }
        }


    }

    /**
     * Receives the chosen position from popup_select together with the mode that opened the
     * dialog.
     */
    void applyToUI(int mode, int idx)
    {
        switch (mode) {
            case POPMODE_NAS_ADDR_TYPE:
            {
                nas_addr_idx = idx;
                label_nas_addr_type.setText(((idx == 0) ? ".ipdisk.co.kr" : "직접입력"));
                break;
            }

            case POPMODE_NAS_FULL_OF_STORAGE:
            {
                nas_full_of_storage_idx = idx;
                tv_nas_rec_full_action.setText(nas_recording_policy_array[idx]);
                break;
            }

            case POPMODE_NAS_SELECT_REC_PATH:
            {
                // the first entry is the "create folder" item
                if(idx == 0)
                {
                    // The dialog reports back through onNASFolderMakeResult, which starts the
                    // folder request.
                    new NASPathMakeDialog(mMain, partition_array, this).show();
                    return;
                }

                // Because the creation item sits at index 0, real folders start at index 1 and are
                // indexed directly.
                int listIdx = idx;
                tv_nas_rec_path.setText(folderPath_array.get(listIdx));
                break;
            }
        }
    }

    /**
     * Flags the request worker stopped and drops it without waiting for it, hiding progress only
     * if it was still running; the poller is also interrupted so its three-second sleep ends at
     * once.
     */
    void cancelPrevThread()
    {
        if(nasSettingThread != null && nasSettingThread.isAlive())
        {
            nasSettingThread.setStop();
            nasSettingThread = null;
            mMain.hideProgress();
        }

        if(periodThread != null && periodThread.isAlive())
        {
            periodThread.setStop();
            periodThread.interrupt();
        }
    }

    /**
     * Stores the dialog's partition and folder names before starting the worker, because
     * make_nas_folder reads them from these fields.
     */
    @Override
    public void onNASFolderMakeResult(String partition_name, String directory_name)
    {
        selected_partition_name = partition_name;
        selected_folder_name = directory_name;
        doAction_nas(THREAD_MODE_MAKE_FOLDER);
    }

    /**
     * Hides the keyboard, shows a progress message chosen by mode, and starts a new worker for
     * that mode; an earlier worker is not stopped here.
     */
    void doAction_nas(int mode)
    {
        hideKeyboard(edit_nas_addr);
        hideKeyboard(edit_nas_id);
        hideKeyboard(edit_nas_pw);
        hideKeyboard(edit_nas_captcha_code);
        hideKeyboard(edit_nas_cam_name);
        hideKeyboard(edit_nas_cam_rec_time);
        hideKeyboard(edit_nas_cam_rec_day);

        // Modes without a case, such as partition listing, show an empty progress message.
        String wait_msg = "";

        switch (mode)
        {
            case THREAD_MODE_LOGIN_TO_NAS:
            case THREAD_MODE_GET_LOGIN_TYPE:
            case THREAD_MODE_LOGIN_AFTER_CAM_IS_REGISTERED:
            {
                wait_msg = "NAS에 접속 중 입니다";
                break;
            }

            case THREAD_MODE_REQUEST_CAPTCHA_IMAGE:
            {
                // The old captcha bitmap is released before the request so that getCaptcha can
                // store a new one on the camera object.
                refresh_captcha_image.setImageBitmap(null);
                if(mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap != null)
                {
                    if(!mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap.isRecycled()) {
                        mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap.recycle();
                    }

                    mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap = null;
                }

                wait_msg = "보안 이미지를 로딩 중 입니다";
                break;
            }

            case THREAD_MODE_MAKE_FOLDER:
            {
                wait_msg = "폴더 생성을 요청 중 입니다";
                break;
            }

            case THREAD_MODE_GET_CAM_INFO:
            {
                wait_msg = "NAS에 등록된 캠 정보를 가져오고 있습니다";
                break;
            }

            case THREAD_MODE_REG_CAM_TO_NAS:
            {
                wait_msg = "NAS에 등록 중 입니다";
                break;
            }

            case THREAD_MODE_DELETE_CAM_TO_NAS:
            case THREAD_MODE_DELETE_FORCE_CAM_TO_NAS:
            {
                wait_msg = "NAS 녹화설정을 삭제 중 입니다";
                break;
            }
        }

        mMain.showProgress(wait_msg);

        mCurrentThreadMode = mode;
        nasSettingThread = new NasSettingThread(mode);
        nasSettingThread.start();
    }

    /**
     * Each call also clears any captcha text already typed.
     */
    void showCaptchaUI(boolean bShow)
    {
        nas_captcha_layout.setVisibility((bShow ? View.VISIBLE : View.GONE));
        edit_nas_captcha_code.setText("");
    }

    /**
     * Runs one request chain for the mode fixed at construction, then reports a single result code
     * through noti_result.
     */
    class NasSettingThread extends Thread
    {
        private int m_nMode;
        /**
         * Checked only inside the posted UI callback, so a stopped thread still completes its
         * network call.
         */
        private boolean bStop = false;

        public NasSettingThread(int mode)
        {
            bStop = false;
            m_nMode = mode;
        }

        public void setStop()
        {
            bStop = true;
        }

        /**
         * Posts the result to the UI thread. Code 0 is handled by mode, the codes -5, 12345,
         * 67890, 30, 110, 111 and 43 have their own cases, and any other code is looked up in
         * mNAS_Error_Map.
         */
        void noti_result(final int final_result)
        {
            mMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Skips all UI work if the thread was cancelled, for example after the view
                    // was destroyed.
                    if(bStop == true) return;

                    mMain.hideProgress();
                    mCurrentThreadMode = -1;

                    switch (final_result)
                    {
                        // Success; what it means depends on which mode produced it.
                        case 0:
                        {
                            // The worker stored the new bitmap on the camera object.
                            if(m_nMode == THREAD_MODE_REQUEST_CAPTCHA_IMAGE)
                            {
                                refresh_captcha_image.setImageBitmap(mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap);
                            }
                            else if(m_nMode == THREAD_MODE_LOGIN_TO_NAS)
                            {
                                // A login with no partitions is reported as having no hard disk,
                                // and the registration fields stay locked.
                                if(partition_array == null || (partition_array != null && partition_array.size() <= 0))
                                {
                                    mMain.noti_popup(mMain.getString(R.string.notification), "NAS에 하드디스크가 설치되어 있지 않습니다.", 0, null);
                                }
                                else
                                {
                                    // Preselects the first folder when at least one exists;
                                    // otherwise it asks the user to create one.
                                    if(folderPath_array != null && (folderPath_array == null || folderPath_array.size() > 0))
                                    {
                                        tv_nas_rec_path.setText(folderPath_array.get(0));
                                    }
                                    else {
                                        mMain.noti_popup(mMain.getString(R.string.notification), "폴더를 생성 후 등록하세요.", 0, null);
                                    }

                                    // Inserted after the preselect, so real folders move to index
                                    // 1 and the creation item comes first in the picker.
                                    folderPath_array.add(0, "폴더 생성");

                                    bNeedCaptcha = false;
                                    showCaptchaUI(bNeedCaptcha);

                                    // In the unregistered layout, any mode other than 0 locks the
                                    // login fields and opens the registration fields.
                                    enable_nas_reg_ui(1);

                                    // Default suggestions of 30 minutes and 30 days, with the
                                    // camera's host name as the name.
                                    edit_nas_cam_rec_time.setText(String.valueOf(30));
                                    edit_nas_cam_rec_day.setText(String.valueOf(30));
                                    edit_nas_cam_name.setText(mMain.settings.hostName);
                                }
                            }
                            else if(m_nMode == THREAD_MODE_MAKE_FOLDER)
                            {
                                // Same "partition/folder" form that the register check later
                                // splits.
                                String made_path = selected_partition_name + "/" + selected_folder_name;
                                tv_nas_rec_path.setText(made_path);

                                mMain.noti_popup(mMain.getString(R.string.notification), made_path + " 폴더가 생성 되었습니다.", 0, null);
                            }
                            else if(m_nMode == THREAD_MODE_REG_CAM_TO_NAS)
                            {
                                mMain.noti_popup(mMain.getString(R.string.notification), "NAS 녹화설정이 완료 되었습니다.", 0, null);
                                // Switches to the registered layout and locks the fields; it does
                                // not write the saved settings.
                                renew_nas_info(true);
                                bNAS_Logined = true;
                            }
                            else if(m_nMode == THREAD_MODE_DELETE_CAM_TO_NAS || m_nMode == THREAD_MODE_DELETE_FORCE_CAM_TO_NAS)
                            {
                                renew_nas_info(false);
                                bNAS_Logined = false;
                            }

                            break;
                        }

                        // Passed to the activity's settingManager rather than handled in this
                        // fragment.
                        case -5:
                        {
                            mMain.settingManager.showCaptchaUI();
                            break;
                        }

                        // getCamInfo found the registered camera; the values it parsed are copied
                        // into the fields and locked with mode 3.
                        case 12345:
                        {
                            tv_nas_rec_path.setText(nas_record_path);
                            tv_nas_rec_full_action.setText(nas_recording_policy_array[nas_full_of_storage_idx]);

                            edit_nas_cam_rec_time.setText(String.valueOf(record_time_per_file));
                            edit_nas_cam_rec_day.setText(String.valueOf(record_preservation_day));

                            edit_nas_cam_name.setText(cam_name_reg_on_nas);

                            enable_nas_reg_ui(3);

                            bNeedCaptcha = false;
                            showCaptchaUI(bNeedCaptcha);
                            bNAS_Logined = true;

                            break;
                        }

                        // The login worked but the NAS has no entry for the saved camera name.
                        case 67890:
                        {
                            mMain.noti_popup(mMain.getString(R.string.notification), "NAS에 CAM 등록정보가 없습니다. 녹화설정을 삭제 후 재등록 하세요.", 0, null);
                            enable_nas_reg_ui(3);

                            bNeedCaptcha = false;
                            showCaptchaUI(bNeedCaptcha);
                            break;
                        }

                        // The NAS requires a captcha: the input is shown and an image request is
                        // chained right away.
                        case 30:
                        {
                            bNeedCaptcha = true;
                            showCaptchaUI(bNeedCaptcha);
                            // This starts a new worker from inside the UI callback.
                            doAction_nas(THREAD_MODE_REQUEST_CAPTCHA_IMAGE);
                            break;
                        }

                        case 110:
                        {
                            mMain.noti_popup(mMain.getString(R.string.notification), "재로그인이 필요합니다.", 0, null);
                            enable_nas_reg_ui(0);

                            bNAS_Logined = false;
                            break;
                        }

                        case 111:
                        {
                            mMain.noti_popup(mMain.getString(R.string.notification), "재로그인이 필요합니다.", 0, null);
                            enable_nas_reg_ui(0);

                            bNAS_Logined = false;
                            break;
                        }

                        // In the registered layout, mode 2 unlocks only the ID field so a new ID
                        // can be entered.
                        case 43:
                        {
                            mMain.noti_popup(mMain.getString(R.string.notification), "등록된 NAS ID에 오류가 있습니다. NAS ID를 새로 입력하세요.", 0, null);
                            enable_nas_reg_ui(2);

                            break;
                        }

                        // Code 40 gets the same ID-change handling as 43, but only when
                        // registered; otherwise it falls through to the map.
                        default:
                        {
                            if(final_result == 40 && bNAS_registered) {
                                mMain.noti_popup(mMain.getString(R.string.notification), "등록된 NAS ID에 오류가 있습니다. NAS ID를 새로 입력하세요.", 0, null);
                                enable_nas_reg_ui(2);
                                break;
                            }

                            // For example 4 gives the wrong ID or password message, and -1 the
                            // communication failure message.
                            String nas_error = mNAS_Error_Map.get(final_result);

                            if(nas_error != null) {
                                // For credential errors while a captcha is active, a new captcha
                                // image is fetched alongside the message.
                                if((final_result == 4 || final_result == 5 || final_result == 6 || final_result == 41 || final_result == 42)
                                        && bNeedCaptcha == true) {
                                    showCaptchaUI(true);
                                    doAction_nas(THREAD_MODE_REQUEST_CAPTCHA_IMAGE);
                                }

                                mMain.noti_popup(mMain.getString(R.string.notification), nas_error, 0, null);
                            }
                            else {
                                // Codes not in the map, including -2 from a null or unrecognised
                                // reply, get a generic camera failure message.
                                mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
                            }
                            break;
                        }
                    }
                }
            });
        }

        /**
         * Replies are parsed in this order: "need_captcha" gives -5; a reply containing "ok" gives
         * the integer before the first "_", or before ":" if there is no "_", or -1 without a ":".
         * Otherwise a reply containing "fail" gives the integer before ":" or -1, and anything
         * else gives -2. For example "7_x:ok" gives 7 and "4:fail" gives 4. A non-numeric prefix
         * throws, and run() then reports -2.
         */
        int getLoginType(String nas_addr)
        {
            int result_mode = -2;

            // The saved ID is sent with the address for this query.
            String json_str = iptimeCamConnection.get_nas_info(THREAD_MODE_GET_LOGIN_TYPE, mMain.mCurrentCamObj, nas_addr, null, null, nas_id);
            if (json_str != null)
            {
                if(json_str.equals("need_captcha")) {
                    return -5;
                }

                // "ok" is tested first, so a reply containing both words counts as success.
                if (json_str.contains("ok")) {
                    if (json_str.indexOf(':') != -1)
                    {
                        int loginType = -1;
                        if(json_str.contains("_")) {
                            loginType = Integer.parseInt(json_str.split("_")[0]);
                        }
                        else {
                            loginType = Integer.parseInt(json_str.split(":")[0]);
                        }
                        result_mode = loginType;
                    }
                    else {
                        result_mode = -1;
                    }
                }
                else
                if (json_str.contains("fail")) {
                    // The code before the colon is an error code that noti_result looks up.
                    if (json_str.indexOf(':') != -1) {
                        result_mode = Integer.parseInt(json_str.split(":")[0]);
                    }
                    else {
                        result_mode = -1;
                    }
                }
            }

            return result_mode;
        }

        /**
         * Any reply other than "need_captcha" or one containing "fail" counts as success. Both
         * lists are cleared and refilled from the "nasdir" array.
         */
        int getPartionInfo(String nas_addr)
        {
            int result_mode = -2;

            String json_str = iptimeCamConnection.get_nas_info(THREAD_MODE_GET_PARTITION_LIST, mMain.mCurrentCamObj, nas_addr, null, null, null);
            if (json_str != null)
            {
                if(json_str.equals("need_captcha")) {
                    return -5;
                }

                if (json_str.contains("fail")) {
                    if (json_str.indexOf(':') != -1) {
                        result_mode = Integer.parseInt(json_str.split(":")[0]);
                    }
                    else {
                        result_mode = -1;
                    }
                }
                else {
                    // Success is set before parsing, so a malformed body still returns 0 with
                    // whatever entries were added before the exception.
                    result_mode = 0;

                    partition_array.clear();
                    folderPath_array.clear();

                    // parsing
                    try {
                        JSONObject jsonObject = new JSONObject(json_str);

                        // org.json getJSONArray throws when the key is missing, so the catch below
                        // handles that case rather than the null check.
                        JSONArray jsonArray = jsonObject.getJSONArray("nasdir");

                        if(jsonArray != null) {
                            final int len = jsonArray.length();
                            for (int i = 0; i < len; ++i) {
                                JSONObject jsonValue = jsonArray.getJSONObject(i);
                                // Each partition name is added once, and each child's full_path is
                                // added to the folder list.
                                partition_array.add(jsonValue.getString("partition_name"));

                                JSONArray childJsonArray = jsonValue.getJSONArray("child_dir");
                                if(childJsonArray != null) {
                                    final int childLen = childJsonArray.length();

                                    for (int j = 0; j < childLen; ++j) {
                                        jsonValue = childJsonArray.getJSONObject(j);

                                        String fullPath = jsonValue.getString("full_path");
                                        folderPath_array.add(fullPath);
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            return result_mode;
        }

        /**
         * With a null name, this collects every camera name on the NAS. With a name, it loads that
         * camera's path, policy, file length and retention, returning 12345 if found or 67890 if
         * not. Error replies return their code as the other query methods do.
         */
        int getCamInfo(String nas_addr, String cam_name)
        {
            int result_mode = -2;
            // Reset first so that a failed query leaves it false.
            bIsNAS_same_network = false;
            boolean bFound = false;

            String json_str = iptimeCamConnection.get_nas_info(THREAD_MODE_GET_CAM_INFO, mMain.mCurrentCamObj, nas_addr, null, null, null);
            if (json_str != null)
            {
                // Unlike the other query methods this does not return early, but the final
                // expression still yields -5.
                if(json_str.equals("need_captcha")) {
                    result_mode = -5;
                }
                else if (json_str.contains("fail")) {
                    if (json_str.indexOf(':') != -1) {
                        result_mode = Integer.parseInt(json_str.split(":")[0]);
                    }
                    else {
                        result_mode = -1;
                    }
                }
                else {
                    result_mode = 0;

                    // Cleared only on a successful reply, so an error keeps the previous list.
                    cam_reg_on_nas_array.clear();

                    // parsing
                    try {
                        JSONObject jsonObject = new JSONObject(json_str);

                        // Read before "caminfo", so a missing "samenet" key skips the camera list
                        // entirely.
                        bIsNAS_same_network = (jsonObject.getInt("samenet") == 1) ? true : false;

                        JSONArray jsonArray = jsonObject.getJSONArray("caminfo");

                        if(jsonArray != null) {

                            final int len = jsonArray.length();
                            for (int i = 0; i < len; ++i) {
                                JSONObject jsonValue = jsonArray.getJSONObject(i);

                                if(cam_name == null) {
                                    cam_reg_on_nas_array.add(jsonValue.getString("ipcam_name"));
                                }
                                else
                                {
                                    if(cam_name.equals(jsonValue.getString("ipcam_name"))) {
                                        String partition = jsonValue.getString("partition");
                                        String document_root = jsonValue.getString("document_root");
                                        nas_record_path = partition + "/" + document_root;
                                        // "off" maps to index 0 (stop recording when full); any
                                        // other value maps to 1.
                                        nas_full_of_storage_idx = (jsonValue.getString("auto_delete").equals("off")) ? 0 : 1;
                                        record_time_per_file = jsonValue.getInt("media_duration");
                                        record_preservation_day = jsonValue.getInt("media_keep");

                                        bFound = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // For example, a name given with a reply of 0 and a match gives 12345; a null name
            // passes the raw 0 through.
            return ((cam_name != null && result_mode == 0) ? ((bFound == true) ? 12345 : 67890) : result_mode);
        }

        /**
         * Sends the stored ID and password, plus the captcha file name and code from the camera
         * object, with the flag saying whether the captcha applies.
         */
        int login_to_nas(String nas_addr)
        {
            int result_mode = -2;

            String json_str = iptimeCamConnection.log_to_nas(mMain.mCurrentCamObj, nas_addr, nas_id, nas_pw, mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_filename, nas_captcha_code, bNeedCaptcha);
            if (json_str != null)
            {
                if(json_str.equals("need_captcha")) {
                    return -5;
                }

                if (json_str.contains("ok"))
                {
                    result_mode = 0;
                }
                else
                {
                    if (json_str.contains("fail")) {
                        if (json_str.indexOf(':') != -1) {
                            result_mode = Integer.parseInt(json_str.split(":")[0]);
                        }
                        else {
                            result_mode = -1;
                        }
                    }
                }
            }

            return result_mode;
        }

        /**
         * Asks the NAS to create the selected folder and, on success, inserts the new path into
         * the sorted folder list.
         */
        int make_nas_folder(String nas_addr)
        {
            int result_mode = -2;

            String json_str = iptimeCamConnection.get_nas_info(THREAD_MODE_MAKE_FOLDER, mMain.mCurrentCamObj, nas_addr, selected_partition_name, selected_folder_name, null);
            if (json_str != null)
            {
                if(json_str.equals("need_captcha")) {
                    return -5;
                }

                // Index 0 is assumed to be the creation item added after login: it is removed, the
                // list is sorted, and the item is put back first.
                if (json_str.contains("ok")) {

                    String added_folder = selected_partition_name + "/" + selected_folder_name;

                    folderPath_array.add(added_folder);
                    folderPath_array.remove(0);

                    // For example, ["create", "HDD1/b"] plus "HDD1/a" becomes ["HDD1/a", "HDD1/b"]
                    // after the removal and sort, then gets the item back at index 0.
                    Collections.sort(folderPath_array, new AscendingSort());

                    folderPath_array.add(0, "폴더 생성");

                    result_mode = 0;
                }
                else {
                    if (json_str.contains("fail")) {
                        if (json_str.indexOf(':') != -1) {
                            result_mode = Integer.parseInt(json_str.split(":")[0]);
                        }
                        else {
                            result_mode = -1;
                        }
                    }
                }
            }

            return result_mode;
        }

        /**
         * Sends the name, the partition and folder, the policy index, minutes per file and days to
         * keep; the reply is parsed like the other calls.
         */
        int register_cam(String nas_addr)
        {
            int result_mode = -2;

            String json_str = iptimeCamConnection.reg_or_delete_nas(THREAD_MODE_REG_CAM_TO_NAS, mMain.mCurrentCamObj, nas_addr, cam_name_reg_on_nas,
                                                                                selected_partition_name, selected_folder_name, nas_full_of_storage_idx, record_time_per_file, record_preservation_day);
            if (json_str != null)
            {
                if(json_str.equals("need_captcha")) {
                    return -5;
                }

                if (json_str.contains("ok")) {
                    result_mode = 0;
                }
                else {
                    if (json_str.contains("fail")) {
                        if (json_str.indexOf(':') != -1) {
                            result_mode = Integer.parseInt(json_str.split(":")[0]);
                        }
                        else {
                            result_mode = -1;
                        }
                    }
                }
            }

            return result_mode;
        }

        /**
         * bForce selects the forced delete mode; the path and the numeric arguments are sent as
         * null and 0.
         */
        int delete_nas_rec_info(String nas_addr, boolean bForce)
        {
            int result_mode = -2;

            String json_str = iptimeCamConnection.reg_or_delete_nas( (bForce) ? THREAD_MODE_DELETE_FORCE_CAM_TO_NAS : THREAD_MODE_DELETE_CAM_TO_NAS, mMain.mCurrentCamObj, nas_addr, cam_name_reg_on_nas,
                    null, null, 0, 0, 0);
            if (json_str != null)
            {
                if(json_str.equals("need_captcha")) {
                    return -5;
                }

                if (json_str.contains("ok")) {
                    result_mode = 0;
                }
                else {
                    if (json_str.contains("fail")) {
                        if (json_str.indexOf(':') != -1) {
                            result_mode = Integer.parseInt(json_str.split(":")[0]);
                        }
                        else {
                            result_mode = -1;
                        }
                    }
                }
            }

            return result_mode;
        }

        @Override
        public void run()
        {
            // For example, a field value "mynas" with index 0 becomes "mynas" plus the DDNS
            // suffix; with index 1 it is used as typed.
            String innerDomain = (nas_addr_idx == 0) ? nas_addr + ".ipdisk.co.kr" : nas_addr;

            // Stays -2 if the mode has no case or a step throws before assigning.
            int final_result = -2;

            // An exception from parsing or the network ends the chain, and the last result
            // assigned is reported.
            try {
                switch (m_nMode) {

                    // Chain: login, then partitions, then every registered camera name; each step
                    // runs only if the previous one returned 0.
                    case THREAD_MODE_LOGIN_TO_NAS: {
                        final_result = login_to_nas(innerDomain);
                        if(final_result == 0) // login ok
                        {
                            final_result = getPartionInfo(innerDomain);
                            if(final_result == 0)
                            {
                                final_result = getCamInfo(innerDomain, null);
                            }
                        }
                        break;
                    }

                    // Login, then a lookup of the saved camera, which returns 12345, 67890 or an
                    // error code.
                    case THREAD_MODE_LOGIN_AFTER_CAM_IS_REGISTERED: {

                        int result_mode = login_to_nas(innerDomain);
                        final_result = result_mode;

                        if(result_mode == 0) // login ok
                        {
                            result_mode = getCamInfo(innerDomain, cam_name_reg_on_nas);
                            final_result = result_mode;
                        }

                        break;
                    }

                    case THREAD_MODE_GET_LOGIN_TYPE: {

                        final_result = getLoginType(innerDomain);
                        // Only login type 0x70 goes on to the camera lookup; any other value is
                        // reported as is. A 0, for instance, matches no success branch in
                        // noti_result, so only the progress view is hidden.
                        if(final_result == 0x70)
                        {
                            final_result = getCamInfo(innerDomain, cam_name_reg_on_nas);
                        }

                        break;
                    }
                    case THREAD_MODE_REG_CAM_TO_NAS: {
                        final_result = register_cam(innerDomain);
                        break;
                    }

                    case THREAD_MODE_DELETE_CAM_TO_NAS: {
                        final_result = delete_nas_rec_info(innerDomain, false);
                        break;
                    }

                    case THREAD_MODE_DELETE_FORCE_CAM_TO_NAS: {
                        final_result = delete_nas_rec_info(innerDomain, true);
                        break;
                    }

                    case THREAD_MODE_REQUEST_CAPTCHA_IMAGE: {

                        int result_mode = iptimeCamConnection.getCaptcha(mMain.mCurrentCamObj, innerDomain);
                        final_result = result_mode;

                        if(result_mode == 0) // captcha ok
                        {
                            // Success counts only if both the file name and the bitmap were stored
                            // on the camera object; otherwise it becomes -2.
                            if(!(mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_filename != null && mMain.mCurrentCamObj.iptimeCAM_nas_captcha_image_bitmap != null))
                            {
                                final_result = -2;
                            }
                        }

                        break;
                    }

                    case THREAD_MODE_MAKE_FOLDER: {

                        int result_mode = make_nas_folder(innerDomain);
                        final_result = result_mode;
                        break;
                    }
                }
            }
            catch (Exception e)
            {

            }

            // Called once per thread, including after an exception.
            noti_result(final_result);
        }
    }

    /**
     * Natural String order, case-sensitive by character code; used to keep folder paths sorted
     * after a new folder is added.
     */
    class AscendingSort implements Comparator<String> {
        @Override
        public int compare(String arg0, String arg1) {
            return arg0.compareTo(arg1);
        }
    }

    class PeriodThread extends Thread
    {
        /**
         * Checked in the loop and in each posted UI update.
         */
        private boolean bStop = false;

        public void setStop()
        {
            bStop = true;
        }

        @Override
        public void run()
        {
            // Also reset here, so a stop requested before the thread begins running is ignored.
            bStop = false;
            String json_str;

            // An external connection uses the DDNS host name with the external port; otherwise the
            // local address and the HTTP port are used.
            int port = mMain.mCurrentCamObj.iptimeCAM_connected_external ? mMain.mCurrentCamObj.iptimeCAM_ext_http_port : mMain.mCurrentCamObj.iptimeCAM_http_port;
            String host = mMain.mCurrentCamObj.iptimeCAM_connected_external ? String.format("%s.iptimecam.com", mMain.mCurrentCamObj.iptimeCAM_ddns_host) : mMain.mCurrentCamObj.ipCamAddr;
            String httpUrl = String.format("http://%s:%d", host, port);
            httpUrl = String.format("%s%s", httpUrl, "/cgi/iux_get.cgi");

            String loginUrl = String.format("%s?tmenu=camera&smenu=system_setup&act=status", httpUrl);

            // The session id is stored on the camera object once, before the first poll.
            mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);

            while (bStop == false)
            {
                try {
                    // The loop sleeps first, so the first poll comes three seconds after start.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt from cancelPrevThread ends the thread during the sleep; other
                    // exceptions are ignored and the loop keeps polling.
                    return;
                }
                catch (Exception e)
                {
                }

                // The third argument is the timeout passed to getQuery.
                json_str = iptimeCamConnection.getQuery(mMain.mCurrentCamObj, loginUrl, 10000);
                if(json_str != null)
                {
                    // A captcha reply is skipped and tried again on the next cycle.
                    if(json_str.equals("need_captcha")) {
                        continue;
                    }

                    try {
                        JSONObject jObject = new JSONObject(json_str);

                        JSONObject nasObj = jObject.getJSONObject("NAS");
                        // getString throws if "NAS" or "stream_status" is missing, and the catch
                        // below skips that cycle.
                        final String streaming_status = nasObj.getString("stream_status");

                        if(streaming_status != null)
                        {
                            // Views are only touched on the UI thread, and the callback checks
                            // bStop because the view may be gone by then.
                            mMain.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if(bStop == true) return;

                                    // The text is changed only while it is visible, and it is
                                    // cleared when no NAS is registered.
                                    if(tv_nas_record_status.getVisibility() == View.VISIBLE)
                                    {
                                        if(bNAS_registered)
                                        {
                                            // "1" shows the saving message in the normal color;
                                            // any other value shows the error message in red.
                                            boolean b = streaming_status.equals("1");
                                            tv_nas_record_status.setText(((b ? "(스트리밍 저장 중)" : "(스트리밍 저장 오류)")));
                                            tv_nas_record_status.setTextColor(((b ? color_nas_stream_ok : color_nas_stream_error)));
                                        }
                                        else
                                        {
                                            tv_nas_record_status.setText("");
                                        }
                                    }
                                }});
                        }
                    }
                    catch (Exception e)
                    {
                    }

                }
            }
        }
    }

    /**
     * The parameter hides the field, so it is copied into it first; enable_nas_reg_ui reads the
     * field and must see the new state.
     */
    void renew_nas_info(boolean bNAS_registered)
    {
        this.bNAS_registered = bNAS_registered;

        // Registered: everything is locked with mode 3, the captcha is hidden and the button
        // becomes delete.
        if(bNAS_registered)
        {
            enable_nas_reg_ui(3);

            // Set after mode 3 because that mode still leaves the ID state alone and only locks
            // the password.
            edit_nas_id.setEnabled(false);
            edit_nas_pw.setEnabled(false);
            bNeedCaptcha = false;
            showCaptchaUI(bNeedCaptcha);

            btn_reg_or_delete_nas.setText("삭제");
            label_nas_cam_name.setText("등록된 CAM 이름");
        }
        else
        {
            // Unregistered: mode 0 reopens the login fields, then every field and default is
            // cleared so a fresh registration can start.
            enable_nas_reg_ui(0);

            edit_nas_addr.setText("");
            edit_nas_id.setText("");
            edit_nas_pw.setText("");
            nas_addr_idx = 0;
            label_nas_addr_type.setText(".ipdisk.co.kr");

            bNeedCaptcha = false;
            showCaptchaUI(bNeedCaptcha);

            label_nas_cam_name.setText("등록할 CAM 이름");
            edit_nas_cam_name.setText("");
            // The same defaults as fillData, with the policy back to index 1, auto-delete.
            record_time_per_file = 1;
            record_preservation_day = 1;

            edit_nas_cam_rec_time.setText("");
            edit_nas_cam_rec_day.setText("");
            tv_nas_rec_path.setText("");
            nas_full_of_storage_idx = 1;
            tv_nas_rec_full_action.setText(nas_recording_policy_array[nas_full_of_storage_idx]);

            btn_reg_or_delete_nas.setText("등록");
            tv_nas_record_status.setText("");
        }
    }

    /**
     * Registered: the address, type, name, path, time, days and policy are always locked, and the
     * delete button stays enabled. Unregistered: mode 0 enables the login fields and disables
     * registration, and any other mode reverses that.
     */
    void enable_nas_reg_ui(int mode)
    {
        if(bNAS_registered)
        {
            edit_nas_addr.setEnabled(false);
            nas_layout_addr_type.setEnabled(false);
            // In the registered layout the ID can be edited only in mode 2.
            edit_nas_id.setEnabled( ((mode == NAS_REGISTERED_NEED_ID_CHANGE) ? true : false) );
            // The password stays editable in every registered mode except 3.
            edit_nas_pw.setEnabled( ((mode == NAS_REGISTERED_LOGIN_OK) ? false : true) );
            edit_nas_cam_name.setEnabled(false);
            tv_nas_rec_path.setEnabled(false);
            edit_nas_cam_rec_time.setEnabled(false);

            edit_nas_cam_rec_day.setEnabled(false);
            tv_nas_rec_full_action.setEnabled(false);
            btn_reg_or_delete_nas.setEnabled(true);

            // Mode 3 replaces the check button with the checked layout; every other mode shows the
            // check button again.
            if(mode == NAS_REGISTERED_LOGIN_OK)
            {
                btn_check_nas.setVisibility(View.GONE);
                nas_checked_layout.setVisibility(View.VISIBLE);
            }
            else
            {
                btn_check_nas.setVisibility(View.VISIBLE);
                nas_checked_layout.setVisibility(View.GONE);
            }
        }
        else
        {
            // For example, mode 1 after a login gives false here, which opens the name, path,
            // time, days, policy and register button.
            boolean bEnable = ((mode == 0) ? true : false);

            edit_nas_addr.setEnabled(bEnable);
            nas_layout_addr_type.setEnabled(bEnable);
            edit_nas_id.setEnabled(bEnable);
            edit_nas_pw.setEnabled(bEnable);
            edit_nas_cam_name.setEnabled(!bEnable);
            tv_nas_rec_path.setEnabled(!bEnable);
            edit_nas_cam_rec_time.setEnabled(!bEnable);

            edit_nas_cam_rec_day.setEnabled(!bEnable);
            tv_nas_rec_full_action.setEnabled(!bEnable);
            btn_reg_or_delete_nas.setEnabled(!bEnable);

            // The check button and the checked layout are always shown as opposites.
            nas_checked_layout.setVisibility(((bEnable == true) ? View.GONE : View.VISIBLE));
            btn_check_nas.setVisibility(((bEnable == true) ? View.VISIBLE : View.GONE));
        }
    }
}
