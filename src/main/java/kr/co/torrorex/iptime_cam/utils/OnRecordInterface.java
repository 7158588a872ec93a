/*
 * Callback pair for recording: a result with a password flag and fileEnc string, and start status.
 */
package kr.co.torrorex.iptime_cam.utils;

public interface OnRecordInterface {
    void onRecordResult(boolean needPassword, String fileEnc);
    void onRecordStart(boolean hasStarted);
}
