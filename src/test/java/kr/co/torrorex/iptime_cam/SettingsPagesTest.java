/*
 * Reaches the camera settings screen from the camera list's long-press menu and walks its pages.
 * Each test types into fields, answers notice popups and reads the results back from the page, the
 * camera's stored settings and the app DB. Every helper reads through the shared `main` and
 * through page(), the fragment in the settings container. So startSettings must run before open,
 * and open before v or type. Each answer call waits for a notice containing its text and taps OK
 * or cancel, so a test lists the prompts in the order they appear. The camera's settings, reached
 * through camera.at, are preset before some tests and checked after an apply.
 */
package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.torrorex.iptime_cam.utils.NotiPopup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraSystem;
import standin.Lookup;

/** The camera's settings: the entry from the camera list's menu, and the network, wireless, DDNS, external access, camera and RTSP pages. */
public class SettingsPagesTest extends AppTest {
    MainActivity main;

    @Test
    public void entryShowsModelNameAndTheMenuTheFirmwareAllows() throws Exception {
        // The old firmware text, the missing RTSP option and a newer published release for C200
        // are all set before start. The app then offers an upgrade, which the test declines.
        camera.at("base/main", "CAMINFO").put("Firmware", "1.005 (2019-01-01)");
        camera.at("network/general", "NETINFO").remove("RTSPOp");
        CameraSystem.releases.put("C200", "1.064");
        addCamera("127.0.0.1", "", "");
        startSettings();
        answer("최신 펌웨어 버전이 있습니다", false);
        assertEquals("1.064", main.settings.latest_firmware_version);
        assertEquals("C200", text(s(R.id.tv_model)));
        assertEquals("Front door", text(s(R.id.tv_cam_name)));
        // With this setup the menu has ten entries, against 13 in the other tests.
        assertEquals(Arrays.asList("네트워크 설정", "무선 네트워크 설정", "DDNS 설정", "카메라 설정", "RTSP 설정", "시스템 로그", "시스템 설정",
                "펌웨어 업그레이드", "SD카드 녹화 관리", "NAS 녹화 관리"), items(menu()));
        assertTrue(Lookup.requests.toString().contains("/online_upgrade.ipcam/C200.version"));
    }

    @Test
    public void settingsGoOverDdnsWhenTheLanAddressDoesNotAnswer() {
        // Nothing listens on the LAN address, so settings can only be reached through the DDNS
        // host and e-mail.
        addCamera("127.0.0.2", "cam1", "cam1@example.com"); // nothing answers there
        startSettings();
        assertTrue(main.mCurrentCamObj.iptimeCAM_connected_external);
        assertEquals(13, menu().getAdapter().getCount());
        assertTrue(Lookup.requests.toString(), Lookup.requests.toString().contains("host=cam1.iptimecam.com"));
        Phone.idle(500);
        // With the camera's default firmware, no upgrade notice may be left showing.
        assertFalse("no upgrade offered for a current firmware", ShadowDialog.getLatestDialog() instanceof NotiPopup && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void networkPageAppliesStaticAddressAndRefusesBadOne() {
        addCamera("127.0.0.1", "", "");
        startSettings();
        assertEquals(13, menu().getAdapter().getCount());
        open("네트워크 설정");
        // address() joins the fields beside the first id with dots.
        assertEquals("127.0.0.1", address(R.id.ip_addr1));
        assertEquals("127.0.0.53", address(R.id.ddns_addr1));
        assertEquals("무선", text(v(R.id.tv_connection_type)));
        assertEquals("02:00:00:00:00:01", text(v(R.id.tv_mac_addr_1)));
        // Tapping the DHCP row turns DHCP off, so the static address fields are used.
        Phone.click(v(R.id.dhcp_on_off_layout));
        // 300 is outside 0 to 255, so applying is refused with a range notice.
        type(R.id.ip_addr4, "300");
        Phone.click(v(R.id.btn_network_apply_2));
        answer("잘못된 범위의 IP주소 입니다.", true);
        type(R.id.ip_addr4, "1");
        for (int id : new int[] {R.id.ddns_addr1, R.id.ddns_addr2, R.id.ddns_addr3, R.id.ddns_addr4}) type(id, "9");
        Phone.click(v(R.id.btn_network_apply_2));
        // A valid address needs a confirmation and then a completion notice. Reopening the page
        // must show the new DNS and DHCP turned off.
        answer("설정하신 IP주소로 변경합니다", true);
        answer("설정이 완료 되었습니다.", true);
        open("네트워크 설정");
        assertEquals("9.9.9.9", address(R.id.ddns_addr1));
        assertEquals("사용안함", text(v(R.id.tv_dhcp_on_off)));
    }

    @Test
    public void networkPageExternalHttpPortKeepsTheRtspMode() throws Exception {
        // The camera starts with RTSP in manual port-forward mode. Changing only the HTTP mode
        // must leave that mode in place.
        camera.at("network/ddns", "DDNS").put("rtsp_mode", "pforward_manual");
        addCamera("127.0.0.1", "", "");
        startSettings();
        open("네트워크 설정");
        // Port checks finish later. The status text stays empty, or reads as checking, until then.
        waitPortCheck(R.id.tv_ext_http_status);
        Phone.click(v(R.id.tv_port_mode_http));
        choose(1);
        Phone.click(v(R.id.btn_port_ext_http_check));
        waitPortCheck(R.id.tv_ext_http_status);
        Phone.click(v(R.id.btn_ext_port_apply));
        answer("설정이 완료 되었습니다.", true);
        back();
        open("RTSP 설정");
        assertEquals("포트포워드 수동등록", text(v(R.id.tv_port_mode_rtsp)));
        // Choosing item 1 in the HTTP mode list must store http_mode as upnp_manual on the camera.
        assertEquals("upnp_manual", camera.at("network/ddns", "DDNS").getString("http_mode"));
    }

    @Test
    public void wirelessPageConnectsStoresTheNewAddressAndRechecksTheChannel() {
        // The camera is stored by host name, so the later check can see the address from the
        // connect notice replace it.
        addCamera("localhost", "cam1", "cam1@example.com");
        startSettings();
        open("무선 네트워크 설정");
        assertEquals("HomeWiFi", text(v(R.id.edit_ssid)));
        Phone.click(v(R.id.research_layout));
        ListView aps = v(R.id.wifi_list);
        // A rescan fills the list with three access points.
        Phone.waitFor("the access points", () -> aps.getAdapter().getCount() == 3);
        pick(aps, "Office");
        assertEquals("Office", text(v(R.id.edit_ssid)));
        type(R.id.edit_pw, "wrong");
        Phone.click(v(R.id.btn_attempt_to_connect));
        // Each connect attempt first shows a warning, which is answered OK.
        answer("무선 연결 진행시", true);
        answer("무선 네트워크 암호가 잘못 되었습니다.", true);
        type(R.id.edit_pw, "office5678");
        Phone.click(v(R.id.btn_attempt_to_connect));
        answer("무선 연결 진행시", true);
        Dialog done = popup("무선 연결이 완료 되었습니다.");
        assertTrue(text(done.findViewById(R.id.noti_message)).contains("127.0.0.1"));
        // After connecting, the completion notice names the new address and the DB row's cam_addr
        // holds it.
        assertEquals("127.0.0.1", row("cam_addr"));
        // The lookup log is cleared before reopening, so the later check sees a fresh host search
        // made by the page.
        Lookup.requests.clear();
        Phone.click(done.findViewById(R.id.ok_btn));
        open("무선 네트워크 설정");
        assertTrue(Lookup.requests.toString().contains("ddns_search_by_host"));
        assertEquals("Office", text(v(R.id.edit_ssid)));
    }

    @Test
    public void ddnsPageRemovesRegistersAndUpdatesWithAnEmailThatNeedsEncoding() {
        addCamera("127.0.0.1", "", "");
        startSettings();
        open("DDNS 설정");
        assertEquals("cam1.iptimecam.com", text(v(R.id.tv_reg_host_name)));
        assertEquals("cam1@example.com", text(v(R.id.tv_email)));
        Phone.click(v(R.id.ddns_delete_layout));
        answer("DDNS 주소를 삭제", true);
        Phone.waitFor("the removal", () -> !main.isProgressShowingNow() && v(R.id.host_top_layout).getVisibility() == View.GONE);
        // This host name is refused with the host-name error. The plus sign in the e-mail must
        // survive the request unchanged.
        type(R.id.edit_host, "my_cam");
        type(R.id.edit_email, "cam+1@example.com");
        Phone.click(v(R.id.ddns_reg_btn));
        answer(main.getString(R.string.hostname_input_error_2), true);
        type(R.id.edit_host, "door");
        Phone.click(v(R.id.ddns_reg_btn));
        Phone.waitFor("the registration", () -> !main.isProgressShowingNow() && text(v(R.id.tv_reg_host_name)).equals("door.iptimecam.com"));
        Phone.click(v(R.id.ddns_update_layout));
        Phone.waitFor("the update", () -> !main.isProgressShowingNow());
        back();
        open("DDNS 설정");
        assertEquals("door.iptimecam.com", text(v(R.id.tv_reg_host_name)));
        assertEquals("cam+1@example.com", text(v(R.id.tv_email)));
        // The app DB must also hold the updated e-mail in nas_usrid.
        assertEquals("cam+1@example.com", row("nas_usrid"));
    }

    @Test
    public void externalAccessPageAddsACountryAndRefusesABadAddress() {
        addCamera("127.0.0.1", "", "");
        startSettings();
        open("외부 접속 관리");
        assertEquals(main.getString(R.string.external_con_list_drop), text(v(R.id.tv_country_label)));
        // The camera's country list starts with a single entry.
        assertEquals(Arrays.asList("China"), items(v(R.id.country_list)));
        Phone.click(v(R.id.layout_select_country));
        // Item 1 in the country dialog is added after its confirmation, and the list grows to two.
        choose(1);
        answer("Japan 국가를 추가하시겠습니까?", true);
        Phone.waitFor("the new country", () -> items(v(R.id.country_list)).size() == 2);
        Phone.click(v(R.id.item_layout_ips));
        assertEquals(Arrays.asList("203.0.113.1 - 203.0.113.10office"), items(v(R.id.ips_list)));
        // The first field gets 10 and the other three get 0, and adding this address is refused
        // with a format notice.
        for (int id : new int[] {R.id.ip_addr1, R.id.ip_addr2, R.id.ip_addr3, R.id.ip_addr4}) type(id, id == R.id.ip_addr1 ? "10" : "0");
        Phone.click(v(R.id.btn_add_ips));
        answer("IP주소 형식이 잘못되었습니다.", true);
        back();
        open("외부 접속 관리");
        assertEquals(Arrays.asList("China", "Japan"), items(v(R.id.country_list)));
    }

    @Test
    public void cameraPageAppliesVolumeAndRotationAndItsCountdownStopsWhenLeft() throws Exception {
        addCamera("127.0.0.1", "", "");
        startSettings();
        open("카메라 설정");
        assertEquals("1080p", text(v(R.id.tv_main_resolution)));
        assertEquals("6", text(v(R.id.tv_camera_volume)));
        Phone.click(v(R.id.adv_option_toggle_layout));
        Phone.click(v(R.id.tv_main_qp_min));
        // The minimum QP is set to 50 in the picker, and applying the advanced settings then
        // brings up the range notice.
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.picker)).setValue(50);
        Phone.click(d.findViewById(R.id.ok_btn));
        Phone.click(v(R.id.apply_advanced_btn));
        answer("QP 범위는 10 ~ 51 입니다.", true);
        Phone.click(v(R.id.tv_camera_volume));
        // Item 9 in the volume list shows as 9 on the page and is stored on the camera as
        // outvolume 95.
        choose(9);
        Phone.click(v(R.id.clockwise_check_layout));
        Phone.click(v(R.id.apply_btn));
        // Turning on 90-degree rotation warns that the camera server restarts. After the apply, a
        // restart countdown is shown in the progress dialog.
        answer("90도 회전 변경시 카메라 서버가 재시작 됩니다", true);
        Phone.waitFor("the restart countdown", () -> camera.requests.toString().contains("service_name=apply") && main.isProgressShowingNow()
                && shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("재시작 중"));
        // The page is left during the countdown and 40 s pass. No notice may appear afterwards, so
        // the countdown must stop once the page is gone.
        back();
        Phone.idle(40000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof NotiPopup);
        open("카메라 설정");
        assertEquals("9", text(v(R.id.tv_camera_volume)));
        assertTrue(main.settings.bSet_Video_rotate_90);
        assertEquals(95, camera.at("camera/camera_setup", "VOLUME").getInt("outvolume"));
    }

    @Test
    public void rtspPageAppliesTheExternalPortAndRefusesABadPort() {
        addCamera("127.0.0.1", "", "");
        startSettings();
        open("RTSP 설정");
        String path = ":" + camera.rtspPort + "/stream_ch00_0";
        assertEquals("rtsp://127.0.0.1" + path, text(v(R.id.tv_rtsp_streaming_url_1)));
        assertEquals("rtsp://cam1.iptimecam.com" + path, text(v(R.id.tv_rtsp_ext_url_1)));
        assertEquals("UPnP 자동등록", text(v(R.id.tv_port_mode_rtsp)));
        // 70000 is above 65535, so the RTSP port is refused.
        type(R.id.edit_rtsp, "70000");
        Phone.click(v(R.id.btn_port_apply_2));
        answer("RTSP 포트번호를 1 ~ 65535 범위로 입력하세요", true);
        waitPortCheck(R.id.tv_ext_rtsp_status);
        Phone.click(v(R.id.tv_port_mode_rtsp));
        // Item 2 is manual port forwarding. The port 10554 typed next must then appear as the
        // external port in the URL after reopening.
        choose(2);
        type(R.id.edit_ext_rtsp, "10554");
        Phone.click(v(R.id.btn_port_ext_rtsp_check));
        waitPortCheck(R.id.tv_ext_rtsp_status);
        // The check reports the external port as blocked, and the mode is still applied after
        // that.
        assertEquals("포트 차단됨", text(v(R.id.tv_ext_rtsp_status)));
        Phone.click(v(R.id.btn_ext_port_apply));
        answer("설정이 완료 되었습니다.", true);
        back();
        open("RTSP 설정");
        assertEquals("포트포워드 수동등록", text(v(R.id.tv_port_mode_rtsp)));
        assertEquals("10554", text(v(R.id.edit_ext_rtsp)));
        assertEquals("rtsp://cam1.iptimecam.com:10554/stream_ch00_0", text(v(R.id.tv_rtsp_ext_url_1)));
    }

    /** The row that registering the camera by address inserts (MainActivity.register_iptime_cam_to_DB, iptime_db_op_from_other_ways). */
    void addCamera(String address, String ddnsHost, String email) {
        ContentValues r = new ContentValues();
        // The serial is taken from the current time in milliseconds.
        r.put("serial", "" + System.currentTimeMillis());
        r.put("location", MainActivity.LOCATION_FROM_IPTIME_CAM);
        r.put("modelName", "ipTIME C200");
        r.put("cam_name", "Front door");
        r.put("cam_addr", address);
        r.put("nas_cam_internal_name", "cam1");
        r.put("cam_id", camera.user);
        r.put("cam_pw", camera.password);
        r.put("nas_http_port", camera.httpPort);
        r.put("cam_onvif_port", camera.rtspPort);
        r.put("nas_addr", ddnsHost);
        r.put("nas_usrid", email);
        r.put("nas_recordabsolutepath", 0);
        r.put("cam_onvif_url", "stream_ch00_0");
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().insert(DBHelper.TABLE_CAM_LIST, null, r);
        db.close();
    }

    String row(String column) {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Reads the column from the first row, which is the only camera these tests add. The
        // column name is pasted into the SQL, so callers pass fixed names.
        try (Cursor c = db.getReadableDatabase().rawQuery("select " + column + " from " + DBHelper.TABLE_CAM_LIST, null)) {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            db.close();
        }
    }

    /** Launcher, then the camera's long-press menu, then its settings entry; waits for the settings menu. */
    void startSettings() {
        main = Phone.start();
        Phone.waitFor("the intro to pass", () -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE);
        ListView list = main.findViewById(R.id.cam_list);
        // Row 0 is long-pressed with a null view through its listener. The options dialog that
        // opens offers the modify entry.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.option_list), main.getString(R.string.menu_modify));
        // The settings menu counts as ready once progress is gone and the menu has rows.
        Phone.waitFor("the settings menu", () -> !main.isProgressShowingNow() && menu().getAdapter().getCount() > 0);
    }

    ListView menu() {
        return s(R.id.setting_menu_listView);
    }

    /** A view of the settings screen. */
    <T extends View> T s(int id) {
        // Lookups are limited to the settings screen's root view.
        return main.findViewById(R.id.iptime_cam_setting).findViewById(id);
    }

    Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.setting_fragment);
    }

    void open(String title) {
        pick(menu(), title);
        // A page counts as ready when its fragment has a view, progress is gone and the title
        // shows the chosen entry.
        Phone.waitFor(title, () -> page() != null && page().getView() != null && !main.isProgressShowingNow()
                && text(s(R.id.tv_title)).equals(title));
    }

    void back() {
        Phone.click(s(R.id.finish_setting_layout));
    }

    <T extends View> T v(int id) {
        // Only finds views on the page opened last, so it must follow open().
        return page().getView().findViewById(id);
    }

    void type(int id, String s) {
        ((EditText) v(id)).setText(s);
    }

    String address(int firstId) {
        // Joins the EditText children of the first field's parent, so the octet fields must sit
        // together in one parent. Other children are skipped.
        ViewGroup g = (ViewGroup) v(firstId).getParent();
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof EditText) parts.add(text(g.getChildAt(i)));
        return String.join(".", parts);
    }

    void waitPortCheck(int statusId) {
        // An empty status, or one that reads as checking, means the port check is still running.
        Phone.waitFor("the port check", () -> !text(v(statusId)).isEmpty() && !text(v(statusId)).equals("포트상태 확인중"));
    }

    static Dialog popup(String message) {
        Phone.waitFor("a popup: " + message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Matches by containment, so part of a message is enough.
            return d instanceof NotiPopup && d.isShowing() && text(d.findViewById(R.id.noti_message)).contains(message);
        });
        return ShadowDialog.getLatestDialog();
    }

    static void answer(String message, boolean yes) {
        // Waits for the popup first, so answer also asserts that the popup appeared.
        Phone.click(popup(message).findViewById(yes ? R.id.ok_btn : R.id.cancel_btn));
    }

    static void choose(int item) {
        // Picks by position from the latest AlertDialog once it is showing. The short idle lets
        // the click's effects run.
        Phone.waitFor("a list dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Phone.idle(50);
    }

    /** The texts of a list's rows, each row's texts joined. */
    static List<String> items(ListView l) {
        List<String> out = new ArrayList<>();
        // Builds a fresh view for each adapter row, so rows that are not laid out are read too.
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.add(text(l.getAdapter().getView(i, null, l)));
        return out;
    }

    static void pick(ListView l, String item) {
        // The text must match a row exactly, and the first match is the one clicked.
        int i = items(l).indexOf(item);
        assertTrue(item + " in " + items(l), i >= 0);
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
        Phone.idle(50);
    }

    static String text(View v) {
        // A hidden view counts as "". A group joins its children's texts with no separator, so an
        // address range and its label run together in one row.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
