package com.alroza.soundwand.util;

import android.content.Context;
import android.content.res.Configuration;

import com.alroza.flipplanet.util.TinyDB;

import java.io.File;
import java.util.Random;

/**
 * Static helpers for the app folder, random ids, screen size and the signed-in state.
 */
public class Tools {

    // root of every ".SoundWand/..." and ".ToonHive/..." folder of the app
    public static File getExternalFolder(Context context) {
        // Android returns null here when shared storage isn't available; a null parent makes File
        // treat the child path as standing alone.
        return context.getExternalFilesDir(null);
    }

    // a file in <app folder>/<dir>, with its folder made
    public static File createFile(String dir, String name, Context context) {
        File folder = new File(getExternalFolder(context), dir);
        // The result isn't checked, since mkdirs also returns false when the folder already
        // exists; only the folder is made, not the file.
        folder.mkdirs();
        return new File(folder, name);
    }

    /**
     * Each character is drawn from 36 choices (a-z, 0-9). A length of 0 gives an empty string.
     */
    public static String getRandomSring(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public static boolean isTablet(Context context) {
        // Only the size bits of screenLayout are compared, so both LARGE and XLARGE screens count.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // A "special" user is one signed in to the cloud (TinyDB "SignedInUser"): only such a user has
    // a Users/<name> node, so only they can publish, own cloud items and take part in revenue sharing.
    public static boolean isUserSpecial(Context context) {
        // An empty stored name means no one is signed in.
        return !new TinyDB(context).getString("SignedInUser").isEmpty();
    }
}
