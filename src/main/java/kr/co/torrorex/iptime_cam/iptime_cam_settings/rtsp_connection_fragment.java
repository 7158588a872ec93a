/*
 * Shows a camera's live RTSP client connections and its IP block list, and lets the user block or
 * remove the addresses checked in that list. onCreateView wires the views, points the lists at
 * data held in mMain.settings and starts a PeriodThread that re-reads the connection list every 3
 * seconds and copies it into mConnectionArray on the UI thread. Row checks live in each block
 * element's bChecked field and drive the select-all box. The block and remove buttons start an
 * ActionThread that posts the change, re-reads the block list as JSON and reports a result code
 * back to the UI thread through noti_result. bFragmentDestroyed and the periodThread field end
 * polling, and the thread's bStop flag suppresses a pending result after cancelPrevThread.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import kr.co.torrorex.iptime_cam.MainActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.iptimeCAM_settings;

import org.json.JSONObject;

/**
 * Handles clicks for the select-all, block and remove buttons itself; taps on block rows go
 * through the anonymous item listener set in onCreateView.
 */
public class rtsp_connection_fragment extends Fragment implements View.OnClickListener {
    MainActivity mMain = null;
    InputMethodManager imm = null;
    LinearLayout rtsp_block_layout = null;
    TextView tv_rtsp_no_block_info = null;
    LinearLayout block_select_all_layout = null;
    ImageView block_select_all_img = null;
    LinearLayout block_ip_btn_layout = null;
    LinearLayout block_ip_delete_btn_layout = null;
    ListView block_list = null;
    BlockListAdapter blockListAdapter = null;
    /**
     * Mode codes passed to doAction and matched in ActionThread.run; block mode posts value 256
     * and remove mode value 0.
     */
    final int THREAD_MODE_SET_IP_BLOCK = 0x4;
    final int THREAD_MODE_SET_IP_REMOVE = 0x5;
    /**
     * Holds the last popup built by warning_popup.
     */
    protected NotiPopup mNotiPopup = null;

    /**
     * Points mBlockArray at the settings' own block list when block lists are supported, otherwise
     * null. It is the same object, so bChecked marks set here live in the settings elements. A
     * null or empty list shows the no-block text instead of the list.
     */
    void initUI_with_data() {
        mBlockArray = mMain.settings.bSupport_block_list ? mMain.settings.ipBlock_array : null;
        blockListAdapter.notifyDataSetChanged();
        show_block_list((mBlockArray != null) ? (mBlockArray.size() > 0) : false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be MainActivity; every camera request below reads
        // mMain.mCurrentCamObj and mMain.settings.
        mMain = (MainActivity) context;
    }

    ActionThread mActionThread = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imm = (InputMethodManager) mMain.getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = inflater.inflate(R.layout.iptime_setting_rtsp_connection, container, false);
        // Reset on each view creation, because onDestroyView sets it; if it stayed true, the new
        // poller would exit at its first check.
        bFragmentDestroyed = false;
        bSelectAllBlockList = false;
        rtsp_block_layout = (LinearLayout) v.findViewById(R.id.rtsp_block_layout);
        tv_rtsp_no_block_info = (TextView) v.findViewById(R.id.tv_rtsp_no_block_info);
        block_select_all_layout = (LinearLayout) v.findViewById(R.id.block_select_all_layout);
        block_select_all_img = (ImageView) v.findViewById(R.id.block_select_all_img);
        block_ip_btn_layout = (LinearLayout) v.findViewById(R.id.block_ip_btn_layout);
        block_ip_delete_btn_layout = (LinearLayout) v.findViewById(R.id.block_ip_delete_btn_layout);
        block_select_all_layout.setOnClickListener(this);
        block_ip_btn_layout.setOnClickListener(this);
        block_ip_delete_btn_layout.setOnClickListener(this);
        block_list = (ListView) v.findViewById(R.id.block_list);
        blockListAdapter = new BlockListAdapter(mMain);
        block_list.setAdapter(blockListAdapter);
        block_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The row position indexes mBlockArray directly, matching
                    // BlockListAdapter.getCount; the catch below ignores a tap that has no
                    // element.
                    iptimeCAM_settings.IPBLockElem elem = mBlockArray.get(i);
                    elem.bChecked = !elem.bChecked;
                    blockListAdapter.notifyDataSetChanged();
                    // Keeps the select-all box consistent. Unchecking any row clears it. Checking
                    // a row sets it only after a scan finds every row checked, so with three rows,
                    // checking the last unchecked one turns select-all on.
                    if (!elem.bChecked) {
                        if (bSelectAllBlockList) {
                            bSelectAllBlockList = false;
                            block_select_all_img.setImageResource(R.drawable.btn_bcheck_uncheck);
                        }
                    } else {
                        if (bSelectAllBlockList == false) {
                            boolean blAllCheck = true;
                            for (iptimeCAM_settings.IPBLockElem e : mBlockArray) {
                                if (!e.bChecked)
                                    blAllCheck = false;
                            }
                            if (blAllCheck) {
                                bSelectAllBlockList = true;
                                block_select_all_img.setImageResource(R.drawable.btn_bcheck_check);
                            }
                        }
                    }
                } catch (Exception ex) {

                }

            }
        });
        tv_rtsp_no_connection = (TextView) v.findViewById(R.id.tv_rtsp_no_connection);
        // Shares the settings' connection list, which the poller clears and refills in place; when
        // settings hold none, a local empty list is used.
        mConnectionArray = mMain.settings.ipConnection_array;
        if (mConnectionArray == null)
            mConnectionArray = new ArrayList<>();
        connection_list = (ListView) v.findViewById(R.id.connection_list);
        connectionAdapter = new ConnectListAdapter(mMain);
        connection_list.setAdapter(connectionAdapter);
        connectionAdapter.notifyDataSetChanged();

        show_connection_list((mConnectionArray.size() > 0));


        // The poller is ended again in onDestroyView through bFragmentDestroyed and interrupt.
        periodThread = new PeriodThread();
        periodThread.start();

        initUI_with_data();

        return v;
    }

    ListView connection_list = null;
    TextView tv_rtsp_no_connection = null;
    ArrayList<iptimeCAM_settings.IPBLockElem> mBlockArray;
    ArrayList<iptimeCAM_settings.IPConnectionElem> mConnectionArray;
    ConnectListAdapter connectionAdapter = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Read by PeriodThread on each loop pass and in its interrupt handler to end polling.
     */
    boolean bFragmentDestroyed = false;
    PeriodThread periodThread = null;

    @Override
    public void onDestroyView() {
        // The flag is set before the interrupt so that the woken thread's catch sees it and leaves
        // the loop; cancelPrevThread then drops any pending block or remove result.
        bFragmentDestroyed = true;
        if (periodThread != null && periodThread.isAlive()) {
            periodThread.interrupt();
        }
        super.onDestroyView();
        cancelPrevThread();
    }

    // Polls the camera every 3 seconds for the current RTSP connections until the view is destroyed
    class PeriodThread extends Thread {

        /**
         * Filled by the connection-list call on the worker thread, then copied into
         * mConnectionArray on the UI thread.
         */
        ArrayList<iptimeCAM_settings.IPConnectionElem> conArray;

        @Override
        public void run() {
            conArray = new ArrayList<>();
            try {
                // Initial delay: the first poll happens 3 seconds after the thread starts. An
                // interrupt here only skips ahead to the loop, whose flag check then exits.
                Thread.sleep(3000);
            } catch (Exception e) {

            }
            String cam_request_url = mMain.mCurrentCamObj.iptimeCAM_connected_external ? String.format("http://%s.iptimecam.com:%d",
                    mMain.mCurrentCamObj.iptimeCAM_ddns_host,
                    mMain.mCurrentCamObj.iptimeCAM_ext_http_port) : String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);
            while (true) {
                // Comparing periodThread with this stops an older poller once a newer one has
                // replaced it in the field.
                if (bFragmentDestroyed || periodThread != this)
                    break;
                conArray.clear();
                // Only a 0 return updates the UI; on any other result the previous list stays on
                // screen until a later poll succeeds.
                if (iptimeCamConnection.get_rtsp_connection_list(mMain.settings.bSupport_block_list, cam_request_url, conArray, mMain.mCurrentCamObj) == 0) {
                    mMain.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is rebuilt in place so the adapter, which reads
                            // mConnectionArray, sees the new rows; null entries are skipped.
                            mConnectionArray.clear();
                            if (conArray.size() > 0) {
                                for (iptimeCAM_settings.IPConnectionElem e : conArray) {
                                    if (e != null)
                                        mConnectionArray.add(e);
                                }
                            }
                            boolean bExist = mConnectionArray.size() > 0;
                            show_connection_list(bExist);
                            connectionAdapter.notifyDataSetChanged();
                        }
                    });
                }
                try {
                    // An interrupt from onDestroyView lands in the catch; if neither stop
                    // condition holds, the loop simply polls again.
                    Thread.sleep(3000);
                } catch (Exception e) {
                    if (bFragmentDestroyed || periodThread != this) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adapter over mConnectionArray. Rows are identified by their position, and getItem returns
     * null.
     */
    class ConnectListAdapter extends BaseAdapter {
        private Context mContext;

        public ConnectListAdapter(Context context) {

            mContext = context;
        }

        @Override
        public int getCount() {
            return mConnectionArray != null ? mConnectionArray.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            connectionHolder holder = null;

            // Inflates a row only when no recycled view is passed in; the holder kept as the
            // view's tag avoids repeating findViewById on reuse.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.rtsp_con_listitem, null);
                holder = new connectionHolder();
                holder.tv_ip_addr = (TextView) row.findViewById(R.id.tv_ip_addr);
                holder.tv_connection_date = (TextView) row.findViewById(R.id.tv_connection_date);
                holder.tv_connection_time = (TextView) row.findViewById(R.id.tv_connection_time);
                holder.tv_elapsed_time = (TextView) row.findViewById(R.id.tv_elapsed_time);
                row.setTag(holder);
            } else {
                holder = (connectionHolder) row.getTag();
            }
            // The strings are shown exactly as the connection-list call filled them; no formatting
            // happens here.
            iptimeCAM_settings.IPConnectionElem elem = mConnectionArray.get(position);
            holder.tv_ip_addr.setText(elem.ip_addr);
            holder.tv_connection_date.setText(elem.connectionDate);
            holder.tv_connection_time.setText(elem.connectionTime);
            holder.tv_elapsed_time.setText(elem.elapsedTime);

            return row;
        }
    }

    class connectionHolder {
        TextView tv_ip_addr = null;
        TextView tv_connection_date = null;
        TextView tv_connection_time = null;
        TextView tv_elapsed_time = null;
    }

    /**
     * Adapter over mBlockArray. The check image reflects each element's bChecked, so calling
     * notifyDataSetChanged after a toggle is what redraws the boxes.
     */
    class BlockListAdapter extends BaseAdapter {

        private Context mContext;

        public BlockListAdapter(Context c) {

            mContext = c;
        }

        @Override
        public int getCount() {
            return mBlockArray != null ? mBlockArray.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder = null;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.block_listitem, null);
                holder = new Holder();
                holder.img_block_select = (ImageView) row.findViewById(R.id.img_block_select);
                holder.tv_block_ip_addr = (TextView) row.findViewById(R.id.tv_block_ip_addr);
                holder.tv_block_date = (TextView) row.findViewById(R.id.tv_block_date);
                holder.tv_block_time = (TextView) row.findViewById(R.id.tv_block_time);
                holder.img_block_icon = (ImageView) row.findViewById(R.id.img_block_icon);
                holder.tv_block_reason = (TextView) row.findViewById(R.id.tv_block_reason);

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }
            iptimeCAM_settings.IPBLockElem elem = mBlockArray.get(position);
            holder.img_block_select.setImageResource(elem.bChecked ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
            holder.tv_block_ip_addr.setText(elem.blockIP);
            holder.tv_block_date.setText(elem.blockDate);
            holder.tv_block_time.setText(elem.blockTime);
            // For lists rebuilt in ActionThread.run, this id is chosen there from the element's
            // status and flag.
            holder.img_block_icon.setImageResource(elem.block_icon_id);
            holder.tv_block_reason.setText(elem.blockContent);

            return row;
        }
    }

    class Holder {
        ImageView img_block_select = null;
        TextView tv_block_ip_addr = null;
        TextView tv_block_date = null;
        TextView tv_block_time = null;
        ImageView img_block_icon = null;
        TextView tv_block_reason = null;
    }

    /**
     * Builds a new NotiPopup on each call. The confirm listener is attached only when one is
     * given, and yesBtnVisibility goes to the popup constructor unchanged.
     */
    public void warning_popup(String title, String msg, int yesBtnVisibility, View.OnClickListener listener) {
        mNotiPopup = new NotiPopup(mMain, title, msg, yesBtnVisibility);
        if (listener != null)
            mNotiPopup.setConfirmClickListener(listener);
        mNotiPopup.show();
    }


    /**
     * Mirrors the select-all image. It is reset to false when the view is created and after a
     * successful action.
     */
    boolean bSelectAllBlockList = false;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.block_select_all_layout:
                // Toggles the flag and copies it to every non-null element. A tap while the flag
                // is false therefore checks all rows, even if some were already checked.
                if (mBlockArray != null && (mBlockArray != null ? (mBlockArray.size() > 0) : false)) {
                    bSelectAllBlockList = !bSelectAllBlockList;
                    block_select_all_img.setImageResource(bSelectAllBlockList ? R.drawable.btn_bcheck_check : R.drawable.btn_bcheck_uncheck);
                    for (iptimeCAM_settings.IPBLockElem e : mBlockArray) {
                        if (e != null)
                            e.bChecked = bSelectAllBlockList;
                    }
                    blockListAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.block_ip_btn_layout:
                // Block needs a non-empty list and at least one checked row; otherwise a notice
                // popup is shown and no thread starts.
                if (mBlockArray != null && (mBlockArray != null ? (mBlockArray.size() > 0) : false)) {
                    int nCheckedBlockListCount = getBlockListCheckedCount();
                    if (nCheckedBlockListCount > 0)
                        doAction(THREAD_MODE_SET_IP_BLOCK);
                    else {
                        mMain.noti_popup(getString(R.string.notification), "차단할 IP주소를 선택하세요", 0, null);
                    }
                } else {
                    mMain.noti_popup(getString(R.string.notification), "차단된 IP주소가 없습니다", 0, null);
                }


                break;
            case R.id.block_ip_delete_btn_layout:
                // Remove goes through the same checks as block but starts the thread in remove
                // mode.
                if (mBlockArray != null && (mBlockArray != null ? (mBlockArray.size() > 0) : false)) {
                    int nCheckedBlockListCount = getBlockListCheckedCount();
                    if (nCheckedBlockListCount > 0)
                        doAction(THREAD_MODE_SET_IP_REMOVE);
                    else {
                        mMain.noti_popup(getString(R.string.notification), "삭제할 IP주소를 선택하세요", 0, null);
                    }

                } else {
                    mMain.noti_popup(getString(R.string.notification), "차단된 IP주소가 없습니다", 0, null);
                    return;
                }

                break;

        }
    }

    /**
     * Counts the non-null checked elements; returns 0 for a null or empty list.
     */
    private int getBlockListCheckedCount() {
        int nCheckedCount = 0;
        if (mBlockArray != null) {
            if (mBlockArray.size() > 0) {
                for (iptimeCAM_settings.IPBLockElem e : mBlockArray) {
                    if (e != null && e.bChecked)
                        nCheckedCount++;
                }
            }
        }
        return nCheckedCount;
    }

    /**
     * Acts only on a running thread. setStop makes noti_result skip its UI update, while the
     * request already in progress still runs to its end. The progress hidden here is the one shown
     * by the ActionThread constructor.
     */
    void cancelPrevThread() {
        if (mActionThread != null) {
            if (mActionThread.isAlive()) {
                mActionThread.setStop();
                mMain.hideProgress();
                mActionThread = null;
            }
        }
    }

    /**
     * mActionThread is overwritten with the new thread, so cancelPrevThread reaches only the most
     * recently started one.
     */
    void doAction(int mode) {
        mActionThread = new ActionThread(mode);
        mActionThread.start();
    }

    private void show_connection_list(boolean visible) {
        // INVISIBLE rather than GONE keeps the layout space of both views while only one of them
        // shows.
        tv_rtsp_no_connection.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        connection_list.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void show_block_list(boolean visible) {
        tv_rtsp_no_block_info.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        block_list.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs one block or remove request off the UI thread, re-reads the camera's block list, then
     * reports a result code to the UI thread.
     */
    class ActionThread extends Thread {
        private boolean bStop = false;
        private int m_nMode = 0;
        /**
         * Stays null unless the post succeeded and the re-read list was parsed; noti_result
         * installs it as mBlockArray on success.
         */
        private ArrayList<iptimeCAM_settings.IPBLockElem> mUpateArrayList = null;

        public ActionThread(int mode) {
            // The constructor runs on the calling thread (the click handler's), so the progress
            // shows before start; noti_result or cancelPrevThread hides it.
            mMain.showProgress("설정을 적용 중 입니다");
            bStop = false;
            m_nMode = mode;
        }

        public void setStop() {
            bStop = true;
        }

        /**
         * final_code is 0 for success, -5 when a captcha is needed, 1 when the camera answered
         * without ok, and anything else (the -1 from run) for a communication failure.
         */
        void noti_result(int final_code) {
            if (!bStop) {
                mMain.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMain.hideProgress();
                        String msg = "";
                        switch (final_code) {
                            case 0:
                                // The new list is assigned to mBlockArray only;
                                // mMain.settings.ipBlock_array keeps its reference to the old
                                // list.
                                if (mUpateArrayList != null) {
                                    mBlockArray = mUpateArrayList;
                                    blockListAdapter.notifyDataSetChanged();
                                }
                                show_block_list((mBlockArray != null) ? (mBlockArray.size() > 0) : false);
                                bSelectAllBlockList = false;
                                block_select_all_img.setImageResource(R.drawable.btn_bcheck_uncheck);

                                mMain.noti_popup(mMain.getString(R.string.notification), "설정이 완료 되었습니다.", 0, null);
                                break;
                            case -5:
                                // Hands off to the setting manager's captcha UI; no result popup
                                // is shown in this case.
                                mMain.settingManager.showCaptchaUI();
                                break;
                            case 1:
                                msg = "설정에 실패 하였습니다.";
                                mMain.noti_popup(mMain.getString(R.string.notification), msg, 0, null);
                                break;
                            default:
                                msg = "CAM과의 통신에 실패 하였습니다.";
                                mMain.noti_popup(mMain.getString(R.string.notification), msg, 0, null);
                                break;
                        }
                    }
                });
            }
        }

        @Override
        public void run() {
            String camRequestUrl = mMain.mCurrentCamObj.iptimeCAM_connected_external ? String.format("http://%s.iptimecam.com:%d",
                    mMain.mCurrentCamObj.iptimeCAM_ddns_host,
                    mMain.mCurrentCamObj.iptimeCAM_ext_http_port) : String.format("http://%s:%d", mMain.mCurrentCamObj.ipCamAddr, mMain.mCurrentCamObj.iptimeCAM_http_port);
            String userEditStr = null;
            switch (m_nMode) {
                case THREAD_MODE_SET_IP_BLOCK:
                    // Block mode passes false and remove mode true as set_ip_block's second
                    // argument, which selects the value field it sends.
                    userEditStr = set_ip_block(camRequestUrl, false);
                    break;
                case THREAD_MODE_SET_IP_REMOVE:
                    userEditStr = set_ip_block(camRequestUrl, true);
                    break;
            }

            int nResultCode = -1;

            //Settings changed
            if (userEditStr != null) {
                // Any response containing ok counts as success. The exact text need_captcha comes
                // back from postQuery when a session refresh asks for one. A null response leaves
                // -1.
                if (userEditStr.contains("ok")) {
                    nResultCode = 0;
                } else if (userEditStr.equals("need_captcha")) {
                    nResultCode = -5;
                } else {
                    nResultCode = 1;
                }
            }

            // After a success the list is fetched again, so the screen shows what the camera now
            // holds rather than the local edits.
            if (nResultCode == 0) {
                mUpateArrayList = null;
                String resp_str = update_ip_block_list(camRequestUrl);
                if (resp_str != null) {
                    try {
                        JSONObject mainObj = new JSONObject(resp_str);
                        if (mainObj != null) {
                            JSONObject ipblock = mainObj.getJSONObject("IPBLOCK");
                            // Timestamps are epoch seconds. They are multiplied by 1000 for Date
                            // and printed in GMT, so 3600 gives 1970.01.01 and 01:00:00.
                            SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy.MM.dd");
                            SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");
                            sdf_date.setTimeZone(TimeZone.getTimeZone("GMT"));
                            sdf_time.setTimeZone(TimeZone.getTimeZone("GMT"));
                            if (ipblock != null) {
                                mUpateArrayList = new ArrayList<>();
                                boolean bContinue = true;
                                int index = 0;
                                // Elements are keyed "0", "1" and so on. The first missing key
                                // throws and ends the loop. Any element with a missing or
                                // non-numeric field also throws: that element and all later ones
                                // are dropped.
                                while (bContinue) {
                                    try {
                                        JSONObject elem = ipblock.getJSONObject(String.valueOf(index));

                                        iptimeCAM_settings.IPBLockElem ipBlockElem = new iptimeCAM_settings.IPBLockElem();
                                        ipBlockElem.blockIP = elem.getString("blockip");
                                        String strTimeStamp = elem.getString("timestamp");
                                        long l_ts = Long.parseLong(strTimeStamp);
                                        Date d = new Date();
                                        d.setTime(l_ts * 1000);
                                        ipBlockElem.blockDate = sdf_date.format(d);
                                        ipBlockElem.blockTime = sdf_time.format(d);
                                        ipBlockElem.flag = elem.getInt("flag");
                                        ipBlockElem.status = elem.getInt("status");
                                        boolean bBlocking = ipBlockElem.status == 1;

                                        // The default icon comes from status, with 1 treated as
                                        // blocking. The flag 256 case below overrides it, and a
                                        // flag outside the listed cases keeps it with empty reason
                                        // text.
                                        ipBlockElem.block_icon_id = bBlocking ? R.drawable.blocking : R.drawable.allow_after_block;
                                        String reasonStr = "";
                                        //256 : 상시
                                        //17 : 1시간
                                        //33 : 1일
                                        switch (ipBlockElem.flag) {
                                            case 256:
                                                reasonStr = bBlocking ? "항상 차단" : "차단 후 허용";
                                                ipBlockElem.block_icon_id = bBlocking ? R.drawable.block_always : R.drawable.allow_after_block;
                                                break;
                                            case 16:
                                            case 17:
                                            case 18:
                                                reasonStr = bBlocking ? "1시간 차단중.." : "차단 후 허용";
                                                break;
                                            case 32:
                                            case 33:
                                            case 34:
                                                reasonStr = bBlocking ? "1일 차단중.." : "차단 후 허용";
                                                break;
                                        }

                                        ipBlockElem.blockContent = reasonStr;
                                        mUpateArrayList.add(ipBlockElem);
                                    } catch (Exception e) {
                                        bContinue = false;
                                    }
                                    index++;
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
                // A failed fetch, bad JSON or a missing IPBLOCK object leaves the list null,
                // turning success into the communication-failure code. An IPBLOCK object with no
                // elements still yields an empty list and success.
                if (mUpateArrayList == null)
                    nResultCode = -1;
            }
            noti_result(nResultCode);
        }

        /**
         * Builds the form body from checked rows numbered from 1. Two checked addresses A and B in
         * block mode give ...&ip_1=A&ip_2=B&count=2&value=256; remove mode sends value=0 instead.
         */
        String set_ip_block(String destAddr, boolean bAll) {
            String url_str = destAddr + "/cgi/iux_set.cgi";
            StringBuilder sb_str = new StringBuilder();
            sb_str.append("tmenu=camera&smenu=rtsp_setup&service_name=ApplyRemove");
            int nCount = 0;
            for (iptimeCAM_settings.IPBLockElem e : mBlockArray) {
                if (e != null && e.bChecked) {
                    nCount++;
                    sb_str.append(String.format("&%s=%s", String.format("ip_%d", nCount), e.blockIP));
                }
            }
            sb_str.append("&count=" + nCount);
            sb_str.append("&value=" + (bAll ? 0 : 256));
            // 15000 goes through postQuery as the second timeout argument of each POST it makes.
            return postQuery(url_str, sb_str.toString(), 15000);
        }

        String update_ip_block_list(String destAddr) {
            // A GET of the rtsp_setup config; run expects a JSON body with an IPBLOCK object keyed
            // by index.
            String url_str = destAddr + "/cgi/iux_get.cgi" + "?tmenu=camera&smenu=rtsp_setup&act=config";
            return iptimeCamConnection.sendViaHttpURLConnection(url_str, 10000, 15000, mMain.mCurrentCamObj.m_session_id);
        }

        String postQuery(String destAddr, String queryData, int nTimeout) {
            // The session id is re-read via getSetNASSession(0, ...) before each post; a refreshed
            // id is written back below with getSetNASSession(1, ...).
            mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);
            String resultStr = iptimeCamConnection.sendviaHttpURLConnectionPost(destAddr,
                    queryData, 12000, nTimeout, mMain.mCurrentCamObj.m_session_id);
            if (resultStr != null) {
                // On a session_timeout marker, the session is refreshed and the post is retried
                // once. need_captcha is returned as is. fail is returned unchanged and counts as a
                // failed setting. A null refresh result yields null, which run treats as a
                // communication failure.
                if (resultStr.contains("//session_timeout")) {
                    resultStr = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);
                    if (resultStr != null) {
                        if (resultStr.equals("need_captcha"))
                            return "need_captcha";
                        if (!resultStr.equals("fail")) {
                            mMain.mCurrentCamObj.m_session_id = resultStr;
                            MainActivity.getSetNASSession(1, mMain.mCurrentCamObj, resultStr);
                            resultStr = iptimeCamConnection.sendviaHttpURLConnectionPost(destAddr,
                                    queryData, 12000, nTimeout, mMain.mCurrentCamObj.m_session_id);
                        }
                    }
                }
            }
            return resultStr;
        }
    }
}
