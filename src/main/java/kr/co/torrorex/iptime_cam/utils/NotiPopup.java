/*
 * Shows a dimmed, translucent notice dialog with a title, a message and either a single done
 * button or yes/no buttons, depending on the type passed in. The constructors only store the text,
 * the type and an optional cancel listener. onCreate builds the views and wires the listeners, so
 * setConfirmClickListener takes effect only if it is called before the dialog is first shown. A
 * button with no caller listener falls back to onClick, which just dismisses the dialog.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import kr.co.torrorex.iptime_cam.R;

public class NotiPopup extends Dialog implements View.OnClickListener {

    /**
     * onCreate checks only for TYPE_CONFIRM, so any other type value gets the yes/no layout.
     */
    public static final int TYPE_CONFIRM = 0;
    public static final int TYPE_YESNO = 1;

    private String mTitle;
    private String mMessage;
    private View.OnClickListener mListener;
    private View.OnClickListener mCancelListener;

    TextView noti_title;
    TextView noti_message;
    Button ok_btn;
    Button cancel_btn;
    private int mType;

    public NotiPopup(Context context, String title, String message, int type) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setCancelable(true);
        mTitle = title;
        mMessage = message;
        mType = type;
        mCancelListener = null;
    }

    public NotiPopup(Context context, String title, String message, int type, View.OnClickListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setCancelable(true);
        mTitle = title;
        mMessage = message;
        mType = type;
        // This listener is attached to the cancel button, which is visible only in the yes/no
        // layout.
        mCancelListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // A fresh LayoutParams carries only the dim flag, and dimAmount 0.5 darkens the content
        // behind the dialog by half.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.noti_popup_layout);

        noti_title = (TextView) findViewById(R.id.noti_title);
        noti_message = (TextView) findViewById(R.id.noti_message);
        ok_btn = (Button) findViewById(R.id.ok_btn);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);

        noti_title.setText(mTitle);
        noti_message.setText(mMessage);

        //confirm button 기본 리스너 적용
        if (mListener != null) {
            ok_btn.setOnClickListener(mListener);
            // A single-button notice with a caller listener becomes non-cancellable, so the back
            // key cannot skip the caller's action. Because ok_btn no longer routes to onClick,
            // closing the dialog is up to that listener.
            if (mType == TYPE_CONFIRM) setCancelable(false);
        } else {
            ok_btn.setOnClickListener(this);
        }

        //yesno button
        cancel_btn.setOnClickListener(mCancelListener == null ? this : mCancelListener);

        if (mType == TYPE_CONFIRM) {
            // The cancel button is hidden for the confirm type, so mCancelListener never fires
            // there.
            cancel_btn.setVisibility(View.GONE);
            ok_btn.setText(R.string.done);
        } else {
            cancel_btn.setText(R.string.no);
            ok_btn.setText(R.string.yes);
        }

    }

    public void setConfirmClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Both button ids fall through to dismiss, so either button simply closes the dialog when
        // no caller listener replaced this one.
        switch (v.getId()) {
            case R.id.cancel_btn:
            case R.id.ok_btn:
                dismiss();
        }
    }

}
