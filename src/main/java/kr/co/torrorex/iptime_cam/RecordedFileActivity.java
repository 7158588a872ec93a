/*
 * Shows a camera's recorded files for one storage location chosen by the launching intent:
 * location 0 for files on the device, 1 and 3 for NAS, 2 for the camera itself. The user can sort,
 * date-filter, open, share, delete or link those files. GetRecordFileThread fetches a list and
 * reports back through the OnNASRecordFileRetrieved callbacks; the list is stored in
 * MainActivity.mMap_recordFile under the camera name. ActionThread then sorts or filters that
 * shared list into record_list, which camListAdapter displays. Captcha login, secure-URL creation
 * and expiry selection are dialogs that call back here to retry a fetch or a link request, and
 * result codes from a child screen switch location through changeMode.
 */
package kr.co.torrorex.iptime_cam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.DownloadNASRecFile;
import kr.co.torrorex.iptime_cam.utils.GetRecordFileThread;
import kr.co.torrorex.iptime_cam.utils.GetSecureURL;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.iptime_cam.utils.OnOptionSelected;
import kr.co.torrorex.iptime_cam.utils.OnSecureURLFinished;
import kr.co.torrorex.iptime_cam.utils.OnURLShareExpireDuration;
import kr.co.torrorex.iptime_cam.utils.OptionPopup;
import kr.co.torrorex.iptime_cam.utils.Utils;
import kr.co.torrorex.iptime_cam.utils.secureURLDialog;

public class RecordedFileActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener,
        OnOptionSelected, OnNASRecordFileRetrieved, OnURLShareExpireDuration, OnCaptchaLoginFinished, OnSecureURLFinished {

    /**
     * Result codes a launched player or image screen may return. onActivityResult maps GOTO_LOCAL,
     * GOTO_SDCARD and GOTO_NAS to changeMode locations 0, 2 and 1 or 3, and GOTO_LIVE closes this
     * screen.
     */
    public static final int GOTO_LIVE = 2001;
    public static final int GOTO_LOCAL = 2002;
    public static final int GOTO_SDCARD = 2003;
    public static final int GOTO_NAS = 2004;

    /**
     * List currently shown by the adapter. When there is no date filter it is the shared list from
     * MainActivity.mMap_recordFile itself; otherwise it is a filtered list built by ActionThread.
     * Row indexes in onItemLongClick, selectedOptionIndex and deleteFile all refer to this list,
     * not to the shared one.
     */
    public static ArrayList<NASRecordedFile> record_list;

    ipCAM_Obj mCamObj;
    /**
     * Storage location, going by the titles set in onCreate and changeMode: 0 local, 1 and 3 NAS,
     * 2 camera. Any value above 0 takes the remote branches throughout.
     */
    private int mLocationId;
    ListView recListView;
    camListAdapter rec_list_adapter;
    /**
     * Scroll position saved by showFiles before leaving. onActivityResult restores it when the
     * child returns a code that is not one of the GOTO_ values.
     */
    int mFirstVisibleSelectedIndex = 0;

    ImageButton btn_do_menu;
    private PopupWindow mPopupWindow;
    private View popupView;
    protected NotiPopup mNotiPopup;
    private ProgressDialog progress;

    LinearLayout rec_menu_1;
    LinearLayout rec_menu_2;
    LinearLayout rec_menu_3;

    TextView nas_files_title;
    ImageView rec_icon_1;
    ImageView rec_icon_2;
    ImageView rec_icon_3;
    TextView rec_text_1;
    TextView rec_text_2;
    TextView rec_text_3;
    /**
     * Sort direction used by the sort items and passed to every fetch. It starts false, and only
     * rec_menu_3 sets it to true.
     */
    boolean mIsAscending;

    TextView title_cam_name;

    DateStruct startDate;
    DateStruct endDate;
    LinearLayout date_select_layout;
    ImageView close_img;
    CamDatePicker date_picker;
    Button date_today;
    Button date_all;
    Button date_confirm;
    TextView title_date;
    LinearLayout dim_layout;
    int date_mode = 0;  // 0: 시작날짜 선택, 1: 종료날짜 선택
    LinearLayout date_range_layout;
    TextView date_range_start;
    TextView tv_date_range_sep;
    TextView date_range_end;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance finishes at once, so this screen never restores from a saved
        // bundle. It only works when launched fresh with its intent extras and with the static map
        // already filled.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.files_on_nas_layout);

        // record_list is static and could still hold a previous instance's list, so it is reset
        // before being reloaded from the shared map below.
        record_list = null;

        Intent intent = getIntent();
        mCamObj = (ipCAM_Obj) intent.getSerializableExtra("camObj");
        mLocationId = intent.getIntExtra("recLocation", 0);

        nas_files_title = (TextView) findViewById(R.id.nas_files_title);
        nas_files_title.setOnClickListener(this);


        // Takes whatever list the launching screen stored for this camera name. It may be null,
        // which the adapter shows as zero rows.
        record_list = MainActivity.mMap_recordFile.get(mCamObj.mCamName);

        title_cam_name = (TextView) findViewById(R.id.title_cam_name);
        title_cam_name.setText(mCamObj.mCamName);

        btn_do_menu = (ImageButton) findViewById(R.id.btn_do_menu);
        btn_do_menu.setOnClickListener(this);

        date_range_layout = (LinearLayout) findViewById(R.id.date_range_layout);
        tv_date_range_sep = (TextView) findViewById(R.id.tv_date_range_sep);
        date_range_start = (TextView) findViewById(R.id.date_range_start);
        date_range_end = (TextView) findViewById(R.id.date_range_end);
        date_range_start.setOnClickListener(this);
        date_range_end.setOnClickListener(this);
        dim_layout = (LinearLayout) findViewById(R.id.dim_layout);
        dim_layout.setOnClickListener(this);

        date_select_layout = (LinearLayout) findViewById(R.id.date_select_layout);

        title_date = (TextView) findViewById(R.id.title_date);
        close_img = (ImageView) findViewById(R.id.close_img);
        close_img.setOnClickListener(this);
        date_picker = (CamDatePicker) findViewById(R.id.date_picker);
        date_confirm = (Button) findViewById(R.id.date_confirm);
        date_today = (Button) findViewById(R.id.date_today);
        date_all = (Button) findViewById(R.id.date_all);
        date_all.setText("모든 날짜");

        date_confirm.setOnClickListener(this);
        date_today.setOnClickListener(this);
        date_all.setOnClickListener(this);

        recListView = (ListView) findViewById(R.id.recListView);
        recListView.setOnItemClickListener(this);
        recListView.setOnItemLongClickListener(this);

        rec_list_adapter = new camListAdapter(this);
        rec_list_adapter.setContent(record_list);
        recListView.setAdapter(rec_list_adapter);
        rec_list_adapter.notifyDataSetChanged();

        // Both dates start at the -1 sentinel, which means no date filter.
        startDate = new RecordedFileActivity.DateStruct();
        endDate = new RecordedFileActivity.DateStruct();

        mIsAscending = false;
        LayoutInflater inflater = getLayoutInflater();
        popupView = inflater.inflate(R.layout.record_file_menu, null);

        rec_menu_1 = (LinearLayout) popupView.findViewById(R.id.rec_menu_1);
        rec_menu_2 = (LinearLayout) popupView.findViewById(R.id.rec_menu_2);
        rec_menu_3 = (LinearLayout) popupView.findViewById(R.id.rec_menu_3);
        rec_menu_1.setOnClickListener(this);
        rec_menu_2.setOnClickListener(this);
        rec_menu_3.setOnClickListener(this);

        rec_icon_1 = (ImageView) popupView.findViewById(R.id.rec_icon_1);
        rec_icon_2 = (ImageView) popupView.findViewById(R.id.rec_icon_2);
        rec_icon_3 = (ImageView) popupView.findViewById(R.id.rec_icon_3);
        rec_icon_1.setImageResource(R.drawable.menu_refresh);
        rec_icon_2.setImageResource(R.drawable.file_sort_ascending);
        rec_icon_3.setImageResource(R.drawable.file_sort_ascending);

        rec_text_1 = (TextView) popupView.findViewById(R.id.rec_text_1);
        rec_text_2 = (TextView) popupView.findViewById(R.id.rec_text_2);
        rec_text_3 = (TextView) popupView.findViewById(R.id.rec_text_3);
        rec_text_1.setText(R.string.menu_refresh);
        // Camera storage (location 2) labels the sort entries by time; all other locations label
        // them by date.
        rec_text_2.setText(mLocationId == 2 ? R.string.menu_sort_time : R.string.menu_sort_date);
        rec_text_3.setText(mLocationId == 2 ? R.string.menu_sort_time_oldest : R.string.menu_sort_date_oldest);


        // Location 0 hides the whole date row. Location 2 keeps only the start date, hides the
        // all-dates button, and prefills the start field from NASRecordedFile's cur_year,
        // cur_month and cur_day; for example, 2024, 3 and 7 become 2024-03-07.
        switch (mLocationId) {
            case 0:
                nas_files_title.setText(R.string.local_file_view_title);
                date_range_layout.setVisibility(View.GONE);
                break;
            case 1:
            case 3:
                nas_files_title.setText(R.string.nas_file_view_title);
                break;
            case 2:
                nas_files_title.setText(R.string.rec_files_on_cam);
                tv_date_range_sep.setVisibility(View.INVISIBLE);
                date_range_end.setVisibility(View.INVISIBLE);
                date_all.setVisibility(View.GONE);
                String today = String.format("%04d-%02d-%02d", NASRecordedFile.cur_year, NASRecordedFile.cur_month, NASRecordedFile.cur_day);
                date_range_start.setText(today);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the date picker overlay if it is open, consuming the key. Otherwise
        // the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (dim_layout.getVisibility() == View.VISIBLE) {
                showDatePicker(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs only when the screen is really leaving. The adapter is detached first, then the
        // shared list for this camera is emptied in place. Because record_list may be that same
        // object, detaching first keeps the adapter from holding a list that is being cleared.
        if (isFinishing()) {
            rec_list_adapter.setContent(null);
            rec_list_adapter.notifyDataSetChanged();
            ArrayList<NASRecordedFile> list = MainActivity.mMap_recordFile.get(mCamObj.mCamName);
            if (list != null && list.size() > 0) list.clear();
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();

        switch (vid) {
            case R.id.nas_files_title:
                finish();
                break;
            case R.id.btn_do_menu:
                // The menu button toggles the popup. The window is built on first use and reused
                // on every later open.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                } else {
                    if (mPopupWindow == null) {
                        mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mPopupWindow.setFocusable(true);
                        mPopupWindow.setOutsideTouchable(true);
                        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
                        // The interceptor consumes ACTION_OUTSIDE events and lets every other
                        // touch through to the popup's default handling.
                        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    return true;
                                }
                                return false;
                            }
                        });
                    }

                    mPopupWindow.showAsDropDown(btn_do_menu);
                }
                break;
            case R.id.rec_menu_1: // 새로고침
                mPopupWindow.dismiss();
                // Refresh refetches from storage with the current sort. Location 2 fetches a
                // single day passed as yyyyMM-dd text, so 2024, 3 and 7 give "202403-07"; other
                // locations pass null. On success the callback stores the list and reruns the
                // current date filter.
                showProgress("파일목록을 가져오고 있습니다");
                if (mLocationId == 2) {
                    String ed = String.format("%04d%02d-%02d", NASRecordedFile.cur_year, NASRecordedFile.cur_month, NASRecordedFile.cur_day);
                    new GetRecordFileThread(mCamObj, this, (OnNASRecordFileRetrieved) this, (mIsAscending ? 1 : 0), mLocationId, ed).execute();
                } else {
                    new GetRecordFileThread(mCamObj, this, (OnNASRecordFileRetrieved) this, (mIsAscending ? 1 : 0), mLocationId, null).execute();
                }
                break;
            case R.id.rec_menu_2:
            case R.id.rec_menu_3:
                mPopupWindow.dismiss();
                // rec_menu_2 sorts descending and rec_menu_3 ascending. ActionThread mode 1 sorts
                // the shared list and still applies the current date range.
                mIsAscending = vid == R.id.rec_menu_3;
                new ActionThread(1).execute();
                break;
            case R.id.date_range_end:
                // The end date can only be picked after a start date is set. Neither field reacts
                // while the picker overlay is already open.
                if (startDate.year == -1 || dim_layout.getVisibility() == View.VISIBLE) return;
                date_mode = 1;
                showDatePicker(true);
                break;
            case R.id.date_range_start:
                if (dim_layout.getVisibility() == View.VISIBLE) return;
                date_mode = 0;
                showDatePicker(true);
                break;
            case R.id.close_img:
                showDatePicker(false);
                break;
            case R.id.date_confirm:
                // DatePicker months are 0-based, hence the +1 before storing. For camera storage
                // only a start date exists, and picking it starts a new one-day fetch instead of a
                // local filter. It returns before ActionThread runs; the fetch callback runs
                // ActionThread itself on success.
                if (date_mode == 0) {
                    startDate.setDate(date_picker.getYear(), (date_picker.getMonth() + 1), date_picker.getDayOfMonth());
                    String date_text = String.format("%04d-%02d-%02d", startDate.year, startDate.month, startDate.day);
                    date_range_start.setText(date_text);
                    if (mLocationId == 2) {
                        showDatePicker(false);
                        showProgress("파일목록을 가져오고 있습니다");
                        String ed = String.format("%04d%02d-%02d", startDate.year, startDate.month, startDate.day);
                        new GetRecordFileThread(mCamObj, this, (OnNASRecordFileRetrieved) this, 0, mLocationId, ed).execute();
                        return;
                    }
                } else {
                    endDate.setDate(date_picker.getYear(), (date_picker.getMonth() + 1), date_picker.getDayOfMonth());
                    String date_text = String.format("%04d-%02d-%02d", endDate.year, endDate.month, endDate.day);
                    date_range_end.setText(date_text);
                }
                // For locations other than 2, the list already in memory is filtered again against
                // the new range.
                showDatePicker(false);
                new ActionThread(0).execute();
                break;
            case R.id.date_today:
                // Works the same as confirm, but takes today's date from Calendar, whose MONTH
                // field is also 0-based.
                if (date_mode == 0) {
                    Calendar cal = Calendar.getInstance();
                    startDate.setDate(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH));
                    String date_text = String.format("%04d-%02d-%02d", startDate.year, startDate.month, startDate.day);
                    date_range_start.setText(date_text);
                    if (mLocationId == 2) {
                        showDatePicker(false);
                        showProgress("파일목록을 가져오고 있습니다");
                        String ed = String.format("%04d%02d-%02d", startDate.year, startDate.month, startDate.day);
                        new GetRecordFileThread(mCamObj, this, (OnNASRecordFileRetrieved) this, 0, mLocationId, ed).execute();
                        return;
                    }
                } else {
                    Calendar cal = Calendar.getInstance();
                    endDate.setDate(cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH));
                    String date_text = String.format("%04d-%02d-%02d", endDate.year, endDate.month, endDate.day);
                    date_range_end.setText(date_text);
                }
                showDatePicker(false);
                new ActionThread(0).execute();
                break;
            case R.id.date_all:
                // The -1 in startDate turns filtering off in ActionThread. The end date is cleared
                // too, so a later start pick does not combine with an old end date.
                startDate.setDate(-1, -1, -1);
                endDate.setDate(-1, -1, -1);
                date_range_start.setText(R.string.all_days);
                date_range_end.setText("");
                showDatePicker(false);
                new ActionThread(0).execute();
                break;
        }
    }

    /**
     * Sorts and/or date-filters the shared list off the UI thread. Mode 1 sorts first with
     * Utils.fileSort and writes the sorted list back into the map in onPostExecute; mode 0 filters
     * the list as stored. The filter reads startDate and endDate as they are when doInBackground
     * runs.
     */
    class ActionThread extends AsyncTask<Void, Void, Integer> {
        private ArrayList<NASRecordedFile> mResultList;
        private ArrayList<NASRecordedFile> allSet;
        private int mMode;

        ActionThread(int mode) {
            mMode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An empty message is shown as is; showProgress only replaces null with the default
            // loading text.
            showProgress("");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NASRecordedFile stPerson;

            if (mMode == 1) { // sorting
                allSet = Utils.fileSort(MainActivity.mMap_recordFile.get(mCamObj.mCamName), mIsAscending ? 1 : 0);
            } else {
                allSet = MainActivity.mMap_recordFile.get(mCamObj.mCamName);
            }

            // With no start date, or no stored list, there is no filter, and the result is the
            // very same list object rather than a copy.
            if (startDate.year == -1 || allSet == null) {
                mResultList = allSet;
            } else {
                mResultList = new ArrayList<>();

                // Dates are packed into yyyymmdd integers and compared numerically with each
                // file's nDate, inclusive at both ends. For example, start 2024-03-07 and end
                // 2024-03-10 give 20240307 and 20240310, so nDate 20240309 is kept and 20240311 is
                // dropped. Without an end date, every file on or after the start passes.
                int sd = Integer.parseInt(String.format("%04d%02d%02d", startDate.year, startDate.month, startDate.day));
                int ed = -1;
                if (endDate.year != -1) ed = Integer.parseInt(String.format("%04d%02d%02d", endDate.year, endDate.month, endDate.day));

                for (Iterator<NASRecordedFile> iterator = allSet.iterator(); iterator.hasNext(); ) {
                    stPerson = iterator.next();

                    if (ed != -1) {
                        if (stPerson.nDate >= sd && stPerson.nDate <= ed) mResultList.add(stPerson);
                    } else {
                        if (stPerson.nDate >= sd) mResultList.add(stPerson);
                    }
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer value) {
            // Closes the dialog opened in onPreExecute. On the fetch paths that dialog replaced
            // the fetch's own progress, so this ends the whole loading indication.
            hideProgress();

            // Only the sort mode replaces the map entry; filtering never changes the stored list.
            if (mMode == 1) { // sorting
                MainActivity.mMap_recordFile.put(mCamObj.mCamName, allSet);
            }

            record_list = mResultList;

            rec_list_adapter.setContent(record_list);
            rec_list_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void OnNASRecordFileRetrieved_finished(int errCode, ArrayList<NASRecordedFile> list, ipCAM_Obj camObj, int sort_in_cam_dec) {
        String errMessage;
        String title = getString(R.string.notification);

        if (errCode == 0) {
            MainActivity.mMap_recordFile.put(camObj.mCamName, list);
            new ActionThread(0).execute();
        } else {
            hideProgress();

            if (errCode == -5 || errCode == -6) { //captcha request
                new CaptchaDialog(this, errCode == -6 ? camObj : mCamObj, null, this, errCode == -6, false).show();
            } else {
                if (errCode == -2) //no files
                {
                    errMessage = mLocationId == 2 ? "선택 날짜에 녹화파일이 없습니다" : "NAS 녹화파일을 가져오지 못하였습니다";
                    if (mLocationId == 2) {
                        rec_list_adapter.setContent(null);
                        rec_list_adapter.notifyDataSetChanged();
                    }
                } else {
                    errMessage = mLocationId == 2 ? "CAM과의 통신에 실패하였습니다" : "NAS와의 통신에 실패하였습니다";
                }
                noti_popup(title, errMessage, 0, null);
            }
        }
    }

    @Override
    public void OnLocalRecordFileRetrieved_finished(int errCode, ArrayList<NASRecordedFile> list, ipCAM_Obj camObj) {
        if (errCode == 0) {
            MainActivity.mMap_recordFile.put(camObj.mCamName, list);
            new ActionThread(0).execute();
        } else {
            hideProgress();
            noti_popup(getString(R.string.notification), getString(R.string.no_local_files), 0, null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        showFiles(position);
    }

    /**
     * Row of the file awaiting delete confirmation, read later by deleteFile.
     */
    int mLastSelectedIdx = 0;

    /**
     * Builds the option popup for the pressed row, headed by its date and time text. Remote rows
     * offer show, share, then a secure URL entry for NAS location 1 with nas_inputtype 0 only,
     * then cancel. Local rows offer show, share, delete and cancel. Videos (mMediaType 1) with a
     * play time put the time and play time on a second line, and the popup gets a different mode
     * number in that case. The row position returns as selected_idx.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        NASRecordedFile curFile = record_list.get(position);
        StringBuilder sb = new StringBuilder();
        String[] mOptions;
        OptionPopup mPopup;

        sb.setLength(0);
        sb.append(curFile.mDate);

        if (mLocationId > 0) { // remote storage
            sb.append("  ");
            sb.append(curFile.mTime);

            if (mCamObj.nas_inputtype == 0 && mLocationId == 1) {
                mOptions = new String[]{sb.toString(), getString(R.string.menu_show), getString(R.string.menu_share), getString(R.string.menu_url_share), getString(R.string.cancel)};
            } else {
                mOptions = new String[]{sb.toString(), getString(R.string.menu_show), getString(R.string.menu_share), getString(R.string.cancel)};
            }

            mPopup = new OptionPopup(this, 3, mOptions, this, position);
        } else { // Local
            boolean hasTime;

            if (curFile.mMediaType == 1 && curFile.mPlayTime != null) {
                hasTime = true;
                sb.append("\n");
                sb.append(curFile.mTime);
                sb.append("  ");
                sb.append(curFile.mPlayTime);
            } else {
                hasTime = false;
                sb.append("  ");
                sb.append(curFile.mTime);
            }

            mOptions = new String[]{sb.toString(), getString(R.string.menu_show), getString(R.string.menu_share_local), getString(R.string.menu_delete_file), getString(R.string.cancel)};
            mPopup = new OptionPopup(this, hasTime ? 5 : 4, mOptions, this, position);
        }

        mPopup.show();
        return true;
    }

    /**
     * Any open progress dialog is dismissed before a new one is made, so a fetch followed by
     * ActionThread leaves only one dialog on screen. A null message falls back to the loading
     * string.
     */
    public void showProgress(String message) {
        if (progress != null && progress.isShowing()) progress.dismiss();

        String str = message == null ? getString(R.string.loading_massage) : message;

        progress = new ProgressDialog(this, 3);
        progress.setTitle("");
        progress.setMessage(str);
        progress.setCancelable(false);
        progress.show();
    }

    public void hideProgress() {
        if (progress != null && progress.isShowing()) progress.dismiss();
    }

    @Override
    public void selectedOptionIndex(int position, int selected_idx) {
        NASRecordedFile curFile = record_list.get(selected_idx);

        if (mLocationId > 0) { // remote storage
            switch (position) {
                case 0: //show
                    showFiles(selected_idx);
                    break;
                case 1: //share
                    new DownloadNASRecFile(this, mCamObj, curFile).show();
                    break;
                case 2: // get secure URL
                    // Repeats the condition that added the URL entry, so the entry after share
                    // does nothing where no URL entry was offered.
                    if (mCamObj.nas_inputtype == 0 && mLocationId == 1) {
                        new secureURLDialog(this, mCamObj, curFile, this).show();
                    }
                    break;
            }
        } else { // local
            switch (position) {
                case 0: //show
                    showFiles(selected_idx);
                    break;
                case 1: //share
                    Utils.runFileShare(this, new File(curFile.fullPath));
                    break;
                case 2: //delete
                    // The row is saved in a field because deleteFile runs later, from the confirm
                    // button's listener.
                    mLastSelectedIdx = selected_idx;
                    noti_popup(getString(R.string.notification), "파일을 삭제하시겠습니까?", 1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mNotiPopup.dismiss();
                            deleteFile();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Deletes the local file of the row saved in mLastSelectedIdx. On success the list is
     * refetched from storage with the current sort and no date, not edited in memory. On failure
     * only a toast is shown.
     */
    private void deleteFile() {
        NASRecordedFile curFile = record_list.get(mLastSelectedIdx);
        File file = new File(curFile.fullPath);

        if (file.delete()) {
            Toast.makeText(RecordedFileActivity.this, R.string.file_delete_success, Toast.LENGTH_SHORT).show();
            showProgress("파일목록을 가져오고 있습니다");
            new GetRecordFileThread(mCamObj, this, (OnNASRecordFileRetrieved) this, (mIsAscending ? 1 : 0), mLocationId, null).execute();
        } else {
            Toast.makeText(RecordedFileActivity.this, R.string.file_delete_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSecureURLFinished(int result, String url, NASRecordedFile recFile) {
        switch (result) {
            case 0:
                if (url == null) break;

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, mCamObj.NasURL + "/" + url);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_secure_url)));
                break;
            case 1: // need loginID/Password
                new CaptchaDialog(this, mCamObj, recFile, this, false, false).show();
                break;
            default:
                noti_popup(getString(R.string.notification), "NAS와의 통신에 실패하였습니다", 0, null);
                break;
        }
    }

    @Override
    public void onCaptchaLoginFinished(int errcode, NASRecordedFile curFileObj) {
        if (errcode == -1) {
            String msg = mLocationId == 2 ? "CAM과의 통신에 실패하였습니다" : "NAS와의 통신에 실패하였습니다";
            noti_popup(getString(R.string.notification), msg, 0, null);
        } else {
            if (curFileObj == null) {
                if (errcode == 0) {
                    showProgress("파일목록을 가져오고 있습니다");
                    if (mLocationId == 2) {
                        String edt = String.format("%04d%02d-%02d", NASRecordedFile.cur_year, NASRecordedFile.cur_month, NASRecordedFile.cur_day);
                        new GetRecordFileThread(mCamObj, this, (OnNASRecordFileRetrieved) this, (mIsAscending ? 1 : 0), mLocationId, edt).execute();
                    } else {
                        new GetRecordFileThread(mCamObj, this, (OnNASRecordFileRetrieved) this, (mIsAscending ? 1 : 0), mLocationId, null).execute();
                    }
                } else {
                    String msg = mLocationId == 2 ? "CAM과의 통신에 실패하였습니다" : "NAS와의 통신에 실패하였습니다";
                    noti_popup(getString(R.string.notification), msg, 0, null);
                }
            } else {
                new GetSecureURL(mCamObj, curFileObj, this).execute();
            }
        }
    }

    @Override
    public void onCaptchaLoginCancelled() {
        // do nothing
    }

    @Override
    public void onURLShareExpireDuration(String duration, NASRecordedFile recFile) {
        mCamObj.m_expiry_time = duration;
        new GetSecureURL(mCamObj, recFile, this).execute();
    }

    /**
     * Keeps the popup in mNotiPopup so a confirm listener can dismiss it. The listener is attached
     * only for type 1, the confirm popup; other types ignore it.
     */
    protected void noti_popup(String title, String message, int popup_type, View.OnClickListener listener) {
        mNotiPopup = new NotiPopup(this, title, message, popup_type);

        if (popup_type == 1) { // =Confirm
            if (listener != null) mNotiPopup.setConfirmClickListener(listener);
        }

        mNotiPopup.show();
    }

    /**
     * Opens FilePlayerActivity for remote rows or ImageActivity for local ones, passing the
     * camera, row index and location. The adapter is emptied while the child runs;
     * onActivityResult restores it and the saved scroll position.
     */
    private void showFiles(int selected_idx) {
        mFirstVisibleSelectedIndex = recListView.getFirstVisiblePosition();
        Intent intent;

        if (mLocationId > 0) {
            intent = new Intent(RecordedFileActivity.this, FilePlayerActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("camObj", mCamObj);
            intent.putExtras(bundle);
            intent.putExtra("selected_idx", selected_idx);
            intent.putExtra("recLocation", mLocationId);
            startActivityForResult(intent, 1024);
        } else {
            intent = new Intent(RecordedFileActivity.this, ImageActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("camObj", mCamObj);
            intent.putExtras(bundle);
            intent.putExtra("selected_idx", selected_idx);
            intent.putExtra("recLocation", mLocationId);
            startActivityForResult(intent, 1024);
        }

        rec_list_adapter.setContent(null);
        rec_list_adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any code that is not a GOTO_ value, including a plain back, falls to default and
        // redisplays record_list.
        switch (resultCode) {
            case GOTO_LOCAL:
                changeMode(0);
                break;
            case GOTO_SDCARD:
                changeMode(2);
                break;
            case GOTO_NAS:
                // GOTO_NAS returns to location 3 when the camera's own location is 3, and to
                // location 1 otherwise.
                changeMode(mCamObj.location != 3 ? 1 : 3);
                break;
            case GOTO_LIVE:
                finish();
                break;
            default:
                rec_list_adapter.setContent(record_list);
                rec_list_adapter.notifyDataSetChanged();
                recListView.setSelection(mFirstVisibleSelectedIndex);
                break;
        }
    }

    /**
     * Switches storage location in place. It resets the sort, the picker mode and both dates to
     * the -1 sentinel, then relabels the sort menu and date controls. It sets the camera's
     * record_storage_access_mode to 1 for location 2 and 2 for location 3, leaving it unchanged
     * for 0 and 1. It then starts a fetch whose callback fills the list.
     */
    public void changeMode(int new_mode) {
        mLocationId = new_mode;
        mIsAscending = false;
        date_mode = 0;
        startDate.year = -1;
        startDate.month = -1;
        startDate.day = -1;
        endDate.year = -1;
        endDate.month = -1;
        endDate.day = -1;

        rec_text_2.setText(mLocationId == 2 ? R.string.menu_sort_time : R.string.menu_sort_date);
        rec_text_3.setText(mLocationId == 2 ? R.string.menu_sort_time_oldest : R.string.menu_sort_date_oldest);

        switch (mLocationId) {
            case 0:
                nas_files_title.setText(R.string.local_file_view_title);
                if (date_range_layout.getVisibility() == View.VISIBLE) date_range_layout.setVisibility(View.GONE);
                break;
            case 1:
            case 3:
                if (mLocationId == 3) {
                    mCamObj.record_storage_access_mode = 2;
                }
                nas_files_title.setText(R.string.nas_file_view_title);
                date_range_layout.setVisibility(View.VISIBLE);
                date_range_end.setVisibility(View.VISIBLE);
                tv_date_range_sep.setVisibility(View.VISIBLE);
                date_all.setVisibility(View.VISIBLE);
                break;
            case 2:
                mCamObj.record_storage_access_mode = 1;

                nas_files_title.setText(R.string.rec_files_on_cam);
                date_range_layout.setVisibility(View.VISIBLE);
                tv_date_range_sep.setVisibility(View.INVISIBLE);
                date_range_end.setVisibility(View.INVISIBLE);
                date_all.setVisibility(View.GONE);
                break;
        }

        showProgress("파일목록을 가져오고 있습니다");

        if (mLocationId == 2) {
            // Today's date as yyyyMM-dd, for example 202403-07, is the fetch argument. The same
            // text is split on the dash and cut by position to fill the start field as 2024-03-07.
            // A parse failure only leaves the field text unchanged; the fetch still runs.
            Date cdate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM-dd");
            String ed = sdf.format(cdate);
            try {
                String[] splited = ed.split("-");
                int year = Integer.parseInt(splited[0].substring(0, 4));
                int month = Integer.parseInt(splited[0].substring(4, 6));
                int day = Integer.parseInt(splited[1]);
                String date_text = String.format("%04d-%02d-%02d", year, month, day);
                date_range_start.setText(date_text);
            } catch (Exception e) {
                // ignore
            }
            new GetRecordFileThread(mCamObj, this, (OnNASRecordFileRetrieved) this, (mIsAscending ? 1 : 0), mLocationId, ed).execute();
        } else {
            new GetRecordFileThread(mCamObj, this, (OnNASRecordFileRetrieved) this, (mIsAscending ? 1 : 0), mLocationId, null).execute();
        }
    }

    /**
     * true shows the dim layer and the picker, opened on the stored start or end date for the
     * current date_mode, or on today if that date is -1; DatePicker takes a 0-based month, hence
     * month - 1. false hides both and styles the end field as disabled while no start date exists,
     * matching the guard in onClick.
     */
    private void showDatePicker(boolean displayed) {
        dim_layout.setVisibility(displayed ? View.VISIBLE : View.INVISIBLE);
        date_select_layout.setVisibility(displayed ? View.VISIBLE : View.INVISIBLE);

        if (displayed) {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;            // 0-base
            int day = cal.get(Calendar.DAY_OF_MONTH);

            String date_text = String.format("오늘 날짜 : %04d. %02d. %02d", year, month, day);
            date_today.setText(date_text);

            switch (date_mode) {
                case 0: // set start date
                    if (startDate.year != -1) {
                        year = startDate.year;
                        month = startDate.month;
                        day = startDate.day;
                    }
                    break;
                case 1: // set end date
                    if (endDate.year != -1) {
                        year = endDate.year;
                        month = endDate.month;
                        day = endDate.day;
                    }
                    break;
            }

            date_picker.updateDate(year, month - 1, day);
            date_text = String.format("%04d년 %02d월 %02d일", year, month, day);
            title_date.setText(date_text);
        } else {
            if (startDate.year == -1) {
                date_range_end.setBackgroundResource(R.drawable.textview_date_disabled);
                date_range_end.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.date_arrow_disabled, 0);
            } else {
                date_range_end.setBackgroundResource(R.drawable.textview_date);
                date_range_end.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.date_arrow, 0);
            }
        }
    }

    /**
     * Year, 1-based month and day of a picked date. A year of -1 marks no date, which ActionThread
     * and the date click guards test.
     */
    class DateStruct {
        public int year;
        public int month;
        public int day;

        public DateStruct() {
            year = -1;
            month = -1;
            day = -1;
        }

        public void setDate(int y, int m, int d) {
            year = y;
            month = m;
            day = d;
        }
    }

    /**
     * Adapter over a plain list reference. setContent does not notify, so each caller follows it
     * with notifyDataSetChanged. A null list counts as zero rows.
     */
    class camListAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<NASRecordedFile> mCamList;
        private StringBuilder line;
        RequestOptions requestOptions;

        public camListAdapter(Context context) {
            super();
            mContext = context;
            line = new StringBuilder();
        }

        public void setContent(ArrayList<NASRecordedFile> list) {
            mCamList = list;
        }

        @Override
        public int getCount() {
            return mCamList != null ? mCamList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (Object) mCamList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            // Row views are recycled with a Holder in the tag, so visibility is set again on every
            // bind below. changeMode can switch location while rows exist, which would leave
            // inflation-time settings stale.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.record_item, null);
                holder = new Holder();
                holder.thumbnail_img_frame_layout = (FrameLayout) convertView.findViewById(R.id.thumbnail_img_frame_layout);
                holder.play_icon_img = (ImageView) convertView.findViewById(R.id.play_icon_img);
                holder.thumbnail_img = (ImageView) convertView.findViewById(R.id.thumbnail_img);
                holder.filename_label = (TextView) convertView.findViewById(R.id.filename_label);
                holder.date_label = (TextView) convertView.findViewById(R.id.date_label);
                holder.event_motion_layout = (LinearLayout) convertView.findViewById(R.id.event_motion_layout);
                holder.tv_event_count = (TextView) convertView.findViewById(R.id.tv_event_count);
                holder.view_for_margin = (View) convertView.findViewById(R.id.view_for_margin);

                if (mLocationId > 0) {
                    holder.thumbnail_img_frame_layout.setVisibility(View.GONE);
                    holder.date_label.setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            NASRecordedFile curFile = mCamList.get(position);

            holder.thumbnail_img_frame_layout.setVisibility(mLocationId > 0 ? View.GONE : View.VISIBLE);
            holder.date_label.setVisibility(mLocationId > 0 ? View.GONE : View.VISIBLE);
            holder.event_motion_layout.setVisibility(View.INVISIBLE);
            holder.view_for_margin.setVisibility(mLocationId > 0 ? View.VISIBLE : View.GONE);

            // Local rows show the date as the title, the time plus play time for videos, a play
            // icon only for videos, and a Glide thumbnail loaded from the file path.
            if (mLocationId == 0) {
                boolean hasPlayTime = curFile.mMediaType == 1;
                holder.filename_label.setText(curFile.mDate);

                if (hasPlayTime && curFile.mPlayTime != null) {
                    String dateText = String.format("%s %s", curFile.mTime, curFile.mPlayTime);
                    holder.date_label.setText(dateText);
                } else {
                    holder.date_label.setText(curFile.mTime);
                }

                holder.play_icon_img.setVisibility(hasPlayTime ? View.VISIBLE : View.INVISIBLE);

                File myFile = new File(curFile.fullPath);

                int width = holder.thumbnail_img.getWidth();
                int height = holder.thumbnail_img.getHeight();
                // The options are built once, sized from the first bound row's image view, and
                // reused for every later row.
                if (requestOptions == null)
                    requestOptions = new RequestOptions().override(width, height).centerCrop();

                Glide.with(mContext).load(myFile).apply(requestOptions).into(holder.thumbnail_img);
            } else if (mLocationId == 2) {
                line.setLength(0);
                line.append(curFile.mTime);

                if (curFile.event_time_in_sec != null && curFile.event_time_in_sec.size() >= 2) {
                    int event_cnt = curFile.event_time_in_sec.size() / 2;
                    if (event_cnt > 0) {
                        holder.tv_event_count.setText(String.valueOf(event_cnt));
                        holder.event_motion_layout.setVisibility(View.VISIBLE);
                    }
                }

                if (curFile.rec_duration != -1) {
                    line.append(String.format(" (%02d분 %02d초)", curFile.duration_min, curFile.duration_sec));
                }

                holder.filename_label.setText(line.toString());
            } else {
                // Other remote rows show the date and time, plus rec_duration in minutes when it
                // is not -1.
                line.setLength(0);
                line.append(curFile.mDate);
                line.append("  ");
                line.append(curFile.mTime);
                if (curFile.rec_duration != -1) {
                    line.append(String.format(" (%02d분)", curFile.rec_duration));
                }
                holder.filename_label.setText(line.toString());
            }

            return convertView;
        }
    }

    /**
     * Cached child views of one row, stored as the row view's tag so getView skips the lookups on
     * reuse.
     */
    private class Holder {
        FrameLayout thumbnail_img_frame_layout;
        ImageView play_icon_img;
        ImageView thumbnail_img;
        TextView filename_label;
        TextView date_label;
        LinearLayout event_motion_layout;
        TextView tv_event_count;
        View view_for_margin;
    }
}
