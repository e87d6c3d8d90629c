package app.zenteno.com.chatmurcianys.activities;

import adapters.ShortProfileAdapter;
import adapters.UserSelectionAdapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class ReceivingActivity extends AppCompatActivity {

    //Views
    private LinearLayout searchResultsLayout, buttonsLayout, sharingMessageLayout;
    private LinearLayoutManager selectionLayoutManager, bookmarkLayoutManager, friendsLayoutmanager;
    private TextView noResultsText, selectionTitleText;
    private RecyclerView selectionList, bookmarksList, friendsList;
    private ProgressBar loadingProgress;
    private Button cancelButton, sendButton;

    //Adapters
    private ShortProfileAdapter selectedAdapter;
    private UserSelectionAdapter friendsAdapter, bookmarksAdapter;

    //Firebase
    private String userId = FirebaseAuth.getInstance().getUid();
    private DatabaseReference friendsRef, bookmarksRef, usersRef;
    private ChildEventListener friendsListener, bookmarksListener;

    private List friendItems = new ArrayList();
    private ArrayList friendIds = new ArrayList();
    private List bookmarkItems = new ArrayList();
    private ArrayList bookmarkIds = new ArrayList();
    private List selectedUsers = new ArrayList();
    private ArrayList selectedIds = new ArrayList();
    private ArrayList existingFriendIds = new ArrayList();

    //Data
    private boolean hasSelection = false, isFromNotification = true, isCompressed;
    private Intent intent;
    private String userName, messageType, filePath;
    private Uri mediaUri;
    private Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(FirebaseAuth.getInstance().getUid() == null){
            finish();
            return;
        }
        setContentView(R.layout.activity_receiving);

        Toolbar toolbar = findViewById(R.id.receiving_toolbar);
        toolbar.setTitle(getString(R.string.share_with));
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.share_with));

        //Display a back arrow to navigate to the previous activity
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);


        handleIncomingIntent();

        initFirebaseRefs();

        findViews();

        listenForBookmarks();

        listenForFriends();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToSelection();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        //Respond to the action bar's back arrow
        if(id == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Handles the incoming share intent and extracts the message type as well as different data depending on what the origin of the intent is
     */
    private void handleIncomingIntent() {

        //Get action and type of intent
        intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        //The intent is from outside the app and is incoming from a share intent
        if(Intent.ACTION_SEND.equals(action) && type != null){

            if(type.equals("text/plain")){
                messageType = "Text";
            }else if (type.startsWith("image/")){
                messageType = "Picture";
            }else if(type.startsWith("video/")){
                messageType = "Video";
            }else if(type.startsWith("audio")){
                messageType = "Audio";
            }

        }

        //The sharing intent comes from a forward action within the app, the original message object is passed via the intent
        if(intent.hasExtra("message")){
            message = intent.getParcelableExtra("message");
        }

        //The sharing intent contains an extra key called fromApp if it has been triggered within the app
        if(intent.hasExtra("fromApp")) isFromNotification = false;

        //If the intent extra fromApp is true or if fromStory is true, the data is being sent from within the app, else it comes from the share intent
        if(intent.getBooleanExtra("fromStory", false) || intent.getBooleanExtra("fromApp", false)){

            //For both pictures and videos a filePath is passed via intent
            filePath = intent.getStringExtra("filePath");

            //A variable named isCompressed determines whether or not the file needs to be compressed
            isCompressed = intent.getBooleanExtra("isCompressed", false);

        }else{

            //If the user shares a media file from outside the app, the uri needs to be retrieved from the intent
            mediaUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if(mediaUri != null && mediaUri.toString().contains("file://") && isPrivateFile(mediaUri)) mediaUri = null;
        }

        //A voice note is passed under a key called audioFile
        if(intent.hasExtra("audioFile")){
            filePath = intent.getStringExtra("audioFile");
        }

        //A path from the intent may not point into the app's private data, other than its media folders
        if(filePath != null && isPrivateFile(Uri.fromFile(new File(filePath)))){
            filePath = null;
            intent.removeExtra("audioFile");
        }

    }


    /**
     * Checks whether a file uri points inside this app's data directory, outside the app's media
     * folders (which AppUtils.getMediaDir places there when no shared storage is available)
     */
    private boolean isPrivateFile(Uri uri) {
        String path = uri.getPath();
        if(path == null) return false;
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String mediaDir = AppUtils.getMediaDir(this, "Picture").getParentFile().getCanonicalPath();
            if(canonical.startsWith(mediaDir + File.separator)) return false;
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }


    /**
     * Loads the current User's name
     */
    private void loadCurrentUserName() {

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("info");

        ref.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists()){

                    User user = dataSnapshot.getValue(User.class);
                    userName = user.getName();

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}

        });

    }


    /**
     * Defines the references to the database
     */
    private void initFirebaseRefs() {

        //If the userId could not be set when the activity was created, set it now
        if(userId == null){
            userId = FirebaseAuth.getInstance().getUid();
        }

        FirebaseDatabase db = FirebaseDatabase.getInstance();
        friendsRef = db.getReference().child("Users").child(userId).child("Friends");
        usersRef = db.getReference().child("Users");
        bookmarksRef = db.getReference().child("Users").child(userId).child("Chat_Bookmarks");

        //Load the current user's name from the database
        loadCurrentUserName();
    }



    /**
     * Instantiates the Layouts, the recyclerViews and the adapters
     */
    private void findViews() {

        //Layouts and text views
        searchResultsLayout = findViewById(R.id.receiving_llSearchResults);
        buttonsLayout = findViewById(R.id.receiving_llButtons);
        sharingMessageLayout = findViewById(R.id.receiving_llSharingMessage);
        loadingProgress = findViewById(R.id.receiving_pbLoadingResults);
        noResultsText = findViewById(R.id.receiving_tvNoResults);
        selectionTitleText = findViewById(R.id.receiving_tvSelectionTitle);

        //RecyclerViews
        selectionList = findViewById(R.id.receiving_rvSelectionList);
        bookmarksList = findViewById(R.id.receiving_rvChatBookmarks);
        friendsList = findViewById(R.id.receiving_rvFriends);

        //Buttons
        cancelButton = findViewById(R.id.receiving_btnCancel);
        sendButton = findViewById(R.id.receiving_btnSend);

        //Initialize friends list
        friendsAdapter = new UserSelectionAdapter(friendItems, this);
        friendsAdapter.setCurrentUserId(userId);
        friendsLayoutmanager = new LinearLayoutManager(this);
        friendsList.setLayoutManager(friendsLayoutmanager);
        friendsList.setAdapter(friendsAdapter);

        //Initialize bookmarks list
        bookmarksAdapter = new UserSelectionAdapter(bookmarkItems, this);
        bookmarksAdapter.setCurrentUserId(userId);
        bookmarkLayoutManager = new LinearLayoutManager(this);
        bookmarksList.setLayoutManager(bookmarkLayoutManager);
        bookmarksList.setAdapter(bookmarksAdapter);
        bookmarkLayoutManager.setReverseLayout(true);
        bookmarkLayoutManager.setStackFromEnd(true);

        //Initialize selection list
        selectedAdapter = new ShortProfileAdapter(selectedUsers, this);
        selectedAdapter.setCurrentUserId(userId);
        selectionLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selectionList.setLayoutManager(selectionLayoutManager);
        selectionList.setAdapter(selectedAdapter);

    }


    /**
     * Shows or hides a layout indicating that the message is being sent and updates the buttons accordingly
     * @param sending Indicates whether or not the message is being sent in order to hide and show the appropiate views
     */
    private void setSendingState(boolean sending) {

        if(sending){

            //Show the sending layout, hide the cancel button and disable the send button
            sharingMessageLayout.setVisibility(View.VISIBLE);
            sendButton.setEnabled(false);
            cancelButton.setVisibility(View.GONE);
            sendButton.setBackgroundResource(R.drawable.round_button_gray);

        }else{

            sharingMessageLayout.setVisibility(View.GONE);
            sendButton.setEnabled(true);
            cancelButton.setVisibility(View.VISIBLE);
            sendButton.setBackgroundResource(R.drawable.round_button);
        }



    }


    /**
     * Sends the message to the selected user, depending on the conversation type
     */
    private void sendToSelection() {

        //No user has been selected yet
        if(selectedUsers.size() == 0){

            //Show a toast indicating that at least one person needs to be selected
            Toast toast = Toast.makeText(ReceivingActivity.this, getString(R.string.select_more_people), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            setSendingState(false);

        }else{

            //Show a layout to indicate that the message is being sent
            setSendingState(true);

            //Send the message to the selected user, depending on the type of conversation open them in the app
            if(selectedUsers.size() == 1){

                User user = (User) selectedUsers.get(0);
                String type = user.getType();

                switch (type){

                    case "privateChat":

                        openPrivateChat(user);

                        break;

                    case "GroupChat":

                        openGroupChat(user);

                        break;

                    case "RadioChat":

                        openRadioChat(user);

                        break;

                }

            }else{

                //Show a toast indicating that only one person may be selected
                Toast toast = Toast.makeText(ReceivingActivity.this, getString(R.string.select_one_person), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                setSendingState(false);
            }

        }
    }


    /**
     * Opens a group chat conversation
     * @param user The selected user object
     */
    private void openGroupChat(User user) {

        //Open the appropiate chat activity
        Intent intent = new Intent(this, GroupChatActivity.class);
        intent.putExtra("groupId", user.getUserId());
        intent.putExtra("groupImage", user.getProfile_Image());
        intent.putExtra("groupName", user.getName());
        intent.putExtra("groupEmail", user.getEmail());
        intent.putExtra("creatorId", user.getCreatorId());

        //When forwarding a message, we pass the original message object via the intent
        intent.putExtra("messageType", messageType);
        if(message != null){

            intent.putExtra("message", message);

            //It's a picture or video message
        }else if(filePath != null){

            intent.putExtra("filePath", filePath);
            intent.putExtra("isCompressed", isCompressed);

            //Uris with the file scheme are passed as a path, any other uri is passed with read permission granted
        }else if(mediaUri != null){

            //Pass along an audio file stored under a key called audioFile
            if(getIntent().hasExtra("audioFile")){
                intent.putExtra("audioFile", getIntent().getStringExtra("audioFile"));
            }

            //The mediaUri is not a file uri
            if(!mediaUri.toString().contains("file://")){

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("Media", mediaUri);

                //The mediaUri is a file uri
            }else{

                intent.putExtra("filePath", mediaUri.getPath());
                intent.putExtra("isCompressed", false);
            }

            //If the message type is of type text we have to get the shared text via the extra under the key android.intent.extra.TEXT of the previous received intent
        }else if("Text".equals(messageType)){
            intent.putExtra("Text", this.intent.getStringExtra(Intent.EXTRA_TEXT));
        }

        //Unless the intent has been triggered within the app, we pass an extra with a key called fromNotification
        if(isFromNotification) intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Opens a private conversatin with a friend
     * @param user The selecter user object
     */
    private void openPrivateChat(User user) {

        //Open the appropiate chat activity
        Intent intent = new Intent(this, PrivateChatActivity.class);
        intent.putExtra("friendID", user.getUserId());
        intent.putExtra("friendImage", user.getProfile_Image());
        intent.putExtra("friendName", user.getName());
        intent.putExtra("messageType", user.getEmail());

        //When forwarding a message, we pass the original message object via the intent
        intent.putExtra("messageType", messageType);
        if(message != null){

            intent.putExtra("message", message);

        //It's a picture or video message
        }else if(filePath != null){

            intent.putExtra("filePath", filePath);
            intent.putExtra("isCompressed", isCompressed);

        //If the message type is of type text we have to get the shared text via the extra under the key android.intent.extra.TEXT of the previous received intent
        }else if("Text".equals(messageType)){

            intent.putExtra("Text", this.intent.getStringExtra(Intent.EXTRA_TEXT));

        //Uris with the file scheme are passed as a path, any other uri is passed with read permission granted
        }else if(mediaUri != null){

            //Pass along an audio file stored under a key called audioFile
            if(getIntent().hasExtra("audioFile")){
                intent.putExtra("audioFile", getIntent().getStringExtra("audioFile"));
            }

            //The mediaUri is not a file uri
            if(!mediaUri.toString().contains("file://")){

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("Media", mediaUri);

                //The mediaUri is a file uri
            }else{

                intent.putExtra("filePath", mediaUri.getPath());
                intent.putExtra("isCompressed", false);
            }

        }

        //Unless the intent has been triggered within the app, we pass an extra with a key called fromNotification
        if(isFromNotification) intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Opens a radio conversation
     * @param user The selected user object
     */
    private void openRadioChat(User user) {

        //Open the appropiate chat activity
        Intent intent = new Intent(this, ChatRadioActivities.class);
        intent.putExtra("RadioId", user.getUserId());
        intent.putExtra("RadioImage", user.getProfile_Image());
        intent.putExtra("RadioName", user.getName());
        intent.putExtra("RadioStream", user.getStream());

        intent.putExtra("TabPos", "2");

        intent.putExtra("banner", user.getBanner());

        //When forwarding a message, we pass the original message object via the intent
        intent.putExtra("messageType", messageType);
        if(message != null){

            intent.putExtra("message", message);

            //It's a picture or video message
        }else if(filePath != null){

            intent.putExtra("filePath", filePath);
            intent.putExtra("isCompressed", isCompressed);

            //If the message type is of type text we have to get the shared text via the extra under the key android.intent.extra.TEXT of the previous received intent
        }else if("Text".equals(messageType)){

            intent.putExtra("Text", this.intent.getStringExtra(Intent.EXTRA_TEXT));

            //Uris with the file scheme are passed as a path, any other uri is passed with read permission granted
        }else if(mediaUri != null){

            //Pass along an audio file stored under a key called audioFile
            if(getIntent().hasExtra("audioFile")){
                intent.putExtra("audioFile", getIntent().getStringExtra("audioFile"));
            }

            //The mediaUri is not a file uri
            if(!mediaUri.toString().contains("file://")){

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("Media", mediaUri);

                //The mediaUri is a file uri
            }else{

                intent.putExtra("filePath", mediaUri.getPath());
                intent.putExtra("isCompressed", false);
            }

        }

        //Unless the intent has been triggered within the app, we pass an extra with a key called fromNotification
        if(isFromNotification) intent.putExtra("fromNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Unregisters event listeners
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Remove the bookmarks event listeners
        if(bookmarksListener != null) bookmarksRef.removeEventListener(bookmarksListener);

        //Remove the friends listener
        if(friendsListener != null) friendsRef.removeEventListener(friendsListener);

    }


    /**
     * Listens for the user's friends and loads each of them
     */
    private void listenForFriends() {

        friendsListener = friendsRef.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {


                final String friendId = dataSnapshot.getKey();

                if(friendId != null){

                    loadFriend(friendId);

                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

    }


    /**
     * Listens for new bookmarks in the database
     */
    private void listenForBookmarks() {

        bookmarksListener = bookmarksRef.orderByChild("date").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                if(dataSnapshot.child("id").exists() && dataSnapshot.child("type").exists()) {

                    //Store the key of the bookmark in the bookmarkIds list
                    User bookmark = new User();
                    bookmarkIds.add(dataSnapshot.getKey());

                    Bookmarks bookmarkObj = dataSnapshot.getValue(Bookmarks.class);
                    bookmarkObj.setId(dataSnapshot.getKey());
                    bookmark.setType(bookmarkObj.getType());
                    bookmark.setProfile_Image(bookmarkObj.getImageUrl());
                    bookmark.setUserId(bookmarkObj.getId());
                    bookmark.setName(bookmarkObj.getName());
                    bookmark.setEmail(bookmarkObj.getEmail());
                    bookmark.setCreatorId(bookmarkObj.getCreatorId());
                    bookmark.setStream(bookmarkObj.getRadioStream());
                    bookmark.setBanner(bookmarkObj.getBanner());

                    //Store the bookmark in a list called bookmarkItems
                    bookmarkItems.add(bookmark);

                    //Notify the adapter that we have just added an item to the bookmarks layout
                    bookmarksAdapter.notifyItemInserted(bookmarkItems.size() - 1);

                }
            }


            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {}

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {}

            @Override
            public void onCancelled(DatabaseError databaseError) {}

        });
    }


    /**
     * Loads the user who the user is friends with
     * @param friendId The user's friends Id
     */
    private void loadFriend(final String friendId) {

        usersRef.child(friendId).child("info").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists()){

                    User user = dataSnapshot.getValue(User.class);
                    if(user != null){

                        if(!existingFriendIds.contains(friendId)){

                            user.setUserId(friendId);
                            user.setType("privateChat");
                            friendIds.add(friendId);
                            friendItems.add(user);
                            friendsAdapter.notifyItemInserted(friendItems.size() - 1);
                        }

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }


    /**
     * Toggles selection of a user and notifies all the adapters which display entries of this user of changes
     * @param user
     */
    public void toggleSelection(User user) {

        //The item is not selected
        if(!selectedIds.contains(user.getUserId())){

            selectedIds.add(user.getUserId());
            selectedUsers.add(user);

            //Let bookmarksAdapter know that the user has been selected
            if(bookmarkIds.contains(user.getUserId())){

                bookmarksAdapter.selectUser(user.getUserId());
            }

            //Let friendsAdapter know that the user has been selected
            if(friendIds.contains(user.getUserId())){

                friendsAdapter.selectUser(user.getUserId());
            }

            //Add the user to be displayed in the layout of selected user and notify the adapter of the change
            selectedAdapter.notifyItemInserted(selectedUsers.size() - 1);

            if(!hasSelection){
                selectionList.setVisibility(View.VISIBLE);
                selectionTitleText.setVisibility(View.VISIBLE);

                hasSelection = true;
            }

            //The item has been selected already, let's unselect it and update all adapters
        }else{

            int pos = selectedIds.indexOf(user.getUserId());
            selectedIds.remove(pos);
            selectedUsers.remove(pos);

            //Let bookmarksAdapter know that the user has been deselected
            if(bookmarkIds.contains(user.getUserId())){

                bookmarksAdapter.deselectUser(user.getUserId());
            }

            //Let friendsAdapter know that the user has been deselected
            if(friendIds.contains(user.getUserId())){

                friendsAdapter.deselectUser(user.getUserId());
            }

            //Let selectedAdapter know that the user has been deselected
            selectedAdapter.notifyItemRemoved(pos);

            //If the last user has been removed, we hide the layout
            if(hasSelection && selectedUsers.size() == 0){
                selectionList.setVisibility(View.GONE);
                selectionTitleText.setVisibility(View.GONE);
                hasSelection = false;
            }

        }
    }


    public void removeSelection(User user) {

        //The item has been previously selected, let's unselect it and update all adapters
        if(selectedIds.contains(user.getUserId())){

            int pos = selectedIds.indexOf(user.getUserId());
            selectedIds.remove(pos);
            selectedUsers.remove(pos);

            //Let bookmarksAdapter know that the user has been deselected
            if(bookmarkIds.contains(user.getUserId())){

                bookmarksAdapter.deselectUser(user.getUserId());
            }

            //Let friendsAdapter know that the user has been deselected
            if(friendIds.contains(user.getUserId())){

                friendsAdapter.deselectUser(user.getUserId());
            }

            //Let selectedAdapter know that the user has been deselected
            selectedAdapter.notifyItemRemoved(pos);

            //Update the other adapters
            bookmarksAdapter.notifyDataSetChanged();
            friendsAdapter.notifyDataSetChanged();

            //If the last user has been removed, we hide the layout
            if(hasSelection && selectedUsers.size() == 0){
                selectionList.setVisibility(View.GONE);
                selectionTitleText.setVisibility(View.GONE);
                hasSelection = false;
            }

        }
    }
}
