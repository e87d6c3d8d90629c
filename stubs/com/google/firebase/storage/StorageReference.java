// Stand-in for Firebase Cloud Storage's reference (see FirebaseStorage): a path below the
// storage folder; its download URL is served by StorageServer.
package com.google.firebase.storage;

import static com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;

/**
 * Maps a reference to a file under the storage folder. Unlike the library, which reports failures
 * as StorageException, this stub fails on a missing object with a plain FirebaseException. Its
 * download URL points at the local server instead of the Cloud Storage host.
 */
public class StorageReference {

    final FirebaseStorage storage;
    /** Segments joined by '/', no leading slash; "" is the root. */
    final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder child = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty())
                continue;
            if (segment.equals(".") || segment.equals(".."))
                throw new IllegalArgumentException("Invalid path segment: " + segment);
            if (child.length() > 0)
                child.append('/');
            child.append(segment);
        }
        return new StorageReference(storage, child.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public UploadTask putFile(Uri uri) {
        return putFile(uri, null);
    }

    /** The metadata is not kept (see StorageMetadata). */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        UploadTask task = new UploadTask(this, uri);
        task.start();
        return task;
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask(this, destinationFile);
        task.start();
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        return Tasks.call(MAIN_THREAD, () -> {
            existingFile();
            return StorageServer.url(this);
        });
    }

    public Task<Void> delete() {
        return Tasks.call(MAIN_THREAD, () -> {
            if (!existingFile().delete())
                throw new FirebaseException("Could not delete " + getPath());
            return null;
        });
    }

    File file() {
        return new File(storage.root, path.replace('/', File.separatorChar));
    }

    File existingFile() throws FirebaseException {
        File file = file();
        if (path.isEmpty() || !file.isFile())
            throw new FirebaseException("Object does not exist at location.");
        return file;
    }
}
