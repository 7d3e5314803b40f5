/*
 * Checks that a keypad of ten digit buttons and a backspace view types into its EditText: digits
 * append and backspace removes the last one. The keypad is built by hand from the ids the manager
 * looks up, so no layout file is needed.
 */
package com.alroza.flipplanet.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alroza.soundwand.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DigitInputManagerTest {
    /**
     * Indexed by digit value, so DIGITS[d] is the button for d.
     */
    private static final int[] DIGITS = {R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4,
            R.id.digit_5, R.id.digit_6, R.id.digit_7, R.id.digit_8, R.id.digit_9};

    @Test
    public void keypadTypesTheNumberIntoTheBox() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout pad = new LinearLayout(activity);
        for (int id : DIGITS) {
            Button b = new Button(activity);
            b.setId(id);
            pad.addView(b);
        }
        ImageView backspace = new ImageView(activity);
        backspace.setId(R.id.digit_backspace);
        pad.addView(backspace);
        EditText box = new EditText(activity);
        pad.addView(box);
        activity.setContentView(pad);

        new DigitInputManager(activity, box);
        // Clicks go through findViewById on the activity, so they reach the views that are now in
        // the window.
        for (int d : new int[]{4, 0, 7}) activity.findViewById(DIGITS[d]).performClick();
        backspace.performClick();
        activity.findViewById(DIGITS[2]).performClick();

        // Trace: 4, 0 and 7 give 407, backspace drops the 7 to leave 40, then 2 gives 402.
        assertEquals("402", box.getText().toString());
    }
}
