/*
 * Recolours the selection dividers of a DatePicker's month, day and year wheels. Each constructor
 * calls Create once the superclass has built the child views. Create finds the platform's internal
 * view ids by reflection, looks up the three NumberPicker children, and writes one shared
 * ColorDrawable into NumberPicker's private divider field.
 */
package kr.co.torrorex.iptime_cam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class CamDatePicker extends DatePicker {

    public CamDatePicker(Context context) {
        super(context);

        Create(context, null);
    }

    public CamDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        Create(context, attrs);
    }

    public CamDatePicker(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        Create(context, attrs);
    }

    @SuppressLint("PrivateApi")
    private void Create(Context context, AttributeSet attrs) {

        // Any failure lands in the empty catch, such as a missing internal field, a child that is
        // not found or not a NumberPicker, and the picker keeps its default dividers; a failure
        // partway leaves earlier wheels already recoloured.
        try {
            Class<?> cls = Class.forName("com.android.internal.R$id");
            Field fieldMonth = cls.getField("month");
            Field fieldDay = cls.getField("day");
            Field fieldYear = cls.getField("year");

            int monthId = fieldMonth.getInt(null);
            int dayId = fieldDay.getInt(null);
            int yearId = fieldYear.getInt(null);

            NumberPicker monthPicker = (NumberPicker) findViewById(monthId);
            NumberPicker dayPicker = (NumberPicker) findViewById(dayId);
            NumberPicker yearPicker = (NumberPicker) findViewById(yearId);

            Field fieldDivider = Class.forName("android.widget.NumberPicker").getDeclaredField("mSelectionDivider");
            ColorDrawable drawable = new ColorDrawable(Color.parseColor("#C6CBB4"));

            // The divider field is private, so set would throw IllegalAccessException without this
            // call.
            fieldDivider.setAccessible(true);

            // One drawable instance is shared by all three wheels.
            fieldDivider.set(monthPicker, drawable);
            fieldDivider.set(dayPicker, drawable);
            fieldDivider.set(yearPicker, drawable);

        } catch (Exception e) {
            // nop
        }
    }
}
