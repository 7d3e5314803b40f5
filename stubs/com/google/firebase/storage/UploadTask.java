// Stand-in for Firebase Storage's UploadTask: copies a local file into the local bucket (see StorageTask).
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot extends SnapshotBase {
        TaskSnapshot(StorageReference reference, long transferred, long total) {
            super(reference, transferred, total);
        }
    }

    UploadTask(StorageReference reference) {
        super(reference);
    }

    @Override
    TaskSnapshot snapshot(StorageReference reference, long transferred, long total) {
        return new TaskSnapshot(reference, transferred, total);
    }
}
