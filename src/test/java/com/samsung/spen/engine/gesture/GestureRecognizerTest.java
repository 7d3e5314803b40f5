/*
 * Tests GestureRecognizer under Robolectric, with a fresh temporary folder for each test. Gestures
 * are registered as arrays of strokes of points, then recognised or read back. One test checks
 * that a larger, moved circle ranks the stored circle above a zigzag; the other checks the
 * engine's point limit.
 */
package com.samsung.spen.engine.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.samsung.spen.lib.gesture.SPenGestureInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GestureRecognizerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static PointF[][] circle(float cx, float cy, float r) {
        PointF[] s = new PointF[24];
        for (int i = 0; i < s.length; i++) {
            // Dividing by 23 rather than 24 puts the last point at angle 2π, on top of the first,
            // which closes the loop.
            double a = 2 * Math.PI * i / (s.length - 1);
            s[i] = new PointF(cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a));
        }
        return new PointF[][]{s};
    }

    private static PointF[][] zigzag() {
        PointF[] s = new PointF[24];
        for (int i = 0; i < s.length; i++) s[i] = new PointF(i * 10, (i % 2) * 40);
        return new PointF[][]{s};
    }

    @Test
    public void recognisesTheFirstOfTwoRegisteredGestures() {
        GestureRecognizer recognizer = new GestureRecognizer();
        assertTrue(recognizer.open(dir.getRoot().getPath() + "/"));
        assertTrue(recognizer.register("circle", circle(100, 100, 50)));
        assertTrue(recognizer.register("zigzag", zigzag()));

        ArrayList<SPenGestureInfo> found = recognizer.recognize(circle(300, 200, 120));

        assertEquals("circle", found.get(0).mName);
        assertEquals("zigzag", found.get(1).mName);
        assertTrue(found.get(0).mScore > found.get(1).mScore);
        assertEquals(2, recognizer.getCount());
    }

    private static PointF[][] strokes(int count, int points) {
        PointF[][] strokes = new PointF[count][points];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < points; j++) strokes[i][j] = new PointF(j % 200, i * 20 + j / 50);
        return strokes;
    }

    // the engine's buffer holds 1024 points with each stroke's end mark and the gesture's: a gesture that fits
    // is saved and read back whole, one whose marks would not fit is refused
    @Test
    public void gesturesAtThePointLimit() {
        GestureRecognizer recognizer = new GestureRecognizer();
        assertTrue(recognizer.open(dir.getRoot().getPath() + "/"));
        // Ten strokes of 102 points make 1020 points, plus 10 stroke marks and 1 gesture mark,
        // giving 1031 > 1024, so it is refused; one stroke of 1000 needs 1002 and fits.
        assertFalse(recognizer.register("ten strokes", strokes(10, 102)));
        assertTrue(recognizer.register("one stroke", strokes(1, 1000)));
        assertTrue(recognizer.register("zigzag", zigzag()));

        // The refused gesture is not stored, so index 1 is the zigzag.
        assertEquals(2, recognizer.getCount());
        assertEquals(1000, recognizer.getStrokes(0)[0].length);
        assertEquals("zigzag", recognizer.getName(1));
    }
}
