/*
 * Shows a bottom sheet that confirms adding, removing or quitting a group role for one user, then
 * records the change in Firebase Realtime Database. onViewCreated fills in missing ids, finds the
 * views, builds the database references and loads the user if none was passed, then updateUi picks
 * the texts from roleType and action. On confirm, ADD writes a Role record under
 * roleType/groupId/userId and then sets the flag role/userId/groupId/roleType to true. Any other
 * action removes that record and then sets the flag to false. Each path ends with a dismiss, after
 * either a callback with the success text or an error toast.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.Role;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;

import app.zenteno.com.chatmurcianys.interfaces.ActionCallback;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ChangeRoleDialog extends BottomSheetDialogFragment {

    //UI
    private Context context;
    private View rootView, loaderView;
    private Button closeButton, confirmButton, cancelButton;
    private TextView titleView, descView, messageView;
    private GridLayout roleDescGrid;
    //Data
    private String hirerId;
    /**
     * Id of the user whose role changes, used in both the group entry path and the flag path.
     */
    private String userId;
    private String groupId;
    /**
     * Serves as the top-level database node for group role entries, as the key of the flag under
     * role/userId/groupId, and as the switch that picks texts in updateUi.
     */
    private String roleType;
    /**
     * Built in updateUi and handed to the callback together with action once the flag write
     * succeeds.
     */
    private String successText;
    private DatabaseReference rootRef;
    /**
     * Points at roleType/groupId; each user's role entry is its userId child.
     */
    private DatabaseReference groupRef;
    /**
     * Root of the per-user flags, addressed as role/userId/groupId/roleType.
     */
    private DatabaseReference rolesRef;
    /**
     * Supplies the name and image; when it is null at view creation, loadUser reads it from the
     * database.
     */
    private User user;
    /**
     * Any value other than ADD takes the removal path on confirm, and updateUi gives the quit
     * title to any value that is neither ADD nor REMOVE.
     */
    private ReportType action;
    private ActionCallback callback;

    /**
     * With this constructor every argument stays null, so resolveArgs can fill only hirerId and
     * the dialog dismisses itself because userId and groupId are missing.
     */
    public ChangeRoleDialog() { }

    /**
     * The arguments are stored directly in fields; a null user is loaded later in initUser.
     */
    public ChangeRoleDialog(String hirerId, String userId, String groupId,
                            String roleType, @Nullable User user, ReportType type,
                            ActionCallback callback) {
        this.hirerId = hirerId;
        this.userId = userId;
        this.groupId = groupId;
        this.roleType = roleType;
        this.user = user;
        this.action = type;
        this.callback = callback;
    }

    public static ChangeRoleDialog newInstance(String hirerId, String userId, String groupId,
                                     String roleType, User user, ReportType type,
                                     ActionCallback callback) {
        return new ChangeRoleDialog(hirerId, userId, groupId, roleType, user, type, callback);
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialogTheme;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for string and resource lookups in the later steps.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Prevent inflating if it's already inflated
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_add_role_dialog, container, false);
        }

        // When a container is given, its context replaces the one saved in onAttach.
        if (container != null)
            context = container.getContext();

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // resolveArgs has to run first because the references and reads below need the ids, and
        // initRefs has to come before initUser because loadUser reads through rootRef.
        resolveArgs();
        // resolveArgs has already called dismiss in this case; returning here keeps database paths
        // from being built with null ids.
        if (hirerId == null || userId == null || groupId == null) return;
        findViews();
        initRefs();
        initUser();
        setClickListeners();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Moves the sheet to the half-expanded state when it is shown.
        dialog.setOnShowListener(ChangeRoleDialog::expandBottomSheet);
        return dialog;
    }

    private void resolveArgs() {
        // The stored id is tried first, and the Firebase uid is used only when the stored one is
        // empty. getUid can still return null, and the check below catches that.
        if (hirerId == null) {
            hirerId = AppUtils.getStoredUserId(context);
            if (hirerId.isEmpty()) {
                hirerId = FirebaseAuth.getInstance().getUid();
            }
        }

        if (hirerId == null || userId == null || groupId == null) {
            dismiss();
        }
    }

    private void initUser() {
        if (user == null) {
            loadUser(action);
        }else {
            updateUi();
        }
    }

    // Reads the user from the role entry; falls back to the user's info node when none exists
    private void loadUser(ReportType currentOption) {

        // For ADD the user has no role entry yet, so the profile comes from Users/userId/info; a
        // missing node shows an error and closes the dialog.
        if (currentOption == ReportType.ADD) {
            rootRef.child("Users").child(userId).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists() && snapshot.getValue() != null) {
                        user = snapshot.getValue(User.class);
                        updateUi();
                    } else {
                        Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            });
        } else {
            // This branch reads the existing role entry. When that entry is empty it calls the ADD
            // branch, which never recurses again, so at most two reads happen.
            rootRef.child(roleType).child(groupId).child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists() && snapshot.getValue() != null) {
                        user = snapshot.getValue(User.class);
                        updateUi();
                    } else {
                        loadUser(ReportType.ADD);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            });
        }

    }

    private void initRefs() {
        FirebaseDatabase rootDb = FirebaseDatabase.getInstance();
        rootRef = rootDb.getReference();
        // groupRef depends on roleType and groupId, so both must be set before this runs.
        groupRef = rootDb.getReference().child(roleType).child(groupId);
        rolesRef = rootDb.getReference().child("role");
    }

    private void setClickListeners() {
        closeButton.setOnClickListener(this::onCloseClick);
        confirmButton.setOnClickListener(this::onYesClick);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    private void findViews() {
        closeButton = rootView.findViewById(R.id.addRole_btnClose);
        confirmButton = rootView.findViewById(R.id.addRole_btnYes);
        cancelButton = rootView.findViewById(R.id.addRole_btnNo);
        titleView = rootView.findViewById(R.id.addRole_tvTitle);
        descView = rootView.findViewById(R.id.addRole_tvDesc);
        messageView = rootView.findViewById(R.id.addRole_tvMsg);
        roleDescGrid = rootView.findViewById(R.id.addRole_glRoleDesc);
        loaderView = rootView.findViewById(R.id.addRole_inLoader);
        TextView loaderDesc = loaderView.findViewById(R.id.alertLoader_tvMsg);
        // The loader stays hidden until a confirm click shows it.
        loaderDesc.setText(context.getString(R.string.please_wait));
    }

    private void updateUi() {

        String name = user.getName();
        String title = "";
        List<String> roleItems = null;
        String description = "";

        // For example, roleType "admin" with action REMOVE gives the remove_admin title,
        // confirm_remove_admin and success_admin_removed each formatted with the user's name. With
        // QUIT, both the confirm and success texts take no name argument. Any roleType other than
        // owner, admin or mod falls to the default branch.
        switch (roleType) {
            case "owner":
                title =  context.getString(action == ReportType.ADD ? R.string.add_owner :
                        action == ReportType.REMOVE ? R.string.remove_owner : R.string.quit_owner);
                roleItems = Arrays.asList(context.getResources().getStringArray(R.array.owner_radio_role));
                description = (action == ReportType.QUIT ? context.getString(R.string.confirm_quit_owner) :
                        context.getString( action == ReportType.ADD ? R.string.confirm_add_owner : R.string.confirm_remove_owner, name));
                successText = (action == ReportType.QUIT ? context.getString(R.string.success_owner_quit) :
                        context.getString( action == ReportType.ADD ? R.string.success_owner_added : R.string.success_owner_removed, name));
                break;

            case "admin":
                title =  context.getString(action == ReportType.ADD ? R.string.add_admins :
                        action == ReportType.REMOVE ? R.string.remove_admin : R.string.quit_admin);
                roleItems = Arrays.asList(context.getResources().getStringArray(R.array.admin_radio_role));
                description = (action == ReportType.QUIT ? context.getString(R.string.confirm_quit_admin) :
                        context.getString( action == ReportType.ADD ? R.string.confirm_add_admin : R.string.confirm_remove_admin, name));
                successText = (action == ReportType.QUIT ? context.getString(R.string.success_admin_quit) :
                        context.getString( action == ReportType.ADD ? R.string.success_admin_added : R.string.success_admin_removed, name));
                break;

            case "mod":
                title =  context.getString(action == ReportType.ADD ? R.string.add_mods :
                        action == ReportType.REMOVE ? R.string.remove_mod : R.string.quit_mod);
                roleItems = Arrays.asList(context.getResources().getStringArray(R.array.mod_radio_role));
                description = (action == ReportType.QUIT ? context.getString(R.string.confirm_quit_mod) :
                        context.getString( action == ReportType.ADD ? R.string.confirm_add_mod : R.string.confirm_remove_mod, name));
                successText = (action == ReportType.QUIT ? context.getString(R.string.success_mod_quit) :
                        context.getString( action == ReportType.ADD ? R.string.success_mod_added : R.string.success_mod_removed, name));
                break;

            default:
                title =  context.getString(action == ReportType.ADD ? R.string.add_dj :
                        action == ReportType.REMOVE ? R.string.remove_dj : R.string.quit_dj);
                roleItems = Arrays.asList(context.getResources().getStringArray(R.array.dj_radio_role));
                description = (action == ReportType.QUIT ? context.getString(R.string.confirm_quit_dj) :
                        context.getString( action == ReportType.ADD ? R.string.confirm_add_dj : R.string.confirm_remove_dj, name));
                successText = (action == ReportType.QUIT ? context.getString(R.string.success_dj_quit) :
                        context.getString( action == ReportType.ADD ? R.string.success_dj_added : R.string.success_dj_removed, name));
                break;

        }

        titleView.setText(title);

        // Only ADD lists what the role grants; the other actions hide the description and the
        // grid.
        if (action == ReportType.ADD) {
            descView.setText(getString(R.string.role_info, user.getName()));
            // Clearing first keeps bullets from doubling when updateUi runs again on the reused
            // root view.
            roleDescGrid.removeAllViews();
            for (String roleItem : roleItems) {
                addBulletText(roleItem);
            }
        }else {
            descView.setVisibility(View.GONE);
            roleDescGrid.setVisibility(View.GONE);
        }

        messageView.setText(description);
    }

    private void addBulletText(String text) {
        // Inflated without a parent so that the grid's addView attaches it with the grid's own
        // layout params.
        TextView textView = (TextView) View.inflate(context, R.layout.list_bullet_text, null);
        textView.setText(text);
        roleDescGrid.addView(textView);
    }

    private void onCloseClick(View view) { dismiss(); }

    private void onCancelClick(View view) { dismiss(); }

    private void onYesClick(View view) {
        // While the writes run, back presses and outside taps no longer close the sheet and the
        // close button is disabled.
        setCancelable(false);
        closeButton.setEnabled(false);
        loaderView.setVisibility(View.VISIBLE);

        // The two write chains run in opposite orders: adding writes the group entry before the
        // flag, and removal deletes the entry before the flag update.
        if (action == ReportType.ADD) saveRole();
        else removeFromGroup();

    }

    private void saveRole() {
        Role role = new Role();
        // When the user has no name the literal "admin" is stored, and the image falls back to the
        // profile image field when img is null.
        String name = user.getName() != null ? user.getName() : "admin";
        String img = user.getImg() != null ? user.getImg() : user.getProfile_Image();
        // Milliseconds since the epoch at the moment of confirming.
        long date = new Date().getTime();
        role.setName(name);
        role.setDate(date);
        role.setImg(img);
        role.setHirer(hirerId);

        // The flag under role is written only after this write succeeds, in onGroupAdded.
        groupRef.child(userId).setValue(role)
                .addOnCompleteListener(this::onGroupAdded);
    }

    private void removeFromGroup() {
        // Deleting the entry is followed, on success, by setting the flag to false in
        // onGroupRemoved.
        groupRef.child(userId).removeValue()
                .addOnCompleteListener(this::onGroupRemoved);
    }

    /**
     * Last step of the add path. It hides the loader, then either passes successText and action to
     * the callback or shows a toast, and it dismisses in both cases.
     */
    private void onFlagSet(Task<Void> task) {
        loaderView.setVisibility(View.GONE);
        if (task.isSuccessful()) {
            if (callback != null)
                callback.onSuccess(successText, action);
        } else {
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    private void onGroupAdded(Task<Void> task) {
        // When the group write fails, no flag is written and the dialog closes.
        if (!task.isSuccessful()) {
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        // For example, user "u1" joining group "g1" as "mod" sets role/u1/g1/mod to true.
        rolesRef.child(userId).child(groupId).child(roleType)
                .setValue(true).addOnCompleteListener(this::onFlagSet);
    }

    private void onGroupRemoved(Task<Void> task) {
        if (task.isSuccessful()) {
            // The flag is set to false rather than removed, so the key remains under
            // role/userId/groupId.
            rolesRef.child(userId).child(groupId).child(roleType)
                    .setValue(false).addOnCompleteListener(this::onFlagUpdated);
        } else {
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * Last step of the removal path. The loader is hidden only on success, and the dialog
     * dismisses either way.
     */
    private void onFlagUpdated(Task<Void> task) {
        if (task.isSuccessful()) {
            loaderView.setVisibility(View.GONE);
            if (callback != null)
                callback.onSuccess(successText, action);
        } else {
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    private static void expandBottomSheet(DialogInterface dialog) {
        FrameLayout bottomSheet = ((BottomSheetDialog)dialog).
                findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
