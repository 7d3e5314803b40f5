// Stand-in for Firebase Storage's FirebaseStorage: the storage server can't be had, so the bucket is the folder
// <app files dir>/firebase-storage, and references are paths under it (see StorageReference).
package com.google.firebase.storage;

import android.app.ActivityThread;

import java.io.File;

public class FirebaseStorage {

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    // the original finds its app through FirebaseApp; the stand-in asks the framework for the running app
    static File bucket() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage");
    }
}
