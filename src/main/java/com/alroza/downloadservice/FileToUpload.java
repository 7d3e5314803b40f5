package com.alroza.downloadservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One toon project zip for UploadService: its file ID in storage, the local zip path to fetch it to,
 * the project folder ID it was published from and the ID of its published toon.
 */
public class FileToUpload implements Parcelable {

    /**
     * The fields are final and set only by the constructor, so an unparceled copy carries the same
     * four strings.
     */
    public final String zipDriveID, importedToonFolderId, downloadDestination, toonDocId;

    public FileToUpload(String zipDriveID, String importedToonFolderId, String downloadDestination, String toonDocId) {
        this.zipDriveID = zipDriveID;
        this.importedToonFolderId = importedToonFolderId;
        this.downloadDestination = downloadDestination;
        this.toonDocId = toonDocId;
    }

    public static final Parcelable.Creator<FileToUpload> CREATOR = new Parcelable.Creator<FileToUpload>() {
        @Override
        public FileToUpload createFromParcel(Parcel in) {
            // The reads follow the order writeToParcel writes and the constructor's parameter
            // order. Reordering either side swaps fields without any error.
            return new FileToUpload(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public FileToUpload[] newArray(int size) {
            return new FileToUpload[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(zipDriveID);
        out.writeString(importedToonFolderId);
        out.writeString(downloadDestination);
        out.writeString(toonDocId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
