package com.alroza.flipplanet.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.gelitenight.waveview.library.WaveView;

// Keeps the wave of a WaveView moving (the progress wave of ToonViewer's mod download).
public class WaveViewHelper {

    private final WaveView waveView;

    public WaveViewHelper(WaveView waveView) {
        this.waveView = waveView;
    }

    public void start() {
        // Moves waveShiftRatio from 0 to 1 every second, linearly and forever, so the wave keeps a
        // steady speed.
        ObjectAnimator shift = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        shift.setRepeatCount(ValueAnimator.INFINITE);
        shift.setDuration(1000);
        shift.setInterpolator(new LinearInterpolator());
        shift.start();
    }
}
