/*
 * Shows a bottom sheet listing the users currently present in a chat and keeps the list in step
 * with the Realtime Database. onViewCreated fills in chatId, currentUserId and session, binds the
 * views, builds the adapter and then listens on "on/<chatId>", whose children map a user id to a
 * Long. Each added child starts a one-time read of "Users/<uid>/info", and the resulting User goes
 * into users while its id goes into userIds at the same index. Each removed child drops that index
 * from both lists. onDestroy detaches the listener.
 */
package app.chat.dialog;

import adapters.RadioUsersAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.ChatMember;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;

import app.zenteno.com.chatmurcianys.interfaces.UserActionListener;

import java.util.ArrayList;
import java.util.List;


public class OnlineUsersDialog extends BottomSheetDialogFragment{
    private String chatId;
    private String currentUserId;
    private View rootView;
    private RecyclerView usersView;
    private ImageButton backButton;
    private Context context;
    private Button closeButton;
    private RadioUsersAdapter adapter;
    private ChatMember session;
    /**
     * The adapter is given this same list object, so inserts and removals made here only show
     * after the matching notifyItem call; the index of each entry matches its id in userIds.
     */
    private final List users = new ArrayList<User>();
    /**
     * Kept parallel to users so that a removed child's key can be turned into the row index to
     * delete.
     */
    private final ArrayList<String> userIds = new ArrayList<String>();
    private DatabaseReference usersRef, chatRef;
    /**
     * Stored so onDestroy can detach exactly this listener from chatRef.
     */
    private ChildEventListener onlineListener;

    public OnlineUsersDialog(){
    }

    // The values are also kept in the arguments, so an instance the system rebuilds through the
    // no-argument constructor reads them back in onViewCreated.
    public OnlineUsersDialog(String chatId,String currentUserId, ChatMember session) {
        this.chatId = chatId;
        this.currentUserId = currentUserId;
        this.session = session;
        Bundle args = new Bundle();
        args.putString("chatId", chatId);
        args.putString("currentUserId", currentUserId);
        args.putSerializable("session", session);
        setArguments(args);
    }

    /**
     * Must run after setupAdapter, because both the add and the remove callbacks call
     * adapter.notifyItem methods on the adapter built there.
     */
    private void subscribeOnlineUsers() {
        FirebaseDatabase firebase = FirebaseDatabase.getInstance();
        usersRef = firebase.getReference().child("Users");
        chatRef = firebase.getReference().child("on").child(chatId);

        onlineListener = chatRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                if (snapshot.getValue() != null) {
                    // The cast needs the child value to be an integer number, which Firebase
                    // returns as Long; a non-numeric value would throw ClassCastException.
                    long date = (Long)snapshot.getValue();
                    String uId = snapshot.getKey();
                    // The profile read is asynchronous, so rows appear in the order the reads
                    // finish, not in the order the children were added.
                    loadUser(uId,date);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                String uId = snapshot.getKey();
                // Only ids whose profile read has already finished are in userIds; a child removed
                // before its read completes matches nothing here.
                if (uId != null && userIds.contains(uId)) {
                    // The index is taken before removal so both lists and the notification use the
                    // same position; for example, with userIds [me, A, B], removing A gives index
                    // 1 for both lists.
                    int index = userIds.indexOf(uId);
                    userIds.remove(uId);
                    users.remove(index);
                    adapter.notifyItemRemoved(index);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    // Falls back to the signed-in user when no stored id is available.
    private void resolveCurrentUserId() {
        if (currentUserId == null) {
            currentUserId = AppUtils.getSavedUserId(context);
            // isEmpty is called directly on the saved id, so this step relies on getSavedUserId
            // returning a non-null string.
            if (currentUserId.isEmpty()) {
                currentUserId = FirebaseAuth.getInstance().getUid();
            }
        }
    }

    private void setupAdapter() {
        UserActionListener actionListener = new UserActionListener() {
            @Override public boolean isActive(){
                // A detached fragment, where getActivity is null, still counts as active; only a
                // finishing activity returns false.
                if(getActivity() != null && getActivity().isFinishing()) return false;
                return true;
            }
            @Override public void onImageClick(User u) {
                startActivity(new Intent(context, ViewImageActivity.class)
                        .putExtra("name",u.getName())
                        .putExtra("time","")
                        .putExtra("image",u.getImg()));
            }
            // The role passed by the adapter is not used; every user gets the same menu.
            @Override public void onMenuClick(User u, ImageButton ib, DialogRole userRole) {showUserMenu(u,ib);}
            @Override public void onUserClick(User u, DialogRole userRole) {
                openProfile(u);
            }

        };
        adapter = new RadioUsersAdapter(this.users, context, this.currentUserId,this.chatId, actionListener);
        usersView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        usersView.setAdapter(adapter);
        backButton.setOnClickListener(v ->onBackClick(v));
        closeButton.setOnClickListener(v ->onCloseClick(v));

    }
    /**
     * Reads the user's info once, stamps the id and the presence time on it, and places the
     * current user first. Others are appended: with [me, A], B lands at index 2. If me arrives
     * after A and B, it goes to 0 and they shift to 1 and 2.
     */
    private void loadUser(String uid,long date) {
        usersRef.child(uid).child("info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A user with no info node is never listed, though its id stays under the chat
                // node.
                if (snapshot.exists() && snapshot.getValue() != null) {
                    User user = snapshot.getValue(User.class);
                    if (user != null) {
                        user.setUserId(uid);
                        user.setDate(date);
                        if (uid.equals(currentUserId)) {
                            userIds.add(0,uid);
                            users.add(0,user);
                            adapter.notifyItemInserted(0);
                        } else {
                            userIds.add(uid);
                            users.add(user);
                            adapter.notifyItemInserted(users.size()-1);
                        }
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Needs rootView, so it must run after onCreateView.
     */
    private void bindViews() {
        backButton = rootView.findViewById(R.id.online_ibBack);
        usersView = rootView.findViewById(R.id.online_rvOnline);
        closeButton = rootView.findViewById(R.id.online_btnClose);

    }

    private PopupMenu.OnMenuItemClickListener createMenuListener(User user) {
        return menuItem -> this.onMenuItemClick(user, menuItem);
    }

    private boolean onMenuItemClick(User user, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.mnuUser_viewProfile) {
            openProfile(user);
            return true;
        }
        // Returning false leaves any other item unhandled; the report item is already hidden in
        // showUserMenu.
        return false;
    }

    private void showUserMenu(User user, ImageButton button) {
        String userId = user.getUserId();
        // A user without an id gets no menu.
        if (userId == null) {
            return;
        }
        PopupMenu uMenu = new PopupMenu(context, button);
        uMenu.inflate(R.menu.menu_user);
        uMenu.getMenu().findItem(R.id.mnuUser_report).setVisible(false);
        uMenu.setOnMenuItemClickListener(createMenuListener(user));
        uMenu.show();
    }
    private void openProfile(User user) {
        // Shown through the child fragment manager, so the profile dialog is tied to this sheet's
        // lifecycle.
        UserActionDialog
                .newInstance(context,currentUserId,null,chatId,session,user.getUserId(),user,null)
                .show(getChildFragmentManager(), "dialog");
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // The inflated view is kept and reused if the same instance builds its view again.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_online_dialog, container, false);
        }
        if(container != null) this.context = container.getContext();
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // chatRef and onlineListener are set together in subscribeOnlineUsers, so a non-null
        // listener means chatRef is set.
        if (onlineListener != null ) chatRef.removeEventListener(onlineListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a rebuilt instance lacks the chat id, so it reads the values back from the
        // arguments.
        if (chatId == null && getArguments() != null) {
            chatId = getArguments().getString("chatId");
            currentUserId = getArguments().getString("currentUserId");
            session = (ChatMember) getArguments().getSerializable("session");
        }
        // Runs after the argument restore and before setupAdapter, because the adapter and the
        // current-user check in loadUser both read currentUserId.
        resolveCurrentUserId();
        bindViews();
        setupAdapter();
        // Last step, so the adapter exists before any callback can fire.
        subscribeOnlineUsers();
    }

    private void onBackClick(View v) {
        dismiss();
    }

    private void onCloseClick(View v){
        dismiss();
    }

    @Override
    public int getTheme(){
        return R.style.CustomBottomSheetDialogTheme;
    }

    public static OnlineUsersDialog newInstance(String chatId,String currentUserId, ChatMember session){
        return new OnlineUsersDialog(chatId, currentUserId, session);
    }


}
