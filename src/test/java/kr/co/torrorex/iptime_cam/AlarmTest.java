/*
 * Robolectric tests of the motion alarm service, driven through the real UI. Each test registers a
 * camera named Front, switches its motion alarm on, has the camera report a motion event, and
 * starts MotionNotiService as the system would. It then checks the event notification with id 2
 * and the requests that reached the camera. The helpers at the end start the captured service
 * intent, wait for its polling threads, advance to the next 30 s poll, count event-log requests
 * and set alarm hours through the time picker. The service controller is kept in a field so that
 * @After can destroy any service a test leaves running.
 */
package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.os.Vibrator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import kr.co.torrorex.iptime_cam.utils.AlarmReceiver;
import kr.co.torrorex.iptime_cam.utils.KeepWakeupReceiver;
import kr.co.torrorex.iptime_cam.utils.MotionNotiService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.CameraAlarm;

// the motion alarm service
public class AlarmTest extends AppTest {
    /**
     * Day toggles indexed from Sunday, matching Calendar.DAY_OF_WEEK - 1, so DAYS[today] is the
     * current day.
     */
    static final int[] DAYS = {R.id.alarm_sun_day_layout, R.id.alarm_mon_day_layout, R.id.alarm_tue_day_layout, R.id.alarm_wed_day_layout,
        R.id.alarm_thu_day_layout, R.id.alarm_fri_day_layout, R.id.alarm_sat_day_layout};
    /**
     * Drives the registration screens and reads the camera's database row for these tests.
     */
    final CamRegisterTest reg = new CamRegisterTest();
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Last service built by run(); a test that destroys the service itself sets this to null so
     * that stopService does not destroy it again.
     */
    ServiceController<MotionNotiService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void notifiesMotionWithSnapshotAndTapOpensApp() throws Exception {
        alarmOn();
        // Turns vibration on, which the 200 ms assertion below checks.
        reg.click(R.id.motion_alarm_opt_vibration_layout);
        String t = ago(5);
        // Motion stamped five minutes ago; t is also the time the notification shows, with _
        // turned into a space.
        CameraAlarm.motion(t, 320, 240);
        MotionNotiService s = run();
        // The service's own foreground notification is separate from the event notification that
        // event() reads.
        assertEquals("모션 알람 서비스", shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        Phone.waitFor("the notification", () -> event() != null);
        Notification n = event();
        assertEquals("CAM 이름: Front", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(t.replace('_', ' ') + " - 움직임 감지됨", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(160, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth()); // the camera's shot, read at half size
        assertTrue(camera.requests.contains("GET /event/mevent/meventshot.jpg"));
        assertEquals(R.drawable.icon_viewer, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The row keeps the time of the last announced event, which is what stops that event from
        // being announced again after a restart.
        assertEquals(t, reg.row("Front").getAsString("nas_usrpw"));
        assertNotNull("a tap opens the app", n.contentIntent);
        // Launching the saved content intent shows that a tap goes through DummyActivity, which
        // starts MainActivity as a launcher intent and finishes.
        Activity dummy = Robolectric.buildActivity(DummyActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        Intent launch = shadowOf(dummy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(dummy.isFinishing());
    }

    @Test
    public void dayOrHoursLeavingNowOutPostNothingAndARangeWrappingPastMidnightHoldsNow() throws Exception {
        alarmOn();
        // Limits the alarm to chosen days and hours.
        reg.click(R.id.motion_alarm_opt_activate_time_layout);
        Calendar now = Calendar.getInstance();
        // today is 0 for Sunday; h is the current hour.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1, h = now.get(Calendar.HOUR_OF_DAY);
        // Toggles tomorrow; the first poll runs under this day setting.
        reg.click(DAYS[(today + 1) % 7]);
        CameraAlarm.motion(ago(1), 320, 240);
        run();
        polled();
        // Toggles today, then sets hours from h+1 to h-1, which leave out the current hour; at
        // 14:xx, for example, the range is 15:00 to 13:00.
        reg.click(DAYS[today]);
        time(R.id.tv_alarm_shour, (h + 1) % 24);
        time(R.id.tv_alarm_ehour, (h + 23) % 24);
        next();
        // No notification and no event-log request from either poll, so a setting that leaves now
        // out never asks the camera.
        assertNull(event());
        assertEquals(0, meventlogs());
        time(R.id.tv_alarm_shour, h); // h:00 .. (h-1):00
        next();
        // The motion set up earlier is reported once the range holds the current hour.
        Phone.waitFor("the notification", () -> event() != null);
    }

    @Test
    public void wifiOnlySnapshotIsLeftOutOnMobileData() throws Exception {
        alarmOn();
        // Makes the snapshot Wi-Fi only; the active network is then reported as cellular.
        reg.click(R.id.motion_snapshot_opt_layout);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        CameraAlarm.motion(ago(2), 320, 240);
        run();
        Phone.waitFor("the notification", () -> event() != null);
        // The notification still posts, but without a picture and without any snapshot request to
        // the camera.
        assertNull(event().extras.getParcelable(Notification.EXTRA_PICTURE));
        assertFalse(camera.requests.stream().anyMatch(q -> q.contains("meventshot")));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating()); // vibration off
    }

    @Test
    public void restartsAfterBeingKilledWithoutRepeatingTheEventAndNotOnceTheAlarmIsOff() throws Exception {
        alarmOn();
        CameraAlarm.motion(ago(3), 320, 240);
        MotionNotiService s = run();
        Phone.waitFor("the notification", () -> event() != null);
        polled();
        // Cancels the first notification so that event() can only see a repeat.
        app.getSystemService(NotificationManager.class).cancel(2);
        // Swiping the app away must not stop the service.
        s.onTaskRemoved(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertFalse(shadowOf(s).isStoppedBySelf());
        long asked = meventlogs();
        service.destroy(); // killed
        service = null;
        // Destroying the service schedules an alarm aimed at AlarmReceiver; sending it starts the
        // service again while the alarm is on.
        ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        a.operation.send();
        Phone.idle(100);
        run();
        polled();
        // The restarted service polls the camera again, but the stored event time keeps the old
        // event from being announced.
        assertTrue(meventlogs() > asked);
        assertNull(event()); // the event is not announced again
        // Switching the alarm off stops the service, and destroying it then leaves no alarm. The
        // earlier alarm, sent anyway, finds no camera with the alarm on, so nothing starts.
        reg.click(R.id.motion_noti_on_off_layout);
        assertEquals(MotionNotiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertNull(alarms.getNextScheduledAlarm());
        a.operation.send(); // an alarm set earlier
        Phone.idle(100);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void keepsPollingWithTheScreenOff() throws Exception {
        alarmOn();
        run();
        polled();
        // Puts the device in a non-interactive power state and sends the screen-off broadcast, as
        // on sleep.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.idle(100);
        // With the screen off the service arms a KeepWakeupReceiver alarm; firing it sets the next
        // wake-up, so polling goes on and the later motion is still reported.
        ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
        assertEquals(KeepWakeupReceiver.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        a.operation.send();
        Phone.idle(100);
        assertNotNull(alarms.getNextScheduledAlarm().getAlarmClockInfo()); // the next wake-up
        CameraAlarm.motion(ago(1), 320, 240);
        next();
        Phone.waitFor("the notification", () -> event() != null);
    }

    // away from home the service reaches the camera through its DDNS name
    @Test
    public void awayFromHomeItAsksTheCameraThroughItsDdnsName() throws Exception {
        alarmOn();
        reg.type(R.id.edit_iptime_http_port, 1); // the LAN address doesn't answer
        // Saves the edited port.
        reg.click(R.id.cam_iptime_edit_btn);
        CameraAlarm.motion(ago(4), 320, 240);
        run();
        polled();
        // A notification with a picture shows that both the event log and the shot were reached
        // through the other address.
        assertNotNull(event());
        assertNotNull(event().extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    /**
     * Registers Front and opens its menu, then waits until the DDNS lookup fills in the external
     * http port. It then turns the motion alarm on and waits for the row's nas_firm_ver to read 1.
     */
    void alarmOn() {
        reg.camera = camera;
        reg.start();
        reg.registerVendor("Front");
        reg.menu(0, 0);
        Phone.waitFor("the DDNS ports", () -> CamRegisterTest.text(reg.main.getWindow().getDecorView(), R.id.tv_ext_http).equals("" + camera.httpPort));
        reg.click(R.id.motion_noti_on_off_layout);
        Phone.waitFor("motion alarm on", () -> Integer.valueOf(1).equals(reg.row("Front").getAsInteger("nas_firm_ver")));
    }

    /** Runs the service the app started, as the system would. */
    MotionNotiService run() {
        Intent i = null;
        // Drains every started-service intent and keeps the last one for MotionNotiService, so
        // intents from earlier steps don't pile up.
        for (Intent n; (n = shadowOf(app).getNextStartedService()) != null; )
            if (n.getComponent().getClassName().equals(MotionNotiService.class.getName())) i = n;
        assertNotNull("the alarm service started", i);
        // Creates and starts the service with flags 0 and start id 1.
        service = Robolectric.buildService(MotionNotiService.class, i).create().startCommand(0, 1);
        return service.get();
    }

    /** Waits until the service's polling threads are done. */
    static void polled() {
        // The service polls on threads whose classes are nested in MotionNotiService; the poll is
        // over when none of them is alive.
        Phone.waitFor("the poll", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(MotionNotiService.class.getName() + "$")));
    }

    /** The next poll, 30 s later. */
    static void next() {
        // Advances the clock 30 s so that the next scheduled poll fires.
        Phone.idle(30000);
        polled();
    }

    /**
     * Event notifications use id 2.
     */
    Notification event() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2); }
    /**
     * Each event-log query to the camera carries act=meventlog.
     */
    long meventlogs() { return camera.requests.stream().filter(q -> q.contains("act=meventlog")).count(); }
    /**
     * Puts an underscore between date and time, the form the tests expect for event times; the
     * notification text shows it with a space.
     */
    static String ago(int minutes) { return LocalDateTime.now().minusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm:ss")); }

    void time(int id, int hour) {
        // Opens the picker behind the field, sets it to hour:00 and confirms with the positive
        // button.
        reg.click(id);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, 0);
        Phone.click(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
