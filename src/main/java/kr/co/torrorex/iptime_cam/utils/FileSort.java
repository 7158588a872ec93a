/*
 * Orders NAS recorded files by nDate and then nTime, newest first for TYPE_DATE_LATEST and oldest
 * first for any other type value.
 */
package kr.co.torrorex.iptime_cam.utils;

import java.util.Comparator;

import kr.co.torrorex.iptime_cam.NASRecordedFile;

public class FileSort implements Comparator<NASRecordedFile> {

    public static final int TYPE_DATE_LATEST = 0;
    public static final int TYPE_DATE_OLDEST = 1;
	int mType;
	public FileSort(int type) {
        this.mType = type;
    }

    @Override
    public int compare(NASRecordedFile s1, NASRecordedFile s2) {
    	
    	int ret = 0;
    	if (mType == TYPE_DATE_LATEST) {
    		// Equality is judged on the mTime text but ordering on nTime, so files on the same
    		// date with different mTime strings never compare as 0.
    		if (s1.nDate == s2.nDate && s1.mTime.equals(s2.mTime)) {
    			ret = 0;
    		} else {
    			if (s1.nDate != s2.nDate) {
    				ret = (s1.nDate > s2.nDate)? -1 : 1;
    			} else {
    				ret = (s1.nTime > s2.nTime)? -1 : 1;
    			}
    		}
    	} else {
    		if (s1.nDate == s2.nDate && s1.mTime.equals(s2.mTime)) {
    			ret = 0;
    		} else {
    			if (s1.nDate != s2.nDate) {
    				ret = (s1.nDate <= s2.nDate)? -1 : 1;
    			} else {
    				ret = (s1.nTime <= s2.nTime)? -1 : 1;
    			}
    		}
    	}
    	
        return ret;
    }
}
