/*
 * Checks that a multi-line text box still gives the keyboard the Done action: once
 * onCreateInputConnection fills an EditorInfo, its imeOptions must equal IME_ACTION_DONE exactly.
 */
package com.alroza.flipplanet.util;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiLineWithDoneEdittextTest {
    @Test
    public void multiLineBoxGetsTheDoneKey() {
        MultiLineWithDoneEdittext box = new MultiLineWithDoneEdittext(RuntimeEnvironment.getApplication());
        // A stock TextView adds IME_FLAG_NO_ENTER_ACTION for multi-line input, and the exact
        // equality below fails if that flag remains.
        box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        box.setImeOptions(EditorInfo.IME_ACTION_DONE);
        EditorInfo info = new EditorInfo();
        box.onCreateInputConnection(info);
        assertEquals(EditorInfo.IME_ACTION_DONE, info.imeOptions);
    }
}
