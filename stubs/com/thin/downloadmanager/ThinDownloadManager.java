// Replacement for ThinDownloadManager's ThinDownloadManager (HTTP download manager): each added request copies its
// file: or http(s): URI to its destination on a background thread; progress, completion and failure are reported
// to the request's listener on the main looper.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {

    private static final int DOWNLOAD_FAILED = 1;
    private static final AtomicInteger ids = new AtomicInteger();

    public int add(final DownloadRequest request) {
        final int id = ids.incrementAndGet();
        final Handler main = new Handler(Looper.getMainLooper());
        final DownloadStatusListener listener = request.listener;
        // Each request gets its own new thread here, while ThinDownloadManager queues requests for
        // a fixed pool of dispatcher threads.
        new Thread(() -> {
            try {
                URLConnection connection = new URL(request.uri.toString()).openConnection();
                long total = connection.getContentLengthLong(), done = 0;
                File destination = new File(request.destination.getPath());
                destination.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        final long now = done += n, size = total;
                        if (listener != null)
                            main.post(() -> listener.onProgress(id, size, now, size > 0 ? (int) (now * 100 / size) : 0));
                    }
                }
                if (listener != null) main.post(() -> listener.onDownloadComplete(id));
            } catch (final Exception e) {
                // Every failure, whatever its cause, reports the single code 1 with the exception
                // text, unlike the library, which has a code for each kind of error.
                if (listener != null) main.post(() -> listener.onDownloadFailed(id, DOWNLOAD_FAILED, e.toString()));
            }
        }).start();
        return id;
    }
}
