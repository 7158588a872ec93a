/*
 * Acts only on Android 10 (Q) and later, and only for the screen-off broadcast. It sets an alarm
 * clock one second ahead that fires a broadcast to KeepWakeupReceiver. Any other action, or an
 * older platform version, does nothing.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// On screen off, schedules an alarm clock shortly afterwards to keep the device awake.
public class ScreenOnOffReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Intent in = new Intent(context, KeepWakeupReceiver.class);
                // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
                // screen-off, so AlarmManager replaces the pending alarm instead of stacking new
                // ones. The same intent also serves as the alarm's show intent.
                PendingIntent pIn = PendingIntent.getBroadcast(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 1000, pIn), pIn);
            }
        }
    }
}
