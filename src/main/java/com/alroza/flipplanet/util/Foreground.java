/*
 * Counts resumed activities through lifecycle callbacks registered on the application the first
 * time get is called. isForeground is true while that count is above zero. Activities resumed
 * before that first call are not counted.
 */
package com.alroza.flipplanet.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

// Tells whether one of the app's activities is on screen (counted from the first get() on).
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;
    private int resumed;

    /**
     * synchronized lets only one instance be created and registered when several threads call get
     * at once.
     */
    public static synchronized Foreground get(Context context) {
        if (instance == null) {
            instance = new Foreground();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public boolean isForeground() {
        return resumed > 0;
    }

    @Override public void onActivityResumed(Activity activity) { resumed++; }
    /**
     * The floor at zero stops the pause of an activity resumed before registration from driving
     * the count negative.
     */
    @Override public void onActivityPaused(Activity activity) { if (resumed > 0) resumed--; }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
