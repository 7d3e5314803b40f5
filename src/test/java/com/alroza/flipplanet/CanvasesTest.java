package com.alroza.flipplanet;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.soundwand.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each canvas is opened the way its caller opens it, through TinyDB keys, then drawn on and
 * finished.
 */
@RunWith(RobolectricTestRunner.class)
public class CanvasesTest {

    /**
     * All three events share one timestamp, giving a single stroke from (10,10) to (80,80).
     */
    static void stroke(View paper) {
        long t = SystemClock.uptimeMillis();
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 80, 80, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 80, 80, 0));
    }

    // BackgroundManager opens the background canvas for a new background (TinyDB newObjID, isNewBackground);
    // the wide canvas is chosen, drawn on and saved where the manager reads it
    @Test
    public void backgroundIsDrawnAndSaved() {
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        BackgroundCanvas canvas = drawNewBackground(R.id.horizontal_dimns);
        assertEquals(Activity.RESULT_OK, shadowOf(canvas).getResultCode());
        String path = shadowOf(canvas).getResultIntent().getStringExtra("editedBgPath");
        // The folder and file names come from newObjID "bg01".
        assertTrue(path.endsWith(".SoundWand/Backgrounds/Background-bg01/Backgroundbg01.png"));
        assertTrue(new File(path).exists());
        // In a fresh test store this is the first background listed, and the counter reaches 1.
        assertEquals(path, tinydb.getListString("idrewBgPathList").get(0));
        assertEquals(1, tinydb.getInt("HighestBgNum"));
    }

    // the "normal" size fits the background to the toon editor's frame canvas, the screen, whose size the app keeps
    // when it starts: on a fresh install, from the tool box before any toon is opened, it is saved at that ratio
    @Test
    public void normalBackgroundHasTheEditorsRatio() {
        // No TinyDB keys are set here; starting the tool box is what stores the screen size the
        // normal canvas uses.
        ToolBox box = Robolectric.buildActivity(ToolBox.class).setup().get();
        box.findViewById(R.id.toolbox_addBackground).performClick();
        BackgroundManager manager = ToolBoxTest.next(box, BackgroundManager.class);
        BackgroundCanvas canvas = draw(ToolBoxTest.next(manager, BackgroundCanvas.class), R.id.normal_dimns);
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(canvas).getResultIntent().getStringExtra("editedBgPath"));
        DisplayMetrics screen = canvas.getResources().getDisplayMetrics();
        // The 0.01 tolerance allows for rounding the canvas to whole pixels.
        assertEquals(screen.widthPixels / (float) screen.heightPixels, saved.getWidth() / (float) saved.getHeight(), 0.01);
    }

    // the size dialog left with back: no canvas is made, so the screen closes with nothing saved
    @Test
    public void sizeDialogLeftWithBackClosesTheCanvas() {
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        tinydb.putString("newObjID", "bg01");
        tinydb.putBoolean("isNewBackground", true);
        BackgroundCanvas canvas = Robolectric.buildActivity(BackgroundCanvas.class).setup().get();
        // The size dialog shows after a posted delay; 200 ms of looper time lets it appear before
        // it is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Backing out of the size dialog must finish the screen, not leave an empty canvas open.
        assertTrue(canvas.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(canvas).getResultCode());
    }

    // BackgroundManager's way in (TinyDB newObjID, isNewBackground): a size picked, a stroke, saved
    static BackgroundCanvas drawNewBackground(int size) {
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        tinydb.putString("newObjID", "bg01");
        tinydb.putBoolean("isNewBackground", true);
        tinydb.putString("editingBackgroundsPath", "");
        return draw(Robolectric.buildActivity(BackgroundCanvas.class).setup().get(), size);
    }

    static BackgroundCanvas draw(BackgroundCanvas canvas, int size) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The size argument is the view id of a size button in the dialog.
        ShadowDialog.getLatestDialog().findViewById(size).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The drawing view is added to canvas_container only once a size is picked, so it is the
        // first child.
        stroke(((ViewGroup) canvas.findViewById(R.id.canvas_container)).getChildAt(0));
        canvas.findViewById(R.id.finishedBtn).performClick();
        return canvas;
    }

    // Image_Object_Manager opens the stamp canvas for a new stamp, then again to edit it: the stamp drawn is
    // saved, listed, and reopened (resized to the canvas by Editor) for editing
    @Test
    public void stampIsDrawnThenEdited() {
        Application app = RuntimeEnvironment.getApplication();
        TinyDB tinydb = new TinyDB(app);
        tinydb.putString("newObjID", "st01");
        tinydb.putBoolean("isNewObject", true);
        tinydb.putString("editingObjectsPath", "");
        Image_Object_Canvas canvas = Robolectric.buildActivity(Image_Object_Canvas.class).setup().get();
        // The stamp canvas has no size dialog, so the stroke can go in right away.
        stroke(canvas.findViewById(R.id.customCanvasView));
        canvas.findViewById(R.id.finishedBtn).performClick();
        String path = shadowOf(canvas).getResultIntent().getStringExtra("editedObjPath");
        assertTrue(path.endsWith(".ToonHive/ImageObjects/imageObj-st01/ImageObject-st01.png"));
        assertEquals(path, tinydb.getListString("stampPathList").get(0));

        // The second opening edits the file saved by the first.
        tinydb.putBoolean("isNewObject", false);
        tinydb.putString("editingObjectsPath", path);
        Image_Object_Canvas editing = Robolectric.buildActivity(Image_Object_Canvas.class).setup().get();
        // Lets the saved stamp load into the canvas before the new stroke is drawn on it.
        shadowOf(Looper.getMainLooper()).idle();
        stroke(editing.findViewById(R.id.customCanvasView));
        editing.findViewById(R.id.finishedBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editing).getResultCode());
        assertTrue(new File(path).exists());
        // Editing overwrites the same path, so the list doesn't grow.
        assertEquals(1, tinydb.getListString("stampPathList").size());
    }
}
