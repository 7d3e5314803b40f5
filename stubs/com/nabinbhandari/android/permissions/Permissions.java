// Stand-in for nabinbhandari's Android Permissions library (not served): checks the permissions and calls the
// handler: onGranted when all are granted, else onDenied with those that are not (it shows no dialogs).
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class Permissions {

    public static void check(Context context, String[] permissions, String rationale, Options options,
            PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) denied.add(permission);
        }
        // Nothing is requested from the user, unlike the library, so a denied permission stays
        // denied.
        if (denied.isEmpty()) handler.onGranted();
        else handler.onDenied(context, denied);
    }

    // titles of the dialogs, which this stand-in does not show
    public static class Options {

        public Options setRationaleDialogTitle(String title) {
            return this;
        }

        public Options setSettingsDialogTitle(String title) {
            return this;
        }
    }
}
