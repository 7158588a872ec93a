/*
 * Callback delivering a result code, a URL string and the related recorded file.
 */
package kr.co.torrorex.iptime_cam.utils;

import kr.co.torrorex.iptime_cam.NASRecordedFile;

public interface OnSecureURLFinished {
    void onSecureURLFinished(int resultCode, String url, NASRecordedFile file);
}
