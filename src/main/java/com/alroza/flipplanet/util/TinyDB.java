/*
 * Wraps the default SharedPreferences of the application context with typed getters and setters.
 * For a missing key they return fixed defaults: an empty string, 0, false, or an empty list or
 * set. Lists are stored as one joined string and objects as Gson JSON strings. Images are stored
 * as PNG files whose paths the caller keeps. Writes use apply, so they show in memory at once and
 * reach disk later.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alroza.soundwand.util.Tools;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// The app's one key-value store: SharedPreferences for values, Gson JSON for objects,
// PNG files under the app's storage folder for images.
public class TinyDB {

    /**
     * Joins list items on save and splits them on read; an item that contains this sequence comes
     * back as several items.
     */
    private static final String SEPARATOR = "\u201a\u2017\u201a";

    private final Context context;
    private final SharedPreferences preferences;

    public TinyDB(Context appContext) {
        // Only the application context is kept, so the store never holds on to the Activity passed
        // in.
        context = appContext.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        String joined = getString(key);
        // A missing key gives a new empty list. A list saved with a single empty item joins to an
        // empty string, so it also reads back as empty.
        if (joined.isEmpty()) return new ArrayList<String>();
        return new ArrayList<String>(Arrays.asList(TextUtils.split(joined, SEPARATOR)));
    }

    public void putListString(String key, ArrayList<String> list) {
        putString(key, TextUtils.join(SEPARATOR, list));
    }

    public ArrayList<Integer> getListInt(String key) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // Each stored item goes through parseInt, so an item that is not a whole number throws
        // NumberFormatException.
        for (String item : getListString(key))
            list.add(Integer.parseInt(item));
        return list;
    }

    public void putListInt(String key, ArrayList<Integer> list) {
        putString(key, TextUtils.join(SEPARATOR, list));
    }

    public Set<String> getStringSet(String key) {
        // The set that SharedPreferences returns must not be modified, so a copy is returned that
        // callers may change.
        return new HashSet<String>(preferences.getStringSet(key, new HashSet<String>()));
    }

    public void putStringSet(String key, Set<String> set) {
        // A copy is stored, so later changes to the caller's set do not touch what was written.
        preferences.edit().putStringSet(key, new HashSet<String>(set)).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void putObject(String key, Object obj) {
        putString(key, new Gson().toJson(obj));
    }

    public <T> T getObject(String key, Class<T> classOfT) {
        // A missing key yields an empty string, which Gson turns into null, so callers get null
        // rather than an exception.
        return new Gson().fromJson(getString(key), classOfT);
    }

    public Bitmap getImage(String path) {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    // saves under <app folder>/<folder>/<imageName>; returns the full path, or null if it could not be written
    public String putImage(String folder, String imageName, Bitmap bitmap) {
        File dir = new File(Tools.getExternalFolder(context), folder);
        // The result is ignored; if the folder cannot be created, the write below fails and
        // putImage returns null.
        dir.mkdirs();
        String fullPath = new File(dir, imageName).getPath();
        return putImageWithFullPath(fullPath, bitmap) ? fullPath : null;
    }

    public boolean putImageWithFullPath(String fullPath, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(fullPath)) {
            // The quality value has no effect for lossless PNG. The return value reports whether
            // compress succeeded, and try-with-resources closes the stream either way.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean deleteImage(String path) {
        // False when the file did not exist or could not be deleted.
        return new File(path).delete();
    }
}
