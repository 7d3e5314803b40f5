// Stand-in for VisualizerView of felixpalmer's android-visualizer (with mVisualizer public, as the app's copy had it):
// captures the waveform of a MediaPlayer's output with android.media.audiofx.Visualizer and draws it with its renderers.
package com.pheelicks.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.pheelicks.visualizer.renderer.Renderer;

import java.util.ArrayList;

public class VisualizerView extends View {

    public Visualizer mVisualizer;
    private byte[] mBytes;
    private final Rect mRect = new Rect();
    private final ArrayList<Renderer> mRenderers = new ArrayList<>();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void link(MediaPlayer player) {
        mVisualizer = new Visualizer(player.getAudioSessionId());
        mVisualizer.setCaptureSize(1024); // the largest capture size Android offers
        // Only the waveform is captured; the library also asks for FFT data, which its bar-graph
        // renderer draws, and disables the Visualizer when the player completes, which this stub
        // never does.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                mBytes = bytes;
                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        mVisualizer.setEnabled(true);
    }

    public void addRenderer(Renderer renderer) {
        mRenderers.add(renderer);
    }

    public void clearRenderers() {
        mRenderers.clear();
    }

    public void release() {
        mVisualizer.release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBytes == null) return;
        mRect.set(0, 0, getWidth(), getHeight());
        for (Renderer r : mRenderers) r.render(canvas, mBytes, mRect);
    }
}
