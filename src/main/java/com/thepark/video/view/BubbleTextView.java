/*
 * A text view that draws its text as usual and, while in edit, adds a white one-pixel stroke frame
 * along its own edges; setInEdit switches the frame and asks for a redraw.
 */
package com.thepark.video.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows the text being typed; in edit, with a frame round it. */
@SuppressWarnings("AppCompatCustomView")
public class BubbleTextView extends TextView {

    /**
     * Read by onDraw to decide whether to add the frame; false until setInEdit(true) is called.
     */
    private boolean inEdit;
    private final Paint framePaint = new Paint();

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (inEdit) {
            // Right and bottom sit at width-1 and height-1 so the stroke stays on the view's last
            // row and column of pixels.
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, framePaint);
        }
    }
}
