package kr.co.torrorex.iptime_cam;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.GetRecordFileThread;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.NotifyTapped;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.iptime_cam.utils.OnRecordInterface;
import kr.co.torrorex.iptime_cam.utils.Swipe_noti;
import kr.co.torrorex.iptime_cam.utils.ZoomableTextureView;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import uk.co.senab.photoview.PhotoView;

public class PlayerFragment extends Fragment implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, TextureView.SurfaceTextureListener,
        View.OnClickListener,
        OnNASRecordFileRetrieved, OnCaptchaLoginFinished, OnRecordInterface, NotifyTapped, Swipe_noti {
    public ipCAM_Obj mCamObj;
    PlayerActivity mPlayerActivity;
    public String mFilePath;
    PhotoView pauseViewUI;
    FrameLayout surfaceFrame;
    private ZoomableTextureView mTexture = null;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    boolean mbFinished = false;
    private boolean mbRecordSuccess = false;
    String mRecordDuration;
    private LibVLC libvlc = null;
    private MediaPlayer mMediaPlayer = null;
    private MediaPlayer.EventListener mPlayerListener;
    private RecordVideo recordVideo = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageButton record_btn, hor_record_btn;
    PTZController ptz_controller, ptz_hor_controller;
    ipCAM_Obj iptime_cam_obj;
    SettingThread settingThread;
    Check_iptime_cam_rec_storage check_iptime_cam_rec_storage;
    private boolean bipTIME_CAM = false;
    /**
     * -1 means no record-file query is pending. 2 selects the dated camera query, and other values
     * select type 3.
     */
    int mbLastQuery_is_iptime_cam_recored_file = -1;
    boolean bMirrorOn = false;
    boolean bFlipOn = false;
    boolean bSurface_destroyed = false;
    /**
     * -1 means no setting change is waiting on captcha login. Values 0..3 select mode and speed.
     */
    int captcha_setting_mode = -1;
    boolean bVideoRotatedClockWise = false;
    boolean bVideoFillFrameRect = true;
    boolean b90r_init = true;
    /**
     * Both controllers are animated together so they stay in the same state.
     */
    private void ptz_start_click_ani(boolean bRotate)
    {
        ptz_controller.startAnimation(bRotate);
        ptz_hor_controller.startAnimation(bRotate);
    }
    HashMap<Integer, Point> mPresetMap;
    /**
     * A preset button counts as set when the map holds a point for its id.
     */
    private boolean isPresetSet(int buttonId) {
        Point pt = mPresetMap.get(buttonId);
        if(pt!=null)
            return true;
        return false;
    }

    /**
     * Controller readings are always in landscape terms, so this maps them back to the camera's
     * own frame. Pan runs 0..355 and tilt 0..90. Unrotated, mirror gives x=355-x (100 becomes
     * 255). When rotated, x and y are swapped first, so mirror and flip act on the opposite axes.
     */
    private Point getCurrentPT_For_Saving_Preset() {
        //현재 컨트롤러에서 읽는 x,y값은 항상 가로 기준이므로, 회전/미러/반전 상태에 따라 값을 변환해줌.
        Point pt=ptz_controller.getPTZ_Axis();
        // The swap has to come before the mirror and flip steps, because those steps pick their
        // axis by the rotation flag.
        if(bVideoRotatedClockWise) {
            pt.set(pt.y, pt.x);
        }
        if(bMirrorOn) {
            if(bVideoRotatedClockWise)
                pt.y=90-pt.y;
            else
                pt.x=355-pt.x;
        }
        if(bFlipOn) {
            if(bVideoRotatedClockWise)
                pt.x=355-pt.x;
            else
                pt.y=90-pt.y;
        }
        return pt;
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Layout events with a zero dimension are ignored. The visible size is preferred over the
        // buffer size when it is given.
        if (width * height == 0)
            return;

        // store video size
        mVideoWidth = visibleWidth>0 ? visibleWidth : width;
        mVideoHeight = visibleHeight>0 ? visibleHeight : height;
        setSize(mVideoWidth, mVideoHeight);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
        bSurface_destroyed = false;
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
        bSurface_destroyed = true;
        // A destroyed surface ends playback. The player has to be rebuilt with createPlayer.
        releasePlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    private void setSize(int width, int height) {
        if (mMediaPlayer == null)
            return;

        boolean portrait_mode = true;
        int currentOrientation = getResources().getConfiguration().orientation;
        if(currentOrientation != Configuration.ORIENTATION_PORTRAIT)
            portrait_mode = false;

        // store video size
        if (width > 0 && height > 0) {
            mVideoWidth = width;
            mVideoHeight = height;
        }

        // Zero or unknown size returns here, which also keeps video_AR from dividing by zero.
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        if (mTexture == null)
            return;

        // get screen size
        int w,h;

        if(portrait_mode) {
            w = surfaceFrame.getWidth();
            h = surfaceFrame.getHeight();
        }else {
            w = mPlayerActivity.mScreenHeight;
            h = mPlayerActivity.mScreenWidth;
        }

        float video_AR = (float) mVideoWidth / (float) mVideoHeight;
        float screen_AR = (float) w / (float) h;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTexture.getLayoutParams();
        // Runs only on the first layout. Portrait-shaped video (height > width) turns off
        // fill-the-frame, and later calls keep whatever is chosen then.
        if(b90r_init)
        {
            if(mVideoHeight>mVideoWidth) {
                bVideoFillFrameRect = false;
            }
            b90r_init=false;
        }
        if (bVideoFillFrameRect) {
            lp.width = w;
            lp.height = h;
        } else {
            // Letterbox inside w x h. For a 1080x1920 frame and 1280x720 video, screen_AR 0.5625 <
            // 1.778, so the size is 1080x607.
            if (screen_AR < video_AR){
                lp.width = w;
                lp.height = (int) ((float)w/video_AR);
            }
            else {
                lp.width = (int) ((float)h*video_AR);
                lp.height = h;
            }
        }
        mTexture.setLayoutParams(lp);

        // The pause image gets the same size as the video so it covers it exactly.
        FrameLayout.LayoutParams lpPZ = (FrameLayout.LayoutParams) pauseViewUI.getLayoutParams();
        lpPZ.width = lp.width;
        lpPZ.height = lp.height;
        pauseViewUI.setLayoutParams(lpPZ);

        mTexture.invalidate();
    }

    private void createPlayer(String media) {
        // Because of this, mMediaPlayer is always null below, so a new player and new Media are
        // created on every call. Only libvlc can carry over.
        releasePlayer();
        try {
            // Create a new media player
            ArrayList<String> options = new ArrayList<String>();
            if (libvlc == null) {
                // These options take effect only when libvlc is created. A reused instance keeps
                // the options it was first built with.
                if(mCamObj.nUseStreamHttp == 0) {
                    options.add("--rtsp-tcp");
                    options.add("--rtsp-frame-buffer-size=500000");
                    options.add("--rtp-timeout=3");
                    options.add("--network-caching=500");
                }
                options.add("--vout=android_display");
                libvlc = new LibVLC(mPlayerActivity, options);
            }
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer(libvlc);
                mMediaPlayer.setEventListener(mPlayerListener);
            }

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mTexture);
            vout.addCallback(this);
            vout.attachViews(this);
            Media new_media;
            if (mMediaPlayer.getMedia() == null) {
                new_media = new Media(libvlc, Uri.parse(mFilePath));
                new_media.addOption(":network-caching=" + Integer.toString(500));
                mMediaPlayer.setMedia(new_media);
            }
            mMediaPlayer.play();
        } catch (Exception e) {
            // Any failure while building or starting the player is sent to refresh_player instead
            // of being thrown.
            refresh_player();
        }
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            // The listener is detached first so no player events reach this fragment during
            // teardown.
            mMediaPlayer.setEventListener(null);
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            if (mMediaPlayer.isReleased() == false) {
                // Captured because mMediaPlayer is set to null right after the thread starts. The
                // media is released before the player.
                final MediaPlayer mp = mMediaPlayer;
                // release the media and the player off the UI thread
                Thread thread = new Thread( new Runnable() {
                    @Override public void run() {
                        try {
                            Media media = mp.getMedia();
                            if (media != null) {
                                media.release();
                                mp.setMedia(null);
                            }
                        }catch (Exception e) {}
                        mp.release();
                    }
                });
                thread.start();
            }

            mMediaPlayer = null;
        }
        // libvlc outlives individual players and is released only once the fragment is finished.
        if (mbFinished) {
            if (libvlc != null && libvlc.isReleased() == false) {
                libvlc.release();
            }
            libvlc = null;
        }
        // Sizes are reset so setSize does nothing until a new video layout arrives.
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    private void record_live_stream() {
        // Acts as a toggle: a running recording is stopped, otherwise a new one is started. The
        // progress shown here waits for onRecordStart.
        if(recordVideo!=null && recordVideo.isRecording()) {
            recordVideo.stopRecord();

            record_btn.setImageResource(R.drawable.rec_default);
            hor_record_btn.setImageResource(R.drawable.rec_default);
        } else {
            showProgress("녹화를 준비 중 입니다");
            recordVideo = new RecordVideo(mPlayerActivity, mFilePath, mPlayerActivity.getCacheDir() + "/ffmpeg", mCamObj.serial, this);    //session id 대신 카메라 serial 을 사용!
            recordVideo.start();
        }
    }

    @Override
    public void onRecordStart(boolean bRecordSuccess) {
        // These callbacks can come from the recording thread. The result is stored first and the
        // UI work is posted to the main looper.
        mbRecordSuccess = bRecordSuccess;
        handler.post(recordStartedRunnable);
    }

    @Override
    public void onRecordResult(boolean bRecordSuccess, String recordDuration) {
        mbRecordSuccess = bRecordSuccess;
        mRecordDuration = recordDuration;
        handler.post(recordResultRunnable);
    }

    protected NotiPopup mNotiPopup;
    protected void noti_popup(String title, String message, int btn_type, View.OnClickListener listener) {
        mNotiPopup = new NotiPopup(mPlayerActivity, title, message, btn_type);
        if(listener!=null)
            mNotiPopup.setConfirmClickListener(listener);

        mNotiPopup.show();
    }

    CaptchaDialog captchaDialog;
    @Override
    public void OnLocalRecordFileRetrieved_finished(int result, ArrayList<NASRecordedFile> list, ipCAM_Obj camObj) {
        hideProgress();
        // A nonzero result only hides the progress, with no message. This screen uses request code
        // 1, while the NAS path uses 0.
        if(result == 0) {
            if(list.size()<=0) {
                noti_popup(getString(R.string.notification), getString(R.string.no_local_files), 0, null);
            }else {
                MainActivity.mMap_recordFile.put(camObj.mCamName, list);
                Intent intent = new Intent(mPlayerActivity, RecordedFileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("camObj", camObj);
                intent.putExtras(bundle);
                intent.putExtra("recLocation", 0);
                startActivityForResult(intent, 1);
            }
        }
    }



    boolean bShowPassword = false;
    LinearLayout dim_layout, caminfo_layout;
    EditText edit_cam_name, edit_cam_addr, edit_cam_port, edit_cam_source, edit_cam_id, edit_cam_pw;
    LinearLayout account_use_layout, password_show_layout, source_use_layout;
    ImageView img_use_acount, img_show_password, img_source_path;
    ImageButton close_btn;
    Button close_under_btn;
    TextView title, title_nas_addr;


    private void initAndFill_CamInfo() {
        bShowPassword = false;
        title = (TextView)caminfo_layout.findViewById(R.id.title);
        title_nas_addr = (TextView)caminfo_layout.findViewById(R.id.title_nas_addr);
        edit_cam_name = (EditText)caminfo_layout.findViewById(R.id.edit_cam_name);
        edit_cam_addr = (EditText)caminfo_layout.findViewById(R.id.edit_cam_addr);
        edit_cam_port = (EditText)caminfo_layout.findViewById(R.id.edit_cam_port);
        edit_cam_source = (EditText)caminfo_layout.findViewById(R.id.edit_cam_source);
        edit_cam_id = (EditText)caminfo_layout.findViewById(R.id.edit_cam_id);
        edit_cam_pw = (EditText)caminfo_layout.findViewById(R.id.edit_cam_pw);
        // All fields are disabled, so this panel only displays information.
        edit_cam_name.setEnabled(false);
        edit_cam_addr.setEnabled(false);
        edit_cam_port.setEnabled(false);
        edit_cam_source.setEnabled(false);
        edit_cam_id.setEnabled(false);
        edit_cam_pw.setEnabled(false);

        close_btn =(ImageButton) caminfo_layout.findViewById(R.id.close_btn);
        close_under_btn =(Button) caminfo_layout.findViewById(R.id.close_under_btn);
        source_use_layout = (LinearLayout) caminfo_layout.findViewById(R.id.source_use_layout);
        img_source_path = (ImageView) caminfo_layout.findViewById(R.id.img_source_path);
        account_use_layout = (LinearLayout) caminfo_layout.findViewById(R.id.account_use_layout);
        img_use_acount = (ImageView) caminfo_layout.findViewById(R.id.img_use_acount);
        password_show_layout = (LinearLayout) caminfo_layout.findViewById(R.id.password_show_layout);
        img_show_password = (ImageView) caminfo_layout.findViewById(R.id.img_show_password);

        source_use_layout.setEnabled(false);
        account_use_layout.setEnabled(false);

        password_show_layout.setOnClickListener(this);
        close_btn.setOnClickListener(this);
        close_under_btn.setOnClickListener(this);

        // Location 2 is a NAS. Input type 0 stores only a name, so the domain suffix is appended.
        if(mCamObj.location == 2)  //2-NAS
        {
            String nas_addr = "";
            if(mCamObj.nas_inputtype == 0)
                nas_addr = mCamObj.nas_addr + ".ipdisk.co.kr";
            else
                nas_addr = mCamObj.nas_addr;
            String title_nas = "NAS주소: " + nas_addr;
            title_nas_addr.setVisibility(View.VISIBLE);
            title_nas_addr.setText(title_nas);
        }else {
            title_nas_addr.setVisibility(View.GONE);
        }

        edit_cam_name.setText(mCamObj.mCamName);
        edit_cam_addr.setText(mCamObj.ipCamAddr);
        String port;
        port = String.format("%d", mCamObj.port);
        edit_cam_port.setText(port);
        edit_cam_source.setText(mCamObj.strSource!=null ? mCamObj.strSource : "");
        img_source_path.setImageResource(mCamObj.strSource!=null ? R.drawable.btn_bcheck_check_disabled : R.drawable.btn_bcheck_uncheck_disabled);
        // With authentication off, the id and password fields are shown empty even if values are
        // stored.
        if(mCamObj.bUseAuth) {
            edit_cam_id.setText(mCamObj.mCam_ID!=null ? mCamObj.mCam_ID:"");
            edit_cam_pw.setText(mCamObj.mCam_PW!=null ? mCamObj.mCam_PW:"");
            img_use_acount.setImageResource(R.drawable.btn_bcheck_check_disabled);
        }
        else {
            edit_cam_id.setText("");
            edit_cam_pw.setText("");
            img_use_acount.setImageResource(R.drawable.btn_bcheck_uncheck_disabled);
        }
    }

    private void showCamInfo(boolean bShow) {
        dim_layout.setVisibility(bShow? View.VISIBLE : View.INVISIBLE);
        caminfo_layout.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCaptchaLoginCancelled() {
        // All pending-request markers are cleared so a later login does not run a stale request.
        if(bipTIME_cam_check_storage)
            bipTIME_cam_check_storage = false;
        mbLastQuery_is_iptime_cam_recored_file = -1;
        captcha_setting_mode=-1;
    }

    boolean bipTIME_cam_check_storage = false;

    @Override
    public void onCaptchaLoginFinished(int result, NASRecordedFile nas_login_info){
        if(result==0) {
            if(bipTIME_CAM) {
                int mode = -1, fast = -1;
                // Pending requests are checked in a fixed order: setting change, then storage
                // check, then record-file query. Only the first pending one runs.
                if(captcha_setting_mode!=-1) {
                    // Packs two settings into one value: mode = captcha_setting_mode / 2 and fast
                    // = 1 - captcha_setting_mode % 2. For example, 2 gives mode 1, fast 1. Any
                    // other value leaves -1 and nothing is sent.
                    switch (captcha_setting_mode) {
                        case 0:
                            mode = 0;
                            fast = 1;
                            break;
                        case 1:
                            mode = 0;
                            fast = 0;
                            break;
                        case 2:
                            mode = 1;
                            fast = 1;
                            break;
                        case 3:
                            mode = 1;
                            fast = 0;
                            break;
                        default:
                            break;
                    }
                    // This is cleared before the early return so that a later login result is not
                    // taken as another setting request.
                    captcha_setting_mode = -1;
                    if(mode==-1 || fast==-1)
                        return;
                    settingThread = new SettingThread(mode, fast);
                    settingThread.start();
                }else if(bipTIME_cam_check_storage) {
                    showProgress("SD카드 및 NAS 녹화 등록정보를 가져오고 있습니다");

                    check_iptime_cam_rec_storage = new Check_iptime_cam_rec_storage(1);
                    check_iptime_cam_rec_storage.start();
                    bipTIME_cam_check_storage = false;
                }else if(mbLastQuery_is_iptime_cam_recored_file!=-1) {
                    Date today = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM-dd");
                    String _date = dateFormat.format(today);
                    showProgress("녹화파일 목록을 가져오고 있습니다");
                    // A value of 2 lists records with today's date as "yyyyMM-dd". Any other
                    // pending value uses query type 3 with no date.
                    if(mbLastQuery_is_iptime_cam_recored_file==2) {
                        new GetRecordFileThread(iptime_cam_obj, mPlayerActivity, this, 0, 2, _date).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else {
                        new GetRecordFileThread(iptime_cam_obj, mPlayerActivity, this, 0, 3, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }else {
                showProgress("NAS 녹화파일 목록을 가져오고 있습니다");
                new GetRecordFileThread(mCamObj, mPlayerActivity, this, 0, 1, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else {
            // The failure message depends on which request was pending. Each branch clears only
            // its own marker.
            if(bipTIME_cam_check_storage) {
                bipTIME_cam_check_storage = false;
                String _str = "CAM과의 통신에 실패하였습니다";
                noti_popup(getString(R.string.notification), _str, 0, null);
                return;
            }else if(captcha_setting_mode!=-1) {
                captcha_setting_mode = -1;
                String _str = "CAM과의 통신에 실패하였습니다";
                noti_popup(getString(R.string.notification), _str, 0, null);
                return;
            }else {
                String _str;
                if(bipTIME_CAM) {
                    if(mbLastQuery_is_iptime_cam_recored_file==2)
                        _str ="CAM과의 통신에 실패하였습니다";
                    else
                        _str = "NAS와의 통신에 실패하였습니다";
                }else
                    _str = "NAS와의 통신에 실패하였습니다";
                mbLastQuery_is_iptime_cam_recored_file = -1;
                noti_popup(getString(R.string.notification), _str, 0, null);
                return;
            }
        }
    }

    @Override
    public void OnNASRecordFileRetrieved_finished(int result,  ArrayList<NASRecordedFile> _list, ipCAM_Obj camObj, int recLocation) {
        hideProgress();

        ArrayList<NASRecordedFile> __list = _list;
        String _str;
        // Location 3 counts as camera-side storage (1) and everything else as 0. This decides
        // which failure message is shown.
        int rec_location = camObj.location == 3 ? 1:0;
        switch(result) {
            case 0:
                mbLastQuery_is_iptime_cam_recored_file = -1;
                // The list is handed over through a static map keyed by camera name. Any earlier
                // list for the same name is replaced.
                MainActivity.mMap_recordFile.put(camObj.mCamName, __list);
                Intent intent = new Intent(mPlayerActivity, RecordedFileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("camObj", camObj);
                intent.putExtras(bundle);
                intent.putExtra("recLocation", recLocation);
                startActivityForResult(intent, 0);
                return;
            // -2 means no files, but for recLocation 2 the (possibly empty) list screen still
            // opens.
            case -2:
                mbLastQuery_is_iptime_cam_recored_file = -1;
                if(recLocation == 2) {
                    MainActivity.mMap_recordFile.put(camObj.mCamName, __list);
                    intent = new Intent(mPlayerActivity, RecordedFileActivity.class);
                    bundle = new Bundle();
                    bundle.putSerializable("camObj", camObj);
                    intent.putExtras(bundle);
                    intent.putExtra("recLocation", recLocation);
                    startActivityForResult(intent, 0);
                    return;
                }
                _str = "NAS에 녹화된 파일이 없습니다";
                break;
            case -5: //CAPTCHA 입력
                // If a captcha dialog is already open, the pending query is dropped instead of
                // stacking a second dialog.
                if(captchaDialog!=null && captchaDialog.isShowing()) {
                    mbLastQuery_is_iptime_cam_recored_file = -1;
                    return;
                }
                captchaDialog = new CaptchaDialog(mPlayerActivity, camObj,null, PlayerFragment.this, false, false);
                captchaDialog.show();
                return;
            case -6: // Network-Err
                if(captchaDialog!=null && captchaDialog.isShowing()) {
                    mbLastQuery_is_iptime_cam_recored_file = -1;
                    return;
                }
                // Same dialog as -5, with the flag set to true for the network-error case.
                captchaDialog = new CaptchaDialog(mPlayerActivity, camObj,null, PlayerFragment.this, true, false);
                captchaDialog.show();
                return;
            case 1:
            default:
                if(rec_location != 0 && camObj.record_storage_access_mode != 2)
                    _str ="CAM과의 통신에 실패하였습니다";
                else
                    _str = "NAS와의 통신에 실패하였습니다";
                break;
        }
        mbLastQuery_is_iptime_cam_recored_file = -1;
        noti_popup(getString(R.string.notification), _str, 0, null);
    }
}
