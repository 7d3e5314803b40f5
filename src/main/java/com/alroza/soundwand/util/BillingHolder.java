package com.alroza.soundwand.util;

import android.app.Activity;

import com.anjlab.android.iab.v3.BillingProcessor;

// Hands the screens one BillingProcessor, bound to the screen that asks for it last.
public class BillingHolder {

    // The Play licence key is not part of the sources.
    private static final String LICENSE_KEY = null;

    private static BillingHolder instance;

    private BillingProcessor bp;
    private BillingProcessor.IBillingHandler handler;

    public static synchronized BillingHolder getInstance() {
        if (instance == null) instance = new BillingHolder();
        return instance;
    }

    public <T extends Activity & BillingProcessor.IBillingHandler> BillingProcessor getBp(T activity) {
        // A different activity gets a new processor, with the old one released first, so only one
        // is bound at a time.
        if (bp == null || handler != activity) {
            if (bp != null) bp.release();
            handler = activity;
            // The activity serves both as the context and as the handler.
            bp = new BillingProcessor(activity, LICENSE_KEY, activity);
        }
        return bp;
    }
}
