/*
 * Holds the icon, title, message, completion text and auto-clear choice for UploadService's
 * notification as an immutable Parcelable, so it can travel inside an Intent. writeToParcel writes
 * the fields in a fixed order and CREATOR reads them back in that same order, so the two must
 * always change together. getPendingIntent builds the intent that a tap on the notification fires.
 */
package com.alroza.downloadservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What UploadService's notification shows while it works and when it is done.
 */
public class UploadNotificationConfig implements Parcelable {

    private final int iconResourceID;
    private final String title, message, completed;
    private final boolean autoClearOnSuccess;

    public UploadNotificationConfig(int iconResourceID, String title, String message, String completed,
                                    boolean autoClearOnSuccess) {
        this.iconResourceID = iconResourceID;
        this.title = title;
        this.message = message;
        this.completed = completed;
        this.autoClearOnSuccess = autoClearOnSuccess;
    }

    public int getIconResourceID() {
        return iconResourceID;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCompleted() {
        return completed;
    }

    public boolean isAutoClearOnSuccess() {
        return autoClearOnSuccess;
    }

    // a tap on the notification opens nothing by itself
    public PendingIntent getPendingIntent(Context context) {
        // The intent names no action or component, only this app's package. With request code 0,
        // every call yields the same PendingIntent. FLAG_IMMUTABLE is required on API 31 and up
        // unless FLAG_MUTABLE is given.
        return PendingIntent.getBroadcast(context, 0, new Intent().setPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    public static final Parcelable.Creator<UploadNotificationConfig> CREATOR = new Parcelable.Creator<UploadNotificationConfig>() {
        @Override
        public UploadNotificationConfig createFromParcel(Parcel in) {
            // Reads in the order of writeToParcel: one int, three strings, then the boolean stored
            // as an int, where only 1 counts as true.
            return new UploadNotificationConfig(in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readInt() == 1);
        }

        @Override
        public UploadNotificationConfig[] newArray(int size) {
            return new UploadNotificationConfig[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(iconResourceID);
        out.writeString(title);
        out.writeString(message);
        out.writeString(completed);
        out.writeInt(autoClearOnSuccess ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no contents flags are reported.
        return 0;
    }
}
