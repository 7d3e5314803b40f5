// Stand-in for CircleRenderer of felixpalmer's android-visualizer: draws the waveform around a circle in the middle of
// the view; with cycleColor the colour shifts over time.
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class CircleRenderer extends Renderer {

    private final Paint mPaint;
    private final boolean mCycleColor;
    private float mHue;

    public CircleRenderer(Paint paint, boolean cycleColor) {
        mPaint = paint;
        mCycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, Rect rect) {
        if (mCycleColor) {
            mHue = (mHue + 1) % 360;
            mPaint.setColor(Color.HSVToColor(Color.alpha(mPaint.getColor()), new float[]{mHue, 0.8f, 1f}));
        }
        float cx = rect.exactCenterX(), cy = rect.exactCenterY(), r0 = Math.min(rect.width(), rect.height()) / 4f;
        float px = 0, py = 0;
        for (int i = 0; i <= waveform.length; i++) {
            int k = i % waveform.length;
            double angle = 2 * Math.PI * k / waveform.length;
            float r = r0 * (1 + ((byte) (waveform[k] + 128)) / 256f);
            float x = cx + (float) (r * Math.cos(angle)), y = cy + (float) (r * Math.sin(angle));
            if (i > 0) canvas.drawLine(px, py, x, y, mPaint);
            px = x;
            py = y;
        }
    }
}
