package kr.co.torrorex.iptime_cam;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "kr.co.torrorex.iptime_cam";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "1.64";
}
