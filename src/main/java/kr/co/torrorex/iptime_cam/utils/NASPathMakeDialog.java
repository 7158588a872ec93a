/*
 * Shows a modal dialog in which the user picks a NAS partition and types a new folder name, then
 * reports both to an OnNASFolderMakeResult delegate. onCreate binds the views and shows the first
 * partition. Tapping the partition text opens a picker that updates selected_partition_idx, and
 * the select button checks the name before calling the delegate and dismissing. Cancel dismisses
 * without calling the delegate.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.R;

public class NASPathMakeDialog extends Dialog implements View.OnClickListener {
    Context mContext;
    EditText edit_folder_name;
    TextView tv_nas_partition_list;
    TextView tv_error_msg;
    Button select_btn;
    Button cancel_btn;
    int selected_partition_idx = 0;

    ArrayList<String> mPartitionList = null;
    OnNASFolderMakeResult mDelegate;
    /**
     * Characters rejected in folder names; the message below lists the same set for the user.
     */
    static final String notPermittedChars = "$&;|`><\"\'/?*:\\";
    String notPermittedDesc = "폴더명에 \"$ & ; | ` > < \" \' / ? * \\ :\" 기호는 사용할 수 없습니다.";
    String[] partition_static_array;
    String folder_name;
    InputMethodManager inputManager;
    /**
     * The partition list must hold at least one entry, because onCreate shows element 0. With
     * setCancelable(false), the back key does not dismiss the dialog; only the select and cancel
     * buttons close it.
     */
    public NASPathMakeDialog(Context context, ArrayList<String> list, OnNASFolderMakeResult delegate) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setCancelable(false);
        mContext = context;
        mDelegate = delegate;
        mPartitionList = list;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
        // Dims the screen behind the dialog at half strength.
        getWindow().setAttributes (layoutParams);
        setContentView(R.layout.iptime_setting_nas_path_dialog);
        edit_folder_name = (EditText)findViewById(R.id.edit_folder_name);
        select_btn = (Button)findViewById(R.id.select_btn);
        cancel_btn = (Button)findViewById(R.id.cancel_btn);
        tv_nas_partition_list = (TextView)findViewById(R.id.tv_nas_partition_list);
        tv_nas_partition_list.setText(mPartitionList.get(0));
        tv_error_msg = (TextView)findViewById(R.id.tv_error_msg);
        select_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
        tv_nas_partition_list.setOnClickListener(this);
        // The array copy keeps the list's order, so the picker's which index maps straight back
        // into mPartitionList.
        partition_static_array = mPartitionList.toArray(new String[mPartitionList.size()]);
        selected_partition_idx = 0;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    /**
     * Hides the keyboard before dismissal, and only when the name field has focus.
     */
    private void hideSoftKeyboard() {
        if(inputManager == null) {
            inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if(inputManager != null && edit_folder_name.hasFocus()) {
            inputManager.hideSoftInputFromWindow(edit_folder_name.getWindowToken(), 0);
        }
    }
    void popup_select(String[] values) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("파티션 선택");
        builder.setItems(values, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                NASPathMakeDialog.this.selected_partition_idx = which;
                NASPathMakeDialog.this.tv_nas_partition_list.setText(NASPathMakeDialog.this.mPartitionList.get(which));
            }
        });
        builder.create().show();
    }
    /**
     * Returns 2 at the first forbidden character and 0 otherwise. For example, "cam/2" returns 2
     * at '/', and "cam_2" returns 0.
     */
    int checkChar(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (notPermittedChars.indexOf(str.charAt(i)) != -1)
                return 2;
        }
        return 0;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_nas_partition_list:
            popup_select(partition_static_array);
            break;
        case R.id.select_btn:
            folder_name = edit_folder_name.getText().toString();
            // An empty name or a forbidden character sets an error message and keeps the dialog
            // open. Only a valid name reaches the delegate, together with the selected partition,
            // which is index 0 unless the user changed it.
            if (folder_name.length() <= 0) {
                tv_error_msg.setText("생성할 폴더 이름을 입력하세요.");
            } else {
                if (checkChar(folder_name) != 0) {
                    tv_error_msg.setText(notPermittedDesc);
                } else {
                    mDelegate.onNASFolderMakeResult(mPartitionList.get(selected_partition_idx), folder_name);
                    hideSoftKeyboard();
                    this.dismiss();
                }
            }
            break;
        case R.id.cancel_btn:
            hideSoftKeyboard();
            this.dismiss();
            break;
        }
    }
}
