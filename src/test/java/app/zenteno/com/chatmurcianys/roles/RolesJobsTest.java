package app.zenteno.com.chatmurcianys.roles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.chat.dialog.ReportsDialog;
import app.chat.dialog.RolesDialogFragment;
import app.zenteno.com.chatmurcianys.AppTestBase;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.AddRoleActivity;
import app.zenteno.com.chatmurcianys.classes.Report;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ChatMember;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;
import dialog.ChangeRoleDialog;

public class RolesJobsTest extends AppTestBase {

    private String me;
    private AppCompatActivity host;
    private ActivityController<AppCompatActivity> controller;

    /** I own radio r1 (or am a plain member), where Bob is an admin; the admins' list with the arguments it reads. */
    private Fragment admins(boolean owner) {
        return admins(owner, ChatMember.RADIO);
    }

    /** The same, with the sheet opened for the given kind of chat. */
    private Fragment admins(boolean owner, ChatMember type) {
        me = signIn("ann@x.example", "secret1");
        if (owner) put("role/" + me + "/r1/owner", true);
        put("admin/r1/bob/name", "Bob");
        put("admin/r1/bob/hirer", me);
        put("role/bob/r1/admin", true);
        put("Users/bob/info/name", "Bob");
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host = controller.get();
        host.setTheme(R.style.AppTheme);
        RolesDialogFragment.newInstance("r1", me, type, DialogRole.ADMIN).show(host.getSupportFragmentManager(), "roles");
        idle();
        return host.getSupportFragmentManager().findFragmentByTag("roles");
    }

    private static View bobsRow(Fragment roles) {
        RecyclerView list = roles.getView().findViewById(R.id.roles_rvUsers);
        laidOut(list);
        assertTrue(texts(list).contains("Bob"));
        return list.getChildAt(0);
    }

    /** Opens the row's menu (an AppCompat popup window): the list of the items it offers. */
    private static ListView menu(View row) {
        row.findViewById(R.id.longUser_ibMore).performClick();
        idle();
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        return first(views.get(views.size() - 1), ListView.class);
    }

    /** Opens the row's menu and taps the item with the given id. */
    private static void menuItem(View row, int item) {
        ListView items = menu(row);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                items.performItemClick(items.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("item not offered");
    }

    /** Job 69: the owner sees the admins, dismisses one, and adding new ones opens the role picker. */
    @Test
    public void ownerDismissesAdminAndAddsNew() {
        Fragment roles = admins(true);
        menuItem(bobsRow(roles), R.id.mnuUser_dismissAdmin);
        roles.getChildFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.addRole_btnYes).performClick();
        idle();
        assertNull(read("admin/r1/bob"));
        assertEquals(Boolean.FALSE, read("role/bob/r1/admin"));
        roles.getView().findViewById(R.id.roles_btnAddNew).performClick();
        Intent add = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(AddRoleActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(DialogRole.ADMIN, add.getSerializableExtra("role"));
    }

    /** Job 69: a group's roles sheet, whose tabs have no description lines, lists the admins. */
    @Test
    public void groupRolesSheetListsAdmins() {
        bobsRow(admins(true, ChatMember.GROUP));
    }

    /** Job 69: the roles sheet, rebuilt by the system (as on turning the screen), still lists the admins. */
    @Test
    public void rebuiltRolesSheetListsAdmins() {
        admins(true);
        controller.recreate();
        idle();
        bobsRow(controller.get().getSupportFragmentManager().findFragmentByTag("roles"));
    }

    /** Job 69: the dismiss sheet, rebuilt by the system (as on turning the screen), closes instead of crashing. */
    @Test
    public void rebuiltDismissSheetCloses() {
        me = signIn("ann@x.example", "secret1");
        put("admin/r1/bob/name", "Bob");
        assertNull(shownAndRebuilt(ChangeRoleDialog.newInstance(me, "bob", "r1", "admin", null, ReportType.REMOVE, null), "dialog"));
    }

    /** Job 70: the owner silences a member for good; the silence is stored for the radio. */
    @Test
    public void ownerSilencesMember() {
        Fragment roles = admins(true);
        menuItem(bobsRow(roles), R.id.mnuUser_mute);
        View dialog = roles.getChildFragmentManager().findFragmentByTag("dialog").getView();
        ((RadioGroup) dialog.findViewById(R.id.report_rgOptions)).check(R.id.report_rbForever);
        dialog.findViewById(R.id.report_btnContinue).performClick();
        idle();
        assertNotNull(read("silence/r1/bob"));
    }

    /** Job 70: a timed silence with no time typed stores nothing and takes the loader away again. */
    @Test
    public void timedSilenceWaitsForTime() {
        Fragment roles = admins(true);
        menuItem(bobsRow(roles), R.id.mnuUser_mute);
        View dialog = roles.getChildFragmentManager().findFragmentByTag("dialog").getView();
        ((RadioGroup) dialog.findViewById(R.id.report_rgOptions)).check(R.id.report_rbSelectTime);
        dialog.findViewById(R.id.report_btnContinue).performClick();
        idle();
        assertNull(read("silence/r1/bob"));
        assertEquals(View.GONE, dialog.findViewById(R.id.report_inLoader).getVisibility());
    }

    /** Job 69: a plain member's menu on an admin's row offers only what a member may do there. */
    @Test
    public void memberIsOfferedNoRoleActions() {
        ListView items = menu(bobsRow(admins(false)));
        List<Integer> offered = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            offered.add(((MenuItem) items.getAdapter().getItem(i)).getItemId());
        }
        assertTrue(offered.contains(R.id.mnuUser_viewProfile));
        for (int item : new int[]{R.id.mnuUser_editProfile, R.id.mnuUser_dismissAdmin, R.id.mnuUser_dismissMod,
                R.id.mnuUser_dismissDj, R.id.mnuUser_mute, R.id.mnuUser_ban}) {
            assertFalse(offered.contains(item));
        }
    }

    /** Job 70: the list of sanctions, rebuilt by the system (as on turning the screen), still lists the silenced member. */
    @Test
    public void rebuiltSanctionsListStillLists() {
        me = signIn("ann@x.example", "secret1");
        put("silence/r1/bob", new Report(me, 1000L, 0L));
        put("Users/bob/info/name", "Bob");
        Fragment reports = shownAndRebuilt(ReportsDialog.newInstance("r1", me, ChatMember.RADIO, ReportType.SILENCE), "reports");
        assertTrue(texts(laidOut(reports.getView().findViewById(R.id.reports_rvUsers))).contains("Bob"));
    }

    /** Job 70: the list of sanctions, once closed, no longer follows my role on the radio. */
    @Test
    public void closedSanctionsListStopsFollowingRole() throws Exception {
        me = signIn("ann@x.example", "secret1");
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ReportsDialog reports = ReportsDialog.newInstance("r1", me, ChatMember.RADIO, ReportType.SILENCE);
        reports.show(host.getSupportFragmentManager(), "reports");
        idle();
        assertClosedSheetIgnoresRole(reports);
    }

    /** Job 69: the roles sheet, once closed, no longer follows my role on the radio. */
    @Test
    public void closedRolesSheetStopsFollowingRole() throws Exception {
        assertClosedSheetIgnoresRole((RolesDialogFragment) admins(false));
    }

    /** Closes the sheet, then makes me the radio's owner: the closed sheet's userRole stays as it was, null. */
    private void assertClosedSheetIgnoresRole(DialogFragment sheet) throws Exception {
        sheet.dismiss();
        idle();
        put("role/" + me + "/r1/owner", true);
        Field role = sheet.getClass().getDeclaredField("userRole");
        role.setAccessible(true);
        assertNull(role.get(sheet));
    }
}
