// Stand-in for the Firebase Realtime Database (a server that can't be had here): writes the server
// would make when this client's connection drops. They are recorded and carried out by
// FirebaseDatabase.goOffline().
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class OnDisconnect {

    private final String path;

    OnDisconnect(String path) {
        this.path = path;
    }

    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        Repo.addOnDisconnect(path, Mapper.toTree(value));
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }
}
