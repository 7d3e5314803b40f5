package com.alroza.flipplanet;

import android.app.Activity;
import android.content.Intent;

import com.alroza.flipplanet.util.ImageObject;
import com.alroza.flipplanet.util.TinyDB;
import com.alroza.soundwand.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tool box: local rails and the managers, the store (buy, wallet, billing), publishing. */
@RunWith(RobolectricTestRunner.class)
public class ToolBoxTest {

    /** Idles the main looper until the background jobs of the screen have delivered. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.call());
    }

    /** Starts what an activity started for a result, and hands the result back. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    @Test
    public void localTools_newStampThroughManagerShowsInRail() throws Exception {
        final ToolBox box = Robolectric.buildActivity(ToolBox.class).setup().get();
        waitFor(() -> box.objectsGridAdapter != null && box.imageObjHList.getAdapter() != null);
        box.findViewById(R.id.toolbox_addImageObject).performClick();
        Intent toManager = shadowOf(box).peekNextStartedActivityForResult().intent;
        assertEquals("addNew", toManager.getStringExtra("Action"));
        Image_Object_Manager manager = next(box, Image_Object_Manager.class);

        Intent toCanvas = shadowOf(manager).getNextStartedActivity();
        assertEquals(Image_Object_Canvas.class.getName(), toCanvas.getComponent().getClassName());
        TinyDB tinydb = new TinyDB(manager);
        assertTrue(tinydb.getBoolean("isNewObject"));
        String id = tinydb.getString("newObjID");
        shadowOf(manager).receiveResult(toCanvas, Activity.RESULT_OK, new Intent().putExtra("editedObjPath", "/x/ImageObject-" + id + ".png"));
        assertTrue(manager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());

        shadowOf(box).receiveResult(toManager, Activity.RESULT_OK, null);
        waitFor(() -> box.objectsGridAdapter.getCount() == 1);
        assertEquals(id, tinydb.getObject(tinydb.getListString("imageObjectsIds").get(0), ImageObject.class).ID);
    }
}
