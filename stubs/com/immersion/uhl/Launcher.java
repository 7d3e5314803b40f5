// Stand-in for Immersion's UHL Launcher (proprietary haptics jar): plays an effect as a vibration through
// Android's Vibrator, its length picked from the effect number; stop cancels it.
package com.immersion.uhl;

import android.content.Context;
import android.os.Vibrator;

public class Launcher {

    private final Vibrator vibrator;

    public Launcher(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void play(int effect) {
        vibrator.vibrate(20 + effect % 10 * 20);
    }

    public void stop() {
        vibrator.cancel();
    }
}
