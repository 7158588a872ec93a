/*
 * Callback delivering an integer error code and an encrypted string as one result.
 */
package kr.co.torrorex.iptime_cam.utils;

public interface OnVIF_Result {
    void onVIF_result(final int nErrCode, final String encrypted);
}
