/*
 * Starts the Camera and Nas servers and the name lookup, and logs their ports and the NAS account.
 * It then launches MainActivity through Phone and waits until the intro layout is no longer
 * visible. Finally it prints each text Phone.texts finds in the window and saves a screenshot to
 * target/start.png.
 */
package kr.co.torrorex.iptime_cam;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Camera;
import standin.Lookup;
import standin.Nas;

/** The start (README): the stand-ins on 127.0.0.1, then the launcher activity as a phone starts it; prints the screen's texts and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Camera camera = Camera.get();
        Lookup.start();
        System.out.println("stand-in camera: http 127.0.0.1:" + camera.httpPort + ", rtsp 127.0.0.1:" + camera.rtspPort);
        Nas nas = Nas.get();
        System.out.println("stand-in NAS: http 127.0.0.1:" + nas.port + " (" + nas.name + " through the lookup), account " + nas.user + " / " + nas.password);
        Phone.prepare();
        MainActivity main = Phone.start();
        // Waiting until the intro layout stops being visible makes the printed texts and the
        // picture show the screen that follows the intro.
        Phone.waitFor("the intro to pass", () -> main.findViewById(R.id.intro_layout).getVisibility() != View.VISIBLE);
        for (String text : Phone.texts(main.getWindow().getDecorView())) System.out.println("| " + text);
        File png = new File("target/start.png");
        Phone.screenshot(main, png);
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
