/*
 * Drives SignInActivity's sign-in dialog with real FirebaseAuth calls. open builds the activity
 * and returns the dialog it shows. submit picks a tab, fills the e-mail and password boxes and
 * presses the button. waitFor then polls until the dialog closes or enough toasts have appeared.
 * Outcomes are read from FirebaseAuth's current user, TinyDB's "SignedInUser" and the latest toast
 * text.
 */
package com.alroza.soundwand;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.alroza.flipplanet.util.TinyDB;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E-mail sign-up, sign-in and password reset (soundwand SignInActivity, reached from ToonManager). */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * Polls up to 800 times with 25 ms real sleeps, about 20 s, so callbacks posted from other
     * threads can run on the main looper. It never fails on its own; the assertions after it do.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The activity itself is not kept, so the test works only through the dialog it shows once the
     * looper has run.
     */
    static Dialog open() {
        Robolectric.buildActivity(SignInActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    static void submit(Dialog dialog, int tab, String email, String password) {
        // The tab is clicked first so the button acts in that mode.
        dialog.findViewById(tab).performClick();
        ((EditText) dialog.findViewById(R.id.userName_textBox)).setText(email);
        ((EditText) dialog.findViewById(R.id.password_textBox)).setText(password);
        dialog.findViewById(R.id.login_signUp_btn).performClick();
    }

    @Test
    public void signUpSignsInAndLeavesTheUserNameAsItWas() throws Exception {
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        // A name already stored must survive the sign-up unchanged.
        tinydb.putString("SignedInUser", "bob");
        Dialog dialog = open();
        submit(dialog, R.id.new_user_tab_Btn, "ann@example.com", "secret1");
        // The dialog closes when the sign-up succeeds.
        waitFor(() -> !dialog.isShowing());

        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);
        assertEquals("bob", tinydb.getString("SignedInUser"));
    }

    // the dialog opens with the new-account hints and neither tab chosen: what is entered makes the account
    @Test
    public void signUpWithNoTabChosen() throws Exception {
        Dialog dialog = open();
        ((EditText) dialog.findViewById(R.id.userName_textBox)).setText("ann@example.com");
        ((EditText) dialog.findViewById(R.id.password_textBox)).setText("secret1");
        dialog.findViewById(R.id.login_signUp_btn).performClick();
        waitFor(() -> !dialog.isShowing());

        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);
    }

    @Test
    public void wrongPasswordThenPasswordReset() throws Exception {
        TinyDB tinydb = new TinyDB(RuntimeEnvironment.getApplication());
        Dialog signUp = open();
        // The account is made first, so the later failure comes from the password alone.
        submit(signUp, R.id.new_user_tab_Btn, "ann@example.com", "secret1");
        waitFor(() -> !signUp.isShowing());

        Dialog dialog = open();
        submit(dialog, R.id.existing_user_tab_Btn, "ann@example.com", "wrong11");
        // Waits until at least three toasts have been shown in this test. After that, no user may
        // be stored and the dialog must still be open.
        waitFor(() -> ShadowToast.shownToastCount() >= 3);
        assertEquals("", tinydb.getString("SignedInUser"));
        assertTrue(dialog.isShowing());

        // The reset goes to the address still in the box, the one just signed up.
        dialog.findViewById(R.id.forgot_password_btn).performClick();
        waitFor(() -> "We have sent you a password reset email".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("We have sent you a password reset email", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.userName_textBox)).setText("nobody@example.com");
        // An address with no account yields an error toast instead of the confirmation.
        dialog.findViewById(R.id.forgot_password_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is no user record"));
    }
}
