// Stand-in for Firebase Storage's StorageTask: a play-services Task (kept by a TaskCompletionSource) that copies one
// file on the main looper, reporting progress to its progress listeners, then succeeds or fails.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class StorageTask<ResultT> extends Task<ResultT> {

    public static class SnapshotBase {
        private final StorageReference reference;
        private final long transferred, total;

        SnapshotBase(StorageReference reference, long transferred, long total) {
            this.reference = reference;
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }

        public StorageReference getStorage() {
            return reference;
        }
    }

    private final StorageReference reference;
    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final Task<ResultT> task = source.getTask();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();

    StorageTask(StorageReference reference) {
        this.reference = reference;
    }

    abstract ResultT snapshot(StorageReference reference, long transferred, long total);

    void copy(final File from, final File to) {
        // The copy runs on the main thread after the caller returns, so listeners added just after
        // putFile or getFile still see it finish; Firebase transfers on its own background
        // threads.
        new Handler(Looper.getMainLooper()).post(() -> {
            long total = from.length(), done = 0;
            try (InputStream in = new FileInputStream(from)) {
                to.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(to)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        for (OnProgressListener<? super ResultT> l : progressListeners) l.onProgress(snapshot(reference, done, total));
                    }
                }
                source.setResult(snapshot(reference, done, total));
            } catch (Exception e) {
                source.setException(e);
            }
        });
    }

    /**
     * Only this one overload exists, and there is no cancel, pause or resume, so isCanceled never
     * turns true; Firebase's StorageTask offers Executor and Activity forms and all three
     * controls.
     */
    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public ResultT getResult() { return task.getResult(); }
    @Override public <X extends Throwable> ResultT getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }

    @Override public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> l) { task.addOnSuccessListener(l); return this; }
    @Override public Task<ResultT> addOnSuccessListener(Executor e, OnSuccessListener<? super ResultT> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public Task<ResultT> addOnSuccessListener(Activity a, OnSuccessListener<? super ResultT> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public Task<ResultT> addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public Task<ResultT> addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public Task<ResultT> addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> l) { task.addOnCompleteListener(l); return this; }
    @Override public Task<ResultT> addOnCompleteListener(Executor e, OnCompleteListener<ResultT> l) { task.addOnCompleteListener(e, l); return this; }
    @Override public Task<ResultT> addOnCompleteListener(Activity a, OnCompleteListener<ResultT> l) { task.addOnCompleteListener(a, l); return this; }
}
