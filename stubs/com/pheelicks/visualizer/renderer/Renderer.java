// Stand-in for the Renderer base of felixpalmer's android-visualizer: draws one captured waveform into a rectangle.
package com.pheelicks.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class Renderer {

    public abstract void render(Canvas canvas, byte[] waveform, Rect rect);

    // x, y of sample i of the waveform, spread over the width of rect and centred on its middle line
    static float[] point(byte[] waveform, int i, Rect rect) {
        return new float[]{rect.width() * i / (float) (waveform.length - 1),
                rect.height() / 2f + ((byte) (waveform[i] + 128)) * (rect.height() / 2f) / 128};
    }
}
