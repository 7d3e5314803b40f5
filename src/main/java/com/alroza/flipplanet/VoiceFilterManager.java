package com.alroza.flipplanet;

import android.app.Activity;

public class VoiceFilterManager extends Activity {
}
