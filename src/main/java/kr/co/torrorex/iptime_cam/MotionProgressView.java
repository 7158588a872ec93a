/*
 * Draws a horizontal timeline for a recording: background bands, a dashed threshold line, marks
 * built from mMotionMap, and a shaded overlay up to the playback position. When mbIPTIME_CAM is
 * set, each map entry is drawn as a filled span, with the key as its start and the value as its
 * length. Otherwise the value is a motion magnitude: it draws a tick in the top strip when it
 * reaches the threshold, and a bar below scaled against deltaMAX. Callers supply the duration with
 * setMax, the data with setMotionData and the position with setProgress, while setActionDown holds
 * back unforced position updates during a touch. Each onDraw paints into a fresh bitmap through
 * backCanvas, copies it to the screen and recycles it.
 */
package kr.co.torrorex.iptime_cam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class MotionProgressView extends View {
    private int total_duration;
    private int current_progress;
    private HashMap<Integer,Integer> mMotionMap;
    /**
     * Motion statistics from setMotionData. deltaMAX scales every bar, and deltaAvg becomes the
     * default threshold.
     */
    private int deltaMAX, deltaMIN, deltaAvg;
    /**
     * A mark is drawn in the top strip only when its value is at or above this threshold.
     */
    private int nThresholdValue;
    private Canvas backCanvas;
    private Paint paint;
    private RectF rect;
    int dividerColor, alterColor, progressColor,graphColor, centerLineColor;
    DashPathEffect dashPath;
    private boolean mbEnableMotion;
    private boolean mbCompactMode;

    boolean mbIPTIME_CAM;
    int iptimeBkColor;
    private int mDefinedHeight;
    private Context mContext;

    /**
     * While true, setProgress ignores unforced updates, so an external scrub position isn't
     * overwritten by playback.
     */
    private boolean mbTouchDowned = false;

    public MotionProgressView(Context context) {
        super(context);
        mContext = context;
        initDrawingObject();
    }

    public MotionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initDrawingObject();
    }

    public MotionProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initDrawingObject();
    }

    public MotionProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        initDrawingObject();
    }

    public void setActionDown(boolean bDown) {
        mbTouchDowned = bDown;
    }

    public boolean isTouchDown() {
        return mbTouchDowned;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);   // 기본 측정 방식 사용
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec); // 측정값을 설정
    }

    public void setMotionData(HashMap<Integer, Integer> map, int _deltaMax, int _deltaMin, int _deltaAverage, boolean _bIPTIME_CAM) {
        mMotionMap = map;
        mbIPTIME_CAM = _bIPTIME_CAM;
        deltaMAX = _deltaMax;
        deltaMIN = _deltaMin;
        deltaAvg = _deltaAverage;
        // In camera mode the threshold is set to -1 and never consulted, because those entries are
        // drawn as spans; otherwise it starts at the average.
        nThresholdValue = mbIPTIME_CAM ? -1 : deltaAvg;
        invalidate();
    }

    public void update_motion_threshold(int _value) {
        nThresholdValue = _value;
        invalidate();
    }

    private void initDrawingObject () {
        mbTouchDowned = false;
        total_duration = 0;
        current_progress = 0;
        mbEnableMotion = false;
        mbCompactMode = false;
        backCanvas = new Canvas();
        // Dashes of 5 pixels on and 5 off, starting 2 pixels into the pattern; used only for the
        // threshold line.
        dashPath = new DashPathEffect(new float[] {5, 5}, 2);
        rect = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerColor = Color.parseColor("#C4C4C4");		// gray
        alterColor = Color.parseColor("#F6F6EC");
        progressColor = Color.parseColor("#92A27C");
        graphColor = Color.parseColor("#C0C9B5");
        centerLineColor = Color.parseColor("#C3704C");
        // White with alpha 0xE5, so the camera-mode background is slightly see-through.
        iptimeBkColor = Color.parseColor("#E5FFFFFF");
    }

    public void setMax(int duration) {
        total_duration = duration;
    }
    /**
     * Ignored until setMax has given a positive duration, which also keeps onDraw's divisions away
     * from zero.
     */
    public void setProgress(int progress, boolean bForce) {
        if (total_duration > 0) {
            if (mbTouchDowned == false || bForce == true) {
                current_progress = progress;
                invalidate();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long millisLoop = System.currentTimeMillis();
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0)			return;
        // A new bitmap is allocated for every frame and recycled at the end of onDraw.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        backCanvas.setBitmap(bmp);
        paint.setColor(mbIPTIME_CAM ? iptimeBkColor : Color.WHITE);			// clear background
        rect.set(0,0, (float)w,(float)h);
        backCanvas.drawRect(rect, paint);

        // The top strip takes 13% of the height and the rest is the magnitude area; compact mode
        // uses the whole height for the strip. For example, h = 100 gives a strip of 13 and an
        // area of 87.
        float motion_height = mbCompactMode ? h : (h*0.13f);
        float duration_height = h-motion_height;

        // draw time divider
        if (mbCompactMode == false && mbIPTIME_CAM == false) {
            paint.setColor(dividerColor);
            paint.setStrokeWidth(2.0f);
            backCanvas.drawLine(0, motion_height, w, motion_height, paint);
        }

        // draw alter pattern
        if (mbCompactMode == false && mbIPTIME_CAM == false) {
            // Bands one seventh of the area high, drawn every other band, so plain and tinted
            // stripes alternate. For example, 87/7 is about 12.4 pixels each.
            float pattern_size = duration_height/7.0f;
            paint.setColor(alterColor);
            for (float f = 1+motion_height; f <= h;) {
                rect.set(0, f, w, f+pattern_size);
                backCanvas.drawRect(rect, paint);
                f += (pattern_size*2);
            }
        }

        if (mbEnableMotion == true && mMotionMap!= null && mMotionMap.size() > 0) {
            // Guards the divisions by deltaMAX below.
            if (deltaMAX > 0) {
                // draw center line
                if (mbCompactMode == false && mbIPTIME_CAM == false) {
                    paint.setColor(centerLineColor);
                    paint.setPathEffect(dashPath);
                    // Height above the bottom in proportion to threshold over maximum. For
                    // example, threshold 50, maximum 200 and area 87 give 21.75, drawn at y =
                    // 78.25; a height at or above the area is pulled 3 pixels below the area top.
                    float y2 = (float)duration_height*((float)nThresholdValue/(float)deltaMAX);
                    y2 = y2 >= duration_height ? duration_height-3 : y2;
                    backCanvas.drawLine(0, h-y2, w, h-y2, paint);
                }

                // draw motion progress
                int delta;
                // The shared paint still carries the dash effect from the threshold line, so it is
                // cleared to keep the marks solid.
                paint.setPathEffect(null);
                paint.setStrokeWidth(2.0f);
                for (Map.Entry<Integer, Integer> entry : mMotionMap.entrySet()) {
                    int key = entry.getKey();
                    delta = entry.getValue();

                    paint.setColor(progressColor);

                    if (mbIPTIME_CAM == true) {     // draw background
                        // Position is key*1000 over total_duration. For example, with
                        // total_duration 60000, key 15 starts at w*0.25, and value 6 adds a width
                        // of w*0.1.
                        float start_x = w*((key*1000)/(float)total_duration);
                        float end_x = start_x + (w*((delta*1000)/(float)total_duration));
                        backCanvas.drawRect(start_x, 0, end_x, h, paint);
                        continue;
                    }

                    float x_pos = w*((key*1000)/(float)total_duration);
                    if (delta >= nThresholdValue)
                        backCanvas.drawLine(x_pos, 0, x_pos, motion_height, paint);
                    if (mbCompactMode == false) {
                        // Values above deltaMAX are clamped so a bar never rises past the top of
                        // the area.
                        int value = entry.getValue() >= deltaMAX ? deltaMAX: entry.getValue();
                        float y_pos = (float) (duration_height) * ((float) (value) / (float) deltaMAX);
                        backCanvas.drawLine(x_pos, h, x_pos, h - y_pos, paint);
                    }
                }
            }
        }

        // draw current progress
        if (total_duration > 0 && current_progress > 0) {
            paint.setColor(graphColor);
            // A position past the duration is pinned to the right edge.
            float x = w*((float)current_progress/(float)total_duration);
            if (x >= w)	x = w;
            if (mbIPTIME_CAM == true) {
                // black bkground (for caption color)
                paint.setAlpha(150);
                backCanvas.drawRect(0,0, x, h, paint);
                paint.setColor(Color.BLACK);
                paint.setAlpha(30);
                backCanvas.drawRect(0,0, x, h, paint);
            }
            else {
                paint.setAlpha(180);
                backCanvas.drawRect(0, 0,x,  (float)motion_height, paint);
                if (mbCompactMode == false) {  // draw hatching type (gray)
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(50);
                    backCanvas.drawRect(0, (float)motion_height,  x, h, paint);
                }
            }
        }
        canvas.drawBitmap(bmp, 0,0, null);
        backCanvas.setBitmap(null);			// do not use backCanvas objects before next setBitmap();
        // The frame bitmap is freed right after the copy, as a new one is made on each draw.
        bmp.recycle();
    }

    public boolean getCompactMode() {
        return mbCompactMode;
    }
    /**
     * Sets the height to 30dp in camera mode or 60dp otherwise, and compact mode shrinks it by 0.5
     * or 0.13, rounded up. For example, 60dp at density 2 is 120 px, and compact gives ceil(15.6)
     * = 16. The view must already have LinearLayout.LayoutParams, since they are cast and edited
     * in place.
     */
    public void setCompactMode(boolean mode, boolean bIPTIME_CAM) {
        mbCompactMode = mode;
        mbIPTIME_CAM = bIPTIME_CAM;
        mDefinedHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (mbIPTIME_CAM ? 30.f : 60.f), mContext.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) getLayoutParams();
        float fRatio = mbIPTIME_CAM ? 0.5f : 0.13f;
        int height = mode ? (int)Math.ceil(mDefinedHeight*fRatio) : mDefinedHeight;
        param.height = height;
        setLayoutParams(param);
    }

    /**
     * Motion data is drawn only while this is enabled, even if a map has been supplied.
     */
    public void enableMotionDraw(boolean bEnable) {
        mbEnableMotion = bEnable;
        invalidate();
    }
}
