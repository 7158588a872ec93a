/*
 * Loads the IpdiskNdk native library on class load and exposes one native string method.
 */
package kr.co.torrorex.iptime_cam.utils;

public class HandleDDNSString {
    static {
        System.loadLibrary("IpdiskNdk");
    }

    public static native String getString(String userId);
}
