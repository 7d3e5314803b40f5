// Stand-in for Ringdroid's CheapSoundFile (source copy the app vendored): a sound file read as a list of
// frames with one gain (loudness) each, for drawing its waveform.
package com.ringdroid.soundfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class CheapSoundFile {

    protected int[] mFrameGains = new int[0];

    public abstract void ReadFile(File inputFile) throws FileNotFoundException, IOException;

    public int getNumFrames() {
        return mFrameGains.length;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }
}
