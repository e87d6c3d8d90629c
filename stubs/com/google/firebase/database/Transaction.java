// Stand-in for the Firebase Realtime Database (a server that can't be had here): transaction types; a
// transaction runs once on the current data of the in-memory tree and is never retried.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Transaction {

    private Transaction() {
    }

    public interface Handler {
        @NonNull
        Result doTransaction(@NonNull MutableData currentData);

        void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData);
    }

    /** The data a handler commits. */
    public static class Result {
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }

    @NonNull
    public static Result success(@NonNull MutableData resultData) {
        return new Result(resultData);
    }
}
