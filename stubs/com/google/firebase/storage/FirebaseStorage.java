// Stand-in for Firebase Cloud Storage (a server that can't be had here): objects are files in a
// folder on this machine, the system property "firebase.storage.dir" or else
// <java.io.tmpdir>/firebase-storage. A download URL is http://127.0.0.1:PORT/<object path> on the
// stand-in's local server (StorageServer), and getReferenceFromUrl maps it back (gs:// and
// firebasestorage.googleapis.com URLs map to the same paths).
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            String dir = System.getProperty("firebase.storage.dir");
            File root = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
            try {
                root = root.getCanonicalFile();
            } catch (IOException e) {
                root = root.getAbsoluteFile();
            }
            instance = new FirebaseStorage(root);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) && "127.0.0.1".equals(uri.getHost()) && uri.getPort() == StorageServer.port()) {
            return getReference().child(TextUtils.join("/", uri.getPathSegments()));
        } else if ("gs".equals(scheme) && uri.getPath() != null) {
            return getReference().child(uri.getPath());
        } else if (("https".equals(scheme) || "http".equals(scheme))
                && "firebasestorage.googleapis.com".equals(uri.getHost())) {
            // /v0/b/<bucket>/o/<path, its slashes encoded>
            List<String> segments = uri.getPathSegments();
            if (segments.size() == 5 && "o".equals(segments.get(3)))
                return getReference().child(segments.get(4));
        }
        throw new IllegalArgumentException("The storage Uri could not be parsed.");
    }

    /** The application, for reading content:// URIs; found without a Context being passed in. */
    static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
