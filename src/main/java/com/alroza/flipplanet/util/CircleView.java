/*
 * Draws a filled blue circle, centred in the view, with two centred lines of white text. The
 * setters store the text and call invalidate, so onDraw runs again with the new values.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// A filled circle with a title and, under it, a smaller subtitle (the ratings display of ToonViewer).
public class CircleView extends View {

    private String titleText = "", subtitleText = "";
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.parseColor("#62b4f5"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTitleText(String title) {
        titleText = title;
        invalidate();
    }

    public void setSubtitleText(String subtitle) {
        subtitleText = subtitle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the smaller side, so the circle fits; e.g. a 200x120 view gives cx
        // 100, cy 60 and r 60.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, circlePaint);
        // Text sizes scale with the radius. With r 60 the title is 24 and its baseline sits on the
        // centre. The subtitle is 10, with its baseline 20 below the centre.
        textPaint.setTextSize(r / 2.5f);
        canvas.drawText(titleText, cx, cy, textPaint);
        textPaint.setTextSize(r / 6f);
        canvas.drawText(subtitleText, cx, cy + r / 3f, textPaint);
    }
}
