package kr.co.torrorex.iptime_cam.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * The player's video view: pinch to zoom (1x to 4x) and drag to pan, through the view's transform,
 * kept inside the view. While zoomed the parent may not take the touch, so swiping to another
 * camera waits until the picture is back at 1x.
 */
public class ZoomableTextureView extends TextureView {
    private static final float MAX_SCALE = 4f;
    private final Matrix mMatrix = new Matrix();
    private float mScale = 1f;
    private NotifyTapped mTapped;
    private Swipe_noti mSwipe;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                mMatrix.postScale(scale / mScale, scale / mScale, detector.getFocusX(), detector.getFocusY());
                mScale = scale;
                applyMatrix();
                // The swipe hint shows when the picture is back at 1x, where swiping works again.
                if (mSwipe != null) mSwipe.show_swipe_hint(mScale == 1f);
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScale == 1f) return false;
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mTapped != null) mTapped.onTappedNotify();
                return true;
            }
        });
    }

    public void setTapNotify(NotifyTapped tapped, Swipe_noti swipe) {
        mTapped = tapped;
        mSwipe = swipe;
    }

    public void resetMatrix() {
        mScale = 1f;
        mMatrix.reset();
        setTransform(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((mScale > 1f || event.getPointerCount() > 1) && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    // Moves the scaled picture back so that it covers the whole view, then shows it.
    private void applyMatrix() {
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        mMatrix.mapRect(r);
        float dx = r.left > 0 ? -r.left : (r.right < getWidth() ? getWidth() - r.right : 0);
        float dy = r.top > 0 ? -r.top : (r.bottom < getHeight() ? getHeight() - r.bottom : 0);
        mMatrix.postTranslate(dx, dy);
        if (mScale == 1f) mMatrix.reset();
        setTransform(mMatrix);
    }
}
