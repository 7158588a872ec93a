package kr.co.torrorex.iptime_cam;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.NotifyTapped;
import kr.co.torrorex.iptime_cam.utils.OnCaptchaLoginFinished;
import kr.co.torrorex.iptime_cam.utils.OnNASRecordFileRetrieved;
import kr.co.torrorex.iptime_cam.utils.OnRecordInterface;
import kr.co.torrorex.iptime_cam.utils.Swipe_noti;
import kr.co.torrorex.iptime_cam.utils.Utils;
import kr.co.torrorex.iptime_cam.utils.ZoomableTextureView;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer;

import uk.co.senab.photoview.PhotoView;

public class PlayerFragment extends Fragment  implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, TextureView.SurfaceTextureListener, View.OnClickListener, OnNASRecordFileRetrieved, OnCaptchaLoginFinished, OnRecordInterface, NotifyTapped, Swipe_noti{

    public ipCAM_Obj mCamObj;
    PlayerActivity mPlayerActivity;

    LinearLayout video_loading_layout;
    ImageView waiting;
    private ImageButton vertical_play_pause_btn, hor_play_pause_btn;
    ImageView snapshot_img;

    LinearLayout rec_sound_display_layout;
    ImageView img_rec_sound_send_waiting;
    TextView tv_rec_sound_count;
    TextView tv_rec_sound_message;

    LinearLayout swipe_guide_layout;
    TextView tv_guide_loading;
    ImageView img_guide_waiting;

    PTZController ptz_controller;
    PhotoView pauseViewUI;

    CaptchaDialog captchaDialog;

    boolean mbFinished = false;
    boolean mbIsAcitvityOnForeground = false;
    boolean isRecording = false;

    private boolean mbVideoLoadOK = false;
    private MediaPlayer mMediaPlayer = null;

    private int mVideoHeight;
    private int mVideoWidth;
    private boolean mbSnapshotOnProgress = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bitmap scaledBitmap;
    private ZoomableTextureView mTexture;
    boolean bMute = false;
    boolean bMirrorOn = false;
    boolean bFlipOn = false;
    boolean bIs_pause_ui = false;
    boolean bVideoRotatedClockWise = false;


    /**
     * Records mono 16-bit PCM at 8000 Hz from the microphone into a temporary file, then uploads
     * it with send_file. The loop ends when isRecording is cleared, when mbFinished is set, or
     * when setStop() is called.
     */
    class VoiceRecordingThread extends Thread
    {
        private AudioRecord mAudioRecord = null;
        private String mFilePath;
        private long mTotalRecordedBytes;
        private int mSampleRate = 8000;
        private int mChannelCount = AudioFormat.CHANNEL_IN_MONO;
        private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        private int mBufferSize;
        private boolean bStopRecording = false;
        private int mAudioSource;

        public VoiceRecordingThread()
        {
            bStopRecording = false;
        }

        /**
         * Only raises a flag. The recording loop sees it before the next read, so stopping can lag
         * by up to one buffer.
         */
        public void setStop()
        {
            bStopRecording = true;
        }

        public void run()
        {
            // The activity setting picks the voice-recognition source; otherwise the plain
            // microphone is used.
            mAudioSource = mPlayerActivity.get_voice_recording_use_voice_recognition() ?  MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC;

            mTotalRecordedBytes = 0;
            String record_path =  Utils.getRecordPath(mPlayerActivity);
            // Without a record path nothing can be written, so recording is switched off and the
            // overlay is hidden on the UI thread.
            if(record_path == null)
            {
                mPlayerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        SoundRecord(false);

                        if(img_rec_sound_send_waiting.getAnimation() != null)
                            img_rec_sound_send_waiting.clearAnimation();
                        rec_sound_display_layout.setVisibility(View.INVISIBLE);
                    }
                });

                return;
            }

            record_path += "/temp";
            File file = new File(record_path);
            if(file.exists() == false)
                file.mkdirs();

            // The path is fixed, so each recording overwrites the previous temporary file.
            mFilePath = record_path + "/record_file.tmp";

            boolean bIsCreated = false;
            FileOutputStream outS = null;
            try {
                outS = new FileOutputStream(mFilePath);
                bIsCreated = true;
            } catch (Exception e) {

            }

            boolean bIsRecorded = false;
            if (bIsCreated) {
                try {
                    // The buffer is sized to the platform minimum for this rate, channel and
                    // encoding. Each read fills at most this many bytes.
                    mBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
                            mChannelCount, mAudioFormat);

                    mAudioRecord = new AudioRecord(mAudioSource,
                            mSampleRate, mChannelCount, mAudioFormat,
                            mBufferSize);
                    mAudioRecord.startRecording();

                    byte[] buffer = new byte[mBufferSize];

                    while (true) {
                        if (!isRecording) break;

                        if(mbFinished || bStopRecording)
                            break;

                        int read = mAudioRecord.read(buffer, 0, buffer.length);
                        // Zero or negative reads write nothing. The loop retries until one of the
                        // stop conditions is met.
                        if (read <= 0) {
                            continue;
                        }

                        try {
                            outS.write(buffer, 0, read);
                        } catch (Exception e) {
                            // A write failure ends recording but keeps the bytes already written,
                            // so a partial file can still be uploaded.
                            break;
                        }

                        mTotalRecordedBytes += read;
                    }
                }catch (Exception e)
                {

                } finally {
                    // stop() can throw if recording never started, so it is guarded separately.
                    // release() still runs.
                    if (mAudioRecord != null) {
                        try {
                            mAudioRecord.stop();
                        } catch (Exception e) {
                        }

                        mAudioRecord.release();
                    }
                }

                try {
                    outS.close();
                    // An empty recording is never uploaded.
                    bIsRecorded = (mTotalRecordedBytes > 0)? true : false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A stopped or finished recording is discarded rather than sent. This check comes
            // after closing the stream so the file can be deleted.
            if(mbFinished || bStopRecording)
            {
                File tempF = new File(mFilePath);
                if(tempF.exists())
                    tempF.delete();

                mPlayerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(img_rec_sound_send_waiting.getAnimation() != null)
                            img_rec_sound_send_waiting.clearAnimation();

                        rec_sound_display_layout.setVisibility(View.INVISIBLE);
                    }
                });

                return;
            }

            String result = null;
            if(bIsRecorded) {

                {
                    mPlayerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            tv_rec_sound_count.setVisibility(View.GONE);
                            img_rec_sound_send_waiting.setVisibility(View.VISIBLE);

                            img_rec_sound_send_waiting.startAnimation(getRotationAni());

                            tv_rec_sound_message.setText(R.string.voice_record_send);
                        }
                    });

                    // Takes the stored session id before every upload. A "//session_timeout" reply
                    // triggers one refresh and one retry.
                    mCamObj.m_session_id = MainActivity.getSetNASSession(0, mCamObj, null);
                    result = iptimeCamConnection.send_file(mCamObj, mFilePath, true);
                    if (result != null) {
                        if(result.contains("//session_timeout")) {
                            result = iptimeCamConnection.sessionRefresh(mCamObj);
                            if(result != null)
                            {
                                // The captcha path hides the overlay itself and returns early,
                                // skipping the final hide below. No second dialog opens while one
                                // is already showing.
                                if(result.equals("need_captcha"))
                                {
                                    mPlayerActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if(img_rec_sound_send_waiting.getAnimation() != null)
                                                img_rec_sound_send_waiting.clearAnimation();
                                            rec_sound_display_layout.setVisibility(View.INVISIBLE);
                                            if (!mbFinished) {

                                                if (captchaDialog != null && captchaDialog.isShowing())
                                                    return;

                                                captchaDialog = new CaptchaDialog(mPlayerActivity, mCamObj, null, PlayerFragment.this, false, false);
                                                captchaDialog.show();
                                            }
                                        }
                                    });

                                    return;
                                }
                                else if(result.equals("fail"))
                                {
                                    //fail
                                }
                                else
                                {
                                    // The refreshed id is kept on the camera object, passed on
                                    // with mode 1, and the upload is retried exactly once.
                                    mCamObj.m_session_id = result;
                                    MainActivity.getSetNASSession(1, mCamObj, result);
                                    result = iptimeCamConnection.send_file(mCamObj, mFilePath, true);
                                }
                            }
                        }
                    }
                    else
                    {
                        // The temporary file is deleted only when send_file returns null.
                        // Otherwise it stays until the next recording overwrites it.
                        File tempF = new File(mFilePath);
                        if(tempF.exists())
                            tempF.delete();
                    }
                }
            }

            mPlayerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(img_rec_sound_send_waiting.getAnimation() != null)
                        img_rec_sound_send_waiting.clearAnimation();

                    rec_sound_display_layout.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * libVLC delivers player events off the UI thread. Each event is reposted to the UI thread
     * before views are touched.
     */
    private class MyPlayerListener implements MediaPlayer.EventListener
    {
        private WeakReference<PlayerFragment> mOwner;

        private MyPlayerListener(PlayerFragment owner) {
            mOwner = new WeakReference<PlayerFragment>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            final int event_type = event.type;
            mPlayerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (event_type) {
                        // Errors and end of stream both clear the loaded flag and rebuild the
                        // player.
                        case MediaPlayer.Event.EncounteredError:
                            mbVideoLoadOK = false;
                            refresh_player();
                            break;
                        case MediaPlayer.Event.EndReached:
                            mbVideoLoadOK = false;
                            refresh_player();

                            break;
                        case MediaPlayer.Event.Playing:
                            mbVideoLoadOK = true;
                            video_loading_layout.setVisibility(View.INVISIBLE);
                            waiting.clearAnimation();

                            if (isViewVisibile(swipe_guide_layout)) {
                                if (img_guide_waiting.getAnimation() != null)
                                    img_guide_waiting.clearAnimation();
                                tv_guide_loading.setVisibility(View.INVISIBLE);
                                img_guide_waiting.setVisibility(View.INVISIBLE);
                            }

                            // While the pause UI is shown, playback stays silent. Otherwise volume
                            // is 80 only when not muted and the activity is in the foreground.
                            if (bIs_pause_ui) {
                                mMediaPlayer.setVolume(0);
                            } else {
                                vertical_play_pause_btn.setImageResource(R.drawable.live_vertical_pause);
                                hor_play_pause_btn.setImageResource(R.drawable.live_pause);
                                mMediaPlayer.setVolume(!bMute && mbIsAcitvityOnForeground ? 80 : 0);
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Sends one PTZ command on a worker thread and then updates the controller on the UI thread. A
     * null resultPoint makes the UI reset the preset preview with -1.
     */
    private class ptz_thread extends Thread
    {
        private Point pt;
        private Point resultPoint;
        private boolean bIsRange;
        private boolean bIsCenter;
        int m_nMode;

        public ptz_thread(Point tpt, int nMode)
        {
            m_nMode = nMode;
            pt = tpt;
            resultPoint = null;
            // Mode 4 skips the position query. Modes 5 and 6 replace the result with a fixed point
            // before mirror and flip are applied.
            bIsRange = (m_nMode == 4)? true : false;
            bIsCenter = (m_nMode == 5 || m_nMode == 6)? true : false;
        }

        @Override
        public void run() {
            Point ptResult = null;
            String result = null;
            mCamObj.m_session_id = MainActivity.getSetNASSession(0, mCamObj, null);
            result = iptimeCamConnection.requestPTZControl(m_nMode, mCamObj, this.pt);
            if (result != null) {
                if(result.contains("//session_timeout")) {
                    result = iptimeCamConnection.sessionRefresh(mCamObj);
                    if(result != null)
                    {
                        if(result.equals("need_captcha"))
                        {
                            mPlayerActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!mPlayerActivity.isFinishing()) {
                                        enter_ptz_show_ui(false);

                                        if(captchaDialog != null && captchaDialog.isShowing())
                                            return;

                                        captchaDialog = new CaptchaDialog(mPlayerActivity, mCamObj, null, PlayerFragment.this, false, false);
                                        captchaDialog.show();
                                    }
                                }
                            });

                            return;
                        }
                        else if(result.contains("fail"))
                        {
                            result = null;
                        }
                        else
                        {
                            mCamObj.m_session_id = result;
                            MainActivity.getSetNASSession(1, mCamObj, result);
                            result = iptimeCamConnection.requestPTZControl(m_nMode, mCamObj, this.pt);
                        }
                    }
                }

                if (result != null) {
                    if (result.contains("ok")) {

                        String[] api_result;

                        // The response is parsed as "x:y" only when the position query is skipped
                        // or returns null. Example: "120:45" gives (120, 45). A parse failure
                        // leaves the point null.
                        if (bIsRange == false) {
                            ptResult = iptimeCamConnection.requestPTZ_position(mCamObj);
                        }

                        if (ptResult != null) {
                            resultPoint = ptResult;
                        } else {
                            try {
                                api_result = result.split("\\:");

                                if (api_result != null) {
                                    if (api_result.length >= 2) {
                                        resultPoint = new Point();
                                        resultPoint.x = Integer.parseInt(api_result[0]);
                                        resultPoint.y = Integer.parseInt(api_result[1]);
                                    }
                                }
                            } catch (Exception e) {
                                resultPoint = null;
                            }
                        }

                        try {
                            // Waits 2 s after a successful command, and before the UI update, so
                            // the reported position reflects the finished move.
                            Thread.sleep(2000);
                        } catch (Exception e) {

                        }
                    }
                }
            }

            mPlayerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    enter_ptz_show_ui(false);
                    if (resultPoint != null) {
                        if (bIsCenter) {
                            resultPoint.x = 177;
                            resultPoint.y = 30;
                        }

                        // Adjust the reported position to the mirrored/flipped video orientation
                        if (bMirrorOn) {
                            if (bVideoRotatedClockWise) resultPoint.y = 90 - resultPoint.y;
                            else resultPoint.x = 355 - resultPoint.x;
                        }

                        if (bFlipOn) {
                            if (bVideoRotatedClockWise) resultPoint.x = 355 - resultPoint.x;
                            else resultPoint.y = 90 - resultPoint.y;
                        }

                        set_ptz_positon(resultPoint);

                        if (ptz_controller.current_preset != -1)
                            refresh_preset_preview_on_pt_controller(ptz_controller.current_preset, 0xffff, -1, false);
                    } else {
                        refresh_preset_preview_on_pt_controller(-1, 0, 0, false);
                    }
                }
            });
        }
    }





    /**
     * Saves a JPEG of the current frame (source 0 takes the texture, anything else takes the pause
     * view). The longer side is capped at 1920 px.
     */
    class SnapshotThread extends AsyncTask<Void, Void, Integer>
    {
        Bitmap bitmap;
        int m_nSnapshotSource;
        String savedPath;

        final int threshold = 5 * 1024 * 1024;

        SnapshotThread(int nSnapshotSource)
        {
            m_nSnapshotSource = nSnapshotSource;
            bitmap = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The bitmap is grabbed here on the UI thread because the texture and the view must be
            // read there. doInBackground only scales and writes.
            mbSnapshotOnProgress = true;

            if(m_nSnapshotSource == 0)
                bitmap = mTexture.getBitmap();
            else
            {
                BitmapDrawable pauseUI_bitmap = (BitmapDrawable)pauseViewUI.getDrawable();
                if(pauseUI_bitmap != null)
                {
                    bitmap = pauseUI_bitmap.getBitmap();
                }
            }

            scaledBitmap = null;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            boolean bHasVideoSize = false;
            int nResultSync = -1;

            // Fails with -1 when there is no loaded media or no frame to save.
            if(mMediaPlayer == null || mMediaPlayer.getMedia() == null || bitmap == null)
            {
                return nResultSync;
            }

            nResultSync = 0;
            // The decoded video size is preferred over the bitmap size, so the saved image keeps
            // the stream's aspect ratio rather than the view's.
            bHasVideoSize  = (mVideoWidth > 0 && mVideoHeight > 0);

            int width = bHasVideoSize ? mVideoWidth : bitmap.getWidth();
            int height = bHasVideoSize ? mVideoHeight : bitmap.getHeight();

            // The ratio is taken before capping. Example: 3840x2160 gives ratio 0.5625, width
            // 1920, and height ceil(1080.0) = 1080. A square frame takes the else branch.
            if(width > height) {
                float ratio = (float)height / width;
                width = (width > 1920)? 1920 : width;
                height = (int) Math.ceil (width * ratio);
            }
            else
            {
                float ratio = (float)width / height;
                height = (height > 1920)? 1920 : height;
                width = (int) Math.ceil (height * ratio);
            }

            if(width > 0 && height > 0) {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                // Only the texture copy is recycled. The pause view's bitmap is still owned and
                // drawn by that view.
                if (m_nSnapshotSource == 0 && bitmap != null && bitmap.isRecycled() == false) {
                    bitmap.recycle();
                    bitmap = null;
                }

                if(scaledBitmap == null)
                    return -1;

                String record_path = Utils.getRecordPath(mPlayerActivity);
                if(record_path == null)
                    return -1;

                savedPath =  record_path + "/" + mCamObj.serial;

                File file = new File(savedPath);
                if(file.exists() == false)
                    file.mkdirs();

                final Calendar calendar = Calendar.getInstance();
                // HOUR runs 0–11, so 12 is added for PM to get 0–23. Example: 3 PM gives 15.
                int hour = calendar.get (Calendar.HOUR);
                if(calendar.get(Calendar.AM_PM) == Calendar.PM)
                {
                    hour += 12;
                }

                // Builds the name as yyyyMMdd_HHmmss_SSS. MONTH is zero-based, hence the +1.
                // Milliseconds keep rapid snapshots from sharing a name.
                String str_date = String.format("%04d%02d%02d_%02d%02d%02d_%03d",
                        calendar.get (Calendar.YEAR),
                        calendar.get (Calendar.MONTH)+1,
                        calendar.get (Calendar.DAY_OF_MONTH),
                        hour,calendar.get (Calendar.MINUTE),
                        calendar.get (Calendar.SECOND),
                        calendar.get (Calendar.MILLISECOND));


                savedPath += "/" + str_date + ".jpg";

                try {
                    FileOutputStream outS = new FileOutputStream(savedPath);
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outS);


                    outS.close();
                } catch (Exception e) {
                    nResultSync = -1;
                }
            }
            else
            {
                nResultSync = -1;
            }

            return nResultSync;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // After the fragment has finished, no view is touched. Only the bitmap is freed.
            if(mbFinished)
            {
                if(scaledBitmap != null && scaledBitmap.isRecycled() == false)
                {
                    scaledBitmap.recycle();
                    scaledBitmap = null;
                }
            }
            else
            {
                if (result == 0) {
                    snapshot_img.setImageBitmap(scaledBitmap);
                    snapshot_img.setVisibility(View.VISIBLE);

                    // The preview shows for 1 s. mbSnapshotOnProgress is cleared only after it is
                    // hidden and the bitmap is recycled, so a new snapshot cannot replace a bitmap
                    // still on screen.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            snapshot_img.setVisibility(View.INVISIBLE);
                            snapshot_img.setImageBitmap(null);

                            if (scaledBitmap != null && scaledBitmap.isRecycled() == false) {
                                scaledBitmap.recycle();
                                scaledBitmap = null;
                            }

                            mbSnapshotOnProgress = false;
                        }
                    }, 1000);
                } else {
                    if (scaledBitmap != null && scaledBitmap.isRecycled() == false) {
                        scaledBitmap.recycle();
                        scaledBitmap = null;
                    }
                    mbSnapshotOnProgress = false;
                }
            }
        }


    }

}
