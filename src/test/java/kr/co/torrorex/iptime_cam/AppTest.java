package kr.co.torrorex.iptime_cam;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Camera;
import standin.Lookup;

/** A test through the app as it joins itself: the stand-ins reset on 127.0.0.1, the phone set up as a phone is. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Camera camera;

    @Before
    public void standInsAndPhone() throws Exception {
        camera = Camera.get();
        camera.reset();
        Lookup.start();
        Phone.prepare();
    }
}
