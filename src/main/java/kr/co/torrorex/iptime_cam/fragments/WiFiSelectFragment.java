/*
 * Lets the user pick the Wi-Fi network the camera should join. startScan shows a waiting view and
 * runs a ScanThread, which fills a local list through Utils.getWiFiAP_List and sorts it. Unless
 * stopped, the thread posts that list to the UI thread to replace mList and refresh the ListView.
 * Tapping a row records its index in mCurrentSelected and enables the select button, which stores
 * that SSID in iptimeSettings.changed_ssid and moves to page 3. mList survives view recreation,
 * and a running scan is stopped when a new one starts or the view is destroyed.
 */
package kr.co.torrorex.iptime_cam.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.torrorex.iptime_cam.NewCAM_ipTIME;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.utils.Utils;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

public class WiFiSelectFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    NewCAM_ipTIME mBase = null;
    LinearLayout research_layout, scan_wait_layout;
    ListView listView;
    Button select_btn;

    wifiListAdapter mListAdapter;
    /**
     * Changed only on the UI thread; the scan thread hands its results over through a posted
     * runnable.
     */
    ArrayList<String> mList;

    ImageView waiting_img;

    ScanThread mScanThread;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mBase = (NewCAM_ipTIME) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_wifi_ap, container, false);

        // Created once per fragment instance, so names from an earlier scan remain while a new
        // scan runs.
        if (mList == null) mList = new ArrayList();

        research_layout = (LinearLayout) v.findViewById(R.id.research_layout);
        research_layout.setOnClickListener(this);

        select_btn = (Button) v.findViewById(R.id.select_btn);
        select_btn.setOnClickListener(this);

        scan_wait_layout = (LinearLayout) v.findViewById(R.id.scan_wait_layout);
        listView = (ListView) v.findViewById(R.id.wifi_list);
        mListAdapter = new wifiListAdapter(mBase);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        mListAdapter.notifyDataSetChanged();

        // Background colour of the highlighted row, read by getView.
        mSelectedColor = Color.parseColor("#E8F2D3");

        waiting_img = v.findViewById(R.id.waiting_img);
        Glide.with(mBase).asGif().load(R.drawable.new_loading_small).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(waiting_img);

        startScan();

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stopping only suppresses the UI update; a scan call already in progress still finishes
        // on its own thread.
        if (mScanThread != null && mScanThread.isAlive()) {
            mScanThread.setStop();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.research_layout:
                // Taps while a scan is still running are ignored.
                if (mScanThread != null && mScanThread.isAlive()) {
                    return;
                }

                startScan();
                break;

            case R.id.select_btn:
                // Guards against no selection (-1) and against an index past the end of the list.
                if (mCurrentSelected >= 0 && mCurrentSelected < mList.size()) {
                    iptimeSettings.changed_ssid = mList.get(mCurrentSelected);
                    mBase.movePage(3);
                }
                break;
        }
    }

    /**
     * Index of the highlighted row, where -1 means none. startScan resets it, so the button stays
     * disabled until a new tap.
     */
    int mCurrentSelected = -1;
    int mSelectedColor = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mCurrentSelected != position) {
            // The button is disabled when a scan starts; the first tap on a row enables it and
            // restores its black text.
            if (select_btn.isEnabled() == false) {
                select_btn.setTextColor(Color.parseColor("#000000"));
                select_btn.setEnabled(true);
            }

            mCurrentSelected = position;
            // Redraws the rows so the highlight follows the new position.
            mListAdapter.notifyDataSetChanged();
        }
    }


    class wifiListAdapter extends BaseAdapter {
        private Context mContext;

        public wifiListAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder mHolder = null;
            // Reuses row views; the Holder stored as the tag saves repeated findViewById calls.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.fragment_select_wifi_ap_listitem, null);
                mHolder = new Holder();
                mHolder.img_checked = convertView.findViewById(R.id.img_checked);
                mHolder.tv_ssid = (TextView) convertView.findViewById(R.id.tv_ssid);

                convertView.setTag(mHolder);
            } else {
                mHolder = (Holder) convertView.getTag();
            }

            mHolder.tv_ssid.setText(mList.get(position));

            // The check mark shows the SSID already saved in the settings, which can differ from
            // the highlighted row.
            boolean checked = (iptimeSettings.changed_ssid != null && mList.get(position).equals(iptimeSettings.changed_ssid));
            mHolder.img_checked.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);

            convertView.setBackgroundColor((mCurrentSelected == position) ? mSelectedColor : Color.WHITE);

            return convertView;
        }
    }

    class Holder {
        ImageView img_checked;
        TextView tv_ssid;
    }

    private void startScan() {
        mCurrentSelected = -1;
        scan_wait_layout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);

        select_btn.setTextColor(Color.parseColor("#ABB09B"));
        select_btn.setEnabled(false);

        // An older scan that is still running is flagged so its late result cannot overwrite this
        // one.
        if (mScanThread != null && mScanThread.isAlive()) {
            mScanThread.setStop();
        }

        mScanThread = new ScanThread();
        mScanThread.start();
    }

    class ScanThread extends Thread {
        /**
         * Volatile so that a setStop from the UI thread is seen by the scanning thread.
         */
        private volatile boolean cancelled = false;

        ScanThread() {
            cancelled = false;
        }

        public void setStop() {
            cancelled = true;
        }

        @Override
        public void run() {
            final ArrayList<String> list = new ArrayList<String>();

            Utils.getWiFiAP_List(mBase, list);

            if (list.size() > 0) {
                // Plain natural String order, so uppercase names sort before lowercase ones; for
                // example, "Zeta" comes before "alpha".
                Collections.sort(list, new Comparator<String>() {
                    @Override
                    public int compare(String first, String duel) {
                        return first.compareTo(duel);
                    }
                });
            }

            // Checked once, after the blocking scan; a stop requested after this point does not
            // prevent the update.
            if (cancelled == false) {
                mBase.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The old names are replaced, not merged.
                        mList.clear();

                        if (list != null && list.size() > 0) {
                            for (String tempStr : list) {
                                mList.add(tempStr);
                            }
                        }

                        scan_wait_layout.setVisibility(View.INVISIBLE);
                        listView.setVisibility(View.VISIBLE);

                        // The local list is emptied after copying, since mList now holds the
                        // names.
                        list.clear();
                        mListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
