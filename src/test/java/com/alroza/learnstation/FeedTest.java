/*
 * Drives the main feed activity against two published toons: tab switching, search by title, the
 * editor and profile buttons, a forced-update dialog, and the placement and look of the top
 * buttons. Setup stores the first-launch flag, publishes through the StartTest helpers, then
 * starts the feed and settles it so asynchronous loads finish before the assertions. titles()
 * reads the visible list rows in order and is the main probe of what the feed shows.
 */
package com.alroza.learnstation;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.soundwand.R;
import com.alroza.soundwand.ToonManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.alroza.soundwand.StartTest.publish;
import static com.alroza.soundwand.StartTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ToonHive feed: tabs, search, create and profile buttons, forced update. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    MainActivity feed;

    @Before
    public void start() throws Exception {
        // Stored before the feed is built, because setup runs the activity's start-up.
        new TinyDB(RuntimeEnvironment.getApplication()).putBoolean("initialLaunchHasRan", true);
        publish("ann", 0, "Dancing cat", "America");
        publish("bob", 0, "Rainy day song", "Europe");
        feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    @Test
    public void feedTabsSearchAndButtons() throws Exception {
        // The opening tab must list the later-published toon first.
        assertEquals("[Rainy day song, Dancing cat]", titles());
        ((ViewPager) feed.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        // At index 2 only the first toon remains.
        assertEquals("[Dancing cat]", titles());

        feed.findViewById(R.id.search_toons).performClick();
        // The search button opens a dialog, and the most recent dialog shown is taken as the
        // search box.
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.wanted_person_textbox)).setText("rainy day");
        search.findViewById(R.id.search_person_btn).performClick();
        settle();
        // The check uses startsWith rather than equals. A lower-case query must rank the
        // capitalised title first, but more results may follow.
        assertTrue(titles().startsWith("[Rainy day song"));

        feed.findViewById(R.id.launch_editor_btn).performClick();
        // Each check takes the next started intent and consumes it, so the following check sees
        // only the next start.
        assertEquals(ToonManager.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
        feed.findViewById(R.id.show_sessions_btn).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
        // Once a name is stored, the same button opens the profile with that name as the userName
        // extra instead of sign-in.
        new TinyDB(feed).putString("SignedInUser", "ann");
        feed.findViewById(R.id.show_sessions_btn).performClick();
        assertEquals("ann", shadowOf(feed).getNextStartedActivity().getStringExtra("userName"));
    }

    @Test
    public void forcedUpdateDialogClosesTheFeed() throws Exception {
        BasePaths paths = new BasePaths();
        // Written before a fresh feed is built so its start-up reads it; the feed from setup has
        // already started and is replaced. The test expects the update dialog to appear.
        paths.getNodePath(paths.Extras).child("MandatoryVersionCode").setValue(99);
        feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You need to update this app to the latest version", ((TextView) dialog.findViewById(R.id.features_tv)).getText().toString());
        // Cancelling the update dialog must finish the activity.
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(feed.isFinishing());
    }

    @Test
    public void buttonsShowTheirShapesBelowTheActionBar() {
        int[] at = new int[2];
        ((View) feed.findViewById(R.id.search_toons).getParent()).getLocationInWindow(at);
        assertTrue(at[1] >= feed.getActionBar().getHeight());
        for (int id : new int[]{R.id.menu_button, R.id.search_toons, R.id.show_sessions_btn, R.id.add_question_btn, R.id.launch_editor_btn}) {
            ImageView button = feed.findViewById(id);
            // Each button needs a drawable at least 32 pixels wide by its intrinsic size and a
            // non-empty content description.
            assertTrue(button.getDrawable().getIntrinsicWidth() >= 32 && button.getContentDescription().length() > 0);
        }
    }

    /**
     * Only rows the ListView has laid out as children are read, in display order, so items out of
     * view are left out.
     */
    String titles() {
        ListView list = feed.findViewById(R.id.questions_listView);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            s.append(s.length() == 0 ? "" : ", ").append(((TextView) list.getChildAt(i).findViewById(R.id.question_text)).getText());
        return "[" + s + "]";
    }
}
