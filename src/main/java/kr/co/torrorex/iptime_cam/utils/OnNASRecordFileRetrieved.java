/*
 * Callback pair delivering an error code, a list of recorded files and a camera. The NAS variant
 * also carries a discovered weekday integer; the local variant does not.
 */
package kr.co.torrorex.iptime_cam.utils;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.NASRecordedFile;
import kr.co.torrorex.iptime_cam.ipCAM_Obj;

public interface OnNASRecordFileRetrieved {

    void OnNASRecordFileRetrieved_finished(final int nErrCode, final ArrayList<NASRecordedFile> nasRecordedFiles, final ipCAM_Obj cam, int discoveredWeekday);
    void OnLocalRecordFileRetrieved_finished(final int nErrCode, final ArrayList<NASRecordedFile> nasRecordedFiles, final ipCAM_Obj cam);
}
