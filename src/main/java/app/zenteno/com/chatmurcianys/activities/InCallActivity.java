/*
 * Runs the screen for one voice or video call. It reads the call and the user from the launching
 * intent, then either writes an answer straight to the database or builds the call UI, and after
 * that it mirrors call state that CallService reports through local broadcasts. Call status, start
 * time and device id sit under call/<toId>/<chanId>, and hanging up or declining writes a status
 * there before the activity finishes. Once a call is answered, participants share YouTube videos
 * through watch/<chanId>: a child listener keeps youtubeList and keyList aligned by index and
 * drives the embedded player, while currentIndex tracks the entry being played. Video surfaces
 * come from CallService's static helpers and are placed in the local card and the remote layout.
 */
package app.zenteno.com.chatmurcianys.activities;

import adapters.YoutubeAdapter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Rational;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Call;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.classes.Youtube;
import app.zenteno.com.chatmurcianys.services.CallService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import io.agora.rtc2.video.VideoCanvas;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import app.zenteno.com.chatmurcianys.customViews.OnDragTouchListener;

import io.agora.rtc2.RtcEngine;

import com.google.android.youtube.player.YouTubeInitializationResult;

/**
 * The activity is also the click listener for the add-call, video-call and stop-video menu items,
 * and that listener only shows a coming-soon toast. stopVideoText is given another listener in
 * setupVideoButtons, and whichever assignment runs last decides what a tap does.
 */
public class InCallActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * REQUEST_SEARCH_YT is matched in onActivityResult. The other three codes are matched in
     * onRequestPermissionsResult, which reads grantResults in the order each request listed its
     * permissions.
     */
    private static final int REQUEST_SEARCH_YT = 23, REQUEST_RECORD_AUDIO = 45,
            REQUEST_CALL_PERMS = 46, REQUEST_CAMERA = 47;
    private TextView durationText, switchCamText, videoCallText, addCallText, messageText,
            stopVideoText, voiceEffectsText, addYtText;
    private ImageButton speakerButton, hangupButton, answerButton, micButton, menuButton;
    private Timer timer;
    private Call call;
    private RelativeLayout parentLayout;
    private AudioManager audioManager;
    /**
     * answered decides whether hang-up declines or ends the call, and whether leaving a video call
     * goes to picture-in-picture. pendingPermissionAction marks an answer tap that had to wait for
     * permissions, so the permission result can finish the answer.
     */
    private boolean answered, hasRecordPermission, pendingPermissionAction,
            hasCameraPermission, hasStoragePermission;
    private CardView localVideoCard;
    private RelativeLayout localVideoLayout, remoteVideoLayout;
    private ConstraintLayout callButtonsLayout;
    private Toolbar toolbar;
    private FrameLayout videoCallLayout;
    private HorizontalScrollView menuScroll;
    private DatabaseReference watchRef;
    private YoutubeAdapter videoAdapter;
    /**
     * youtubeList and keyList are parallel lists: index i in both describes the same watch entry.
     * The child listener adds and removes in both together, so positions from the adapter can
     * index keyList directly.
     */
    private List youtubeList = new ArrayList();
    private RecyclerView videoList;
    private ChildEventListener watchListener;
    private RelativeLayout sharedVideosLayout;
    private YouTubePlayerSupportFragmentX youTubeFragment;
    private YouTubePlayer youTubePlayer;
    private Button closeYtButton;
    /**
     * sharedVideos holds the list returned by the search screen and is handed back to it on the
     * next search. keyList holds the database keys of youtubeList's entries.
     */
    private ArrayList sharedVideos, keyList = new ArrayList<>();
    private String userId;
    private BroadcastReceiver callReceiver;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect, and
     * callService may only be used while it is true. answerOnStart comes from the intent's
     * "answer" extra. timerPaused remembers across onPause and onResume whether a duration timer
     * was running.
     */
    private boolean serviceBound, answerOnStart, timerPaused;
    private CallService callService;
    private DatabaseReference callRef;
    private ImageView profileImage;
    /**
     * Index into youtubeList of the video that is cued or playing. It is set to -1 when the player
     * is released and starts at 0.
     */
    private int currentIndex;

    /**
     * The task's outcome is not inspected, so this toast appears once the write completes, whether
     * it succeeded or not.
     */
    private void onInviteSent(Task task) {
        Toast toast = Toast.makeText(this, R.string.watch_invite_sent, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Handles the popup shown for the user's own videos and returns false only for menu items it
     * does not know. "Play" plays the video for this device alone. "Play for everyone" stamps the
     * entry's "date" child, and "delete" removes the entry whose key sits at the same position.
     */
    private boolean onYtMenuItemClick(int position, MenuItem item) {
        boolean result = true;
        int i = item.getItemId();
        if (i == R.id.mnu_yt_play) {
            videoAdapter.selectPosition(position, false);
            currentIndex = position;
            playVideo(((Youtube) youtubeList.get(position)).getVideoId());
        } else if (i == R.id.mnu_yt_play_everyone) {
            broadcastVideo(((Youtube) youtubeList.get(position)).getVideoId(), "date");
        } else if (i == R.id.mnu_yt_delete) {
            removeVideo((String) keyList.get(position));
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The first call creates the player lazily: it reads the API key from App/api/yt, initializes
     * the fragment, and cues the video once initialization succeeds. Later calls cue directly on
     * the existing player. If the key is missing, the read is cancelled or initialization fails,
     * nothing plays and no message is shown. Exceptions thrown synchronously are only printed.
     */
    private void playVideo(String videoId) {
        if (youTubeFragment == null) return;
        try {
            if (youTubePlayer == null) {
                // The player API key is read from the database before the player is initialized
                FirebaseDatabase.getInstance().getReference().child("App").child("api")
                        .child("yt").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            String apiKey = snapshot.getValue(String.class);
                            youTubeFragment.initialize(apiKey, new YouTubePlayer.OnInitializedListener() {
                                @Override
                                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
                                    // Only a fresh player is styled. Either way this activity
                                    // is new, so it keeps the player, cues the asked-for video
                                    // and attaches its listeners.
                                    youTubePlayer = player;
                                    if (!restored) {
                                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                                    }
                                    youTubePlayer.cueVideo(videoId);
                                    setupYtPlayerListeners();
                                }

                                @Override
                                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
            } else {
                youTubePlayer.cueVideo(videoId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances through the list and wraps around. For example, with size 3 and currentIndex 1 it
     * cues index 2, and with currentIndex 2 it goes back to 0. With one video it cues index 0
     * again. With an empty list it does nothing. youTubePlayer must not be null here.
     */
    private void playNextVideo() {
        int size = youtubeList.size();
        if (size > 1 && currentIndex < size - 1) {
            currentIndex = currentIndex + 1;
            youTubePlayer.cueVideo(((Youtube) youtubeList.get(currentIndex)).getVideoId());
        } else if (size > 1) {
            currentIndex = 0;
            youTubePlayer.cueVideo(((Youtube) youtubeList.get(currentIndex)).getVideoId());
        } else if (size == 1) {
            currentIndex = 0;
            youTubePlayer.cueVideo(((Youtube) youtubeList.get(currentIndex)).getVideoId());
        }
    }

    /**
     * First it gathers the videos whose uid is this user. If there are none, a "0 removed" toast
     * is shown, and an empty list shows nothing. With a key, only that entry is deleted and a
     * one-video toast appears after success. Without a key, every owned entry is deleted by its
     * video id, which matches its key because saveYoutube stores entries under the video id.
     */
    private void removeVideo(String id) {
        List toRemove = new ArrayList();
        if (youtubeList.size() > 0) {
            for (Object aYoutubeList : youtubeList) {
                Youtube video = (Youtube) aYoutubeList;
                if (userId.equals(video.getUid())) {
                    toRemove.add(video);
                }
            }
            if (toRemove.size() > 0) {
                String msg;
                if (id != null && !id.isEmpty()) {
                    watchRef.child(id)
                            .removeValue()
                            .addOnSuccessListener(new OnSuccessListener() {
                                @Override
                                public void onSuccess(Object o) {
                                    Toast.makeText(InCallActivity.this, getString(R.string.yt_video_removed, 1),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    for (Object video : toRemove) {
                        String key = ((Youtube) video).getVideoId();
                        watchRef.child(key)
                                .removeValue();
                    }
                    if (toRemove.size() > 1) {
                        msg = getString(R.string.yt_videos_removed, toRemove.size());
                    } else {
                        msg = getString(R.string.yt_video_removed, 1);
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.yt_videos_removed, 0), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The answer is handled under REQUEST_RECORD_AUDIO, where grantResults[0] is the microphone
     * result.
     */
    private void requestAudioPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_RECORD_AUDIO);
    }

    /**
     * The preview is attached only when CallService has a view for this user and that view has no
     * parent yet. This stops repeated START_VIDEO broadcasts from adding it twice, since adding a
     * view that already has a parent throws. The profile picture is hidden so the card shows the
     * camera instead.
     */
    private void attachLocalPreview() {
        if (userId != null) {
            View localView = CallService.getViewForUser(userId);
            if (localView != null && localView.getParent() == null) {
                profileImage.setVisibility(View.GONE);
                localVideoCard.setVisibility(View.VISIBLE);
                localVideoLayout.addView(localView);
                CallService.setLocalCanvas(new VideoCanvas(localView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
            }
        }
    }

    /**
     * The result handler reads grantResults[0], [1] and [2] as microphone, camera and storage, so
     * this array's order must not change.
     */
    private void requestCallPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_CALL_PERMS);
    }

    /**
     * A surface is created only when CallService reports at most two ids and the remote layout is
     * still empty, so this screen shows a single remote video. The Z-order flags keep the surface
     * below overlay surfaces such as the local card.
     */
    private void addRemoteView(int remoteId) {
        if (CallService.getRemoteIds().size() <= 2 && remoteVideoLayout.getChildCount() == 0) {
            remoteVideoLayout.setVisibility(View.VISIBLE);
            SurfaceView surfaceView = RtcEngine.CreateRendererView(this);
            surfaceView.setZOrderMediaOverlay(false);
            surfaceView.setZOrderOnTop(false);
            remoteVideoLayout.addView(surfaceView);
            CallService.setRemoteView(surfaceView, remoteId);
        }
    }

    /**
     * The entry's name is the other party's: the callee when this user placed the call, otherwise
     * the caller. The entry is keyed by video id, so sharing the same video again overwrites its
     * entry. Every participant's child listener then receives an added or changed event.
     */
    private void saveYoutube(String id, Youtube yt) {
        yt.setName(call.getFromId().equals(userId) ?
                call.getCallee() : call.getCaller());
        yt.setUid(userId);
        yt.setVideoId(id);
        watchRef.child(id)
                .setValue(yt)
                .addOnCompleteListener(task -> InCallActivity.this.onInviteSent(task));
    }

    /**
     * Passing the earlier result list back lets the search screen show what was found before.
     */
    private void openYtSearch() {
        Intent newIntent = new Intent(this, SearchYtActivity.class);
        if (sharedVideos != null && sharedVideos.size() > 0) {
            newIntent.putExtra("ytList", sharedVideos);
        }
        startActivityForResult(newIntent, REQUEST_SEARCH_YT);
    }

    /**
     * The remove flag comes from the search screen's "isChecked" extra. When set, it stamps the
     * current time as the entry's date, which lets other participants' onChildChanged treat the
     * video as shared with everyone. An empty link, or one from which no id can be extracted, only
     * shows an error toast.
     */
    private void addYoutubeLink(String link, boolean remove) {
        String id = extractVideoId(link);
        if (!id.isEmpty()) {
            Youtube video = new Youtube();
            video.setVideoId(id);
            if (remove) {
                video.setDate(new Date().getTime());
            }
            saveYoutube(id, video);
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.error_yt_link), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Local state changes first: the Call object is updated, the "answered" preference is set,
     * "ringing" is removed and startRingService runs. Then the database writes are chained:
     * deviceId, then start, then status "answered", then onCallConnected. Each step starts from
     * the previous one's completion without checking whether it succeeded.
     */
    private void acceptCall() {
        long start = new Date().getTime();
        cancelNotification(79);
        call.setStatus("answered");
        call.setStart(start);
        call.setDeviceId(CallService.currentDeviceId);
        AppUtils.saveBoolean(this, "answered", true);
        AppUtils.removeKey(this, "ringing");
        startRingService();
        answered = true;
        callRef.child("deviceId")
                .setValue(CallService.currentDeviceId)
                .addOnCompleteListener(task -> InCallActivity.this.writeStartTime(start, task));
    }

    /**
     * Works like addYoutubeLink for a video picked from search results. A null video or a video
     * without an id only shows an error toast.
     */
    private void addYoutubeVideo(Youtube video, boolean remove) {
        if (video != null && video.getVideoId() != null) {
            if (remove) {
                video.setDate(new Date().getTime());
            }
            saveYoutube(video.getVideoId(), video);
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.error_yt_id), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Binds only while CallService.running is set. Otherwise serviceBound stays false, and the
     * speaker toggle and voice effects skip their service calls.
     */
    private void bindCallService() {
        if (CallService.running) {
            bindService(new Intent(this, CallService.class), serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Every child of the view's current parent is removed, not just this view, so that it can be
     * added here. Adding a view that still has a parent would throw.
     */
    private void attachVideoView(SurfaceView view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeAllViews();
        }
        localVideoLayout.addView(view);
    }

    private void cancelNotification(int id) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    @Override
    public void onClick(View view) {
        // Shared by the menu items that have no feature yet.
        Toast.makeText(this, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
    }

    /**
     * The adapter position is captured when the menu opens and is used when an item is chosen.
     */
    private void showYtPopupMenu(int position, View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.menu_yt);
        popup.setOnMenuItemClickListener(item -> InCallActivity.this.onYtMenuItemClick(position, item));
        popup.show();
    }

    /**
     * With answerOnStart, the answer is written before any UI is built. callRef does not exist
     * yet, so a local reference to the same call node is used. The chain runs deviceId, start,
     * status and then onAnswerWritten, which calls setupCall. Without the extra, the UI is set up
     * at once.
     */
    private void onCallStart() {
        if (answerOnStart) {
            AppUtils.saveBoolean(this, "answered", true);
            AppUtils.removeKey(this, "ringing");
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                    .child("call").child(call.getToId())
                    .child(call.getChanId());
            long time = new Date().getTime();
            ref
                    .child("deviceId")
                    .setValue(CallService.currentDeviceId)
                    .addOnCompleteListener(task -> InCallActivity.this.writeStartTimeRef(ref, time, task));
        } else {
            setupCall();
        }
    }

    /**
     * Only API 24 and later can enter picture-in-picture. The local card shrinks to 50 by 70 dp,
     * with pixels computed as dp times density plus 0.5 and then truncated. At density 2.0, the
     * height is 70 × 2 + 0.5 = 140.5, which becomes 140 px. From API 26 the window's aspect ratio
     * follows the remote video layout's current size.
     */
    private void enterPipMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            float scale = getResources().getDisplayMetrics().density;
            localVideoCard.getLayoutParams().height = (int) ((float) 70 * scale + 0.5F);
            localVideoCard.getLayoutParams().width = (int) ((float) 50 * scale + 0.5F);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PictureInPictureParams.Builder pipBuilder = new PictureInPictureParams.Builder();
                pipBuilder.setAspectRatio(new Rational(remoteVideoLayout.getWidth(), remoteVideoLayout.getHeight()));
                enterPictureInPictureMode(pipBuilder.build());
            } else {
                enterPictureInPictureMode();
            }
        }
    }

    /**
     * "oldRing" is a one-shot preference. It is cleared as soon as it is seen, and the screen
     * closes. Both readIntentExtras and onStart check it.
     */
    private void checkOldRing() {
        if (AppUtils.getBoolean(this, "oldRing", false)) {
            AppUtils.removeKey(this, "oldRing");
            finish();
        }
    }

    /**
     * Any running timer is cancelled first so that only one ticks at a time. The new one fires
     * immediately and then every 500 ms, refreshing the duration twice per second.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        DurationTimerTask timerTask = new DurationTimerTask();
        timer.schedule(timerTask, 0, 500);
    }

    /**
     * The player reference is dropped even if release throws, so the next playVideo reads the key
     * again and reinitializes. Hiding the shared-videos layout also means playSharedVideo will
     * show it again when a new entry arrives.
     */
    private void releaseYtPlayer() {
        currentIndex = -1;
        if (youTubePlayer != null) {
            try {
                youTubePlayer.release();
                youTubePlayer = null;
            } catch (Exception e) {
                youTubePlayer = null;
            }
        }
        currentIndex = -1;
        sharedVideosLayout.setVisibility(View.GONE);
    }

    /**
     * Nothing happens unless each layout holds exactly one surface. Both branches make the same
     * exchange: the surface in the remote layout moves into the small card with media-overlay Z
     * order so it draws above the full-size view, and the card's surface moves to the remote
     * layout without overlay.
     */
    private void swapVideoViews(boolean swap) {
        if (localVideoLayout.getChildCount() == 1 && remoteVideoLayout.getChildCount() == 1) {
            if (swap) {
                SurfaceView localView = (SurfaceView) localVideoLayout.getChildAt(0);
                SurfaceView remoteView = (SurfaceView) remoteVideoLayout.getChildAt(0);
                remoteVideoLayout.removeAllViews();
                localVideoLayout.removeAllViews();
                localView.setZOrderMediaOverlay(false);
                remoteView.setZOrderMediaOverlay(true);
                remoteVideoLayout.addView(localView);
                localVideoLayout.addView(remoteView);
            } else {
                SurfaceView remoteView = (SurfaceView) remoteVideoLayout.getChildAt(0);
                SurfaceView localView = (SurfaceView) localVideoLayout.getChildAt(0);
                remoteVideoLayout.removeAllViews();
                localVideoLayout.removeAllViews();
                remoteView.setZOrderMediaOverlay(true);
                localView.setZOrderMediaOverlay(false);
                remoteVideoLayout.addView(localView);
                localVideoLayout.addView(remoteView);
            }
        }
    }

    /**
     * The running flag is cleared before the write. The screen closes after the write completes,
     * whether or not it succeeded, through onDeclineDone.
     */
    private void declineCall() {
        CallService.running = false;
        callRef.child("status")
                .setValue("declined")
                .addOnCompleteListener(this::onDeclineDone);
    }

    private void setControlsVisibility(int visibility) {
        callButtonsLayout.setVisibility(visibility);
        toolbar.setVisibility(visibility);
    }

    /**
     * Mutes or unmutes the device microphone through AudioManager. The icon never changes: the
     * state shows only in the background and in the content description, which names the action
     * the next tap will perform.
     */
    private void toggleMic() {
        if (audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(false);
            micButton.setContentDescription(getString(R.string.mute));
            micButton.setBackgroundResource(R.color.transparent);
        } else {
            audioManager.setMicrophoneMute(true);
            micButton.setContentDescription(getString(R.string.un_mute));
            micButton.setBackgroundResource(R.drawable.ic_blue_trans_circle_24dp);
        }
        micButton.setImageResource(R.drawable.ic_mic_off_white_24dp);
    }

    /**
     * checkOldRing may call finish(), but finish() does not return from this method, so the extras
     * and permission states are still read. The three flags record the permissions held at launch,
     * and onRequestPermissionsResult updates them later.
     */
    private void readIntentExtras() {
        checkOldRing();
        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        call = intent.getParcelableExtra("call");
        answerOnStart = intent.getBooleanExtra("answer", false);
        hasRecordPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        hasStoragePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        hasCameraPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Toggles the speakerphone and, while the service is bound, also passes the new speaker state
     * to callService.setVideoEnabled. The background and content description follow the new state,
     * and the icon stays the same.
     */
    private void toggleSpeaker() {
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
            speakerButton.setContentDescription(getString(R.string.speaker_off));
            speakerButton.setBackgroundResource(R.drawable.ic_blue_trans_circle_24dp);
            if (serviceBound) {
                callService.setVideoEnabled(true);
            }
        } else {
            audioManager.setSpeakerphoneOn(false);
            speakerButton.setContentDescription(getString(R.string.speaker_on));
            speakerButton.setBackgroundResource(R.color.transparent);
            if (serviceBound) {
                callService.setVideoEnabled(false);
            }
        }
        speakerButton.setImageResource(R.drawable.ic_speaker_white_24dp);
    }

    /**
     * Sets where the message button leads, and only when CallService reports at most two ids. The
     * caller already has the callee's details in the Call. The callee reads the caller's
     * Users/<fromId>/info record and sets a target only if that record has a non-empty name.
     */
    private void loadPeerInfo() {
        if (CallService.getRemoteIds().size() <= 2) {
            if (call.getFromId().equals(userId)) {
                openPrivateChat(call.getToId(), call.getCallee(), call.getToImage(), call.getEmail(), true);
            } else {
                FirebaseDatabase.getInstance().getReference()
                        .child("Users")
                        .child(call.getFromId())
                        .child("info")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                if (snapshot.exists()) {
                                    User contact = snapshot.getValue(User.class);
                                    if (contact != null && contact.getName() != null && !contact.getName().isEmpty()) {
                                        String id = call.getFromId(),
                                                name = contact.getName(),
                                                image = contact.getProfile_Image(),
                                                email = contact.getEmail();
                                        openPrivateChat(id, name, image, email, true);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {

                            }
                        });
            }
        }
    }

    /**
     * A start of 0 or less means the call has not started, so the text is left as it is. Otherwise
     * the elapsed milliseconds are formatted: a start 65 000 ms ago passes 65000 to
     * AppUtils.formatDuration.
     */
    private void updateDuration() {
        if (call.getStart() > 0) {
            String duration = AppUtils.formatDuration(System.currentTimeMillis() - call.getStart());
            durationText.setText(duration);
        }
    }

    /**
     * Pairs CallService's id list with its view list by index. The entry matching this user's id
     * has its surface moved into the local card when a view exists at that index. Every other id
     * is parsed as an int and offered to addRemoteView, which accepts only the first while the
     * remote layout is empty.
     */
    private void attachRemoteViews() {
        List<String> remoteIds = CallService.getRemoteIds();
        List<SurfaceView> videoViews = CallService.getViews();
        for (int i = 0; i < remoteIds.size(); i++) {
            if (!remoteIds.get(i).equals(userId)) {
                addRemoteView(Integer.parseInt(remoteIds.get(i)));
            } else {
                if (videoViews.size() > i) {
                    attachVideoView(videoViews.get(i));
                }
            }
        }
    }

    /**
     * The order matters. bindViews must run first because every later step uses the views or
     * audioManager. setupFirebaseRefs must run before setupCallButtons, which may call setupYtList
     * and so needs watchRef.
     */
    private void setupCall() {
        bindViews();
        createCallReceiver();
        updateAudioButtons();
        setupFirebaseRefs();
        setupCallButtons();
        updateCallHeader();
        startRingService();
    }

    /**
     * An empty link returns "" without calling the parser, and addYoutubeLink treats "" as an
     * invalid link.
     */
    private String extractVideoId(String link) {
        if (link.isEmpty()) {
            return "";
        }
        return AppUtils.extractYoutubeId(link);
    }

    /**
     * Redraws both buttons from the real AudioManager state, so the UI agrees with changes made
     * elsewhere. Video calls always get the speaker-active look at the end, even when the
     * speakerphone is off.
     */
    private void updateAudioButtons() {
        if (audioManager.isSpeakerphoneOn()) {
            speakerButton.setContentDescription(getString(R.string.speaker_off));
            speakerButton.setBackgroundResource(R.drawable.ic_blue_trans_circle_24dp);
        } else {
            speakerButton.setContentDescription(getString(R.string.speaker_on));
            speakerButton.setBackgroundResource(R.color.transparent);
        }
        speakerButton.setImageResource(R.drawable.ic_speaker_white_24dp);
        if (audioManager.isMicrophoneMute()) {
            micButton.setContentDescription(getString(R.string.un_mute));
            micButton.setBackgroundResource(R.drawable.ic_blue_trans_circle_24dp);
        } else {
            micButton.setContentDescription(getString(R.string.mute));
            micButton.setBackgroundResource(R.color.transparent);
        }
        micButton.setImageResource(R.drawable.ic_mic_off_white_24dp);
        if (("videoCall").equals(call.getType())) {
            speakerButton.setContentDescription(getString(R.string.speaker_off));
            speakerButton.setBackgroundResource(R.drawable.ic_blue_trans_circle_24dp);
        }
    }

    /**
     * The receiver is created once and reused, because onStart registers it and onStop unregisters
     * it on every visible cycle. Both setupCall and onStart call this method, and the guard keeps
     * one instance. Broadcasts sent while the activity is stopped are not received.
     */
    private void createCallReceiver() {
        if (callReceiver != null) return;
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) return;
                switch (intent.getAction()) {
                    // The service sends the updated Call, which replaces the local copy before the
                    // UI switches to the connected state and the menus and shared-video list are
                    // set up.
                    case "answered":
                        call = intent.getParcelableExtra("call");
                        answered = true;
                        AppUtils.saveBoolean(InCallActivity.this, "answered", true);
                        onCallConnected();
                        startTimer();
                        setupMenuButtons();
                        setupYtList();
                        break;
                    case "ADD_REMOTE":
                        // -1 is the default when the extra is missing, and then no surface is
                        // created.
                        int remoteId = intent.getIntExtra("userId", -1);
                        if (remoteId != -1) {
                            addRemoteView(remoteId);
                        }
                        break;
                    case "FINISH_ACTIVITY":
                        releaseYtPlayer();
                        finish();
                        break;
                    // Prepares the video UI, attaches this user's camera preview and makes the
                    // local card draggable inside the video layout.
                    case "START_VIDEO":
                        AppUtils.prepareVideoCall(InCallActivity.this);
                        attachLocalPreview();
                        setupVideoButtons();
                        localVideoCard.setOnTouchListener(new OnDragTouchListener(localVideoCard, videoCallLayout, InCallActivity.this));
                        updateAudioButtons();
                        break;
                }
            }
        };
    }

    /**
     * currentIndex is set to the last key, which matches the newest entry added by onChildAdded.
     * onChildChanged then overwrites it with the changed entry's position.
     */
    private void playSharedVideo(String id) {
        if (sharedVideosLayout.getVisibility() == View.GONE) {
            sharedVideosLayout.setVisibility(View.VISIBLE);
        }
        currentIndex = keyList.size() - 1;
        playVideo(id);
    }

    /**
     * A null status counts as "ringing". The service is started only when it is not already
     * running, the status is no longer ringing, and this user is not the caller. In practice that
     * means the callee after answering. From API 26 it must be started as a foreground service. A
     * null userId falls back to the stored id.
     */
    private void startRingService() {
        if (call.getStatus() == null) {
            call.setStatus("ringing");
        }
        if (!CallService.running && !call.getStatus().equals("ringing") && !userId.equals(call.getFromId())) {
            CallService.running = true;
            String id = userId;
            if (id == null) {
                id = AppUtils.getUserId(this);
            }
            String action = "INCOMING";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, CallService.class)
                        .setAction(action)
                        .putExtra("call", call)
                        .putExtra("userId", id));
            } else {
                startService(new Intent(this, CallService.class)
                        .setAction(action)
                        .putExtra("call", call)
                        .putExtra("userId", id));
            }
            bindCallService();
        }
    }

    /**
     * The existence check is a single read, so only a call entry that is already gone at setup
     * closes the screen. Later deletions are not seen here. watchRef is keyed by channel id, so
     * every participant in the channel shares the same video list.
     */
    private void setupFirebaseRefs() {
        callRef = FirebaseDatabase.getInstance().getReference()
                .child("call").child(call.getToId())
                .child(call.getChanId());
        // Close the screen once the call entry is gone
        callRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!snapshot.exists() && !isFinishing()) {
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        watchRef = FirebaseDatabase.getInstance().getReference()
                .child("watch")
                .child(call.getChanId());
    }

    /**
     * The menu button toggles the horizontal action row. Its flag starts false, so the first tap
     * shows the row and gives the button a dark circle background. Voice effects and the message
     * target are set up here as well.
     */
    private void setupMenuButtons() {
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            boolean visibility;

            @Override
            public void onClick(View v) {
                menuScroll.setVisibility(visibility ? View.GONE : View.VISIBLE);
                visibility = !visibility;
                menuButton.setBackgroundResource(visibility ?
                        R.drawable.dark_transparent_circle : R.color.transparent);
            }
        });
        loadPeerInfo();
        addCallText.setOnClickListener(this);
        videoCallText.setOnClickListener(this);
        stopVideoText.setOnClickListener(this);
        addYtText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openYtSearch();
            }
        });
        setupVoiceEffects();
    }

    /**
     * When the channel name differs from the callee's name, the channel name is shown as the
     * subtitle. Otherwise it reads "ongoing call".
     */
    private void onCallConnected() {
        updateAudioButtons();
        answerButton.setVisibility(View.GONE);
        durationText.setVisibility(View.VISIBLE);
        if (!call.getCallee().equals(call.getChanName())) {
            toolbar.setSubtitle(call.getChanName());
        } else {
            toolbar.setSubtitle(getString(R.string.ongoing_call));
        }
    }

    /**
     * The toolbar is hidden while a video plays and shown again when it pauses or stops. cueVideo
     * only loads a video, so onLoaded starts playback. onVideoStarted highlights the current row,
     * and onVideoEnded moves to the next video, which turns the list into a looping playlist.
     */
    private void setupYtPlayerListeners() {
        youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPaused() {
                toolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBuffering(boolean buffering) {

            }

            @Override
            public void onStopped() {
                toolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlaying() {
                toolbar.setVisibility(View.GONE);
            }

            @Override
            public void onSeekTo(int seconds) {

            }

        });
        youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(String value) {
                youTubePlayer.play();
            }

            @Override
            public void onVideoStarted() {
                if (videoAdapter != null) {
                    videoAdapter.selectPosition(currentIndex, true);
                }
            }

            @Override
            public void onVideoEnded() {
                playNextVideo();
            }

            @Override
            public void onAdStarted() {

            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {

            }

        });
    }

    /**
     * The switch-camera description is chosen from the boolean that CallService.toggleCamera
     * returns. The stop-video flag starts false, so taps pass false, true, false and so on to
     * setLocalMuted, applying the value before it flips.
     */
    private void setupVideoButtons() {
        switchCamText.setVisibility(View.VISIBLE);
        switchCamText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CallService.toggleCamera(true)) {
                    switchCamText.setContentDescription(getString(R.string.switch_back_camera));
                } else {
                    switchCamText.setContentDescription(getString(R.string.switch_front_camera));
                }
            }
        });
        stopVideoText.setVisibility(View.VISIBLE);
        stopVideoText.setOnClickListener(new View.OnClickListener() {
            boolean disabled;

            @Override
            public void onClick(View v) {
                CallService.setLocalMuted(disabled);
                disabled = !disabled;
            }
        });
    }

    /**
     * Shows the other party: the callee's name and image when this user called, otherwise the
     * caller's. An image is loaded only when its URL is non-empty. A group channel name takes the
     * subtitle. Otherwise the subtitle shows "ongoing", "calling" or "incoming" depending on
     * answered and on who called.
     */
    private void updateCallHeader() {
        if (userId.equals(call.getFromId())) {
            if (call.getToImage() != null && !call.getToImage().isEmpty()) {
                Glide.with(this)
                        .load(call.getToImage())
                        .into(profileImage);
            }
            toolbar.setTitle(call.getCallee());
        } else {
            if (call.getImage() != null && !call.getImage().isEmpty()) {
                Glide.with(this)
                        .load(call.getImage())
                        .into(profileImage);
            }
            toolbar.setTitle(call.getCaller());
        }
        if (!call.getCallee().equals(call.getChanName())) {
            toolbar.setSubtitle(call.getChanName());
        } else {
            if (answered) {
                toolbar.setSubtitle(getString(R.string.ongoing_call));
            } else {
                if (userId.equals(call.getFromId())) {
                    toolbar.setSubtitle(getString(R.string.calling));
                } else {
                    toolbar.setSubtitle(getString(R.string.incoming_call));
                }
            }
        }
    }

    /**
     * Permissions are requested up front: only the microphone for voice calls, and microphone,
     * camera and storage for video. The "answered" preference lets a re-created screen resume an
     * answered call. Before an answer, the caller sees the duration, which stays blank until start
     * is set, and the callee sees the answer button.
     */
    private void setupCallButtons() {
        if (("voiceCall").equals(call.getType())) {
            if (!hasRecordPermission) {
                requestAudioPermission();
            }
            answerButton.setImageResource(R.drawable.ic_phone_white_50dp);
        } else {
            if (!hasStoragePermission || !hasCameraPermission || !hasRecordPermission) {
                requestCallPermissions();
            }
            answerButton.setImageResource(R.drawable.ic_video_white_50dp);
        }
        // The preference overrides the field, so a screen rebuilt during an answered call goes
        // straight to the connected layout.
        answered = AppUtils.getBoolean(this, "answered", false);
        if (!answered) {
            if (("videoCall").equals(call.getType())) {
                startVideoCall();
            }
            if (userId.equals(call.getFromId())) {
                answerButton.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
                startTimer();
            } else {
                durationText.setVisibility(View.GONE);
                answerButton.setVisibility(View.VISIBLE);
                answerButton.setOnClickListener(view -> InCallActivity.this.onAnswerClicked(view));
            }
        } else {
            //call has been answered already
            answerButton.setVisibility(View.GONE);
            durationText.setVisibility(View.VISIBLE);
            startTimer();
            setupMenuButtons();
            setupYtList();
            // Surfaces are re-attached only when the local card is empty, which keeps a screen
            // that already holds them from adding them twice.
            if (call.getType().equals("videoCall") && localVideoLayout.getChildCount() == 0) {
                AppUtils.prepareVideoCall(this);
                attachRemoteViews();
                localVideoCard.setOnTouchListener(new OnDragTouchListener(localVideoCard, videoCallLayout, this));
                // toggleCamera(false) is called here only to read the current camera state for the
                // switch-camera description.
                if (CallService.toggleCamera(false)) {
                    switchCamText.setContentDescription(getString(R.string.switch_back_camera));
                } else {
                    switchCamText.setContentDescription(getString(R.string.switch_front_camera));
                }
                setupVideoButtons();
            }
        }
        hangupButton.setOnClickListener(view -> InCallActivity.this.onHangupClicked(view));
        speakerButton.setOnClickListener(view -> InCallActivity.this.onSpeakerClicked(view));
        micButton.setOnClickListener(view -> InCallActivity.this.onMicClicked(view));
        // The value is applied before it flips between VISIBLE and GONE. Taps therefore
        // pass VISIBLE, GONE, VISIBLE, and so on, starting with VISIBLE.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            int visibility;

            @Override
            public void onClick(View v) {
                setControlsVisibility(visibility);
                visibility = visibility == View.VISIBLE ? View.GONE : View.VISIBLE;
            }
        });
        // Swapping happens only after an answer and while the card holds a surface. The toggle
        // value is applied before it flips.
        localVideoCard.setOnClickListener(new View.OnClickListener() {
            boolean toggle = true;

            @Override
            public void onClick(View v) {
                if (answered && localVideoLayout.getChildCount() > 0) {
                    swapVideoViews(toggle);
                    toggle = !toggle;
                }
            }

        });
    }

    /**
     * onCreate must have set toolbar already, because its margins are changed at the end. The top
     * margin equals the status bar height, so the toolbar sits below the status bar.
     */
    private void bindViews() {
        durationText = findViewById(R.id.inCall_tvDuration);
        profileImage = findViewById(R.id.inCall_ivProfile);
        speakerButton = findViewById(R.id.inCall_ibSpeaker);
        hangupButton = findViewById(R.id.inCall_ibHangup);
        answerButton = findViewById(R.id.inCall_ibAnswer);
        micButton = findViewById(R.id.inCall_ibMic);
        parentLayout = findViewById(R.id.inCall_rlParent);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        localVideoCard = findViewById(R.id.inCall_cvLocalVideo);
        localVideoLayout = findViewById(R.id.inCall_rlLocalVideo);
        remoteVideoLayout = findViewById(R.id.inCall_rlRemoteVideo);
        callButtonsLayout = findViewById(R.id.inCall_clCallButtons);
        switchCamText = findViewById(R.id.inCall_tvSwitchCam);
        addCallText = findViewById(R.id.inCall_tvAddCall);
        messageText = findViewById(R.id.inCall_tvMessage);
        videoCallText = findViewById(R.id.inCall_tvVideoCall);
        stopVideoText = findViewById(R.id.inCall_tvStopVideo);
        voiceEffectsText = findViewById(R.id.inCall_tvVoiceEffects);
        addYtText = findViewById(R.id.inCall_tvAddYtVideo);
        videoCallLayout = findViewById(R.id.inCall_rlVideoCall);
        menuScroll = findViewById(R.id.inCall_hscMenu);
        menuButton = findViewById(R.id.inCall_ibMenu);
        youTubeFragment = (YouTubePlayerSupportFragmentX) getSupportFragmentManager()
                .findFragmentById(R.id.inCall_ytFragment);
        videoList = findViewById(R.id.inCall_rvYtVideos);
        closeYtButton = findViewById(R.id.inCall_btnCloseYt);
        sharedVideosLayout = findViewById(R.id.inCall_rlSharedVideos);
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        params.setMargins(0, statusBarHeight, 0, 0);
    }

    /**
     * The list has eleven values, and the dialog's item position indexes it directly. The checked
     * item starts at CallService.getRemoteVideoType(). The dialog is built once here, and each tap
     * on the voice-effects item shows that same instance.
     */
    private void setupVoiceEffects() {
        // Effect values sent to the call service, indexed like R.array.voice_effect_list
        final List voiceValues = new ArrayList();
        voiceValues.add(0);
        voiceValues.add(33620480);
        voiceValues.add(33620736);
        voiceValues.add(33622016);
        voiceValues.add(33685760);
        voiceValues.add(33686016);
        voiceValues.add(33686272);
        voiceValues.add(33686784);
        voiceValues.add(33687040);
        voiceValues.add(33687296);
        voiceValues.add(33751296);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.voice_effects));
        builder.setSingleChoiceItems(getResources()
                        .getStringArray(R.array.voice_effect_list),
                CallService.getRemoteVideoType(), (dialog, which) -> InCallActivity.this.onVoiceEffectSelected(voiceValues, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onDialogCancel(dialog, which));
        final AlertDialog dialog = builder.create();
        voiceEffectsText.setOnClickListener(view -> showVoiceEffects(dialog, view));
    }

    /**
     * Tapping the user's own video opens the edit popup. Tapping someone else's video plays it
     * locally, but only when the player already exists. The row list scrolls horizontally.
     */
    private void setupYtList() {
        closeYtButton.setOnClickListener(view -> InCallActivity.this.onCloseYtClicked(view));
        videoAdapter = new YoutubeAdapter(this, this.youtubeList, 0,
                new YoutubeAdapter.YoutubeClickListener() {
                    @Override
                    public void onItemClick(int position, View view) {
                        if (userId.equals(((Youtube) youtubeList.get(position)).getUid())) {
                            showYtPopupMenu(position, view);
                        } else
                            if (youTubeFragment == null || youTubePlayer == null) {
                                return;
                            } else {
                                videoAdapter.selectPosition(position, false);
                                currentIndex = position;
                                playVideo(((Youtube) youtubeList.get(position)).getVideoId());
                            }
                    }
                }, false);
        videoList.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));
        videoList.setAdapter(videoAdapter);
        watchListener = watchRef
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previousChild) {
                        // Firebase reports every existing child as added when a listener attaches,
                        // so each stored entry is played in turn and the last one stays cued. The
                        // list itself appears only once there are at least two videos.
                        Youtube yt = snapshot.getValue(Youtube.class);
                        if (yt != null) {
                            youtubeList.add(yt);
                            keyList.add(snapshot.getKey());
                            playSharedVideo(yt.getVideoId());
                            if (youtubeList.size() > 1 && videoList.getVisibility() == View.GONE) {
                                videoList.setVisibility(View.VISIBLE);
                            }
                            videoAdapter.notifyItemInserted(youtubeList.size() - 1);
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String previousChild) {
                        if (snapshot.exists()) {
                            // Changes are matched by key. An entry that this screen never added
                            // has no position and is ignored.
                            int position = keyList.indexOf(snapshot.getKey());
                            if (position >= 0) {
                                Youtube yt = snapshot.getValue(Youtube.class);
                                youtubeList.set(position, yt);
                                videoAdapter.notifyItemChanged(position);
                                // A video shared with everyone in the last three minutes starts playing here too
                                boolean sharedAgain = currentIndex != position && yt.getDate() != 0 &&
                                        AppUtils.timeDifference(new Date().getTime(),
                                                yt.getDate()) <= 180000;
                                // playSharedVideo moves currentIndex to the last entry, so the
                                // next line must run afterward to point it at the changed entry.
                                if (sharedAgain) {
                                    playSharedVideo(yt.getVideoId());
                                    currentIndex = position;
                                }
                            }
                        }
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {
                        // Both lists shrink at the same position to stay aligned, and the list is
                        // hidden when one video or none is left.
                        if (snapshot.exists()) {
                            int position = keyList.indexOf(snapshot.getKey());
                            if (position >= 0) {
                                youtubeList.remove(position);
                                keyList.remove(position);
                                if (youtubeList.size() <= 1) {
                                    videoList.setVisibility(View.GONE);
                                }
                                videoAdapter.notifyItemRemoved(position);
                            }
                            // When the list becomes empty, the player is released. When the
                            // playing entry was removed, currentIndex steps back one so that
                            // playNextVideo lands on the entry that moved into its place: with a,
                            // b, c playing b, removing b gives index 0 and then cues c. A removal
                            // before the current entry shifts it down, so 3 becomes 2.
                            if (youtubeList.size() == 0) {
                                releaseYtPlayer();
                            } else if (position >= 0 && currentIndex == position && youTubePlayer != null) {
                                currentIndex = position - 1;
                                playNextVideo();
                            } else if (position >= 0 && currentIndex > position) {
                                currentIndex = currentIndex - 1;
                            }
                        }
                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String previousChild) {

                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }

                });
    }

    /**
     * Second step of acceptCall's chain. It runs once the deviceId write completes, successful or
     * not.
     */
    private void writeStartTime(long start, Task task) {
        callRef.child("start").setValue(start).addOnCompleteListener(task2 -> InCallActivity.this.writeStatusAnswered(task2));
    }

    /**
     * On success the local Call gets the same values the database got, and the running flag is
     * cleared before setupCall. That lets startRingService inside setupCall see status "answered"
     * and start the service for the callee. On failure the screen closes.
     */
    private void onAnswerWritten(long start, Task task) {
        if (task.isSuccessful()) {
            call.setStatus("answered");
            call.setStart(start);
            call.setDeviceId(CallService.currentDeviceId);
            cancelNotification(79);
            CallService.running = false;
            setupCall();
        } else {
            finish();
            cancelNotification(79);
        }
    }

    /**
     * Third step of onCallStart's chain. Its completion leads to onAnswerWritten.
     */
    private void writeStatusAnsweredRef(DatabaseReference ref, long time, Task task) {
        ref.child("status").setValue("answered").addOnCompleteListener(task2 -> InCallActivity.this.onAnswerWritten(time, task2));
    }

    /**
     * Second step of onCallStart's chain. It writes the start time captured before the chain
     * began.
     */
    private void writeStartTimeRef(DatabaseReference ref, long time, Task task) {
        ref.child("start").setValue(time).addOnCompleteListener(task2 -> InCallActivity.this.writeStatusAnsweredRef(ref, time, task2));
    }

    /**
     * Last write of acceptCall's chain. Its completion switches the UI to the connected state.
     */
    private void writeStatusAnswered(Task task) {
        callRef.child("status").setValue("answered").addOnCompleteListener(task2 -> InCallActivity.this.onAnswerWritten2(task2));
    }

    /**
     * Both preferences are cleared so that a later screen does not restore this call as ringing or
     * answered.
     */
    private void onDeclineDone(Task task) {
        AppUtils.removeKey(this, "ringing");
        AppUtils.removeKey(this, "answered");
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Like onDeclineDone, but it also clears the running flag, which declineCall had already
     * cleared before its write.
     */
    private void onEndDone(Task task) {
        AppUtils.removeKey(this, "ringing");
        AppUtils.removeKey(this, "answered");
        CallService.running = false;
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Answering waits for the permissions the call type needs. Voice calls need only the
     * microphone, and video calls need microphone, camera and storage. When one is missing, the
     * tap is remembered and a request is made. The result handler then answers if everything was
     * granted.
     */
    private void onAnswerClicked(View view) {
        if (("voiceCall").equals(call.getType())) {
            if (hasRecordPermission) {
                acceptCall();
            } else {
                pendingPermissionAction = true;
                requestAudioPermission();
            }
        } else if (hasCameraPermission && hasStoragePermission && hasRecordPermission) {
            acceptCall();
        } else {
            pendingPermissionAction = true;
            requestCallPermissions();
        }
    }

    /**
     * Before an answer the call is marked declined. After it, the call is marked ended.
     */
    private void onHangupClicked(View view) {
        if (!answered) {
            declineCall();
        } else {
            endCall();
        }
    }

    /**
     * The chosen position selects both the value and the index sent to the service. When the
     * service is not bound, nothing is sent, but the dialog still closes.
     */
    private void onVoiceEffectSelected(List voiceValues, DialogInterface dialog, int which) {
        if (serviceBound) {
            if (voiceValues.size() > 0) {
                callService.setRemoteVideoState((int) voiceValues.get(which), which);
            }
        }
        dialog.dismiss();
    }

    /**
     * Only successful search results with data are used. A returned "link" extra wins over a
     * "video" extra, and both read the same "isChecked" flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SEARCH_YT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("ytList")) {
                        sharedVideos = data.getParcelableArrayListExtra("ytList");
                    }
                    if (data.hasExtra("link")) {
                        String link = data.getStringExtra("link");
                        boolean remove = data.getBooleanExtra("isChecked", false);
                        addYoutubeLink(link, remove);
                    } else {
                        Youtube video = data.getParcelableExtra("video");
                        boolean remove = data.getBooleanExtra("isChecked", false);
                        addYoutubeVideo(video, remove);
                    }
                }
            }
        }
    }

    /**
     * During an answered video call, Back shrinks the screen to picture-in-picture instead of
     * leaving. When this is the task's only activity, the main drawer screen opens instead, so
     * Back does not close the app.
     */
    @Override
    public void onBackPressed() {
        if (answered && call != null && ("videoCall").equals(call.getType())) {
            enterPipMode();
        } else {
            if (isTaskRoot()) {
                Intent intent = new Intent(this, DrawerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The toolbar must be set before onCallStart, because bindViews, which runs inside setupCall,
     * adjusts its margins. requireNonNull throws when no action bar could be set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_call);
        toolbar = findViewById(R.id.inCall_toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
        }
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        keepScreenOn();
        readIntentExtras();
        onCallStart();
    }

    /**
     * The watch listener exists only after setupYtList ran, which requires an answered call, so it
     * is removed only when it was added.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (watchListener != null) {
            watchRef.removeEventListener(watchListener);
        }
    }

    /**
     * A "newCall" intent closes this screen and starts a new one with the new intent. Any other
     * intent is ignored, and getIntent() keeps returning the original.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("newCall", false)) {
            finish();
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like Back, so during a video call it also enters
        // picture-in-picture. Every item is reported as handled.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
        }
        return true;
    }

    /**
     * The timer is dropped while paused, and onResume starts a fresh one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        timerPaused = timer != null;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        AppUtils.onActivityPaused(this);
    }

    /**
     * A timer is restarted only if one was running at pause, so a call that has not started does
     * not begin counting.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (timerPaused) {
            timerPaused = false;
            startTimer();
        }
    }

    /**
     * While in picture-in-picture, the toolbar, the buttons and the video list are hidden. On
     * return the card goes back to 90 by 150 dp, using the same dp-to-pixel rounding as
     * enterPipMode, and the list comes back only if shared videos are on screen.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            toolbar.setVisibility(View.GONE);
            callButtonsLayout.setVisibility(View.GONE);
            videoList.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            callButtonsLayout.setVisibility(View.VISIBLE);
            float scale = getResources().getDisplayMetrics().density;
            localVideoCard.getLayoutParams().height = (int) ((float) 150 * scale + 0.5F);
            localVideoCard.getLayoutParams().width = (int) ((float) 90 * scale + 0.5F);
            if (sharedVideosLayout.getVisibility() == View.VISIBLE) {
                videoList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An empty result array, as happens when the request is interrupted, changes nothing. The
     * permission toast also appears when permissions were granted but no answer tap was waiting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (requestCode == REQUEST_RECORD_AUDIO) {
                hasRecordPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (hasRecordPermission && pendingPermissionAction) {
                    pendingPermissionAction = false;
                    acceptCall();
                } else {
                    Toast.makeText(this, getString(R.string.need_permission),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQUEST_CALL_PERMS) {
                hasRecordPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                hasCameraPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                hasStoragePermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                if (hasRecordPermission && hasCameraPermission && hasStoragePermission && pendingPermissionAction) {
                    pendingPermissionAction = false;
                    acceptCall();
                } else {
                    Toast.makeText(this, getString(R.string.need_permission),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQUEST_CAMERA) {
                hasCameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (hasCameraPermission) {
                    startVideoCall();
                }
            }
        }
    }

    /**
     * The timer is restarted on every restart, whether or not the call is answered. An unanswered
     * video call gets its video preparation again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        startTimer();
        if (!answered && call != null && ("videoCall").equals(call.getType())) {
            AppUtils.prepareVideoCall(this);
        }
    }

    /**
     * Registers the broadcast receiver each time the screen becomes visible, checks the one-shot
     * close flag again and rebinds to the service if it is running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        createCallReceiver();
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(callReceiver, CallService.buildIntentFilter());
        checkOldRing();
        bindCallService();
    }

    /**
     * serviceBound is reset even when no binding was made, so service calls are skipped until the
     * next connection.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (callReceiver != null) {
            LocalBroadcastManager
                    .getInstance(this)
                    .unregisterReceiver(callReceiver);
        }
        if (serviceConnection != null && serviceBound) {
            unbindService(serviceConnection);
        }
        serviceBound = false;
    }

    /**
     * Pressing Home during an answered video call moves the call into picture-in-picture.
     */
    @Override
    protected void onUserLeaveHint() {
        if (answered && call != null && ("videoCall").equals(call.getType())) {
            enterPipMode();
        }
    }

    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void startVideoCall() {

    }

    private static void showVoiceEffects(AlertDialog dialog, View view) {
        dialog.show();
    }

    private void onCloseYtClicked(View view) {
        releaseYtPlayer();
    }

    /**
     * The screen closes only from the write's completion callback, through onEndDone.
     */
    private void endCall() {
        callRef.child("status")
                .setValue("ended")
                .addOnCompleteListener(this::onEndDone);
    }

    /**
     * For each participant's onChildChanged, the current time written into the entry's date child
     * makes the video count as shared with everyone. Within the next three minutes, their screens
     * switch to it. A null video id writes nothing.
     */
    private void broadcastVideo(String videoId, String id) {
        if (videoId != null) {
            watchRef.child(videoId)
                    .child(id)
                    .setValue(new Date().getTime())
                    .addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            Toast.makeText(InCallActivity.this,
                                    getString(R.string.video_will_play_everyone),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Lets the call screen appear over the lock screen, turn the display on and keep it on for the
     * whole call.
     */
    private void keepScreenOn() {
        getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD |
                LayoutParams.FLAG_TURN_SCREEN_ON |
                LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                LayoutParams.FLAG_KEEP_SCREEN_ON |
                LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }

    /**
     * Each call replaces the message button's listener. When show is false, taps do nothing.
     * NEW_TASK is set on the chat intent.
     */
    private void openPrivateChat(String id, String name, String image, String email, boolean show) {
        messageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (show) {
                    startActivity(new Intent(InCallActivity.this, PrivateChatActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("friendID", id)
                            .putExtra("friendName", name)
                            .putExtra("friendImage", image)
                            .putExtra("friendEmail", email));
                }
            }
        });
    }

    private void onAnswerWritten2(Task task) {
        onCallConnected();
    }

    private void onSpeakerClicked(View view) {
        toggleSpeaker();
    }

    private void onMicClicked(View view) {
        toggleMic();
    }

    /**
     * Once connected, the service receives a reference to this activity so that it can call back
     * into the screen.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            callService = binder.getService();
            serviceBound = true;
            callService.setInCallActivity(InCallActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs on the Timer's background thread, so the duration text is updated on the UI thread.
     */
    private class DurationTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDuration();
                }
            });
        }
    }
}
