package app.zenteno.com.chatmurcianys.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.EditRoleActivity;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;

public class ProfileJobsTest extends AppTestBase {

    private static EditText field(View root) {
        if (root instanceof EditText) return (EditText) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = field(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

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
        field(rename.getWindow().getDecorView()).setText("Ann Lee");
        ((AlertDialog) rename).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ann Lee", read("Users/" + me + "/info/name"));
        assertEquals("ann lee", read("Users/" + me + "/info/lowCaseName"));
        assertEquals("yes", read("Users/" + me + "/info/name_change"));
        activity.findViewById(R.id.editRole_etName).performClick();
        assertSame(rename, ShadowDialog.getLatestDialog());
        ((EditText) activity.findViewById(R.id.editRole_etFb)).setText("annlee");
        activity.findViewById(R.id.editRole_btnUpdateFb).performClick();
        idle();
        assertEquals("annlee", read("social/" + me + "/" + me + "/fb"));
    }

    /** Job 10: an admin's description for one group is stored under that group. */
    @Test
    public void groupRoleDescriptionIsStoredPerGroup() {
        String me = me();
        put("admin/g1/" + me + "/name", "Ann");
        User profile = new User();
        profile.setUserId(me);
        profile.setName("Ann");
        // RolesDialogFragment's edit item
        EditRoleActivity activity = launch(EditRoleActivity.class, new Intent(context, EditRoleActivity.class)
                .putExtra("userProfile", profile).putExtra("groupId", "g1").putExtra("role", DialogRole.ADMIN));
        ((EditText) activity.findViewById(R.id.editRole_etDesc)).setText("Night host");
        activity.findViewById(R.id.editRole_btnUpdateDesc).performClick();
        idle();
        assertEquals("Night host", read("desc/g1/" + me));
    }
}
