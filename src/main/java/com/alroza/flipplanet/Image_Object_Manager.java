package com.alroza.flipplanet;

import android.app.Activity;

public class Image_Object_Manager extends Activity {
}
