// Stand-in for Firebase Cloud Storage's download to a file (see FirebaseStorage): copies the
// stored file to the destination.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    private final File destination;

    FileDownloadTask(StorageReference ref, File destination) {
        super(ref);
        this.destination = destination;
    }

    @Override
    void transfer() throws Exception {
        File source = ref.existingFile();
        totalByteCount = source.length();
        copy(new FileInputStream(source), destination);
    }

    @Override
    TaskSnapshot snapshot() {
        return new TaskSnapshot(this);
    }

    public static class TaskSnapshot extends StorageTask.SnapshotBase {

        TaskSnapshot(FileDownloadTask task) {
            super(task);
        }
    }
}
