// libvlc stand-in (see LibVLC.java): the video output. Nothing is drawn, so no surface or layout is ever reported.
package org.videolan.libvlc;

import android.view.TextureView;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vout);
        void onSurfacesDestroyed(IVLCVout vout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(TextureView view);
    void attachViews(OnNewVideoLayoutListener listener);
    void detachViews();
    void addCallback(Callback callback);
    void removeCallback(Callback callback);
}
