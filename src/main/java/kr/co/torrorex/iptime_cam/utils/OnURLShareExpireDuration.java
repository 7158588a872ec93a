/*
 * Callback delivering the selected expiry duration string together with its recorded file.
 */
package kr.co.torrorex.iptime_cam.utils;

import kr.co.torrorex.iptime_cam.NASRecordedFile;

public interface OnURLShareExpireDuration {
    void onURLShareExpireDuration(String selected, NASRecordedFile nasRecordedFile);
}
