// Stand-in for Firebase Cloud Storage's upload (see FirebaseStorage): copies a file:// URI, a plain
// path or a content:// URI (read through the application's ContentResolver) into the storage
// folder.
package com.google.firebase.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The source is read on the main looper. The snapshot holds only byte counts; unlike the library's
 * UploadTask.TaskSnapshot, it has no getMetadata or getUploadSessionUri.
 */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    private final Uri uri;

    UploadTask(StorageReference ref, Uri uri) {
        super(ref);
        this.uri = uri;
    }

    @Override
    void transfer() throws Exception {
        if (ref.path.isEmpty())
            throw new IllegalArgumentException("Cannot upload to the root of the storage");
        String scheme = uri.getScheme();
        InputStream in;
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(uri.getPath());
            totalByteCount = file.length();
            in = new FileInputStream(file);
        } else {
            Context context = FirebaseStorage.applicationContext();
            if (context == null)
                throw new FileNotFoundException("No application to read " + uri);
            ContentResolver resolver = context.getContentResolver();
            try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
                if (descriptor != null)
                    totalByteCount = descriptor.getLength();
            }
            in = resolver.openInputStream(uri);
            if (in == null)
                throw new FileNotFoundException("Could not open " + uri);
        }
        copy(in, ref.file());
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot(this);
    }

    public static class TaskSnapshot extends StorageTask.SnapshotBase {

        TaskSnapshot(UploadTask task) {
            super(task);
        }
    }
}
