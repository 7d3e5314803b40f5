// Stand-in for the WaveformView of Google's Glass GDK "Waveform" sample: draws the latest buffer of recorded
// samples as a line across the view.
package com.google.android.glass.sample.waveform;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {

    private final Paint paint = new Paint();
    private short[] samples = new short[0];

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    // called from the recording thread
    public synchronized void updateAudioData(short[] buffer) {
        samples = buffer.clone();
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), middle = getHeight() / 2f;
        for (int i = 1; i < samples.length; i++) {
            canvas.drawLine((i - 1) * width / samples.length, middle - samples[i - 1] * middle / 32768f,
                    i * width / samples.length, middle - samples[i] * middle / 32768f, paint);
        }
    }
}
