/*
 * Puts storage pictures into image views through one shared Picasso, and keeps a handle on that
 * Picasso's memory cache. Every load goes through load(). It shows any placeholder and skips empty
 * ids. It then reuses a cached download URI, or asks storage for one asynchronously, before into()
 * builds the Picasso request with the chosen fit mode. Profile pictures first try the signed-in
 * user's local file; otherwise they read the file id from the database once and feed it into the
 * same load path. evictAll() clears the decoded pictures and the URI cache together.
 */
package com.alroza.learnstation.util;

import com.alroza.flipplanet.util.TinyDB;
import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.HashMap;

/**
 * Loads the app's pictures into views with Picasso, keeping decoded pictures in a memory cache.
 * Pictures are files in storage ("files/<file ID>"); their download URIs are cached in uriHashMap.
 * A user's profile picture is the file named by Users/<name>/profilePicOnDriveID, or for the signed-in
 * user the picture drawn on this device.
 */
public class Dicasso {

    /**
     * Fit modes for into(): CROP fits and center-crops, INSIDE fits and centers inside, and NO_FIT
     * applies neither call.
     */
    private static final int CROP = 0, INSIDE = 1, NO_FIT = 2;
    private static Dicasso instance;

    public final Picasso picasso;
    public final HashMap<String, Uri> uriHashMap = new HashMap<>();
    private final LruCache memoryCache;
    private final TinyDB tinydb;
    private final Context context;

    private Dicasso(TinyDB tinydb, Context context) {
        this.tinydb = tinydb;
        this.context = context;
        memoryCache = new LruCache(context);
        picasso = new Picasso.Builder(context).memoryCache(memoryCache).build();
    }

    public static synchronized Dicasso getInstance(TinyDB tinydb, Context context) {
        Context app = context.getApplicationContext();
        // A different application context makes a new instance; otherwise the tinydb argument is
        // ignored and the first one stays in use.
        if (instance == null || instance.context != app) instance = new Dicasso(tinydb, app);
        return instance;
    }

    public void setImageOntoDc(String fileId, ImageView view) {
        load(fileId, view, 0, CROP);
    }

    public void setImageOntoDc(String fileId, ImageView view, int placeholderRes) {
        load(fileId, view, placeholderRes, CROP);
    }

    public void setImageOntoDc2(String fileId, ImageView view) {
        load(fileId, view, 0, INSIDE);
    }

    public void setImageNoFitOntoDc(String fileId, ImageView view) {
        load(fileId, view, 0, NO_FIT);
    }

    public void setProfilePicOnto(String userName, final ImageView view) {
        if (userName == null) return;
        String myPicPath = tinydb.getString("userPicPath");
        // The shortcut needs both the signed-in name and an existing file at userPicPath; any
        // other user, or a missing file, falls through to the database read.
        if (userName.equals(tinydb.getString("SignedInUser")) && new File(myPicPath).isFile()) {
            picasso.load(new File(myPicPath)).fit().centerCrop().into(view);
            return;
        }
        BasePaths paths = new BasePaths();
        paths.getNodePath(paths.Users, userName, "profilePicOnDriveID").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A null or empty id reaches load(), which returns without loading.
                setImageOntoDc((String) snapshot.getValue(), view);
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
    }

    public void evictAll() {
        memoryCache.evictAll();
        uriHashMap.clear();
    }

    private void load(final String fileId, final ImageView view, final int placeholderRes, final int fit) {
        // Set before the id check and the lookup, so the placeholder shows even when the id is
        // empty or the URI is still being fetched.
        if (placeholderRes != 0) view.setImageResource(placeholderRes);
        if (fileId == null || fileId.isEmpty()) return;
        Uri uri = uriHashMap.get(fileId);
        if (uri != null) {
            into(uri, view, placeholderRes, fit);
            return;
        }
        FirebaseStorage.getInstance().getReference().child("files").child(fileId).getDownloadUrl()
                .addOnSuccessListener(found -> {
                    // Stored before the request, so later loads of the same id skip the storage
                    // round trip.
                    uriHashMap.put(fileId, found);
                    into(found, view, placeholderRes, fit);
                });
    }

    private void into(Uri uri, ImageView view, int placeholderRes, int fit) {
        RequestCreator request = picasso.load(uri);
        if (placeholderRes != 0) request.placeholder(placeholderRes);
        if (fit == CROP) request.fit().centerCrop();
        if (fit == INSIDE) request.fit().centerInside();
        request.into(view);
    }
}
