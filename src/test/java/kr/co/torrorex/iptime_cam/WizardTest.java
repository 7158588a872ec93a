/*
 * Robolectric tests of the new-camera wizard NewCAM_ipTIME. open starts MainActivity, waits past
 * the intro, presses the QR button, builds the wizard from the intent MainActivity started for a
 * result, and picks a model. The tests then step through the fragments in R.id.content by clicking
 * and waiting, decode the QR the wizard draws with ZXing, and feed its fields to the camera with
 * scanned. After finishAndReturn they read the NAS_SERVER_LIST row straight from cam_list.db. The
 * main, wiz and started fields are shared so finishAndReturn can hand the result back.
 */
package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

import kr.co.torrorex.iptime_cam.fragments.AccountSettingFragment;
import kr.co.torrorex.iptime_cam.fragments.FinishFragment;
import kr.co.torrorex.iptime_cam.fragments.IntroFragment;
import kr.co.torrorex.iptime_cam.fragments.ModelSelectFragment;
import kr.co.torrorex.iptime_cam.fragments.NetworkSelectFragment;
import kr.co.torrorex.iptime_cam.fragments.ProgressFragment;
import kr.co.torrorex.iptime_cam.fragments.QRCodeScanFragment;
import kr.co.torrorex.iptime_cam.fragments.ResetFragment;
import kr.co.torrorex.iptime_cam.fragments.WiFiSelectFragment;
import kr.co.torrorex.iptime_cam.fragments.ddns_fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraOnvif;

/** The new-camera wizard, from the QR button to the new row. */
public class WizardTest extends AppTest {
    MainActivity main;
    NewCAM_ipTIME wiz;
    Intent started;

    void open(int model) {
        main = Phone.start();
        Phone.waitFor("the intro to pass", () -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE);
        Phone.click(main.findViewById(R.id.qr_iptime_btn));
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The wizard is built from the recorded intent, so it gets the same extras MainActivity
        // put in it.
        wiz = Robolectric.buildActivity(NewCAM_ipTIME.class, started).setup().get();
        on(ModelSelectFragment.class);
        click(model);
        on(IntroFragment.class);
    }

    /**
     * The current fragment is looked up on every call, so after a click and on it is the new page.
     */
    Fragment page() { return wiz.getSupportFragmentManager().findFragmentById(R.id.content); }
    <T extends View> T view(int id) { return page().getView().findViewById(id); }
    void click(int id) { Phone.click(view(id)); }
    void type(int id, String text) { ((EditText) view(id)).setText(text); }
    void on(Class<?> c) { Phone.waitFor(c.getSimpleName(), () -> c.isInstance(page())); }

    String popup() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or the newest one has been dismissed; only the newest
        // dialog is looked at.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.noti_message)).getText().toString() : null;
    }

    void confirm() { Phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn)); }

    /**
     * account fills the fields of whichever page is current, so it only works on
     * AccountSettingFragment.
     */
    void account(String name, String id, String pw) {
        type(R.id.edit_cam_name, name);
        type(R.id.edit_cam_id, id);
        type(R.id.edit_cam_pw, pw);
        click(R.id.next_btn);
    }

    /** The QR on screen, decoded: ssid, Wi-Fi password, id, password, key. */
    String[] qr() throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) view(R.id.qr_img)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        // The pixels are copied row by row, with the bitmap's width as the stride, into the array
        // RGBLuminanceSource expects.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The -1 limit keeps empty fields at the end of the text too, so every line gives an
        // entry; in the wired case the ssid and Wi-Fi password are empty.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))))
                .getText().split("\n", -1);
    }

    /** The camera scans the QR: it takes the account and the key, and no longer reports the factory account. */
    void scanned(String[] q) {
        camera.user = q[2];
        camera.password = q[3];
        CameraOnvif.key = q[4];
        CameraOnvif.defaultAdmin = false;
    }

    void finishAndReturn() {
        on(FinishFragment.class);
        click(R.id.finish_btn);
        assertTrue(wiz.isFinishing());
        // Robolectric does not send the wizard's result back by itself, so it is handed to main by
        // hand with RESULT_CANCELED and no data; main still has to show the new row.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        Phone.idle(100);
    }

    String row(String name) {
        // The database is opened read-only, directly by its path, and try-with-resources closes
        // both the cursor and the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("cam_list.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select location, cam_addr, nas_http_port, cam_onvif_port, nas_recordabsolutepath, nas_cam_internal_name, modelName,"
                     + " cam_id, cam_pw, cam_onvif_url, nas_addr, nas_usrid from NAS_SERVER_LIST where cam_name=?", new String[] {name})) {
            assertTrue(name, c.moveToFirst());
            List<String> s = new ArrayList<>();
            // A null column gives a null element, which String.join writes as "null", as in the
            // wired row that ends null|null.
            for (int i = 0; i < c.getColumnCount(); i++) s.add(c.getString(i));
            return String.join("|", s);
        }
    }

    static ScanResult ap(String ssid, int mhz) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.frequency = mhz;
        return r;
    }

    @Test
    public void wirelessSetUpWithDdns() throws Exception {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Of the three scanned APs, the list later shows only Phone.SSID and Office, with the
        // phone's own network first and the 5180 MHz AP left out.
        shadowOf(wm).setScanResults(List.of(ap("Office", 2412), ap("Fast5G", 5180), ap(Phone.SSID, 2437)));
        open(R.id.model_c200_layout);
        click(R.id.reset_guide_btn);
        on(ResetFragment.class);
        click(R.id.next_btn);
        on(IntroFragment.class);
        click(R.id.next_btn);
        on(NetworkSelectFragment.class);
        assertEquals(Phone.SSID, ((EditText) view(R.id.edit_ssid)).getText().toString());
        click(R.id.wireless_network_layout);
        assertEquals(View.VISIBLE, view(R.id.wireless_ap_select_layout).getVisibility());
        click(R.id.select_wireless_ap_btn);
        on(WiFiSelectFragment.class);
        ListView list = view(R.id.wifi_list);
        Phone.waitFor("the AP scan", () -> list.getAdapter().getCount() > 0);
        // The extra 100 ms lets the list settle after its first item appears, before all its texts
        // are read.
        Phone.idle(100);
        assertEquals(List.of(Phone.SSID, "Office"), Phone.texts(list));
        list.performItemClick(null, 1, 1);
        click(R.id.select_btn);
        on(NetworkSelectFragment.class);
        assertEquals("Office", ((EditText) view(R.id.edit_ssid)).getText().toString());
        type(R.id.edit_pw, "wifi-pass");
        click(R.id.next_btn);
        on(AccountSettingFragment.class);
        account("Porch", "keeper", "s3cret!");
        on(QRCodeScanFragment.class);
        String[] q = qr();
        // The key is four digits.
        assertTrue(q[4], q[4].matches("\\d{4}"));
        assertArrayEquals(new String[] {"Office", "wifi-pass", "keeper", "s3cret!", q[4]}, q);
        scanned(q);
        click(R.id.next_btn);
        on(ProgressFragment.class);
        click(R.id.next_confirm_btn);
        on(ddns_fragment.class);
        assertEquals("127.0.0.1", ((TextView) view(R.id.tv_ipaddr)).getText().toString());
        type(R.id.edit_host, "porch");
        type(R.id.edit_email, "porch@example.com");
        click(R.id.apply_btn);
        on(FinishFragment.class);
        assertEquals("porch.iptimecam.com", ((EditText) view(R.id.edit_ddns_addr)).getText().toString());
        JSONObject ddns = camera.state.getJSONObject("network/ddns").getJSONObject("DDNS");
        assertEquals("porch|porch@example.com|4097", ddns.getString("host") + "|" + ddns.getString("email") + "|" + ddns.getInt("status"));
        // A GET for the DDNS status among the recorded requests shows the wizard read the result
        // back from the camera.
        assertTrue(camera.requests.toString(), camera.requests.stream().anyMatch(r -> r.startsWith("GET /cgi/iux_get.cgi?tmenu=network&smenu=ddns&act=status")));
        finishAndReturn();
        // In column order the row holds location 3, the address, both ports, the firmware string,
        // the internal name, the model, the account, the stream name, and then the DDNS host and
        // email in nas_addr and nas_usrid.
        assertEquals("3|127.0.0.1|" + camera.httpPort + "|" + camera.rtspPort + "|1.064 (2021-05-20)|cam1|C200|keeper|s3cret!|stream_ch00_0|porch|porch@example.com", row("Porch"));
        assertTrue(Phone.texts(main.findViewById(R.id.cam_list)).contains("Porch"));
    }

    @Test
    public void wiredSetUpSkippingDdns() throws Exception {
        open(R.id.model_c200_layout);
        click(R.id.next_btn);
        on(NetworkSelectFragment.class);
        click(R.id.wired_network_layout);
        // A second click on the wired choice still leaves its layout shown.
        click(R.id.wired_network_layout);
        assertEquals(View.VISIBLE, view(R.id.wired_ap_select_layout).getVisibility());
        click(R.id.next_btn);
        on(AccountSettingFragment.class);
        account("Hall", "keeper", "s3cret!");
        on(QRCodeScanFragment.class);
        String[] q = qr();
        assertArrayEquals(new String[] {"", "", "keeper", "s3cret!", q[4]}, q);
        scanned(q);
        click(R.id.next_btn);
        on(ProgressFragment.class);
        on(ddns_fragment.class);
        click(R.id.skip_ddns_btn);
        assertEquals(wiz.getString(R.string.ddns_not_register_noti), popup());
        confirm();
        on(FinishFragment.class);
        assertEquals("유선", ((TextView) view(R.id.tv_network_type)).getText().toString());
        finishAndReturn();
        assertEquals("3|127.0.0.1|" + camera.httpPort + "|" + camera.rtspPort + "|1.064 (2021-05-20)|cam1|C200|keeper|s3cret!|stream_ch00_0|null|null", row("Hall"));
        // Skipping DDNS must leave no ApplyDDNS request at all.
        assertTrue(camera.requests.toString(), camera.requests.stream().noneMatch(r -> r.contains("ApplyDDNS")));
    }

    @Test
    public void accountRulesRefuseWithThePagesMessage() {
        Phone.storeManualCamera("Door");
        open(R.id.model_c200_layout);
        click(R.id.next_btn);
        on(NetworkSelectFragment.class);
        click(R.id.wired_network_layout);
        click(R.id.next_btn);
        on(AccountSettingFragment.class);
        String symbols = "+ @ % $ & ; | ` > < \" ' / ? * \\ : 기호는 사용할 수 없습니다";
        // Each case gives name, ID, password and the message expected under the fields; the symbol
        // messages share one list of forbidden characters.
        String[][] cases = {
            {"", "keeper", "s3cret!", wiz.getString(R.string.camera_name_input_error_1)},
            {"Porch", "", "s3cret!", wiz.getString(R.string.user_id_input_error_1)},
            {"Porch", "관리자", "s3cret!", wiz.getString(R.string.user_id_input_error_2)},
            {"Porch", "kee/per", "s3cret!", "관리자 ID에 " + symbols},
            {"Porch", "keeper", "s3cr", wiz.getString(R.string.user_pw_input_error_3)},
            {"Porch", "keeper", "비밀번호다", wiz.getString(R.string.user_pw_input_error_2)},
            {"Porch", "keeper", "s3cret:", "관리자 암호에 " + symbols},
            {"Porch", "admin", "admin", "기본 계정으로 설정할 수 없습니다. ID 또는 암호를 변경하여 입력하세요."},
        };
        for (String[] c : cases) {
            account(c[0], c[1], c[2]);
            // The case itself is joined into the assertion message, so a failure names the input
            // that broke.
            assertEquals(String.join(",", c), c[3], ((TextView) view(R.id.tv_msg)).getText().toString());
            assertTrue(page() instanceof AccountSettingFragment);
        }
        // The name Door is already stored, so this entry is refused with a popup instead of a
        // message under the fields.
        account("Door", "keeper", "s3cret!");
        assertEquals("캠이름이 이미 등록되어 있습니다\n다른 이름으로 입력하세요", popup());
        confirm();
        assertTrue(page() instanceof AccountSettingFragment);
        account("Porch", "keeper", "s3cret!");
        on(QRCodeScanFragment.class);
    }

    /** The camera is never set up by the QR: after a minute of searching (real time) the page offers to begin again. */
    @Test
    public void beginAgainReturnsToTheModelChoice() {
        open(R.id.model_c200e_layout);
        click(R.id.next_btn);
        on(NetworkSelectFragment.class);
        type(R.id.edit_pw, "wifi-pass");
        click(R.id.next_btn);
        on(AccountSettingFragment.class);
        account("Porch", "keeper", "s3cret!");
        on(QRCodeScanFragment.class);
        click(R.id.next_btn);
        on(ProgressFragment.class);
        click(R.id.next_confirm_btn);
        // One waitFor may time out before a minute of searching has passed, so it is retried up to
        // four times with its timeout caught; the assertion after the loop is the real check.
        for (int i = 0; i < 4 && view(R.id.begin_again_btn).getVisibility() != View.VISIBLE; i++)
            try {
                Phone.waitFor("the search to give up", () -> view(R.id.begin_again_btn).getVisibility() == View.VISIBLE);
            } catch (AssertionError e) {
            }
        assertEquals(View.VISIBLE, view(R.id.begin_again_btn).getVisibility());
        click(R.id.begin_again_btn);
        assertTrue(page() instanceof ModelSelectFragment);
        assertEquals(View.VISIBLE, wiz.findViewById(R.id.main_back_layout).getVisibility());
    }

    /** Back from the system settings the page goes on with its check. */
    @Test
    public void returnFromSettingsContinuesTheCheck() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, next brings a popup whose OK opens the location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open(R.id.model_c200_layout);
        click(R.id.next_btn);
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(wiz).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result is RESULT_CANCELED, so the page goes on by checking the location state again,
        // not by the result code.
        shadowOf(wiz).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        on(NetworkSelectFragment.class);
        assertEquals(Phone.SSID, ((EditText) view(R.id.edit_ssid)).getText().toString());

        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, choosing an AP asks to turn it on and opens the Wi-Fi settings; coming
        // back with Wi-Fi on continues to the AP list.
        wm.setWifiEnabled(false);
        click(R.id.select_wireless_ap_btn);
        assertEquals(wiz.getString(R.string.noti_turn_on_wifi), popup());
        confirm();
        settings = shadowOf(wiz).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        wm.setWifiEnabled(true);
        shadowOf(wiz).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        on(WiFiSelectFragment.class);
    }
}
