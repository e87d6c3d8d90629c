/*
 * Subclasses supply only onDataChange; when Firebase cancels the listener, for instance on a
 * denied read, nothing runs and no data arrives.
 */
package app.zenteno.com.chatmurcianys.activities;

import androidx.annotation.NonNull;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/** A value listener that ignores cancellation. */
abstract class ValueListener implements ValueEventListener {
    @Override
    public void onCancelled(@NonNull DatabaseError error) {
    }
}
