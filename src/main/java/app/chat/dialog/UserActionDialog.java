package app.chat.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.EditRoleActivity;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Role;
import app.zenteno.com.chatmurcianys.classes.Social;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.ChatMember;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.FriendStatus;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;

import app.zenteno.com.chatmurcianys.interfaces.ActionCallback;
import dialog.ChangeRoleDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

/**
 * Bottom sheet that shows a chat user's profile, socials and roles, together with the friend,
 * role and moderation actions available to the viewer.
 *
 * @see BottomSheetDialogFragment
 */
public class UserActionDialog extends BottomSheetDialogFragment {

    private ChatMember chatMember;
    String viewerUid;
    private String targetUid;
    User user;
    /**
     * friendStatus and user are package-private so FriendActionListener can read them.
     */
    FriendStatus friendStatus;
    private Role viewerRole;
    private Role userRole;
    private String groupId;

    private FirebaseDatabase database;
    private DatabaseReference desc;
    private DatabaseReference social;
    private DatabaseReference role;
    private ValueEventListener roleValueListener;
    private final List<DatabaseReference> listenedRefs = new ArrayList<>();
    private final List<ValueEventListener> valueListeners = new ArrayList<>();
    /**
     * role_type may be null until it is derived from the target's role record.
     */
    private DialogRole role_type;
    /**
     * This is set on the first viewer-role callback so that the target's data is loaded only once.
     */
    private boolean roleLoaded;

    private ImageView image;
    private RecyclerView gallery;
    private TextView name, country, desc_tv;

    private Button close;
    private LinearLayout options;
    /**
     * These indices must match the order of the Button children in the options layout.
     * setupButtons stores the children by position, and every lookup through buttons.get(index)
     * relies on that order.
     */
    private final int iProfile = 0, iFriend = 1, iAdmin = 2, iMod = 3, iDj = 4, iSilence = 5, iReport = 6,
            iBlock = 7, iBan = 8;
    private List<Button> buttons = new ArrayList<>();
    private View rootView, roles, social_llayout, loader;

    Context context;

    /**
     * Creates an empty dialog.
     */
    public UserActionDialog() {
    }

    /**
     * Basic constructor.
     *
     * <p>Creates the dialog with an explicitly provided friend status, target user and group.</p>
     *
     * @param context The activity context used to create the dialog.
     * @param viewerUid The UID of the current user.
     * @param friendStatus The friend status between the viewer and the target user.
     * @param targetUid The UID of the user being shown.
     * @param user The user profile object associated with the target user.
     * @param groupId The group ID associated with this dialog.
     */
    public UserActionDialog(Context context, String viewerUid, FriendStatus friendStatus, String targetUid, User user,
                            String groupId) {
        this.context = context;
        this.viewerUid = viewerUid;
        this.friendStatus = friendStatus;
        this.targetUid = targetUid;
        this.user = user;
        this.groupId = groupId;
    }

    /**
     * Creates a dialog in a group context.
     *
     * <p>When {@code chatMember} is not null the viewer's role in the group is loaded.</p>
     *
     * @param context The activity context used to create the dialog.
     * @param viewerUid The UID of the current user.
     * @param friendStatus The friend status between the viewer and the target user.
     * @param groupId The group ID associated with this dialog.
     * @param chatMember The group context object; when not null the group roles are loaded.
     * @param targetUid The UID of the user being shown.
     * @param user The user profile object associated with the target user.
     * @param role_type The dialog role type used to resolve target user data.
     */
    public UserActionDialog(Context context, String viewerUid, FriendStatus friendStatus,
                            String groupId, ChatMember chatMember, String targetUid, User user, DialogRole role_type) {
        this.context = context;
        this.viewerUid = viewerUid;
        this.friendStatus = friendStatus;
        this.groupId = groupId;
        this.chatMember = chatMember;
        this.targetUid = targetUid;
        this.user = user;
        this.role_type = role_type;
    }

    /**
     * Creates a dialog in a group context with the viewer's role already known.
     *
     * @param context The activity context used to create the dialog.
     * @param viewerUid The UID of the current user.
     * @param viewerRole The role of the current viewer.
     * @param friendStatus The friend status between the viewer and the target user.
     * @param groupId The group ID associated with this dialog.
     * @param chatMember The group context object; when not null the group roles are loaded.
     * @param targetUid The UID of the user being shown.
     * @param user The user profile object associated with the target user.
     * @param role_type The dialog role type used to resolve target user data.
     */
    public UserActionDialog(Context context, String viewerUid, Role viewerRole, FriendStatus friendStatus,
                            String groupId, ChatMember chatMember, String targetUid, User user, DialogRole role_type) {
        this.context = context;
        this.viewerUid = viewerUid;
        this.viewerRole = viewerRole;
        this.friendStatus = friendStatus;
        this.groupId = groupId;
        this.chatMember = chatMember;
        this.targetUid = targetUid;
        this.user = user;
        this.role_type = role_type;
    }

    /**
     * Factory for a group dialog with a known viewer role.
     *
     * @param context The activity context used to create the dialog.
     * @param viewerUid The UID of the current user.
     * @param viewerRole The role of the current viewer.
     * @param friendStatus The friend status between the viewer and the target user.
     * @param groupId The group ID associated with this dialog.
     * @param chatMember The group context object; when not null the group roles are loaded.
     * @param targetUid The UID of the user being shown.
     * @param user The user profile object associated with the target user.
     * @param role_type The dialog role type used to resolve target user data.
     * @return The created {@link UserActionDialog} instance.
     */
    public static UserActionDialog newInstance(Context context, String viewerUid, Role viewerRole, FriendStatus friendStatus,
                                               String groupId, ChatMember chatMember, String targetUid, User user, DialogRole role_type) {
        // The arguments are kept only in fields, not in fragment arguments.
        return new UserActionDialog(context, viewerUid, viewerRole, friendStatus, groupId, chatMember, targetUid, user, role_type);
    }

    /**
     * Factory for the basic user action dialog.
     *
     * @param context The activity context used to create the dialog.
     * @param viewerUid The UID of the current user.
     * @param friendStatus The friend status between the viewer and the target user.
     * @param targetUid The UID of the user being shown.
     * @param user The user profile object associated with the target user.
     * @param groupId The group ID associated with this dialog.
     * @return The created {@link UserActionDialog} instance.
     */
    public static UserActionDialog newInstance(Context context, String viewerUid, FriendStatus friendStatus,
                                               String targetUid, User user, String groupId) {
        return new UserActionDialog(context, viewerUid, friendStatus, targetUid, user, groupId);
    }

    /**
     * Factory for a chat group dialog.
     *
     * @param context The activity context used to create the dialog.
     * @param viewerUid The UID of the current user.
     * @param friendStatus The friend status between the viewer and the target user.
     * @param groupId The group ID associated with this dialog.
     * @param chatMember The group context object; when not null the group roles are loaded.
     * @param targetUid The UID of the user being shown.
     * @param user The user profile object associated with the target user.
     * @param role_type The dialog role type used to resolve target user data.
     * @return The created {@link UserActionDialog} instance.
     */
    public static UserActionDialog newInstance(Context context, String viewerUid, FriendStatus friendStatus,
                                               String groupId, ChatMember chatMember, String targetUid, User user, DialogRole role_type) {
        return new UserActionDialog(context, viewerUid, friendStatus, groupId, chatMember, targetUid, user, role_type);
    }

    /**
     * Captures the dialog context.
     *
     * @param context The host context provided by the dialog lifecycle.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The attached context replaces any context passed to the constructor.
        this.context = context;
    }

    /**
     * Inflates the dialog layout.
     *
     * @param inflater The layout inflater.
     * @param container The parent view group.
     * @param savedInstanceState The saved state bundle.
     * @return The inflated dialog view.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root view is inflated once and reused on later onCreateView calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_profile_dialog, container, false);
        }

        // The container's context takes priority over the one stored earlier.
        if (container != null) {
            context = container.getContext();
        }

        return rootView;
    }

    /**
     * Initializes the view references and starts loading dialog data.
     *
     * <p>First resolves the viewer UID, then binds UI references and data sources.</p>
     *
     * @param view The dialog root view.
     * @param savedInstanceState The saved state bundle.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // UIDs are resolved first because the database paths need viewerUid. Views are bound
        // before loading because the data callbacks write into them.
        resolveUids();
        if (viewerUid == null || targetUid == null) {
            return;
        }
        bindViews();
        loadData();
    }

    /**
     * Resolves the effective viewer UID and dismisses the dialog when the viewer or target UID is missing.
     */
    private void resolveUids() {
        // When no viewer UID is passed in, the stored app UID is tried first, and the auth UID is
        // used when that is empty.
        if (viewerUid == null) {
            viewerUid = AppUtils.getUid(context);
            if (viewerUid.isEmpty()) {
                viewerUid = FirebaseAuth.getInstance().getUid();
            }
        }

        // A missing viewer or target UID closes the sheet.
        if (viewerUid == null || targetUid == null) {
            dismiss();
        }
    }

    /**
     * Binds all dialog views, sets the loader message and configures the gallery.
     */
    private void bindViews() {
        close = (Button) rootView.findViewById(R.id.pfd_btnClose);
        roles = rootView.findViewById(R.id.pfd_inRoles);
        social_llayout = rootView.findViewById(R.id.pfd_inSocials);

        loader = rootView.findViewById(R.id.pfd_inLoader);

        TextView loader_msg = loader.findViewById(R.id.alertLoader_tvMsg);
        loader_msg.setText(context.getString(R.string.please_wait));

        image = (ImageView) rootView.findViewById(R.id.pfd_ivImage);
        gallery = (RecyclerView) rootView.findViewById(R.id.pfd_rvGallery);
        options = (LinearLayout) rootView.findViewById(R.id.pfd_llOptions);
        name = (TextView) rootView.findViewById(R.id.pfd_tvName);

        country = (TextView) rootView.findViewById(R.id.pfd_tvCountry);
        desc_tv = (TextView) rootView.findViewById(R.id.pfd_tvDesc);

        gallery.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
    }

    /**
     * Builds the group database references and listens for the viewer's role in the group.
     */
    private void loadRefs() {
        database = FirebaseDatabase.getInstance();
        // In group mode, the description and socials are read from paths scoped by group, then
        // target.
        desc = database.getReference().child("desc").child(groupId).child(targetUid);
        social = database.getReference().child("social").child(groupId).child(targetUid);

        if (chatMember != null) {
            role = database.getReference().child("role").child(viewerUid).child(groupId);
            // This listener stays registered, so viewerRole follows every later change in the
            // database. roleLoaded makes sure the target's data is only started on the first
            // callback.
            roleValueListener = track(role, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        viewerRole = dataSnapshot.getValue(Role.class);
                    } else {
                        viewerRole = null;
                    }

                    if (!roleLoaded) {
                        roleLoaded = true;

                        // If either the role type or the target's role is still unknown, the
                        // target's role record is read first. Otherwise, a type other than USER or
                        // FOL loads its data from that role's node.
                        if (role_type == null || userRole == null) {
                            loadRoleThenUser();

                        } else if (!role_type.equals(DialogRole.USER) && !role_type.equals(DialogRole.FOL)) {
                            loadUserByType();
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Refreshes all visible profile sections after user data has been loaded.
     *
     * @param asUser {@code true} to include the group role indicators and controls.
     */
    private void refreshViews(boolean asUser) {
        bindHeader(asUser);
        loadSocials(asUser);
        bindDescription(asUser);

        if (asUser) {
            updateRoleIcons();
            loadFavoriteState();
        }

        setupButtons(asUser);
    }

    /**
     * Loads the target user's role in the group and then loads the profile data.
     */
    private void loadRoleThenUser() {
        database.getReference().child("role").child(targetUid).child(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    userRole = dataSnapshot.getValue(Role.class);

                    if (userRole != null) {
                        if (role_type == null) {
                            // When role_type is not given, it is derived from the highest flag
                            // set, checked in the order owner, admin, mod, dj. A target with both
                            // the admin and dj flags set becomes ADMIN, and one with no flags
                            // becomes USER.
                            role_type = userRole.isOwner() ? DialogRole.OWNER :
                                    userRole.isAdmin() ? DialogRole.ADMIN :
                                            userRole.isMod() ? DialogRole.MOD :
                                                    userRole.isDj() ? DialogRole.DJ : DialogRole.USER;
                        }
                        // For types other than USER and FOL, this load runs alongside the branch
                        // below. Both paths can end in refreshViews.
                        if (!role_type.equals(DialogRole.USER) && !role_type.equals(DialogRole.FOL)) {
                            loadUserByType();
                        }

                        if (user == null) {
                            loadUser(true);
                        } else {
                            refreshViews(true);
                        }

                    } else {
                        loadUser(true);
                    }

                } else {
                    loadUser(true);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                loadUser(true);
            }
        });
    }

    /**
     * Builds the user's own description and social references and loads the user profile when it is missing.
     *
     * @param asUser {@code true} to include the group role indicators and controls.
     */
    private void loadUser(boolean asUser) {
        // This replaces the group-scoped desc and social references with the user's own nodes. It
        // has to happen before refreshViews, because loadSocials and bindDescription read these
        // fields.
        database = FirebaseDatabase.getInstance();
        desc = database.getReference().child("desc").child(targetUid).child(targetUid);
        social = database.getReference().child("social").child(targetUid).child(targetUid);

        if (user == null) {
            track(database.getReference().child("Users").child(targetUid).child("info"),
                    new ValueEventListener() {
                        // refreshViews, which attaches listeners and click handlers, runs only for
                        // the first snapshot. Later changes to the profile only rebind the header.
                        boolean flag = true;

                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                user = dataSnapshot.getValue(User.class);

                                if (user != null) {
                                    user.setUserId(targetUid);
                                    if (asUser) {
                                        role_type = DialogRole.USER;
                                    }

                                    bindHeader(asUser);

                                    if (flag) {
                                        flag = false;
                                        refreshViews(asUser);
                                    }
                                } else {
                                    dismiss();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
        } else {
            refreshViews(asUser);
        }
    }

    /**
     * Starts loading the data references and the user profile.
     */
    private void loadData() {
        // A non-null chatMember selects group mode with role loading. Without one, only the plain
        // profile is loaded.
        if (chatMember != null) {
            loadRefs();
        } else {
            loadUser(false);
        }
    }

    /**
     * Binds profile header data, including avatar, display name and country.
     *
     * @param asUser {@code true} to include the group role indicators and controls.
     */
    private void bindHeader(boolean asUser) {
        // The img field is preferred, and profile_Image is used only when img is null.
        String profile_image = user.getImg() != null ? user.getImg() : user.getProfile_Image();
        String profile_name = user.getName(), profile_country = user.getCountry();

        // The image is skipped when the host activity is gone or finishing, because Glide rejects
        // a destroyed activity.
        if (profile_image != null && getActivity() != null && !getActivity().isFinishing()) {
            Glide.with(context)
                    .load(profile_image)
                    .circleCrop()
                    .error(AppCompatResources.getDrawable(context, R.drawable.ic_user_ph))
                    .into(image);
        }

        // A null name is shown as empty text.
        name.setText(profile_name != null ? profile_name : "");

        if (profile_country != null) {
            country.setText(profile_country);
        } else {
            // A null country hides the field.
            country.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the social links and description into the socials section.
     *
     * @param asUser {@code true} to include the group role indicators and controls.
     */
    private void loadSocials(boolean asUser) {
        ImageButton fb = social_llayout.findViewById(R.id.socials_ibFb),
                tw = social_llayout.findViewById(R.id.socials_ibTwitter),
                ig = social_llayout.findViewById(R.id.socials_ibInstagram),
                tk = social_llayout.findViewById(R.id.socials_ibTikTok),
                yt = social_llayout.findViewById(R.id.socials_ibYt);

        track(social, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Social social_obj = dataSnapshot.getValue(Social.class);

                    if (social_obj != null) {
                        setSocialLink(fb, social_obj.getFb());
                        setSocialLink(tw, social_obj.getTw());
                        setSocialLink(ig, social_obj.getIg());
                        setSocialLink(tk, social_obj.getTk());
                        setSocialLink(yt, social_obj.getYt());

                        // Both this listener and bindDescription write desc_tv, so whichever
                        // callback fires last decides the text that is shown.
                        desc_tv.setText(social_obj.getDesc() != null ? social_obj.getDesc() : "");
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads the profile description from the database.
     *
     * @param asUser {@code true} to include the group role indicators and controls.
     */
    private void bindDescription(boolean asUser) {
        // The listener stays attached. A missing node hides the description, and a present one
        // shows it again.
        track(desc, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    String retrieve_desc = dataSnapshot.getValue(String.class);
                    desc_tv.setText(retrieve_desc);
                    desc_tv.setVisibility(View.VISIBLE);
                } else {
                    desc_tv.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Configures the close button and wires option button click listeners.
     *
     * @param asUser {@code true} to include the group role indicators and controls.
     */
    private void setupButtons(boolean asUser) {
        close.setOnClickListener(view -> dismiss());

        // Every child of options must be a Button, or the cast throws ClassCastException.
        for (int i = 0; i < options.getChildCount(); i++) {
            Button button = (Button) options.getChildAt(i);
            buttons.add(button);

            // The button must be added to buttons before this call, because updateOptionButton
            // looks it up by index.
            updateOptionButton(i, asUser);

            final int index = i;
            // The index is copied into a final local so each listener keeps its own position.
            button.setOnClickListener(options -> onOptionClicked(index, asUser));
        }

        image.setOnClickListener(this::openProfileImage);
    }

    /**
     * Updates a single social button and stores the link in {@code contentDescription}.
     *
     * @param button The social button to update.
     * @param link The social profile URL or null.
     */
    private void setSocialLink(ImageButton button, String link) {
        if (button == null) {
            return;
        }

        // The link is kept in the content description. A null link hides the button and clears the
        // stored link.
        button.setVisibility(link != null ? View.VISIBLE : View.GONE);

        button.setContentDescription(link);
    }

    /**
     * Updates the visibility and text of an option button according to viewer, target user and target role.
     *
     * @param index The option button index.
     * @param asUser {@code true} to include the group role indicators and controls.
     */
    private void updateOptionButton(int index, boolean asUser) {
        // Most branches only ever make a button visible. Where no branch applies, the button keeps
        // its visibility from the layout.
        switch (index) {
            case iProfile:
                // The profile button is shown only when viewers look at their own profile.
                if (viewerUid.equals(targetUid)) {
                    buttons.get(index).setVisibility(View.VISIBLE);
                }
                break;
            case iFriend:
                if (viewerUid.equals(targetUid)) {
                    buttons.get(iFriend).setVisibility(View.GONE);
                } else if (friendStatus != null) {
                    updateFriendButton();
                } else {
                    loadFriendStatus();
                }
                break;
            case iAdmin:
                // Admin controls are open to an owner, an admin, or a viewer looking at themself.
                // A self-view of an admin offers quitting, an owner may remove any admin, and
                // another admin only gets the button when the hirer check matches.
                if (asUser && viewerRole != null && (viewerRole.isOwner() || viewerRole.isAdmin() || viewerUid.equals(targetUid))) {
                    if (userRole != null) {
                        if (userRole.isAdmin()) {
                            if (targetUid.equals(viewerUid)) {
                                buttons.get(iAdmin).setText(context.getString(R.string.quit_admin));
                                buttons.get(iAdmin).setVisibility(View.VISIBLE);

                            } else if (viewerRole.isOwner()) {
                                buttons.get(iAdmin).setText(context.getString(R.string.remove_admin));
                                buttons.get(iAdmin).setVisibility(View.VISIBLE);

                            } else {
                                // Only the viewer who hired this admin may remove them
                                updateHirerButton("admin", iAdmin, context.getString(R.string.remove_admin));
                            }
                        } else {
                            if (!viewerUid.equals(targetUid)) {
                                buttons.get(iAdmin).setText(context.getString(R.string.add_admins));
                                buttons.get(iAdmin).setVisibility(View.VISIBLE);

                            } else buttons.get(iAdmin).setVisibility(View.GONE);
                        }
                    } else buttons.get(iAdmin).setVisibility(View.GONE);
                }
                break;
            case iMod:
                // Mod controls follow the same viewer rule as admin, but any owner or admin viewer
                // may remove a mod, with no hirer check.
                if (asUser && viewerRole != null && (viewerRole.isOwner() || viewerRole.isAdmin() || viewerUid.equals(targetUid))) {
                    if (userRole != null) {
                        if (userRole.isMod()) {
                            if (targetUid.equals(viewerUid))
                                buttons.get(iMod).setText(context.getString(R.string.quit_mod));
                            else buttons.get(iMod).setText(context.getString(R.string.remove_mod));
                            buttons.get(iMod).setVisibility(View.VISIBLE);

                        } else {
                            if (!viewerUid.equals(targetUid)) {
                                buttons.get(iMod).setText(context.getString(R.string.add_mods));
                                buttons.get(iMod).setVisibility(View.VISIBLE);

                            } else buttons.get(iMod).setVisibility(View.GONE);
                        }
                    } else buttons.get(iMod).setVisibility(View.GONE);
                }
                break;
            case iDj:
                // DJ controls are also open to mod viewers, as well as owners, admins and a viewer
                // looking at themself.
                if (asUser && viewerRole != null &&
                        (viewerRole.isOwner() || viewerRole.isAdmin() || viewerRole.isMod() || viewerUid.equals(targetUid))) {
                    if (userRole != null) {
                        if (userRole.isDj()) {
                            if (targetUid.equals(viewerUid))
                                buttons.get(iDj).setText(context.getString(R.string.quit_dj));
                            else buttons.get(iDj).setText(context.getString(R.string.remove_dj));
                            buttons.get(iDj).setVisibility(View.VISIBLE);

                        } else {
                            if (!viewerUid.equals(targetUid)) {
                                buttons.get(iDj).setText(context.getString(R.string.add_dj));
                                buttons.get(iDj).setVisibility(View.VISIBLE);

                            } else buttons.get(iDj).setVisibility(View.GONE);
                        }
                    } else buttons.get(iDj).setVisibility(View.GONE);
                }
                break;
            // Silence is offered to any staff role, including DJ, and never for the viewer's own
            // profile.
            case iSilence:
                if (asUser) {
                    if (viewerUid.equals(targetUid)) {
                        buttons.get(iSilence).setVisibility(View.GONE);
                    } else {
                        if (viewerRole != null &&
                                (viewerRole.isOwner() || viewerRole.isAdmin() || viewerRole.isMod() || viewerRole.isDj())) {
                            buttons.get(iSilence).setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case iReport:
                // Report is offered only in a group and never for the viewer's own profile.
                if (asUser) buttons.get(iReport).setVisibility(viewerUid.equals(targetUid) ? View.GONE : View.VISIBLE);
                break;
            case iBlock:
                // Block is offered in and outside groups, except on the viewer's own profile.
                buttons.get(iBlock).setVisibility(viewerUid.equals(targetUid) ? View.GONE : View.VISIBLE);
                break;
            // Outside a group the ban button is always hidden.
            case iBan:
                if (asUser) {
                    if (viewerUid.equals(targetUid)) {
                        buttons.get(iBan).setVisibility(View.GONE);
                    } else {
                        if (viewerRole != null &&
                                (viewerRole.isOwner() || viewerRole.isAdmin() || viewerRole.isMod() || viewerRole.isDj())) {
                            buttons.get(iBan).setVisibility(View.VISIBLE);
                        }
                    }
                } else buttons.get(iBan).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Handles action button clicks based on the selected option index.
     *
     * @param which The selected button index.
     * @param asUser {@code true} to include the group role indicators and controls.
     */
    private void onOptionClicked(int which, boolean asUser) {
        switch (which) {
            case iProfile:
                // In a group, a target that has a role record opens the role editing menu.
                // Everywhere else, the click goes straight to profile editing.
                if (asUser && userRole != null) {
                    showOptionsMenu();
                } else {
                    startActivity(new Intent(context, EditRoleActivity.class)
                            .putExtra("userProfile", user)
                            .putExtra("uid", viewerUid));
                }
                break;
            case iFriend:
                if (friendStatus == FriendStatus.FRIEND) {
                    showFriendDialog(ReportType.REMOVE, FriendStatus.FRIEND);

                } else if (friendStatus == FriendStatus.PENDING) {
                    showFriendDialog(ReportType.CANCEL, FriendStatus.PENDING);

                } else if (friendStatus == FriendStatus.RESOLVE) {
                    showFriendDialog(ReportType.RESOLVE, FriendStatus.RESOLVE);

                } else if (friendStatus == FriendStatus.UNKNOWN) {
                    showFriendDialog(ReportType.ADD, FriendStatus.UNKNOWN);
                }
                break;
            case iAdmin:
                if (userRole != null) {
                    // The action is chosen by matching the button's current text against string
                    // resources. The quit, remove and add labels must therefore stay distinct, and
                    // any text set in updateOptionButton decides what a click does.
                    String text = buttons.get(iAdmin).getText().toString();

                    if (text.equals(context.getString(R.string.quit_admin)) ||
                            text.equals(context.getString(R.string.remove_admin))) {
                        // The action is QUIT when viewers act on themselves and REMOVE when they
                        // act on another user.
                        showRoleDialog("admin", viewerUid.equals(targetUid) ? ReportType.QUIT :
                                ReportType.REMOVE, iAdmin);
                    } else if (text.equals(context.getString(R.string.add_admins))) {
                        showRoleDialog("admin", ReportType.ADD, iAdmin);
                    }
                }
                break;
            case iMod:
                if (userRole != null) {
                    String text = buttons.get(iMod).getText().toString();

                    if (text.equals(context.getString(R.string.quit_mod)) ||
                            text.equals(context.getString(R.string.remove_mod))) {
                        showRoleDialog("mod", viewerUid.equals(targetUid) ? ReportType.QUIT :
                                ReportType.REMOVE, iMod);
                    } else if (text.equals(context.getString(R.string.add_mods))) {
                        showRoleDialog("mod", ReportType.ADD, iMod);
                    }
                }
                break;
            case iDj:
                if (userRole != null) {
                    String text = buttons.get(iDj).getText().toString();
                    if (text.equals(context.getString(R.string.quit_dj)) ||
                            text.equals(context.getString(R.string.remove_dj))) {
                        showRoleDialog("dj", viewerUid.equals(targetUid) ? ReportType.QUIT :
                                ReportType.REMOVE, iDj);
                    } else if (text.equals(context.getString(R.string.add_dj))) {
                        showRoleDialog("dj", ReportType.ADD, iDj);
                    }
                }
                break;
            case iSilence:
                showActionDialog(ReportType.SILENCE, iSilence);
                break;
            case iReport:
                showActionDialog(ReportType.REPORT, iReport);
                break;
            case iBlock:
                showBlockDialog();
                break;
            case iBan:
                if (asUser) {
                    showActionDialog(ReportType.BAN, iBan);
                } else {
                    // Outside a group, the ban slot falls back to the block confirmation.
                    showBlockDialog();
                }
                break;
        }
    }

    /**
     * Updates the friend action button text based on the current friend status.
     */
    private void updateFriendButton() {
        if (friendStatus == FriendStatus.FRIEND) {
            buttons.get(iFriend).setText(context.getString(R.string.unfriend));

        } else if (friendStatus == FriendStatus.PENDING) {
            buttons.get(iFriend).setText(context.getString(R.string.cancel_request));

        } else if (friendStatus == FriendStatus.RESOLVE) {
            buttons.get(iFriend).setText(context.getString(R.string.accept_decline_friend));

        } else if (friendStatus == FriendStatus.UNKNOWN) {
            buttons.get(iFriend).setText(context.getString(R.string.add_friend));
        }

        buttons.get(iFriend).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the action button with the given text when the viewer is the hirer recorded for the target user.
     *
     * @param node The role node name used in the database path.
     * @param index The target action button index to update.
     * @param text The button text to show when the hirer matches the viewer.
     */
    private void updateHirerButton(String node, int index, String text) {
        // The hirer is read from <node>/<groupId>/<targetUid>/hirer. When it is missing or names
        // someone else, the button is left as it is.
        database.getReference().child(node).child(groupId).child(targetUid).child("hirer")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            String hirer = dataSnapshot.getValue(String.class);
                            if (viewerUid.equals(hirer)) {
                                buttons.get(index).setText(text);
                                buttons.get(index).setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Loads the relationship state between viewer and target user.
     */
    private void loadFriendStatus() {
        // The relationship is resolved by a chain of checks where the first match wins: an entry
        // under Friends gives FRIEND, then Sent gives PENDING, then Received gives RESOLVE, and
        // otherwise the status is UNKNOWN. For example, a target found only under Received ends as
        // RESOLVE after three reads.
        database.getReference().child("Users").child(viewerUid)
                .child("Friends").child(targetUid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    friendStatus = FriendStatus.FRIEND;
                    updateFriendButton();

                } else {
                    database.getReference().child("Users").child(viewerUid)
                            .child("FriendRequests").child("Sent").child(targetUid)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                friendStatus = FriendStatus.PENDING;
                                updateFriendButton();

                            } else {
                                database.getReference().child("Users").child(viewerUid)
                                        .child("FriendRequests").child("Received").child(targetUid)
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()) {
                                            friendStatus = FriendStatus.RESOLVE;

                                        } else {
                                            friendStatus = FriendStatus.UNKNOWN;
                                        }
                                        updateFriendButton();
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Loads target user data from the database path that matches the selected role type.
     */
    private void loadUserByType() {
        // The node name is taken from the enum constant, so ADMIN reads from "admin" and DJ from
        // "dj". Locale.ROOT keeps the lowercasing independent of the device language.
        track(database.getReference().child(role_type.name().toLowerCase(Locale.ROOT))
                .child(groupId).child(targetUid), new ValueEventListener() {
            boolean flag = true;

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    user = dataSnapshot.getValue(User.class);

                    if (user != null) {
                        user.setUserId(targetUid);
                        bindHeader(true);
                    }
                }

                // The view refresh happens exactly once, even when the node is missing. In that
                // case the views are built from the user object already held, if there is one.
                if (flag) {
                    flag = false; refreshViews(true);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shows the favourite indicator when the target user has this group among their favourite radios.
     */
    private void loadFavoriteState() {
        // The node key "Favorite Radios" contains a space and must be matched exactly.
        database.getReference().child("Users").child(targetUid).child("Favorite Radios").child(groupId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The favourite icon is visible only when the node for this group exists.
                        roles.findViewById(R.id.ivRoles_ivFol).setVisibility(dataSnapshot.exists() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Updates visual role indicators according to the target role flags.
     */
    private void updateRoleIcons() {
        // The icons are left untouched when the target has no role record.
        if (userRole != null) {
            roles.findViewById(R.id.ivRoles_ivOwner).setVisibility(userRole.isOwner() ? View.VISIBLE : View.GONE);
            roles.findViewById(R.id.ivRoles_ivAdmin).setVisibility(userRole.isAdmin() ? View.VISIBLE : View.GONE);
            roles.findViewById(R.id.ivRoles_ivMod).setVisibility(userRole.isMod() ? View.VISIBLE : View.GONE);
            roles.findViewById(R.id.ivRoles_ivDj).setVisibility(userRole.isDj() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the profile image in the image viewer activity.
     *
     * @param view The clicked image view.
     */
    private void openProfileImage(View view) {
        String image = user.getImg() != null ? user.getImg() : user.getProfile_Image();

        if (image != null) {
            startActivity(new Intent(context, ViewImageActivity.class)
                    .putExtra("name", user.getName())
                    .putExtra("time", "")
                    .putExtra("image", image));
        }
    }

    /**
     * Shows a confirmation dialog before blocking the target user.
     */
    private void showBlockDialog() {
        // The blocked UID comes from the user object, not from targetUid.
        String uid = user.getUserId(), name = user.getName();
        String message = context.getString(R.string.block_message, name);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.block_dialog));
        alert.setMessage(message );
        alert.setPositiveButton(context.getString(R.string.block), (dialogInterface, i) -> blockUser(name, uid, dialogInterface, i)
        );

        alert.setNegativeButton(context.getString(R.string.cancel), (dialogInterface, i) ->
                dialogInterface.dismiss()
        );

        alert.create();
        alert.show();
    }

    /**
     * Stores the block entry in the database and then starts the matching friend service action.
     *
     * @param name The visible name of the blocked user.
     * @param uid The UID of the blocked user.
     * @param dialog The confirmation dialog instance.
     * @param which The selected dialog action index.
     */
    private void blockUser(String name, String uid, DialogInterface dialog, int which) {
        // The block entry stores only the name, the time in epoch milliseconds and the profile
        // image, not the full profile.
        User user = new User();
        user.setName(name);
        user.setDate(new Date().getTime());
        user.setProfile_Image(this.user.getProfile_Image());

        // An OnCompleteListener runs whether the write succeeded or failed, so the friend service
        // action starts in both cases.
        database.getReference().child("block").child(viewerUid).child(uid).setValue(user)
                .addOnCompleteListener(new FriendActionListener(this));
    }

    /**
     * Displays the profile and role editing options for the target user.
     */
    private void showOptionsMenu() {
        View v = View.inflate(context, R.layout.alert_profile_options, null);

        Button edit_profile = (Button) v.findViewById(R.id.alertEditProfile_btnProfile);
        Button edit_owner = (Button) v.findViewById(R.id.alertEditProfile_btnEditOwner);
        Button edit_admin = (Button) v.findViewById(R.id.alertEditProfile_btnEditAdmin);
        Button edit_mod = (Button) v.findViewById(R.id.alertEditProfile_btnEditMod);
        Button edit_dj = (Button) v.findViewById(R.id.alertEditProfile_btnEditDj);
        Button close = (Button) v.findViewById(R.id.alertEditProfile_btnClose);

        // userRole is non-null here because the only caller checks it first. The edit buttons
        // shown mirror the target's current flags.
        edit_owner.setVisibility(userRole.isOwner() ? View.VISIBLE : View.GONE);
        edit_admin.setVisibility(userRole.isAdmin() ? View.VISIBLE : View.GONE);
        edit_mod.setVisibility(userRole.isMod() ? View.VISIBLE : View.GONE);
        edit_dj.setVisibility(userRole.isDj() ? View.VISIBLE : View.GONE);

        // The menu is not shown once the host activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(v);
            builder.create();
            AlertDialog alert = builder.show();

            if (alert.getWindow() != null) {
                // The transparent window background lets only the inflated layout's own background
                // show.
                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // A single Intent is shared by all of the buttons below, and each click adds its
            // extras to that same instance.
            Intent intent = new Intent(context, EditRoleActivity.class)
                    .putExtra("uid", viewerUid);

            edit_profile.setOnClickListener(editProfile -> {
                startActivity(intent.putExtra("userProfile", user));
                alert.dismiss();
            });

            edit_owner.setOnClickListener(editRole -> {
                startActivity(intent.putExtra("userProfile", user)
                        .putExtra("groupId", groupId).putExtra("role", DialogRole.OWNER));
                alert.dismiss();
            });

            edit_admin.setOnClickListener(editRole -> {
                startActivity(intent.putExtra("userProfile", user)
                        .putExtra("groupId", groupId).putExtra("role", DialogRole.ADMIN));
                alert.dismiss();
            });

            edit_mod.setOnClickListener(editRole -> {
                startActivity(intent.putExtra("userProfile", user)
                        .putExtra("groupId", groupId).putExtra("role", DialogRole.MOD));
                alert.dismiss();
            });

            edit_dj.setOnClickListener(editRole -> {
                startActivity(intent.putExtra("userProfile", user)
                        .putExtra("groupId", groupId).putExtra("role", DialogRole.DJ));
                alert.dismiss();
            });

            close.setOnClickListener(dismiss -> alert.dismiss());
        }
    }

    @Override
    public void onDestroy() {
        for (int i = 0; i < listenedRefs.size(); i++) {
            listenedRefs.get(i).removeEventListener(valueListeners.get(i));
        }
        listenedRefs.clear();
        valueListeners.clear();
        super.onDestroy();
    }

    private ValueEventListener track(DatabaseReference ref, ValueEventListener listener) {
        listenedRefs.add(ref);
        valueListeners.add(listener);
        return ref.addValueEventListener(listener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Overrides the dialog theme to use the custom bottom-sheet style.
     *
     * @return The style resource ID.
     */
    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialogTheme;
    }

    /**
     * Shows the nested friend action dialog for the current relationship state.
     *
     * @param which The action type to execute after confirmation.
     * @param prev_status The friend status before opening the dialog.
     */
    private void showFriendDialog(ReportType which, FriendStatus prev_status) {
        // The group variant of the friend dialog is used only for a role type other than USER and
        // a non-null group.
        if (role_type != null && !role_type.equals(DialogRole.USER) && groupId != null) {
            FriendActionDialog.newInstance(viewerUid, targetUid, prev_status, user, role_type, groupId, createFriendCallback(which, prev_status))
                    .show(getChildFragmentManager(), "dialog");

        } else {
            FriendActionDialog.newInstance(viewerUid, targetUid, prev_status, user, createFriendCallback(which, prev_status))
                    .show(getChildFragmentManager(), "dialog");
        }
    }

    /**
     * Creates the callback used by {@link FriendActionDialog} after a friend action completes.
     *
     * @param which The action type executed by the dialog.
     * @param prev_status The friend status before the action started.
     */
    private ActionCallback createFriendCallback(ReportType which, FriendStatus prev_status) {
        return new ActionCallback() {
            @Override
            public void onSuccess(String msg, ReportType params) {
                // The status changes as follows: REMOVE or CANCEL gives UNKNOWN, ADD gives
                // PENDING, and RESOLVE gives FRIEND only when params is ADD and UNKNOWN for
                // anything else, including null.
                if (which == ReportType.REMOVE || which == ReportType.CANCEL) {
                    friendStatus = FriendStatus.UNKNOWN;
                    updateFriendButton();

                } else if (which == ReportType.RESOLVE) {
                    if (params != null) {
                        if (params == ReportType.ADD) {
                            friendStatus = FriendStatus.FRIEND;
                        } else {
                            friendStatus = FriendStatus.UNKNOWN;
                        }
                    } else {
                        friendStatus = FriendStatus.UNKNOWN;
                    }
                    updateFriendButton();

                } else if (which == ReportType.ADD) {
                    friendStatus = FriendStatus.PENDING;
                    updateFriendButton();
                }
            }

            @Override
            public void onDismiss(String msg, ReportType params) {
            }
        };
    }

    /**
     * Shows the nested role dialog for the selected role and action type.
     *
     * @param role The role type to update.
     * @param which The action type to execute after confirmation.
     * @param btn_index The button index to update after the action completes.
     */
    private void showRoleDialog(String role, ReportType which, int btn_index) {
        ChangeRoleDialog.newInstance(viewerUid, targetUid, groupId, role, user, which, new ActionCallback() {
            @Override
            public void onSuccess(String msg, ReportType params) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

                // A missing role is created empty so the flag below can be recorded locally.
                if (userRole == null) {
                    userRole = new Role();
                }

                switch (role) {
                    case "admin":
                        // Only ADD sets the flag to true; any other result clears it. The role
                        // string must match the names passed to showRoleDialog.
                        userRole.setAdmin(params == ReportType.ADD);
                        break;
                    case "mod":
                        userRole.setMod(params == ReportType.ADD);
                        break;
                    case "owner":
                        userRole.setOwner(params == ReportType.ADD);
                        break;
                    case "dj":
                        userRole.setDj(params == ReportType.ADD);
                        break;
                }

                // Only the button that triggered the change is re-evaluated, using the updated
                // userRole.
                updateOptionButton(btn_index, true);
            }

            @Override
            public void onDismiss(String msg, ReportType params) {

            }
        }).show(getChildFragmentManager(), "dialog");
    }

    /**
     * Shows the nested action dialog for report, silence or ban actions.
     *
     * @param which The action type to execute after confirmation.
     * @param index The button index to hide after a successful action.
     */
    private void showActionDialog(ReportType which, int index) {
        ReportUserDialog.newInstance(viewerUid, targetUid, user.getName(), groupId, which, new ActionCallback() {
            @Override
            public void onSuccess(String status, ReportType params) {
                // After a successful action, the button is hidden so the same action is not
                // offered again from this sheet.
                buttons.get(index).setVisibility(View.GONE);
            }

            @Override
            public void onDismiss(String status, ReportType params) {

            }
        }).show(getChildFragmentManager(), "dialog");
    }
}
