// Stand-in for the Firebase Realtime Database (a server that can't be had here): a location in the
// in-memory tree. Writes go to the tree at once, fire the listeners on the main looper and complete
// their Task there.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    DatabaseReference(String path) {
        super(path);
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        return new DatabaseReference(Repo.join(path, Repo.normalize(pathString)));
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    @Nullable
    public DatabaseReference getParent() {
        return path.isEmpty() ? null
                : new DatabaseReference(path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "");
    }

    /** A child with a unique key: 8 characters of time then 12 random ones, so keys sort by creation time. */
    @NonNull
    public DatabaseReference push() {
        char[] id = new char[20];
        synchronized (lastRandom) {
            long now = System.currentTimeMillis();
            if (now == lastPushTime) {
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) {
                    lastRandom[i--] = 0;
                }
                if (i >= 0) {
                    lastRandom[i]++;
                }
            } else {
                for (int i = 0; i < 12; i++) {
                    lastRandom[i] = random.nextInt(64);
                }
            }
            lastPushTime = now;
            for (int i = 7; i >= 0; i--) {
                id[i] = PUSH_CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            for (int i = 0; i < 12; i++) {
                id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
            }
        }
        return child(new String(id));
    }

    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        return Repo.write(path, Mapper.toTree(value));
    }

    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        Map<String, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(Repo.join(path, Repo.normalize(e.getKey())), Mapper.toTree(e.getValue()));
        }
        return Repo.write(writes);
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Runs the handler on the current data and writes its result, atomically; onComplete follows on the main looper. */
    public void runTransaction(@NonNull final Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        final Object after;
        synchronized (Repo.LOCK) {
            try {
                MutableData data = new MutableData(Repo.get(path));
                Transaction.Result result = handler.doTransaction(data);
                if (result != null) {
                    Repo.write(path, result.data.node);
                    committed = true;
                }
            } catch (RuntimeException e) {
                error = DatabaseError.fromException(e);
            }
            after = Repo.get(path);
        }
        final DatabaseError err = error;
        final boolean done = committed;
        Repo.post(() -> handler.onComplete(err, done, new DataSnapshot(DatabaseReference.this, after)));
    }

    @NonNull
    public OnDisconnect onDisconnect() {
        return new OnDisconnect(path);
    }
}
