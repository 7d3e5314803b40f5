/*
 * Keeps the Google account name saved in TinyDB under the key "googleAccountName": the constructor
 * caches it in mEmail, and gEmailIsGotten reads it again and checks it.
 */
package com.alroza.learnstation.util;

import android.app.Activity;
import com.alroza.flipplanet.util.TinyDB;

public class AccountGoogle {

    Activity activity;
    TinyDB tinydb;

    public AccountGoogle(Activity activity, TinyDB tinydb) {
        this.tinydb = tinydb;
        this.activity = activity;
        mEmail = tinydb.getString("googleAccountName");
    }

    public void pickUserAccount() {

    }

    public void handleException(final Exception e) {

    }

    public String mEmail;
    public static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001;

    /**
     * Reloads the name on every call so a value saved after construction is seen, and returns true
     * only when the stored string is not empty.
     */
    public boolean gEmailIsGotten() {
        mEmail = tinydb.getString("googleAccountName");
        return !mEmail.equals("");
    }
}
