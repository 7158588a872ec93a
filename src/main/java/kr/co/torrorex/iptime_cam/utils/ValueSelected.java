/*
 * Callback that reports a selected value together with its integer key.
 */
package kr.co.torrorex.iptime_cam.utils;

public interface ValueSelected {
    public void valueSelected(int key, int value);
}
