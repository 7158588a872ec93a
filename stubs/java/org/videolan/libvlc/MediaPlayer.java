// libvlc stand-in (see LibVLC.java): plays by time only. play() checks on a thread whether the media answers (a file
// exists; an rtsp host takes a TCP connection; an http host answers 2xx) and posts the events on the main looper. rtsp,
// and http without a Content-Length, is a live stream: no length, time runs on, never ends. Files (local, or http with a
// Content-Length) last FILE_LENGTH ms, then EndReached.
package org.videolan.libvlc;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Base64;

/**
 * Unlike libvlc's MediaPlayer, which opens and decodes the media in native code, this class only
 * probes whether the location answers and then counts time on the main looper, so no frames or
 * audio are ever produced, and each Event carries only its type, with no per-event values.
 */
public class MediaPlayer {
    public static class Event {
        public static final int Opening = 0x102, Buffering = 0x103, Playing = 0x104, Paused = 0x105, Stopped = 0x106,
            EndReached = 0x109, EncounteredError = 0x10a, TimeChanged = 0x10b, ESAdded = 0x114;
        public final int type;

        Event(int type) { this.type = type; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    static final long FILE_LENGTH = 5000, TICK = 250;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * All five methods are empty, so listeners given to attachViews or addCallback are never
     * called, unlike libvlc, which reports surfaces and video layouts to them.
     */
    private final IVLCVout vout = new IVLCVout() {
        public void setVideoView(TextureView view) {}
        public void attachViews(OnNewVideoLayoutListener listener) {}
        public void detachViews() {}
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
    };
    private volatile EventListener listener;
    private volatile Media media;
    private volatile boolean playing, released;
    private volatile int generation;
    private volatile long time, length;
    private final Runnable tick = new Runnable() {
        public void run() {
            if (!playing) return;
            time += TICK;
            if (length > 0 && time >= length) {
                time = length;
                playing = false;
                post(Event.TimeChanged);
                post(Event.EndReached);
            } else {
                post(Event.TimeChanged);
                handler.postDelayed(this, TICK);
            }
        }
    };

    public MediaPlayer(LibVLC libVLC) {}

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public IVLCVout getVLCVout() { return vout; }

    public Media getMedia() { return media; }

    public void setMedia(Media media) { this.media = media; }

    public void play() {
        final Media m = media;
        if (m == null || playing || released) return;
        final int g = ++generation;
        post(Event.Opening);
        new Thread(() -> {
            final long len = probe(m.location);
            handler.post(() -> {
                if (g != generation || released) return;
                if (len < 0) { post(Event.EncounteredError); return; }
                length = len;
                if (len > 0 && time >= len) time = 0;
                playing = true;
                post(Event.Playing);
                handler.postDelayed(tick, TICK);
            });
        }).start();
    }

    public void pause() {
        if (halt()) post(Event.Paused);
    }

    public void stop() {
        halt();
        time = 0;
        post(Event.Stopped);
    }

    private boolean halt() {
        generation++;
        handler.removeCallbacks(tick);
        boolean was = playing;
        playing = false;
        return was;
    }

    public boolean isPlaying() { return playing; }

    public boolean isReleased() { return released; }

    public void release() {
        halt();
        released = true;
    }

    public void setTime(long time) { this.time = length > 0 ? Math.min(Math.max(time, 0), length) : Math.max(time, 0); }

    public long getTime() { return time; }

    public long getLength() { return length; }

    /**
     * The volume is ignored here, while libvlc applies it to the audio output.
     */
    public void setVolume(int volume) {}

    private void post(int type) {
        handler.post(() -> {
            EventListener l = listener;
            if (l != null && !released) l.onEvent(new Event(type));
        });
    }

    /** -1: does not answer; 0: a live stream; otherwise the length of a file. */
    static long probe(String location) {
        try {
            if (!location.startsWith("rtsp://") && !location.startsWith("http://"))
                return new File(location.startsWith("file://") ? URI.create(location).getPath() : location).exists() ? FILE_LENGTH : -1;
            URI u = URI.create(location);
            boolean rtsp = location.startsWith("rtsp://");
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(u.getHost(), u.getPort() > 0 ? u.getPort() : rtsp ? 554 : 80), 3000);
                if (rtsp) return 0;
                s.setSoTimeout(3000);
                int p = location.indexOf('/', 7);
                String auth = u.getUserInfo() == null ? "" : "Authorization: Basic " + Base64.getEncoder().encodeToString(u.getUserInfo().getBytes(UTF_8)) + "\r\n";
                s.getOutputStream().write(("GET " + (p < 0 ? "/" : location.substring(p)) + " HTTP/1.0\r\n" + auth + "\r\n").getBytes(UTF_8));
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
                String status = r.readLine();
                if (status == null || !status.matches("HTTP/\\S+ 2\\d\\d.*")) return -1;
                try {
                    for (String l; (l = r.readLine()) != null && !l.isEmpty(); )
                        if (l.toLowerCase().startsWith("content-length:")) return FILE_LENGTH;
                } catch (IOException e) {}
                return 0;
            }
        } catch (Exception e) {
            return -1;
        }
    }
}
