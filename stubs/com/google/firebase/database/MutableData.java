// Stand-in for the Firebase Realtime Database (a server that can't be had here): the data a transaction
// handler reads and replaces; a private copy of the node until the transaction commits.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MutableData {

    /** root[0] is the transaction's whole node, shared with the children handed out by child(). */
    final Object[] root;
    private final String path;

    MutableData(Object node) {
        this(new Object[]{node}, "");
    }

    private MutableData(Object[] root, String path) {
        this.root = root;
        this.path = path;
    }

    @Nullable
    public Object getValue() {
        return Mapper.toPlain(Repo.child(root[0], path));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(@NonNull Class<T> valueType) {
        return (T) Mapper.convert(Repo.child(root[0], path), valueType);
    }

    public void setValue(@Nullable Object value) {
        root[0] = Repo.put(root[0], Repo.segments(path), 0, Mapper.toTree(value));
    }

    @NonNull
    public MutableData child(@NonNull String path) {
        return new MutableData(root, Repo.join(this.path, Repo.normalize(path)));
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    @Override
    public String toString() {
        return "MutableData { key = " + getKey() + ", value = " + Repo.child(root[0], path) + " }";
    }
}
