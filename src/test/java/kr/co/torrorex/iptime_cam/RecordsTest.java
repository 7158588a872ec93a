/*
 * Drives the recordings screens end to end under Robolectric. It registers one camera row, opens
 * the player from the main list, and then opens the list of photos and videos kept on the phone or
 * on the camera's SD card. The tests check rows, sort order, share, delete, the viewer and
 * playback. The helpers share `playerActivity` and `last`, so openPlayer must run before openList,
 * sdReady or any tap on a player button. Phone-side files are written under the app's external
 * files directory, while camera-side recordings come from the inherited `camera`. Robolectric only
 * records start requests, so `started` builds each next screen itself from the captured intent.
 */
package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import kr.co.torrorex.iptime_cam.utils.FileSort;
import kr.co.torrorex.iptime_cam.utils.NotiPopup;
import standin.CameraRecords;

public class RecordsTest extends AppTest {
    /**
     * SERIAL names the camera's folder under records/ where phone files are written. PROVIDER is
     * the content URI prefix a shared file must carry, followed by the file's path below records/.
     */
    static final String SERIAL = "1700000000000", PROVIDER = "content://kr.co.torrorex.iptime_cam.fileprovider/records/";
    PlayerActivity playerActivity;
    /**
     * Holds the intent most recently captured by started, so a test can hand a result back to the
     * activity that launched it, as the cancel after the image viewer does.
     */
    static Intent last;

    /** The row the vendor-camera registration inserts (MainActivity.register_iptime_cam_to_DB). */
    void addCamera() {
        // The row is written straight into the app DB before MainActivity starts, so the main list
        // holds exactly one camera at index 0. The account and port values come from the test
        // camera so the player can reach it.
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("serial", SERIAL); v.put("location", 3); v.put("modelName", "C200"); v.put("cam_name", "cam1");
        v.put("cam_addr", "127.0.0.1"); v.put("nas_cam_internal_name", "cam1"); v.put("cam_id", camera.user); v.put("cam_pw", camera.password);
        v.put("nas_http_port", camera.httpPort); v.put("cam_onvif_port", camera.rtspPort); v.put("nas_addr", "cam1");
        v.put("nas_usrid", "cam1@example.com"); v.put("nas_recordabsolutepath", 0); v.put("cam_onvif_url", "stream_ch00_0");
        db.insert("NAS_SERVER_LIST", null, v);
        db.close();
    }

    /** Waits until the player's storage check has enabled the SD-card button. */
    void sdReady() {
        // Tests that open the SD-card list call this first, so the click in openList lands on an
        // enabled button.
        Phone.waitFor("the SD card check", () -> playerActivity.findViewById(R.id.show_iptime_cam_sdcard_btn).isEnabled());
    }

    void openPlayer() {
        addCamera();
        MainActivity main = Phone.start();
        // Row 0 is clicked only after the intro layout is hidden, once the list is in use.
        Phone.waitFor("the list", () -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE);
        ListView list = main.findViewById(R.id.cam_list);
        // A real row view from the adapter is passed so the click listener gets a view rather than
        // null.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        playerActivity = started(main, PlayerActivity.class);
        // The player's first page, tagged "f0", must exist before the tests tap any player button.
        Phone.waitFor("the player", () -> playerActivity.getSupportFragmentManager().findFragmentByTag("f0") != null);
    }

    RecordedFileActivity openList(int button) {
        Phone.click(playerActivity.findViewById(button));
        RecordedFileActivity r = started(playerActivity, RecordedFileActivity.class);
        // A short idle lets the new list screen start its first load before callers read rows.
        Phone.idle(100);
        return r;
    }

    static <T extends Activity> T started(Activity from, Class<T> cls) {
        // Polls until the source activity asks to start something for a result. The intent is then
        // taken off the queue and the activity is built with setup(), which runs it through
        // create, start and resume.
        Phone.waitFor(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivityForResult() != null);
        // Also kept in `last` for a later receiveResult.
        Intent i = last = shadowOf(from).getNextStartedActivityForResult().intent;
        // Fails early if the click led to a different screen than expected.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Waits for the list's progress to close, then the texts of its rows. */
    static List<String> rows(RecordedFileActivity r) {
        // Assumes the latest dialog is the list's progress. If some other dialog was shown after
        // it, this wait watches that one instead.
        Phone.waitFor("the list", () -> !ShadowDialog.getLatestDialog().isShowing());
        Phone.idle(100);
        // In the tests each file is one row that gives two texts, its date and then its time.
        return Phone.texts(r.recListView);
    }

    static void menu(Activity a, int item) {
        Phone.click(a.findViewById(R.id.btn_do_menu));
        // The menu opens in a popup window, so the item is looked up in the latest popup's content
        // view, not in the activity.
        Phone.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
    }

    static void option(ListView list, int row, int option) {
        // Calls the long-click listener directly, with the row as both position and id. getChildAt
        // indexes only laid-out children, so the row must be on screen.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        ListView o = ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
        // In these tests option 1 shares the file and option 2 deletes it after a confirmation.
        o.performItemClick(null, option, option);
        Phone.idle(100);
    }

    static String noti() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is a showing NotiPopup, so waitFor loops can poll
        // it.
        return d instanceof NotiPopup && d.isShowing() ? ((TextView) d.findViewById(R.id.noti_message)).getText().toString() : null;
    }

    static void ok() { Phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn)); }

    static Uri shared(Activity a) {
        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. Each poll takes the
        // next started activity off the queue, so starts that are not choosers are passed over.
        Phone.waitFor("the share", () -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        // The chooser wraps the ACTION_SEND intent, and that intent's EXTRA_STREAM carries the
        // file URI.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    static File localFile(String name) throws Exception {
        // Files go in records/SERIAL under the external files dir, the same relative path that
        // follows PROVIDER in a shared URI.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "records/" + SERIAL);
        dir.mkdirs();
        File f = new File(dir, name);
        // A .jpg gets a real 64x48 image so it can be decoded. Any other name gets 30000 zero
        // bytes plus a shadow duration.
        if (name.endsWith(".jpg")) ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        else {
            Files.write(f.toPath(), new byte[30000]);
            // 65000 ms is 65 s, which the list shows as 00:01:05 on the video's row.
            ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        }
        return f;
    }

    static void pickDay(RecordedFileActivity r, LocalDate d) {
        Phone.click(r.date_range_start);
        // DatePicker months run from 0 while LocalDate months run from 1 to 12, hence the -1.
        r.date_picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        // The picker is opened from the start field, and the day only takes effect after confirm.
        Phone.click(r.date_confirm);
    }

    static void play(FilePlayerActivity f) {
        // Hands the player a surface by calling the texture callback by hand, which is what starts
        // playback here.
        f.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void phoneRecordingsListSortShareAndDelete() throws Exception {
        // Four files over two days. Two photos share the same day and time and differ only in the
        // trailing number, so the sort meets a tie.
        File evening = localFile("20240107_180000_300.jpg");
        localFile("20240105_093000_100.jpg");
        localFile("20240105_123000_200.mp4");
        localFile("20240105_093000_500.jpg");
        openPlayer();
        RecordedFileActivity r = openList(R.id.show_local_btn);
        // Newest first, each file gives a date text and a time text. Only the video's time text
        // adds its length, 00:01:05.
        List<String> latest = Arrays.asList("2024.01.07", "오후 06:00:00", "2024.01.05", "오후 12:30:00 (녹화시간: 00:01:05)",
                "2024.01.05", "오전 09:30:00", "2024.01.05", "오전 09:30:00");
        assertEquals(latest, rows(r));
        menu(r, R.id.rec_menu_3);
        // Oldest first reverses the rows: texts 4-8 are the two tied photos, 2-4 the video, and
        // 0-2 the evening photo. The tied photos show identical texts, so their relative order
        // cannot change the list.
        List<String> oldest = new ArrayList<>(latest.subList(4, 8));
        oldest.addAll(latest.subList(2, 4));
        oldest.addAll(latest.subList(0, 2));
        assertEquals(oldest, rows(r));
        menu(r, R.id.rec_menu_2);
        assertEquals(latest, rows(r));

        // Option 1 on row 0 shares the newest file, and its URI ends with the serial folder and
        // the file name.
        option(r.recListView, 0, 1);
        Uri u = shared(r);
        assertEquals(PROVIDER + SERIAL + "/" + evening.getName(), u.toString());

        // After the confirmation, the evening photo must be gone from disk, a success toast must
        // show, and the first two texts must have left the list.
        option(r.recListView, 0, 2);
        assertEquals("파일을 삭제하시겠습니까?", noti());
        ok();
        assertFalse(evening.exists());
        assertEquals(r.getString(R.string.file_delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(latest.subList(2, 8), rows(r));
    }

    @Test
    public void phoneRecordingsNoneThenViewerAndPlayback() throws Exception {
        openPlayer();
        // With no phone files the player shows a message instead of opening the list, so no list
        // activity is started here.
        Phone.click(playerActivity.findViewById(R.id.show_local_btn));
        Phone.waitFor("the message", () -> playerActivity.getString(R.string.no_local_files).equals(noti()));
        ok();
        localFile("20240105_093000_100.jpg");
        localFile("20240105_123000_200.mp4");
        RecordedFileActivity r = openList(R.id.show_local_btn);
        // Two files make two rows of two texts each.
        assertEquals(4, rows(r).size());
        // Row 1 is the older photo, which the viewer counts as 2 of 2.
        r.recListView.performItemClick(r.recListView.getChildAt(1), 1, 1);
        ImageActivity image = started(r, ImageActivity.class);
        assertEquals(image.getString(R.string.local_file_view_title) + " (2/2)", text(image, R.id.location_and_count));
        assertEquals("2024.01.05 09:30:00", text(image, R.id.imagefilePath));
        // The viewer pages over both files. The page whose file has media type 0 is taken as the
        // photo's page.
        FragmentElement page = (FragmentElement) image.getSupportFragmentManager().getFragments().stream()
                .filter(x -> ((FragmentElement) x).recordedFile.mMediaType == 0).findFirst().get();
        View photo = page.getView().findViewById(R.id.imageToShow);
        Phone.waitFor("the photo", photo::isShown);

        // Returning a cancelled result for the viewer's launch intent brings the list back, so
        // another row can be opened.
        shadowOf(r).receiveResult(last, Activity.RESULT_CANCELED, null);
        Phone.idle(100);
        r.recListView.performItemClick(r.recListView.getChildAt(0), 0, 0);
        ImageActivity video = started(r, ImageActivity.class);
        // Opening the video goes through the image viewer, which in turn starts the file player.
        FilePlayerActivity f = started(video, FilePlayerActivity.class);
        assertEquals("2024.01.05 12:30:00", text(f, R.id.file_name));
        play(f);
        // Playback counts as finished once the elapsed time reaches 00:05 and the total time shows
        // the same value.
        Phone.waitFor("the end of the file", () -> text(f, R.id.elapsed_time).equals("00:05"));
        assertEquals("00:05", text(f, R.id.play_time));
    }

    @Test
    public void cameraRecordingsDaysFilesPlayDownloadAndShare() throws Exception {
        LocalDate today = LocalDate.now();
        // The camera's day folder and file names use the year, month and day zero-padded and run
        // together, eight digits in all.
        String dir = String.format("%04d%02d%02d", today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        openPlayer();
        sdReady();
        RecordedFileActivity r = openList(R.id.show_iptime_cam_sdcard_btn);
        // Today holds two recordings, each shown with its start time and length. The trailing text
        // is "2" here and "1" on the day before, which has one file.
        assertEquals(Arrays.asList("12:30:00 (30분 00초)", "10:15:00 (01분 00초)", "2"), rows(r));
        assertEquals(today.toString(), r.date_range_start.getText().toString());
        pickDay(r, today.minusDays(1));
        assertEquals(Arrays.asList("08:00:00 (02분 00초)", "1"), rows(r));
        pickDay(r, today.minusDays(2));
        // Two days back has no recordings, so the list is emptied and a notice is shown.
        Phone.waitFor("the message", () -> "선택 날짜에 녹화파일이 없습니다".equals(noti()));
        assertEquals(0, r.recListView.getAdapter().getCount());
        ok();

        pickDay(r, today);
        assertEquals(3, rows(r).size());
        // Row 1 is the 10:15 recording, so the player title is today's date with dots, followed by
        // that time.
        r.recListView.performItemClick(r.recListView.getChildAt(1), 1, 1);
        FilePlayerActivity f = started(r, FilePlayerActivity.class);
        assertEquals(today.toString().replace('-', '.') + " 10:15:00", text(f, R.id.file_name));
        // The event counter starts at 0 of 2 and reads 1 of 2 after the right arrow is tapped.
        assertEquals("0/2", text(f, R.id.tv_event));
        play(f);
        Phone.waitFor("the recording to play", () -> text(f, R.id.motion_total_time).equals("00:05"));
        // The player fetches the file by its day folder and a name made of the date, 101500 and
        // __60. The 60 lines up with the one-minute length shown in the list.
        assertTrue(camera.requests.contains("GET /files/" + dir + "/" + dir + "101500__60.mp4"));
        Phone.click(f.findViewById(R.id.img_event_right));
        assertEquals("1/2", text(f, R.id.tv_event));

        // Menu item 1 in the player saves the recording under records/download, with the camera
        // name and an underscore in front, and then shares it.
        menu(f, R.id.rec_menu_1);
        Uri u = shared(f);
        String name = "cam1_" + dir + "101500__60.mp4";
        assertEquals(PROVIDER + "download/" + name, u.toString());
        File got = new File(f.getExternalFilesDir(null), "records/download/" + name);
        // The downloaded bytes must equal the camera's file in its SD day folder.
        assertArrayEquals(Files.readAllBytes(new File(CameraRecords.sd, dir + "/" + dir + "101500__60.mp4").toPath()), Files.readAllBytes(got.toPath()));
    }

    @Test
    public void equalTimesSortAsEqual() {
        NASRecordedFile a = new NASRecordedFile(), b = new NASRecordedFile();
        a.nDate = b.nDate = 20240105;
        a.nTime = b.nTime = 93000;
        a.mTime = String.format("%02d:%02d:%02d", 9, 30, 0);
        b.mTime = String.format("%02d:%02d:%02d", 9, 30, 0);
        for (int type : new int[] {FileSort.TYPE_DATE_LATEST, FileSort.TYPE_DATE_OLDEST}) {
            // Equal date and time must compare as 0 in both directions for both sort types, so
            // ties stay consistent.
            assertEquals(0, new FileSort(type).compare(a, b));
            assertEquals(0, new FileSort(type).compare(b, a));
        }
    }

    @Test
    public void localListErrorClosesProgress() throws Exception {
        localFile("20240105_093000_100.jpg");
        openPlayer();
        RecordedFileActivity r = openList(R.id.show_local_btn);
        assertEquals(2, rows(r).size());
        // An unknown storage state makes the reload fail. The test then requires the no-files
        // notice and no ProgressDialog left showing.
        ShadowEnvironment.setExternalStorageState("unknown");
        menu(r, R.id.rec_menu_1);
        Phone.waitFor("the message", () -> r.getString(R.string.no_local_files).equals(noti()));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
    }

    @Test
    public void failedDayFetchKeepsTheShownList() {
        openPlayer();
        sdReady();
        RecordedFileActivity r = openList(R.id.show_iptime_cam_sdcard_btn);
        assertEquals(3, rows(r).size());
        // Changing the camera's password and dropping its sessions makes the next day fetch fail
        // to log in.
        camera.password = "changed1!";
        camera.expireSessions();
        pickDay(r, LocalDate.now().minusDays(1));
        Phone.waitFor("the message", () -> "CAM과의 통신에 실패하였습니다".equals(noti()));
        ok();
        // After the failure the earlier list is kept, and row 0 still opens the 12:30 recording.
        assertEquals(3, rows(r).size());
        r.recListView.performItemClick(r.recListView.getChildAt(0), 0, 0);
        FilePlayerActivity f = started(r, FilePlayerActivity.class);
        assertTrue(text(f, R.id.file_name).endsWith(" 12:30:00"));
    }
}
