package com.alroza.learnstation;

import android.app.Activity;

/** A user's profile: toons, people, messages, tips, follow. */
public class Profile extends Activity {

    public static boolean active = false;
}
