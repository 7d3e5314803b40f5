/*
 * Drives the storyboard screen through adding, annotating, redrawing and deleting scenes, then
 * checks what the toon keeps. Each scene canvas that the manager starts for a result is built from
 * that same intent, given a stroke and finished, and its result is fed back by hand. The lifecycle
 * is then run down to destroy before the toon is read back from TinyDB.
 */
package com.alroza.flipplanet;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.flipplanet.util.Toon;
import com.alroza.soundwand.R;
import com.sephiroth.hlistview.widget.HListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {

    /**
     * DOWN at (x, 10) and UP at (x + 50, 60), with no MOVE in between.
     */
    static void draw(View paper, float x) {
        long t = SystemClock.uptimeMillis();
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 50, 60, 0));
    }

    // the scene canvas the storyboard starts: a sketch, saved, its result handed back
    static void sketchIn(SceneManager manager) {
        // Takes the oldest recorded start for a result and consumes it, so each call handles a
        // fresh canvas request.
        Intent toCanvas = shadowOf(manager).getNextStartedActivityForResult().intent;
        // Built from the manager's own intent, so the canvas sees whatever extras the manager put
        // on it.
        SceneCanvas canvas = Robolectric.buildActivity(SceneCanvas.class, toCanvas).setup().get();
        draw(canvas.findViewById(R.id.customCanvasView), 10);
        canvas.findViewById(R.id.finishedBtn).performClick();
        // The original intent goes back with the canvas's result code and data, so the manager can
        // match the result to its request.
        shadowOf(manager).receiveResult(toCanvas, shadowOf(canvas).getResultCode(), shadowOf(canvas).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // AudioEditor opens the storyboard of the toon in TinyDB "toonid": two scenes are added, one gets a note
    // and is drawn again, the other is deleted; the toon keeps the scene PNG and its note
    @Test
    public void storyboardScenesAreAddedEditedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TinyDB tinydb = new TinyDB(app);
        // A bare toon with a storyboard and no scenes yet.
        tinydb.putObject("Toons1", new Toon("s1", "Walk"));
        tinydb.putString("toonid", "s1");
        // The controller is kept so the test can run pause, stop and destroy before reading the
        // saved toon.
        ActivityController<SceneManager> controller = Robolectric.buildActivity(SceneManager.class).setup();
        SceneManager manager = controller.get();
        HListView scenes = manager.findViewById(R.id.scene_lv);

        manager.findViewById(R.id.add_scene_btn).performClick();
        sketchIn(manager);
        manager.findViewById(R.id.add_scene_btn).performClick();
        sketchIn(manager);
        assertEquals(2, scenes.getChildCount());
        String first = manager.sb.scenePathList.get(0), second = manager.sb.scenePathList.get(1);
        assertTrue(new File(first).exists() && new File(second).exists());

        View card = scenes.getChildAt(0);
        card.findViewById(R.id.edit_scene_note).performClick();
        ((EditText) card.findViewById(R.id.scene_note_textbox)).setText("hero enters");
        card.findViewById(R.id.done_editing_scene_note).performClick();
        card.findViewById(R.id.edit_scene_frame).performClick();
        sketchIn(manager);
        // Redrawing the first scene replaces it, so the count stays at 2.
        assertEquals(2, manager.sb.scenePathList.size());

        View last = scenes.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // A long press on the second card is a DOWN 5 px inside its left edge, one second of
        // looper time, then an UP stamped 1000 ms later.
        scenes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, last.getLeft() + 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scenes.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, last.getLeft() + 5, 5, 0));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's first item deletes the scene, as the check on the second PNG shows.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(second).exists());

        // The stored toon is read only after destroy.
        controller.pause().stop().destroy();
        Toon.StoryBoard saved = tinydb.getObject("Toons1", Toon.class).storyBoard;
        assertEquals(1, saved.scenePathList.size());
        assertEquals(first, saved.scenePathList.get(0));
        assertEquals("hero enters", saved.sceneNotesList.get(0));
    }
}
