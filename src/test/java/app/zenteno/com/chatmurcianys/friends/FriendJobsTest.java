/*
 * Tests ViewAddFriendActivity. Confirming a friend request in FriendActionDialog writes the
 * request under both users and records a PENDING relation. Recreating the activity while the
 * dialog is open drops the dialog. Each test opens the screen with the extras a search result
 * passes to it.
 */
package app.zenteno.com.chatmurcianys.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.chat.dialog.FriendActionDialog;
import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewAddFriendActivity;

public class FriendJobsTest extends AppTestBase {

    /** Job 29: from a search result's profile, a friend request goes to the other user. */
    @Test
    public void profileSendsFriendRequest() {
        // Signing bob in first creates his account and id; signing out and then signing in as ann
        // leaves ann as the current user, who sends the request.
        String bob = signIn("bob@x.example", "secret1");
        FirebaseAuth.getInstance().signOut();
        String ann = signIn("ann@x.example", "secret1");
        profile(bob, "Bob");
        profile(ann, "Ann");
        // the intent FriendSearchAdapter builds for a search result
        ViewAddFriendActivity activity = launch(ViewAddFriendActivity.class,
                new Intent(context, ViewAddFriendActivity.class).putExtra("relationshipType", "addFriend")
                        .putExtra("name", "Bob").putExtra("email", "bob@x.example").putExtra("lowCaseName", "bob")
                        .putExtra("friendId", bob).putExtra("userId", ann));
        activity.findViewById(R.id.addFriend_btnAddFriend).performClick();
        idle();
        // The confirmation sheet is looked up by its fragment tag, dialog.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof FriendActionDialog);
        dialog.getView().findViewById(R.id.mngFriend_btnYes).performClick();
        idle();
        // The request is recorded as received on bob's side and as sent on ann's side.
        assertNotNull(read("Users/" + bob + "/FriendRequests/Received/" + ann));
        assertNotNull(read("Users/" + ann + "/FriendRequests/Sent/" + bob));
        // The relation is keyed sender first, then recipient.
        assertEquals("PENDING", read("relation/" + ann + "/" + bob));
    }

    /** Job 29: turning the screen with the friend sheet open closes the sheet instead of crashing. */
    @Test
    public void friendSheetClosesOnRecreation() {
        // Only ann has an account; bob is just the literal id bob with a profile.
        String ann = signIn("ann@x.example", "secret1");
        profile("bob", "Bob");
        ActivityController<ViewAddFriendActivity> controller = Robolectric.buildActivity(ViewAddFriendActivity.class,
                new Intent(context, ViewAddFriendActivity.class).putExtra("relationshipType", "addFriend")
                        .putExtra("name", "Bob").putExtra("email", "bob@x.example").putExtra("lowCaseName", "bob")
                        .putExtra("friendId", "bob").putExtra("userId", ann)).setup();
        idle();
        controller.get().findViewById(R.id.addFriend_btnAddFriend).performClick();
        idle();
        // Recreation stands in for turning the screen while the sheet is open.
        controller.recreate();
        idle();
        // The recreated activity holds no fragment under the tag, so the sheet did not come back.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
