/*
 * Callback contract with one no-argument method for a tapped-notification event.
 */
package kr.co.torrorex.iptime_cam.utils;

public interface NotifyTapped {
    void onTappedNotify();
}
