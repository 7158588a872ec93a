/*
 * Holds one recorded file's details as public fields (names, path, date and time as text and
 * numeric parts, durations, media type, size and event times), while the static fields keep state
 * shared by every instance.
 */
package kr.co.torrorex.iptime_cam;

import java.util.ArrayList;

public class NASRecordedFile {
    static public String g_currentDirName;
    static public int    g_yearMonth_key;

    static public int    cur_year, cur_month, cur_day;

    public static final int MEDIA_TYPE_IMAGE = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;

    public String filename;
    public String fullPath;
    public String mDate, mTime;
    public int hour, min, sec, duration_min, duration_sec;
    public int rec_duration;
    public int nDate;
    public int nTime;
    public String mPlayTime;
    public int mMediaType = MEDIA_TYPE_VIDEO;
    public long fileSize;
    public ArrayList<Integer> event_time_in_sec;
}
