// Stand-in for Ringdroid's CheapWAV (source copy the app vendored): reads a 16-bit PCM WAV file; each frame
// of 1024 samples gets the peak of its first channel as its gain.
package com.ringdroid.soundfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CheapWAV extends CheapSoundFile {

    static final int SAMPLES_PER_FRAME = 1024;

    @Override
    public void ReadFile(File inputFile) throws FileNotFoundException, IOException {
        RandomAccessFile file = new RandomAccessFile(inputFile, "r");
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) throw new IOException("not a WAV file"); // RIFF, WAVE
        int channels = 1, pos = 12;
        while (pos + 8 <= bytes.length) {
            int id = wav.getInt(pos), size = wav.getInt(pos + 4);
            if (id == 0x20746d66) channels = wav.getShort(pos + 10); // "fmt "
            if (id == 0x61746164) { // "data"
                int samples = Math.min(size, bytes.length - pos - 8) / 2 / channels;
                mFrameGains = new int[(samples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME];
                for (int i = 0; i < samples; i++) {
                    int value = Math.abs(wav.getShort(pos + 8 + i * 2 * channels));
                    if (value > mFrameGains[i / SAMPLES_PER_FRAME]) mFrameGains[i / SAMPLES_PER_FRAME] = value;
                }
                return;
            }
            pos += 8 + size + (size & 1);
        }
        throw new IOException("no data in WAV file");
    }
}
