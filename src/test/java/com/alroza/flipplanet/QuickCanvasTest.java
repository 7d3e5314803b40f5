/*
 * Draws a profile picture on the quick canvas and checks that a real pixel lands in the saved PNG.
 * The test sets the TinyDB keys the canvas reads, launches it, draws a diagonal stroke, adds one
 * emoji and taps finish. It then checks the result intent, the reset launch code and a pixel on
 * the stroke.
 */
package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.soundwand.R;
import com.alroza.soundwand.util.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickCanvasTest {

    // ToonManager opens the quick canvas for a new profile picture (TinyDB keys as in openQuickCanvas):
    // a stroke and an emoji are drawn and the picture is saved where the caller reads it
    @Test
    public void profilePictureIsDrawnAndSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TinyDB tinydb = new TinyDB(app);
        String picPath = new File(Tools.getExternalFolder(app), ".ToonHive/User/profilePic.png").getPath();
        new File(picPath).getParentFile().mkdirs();
        tinydb.putBoolean("isNewDrawing", true);
        tinydb.putString("editingImagePath", picPath);
        tinydb.putInt("miniCanvasLaunchCode", 5);
        QuickCanvas canvas = Robolectric.buildActivity(QuickCanvas.class).setup().get();

        View paper = canvas.findViewById(R.id.customCanvasView);
        long t = SystemClock.uptimeMillis();
        // The stroke runs along the diagonal from (20, 20) to (200, 200) in the view's
        // coordinates, passing through (100, 100).
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 200, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 200, 0));

        canvas.findViewById(R.id.picEmoji).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The emoji GridView sits inside the emojicons view, so it is found by search.
        GridView emojis = findGrid(canvas.findViewById(R.id.emojicons));
        emojis.performItemClick(emojis.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One child in the image objects table means the picked emoji was placed.
        assertEquals(1, ((android.view.ViewGroup) canvas.findViewById(R.id.image_objects_table)).getChildCount());

        canvas.findViewById(R.id.finishedBtn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(canvas).getResultCode());
        assertEquals(picPath, shadowOf(canvas).getResultIntent().getStringExtra("editedScenePath"));
        // The launch code set to 5 before launch is expected back at 0 after finishing.
        assertEquals(0, tinydb.getInt("miniCanvasLaunchCode"));
        BufferedImage saved = ImageIO.read(new File(picPath));
        // Scales the view point (100, 100) on the stroke to the saved image, e.g. a 1000-px-wide
        // view and a 500-px-wide image give x = 50. A nonzero ARGB value means the pixel is not
        // fully transparent black.
        assertNotEquals(0, saved.getRGB(saved.getWidth() * 100 / paper.getWidth(), saved.getHeight() * 100 / paper.getHeight()));
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * GridView found, or null if there is none.
     */
    static GridView findGrid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((android.view.ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        return null;
    }
}
