/*
 * Exercises the app's NAS features against the Nas and Camera servers: importing cameras after a
 * NAS login, browsing and playing NAS recordings, the camera's NAS recording page, and downloading
 * files of a camera that records to a NAS. JUnit runs AppTest's @Before first and then nas(), so
 * each test also starts with a reset Nas. Most tests turn nas.captcha on and answer with
 * nas.captchaCode(). The Nas request log is then filtered to count logins and file requests. Later
 * activities are built with Robolectric from the intents that MainActivity or the previous
 * activity started for a result.
 */
package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.*;


import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.secureURLDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Camera;
import standin.Nas;

public class NasTest extends AppTest {
    Nas nas;
    /**
     * Set by each test through Phone.start(); the helpers look views up through it.
     */
    MainActivity main;

    @Before
    public void nas() throws Exception {
        nas = Nas.get();
        nas.reset();
    }

    /** NAS login by address with its captcha (wrong password, wrong captcha refused), list, check two, register; again: " (1)". */
    @Test
    public void registerCamerasFromNas() {
        // Set before the first login, so every login this test makes asks for a captcha.
        nas.captcha = true;
        main = Phone.start();
        openNasLogin(false);
        type(R.id.serverList_edit_nas_usrpw, "wrong");
        captcha();
        assertEquals(main.getString(R.string.logo_error_login_idpw_with_captcha), login());
        type(R.id.serverList_edit_nas_usrpw, nas.password);
        // Picks a code sure to differ from the real one: 11111 when the real code is 00000, 00000
        // otherwise.
        type(R.id.refresh_captcha_code, "00000".equals(nas.captchaCode()) ? "11111" : "00000");
        assertEquals(main.getString(R.string.captcha_is_wrong), login());
        type(R.id.refresh_captcha_code, nas.captchaCode());
        registerBoth();
        List<String> logins = logins();
        Phone.click(main.findViewById(R.id.reg_cam_btn_layout));
        Phone.click(main.findViewById(R.id.nas_reg_layout));
        registerBoth();
        // Three login POSTs in all: wrong password, wrong captcha, and the accepted one. The
        // second import adds none, so the session from the first is reused.
        assertEquals(3, logins.size());
        assertEquals(logins, logins());
        List<String> rows = new ArrayList<>();
        for (String[] n : new String[][] {{"front", "0", "front"}, {"back", "1", "back"}, {"front (1)", "0", "front"}, {"back (1)", "1", "back"}})
            rows.add(n[0] + "|2|127.0.0.1|" + camera.rtspPort + "|stream_ch0" + n[1] + "_0|" + n[2] + "|127.0.0.1|" + nas.port + "|1|HDD1/record");
        assertEquals(rows, rows());

        ListView cams = main.findViewById(R.id.cam_list);
        // A long press on row 1, the back camera, opens its options. Entry 0 shows the edit view,
        // where a NAS camera's address is disabled and the register button hidden.
        cams.getOnItemLongClickListener().onItemLongClick(cams, cams.getChildAt(1), 1, 1);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.option_list)).performItemClick(null, 0, 0);
        EditText addr = main.findViewById(R.id.edit_cam_addr);
        Phone.waitFor("the camera's information", addr::isShown);
        assertFalse(addr.isEnabled());
        assertEquals("back", ((TextView) main.findViewById(R.id.edit_cam_name)).getText().toString());
        assertEquals("stream_ch01_0", ((TextView) main.findViewById(R.id.edit_cam_source)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.cam_register_btn_layout).getVisibility());
    }

    /** A NAS camera's recordings (by name through the lookup): list, re-login with captcha, play with events, download and share, secure URL. */
    @Test
    public void recordingsOnNas() throws Exception {
        nas.captcha = true;
        main = Phone.start();
        openNasLogin(true);
        captcha();
        registerBoth();
        ListView cams = main.findViewById(R.id.cam_list);
        cams.getOnItemClickListener().onItemClick(cams, cams.getChildAt(0), 0, 0);
        // Robolectric does not launch started activities, so PlayerActivity is built from the
        // intent MainActivity started for a result.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Phone.waitFor("the player", () -> player.findViewById(R.id.show_nas_btn) != null && player.findViewById(R.id.show_nas_btn).isShown());
        Phone.click(player.findViewById(R.id.show_nas_btn));
        Phone.waitFor("the list", () -> shadowOf(player).peekNextStartedActivityForResult() != null);
        assertEquals("the registration's session serves the list", 1, logins().size());
        RecordedFileActivity rec = Robolectric.buildActivity(RecordedFileActivity.class, shadowOf(player).getNextStartedActivityForResult().intent).setup().get();
        ListView files = rec.findViewById(R.id.recListView);
        // The Nas holds two recordings for this camera.
        assertEquals(2, files.getAdapter().getCount());

        // After the sessions expire, reloading the list needs a captcha login. The wait needs the
        // record_files request count to reach 3 with both dialogs closed.
        nas.expireSessions();
        Phone.click(rec.findViewById(R.id.btn_do_menu));
        menu(R.id.rec_menu_1);
        Dialog cd = dialog(CaptchaDialog.class);
        Phone.waitFor("the captcha image", () -> cd.findViewById(R.id.ok_btn).isEnabled());
        ((EditText) cd.findViewById(R.id.refresh_captcha_code)).setText(nas.captchaCode());
        Phone.click(cd.findViewById(R.id.ok_btn));
        Phone.waitFor("the list again", () -> !cd.isShowing() && count("act=record_files") == 3 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, logins().size());
        assertEquals(2, files.getAdapter().getCount());

        // Picks the index of the 20240105 file whichever order the static record_list holds.
        int i = RecordedFileActivity.record_list.get(0).filename.startsWith("20240105") ? 0 : 1;
        files.performItemClick(files.getChildAt(i), i, i);
        FilePlayerActivity fp = Robolectric.buildActivity(FilePlayerActivity.class, shadowOf(rec).getNextStartedActivityForResult().intent).setup().get();
        TextureView tv = fp.findViewById(R.id.surface);
        // Calls onSurfaceTextureAvailable directly with a 640x360 texture so the player gets its
        // surface.
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        TextView events = fp.findViewById(R.id.tv_event);
        // A total time of 00:05 and "0/2" mean the file's two events were loaded and none is
        // selected yet.
        Phone.waitFor("play with events", () -> "00:05".equals(text(fp, R.id.motion_total_time)) && "0/2".equals(events.getText().toString()));
        Phone.click(fp.findViewById(R.id.img_event_right));
        assertEquals("1/2", events.getText().toString());
        // Stepping right shows 1/2, and the .isevt event file was requested exactly once.
        assertEquals(1, count("GET /ipcam-front/20240105/ievt/10h30m00s_05m.isevt"));

        Phone.click(fp.findViewById(R.id.btn_do_menu));
        // rec_menu_1 downloads the file and then shares it. The local name is
        // camera_date_time.mp4, here front_20240105_10h30m00s_05m.mp4.
        menu(R.id.rec_menu_1);
        Intent share = shared(fp);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File got = new File(fp.getExternalFilesDir(null), "records/download/front_20240105_10h30m00s_05m.mp4");
        assertEquals("video front 1", new String(Files.readAllBytes(got.toPath())));

        Phone.click(fp.findViewById(R.id.btn_do_menu));
        menu(R.id.rec_menu_2);
        Dialog sd = dialog(secureURLDialog.class);
        ((EditText) sd.findViewById(R.id.expiration_edit)).setText("5");
        Phone.click(sd.findViewById(R.id.timeUnit_textview));
        // Time unit item 0 with expiration 5 makes the request carry expiration=5m, as asserted
        // below.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Phone.click(sd.findViewById(R.id.ok_btn));
        String url = shared(fp).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(url, url.startsWith("http://nas1.ipdisk.co.kr:" + nas.port + "/share/"));
        assertTrue(nas.requests.stream().anyMatch(r -> r.contains("fname=/mnt/HDD1/record/front/20240105/10h30m00s_05m.mp4&expiration=5m")));
        assertEquals("video front 1", fetch(url));
        // A 6-minute skew passes the 5-minute expiry, so the share URL no longer answers 200 and
        // fetch returns null.
        nas.skew = 6 * 60000;
        assertNull(fetch(url));
    }

    static String fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Returns the body only for a 200 response and null for any other code.
        return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes()) : null;
    }

    /** The intent the app hands to the share chooser. */
    static Intent shared(Activity a) {
        Intent[] c = new Intent[1];
        // Each poll takes one started intent off the queue, and the one-element array carries it
        // out of the lambda. The wait ends at the first ACTION_CHOOSER, and the shared intent
        // wrapped in its EXTRA_INTENT is returned.
        Phone.waitFor("the chooser", () -> (c[0] = shadowOf(a).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(c[0].getAction()));
        return c[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Counts logged requests containing the text anywhere, not only at the start.
     */
    long count(String request) { return nas.requests.stream().filter(r -> r.contains(request)).count(); }

    static void menu(int id) {
        // These menus are popup windows; the entry is clicked by id in the latest one's content.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        Phone.idle(50);
    }

    static Dialog dialog(Class<? extends Dialog> c) {
        // Waits until the latest dialog is of the class and showing, then returns it.
        Phone.waitFor(c.getSimpleName(), () -> c.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The camera's NAS recording page logs in to the NAS through the camera (captcha), makes a folder, registers, removes. */
    @Test
    public void nasRecordingPage() {
        nas.captcha = true;
        main = Phone.start();
        addCamera();
        ListView cams = main.findViewById(R.id.cam_list);
        // A long press on row 0 and option 1 open the settings menu; its last entry is the NAS
        // page.
        cams.getOnItemLongClickListener().onItemLongClick(cams, cams.getChildAt(0), 0, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.option_list)).performItemClick(null, 1, 1);
        ListView menu = main.findViewById(R.id.setting_menu_listView);
        Phone.waitFor("the settings menu", () -> menu.isShown() && !ShadowDialog.getLatestDialog().isShowing());
        menu.performItemClick(null, menu.getAdapter().getCount() - 1, 0);
        Phone.waitFor("the NAS page", () -> main.findViewById(R.id.btn_check_nas) != null && main.findViewById(R.id.btn_check_nas).isShown());
        type(R.id.edit_nas_addr, nas.name);
        type(R.id.edit_nas_id, nas.user);
        type(R.id.edit_nas_pw, nas.password);
        Phone.click(main.findViewById(R.id.btn_check_nas));
        // The first check asks for the captcha; the second tap sends the code.
        Phone.waitFor("the captcha", () -> main.findViewById(R.id.nas_captcha_layout).isShown() && !ShadowDialog.getLatestDialog().isShowing());
        type(R.id.edit_nas_captcha_code, nas.captchaCode());
        Phone.click(main.findViewById(R.id.btn_check_nas));
        TextView path = main.findViewById(R.id.tv_nas_rec_path);
        // The path becomes enabled once partitions are loaded, starting at HDD1/record.
        Phone.waitFor("the partitions", () -> !ShadowDialog.getLatestDialog().isShowing() && path.isEnabled());
        assertEquals("HDD1/record", path.getText().toString());

        Phone.click(path);
        // Item 0 of the path dialog opens the folder-name dialog. "cams" is created as HDD1/cams
        // on the Nas disk, and the path follows it.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Phone.idle(50);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_folder_name)).setText("cams");
        Phone.click(d.findViewById(R.id.select_btn));
        assertEquals("HDD1/cams 폴더가 생성 되었습니다.", message());
        assertTrue(new File(nas.root, "HDD1/cams").isDirectory());
        assertEquals("HDD1/cams", path.getText().toString());

        assertEquals("cam1", text(main, R.id.edit_nas_cam_name));
        Phone.click(main.findViewById(R.id.btn_reg_or_delete_nas));
        assertEquals("NAS 녹화설정이 완료 되었습니다.", message());
        assertTrue(nas.camNames().contains("cam1"));
        // Registering writes the NAS address, regName and user into the camera's system_setup NAS
        // section, and makes HDD1/cams/cam1.
        assertEquals("nas1.ipdisk.co.kr|cam1|admin", String.join("|", camera.at("camera/system_setup", "NAS").optString("nasAddress"),
                camera.at("camera/system_setup", "NAS").optString("regName"), camera.at("camera/system_setup", "NAS").optString("nasUsername")));
        assertTrue(new File(nas.root, "HDD1/cams/cam1").isDirectory());

        Phone.click(main.findViewById(R.id.btn_reg_or_delete_nas));
        // Removing asks first; the ok tap clears regName and returns the button to its register
        // label.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        Phone.waitFor("the removal", () -> !ShadowDialog.getLatestDialog().isShowing() && text(main, R.id.btn_reg_or_delete_nas).equals("등록"));
        assertFalse(nas.camNames().contains("cam1"));
        assertEquals("", camera.at("camera/system_setup", "NAS").optString("regName"));
    }

    /** A camera that records to the NAS (name with braces): its NAS files listed after an account login, downloaded and shared. */
    @Test
    public void cameraLinkedNasDownload() throws Exception {
        // Registers a brace-named camera on the Nas with one file, points the camera's NAS
        // settings at the Nas by address, and marks the SD card not mounted.
        nas.regist(Map.of("ipcam_name", "cam{1}", "partition", "HDD1", "document_root", "record"));
        File f = new File(nas.root, "HDD1/record/cam{1}/20240107/09h00m00s_05m.mp4");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "video cam1".getBytes());
        for (String[] kv : new String[][] {{"nasAddress", "127.0.0.1:" + nas.port}, {"regName", "cam{1}"}, {"nasUsername", nas.user}})
            Camera.put(camera.at("camera/system_setup", "NAS"), kv[0], kv[1]);
        Camera.put(camera.at("record_event/record", "SDCARD"), "Mount", "no");
        main = Phone.start();
        addCamera();
        ListView cams = main.findViewById(R.id.cam_list);
        cams.getOnItemClickListener().onItemClick(cams, cams.getChildAt(0), 0, 0);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Phone.waitFor("the NAS button", () -> player.findViewById(R.id.show_nas_btn) != null && player.findViewById(R.id.show_nas_btn).isEnabled());
        Phone.click(player.findViewById(R.id.show_nas_btn));
        Dialog cd = dialog(CaptchaDialog.class);
        ((EditText) cd.findViewById(R.id.edit_user_pw)).setText(nas.password);
        Phone.click(cd.findViewById(R.id.ok_btn));
        Phone.waitFor("the list", () -> shadowOf(player).peekNextStartedActivityForResult() != null);
        RecordedFileActivity rec = Robolectric.buildActivity(RecordedFileActivity.class, shadowOf(player).getNextStartedActivityForResult().intent).setup().get();
        ListView files = rec.findViewById(R.id.recListView);
        assertEquals(1, files.getAdapter().getCount());
        files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(0), 0, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.option_list)).performItemClick(null, 1, 1);
        assertEquals(Intent.ACTION_SEND, shared(rec).getAction());
        assertEquals("video cam1", new String(Files.readAllBytes(new File(rec.getExternalFilesDir(null), "records/download/cam1_20240107_09h00m00s_05m.mp4").toPath())));
    }

    /** Waits for the app's message popup and returns its text. */
    String message() {
        // Accepts any showing dialog that has a noti_message view. The text is read after dismiss,
        // since the view still holds it.
        Phone.waitFor("a message", () -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.noti_message) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        d.dismiss();
        return ((TextView) d.findViewById(R.id.noti_message)).getText().toString();
    }

    void addCamera() {
        Phone.waitFor("the intro to pass", () -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE);
        Phone.click(main.findViewById(R.id.reg_cam_btn_layout));
        Phone.click(main.findViewById(R.id.manual_reg_layout));
        Phone.click(main.findViewById(R.id.iptime_cam_addr_type_layout));
        // Item 1 selects entry by address. The wait below needs exactly one row, both in the
        // adapter and laid out.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        type(R.id.edit_manual_iptime_name, "cam1");
        type(R.id.edit_manual_cam_addr, "127.0.0.1");
        type(R.id.edit_manual_iptime_port, "" + camera.httpPort);
        type(R.id.edit_manual_iptime_usrid, camera.user);
        type(R.id.edit_manual_iptime_usrpw, camera.password);
        Phone.click(main.findViewById(R.id.manual_iptime_login_btn));
        ListView cams = main.findViewById(R.id.cam_list);
        Phone.waitFor("the camera's row", () -> cams.getAdapter().getCount() == 1 && cams.getChildCount() == 1);
    }

    void registerBoth() {
        Phone.click(main.findViewById(R.id.nas_login_btn));
        ListView list = main.findViewById(R.id.discovered_cam_listview);
        // Expects exactly two cameras from the NAS and ticks both. The wait then needs the list to
        // have grown by two and move_main_layout to be gone.
        Phone.waitFor("the NAS's cameras", () -> list.isShown() && list.getChildCount() == 2);
        for (int i = 0; i < 2; i++) list.getChildAt(i).findViewById(R.id.nas_cam_check_layout).performClick();
        ListView cams = main.findViewById(R.id.cam_list);
        int n = cams.getAdapter().getCount();
        Phone.click(main.findViewById(R.id.cam_register_btn));
        Phone.waitFor("two rows more", () -> cams.getAdapter().getCount() == n + 2 && main.findViewById(R.id.move_main_layout).getVisibility() == View.GONE);
    }

    /** The rows of cam_list.db: name, location, address, port, source, NAS name, NAS address, port, input type, folder. */
    List<String> rows() {
        List<String> l = new ArrayList<>();
        try (Cursor c = new DBHelper(main).getReadableDatabase().rawQuery("select cam_name, location, cam_addr, cam_port, cam_source, nas_cam_internal_name,"
                + " nas_addr, nas_http_port, nas_inputtype, nas_recordabsolutepath from NAS_SERVER_LIST order by _id", null)) {
            // Ordered by _id, so rows come in insertion order. Columns 1 to 9 are appended after
            // the name with '|' between them.
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder(c.getString(0));
                for (int i = 1; i < 10; i++) b.append('|').append(c.getString(i));
                l.add(b.toString());
            }
        }
        return l;
    }

    void openNasLogin(boolean byName) {
        Phone.waitFor("the intro to pass", () -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE);
        Phone.click(main.findViewById(R.id.reg_cam_btn_layout));
        Phone.click(main.findViewById(R.id.nas_reg_layout));
        // When byName is false, item 1 switches to address entry and the NAS port is typed too.
        // When byName is true, nas.name is typed into the default form.
        if (!byName) {
            Phone.click(main.findViewById(R.id.nas_layout_addr_type));
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
            Phone.idle(50);
        }
        type(R.id.serverList_edit_nas_addr, byName ? nas.name : "127.0.0.1");
        if (!byName) type(R.id.serverList_edit_nas_port, "" + nas.port);
        type(R.id.serverList_edit_nas_usrid, nas.user);
        type(R.id.serverList_edit_nas_usrpw, nas.password);
    }

    /** Taps the login button and returns the message the app shows. */
    String login() {
        Phone.click(main.findViewById(R.id.nas_login_btn));
        String m = message();
        // Waits for the login button to be enabled again before the next try.
        Phone.waitFor("a new captcha", () -> main.findViewById(R.id.nas_login_btn).isEnabled());
        return m;
    }

    /** Taps the login button; the NAS asks a captcha, whose code is typed. */
    void captcha() {
        Phone.click(main.findViewById(R.id.nas_login_btn));
        // The captcha layout and an enabled login button together mean the image is ready for its
        // code.
        Phone.waitFor("the captcha", () -> main.findViewById(R.id.login_captcha_layout).isShown() && main.findViewById(R.id.nas_login_btn).isEnabled());
        type(R.id.refresh_captcha_code, nas.captchaCode());
    }

    List<String> logins() { return nas.requests.stream().filter(r -> r.startsWith("POST /login_handler.cgi")).collect(java.util.stream.Collectors.toList()); }

    /**
     * Takes only strings, unlike CamRegisterTest's type, so ports are passed as text.
     */
    void type(int id, String s) { ((EditText) main.findViewById(id)).setText(s); }
}
