/*
 * Resolves a name to a file under "datastore/" in the app's private files directory.
 */
package datastore;

import android.content.Context;

import java.io.File;

public abstract class DataStoreFiles {
    public static final File datastoreFile(Context context, String fileName) {
        return new File(context.getApplicationContext().getFilesDir(), "datastore/" + fileName);
    }
}
