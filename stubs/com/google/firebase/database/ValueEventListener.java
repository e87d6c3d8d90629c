// Stand-in for the Firebase Realtime Database (a server that can't be had here): listener for a
// location's whole value, called on the main looper.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
