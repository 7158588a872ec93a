/*
 * Robolectric tests that drive each camera settings page end to end against the camera object
 * inherited from AppTest. register inserts a NAS_SERVER_LIST row for that camera. openSettings
 * starts MainActivity once, long-presses the single list entry and picks the settings option. page
 * then selects a settings menu entry by its shown title and waits for its fragment. Each test
 * clicks views, answers NotiPopup messages, and checks both the camera's stored JSON (camera.at)
 * and what the page shows after leaving with back and opening it again.
 */
package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Camera.json;
import static standin.Camera.put;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import kr.co.torrorex.iptime_cam.iptime_cam_settings.firmwareUpgradeFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.motionSettingFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.recordScheduleFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.rtsp_connection_fragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.sysLogFragment;
import kr.co.torrorex.iptime_cam.iptime_cam_settings.systemSettingFragment;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraSystem;

/** Settings pages: RTSP connections and blocking, system log, system, firmware upgrade, SD record schedule, motion events. */
public class SystemSettingsTest extends AppTest {
    /**
     * Every apply in these tests ends with this popup, and the camera state is only checked after
     * it has been answered.
     */
    static final String DONE = "설정이 완료 되었습니다.";
    /**
     * Null until the first openSettings; later calls reuse the running activity, because a second
     * register would make the list count 2 and stall the wait for one entry.
     */
    MainActivity main;

    /** A camera without DDNS, so the settings entry uses the local channel. */
    @Before
    public void withoutDdns() {
        put(camera.at("network/ddns", "DDNS"), "host", "");
        put(camera.at("network/ddns", "DDNS"), "email", "");
    }

    /** The row the registration by address inserts for the stand-in camera. */
    void register() {
        JSONObject n = camera.at("network/general", "NETINFO");
        ContentValues v = new ContentValues();
        // The serial is the current time in milliseconds, so each run gets a fresh value; location
        // 3 is the same value WizardTest reads back for a camera added by the wizard.
        v.put("serial", "" + System.currentTimeMillis());
        v.put("location", 3);
        // modelName is a fixed prefix followed by the Model the camera reports.
        v.put("modelName", "ipTIME " + camera.at("base/main", "CAMINFO").optString("Model"));
        v.put("cam_name", "Front door");
        v.put("cam_addr", n.optString("HostIP"));
        v.put("nas_cam_internal_name", n.optString("HostName"));
        v.put("cam_id", camera.user);
        v.put("cam_pw", camera.password);
        v.put("nas_http_port", camera.httpPort);
        v.put("cam_onvif_port", camera.rtspPort);
        v.put("nas_addr", "");
        v.put("nas_usrid", "");
        // The greedy .* in replaceFirst matches up to the last slash, so only the stream name
        // stays; for example, a URL ending in /stream_ch00_0 gives stream_ch00_0, as WizardTest's
        // rows show.
        v.put("cam_onvif_url", n.optString("RTSPURL0").replaceFirst(".*/", ""));
        // The row is written through its own DBHelper connection before the activity starts, and
        // that connection is closed before the app opens the table.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("NAS_SERVER_LIST", null, v);
        db.close();
    }

    /** From the app's start: the camera's menu, its settings entry; waits for the entry's checks. */
    void openSettings() {
        if (main == null) {
            register();
            main = Phone.start();
        }
        ListView list = main.findViewById(R.id.cam_list);
        Phone.waitFor("the camera list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The long-press listener is called directly with a null view at position 0; in the option
        // dialog it opens, item 1 is the settings entry.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.option_list)).performItemClick(null, 1, 1);
        // Once no progress shows, the entry's checks are over; the firmware tests answer the
        // upgrade popup right after this.
        Phone.waitFor("the settings entry", () -> !main.isProgressShowingNow());
    }

    <T extends Fragment> T page(String title, Class<T> cls) {
        // Each menu row view is built from the adapter just to read its title, and every matching
        // row is clicked; if no title matches, nothing is clicked and shown times out.
        ListView m = main.findViewById(R.id.setting_menu_listView);
        for (int i = 0; i < m.getAdapter().getCount(); i++)
            if (title.equals(((TextView) m.getAdapter().getView(i, null, m).findViewById(R.id.setting_menu_title)).getText().toString()))
                m.performItemClick(null, i, i);
        return shown(cls);
    }

    <T extends Fragment> T shown(Class<T> cls) {
        // The page counts as shown only when it has the right class, its view exists and no
        // progress shows, so the values read afterwards are the loaded ones.
        Phone.waitFor(cls.getSimpleName(), () -> cls.isInstance(frag()) && frag().getView() != null && !main.isProgressShowingNow());
        return cls.cast(frag());
    }

    Fragment frag() {
        // The fragment is looked up on every call, so after back and page the new fragment is
        // returned, not the one shown before.
        return main.getSupportFragmentManager().findFragmentById(R.id.setting_fragment);
    }

    void back() {
        Phone.click(main.findViewById(R.id.finish_setting_layout));
    }

    <V extends View> V view(int id) {
        // view fails with a NullPointerException while the fragment has no view, so callers reach
        // a page through page or shown first.
        return frag().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    Dialog noti() {
        // The shown dialogs are searched from newest to oldest, and the first NotiPopup still
        // showing is returned, so a dismissed older popup never hides the current one.
        List<Dialog> d = ShadowDialog.getShownDialogs();
        for (int i = d.size() - 1; i >= 0; i--)
            if (d.get(i) instanceof NotiPopup && d.get(i).isShowing()) return d.get(i);
        return null;
    }

    String message() {
        // Null when no popup is up; answer treats that as not matched yet, and
        // firmwareUpgradeToLatest expects it after an upgrade.
        return noti() == null ? null : ((TextView) noti().findViewById(R.id.noti_message)).getText().toString();
    }

    /**
     * Waits up to a minute for the popup, then presses its OK (yes) button. Some answers come after
     * the camera's restart, from a worker that sleeps in real time while the main looper counts the
     * restart down, so the looper's clock keeps pace with real time here.
     */
    void answer(String msg) {
        long end = System.currentTimeMillis() + 60000;
        // Each pass advances the looper by the real time since the previous pass, so a pass that
        // took 23 ms moves the looper 23 ms; setting last = now at the end of each pass keeps the
        // steps from overlapping.
        for (long last = System.currentTimeMillis(), now; !msg.equals(message()); last = now) {
            LockSupport.parkNanos(20_000_000);
            if ((now = System.currentTimeMillis()) > end) throw new AssertionError("timed out waiting for \"" + msg + "\"; shown: " + message());
            Phone.idle(now - last);
        }
        // OK is pressed only once the text matches; any other popup shown in between is left
        // unanswered.
        Phone.click(noti().findViewById(R.id.ok_btn));
    }

    void click(int id) {
        Phone.click(view(id));
    }

    void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The 50 ms idle lets the chosen item's handler run before the next click.
        Phone.idle(50);
    }

    int drawable(int id) {
        // The resource id the drawable was created from, so radio states are compared as
        // R.drawable ids rather than as images.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rtspConnectionsAndBlocking() {
        // The timestamps are epoch seconds relative to now, so the entries are a minute and a half
        // old whenever the test runs.
        long now = Instant.now().getEpochSecond();
        put(camera.at("camera/rtsp_setup", "IPBLOCK"), "0", json("{blockip:'10.0.0.7',timestamp:'" + (now - 60) + "',flag:17,status:1}"));
        put(camera.at("camera/rtsp_setup", "NETSTAT"), "0", json("{client_ip:'10.0.0.8',access_time:" + (now - 90) + ",elapsed_time:0}"));
        openSettings();
        page("RTSP 접속정보/차단 설정", rtsp_connection_fragment.class);
        List<String> t = Phone.texts(frag().getView());
        assertTrue(t.toString(), t.contains("10.0.0.7") && t.contains("1시간 차단중..") && t.contains("10.0.0.8"));

        // The first press, with nothing chosen, only asks for an IP to be picked; the second
        // press, after row 0 is chosen, applies the block.
        click(R.id.block_ip_btn_layout);
        answer("차단할 IP주소를 선택하세요");
        ListView blocks = view(R.id.block_list);
        blocks.performItemClick(null, 0, 0);
        click(R.id.block_ip_btn_layout);
        answer(DONE);
        // The stored flag goes from 17 to 256, and the reopened page then lists the entry as
        // always blocked.
        assertEquals(256, camera.at("camera/rtsp_setup", "IPBLOCK").optJSONObject("0").optInt("flag"));
        back();
        page("RTSP 접속정보/차단 설정", rtsp_connection_fragment.class);
        assertTrue(Phone.texts(frag().getView()).contains("항상 차단"));

        ((ListView) view(R.id.block_list)).performItemClick(null, 0, 0);
        click(R.id.block_ip_delete_btn_layout);
        answer(DONE);
        // Deleting the only block empties IPBLOCK, and the page switches to its no-block text.
        assertEquals(0, camera.at("camera/rtsp_setup", "IPBLOCK").length());
        assertEquals(View.VISIBLE, view(R.id.tv_rtsp_no_block_info).getVisibility());
    }

    @Test
    public void systemLogStopAndDelete() {
        openSettings();
        page("시스템 로그", sysLogFragment.class);
        // The state line shows the history count over a maximum of 100, so the expected text is
        // built from the camera's own row count.
        int rows = camera.at("camera/log", "history").length();
        assertTrue(rows > 0);
        assertEquals("로그갯수: " + rows + "/100", text(R.id.tv_log_state));
        assertEquals(R.drawable.ic_radio_on, drawable(R.id.img_log_run));

        // Choosing stop does nothing by itself; only apply sends it, after which sysloginfo's run
        // is 0.
        click(R.id.log_stop_layout);
        click(R.id.apply_btn);
        answer(DONE);
        assertEquals(0, camera.at("camera/log", "sysloginfo").optInt("run"));
        back();
        page("시스템 로그", sysLogFragment.class);
        assertEquals(R.drawable.ic_radio_on, drawable(R.id.img_log_stop));

        // Delete acts without apply or a popup, so the test waits on the count shown on the page
        // instead.
        click(R.id.log_delete_layout);
        Phone.waitFor("the log to be deleted", () -> text(R.id.tv_log_state).equals("로그갯수: 0/100"));
        assertEquals(0, camera.at("camera/log", "history").length());
    }

    @Test
    public void systemNameAndAccountEncoded() {
        // A password containing & and + means the settings entry can only log in if these
        // characters are carried through the requests intact.
        camera.password = "cam&1+2";
        openSettings();
        page("시스템 설정", systemSettingFragment.class);
        assertEquals("cam1", text(R.id.tv_cam_name));
        assertEquals("admin", text(R.id.tv_admin_id));
        assertEquals("한국어", text(R.id.tv_language));

        click(R.id.item_layout_1);
        // The first apply is made without a new name and only brings the prompt to enter one.
        click(R.id.btn_apply_camera_name);
        answer("변경할 카메라 이름을 입력하세요.");
        ((EditText) view(R.id.edit_camera_name)).setText("cam+2");
        click(R.id.btn_apply_camera_name);
        answer(DONE);
        // A name containing + reaches the camera unchanged.
        assertEquals("cam+2", camera.at("network/general", "NETINFO").optString("HostName"));

        click(R.id.item_layout_2);
        ((EditText) view(R.id.edit_cam_id)).setText("admin2");
        ((EditText) view(R.id.edit_cam_pw)).setText("newpass1");
        click(R.id.btn_setting_account);
        answer(DONE);
        assertEquals("admin2/newpass1", camera.user + "/" + camera.password);
        // The account change is also written to the saved row, so a later entry logs in with the
        // new pair.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery("select cam_id, cam_pw from NAS_SERVER_LIST", null);
        assertTrue(c.moveToFirst());
        assertEquals("admin2/newpass1", c.getString(0) + "/" + c.getString(1));
        c.close();
        db.close();

        back();
        page("시스템 설정", systemSettingFragment.class);
        assertEquals("cam+2", text(R.id.tv_cam_name));
        assertEquals("admin2", text(R.id.tv_admin_id));
    }

    @Test
    public void systemTimeZoneShowsPolledWeekday() {
        put(camera.at("camera/system_setup", "TIME"), "NtpTimeZone", 19); // GMT+13
        openSettings();
        page("시스템 설정", systemSettingFragment.class);
        click(R.id.item_layout_5);
        click(R.id.tv_setting_time_zone);
        // List position 27 and the stored value 32 differ, so the page maps list items to camera
        // values rather than storing the position.
        choose(27); // (GMT-12:00), a day behind
        click(R.id.btn_time_setting);
        answer(DONE);
        assertEquals(32, camera.at("camera/system_setup", "TIME").optInt("NtpTimeZone"));
        // The expected date is computed in UTC-12 from the test's clock; at 08:00 UTC on a Tuesday
        // it is 20:00 on Monday, so the text must start with Monday's date and 월요일.
        ZonedDateTime z = ZonedDateTime.now(ZoneOffset.ofHours(-12));
        String date = String.format("%04d년 %02d월 %02d일 ", z.getYear(), z.getMonthValue(), z.getDayOfMonth());
        Phone.waitFor("the polled time", () -> text(R.id.tv_camera_time).startsWith(date));
        String[] days = {"일", "월", "화", "수", "목", "금", "토"};
        // getDayOfWeek gives 1 for Monday through 7 for Sunday; % 7 turns Sunday into 0, the index
        // of 일 in days.
        assertTrue(text(R.id.tv_camera_time), text(R.id.tv_camera_time).startsWith(date + days[z.getDayOfWeek().getValue() % 7] + "요일 "));
    }

    @Test
    public void systemBackupAndRestore() throws Exception {
        openSettings();
        page("시스템 설정", systemSettingFragment.class);
        click(R.id.item_layout_4);
        click(R.id.btn_backup_download);
        // The test waits for any popup and then checks only its start, because the message goes on
        // after this prefix.
        Phone.waitFor("the download", () -> message() != null);
        assertTrue(message(), message().startsWith("설정 파일 다운로드를 완료 하였습니다."));
        Phone.click(noti().findViewById(R.id.ok_btn));
        // Exactly one .cfg under records/backups means a single backup was written; its JSON has
        // one key per settings path.
        File[] cfg = new File(main.getExternalFilesDir(null), "records/backups").listFiles();
        assertEquals(1, cfg.length);
        assertTrue(cfg[0].getName().endsWith(".cfg"));
        assertEquals("cam1", new JSONObject(new String(Files.readAllBytes(cfg[0].toPath()), "UTF-8"))
                .getJSONObject("network/general").getJSONObject("NETINFO").getString("HostName"));

        // The name is changed to cam9 after the backup, so the restore shows its effect by
        // bringing back cam1.
        click(R.id.item_layout_1);
        ((EditText) view(R.id.edit_camera_name)).setText("cam9");
        click(R.id.btn_apply_camera_name);
        answer(DONE);
        click(R.id.item_layout_4);
        click(R.id.btn_select_file);
        // The file chooser is ready once the latest alert is no longer a ProgressDialog and no
        // progress shows; item 0 is then the only backup.
        Phone.waitFor("the file list", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && !main.isProgressShowingNow());
        choose(0);
        assertEquals(cfg[0].getName(), text(R.id.edit_selected_file));
        click(R.id.btn_setting_restore);
        answer("설정 파일 복원 후 시스템이 재시작 됩니다. 계속 진행 하시겠습니까?");
        // The upload is recognised by its RestoreFile form field among the recorded requests,
        // before the restart popup is awaited.
        Phone.waitFor("the restore", () -> camera.requests.stream().anyMatch(r -> r.contains("name=\"RestoreFile\"")));
        answer("시스템 재시작이 완료 되었습니다.");
        assertEquals("cam1", camera.at("network/general", "NETINFO").optString("HostName"));
        // After the restart the page is selected again, so the name is read back from the restored
        // camera.
        page("시스템 설정", systemSettingFragment.class);
        assertEquals("cam1", text(R.id.tv_cam_name));
    }

    @Test
    public void firmwareUpgradeToLatest() {
        // The firmware string holds a version followed by a date in brackets; the page shows only
        // the version part.
        put(camera.at("base/main", "CAMINFO"), "Firmware", "1.030 (2019-03-02)");
        // Listing 1.070 as the newest release for C200, above the installed 1.030, makes the
        // settings entry offer an upgrade at once.
        CameraSystem.releases.put("C200", "1.070");
        openSettings();
        answer("최신 펌웨어 버전이 있습니다. 펌웨어 업그레이드를 진행 하시겠습니까?");
        shown(firmwareUpgradeFragment.class);
        assertEquals("1.030", text(R.id.tv_current_version));
        Phone.waitFor("the search", () -> text(R.id.tv_firmware_desc).equals("최신 펌웨어 1.070 버전이 검색 되었습니다."));
        click(R.id.btn_run_auto_upgrade);
        answer("펌웨어 업그레이드가 완료 되었습니다.");
        assertTrue(camera.at("base/main", "CAMINFO").optString("Firmware").startsWith("1.070 ("));

        openSettings();
        // With installed and latest versions equal, entering settings shows no popup.
        assertEquals(null, message());
        page("펌웨어 업그레이드", firmwareUpgradeFragment.class);
        assertEquals("1.070", text(R.id.tv_current_version));
        Phone.waitFor("the search", () -> text(R.id.tv_firmware_desc).equals("최신 버전의 펌웨어가 설치되어 있습니다."));
    }

    @Test
    public void firmwareSearchFailureForgetsEarlierVersion() {
        CameraSystem.releases.put("C200", "1.070");
        openSettings();
        answer("최신 펌웨어 버전이 있습니다. 펌웨어 업그레이드를 진행 하시겠습니까?");
        shown(firmwareUpgradeFragment.class);
        Phone.waitFor("the search", () -> text(R.id.tv_firmware_desc).equals("최신 펌웨어 1.070 버전이 검색 되었습니다."));
        back();
        // With no releases, the second search finds nothing; the page must not keep 1.070 from the
        // first search, and its upgrade button has to be disabled.
        CameraSystem.releases.clear();
        page("펌웨어 업그레이드", firmwareUpgradeFragment.class);
        Phone.waitFor("the search", () -> view(R.id.img_loading).getVisibility() == View.GONE);
        assertFalse(text(R.id.tv_firmware_desc), text(R.id.tv_firmware_desc).contains("1.070"));
        assertFalse(view(R.id.btn_run_auto_upgrade).isEnabled());
    }

    int cellColor(int row, int col) {
        // Reads a cell's background colour by table row and column; the grid has 48 rows once
        // loaded.
        TableLayout table = view(R.id.table_layout);
        return ((ColorDrawable) ((TableRow) table.getChildAt(row)).getChildAt(col).getBackground()).getColor();
    }

    @Test
    public void recordScheduleApplyAndFormat() {
        openSettings();
        page("SD카드 녹화 관리", recordScheduleFragment.class);
        Phone.waitFor("the grid", () -> ((TableLayout) view(R.id.table_layout)).getChildCount() == 48);
        assertEquals("SD카드 있음", text(R.id.tv_sdcard_mount_status));
        assertEquals("29.7GB (1.2GB 사용중)", text(R.id.tv_sd_card_storage));
        assertEquals("10 분", text(R.id.tv_record_duration));
        // The colour of a cell before the clear, kept for comparison after the page is reopened.
        int normal = cellColor(0, 0);

        click(R.id.btn_delete_all);
        click(R.id.tv_record_duration_layout);
        choose(0);
        click(R.id.btn_apply);
        answer(DONE);
        JSONObject rec = camera.at("record_event/record", "RECORD");
        assertEquals(5, rec.optInt("DURATION"));
        // After delete all, schedule entry 3 holds 24 comma-separated 00 values.
        assertEquals(String.join(",", java.util.Collections.nCopies(24, "00")), rec.optJSONObject("SCHEDULE").optString("3"));
        back();
        page("SD카드 녹화 관리", recordScheduleFragment.class);
        Phone.waitFor("the grid", () -> ((TableLayout) view(R.id.table_layout)).getChildCount() == 48);
        assertEquals("5 분", text(R.id.tv_record_duration));
        // The first cell now differs from its earlier colour, and the opposite corner, row 47
        // column 6, matches it, so the clear covered the whole grid.
        assertTrue(cellColor(0, 0) != normal && cellColor(47, 6) == cellColor(0, 0));

        click(R.id.btn_format);
        answer("SD카드 포맷시 녹화파일이 모두 삭제 됩니다. 계속 진행 하시겠습니까?");
        answer(DONE);
        // Format returns before the storage line changes, so the test waits for the polled value
        // to show 0.0GB used.
        Phone.waitFor("the polled SD card", () -> text(R.id.tv_sd_card_storage).equals("29.7GB (0.0GB 사용중)"));
    }

    void touch(MotionBlockView v, int action, int row, int col) {
        // The view's layout size is split into a 16 by 9 grid, and each event lands in the centre
        // of a cell; at 320 by 180, cell (8, 15) is at x=310, y=170.
        float w = v.getLayoutParams().width / 16f, h = v.getLayoutParams().height / 9f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, (col + 0.5f) * w, (row + 0.5f) * h, 0));
    }

    @Test
    public void motionSensitivityAndBlocks() {
        openSettings();
        page("이벤트 관리", motionSettingFragment.class);
        assertEquals("보통", text(R.id.tv_motion_sensitivity));
        assertEquals("사용안함", text(R.id.tv_block_on_off));

        click(R.id.tv_motion_sensitivity);
        choose(2);
        click(R.id.btn_apply_sensitivity);
        answer(DONE);
        // List item 2 is stored as 75, and the reopened page shows it as 민감.
        assertEquals(75, camera.at("record_event/event", "SENS").optInt("SENS"));

        click(R.id.block_on_off_layout);
        MotionBlockView grid = view(R.id.motion_block_view);
        Phone.waitFor("the snapshot", () -> grid.isImage_loaded() && view(R.id.image_loading_layout).getVisibility() != View.VISIBLE);
        assertEquals(1, camera.at("record_event/event", "SENS").optInt("RUN"));
        touch(grid, MotionEvent.ACTION_DOWN, 0, 0);
        // After this drag from the first cell to the last, apply is refused because no block is
        // selected; a single tap on (0, 0) below then leaves just that cell set.
        touch(grid, MotionEvent.ACTION_MOVE, 8, 15);
        touch(grid, MotionEvent.ACTION_UP, 8, 15);
        click(R.id.btn_apply_event_block);
        answer("블럭을 1개 이상 선택하세요.");
        touch(grid, MotionEvent.ACTION_DOWN, 0, 0);
        touch(grid, MotionEvent.ACTION_UP, 0, 0);
        click(R.id.btn_apply_event_block);
        answer(DONE);
        // EBLOCK stores one 16-character row per comma, so a 1 at the very start is the first cell
        // of the top row.
        assertTrue(camera.at("record_event/event", "SENS").optString("EBLOCK").startsWith("1000000000000000,0000000000000000,"));

        back();
        page("이벤트 관리", motionSettingFragment.class);
        assertEquals("민감", text(R.id.tv_motion_sensitivity));
        assertEquals("사용함", text(R.id.tv_block_on_off));
        MotionBlockView again = view(R.id.motion_block_view);
        assertTrue(again.valueMap[0][0] == 1 && again.valueMap[0][1] == 0);
    }
}
