/*
 * Plain holder of three public fields, a directory name, a day value and an int event indicator,
 * with no behavior.
 */
package kr.co.torrorex.iptime_cam.utils;

public class camJson_info {
    public String dir_name;
    public int day;
    public int has_event;
}
