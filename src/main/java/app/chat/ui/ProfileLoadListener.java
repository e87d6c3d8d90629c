/*
 * Live listener on Users/{id}/info that copies the email, name, lowercase name and profile image
 * into a new User held as the fragment's currentUser. When the info node reads as null, it reads
 * the whole user node once through FallbackProfileListener. That listener writes info back, which
 * triggers this listener again.
 */
package app.chat.ui;

import app.zenteno.com.chatmurcianys.classes.User;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

class ProfileLoadListener implements ValueEventListener {

    final PersonalFriendsFragment fragment;
    /**
     * The info path that FallbackProfileListener writes through.
     */
    final DatabaseReference profileRef;

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        User um = dataSnapshot.getValue(User.class);
        if (um != null) {
            // Both branches build the same fields, and a missing image stays null.
            if (um.getProfile_Image() != null) {

                fragment.currentUser = new User(um.getEmail(), um.getName(), um.getLowCaseName(), um.getProfile_Image());
            } else {
                fragment.currentUser = new User(um.getEmail(), um.getName(),  um.getLowCaseName(), null);
            }

        } else {
            // The lookup uses the fragment's currentUserId and database, both set up by initRefs.
            fragment.database.getReference().child("Users").child(fragment.currentUserId).addListenerForSingleValueEvent(new FallbackProfileListener(this));
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    ProfileLoadListener(PersonalFriendsFragment fragment, DatabaseReference profileRef) {
        this.fragment = fragment;
        this.profileRef = profileRef;
    }
}
