package kr.co.torrorex.iptime_cam;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import kr.co.torrorex.iptime_cam.utils.CheckVideo_Connectivity;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.NotifyTapped;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.iptime_cam.utils.OnRecordInterface;
import kr.co.torrorex.iptime_cam.utils.Swipe_noti;
import org.videolan.libvlc.IVLCVout;

public class PlayerFragment extends Fragment implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener,
        TextureView.SurfaceTextureListener, View.OnClickListener,
        OnNASRecordFileRetrieved, OnCaptchaLoginFinished, OnRecordInterface, NotifyTapped, Swipe_noti {
    PlayerActivity mPlayerActivity;
    protected NotiPopup mNotiPopup;

    LinearLayout video_loading_layout;
    TextView tv_video_loading;
    ImageView waiting;
    LinearLayout swipe_guide_layout;
    TextView tv_guide_loading;
    ImageView img_guide_waiting;

    public String mFilePath;
    private boolean bUse_Streaming_quality_HD;
    ImageButton btn_quality_iptime_streaming;
    CheckVideo_Connectivity checkVideo_connectivity;
    boolean mbFinished = false;
    boolean mbIsAcitvityOnForeground = false;
    private boolean mbVideoLoadOK = false;
    private boolean mbNowLoading = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean bipTIME_CAM = false;
    boolean bIs_pause_ui = false;
    String m_streaming_ip_addr = null;
    int m_streaming_port = -1;
    public ipCAM_Obj mCamObj;

    /**
     * Probes whether the cam's stream answers before the player is built. It tries the local
     * address first and, when one is configured, a remote one. On success the working address and
     * port are cached in m_streaming_ip_addr and m_streaming_port, so later runs skip address
     * lookup. The pre and post steps touch views and run on the main thread, while doInBackground
     * runs off it.
     */
    private class Check_Cam_Connectivity extends AsyncTask<Void, Void, Boolean> {
        private boolean bNeedCheckLocalAndRemoteAddress;
        private String strIPAddress;
        private int port;
        private boolean mbWrongAccountDetected = false;
        private ipCAM_Obj mCamObj;
        // constructor
        public Check_Cam_Connectivity(ipCAM_Obj target_cam_obj){
            mCamObj = target_cam_obj;
            strIPAddress = null;
            bNeedCheckLocalAndRemoteAddress = false;
            mbWrongAccountDetected = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mbNowLoading = true;
            mbVideoLoadOK = false;
            video_loading_layout.setVisibility(View.VISIBLE);
            // While the swipe guide shows, the main loading layout stays VISIBLE but at alpha 0,
            // and the spinner runs in the guide instead.
            boolean bGuideVisible = isViewVisibile(swipe_guide_layout);
            if (bipTIME_CAM){
                tv_video_loading.setText(bUse_Streaming_quality_HD ? "영상을 준비 중 입니다 (HD)" : "영상을 준비 중 입니다 (SD)");
                if (bGuideVisible)
                    tv_guide_loading.setText(bUse_Streaming_quality_HD ? "영상을 준비 중 입니다 (HD)" : "영상을 준비 중 입니다 (SD)");
                // Disabled and dimmed while probing; it is re-enabled only on success and only
                // when the UI is not paused.
                btn_quality_iptime_streaming.setEnabled(false);
                btn_quality_iptime_streaming.setAlpha((float) 0.3);
            }

            // Clearing first makes a repeated run restart the rotation.
            if (waiting.getAnimation() != null)
                waiting.clearAnimation();
            waiting.startAnimation(PlayerFragment.this.getRotationAni());

            if (bGuideVisible){
                video_loading_layout.setAlpha((float) 0.0);
                tv_guide_loading.setVisibility(View.VISIBLE);
                img_guide_waiting.setVisibility(View.VISIBLE);
                if (img_guide_waiting.getAnimation() != null)
                    img_guide_waiting.clearAnimation();
                img_guide_waiting.startAnimation(getRotationAni());
            }else{
                video_loading_layout.setAlpha((float) 1.0);
            }

            if (checkVideo_connectivity == null)
                checkVideo_connectivity = new CheckVideo_Connectivity();
            // A remote fallback is allowed only when its details are complete. For location 3 that
            // means a non-empty DDNS host and email; for location 2, a positive ext_port and a
            // non-empty nas_ext_ip.
            if (mCamObj.location == 3) {
                if (mCamObj.iptimeCAM_ddns_host != null && mCamObj.iptimeCAM_ddns_host.length() > 0 &&
                    mCamObj.iptimeCAM_email != null && mCamObj.iptimeCAM_email.length() > 0)
                    bNeedCheckLocalAndRemoteAddress = true;
            }else if (mCamObj.location == 2) {
                if (mCamObj.ext_port > 0 && mCamObj.nas_ext_ip != null && mCamObj.nas_ext_ip.length() > 0)
                    bNeedCheckLocalAndRemoteAddress = true;
            }
        }

        /**
         * Returns true only when the checker reports 0. A 401 sets mbWrongAccountDetected, which
         * stays set for the rest of the run and blocks the later fallbacks.
         */
        private boolean checkConnection(String strIPaddr, int nPort){
            int nConnectivity;
            String streaming_url = getStreamingUrl(mCamObj, strIPaddr, nPort);
            boolean bOK = true;
            if (mCamObj.nUseStreamHttp == 1)
                nConnectivity = checkVideo_connectivity.check_streaming_server(streaming_url);
            else
                nConnectivity = checkVideo_connectivity.check_rtsp_command(strIPaddr, nPort, mCamObj.strSource, mCamObj.mCam_ID, mCamObj.mCam_PW);
            if (nConnectivity != 0) {
                bOK = false;
                if (nConnectivity == 401)
                    mbWrongAccountDetected = true;
            }
            return bOK;
        }

        /**
         * Re-reads the DDNS registration for a cam last reached externally. The reply must split
         * on "/" into at least four fields, with fields 2 and 3 being the external HTTP and RTSP
         * ports; for example "a/b/8080/554" gives HTTP 8080 and RTSP 554. Returns 0 after caching
         * the new endpoint, and -1 on any failure.
         */
        int check_iptime_cam_ddns_changes(){
            String ret = iptimeCamConnection.get_ddns_register_info(mCamObj.iptimeCAM_ddns_host, mCamObj.iptimeCAM_email);
            if (ret != null && ret.length() > 0){
                String[] token = ret.split("/");
                if (token != null && token.length > 3){
                    int ext_http_port = -1;
                    int ext_rtsp_port = -1;
                    try{
                        ext_http_port = Integer.parseInt(token[2]);
                        ext_rtsp_port = Integer.parseInt(token[3]);
                    }catch (Exception ee){}

                    if (ext_http_port > 0 && ext_rtsp_port > 0) {
                        try {
                            // resolve the DDNS host to an IPv4 address, giving up after 8 seconds
                            InetAddress inet_addr = Executors.newSingleThreadExecutor().submit(new Callable<InetAddress>() {
                                @Override
                                public InetAddress call() {
                                    InetAddress inet_address = null;
                                    try {
                                        InetAddress[] inetAddress = InetAddress.getAllByName(mCamObj.iptimeCAM_ddns_host + ".iptimecam.com");
                                        if (inetAddress != null) {
                                            for (InetAddress address : inetAddress) {
                                                if (address instanceof Inet4Address)
                                                    return address;
                                            }
                                        }
                                    } catch (Exception ee) {
                                    }
                                    return inet_address;
                                }
                            }).get(8000, TimeUnit.MILLISECONDS);
                            if (inet_addr != null) {
                                String ip_addr = inet_addr.getHostAddress();
                                if (ip_addr != null) {
                                    if (checkConnection(ip_addr, ext_rtsp_port)) {
                                        m_streaming_ip_addr = ip_addr;
                                        m_streaming_port = ext_rtsp_port;
                                        // Only the HTTP port is stored on the cam object; the RTSP
                                        // port goes into the fragment's cached fields.
                                        if (mCamObj.iptimeCAM_ext_http_port != ext_http_port)
                                            mCamObj.iptimeCAM_ext_http_port = ext_http_port;
                                        return 0;
                                    }
                                }
                            }
                        } catch (Exception ee) {
                        }
                    }
                }
            }
            return -1;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // With a cached endpoint it is probed directly. The exception is location 3 reached
            // externally, where DDNS is read again in case the external address or ports moved.
            // This path skips the 500 ms minimum below.
            if (m_streaming_ip_addr != null && m_streaming_port != -1) {
                if (mCamObj.location == 3 && mCamObj.iptimeCAM_connected_external){
                    int retCode = check_iptime_cam_ddns_changes();
                    return retCode == 0 ? true : false;
                }
                return checkConnection(m_streaming_ip_addr, m_streaming_port);
            }
            InetAddress inet_addr = null;
            try {
                inet_addr = Executors.newSingleThreadExecutor().submit(new Callable<InetAddress>() {
                    @Override
                    public InetAddress call() {
                        InetAddress inet_address = null;
                        try {
                            InetAddress[] inetAddress = InetAddress.getAllByName(mCamObj.ipCamAddr);
                            if (inetAddress != null) {
                                for (InetAddress address : inetAddress) {
                                    if (address instanceof Inet4Address) {
                                        return address;
                                    }
                                }
                            }
                        } catch (Exception ee) {
                        }
                        return inet_address;
                    }
                }).get(8000, TimeUnit.MILLISECONDS);
                if (inet_addr == null){
                    if (bNeedCheckLocalAndRemoteAddress == false)
                        return false;
                }
                strIPAddress = inet_addr.getHostAddress();
            }catch (Exception ee){
                // A failed or timed-out lookup ends the run here unless a remote address can still
                // be tried.
                if (bNeedCheckLocalAndRemoteAddress == false)
                    return false;
            }
            if (strIPAddress == null){
                if (bNeedCheckLocalAndRemoteAddress == false)
                    return false;
            }
            // An empty local address lets the remote checks below still run.
            if (strIPAddress == null)
                strIPAddress = "";

            boolean bResult = false;
            long st_time = System.currentTimeMillis();
            if (mCamObj.location == 3) {
                // Cleared so the flag is true only when this run succeeds through DDNS.
                mCamObj.iptimeCAM_connected_external = false;
                port = mCamObj.iptimeCAM_rtsp_port;
                boolean bIsWiFiConnected = iptimeCamConnection.isConnectedWiFi(mPlayerActivity);
                // On Wi-Fi the local address is tried first; off Wi-Fi that try waits until after
                // the DDNS attempt.
                if (bIsWiFiConnected) {
                    if (checkConnection(strIPAddress, port)) {
                        return true;
                    }
                }

                if (bNeedCheckLocalAndRemoteAddress) {
                    String ret = iptimeCamConnection.get_ddns_register_info(mCamObj.iptimeCAM_ddns_host, mCamObj.iptimeCAM_email);
                    if (ret != null && ret.length() > 0) {
                        String[] token = ret.split("/");
                        if (token != null && token.length > 3) {
                            int ext_http_port = -1;
                            int ext_rtsp_port = -1;
                            try {
                                // Parsed into a temporary, so a bad RTSP field also leaves
                                // ext_http_port at -1 and both are rejected together.
                                int parsed_http_port = Integer.parseInt(token[2]);
                                ext_rtsp_port = Integer.parseInt(token[3]);
                                ext_http_port = parsed_http_port;
                            } catch (Exception ee) {
                            }

                            if (ext_http_port > 0 && ext_rtsp_port > 0) {
                                try {
                                    // resolve the DDNS host to an IPv4 address, giving up after 8 seconds
                                    inet_addr = Executors.newSingleThreadExecutor().submit(new Callable<InetAddress>() {
                                        @Override
                                        public InetAddress call() {
                                            InetAddress inet_address = null;
                                            try {
                                                InetAddress[] inetAddress = InetAddress.getAllByName(mCamObj.iptimeCAM_ddns_host + ".iptimecam.com");
                                                if (inetAddress != null) {
                                                    for (InetAddress address : inetAddress) {
                                                        if (address instanceof Inet4Address)
                                                            return address;
                                                    }
                                                }
                                            } catch (Exception ee) {
                                            }
                                            return inet_address;
                                        }
                                    }).get(8000, TimeUnit.MILLISECONDS);
                                    if (inet_addr != null) {
                                        String ip_addr = inet_addr.getHostAddress();
                                        if (ip_addr != null) {
                                            if (checkConnection(ip_addr, ext_rtsp_port)) {
                                                // The external endpoint replaces strIPAddress and
                                                // port, so onPostExecute caches it.
                                                mCamObj.iptimeCAM_connected_external = true;
                                                strIPAddress = ip_addr;
                                                port = ext_rtsp_port;
                                                mCamObj.iptimeCAM_ext_http_port = ext_http_port;
                                                return true;
                                            }
                                        }
                                    }
                                } catch (Exception ee) {
                                }
                            }
                        }
                    }
                }
                // A 401 from any earlier probe ends the run without the deferred local try.
                if (mbWrongAccountDetected) {
                    return false;
                }else {
                    if (!bIsWiFiConnected) {
                        if (checkConnection(strIPAddress, port)) {
                            return true;
                        }
                    }
                }
            }else {
                // Other locations try the local address with the cam port first. The external NAS
                // address and port are tried only if that fails for a reason other than 401 and
                // they are configured.
                port = mCamObj.port;
                bResult = checkConnection(strIPAddress, port);
                if (mbWrongAccountDetected)
                    return false;else
                    if (bResult == false){  //if local address connection fails
                        if (bNeedCheckLocalAndRemoteAddress){
                            strIPAddress = mCamObj.nas_ext_ip;
                            port = mCamObj.ext_port;
                            bResult = checkConnection(strIPAddress, port);
                        }
                    }
            }
            // A run that took under 500 ms sleeps a full 500 ms more, not just the remainder.
            long interval = System.currentTimeMillis()-st_time;
            if (interval<500)	{
                try{
                    Thread.sleep(500);
                }
                catch(Exception e){
                }
            }
            return bResult;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            // Only the loading flag is cleared; the loading views and the disabled quality button
            // stay as they were.
            mbNowLoading = false;
        }

        @Override
        protected void onPostExecute(Boolean getCamConnectivity) {
            mbNowLoading = false;
            // Results are dropped once finished or in the background, and no retry is scheduled.
            if (mbFinished || !mbIsAcitvityOnForeground)
                return;
            if (mbWrongAccountDetected){
                noti_popup(getString(R.string.notification),
                        "CAM의 사용자 계정 또는 암호가 잘못되었습니다. CAM 정보를 수정 후 다시 시도하세요",
                        0,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mNotiPopup.dismiss();
                                // A wrong account closes the player instead of retrying.
                                mPlayerActivity.finish();
                            }
                        });
                return;
            }
            if (getCamConnectivity) {
                if (bipTIME_CAM && bIs_pause_ui == false){
                    btn_quality_iptime_streaming.setEnabled(true);
                    btn_quality_iptime_streaming.setAlpha((float) 1.0);
                }

                // The cached endpoint takes priority; otherwise this run's endpoint is cached for
                // later runs.
                if (m_streaming_ip_addr != null && m_streaming_port != -1)
                    mFilePath = getStreamingUrl(mCamObj, m_streaming_ip_addr, m_streaming_port);
                else {
                    m_streaming_ip_addr = strIPAddress;
                    m_streaming_port = port;
                    mFilePath = getStreamingUrl(mCamObj, strIPAddress, port);
                }
                createPlayer(mFilePath);
            } else {
                // A failed probe retries through refresh_player after 2 seconds, unless the
                // fragment has finished by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mbFinished)
                            return;
                        refresh_player();
                    }
                }, 2000);
            }
        }
    }

}
