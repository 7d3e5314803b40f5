/*
 * Gathers an upload ID, a list of FileToUpload entries and an UploadNotificationConfig for
 * UploadService. addFileToUpload appends in call order, and getFilesToUpload returns that same
 * list instance, so entries added later are still seen through it. getNotificationConfig returns
 * null until setNotificationConfig has been called. The last three getters return fixed values.
 */
package com.alroza.downloadservice;

import android.content.Context;

import java.util.ArrayList;

/**
 * A request for UploadService: the files to fetch and import, and the notification to show meanwhile.
 * Started with UploadService.startUpload(request).
 */
public class UploadRequest {

    private final Context context;
    private final String uploadId;
    /**
     * Duplicate entries are not filtered; each addFileToUpload call adds one more element.
     */
    private final ArrayList<FileToUpload> filesToUpload = new ArrayList<>();
    private UploadNotificationConfig notificationConfig;

    public UploadRequest(Context context, String uploadId) {
        this.context = context;
        this.uploadId = uploadId;
    }

    public void addFileToUpload(String zipDriveID, String importedToonFolderId, String downloadDestination, String toonDocId) {
        filesToUpload.add(new FileToUpload(zipDriveID, importedToonFolderId, downloadDestination, toonDocId));
    }

    public void setNotificationConfig(int iconResourceID, String title, String message, String completed, String error,
                                      boolean autoClearOnSuccess) {
        // UploadService words its error notification itself
        notificationConfig = new UploadNotificationConfig(iconResourceID, title, message, completed, autoClearOnSuccess);
    }

    public Context getContext() {
        return context;
    }

    public String getUploadId() {
        return uploadId;
    }

    public UploadNotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    public ArrayList<FileToUpload> getFilesToUpload() {
        return filesToUpload;
    }

    // the service fetches files; these are fixed
    public String getMethod() {
        return "GET";
    }

    /**
     * null means no custom user agent is set.
     */
    public String getCustomUserAgent() {
        return null;
    }

    /**
     * 0 retries.
     */
    public int getMaxRetries() {
        return 0;
    }
}
