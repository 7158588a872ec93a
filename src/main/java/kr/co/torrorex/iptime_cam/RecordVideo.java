/*
 * Records a camera stream to an mp4 file on its own thread, through native methods in the
 * libraries loaded by the static block. run builds a time-stamped path under the record folder,
 * then calls startRecording and waits for it to return. It then frees the native record pack and
 * checks the file's duration with MediaMetadataRetriever. A zero, missing or unreadable duration
 * deletes the file. The delegate gets onRecordResult once per run, and the native side may report
 * the start through ffmpeg_ndk_recording_started. stopRecord can be called from another thread and
 * shares pRecordPack with run through a synchronized method.
 */
package kr.co.torrorex.iptime_cam;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.Calendar;

import kr.co.torrorex.iptime_cam.utils.OnRecordInterface;
import kr.co.torrorex.iptime_cam.utils.Utils;

public class RecordVideo extends Thread{
    static {
        System.loadLibrary("avutil-56");
        System.loadLibrary("swscale-5");
        System.loadLibrary("swresample-3");
        System.loadLibrary("avcodec-58");
        System.loadLibrary("avformat-58");
        System.loadLibrary("avfilter-7");
        System.loadLibrary("avdevice-58");
        System.loadLibrary("record-stream2");
    }
    OnRecordInterface mDelegate;
    Context mContext;

    /**
     * Commands for recording_stop_or_free. Both pass through one synchronized method, so a stop
     * from another thread cannot interleave with the free at the end of run.
     */
    private static final int RECORD_FREE    = 0x0001;
    private static final int RECORD_STOP    = 0x0000;

    String mStreamingURL;
    String mCamName;
    int mStatusCode;

    public RecordVideo(Context context, String camUrl, String strTempPath, String camName, OnRecordInterface delegate){
        mStreamingURL = camUrl;
        mCamName = camName;
        mStatusCode = -1001;
        mDelegate = delegate;
        mContext = context;
    }

    boolean mbRecordStarted = false;
    /**
     * Reports whether the thread is still alive, not whether mbRecordStarted was set.
     */
    public boolean isRecording(){
        return isAlive();
    }

    public long pRecordPack = 0;
    /**
     * A stop is forwarded only while pRecordPack is nonzero. A free always passes the current
     * value and then zeroes it, so a later stopRecord does nothing.
     */
    private synchronized void recording_stop_or_free(int cmd) {
        switch(cmd) {
            case RECORD_STOP:
                if(pRecordPack != 0)stopRecording(pRecordPack);
                break;
            case RECORD_FREE:
                freeRecordPack(pRecordPack);
                pRecordPack = 0;
                break;
        }
    }  //  End of recording_stop()

    String mDstPath;
    public void stopRecord(){
        recording_stop_or_free(RECORD_STOP);
    }

    String mDuration;
    @Override
    public void run() {
        // If no record path is available, the delegate gets failure with "0" as the duration and
        // no file is made.
        String strLocalPath = Utils.getRecordPath(mContext);
        if(strLocalPath == null) {
            mDelegate.onRecordResult(false, "0");
            return;
        }
        //녹화파일 폴더 생성
        strLocalPath += "/" + mCamName;
        File recordFileFolder = new File(strLocalPath);
        if(!recordFileFolder.exists()) recordFileFolder.mkdirs();

        //파일이름 생성
        Calendar cal = Calendar.getInstance();
        // HOUR runs from 0 to 11, so 12 is added for PM to form a 24-hour value; 3 PM gives 15.
        // MONTH is zero-based, so 1 is added.
        int hour = cal.get(Calendar.HOUR);
        if(cal.get(Calendar.AM_PM) == Calendar.PM){
            hour += 12;
        }
        mDstPath = strLocalPath + "/" + String.format("%04d%02d%02d_%02d%02d%02d_%03d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                hour, cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND)) + ".mp4";

        startRecording(mStreamingURL.startsWith("http://") ? 0 : 1, mStreamingURL, mDstPath);
        recording_stop_or_free(RECORD_FREE);

        boolean result = false;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mDstPath);
            // Duration is in milliseconds as a string. A missing value becomes "0", and "0" counts
            // as a failed recording.
            mDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if(mDuration == null) mDuration = "0";
            result = !mDuration.equals("0");
        } catch (Exception e) {
            // If the file cannot be read, it is deleted and the delegate gets failure with a null
            // duration.
            File dstFile = new File(mDstPath);
            if(dstFile.exists()) dstFile.delete();
            mDuration = null;
            mDelegate.onRecordResult(result, mDuration);
            return;
        } finally {
            if(retriever != null) {
                try { retriever.release(); } catch (Exception ignored) { }
            }
        }

        // On success the file is kept and the duration string is passed on. Otherwise the file is
        // deleted and the delegate gets false with null.
        if(result){
            mDelegate.onRecordResult(result, mDuration);
        }else{
            File dstFile = new File(mDstPath);
            if(dstFile.exists()) dstFile.delete();
            mDuration = null;
            mDelegate.onRecordResult(result, mDuration);
        }
    }

    public void ffmpeg_ndk_recording_started() {
        mbRecordStarted = true;
        mDelegate.onRecordStart(true);
    }

    public native int checkConnectivity(String url);
    public native int startRecording(int transport, String url, String dstPath);//native 메소드 선언
    public native void stopRecording(long pRecordPack);
    public native int freeRecordPack(long pRecordPack);
}
