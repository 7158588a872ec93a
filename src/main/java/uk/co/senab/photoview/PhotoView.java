/*
 * ImageView whose zoom and pan come from the PhotoViewAttacher created in the constructor, with
 * two app hooks added. A tap detector sees every touch before the attacher does, and a scale
 * listener reports whether the picture is back at its fitted size. The view itself keeps the
 * MATRIX scale type, and any scale type set later goes to the attacher.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import kr.co.torrorex.iptime_cam.utils.NotifyTapped;
import kr.co.torrorex.iptime_cam.utils.Swipe_noti;

/**
 * Zoomable ImageView on the library's PhotoViewAttacher, which also tells the app of taps and
 * zoom changes.
 */
public class PhotoView extends ImageView {
    private PhotoViewAttacher mAttacher;
    /**
     * Holds a scale type set while the superclass constructor runs, before mAttacher exists. It
     * must stay without an initializer, because field initializers run after super() and would
     * wipe the value.
     */
    private ScaleType mPendingScaleType;
    private NotifyTapped mTapped;
    private final GestureDetector mTapDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
        super.setScaleType(ScaleType.MATRIX);
        mAttacher = new PhotoViewAttacher(this);
        // Applies a scale type that setScaleType deferred during construction.
        if (mPendingScaleType != null) {
            setScaleType(mPendingScaleType);
            mPendingScaleType = null;
        }
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mTapped != null) mTapped.onTappedNotify();
                // The tap counts as handled only when a listener is set.
                return mTapped != null;
            }
        });
    }

    /** A tap on the view calls onTappedNotify, whatever the attacher's tap listeners do. */
    public void setTapMotion(NotifyTapped tapped) {
        mTapped = tapped;
    }

    /** Each zoom step calls show_swipe_hint, true when the new scale is back at (or below) the fitted size. */
    public void set_swipe_noti(final Swipe_noti swipe) {
        mAttacher.setOnScaleChangeListener(new PhotoViewAttacher.OnScaleChangeListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                // The current scale times this step gives the scale the zoom is moving to; for
                // example, 1.2 times 0.8 is 0.96, which gives true. The 0.01 margin still counts a
                // value rounded slightly above 1 as fitted.
                swipe.show_swipe_hint(mAttacher.getScale() * scaleFactor <= 1.01f);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Fed before super so that taps are seen even when the attacher consumes the events.
        mTapDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mAttacher.setOnDoubleTapListener(listener);
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        mAttacher.setOnViewTapListener(listener);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (mAttacher != null) mAttacher.setScaleType(scaleType);
        else mPendingScaleType = scaleType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // mAttacher is null while the superclass constructor sets a drawable; after that, the
        // attacher recomputes its matrix for each new image.
        if (mAttacher != null) mAttacher.update();
    }
}
