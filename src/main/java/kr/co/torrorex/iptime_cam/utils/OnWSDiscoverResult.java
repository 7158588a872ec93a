/*
 * Callback delivering the list of cameras found by a discovery pass.
 */
package kr.co.torrorex.iptime_cam.utils;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.ipCAM_Obj;

public interface OnWSDiscoverResult {
    void onDiscoveredResult(ArrayList<ipCAM_Obj> cameras);
}
