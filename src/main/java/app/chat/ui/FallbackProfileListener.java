/*
 * Second step of profile loading, used when Users/{id}/info reads as null. It reads the whole
 * Users/{id} node once, copies the email, name, lowercase name and image into the fragment's
 * currentUser, and writes that object to the info path held by ProfileLoadListener.
 */
package app.chat.ui;

import app.zenteno.com.chatmurcianys.classes.User;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class FallbackProfileListener implements ValueEventListener {

    final ProfileLoadListener loader;

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        if (dataSnapshot.exists()) {
            User um = dataSnapshot.getValue(User.class);
            if (um != null) {

                if (um.getProfile_Image() != null) {

                    loader.fragment.currentUser = new User(um.getEmail(), um.getName(),  um.getLowCaseName(), um.getProfile_Image());
                } else {
                    loader.fragment.currentUser = new User(um.getEmail(), um.getName(),  um.getLowCaseName(), null);
                }
                // Writing through profileRef fills the info node, which makes
                // ProfileLoadListener's live listener fire again, this time with data.
                loader.profileRef.setValue(loader.fragment.currentUser);
            }
        }

    }

    /**
     * Errors are ignored, so currentUser keeps its previous value.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    FallbackProfileListener(ProfileLoadListener loader) {
        this.loader = loader;
    }
}
