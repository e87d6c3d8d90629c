// Stand-in for the Firebase Realtime Database (a server that can't be had here): the unchecked
// exception thrown for invalid paths, keys and values.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
