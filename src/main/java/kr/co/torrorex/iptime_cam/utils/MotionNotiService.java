/*
 * Polls the cameras that have motion alarms enabled for recent motion events, and posts a
 * notification whenever a newer event appears. It runs as a foreground service that holds a
 * partial wake lock. onStartCommand starts one EventPollingThread, which queries each camera's
 * event log; compare_time_and_noti then decides whether the newest event is new, stores it and
 * calls Notify. After each pass the thread posts check_motion_events to the main handler, which
 * starts a fresh thread 30 seconds later, and bScheduled keeps at most one such run pending.
 * bThreadStop is set when the service is destroyed and stops both the loop and the rescheduling;
 * if cameras are still enabled, onDestroy then sets a broadcast alarm three seconds ahead.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import kr.co.torrorex.iptime_cam.DBHelper;
import kr.co.torrorex.iptime_cam.DummyActivity;
import kr.co.torrorex.iptime_cam.R;
import kr.co.torrorex.iptime_cam.ipCAM_Obj;
import kr.co.torrorex.iptime_cam.iptimeCamConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MotionNotiService extends Service {
    /**
     * Channel id for the per-event motion notifications, kept separate from the low-importance
     * channel used by the foreground notification.
     */
    static final String NOTIFYING_ID = "motion_notifying_channel";
    static final String NOTIFICATION_CHANNEL_ID = "motion_alarm_channel";

    /**
     * Non-null from the first onStartCommand until onDestroy clears it.
     */
    public static Intent serviceIntent = null;
    private BroadcastReceiver mScreenOnOffReceiver;
    /**
     * Guards onStartCommand so that repeated starts do not re-create the foreground notification,
     * the screen receiver or a second polling thread.
     */
    private boolean bStarted = false;
    /**
     * Set only in setAlarmManagerToRestart; the polling loop, the scheduled runnable and Notify
     * read it so that no work continues after destruction.
     */
    private boolean bThreadStop = false;
    private EventPollingThread pollingThread = null;

    private PowerManager.WakeLock wakeLock = null;

    DBHelper dbHelper = null;
    /**
     * True while check_motion_events is posted but has not yet run, so a finishing pass cannot
     * queue a second copy.
     */
    boolean bScheduled = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper after the 30-second delay and only spawns a new polling thread,
     * which keeps the network work off the main thread.
     */
    final Runnable check_motion_events = new Runnable() {
        @Override
        public void run() {
            if(MotionNotiService.this.bThreadStop)
                return;

            // The flag is cleared before the thread starts so that this thread's own pass is
            // allowed to schedule the next one.
            bScheduled = false;
            pollingThread = new EventPollingThread(MotionNotiService.this);
            pollingThread.start();
        }
    };
    boolean term = false;
    NotificationChannel channel = null;
    @Override
    public void onCreate() {
        bStarted = false;
        bThreadStop = false;
        pollingThread = null;
        dbHelper = new DBHelper(getApplicationContext());

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the screen is off, and its tag has the
        // current time appended. It is acquired without a timeout and is released only in
        // onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "motionAlarm" + ":"
                        + System.currentTimeMillis());
        wakeLock.acquire();
    }

    PowerManager powerManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceIntent = intent;

        if(!bStarted) {
            InitializeNotification();
            bStarted = true;

            // With no qualifying camera the service stops itself at once and registers no
            // receiver. onDestroy still calls setAlarmManagerToRestart, which finds the same empty
            // list and sets no alarm.
            ArrayList<ipCAM_Obj> cam_list = get_motion_enabled_cam_list(getApplicationContext());
            if(cam_list != null && cam_list.size() > 0) {
                pollingThread = new EventPollingThread(MotionNotiService.this);
                pollingThread.start();
                // The screen on/off receiver is registered only on Q and later. Below Q the field
                // stays null, so onDestroy skips unregistering it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                    mScreenOnOffReceiver = new ScreenOnOffReceiver();
                    registerReceiver(mScreenOnOffReceiver, intentFilter);
                }
                else
                    mScreenOnOffReceiver = null;
            }
            else
                MotionNotiService.this.stopSelf();
        }

        // START_STICKY asks the system to recreate the service after it is killed; a new instance
        // starts with bStarted false, so initialization runs again.
        return START_STICKY;
    }

    /**
     * startForeground uses notification id 1, while motion notifications use ids from 2 upward, so
     * they never replace this ongoing one.
     */
    public void InitializeNotification() {
        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "motion_service",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Intent intent = new Intent(getApplicationContext(), DummyActivity.class);
        // Tapping the ongoing notification opens DummyActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        builder.setSmallIcon(R.drawable.icon_viewer);
        builder.setSubText("모션 알람 서비스");
        builder.setOngoing(true);
        builder.setShowWhen(false);
        startForeground(1, builder.build());
    }
    /**
     * Returns whether the current local time falls inside range, both ends inclusive. The first
     * four colon-separated fields are start hour, start minute, end hour and end minute. For
     * example, "22:00:06:30" gives start 1320 and end 390, so the window wraps past midnight. At
     * 03:00 (180) the time is not strictly between 390 and 1320, so the result is true; at 12:00
     * (720) it is, so the result is false. Fewer than four fields, or a field that fails to parse,
     * leaves the default true.
     */
    boolean IsInTimeRange(String range) {
        boolean bRet = true;
        try {
            String[] times = range.split(":");
            if (times != null && times.length > 3) {
                int start_hour = Integer.parseInt(times[0]);
                int start_min = Integer.parseInt(times[1]);
                int end_hour = Integer.parseInt(times[2]);
                int end_min = Integer.parseInt(times[3]);
                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
                int start_t = start_hour * 60 + start_min;
                int end_t = end_hour * 60 + end_min;
                int current_t = hour * 60 + min;
                // start end가 12:00:00 18:00:00 이면 12:00:00 <= current <= 18:00:00
                // start end가 18:00:00 12:00:00 이면 18:00:00 <= current or current <= 12:00:00
                if(start_t > end_t) {
                    if(start_t > current_t && end_t < current_t) {
                        bRet = false;
                    }
                }
                else {
                    if(start_t > current_t || end_t < current_t) {
                        bRet = false;
                    }
                }
            }
        }
        catch(Exception ex) {

        }
        return bRet;
    }

    HashMap<String, String> mSession_map = null;
    /**
     * One synchronized accessor for session ids keyed by camera serial. Flag 0 returns the stored
     * id (null if there is none); any other flag stores session and returns null. It is
     * synchronized because the polling thread and several SleepMode_thread instances can call it
     * at the same time.
     */
    private synchronized String session_io(int flag, String serial, String session) {
        if(mSession_map == null) {
            mSession_map = new HashMap<>();
        }
        if(flag == 0) {
            return mSession_map.get(serial);
        }
        else
            mSession_map.put(serial, session);

        return null;
    }

    /**
     * Writes the newest event time into the nas_usrpw column of the camera's NAS_SERVER_LIST row.
     * It is synchronized so that concurrent sleep-mode threads take turns using the shared helper.
     */
    private synchronized void update_last_event_time(String serial, String timestamp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("nas_usrpw", timestamp);
        db.update("NAS_SERVER_LIST", contentValues, "serial=?", new String[]{serial});
        db.close();
    }

    /**
     * response is the JSON text of the camera's event-log query, and a null response means nothing
     * is done. Any JSON error, such as a missing meventlog array or mevent key, falls into the
     * empty catch and also produces no notification.
     */
    private void compare_time_and_noti(ipCAM_Obj obj, String response, int notifying_id) {
        if(response == null)
            return;

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("meventlog");
            if (jsonArray != null && jsonArray.length() > 0) {
                int cnt = jsonArray.length();
                ArrayList<String> timelist = new ArrayList<>();

                for(int i=0;i<cnt;i++) {
                    JSONObject log = jsonArray.getJSONObject(i);
                    String mevent = log.getString("mevent");
                    if(mevent != null) {
                        // Entries of 10 characters or fewer are ignored, so an empty value or a
                        // bare date is never treated as an event time.
                        if(mevent.length() > 10) {
                            timelist.add(mevent);
                        }
                    }
                }
                if(timelist.size() <= 0)
                    return;

                if(timelist.size() > 1) {
                    // newest event first
                    Collections.sort(timelist, new Comparator<String>() {
                        @Override
                        public int compare(String v1, String v2) {
                            return v2.compareTo(v1);
                        }
                    });
                }
                boolean bNewEvent = false;
                String latestTime = timelist.get(0);

                // An event counts as new when its time is strictly greater than the camera's last
                // known time, or when no time is known yet. An equal time means the same event, so
                // it is skipped.
                if(obj.last_motion_dectected_time != null) {
                    int val = latestTime.compareTo(obj.last_motion_dectected_time);
                    if(val > 0) {
                        bNewEvent = true;
                    }
                    else
                        bNewEvent = false;
                }
                else
                    bNewEvent = true;

                if(bNewEvent) {
                    // The notification shows the underscore between date and time as a space,
                    // while the raw form is what gets stored.
                    String final_timestamp = latestTime.replace('_', ' ');
                    update_last_event_time(obj.serial, latestTime);
                    Notify(obj, final_timestamp, notifying_id);
                }
            }
        } catch (Exception e) {
        }
    }

    private NotificationChannel noti_channel = null;
    Bitmap iconBitmap = null;
    /**
     * Builds and posts one motion notification for a camera. notifying_id is the camera's index in
     * the enabled list, so each camera has its own notification id (2 + index), and a newer event
     * replaces that camera's previous alert. It runs on a polling or sleep-mode thread, so the
     * snapshot download below blocks that thread rather than the UI.
     */
    private void Notify(ipCAM_Obj obj, String timestamp, int notifying_id) {
        if(bThreadStop)
            return;

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(getApplicationContext(), DummyActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created once per service instance and then reused.
            if(noti_channel == null) {
                noti_channel = new NotificationChannel(NOTIFYING_ID, "notification", NotificationManager.IMPORTANCE_LOW);
                noti_channel.setShowBadge(false);
                noti_channel.setDescription("모션 알람");

                noti_channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(noti_channel);
            }
        }
        // The large icon is decoded once and cached until onDestroy recycles it.
        if(iconBitmap == null)
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.reg_cam_iptime);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFYING_ID);
        builder.setContentTitle(String.format("CAM 이름: %s", obj.mCamName));
        builder.setContentText(String.format("%s - 움직임 감지됨", timestamp));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(pendingIntent);
        boolean bConfig = true;
        // When the Wi-Fi-only snapshot setting is 1 and there is no Wi-Fi connection, the snapshot
        // download is skipped and the notification is text-only.
        if(obj.motion_alarm_snapshot_only_wifi == 1 && !iptimeCamConnection.isConnectedWiFi(getApplicationContext()))
            bConfig = false;

        if(bConfig) {
            Bitmap bitmap = iptimeCamConnection.get_motion_event_alarm_snapshot(getApplicationContext(), obj);
            if (bitmap != null) {
                int orientation_w = bitmap.getWidth();
                int orientation_h = bitmap.getHeight();

                // Portrait snapshots are rotated 90° counterclockwise into landscape, so a
                // 720×1280 image becomes 1280×720. The original is recycled only after the rotated
                // copy exists; if createBitmap throws, the unrotated bitmap is used.
                if (orientation_w < orientation_h) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-90);
                    try {
                        Bitmap rotate_bitmap = Bitmap.createBitmap(bitmap, 0, 0, orientation_w, orientation_h, matrix, false);
                        if (rotate_bitmap != null) {
                            bitmap.recycle();
                            bitmap = rotate_bitmap;
                        }
                    } catch (Exception e) {
                    }
                }
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(bitmap);
                builder.setStyle(bigPictureStyle);
            }
        }
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.icon_viewer);

        builder.setLargeIcon(iconBitmap);
        builder.setOngoing(false);

        Notification noti = builder.build();
        // FLAG_AUTO_CANCEL is also ORed into the built notification, so tapping it dismisses it.
        noti.flags = noti.flags | Notification.FLAG_AUTO_CANCEL;

        // Vibrates once for 200 ms. From O onward this uses VibrationEffect, and older versions
        // use the long overload.
        if(obj.motion_alarm_vibration_enabled == 1) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            }
            else {
                vibrator.vibrate(200);
            }
        }
        notificationManager.notify(2 + notifying_id, noti);
    }

    /**
     * Reads every NAS_SERVER_LIST row in _id order and keeps those with location 3 and
     * nas_firm_ver 1. It returns null when the table is empty, but an empty list when rows exist
     * and none match, so callers check both. Being static and synchronized on the class lets it
     * run from any thread with its own DBHelper, which is closed before returning.
     */
    public static synchronized ArrayList<ipCAM_Obj> get_motion_enabled_cam_list(Context context) {
        ArrayList<ipCAM_Obj> list = null;
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from NAS_SERVER_LIST order by _id", null);
        if (cursor != null && cursor.getCount() > 0) {
            list = new ArrayList<ipCAM_Obj>();
            int total = cursor.getCount();
            int location = cursor.getColumnIndex("location");
            int firm_ver = cursor.getColumnIndex("nas_firm_ver");
            for (int i = 0; i < total; i++) {
                cursor.moveToPosition(i);
                boolean bReg = ((cursor.getInt(location) == 3) ? true : false);
                boolean is_iptime = ((cursor.getInt(firm_ver) == 1) ? true : false);
                if(bReg && is_iptime) {
                    ipCAM_Obj obj = new ipCAM_Obj();
                    obj.setCursorData(cursor);
                    list.add(obj);
                }
            }
        }
        if (cursor != null)
            cursor.close();
        dbHelper.close();
        return list;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        term = true;
        if(dbHelper != null) {
            try {
                dbHelper.close();
            }
            catch(Exception be) {
            }
        }
        // Releasing the wake lock lets the CPU sleep once the service is gone.
        if(wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        if(iconBitmap != null && !iconBitmap.isRecycled()) {
            iconBitmap.recycle();
            iconBitmap = null;
        }
        if(mScreenOnOffReceiver != null) {
            try{
                unregisterReceiver(mScreenOnOffReceiver);
            }catch (Exception e){}
            mScreenOnOffReceiver = null;
        }
        serviceIntent = null;
        // Besides deciding on the alarm, this call also stops polling: it sets bThreadStop,
        // removes the pending runnable and interrupts the thread.
        setAlarmManagerToRestart();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stops all polling. Then, if any camera still has motion alarms enabled, it sets a one-shot
     * RTC_WAKEUP alarm three seconds from now that broadcasts to AlarmReceiver. With no enabled
     * camera, no alarm is set.
     */
    private void setAlarmManagerToRestart() {
        bThreadStop = true;
        handler.removeCallbacks(check_motion_events);
        if(this.pollingThread != null && this.pollingThread.isAlive()) {
            // The polling loop checks this interrupt flag before each camera.
            this.pollingThread.interrupt();
        }
        pollingThread = null;
        ArrayList<ipCAM_Obj> cam_list = get_motion_enabled_cam_list(getApplicationContext());
        if(cam_list != null && cam_list.size() > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.SECOND, 3);
            PendingIntent restartServicePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
            AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmService.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), restartServicePendingIntent);
        }
    }

    /**
     * One polling pass over all enabled cameras. The list is re-read from the database on every
     * pass, so a change to the settings takes effect on the next pass.
     */
    class EventPollingThread extends Thread {
        Context mContext = null;

        public EventPollingThread(Context context) {
            mContext = context;
        }

        public void run() {
            StringBuilder urlstr = new StringBuilder();
            ArrayList<ipCAM_Obj> cams = get_motion_enabled_cam_list(mContext.getApplicationContext());
            if(cams != null && cams.size() > 0) {
                int cnt = cams.size();
                for(int i=0;i<cnt;i++) {
                    if(MotionNotiService.this.bThreadStop || this.isInterrupted())
                        break;

                    ipCAM_Obj obj = cams.get(i);
                    // days is a 7-character string indexed by Calendar.DAY_OF_WEEK minus one, so
                    // Sunday (1) reads index 0 and Saturday (7) reads index 6. Any character other
                    // than '1' skips the camera for today. A missing or wrong-length string turns
                    // off the day check rather than the camera.
                    if(obj.motion_alarm_recv_time_range_enabled == 1) {
                        String days = Utils.motion_alarm_days_storage(mContext.getApplicationContext(),
                                obj.serial, 0, null);
                        Calendar cal = Calendar.getInstance();
                        int day = cal.get(Calendar.DAY_OF_WEEK);
                        if(days != null && days.length() == 7) {
                            if(day >= 1 && day <= 7) {
                                char day_enabled = days.charAt(day - 1);
                                if(day_enabled != '1')
                                    continue;
                            }
                        }
                    }
                    // The time window applies only when the same enabled flag is set and the range
                    // string is non-null.
                    if(obj.motion_alarm_recv_time_range_enabled == 1) {
                        if(obj.motion_alarm_recv_time_range != null) {
                            if(!IsInTimeRange(obj.motion_alarm_recv_time_range)) {
                                continue;
                            }
                        }
                    }

                    // On Q and later with the screen off, each camera is queried on its own
                    // SleepMode_thread and this loop moves on without waiting. Those queries
                    // therefore run in parallel and may outlive this pass.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !powerManager.isInteractive()) {
                        new SleepMode_thread(obj, i).start();
                    }
                    else {
                        // -1 means neither path reached the camera, so it is skipped for this
                        // pass. 1 selects the external DDNS host and port; any other value selects
                        // the local address and port.
                        int connectedCH = iptimeCamConnection.checkNetworkChannel(obj);
                        if (connectedCH != -1) {
                            urlstr.setLength(0);
                            obj.iptimeCAM_connected_external = (connectedCH == 1) ? true : false;
                            urlstr.append((connectedCH == 1) ?
                                    String.format("http://%s.iptimecam.com:%d", obj.iptimeCAM_ddns_host, obj.iptimeCAM_ext_http_port)
                                    : String.format("http://%s:%d", obj.ipCamAddr, obj.iptimeCAM_http_port));
                            // lastlog asks for events since one hour ago, formatted as
                            // yyyy-MM-dd_HH:mm:ss. At 14:05:30 the time part becomes 13:05:30, and
                            // Calendar.add moves the date back when the hour crosses midnight.
                            urlstr.append("/cgi/iux_get.cgi?tmenu=record_event&smenu=event&act=meventlog&lastlog=");

                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.HOUR_OF_DAY, -1);
                            int year = cal.get(Calendar.YEAR);
                            int month = cal.get(Calendar.MONTH) + 1;
                            int date = cal.get(Calendar.DAY_OF_MONTH);
                            int hour = cal.get(Calendar.HOUR_OF_DAY);
                            int minute = cal.get(Calendar.MINUTE);
                            int sec = cal.get(Calendar.SECOND);
                            urlstr.append(String.format("%04d-%02d-%02d_%02d:%02d:%02d", year, month, date, hour, minute, sec));
                            // The cached session id is loaded before the query. After a non-null
                            // response, whatever id obj then holds is stored back for the next
                            // pass.
                            obj.m_session_id = session_io(0, obj.serial, null);
                            String response = iptimeCamConnection.getQuery(obj, urlstr.toString(), 12000);
                            if (response != null && obj.m_session_id != null) {
                                session_io(1, obj.serial, obj.m_session_id);
                            }
                            // The loop index i becomes the notification slot, the same index that
                            // SleepMode_thread receives.
                            compare_time_and_noti(obj, response, i);
                        }
                    }
                }
                // The next pass is scheduled only when polling has not been stopped, and
                // bScheduled keeps a single run pending. When stopped or interrupted, the pending
                // run is dropped and the service stops. When no camera is enabled, the outer check
                // fails and nothing is scheduled, so polling ends.
                if(!MotionNotiService.this.bThreadStop && !this.isInterrupted()) {
                    if(!bScheduled) {
                        handler.postDelayed(check_motion_events, (long) (30) * 1000L);
                        bScheduled = true;
                    }
                }
                else {
                    handler.removeCallbacks(check_motion_events);
                    MotionNotiService.this.stopSelf();
                }
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs one camera's event-log query and notification check outside the polling loop; it is
     * used when the screen is off on Q and later. The request is built the same way as in the
     * interactive branch, and m_notifying_id is the camera's list index. This thread does not
     * check bThreadStop itself, though Notify does.
     */
    private class SleepMode_thread extends Thread {
        private ipCAM_Obj obj;
        int m_notifying_id;
        public SleepMode_thread(ipCAM_Obj obj, int id) {
            this.obj = obj;
            m_notifying_id = id;
        }
        public void run() {
            StringBuilder urlstr = new StringBuilder();
            int connectedCH = iptimeCamConnection.checkNetworkChannel(obj);
            if (connectedCH != -1) {
                urlstr.setLength(0);
                obj.iptimeCAM_connected_external = (connectedCH == 1) ? true : false;
                urlstr.append((connectedCH == 1) ?
                        String.format("http://%s.iptimecam.com:%d", obj.iptimeCAM_ddns_host, obj.iptimeCAM_ext_http_port)
                        : String.format("http://%s:%d", obj.ipCamAddr, obj.iptimeCAM_http_port));
                urlstr.append("/cgi/iux_get.cgi?tmenu=record_event&smenu=event&act=meventlog&lastlog=");

                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR_OF_DAY, -1);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                int date = cal.get(Calendar.DAY_OF_MONTH);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int sec = cal.get(Calendar.SECOND);
                urlstr.append(String.format("%04d-%02d-%02d_%02d:%02d:%02d", year, month, date, hour, minute, sec));
                obj.m_session_id = session_io(0, obj.serial, null);
                String response = iptimeCamConnection.getQuery(obj, urlstr.toString(), 12000);
                if (response != null && obj.m_session_id != null) {
                    session_io(1, obj.serial, obj.m_session_id);
                }
                compare_time_and_noti(obj, response, m_notifying_id);
            }
        }
    }
}
