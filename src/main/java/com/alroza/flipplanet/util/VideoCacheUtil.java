package com.alroza.flipplanet.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class VideoCacheUtil {

    /** Empties the folder where the video caching proxy (App.getProxy) keeps the videos it has fetched. */
    public static void cleanVideoCacheDir(Context context) throws IOException {
        // Only the folder's contents are deleted; the video-cache folder itself stays.
        clean(new File(context.getExternalCacheDir(), "video-cache"));
    }

    private static void clean(File dir) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null for a plain file or a missing folder, which ends the recursion.
        if (files == null) return;
        for (File file : files) {
            // Contents first, since a folder can only be deleted once it is empty.
            clean(file);
            // The first file that can't be deleted stops the cleaning.
            if (!file.delete()) throw new IOException("Can't delete " + file);
        }
    }
}
