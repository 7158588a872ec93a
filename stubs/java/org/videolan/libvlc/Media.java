// libvlc stand-in (see LibVLC.java): a media by its location (rtsp/http URL, file:// URL or file path).
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final String location;

    public Media(LibVLC libVLC, Uri uri) { location = uri.toString(); }

    public Media(LibVLC libVLC, String path) { location = path; }

    public void addOption(String option) {}

    public void release() {}
}
