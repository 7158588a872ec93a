/*
 * Keeps re-arming itself on API 29 and later while the screen is not interactive and at least one
 * motion-enabled camera exists. Each run schedules the same broadcast as an alarm clock 10 seconds
 * ahead. The loop stops once the device is interactive or the camera list is empty.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;

import kr.co.torrorex.iptime_cam.ipCAM_Obj;

public class KeepWakeupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Below API 29 the receiver does nothing.
        if (Build.VERSION.SDK_INT >= 29) {
            PowerManager mPm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // A null PowerManager counts as not interactive, which still allows rescheduling.
            boolean mIsActive = mPm != null ? mPm.isInteractive() : false;

            ArrayList<ipCAM_Obj> motionCamArray = MotionNotiService.get_motion_enabled_cam_list(context);
                if (!mIsActive && motionCamArray != null && motionCamArray.size() > 0) {
                    Intent activityIntent = new Intent(context, KeepWakeupReceiver.class);
                    // The fixed request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent
                    // each time. Each new alarm therefore replaces the pending one rather than
                    // stacking.
                    PendingIntent activityPendingIntent = PendingIntent.getBroadcast(context, 0, activityIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(System.currentTimeMillis()+10000,activityPendingIntent);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.setAlarmClock(info, activityPendingIntent);
                }
            }
        }

}
