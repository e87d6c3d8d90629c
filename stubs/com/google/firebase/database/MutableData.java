// Stand-in for the Firebase Realtime Database (a server that can't be had here): the data a transaction
// handler reads and replaces; a private copy of the node until the transaction commits.
package com.google.firebase.database;

import androidx.annotation.Nullable;

public class MutableData {

    /** The transaction's node, canonical (see Repo); setValue replaces it. */
    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    @Nullable
    public Object getValue() {
        return Mapper.toPlain(node);
    }

    public void setValue(@Nullable Object value) {
        node = Mapper.toTree(value);
    }
}
