/*
 * Lets the user edit a camera's recording schedule and related recording settings, and sends them
 * to the camera over its CGI interface. The schedule is a grid of 7 columns by 48 half-hour rows.
 * onCreateView reads the current values from the settings held by MainActivity. It also starts a
 * worker that builds the grid of buttons and hands them to the UI thread, where init_data decodes
 * the saved schedule into schedule_matrix and colors the cells. Taps change schedule_matrix and
 * the selector fields; apply or format starts an ActionThread that posts to iux_set.cgi and
 * reports back through noti_result. A PeriodThread polls SD card status until cancelPrevThread
 * stops both threads when the view is destroyed.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;

import org.json.JSONObject;

/**
 * Acts as the click listener for the fixed widgets and for every grid button. onClick tells grid
 * buttons apart by looking them up in buttonMapping, since they are matched by object and not by
 * id.
 */
public class recordScheduleFragment  extends Fragment implements View.OnClickListener {

    Button btn_select_all, btn_select_all_2;
    Button btn_delete_all, btn_delete_all_2;
    Button btn_apply, btn_apply_2;
    Button btn_format;

    int color_text_time_label;
    int color_time_label;
    int color_0;
    int color_1;
    int color_2;

    /**
     * Holds one entry per half-hour cell, 336 in all: 0 means off, REC_NORMAL (1) or REC_EVENT
     * (2). The index is hour*14 + half*7 + column, so hour 3, second half, column 2 is 3*14+7+2 =
     * 51.
     */
    private int[] schedule_matrix;

    /**
     * Maps each grid button to its schedule_matrix index. It is filled only on the UI thread once
     * construct_table_layout finishes, so before that onClick and setAll_schedule reach no cells.
     */
    private HashMap<View, Integer> buttonMapping;
    /**
     * Holds two rows per hour, 48 in total, in display order. The worker appends them and the
     * posted runnable attaches them to table_layout.
     */
    private ArrayList<TableRow>  array_tableRow;

    LinearLayout time_label_layout, vert_time_layout, rec_schedule_layout;
    LinearLayout motion_sensitivity_layout;
    LinearLayout video_quality_layout;

    FrameLayout tv_rec_type_layout, tv_event_level_layout;

    FrameLayout tv_video_quality_layout;
    TextView tv_video_quality;
    int nVideoQuality;

    LinearLayout sd_record_duration_layout;
    FrameLayout tv_record_duration_layout;
    TextView tv_record_duration;
    int nRecDuration;

    TextView tv_sdcard_mount_status;
    TextView tv_sd_card_storage;


    TableLayout table_layout;

    TextView tv_schedule_combo;
    View tv_schedule_mark;
    TextView tv_motion_level_combo;

    ImageView img_rec_on, img_rec_off;

    LinearLayout rec_on_layout, rec_off_layout;

    PeriodThread  periodThread;

    /**
     * Keeps the running apply or format request so that cancelPrevThread can mute its result once
     * the view is gone.
     */
    ActionThread mActionThread = null;

    MainActivity mMain;
    protected NotiPopup mNotiPopup;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, or the cast throws. Every later step reads camera and
        // settings state through mMain.
        mMain = (MainActivity)context;
    }

    boolean bUseRecord;

    /**
     * These values are both the cell states stored in schedule_matrix and the digits sent to the
     * camera. Popup item 0 or 1 maps to them by adding one.
     */
    static final int REC_NORMAL = 1;
    static final int REC_EVENT = REC_NORMAL+1;

    final String[] rec_type_string_array = {"일반 녹화","이벤트 녹화"};
    final String[] sensibility_array = {"둔감","보통","민감","매우민감"};
    final String[] rec_quality_array = {"HD","SD"};
    final String[] sd_duration_array = {"5 분","10 분","15 분","30 분"};

    /**
     * These constants tell applyToUI which field the item chosen in popup_select updates.
     */
    static final int POPMODE_EVENT_LEVEL = 0;
    static final int POPMODE_EVENT_REC_TYPE = 1;

    static final int POPMODE_VIDEO_RECORD_QUALITY = 2;
    static final int POPMODE_SD_RECORD_DURATION = 3;

    int selected_schedule_mode = REC_NORMAL;
    /**
     * Indexes sensibility_array. The value 1 is also the fallback when an index is out of range.
     */
    int selected_sensitivity = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.iptime_setting_recoding_schedule_fragment, viewGroup, false);

        buttonMapping = new HashMap<View, Integer>();
        // 24 hours × 7 columns × 2 half-hours gives 336 cells, all starting at 0 (off).
        schedule_matrix = new int[24 * 7 *2];

        color_0 = Color.parseColor("#F7F7F7");
        color_1 = Color.parseColor("#AFB2A9");
        color_2 = Color.parseColor("#8FB642");
        color_time_label = Color.parseColor("#EEF6DC");
        color_text_time_label = Color.parseColor("#626865");

        tv_schedule_combo = view.findViewById(R.id.tv_schedule_combo);
        tv_schedule_mark = view.findViewById(R.id.tv_schedule_mark);
        tv_motion_level_combo =  view.findViewById(R.id.tv_motion_level_combo);
        tv_schedule_combo.setOnClickListener(this);
        tv_motion_level_combo.setOnClickListener(this);

        table_layout = view.findViewById(R.id.table_layout);
        table_layout.setStretchAllColumns(true);

        array_tableRow = new ArrayList<TableRow>();

        btn_select_all = view.findViewById(R.id.btn_select_all);
        btn_select_all_2 = view.findViewById(R.id.btn_select_all_2);

        btn_delete_all = view.findViewById(R.id.btn_delete_all);
        btn_delete_all_2 = view.findViewById(R.id.btn_delete_all_2);

        btn_select_all.setOnClickListener(this);
        btn_select_all_2.setOnClickListener(this);
        btn_delete_all.setOnClickListener(this);
        btn_delete_all_2.setOnClickListener(this);

        btn_format = view.findViewById(R.id.btn_format);
        btn_format.setOnClickListener(this);

        tv_sdcard_mount_status = view.findViewById(R.id.tv_sdcard_mount_status);
        tv_sd_card_storage = view.findViewById(R.id.tv_sd_card_storage);

        rec_on_layout = view.findViewById(R.id.rec_on_layout);
        rec_off_layout = view.findViewById(R.id.rec_off_layout);
        img_rec_on = view.findViewById(R.id.img_rec_on);
        img_rec_off = view.findViewById(R.id.img_rec_off);

        rec_on_layout.setOnClickListener(this);
        rec_off_layout.setOnClickListener(this);

        btn_apply = view.findViewById(R.id.btn_apply);
        btn_apply_2 = view.findViewById(R.id.btn_apply_2);

        btn_apply.setOnClickListener(this);
        btn_apply_2.setOnClickListener(this);


        vert_time_layout = view.findViewById(R.id.vert_time_layout);
        time_label_layout = view.findViewById(R.id.time_label_layout);
        rec_schedule_layout = view.findViewById(R.id.rec_schedule_layout);

        tv_rec_type_layout = view.findViewById(R.id.tv_rec_type_layout);
        tv_event_level_layout = view.findViewById(R.id.tv_event_level_layout);
        motion_sensitivity_layout = view.findViewById(R.id.motion_sensitivity_layout);

        // A value of 1 hides the sensitivity row, but ActionThread still sends
        // selected_sensitivity as Sens.
        if(mMain.settings.mEvent_block_support_status == 1) {
            motion_sensitivity_layout.setVisibility(View.GONE);
        }

        video_quality_layout = view.findViewById(R.id.video_quality_layout);
        tv_video_quality_layout = view.findViewById(R.id.tv_video_quality_layout);
        tv_video_quality = view.findViewById(R.id.tv_video_quality);

        nVideoQuality = mMain.settings.nVideoQuality;

        // A negative value hides the quality row and leaves nVideoQuality negative. Values above 1
        // are clamped, so the label and the EncodingType sent stay 0 (HD) or 1 (SD).
        if(nVideoQuality < 0) {
            video_quality_layout.setVisibility(View.GONE);
        } else {
            if(nVideoQuality > 1) {
                nVideoQuality = 1;
            }
            tv_video_quality_layout.setOnClickListener(this);
            tv_video_quality.setText((nVideoQuality == 0) ? "HD" : "SD");
        }

        sd_record_duration_layout = view.findViewById(R.id.sd_record_duration_layout);

        // A value of -1 hides the duration row and keeps nRecDuration at -1, so ActionThread omits
        // Duration. Any other stored value must index sd_duration_array (0–3), or setText throws
        // here.
        if(mMain.settings.sd_record_duration == -1) {
            sd_record_duration_layout.setVisibility(View.GONE);
            nRecDuration = -1;
        } else {
            tv_record_duration_layout = view.findViewById(R.id.tv_record_duration_layout);
            tv_record_duration_layout.setOnClickListener(this);
            tv_record_duration = view.findViewById(R.id.tv_record_duration);

            nRecDuration = mMain.settings.sd_record_duration;
            tv_record_duration.setText(sd_duration_array[nRecDuration]);
        }

        // The grid is built off the UI thread. init_data runs only after the views are attached,
        // because it colors buttons through buttonMapping.
        new Thread(new Runnable() {
            @Override
            public void run() {
                construct_table_layout();
            }
        }).start();

        // Status polling starts right away and runs until onDestroyView stops it.
        periodThread = new PeriodThread();
        periodThread.start();

        return view;
    }


    /**
     * Copies the saved settings into the widgets and decodes scheduleList into schedule_matrix,
     * then repaints every mapped button. It must run after buttonMapping is filled.
     */
    void init_data() {
        bUseRecord = mMain.settings.bRecordRun;
        setRecordOnOffUI();

        tv_sdcard_mount_status.setText((mMain.settings.bSDCardMounted) ? "SD카드 있음" : "SD카드 없음");
        btn_format.setEnabled(mMain.settings.bSDCardMounted);
        tv_sd_card_storage.setText((mMain.settings.bSDCardMounted) ? String.format("%s (%s 사용중)",mMain.settings.totalSize,mMain.settings.usedSize) : "-");

        selected_sensitivity = mMain.settings.sensivity_idx;
        tv_motion_level_combo.setText(sensibility_array[selected_sensitivity]);

        int i, j;
        int nMode;
        // Any exception during decoding is swallowed. Cells decoded so far stay in
        // schedule_matrix, and the paint loop below is skipped, so the buttons keep their current
        // color.
        try {
            // Each list entry is one grid column i: a comma-separated run of two-digit tokens, one
            // token per hour. Token j lands at i+14j (first half) and i+14j+7 (second half). For
            // example, token "12" at j=3 in entry 2 sets cell 44 to 1 and cell 51 to 2.
            Iterator<String> it = mMain.settings.scheduleList.iterator();
            i = 0;
            while (it.hasNext()) {
                String item = it.next();

               String[] line_item = item.split(",");

               // each item holds two half-hour slots, stored 7 cells apart
               int nOffset = 0;
               for(j = 0; j < line_item.length; j++){
                   char nStart = line_item[j].charAt(0);
                   char nEnd = line_item[j].charAt(1);
                   schedule_matrix[i + nOffset] = Character.getNumericValue(nStart);
                   nOffset += 7;
                   schedule_matrix[i + nOffset] = Character.getNumericValue(nEnd);
                   nOffset += 7;
               }
               i++;
            }

            for (Map.Entry<View, Integer> entry : buttonMapping.entrySet()) {
                View button = entry.getKey();
                Integer nTableIdx = entry.getValue();

                // Any value other than 1 or 2 paints as empty.
                nMode = schedule_matrix[nTableIdx];

                int nColor;
                switch(nMode) {
                    case 1:
                        nColor = color_1;
                        break;
                    case 2:
                        nColor = color_2;
                        break;
                    default:
                        nColor = color_0;
                        break;
                }

                button.setBackgroundColor(nColor);
            }
        } catch(Exception e) {

        }
    }

    /**
     * Runs on a worker thread and only creates views and fills a local map. Copying it into
     * buttonMapping and attaching the views happen in the posted runnable.
     */
    void construct_table_layout() {

        int i, j, nTableIdx;
        Button btn;
        final HashMap<View, Integer> newMapping = new HashMap<View, Integer>();

        // Sizes are converted from dp: buttons are 30×25dp, and a 6dp gap is used both between
        // rows and to the left of each button.
        DisplayMetrics metrics = mMain.getApplicationContext().getResources().getDisplayMetrics();

        int nButtonWidth =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
        int nButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, metrics);
        int nTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);

        // nTableIdx runs from 0 to 335 in creation order. Row 2i holds indexes 14i..14i+6 and row
        // 2i+1 holds 14i+7..14i+13, the layout that init_data and make_string_from_schedule_map
        // depend on.
        nTableIdx = 0;
        for (i = 0; i < 24; i++) {

            TableRow tableRow = new TableRow(mMain);
            tableRow.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));

            final TableLayout.LayoutParams tableRowParams = (TableLayout.LayoutParams) tableRow.getLayoutParams();
            tableRowParams.height = nButtonHeight;

            // Only the very first row sits flush at the top. Every later row, including the second
            // row of each hour, gets the 6dp gap.
            if(i > 0) {
                tableRowParams.topMargin = nTopMargin;
            }

            tableRow.setLayoutParams(tableRowParams);

            for (j = 0; j < 7; j++) {
                btn = new Button(mMain);

                final TableRow.LayoutParams params = new TableRow.LayoutParams();

                params.width = nButtonWidth;
                params.height = nButtonHeight;
                params.leftMargin = nTopMargin;

                btn.setLayoutParams(params);
                btn.setBackgroundColor(color_0);
                btn.setOnClickListener(this);

                newMapping.put(btn, nTableIdx);

                tableRow.addView(btn);

                nTableIdx++;
            }

            array_tableRow.add(tableRow);


            // This second row of the hour holds the second-half cells, each 7 indexes after the
            // matching first-half cell.
            TableRow tableRow2 = new TableRow(mMain);
            tableRow2.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));

            final TableLayout.LayoutParams tableRowParams2 = (TableLayout.LayoutParams) tableRow2.getLayoutParams();
            tableRowParams2.height = nButtonHeight;
            tableRowParams2.topMargin = nTopMargin;

            tableRow2.setLayoutParams(tableRowParams2);

            for (j = 0; j < 7; j++) {
                btn = new Button(mMain);

                final TableRow.LayoutParams params = new TableRow.LayoutParams();

                params.width = nButtonWidth;
                params.height = nButtonHeight;
                params.leftMargin = nTopMargin;

                btn.setLayoutParams(params);
                btn.setBackgroundColor(color_0);
                btn.setOnClickListener(this);

                newMapping.put(btn, nTableIdx);

                tableRow2.addView(btn);

                nTableIdx++;
            }

            array_tableRow.add(tableRow2);
        }

        // View attachment and buttonMapping updates must happen on the UI thread, so the finished
        // rows and map are handed over here.
        mMain.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int i, childCount;
                View tv;

                DisplayMetrics metrics = mMain.getApplicationContext().getResources().getDisplayMetrics();

                int nTitleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, metrics);
                int nTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);

                childCount  = vert_time_layout.getChildCount();

                for (i=0; i < childCount; i++) {
                    tv = vert_time_layout.getChildAt(i);
                    if(!(tv instanceof TextView)) continue;

                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();

                    // Each hour label spans both half-hour rows plus the gap between them: 25dp*2
                    // + 6dp = 56dp. Every label after the first also gets the 6dp top gap, so the
                    // labels line up with each hour's first row.
                    lp.height = ((nTitleHeight ) * 2) + nTopMargin;
                    if(i > 0 ) lp.topMargin = nTopMargin;

                    tv.setLayoutParams(lp);
                }

                // The map is merged only here on the UI thread, so onClick and setAll_schedule
                // never see a partly filled map.
                buttonMapping.putAll(newMapping);

                for (TableRow row : array_tableRow) {
                    table_layout.addView(row);
                }

                // Cells can only be colored now that every button is mapped and attached.
                init_data();
            }
        });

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
        super.onDestroyView();

        // Stops polling and mutes any pending apply or format result, so neither touches the
        // destroyed views.
        cancelPrevThread();
    }

    /**
     * Applies the item picked in popup_select. nMode is one of the POPMODE constants, and nIndex
     * is the item's position in the array that popup showed.
     */
    void applyToUI(int nMode, int nIndex){
        switch(nMode) {
            case POPMODE_EVENT_LEVEL:
                selected_sensitivity = nIndex;
                // An out-of-range index falls back to 1, so the array lookup below cannot throw.
                if(nIndex < 0 || nIndex >= sensibility_array.length) {
                    selected_sensitivity = 1;
                }
                tv_motion_level_combo.setText(sensibility_array[selected_sensitivity]);
                break;
            case POPMODE_EVENT_REC_TYPE:
                // Item 0 gives REC_NORMAL (1) and item 1 gives REC_EVENT (2). The mark shows the
                // color that newly set cells will get.
                selected_schedule_mode = nIndex+1;
                tv_schedule_combo.setText((selected_schedule_mode == REC_NORMAL) ? "일반녹화" : "이벤트녹화");
                tv_schedule_mark.setBackgroundColor((selected_schedule_mode == REC_NORMAL) ? color_1 : color_2);
                break;
            case POPMODE_VIDEO_RECORD_QUALITY:
                nVideoQuality = nIndex;
                tv_video_quality.setText((nVideoQuality == 0) ? "HD" : "SD");
                break;
            case POPMODE_SD_RECORD_DURATION:
                // nIndex comes from the four sd_duration_array items, so it stays between 0 and 3.
                nRecDuration = nIndex;
                tv_record_duration.setText(sd_duration_array[nRecDuration]);
                break;
        }
    }

    /**
     * Shows a list dialog of itemArray and passes the tapped position to applyToUI with the nMode
     * captured here. Dismissing without a choice changes nothing.
     */
    void popup_select(final int nMode, String title, String[] itemArray)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mMain, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);

        builder.setItems(itemArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyToUI(nMode, which);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reflects bUseRecord. When recording is off, the select and delete buttons and both selectors
     * are disabled, and the grid and selector areas drop to half opacity. Grid taps are rejected
     * separately in onClick.
     */
    void setRecordOnOffUI() {
        btn_select_all.setEnabled(bUseRecord);
        btn_select_all_2.setEnabled(bUseRecord);
        btn_delete_all.setEnabled(bUseRecord);
        btn_delete_all_2.setEnabled(bUseRecord);

        tv_schedule_combo.setEnabled(bUseRecord);
        tv_motion_level_combo.setEnabled(bUseRecord);

        time_label_layout.setAlpha((bUseRecord) ? 1.0f : 0.5f);
        rec_schedule_layout.setAlpha((bUseRecord) ? 1.0f : 0.5f);

        tv_event_level_layout.setAlpha((bUseRecord) ? 1.0f : 0.5f);
        tv_rec_type_layout.setAlpha((bUseRecord) ? 1.0f : 0.5f);

        img_rec_on.setImageResource((bUseRecord) ? R.drawable.ic_radio_on : R.drawable.ic_radio_off);
        img_rec_off.setImageResource((bUseRecord) ? R.drawable.ic_radio_off : R.drawable.ic_radio_on);
    }

    // show noti popup
    public void warning_popup(String title, String msg, int nType, View.OnClickListener confirmClick) {
        // The confirm listener is attached only for nType 1. The popup is kept in mNotiPopup so
        // that the listener can dismiss it.
        mNotiPopup = new NotiPopup(mMain, title, msg, nType);
        if(nType == 1 && confirmClick != null)
            mNotiPopup.setConfirmClickListener(confirmClick);
        mNotiPopup.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        boolean bEventChange = false;
        // Grid buttons are matched first. A hit returns early, so the id switch below handles only
        // the fixed widgets.
        Integer nTableIdx = buttonMapping.get(v);

        if(nTableIdx != null) {
            if(!bUseRecord) return;

            int nMode = schedule_matrix[nTableIdx];
            // A tap clears a cell that is already in the selected mode, and otherwise sets it to
            // that mode. With event mode selected, a normal cell (1) becomes 2, an event cell (2)
            // becomes 0, and an empty cell becomes 2.
            bEventChange = !((nMode != 0) && (selected_schedule_mode == nMode));

            if (bEventChange) {
                switch (selected_schedule_mode) {
                    case REC_NORMAL:
                        schedule_matrix[nTableIdx] = REC_NORMAL;
                        v.setBackgroundColor(color_1);
                        break;
                    case REC_EVENT:
                        schedule_matrix[nTableIdx] = REC_EVENT;
                        v.setBackgroundColor(color_2);
                        break;
                }
            } else {
                schedule_matrix[nTableIdx] = 0;
                v.setBackgroundColor(color_0);
            }
            return;
        }

        switch (id) {
            // rec_on falls through to the shared refresh. The id check keeps the on case from
            // being reset to false.
            case R.id.rec_on_layout:
                bUseRecord = true;
            case R.id.rec_off_layout:
                if(id == R.id.rec_off_layout)
                    bUseRecord = false;

                setRecordOnOffUI();
                break;
            case R.id.btn_format:
                // Formatting starts only after the user confirms. The popup is closed before the
                // progress indicator appears.
                warning_popup(getString(R.string.notification), "SD카드 포맷시 녹화파일이 모두 삭제 됩니다. 계속 진행 하시겠습니까?", 1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mNotiPopup.dismiss();
                        doAction(0);
                    }
                });
                break;
            case R.id.tv_motion_level_combo:
                popup_select(POPMODE_EVENT_LEVEL,"민감도 설정",sensibility_array);
                break;
            case  R.id.tv_schedule_combo:
                popup_select(POPMODE_EVENT_REC_TYPE,"녹화방식 선택",rec_type_string_array);
                break;
            case  R.id.tv_video_quality_layout:
                popup_select(POPMODE_VIDEO_RECORD_QUALITY,"녹화품질 선택",rec_quality_array);
                break;
            case  R.id.tv_record_duration_layout:
                popup_select(POPMODE_SD_RECORD_DURATION,"녹화시간 선택",sd_duration_array);
                break;
            case R.id.btn_select_all:
            case R.id.btn_select_all_2:
                setAll_schedule(true);
                break;
            case R.id.btn_delete_all:
            case R.id.btn_delete_all_2:
                setAll_schedule(false);
                break;
            // Apply sends every current field, including bUseRecord and the grid, even when
            // recording is off.
            case R.id.btn_apply:
            case R.id.btn_apply_2:
                doAction(1);
                break;
        }
    }

    /**
     * Fills every mapped cell with the selected mode, or clears them all. The matrix value and the
     * button color are updated together.
     */
    void setAll_schedule(boolean bIsSelect){
        for (Map.Entry<View, Integer> entry : buttonMapping.entrySet()) {
            View button = entry.getKey();
            Integer nTableIdx =  entry.getValue();

            if(bIsSelect) {
                schedule_matrix[nTableIdx] = (selected_schedule_mode == REC_NORMAL) ? REC_NORMAL : REC_EVENT;
                button.setBackgroundColor((selected_schedule_mode == REC_NORMAL) ? color_1 : color_2);
            } else {
                schedule_matrix[nTableIdx] = 0;
                button.setBackgroundColor(color_0);
            }
        }
    }

    /**
     * Reverses the decoding in init_data: it writes one token string per column into the first
     * seven slots of pSchedule_arr, which must have at least seven.
     */
    void make_string_from_schedule_map(String[] pSchedule_arr) {
        StringBuilder builder = new StringBuilder("");

        for(int i = 0; i < 7; i++) {
            builder.setLength(0);

            // j steps by 14 through the first-half index of each hour, and j+7 is that hour's
            // second half. The last step is j = i+322, so j+7 stays at or below 335. Each column
            // yields 24 comma-separated tokens such as "00,12,...".
            for(int j = i; j < schedule_matrix.length; j+=14) {
                if(builder.length() > 0) builder.append(',');
                builder.append(String.format("%d%d",schedule_matrix[j], schedule_matrix[j+7]));
            }

            pSchedule_arr[i] = builder.toString();
        }
    }

    /**
     * ActionThread is only flagged, not interrupted: its request still completes, but noti_result
     * then skips the UI update. PeriodThread leaves its loop at the next check, after its current
     * sleep or query.
     */
    void cancelPrevThread() {
        if (mActionThread != null) {
            if (mActionThread.isAlive()) {
                mActionThread.setStop();
                mActionThread = null;
            }
        }

        if (periodThread != null) {
            if (periodThread.isAlive()) {
                periodThread.setStop();
            }
        }
    }

    /**
     * nMode 0 formats the SD card and 1 applies the settings. The progress shown here is hidden by
     * noti_result, unless the thread was stopped first.
     */
    void doAction(int nMode) {
        String msg = (nMode == 0) ? "SD카드를 포맷 중 입니다" : "설정을 진행 중 입니다";

        mMain.showProgress(msg);
        mActionThread = new ActionThread(nMode);
        mActionThread.start();
    }

    /**
     * Polls the camera's record status every three seconds and copies the SD card fields into
     * mMain.settings and the labels.
     */
    class PeriodThread extends Thread {
        private volatile boolean bStop = false;

        public void setStop() {
            bStop = true;
        }

        @Override
        public void run() {
            String cgi_url;
            int loop_period = 3000;

            // When connected externally, the camera is reached through its DDNS name and external
            // port; otherwise it is reached by its local address and HTTP port.
            if(mMain.mCurrentCamObj.iptimeCAM_connected_external)
                cgi_url = String.format("http://%s.iptimecam.com:%d", mMain.mCurrentCamObj.iptimeCAM_ddns_host, (int) mMain.mCurrentCamObj.iptimeCAM_ext_http_port);
            else
                cgi_url = String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, (int) mMain.mCurrentCamObj.iptimeCAM_http_port);

            cgi_url += "/cgi/iux_get.cgi?tmenu=record_event&smenu=record&act=status";
            // The session is set up once, before the loop, and stored on the shared camera object
            // that every query uses.
            mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);

            while (!bStop) {
                try {
                    // The thread sleeps before the first query, so the first refresh comes three
                    // seconds after start. An interrupt ends the loop.
                    Thread.sleep(loop_period);
                } catch (InterruptedException ie) {
                    break;
                } catch (Exception e) {
                }

                String result = iptimeCamConnection.getQuery(mMain.mCurrentCamObj, cgi_url, 10000);

                // A null result and a captcha demand are both skipped and retried on the next
                // cycle.
                if (result == null) continue;

                if (!result.equals("need_captcha")) {
                    try {
                        JSONObject sdcard = new JSONObject(result).getJSONObject("SDCARD");
                        mMain.settings.bSDCardMounted = sdcard.getString("Mount").equals("yes");

                        // Sizes are refreshed only while a card is mounted. Otherwise the label
                        // shows "-" and the old sizes are left in settings.
                        if (mMain.settings.bSDCardMounted) {
                            mMain.settings.totalSize = sdcard.getString("Total");
                            mMain.settings.usedSize = sdcard.getString("Used");
                        }

                        mMain.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // bStop is checked again on the UI thread, because setStop may be
                                // called after this runnable was posted.
                                if (!bStop) {
                                    try {
                                        tv_sdcard_mount_status.setText((mMain.settings.bSDCardMounted) ? "SD카드 있음" : "SD카드 없음");
                                        btn_format.setEnabled(mMain.settings.bSDCardMounted);
                                        tv_sd_card_storage.setText((mMain.settings.bSDCardMounted) ? String.format("%s (%s 사용중)", mMain.settings.totalSize, mMain.settings.usedSize) : "-");
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Sends a single format or apply request and reports the outcome once through noti_result.
     */
    class ActionThread extends Thread {
        private boolean bStop = false;
        private int m_nMode;

        public ActionThread(int  nMode) {
            bStop = false;
            m_nMode = nMode;
        }

        public void setStop() {
            this.bStop = true;
        }

        /**
         * Codes: -5 opens the captcha UI, 0 means success, 1 means the camera refused the request,
         * and anything else means communication failed.
         */
        void noti_result(final int final_result) {
            if (bStop) {
                return;
            }
            mMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMain.hideProgress();

                    switch (final_result) {
                        case -5:
                            mMain.settingManager.showCaptchaUI();
                            break;
                        case 0:
                            mMain.noti_popup(mMain.getString(R.string.notification), "설정이 완료 되었습니다.", 0, null);
                            break;
                        case 1:
                            mMain.noti_popup(mMain.getString(R.string.notification), "요청한 작업이 실패하였습니다.", 0, null);
                            break;
                        default:
                            mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
                            break;
                    }
                }
            });
        }

        @Override
        public void run() {
            String cgi_url;
            StringBuilder stringBuilder = new StringBuilder("");

            int timeout = 15000;
            // The value stays -1 when postQuery returns null, which noti_result reports as a
            // communication failure.
            int final_result = -1;

            if(mMain.mCurrentCamObj.iptimeCAM_connected_external)
                cgi_url = String.format("http://%s.iptimecam.com:%d", mMain.mCurrentCamObj.iptimeCAM_ddns_host, (int)mMain.mCurrentCamObj.iptimeCAM_ext_http_port);
            else
                cgi_url = String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, (int)mMain.mCurrentCamObj.iptimeCAM_http_port);

            cgi_url += "/cgi/iux_set.cgi";

            stringBuilder.append("tmenu=record_event&smenu=record");

            if(m_nMode == 0) {
                stringBuilder.append("&service_name=ApplyFormat");
                stringBuilder.append("&myradio=1");

                // Formatting gets 180 s, instead of the 15 s used for applying settings.
                timeout = 180000;
            } else if(m_nMode == 1){
                stringBuilder.append("&service_name=ApplySchedule");

                stringBuilder.append("&Run=");
                stringBuilder.append((bUseRecord) ? 1 : 0);

                if(nVideoQuality != -1) {
                    stringBuilder.append("&EncodingType=");
                    stringBuilder.append((nVideoQuality == 0) ? 0 : 1);
                }

                // Index 0–3 maps to 5, 10, 15 or 30 minutes. A value of -1 (row hidden) leaves the
                // parameter out.
                if(nRecDuration >= 0 && nRecDuration <= 3) {
                    stringBuilder.append("&Duration=");
                    int nMinutes;
                    switch(nRecDuration) {
                        case 0:
                            nMinutes = 5; break;
                        case 1:
                            nMinutes = 10; break;
                        case 2:
                            nMinutes = 15; break;
                        default:
                            nMinutes = 30; break;
                    }
                    stringBuilder.append(nMinutes);
                }

                stringBuilder.append("&Sens=");

                // Index 0–3 maps to 25, 50, 75 or 100. Anything outside that range falls back to
                // 50.
                int sensitivity = (selected_sensitivity + 1) * 25;
                if(sensitivity < 25 || sensitivity > 100) sensitivity = 50;
                stringBuilder.append(sensitivity);

                String[] schedule = new String[7];

                make_string_from_schedule_map(schedule);

                // Columns are sent as parameters 0 to 6, each carrying that column's token string.
                for(int i = 0; i < 7; i++) {
                    stringBuilder.append(String.format("&%d=",i));
                    stringBuilder.append(schedule[i]);
                }
            }

            String result = iptimeCamConnection.postQuery(mMain.mCurrentCamObj, cgi_url, stringBuilder.toString(), timeout);

            // Any response containing "ok" counts as success. Other non-null text, apart from
            // need_captcha, is reported as a failed request.
            if(result != null) {
                if(result.equals("need_captcha")) {
                    final_result = -5;
                } else if(result.contains("ok")) {
                    final_result = 0;
                } else {
                    final_result = 1;
                }
            }

            noti_result(final_result);
        }
    }
}
