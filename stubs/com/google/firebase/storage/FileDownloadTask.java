// Stand-in for Firebase Storage's FileDownloadTask: copies a file of the local bucket to a local file (see StorageTask).
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    public static class TaskSnapshot extends SnapshotBase {
        TaskSnapshot(StorageReference reference, long transferred, long total) {
            super(reference, transferred, total);
        }
    }

    FileDownloadTask(StorageReference reference) {
        super(reference);
    }

    @Override
    TaskSnapshot snapshot(StorageReference reference, long transferred, long total) {
        return new TaskSnapshot(reference, transferred, total);
    }
}
