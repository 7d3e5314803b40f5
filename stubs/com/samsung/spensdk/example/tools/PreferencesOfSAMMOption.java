package com.samsung.spensdk.example.tools;

import android.content.Context;
import android.preference.PreferenceManager;

// Stand-in for PreferencesOfSAMMOption of the S Pen SDK samples: the saved-image quality from the default preferences.
public class PreferencesOfSAMMOption {
    public static int getPreferenceSaveImageQuality(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("SaveImageQuality", 0);
    }
}
