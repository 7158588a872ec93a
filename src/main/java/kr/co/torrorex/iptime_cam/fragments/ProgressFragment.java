/*
 * Waits for the newly set-up camera to appear on the local network and then logs in to it.
 * onCreateView starts a DiscoverThread that runs NetworkUtils.discoverDevices with a shared cancel
 * signal, and each result list comes back to onDiscoveredResult. That method looks for the camera
 * whose serial matches the random key shown earlier in the QR code, logs in with the saved id and
 * password, reads firmware and network details into iptimeSettings and moves to page 8. Otherwise
 * it retries discovery until 60 seconds have passed since mStartTime, then shows a failure view
 * with retry and restart buttons. onDestroyView sets bCanceled and the signal so late results are
 * dropped.
 */
package kr.co.torrorex.iptime_cam.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.NetworkUtils;
import kr.co.torrorex.iptime_cam.NewCAM_ipTIME;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.ipCAM_Obj;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;
import kr.co.torrorex.iptime_cam.utils.OnWSDiscoverResult;
import kr.co.torrorex.iptime_cam.utils.iptimeSettings;

import org.json.JSONObject;

public class ProgressFragment extends Fragment implements View.OnClickListener, OnWSDiscoverResult {
    /**
     * Host activity, set in onAttach; used for page moves, for the back button and for posting
     * work to the UI thread.
     */
    NewCAM_ipTIME mBase = null;
    ImageView waiting_img, guide_img, noti_img;
    TextView tv_desc_1, tv_desc_2, tv_research_desc;
    Button research_btn, next_confirm_btn, wireless_check_btn, begin_again_btn;
    RelativeLayout wireless_confirm_layout, progress_layout;
    /**
     * Wall-clock start of the current search window; only onCreateView and the research button
     * reset it, so automatic retries share one 60-second window.
     */
    long mStartTime;

    /**
     * Signal passed to discoverDevices; each DiscoverThread creates a fresh one, and onDestroyView
     * flags it.
     */
    NetworkUtils.CancelSignal cancelSinal;
    /**
     * Set when the view is destroyed; onDiscoveredResult and the posted retry check it so nothing
     * runs against a view that is gone.
     */
    boolean bCanceled = false;

    DiscoverThread mDiscoverThread;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        this.mBase = (NewCAM_ipTIME) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_progress, container, false);

        waiting_img = (ImageView) v.findViewById(R.id.waiting_img);
        Glide.with(mBase).asGif().load(R.drawable.new_loading_big).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(waiting_img);

        noti_img = (ImageView) v.findViewById(R.id.noti_img);

        tv_desc_1 = (TextView) v.findViewById(R.id.tv_desc_1);
        tv_desc_2 = (TextView) v.findViewById(R.id.tv_desc_2);
        tv_research_desc = (TextView) v.findViewById(R.id.tv_research_desc);

        research_btn = (Button) v.findViewById(R.id.research_btn);
        research_btn.setOnClickListener(this);

        begin_again_btn = (Button) v.findViewById(R.id.begin_again_btn);
        begin_again_btn.setOnClickListener(this);

        progress_layout = (RelativeLayout) v.findViewById(R.id.progress_layout);
        wireless_confirm_layout = (RelativeLayout) v.findViewById(R.id.wireless_confirm_layout);

        next_confirm_btn = (Button) v.findViewById(R.id.next_confirm_btn);
        wireless_check_btn = (Button) v.findViewById(R.id.wireless_check_btn);
        next_confirm_btn.setOnClickListener(this);
        wireless_check_btn.setOnClickListener(this);

        // networkType 1 shows the wireless confirmation screen first, and progress appears only
        // after next_confirm_btn. Discovery is started below in both cases, so the search and its
        // timer begin while the confirmation screen is still up.
        boolean b_wireless = (iptimeSettings.networkType == 1);
        wireless_confirm_layout.setVisibility(b_wireless ? View.VISIBLE : View.INVISIBLE);
        progress_layout.setVisibility(b_wireless ? View.INVISIBLE : View.VISIBLE);

        // In the wired case the back button is hidden at once, as the next_confirm_btn handler
        // does for the wireless case.
        if (!b_wireless) {
            mBase.hideMainBackButton();
        }

        guide_img = (ImageView) v.findViewById(R.id.guide_img);
        // MODEL_ID 1 picks the connected_c200e picture; any other value keeps the default.
        int res = R.drawable.connected;
        if (iptimeSettings.MODEL_ID == 0) res = R.drawable.connected;
        else if (iptimeSettings.MODEL_ID == 1) res = R.drawable.connected_c200e;

        guide_img.setImageResource(res);

        mStartTime = System.currentTimeMillis();

        startDiscovery();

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

        if (cancelSinal != null) {
            cancelSinal.bCancel = true;
        }

        // Set even when no signal exists yet, so a discovery result that arrives later is ignored.
        bCanceled = true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.next_confirm_btn:
                wireless_confirm_layout.setVisibility(View.INVISIBLE);
                progress_layout.setVisibility(View.VISIBLE);

                mBase.hideMainBackButton();

                break;

            case R.id.wireless_check_btn:
                mBase.movePage(3);
                break;

            case R.id.begin_again_btn:
                // Clears the saved settings before returning to page 0 so the setup starts over.
                iptimeSettings.clearValue();
                mBase.movePage(0);
                break;

            case R.id.research_btn:
                // A manual retry opens a new 60-second window.
                mStartTime = System.currentTimeMillis();
                startDiscovery();
                break;
        }
    }

    /**
     * Resets the screen to the waiting state and launches a new DiscoverThread; bCanceled is
     * cleared so this run's results are handled.
     */
    void startDiscovery() {
        tv_research_desc.setVisibility(View.INVISIBLE);
        research_btn.setVisibility(View.INVISIBLE);
        begin_again_btn.setVisibility(View.GONE);
        noti_img.setVisibility(View.INVISIBLE);
        tv_desc_1.setText(R.string.progress_waiting);
        tv_desc_1.setTextColor(Color.parseColor("#000000"));
        tv_desc_2.setVisibility(View.VISIBLE);
        waiting_img.setVisibility(View.VISIBLE);

        bCanceled = false;
        mDiscoverThread = new DiscoverThread();
        mDiscoverThread.start();
    }

    @Override
    public void onDiscoveredResult(final ArrayList<ipCAM_Obj> mList) {
        // Drops results that arrive after the view was destroyed.
        if (bCanceled == true) return;

        if (mList != null && mList.size() > 0) {
            // Stays 0 if the saved key is not numeric.
            long onvif_key = 0;
            try {
                // The key is also compared as a number, so a serial of "42" matches the key "0042"
                // from the QR code.
                onvif_key = Long.parseLong(iptimeSettings.onVIF_random_key);
            } catch (Exception e) {
            }

            for (ipCAM_Obj obj : mList) {
                long serial = 0;
                try {
                    serial = Long.parseLong(obj.efm_onvif_serial);
                } catch (Exception e) {
                }

                // A camera matches when its serial equals the key as text or as a number, it
                // reports efm_default_admin 0 and it has an address. The first match that logs in
                // and returns readable info wins.
                if ((obj.efm_onvif_serial.equals(iptimeSettings.onVIF_random_key) == true || onvif_key == serial) && (obj.efm_default_admin == 0 && obj.ipCamAddr != null)) {
                    iptimeSettings.cameraModel = obj.modelName;

                    iptimeSettings.ip_addr = obj.ipCamAddr;
                    iptimeSettings.http_port = obj.efm_http_port;
                    if (iptimeSettings.http_port <= 0 || iptimeSettings.http_port > 65535) {
                        iptimeSettings.http_port = 80;
                    }

                    String settings_url = "";
                    if (iptimeSettings.http_port == 80) {
                        settings_url = "http://" + iptimeSettings.ip_addr;
                    } else {
                        settings_url = String.format("http://%s:%d", iptimeSettings.ip_addr, iptimeSettings.http_port);
                    }

                    String my_id = iptimeSettings.id;
                    String my_pw = iptimeSettings.pw; //*** 사용자가 입력한 비번

                    // Login runs synchronously inside this callback; null or "fail" means the loop
                    // goes on to the next camera in the list.
                    String session = iptimeCamConnection.Login(false, settings_url, my_id, my_pw, null, null);

                    if (session != null && !session.equals("fail")) {
                        iptimeSettings.sessionKey = session;

                        String jsonStr = iptimeCamConnection.get_iptimecam_info(settings_url, iptimeSettings.sessionKey);

                        if (jsonStr != null) {
                            try {
                                JSONObject json = new JSONObject(jsonStr);
                                // A missing key or a non-numeric RTSPPort throws into the empty
                                // catch, which also moves on to the next camera.
                                iptimeSettings.firm_version = json.getJSONObject("CAMINFO").getString("Firmware");
                                json = json.getJSONObject("NETINFO");
                                int rtsp_port = Integer.parseInt(json.getString("RTSPPort"));
                                String host_name = json.getString("HostName");
                                String stream_url = json.getString("RTSPURL0");

                                int SUCCESS = rtsp_port;

                                // A port of 0 or less is replaced by the RTSP default of 554.
                                if (SUCCESS <= 0) {
                                    rtsp_port = 554;
                                }

                                if (stream_url != null && stream_url.length() > 0) {
                                    // keep only the last path segment of the stream URL
                                    int index = stream_url.lastIndexOf('/');
                                    if (index != -1) {
                                        stream_url = stream_url.substring(index + 1).trim();
                                    }
                                }

                                // the parsed stream name is replaced by a fixed one
                                stream_url = "stream_ch00_0";

                                iptimeSettings.rtsp_port = rtsp_port;
                                iptimeSettings.onVIF_stream_url = stream_url;
                                iptimeSettings.internalName = host_name;
                                if (iptimeSettings.cameraModel != null) {
                                    String camName = iptimeSettings.cameraModel.toLowerCase();

                                    // Corrects MODEL_ID from the reported model name: 0 becomes 1
                                    // for a name ending in c200e, and 1 becomes 0 for a name
                                    // ending in c200.
                                    if (iptimeSettings.MODEL_ID == 0 && camName.endsWith("c200e")) {
                                        iptimeSettings.MODEL_ID = 1;
                                    } else if (iptimeSettings.MODEL_ID == 1 && camName.endsWith("c200")) {
                                        iptimeSettings.MODEL_ID = 0;
                                    }
                                }

                                // The page change is posted to the UI thread; the return then ends
                                // the loop and skips the retry logic.
                                mBase.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBase.movePage(8);
                                    }
                                });

                                return;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }

        // Reached when no camera matched or every login or info request failed.
        if (bCanceled == false) {
            // For example, a list arriving 45000 ms after mStartTime starts another search, while
            // one arriving at 61000 ms brings up the failure view.
            long gap = System.currentTimeMillis() - mStartTime;
            if (gap <= 60000) {
                mBase.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view may have been destroyed before this
                        // runnable runs.
                        if (bCanceled == true) return;
                        startDiscovery();
                    }
                });
            }
            else {
                // Failure view: hides the spinner and shows the research and begin-again buttons.
                mBase.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waiting_img.setVisibility(View.INVISIBLE);
                        tv_desc_2.setVisibility(View.GONE);
                        noti_img.setVisibility(View.VISIBLE);
                        tv_research_desc.setVisibility(View.VISIBLE);
                        research_btn.setVisibility(View.VISIBLE);
                        begin_again_btn.setVisibility(View.VISIBLE);
                        tv_desc_1.setText(R.string.progress_not_searched_1);
                        tv_desc_1.setTextColor(Color.parseColor("#8D8D8D"));
                    }
                });
            }
        }
    }

    /**
     * Runs the blocking discovery off the UI thread; results reach onDiscoveredResult because this
     * fragment is passed in as the listener.
     */
    class DiscoverThread extends Thread {
        @Override
        public void run() {
            // The field is replaced on every run, so onDestroyView flags the most recently started
            // search.
            cancelSinal = new NetworkUtils.CancelSignal();
            cancelSinal.bCancel = false;

            NetworkUtils.discoverDevices(ProgressFragment.this, false, cancelSinal);
        }
    }
}
