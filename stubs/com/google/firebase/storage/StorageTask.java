// Stand-in for Firebase Cloud Storage's transfer task (see FirebaseStorage): a real Task, backed
// by a TaskCompletionSource, whose copy runs on the main looper once the caller has added its
// listeners; progress listeners hear of every chunk copied. Of Task's optional methods only those
// the app calls on a transfer (continueWithTask, onSuccessTask) are passed on.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Wraps a TaskCompletionSource's Task and runs each transfer as one main-looper message. Unlike
 * the library's StorageTask, it has no pause, resume or cancel, so isCanceled stays false. Task
 * methods it does not override, such as addOnCompleteListener, keep Task's default, which throws
 * UnsupportedOperationException.
 */
public abstract class StorageTask<ResultT extends StorageTask.SnapshotBase> extends Task<ResultT> {

    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final Task<ResultT> task = source.getTask();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();
    final StorageReference ref;
    long bytesTransferred;
    long totalByteCount = -1;

    StorageTask(StorageReference ref) {
        this.ref = ref;
    }

    /** Moves the bytes (with copy); runs on the main looper. */
    abstract void transfer() throws Exception;

    abstract ResultT snapshot();

    void start() {
        // The whole copy, progress calls included, runs on the main looper. The library copies in
        // the background and only posts listener calls to the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                transfer();
                source.setResult(snapshot());
            } catch (Exception e) {
                source.setException(e);
            }
        });
    }

    /** Copies into target through a temporary file, so a failed copy leaves no half object. */
    void copy(InputStream in, File target) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Could not create " + parent);
        File temp = new File(parent, "." + target.getName() + ".part");
        try (InputStream input = in; OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                bytesTransferred += n;
                if (totalByteCount < bytesTransferred)
                    totalByteCount = -1;
                List<OnProgressListener<? super ResultT>> listeners;
                synchronized (progressListeners) {
                    listeners = new ArrayList<>(progressListeners);
                }
                ResultT snapshot = snapshot();
                for (OnProgressListener<? super ResultT> listener : listeners)
                    listener.onProgress(snapshot);
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        totalByteCount = bytesTransferred;
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Could not write " + target);
        }
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        synchronized (progressListeners) {
            progressListeners.add(listener);
        }
        return this;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public ResultT getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity activity, OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<ResultT, Task<R>> continuation) {
        return task.continueWithTask(continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(SuccessContinuation<ResultT, R> continuation) {
        return task.onSuccessTask(continuation);
    }

    /** What a transfer has done so far. */
    public static class SnapshotBase {

        /**
         * A snapshot holds only the two byte counts, while the library's snapshots also give the
         * task and the storage reference (getTask, getStorage).
         */
        private final long bytesTransferred;
        private final long totalByteCount;

        SnapshotBase(StorageTask<?> task) {
            bytesTransferred = task.bytesTransferred;
            totalByteCount = task.totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        /** -1 while the size is not known yet. */
        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
