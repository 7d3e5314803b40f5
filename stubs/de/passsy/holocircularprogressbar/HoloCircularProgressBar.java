// Stand-in for passsy's HoloCircularProgressBar (with updateProgressBarAnimate and setDefaultAnimationTime, which the
// app's copy added): a ring whose arc shows the progress 0..1, animated to a new value when asked.
package de.passsy.holocircularprogressbar;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class HoloCircularProgressBar extends View {

    private float mProgress;
    private int mAnimationTime = 300;
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG), mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        // The attributes are ignored here, unlike the library, which reads its colors and stroke
        // width from them. This stub also draws no marker or thumb.
        super(context, attrs);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(Color.parseColor("#33b5e5"));
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        invalidate();
    }

    public void setDefaultAnimationTime(int millis) {
        mAnimationTime = millis;
    }

    // callers report from worker threads (ffmpeg callbacks): the animation runs on the main thread
    public void updateProgressBarAnimate(final HoloCircularProgressBar bar, final float progress) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ObjectAnimator.ofFloat(bar, "progress", progress).setDuration(mAnimationTime).start();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mBackgroundPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        mRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawOval(mRect, mBackgroundPaint);
        canvas.drawArc(mRect, -90, 360 * mProgress, false, mProgressPaint);
    }
}
