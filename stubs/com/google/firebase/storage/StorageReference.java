// Stand-in for Firebase Storage's StorageReference: a path in the local bucket folder (see FirebaseStorage).
// Uploads and downloads copy the file with progress; download URLs are file: URIs.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask(this);
        // Only the URI's path is used as a file name, so content: URIs fail here, while Firebase
        // reads any URI through the content resolver.
        task.copy(new File(uri.getPath()), file());
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask(this);
        task.copy(file(), destination);
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        if (file().isFile()) source.setResult(Uri.fromFile(file()));
        else source.setException(new FileNotFoundException("Object does not exist at location: " + path));
        return source.getTask();
    }

    private File file() {
        return new File(FirebaseStorage.bucket(), path);
    }
}
