/*
 * A settings screen for a camera's motion-event detection that lets the user pick one of four
 * sensitivity levels and turn on and paint a grid of detection blocks over a snapshot taken from
 * the camera. onCreateView sizes the grid view to the screen and reads the firmware version, then
 * initData loads the saved sensitivity, the block switch state and the block grid from the
 * activity's settings. Taps route through onClick into doAction, which shows a progress indicator
 * and starts an ActionThread. The thread posts a form to the camera's CGI endpoint and reports a
 * result code back on the UI thread through noti_result. The fragment fields (sense_index,
 * bUse_block_event, the view's valueMap) are read by the worker thread, so they carry the user's
 * choices into each request.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.MotionBlockView;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;

public class motionSettingFragment extends Fragment implements View.OnClickListener {
    MainActivity mMain;
    ActionThread mActionThread = null;
    /**
     * Modes passed to doAction and ActionThread; each picks the progress text, the request form
     * and how a successful result is handled.
     */
    final static int REQUEST_SENSITIVITY = 0;
    final static int REQUEST_SNAPSHOT_IMAGE = 1;
    final static int REQUEST_EVENT_BLOCK = 2;

    // Result codes returned by ActionThread.query_to_cam
    final static int RESULT_OK = 0;
    final static int RESULT_ERR_UNKNOWN = 1;
    final static int RESULT_ERR_CONNECTION = -1;
    final static int RESULT_ERR_CAPTCHA = -5;

    TextView tv_motion_sensitivity;
    Button btn_apply_sensitivity;

    LinearLayout block_on_off_layout;
    ImageView img_block_on_off;
    TextView tv_block_on_off;

    LinearLayout motion_block_layout;
    Button btn_reload_snapshot_image;
    MotionBlockView motion_block_view;
    Button btn_apply_event_block;

    /**
     * Index into sensitivity_level; 1 is the fallback used whenever the saved index is out of
     * range.
     */
    int sense_index = 1;
    /**
     * Display labels for the four sensitivity levels; query_to_cam maps indexes 0..3 to 25, 50, 75
     * and 100.
     */
    final String[] sensitivity_level = { "둔감", "보통", "민감", "매우민감" };
    boolean bUse_block_event;
    /**
     * Pixel size the grid view was given in onCreateView; the loading overlay is sized to match so
     * it covers the grid exactly.
     */
    int bitmapScaled_width, bitmapScaled_height;

    LinearLayout image_loading_layout;
    ImageView waiting_img;

    /**
     * Blank bitmap of the grid's size, shown in the view until a real snapshot is decoded.
     */
    Bitmap baseBitmap;
    String progMsg;
    String snapshot_download_path = "";
    /**
     * Set in onCreateView when the firmware number is above 1064; it decides whether the snapshot
     * download receives the camera object.
     */
    boolean bNeed_auth_snapshot = false;
    /**
     * When set, the grid is shown portrait and its columns are stored and sent in reverse order,
     * so valueMap is transposed against the string list.
     */
    boolean bRotated_90 = false;
    int query_counter = 0;

    protected NotiPopup mNotiPopup;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mMain = (MainActivity)context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.iptime_setting_motion_event_fragment, container, false);
        tv_motion_sensitivity = rootView.findViewById(R.id.tv_motion_sensitivity);
        btn_apply_sensitivity = rootView.findViewById(R.id.btn_apply_sensitivity);
        block_on_off_layout = rootView.findViewById(R.id.block_on_off_layout);
        img_block_on_off = rootView.findViewById(R.id.img_block_on_off);
        tv_block_on_off = rootView.findViewById(R.id.tv_block_on_off);
        motion_block_layout = rootView.findViewById(R.id.motion_block_layout);
        btn_reload_snapshot_image = rootView.findViewById(R.id.btn_reload_snapshot_image);
        motion_block_view = rootView.findViewById(R.id.motion_block_view);
        btn_apply_event_block = rootView.findViewById(R.id.btn_apply_event_block);
        image_loading_layout = rootView.findViewById(R.id.image_loading_layout);

        tv_motion_sensitivity.setOnClickListener(this);
        btn_apply_sensitivity.setOnClickListener(this);
        block_on_off_layout.setOnClickListener(this);
        btn_reload_snapshot_image.setOnClickListener(this);
        btn_apply_event_block.setOnClickListener(this);

        bRotated_90 = mMain.settings.bMotion_block_90r;

        // Usable width is the screen width minus a 15dp margin on each side; e.g. a 1080 px screen
        // at density 3 gives 1080 - 2*45 = 990 px.
        int max_length = mMain.getResources().getDisplayMetrics().widthPixels - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getResources().getDisplayMetrics()) * 2;

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) motion_block_view.getLayoutParams();
        // The short side is 0.56 of the long side, rounded up: 990 becomes a 990 by 555 box, or
        // 555 by 990 when rotated.
        if(bRotated_90) {
            layoutParams.height = max_length;
            layoutParams.width = (int) Math.ceil(max_length * 0.56);
        } else {
            layoutParams.width = max_length;
            layoutParams.height = (int) Math.ceil(max_length * 0.56);
        }
        motion_block_view.setLayoutParams(layoutParams);
        bitmapScaled_width = layoutParams.width;
        bitmapScaled_height = layoutParams.height;
        // ARGB_4444 keeps this placeholder small; it is replaced once a snapshot loads.
        Bitmap mbmp = Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_4444);
        baseBitmap = mbmp;
        motion_block_view.setBitmap(mbmp, bRotated_90);
        motion_block_view.invalidate();

        // The loading overlay gets the same width and height as the grid so it sits exactly over
        // it.
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) image_loading_layout.getLayoutParams();
        layoutParams2.width = bitmapScaled_width;
        layoutParams2.height = bitmapScaled_height;
        image_loading_layout.setLayoutParams(layoutParams2);

        waiting_img = rootView.findViewById(R.id.waiting_img);
        Glide.with(mMain)
                .asGif()
                .load(R.drawable.snapshot_loading)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(waiting_img);
        // INVISIBLE rather than GONE keeps the overlay's space; its visibility is also the busy
        // flag that onClick checks.
        image_loading_layout.setVisibility(View.INVISIBLE);
        try {
            // Dots are stripped before parsing, so "1.065" becomes 1065 and enables authenticated
            // snapshots; a non-numeric version falls into the catch and leaves it off.
            int fw_value = Integer.parseInt(mMain.settings.firmware_version.replace(".", ""));
            if(fw_value > 1064) bNeed_auth_snapshot = true;
        } catch (Exception e) {
            bNeed_auth_snapshot = false;
        }
        initData();

        return rootView;
    }

    /**
     * Copies saved settings into the fields and views, starts a snapshot fetch if block detection
     * is on, picks the download path, and fills the grid from the stored block strings.
     */
    private void initData() {
        sense_index = mMain.settings.event_sensivity_idx;
        if(sense_index < 0 || sense_index >= sensitivity_level.length) sense_index = 1;
        tv_motion_sensitivity.setText(sensitivity_level[sense_index]);

        bUse_block_event = mMain.settings.bUseBlockMotionEvent;
        // With blocks enabled the snapshot is requested right away so the user sees the camera
        // image under the grid.
        if(bUse_block_event) {
            motion_block_layout.setVisibility(View.VISIBLE);
            tv_block_on_off.setText("사용함");
            img_block_on_off.setImageResource(R.drawable.switch_new_on);

            doAction(REQUEST_SNAPSHOT_IMAGE);
        } else {
            motion_block_layout.setVisibility(View.GONE);
            tv_block_on_off.setText("사용안함");
            img_block_on_off.setImageResource(R.drawable.switch_new_off);
        }

        String cache_dir = "";
        boolean bCache = false;
        // getExternalCacheDir can return null when external storage is unavailable; the resulting
        // exception is swallowed and the internal cache directory is used instead.
        try {
            cache_dir = mMain.getExternalCacheDir().getPath();
            bCache = true;
        } catch (Exception e) { }

        if(!bCache) cache_dir = mMain.getCacheDir().getPath();

        File download_dir = new File(cache_dir);
        if(!download_dir.exists()) download_dir.mkdirs();
        // The snapshot is written to this fixed file name, so each download overwrites the last
        // one.
        snapshot_download_path = cache_dir + "/__screenview.jpg";

        // An absent or empty list leaves valueMap as the view created it.
        if(mMain.settings.motion_block_list != null && mMain.settings.motion_block_list.size() > 0) {
            int row = 0;

            // Rotated layout: the first string fills the last column, the next string the column
            // before it, and characters run down the rows; strings past column 0 and characters
            // past row_cell are skipped.
            if(bRotated_90) {
                int col = MotionBlockView.column_cell - 1;
                for(String one_row : mMain.settings.motion_block_list) {
                    if(col >=0) {
                        for (int i = 0; i < one_row.length(); i++) {
                            if (i < MotionBlockView.row_cell) {
                                motion_block_view.valueMap[i][col] = (one_row.charAt(i) == '1') ? 1 : 0;
                            } else break;
                        }
                    }
                    col--;
                }
            } else {
                // Normal layout: each string is one row and each character one column; extra rows
                // stop the loop and extra characters are dropped. Any character other than '1'
                // becomes 0.
                for (String one_row : mMain.settings.motion_block_list) {
                    if (row < MotionBlockView.row_cell) {
                        for (int i = 0; i < one_row.length(); i++) {
                            if (i < MotionBlockView.column_cell) {
                                motion_block_view.valueMap[row][i] = (one_row.charAt(i) == '1') ? 1 : 0;
                            } else break;
                        }
                    } else break;
                    row++;
                }
            }
        }
    }

    /**
     * Changes only sense_index and the label; nothing is sent until the apply button is pressed.
     */
    private void popup_select() {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(mMain, R.style.Theme_AppCompat_Light_Dialog_Alert);
        mDialog.setTitle("민감도 설정");
        mDialog.setItems(sensitivity_level, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which >= 0 && sensitivity_level.length > which) {
                    sense_index = which;
                    tv_motion_sensitivity.setText(sensitivity_level[sense_index]);
                }
            }
        });
        mDialog.create().show();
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
        // Drops the placeholder and releases the grid view before the view hierarchy goes away;
        // cancelPrevThread then marks any running request stopped so its result is not applied to
        // dead views.
        baseBitmap = null;
        motion_block_view.releaseView();
        super.onDestroyView();
        cancelPrevThread();
    }

    /**
     * The confirm listener is attached only when the flag is 1; otherwise the popup is shown with
     * no callback.
     */
    public void warning_popup(String bt1, String title, int _ok_cancel_flag, View.OnClickListener click_listener) {
        mNotiPopup = new NotiPopup(mMain, bt1, title, _ok_cancel_flag);
        if(_ok_cancel_flag == 1) {
            if(click_listener != null) mNotiPopup.setConfirmClickListener(click_listener);
        }
        mNotiPopup.show();
    }

    @Override
    public void onClick(View v) {
        // While a snapshot is loading every tap is ignored, which keeps a second snapshot or apply
        // request from starting over the first.
        if(image_loading_layout.getVisibility() == View.VISIBLE) return;
        switch (v.getId()) {
            case R.id.tv_motion_sensitivity:
                popup_select();
                break;

            case R.id.btn_apply_sensitivity:
                doAction(REQUEST_SENSITIVITY);
                break;

            // Toggling flips the local state, updates the switch UI and sends the new state at
            // once; turning it off sends a stop request, turning it on sends the current grid.
            case R.id.block_on_off_layout:
                bUse_block_event = !bUse_block_event;
                tv_block_on_off.setText((bUse_block_event) ? "사용함" : "사용안함" );
                img_block_on_off.setImageResource(bUse_block_event ? R.drawable.switch_new_on : R.drawable.switch_new_off);
                motion_block_layout.setVisibility( (bUse_block_event) ? View.VISIBLE : View.GONE);

                doAction(REQUEST_EVENT_BLOCK);

                break;

            case R.id.btn_reload_snapshot_image:
                doAction(REQUEST_SNAPSHOT_IMAGE);
                break;

            // Scans the grid for any set cell; an all-zero grid is refused with a popup instead of
            // being sent.
            case R.id.btn_apply_event_block:
                boolean bEnable = false;
                for(int i=0; i<MotionBlockView.row_cell; ++i) {
                    for(int o=0; o<MotionBlockView.column_cell; ++o) {
                        if(motion_block_view.valueMap[i][o] == 1) {
                            bEnable = true;
                            break;
                        }
                    }
                }

                if(bEnable) doAction(REQUEST_EVENT_BLOCK);
                else mMain.noti_popup(mMain.getString(R.string.notification), "블럭을 1개 이상 선택하세요.", 0, null);
                break;
        }

    }

    /**
     * Marks the running thread stopped so noti_result skips its UI work, hides the progress dialog
     * and forgets the reference; a finished or missing thread is left alone.
     */
    void cancelPrevThread()
    {
        if(mActionThread != null && mActionThread.isAlive()){
            mActionThread.setStop();
            mMain.hideProgress();
            mActionThread = null;
        }
    }

    /**
     * Chooses the progress message for the mode, shows the overlay for snapshots or the modal
     * progress for the rest, then starts a new worker and keeps it in mActionThread.
     */
    void doAction(int _mode)
    {
        switch (_mode)
        {
            case REQUEST_SENSITIVITY:
                progMsg = "민감도 설정을 적용 중 입니다";
                break;
            case REQUEST_SNAPSHOT_IMAGE:
                progMsg = "영상 이미지를 가져오고 있습니다";
                break;
            case REQUEST_EVENT_BLOCK:
                progMsg = "이벤트 감지 구역 설정을 적용 중 입니다";
                break;
        }

        if(_mode == REQUEST_SNAPSHOT_IMAGE) {
            image_loading_layout.setVisibility(View.VISIBLE);
        }else {
            mMain.showProgress(progMsg);
        }

        mActionThread = new ActionThread(_mode);
        mActionThread.start();
    }

    /**
     * Runs one request off the UI thread: query_to_cam does the network work and returns a result
     * code, and noti_result hands it to the UI thread.
     */
    class ActionThread extends Thread {
        private boolean bStop = false;
        private int current_status = -1;
        private int m_nMode;
        private Bitmap snapshot_bitmap;
        private String addr;
        /**
         * The base URL is fixed at construction: a DDNS host under iptimecam.com with the external
         * port when connected from outside, or the local address and HTTP port otherwise.
         */
        public ActionThread(int _mode) {
            if(mMain.mCurrentCamObj.iptimeCAM_connected_external){
                addr = String.format("http://%s.iptimecam.com:%d",
                        mMain.mCurrentCamObj.iptimeCAM_ddns_host,
                        mMain.mCurrentCamObj.iptimeCAM_ext_http_port);
            } else {
                addr = String.format("http://%s:%d",
                        mMain.mCurrentCamObj.ipCamAddr,
                        mMain.mCurrentCamObj.iptimeCAM_http_port);
            }
            bStop = false;
            m_nMode = _mode;
        }

        /**
         * Only sets a flag; the network call in progress is not interrupted, its result is just
         * discarded.
         */
        public void setStop() {
            bStop = true;
        }

        /**
         * When not stopped, hides the matching busy indicator and acts on the code on the UI
         * thread; a successful snapshot is handed to the grid view.
         */
        void noti_result(final int final_code){
            if(!bStop) {
                mMain.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(m_nMode == REQUEST_SNAPSHOT_IMAGE) {
                            image_loading_layout.setVisibility(View.INVISIBLE);
                        }else {
                            mMain.hideProgress();
                        }
                        switch (final_code) {
                            case RESULT_ERR_CAPTCHA:
                                mMain.settingManager.showCaptchaUI();
                                break;
                            case RESULT_OK:
                                if(m_nMode == REQUEST_SNAPSHOT_IMAGE) {
                                    motion_block_view.setImageBitmap(snapshot_bitmap);
                                } else if(m_nMode == REQUEST_EVENT_BLOCK && bUse_block_event && !motion_block_view.isImage_loaded()) {
                                    doAction(REQUEST_SNAPSHOT_IMAGE);
                                }
                                else
                                    mMain.noti_popup(mMain.getString(R.string.notification), "설정이 완료 되었습니다.", 0, null);
                                break;

                            case RESULT_ERR_UNKNOWN:
                                mMain.noti_popup(mMain.getString(R.string.notification), "설정에 실패하였습니다.", 0, null);
                                break;

                            case RESULT_ERR_CONNECTION:
                            default:
                                mMain.noti_popup(mMain.getString(R.string.notification), "CAM과의 통신에 실패하였습니다.", 0, null);
                                break;
                        }
                    }
                });
            }
            else
            {
                // A stopped snapshot request still decoded a bitmap, so it is recycled on the UI
                // thread since no view will take it.
                if(m_nMode == REQUEST_SNAPSHOT_IMAGE) {
                    mMain.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(snapshot_bitmap != null && !snapshot_bitmap.isRecycled()) {
                                snapshot_bitmap.recycle();
                                snapshot_bitmap = null;
                            }
                        }
                    });
                }
            }
        }
        @Override
        public void run() {
            noti_result(query_to_cam(m_nMode));
        }
        /**
         * Refreshes the session id first, sends the form for the mode and turns the reply into a
         * result code; a null reply stays RESULT_ERR_CONNECTION.
         */
        int query_to_cam(int _mode) {
            mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);


            int Result = RESULT_ERR_CONNECTION;
            String res = null;

            if(_mode == REQUEST_SENSITIVITY) {
                String url = addr + "/cgi/iux_set.cgi";

                // sense_index 0..3 maps to 25, 50, 75 or 100; any other index sends 50.
                int sense_value = 50;
                switch (sense_index)
                {
                    case 0:
                        sense_value = 25;
                        break;

                    case 1:
                        sense_value = 50;
                        break;

                    case 2:
                        sense_value = 75;
                        break;

                    case 3:
                        sense_value = 100;
                        break;
                }

                String params = String.format("tmenu=record_event&smenu=event&service_name=ApplyMdSens&Sens=%d", sense_value);
                res = iptimeCamConnection.postQuery(mMain.mCurrentCamObj, url, params, 10000);

            }
            else if(_mode == REQUEST_SNAPSHOT_IMAGE){
                String url = addr + "/cgi/iux_set.cgi";
                String params = "tmenu=record_event&smenu=event&service_name=ApplyEventSnapshot";
                res = iptimeCamConnection.postQuery(mMain.mCurrentCamObj, url, params, 10000);
            }
            else if(_mode == REQUEST_EVENT_BLOCK) {
                String url = addr + "/cgi/iux_set.cgi";
                String params = "";

                // Enabled sends Run=start plus the grid; disabled sends Run=stop with no block
                // data.
                if(bUse_block_event) {
                    // Block list: one string of cell flags per row, rows separated by commas
                    StringBuffer block_str = new StringBuffer("");
                    block_str.append("tmenu=record_event&smenu=event&service_name=ApplyMdBlock&Run=start&Block=");
                    // Columns are written from last to first, each as its rows top to bottom, the
                    // same order initData reads back. For a 2-row, 3-column map [[1,0,0],[0,1,1]]
                    // this gives Block=01,01,10.
                    if(bRotated_90) {
                        int row=0, col=0;
                        for(col = MotionBlockView.column_cell - 1; col >= 0; --col) {
                            for(row = 0; row < MotionBlockView.row_cell; ++row) {
                                block_str.append(motion_block_view.valueMap[row][col]);
                            }
                            if(col > 0) block_str.append(",");
                        }
                    } else {
                        // Rows top to bottom, each as its columns left to right; the same map
                        // gives Block=100,011.
                        int row, col;
                        for (row = 0; row < MotionBlockView.row_cell; ++row) {
                            for (col = 0; col < MotionBlockView.column_cell; ++col) {
                                block_str.append(motion_block_view.valueMap[row][col]);
                            }
                            if (row < MotionBlockView.row_cell - 1) block_str.append(",");
                        }
                    }
                    params = block_str.toString();
                } else {
                    params = String.format("tmenu=record_event&smenu=event&service_name=ApplyMdBlock&Run=stop");
                }


                res = iptimeCamConnection.postQuery(mMain.mCurrentCamObj, url, params, 10000);
            }

            if(res != null) {
                // Any reply containing "ok" counts as success; "need_captcha" is matched exactly
                // and only after that check.
                if(res.contains("ok")) {
                    Result = RESULT_OK;

                    // For snapshots, "ok" only means the camera accepted the request; the image is
                    // then downloaded to the cache file and decoded here.
                    if(_mode == REQUEST_SNAPSHOT_IMAGE) {
                        snapshot_bitmap = null;
                        int download_successful = iptimeCamConnection.get_cam_snapshot(addr, snapshot_download_path, true, (bNeed_auth_snapshot ? mMain.mCurrentCamObj : null));
                        if (download_successful == 0) {
                            boolean bSizeCheck = true;
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(snapshot_download_path, options);

                                // Bounds are read first without decoding; images 1080 px tall or
                                // more are halved, so 1920x1080 decodes to 960x540.
                                if(options.outHeight >= 1080) {
                                    options.inSampleSize = 2;
                                }

                                options.inJustDecodeBounds = false;
                                // RGB_565 uses two bytes per pixel against four for ARGB_8888,
                                // halving the bitmap's memory.
                                options.inPreferredConfig = Bitmap.Config.RGB_565;

                                snapshot_bitmap = BitmapFactory.decodeFile(snapshot_download_path, options);
                            } catch (Exception e) {
                                bSizeCheck = false;
                            }

                            // A failed download, a decode error or a null bitmap all turn the
                            // earlier success into RESULT_ERR_CONNECTION.
                            if (snapshot_bitmap == null || bSizeCheck == false)
                                Result = RESULT_ERR_CONNECTION;
                        } else {
                            Result = RESULT_ERR_CONNECTION;
                        }
                    }
                }
                else if(res.equals("need_captcha")) Result = RESULT_ERR_CAPTCHA;
                else Result = RESULT_ERR_UNKNOWN;
            }

            return Result;

        }
    }
}
