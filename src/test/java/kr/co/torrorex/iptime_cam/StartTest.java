package kr.co.torrorex.iptime_cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherShowsGreetingWithoutCameras() {
        MainActivity main = Phone.start();
        Phone.waitFor("the intro to pass", () -> main.findViewById(R.id.intro_layout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.greeting).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cam_list).getVisibility());
        assertEquals(main.getString(R.string.greeting_title), ((TextView) main.findViewById(R.id.topbar_text)).getText().toString());
        assertTrue(Phone.texts(main.getWindow().getDecorView()).contains(((TextView) main.findViewById(R.id.tv_greeting_no_cam)).getText().toString()));
    }
}
