/*
 * Shows, in a bottom sheet that opens fully expanded, the users who are silenced, reported or
 * banned under a target id. The lists come from the Firebase Realtime Database nodes
 * silence/<target>, report/<target> and ban/<target>, and each user's info is read from
 * Users/<id>/info. onViewCreated restores the arguments, finds the views, builds the three
 * adapters and loads the texts, then listens to role/<currentUserId>/<targetId>. The first role
 * result wires the type buttons and selects the starting type. Each list's child listener is
 * attached the first time its type is selected and stays attached until onDestroy. A menu click on
 * a row asks for confirmation, deletes that user's node and toasts the result through
 * UpdateResultListener.
 */
package app.chat.dialog;

import adapters.UserListAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Report;
import app.zenteno.com.chatmurcianys.classes.Role;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.zenteno.com.chatmurcianys.enums.DialogConstants;
import app.zenteno.com.chatmurcianys.interfaces.UserActionListener;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

/**
 * Each of the three types (silence, report, ban) has its own user list, id list, database
 * reference, listener and adapter, and all three share one RecyclerView and one empty-state text.
 */
public class ReportsDialog extends BottomSheetDialogFragment {

    private FirebaseDatabase database;

    /**
     * Used in the role path and given to every adapter; it also decides which row goes to the top
     * of a list.
     */
    private String currentUserId;
    /**
     * Key under silence, report, ban and role; it is also used to build the path of a node to
     * delete.
     */
    private String targetId;

    private Role userRole;

    private String silenceInfo;
    private String reportInfo;
    private String banInfo;

    /**
     * Package-private because UpdateResultListener reads it to show its toasts.
     */
    Context context;

    /**
     * Inflated once and reused if onCreateView runs again on the same instance.
     */
    private View rootView;

    private Button closeButton;
    private HorizontalScrollView typeScroll;
    private LinearLayout reportTypeLayout;
    private TextView descText;
    private TextView noneText;
    private RecyclerView usersList;

    private UserActionListener userActionListener;

    /**
     * Users shown in the silence list; silencedIds holds their ids at the same indices, and
     * onChildRemoved relies on that to find the row to drop.
     */
    private List silencedUsers;
    private ArrayList silencedIds;
    private DatabaseReference silenceRef;
    private ChildEventListener silenceListener;
    private UserListAdapter silenceAdapter;

    private List reportedUsers;
    private ArrayList reportedIds;
    private DatabaseReference reportRef;
    private ChildEventListener reportListener;
    private UserListAdapter reportAdapter;

    private List bannedUsers;
    private ArrayList bannedIds;
    private DatabaseReference banRef;
    private ChildEventListener banListener;
    private UserListAdapter banAdapter;

    /**
     * Filled in setupListeners with the children of reportTypeLayout, in layout order.
     */
    private List typeButtons;
    /**
     * The type currently shown; the child callbacks compare against it before touching noneText,
     * which all three lists share.
     */
    private DialogConstants.ReportType reportType;

    private DialogConstants.ChatMember displayStyle;

    private DatabaseReference usersRef;

    private DatabaseReference roleRef;
    private ValueEventListener roleListener;


    /**
     * Only the lists and the action listener are set here; targetId, currentUserId, displayStyle
     * and reportType stay null until onViewCreated reads them back from the arguments that the
     * four-argument constructor keeps.
     */
    public ReportsDialog() {

        silencedUsers = new ArrayList();
        silencedIds = new ArrayList();

        reportedUsers = new ArrayList();
        reportedIds = new ArrayList();

        bannedUsers = new ArrayList();
        bannedIds = new ArrayList();

        typeButtons = new ArrayList();
        // One listener serves all three adapters, so the same callbacks run whichever list is on
        // screen.
        userActionListener = new UserActionListener() {
            @Override
            public void onUserClick(User user, DialogConstants.DialogRole dialogRole) {}

            @Override
            public boolean isActive() {

                // True while no activity is attached or while the attached activity is not
                // finishing.
                return (getActivity() == null || !getActivity().isFinishing());

            }

            @Override
            public void onImageClick(User user) {}

            @Override
            public void onMenuClick(User user, ImageButton deleteButton, DialogConstants.DialogRole dialogRole) {
                // Every menu click opens the confirmation, whichever list the row belongs to;
                // removeSanction picks the node from the row's stored type.
                confirmRemoveBan(user);
            }
        };

    }

    /**
     * The values are also kept in the fragment arguments, so an instance the system rebuilds
     * through the no-argument constructor reads them back in onViewCreated.
     */
    public ReportsDialog(String target, String user, DialogConstants.ChatMember member, DialogConstants.ReportType type) {

        this();
        this.targetId = target;
        this.currentUserId = user;
        this.displayStyle = member;
        this.reportType = type;

        Bundle args = new Bundle();
        args.putString("targetId", target);
        args.putString("currentUserId", user);
        args.putSerializable("displayStyle", member);
        args.putSerializable("reportType", type);
        setArguments(args);

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        this.context = context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {

            // attachToRoot is false because the dialog attaches the view itself.
            rootView = inflater.inflate(R.layout.fragment_reports_dialog, container, false);

        }

        if (container != null) {

            // Prefers the container's context over the one saved in onAttach when a container
            // exists.
            context = container.getContext();

        }

        return rootView;
    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        // Each reference is set only once its list or the role has been requested, so a list never
        // opened has nothing to remove.
        if (silenceRef != null) {

            silenceRef.removeEventListener(silenceListener);

        }

        if (reportListener != null) {


            reportRef.removeEventListener(reportListener);

        }

        if (banListener != null) {

            banRef.removeEventListener(banListener);

        }

        if (roleListener != null) {

            roleRef.removeEventListener(roleListener);

        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Only a rebuilt instance lacks the target id, so it reads the values back from the
        // arguments.
        if (targetId == null && getArguments() != null) {

            targetId = getArguments().getString("targetId");
            currentUserId = getArguments().getString("currentUserId");
            displayStyle = (DialogConstants.ChatMember) getArguments().getSerializable("displayStyle");
            reportType = (DialogConstants.ReportType) getArguments().getSerializable("reportType");

        }

        // Must run before initAdapters and loadUserRole, which pass currentUserId to the adapters
        // and put it in the role path.
        initCurrentUserId();

        // findViews must come before setupListeners, and loadInfoStrings before loadUserRole, so
        // the texts are ready when selectType runs inside the role callback.
        findViews();
        initAdapters();
        loadInfoStrings();
        loadUserRole();

    }


    private void initCurrentUserId() {

        //If the user id is not available, initialize
        if (currentUserId == null) {

            //Try to retrieve from AppUtils
            currentUserId = AppUtils.getUserId(context);
            //If it failed, try to retrieve it from FirebaseAuth
            if (currentUserId.isEmpty()) {

                // Falls back to the signed-in Firebase user when AppUtils returns an empty id;
                // getUid returns null if no one is signed in.
                currentUserId = FirebaseAuth.getInstance().getUid();

            }

        }

    }

    private void findViews() {

        closeButton = rootView.findViewById(R.id.reports_btnClose);
        reportTypeLayout = rootView.findViewById(R.id.reports_llReportType);
        usersList = rootView.findViewById(R.id.reports_rvUsers);
        noneText = rootView.findViewById(R.id.reports_tvNone);
        descText = rootView.findViewById(R.id.reports_tvDesc);
        typeScroll = rootView.findViewById(R.id.reports_hsReportType);

        // A vertical, non-reversed list; the adapter is swapped in later by the show methods.
        usersList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

    }

    private void initAdapters() {

        // database must exist before loadUserRole and the show methods build their references from
        // it.
        database = FirebaseDatabase.getInstance();
        usersRef = database.getReference().child("Users");

        // The three adapters differ only in their backing list and dialog role (OWNER, ADMIN,
        // MOD); they share the ids and the action listener.
        silenceAdapter = new UserListAdapter(silencedUsers, context, currentUserId, targetId, false, true, true, DialogConstants.DialogRole.OWNER, userActionListener);
        reportAdapter = new UserListAdapter(reportedUsers, context, currentUserId, targetId, false, true, true, DialogConstants.DialogRole.ADMIN, userActionListener);
        banAdapter = new UserListAdapter(bannedUsers, context, currentUserId, targetId, false, true, true, DialogConstants.DialogRole.MOD, userActionListener);

    }

    private void setupListeners() {

        typeScroll.setSmoothScrollingEnabled(true);

        closeButton.setOnClickListener(this::onCloseClicked);

        // Every child of reportTypeLayout is cast to Button, and its position decides its type
        // through onTypeClicked.
        int childCount = reportTypeLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {

            Button button = (Button) reportTypeLayout.getChildAt(i);

            typeButtons.add(button);

            // A final copy of the loop index, so each lambda keeps its own position.
            final int index = i;

            button.setOnClickListener(view -> onTypeClicked(index, view));

        }

        // Shows the type that was passed in or restored from the arguments as the starting list.
        selectType(reportType);

    }

    private void loadUserRole() {

        // Reads role/currentUserId/targetId. A missing node leaves userRole null. If the read is
        // cancelled, the buttons and the first list are not set up. The listener is kept so
        // onDestroy can remove it.
        roleRef = database.getReference().child("role").child(currentUserId).child(targetId);
        roleListener = roleRef.addValueEventListener(new ValueEventListener() {

            // A flag for each listener instance: the value listener fires again on every role
            // change, and the flag stops the click listeners and typeButtons from being added
            // twice.
            boolean loaded;

            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (snapshot.exists()) {

                    userRole = snapshot.getValue(Role.class);

                } else {

                    userRole = null;

                }

                //The views are set up only on the first result
                if (!loaded) {

                    loaded = true;
                    setupListeners();

                }

            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });

    }

    private void loadInfoStrings() {

        // Only the RADIO style loads the three texts; for any other style they stay null, and
        // descText is given null.
        if (displayStyle == DialogConstants.ChatMember.RADIO) {

            silenceInfo = context.getString(R.string.silence_info);
            reportInfo = context.getString(R.string.report_info);
            banInfo = context.getString(R.string.ban_info);

        }

    }

    //View interaction methods

    private void onCloseClicked(View view) {

        dismiss();

    }

    /**
     * Maps the button position to a type: 0 gives SILENCE, 1 gives REPORT, and any other index,
     * such as 2, gives BAN.
     */
    private void onTypeClicked(int index, View view) {

        DialogConstants.ReportType type;

        if (index == 0) {

            type = DialogConstants.ReportType.SILENCE;

        } else if (index == 1) {

            type = DialogConstants.ReportType.REPORT;

        } else {

            type = DialogConstants.ReportType.BAN;

        }

        selectType(type);

    }

    private void selectType(DialogConstants.ReportType type) {

        // Recorded first, so child callbacks arriving later know which list owns noneText.
        reportType = type;

        String infoText;

        if (type == DialogConstants.ReportType.SILENCE) {

            infoText = silenceInfo;

        } else if (type == DialogConstants.ReportType.REPORT) {

            infoText = reportInfo;

        } else {

            infoText = banInfo;

        }

        // The text matches the type through the same SILENCE, REPORT, else BAN chain that
        // onTypeClicked uses.
        descText.setText(infoText);

        //Enable all the buttons
        for (int i = 0; i < typeButtons.size(); i++) {

            ((Button) typeButtons.get(i)).setEnabled(true);

        }

        //Disable the active button
        switch (type) {

            // Child positions 0, 1 and 2 match SILENCE, REPORT and BAN, the same mapping
            // onTypeClicked uses, so the button for the shown type is the one left disabled.
            case SILENCE:

                //Disable the first button
                reportTypeLayout.getChildAt(0).setEnabled(false);

                showSilenced();

                break;

            case REPORT:

                //Disable the second button
                reportTypeLayout.getChildAt(1).setEnabled(false);

                showReports();

                break;

            case BAN:

                //Disable the third button
                reportTypeLayout.getChildAt(2).setEnabled(false);

                showBans();

                break;

        }

    }

    private void showSilenced() {

        // The listener is attached only on the first selection; later selections only swap the
        // adapter back in, and the lists keep updating in between.
        if (silenceRef == null) {

            //Existing silences
            silenceRef = database.getReference().child("silence").child(targetId);

            //Listen for child changes
            silenceListener = silenceRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {

                    // A child listener first reports every existing child through onChildAdded,
                    // then each new one; a child whose value is null is skipped.
                    if (snapshot.getValue() != null) {

                        Report report = snapshot.getValue(Report.class);
                        String userId = snapshot.getKey();

                        if (userId == null || report == null) {

                            return;

                        }

                        // The row appears only after a second, asynchronous read of the user's
                        // info, so rows are added in the order those reads finish, not in child
                        // order.
                        addUserEntry(userId, report, DialogConstants.ReportType.SILENCE);

                    }

                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {

                    String userId = snapshot.getKey();

                    if (userId != null && silencedIds.contains(userId)) {

                        // The index is read before removing, so the same position is dropped from
                        // the user list and reported to the adapter.
                        final int index = silencedIds.indexOf(userId);

                        // The id is removed by value and the user by index; both lists hold the
                        // same user at the same position, so they stay aligned.
                        silencedIds.remove(userId);
                        silencedUsers.remove(index);
                        silenceAdapter.notifyItemRemoved(index);

                        // noneText is shared, so it is only shown when this list is the one on
                        // screen; for example, removing the last silenced user while the ban list
                        // is shown leaves noneText alone.
                        if (reportType == DialogConstants.ReportType.SILENCE) {

                            if (silencedIds.size() == 0 && noneText.getVisibility() == View.GONE) {

                                noneText.setVisibility(View.VISIBLE);

                            }

                        }

                    }

                }

                // Changes to an existing child are not reflected until the dialog is reopened.
                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}

                @Override
                public void onCancelled(DatabaseError error) {}
            });

        }

        //Set the adapter
        usersList.setAdapter(silenceAdapter);

        //Show none text if there are no items
        noneText.setVisibility(silencedIds.size() == 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * Same pattern as showSilenced, on report/<targetId> with the reported lists and
     * reportAdapter.
     */
    private void showReports() {

        if (reportRef == null) {

            //Existing reports
            reportRef = database.getReference().child("report").child(targetId);

            //Listen for child changes
            reportListener = reportRef.addChildEventListener(new ChildEventListener() {

                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {

                    if (snapshot.getValue() != null) {

                        String userId = snapshot.getKey();
                        Report report = snapshot.getValue(Report.class);

                        if (userId == null || report == null) {

                            return;

                        }

                        addUserEntry(userId, report, DialogConstants.ReportType.REPORT);

                    }

                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {

                    String userId = snapshot.getKey();

                    // Ids that never reached the list, for example because their info read found
                    // nothing, are ignored here.
                    if (userId != null && reportedIds.contains(userId)) {

                        final int index = reportedIds.indexOf(userId);

                        reportedIds.remove(userId);
                        reportedUsers.remove(index);
                        reportAdapter.notifyItemRemoved(index);

                        if (reportType == DialogConstants.ReportType.REPORT) {

                            if (reportedIds.size() == 0 && noneText.getVisibility() == View.GONE) {

                                noneText.setVisibility(View.VISIBLE);

                            }

                        }

                    }

                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}

                @Override
                public void onCancelled(DatabaseError error) {}
            });

        }

        //Set the adapter
        usersList.setAdapter(reportAdapter);

        //Show none text if there are no items
        noneText.setVisibility(reportedIds.size() == 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * Same pattern as showSilenced, on ban/<targetId> with the banned lists and banAdapter.
     */
    private void showBans() {

        if (banRef == null) {

            //Existing bans
            banRef = database.getReference().child("ban").child(targetId);

            //Listen for child changes
            banListener = banRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildName) {

                    if (snapshot.getValue() != null) {

                        String userId = snapshot.getKey();
                        Report report = snapshot.getValue(Report.class);

                        if (userId == null || report == null) {

                            return;

                        }

                        addUserEntry(userId, report, DialogConstants.ReportType.BAN);

                    }

                }

                @Override
                public void onChildRemoved(DataSnapshot snapshot) {

                    String userId = snapshot.getKey();

                    if (userId != null && bannedIds.contains(userId)) {

                        final int index = bannedIds.indexOf(userId);

                        bannedIds.remove(userId);
                        bannedUsers.remove(index);
                        banAdapter.notifyItemRemoved(index);

                        if (reportType == DialogConstants.ReportType.BAN) {

                            if (bannedIds.size() == 0 && noneText.getVisibility() == View.GONE) {

                                noneText.setVisibility(View.VISIBLE);

                            }

                        }

                    }

                }

                @Override
                public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}

                @Override
                public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}

                @Override
                public void onCancelled(DatabaseError error) {}
            });

        }

        //Set the adapter
        usersList.setAdapter(banAdapter);

        //Show none text if there are no items
        noneText.setVisibility(bannedIds.size() == 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * The reportType parameter hides the field, so the field is read as
     * ReportsDialog.this.reportType to compare the list being filled with the list on screen.
     */
    private void addUserEntry(String userId, Report report, DialogConstants.ReportType reportType) {

        //Load user info
        usersRef.child(userId).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // A user whose info node is missing or cannot be mapped is never added, so its
                // sanction stays out of the list.
                if (snapshot.exists()) {

                    User user = snapshot.getValue(User.class);

                    if (user != null) {

                        // The info node does not carry the id, so it is set from the sanction key;
                        // removeSanction needs it to build the path to delete.
                        user.setUserId(userId);
                        String reason = report.getReason();

                        //Rewrite to localized strings
                        if (reason != null) {

                            // The reasons "0" and "1" become localized texts; any other reason is
                            // shown as stored.
                            if (reason.equals("0")) {
                                reason = context.getString(R.string.spam);
                            } else if (reason.equals("1")) {
                                reason = context.getString(R.string.false_information);
                            }

                        }

                        user.setMessage(reason);
                        // Shows the end time if one is set, else the start: for example start 1000
                        // and end 0 gives 1000, while end 5000 gives 5000.
                        user.setDate(report.getEnd() == 0 ? report.getStart() : report.getEnd());
                        // Stores the enum name, such as "BAN", which removeSanction switches on to
                        // choose the node.
                        user.setType(reportType.name());

                        //The current user's own entry is put at the top of the list
                        if (reportType == DialogConstants.ReportType.SILENCE) {

                            // The current user's own entry goes to index 0 in both the id and the
                            // user list so they stay aligned; everyone else is appended.
                            if (userId.equals(currentUserId)) {

                                silencedIds.add(0, userId);
                                silencedUsers.add(0, user);
                                silenceAdapter.notifyItemInserted(0);

                            } else {

                                silencedIds.add(userId);
                                silencedUsers.add(user);
                                silenceAdapter.notifyItemInserted(silencedUsers.size() - 1);

                            }

                            // Hides the empty text only if this list is the one on screen.
                            if (ReportsDialog.this.reportType == reportType && noneText.getVisibility() == View.VISIBLE) {

                                noneText.setVisibility(View.GONE);

                            }

                        } else if (reportType == DialogConstants.ReportType.REPORT) {

                            if (userId.equals(currentUserId)) {

                                reportedIds.add(0, userId);
                                reportedUsers.add(0, user);
                                reportAdapter.notifyItemInserted(0);

                            } else {

                                reportedIds.add(userId);
                                reportedUsers.add(user);
                                reportAdapter.notifyItemInserted(reportedUsers.size() - 1);

                            }

                            if (ReportsDialog.this.reportType == reportType && noneText.getVisibility() == View.VISIBLE) {

                                noneText.setVisibility(View.GONE);

                            }

                        } else if (reportType == DialogConstants.ReportType.BAN) {

                            if (userId.equals(currentUserId)) {

                                bannedIds.add(0, userId);
                                bannedUsers.add(0, user);
                                banAdapter.notifyItemInserted(0);

                            } else {

                                bannedIds.add(userId);
                                bannedUsers.add(user);
                                banAdapter.notifyItemInserted(bannedUsers.size() - 1);

                            }

                            if (ReportsDialog.this.reportType == reportType && noneText.getVisibility() == View.VISIBLE) {

                                noneText.setVisibility(View.GONE);

                            }

                        }

                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });

    }

    private void confirmRemoveBan(User user) {

        // The builder uses the saved context, so the confirmation opens on top of the bottom
        // sheet's host.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.confirm_remove_sanction);
        builder.setMessage(R.string.remove_ban);

        // Only Yes deletes; the lambda passes on the row's user, and cancel just closes the alert.
        builder.setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> removeSanction(user, dialogInterface, i));
        builder.setNegativeButton(getString(R.string.cancel), ReportsDialog::dismissDialog);

        // The alert is shown only while the activity is attached and not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {

            builder.create();
            builder.show();

        }

    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {

        dialogInterface.dismiss();

    }

    private void removeSanction(User user, DialogInterface dialogInterface, int i) {

        DatabaseReference removeRef = null;

        // Matches the names stored by addUserEntry; any other string leaves removeRef null and
        // only closes the alert.
        switch (user.getType()) {

            case "SILENCE":

                removeRef = database.getReference().child("silence").child(targetId).child(user.getUserId());

                break;

            case "REPORT":

                removeRef = database.getReference().child("report").child(targetId).child(user.getUserId());

                break;

            case "BAN":

                removeRef = database.getReference().child("ban").child(targetId).child(user.getUserId());

                break;

        }

        if (removeRef != null) {

            // Deleting the node fires onChildRemoved in that list's listener, which drops the row;
            // the toast only reports whether the delete succeeded.
            removeRef.removeValue().addOnCompleteListener(new UpdateResultListener(this));

        } else {

            dialogInterface.dismiss();

        }

    }

    @Override
    public int getTheme() {
        // Applies the dialog's own bottom sheet style instead of the default one.
        return R.style.CustomBottomSheetDialogTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                // design_bottom_sheet is the Material container holding the content; it is looked
                // up on show because it exists only once the dialog is laid out.
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    // Opens the sheet fully expanded instead of at its collapsed peek height.
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    /**
     * Goes through the four-argument constructor, so the values are also stored in the arguments.
     */
    public static ReportsDialog newInstance(String target, String user, DialogConstants.ChatMember member, DialogConstants.ReportType type) {

        return new ReportsDialog(target, user, member, type);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
