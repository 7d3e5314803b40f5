// Stand-in for LineRenderer of felixpalmer's android-visualizer: draws the waveform as a line, in the flash paint
// when the sound is loud; with cycleColor the line's colour shifts over time.
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class LineRenderer extends Renderer {

    private final Paint mPaint, mFlashPaint;
    private final boolean mCycleColor;
    private float mHue;

    public LineRenderer(Paint paint, Paint flashPaint, boolean cycleColor) {
        mPaint = paint;
        mFlashPaint = flashPaint;
        mCycleColor = cycleColor;
    }

    @Override
    public void render(Canvas canvas, byte[] waveform, Rect rect) {
        int peak = 0;
        for (byte b : waveform) peak = Math.max(peak, Math.abs((byte) (b + 128)));
        Paint paint = peak > 100 ? mFlashPaint : mPaint;
        if (mCycleColor) {
            mHue = (mHue + 1) % 360;
            paint.setColor(Color.HSVToColor(Color.alpha(paint.getColor()), new float[]{mHue, 0.8f, 1f}));
        }
        for (int i = 0; i + 1 < waveform.length; i++) {
            float[] a = point(waveform, i, rect), b = point(waveform, i + 1, rect);
            canvas.drawLine(a[0], a[1], b[0], b[1], paint);
        }
    }
}
