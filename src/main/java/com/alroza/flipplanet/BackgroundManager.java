package com.alroza.flipplanet;

import android.app.Activity;

public class BackgroundManager extends Activity {
}
