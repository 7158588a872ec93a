/*
 * Drives MainActivity's camera registration screens end to end against the Camera server that
 * AppTest resets, then checks the results in the NAS_SERVER_LIST table of cam_list.db, the list
 * rows, toasts and NotiPopup notices. Each test calls start() first, because every helper looks
 * views up through the main field that start() sets. fillVendor and registerVendor fill the vendor
 * form, and registerVendor also returns the new row's serial. menu opens a row's menu, row reads a
 * table row back by cam_name, and popup collects a notice's message. Camera's request log and its
 * switches (captcha, expireSessions, at/put) let a test shape the server's replies and count what
 * the app sent.
 */
package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import kr.co.torrorex.iptime_cam.utils.Utils;

import org.junit.Test;

import standin.Camera;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CamRegisterTest extends AppTest {
    /**
     * These are the exact notice texts that popup() compares against. WRONG_ACCOUNT is what a
     * refused password brings back. NO_LINK is what shows when RTSPURL0 has been removed from the
     * camera's NETINFO.
     */
    static final String WRONG_ACCOUNT = "사용자 계정 또는 암호가 잘못 되었습니다", NO_LINK = "CAM과의 통신에 실패하였습니다";
    /**
     * Set by start(). Every view lookup in the helpers goes through this activity, so calling a
     * helper before start() throws a NullPointerException.
     */
    MainActivity main;

    // the vendor's camera by address, its info read and stored over what was typed
    @Test
    public void registersVendorCameraByAddress() {
        start();
        registerVendor("Front");
        ContentValues r = row("Front");
        // Location 3 is what the vendor form stores. The generic RTSP form stores 1, and cameras
        // imported from a NAS store 2, as NasTest's rows show.
        assertEquals(3, (int) r.getAsInteger("location"));
        assertEquals("ipTIME C200", r.getAsString("modelName"));
        assertEquals("127.0.0.1", r.getAsString("cam_addr"));
        // The vendor path puts the camera's HTTP port in nas_http_port and its RTSP port in
        // cam_onvif_port, so these column names do not describe what they hold here.
        assertEquals(camera.httpPort, (int) r.getAsInteger("nas_http_port"));
        assertEquals(camera.rtspPort, (int) r.getAsInteger("cam_onvif_port"));
        assertEquals("stream_ch00_0", r.getAsString("cam_onvif_url"));
        assertEquals("cam1", r.getAsString("nas_cam_internal_name"));
        assertEquals("cam1", r.getAsString("nas_addr"));
        assertEquals("cam1@example.com", r.getAsString("nas_usrid"));
        assertEquals(camera.password, r.getAsString("cam_pw"));
        assertTrue(ShadowToast.showedToast("IP CAM이 등록 되었습니다"));
        // The greeting is hidden once the list has a row;
        // menuOpensSettingsAndDeletesWithEverything sees it again after the only row is deleted.
        assertEquals(View.GONE, v(R.id.greeting).getVisibility());
        assertEquals("Front", text(rowView(0), R.id.listitem_filename));
        assertEquals("127.0.0.1", text(rowView(0), R.id.cam_address));
    }

    @Test
    public void vendorCameraAsksCaptchaWhenItWantsOne() {
        // Set before start(), so the camera asks for a captcha on the first login the form makes.
        camera.captcha = true;
        start();
        openManual();
        fillVendor("Door", "localhost", camera.httpPort, camera.user, camera.password);
        // Waits for both the CaptchaDialog and its enabled ok button before the code is typed into
        // it.
        Phone.waitFor("the captcha", () -> ShadowDialog.getLatestDialog() instanceof CaptchaDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).isEnabled());
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.refresh_captcha_code)).setText(camera.captchaCode());
        Phone.click(d.findViewById(R.id.ok_btn));
        Phone.waitFor("the row", () -> row("Door") != null);
        assertEquals("127.0.0.1", row("Door").getAsString("cam_addr"));
        // The retry shows up in Camera's request log as a POST to login_handler.cgi whose text
        // contains captcha_on=1.
        assertTrue(camera.requests.stream().anyMatch(q -> q.startsWith("POST /login_handler.cgi") && q.contains("captcha_on=1")));
    }

    @Test
    public void vendorFormRefusesEmptyPasswordAndWrongPassword() {
        start();
        openManual();
        fillVendor("Front", "127.0.0.1", camera.httpPort, camera.user, "");
        // An empty password is refused on the phone. Camera.requests stays empty, so nothing
        // reached the camera.
        assertEquals("사용자 암호를 입력하세요", popup());
        assertTrue(camera.requests.isEmpty());
        // A wrong password does reach the camera and comes back as WRONG_ACCOUNT; no row named
        // Front is written.
        fillVendor("Front", "127.0.0.1", camera.httpPort, camera.user, "wrong");
        assertEquals(WRONG_ACCOUNT, popup());
        assertNull(row("Front"));
    }

    // a generic RTSP camera by hand
    @Test
    public void registersGenericCameraByHand() {
        start();
        openManual();
        // manual_other_layout switches the manual screen to the generic camera form.
        // source_use_layout and account_use_layout are tapped before typing into the fields those
        // options cover.
        click(R.id.manual_other_layout);
        type(R.id.edit_cam_name, "Garage");
        type(R.id.edit_cam_addr, "127.0.0.1");
        type(R.id.edit_cam_port, camera.rtspPort);
        click(R.id.source_use_layout);
        type(R.id.edit_cam_source, "stream_ch00_0");
        click(R.id.account_use_layout);
        type(R.id.edit_cam_id, camera.user);
        type(R.id.edit_cam_pw, camera.password);
        click(R.id.cam_register_btn);
        ContentValues r = row("Garage");
        assertEquals(1, (int) r.getAsInteger("location"));
        // A generic camera stores use_http_stream 0 and keeps the RTSP port in cam_port, unlike
        // the vendor path, which uses cam_onvif_port.
        assertEquals(0, (int) r.getAsInteger("use_http_stream"));
        assertEquals(camera.rtspPort, (int) r.getAsInteger("cam_port"));
        assertEquals("stream_ch00_0", r.getAsString("cam_source"));
        assertEquals(1, (int) r.getAsInteger("cam_use_auth"));
        assertEquals(camera.user, r.getAsString("cam_id"));
        // Gives the list adapter time to lay out the new row before rowView(0) reads it.
        Phone.idle(500);
        View row = rowView(0);
        assertEquals("Garage", text(row, R.id.listitem_filename));
        assertEquals("127.0.0.1", text(row, R.id.cam_address));
        // A generic camera's row uses the reg_cam drawable, while a vendor camera's row uses
        // reg_cam_iptime in the next test.
        assertEquals(R.drawable.reg_cam, shadowOf(((ImageView) row.findViewById(R.id.listitem_img)).getDrawable()).getCreatedFromResId());
    }

    // the list row (name, address, model icon, latest scene); a tap opens the live view
    @Test
    public void listRowShowsCameraAndTapOpensLiveView() throws Exception {
        start();
        String serial = registerVendor("Front");
        View row = rowView(0);
        assertEquals("127.0.0.1", text(row, R.id.cam_address));
        assertEquals("cam1.iptimecam.com", text(row, R.id.tv_cam_ddns));
        assertEquals(R.drawable.reg_cam_iptime, shadowOf(((ImageView) row.findViewById(R.id.listitem_img)).getDrawable()).getCreatedFromResId());
        ListView list = v(R.id.cam_list);
        // Tapping the row starts PlayerActivity for a result and records the position in
        // MainActivity.selected_index, a static index into the static mCam_array_list.
        list.performItemClick(row, 0, 0);
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Front", MainActivity.mCam_array_list.get(MainActivity.selected_index).mCamName);
        // the player leaves the latest scene and tells the list
        File scene = new File(Utils.getRecordPath(main) + "/" + serial + "/latestScene/latest_scene.jpg");
        scene.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(scene)) { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o); }
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("snapshot_preview_notification"));
        Phone.idle(200);
        row = rowView(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.sub_img).getVisibility());
        assertEquals(R.drawable.cam_list_iptime, shadowOf(((ImageView) row.findViewById(R.id.sub_img)).getDrawable()).getCreatedFromResId());
        ImageView img = row.findViewById(R.id.listitem_img);
        // getCreatedFromResId is -1 for a drawable not built from a resource, so this waits until
        // a decoded image replaces the model icon.
        Phone.waitFor("the scene, not an icon", () -> shadowOf(img.getDrawable()).getCreatedFromResId() == -1);
    }

    // the per-camera menu: settings entry; delete asks, then removes the row, presets, prefs and record folder
    @Test
    public void menuOpensSettingsAndDeletesWithEverything() throws Exception {
        start();
        String serial = registerVendor("Front");
        // Seeds every kind of per-serial state the delete must clear: a PT preset at key 1, alarm
        // days, a screen-ratio flag, a scene file, and a recording in the serial's folder.
        HashMap<Integer, Point> presets = new HashMap<>();
        presets.put(1, new Point(10, 45));
        Utils.save_pt_preset(main, serial, presets);
        Utils.motion_alarm_days_storage(main, serial, 1, "0100000");
        Utils.access_screen_ratio(main, serial, 1, false);
        File dir = new File(Utils.getRecordPath(main) + "/" + serial + "/latestScene");
        dir.mkdirs();
        new File(dir, "latest_scene.jpg").createNewFile();
        new File(dir.getParent(), "a.mp4").createNewFile();

        // Entry 1 of the first row's menu opens the settings layout. Elsewhere entry 0 opens edit
        // and entry 2 deletes.
        menu(0, 1);
        assertEquals(View.VISIBLE, v(R.id.iptime_cam_setting).getVisibility());
        assertEquals("Front", text(v(R.id.iptime_cam_setting), R.id.tv_cam_name));
        // finish_setting_layout is tapped only after the progress indicator the settings screen
        // shows is gone.
        Phone.waitFor("the channel check", () -> !main.isProgressShowingNow());
        click(R.id.finish_setting_layout);
        assertEquals(View.GONE, v(R.id.iptime_cam_setting).getVisibility());

        menu(0, 2);
        NotiPopup ask = (NotiPopup) ShadowDialog.getLatestDialog();
        // The delete first asks through a NotiPopup, so the row must still exist until its ok
        // button is tapped.
        assertNotNull(row("Front"));
        Phone.click(ask.findViewById(R.id.ok_btn));
        Phone.waitFor("the row to go", () -> row("Front") == null);
        presets.clear();
        Utils.load_pt_preset(main, serial, presets);
        assertTrue(presets.isEmpty());
        // Reads with mode 0 after the delete return null and true, not the stored "0100000" and
        // false, so both per-serial values were removed.
        assertNull(Utils.motion_alarm_days_storage(main, serial, 0, null));
        assertTrue(Utils.access_screen_ratio(main, serial, 0, false));
        // The whole serial folder is gone, including a.mp4 beside latestScene, not only the scene
        // file.
        assertFalse(dir.getParentFile().exists());
        assertEquals(View.VISIBLE, v(R.id.greeting).getVisibility());
    }

    // edit, with the motion-alarm settings and the voice setting
    @Test
    public void editsCameraWithMotionAlarmSettings() throws Exception {
        start();
        String serial = registerVendor("Front");
        camera.at("network/ddns", "DDNS").put("exrtsp", 10554); // not forwarded to the camera: the port scan finds it closed
        menu(0, 0);
        assertEquals(View.VISIBLE, v(R.id.cam_edit_iptime_cam_layout).getVisibility());
        assertEquals("Front", ((EditText) v(R.id.edit_iptime_cam_name)).getText().toString());
        // The DDNS ports fill in after the edit screen opens, so the wait compares tv_ext_http
        // with the camera's HTTP port before the RTSP label is read.
        Phone.waitFor("the DDNS ports", () -> text(main.getWindow().getDecorView(), R.id.tv_ext_http).equals("" + camera.httpPort));
        assertEquals("10554 (포트 차단됨)", text(main.getWindow().getDecorView(), R.id.tv_ext_rtsp));
        click(R.id.motion_noti_on_off_layout);
        // Turning the motion alarm on is stored at once, in nas_firm_ver, before the edit button
        // is pressed.
        Phone.waitFor("motion alarm on", () -> Integer.valueOf(1).equals(row("Front").getAsInteger("nas_firm_ver")));
        click(R.id.motion_snapshot_opt_layout);
        click(R.id.motion_alarm_opt_vibration_layout);
        click(R.id.motion_alarm_opt_activate_time_layout);
        assertEquals(View.VISIBLE, v(R.id.motion_alarm_receive_time_range_layout).getVisibility());
        click(R.id.tv_alarm_shour);
        // The start hour is set to 8:30 and confirmed. nas_ext_ip later holds start hour, start
        // minute and the end time 23:59 as "8:30:23:59".
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(8, 30);
        Phone.click(t.getButton(DialogInterface.BUTTON_POSITIVE));
        // Monday and Friday are ticked, and the stored days are "0100010" with 1 at indexes 1 and
        // 5, so index 0 is the day before Monday.
        click(R.id.alarm_mon_day_layout);
        click(R.id.alarm_fri_day_layout);
        click(R.id.voice_record_option_layout);
        type(R.id.edit_iptime_cam_name, "Porch");
        click(R.id.cam_iptime_edit_btn);
        assertTrue(ShadowToast.showedToast("IP CAM 정보가 수정되었습니다"));
        ContentValues r = row("Porch");
        // The three option toggles tapped above each end as 1 in one of these columns.
        assertEquals(1, (int) r.getAsInteger("cam_onvif_ext_port"));
        assertEquals(1, (int) r.getAsInteger("nas_inputtype"));
        assertEquals(1, (int) r.getAsInteger("use_http_stream"));
        assertEquals("8:30:23:59", r.getAsString("nas_ext_ip"));
        assertEquals("0100010", Utils.motion_alarm_days_storage(main, serial, 0, null));
        // The voice option is read app-wide: get_set_audio_record_sound takes no serial and now
        // returns false.
        assertFalse(Utils.get_set_audio_record_sound(main, false, false));
        Phone.idle(1000);
        menu(0, 0);
        // Reopening the edit screen reloads from storage. The hour shows zero-padded as 08, Monday
        // is checked, and Tuesday and noise reduction are not.
        assertEquals("08", text(main.getWindow().getDecorView(), R.id.tv_alarm_shour));
        assertEquals(R.drawable.btn_bcheck_check, res(R.id.alarm_img_mon_day));
        assertEquals(R.drawable.btn_bcheck_uncheck, res(R.id.alarm_img_tue_day));
        assertEquals(R.drawable.btn_bcheck_uncheck, res(R.id.img_voice_record_reduce_noise));
    }

    // gap: "show password" left the field without a text class, so no keyboard could type in it
    @Test
    public void shownPasswordsStayTextFields() {
        start();
        openManual();
        assertShows(R.id.manual_iptime_layout_show_pw, R.id.edit_manual_iptime_usrpw);
        click(R.id.manual_other_layout);
        click(R.id.account_use_layout);
        assertShows(R.id.password_show_layout, R.id.edit_cam_pw);
        // The one-second idle lets the back step finish before the register screen is opened again
        // for the NAS form.
        click(R.id.back_layout);
        Phone.idle(1000);
        click(R.id.reg_cam_btn_layout);
        click(R.id.nas_reg_layout);
        assertShows(R.id.nas_layout_show_pw, R.id.serverList_edit_nas_usrpw);
    }

    // gap: port 0 was let through though the message asks for 1 ~ 65535
    @Test
    public void portZeroIsRefused() {
        start();
        openManual();
        fillVendor("Front", "127.0.0.1", 0, camera.user, camera.password);
        // The vendor form and the generic form both answer port 0 with the empty_valid_port
        // notice.
        assertEquals(main.getString(R.string.empty_valid_port), popup());
        click(R.id.manual_other_layout);
        type(R.id.edit_cam_name, "Garage");
        type(R.id.edit_cam_addr, "127.0.0.1");
        type(R.id.edit_cam_port, 0);
        click(R.id.cam_register_btn);
        assertEquals(main.getString(R.string.empty_valid_port), popup());
        click(R.id.back_layout);
        Phone.idle(1000);
        registerVendor("Front");
        menu(0, 0);
        // On the edit screen each port is checked on its own. A bad RTSP port is reported first;
        // once it is fixed, the bad HTTP port is reported.
        type(R.id.edit_iptime_rtsp_port, 0);
        click(R.id.cam_iptime_edit_btn);
        assertEquals("RTSP 포트번호를 1 ~ 65535 범위로 입력하세요", popup());
        type(R.id.edit_iptime_rtsp_port, camera.rtspPort);
        type(R.id.edit_iptime_http_port, 0);
        click(R.id.cam_iptime_edit_btn);
        assertEquals("HTTP 포트번호를 1 ~ 65535 범위로 입력하세요", popup());
        // The refused edits leave nas_http_port at the camera's HTTP port.
        assertEquals(camera.httpPort, (int) row("Front").getAsInteger("nas_http_port"));
    }

    // gap: after "//session_timeout" the re-login's session id was parsed as the info, so the step always failed
    @Test
    public void manualRegistrationLogsInAgainAfterSessionTimeout() {
        start();
        openManual();
        String url = (String) camera.at("network/general", "NETINFO").remove("RTSPURL0"); // no stream set up yet: the first try fails after login
        fillVendor("Front", "127.0.0.1", camera.httpPort, camera.user, camera.password);
        // The first try fails with NO_LINK while RTSPURL0 is missing; the value is put back before
        // the retry.
        assertEquals(NO_LINK, popup());
        Camera.put(camera.at("network/general", "NETINFO"), "RTSPURL0", url);
        // The request log is cleared so the count below covers only the retry, and expireSessions
        // drops the session the first try opened.
        camera.requests.clear();
        camera.expireSessions(); // the session timed out while the user waited
        click(R.id.manual_iptime_login_btn);
        Phone.waitFor("the row", () -> row("Front") != null || popupShown());
        // The message argument carries the notice text when a popup appeared instead of the row,
        // so a failure shows why.
        assertNotNull(popupShown() ? popup() : "", row("Front"));
        // Exactly two app-info GETs: one answered as a timed-out session, and one after logging in
        // again.
        assertEquals(2, camera.requests.stream().filter(q -> q.startsWith("GET /cgi/iux_get.cgi?tmenu=app")).count());
    }

    @Test
    public void autoSearchAccountCheckLogsInAgainAfterSessionTimeout() {
        start();
        click(R.id.reg_cam_btn_layout);
        click(R.id.auto_reg_layout);
        // Auto search writes the found address into edit_auto_cam_addr, so non-empty text there
        // means the search has ended.
        Phone.waitFor("the search", () -> ((EditText) v(R.id.edit_auto_cam_addr)).getText().length() > 0);
        String url = (String) camera.at("network/general", "NETINFO").remove("RTSPURL0");
        type(R.id.edit_auto_cam_id, camera.user);
        type(R.id.edit_auto_cam_pw, camera.password);
        click(R.id.confirm_auto_account_btn);
        assertEquals(NO_LINK, popup());
        Camera.put(camera.at("network/general", "NETINFO"), "RTSPURL0", url);
        camera.expireSessions();
        click(R.id.confirm_auto_account_btn);
        assertEquals("계정/암호가 확인 되었습니다", popup());
        click(R.id.cam_auto_register_btn);
        // The auto path also stores location 3. The row is named cam1 though no name was typed.
        assertEquals(3, (int) row("cam1").getAsInteger("location"));
    }

    /**
     * Launches MainActivity through Phone and blocks until the intro layout is GONE, after which
     * the camera list can be used.
     */
    void start() {
        main = Phone.start();
        Phone.waitFor("the list", () -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE);
    }

    <T extends View> T v(int id) { return main.findViewById(id); }
    void click(int id) { Phone.click(v(id)); }
    /**
     * Writes String.valueOf of any object, so ports can be passed as ints; 0 becomes "0".
     */
    void type(int id, Object s) { ((EditText) v(id)).setText(String.valueOf(s)); }
    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }
    /**
     * Returns -1 when the image's drawable was not built from a resource.
     */
    int res(int id) { return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId(); }

    void openManual() {
        click(R.id.reg_cam_btn_layout);
        click(R.id.manual_reg_layout);
    }

    void fillVendor(String name, String addr, Object port, String id, String pw) {
        type(R.id.edit_manual_iptime_name, name);
        click(R.id.iptime_cam_addr_type_layout);
        // Item 1 of the address-type dialog selects address entry by hand.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // address typed by hand
        type(R.id.edit_manual_cam_addr, addr);
        type(R.id.edit_manual_iptime_port, port);
        type(R.id.edit_manual_iptime_usrid, id);
        type(R.id.edit_manual_iptime_usrpw, pw);
        click(R.id.manual_iptime_login_btn);
    }

    /** Registers the stand-in camera through the vendor's form; returns the row's serial. */
    String registerVendor(String name) {
        openManual();
        fillVendor(name, "127.0.0.1", camera.httpPort, camera.user, camera.password);
        // Waits for the row in the table, then idles a second so the list shows it before callers
        // read rowView(0).
        Phone.waitFor("the row", () -> row(name) != null);
        Phone.idle(1000);
        return row(name).getAsString("serial");
    }

    /**
     * Only a NotiPopup that is still showing counts, so a dismissed notice from an earlier step is
     * not taken for a new one.
     */
    boolean popupShown() { Dialog d = ShadowDialog.getLatestDialog(); return d instanceof NotiPopup && d.isShowing(); }

    /** Waits for the app's notice, closes it and returns its message. */
    String popup() {
        Phone.waitFor("a notice", this::popupShown);
        Dialog d = ShadowDialog.getLatestDialog();
        String m = text(d.getWindow().getDecorView(), R.id.noti_message);
        // Dismissing before returning makes the next popup() call wait for a fresh notice rather
        // than reread this one.
        d.dismiss();
        return m;
    }

    /** Taps the row's menu button and the menu entry at the position. */
    void menu(int rowPos, int entry) {
        Phone.click(rowView(rowPos).findViewById(R.id.btn_settings));
        ListView l = ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
        // The entry's view is built from the adapter so performItemClick gets a real view. The
        // position is passed as both position and id.
        l.performItemClick(l.getAdapter().getView(entry, null, l), entry, entry);
        Phone.idle(100);
    }

    View rowView(int pos) {
        ListView l = v(R.id.cam_list);
        // Idles so layout is current. getChildAt counts only visible children, so the position is
        // offset by the first visible one; for example, position 0 with first visible 0 reads
        // child 0.
        Phone.idle(100);
        return l.getChildAt(pos - l.getFirstVisiblePosition());
    }

    ContentValues row(String name) {
        // Opens cam_list.db read-only on each call and closes it before returning. It returns the
        // first row whose cam_name matches as ContentValues, or null when none does, which the
        // waits rely on.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("cam_list.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select * from NAS_SERVER_LIST where cam_name=?", new String[] {name})) {
            if (!c.moveToFirst()) return null;
            ContentValues v = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, v);
            return v;
        }
    }

    void assertShows(int toggle, int field) {
        EditText e = v(field);
        click(toggle);
        // Keeps only the class and variation bits. After the toggle the field must be a text class
        // with the visible-password variation, and onCheckIsTextEditor must still report an
        // editor.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                e.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
        assertTrue(e.onCheckIsTextEditor());
    }
}
