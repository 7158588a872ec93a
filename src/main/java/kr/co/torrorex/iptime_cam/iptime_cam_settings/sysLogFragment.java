/*
 * Shows a camera's system log in a list, lets the user switch logging on or off and delete the log
 * on the camera. When the view is created, the list starts from the log held in the activity's
 * settings, and a background poller then fetches the log every 3 seconds and swaps the parsed rows
 * in on the UI thread. A separate action thread posts the run/stop or delete command, and its
 * outcome is reported back on the UI thread. Both threads read the camera object from the activity
 * and may replace its session id after a refresh; the adapter always renders whatever list
 * mArrayLogs currently points to.
 */
package kr.co.torrorex.iptime_cam.iptime_cam_settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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

import org.json.JSONObject;

public class sysLogFragment extends Fragment implements View.OnClickListener {

    MainActivity mMain;
    ListView list_log;
    LinearLayout log_run_layout, log_stop_layout, log_delete_layout;
    ImageView img_log_run, img_log_stop;
    Button apply_btn;
    TextView tv_log_state;

    /**
     * Holds the most recent apply or delete request, so cancelPrevThread can flag it.
     */
    ActionThread mActionThread = null;
    PeriodThread periodThread = null;

    public static class LogInfo {
        public String logTime;
        public String contents;
    }
    /**
     * The list the adapter draws. The poller replaces the reference wholesale rather than editing
     * it in place, so the adapter sees each new snapshot after notifyDataSetChanged.
     */
    ArrayList<LogInfo> mArrayLogs = null;
    /**
     * Pending run/stop choice; it only reaches the camera when Apply is pressed, and
     * settings.log_status is updated only after that request succeeds.
     */
    boolean mbsysLog_enabled = true;
    logListAdapter listAdapter;

    int countOfLog = 0;

    public sysLogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, or this cast throws; every network and UI helper below is
        // reached through mMain.
        mMain = (MainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.iptime_setting_syslog_fragment, container, false);

        if(mArrayLogs == null)
            mArrayLogs = new ArrayList<LogInfo>();

        list_log = (ListView)v.findViewById(R.id.list_log);
        log_run_layout = (LinearLayout)v.findViewById(R.id.log_run_layout);
        img_log_run = (ImageView)v.findViewById(R.id.img_log_run);
        log_stop_layout = (LinearLayout)v.findViewById(R.id.log_stop_layout);
        img_log_stop = (ImageView)v.findViewById(R.id.img_log_stop);
        apply_btn = (Button)v.findViewById(R.id.apply_btn);
        tv_log_state = (TextView)v.findViewById(R.id.tv_log_state);
        log_delete_layout = (LinearLayout)v.findViewById(R.id.log_delete_layout);

        log_run_layout.setOnClickListener(this);
        log_stop_layout.setOnClickListener(this);
        apply_btn.setOnClickListener(this);
        log_delete_layout.setOnClickListener(this);

        listAdapter = new logListAdapter(mMain);
        list_log.setAdapter(listAdapter);

        // Shares the activity's log list rather than copying it, so the first screen shows the
        // last known rows before the first poll returns.
        mArrayLogs = mMain.settings.array_log;
        listAdapter.notifyDataSetChanged();

        if(mMain.settings.log_status == 1)
            mbsysLog_enabled = true;
        else
            mbsysLog_enabled = false;

        // Until the first poll arrives, the denominator is the stored log_max_count; later it
        // comes from the camera's maxCount.
        String strLogState = String.format("로그갯수: %d/%d", mArrayLogs.size(), mMain.settings.log_max_count);
        tv_log_state.setText(strLogState);

        set_log_run();

        // A fresh poller is started each time the view is created; cancelPrevThread stops it when
        // the view is destroyed.
        periodThread = new PeriodThread();
        periodThread.start();

        return v;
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
        if(mMain.settings.array_log != null)
            mMain.settings.array_log.clear();

        super.onDestroyView();

        // The action thread is only flagged, so its pending result is dropped by noti_result, and
        // its progress is hidden. The poll thread is also interrupted to cut its 3-second sleep
        // short.
        cancelPrevThread();
    }

    void set_log_run() {
        // The two radio images are always opposite, so exactly one of run or stop shows as
        // selected.
        img_log_run.setImageResource(mbsysLog_enabled ? R.drawable.ic_radio_on : R.drawable.ic_radio_off);
        img_log_stop.setImageResource(mbsysLog_enabled ? R.drawable.ic_radio_off : R.drawable.ic_radio_on);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();

        switch(vid)
        {
            // Run and stop only change the local flag and the radios; nothing is sent to the
            // camera here.
            case R.id.log_run_layout:
                mbsysLog_enabled = true;
                set_log_run();
                break;
            case R.id.log_stop_layout:
                mbsysLog_enabled = false;
                set_log_run();
                break;
            case R.id.log_delete_layout:
                // Mode 1 asks the camera to delete its log, and mode 0 sends the current run/stop
                // flag.
                doAction(1);
                break;
            case R.id.apply_btn:
                doAction(0);
                break;
        }
    }

    void cancelPrevThread() {
        if(mActionThread != null && mActionThread.isAlive()) {
            mActionThread.setStop();
            mMain.hideProgress();
            mActionThread = null;
        }

        if(periodThread != null && periodThread.isAlive()) {
            // Setting the flag alone would leave the poller asleep for up to 3 seconds, and the
            // interrupt wakes it so the loop can exit.
            periodThread.setStop();
            periodThread.interrupt();
        }
    }

    /**
     * Shows a progress dialog whose title depends on the mode, then runs the request off the UI
     * thread; the dialog is hidden later by noti_result or cancelPrevThread.
     */
    void doAction(int mode) {
        String title = "";
        if(mode == 0)
            title = mbsysLog_enabled ? "로그를 실행 중 입니다" : "로그를 중지 중 입니다";
        else if(mode == 1)
            title = "로그를 삭제 중 입니다";

        mMain.showProgress(title);

        mActionThread = new ActionThread(mode);
        mActionThread.start();
    }

    class PeriodThread extends Thread {
        private boolean bStop;
        /**
         * True from the moment a UI update is posted until it has run on the UI thread, so the
         * next poll waits for the previous update instead of stacking them.
         */
        private boolean mbMainProcessing;

        public void setStop() { bStop = true; }

        @Override
        public void run() {
            mbMainProcessing = false;

            // A camera reached from outside uses its DDNS host name and external port, otherwise
            // its local address and local port.
            String url = mMain.mCurrentCamObj.iptimeCAM_connected_external ?
                    String.format("http://%s.iptimecam.com:%d",
                            mMain.mCurrentCamObj.iptimeCAM_ddns_host,
                            mMain.mCurrentCamObj.iptimeCAM_ext_http_port) :
                    String.format("http://%s:%d",
                            mMain.mCurrentCamObj.ipCamAddr,
                            mMain.mCurrentCamObj.iptimeCAM_http_port);
            url += "/cgi/iux_get.cgi?tmenu=camera&smenu=log&act=config";

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Timestamps are formatted in GMT, not the device zone.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));

            while (!bStop && !isInterrupted()) {
                // Waits in 1-second steps while the last posted update is still pending.
                while (mbMainProcessing && !bStop) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }

                String line = iptimeCamConnection.sendViaHttpURLConnection(url, 10000, 10000, mMain.mCurrentCamObj.m_session_id);

                // On a session timeout the session is refreshed once and the request retried with
                // the new id. If the refresh yields null, need_captcha or fail, that value is left
                // in line, the JSON parse below throws, and this cycle shows nothing new.
                if(line != null && line.contains("//session_timeout") ) {
                    line = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);

                    if (line == null || line.equals("need_captcha") || line.equals("fail")) {
                    } else {
                        mMain.mCurrentCamObj.m_session_id = line;
                        MainActivity.getSetNASSession(1, mMain.mCurrentCamObj, line);

                        line = iptimeCamConnection.sendViaHttpURLConnection(url, 10000, 10000, mMain.mCurrentCamObj.m_session_id);
                    }
                }

                try {
                    if (line != null) {
                        ArrayList<LogInfo> list = new ArrayList<LogInfo>();

                        JSONObject root = new JSONObject(line);
                        JSONObject sysloginfo = root.getJSONObject("sysloginfo");
                        int maxCount = sysloginfo.getInt("maxCount");

                        JSONObject history = root.getJSONObject("history");
                        LogInfo logInfo;
                        // Rows are keyed row1 to rowN, where N is maxCount, and the loop stops at
                        // the first missing key. For example, maxCount 100 with only row1 to row3
                        // present gives three entries and the label 3/100.
                        for(int i=1;i<=maxCount;i++) {
                            String row = String.format("row%d", i);
                            JSONObject obj;
                            try {
                                obj = history.getJSONObject(row);
                            } catch (Exception e) {
                                break;
                            }

                            logInfo = new LogInfo();

                            String timeStamp = obj.getString("timestamp");
                            // A timestamp starting with '*' is shown as asterisks instead of being
                            // parsed as a number.
                            if(timeStamp.charAt(0) == '*')
                                logInfo.logTime = "*****";
                            else {
                                long timeStamp_long = Long.parseLong(timeStamp);
                                Date date = new Date();
                                // The camera sends seconds, so they are scaled to milliseconds;
                                // for example, 60 becomes 60000 ms and formats as 1970-01-01
                                // 00:01:00.
                                date.setTime(timeStamp_long*1000);

                                logInfo.logTime = df.format(date);
                            }

                            logInfo.contents = obj.getString("message");

                            list.add(logInfo);
                        }

                        updateUI(list, maxCount);
                    }
                }
                catch (Exception e) {
                }

                try {
                    Thread.sleep(3000);
                } catch(Exception e) {}
            }
        }

        /**
         * Publishes a parsed batch on the UI thread. The flag is raised before posting and lowered
         * inside the runnable even when the poller was stopped, so the wait loop in run never
         * hangs on a skipped update.
         */
        void updateUI(ArrayList<LogInfo> logs, int maxCount) {
            mbMainProcessing = true;
            mMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!bStop) {
                        String strLogState = String.format("로그갯수: %d/%d", logs.size(), maxCount);
                        tv_log_state.setText(strLogState);

                        mArrayLogs = logs;
                        listAdapter.notifyDataSetChanged();
                    }

                    mbMainProcessing = false;
                }
            });
        }
    }

    /**
     * Sends one apply or delete command and reports a result code to noti_result: 0 when the reply
     * contains ok, 1 when the session refresh returns null, -5 when a captcha is needed, and -1
     * for any other failure.
     */
    class ActionThread extends Thread {
        private boolean bStop;
        private int mode;

        public ActionThread(int mode) {
            bStop = false;
            this.mode = mode;
        }
        public void setStop() { bStop = true; }

        void noti_result(int errCode)
        {
            // A cancelled action posts nothing, so no popup or list change appears after the user
            // has left the screen.
            if(bStop)
                return;

            mMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMain.hideProgress();

                    switch(errCode){
                        case 0:
                            if(mode == 0)
                            {
                                // The stored status follows the flag only on success, so a failed
                                // apply leaves the saved setting as it was.
                                mMain.settings.log_status = mbsysLog_enabled ? 1 : 0;
                                mMain.noti_popup(mMain.getString(R.string.notification), "설정이 완료 되었습니다.", 0, null);
                            }
                            else if(mode == 1)
                            {
                                // After a successful delete, the local list is emptied at once
                                // rather than waiting for the next poll.
                                if(mArrayLogs != null)
                                    mArrayLogs.clear();

                                String strLogState = String.format("로그갯수: %d/%d", mArrayLogs.size(), mMain.settings.log_max_count);
                                tv_log_state.setText(strLogState);
                                listAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 1:
                            mMain.noti_popup(mMain.getString(R.string.notification), "설정에 실패하였습니다.", 0, null);
                            break;
                        case -5:
                            // A captcha result hands control to the settings manager's captcha
                            // screen instead of showing a popup.
                            mMain.settingManager.showCaptchaUI();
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
            String url = mMain.mCurrentCamObj.iptimeCAM_connected_external ?
                    String.format("http://%s.iptimecam.com:%d",
                            mMain.mCurrentCamObj.iptimeCAM_ddns_host,
                            mMain.mCurrentCamObj.iptimeCAM_ext_http_port) :
                    String.format("http://%s:%d",
                            mMain.mCurrentCamObj.ipCamAddr,
                            mMain.mCurrentCamObj.iptimeCAM_http_port);
            url += "/cgi/iux_set.cgi";

            StringBuilder postData = new StringBuilder("");
            postData.append("tmenu=camera&smenu=log&service_name=");
            // Mode 0 posts service_name=Apply with run=1 or run=0; mode 1 posts
            // service_name=ApplyRemove.
            if(mode == 0) {
                postData.append("Apply&run=");
                postData.append(mbsysLog_enabled ? "1" : "0");
            } else if(mode == 1) {
                postData.append("ApplyRemove");
            }

            // session_id를 얻는다.
            mMain.mCurrentCamObj.m_session_id = MainActivity.getSetNASSession(0, mMain.mCurrentCamObj, null);
            // The POST allows 15 seconds for the reply, compared with 10 seconds for the poller's
            // GET.
            String line = iptimeCamConnection.sendviaHttpURLConnectionPost(url, postData.toString(), 10000, 15000, mMain.mCurrentCamObj.m_session_id);

            if(line != null && line.contains("//session_timeout") ) {
                line = iptimeCamConnection.sessionRefresh(mMain.mCurrentCamObj);

                if (line != null) {
                    if (line.equals("need_captcha")) {
                        noti_result(-5);
                        return;
                    } else if(line.equals("fail")) {
                        noti_result(-1);
                        return;
                    } else {
                        mMain.mCurrentCamObj.m_session_id = line;
                        // The refreshed id is both kept on the camera object and passed to
                        // getSetNASSession with 1, and then the same POST is sent once more.
                        MainActivity.getSetNASSession(1, mMain.mCurrentCamObj, line);
                        line = iptimeCamConnection.sendviaHttpURLConnectionPost(url, postData.toString(), 10000, 15000, mMain.mCurrentCamObj.m_session_id);
                    }
                } else {
                    noti_result(1);
                    return;
                }
            }

            // A reply counts as success only if its text contains ok; a null reply or any other
            // text gives -1.
            noti_result(line != null && line.contains("ok") ? 0 : -1);
        }
    }

    class Holder {
        TextView tv_log_time, tv_log_content;
    }

    /**
     * Reads mArrayLogs on every call instead of keeping its own copy, so swapping the fragment's
     * reference and notifying is enough to redraw.
     */
    class logListAdapter extends BaseAdapter {
        private Context mContext;

        public logListAdapter(Context context) {
            super();
            mContext = context;
        }

        @Override
        public int getCount() {
            return mArrayLogs != null ? mArrayLogs.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are never looked up through getItem; getView reads mArrayLogs directly and uses
            // the position as the id.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A recycled row keeps its Holder in the view tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.iptime_setting_syslog_list_item, null);

                holder = new Holder();
                holder.tv_log_time = (TextView) convertView.findViewById(R.id.tv_log_time);
                holder.tv_log_content = (TextView) convertView.findViewById(R.id.tv_log_content);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            LogInfo logInfo = mArrayLogs.get(position);

            holder.tv_log_time.setText(logInfo.logTime);
            holder.tv_log_content.setText(logInfo.contents);

            return convertView;
        }
    }
}
