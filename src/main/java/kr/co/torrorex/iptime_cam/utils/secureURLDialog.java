/*
 * Collects an expiry duration for a shared link to a recorded NAS file and hands it to a delegate.
 * onCreate fills in the file name, sets the expiry to one day by default and wires up the clicks.
 * The time-unit label opens a picker that sets mStringTimeUnit and shows or hides the number
 * field. On OK, the number and unit code are joined into a string such as "3h", or "eternal" when
 * no expiry is chosen, and passed with the file to onURLShareExpireDuration before the dialog
 * closes.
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

import kr.co.torrorex.iptime_cam.NASRecordedFile;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.ipCAM_Obj;

public class secureURLDialog extends Dialog implements View.OnClickListener {
    Context mContext;
    ipCAM_Obj mCamObj;
    NASRecordedFile mFile;
    OnURLShareExpireDuration mDelegate;
    /**
     * Unit code appended to the number: "m", "h", "d", or "0" for no expiry; it stays null until
     * onCreate sets "d".
     */
    String mStringTimeUnit;
    int mResult = -1;
    private EditText filename_edit, expiration_edit;
    private TextView timeUnit_textview;
    private Button ok_btn, cancel_btn;
    InputMethodManager inputManager;
    int mShowMode = 0;

    public secureURLDialog(Context context, ipCAM_Obj cam, NASRecordedFile file,  OnURLShareExpireDuration delegate) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // The back key cannot close the dialog, so only the OK and cancel buttons dismiss it.
        this.setCancelable(false);
        mContext = context;
        mCamObj = cam;
        mFile = file;
        mDelegate = delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window's attributes as a whole, keeping only the dim
        // flag at half strength.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
        this.getWindow().setAttributes(layoutParams);
        setContentView(R.layout.secure_url_layout);

        filename_edit = (EditText)findViewById(R.id.filename_edit);
        // For "rec/video.mp4" the tokens are "rec" and "video.mp4", so the field shows
        // "video.mp4". A name with no slash leaves the field empty, and for "a/b/c" only "b" is
        // shown.
        String [] tokens = mFile.filename.split("/");
        if( tokens != null && tokens.length > 1 )
            filename_edit.setText(tokens[1]);
        expiration_edit = (EditText)findViewById(R.id.expiration_edit);

        timeUnit_textview = (TextView)findViewById(R.id.timeUnit_textview);
        timeUnit_textview.setOnClickListener(this);

        expiration_edit.setText("1");
        // Puts the cursor after the default "1" so typing appends to it.
        expiration_edit.setSelection(expiration_edit.getText().toString().length());
        timeUnit_textview.setText(R.string.day);
        // This code must match the "day" label set just above, because OK reads the code, not the
        // label.
        mStringTimeUnit = "d";

        ok_btn = (Button) findViewById(R.id.ok_btn);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        ok_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);

        // The keyboard stays hidden until a field is tapped, and the window resizes when it
        // appears.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        this.inputManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.timeUnit_textview) {
            showTimeUnit();
        } else if (id == R.id.ok_btn) {
            String duration;
            // The no-expiry case is checked first, so the hidden number field is ignored.
            if ( mStringTimeUnit.equals("0") ) {
                duration = String.format("eternal");
            }
            else {
                String expire_string = expiration_edit.getText().toString();
                // Empty input returns without dismissing, which leaves the dialog open for another
                // try.
                if( expire_string.length() <= 0 )
                    return ;
                int expire_number = Integer.parseInt(expire_string);
                // For example, "12" with unit "m" gives "12m".
                duration = String.format("%d%s", expire_number, mStringTimeUnit);
            }

            // The delegate is called before the dialog is dismissed.
            mDelegate.onURLShareExpireDuration(duration, mFile);
            hideSoftKeyboard();
            this.dismiss();
        } else if (id == R.id.cancel_btn) {
            hideSoftKeyboard();
            this.dismiss();
        }
    }

    void showTimeUnit() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setItems(R.array.secureurl_timeunit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Each item position in the secureurl_timeunit array maps to one unit code and
                // label.
                switch (which) {
                    case 0:
                        mStringTimeUnit = "m";
                        timeUnit_textview.setText(R.string.min);
                        expiration_edit.setVisibility(View.VISIBLE);
                        return;

                    case 1:
                        mStringTimeUnit = "h";
                        timeUnit_textview.setText(R.string.hour);
                        expiration_edit.setVisibility(View.VISIBLE);
                        return;

                    case 2:
                        mStringTimeUnit = "d";
                        timeUnit_textview.setText(R.string.day);
                        expiration_edit.setVisibility(View.VISIBLE);
                        return;

                    case 3:
                        // "0" marks a link that never expires
                        mStringTimeUnit = "0";
                        timeUnit_textview.setText(R.string.no_expiration);
                        // INVISIBLE keeps the field's layout space, and choosing any other unit
                        // makes the field visible again.
                        expiration_edit.setVisibility(View.INVISIBLE);
                        hideSoftKeyboard();
                        return;

                    default:
                        return ;
                }
            }
        }).show();
    }

    void hideSoftKeyboard() {
        // Fetches the manager again if it was not set in onCreate.
        if(inputManager == null)
            inputManager = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
        if( inputManager != null )
            inputManager.hideSoftInputFromWindow(expiration_edit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
