// Stand-in for gelitenight's WaveView: water with a moving wave, filled up to the water level ratio, in a square or a
// circle.
package com.gelitenight.waveview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {

    public enum ShapeType {
        CIRCLE,
        SQUARE
    }

    private float mWaterLevelRatio = 0.5f, mWaveShiftRatio;
    private ShapeType mShapeType = ShapeType.CIRCLE;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0x8828c8f0);
    }

    public void setWaterLevelRatio(float ratio) {
        mWaterLevelRatio = ratio;
        invalidate();
    }

    public void setWaveShiftRatio(float ratio) {
        mWaveShiftRatio = ratio;
        invalidate();
    }

    public void setShapeType(ShapeType shapeType) {
        mShapeType = shapeType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        // A single wave is drawn, with an amplitude of 5% of the height and one period per width,
        // and without the second, offset wave that gelitenight's view draws behind it.
        float level = h * (1 - mWaterLevelRatio), amplitude = h * 0.05f;
        mPath.reset();
        mPath.moveTo(0, h);
        for (int x = 0; x <= w; x += 4)
            mPath.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * (x / (float) w + mWaveShiftRatio)));
        mPath.lineTo(w, h);
        mPath.close();
        canvas.save();
        if (mShapeType == ShapeType.CIRCLE) {
            Path circle = new Path();
            circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
            canvas.clipPath(circle);
        }
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }
}
