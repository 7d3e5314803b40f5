package com.alroza.flipplanet;

import android.app.Activity;

public class SoundClipManager extends Activity {
}
