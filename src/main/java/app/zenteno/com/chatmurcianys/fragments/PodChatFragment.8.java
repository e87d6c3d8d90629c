package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.RegisterActivity;
import app.zenteno.com.chatmurcianys.adapters.PodChatAdapter;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.FirebaseMessagingService;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.Podcast;
import app.zenteno.com.chatmurcianys.classes.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nightonke.boommenu.BoomMenuButton;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PodChatFragment extends Fragment {
    private final List<Message> lstMessages = new ArrayList<>();
    private RecyclerView recyclerView;
    private PodChatAdapter podChatAdapter;
    private String podId;
    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference databaseReference, chatBookmarksReference;
    private DatabaseReference podChatRef;
    private String userId;
    private User user = new User();
    private Podcast podcast;
    private Context context;
    private boolean isAdmin;
    private boolean isChatMAdmin;
    private final ArrayList<String> mKeys = new ArrayList<>();
    private BoomMenuButton bmb;
    private ImageButton btnSendMessage;
    private ImageButton btnSendAudio;
    private ImageView ivGif;
    private RelativeLayout rlGifInput;
    private ImageButton btnRemoveGif;
    private RelativeLayout rlReplyContainer;
    private boolean permissionToRecordAccepted;
    private boolean permissionToWriteExternal;
    private boolean permissionToCamera;
    private boolean permissionToReadExternal;
    /**
     * Order matters: the permission checks and request methods pick entries by index, 0 record, 1
     * write, 2 camera, 3 read.
     */
    private final String[] permissions = {"android.permission.RECORD_AUDIO",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private String gifUrl;
    private RelativeLayout rlVideo;
    private int bmbIndex;
    private boolean isSharing;
    private boolean blnUploadImage;
    private boolean isVideoUpload;
    private boolean isMessageReply;

    /**
     * Resets the compose area for one upload type and brings back the audio button in place of
     * send. A Gif reset also closes a pending reply. Unknown types change nothing.
     */
    private void clearMessagesImageView(String uploadType) {
        switch (uploadType) {
            case "Picture":
                ivGif.setImageBitmap(null);
                ivGif.setVisibility(View.GONE);
                btnRemoveGif.setVisibility(View.GONE);
                rlGifInput.setVisibility(View.GONE);
                blnUploadImage = false;
                btnSendMessage.setVisibility(View.GONE);
                btnSendAudio.setVisibility(View.VISIBLE);
                break;
            case "Gif":
                ivGif.setImageDrawable(null);
                ivGif.setVisibility(View.GONE);
                btnRemoveGif.setVisibility(View.GONE);
                rlGifInput.setVisibility(View.GONE);
                gifUrl = null;
                btnSendMessage.setVisibility(View.GONE);
                btnSendAudio.setVisibility(View.VISIBLE);
                if (isMessageReply) {
                    rlReplyContainer.setVisibility(View.GONE);
                    isMessageReply = false;
                }
                break;
            case "Reply":
                rlReplyContainer.setVisibility(View.GONE);
                isMessageReply = false;
                break;
            case "Video":
                rlVideo.setVisibility(View.GONE);
                isVideoUpload = false;
                btnSendMessage.setVisibility(View.GONE);
                btnSendAudio.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Returns the duration in milliseconds as a string, or null after showing a toast when the
     * file cannot be read. On an exception, release is not reached.
     */
    private String getAudioDuration(Uri uri) {
        String duration = null;
        try {
            MediaMetadataRetriever auMetaRetr = new MediaMetadataRetriever();
            auMetaRetr.setDataSource(getContext(), uri);
            duration = auMetaRetr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            auMetaRetr.release();
        } catch (Exception ex) {
            Toast.makeText(context, getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();
        }
        return duration;
    }

    private void sendWelcomeMessage() {
        // The timestamp is saved before the check, so every call restarts the 30-minute window.
        // Previous save 10:00, call at 10:20 gives 20 minutes and no welcome, and the stored time
        // becomes 10:20. A call at 10:55 then gives 35 minutes and shows it. A stored 0 means
        // never sent.
        String keyWelcome = podId + "welcome";
        long welcomeSentTime = Common.getSavedUserData(context, keyWelcome, 0L);

        Date now = new Date(System.currentTimeMillis());
        Common.saveUserData(context, keyWelcome, now.getTime());
        boolean showWelcome = true;
        if (welcomeSentTime != 0) {
            Date welcomeDate = new Date(welcomeSentTime);
            long timeBetweenDates = now.getTime() - welcomeDate.getTime();
            long minutes = TimeUnit.MILLISECONDS.toMinutes(timeBetweenDates);
            if (minutes < 30) {
                showWelcome = false;
            }
        }
        if (showWelcome) {
            String messageWelcome;
            if (podcast.getMsgWelcome() != null) {
                messageWelcome = user.getName() + "\n" + podcast.getMsgWelcome();
            } else {
                messageWelcome = "\uD83D\uDC4B" + context.getResources().getString(R.string.welcome) + " "+ user.getName() +"\uD83D\uDC4B";
            }
            Message message = new Message(messageWelcome, podcast.getTitle(), podId, "Text");
            message.setMessage_key("welcome");
            // mKeys and lstMessages are parallel lists, so the "welcome" key is added to both to
            // keep their positions aligned for the adapter.
            mKeys.add("welcome");
            lstMessages.add(message);
            podChatAdapter.notifyItemInserted(mKeys.indexOf("welcome"));
            recyclerView.smoothScrollToPosition(lstMessages.size() - 1);
        }
    }

    private void getUser() {
        //get user data
        databaseReference.child("Users").child(userId).child("info").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    user = dataSnapshot.getValue(User.class);
                }
                if (user == null || user.getName() == null) {
                    // Falls back to the older Users/<id>/name node when info has no name.
                    databaseReference.child("Users").child(userId).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                user.setName(dataSnapshot.getValue(String.class));
                            } else {
                                // No name at either path sends the user to registration, clearing
                                // the task so back does not return to this chat. isEmail is set
                                // only for a signed-in account that has an email.
                                Common.saveUserData(context, "registering", true);
                                Intent registerIntent = new Intent(context, RegisterActivity.class);
                                registerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                                if (firebaseUser != null && firebaseUser.getEmail() != null) {
                                    registerIntent.putExtra("isEmail", true);
                                }
                                startActivity(registerIntent);
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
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

    private void initializePermissions() {
        // The indices follow the order of the permissions array.
        permissionToRecordAccepted = ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED;
        permissionToWriteExternal = ContextCompat
                .checkSelfPermission(context, permissions[1]) == PackageManager.PERMISSION_GRANTED;
        permissionToCamera = ContextCompat
                .checkSelfPermission(context, permissions[2]) == PackageManager.PERMISSION_GRANTED;
        permissionToReadExternal = ContextCompat
                .checkSelfPermission(context, permissions[3]) == PackageManager.PERMISSION_GRANTED;
    }

    private void initDataListeners() {
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReference = firebaseDatabase.getReference();
        //get chat
        podChatRef = databaseReference.child("podChat").child(podId);
        // userId is needed for the bookmarks and admin paths below, so it is filled in before they
        // are built.
        if (userId == null) {
            userId = Common.getUserId(context);
        }
        chatBookmarksReference = firebaseDatabase.getReference().child("Users").child(userId)
                .child("Chat_Bookmarks").child(podId);
        //check admin permission
        firebaseDatabase.getReference().child("admin").child(podId).child(userId)
                .addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                isAdmin = dataSnapshot.exists();
                // Both listeners recompute the same expression, so whichever fires last combines
                // the newest values of both flags with pod ownership. podChatAdapter and podcast
                // must already be set when either fires.
                podChatAdapter.setHasAdminPermission(isAdmin || isChatMAdmin || userId.equals(podcast.getUid()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        //check chat moderators permission
        firebaseDatabase.getReference().child("App").child("cm-admin").child(userId)
                .addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                isChatMAdmin = dataSnapshot.exists();
                podChatAdapter.setHasAdminPermission(isAdmin || isChatMAdmin || userId.equals(podcast.getUid()));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chat_options, menu);
        MenuItem itemCm = menu.findItem(R.id.mnu_auto_trans_radio);
        itemCm.setVisible(true);
        // The auto-translate setting is stored per pod under podId + "autoTrans".
        boolean blnAutoTrans = Common.isAutoTrans(context, podId + "autoTrans");
        itemCm.setChecked(blnAutoTrans);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.mnu_ClearChat) != null) {
            // Only the pod admin flag controls Clear Chat. Chat moderators and the pod owner do
            // not get it from here.
            menu.findItem(R.id.mnu_ClearChat).setVisible(isAdmin);
        }
        if (menu.findItem(R.id.mnu_actionMode_delete) != null) {
            menu.findItem(R.id.mnu_actionMode_delete).setIcon(R.drawable.ic_delete_gray_24);
        }
        super.onPrepareOptionsMenu(menu);
    }

    private void cancelNotification() {
        // podId can be unset when this runs, so it is taken from the "id" argument first.
        if (podId == null && getArguments() != null) {
            podId = getArguments().getString("id");
        }
        int notificationId = Common.getStringSum(podId);
        // A -1 from getStringSum is mapped to notification id 0.
        if (notificationId == -1) notificationId = 0;
        Common.cancelNotification(context, notificationId);
        int totalBadgeCount = FirebaseMessagingService.getTotalBadgeCount(podId);
        // Passing the negated total removes this pod's whole badge count.
        FirebaseMessagingService.setBadgeCount(context, -totalBadgeCount, podId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted, so the stored flags keep their
        // previous values.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 200:
                    permissionToRecordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Index 1 is read because requestRecordAudioPermission asks for record and
                    // write in that order. Reordering that request array changes which result
                    // lands here.
                    permissionToWriteExternal = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    break;
                case 300:
                    permissionToWriteExternal = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (permissionToWriteExternal) {
                        // A grant that came from sharing only confirms with a toast and does not
                        // reopen the menu.
                        if (isSharing) {
                            isSharing = false;
                            Toast.makeText(context, getString(R.string.share_file), Toast.LENGTH_SHORT).show();
                        } else {
                            // bmbIndex -1 means no menu action is waiting on this permission.
                            // After a grant, the menu is reopened once and the marker reset so it
                            // does not boom again.
                            if (bmbIndex != -1) {
                                bmb.boom();
                                bmbIndex = -1;
                            }
                        }
                    }
                    break;
                case 310:
                    permissionToReadExternal = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (bmbIndex != -1 && permissionToReadExternal) {
                        bmb.boom();
                        bmbIndex = -1;
                    }
                    break;
                case 400:
                    permissionToWriteExternal = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Matches requestCameraPermission, which asks for write at index 0 and camera
                    // at index 1.
                    permissionToCamera = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (bmbIndex != -1 && permissionToWriteExternal && permissionToCamera) {
                        bmb.boom();
                        bmbIndex = -1;
                    }
                    break;
            }
        }
    }

    public void requestReadPermission() {
        requestPermissions(new String[]{permissions[3]}, 310);
    }

    public void requestWritePermission() {
        requestPermissions(new String[]{permissions[1]}, 300);
    }

    private void requestCameraPermission() {
        requestPermissions(new String[]{permissions[1], permissions[2]}, 400);
    }

    private void requestRecordAudioPermission() {
        requestPermissions(new String[]{permissions[0], permissions[1]}, 200);
    }
}
