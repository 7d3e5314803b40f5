// Stand-in for lusfold's SpinnerLoading: a ring of dots that turns while it is shown.
package com.lusfold.spinnerloading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SpinnerLoading extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCircleRadius = 10, mItemCount = 8;
    private float mAngle;

    public SpinnerLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public void setPaintMode(int mode) {
        mPaint.setStyle(mode == 0 ? Paint.Style.STROKE : Paint.Style.FILL);
    }

    public void setCircleRadius(int radius) {
        mCircleRadius = radius;
    }

    public void setItemCount(int count) {
        mItemCount = count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - mCircleRadius;
        for (int i = 0; i < mItemCount; i++) {
            double a = Math.toRadians(mAngle + 360.0 * i / mItemCount);
            mPaint.setAlpha(255 * (i + 1) / mItemCount);
            canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), mCircleRadius, mPaint);
        }
        mAngle = (mAngle + 6) % 360;
        postInvalidateOnAnimation();
    }
}
