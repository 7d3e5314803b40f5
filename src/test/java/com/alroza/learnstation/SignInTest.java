/*
 * Exercises sign-up and sign-in through the dialog SignInActivity shows when the feed's profile
 * button is pressed with no user stored. Sign-up must store the lower-cased name, save the
 * password on the user's node, start MyService and finish the activity. After a boot broadcast and
 * after a new feed start, the service must be started again each time. A wrong password must be
 * refused with a toast, and empty fields must show advice text and store no user.
 */
package com.alroza.learnstation;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alroza.flipplanet.util.TinyDB;
import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.User;
import com.alroza.soundwand.MyService;
import com.alroza.soundwand.R;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.alroza.soundwand.StartTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Username sign-up and sign-in, reached from the feed's profile button while signed out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signUpThenSignIn() throws Exception {
        SignInActivity signIn = openSignIn();
        // Sign-up uses a capitalised name; the checks below expect the stored name and the node
        // name in lower case.
        submit(signIn, false, "Ann", "secret1");
        assertEquals("ann", new TinyDB(signIn).getString("SignedInUser"));
        // read() fetches the Users node back, so this checks the remote copy and not local state.
        assertEquals("secret1", read("ann").password);
        assertEquals(MyService.class.getName(), shadowOf(signIn).getNextStartedService().getComponent().getClassName());
        assertTrue(signIn.isFinishing());

        // a reboot, then the app's start: the new user is available, so the notifier starts again
        Application app = RuntimeEnvironment.getApplication();
        // Cleared first so the next started service can only come from the broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The service intent from the broadcast was consumed above, so the next check sees only
        // the start made by the feed.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Removing the stored name signs out, so the profile button leads to sign-in again.
        new TinyDB(signIn).remove("SignedInUser");
        signIn = openSignIn();
        submit(signIn, true, "ann", "wrong");
        // A wrong password on the existing-user tab must give this toast.
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        // The tests expect an empty string, not null, when no name is stored.
        assertEquals("", new TinyDB(signIn).getString("SignedInUser"));
        // With the right password the name is stored.
        submit(signIn, false, "ann", "secret1");
        assertEquals("ann", new TinyDB(signIn).getString("SignedInUser"));
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        SignInActivity signIn = openSignIn();
        Dialog dialog = ShadowDialog.getLatestDialog();
        submit(signIn, true, "", "secret1");
        // Each empty field gets its own advice text in the same view; no name is stored after
        // either attempt.
        assertEquals("Username cannot be empty", ((TextView) dialog.findViewById(R.id.credintials_advisor)).getText().toString());
        submit(signIn, false, "ann", "");
        assertEquals("Password cannot be empty", ((TextView) dialog.findViewById(R.id.credintials_advisor)).getText().toString());
        assertEquals("", new TinyDB(signIn).getString("SignedInUser"));
    }

    static SignInActivity openSignIn() throws Exception {
        // The first-launch flag is stored and the feed opens signed out; the sign-in screen is
        // built from the intent its profile button starts, as a user would reach it.
        new TinyDB(RuntimeEnvironment.getApplication()).putBoolean("initialLaunchHasRan", true);
        MainActivity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
        feed.findViewById(R.id.show_sessions_btn).performClick();
        Intent intent = shadowOf(feed).getNextStartedActivity();
        ActivityController<SignInActivity> c = Robolectric.buildActivity(SignInActivity.class, intent).setup();
        settle();
        return c.get();
    }

    /** Fills the dialog (existing-user tab if asked) and presses the sign-in button. */
    static void submit(SignInActivity signIn, boolean existingTab, String name, String password) throws Exception {
        // Acts on the most recent dialog, the one the sign-in screen opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The existing-user tab is clicked only when asked; otherwise the dialog is used in
        // whatever tab it is showing.
        if (existingTab) dialog.findViewById(R.id.existing_user_tab_Btn).performClick();
        ((EditText) dialog.findViewById(R.id.userName_textBox)).setText(name);
        ((EditText) dialog.findViewById(R.id.password_textBox)).setText(password);
        dialog.findViewById(R.id.login_signUp_btn).performClick();
        settle();
        settle();
    }

    static User read(String name) throws Exception {
        // A one-element array lets the anonymous listener hand out its value; the result stays
        // null if the node is absent or the read has not finished by the end of settle.
        final User[] user = new User[1];
        BasePaths paths = new BasePaths();
        paths.getNodePath(paths.Users, name).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { user[0] = snapshot.getValue(User.class); }
            public void onCancelled(FirebaseError error) {}
        });
        settle();
        return user[0];
    }
}
