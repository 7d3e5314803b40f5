/*
 * Draws an ImageView's picture and, when switched on, a grey anti-aliased rectangle inset from the
 * view's edges; the flag set by showBoarderLine is read by onDraw on the next redraw.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CollageImageView extends ImageView {

    /**
     * The stroke is centred on the rectangle's edges, so a width of 5 reaches 2.5 pixels on either
     * side of the inset line.
     */
    private static final float STROKE_WIDTH = 5f;
    private static final int PADDING = 5;
    private Paint mBorderPaint;
    private boolean showBoader= false;

    private void initBorderPaint() {
        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.GRAY);
        mBorderPaint.setStrokeWidth(STROKE_WIDTH);
    }

    public CollageImageView(Context context) {
        this(context, null);
    }

    public CollageImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Only the one- and two-argument constructors set this padding; built through the
        // three-argument constructor alone, the view keeps its inherited padding.
        this.setPadding(PADDING, PADDING, PADDING, PADDING);
    }

    public CollageImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initBorderPaint();
    }

    public void showBoarderLine(boolean showBoader){
        this.showBoader = showBoader;
        // invalidate schedules onDraw so the new flag shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

            if(showBoader) {
                int leftOffset = PADDING;
                int topOffset = PADDING;
                int rightOffset = PADDING;
                int bottomOffset = PADDING;

                // Drawn after super.onDraw so the border lies over the picture; a 100x100 view
                // gets a rectangle from (5,5) to (95,95).
                canvas.drawRect(leftOffset, topOffset, getWidth() - rightOffset, getHeight() - bottomOffset, mBorderPaint);
            }

    }
}
