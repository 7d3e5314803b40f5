// Stand-in for the app's renamed copy of Ringdroid's WaveformView: draws the frame gains of a CheapSoundFile
// as vertical lines across the view.
package com.ringdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ringdroid.soundfile.CheapSoundFile;

public class DuckyWaveformView extends View {

    private final Paint paint = new Paint();
    private CheapSoundFile soundFile;
    private float[] heights = new float[0];

    public DuckyWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setSoundFile(CheapSoundFile soundFile) {
        this.soundFile = soundFile;
    }

    // gains scaled to 0..1 of the loudest frame; density sets the line width
    public void recomputeHeights(float density) {
        int[] gains = soundFile.getFrameGains();
        int max = 1;
        for (int gain : gains) max = Math.max(max, gain);
        heights = new float[gains.length];
        for (int i = 0; i < gains.length; i++) heights[i] = gains[i] / (float) max;
        paint.setStrokeWidth(density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heights.length == 0) return;
        int width = getWidth();
        float middle = getHeight() / 2f;
        for (int x = 0; x < width; x++) {
            float h = heights[x * heights.length / width] * middle;
            canvas.drawLine(x, middle - h, x, middle + h, paint);
        }
    }
}
