/*
 * Drives the two camera-registration paths reached from the main screen's register button. One is
 * a manual form that resolves a host name and e-mail through the lookup service; the other is a
 * LAN search that lists discovered cameras, checks an account and registers the chosen one. Each
 * success is proven twice, by reading the new row from cam_list.db and by opening it from the
 * camera list until the live view plays. Every helper works on the `main` field set by open(), so
 * open must run first, directly or through ddnsForm or search. Refusals are checked through the
 * text of the latest notice popup.
 */
package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Camera;
import standin.Lookup;

/** The vendor's camera by DDNS host + e-mail, and auto search on the LAN, account check, register, each ending in the live view. */
public class RegisterDdnsAutoTest extends AppTest {
    MainActivity main;

    void open(int entry) {
        main = Phone.start();
        Phone.waitFor("the intro to pass", () -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE);
        Phone.click(main.findViewById(R.id.reg_cam_btn_layout));
        Phone.click(main.findViewById(entry));
        // A 600 ms idle lets the chosen registration page finish showing before fields are typed
        // into it.
        Phone.idle(600);
    }

    void type(int id, String text) { ((EditText) main.findViewById(id)).setText(text); }

    String popup() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is showing and has a notice text view, so it works
        // as a poll condition.
        return d != null && d.isShowing() && d.findViewById(R.id.noti_message) != null ? ((TextView) d.findViewById(R.id.noti_message)).getText().toString() : null;
    }

    /** The camera's row in the app's DB, its columns' values joined by spaces. */
    String row(String name) {
        // Opens the DB file read-only by its path. The try block closes both the cursor and the
        // database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("cam_list.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select location, cam_addr, nas_http_port, cam_onvif_port, nas_addr, nas_usrid, cam_id, cam_pw, cam_onvif_url, cam_port, cam_source, modelName from NAS_SERVER_LIST where cam_name=?", new String[] {name})) {
            // No row with that camera name yields null, which the refusal test asserts.
            if (!c.moveToFirst()) return null;
            StringBuilder s = new StringBuilder();
            // Columns are joined in query order, and a null column appears as "null", as cam_port
            // and cam_source do in a vendor row.
            for (int i = 0; i < c.getColumnCount(); i++) s.append(i > 0 ? " " : "").append(c.getString(i));
            return s.toString();
        }
    }

    void ddnsForm(String host, String mail) {
        open(R.id.manual_reg_layout);
        type(R.id.edit_manual_iptime_name, "Gate");
        type(R.id.edit_manual_cam_addr, host);
        type(R.id.edit_manual_iptime_email, mail);
        type(R.id.edit_manual_iptime_usrid, camera.user);
        type(R.id.edit_manual_iptime_usrpw, camera.password);
        // The login button starts the host lookup, so callers then wait either for the row or for
        // a popup.
        Phone.click(main.findViewById(R.id.manual_iptime_login_btn));
    }

    /** Taps the only camera in the list and waits for its live view to play. */
    void plays() {
        ListView cams = main.findViewById(R.id.cam_list);
        // Waits for exactly one camera, so row 0 is the one just registered.
        Phone.waitFor("the row", () -> cams.getAdapter() != null && cams.getAdapter().getCount() == 1);
        cams.performItemClick(cams.getAdapter().getView(0, null, cams), 0, 0);
        // The player's intent is taken from main's queue and the player is built here, since
        // Robolectric does not launch it.
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        PlayerActivity player = pc.get();
        Phone.waitFor("the page", () -> player.getSupportFragmentManager().findFragmentByTag("f0") != null);
        PlayerTest.playing((PlayerFragment) player.getSupportFragmentManager().findFragmentByTag("f0"));
        // The player is taken through pause, stop and destroy before the test ends.
        pc.pause().stop().destroy();
    }

    @Test
    public void vendorCameraByDdnsHostAndEmail() {
        ddnsForm("cam1", "cam1@example.com");
        Phone.waitFor("the row", () -> row("Gate") != null);
        // The regex drops the last two space-separated words, a model name ending in C200, and the
        // rest of the row is compared exactly.
        assertEquals("3 127.0.0.1 " + camera.httpPort + " " + camera.rtspPort + " cam1 cam1@example.com admin camera1! stream_ch00_0 null null", row("Gate").replaceFirst(" [^ ]* C200$", ""));
        // The first lookup request must carry the host as a full DDNS name, plus the e-mail.
        assertTrue(Lookup.requests.toString(), Lookup.requests.get(0).endsWith("sg=search_method=getallport&host=cam1.iptimecam.com&email=cam1@example.com"));
        plays();
    }

    @Test
    public void unknownDdnsHostOrEmailIsRefused() {
        ddnsForm("cam1", "other@example.com");
        Phone.waitFor("the message", () -> popup() != null);
        assertTrue(popup(), popup().contains("DDNS에서 정보를 가져오지 못하였습니다"));
        assertNull(row("Gate"));
        // A failed lookup must stop before any request reaches the camera.
        assertTrue(camera.requests.isEmpty());
    }

    /** Auto search with the second, plain ONVIF camera on the LAN: both are listed. */
    ListView search() {
        // A second camera that answers discovery is set up, so the search lists two entries.
        Camera.onvif();
        open(R.id.auto_reg_layout);
        ListView list = main.findViewById(R.id.discovered_cam_listview);
        // The search counts as done once main's progress indicator is gone.
        Phone.waitFor("the search", () -> !main.isProgressShowingNow());
        return list;
    }

    void choose(ListView list, String text) {
        // Row texts come from SettingsPagesTest.items, with each row's visible texts joined.
        List<String> rows = SettingsPagesTest.items(list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).contains(text)) {
                // Clicks the first row containing the text. If no row matches, the test fails with
                // all rows listed.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError(text + " not in " + rows);
    }

    void check(String user, String password) {
        type(R.id.edit_auto_cam_id, user);
        type(R.id.edit_auto_cam_pw, password);
        Phone.click(main.findViewById(R.id.confirm_auto_account_btn));
        // Waits for the result popup, which appears on success and on failure alike.
        Phone.waitFor("the account check", () -> popup() != null);
    }

    @Test
    public void vendorCameraFoundOnTheLan() {
        ListView list = search();
        assertEquals(2, list.getAdapter().getCount());
        // Picking the other camera first and then the vendor camera checks that the form follows
        // the later choice and fills in its name.
        choose(list, "NVT-2");
        choose(list, " C200 (cam1)");
        assertEquals("cam1", ((EditText) main.findViewById(R.id.edit_auto_cam_name)).getText().toString());
        check(camera.user, camera.password);
        assertEquals("계정/암호가 확인 되었습니다", popup());
        assertEquals("stream_ch00_0", ((EditText) main.findViewById(R.id.edit_auto_cam_source)).getText().toString());
        Phone.click(main.findViewById(R.id.cam_auto_register_btn));
        assertEquals("3 127.0.0.1 " + camera.httpPort + " " + camera.rtspPort + " cam1 cam1@example.com admin camera1! stream_ch00_0 null null C200", row("cam1"));
        // Registering the vendor camera begins with a login POST to it.
        assertTrue(camera.requests.toString(), camera.requests.get(0).startsWith("POST /login_handler.cgi"));
        plays();
    }

    @Test
    public void onvifCameraAccountCheckedThenRegistered() {
        Camera plain = Camera.onvif();
        ListView list = search();
        choose(list, "NVT-2");
        // The plain camera's user with the vendor camera's password must fail. Afterwards the
        // check button stays enabled and the register button disabled.
        check(plain.user, camera.password);
        assertEquals("CAM의 계정 또는 암호가 잘못 되었습니다", popup());
        assertTrue(main.findViewById(R.id.confirm_auto_account_btn).isEnabled());
        assertTrue(!main.findViewById(R.id.cam_auto_register_btn).isEnabled());
        // Searching again clears the list at once, then refills it with both cameras.
        Phone.click(main.findViewById(R.id.research_layout));
        assertEquals(0, list.getAdapter().getCount());
        Phone.waitFor("the search again", () -> !main.isProgressShowingNow());
        assertEquals(2, list.getAdapter().getCount());
        choose(list, "NVT-2");
        check(plain.user, plain.password);
        assertEquals("계정/암호가 확인 되었습니다", popup());
        type(R.id.edit_auto_cam_name, "Yard");
        Phone.click(main.findViewById(R.id.cam_auto_register_btn));
        // A plain camera's row has location 0 and no HTTP port, DDNS host or e-mail. It keeps the
        // RTSP port in cam_port and the stream path in cam_source instead.
        assertEquals("0 127.0.0.1 null null null null admin camera2! null " + plain.rtspPort + " stream_ch00_0 NVT-2", row("Yard"));
        // The stream path must come from a GetStreamUri call to the camera's media service.
        assertTrue(plain.requests.toString(), plain.requests.stream().anyMatch(r -> r.startsWith("POST /onvif/media_service") && r.contains("GetStreamUri")));
        plays();
        // Playing the live view must send an RTSP DESCRIBE to the stored port and path.
        assertTrue(plain.requests.contains("DESCRIBE rtsp://127.0.0.1:" + plain.rtspPort + "/stream_ch00_0"));
    }

    @Test
    public void nobodyAnswersTheSearch() {
        // Discovery is pointed at an address where nothing answers. The finally block restores it
        // even if the search throws.
        System.setProperty("wsdiscovery.address", "127.0.0.2");
        ListView list;
        try {
            list = search();
        } finally {
            System.setProperty("wsdiscovery.address", "127.0.0.1");
        }
        assertEquals("검색된 CAM이 없습니다", popup());
        assertEquals(0, list.getAdapter().getCount());
        Phone.idle(1000);
        // After the empty search and a second of idling, the move-to-main layout must still be
        // hidden.
        assertEquals(View.GONE, main.findViewById(R.id.move_main_layout).getVisibility());
    }
}
