// Stand-in for the Firebase Realtime Database (a server that can't be had here): an error handed to
// onCancelled / onComplete. The in-memory tree only reports exceptions thrown by transaction handlers.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    @NonNull
    public static DatabaseError fromException(@NonNull Throwable e) {
        return new DatabaseError("User code called from the Firebase Database runloop threw an exception:\n" + e);
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public DatabaseException toException() {
        return new DatabaseException(message);
    }

    @NonNull
    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
