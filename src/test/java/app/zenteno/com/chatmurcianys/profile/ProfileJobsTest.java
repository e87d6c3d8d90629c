/*
 * Drives EditRoleActivity in three setups: an e-mail account's own profile, a phone account's own
 * profile without an e-mail, and an admin's role in one group opened with a profile, group id and
 * role. Each step types into views or dialogs, clicks an update button, and lets work finish with
 * idle. The test then reads the stored paths and the latest toast. The helper me signs in and
 * seeds info whose name_change is "no", which the rename test expects to become "yes".
 */
package app.zenteno.com.chatmurcianys.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.EditRoleActivity;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;

public class ProfileJobsTest extends AppTestBase {

    private String me() {
        String me = signIn("ann@x.example", "secret1");
        Map<String, Object> info = new HashMap<>();
        info.put("name", "Ann");
        info.put("email", "ann@x.example");
        info.put("name_change", "no");
        put("Users/" + me + "/info", info);
        return me;
    }

    /** Job 9: a first rename is stored with its lower-case copy and locks the name; social links are saved. */
    @Test
    public void renameOnceAndSaveSocialLink() {
        String me = me();
        // DrawerActivity's mnu_profile
        EditRoleActivity activity = launch(EditRoleActivity.class, new Intent(context, EditRoleActivity.class).putExtra("uid", me));
        activity.findViewById(R.id.editRole_etName).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // The rename dialog's EditText is found by searching its window's view tree for the first
        // one.
        first(rename.getWindow().getDecorView(), EditText.class).setText("Ann Lee");
        ((AlertDialog) rename).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ann Lee", read("Users/" + me + "/info/name"));
        // The lower-case copy is stored beside the name, so "Ann Lee" becomes "ann lee".
        assertEquals("ann lee", read("Users/" + me + "/info/lowCaseName"));
        assertEquals("yes", read("Users/" + me + "/info/name_change"));
        activity.findViewById(R.id.editRole_etName).performClick();
        // After the single allowed rename, clicking the name opens no new dialog, so the latest
        // dialog is still the old one.
        assertSame(rename, ShadowDialog.getLatestDialog());
        ((EditText) activity.findViewById(R.id.editRole_etFb)).setText("annlee");
        activity.findViewById(R.id.editRole_btnUpdateFb).performClick();
        idle();
        // The link path repeats the user's id twice when someone edits their own profile.
        assertEquals("annlee", read("social/" + me + "/" + me + "/fb"));
        // "Update info" saves the description and every link at once
        ((EditText) activity.findViewById(R.id.editRole_etDesc)).setText("Singer");
        ((EditText) activity.findViewById(R.id.editRole_etTw)).setText("ann_tw");
        activity.findViewById(R.id.editRole_btnUpdateInfo).performClick();
        idle();
        assertEquals("Singer", read("desc/" + me + "/" + me));
        assertEquals("ann_tw", read("social/" + me + "/" + me + "/tw"));
        // The fb link saved earlier survives the all-at-once update.
        assertEquals("annlee", read("social/" + me + "/" + me + "/fb"));
        assertEquals("Information updated", ShadowToast.getTextOfLatestToast());
        // The loader is hidden again once the update has finished.
        assertEquals(View.GONE, activity.findViewById(R.id.editRole_inLoader).getVisibility());
    }

    /** Job 9: a phone account whose info holds no e-mail opens its profile, with the e-mail row disabled. */
    @Test
    public void phoneProfileWithoutEmailOpens() {
        // Signs in with a phone number, so the account has no e-mail. Only a name is seeded under
        // info.
        String me = FirebaseAuth.getInstance().signInAccount("+34600111222").getUid();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uid", me).commit();
        put("Users/" + me + "/info/name", "Ann");
        // DrawerActivity's mnu_profile
        EditRoleActivity activity = launch(EditRoleActivity.class, new Intent(context, EditRoleActivity.class).putExtra("uid", me));
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.editRole_etName)).getText().toString());
        // The e-mail row stays on screen but is disabled.
        assertFalse(activity.findViewById(R.id.editRole_tlEmail).isEnabled());
    }

    /** Job 10: an admin's description and role name for one group are stored under that group. */
    @Test
    public void groupRoleDescriptionIsStoredPerGroup() {
        String me = me();
        // The role name is seeded under admin/g1, so the screen starts from "Ann".
        put("admin/g1/" + me + "/name", "Ann");
        User profile = new User();
        profile.setUserId(me);
        profile.setName("Ann");
        // RolesDialogFragment's edit item
        Intent edit = new Intent(context, EditRoleActivity.class)
                .putExtra("userProfile", profile).putExtra("groupId", "g1").putExtra("role", DialogRole.ADMIN);
        EditRoleActivity activity = launch(EditRoleActivity.class, edit);
        ((EditText) activity.findViewById(R.id.editRole_etDesc)).setText("Night host");
        activity.findViewById(R.id.editRole_btnUpdateDesc).performClick();
        idle();
        // The group description is keyed by group id and then user id, not by the user's id twice.
        assertEquals("Night host", read("desc/g1/" + me));
        ((EditText) activity.findViewById(R.id.editRole_etName)).setText("DJ Ann");
        activity.findViewById(R.id.editRole_btnUpdateName).performClick();
        idle();
        assertEquals("DJ Ann", read("admin/g1/" + me + "/name"));
        assertEquals("Information updated", ShadowToast.getTextOfLatestToast());
        // Reopening with the same intent shows the stored role name. The account name under Users
        // stays "Ann".
        activity = launch(EditRoleActivity.class, edit);
        assertEquals("DJ Ann", ((EditText) activity.findViewById(R.id.editRole_etName)).getText().toString());
        assertEquals("Ann", read("Users/" + me + "/info/name"));
    }
}
