/*
 * Gives empty bodies for the change, removal, move and cancel callbacks of a Firebase child
 * listener, so a subclass writes only onChildAdded, which stays abstract, plus any of these it
 * overrides.
 */
package app.zenteno.com.chatmurcianys.activities;

import androidx.annotation.NonNull;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

/** A child listener for the events a caller needs; the others are ignored. */
abstract class ChildListener implements ChildEventListener {
    @Override
    public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
    }

    @Override
    public void onChildRemoved(@NonNull DataSnapshot snapshot) {
    }

    @Override
    public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {
    }

    /**
     * A cancelled listener is dropped without any report unless a subclass overrides this.
     */
    @Override
    public void onCancelled(@NonNull DatabaseError error) {
    }
}
