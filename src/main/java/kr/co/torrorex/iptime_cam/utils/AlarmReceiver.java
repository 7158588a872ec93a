package kr.co.torrorex.iptime_cam.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.ipCAM_Obj;

// Set by MotionNotiService when it is destroyed: starts it again while some camera has its motion alarm on.
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<ipCAM_Obj> cam_list = MotionNotiService.get_motion_enabled_cam_list(context);
        if (cam_list != null && cam_list.size() > 0) {
            Intent in = new Intent(context, MotionNotiService.class);
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(in);
            } else {
                context.startService(in);
            }
        }
    }
}
