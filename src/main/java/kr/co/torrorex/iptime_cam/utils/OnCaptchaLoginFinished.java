/*
 * Callback pair reporting a captcha login's integer result with a file, or its cancellation.
 */
package kr.co.torrorex.iptime_cam.utils;

import kr.co.torrorex.iptime_cam.NASRecordedFile;

public interface OnCaptchaLoginFinished {
    void onCaptchaLoginFinished(int result, NASRecordedFile nasRecordedFile);
    void onCaptchaLoginCancelled();
}
