package app.zenteno.com.chatmurcianys.fragments;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.classes.Bookmarks;
import app.zenteno.com.chatmurcianys.classes.ChatPetition;
import app.zenteno.com.chatmurcianys.classes.Common;
import app.zenteno.com.chatmurcianys.classes.Message;
import app.zenteno.com.chatmurcianys.classes.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Public chat screen for one radio. It records and sends voice messages and keeps a stopped
 * recording across pause and resume through the saved keys "isRecording" and "recordingPath".
 */
public class ChatPublicoFragment extends Fragment implements View.OnLongClickListener {
    private Context context;
    private DatabaseReference databaseReference;
    private DatabaseReference drMessages;
    private FirebaseDatabase firebaseDatabase;

    private String userId;
    private String userName;

    private TextView tvAudioLength;
    private RelativeLayout rlAudioRecording;
    private RelativeLayout rlTextParent;
    private ImageButton btnSendAudio;
    private LinearLayout llAudioRecordingStarted, llAudioRecordingStopped;
    private ImageView imgRecording;
    private String mFileName = null;
    private AlphaAnimation fadeOut;
    private int playingAudioLength;
    private Message replyMessage;
    private boolean isMessageReply;
    private String messageType;
    private String Text;
    private Uri Media_2;
    private Message forwardedMessage;
    private String filePath;
    private boolean isCompressed;

    private boolean isVideoPlaying;
    private String radioID;
    private String radioName;
    private ChatRadioActivities chatRadioActivities;
    private boolean isAdmin;
    private boolean isChatMAdmin;
    private String Logo;
    private DatabaseReference radioChatReference;
    private String messageKey;
    private String contentType;
    private DatabaseReference chatBookmarksReference;
    private String radioStream;
    private boolean allowLink = false;

    private MediaRecorder mRecorder = null;
    private boolean mStartRecording;
    private boolean mPause;
    private DatabaseReference ongoingSongRef;
    private String likedSong;
    private final Handler handler;
    private final Runnable updateTimerThread;
    private String radioLink;
    private int adapterPosition;
    private long allowNum;

    private void startRecordingAnimation() {
        fadeOut = new AlphaAnimation(1f, 0f);
        // Fades from opaque to invisible over 600 ms and then reverses, so one full blink takes
        // 1.2 s and repeats until stopRecordingAnimation.
        fadeOut.setRepeatCount(Animation.INFINITE);
        fadeOut.setDuration(600);
        fadeOut.setRepeatMode(Animation.REVERSE);
        imgRecording.startAnimation(fadeOut);
    }

    private void stopRecordingAnimation() {
        imgRecording.clearAnimation();
        fadeOut.cancel();
        fadeOut.reset();
    }

    private void pauseRecording() {
        // Pause and resume exist only from API 24 (N). On older devices this method does nothing.
        // mPause true means pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mPause) {
                mRecorder.pause();
            } else {
                mRecorder.resume();
            }
        }
    }

    private void cancelRecording() {
        // Stopping first makes the recorder release the file before it is deleted.
        stopRecording();
        deleteRecording();
    }

    private void deleteRecording() {
        File file = new File(mFileName);
        // The UI is reset to the text input only when the file was actually removed.
        if (file.delete()) {
            Toast.makeText(context, getString(R.string.recording_deleted), Toast.LENGTH_SHORT).show();
            mStartRecording = true;
            btnSendAudio.setImageResource(R.drawable.ic_mic_white_30dp);
            rlTextParent.setVisibility(View.VISIBLE);
            rlAudioRecording.setVisibility(View.INVISIBLE);
            llAudioRecordingStarted.setVisibility(View.VISIBLE);
            llAudioRecordingStopped.setVisibility(View.INVISIBLE);
        }
    }

    private void deleteRecordingPref() {
        Common.removeSavedData(context, "isRecording");
        Common.removeSavedData(context, "recordingPath");
    }

    private long timeSwapBuff;
    private long timeInMilliseconds;

    private void stopRecording() {
        if (mRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example on a very short tap. The catch below then releases the recorder and
                // deletes the unusable file.
                mRecorder.stop();

                //Stop Timer.
                timeSwapBuff += timeInMilliseconds;
                handler.removeCallbacks(updateTimerThread);
                // The timer buffer is reset so the next recording's timer starts from zero.
                timeSwapBuff = 0L;

                mRecorder.release();
                // Nulling the recorder keeps a second stopRecording call from touching a released
                // recorder.
                mRecorder = null;
                stopRecordingAnimation();

                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                if (mRecorder != null) {
                    mRecorder.release();
                }
                mRecorder = null;
                mStartRecording = false;

                File file = new File(mFileName);
                if (file.delete()) {
                    Toast toast = Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                }

                chatRadioActivities.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // mStartRecording is true when idle, ready to start a new recording. It is false while a
        // recording is running or a stopped one is waiting to be sent.
        if (!mStartRecording) {
            //Stop Recording if activity stops
            File file = new File(mFileName);
            // Only a file the recorder has written to is stopped and saved for restore. An empty
            // file keeps no saved path.
            if (file.length() != 0) {
                stopRecording();
                // Saving false here makes onResume rebuild the stopped-recording UI from
                // recordingPath.
                Common.saveUserData(context, "isRecording", false);
                Common.saveUserData(context, "recordingPath", mFileName);
            }
        } else {
            Common.removeSavedData(context, "isRecording");
        }

        stopMediaPlayer();
        if (isVideoPlaying) {
            releaseVideoPlayer();
        }
    }

    /**
     * This does nothing if the fragment has no activity reference.
     */
    public void keepScreenOn() {
        if (chatRadioActivities != null) {
            chatRadioActivities.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void clearFlags() {
        if (chatRadioActivities != null) {
            chatRadioActivities.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With nothing saved, the default true leaves the screen in the idle state.
        mStartRecording = Common.getSavedUserData(context, "isRecording", true);

        if (!mStartRecording) {
            //Recover the recording path
            mFileName = Common.getSavedUserData(context, "recordingPath", "");
            btnSendAudio.setImageResource(R.drawable.ic_send_white_24dp);
            rlTextParent.setVisibility(View.GONE);
            rlAudioRecording.setVisibility(View.VISIBLE);
            llAudioRecordingStarted.setVisibility(View.GONE);
            llAudioRecordingStopped.setVisibility(View.VISIBLE);

            Uri audUri = Uri.fromFile(new File(mFileName));
            String audioLength = getAudioDuration(audUri);
            String audioLengthTime;
            if (audioLength != null) {
                // The duration string is in milliseconds, so it feeds both the playback length and
                // the formatted label.
                playingAudioLength = Integer.parseInt(audioLength);
                audioLengthTime = getAudioTime(Integer.parseInt(audioLength));
                tvAudioLength.setText(audioLengthTime);
            }
        }
    }

    private void uploadAudio(String mFileName2) {
        String audioLength = getAudioDuration(Uri.fromFile(new File(mFileName2)));
        Message message;
        if (audioLength != null) {
            //Do not send empty voice Messages
            if (Long.parseLong(audioLength) > 0) {
                // The key is generated on the client so it can be stored inside the message and
                // also used as its child path.
                messageKey = radioChatReference.push().getKey();
                if (isMessageReply) {
                    String messageType = replyMessage.getType();
                    String messageAuthor = replyMessage.getUserName();
                    String repliedMessageAuthorId = replyMessage.getUserId();
                    String parentKey = replyMessage.getMessage_key();
                    String textMessage;
                    String filePath;
                    String videoThumb;
                    String audioLengthTime;

                    // Copies a preview of the quoted message that matches its type. For Video and
                    // the default case, audioLengthTime carries the video length, not an audio
                    // length.
                    switch (replyMessage.getType()) {
                        case "Gif":
                        case "Picture":
                            filePath = replyMessage.getFilePath();
                            message = new Message(userId, userName, "Audio", false, mFileName2, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, null, filePath, null);
                            break;
                        case "Video":
                            videoThumb = replyMessage.getVideoThumb();
                            audioLengthTime = replyMessage.getVideoLength();
                            message = new Message(userId, userName, "Audio", false, mFileName2, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, null, videoThumb, audioLengthTime);
                            break;
                        case "Text":
                            // Html.fromHtml turns the stored markup into plain text for the quote.
                            textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                            message = new Message(userId, userName, "Audio", false, mFileName2, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, textMessage, null, null);
                            break;
                        case "Audio":
                            audioLengthTime = getAudioTime(Integer.parseInt(replyMessage.getAudioLength()));
                            message = new Message(userId, userName, "Audio", false, mFileName2, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, null, null, audioLengthTime);
                            break;
                        case "TextGif":
                        case "TextPicture":
                            textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                            filePath = replyMessage.getFilePath();
                            message = new Message(userId, userName, "Audio", false, mFileName2, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, textMessage, filePath, null);
                            break;
                        default:
                            textMessage = String.valueOf(Html.fromHtml(replyMessage.getTextMessage()));
                            videoThumb = replyMessage.getVideoThumb();
                            audioLengthTime = replyMessage.getVideoLength();
                            message = new Message(userId, userName, "Audio", false, mFileName2, radioName, messageKey, radioID, audioLength, true, adapterPosition, messageAuthor, repliedMessageAuthorId, messageType, parentKey, textMessage, videoThumb, audioLengthTime);
                            break;
                    }
                    // This runs only after every reply field has been read from replyMessage.
                    clearMessagesImageView("Reply");
                } else {
                    message = new Message(userId, userName, "Audio", false, mFileName2, radioName, messageKey, radioID, audioLength);
                }

                message.setContentType(contentType);
                // contentType applies to one message only, so it is cleared to keep it off the
                // next one.
                contentType = null;
                radioChatReference.child(messageKey).setValue(message);
                Bookmarks chat = new Bookmarks("RadioChat", radioName, radioID, Logo, audioLength, "Audio", 0, radioStream);
                // setValue replaces this user's bookmark for the radio with a summary of the
                // latest message.
                chatBookmarksReference.setValue(chat);
            } else {
                Toast.makeText(getContext(), getString(R.string.voice_message_warning), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.voice_message_warning), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats milliseconds as minutes:seconds, with minutes padded to width 2. For example 75000
     * gives " 1:15" and 605000 gives "10:05".
     */
    private String getAudioTime(int audiolength) {
        return String.format(Locale.getDefault(), "%2d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(audiolength),
                TimeUnit.MILLISECONDS.toSeconds(audiolength) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(audiolength)));
    }

    private void getExtras() {
        radioID = getArguments().getString("Radio_ID");
        radioName = getArguments().getString("Radio_Name");
        radioStream = getArguments().getString("Radio_Stream");
        Logo = getArguments().getString("Radio_Image");
        // The liked song is stored per radio under radioID + "like". It is removed when the
        // ongoing song is missing or fails the time check.
        likedSong = Common.getSavedUserData(context, radioID + "like", "");

        User user = getArguments().getParcelable("userProfile");
        if (user != null) {
            if (user.getName() != null)
                userName = user.getName();
        }

        // A forwarded message takes priority. Shared text, media and file extras are read only
        // when there is none.
        if (getArguments().containsKey("message")) {
            forwardedMessage = getArguments().getParcelable("message");
        } else if (getArguments().containsKey("messageType")) {
            messageType = getArguments().getString("messageType");

            if (getArguments().containsKey("Text")) {
                Text = getArguments().getString("Text");
            }

            if (getArguments().containsKey("Media")) {
                Media_2 = getArguments().getParcelable("Media");
            }

            if (getArguments().containsKey("filePath")) {
                filePath = getArguments().getString("filePath");
                isCompressed = getArguments().getBoolean("isCompressed", false);
            }
        }

        // messageType is read even when a forwarded message is present.
        if (getArguments().containsKey("messageType")) {
            messageType = getArguments().getString("messageType");
        }
        
        // Hyphens are doubled before spaces become hyphens, so they stay distinguishable. For
        // example "Radio Sur-Este" becomes "Radio-Sur--Este".
        radioLink = "https://messaging.example/chat/" + radioName.replace("-", "--").replace(" ", "-");
    }

    /**
     * This must run after getExtras, because every path below is built from radioID.
     */
    private void setupFirebase() {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        firebaseDatabase = FirebaseDatabase.getInstance();
        databaseReference = firebaseDatabase.getReference();
        drMessages = databaseReference.child("Chats").child(radioID);
        userId = mAuth.getUid();
        chatBookmarksReference = firebaseDatabase.getReference().child("Users").child(userId).child("Chat_Bookmarks").child(radioID);
        radioChatReference = firebaseDatabase.getReference().child("Chats").child(radioID);
        DatabaseReference adminReference = firebaseDatabase.getReference().child("Radio Stations").child(radioID).child("Administrators");
        // This call needs firebaseDatabase and userId, so it must come after both are assigned.
        initIsChatMAdmin();

        // The listener stays attached, so isAdmin follows live changes to the administrators list.
        adminReference.child(userId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                isAdmin = snapshot.exists();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        ongoingSongRef = firebaseDatabase.getReference().child("Radio Stations").child(radioID).child("ongoing");
        ongoingSongRef.addValueEventListener(new ValueEventListener() {
            // This is true only for the first snapshot, so setCurrentSong can tell the initial
            // load from later updates.
            boolean initialExecution = true;

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    ChatPetition chatPetition = snapshot.getValue(ChatPetition.class);
                    if (chatPetition.getSong() != null || chatPetition.getArtist() != null) {
                        // When calcTimeDiff returns false for this timestamp, the saved like for
                        // this radio is dropped instead of showing the song.
                        if (Common.calcTimeDiff(chatPetition.getTime(), 5)) {
                            setCurrentSong(chatPetition, chatPetition.isIsPlaying(), initialExecution);
                        } else {
                            Common.removeSavedData(context, radioID + "like");
                        }
                    }
                } else {
                    Common.removeSavedData(context, radioID + "like");
                }

                if (initialExecution)
                    initialExecution = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        DatabaseReference allowLinkReference = firebaseDatabase.getReference().child(Common.allowLink).child(radioID);
        allowLinkReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.getValue() != null) {
                        // The value is cast to Long because Firebase returns whole numbers as
                        // Long.
                        allowNum = (Long) dataSnapshot.getValue();
                        // A value of 2 allows links for everyone. Any other non-zero value allows
                        // them only when the activity reports permission. A value of 0 or a
                        // missing node disallows them. && binds tighter than ||.
                        allowLink = allowNum == 2 || allowNum != 0 && chatRadioActivities.getHasPermission();
                    } else {
                        allowLink = false;
                    }
                } else {
                    allowLink = false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Recomputes allowLink with the last allowNum when the permission changes, using the same rule
     * as the listener.
     */
    public void setAllowLink(boolean hasPermission) {
        allowLink = allowNum == 2 || allowNum != 0 && hasPermission;
    }

    private void initIsChatMAdmin() {
        DatabaseReference referenceIsAdmin = firebaseDatabase.getReference().child("App").child("cm-admin").child(userId);
        referenceIsAdmin.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                isChatMAdmin = snapshot.exists();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    public boolean getIsChatMAdmin() {
        return isChatMAdmin;
    }
}
