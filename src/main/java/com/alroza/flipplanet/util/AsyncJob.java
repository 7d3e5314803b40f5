/*
 * Wraps a callback in a Runnable and runs it on a new thread started for each call, or posts it to
 * the main looper's queue. doOnMainThread returns at once, and the job runs later even when called
 * on the main thread.
 */
package com.alroza.flipplanet.util;

import android.os.Handler;
import android.os.Looper;

// Runs a job on a new worker thread or on the UI thread.
public class AsyncJob {

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface OnMainThreadJob {
        void doInUIThread();
    }

    public static void doInBackground(final OnBackgroundJob job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                job.doOnBackground();
            }
        }).start();
    }

    public static void doOnMainThread(final OnMainThreadJob job) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                job.doInUIThread();
            }
        });
    }
}
