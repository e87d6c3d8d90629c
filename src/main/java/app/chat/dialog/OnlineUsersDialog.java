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
import androidx.appcompat.widget.z2_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ViewImageActivity;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.firebase.auth.FirebaseAuth;

import model.ChatMember;
import model.DialogRole;

import listeners.UserActionListener;

import java.util.ArrayList;
import java.util.List;

import ye.a_2;
import ye.b_2;
import ye.i_2;

public class OnlineUsersDialog extends com.google.android.material.bottomsheet.b_2{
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
     * users and userIds are parallel lists: the same index always refers to the same user, and
     * every add or remove must touch both.
     */
    private final List users = new ArrayList<User>();
    private final ArrayList<String> userIds = new ArrayList<String>();
    private com.google.firebase.database.b_2 usersRef, chatRef;
    private a_2 onlineListener;

    public OnlineUsersDialog(){
    }

    public OnlineUsersDialog(String chatId,String currentUserId, ChatMember session) {
        this.chatId = chatId;
        this.currentUserId = currentUserId;
        this.session = session;
    }

    private void subscribeOnlineUsers() {
        com.google.firebase.database.c_2 firebase = com.google.firebase.database.c_2.b();
        usersRef = firebase.f().B("Users");
        // Children of on/<chatId> are keyed by user id, each holding a Long date.
        chatRef = firebase.f().B("on").B(chatId);

        onlineListener = chatRef.a(new a_2() {
            @Override
            public void onChildAdded(@NonNull com.google.firebase.database.a_2 snapshot, String previousChildName) {
                // Entries with a null value are skipped; a value that is not a Long throws on the
                // cast.
                if (snapshot.h() != null) {
                    long date = (Long)snapshot.h();
                    String uId = snapshot.f();
                    loadUser(uId,date);
                }
            }

            @Override
            public void onChildChanged(@NonNull com.google.firebase.database.a_2 snapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull com.google.firebase.database.a_2 snapshot) {
                String uId = snapshot.f();
                // Index is taken from userIds before removing, then the same index is removed from
                // users so both lists stay aligned.
                if (uId != null && userIds.contains(uId)) {
                    int index = userIds.indexOf(uId);
                    userIds.remove(uId);
                    users.remove(index);
                    adapter.notifyItemRemoved(index);
                }
            }

            @Override
            public void onChildMoved(@NonNull com.google.firebase.database.a_2 snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull b_2 error) {

            }
        });
    }

    // Falls back to the signed-in user when no stored id is available.
    private void resolveCurrentUserId() {
        if (currentUserId == null) {
            // Only runs when no id was passed in; getSavedUserId must not return null or isEmpty
            // throws.
            currentUserId = AppUtils.getSavedUserId(context);
            if (currentUserId.isEmpty()) {
                currentUserId = FirebaseAuth.getInstance().l();
            }
        }
    }

    private void setupAdapter() {
        UserActionListener actionListener = new UserActionListener() {
            @Override public boolean isActive(){
                if(getActivity() != null && getActivity().isFinishing()) return false;
                return true;
            }
            @Override public void onImageClick(User u) {
                startActivity(new Intent(context, ViewImageActivity.class)
                        .putExtra("name",u.getName())
                        .putExtra("time","")
                        .putExtra("image",u.getImg()));
            }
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
     * Each user's info is fetched once and asynchronously, so rows appear in response order, not
     * in the order ids arrived.
     */
    private void loadUser(String uid,long date) {
        usersRef.B(uid).B("info").c(new i_2() {
            @Override
            public void onDataChange(@NonNull com.google.firebase.database.a_2 snapshot) {
                // A missing or empty info node adds no row, so that id never enters userIds and
                // later removal ignores it.
                if (snapshot.c() && snapshot.h() != null) {
                    User user = snapshot.i(User.class);
                    if (user != null) {
                        user.setUserId(uid);
                        user.setDate(date);
                        // The current user is always pinned to the top; everyone else is appended.
                        if (uid.equals(currentUserId)) {
                            userIds.add(0,uid);
                            users.add(0,user);
                            adapter.notifyItemInserted(0);
                        } else {
                            userIds.add(uid);
                            users.add(user);
                            // After appending, the new row is the last one, e.g. the third user
                            // lands at index 2.
                            adapter.notifyItemInserted(users.size()-1);
                        }
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull b_2 error) {

            }
        });
    }

    private void bindViews() {
        backButton = rootView.findViewById(R.id.online_ibBack);
        usersView = rootView.findViewById(R.id.online_rvOnline);
        closeButton = rootView.findViewById(R.id.online_btnClose);

    }

    private z2_2.c_2 createMenuListener(User user) {
        return menuItem -> this.onMenuItemClick(user, menuItem);
    }

    private boolean onMenuItemClick(User user, MenuItem menuItem) {
        // Only the view-profile item is handled; any other item returns false.
        if (menuItem.getItemId() == R.id.mnuUser_viewProfile) {
            openProfile(user);
            return true;
        }
        return false;
    }

    private void showUserMenu(User user, ImageButton button) {
        String userId = user.getUserId();
        // No menu is shown for a user without an id, since the profile cannot be opened.
        if (userId == null) {
            return;
        }
        z2_2 uMenu = new z2_2(context, button);
        uMenu.c(R.menu.menu_user);
        // Reporting is not offered from this dialog.
        uMenu.a().findItem(R.id.mnuUser_report).setVisible(false);
        uMenu.d(createMenuListener(user));
        uMenu.e();
    }
    private void openProfile(User user) {
        ProfileDialog
                .newInstance(context,currentUserId,null,chatId,session,user.getUserId(),user,null)
                .A(getChildFragmentManager(), "dialog");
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
        // Detaches the child listener so callbacks stop updating the adapter once the fragment is
        // gone.
        if (onlineListener != null ) chatRef.p(onlineListener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The id must be known before setupAdapter hands it to the adapter and before loadUser
        // compares against it.
        resolveCurrentUserId();
        bindViews();
        // The adapter must exist before subscribing, because child callbacks call its notify
        // methods.
        setupAdapter();
        subscribeOnlineUsers();
    }

    private void onBackClick(View v) {
        n();
    }

    private void onCloseClick(View v){
        n();
    }

    @Override
    public int r(){
        return R.style.CustomBottomSheetDialogTheme;
    }

    public static OnlineUsersDialog newInstance(String chatId,String currentUserId, ChatMember session){
        return new OnlineUsersDialog(chatId, currentUserId, session);
    }


}
