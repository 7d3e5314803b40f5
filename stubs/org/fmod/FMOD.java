// Stand-in for FMOD's Android Java glue (org.fmod.FMOD from the FMOD SDK): the audio engine can't be had, so
// init and close have nothing to set up; the effect natives are the stand-in in stubs/native/example.c.
package org.fmod;

import android.content.Context;

public class FMOD {

    public static void init(Context context) {
    }

    public static void close() {
    }
}
