// Stand-in for BugSense's BugSenseHandler (crash reporting to the BugSense service): nothing is reported.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
    public static void initAndStartSession(Context context, String apiKey) {
    }
}
