package com.samsung.sdraw;

import android.util.Log;

// Stand-in for the S Pen SDK's internal LogUtil.
public class LogUtil {
    public static void log(String message) {
        Log.d("SDraw", message);
    }
}
