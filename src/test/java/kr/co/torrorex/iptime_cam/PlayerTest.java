/*
 * Robolectric tests of the live player, run against a camera whose requests the tests count and
 * whose `state` JSON they read and change. Each test calls `open` first: it registers cameras
 * through MainActivity, taps a list row and builds PlayerActivity from the intent MainActivity
 * started. Then `page` waits for a pager fragment, and `playing` or `ready` waits until that page
 * is usable. Only after that do the tests drive controls. Most helpers end in `Phone.waitFor` or
 * `Phone.idle`, so the main looper keeps running while camera replies arrive on worker threads.
 */
package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.util.HashMap;

import kr.co.torrorex.iptime_cam.utils.CaptchaDialog;
import kr.co.torrorex.iptime_cam.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import standin.CameraPlayer;

public class PlayerTest extends AppTest {
    /**
     * Kept after `open` so later steps can find the camera list again and feed the player's result
     * back to it.
     */
    MainActivity main;
    /**
     * The intent MainActivity started; `receiveResult` needs it to match the player's result to
     * that request.
     */
    Intent playerIntent;
    /**
     * The controller is kept so the test can rotate the player with `configurationChange`.
     */
    ActivityController<PlayerActivity> pc;
    PlayerActivity player;

    /** The stand-in camera as the registration by address stores it (this camera has no DDNS name). */
    ipCAM_Obj vendorCam() {
        ipCAM_Obj c = new ipCAM_Obj();
        // Location 3 is what sends this camera through `register_iptime_cam_to_DB` in `open`.
        c.location = 3;
        c.modelName = "ipTIME C200";
        c.mCamName = c.internalName = "cam1";
        c.ipCamAddr = "127.0.0.1";
        // Both ports come from the running camera, so the player's HTTP and RTSP requests reach
        // it.
        c.iptimeCAM_http_port = camera.httpPort;
        c.iptimeCAM_rtsp_port = camera.rtspPort;
        c.iptimeCAM_streamingURL = "stream_ch00_0";
        c.mCam_ID = "admin";
        c.mCam_PW = "camera1!";
        return c;
    }

    /** A generic RTSP camera as the manual registration stores it: the stand-in's second stream. */
    ipCAM_Obj rtspCam() {
        ipCAM_Obj c = new ipCAM_Obj();
        // Any location other than 3 makes `open` use `registerCAM_to_DB`.
        c.location = 1;
        c.mCamName = "door";
        c.ipCamAddr = "127.0.0.1";
        // For this kind of camera one `port` field carries the RTSP port, and `strSource` picks
        // the second channel's path.
        c.port = camera.rtspPort;
        c.strSource = "stream_ch01_0";
        c.bUseAuth = true;
        c.mCam_ID = "admin";
        c.mCam_PW = "camera1!";
        return c;
    }

    /** Registers the cameras through MainActivity's own insert, taps the row and runs the player. */
    void open(int row, ipCAM_Obj... cams) {
        // `Phone.start` already idles 1.6 s. The extra wait still checks that the intro layout is
        // gone before rows are added, because the list is not touched until then.
        main = Phone.start();
        Phone.waitFor("the intro to pass", () -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE);
        for (ipCAM_Obj c : cams)
            if (c.location == 3) main.register_iptime_cam_to_DB(MainActivity.iptime_db_op_from_other_ways, c);
            else main.registerCAM_to_DB(0, c);
        ListView list = main.findViewById(R.id.cam_list);
        // Passing the adapter's own row view makes the list call its item-click listener as a real
        // tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        // Robolectric records activity starts without running them, so the recorded intent is used
        // to build the player here.
        playerIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        pc = Robolectric.buildActivity(PlayerActivity.class, playerIntent).setup();
        player = pc.get();
    }

    PlayerFragment page(int i) {
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which by
        // default is the position. Page 1 is therefore "f1", and it exists only once the pager has
        // created it.
        Phone.waitFor("page " + i, () -> player.getSupportFragmentManager().findFragmentByTag("f" + i) != null);
        return (PlayerFragment) player.getSupportFragmentManager().findFragmentByTag("f" + i);
    }

    static <T extends View> T v(PlayerFragment p, int id) {
        return p.getView().findViewById(id);
    }

    static void playing(PlayerFragment p) {
        // Both conditions are needed: the loading layout hides, and the play/pause button shows
        // the pause icon.
        Phone.waitFor("Playing", () -> v(p, R.id.video_loading_layout).getVisibility() == View.INVISIBLE
                && res(v(p, R.id.vertical_play_pause_btn)) == R.drawable.live_vertical_pause);
    }

    /** Playing, and the camera's video mode, pan/tilt position and switch states read. */
    static void ready(PlayerFragment p) {
        playing(p);
        // Full alpha on the mirror button and RTSP switch is taken as the sign that the camera's
        // settings were read.
        Phone.waitFor("the camera's state", () -> v(p, R.id.btn_mirror).getAlpha() == 1f && v(p, R.id.rtsp_switch).getAlpha() == 1f);
    }

    static int res(View v) {
        // Robolectric's shadow reports which drawable resource the image was created from. This
        // lets icons be compared by resource id.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static void click(PlayerFragment p, int id) {
        Phone.click(v(p, id));
    }

    static void yes() {
        Phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
    }

    static void touch(View v, int action, int x, int y) {
        // The arguments are down time and event time (both 0), action, x, y and meta state.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // The 50 ms idle lets posted handlers and animations from the touch run before the next
        // step.
        Phone.idle(50);
    }

    static void drag(View v, Rect r, int dx, int dy) {
        // The start point is copied first, so it stays fixed even if the controller changes the
        // Rect object it returned while handling the touches.
        Rect from = new Rect(r);
        touch(v, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        // No ACTION_UP is sent here. Callers read the target while the finger is still down, then
        // lift it themselves.
        touch(v, MotionEvent.ACTION_MOVE, from.centerX() + dx, from.centerY() + dy);
    }

    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Real time must pass for worker threads, so this waits on the wall clock rather than the
        // looper clock, while still idling the looper.
        Phone.waitFor("time", () -> System.currentTimeMillis() > end);
    }

    JSONObject ptz() {
        // The camera's pan/tilt position, as the player has last set it, under "player/live" →
        // "PTZ".
        return camera.state.optJSONObject("player/live").optJSONObject("PTZ");
    }

    void cameraAt(PlayerFragment p, Point want) {
        // The position alone is not enough; the waiting image must also be hidden, meaning the
        // player saw the move finish.
        Phone.waitFor("the camera at " + want, () -> ptz().optInt("Cur_x") == want.x && ptz().optInt("Cur_y") == want.y
                && v(p, R.id.ptz_waiting_img).getVisibility() == View.INVISIBLE);
    }

    int count(String what) {
        // Counts logged requests containing the text, e.g. the number of "Run=center" commands
        // sent.
        return (int) camera.requests.stream().filter(r -> r.contains(what)).count();
    }

    static void swipe(ViewPager2 pager, float by) {
        pager.beginFakeDrag();
        // The drag is split into ten steps of `by / 10`, e.g. -30 px each for -300. A negative
        // total moves to the next page and a positive one back.
        for (int i = 0; i < 10; i++) pager.fakeDragBy(by / 10);
        pager.endFakeDrag();
        // The one second lets the pager settle onto the new page.
        Phone.idle(1000);
    }

    @Test
    public void liveView() {
        open(0, vendorCam(), rtspCam());
        PlayerFragment p = page(0);
        playing(p);
        // The DESCRIBE for channel 0 shows the first row's camera was opened over RTSP.
        assertTrue(camera.requests.contains("DESCRIBE rtsp://127.0.0.1:" + camera.rtspPort + "/stream_ch00_0"));
        assertEquals("cam1", ((TextView) v(p, R.id.title_live_mark)).getText().toString());
        View guide = v(p, R.id.swipe_guide_layout);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // A down and up on the guide dismiss it. The assertion after the idle shows it is hidden,
        // not just faded.
        touch(guide, MotionEvent.ACTION_DOWN, 10, 10);
        touch(guide, MotionEvent.ACTION_UP, 10, 10);
        Phone.idle(1000);
        assertEquals(View.INVISIBLE, guide.getVisibility());

        click(p, R.id.vertical_play_pause_btn);
        assertEquals(View.VISIBLE, v(p, R.id.pauseViewUI).getVisibility());
        assertEquals(R.drawable.live_vertical_play, res(v(p, R.id.vertical_play_pause_btn)));
        // While paused, the camera controls are disabled.
        assertFalse(v(p, R.id.btn_mirror).isEnabled());
        click(p, R.id.btn_play_on_view);
        assertEquals(View.VISIBLE, v(p, R.id.surface).getVisibility());
        assertEquals(R.drawable.live_vertical_pause, res(v(p, R.id.vertical_play_pause_btn)));

        click(p, R.id.vertical_sound_mute_btn);
        assertEquals(R.drawable.live_vertical_mute, res(v(p, R.id.vertical_sound_mute_btn)));
        click(p, R.id.screen_ratio_btn);
        assertEquals(R.drawable.screen_ratio_full_off, res(v(p, R.id.screen_ratio_btn)));
        // After the ratio tap, the stored ratio setting for this serial reads back false.
        assertFalse(Utils.access_screen_ratio(player, p.mCamObj.serial, 0, true));

        // A -300 swipe goes to page 1, the second registered camera.
        swipe(player.findViewById(R.id.viewPager), -300);
        PlayerFragment door = page(1);
        playing(door);
        assertEquals("door", ((TextView) v(door, R.id.title_live_mark)).getText().toString());
        assertTrue(camera.requests.contains("DESCRIBE rtsp://127.0.0.1:" + camera.rtspPort + "/stream_ch01_0"));
    }

    /** A generic HTTP camera as the manual registration stores it, on a path of the stand-in camera. */
    ipCAM_Obj httpCam(String name, String source) {
        ipCAM_Obj c = rtspCam();
        c.mCamName = name;
        // The HTTP port replaces the RTSP port, and `nUseStreamHttp` = 1 makes the player request
        // `strSource` over HTTP.
        c.port = camera.httpPort;
        c.strSource = source;
        c.nUseStreamHttp = 1;
        return c;
    }

    @Test
    public void httpCameraPlaysAndAWrongPathKeepsLoading() {
        // The first camera's path is the HTTP stream constant minus its first character. The
        // second points to a path the camera does not serve.
        open(0, httpCam("porch", CameraPlayer.HTTP_STREAM.substring(1)), httpCam("gate", "video/none.mjpg"));
        playing(page(0));
        swipe(player.findViewById(R.id.viewPager), -300);
        PlayerFragment gate = page(1);
        // Two GETs for the bad path show the player retries instead of giving up.
        Phone.waitFor("a second try", () -> camera.requests.stream().filter(r -> r.startsWith("GET /video/none.mjpg")).count() >= 2);
        assertEquals(View.VISIBLE, v(gate, R.id.video_loading_layout).getVisibility());
        assertEquals(R.drawable.live_vertical_play, res(v(gate, R.id.vertical_play_pause_btn)));
    }

    @Test
    public void wrongAccountIsRefused() {
        // The camera now expects a different password than the "camera1!" stored by `vendorCam`,
        // so login fails.
        camera.password = "changed2!";
        open(0, vendorCam());
        String msg = "CAM의 사용자 계정 또는 암호가 잘못되었습니다. CAM 정보를 수정 후 다시 시도하세요";
        Phone.waitFor("the message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Phone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(msg));
        // Confirming the message closes the player.
        yes();
        assertTrue(player.isFinishing());
    }

    @Test
    public void panTiltAndPresets() {
        open(0, vendorCam());
        PlayerFragment p = page(0);
        playing(p);
        Phone.waitFor("the position read", () -> v(p, R.id.preset_layout).getVisibility() == View.VISIBLE);
        // The shown degrees are read right after the position is known.
        assertEquals("X: 0도  |  Y: 0도", ((TextView) v(p, R.id.tv_ptz_status)).getText().toString());
        PTZController c = v(p, R.id.ptz_controller);
        drag(c, c.get_focus_rect(), 60, 25);
        Point dragged = c.getPTZ_Axis();
        touch(c, MotionEvent.ACTION_UP, 0, 0);
        // The drag target must differ from the center position (177, 30); otherwise the later
        // center step would not be seen as a move.
        assertNotEquals(new Point(177, 30), dragged);
        cameraAt(p, dragged);

        click(p, R.id.preset_select_layout);
        Phone.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.select_popup_layout_02));
        click(p, R.id.save_preset);
        assertEquals(R.drawable.preset_02, res(v(p, R.id.preset_btn_2)));
        HashMap<Integer, Point> saved = new HashMap<>();
        Utils.load_pt_preset(player, p.mCamObj.serial, saved);
        assertEquals(dragged, saved.get(2));

        click(p, R.id.ptz_center_layout);
        cameraAt(p, new Point(177, 30));
        // Exactly one center command shows the tap was not sent twice.
        assertEquals(1, count("Run=center"));

        touch(c, MotionEvent.ACTION_DOWN, c.rc_left_btn.centerX(), c.rc_left_btn.centerY());
        touch(c, MotionEvent.ACTION_UP, c.rc_left_btn.centerX(), c.rc_left_btn.centerY());
        // One left-button press moves Cur_x by 10, from 177 to 167. The label then reads X: -10.
        cameraAt(p, new Point(167, 30));
        Phone.waitFor("the shown position", () -> "X: -10도  |  Y: 0도".equals(((TextView) v(p, R.id.tv_ptz_status)).getText().toString()));

        click(p, R.id.preset_btn_2);
        // Copied for the same reason as in `drag`: the touches below use fixed coordinates.
        Rect mark = new Rect(c.current_preset_rect);
        touch(c, MotionEvent.ACTION_DOWN, mark.centerX(), mark.centerY());
        touch(c, MotionEvent.ACTION_UP, mark.centerX(), mark.centerY());
        // Choosing preset 2 and then tapping its mark on the controller moves the camera back to
        // the saved point.
        cameraAt(p, dragged);

        player.finish();
        ListView list = main.findViewById(R.id.cam_list);
        // A long press on row 0 opens the option menu. Item 2 plus confirmation deletes the
        // camera, and the list hides when empty.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 0);
        yes();
        Phone.waitFor("the camera deleted", () -> list.getVisibility() == View.GONE);
        saved.clear();
        Utils.load_pt_preset(player, p.mCamObj.serial, saved);
        // Deleting the camera also removes its saved presets.
        assertTrue(saved.isEmpty());
    }

    @Test
    public void dragOnLandscapeControllerOfRotatedVideo() {
        // The camera reports a rotated video mode before the player reads it, so the landscape
        // controller must map the drag for a rotated picture.
        videoMode("normal90r");
        open(0, vendorCam());
        PlayerFragment p = page(0);
        ready(p);
        // The zoom button comes first, then landscape. With that order the horizontal pan/tilt
        // panel shows after the configuration change.
        click(p, R.id.zoom_btn);
        RuntimeEnvironment.setQualifiers("+land");
        pc.configurationChange();
        Phone.idle(100);
        assertEquals(View.VISIBLE, v(p, R.id.hor_ptz_background_layout).getVisibility());
        PTZController h = v(p, R.id.ptz_hor_controller);
        drag(h, h.get_focus_rect(), 50, 30);
        // The target is read from the controller's origin while the finger is down. It should
        // equal where the camera ends up.
        Point want = new Point(h.get_origin_x(false), h.get_origin_y(false));
        touch(h, MotionEvent.ACTION_UP, 0, 0);
        assertNotEquals(new Point(177, 30), want);
        cameraAt(p, want);
    }

    void videoMode(String mode) {
        standin.Camera.put(camera.state.optJSONObject("player/live").optJSONObject("VIDEOMODE"), "mode", mode);
    }

    @Test
    public void cameraWithoutPanTilt() {
        // With the PTZ object removed, the camera reports no pan/tilt.
        camera.state.optJSONObject("player/live").remove("PTZ");
        open(0, vendorCam());
        PlayerFragment p = page(0);
        ready(p);
        assertEquals(View.GONE, v(p, R.id.preset_layout).getVisibility());
        PTZController c = v(p, R.id.ptz_controller);
        drag(c, c.get_focus_rect(), 60, 25);
        touch(c, MotionEvent.ACTION_UP, 0, 0);
        // Half a second of real time gives any pan/tilt request time to arrive before none is
        // asserted.
        settle(500);
        assertEquals(0, count("ApplyPTZ"));
    }

    @Test
    public void snapshotRecordingAndTalk() throws Exception {
        open(0, vendorCam());
        PlayerFragment p = page(0);
        playing(p);
        // Snapshots and recordings for this camera go into a folder named after its serial.
        File dir = new File(Utils.getRecordPath(player), p.mCamObj.serial);
        // the system gives the view its surface; libvlc reports the decoded size, then the view is resized
        TextureView tv = v(p, R.id.surface);
        SurfaceTexture st = new SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, tv.getWidth(), tv.getHeight());
        // The reported decoded size of 1280×720 is what the snapshot is expected to have.
        p.onNewVideoLayout(null, 1280, 720, 1280, 720, 1, 1);
        tv.getSurfaceTextureListener().onSurfaceTextureSizeChanged(st, tv.getWidth(), tv.getHeight());
        click(p, R.id.snapshot_btn);
        Phone.waitFor("the snapshot", () -> v(p, R.id.snapshot_img).getVisibility() == View.VISIBLE);
        // The host JVM's ImageIO reads the saved JPEG; the first file in the folder is the
        // snapshot.
        java.awt.image.BufferedImage jpg = javax.imageio.ImageIO.read(dir.listFiles()[0]);
        assertEquals("1280x720", jpg.getWidth() + "x" + jpg.getHeight());

        click(p, R.id.record_btn);
        Phone.waitFor("recording", () -> v(p, R.id.rec_display_layout).getVisibility() == View.VISIBLE);
        File mp4 = dir.listFiles((d, n) -> n.endsWith(".mp4"))[0];
        // The duration metadata is set to 3000 ms, so the finish message shows 00:00:03 although
        // only about one real second passes.
        ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        settle(1000);
        click(p, R.id.record_btn);
        Phone.waitFor("the recording", () -> "녹화가 완료 되었습니다 (00:00:03)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mp4.length() > 0);
        // The recording uses an RTSP PLAY of channel 0.
        assertTrue(camera.requests.contains("PLAY rtsp://127.0.0.1:" + camera.rtspPort + "/stream_ch00_0"));

        // the microphone: 8000 Hz 16-bit mono, a blocking read returns when its buffer is full
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // At 8000 Hz with two bytes per sample the rate is 16000 bytes a second, so n
                // bytes take n/16 ms. For example, 4000 bytes take 250 ms.
                try { Thread.sleep(n / 16); } catch (InterruptedException e) { return 0; }
                // Each read fills its buffer with `i * 7` from 0, so the pattern restarts at every
                // read.
                for (int i = 0; i < n; i++) b[off + i] = (byte) (i * 7);
                return n;
            }
        });
        click(p, R.id.vertical_rec_sound_btn);
        assertEquals(View.VISIBLE, v(p, R.id.rec_sound_display_layout).getVisibility());
        settle(1200);
        click(p, R.id.vertical_rec_sound_btn);
        Phone.waitFor("the voice sent", () -> CameraPlayer.voice != null && v(p, R.id.rec_sound_display_layout).getVisibility() == View.INVISIBLE);
        byte[] voice = CameraPlayer.voice;
        // The sent voice must be whole 4000-byte reads, i.e. 250 ms buffers. At 1.2 s at least one
        // is complete.
        assertTrue(voice.length >= 4000 && voice.length % 4000 == 0);
        // Byte i must equal `(i % 4000) * 7`. For example, byte 4001 is the second byte of the
        // second read, so it holds 7.
        for (int i = 0; i < voice.length; i++) assertEquals((byte) (i % 4000 * 7), voice[i]);
    }

    @Test
    public void switchesOverlayBackKeyAndSettings() {
        // Row 1 opens the player on the second camera, at page 1.
        open(1, vendorCam(), rtspCam());
        PlayerFragment door = page(1);
        playing(door);
        click(door, R.id.vertical_setting_btn);
        assertEquals(View.VISIBLE, v(door, R.id.dim_layout).getVisibility());
        assertEquals(String.valueOf(camera.rtspPort), ((EditText) v(door, R.id.edit_cam_port)).getText().toString());
        // A down and up of Back close the open settings panel first; the player keeps running.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, v(door, R.id.caminfo_layout).getVisibility());
        assertFalse(player.isFinishing());

        // A positive swipe returns to page 0.
        swipe(player.findViewById(R.id.viewPager), 300);
        PlayerFragment p = page(0);
        ready(p);
        click(p, R.id.btn_mirror);
        Phone.waitFor("mirror", () -> res(v(p, R.id.btn_mirror)) == R.drawable.mirror_on);
        click(p, R.id.btn_flip);
        Phone.waitFor("flip", () -> res(v(p, R.id.btn_flip)) == R.drawable.flip_on);
        // After mirror and flip are both on, the camera's mode is "flipmirror".
        assertEquals("flipmirror", camera.state.optJSONObject("player/live").optJSONObject("VIDEOMODE").optString("mode"));

        click(p, R.id.sd_record_switch);
        yes();
        Phone.waitFor("SD recording on", () -> res(v(p, R.id.img_sd_rec)) == R.drawable.switch_new_on);
        assertEquals(1, camera.at("record_event/record", "RECORD").optInt("RUN"));
        click(p, R.id.rtsp_switch);
        yes();
        Phone.waitFor("RTSP off", () -> v(p, R.id.tv_rtsp_stopped_msg).getVisibility() == View.VISIBLE);
        // Turning RTSP off reaches the camera as `RTSPOp` 0. Turning it on restores 1, and the
        // video must then play again.
        assertEquals(0, camera.at("network/general", "NETINFO").optInt("RTSPOp"));
        click(p, R.id.rtsp_switch);
        yes();
        Phone.waitFor("RTSP on", () -> v(p, R.id.tv_rtsp_stopped_msg).getVisibility() != View.VISIBLE);
        playing(p);
        assertEquals(1, camera.at("network/general", "NETINFO").optInt("RTSPOp"));

        click(p, R.id.iptime_cam_setting_btn);
        assertTrue(player.isFinishing());
        // The settings button closes the player with result code 8080.
        assertEquals(8080, shadowOf(player).getResultCode());
        // Robolectric does not deliver results between activities, so the player's result is
        // handed to MainActivity here.
        shadowOf(main).receiveResult(playerIntent, 8080, shadowOf(player).getResultIntent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iptime_cam_setting).getVisibility());
        assertEquals("cam1", ((TextView) main.findViewById(R.id.tv_cam_name)).getText().toString());
    }

    @Test
    public void switchesKeepFollowingTheCameraAfterCaptchaLogins() {
        open(0, vendorCam());
        PlayerFragment p = page(0);
        ready(p);
        click(p, R.id.sd_record_switch);
        yes();
        Phone.waitFor("SD recording on", () -> res(v(p, R.id.img_sd_rec)) == R.drawable.switch_new_on);
        // The count of schedule requests after the one switch change is the baseline.
        int sent = count("service_name=ApplySchedule");

        // a later captcha login for a PTZ move must not send the SD-record setting again
        camera.captcha = true;
        // With sessions expired and captcha required, the next request needs a captcha login.
        camera.expireSessions();
        click(p, R.id.ptz_center_layout);
        solveCaptcha(captchaShown());
        settle(2000);
        assertEquals(sent, count("service_name=ApplySchedule"));

        // a switch request dropped while a captcha dialog is open must not stop the switches following the camera
        camera.expireSessions();
        click(p, R.id.ptz_center_layout);
        CaptchaDialog captcha = captchaShown();
        click(p, R.id.rtsp_switch);
        yes();
        // The latest dialog after confirming is the switch's progress dialog. It closing while the
        // captcha stays open shows the request was dropped.
        Dialog progress = ShadowDialog.getLatestDialog();
        Phone.waitFor("the request dropped", () -> !progress.isShowing());
        assertTrue(captcha.isShowing());
        solveCaptcha(captcha);
        camera.captcha = false;
        // The camera's SD-record state is changed on its side only. The switch image turning off
        // shows the player still reads switch states after the captcha.
        standin.Camera.put(camera.at("record_event/record", "RECORD"), "RUN", 0);
        Phone.waitFor("SD recording shown off", () -> res(v(p, R.id.img_sd_rec)) == R.drawable.switch_new_off);
    }

    CaptchaDialog captchaShown() {
        // An enabled OK button is the sign the captcha dialog is ready for input.
        Phone.waitFor("the captcha", () -> ShadowDialog.getLatestDialog() instanceof CaptchaDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).isEnabled());
        return (CaptchaDialog) ShadowDialog.getLatestDialog();
    }

    void solveCaptcha(CaptchaDialog d) {
        ((EditText) d.findViewById(R.id.refresh_captcha_code)).setText(camera.captchaCode());
        // The login is done when the dialog closes.
        Phone.click(d.findViewById(R.id.ok_btn));
        Phone.waitFor("the captcha login", () -> !d.isShowing());
    }
}
