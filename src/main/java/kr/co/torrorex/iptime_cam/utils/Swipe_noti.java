package kr.co.torrorex.iptime_cam.utils;

public interface Swipe_noti {
    /**
     * Asks the implementer to show or hide the swipe hint.
     */
    void show_swipe_hint(boolean bShow);
}
