/*
 * Writes real input files for the editor tests. toonWithFrames writes `count` blank 64x48 PNGs
 * into the toon's folder under the external folder, lists each path as both a frame and a
 * foreground, and adds a one-second WAV as an auxiliary sound layer. idleUntil lets tests wait on
 * work that finishes on other threads while the main looper keeps draining.
 */
package com.alroza.flipplanet;

import android.content.Context;
import android.os.Looper;

import com.alroza.flipplanet.util.Toon;
import com.alroza.soundwand.util.Tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Real input files for the editors: frame PNGs and a WAV sound as a toon project holds them.
class EditorsTestFiles {

    static Toon toonWithFrames(Context c, String id, int count) throws Exception {
        File dir = new File(Tools.getExternalFolder(c), ".SoundWand/Toons/Toon" + id);
        dir.mkdirs();
        Toon toon = new Toon(id, "Walk");
        for (int i = 0; i < count; i++) {
            File png = new File(dir, "frame" + i + ".png");
            // A new TYPE_INT_RGB image has all pixels zero, so every frame is an identical black
            // picture.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
            toon.frames.framePathList.add(png.getPath());
            toon.frames.foregroundpathList.add(png.getPath());
        }
        toon.sound.auxLayerPathList.add(wav(new File(dir, "layer1.wav"), 1));
        return toon;
    }

    // 16-bit mono 44.1 kHz, a tone
    static String wav(File f, int seconds) throws Exception {
        int n = 44100 * seconds;
        // The header is 44 bytes and each sample takes 2 bytes, so one second is 44100 samples and
        // 88244 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes (36 + data). PCM format 1 and one
        // channel are followed by a byte rate of 88200 (44100 samples × 2 bytes) and a block align
        // of 2 at 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n * 2);
        // Amplitude 8000 stays well inside the 16-bit range. A step of 0.1 rad per sample gives a
        // period of about 62.8 samples, roughly 702 Hz at 44100 Hz.
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i / 10.0)));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(b.array()); }
        return f.getPath();
    }

    // idles the main looper while worker threads (recording, ffmpeg, sox, saves) finish
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 600 rounds of 50 ms, about 30 s, and the assert after the loop then fails
        // instead of the test hanging.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
