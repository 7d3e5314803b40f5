/*
 * Checks that building the video of a toon whose sound, build and audio flags all say up to date
 * still reports progress 100 to the build listener.
 */
package com.alroza.flipplanet.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ToonBuilderTest {

    // ToonManager's share dialog and VideoRecorder wait for 100 also when the toon's video is up to date
    @Test
    public void buildOfUpToDateToonReportsDone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Toon toon = new Toon("uptodate", "");
        toon.sound.layersCompiled = true;
        toon.haptics.readyToonBuilt = true;
        toon.haptics.activeAudIsUpToDate = true;
        ToonBuilder builder = new ToonBuilder(context, toon);
        // Capacity one: add throws IllegalStateException if a second value arrives before the
        // poll.
        final ArrayBlockingQueue<Float> progress = new ArrayBlockingQueue<>(1);
        builder.setToonVideoBuildListener(new ToonBuilder.ToonVideoBuildListener() {
            @Override
            public void onProgressUpdated(float p, Toon t) {
                progress.add(p);
            }
        });
        builder.buildToonVideo();
        // The poll waits up to five seconds, so a report from another thread is still caught. No
        // report gives null, which fails when it is unboxed for the comparison.
        assertEquals(100f, progress.poll(5, TimeUnit.SECONDS), 0f);
    }
}
