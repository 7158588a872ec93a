/*
 * Callback receiving the chosen option index and the caller's echoed position value.
 */
package kr.co.torrorex.iptime_cam.utils;

public interface OnOptionSelected {
    void selectedOptionIndex(int index, int mPosition);
}
