// Stands in for libvlc (org.videolan.libvlc), a renderer whose native code can't load on the JVM: a plain stand-in
// with only the members the app calls. It decodes nothing; MediaPlayer plays by time (see there).
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;

public class LibVLC {
    private volatile boolean released;

    public LibVLC(Context context, ArrayList<String> options) {}

    public boolean isReleased() { return released; }

    public void release() { released = true; }
}
