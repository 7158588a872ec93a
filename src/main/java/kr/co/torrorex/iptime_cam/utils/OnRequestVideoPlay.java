/*
 * Callback contract with one no-argument method requesting that video playback begin.
 */
package kr.co.torrorex.iptime_cam.utils;

public interface OnRequestVideoPlay {
    void onRequestVideoPlay();
}
