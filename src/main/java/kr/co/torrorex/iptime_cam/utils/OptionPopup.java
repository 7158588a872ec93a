/*
 * Shows a dimmed list dialog in which the first array entry is the title and the remaining entries
 * are selectable rows. Tapping a row reports its index and the caller's position value to an
 * OnOptionSelected callback, then closes the dialog. The mode affects only the title styling: the
 * two-line mode uses 16dip text on up to two lines, and every other mode uses 20dip text on one
 * line.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.R;

public class OptionPopup extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * These values are passed in as the mode. Only OPTION_RECORED_ON_LOCAL_TWO_LINES changes
     * anything inside this class.
     */
    public static final int OPTION_ADD_CAM = 0;
    public static final int OPTION_CAM_NAS = 1;
    public static final int OPTION_CAM_MANUAL = 2;
    public static final int OPTION_RECORED_ON_NAS = 3;
    public static final int OPTION_RECORED_ON_LOCAL = 4;
    public static final int OPTION_RECORED_ON_LOCAL_TWO_LINES = 5;

    String title;
    Context mContext;

    TextView option_title;
    ListView option_list;

    OptionAdapter adpater;
    ArrayList<String> optionArray = new ArrayList<>();
    int mMode;
    OnOptionSelected mDelegate;
    /**
     * A caller-supplied value that is returned unchanged with every selection, so the callback
     * knows which item opened the popup.
     */
    int mPosition;

    public OptionPopup(Context context, int mode, String[] optionArr, OnOptionSelected callback, int position) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setCancelable(true);
        mContext = context;
        mMode = mode;
        mDelegate = callback;
        mPosition = position;
        // At least three entries are required: a title plus two options. For example, {"Add",
        // "NAS", "Manual"} gives the title "Add" and two rows. A null or shorter array leaves the
        // title null and the list empty.
        if(optionArr != null && optionArr.length > 2) {
            optionArray = new ArrayList<>();
            title = optionArr[0];
            for(int i=1; i<optionArr.length; i++) {
                optionArray.add(optionArr[i]);
            }
        } else dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.cam_add_option_layout);

        option_list = (ListView) findViewById(R.id.option_list);
        option_title = (TextView) findViewById(R.id.option_title);
        // The title size and line limit both depend on the mode, so a long title can wrap in the
        // two-line mode instead of being cut to one line.
        option_title.setText(title);
        if(mMode == OPTION_RECORED_ON_LOCAL_TWO_LINES)
            option_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        else
            option_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        option_title.setMaxLines(mMode == OPTION_RECORED_ON_LOCAL_TWO_LINES ? 2 : 1);

        option_list.setOnItemClickListener(this);
        adpater = new OptionAdapter();
        option_list.setAdapter(adpater);
        adpater.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are zero-based over the options only, so index 0 corresponds to optionArr[1],
        // not to the title.
        mDelegate.selectedOptionIndex(position, mPosition);
        dismiss();
    }

    private class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return optionArray.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when the ListView supplies one; a new row is inflated
            // only when none is given.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate (R.layout.dialog_listitem, null);
            }
            String m = optionArray.get(position);

            TextView menu_name = (TextView) convertView.findViewById(R.id.menu_name);
            menu_name.setText(m);

            return convertView;
        }
    }
}
