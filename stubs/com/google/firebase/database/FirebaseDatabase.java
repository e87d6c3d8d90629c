// Stand-in for the Firebase Realtime Database (a server that can't be had here): every instance, whatever
// its URL, serves the one in-memory JSON tree of Repo. Starting data comes from the JSON file named by
// the system property "firebase.database.seed".
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    @NonNull
    public static synchronized FirebaseDatabase getInstance() {
        Repo.seed();
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** All URLs name the same tree here. */
    @NonNull
    public static FirebaseDatabase getInstance(@NonNull String url) {
        return getInstance();
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        return new DatabaseReference(Repo.normalize(path));
    }

    /** The connection drops: the operations recorded through onDisconnect() are carried out. */
    public void goOffline() {
        Repo.disconnect();
    }

    /**
     * The stand-in's own reset (not part of the real SDK): empties the tree, drops every listener and
     * onDisconnect operation; the seed file, if any, is loaded again by the next getInstance().
     */
    public static void clearAll() {
        Repo.clear();
    }
}
