/*
 * Draws and drives a pan/tilt control as one Android view: four arrow buttons surround a central
 * area in which a selection window can be dragged or placed, and the window's position is
 * converted to and from pan/tilt angles. The host must call setPTZ_Bitmap and set_ptz_inner_layout
 * before the view draws or any angle method runs, because the rectangles and window size are
 * created there. Touch calls go through set_layout_point, which clamps the window and stores its
 * position in selected_x/y, rc_window and ptz_angle_x/y for onDraw and the angle getters to read.
 * onDraw renders off-screen into baseBitmap and then copies it to the view. A main-thread Handler
 * re-runs the animating Runnable every 300 ms to make the preset click hint blink.
 */
package kr.co.torrorex.iptime_cam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class PTZController extends View {
    /**
     * Angle ranges the window position is scaled into by getPTZ_Axis, setPTz_Axis and
     * value_to_axis; with these defaults MAX_y_angle is the smaller one, so the vertical mapping
     * is inverted and the top of the area means the maximum tilt.
     */
    public int MAX_x_angle = 355;
    public int MAX_y_angle = 90;
    /**
     * onDraw draws the full control only for PT_SUPPORT_OK and the notice only for PT_SUPPORT_NOT;
     * while checking, it draws just the background and grayBeginBitmap.
     */
    public static final int PT_SUPPORT_CHECKING = -1;
    public static final int PT_SUPPORT_NOT = 0;
    public static final int PT_SUPPORT_OK = 1;
    /**
     * Values 0 to 3 also index mPath, which is how drawButton picks the arrow to highlight;
     * PTZ_RANGE makes buttonPressed copy the touch point.
     */
    public static final int PTZ_LEFT = 0;
    public static final int PTZ_TOP = 1;
    public static final int PTZ_RIGHT = 2;
    public static final int PTZ_BOTTOM = 3;
    public static final int PTZ_RANGE = 4;
    public static final int PTZ_CENTER = 5;
    public static final int PTZ_CENTER_INIT_SUPPORT = 6;
    public static final int PTZ_PRESET = 7;

    /**
     * Set by release; onDraw returns at once while true, and onAttachedToWindow will not restart
     * the blink.
     */
    boolean mbStopDrawing = false;
    /**
     * Only read by set_ptz_inner_layout when it resolves colors, so it must be set before that
     * call to have an effect.
     */
    boolean mbIsPortrait;

    int borderColor;
    int widthBorder;
    int iptimeBkColor;
    int guide_line_color;
    int support_not_determined_bkcolor;
    int buttonColor;
    int buttonArrowColor;
    int buttonPressedColor;
    int buttonPressedArrowColor;
    /**
     * baseBitmap is the off-screen frame that onDraw erases, draws into and blits at 0,0; the gray
     * bitmaps fill rc_ptz_view and colorBackBitmap is cropped under the window.
     */
    Bitmap baseBitmap;
    Bitmap grayBackBitmap;
    Bitmap grayBeginBitmap;
    Bitmap colorBackBitmap;
    Bitmap notSupportBimap;

    /**
     * Four closed arrow triangles, indexed like PTZ_LEFT to PTZ_BOTTOM; point is scratch space
     * reused while building them.
     */
    Path[] mPath;
    Point[] point;
    Point ptz_view_point;

    private Context mContext;

    /**
     * Reused source and destination rectangles for every bitmap draw in onDraw.
     */
    Rect rc_ptz_src;
    Rect rc_ptz_dst;

    // 버튼 영역 정보
    public Rect rc_left_btn;
    public Rect rc_top_btn;
    public Rect rc_right_btn;
    public Rect rc_bottom_btn;
    /**
     * Central area between the buttons; the gray background bitmap is stretched into it.
     */
    public Rect rc_ptz_view;
    Rect aniRect;

    /**
     * Latest touch or programmatic position in view pixels, before set_layout_point applies the
     * drag offset and clamping.
     */
    int ptz_cur_x;
    int ptz_cur_y;
    private final String noti_msg = "PT 컨트롤 미지원 모델 입니다.";
    int current_pressed_btn_id = -1; // 누르고 있느지에 대한 정보. 초기값은 누른게 없으니 음수

    /**
     * Set from outside; gates move_on_ptz_view, selects drag mode in set_layout_point and turns on
     * the guide lines in onDraw.
     */
    public boolean mbTouchDowned = false;
    public boolean mbMoveStarted = false;

    /**
     * Pointed at baseBitmap at the start of each onDraw and detached at its end.
     */
    private Canvas backCanvas;
    private Paint paint;
    private RectF rect;
    /**
     * rc_ptz_view inset by two border widths per side; the window is clamped inside it and its
     * top-left is the zero point of every angle mapping.
     */
    Rect validRect;

    int arrow_width;
    int arrow_height;

    /**
     * Current window on screen; get_focus_rect returns this same object, so callers see later
     * moves.
     */
    Rect rc_window;

    int selected_x = 0;
    int selected_y = 0;

    // -1024 는 드래그 오프셋이 아직 잡히지 않은 상태
    int offset_x = -1024;
    /**
     * The offset pair is the grab point relative to the window's top-left; both are set and
     * cleared together.
     */
    int offset_y = -1024;

    /**
     * Window size derived from rc_ptz_view in set_ptz_inner_layout, about a fifth of its width and
     * two fifths of its height.
     */
    int ptz_window_width;
    int ptz_window_height;

    /**
     * Hold the window's clamped top-left in view pixels, not degrees; the angle methods convert
     * them.
     */
    int ptz_angle_x;
    int ptz_angle_y;

    /**
     * -1 means no preset shown; otherwise a 1-based number, since draw_preset_preview reads
     * mPreset_number_bitmap[current_preset - 1].
     */
    int current_preset = -1;

    DashPathEffect dash;
    /**
     * While a preset is shown, the live window is drawn only when this is true.
     */
    boolean m_preset_move_ok = false;
    boolean m_click_ani_on = false;
    Rect current_preset_rect;
    Rect preset_src_rect;

    /**
     * Flipped by animating every 300 ms; while true the click hint is skipped, which makes it
     * blink.
     */
    boolean m_click_hide_timing = false;
    /**
     * Bound to the main looper, so animating runs on the UI thread where invalidate is allowed.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    int pt_support_status = PT_SUPPORT_CHECKING; // 초기값은 -1로 해둬야함

    Typeface fontTypeFace;
    int notiTextColor;
    float notiTextSize;
    Rect textBound;
    /**
     * -1 means the notice baseline is not yet measured; onDraw caches it, and set_ptz_inner_layout
     * resets it when sizes change.
     */
    float notiText_y = -1;

    /**
     * Index 0 of the click bitmaps is drawn below the preset and index 1 above it when there is no
     * room below.
     */
    public Bitmap[] mPreset_click_bitmap;
    public Bitmap[] mPreset_number_bitmap;

    /**
     * Each constructor only allocates drawing objects; the layout rectangles stay null until
     * set_ptz_inner_layout runs.
     */
    public PTZController(Context context) {
        super(context);
        mContext = context;
        initDrawingObject();
    }

    public PTZController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initDrawingObject();
    }

    public PTZController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initDrawingObject();
    }

    public PTZController(Context context, AttributeSet attrs, int defStyleAtt, int defStyleRes) {
        super(context, attrs, defStyleAtt, defStyleRes);
        mContext = context;
        initDrawingObject();
    }

    /**
     * Redraws at once, because the status chooses which branch onDraw paints.
     */
    public void set_pt_support_flag(int pt_support_status) {
        this.pt_support_status = pt_support_status;
        invalidate();
    }

    /**
     * Does not redraw; the new value only changes colors on the next set_ptz_inner_layout.
     */
    public void setOrientation(boolean bIsPortrait) {
        mbIsPortrait = bIsPortrait;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Parameter order differs from the fields: middle becomes the supported background and bottom
     * the one shown while not supported. baseBitmap must be mutable, since onDraw erases and draws
     * into it.
     */
    public void setPTZ_Bitmap(Bitmap top, Bitmap middle, Bitmap bottom, Bitmap not_support, Bitmap colorBackView) {
        baseBitmap = top;
        grayBackBitmap = middle;
        colorBackBitmap = colorBackView;
        grayBeginBitmap = bottom;
        notSupportBimap = not_support;
    }

    /**
     * Builds every rectangle from the view size. For w=1080, h=540: border 6, button width 131,
     * button height 111, gap 13; rc_ptz_view becomes (137,130,943,410), the window 153 by 100, and
     * validRect (149,142,931,398), leaving 629 by 156 pixels of travel.
     */
    public void set_ptz_inner_layout(int w, int h) {
        iptimeBkColor = Color.parseColor(mbIsPortrait == true ? "#DBE7C4" : "#EBD4D3D3");
        support_not_determined_bkcolor = Color.parseColor("#EEEEEE");

        // 버튼 색상들..
        buttonColor = iptimeBkColor;
        buttonPressedColor = Color.parseColor(mbIsPortrait == true ? "#EFF5E5" : "#E5EFF5E5");
        buttonArrowColor = Color.parseColor("#8D8D8D"); // 버튼이 안 눌려졌을 때..
        buttonPressedArrowColor = Color.WHITE;

        // 버튼 테두리...
        borderColor = Color.parseColor("#676767"); // 테두리 색상..
        guide_line_color = Color.parseColor("#80217900");

        rc_left_btn = new Rect();
        rc_top_btn = new Rect();
        rc_right_btn = new Rect();
        rc_bottom_btn = new Rect();
        rc_ptz_view = new Rect();
        rc_window = new Rect();

        int width = w;
        int height = h;

        // Math.ceil keeps each size at least one pixel for any positive input.
        widthBorder = (int) Math.ceil(width * 0.005);

        int button_width = (int) Math.ceil(width * 0.121);

        int button_height = (int) Math.ceil(height * 0.204);


        arrow_width = (int) Math.ceil(button_width * 0.22);
        arrow_height = (int) Math.ceil(button_width * 0.317);

        int w_gap = (int) Math.ceil(height * 0.024);

        int support_button_height = button_height;

        rc_left_btn.set(widthBorder, widthBorder, button_width - w_gap, height - widthBorder);
        rc_top_btn.set(button_width + widthBorder, widthBorder, width - (button_width + widthBorder), button_height);
        rc_right_btn.set(width - (button_width - w_gap), widthBorder, width - widthBorder, height - widthBorder);
        rc_bottom_btn.set(button_width + widthBorder, height - button_height, width - (button_width + widthBorder), height - widthBorder);

        rc_ptz_view.set(button_width + widthBorder, support_button_height + w_gap + widthBorder, width - (button_width + widthBorder), height - support_button_height - w_gap - widthBorder);
        // The integer half border is added back to the width only; ceil(806/10)*2 - 12 + 3 gives
        // 153 in the example.
        ptz_window_width = (int) (Math.ceil((double) rc_ptz_view.width() / 10.0) * 2) - widthBorder * 2 + widthBorder / 2;
        ptz_window_height = (int) (Math.ceil((double) rc_ptz_view.height() / 5.0) * 2) - widthBorder * 2;

        // Arrow paths depend on the button rectangles just set, so this must follow them.
        settingPath();
        validRect = new Rect();
        validRect.left = rc_ptz_view.left + widthBorder * 2;
        validRect.top = rc_ptz_view.top + widthBorder * 2;
        validRect.right = rc_ptz_view.right - widthBorder * 2;
        validRect.bottom = rc_ptz_view.bottom - widthBorder * 2;
        // Starts the window at the top-left of the allowed area until a touch or setPTz_Axis moves
        // it.
        ptz_cur_x = validRect.left;
        ptz_cur_y = validRect.top;

        dash = new DashPathEffect(new float[]{widthBorder * 3, widthBorder * 1.5f}, 2);

        fontTypeFace = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        notiTextColor = Color.parseColor("#A3A3A3");
        notiTextSize = rc_bottom_btn.height() / 2.3f;
        textBound = new Rect();
        notiText_y = -1;
    }

    /**
     * Repeats the rc_ptz_view arithmetic of set_ptz_inner_layout without an instance; both
     * formulas must be changed together or the rectangles will disagree.
     */
    public static Rect get_ptz_rect(int w, int h) {
        int width = w;
        int height = h;

        int widthBorder = (int) Math.ceil(width * 0.005);
        int button_width = (int) Math.ceil(width * 0.121);
        int button_height = (int) Math.ceil(height * 0.204);

        int w_gap = (int) Math.ceil(height * 0.024);

        int support_button_height = button_height;

        Rect ret = new Rect();
        ret.set(button_width + widthBorder, support_button_height + w_gap + widthBorder, width - (button_width + widthBorder), height - support_button_height - w_gap - widthBorder);
        return ret;
    }

    /**
     * Called from every constructor; allocates the reusable objects so drawing does not allocate
     * most of them per frame.
     */
    private void initDrawingObject() {
        current_pressed_btn_id = -1;
        current_preset = -1;
        current_preset_rect = new Rect();
        preset_src_rect = new Rect();
        m_preset_move_ok = false;
        m_click_ani_on = false;


        aniRect = new Rect();

        mbStopDrawing = false;

        mbTouchDowned = false;
        mbMoveStarted = false;

        backCanvas = new Canvas();
        rect = new RectF();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        rc_ptz_src = new Rect();
        rc_ptz_dst = new Rect();

        point = new Point[3];
        for (int i = 0; i < 3; i++) {
            point[i] = new Point();
        }

        mPath = new Path[4];
        for (int i = 0; i < 4; i++) {
            mPath[i] = new Path();
        }
        ptz_view_point = new Point();
    }

    /**
     * Centers an arrow in each button, nudged 6 px outward, with arrow_width along the pointing
     * axis. Example: left button (6,6,118,534) and arrow 29 by 42 give x=56, y=270, a tip at
     * (42,270) and a base from (70,249) to (70,291).
     */
    void settingPath() {
        for (int i = 0; i < 4; i++) {
            mPath[i].reset();
        }
        int y = rc_left_btn.top + rc_left_btn.height() / 2;
        int x = rc_left_btn.left - 6 + rc_left_btn.width() / 2;
        point[0].x = x - arrow_width / 2;
        point[0].y = y;
        point[1].x = x + arrow_width / 2;
        point[1].y = y - arrow_height / 2;
        point[2].x = x + arrow_width / 2;
        point[2].y = y + arrow_height / 2;
        mPath[0].moveTo(point[0].x, point[0].y);
        mPath[0].lineTo(point[1].x, point[1].y);
        mPath[0].lineTo(point[2].x, point[2].y);
        mPath[0].lineTo(point[0].x, point[0].y);
        mPath[0].close();


        x = rc_top_btn.left + rc_top_btn.width() / 2;
        y = rc_top_btn.top - 6 + rc_top_btn.height() / 2;
        point[0].x = x - arrow_height / 2;
        point[0].y = y + arrow_width / 2;
        point[1].x = x;
        point[1].y = y - arrow_width / 2;
        point[2].x = x + arrow_height / 2;
        point[2].y = y + arrow_width / 2;
        mPath[1].moveTo(point[0].x, point[0].y);
        mPath[1].lineTo(point[1].x, point[1].y);
        mPath[1].lineTo(point[2].x, point[2].y);
        mPath[1].lineTo(point[0].x, point[0].y);

        mPath[1].close();

        y = rc_right_btn.top + rc_right_btn.height() / 2;
        x = rc_right_btn.left + 6 + rc_right_btn.width() / 2;
        point[0].x = x - arrow_width / 2;
        point[0].y = y - arrow_height / 2;
        point[1].x = x - arrow_width / 2;
        point[1].y = y + arrow_height / 2;
        point[2].x = x + arrow_width / 2;
        point[2].y = y;
        mPath[2].moveTo(point[0].x, point[0].y);
        mPath[2].lineTo(point[1].x, point[1].y);
        mPath[2].lineTo(point[2].x, point[2].y);
        mPath[2].lineTo(point[0].x, point[0].y);
        mPath[2].close();

        x = rc_bottom_btn.left + rc_bottom_btn.width() / 2;
        y = rc_bottom_btn.top + 6 + rc_bottom_btn.height() / 2;
        point[0].x = x - arrow_height / 2;
        point[0].y = y - arrow_width / 2;
        point[1].x = x;
        point[1].y = y + arrow_width / 2;
        point[2].x = x + arrow_height / 2;
        point[2].y = y - arrow_width / 2;


        mPath[3].moveTo(point[0].x, point[0].y);
        mPath[3].lineTo(point[1].x, point[1].y);
        mPath[3].lineTo(point[2].x, point[2].y);
        mPath[3].lineTo(point[0].x, point[0].y);
        mPath[3].close();

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    /**
     * Draws onto backCanvas, so it is only valid during onDraw. Ids other than 0 to 3, such as
     * PTZ_RANGE, fill no button and highlight no arrow.
     */
    void drawButton() {
        paint.setStyle(Paint.Style.FILL);

        Rect fillRect = null;
        switch (current_pressed_btn_id) {
            case PTZ_LEFT: // 눌렸으면
                fillRect = rc_left_btn;
                break;
            case PTZ_TOP:
                fillRect = rc_top_btn;
                break;
            case PTZ_RIGHT:
                fillRect = rc_right_btn;
                break;
            case PTZ_BOTTOM:
                fillRect = rc_bottom_btn;
                break;
            default: // 아무것도 안 눌려졌으면..
                break;
        }

        if (fillRect != null) {
            paint.setColor(buttonPressedColor);
            backCanvas.drawRect(fillRect, paint);
        }


        // Every arrow is drawn; only the one whose index equals the pressed id uses the pressed
        // color.
        for (int i = 0; i < mPath.length; i++) {
            paint.setColor(current_pressed_btn_id == i ? buttonPressedArrowColor : buttonArrowColor);
            backCanvas.drawPath(mPath[i], paint);
        }
    }

    /**
     * Does not change mbTouchDowned; the caller sets that first, and set_layout_point then decides
     * between dragging, clearing the offset or jumping.
     */
    public void buttonPressed(boolean start, int id, int x, int y) {
        if (start == false)
            id = -1; // release
        current_pressed_btn_id = id;


        if (current_pressed_btn_id == PTZ_RANGE) {
            ptz_cur_x = x;
            ptz_cur_y = y;
        }
        set_layout_point();
    }

    /**
     * Ignored unless a touch is down, so stray move events cannot shift the window.
     */
    public void move_on_ptz_view(int x, int y) {
        if (mbTouchDowned == false)
            return;

        ptz_cur_x = x;
        ptz_cur_y = y;
        set_layout_point();
    }

    /**
     * Maps the window's horizontal offset onto 0..90, or from the right edge when bAbs is set.
     * With 629 px of travel and offset 300: ceil(300/629*90) = 43; with bAbs, ceil(329/629*90) =
     * 48.
     */
    public int get_origin_y(boolean bAbs) {
        int max_width = validRect.width() - ptz_window_width;

        double result = ptz_angle_x - validRect.left;
        if (bAbs == true) {
            result = max_width - result;
        }

        return (int) Math.ceil(result / max_width * 90.0);
    }

    /**
     * Maps the window's vertical offset onto 0..355, from the bottom edge when bAbs is set. Offset
     * 78 of 156 gives ceil(78/156*355) = 178.
     */
    public int get_origin_x(boolean bAbs) {
        int max_height = validRect.height() - ptz_window_height;

        double result = ptz_angle_y - validRect.top;
        if (bAbs == true) {
            result = max_height - result;
        }

        return (int) Math.ceil(result / max_height * 355.0);
    }

    // ptz 축좌표 얻기..
    public Point getPTZ_Axis() {

        // Travel is measured for the window's top-left, so the window's own size is subtracted
        // from the area.
        int ptz_w = validRect.width() - ptz_window_width;
        int ptz_h = validRect.height() - ptz_window_height;


        int ptz_ptz_mod_x = ptz_angle_x - validRect.left;
        int ptz_ptz_mod_y = ptz_angle_y - validRect.top;

        if (ptz_ptz_mod_x < 0)
            ptz_ptz_mod_x = 0;
        if (ptz_ptz_mod_y < 0)
            ptz_ptz_mod_y = 0;

        int x = 0;
        int y = 0;

        // With the defaults the else branch runs, so the top edge gives 90 and the bottom 0.
        // Example: top-left window gives (0,90); offsets (629,156) give (355,0).
        double y_ratio = (double) ptz_h;
        if (MAX_y_angle > MAX_x_angle) {
            y = (int) Math.ceil(MAX_y_angle * ((double) ptz_ptz_mod_y / y_ratio));
        } else {
            y = (int) Math.ceil(MAX_y_angle * ((y_ratio - ptz_ptz_mod_y) / y_ratio));
        }

        x = (int) Math.ceil(MAX_x_angle * (ptz_ptz_mod_x / (double) ptz_w));

        // Clamping keeps results inside the angle ranges even if the window sits beyond the
        // computed travel.
        if (x > MAX_x_angle)
            x = MAX_x_angle;
        else if (x < 0)
            x = 0;

        if (y > MAX_y_angle)
            y = MAX_y_angle;
        else if (y < 0)
            y = 0;


        return new Point(x, y);
    }

    public Rect get_focus_rect() { // 초점영역 가져오기
        return rc_window;
    }

    // 축 설정..
    public void setPTz_Axis(Point p) {
        int max_height = validRect.height() - ptz_window_height;
        int max_width = validRect.width() - ptz_window_width;
        double ratio_x = 0;
        double ratio_y = 0;

        ratio_y = max_height;
        if (MAX_y_angle > MAX_x_angle) {
            ratio_y *= (p.y / (double) MAX_y_angle);
        } else {
            ratio_y *= ((MAX_y_angle - p.y) / (double) MAX_y_angle);
        }
        ptz_cur_y = validRect.top + (int) Math.ceil(ratio_y);

        ratio_x = max_width;
        ratio_x *= ((double) p.x / MAX_x_angle);
        ptz_cur_x = validRect.left + (int) (Math.ceil(ratio_x));

        set_layout_point();
    }

    /**
     * Nothing in this class resets mbStopDrawing, so after this the view draws nothing more.
     */
    public void release() {
        mbStopDrawing = true;
        handler.removeCallbacks(animating);
        baseBitmap = null;
    }

    /**
     * Three cases: touch down without an offset records the grab offset; touch up with an offset
     * only clears it and leaves the window where it is; otherwise the window's top-left jumps to
     * ptz_cur. Example: window left 149, touch at 200 gives offset 51, and dragging to 300 puts
     * the window at 249.
     */
    void set_layout_point() {
        boolean bTouchEnabled = (offset_x != -1024 || offset_y != -1024);
        if (mbTouchDowned == true) {
            if (bTouchEnabled == false) {
                offset_x = ptz_cur_x - rc_window.left;
                offset_y = ptz_cur_y - rc_window.top;
            }

            selected_x = ptz_cur_x - offset_x;
            selected_y = ptz_cur_y - offset_y;
        } else {
            if (bTouchEnabled == true) {
                offset_x = -1024;
                offset_y = -1024;
            } else {
                selected_x = ptz_cur_x;
                selected_y = ptz_cur_y;
            }
        }

        // Clamp so the whole window stays in validRect: selected_x 900 becomes 931 - 153 = 778.
        if (selected_x < validRect.left)
            selected_x = validRect.left;
        else if (selected_x + ptz_window_width > validRect.right)
            selected_x = validRect.right - ptz_window_width;

        if (selected_y < validRect.top)
            selected_y = validRect.top;
        else if (selected_y + ptz_window_height > validRect.bottom)
            selected_y = validRect.bottom - ptz_window_height;

        rc_window.set(selected_x, selected_y, selected_x + ptz_window_width, selected_y + ptz_window_height);

        ptz_angle_x = selected_x;
        ptz_angle_y = selected_y;


        invalidate();
    }

    @Override
    protected void onDraw(Canvas DrawCanvas) {
        super.onDraw(DrawCanvas);


        // Stops when released, before bitmaps are set or after they were recycled; drawing into a
        // recycled bitmap would throw.
        if ((mbStopDrawing == true)
                || baseBitmap == null || grayBackBitmap.isRecycled() == true || grayBeginBitmap.isRecycled() == true || colorBackBitmap.isRecycled() == true)
            return;

        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0)
            return;

        boolean bShowAll = (pt_support_status == PT_SUPPORT_OK);
        // paint is shared with the helpers that leave stroke, alpha and path-effect settings on
        // it, so it is reset each frame.
        paint.reset();

        paint.setAntiAlias(true);
        baseBitmap.eraseColor(Color.TRANSPARENT);

        backCanvas.setBitmap(baseBitmap);
        backCanvas.drawColor(bShowAll == true ? iptimeBkColor : support_not_determined_bkcolor);


        rc_ptz_src.set(0, 0, grayBackBitmap.getWidth(), grayBackBitmap.getHeight());

        rc_ptz_dst.set(rc_ptz_view);

        Bitmap targetBitmap = bShowAll == true ? grayBackBitmap : grayBeginBitmap;

        backCanvas.drawBitmap(targetBitmap, rc_ptz_src, rc_ptz_dst, paint);
        if (bShowAll == true) {
            // PTZ 영역 그리기..
            if (current_preset == -1 || m_preset_move_ok) {

                // Source coordinates are relative to rc_ptz_view, so colorBackBitmap is read as if
                // it had that area's size; the crop reaches one border width past the window on
                // each side and is scaled into rc_window.
                int mod_x = selected_x - validRect.left + widthBorder;
                int mod_y = selected_y - validRect.top;
                mod_y += widthBorder;
                rc_ptz_src.set(mod_x, mod_y, mod_x + ptz_window_width + widthBorder * 2, mod_y + ptz_window_height + widthBorder * 2);

                rc_ptz_dst.set(rc_window);

                backCanvas.drawBitmap(colorBackBitmap, rc_ptz_src, rc_ptz_dst, paint);

                paint.setColor(borderColor);
                paint.setStrokeWidth(widthBorder);
                paint.setStyle(Paint.Style.STROKE);
                backCanvas.drawRect(rc_window, paint);

            }

            // Drawn after the live window so the preset overlays it.
            if (current_preset != -1)
                draw_preset_preview(backCanvas);

            if (mbTouchDowned == true) {
                paint.setColor(guide_line_color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(widthBorder * 1.2f);
                paint.setPathEffect(dash);

                backCanvas.drawLine(rc_ptz_view.left, rc_window.centerY(), rc_ptz_view.right, rc_window.centerY(), paint);
                backCanvas.drawLine(rc_window.centerX(), rc_ptz_view.top, rc_window.centerX(), rc_ptz_view.bottom, paint);
            }

            // Buttons come last so arrows stay on top of the guide lines.
            drawButton();
        } else if (pt_support_status == PT_SUPPORT_NOT) {

            // Icon is two thirds of the bottom button's height, centered on its row a little right
            // of the left button's center. Example: height 105 gives size 70, left 44, top 446,
            // and text starting at x = 131.5.
            int notiBitmapSize = (int) Math.ceil(rc_bottom_btn.height() / 1.5f);
            int notiBitmapLeft = 0;

            rc_ptz_src.set(0, 0, notSupportBimap.getWidth(), notSupportBimap.getHeight());

            float fLeft = (float)rc_left_btn.left + (float)rc_left_btn.width() / 2.0f;
            fLeft -= ((float)notiBitmapSize / 4.0f);
            notiBitmapLeft = (int) fLeft;
            int notiBitmapTop = (int) ((float)rc_bottom_btn.top + rc_bottom_btn.height() / 2 - (float)notiBitmapSize / 2);

            rc_ptz_dst.set(notiBitmapLeft, notiBitmapTop, notiBitmapLeft + notiBitmapSize, notiBitmapTop + notiBitmapSize);
            backCanvas.drawBitmap(notSupportBimap, rc_ptz_src, rc_ptz_dst, paint);

            paint.setTextSize(notiTextSize);
            paint.setTypeface(fontTypeFace);
            paint.setColor(notiTextColor);

            if (notiText_y == -1) {

                paint.getTextBounds(noti_msg, 0, noti_msg.length(), textBound);
                notiText_y = (float) rc_bottom_btn.top + rc_bottom_btn.height() / 2.0f;

                // exactCenterY of text bounds is negative, so subtracting it lowers the baseline
                // until the text sits centered on the row.
                notiText_y -= textBound.exactCenterY();
            }

            float notiTextX = notiBitmapLeft + notiBitmapSize + notiBitmapSize / 4.0f;
            backCanvas.drawText(noti_msg, notiTextX, notiText_y, paint);
        }


        DrawCanvas.drawBitmap(baseBitmap, 0, 0, null);

        // Detaches so baseBitmap is not kept bound to the canvas between frames.
        backCanvas.setBitmap(null);
    }

    /**
     * Draws the preset window at alpha 80 with a dashed border and its number bitmap centered at
     * native size; alpha goes back to 255 before the click hint.
     */
    void draw_preset_preview(Canvas DrawCanvas) {
        int mod_x = current_preset_rect.left - validRect.left + widthBorder;
        int mod_y = current_preset_rect.top - validRect.top;
        mod_y += widthBorder * 1;

        preset_src_rect.set(mod_x, mod_y, mod_x + ptz_window_width + widthBorder * 2, mod_y + ptz_window_height + widthBorder * 2);
        paint.setAlpha(80);
        DrawCanvas.drawBitmap(colorBackBitmap, preset_src_rect, current_preset_rect, paint);

        paint.setColor(borderColor);
        paint.setPathEffect(dash);
        paint.setStrokeWidth(widthBorder);
        paint.setStyle(Paint.Style.STROKE);
        DrawCanvas.drawRect(current_preset_rect, paint);

        Bitmap bitmap = mPreset_number_bitmap[current_preset - 1];


        int bitmap_width = bitmap.getWidth();
        int bitmap_height = bitmap.getHeight();

        Rect drawRect = new Rect();
        preset_src_rect.set(0, 0, bitmap_width, bitmap_height);

        int cur_bitmap_left = (current_preset_rect.left + current_preset_rect.right) / 2 - bitmap_width / 2;
        int cur_bitmap_top = (current_preset_rect.top + current_preset_rect.bottom) / 2 - bitmap_height / 2;
        drawRect.set(cur_bitmap_left, cur_bitmap_top, cur_bitmap_left + bitmap_width, cur_bitmap_top + bitmap_height);

        DrawCanvas.drawBitmap(bitmap, preset_src_rect, drawRect, paint);

        paint.setAlpha(255);

        if (m_click_ani_on) {
            if (m_click_hide_timing) {
                return;
            }

            Bitmap click_ani_bitmap = mPreset_click_bitmap[0];

            bitmap_width = click_ani_bitmap.getWidth();
            bitmap_height = click_ani_bitmap.getHeight();
            preset_src_rect.set(0, 0, bitmap_width, bitmap_height);

            // Hint is 2/5 of the window height and three times as wide: height 100 gives 40 by
            // 120, placed 10 px below the preset and shifted 10 px left.
            int ani_height = (int) Math.ceil(ptz_window_height / 2.5f);
            int ani_width = (int) Math.ceil(ani_height * 3f);

            cur_bitmap_left = current_preset_rect.left + current_preset_rect.width() / 2 - ani_width / 2;
            cur_bitmap_left -= 10;


            cur_bitmap_top = current_preset_rect.bottom + 10;
            // If the hint would end more than 10 px below validRect, it is put above the preset
            // with the second bitmap: bottom 398 gives 448 > 408, so top becomes 298 - 50 = 248.
            if (cur_bitmap_top + ani_height > validRect.bottom + 10) {
                cur_bitmap_top = current_preset_rect.top - (ani_height + 10);
                click_ani_bitmap = mPreset_click_bitmap[1];
            }
            aniRect.set(cur_bitmap_left, cur_bitmap_top, cur_bitmap_left + ani_width, cur_bitmap_top + ani_height);

            DrawCanvas.drawBitmap(click_ani_bitmap, preset_src_rect, aniRect, paint);
        }
    }

    /**
     * Same mapping as setPTz_Axis, but clamped and returned without touching any state; (0,90)
     * gives validRect's top-left.
     */
    private Point value_to_axis(int a_x, int a_y) {
        int max_height = validRect.height() - ptz_window_height;
        int max_width = validRect.width() - ptz_window_width;
        double ratio_x = 0;
        double ratio_y = 0;

        ratio_y = max_height;
        if (MAX_y_angle > MAX_x_angle) {
            ratio_y *= (a_y / (double) MAX_y_angle);
        } else {
            ratio_y *= ((MAX_y_angle - a_y) / (double) MAX_y_angle);
        }


        int axis_y = validRect.top + (int) Math.ceil(ratio_y);

        ratio_x = max_width;
        ratio_x *= (a_x / (double) MAX_x_angle);

        int axis_x = validRect.left + (int) Math.ceil(ratio_x);
        if (axis_x < validRect.left)
            axis_x = validRect.left;
        else if (axis_x + ptz_window_width > validRect.right)
            axis_x = validRect.right - ptz_window_width;

        if (axis_y < validRect.top)
            axis_y = validRect.top;
        else if (axis_y + ptz_window_height > validRect.bottom)
            axis_y = validRect.bottom - ptz_window_height;

        return new Point(axis_x, axis_y);
    }

    /**
     * x and y are angles; any id other than -1 places a window-sized preset rectangle, while -1
     * only hides it.
     */
    public void set_preset_markup(int markup_id, int x, int y) {
        current_preset = markup_id;
        if (markup_id != -1) {
            Point p = value_to_axis(x, y);

            current_preset_rect.set(p.x, p.y, p.x + ptz_window_width, p.y + ptz_window_height);
        }
        invalidate();
    }

    /**
     * Clears the hide flag so the hint is visible at once, and cancels any pending tick so
     * repeated calls never run two blink loops.
     */
    public void startAnimation(boolean flag) {
        m_click_ani_on = flag;
        m_click_hide_timing = false;

        handler.removeCallbacks(animating);

        if(flag) {
            handler.postDelayed(animating, 300);
        }
        invalidate();
    }

    /**
     * Restarts the blink after reattachment if it was on and the view was not released.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(animating);
        if (m_click_ani_on && !mbStopDrawing) {
            handler.postDelayed(animating, 300);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here keeps the handler queue from holding the detached view.
        handler.removeCallbacks(animating);
        super.onDetachedFromWindow();
    }


    /**
     * Re-posts itself only while the hint is on, so setting m_click_ani_on to false ends the loop
     * at the next tick.
     */
    final Runnable animating = new Runnable() {
        @Override
        public void run() {
            if (m_click_ani_on) {
                handler.postDelayed(animating, 300);
                m_click_hide_timing ^= true;
                invalidate();
            }
        }
    };
}
