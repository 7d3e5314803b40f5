// Replacement for ThinDownloadManager's DownloadRequest: what to copy where, and who to tell (see ThinDownloadManager).
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {

    public enum Priority { LOW, NORMAL, HIGH }

    final Uri uri;
    Uri destination;
    DownloadStatusListener listener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    /**
     * The policy is ignored in this stub, unlike ThinDownloadManager, which retries failed
     * downloads by it.
     */
    public DownloadRequest setRetryPolicy(DefaultRetryPolicy policy) {
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
