/*
 * Robolectric tests of what the main screen does on startup. Most tests start MainActivity through
 * Phone, wait until the intro layout is gone, and then check the state the start left behind. The
 * checks cover the greeting when no camera is stored, recordings moved out of an old
 * external-storage folder, a start that survives an old folder that cannot be listed, a single
 * snapshot receiver after recreation, and the permission request with its settings dialog on
 * refusal. introPassed is the shared wait that the view checks rely on.
 */
package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import kr.co.torrorex.iptime_cam.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {
    /**
     * The intro counts as passed only when intro_layout reaches GONE; a check made before that
     * would see the startup state instead of the greeting or list.
     */
    private static void introPassed(MainActivity main) {
        Phone.waitFor("the intro to pass", () -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE);
    }

    @Test
    public void launcherShowsGreetingWithoutCameras() {
        MainActivity main = Phone.start();
        introPassed(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.greeting).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cam_list).getVisibility());
        assertEquals(main.getString(R.string.greeting_title), ((TextView) main.findViewById(R.id.topbar_text)).getText().toString());
        // The no-camera text must appear among the texts collected from the whole window, so the
        // view holding it is really part of the shown layout.
        assertTrue(Phone.texts(main.getWindow().getDecorView()).contains(((TextView) main.findViewById(R.id.tv_greeting_no_cam)).getText().toString()));
    }

    @Test
    public void oldRecordingsMoveOnceIntoTheCameraSerialFolder() throws Exception {
        // The manual camera door is stored before the start, so the start finds recordings under
        // iptime_cam/door; S1 in the expected path below is that camera's serial folder.
        Phone.storeManualCamera("door");
        File old = new File(Environment.getExternalStorageDirectory(), "iptime_cam/door/20240101_101010_000.mp4");
        old.getParentFile().mkdirs();
        // Three bytes are enough, because only the file's new place is checked, not its contents.
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write(new byte[] {1, 2, 3});
        }

        MainActivity main = Phone.start();
        introPassed(main);
        File moved = new File(Utils.getRecordPath(main), "S1/20240101_101010_000.mp4");
        assertTrue(moved.isFile());
        // Both door/ and the iptime_cam folder above it must be gone, so the move also removes the
        // emptied old folders.
        assertFalse(old.getParentFile().getParentFile().exists());
        assertTrue(Utils.handle_migration_key(main, true, true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.cam_list).getVisibility());
        assertTrue(Phone.texts(main.findViewById(R.id.cam_list)).contains("door"));
        // once only: a file left at the old place later stays there
        old.getParentFile().mkdirs();
        // createNewFile returning true proves the old path was empty again before the second
        // start.
        assertTrue(old.createNewFile());
        // A second start in the same test; if the move ran again, the file would leave the old
        // place and isFile below would fail.
        introPassed(Phone.start());
        assertTrue(old.isFile());
    }

    @Test
    public void anOldFolderThatCannotBeListedStillLetsTheAppStart() throws Exception {
        // a plain file at the old folder's place: listing it gives null, as for a folder the app may no longer read
        Environment.getExternalStorageDirectory().mkdirs();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "iptime_cam").createNewFile());
        // launch hands back the controller so the activity can be destroyed afterwards; reaching
        // the end of the intro without an exception is the whole check.
        ActivityController<MainActivity> started = Phone.launch();
        introPassed(started.get());
        started.destroy();
    }

    @Test
    public void aRecreatedListLeavesOneSnapshotReceiver() throws Exception {
        // recreate destroys and rebuilds the activity, so a receiver registered on each create and
        // never unregistered would leave two entries.
        Phone.launch().recreate();
        // LocalBroadcastManager has no public query for its registrations, so its private mActions
        // map from action to receivers is read by reflection.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertEquals(1, ((Map<?, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get("snapshot_preview_notification").size());
    }

    @Test
    public void permissionsAreAskedAndARefusalOffersTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are denied before the start, so the start has to ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Phone.start();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Only the first result, for the storage permission, is PERMISSION_DENIED; the other
        // entries are 0, which is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, 0, 0, 0, 0});
        assertEquals(main.getString(R.string.runtime_perm_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After a refusal the intro stays shown, so the app does not go past it without storage.
        assertEquals(View.VISIBLE, main.findViewById(R.id.intro_layout).getVisibility());

        // The shadow grants the same permissions before the second result, so a check of the
        // actual permission state agrees with the result array.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0, 0, 0, 0});
        introPassed(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.greeting).getVisibility());
    }
}
