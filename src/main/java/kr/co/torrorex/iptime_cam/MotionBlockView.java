/*
 * Draws a grid of motion-detection cells over a thumbnail and lets the user switch cells on or off
 * by tapping one cell or dragging across a block of them. setBitmap supplies the offscreen bitmap
 * that fixes the cell geometry (9 rows by 16 columns, or 16 by 9 when rotated) and allocates
 * valueMap, and setImageBitmap supplies the picture drawn beneath the grid. onDraw composes the
 * image, cells and drag outline into baseBitmap through backCanvas, then copies it to the screen.
 * onTouchEvent uses cell_hit_test to turn touch points into cells: a press toggles the start cell,
 * a move stretches the block, and a release writes the block into valueMap. setBitmap must run
 * before any touch, since the grid and valueMap are created there.
 */
package kr.co.torrorex.iptime_cam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

// Thumbnail 위에 Motion Block Cell (16x9 cell)을 그려 줌.

public class MotionBlockView extends View {
    /**
     * Static, so every instance shares these counts and each setBitmap call overwrites them.
     */
    static public int row_cell=9, column_cell=16;		// 9x16 cell
    Rect   imageRect;
    private RectF rect;
    private Paint paint;
    /**
     * Cell rectangles in baseBitmap pixels, indexed [row][column].
     */
    private RectF [][]rects;
    private Canvas backCanvas;
    Bitmap baseBitmap;
    Bitmap imageBitmap;
    Rect   baseRect;
    /**
     * Same shape as rects; 1 means the cell is enabled, and any other value is drawn as disabled.
     */
    public int[][] valueMap;
    boolean mbStopDrawing = false;
    int iptimeBkColor;
    float borderWidth;
    float borderFocusWidth;
    /**
     * Value the current drag applies to every cell in its block; it is the opposite of the start
     * cell's state before the press.
     */
    boolean bDrag_for_enable = false;

    /**
     * Inclusive drag block. The "X" fields hold row indices and the "Y" fields hold column
     * indices, with from <= to kept by cell_hit_test.
     */
    int fromX, fromY, toX, toY;
    RectF focus_rect;

    boolean mbRotated_90 = false;
    public boolean mbTouchDowned = false;

    Point cell_point;
    /**
     * Row and column of the cell where the press began; reset to -1 on release.
     */
    int drag_start_cell_x, drag_start_cell_y;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);   // 기본 측정 방식 사용
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec); // 측정값을 설정
    }

    int cell_divider_color;

    public void setBitmap(Bitmap _bmp, boolean bRotated_90) {
        mbRotated_90 = bRotated_90;
        baseBitmap = _bmp;
        // Destination for the scaled image: the whole base bitmap.
        baseRect.set( 0,0,_bmp.getWidth(), baseBitmap.getHeight() );
        if (mbRotated_90 == true) {
            row_cell = 16;
            column_cell = 9;
        } else {
            row_cell = 9;
            column_cell = 16;
        }

        // create cell
        float wPerCell, hPerCell;
        // Rotated example: a 360x640 bitmap gives cells of 360/9 = 40 by 640/16 = 40 pixels.
        if (mbRotated_90 == true) {
            rects = new RectF[16][9];				// 16x9
            valueMap = new int[16][9];
            wPerCell = baseBitmap.getWidth()/9.0f;
            hPerCell = baseBitmap.getHeight()/16.0f;
        }
        else {
            rects = new RectF[9][16];				// 9x16
            valueMap = new int[9][16];
            wPerCell = baseBitmap.getWidth()/16.0f;
            hPerCell = baseBitmap.getHeight()/9.0f;
        }
        for (int iRow = 0; iRow < row_cell; iRow++) {
            for (int iCol = 0; iCol < column_cell; iCol++) {
                rects[iRow][iCol] = new RectF();
                // onDraw copies baseBitmap to the view origin without scaling, so these
                // bitmap-pixel rectangles also serve as touch targets in view coordinates.
                rects[iRow][iCol].left = iCol*wPerCell;
                rects[iRow][iCol].top  = iRow*hPerCell;
                rects[iRow][iCol].right = rects[iRow][iCol].left + wPerCell;
                rects[iRow][iCol].bottom = rects[iRow][iCol].top + hPerCell;
            };
        };
        // The border is 3% of the cell width, rounded up. For example, a 40-pixel cell gives
        // ceil(1.2) = 2, and the focus outline is twice that, 4.
        borderWidth = (float)(Math.ceil((double)wPerCell*0.03));
        borderFocusWidth = borderWidth*2;
        invalidate();		// OnDraw() 호출!!!!!!!!
    }

    public boolean isImage_loaded() {
        return (imageBitmap != null);
    }

    public void setImageBitmap(Bitmap _img) {
        // The previous image is recycled here, so the caller must not use it after handing over a
        // new one.
        if ((imageBitmap != null) && (imageBitmap.isRecycled() == false)) {
            imageBitmap.recycle();
            imageBitmap = null;
        }
        imageBitmap = _img;
        // Source rectangle covering the whole image, which onDraw scales into baseRect.
        imageRect.set(0,0, imageBitmap.getWidth(), imageBitmap.getHeight());
        invalidate();		// OnDraw() 호출!!!!!!!!
    }

    public MotionBlockView(Context context) {
        super(context);
        initDrawingObject();
    }

    /**
     * Shared by every constructor. It creates the reusable drawing objects, so onDraw allocates
     * nothing per frame.
     */
    private void initDrawingObject () {
        mbStopDrawing = false;
        baseBitmap = null;
        imageBitmap = null;
        mbTouchDowned = false;
        bDrag_for_enable = false;
        backCanvas = new Canvas();
        iptimeBkColor = Color.parseColor("#000000");
        rect = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imageRect = new Rect();
        baseRect = new Rect();
        cell_point = new Point();
        focus_rect = new RectF();
    }

    /**
     * Stops drawing for good, because only initDrawingObject, which runs from the constructors,
     * clears mbStopDrawing. It then frees both bitmaps.
     */
    public void releaseView() {
        mbStopDrawing = true;
        if ((baseBitmap != null) && (baseBitmap.isRecycled() == false)) {
            baseBitmap.recycle();
            baseBitmap = null;
        }
        if ((imageBitmap != null) && (imageBitmap.isRecycled() == false)) {
            imageBitmap.recycle();
            imageBitmap = null;
        }
    }

    public MotionBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawingObject();
    }

    public MotionBlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawingObject();
    }

    public MotionBlockView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDrawingObject();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mbStopDrawing == true)   return;
        if (baseBitmap == null)   return;
        int w = this.getWidth();
        int h = this.getHeight();
        if ((w <= 0) || (h <= 0))	return;
        paint.reset();

        // baseBitmap is reused every frame, so it is cleared to transparent before repainting.
        baseBitmap.eraseColor(0x00000000);
        backCanvas.setBitmap(baseBitmap);
        if (imageBitmap != null) {
            backCanvas.drawBitmap(imageBitmap, imageRect, baseRect, paint);			// draw screenshot
        }
        else {
            backCanvas.drawColor(iptimeBkColor);			// background
        }
        paint.setStrokeWidth(borderWidth);
        for (int iRow = 0; iRow < rects.length; iRow++) {
            for (int iCol = 0; iCol < rects[iRow].length; iCol++) {
                // cells inside the dragged block show the pending value
                int cnt;
                // While a drag is active, cells inside the block preview the value the drag will
                // write. valueMap itself changes only on release, apart from the start cell, which
                // the press already toggled.
                if (mbTouchDowned == true && (iRow >= fromX && iRow <= toX && iCol >= fromY && iCol <= toY))
                    cnt = bDrag_for_enable ? 1 : 0;
                else
                    cnt = valueMap[iRow][iCol];
                // Enabled cells get a faint white wash; the others are darkened with translucent
                // black.
                if (cnt == 1)
                    paint.setARGB(0x33, 0xFF, 0xFF, 0xFF);
                else
                    paint.setARGB(0x66, 0x00, 0x00, 0x00);
                paint.setStyle(Paint.Style.FILL);
                backCanvas.drawRect(rects[iRow][iCol], paint);

                // A thin outline is drawn around every cell so the grid stays visible whatever the
                // fill is.
                paint.setARGB(0x33, 0xFF, 0xFF, 0xFF);		// white
                paint.setStyle(Paint.Style.STROKE);
                backCanvas.drawRect(rects[iRow][iCol], paint);
            }
        }

        if (mbTouchDowned == true) {
            // The rectangle is inset by half the stroke so the thick focus outline stays inside
            // the block instead of spilling over its neighbours.
            float border = borderFocusWidth/2;

            paint.setStrokeWidth(borderFocusWidth);
            paint.setColor(Color.parseColor("#96B35D"));		// focus color (Green)
            paint.setStyle(Paint.Style.STROKE);
            // Example: for block rows 1..2 and columns 3..4 with 40-pixel cells and border 2, the
            // outline spans (122, 42) to (198, 118).
            focus_rect.set(rects[fromX][fromY].left+border, rects[fromX][fromY].top+border, rects[toX][toY].right-border, rects[toX][toY].bottom-border);
            backCanvas.drawRect(focus_rect, paint);
        }
        // The finished frame is copied to the view unscaled at its top-left corner.
        canvas.drawBitmap(baseBitmap, 0,0, null);
        backCanvas.setBitmap(null);			// do not use backCanvas objects before next setBitmap();
    }

    /**
     * With bDrag false, this stores the row in cell_point.x and the column in cell_point.y for the
     * cell containing the point, or -1 in x when no cell does. With bDrag true, it rebuilds the
     * block spanning the start cell and the hit cell, and leaves the block as it was when the
     * point lies outside the grid. Example: start (2,5) and hit row 4, column 3 give rows 2..4 and
     * columns 3..5. RectF.contains excludes the right and bottom edges, so a point on a shared
     * edge hits a single cell.
     */
    void cell_hit_test (int x, int y, boolean bDrag) {
        int i, j;
        cell_point.x = -1;			// invalid position
        for (i = 0; i < rects.length; i++) {
            for (j = 0; j < rects[i].length; j++) {
                if (bDrag == true) {
                    if (rects[i][j].contains(x, y)) {
                        fromX = toX = drag_start_cell_x;
                        fromY = toY = drag_start_cell_y;
                        if (drag_start_cell_x < i)
                            toX = i;
                        else if (drag_start_cell_x > i)
                            fromX = i;
                        if (drag_start_cell_y < j)
                            toY = j;
                        else if (drag_start_cell_y > j)
                            fromY = j;
                        invalidate();		// redraw
                        return;
                    }
                }
                else {
                    if (rects[i][j].contains(x, y)) {
                        cell_point.x = i;
                        cell_point.y = j;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops a parent such as a scroll container from taking over the gesture
                    // mid-drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                cell_hit_test(x, y, false);
                if (cell_point.x != -1) {
                    mbTouchDowned = true;
                    drag_start_cell_x = cell_point.x;
                    drag_start_cell_y = cell_point.y;
                    // A press on a disabled cell starts an enabling drag, and a press on an
                    // enabled cell starts a disabling one.
                    bDrag_for_enable = (valueMap[cell_point.x][cell_point.y] == 1) ? false : true;
                    // The start cell is toggled at once, so a tap with no movement flips just that
                    // cell.
                    valueMap[cell_point.x][cell_point.y] = (valueMap[cell_point.x][cell_point.y] == 1) ? 0 : 1;

                    fromX = toX = drag_start_cell_x;
                    fromY = toY = drag_start_cell_y;
                    invalidate();		// redraw
                }
                break;
            }
            // When no drag is active, control falls through into the release branch below, which
            // only resets the start cell and redraws.
            case MotionEvent.ACTION_MOVE: {
                if (mbTouchDowned == true) {
                    cell_hit_test(x, y, true);
                    invalidate();		// redraw
                    break;
                }
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                drag_start_cell_x = drag_start_cell_y = -1;
                if (mbTouchDowned == true) {
                    // A one-cell block is skipped because the press already toggled that cell.
                    if (fromX != toX || fromY != toY) {		// cell block
                        for (int i = fromX; i <= toX; i++) {
                            for (int j = fromY; j <= toY; j++) {
                                valueMap[i][j]= bDrag_for_enable ? 1 : 0;
                            }
                        }
                    }
                }
                mbTouchDowned = false;
                invalidate();		// OnDraw() 호출!!!!!!!!
                break;
            }
            default:
                break;
        }
        // Every event is consumed so that the moves and the release keep arriving at this view.
        return true;
    }
}
