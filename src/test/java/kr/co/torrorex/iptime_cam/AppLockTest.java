/*
 * Robolectric tests of the app's PIN lock. Setting a PIN takes the same digits twice, and entering
 * that PIN again removes it. A confirmation that differs stores nothing, and a stored PIN is asked
 * for at start. The helpers start MainActivity past the intro, type digits on the keypad grid and
 * read the latest alert message. Utils.handle_app_key with null reads the stored PIN, and with a
 * string it stores that PIN.
 */
package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import kr.co.torrorex.iptime_cam.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppLockTest extends AppTest {
    private MainActivity main;

    private MainActivity startToList() {
        main = Phone.start();
        Phone.waitFor("the intro to pass", () -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE);
        return main;
    }

    /** Types a PIN on the pad: keys 1-9 are children 0-8, key 0 is child 10. */
    private void type(String pin) {
        GridLayout pad = main.findViewById(R.id.grid_keypad);
        // c - '1' maps the digits 1 to 9 to children 0 to 8, and 0 maps to child 10; for example,
        // 2580 presses children 1, 4, 7 and 10.
        for (char c : pin.toCharArray()) Phone.click(pad.getChildAt(c == '0' ? 10 : c - '1'));
    }

    private boolean lockShown() {
        return main.findViewById(R.id.frame_app_lock_settings).getVisibility() == View.VISIBLE;
    }

    private String dialogMessage() {
        // Null until an alert has been shown.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void setPinWithConfirmationThenRemoveIt() {
        startToList();
        Phone.click(main.findViewById(R.id.layout_btn_app_pass));
        // Gives the lock panel time to open before typing.
        Phone.idle(300);
        assertTrue(lockShown());
        type("2580");
        type("2580");
        assertEquals(main.getString(R.string.app_lock_finished) + ": 2580", dialogMessage());
        assertEquals("2580", Utils.handle_app_key(main, null));
        assertEquals(main.getString(R.string.app_unlock), ((TextView) main.findViewById(R.id.tv_app_pass)).getText().toString());
        // After success the panel closes on its own.
        Phone.idle(400);
        assertFalse(lockShown());

        Phone.click(main.findViewById(R.id.layout_btn_app_pass));
        Phone.idle(300);
        // Entering the current PIN once removes it: the stored value becomes empty and get_app_key
        // gives null.
        type("2580");
        assertEquals(main.getString(R.string.app_lock_unset_finish), dialogMessage());
        assertEquals("", Utils.handle_app_key(main, null));
        assertNull(main.get_app_key());
    }

    @Test
    public void confirmationThatDiffersIsRefusedAndNothingIsStored() {
        startToList();
        Phone.click(main.findViewById(R.id.layout_btn_app_pass));
        Phone.idle(300);
        type("1234");
        type("1243");
        assertEquals(main.getString(R.string.app_lock_input_wrong), dialogMessage());
        // Nothing is stored; once the alert is closed, the pad takes a fresh pair of entries.
        assertNull(Utils.handle_app_key(main, null));
        Phone.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        type("1111");
        type("1111");
        assertEquals("1111", Utils.handle_app_key(main, null));
    }

    @Test
    public void storedPinIsAskedAtStartAndOnlyTheRightOneOpens() {
        // Stored through the application before MainActivity starts, so the lock shows at launch.
        Utils.handle_app_key(org.robolectric.RuntimeEnvironment.getApplication(), "4321");
        startToList();
        assertTrue(lockShown());
        assertEquals(main.getString(R.string.app_lock_input_pass), ((TextView) main.findViewById(R.id.frame_app_lock_settings).findViewById(R.id.tv_title)).getText().toString());
        type("4322");
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.app_lock_input_wrong), dialogMessage());
        // Closing the wrong-PIN alert leaves the lock up for another try.
        wrong.dismiss();
        assertTrue(lockShown());
        type("4321");
        Phone.idle(400);
        assertFalse(lockShown());
    }
}
