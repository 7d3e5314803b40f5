/*
 * Wires an on-screen keypad of ten digit buttons and a backspace image to one EditText by turning
 * each click into a synthetic key-down event sent to that text box. The constructor looks the
 * views up in the given activity, so that activity's layout must already contain every digit and
 * backspace id, or the setOnClickListener calls fail on null. All references are held in static
 * fields, so the text box passed to the most recent instance is the one every listener writes to.
 */
package com.alroza.flipplanet.util;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alroza.soundwand.R;

public class DigitInputManager {

    /**
     * Static, so constructing a second DigitInputManager also changes the target for listeners set
     * up by earlier instances, because pressKey reads this field at click time.
     */
    static EditText indexInputTextBox;
    static Button Num1, Num2, Num3, Num4, Num5, Num6, Num7, Num8, Num9,Num0;
    static ImageView digitBackspace;


    public DigitInputManager(Activity activity, EditText inputTextBox){
        indexInputTextBox = inputTextBox;

        Num1 = (Button)activity.findViewById(R.id.digit_1);
        Num2 = (Button)activity.findViewById(R.id.digit_2);
        Num3 = (Button)activity.findViewById(R.id.digit_3);
        Num4 = (Button)activity.findViewById(R.id.digit_4);
        Num5 = (Button)activity.findViewById(R.id.digit_5);
        Num6 = (Button)activity.findViewById(R.id.digit_6);
        Num7 = (Button)activity.findViewById(R.id.digit_7);
        Num8 = (Button)activity.findViewById(R.id.digit_8);
        Num9 = (Button)activity.findViewById(R.id.digit_9);
        Num0 = (Button)activity.findViewById(R.id.digit_0);

        digitBackspace = (ImageView)activity.findViewById(R.id.digit_backspace);



        // Each listener passes the platform's key code for its digit; these run from 7 for zero to
        // 16 for nine, so Num1 sends 8 and Num9 sends 16.
        Num1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = 8;
                pressKey(keyCode);
            }
        });
        Num2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = 9;
                pressKey(keyCode);
            }
        });
        Num3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = 10;
                pressKey(keyCode);
            }
        });
        Num4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = 11;
                pressKey(keyCode);
            }
        });
        Num5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = 12;
                pressKey(keyCode);
            }
        });
        Num6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = 13;
                pressKey(keyCode);
            }
        });
        Num7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = 14;
                pressKey(keyCode);
            }
        });
        Num8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = 15;
                pressKey(keyCode);
            }
        });
        Num9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = 16;
                pressKey(keyCode);
            }
        });
        Num0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero comes before one in the key code numbering, which is why it sends 7 rather
                // than 17.
                int keyCode = 7;
                pressKey(keyCode);
            }
        });

        digitBackspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The backspace image uses the named delete key code, so the text box removes a
                // character just as a hardware backspace would.
                int keyCode = KeyEvent.KEYCODE_DEL;
                pressKey(keyCode);
            }
        });


    }

    private void pressKey(int keyCode){
        // Only a down event is built and no matching up event follows. Calling the box's onKeyDown
        // directly delivers the key to that EditText alone rather than through the activity's key
        // dispatch.
        KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        indexInputTextBox.onKeyDown(keyCode, keyEventDown);
    }
}
