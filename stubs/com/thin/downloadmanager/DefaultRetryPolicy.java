// Replacement for ThinDownloadManager's DefaultRetryPolicy: a copy is tried once (see ThinDownloadManager).
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
}
