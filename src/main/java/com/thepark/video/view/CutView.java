/*
 * A touchable layer that draws one bitmap through a matrix, first fitted and centred with one
 * control radius of margin on each side. In edit it frames the mapped bitmap and puts round
 * controls on three of its corners. onTouchEvent hit-tests each down against the controls and the
 * mapped bounds and picks a mode. The moves that follow translate the matrix or scale it about the
 * bitmap's centre, and lastX and lastY carry the previous finger point from one event to the next.
 */
package com.thepark.video.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * One layer over the video: a view that fills its parent and draws its bitmap, fitted and centred
 * at first. In edit it draws a frame round the bitmap and three controls at its corners: delete
 * (top left), top (top right) and a handle that scales (bottom right). A drag of the bitmap moves
 * it; a touch that misses the bitmap and the controls is left to the layer below.
 */
public class CutView extends View {

    /**
     * Fired on a down: delete and top come only from their corner controls while in edit, and
     * onEdit from a down inside the bitmap.
     */
    public interface OperationListener {
        void onDeleteClick();

        void onEdit(CutView cutView);

        void onTop(CutView cutView);
    }

    /**
     * Touch modes, set on a down and read by the moves that follow; NONE makes a move only redraw.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int SCALE = 2;

    private Bitmap bitmap;
    /**
     * Maps bitmap pixels to view coordinates; fit resets it, and drags and the handle compose onto
     * it.
     */
    private final Matrix matrix = new Matrix();
    private boolean inEdit;
    private OperationListener operationListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Control radius in pixels, 12 dp, so 24 px at density 2; it is also the label text size and
     * the margin fit leaves on each side.
     */
    private final float radius;
    private int mode = NONE;
    private float lastX, lastY;

    public CutView(Context context) {
        super(context);
        radius = 12 * getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Before the first layout the size is 0 and fit returns early; onSizeChanged fits the
        // bitmap once the view has a size.
        fit(getWidth(), getHeight());
        invalidate();
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Refitting on every size change throws away any move or scale made so far.
        fit(w, h);
    }

    /** Fits the bitmap in the view, centred, leaving room for the controls round it. */
    private void fit(int w, int h) {
        // With no bitmap or no size there is nothing to place, and the matrix keeps its previous
        // value.
        if (bitmap == null || w == 0 || h == 0) {
            return;
        }
        // The smaller ratio keeps both sides inside the view less a radius at each edge; e.g. a
        // 1080x1920 view, radius 24 and a 40x200 bitmap give min(1032/40, 1872/200) = min(25.8,
        // 9.36) = 9.36, so it draws 374.4x1872.
        float scale = Math.min((w - 2 * radius) / bitmap.getWidth(), (h - 2 * radius) / bitmap.getHeight());
        matrix.setScale(scale, scale);
        // Centres the scaled bitmap: with the numbers above it is (1080-374.4)/2 = 352.8 from the
        // left and (1920-1872)/2 = 24 from the top, which is exactly the radius on the limiting
        // side.
        matrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
    }

    /**
     * The bitmap's rectangle in view coordinates, recomputed on each call from the current matrix;
     * callers must already hold a non-null bitmap.
     */
    private RectF bounds() {
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        // The matrix carries the fit, the moves and the scales, so the bitmap itself is never
        // changed.
        canvas.drawBitmap(bitmap, matrix, null);
        if (!inEdit) {
            return;
        }
        RectF bounds = bounds();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawRect(bounds, paint);
        paint.setStyle(Paint.Style.FILL);
        // Controls are centred on the corners, so half of each circle lies outside the bitmap; at
        // first, fit's margin keeps them on screen.
        drawControl(canvas, bounds.left, bounds.top, Color.RED, "x");
        drawControl(canvas, bounds.right, bounds.top, Color.BLUE, "+");
        drawControl(canvas, bounds.right, bounds.bottom, Color.rgb(0, 128, 0), "s");
    }

    private void drawControl(Canvas canvas, float x, float y, int color, String label) {
        paint.setColor(color);
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(Color.WHITE);
        // Lowering the baseline by a third of the radius roughly centres the label vertically in
        // its circle.
        canvas.drawText(label, x, y + radius / 3, paint);
    }

    private boolean onControl(float x, float y, float controlX, float controlY) {
        // Out of edit no control answers, so a down on a corner falls through to the bounds test
        // and starts a move.
        return inEdit && Math.hypot(x - controlX, y - controlY) <= radius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap the layer takes no touch, so the view below it gets the gesture.
        if (bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // Bounds are read before this event changes the matrix, so a scale pivots on the centre as
        // it stood after the previous event.
        RectF bounds = bounds();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with no mode; delete and top act at once on the down and
                // start no drag.
                mode = NONE;
                if (onControl(x, y, bounds.left, bounds.top)) {
                    if (operationListener != null) {
                        operationListener.onDeleteClick();
                    }
                    return true;
                }
                if (onControl(x, y, bounds.right, bounds.top)) {
                    if (operationListener != null) {
                        operationListener.onTop(this);
                    }
                    return true;
                }
                // The handle is tested before the bounds because a quarter of its circle lies
                // inside the bitmap and would otherwise start a move.
                if (onControl(x, y, bounds.right, bounds.bottom)) {
                    mode = SCALE;
                } else if (bounds.contains(x, y)) {
                    mode = MOVE;
                    if (operationListener != null) {
                        operationListener.onEdit(this);
                    }
                } else {
                    // Returning false on the down lets the parent offer the gesture to the next
                    // view underneath, and this view then gets none of its later events.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == SCALE) {
                    // The factor is the finger's distance from the centre now divided by its
                    // distance at the previous event; 100 then 80 shrinks the bitmap by 0.8. A
                    // zero previous distance is skipped so the division never happens.
                    double from = Math.hypot(lastX - bounds.centerX(), lastY - bounds.centerY());
                    if (from > 0) {
                        float factor = (float) (Math.hypot(x - bounds.centerX(), y - bounds.centerY()) / from);
                        matrix.postScale(factor, factor, bounds.centerX(), bounds.centerY());
                    }
                }
                invalidate();
                break;
            default:
                // Up, cancel and any other action end the gesture.
                mode = NONE;
                break;
        }
        // Stored after every handled event, so the next move measures from this point.
        lastX = x;
        lastY = y;
        return true;
    }
}
