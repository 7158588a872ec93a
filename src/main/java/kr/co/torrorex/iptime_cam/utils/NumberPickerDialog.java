/*
 * Lets the user pick an integer within a range and reports it through a ValueSelected delegate,
 * together with a caller-chosen mode, so one delegate can serve several settings. The range and
 * starting value are stored in the constructor and applied to the NumberPicker in onCreate. A
 * value is delivered only when OK is pressed; cancelling or touching outside reports nothing.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import kr.co.torrorex.iptime_cam.R;

public class NumberPickerDialog extends Dialog implements View.OnClickListener {
    private String mTitle;
    int currentValue;
    int mMode;
    ValueSelected mDelegate;
    int minValue;
    int maxValue;
    TextView setting_title;
    NumberPicker picker;
    Button ok_btn;

    public NumberPickerDialog(Context context, String tit, int mode, int current, int minV, int maxV,
                              ValueSelected delegate) {
        super(context, android.R.style.Theme_Holo_Light_Dialog);
        mTitle = tit;
        mMode = mode;
        minValue = minV;
        maxValue = maxV;
        currentValue = current;
        mDelegate = delegate;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.number_picker_dialog_layout);

        setting_title = findViewById(R.id.setting_title);
        setting_title.setText(mTitle);

        picker = findViewById(R.id.picker);
        // The bounds are set before the value, so the starting value is checked against this
        // dialog's range rather than the picker's defaults.
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(currentValue);

        ok_btn = findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == ok_btn) {
            dismiss();
            // The picker's value is read after dismiss, since the view still holds it, and the
            // delegate gets mMode back unchanged to tell the callers apart.
            mDelegate.valueSelected(mMode, picker.getValue());
        }
    }
}
