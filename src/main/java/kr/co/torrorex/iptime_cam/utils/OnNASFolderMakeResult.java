/*
 * Callback receiving a created NAS folder's full path and its folder name.
 */
package kr.co.torrorex.iptime_cam.utils;

public interface OnNASFolderMakeResult {
    void onNASFolderMakeResult(String full_path, String folderName);
}
