package app.chat.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.BCastSkd;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.activities.SearchYtActivity;
import adapters.PermissionAdapter;
import adapters.ScheduleAdapter;
import app.zenteno.com.chatmurcianys.classes.SongRequest;
import app.zenteno.com.chatmurcianys.classes.ChatRadios;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.services.FirebaseMessagingService;
import app.zenteno.com.chatmurcianys.classes.Host;
import app.zenteno.com.chatmurcianys.classes.IcyStreamMeta;
import app.zenteno.com.chatmurcianys.classes.RequestConfig;
import app.zenteno.com.chatmurcianys.classes.Skd;
import app.zenteno.com.chatmurcianys.classes.Stream;
import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.classes.Youtube;
import app.zenteno.com.chatmurcianys.interfaces.OnItemActionListener;
import app.zenteno.com.chatmurcianys.services.AudioPlayerService;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.startapp.android.publish.ads.banner.Banner;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class ChatRadioFragment2 extends Fragment implements View.OnClickListener {
    private static final String TAG = "ChatRadioFragment";
    private View view;
    Context context;
    private TextView tvSlogan;
    private LinearLayout llBottomButtons;
    private ExoPlayer player;
    private TextView tvLikes;
    private TextView tvLike;
    private TextView tvSong;
    private ProgressBar videoAdProgressBar;
    private TextView tvAudioTimer;
    private TextView tvAudioMessage;
    private TextView tvWaitTime;
    private ImageButton ibDeleteAudio;
    private ImageButton ibPlayAudio;
    private LinearLayout llPlayAudio;
    private ImageButton ibRecordAudio;
    private ImageButton ibMute;
    private SeekBar sbVolume;
    private int startVolume;
    private Button btnSendPetition;
    private Button btnCancelPetition;
    private Button btnRequestSong;
    private Button btnWatchAd;
    private DatabaseReference radioRef;
    private DatabaseReference adminRef;
    private RequestConfig requestConfig;
    private Host host;
    private DatabaseReference liveBroadcastRef;
    private Button btnGoLive;
    private TextView tvLive;
    private DatabaseReference vCoinRef;
    private DatabaseReference timeRef;
    private DatabaseReference djConfig;
    private ImageView btnPlay;
    private TextView tvPlay;
    String radioID;
    String radioStream;
    String radioName;
    String logoUrl;
    private RewardedAd rewardedAd;
    private User user;
    private int vCoins;
    private ValueEventListener djConfigListener;
    String radioBanner;
    String hostName;
    private String name;
    ChatRadioActivities chatRadioActivities;
    private boolean watchAds;
    private long unlockTime;
    private Button btnStopStream;
    private Button btnCancelReq;
    private Button btnLiveVideo;
    private LinearLayout llVideoRequest;
    private Button btnWatchLive;
    private LinearLayout llPetitionButtons;
    private ScrollView svPetition;
    private LinearLayout llRequestIns;
    com.google.android.gms.ads.AdView gAdView;
    private TextView tvRequestsLeft;
    private boolean isDj;
    private boolean hasPermission;
    private boolean liveVideoSet;
    private Button btnWatchTogether;
    private Button btnFullSkd;
    private String song;
    private String artist;
    private String comments;
    private EditText etSong;
    private EditText etArtist;
    private EditText etComments;
    private FirebaseDatabase firebaseDatabase;
    private AudioManager audioManager;
    private LinearLayout llPetitionProgress;
    AdView adView;
    private Banner saBanner;
    LinearLayout adContainer;
    private PermissionAdapter permissionAdapter;
    private BroadcastReceiver broadcastReceiver;
    private AudioPlayerService audioService;
    private boolean sendingPetition;
    private StorageReference audioStorageRef;
    private DatabaseReference skdRef;
    private ScheduleAdapter skdAdapter;
    private boolean adError;
    private RecyclerView rvSkdPreview;
    private RecyclerView rvVideoRequests;
    private DatabaseReference userReference;
    private ValueEventListener radioListener;
    private ValueEventListener userInfoListener;
    private ValueEventListener djListener;
    private ValueEventListener adminListener;
    private ValueEventListener liveListener;
    private ChildEventListener skdChildListener;
    private DatabaseReference djRef;
    /**
     * This requires a signed-in user when the fragment is created; getCurrentUser() returning null
     * would throw here.
     */
    private String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

    public RequestConfig getDjConfig() {
        return requestConfig;
    }

    public Host getLiveHost() {
        return host;
    }

    public boolean isDjLive() {
        // Live state is read from the banner's visibility, which only the live-broadcast listener
        // sets.
        return tvLive != null && tvLive.getVisibility() == View.VISIBLE;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and reused if the fragment's view is recreated.
        if (view == null) view = inflater.inflate(R.layout.fragment_chat_radio2, container, false);
        context = container.getContext();
        return view;
    }

    private static final int REQUEST_YT_SEARCH = 23;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
                permissionToRecordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // Both permissions are requested together in one array, so the results come back
                // in the same order: index 0 for audio recording and index 1 for external storage.
                permissionToWriteExternal = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

    private ArrayList<Youtube> youtubeSearchList;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_YT_SEARCH && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("ytList")) {
                    // The previous search results are cached so the next search screen can reopen
                    // with them.
                    youtubeSearchList = data.getParcelableArrayListExtra("ytList");
                }
                // A "link" extra means the user pasted a link; otherwise the result carries a
                // chosen video object.
                if (data.hasExtra("link")) {
                    String link = data.getStringExtra("link");
                    shareYtLink(link, data.getBooleanExtra("isChecked", false));
                } else {
                    Youtube youtube = data.getParcelableExtra("video");
                    shareYtVideo(youtube, data.getBooleanExtra("isChecked", false));
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps the keyboard closed when the fragment opens, so the song form does not grab focus.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Order matters: views first, since everything after touches them. Arguments must be read
        // before initDatabases builds references from radioID. Listeners come last because
        // initListeners reads radioStream.
        initViews();
        initializePermissions();
        getExtras();
        initDatabases();
        initAudioManager();
        initListeners();
    }

    private void initListeners() {
        etArtist.clearFocus();
        btnPlay.requestFocus();
        isValid = isUrlValid(radioStream);
        btnPlay.setOnClickListener(this);
        tvPlay.setOnClickListener(this);
        btnSendPetition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPetition();
            }
        });
        btnCancelPetition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPetition();
            }
        });
        ibRecordAudio.setOnClickListener(this);
        tvAudioMessage.setOnClickListener(this);
        ibPlayAudio.setOnClickListener(this);
        ibDeleteAudio.setOnClickListener(this);
        tvLike.setOnClickListener(this);
        btnRequestSong.setOnClickListener(this);
        btnWatchAd.setOnClickListener(this);
        btnLiveVideo.setOnClickListener(this);
        btnStopStream.setOnClickListener(this);
        btnCancelReq.setOnClickListener(this);
        btnWatchTogether.setOnClickListener(this);
        btnFullSkd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSkdActivity();
            }
        });
    }

    private void openSkdActivity() {
        Intent intent = new Intent(context, BCastSkd.class)
                .putExtra("subtitle", radioName)
                .putExtra("radioId", radioID)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chatRadio_ibRecordAudio || id == R.id.chatRadio_tvAudioMessage) {
            if (!permissionToRecordAccepted || !permissionToWriteExternal) {
                requestRecordAudioPermission();
            } else {
                toggleAudioRecording();
            }
        } else if (id == R.id.chatRadio_ibPlayAudio) {
            playAudio();
        } else if (id == R.id.chatRadio_ibDeleteAudio) {
            stopMediaPlayer(true);
        } else if (id == R.id.chatRadio_tvLike) {
            chatRadioActivities.addRadioToFavorites(null);
        } else if (id == R.id.chatRadio_btnRequestSong) {
            requestSong();
        } else if (id == R.id.chatRadio_btnWatchAd) {
            showVideoAd();
        } else if (id == R.id.chatRadio_ivPlay || id == R.id.tvPlay) {
            initPlayback();
        } else if (id == R.id.chatRadio_btnLiveVideo) {
            // Starting live video is blocked while the saved call flags show a call that is both
            // answered and ringing.
            if (AppUtils.getBoolean(context, "answered", false)
                    && AppUtils.getBoolean(context, "ringing", false)) {
                Toast.makeText(context, getString(R.string.error_on_call), Toast.LENGTH_LONG).show();
                return;
            }
            chatRadioActivities.checkVideoStream();
        } else if (id == R.id.chatRadio_btnCancelRequest) {
            chatRadioActivities.cancelVideoRequest();
        } else if (id == R.id.chatRadio_btnStopStream) {
            chatRadioActivities.endVideoStreamDialog();
        } else if (id == R.id.chatRadio_btnWatchTogether) {
            alertWatchTogether();
        }
    }

    private void initPlayback() {
        // If the service is running but not yet bound, the user is told the info is still loading
        // instead of starting a second service.
        if (AudioPlayerService.isForeground) {
            if (audioService != null) {
                // For the same station only the stream URL is passed. For a different station the
                // full details are sent so the player can switch over.
                if (radioID.equals(audioService.getRadioId())) {
                    audioService.togglePlayback(radioStream);
                } else {
                    audioService.playRadio(radioStream, radioName, radioID, radioBanner, logoUrl,
                            radioSlogan == null ? "" : radioSlogan);
                }
            } else {
                Toast.makeText(context, getString(R.string.message_radio_info_loading), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Util.startForegroundService uses startForegroundService on Android O and later, so
            // the service must call startForeground soon after it starts.
            Util.startForegroundService(context, new Intent(context, AudioPlayerService.class).setAction("play")
                    .putExtra("name", radioName).putExtra("url", radioStream)
                    .putExtra("id", radioID).putExtra("banner", radioBanner)
                    .putExtra("logo", logoUrl)
                    .putExtra("slogan", radioSlogan));
        }
    }

    private void initExoPlayer() {
        player = new ExoPlayer.Builder(context).build();

        // Create a MediaItem with the desired URI of the audio stream.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(radioStream));
        // Set the media item to be played.
        player.setMediaItem(mediaItem);
        // Prepare the player.
        player.prepare();
        // Start the playback.
        player.setPlayWhenReady(true);
    }

    /**
     * The seek bar mirrors the device's STREAM_MUSIC volume in the device's own steps, 0 to
     * getStreamMaxVolume.
     */
    private void initAudioManager() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        sbVolume.setMax(maxVolume);
        sbVolume.setProgress(startVolume);
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        ibMute.setOnClickListener(new View.OnClickListener() {
            // Mute state lives in the listener, so it survives between clicks. Unmuting jumps to
            // the maximum volume and does not restore the previous level.
            boolean isMute;

            @Override
            public void onClick(View v) {
                if (isMute) {
                    ibMute.setImageResource(R.drawable.ic_speaker_white_24dp);
                    // setProgress(int, boolean) only exists from API 24, so older devices use the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sbVolume.setProgress(maxVolume, false);
                    } else {
                        sbVolume.setProgress(maxVolume);
                    }
                } else {
                    ibMute.setImageResource(R.drawable.ic_volume_off_24);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sbVolume.setProgress(0, false);
                    } else {
                        sbVolume.setProgress(0);
                    }
                }
                isMute = !isMute;
            }
        });
    }

    /**
     * mStartRecording false means recording is active. It is stopped and the clip deleted before
     * the form closes.
     */
    private void cancelPetition() {
        chatRadioActivities.hideKeyboard();
        etArtist.setText("");
        etSong.setText("");
        etComments.setText("");
        if (!mStartRecording) {
            toggleAudioRecording();
            stopMediaPlayer(true);
        }
        svPetition.setVisibility(View.GONE);
        llPetitionButtons.setVisibility(View.GONE);
        llBottomButtons.setVisibility(View.VISIBLE);
        svMain.setVisibility(View.VISIBLE);
    }

    private void sendPetition() {
        chatRadioActivities.hideKeyboard();
        song = etSong.getText().toString().trim();
        artist = etArtist.getText().toString().trim();
        comments = etComments.getText().toString().trim();
        // At least one of song, artist, comments or a voice clip is required. Empty fields are
        // left unset on the petition instead of being stored as "".
        if (!song.equals("") || !artist.equals("") || !comments.equals("") || audioFile != null) {
            llPetitionProgress.setVisibility(View.VISIBLE);
            SongRequest newPetition = new SongRequest();
            if (!artist.isEmpty()) {
                newPetition.setArtist(artist);
            }
            if (!song.isEmpty()) {
                newPetition.setSong(song);
            }
            if (!comments.isEmpty()) {
                newPetition.setComments(comments);
            }
            newPetition.setPlaying(false);
            newPetition.setName(name);
            newPetition.setRadioId(radioID);
            newPetition.setTime(new Date().getTime());
            if (audioFile != null) {
                // A recording still in progress is stopped first, so the uploaded file is
                // complete.
                if (!mStartRecording) toggleAudioRecording();
                newPetition.setAuFile(audioFile.getAbsolutePath());
                newPetition.setAuLength(auLength);
                // The database key is generated first so the uploaded file ("<key>.m4a") and the
                // petition record share the same key.
                String key = firebaseDatabase.getReference().child("Petitions")
                        .child(radioID).push().getKey();
                String fileName = key + ".m4a";
                StorageMetadata metadata = new StorageMetadata.Builder()
                        .setContentType("audio/m4a")
                        .build();
                StorageReference audioRef = audioStorageRef.child(fileName);
                UploadTask uploadTask = audioRef.putFile(Uri.fromFile(audioFile), metadata);
                Log.d(TAG, "onClick: uploading audio");
                uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                        if (!task.isSuccessful()) return null;
                        return audioRef.getDownloadUrl();
                    }
                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(@NonNull Task<Uri> task) {
                        if (task.isSuccessful()) {
                            stopMediaPlayer(false);
                            Uri downloadUri = task.getResult();
                            newPetition.setAuUrl(downloadUri.toString());
                            firebaseDatabase.getReference().child("Petitions")
                                    .child(radioID).child(key)
                                    .setValue(newPetition)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                llPetitionProgress.setVisibility(View.GONE);
                                                Toast.makeText(context,
                                                        getString(R.string.petition_received), Toast.LENGTH_LONG).show();
                                                etArtist.setText("");
                                                etSong.setText("");
                                                etComments.setText("");
                                                checkVCoins();
                                            } else {
                                                showPetError();
                                            }
                                        }
                                    });
                        } else showPetError();
                    }
                });
            } else {
                firebaseDatabase.getReference().child("Petitions").child(radioID)
                        .push().setValue(newPetition).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            llPetitionProgress.setVisibility(View.GONE);
                            if (!chatRadioActivities.isFinishing()) {
                                Toast.makeText(context, getString(R.string.petition_received), Toast.LENGTH_LONG).show();
                            }
                            etArtist.setText("");
                            etSong.setText("");
                            etComments.setText("");
                            checkVCoins();
                        } else showPetError();
                    }
                });
            }
        } else {
            Toast.makeText(context, getString(R.string.provide_artist_or_song_name), Toast.LENGTH_LONG).show();
        }
        // The form closes right away whatever happens to the upload. The progress row reports the
        // result afterwards.
        svPetition.setVisibility(View.GONE);
        llPetitionButtons.setVisibility(View.GONE);
        llBottomButtons.setVisibility(View.VISIBLE);
        svMain.setVisibility(View.VISIBLE);
    }

    private void showPetError() {
        llPetitionProgress.setVisibility(View.GONE);
        Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_LONG).show();
    }

    /**
     * This is called after each accepted petition. It spends one request, persists the new count
     * and then picks what to show. At zero the user gets either the ad button or a timed lock.
     * Below the maximum the ad button appears if ads are on. At the maximum nothing extra is
     * shown.
     */
    private void checkVCoins() {
        vCoins--;
        tvRequestsLeft.setText(context.getString(R.string.requests_left, vCoins));
        if (vCoinRef != null) vCoinRef.setValue(vCoins);
        if (vCoins <= 0) {
            if (watchAds) {
                tvWaitTime.setVisibility(View.GONE);
                btnWatchAd.setVisibility(View.VISIBLE);
            } else {
                long now = new Date().getTime();
                // The wait is given in minutes and converted to ms. The L suffix keeps the product
                // a long, so 30 minutes gives now + 1,800,000. This value is persisted so the lock
                // holds across sessions.
                unlockTime = now + (requestConfig.getTime() * 60000L);
                timeRef.setValue(unlockTime);
                tvWaitTime.setVisibility(View.VISIBLE);
                tvWaitTime.setText(context.getString(R.string.pet_wait_time,
                        DateFormat.format("hh:mm a", unlockTime)));
                btnWatchAd.setVisibility(View.GONE);
            }
        } else if (vCoins < requestConfig.getMax()) {
            if (watchAds) {
                tvWaitTime.setVisibility(View.GONE);
                btnWatchAd.setVisibility(View.VISIBLE);
            }
        } else {
            btnWatchAd.setVisibility(View.GONE);
            tvWaitTime.setVisibility(View.GONE);
        }
    }

    /**
     * The "live" extra is sent only when someone other than this user is hosting.
     */
    private void alertWatchTogether() {
        Intent intent = new Intent(context, SearchYtActivity.class);
        if (isDjLive() && host != null && !host.getHostId().equals(userId))
            intent.putExtra("live", isDjLive());
        if (youtubeSearchList != null && youtubeSearchList.size() > 0)
            intent.putExtra("ytList", youtubeSearchList);
        startActivityForResult(intent, REQUEST_YT_SEARCH);
    }

    /**
     * The date is set only when the box was checked and either nobody is live or this user is the
     * live host.
     */
    private void shareYtLink(String videoInfo, boolean isChecked) {
        String vId = verifyLink(videoInfo);
        if (!vId.isEmpty()) {
            Youtube youtube = new Youtube();
            youtube.setVideoId(vId);
            if (isChecked) {
                if (!isDjLive()) {
                    youtube.setDate(new Date().getTime());
                } else {
                    if (host != null) {
                        if (host.getHostId().equals(userId)) {
                            youtube.setDate(new Date().getTime());
                        }
                    }
                }
            }
            chatRadioActivities.sendWatchVideo(vId, youtube);
        } else {
            Toast toast = Toast.makeText(context, getString(R.string.error_yt_link), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private void shareYtVideo(Youtube youtube, boolean isChecked) {
        if (youtube != null && youtube.getVideoId() != null) {
            if (isChecked) {
                if (!isDjLive()) {
                    youtube.setDate(new Date().getTime());
                } else {
                    if (host != null) {
                        if (host.getHostId().equals(userId)) {
                            youtube.setDate(new Date().getTime());
                        }
                    }
                }
            }
            chatRadioActivities.sendWatchVideo(youtube.getVideoId(), youtube);
        } else {
            Toast toast = Toast.makeText(context, getString(R.string.error_yt_id), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * An empty link gives "", which shareYtLink treats as an invalid link.
     */
    private String verifyLink(String link) {
        String vId = "";
        if (link.isEmpty()) return vId;
        vId = AppUtils.extractYoutubeId(link);
        return vId;
    }

    public void toggleCancelReq(int visibility) {
        if (btnCancelReq != null) btnCancelReq.setVisibility(visibility);
    }

    public void toggleLiveVideo(int visibility) {
        if (btnLiveVideo != null) btnLiveVideo.setVisibility(visibility);
    }

    public void toggleStopStream(int visibility) {
        if (btnStopStream != null) btnStopStream.setVisibility(visibility);
    }

    /**
     * pos is an adapter position. Out-of-range positions are ignored.
     */
    public void declineVideoRequest(int pos) {
        if (streamReqKeyList.size() > pos) {
            String key = streamReqKeyList.get(pos);
            chatRadioActivities.declineRemoteVideo(key);
        }
    }

    public void allowVideoRequest(int pos) {
        if (streamReqList.size() > pos) {
            String key = streamReqKeyList.get(pos);
            chatRadioActivities.allowRemoteVideo(key);
        }
    }

    private void showVideoAd() {
       // Nothing happens if no rewarded ad is loaded. Each earned reward adds exactly one request
       // and writes it back to the user's count node.
       if (rewardedAd != null) rewardedAd.show(chatRadioActivities, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                vCoins++;
                vCoinRef.setValue(vCoins);
                tvRequestsLeft.setText(context.getString(R.string.requests_left, vCoins));
                if (vCoins >= requestConfig.getMax()) {
                    btnWatchAd.setVisibility(View.GONE);
                }
                Toast.makeText(context, getString(R.string.rewarded_message), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Request gate, in order: the DJ must allow requests, then a remaining count is used if there
     * is one. Otherwise the user gets an ad or the ad fallback, or else the time lock is checked
     * against now.
     */
    private void requestSong() {
        if (requestConfig.isAllow()) {
            if (vCoins > 0) {
                showRequestDialog();
            } else {
                if (watchAds) {
                    // Ads are wanted but none could be loaded. Requests are refilled to the
                    // maximum and the ad path is switched off, so the user is not stuck waiting
                    // for an ad that cannot be shown.
                    if (adError) {
                        vCoins = requestConfig.getMax();
                        watchAds = false;
                        requestConfig.setTime(requestConfig.getTime());
                        btnWatchAd.setVisibility(View.GONE);
                        showRequestDialog();
                    } else showRequestAdDialog();
                } else {
                    long time = new Date().getTime();
                    // The lock has expired, so the count is refilled to the configured maximum in
                    // memory; it is persisted on the next checkVCoins.
                    if (time >= unlockTime) {
                        vCoins = requestConfig.getMax();
                        showRequestDialog();
                        tvWaitTime.setVisibility(View.GONE);
                        tvRequestsLeft.setText(context.getString(R.string.requests_left, vCoins));
                    } else Toast.makeText(context, getString(R.string.pet_wait_time,
                            DateFormat.format("hh:mm a", unlockTime)), Toast.LENGTH_LONG).show();
                }
            }
        } else Toast.makeText(context, getString(R.string.pet_not_allowed), Toast.LENGTH_LONG).show();
    }

    private void showRequestAdDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(null);
        String mesLimit = getString(R.string.pet_limit_reached);
        String mesAd = getString(R.string.mes_request_ad);
        alertDialogBuilder.setMessage(mesLimit + "\n" + mesAd);
        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showVideoAd();
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.No),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Animation shake = AnimationUtils.loadAnimation(context, R.anim.anim_error_shake);
                        Toast.makeText(context, getString(R.string.pet_limit_reached), Toast.LENGTH_LONG).show();
                        btnWatchAd.startAnimation(shake);
                    }
                });

        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    private MediaRecorder mediaRecorder;
    private boolean mStartRecording = true;
    private File audioFile;
    private boolean mStartPlaying = true;
    private MediaPlayer mediaPlayer;
    private Handler handler = new Handler();
    private String auLength;

    /**
     * mStartRecording true means the next press starts a recording. The flag is flipped at the
     * end, after onRecord has acted on the old value.
     */
    private void toggleAudioRecording() {
        onRecord(mStartRecording);
        if (mStartRecording) {
            ibRecordAudio.setImageResource(R.drawable.ic_stop_white_24dp);
            ibRecordAudio.setContentDescription(getString(R.string.stop_audio_record));
            tvAudioMessage.setText(getString(R.string.stop_audio_record));
            llPlayAudio.setVisibility(View.GONE);
            tvAudioTimer.setVisibility(View.VISIBLE);
        } else {
            ibRecordAudio.setImageResource(R.drawable.ic_mic_white_30dp);
            ibRecordAudio.setContentDescription(getString(R.string.record_voice_message));
            tvAudioMessage.setText(getString(R.string.record_voice_message));
            if (audioFile != null) llPlayAudio.setVisibility(View.VISIBLE);
        }
        mStartRecording = !mStartRecording;
    }

    private void onRecord(boolean start) {
        if (start) {
            stopMediaPlayer(true);
            startRecording();
        } else {
            stopRecording(false);
            getAudioInfo();
        }
    }

    /**
     * This fills auLength, which is sent with the petition as the clip length.
     */
    private void getAudioInfo() {
        auLength = getAudioDuration(Uri.fromFile(audioFile));
        if (auLength != null) {
            // The whole clip length is counted in seconds. A
            // recording shorter than one second gives 0 and only shows the warning, so the play
            // controls stay hidden.
            int seconds = Integer.parseInt(auLength) / 1000;
            if (seconds > 0) {
                llPlayAudio.setVisibility(View.VISIBLE);
            } else Toast.makeText(context, getString(R.string.voice_message_warning), Toast.LENGTH_SHORT).show();
        } else Toast.makeText(context, getString(R.string.voice_message_warning), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the duration in ms as text, or null when the file cannot be read or has no duration
     * tag.
     */
    private String getAudioDuration(Uri uri) {
        String auDuration = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(context, uri);
            auDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            Toast.makeText(context, getString(R.string.error_file_support), Toast.LENGTH_SHORT).show();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                // ignored
            }
        }
        return auDuration;
    }

    /**
     * stop() fails when too little audio was captured, which the catch below absorbs. deleteFile
     * drops the clip only after the recorder has been released.
     */
    private void stopRecording(boolean deleteFile) {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                // The elapsed time is folded in and then zeroed straight away, so every new
                // recording's timer starts again from 0:00.
                timeSwapBuff += timeInMilliseconds;
                handler.removeCallbacks(updateTimerThread);
                timeSwapBuff = 0L;
                mediaRecorder.release();
                mediaRecorder = null;
                AppUtils.onAudioStopped(chatRadioActivities);
                if (deleteFile) {
                    if (audioFile.delete()) audioFile = null;
                }
            }
        } catch (Exception e) {
            AppUtils.onAudioStopped(chatRadioActivities);
            Toast.makeText(context, getString(R.string.error_message),  Toast.LENGTH_SHORT).show();
            tvAudioTimer.setVisibility(View.GONE);
            tvAudioMessage.setText(getString(R.string.record_voice_message));
            ibRecordAudio.setImageResource(R.drawable.ic_mic_white_30dp);
            // Setting this to false makes the calling toggleAudioRecording take its idle branch
            // and then flip the flag back to true. The record button therefore returns to its
            // ready state after a failed stop.
            mStartRecording = false;
        }
    }

    private static final String KEY = "Audio";
    private void startRecording() {
        String path = AppUtils.createMediaFile(context, KEY, "").getAbsolutePath();
        audioFile = new File(path);
        mediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: source, then output format, then output file, then
        // encoder. The clip is AAC in an MPEG-4 container at 96 kbps and 44.1 kHz.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(path);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(96000);
        mediaRecorder.setAudioSamplingRate(44100);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            tvAudioTimer.setVisibility(View.VISIBLE);
            startHTime = SystemClock.uptimeMillis();
            handler.postDelayed(updateTimerThread, 0);
        } catch (IOException e) {
            Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            mediaRecorder.release();
            mediaRecorder = null;
            // Same as in stopRecording: the caller's toggle sees false, shows the mic icon again
            // and flips the flag back to true. A failed start therefore leaves the UI ready to
            // record.
            mStartRecording = false;
            if (audioFile != null) if (audioFile.delete()) audioFile = null;
            AppUtils.onAudioStopped(chatRadioActivities);
        }
    }

    private long startHTime = 0L;
    private long timeInMilliseconds = 0L;
    private long timeSwapBuff = 0L;
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            // uptimeMillis is used because it does not jump when the wall clock changes. For
            // 75,000 ms the text is " 1:15": minutes are space-padded to two characters and
            // seconds are zero-padded.
            int totalSecs = (int) ((timeSwapBuff + timeInMilliseconds) / 1000);
            int mins = totalSecs / 60;
            int secs = totalSecs % 60;
            String timer = String.format(Locale.getDefault(), "%2d", mins) + ":" + String.format(Locale.getDefault(), "%02d", secs);
            tvAudioTimer.setText(timer);
            // The runnable reposts itself with no delay, so it runs on every pass of the main loop
            // until stopRecording removes it.
            handler.postDelayed(this, 0);
        }
    };

    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private boolean permissionToRecordAccepted;
    private boolean permissionToWriteExternal;

    private void initializePermissions() {
        permissionToRecordAccepted = ContextCompat.checkSelfPermission(chatRadioActivities,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        permissionToWriteExternal = ContextCompat.checkSelfPermission(chatRadioActivities,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestRecordAudioPermission() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissions(permissions, REQUEST_RECORD_AUDIO_PERMISSION);
    }

    private Timer timer;
    private IcyStreamMeta streamMeta;
    private MetadataTask2 metadataTask2;

    /**
     * The task reads the stream title once. With schedule the timer also re-polls every 10 s,
     * starting after 100 ms. onStop cancels the timer.
     */
    private void loadMetadata(boolean schedule) {
        streamMeta = new IcyStreamMeta();
        try {
            streamMeta.setStreamUrl(new URL(radioStream));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        metadataTask2 = new MetadataTask2(streamMeta, this);
        try {
            metadataTask2.execute(new URL(radioStream));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (schedule) {
            stopTimer();
            timer = new Timer();
            MyTimerTask myTask = new MyTimerTask();
            timer.schedule(myTask, 100, 10000);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must be a ChatRadioActivities; any other host throws
        // ClassCastException here.
        chatRadioActivities = (ChatRadioActivities) context;
    }

    private void getExtras() {
        isPlaying = AppUtils.getBoolean(context, radioID, false);
        if (isPlaying) {
            btnPlay.setImageResource(R.drawable.ic_stop_white_24dp);
        } else {
            btnPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        }
        radioID = getArguments().getString("Radio_ID");
        radioName = getArguments().getString("Radio_Name");
        radioStream = getArguments().getString("Radio_Stream");
        logoUrl = getArguments().getString("Radio_Image");
        if (getArguments().containsKey("banner")) {
            radioBanner = getArguments().getString("banner");
        }
    }

    private ArrayList<Skd> skdList = new ArrayList<>();
    private ArrayList<String> skdKeyList = new ArrayList<>();

    private void initViews() {
        requestConfig = new RequestConfig();
        btnFullSkd = view.findViewById(R.id.chatRadio_btnFullSkd);
        tvLive = chatRadioActivities.findViewById(R.id.chatRadioActivities_tvLive);
        tvLive.setSelected(true);
        btnGoLive = view.findViewById(R.id.chatRadio_btnGoLive);
        btnWatchTogether = view.findViewById(R.id.chatRadio_btnWatchTogether);
        btnLiveVideo = view.findViewById(R.id.chatRadio_btnLiveVideo);
        btnCancelReq = view.findViewById(R.id.chatRadio_btnCancelRequest);
        btnStopStream = view.findViewById(R.id.chatRadio_btnStopStream);
        tvLike = view.findViewById(R.id.chatRadio_tvLike);
        tvLikes = view.findViewById(R.id.chatRadio_tvLikes);
        tvSlogan = view.findViewById(R.id.chatRadio_tvSlogan);
        tvSong = view.findViewById(R.id.chatRadio_tvSong);
        videoAdProgressBar = view.findViewById(R.id.chatRadio_adProgressBar);
        tvPlay = view.findViewById(R.id.tvPlay);
        btnPlay = view.findViewById(R.id.chatRadio_ivPlay);
        llPetitionProgress = view.findViewById(R.id.chatRadio_llPetitionProgress);
        llVideoRequest = view.findViewById(R.id.chatRadio_llVideoRequest);
        llRequestIns = view.findViewById(R.id.chatRadio_llRequestIns);
        tvRequestsLeft = view.findViewById(R.id.chatRadio_tvRequestsLeft);
        btnRequestSong = view.findViewById(R.id.chatRadio_btnRequestSong);
        btnWatchAd = view.findViewById(R.id.chatRadio_btnWatchAd);
        tvWaitTime = view.findViewById(R.id.chatRadio_tvWaitTime);
        rvSkdPreview = view.findViewById(R.id.chatRadio_rvSkdPreview);
        OnItemActionListener skdListener = new OnItemActionListener() {
            @Override
            public void onItemClick(int position, View view) {

            }

            @Override
            public void onEdit(int position, View view) {

            }

            @Override
            public void onDelete(int position, View view) {

            }
        };
        skdAdapter = new ScheduleAdapter(skdList, context, false, skdListener);
        rvVideoRequests = view.findViewById(R.id.chatRadio_rvVideoRequests);
        permissionAdapter = new PermissionAdapter(streamReqList, context, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        rvVideoRequests.setLayoutManager(layoutManager);
        rvVideoRequests.setAdapter(permissionAdapter);
        btnWatchLive = view.findViewById(R.id.chatRadio_btnWatchLive);
        Button btnChatRoom = view.findViewById(R.id.chatRadio_btnChatRoom);
        btnGoLive.setOnClickListener(view -> showGoLiveDialog());
        btnChatRoom.setOnClickListener(view -> chatRadioActivities.viewChat());
        btnWatchLive.setOnClickListener(view -> {
            boolean isOpen = chatRadioActivities.toggleChannelView(btnStopStream.getVisibility());
            if (!isOpen) {
                btnWatchLive.setText(context.getString(R.string.close_video));
                btnWatchLive.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        AppCompatResources.getDrawable(context,
                                R.drawable.ic_visibility_off_white_24dp), null);
            } else {
                btnWatchLive.setText(context.getString(R.string.watch_live_video));
                btnWatchLive.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        AppCompatResources.getDrawable(context,
                                R.drawable.ic_video_white_24dp), null);
            }
        });
        llPetitionButtons = view.findViewById(R.id.chatRadio_llPetitionButtons);
        svPetition = view.findViewById(R.id.chatRadio_svPetition);
        etSong = view.findViewById(R.id.chatRadio_etSong);
        etArtist = view.findViewById(R.id.chatRadio_etArtist);
        etComments = view.findViewById(R.id.chatRadio_etComments);
        ibRecordAudio = view.findViewById(R.id.chatRadio_ibRecordAudio);
        ibPlayAudio = view.findViewById(R.id.chatRadio_ibPlayAudio);
        ibDeleteAudio = view.findViewById(R.id.chatRadio_ibDeleteAudio);
        tvAudioMessage = view.findViewById(R.id.chatRadio_tvAudioMessage);
        tvAudioTimer = view.findViewById(R.id.chatRadio_tvAudioTimer);
        llPlayAudio = view.findViewById(R.id.chatRadio_llPlayAudio);
        sbAudio = view.findViewById(R.id.chatRadio_sbAudio);
        sbVolume = view.findViewById(R.id.chatRadio_sbVolume);
        ibMute = view.findViewById(R.id.chatRadio_ibMute);
        btnCancelPetition = view.findViewById(R.id.chatRadio_btnCancelPetition);
        btnSendPetition = view.findViewById(R.id.chatRadio_btnSendPetition);
        llBottomButtons = view.findViewById(R.id.chatRadio_llBottomButtons);
        svMain = view.findViewById(R.id.chatRadio_svMain);
        loadAds();
        chatRadioActivities.initLiveVideoListeners();
    }

    private List<Stream> streamReqList = new ArrayList<>();
    private ArrayList<String> streamReqKeyList = new ArrayList<>();

    /**
     * streamReqKeyList and streamReqList are parallel lists and must always change together at the
     * same index. A key that is already present replaces its stream in place instead of adding a
     * row.
     */
    public void addVideoRequest(String key, Stream stream) {
        if (streamReqKeyList.isEmpty()) {
            if (llVideoRequest != null) llVideoRequest.setVisibility(View.VISIBLE);
        }
        if (!streamReqKeyList.contains(key)) {
            streamReqKeyList.add(key);
            streamReqList.add(stream);
            permissionAdapter.notifyItemInserted(streamReqKeyList.size() - 1);
        } else {
            int index = streamReqKeyList.indexOf(key);
            if (index != -1) {
                streamReqList.set(index, stream);
                permissionAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * removeAll clears both lists. Otherwise the one matching key is removed from both at the same
     * index. The panel is hidden once no requests remain.
     */
    public void removeVideoRequest(String key, boolean removeAll) {
        if (removeAll) {
            streamReqList.clear();
            streamReqKeyList.clear();
            permissionAdapter.notifyDataSetChanged();
        } else {
            if (streamReqKeyList.contains(key)) {
                int index = streamReqKeyList.indexOf(key);
                streamReqKeyList.remove(index);
                streamReqList.remove(index);
                permissionAdapter.notifyItemRemoved(index);
            }
        }
        if (streamReqKeyList.isEmpty()) llVideoRequest.setVisibility(View.GONE);
    }

    /**
     * Here show false means the video is currently open, so the button offers to close it. Any
     * visibility other than VISIBLE resets the button to its "watch" state.
     */
    public void toggleLiveView(int visibility, boolean show) {
        if (btnWatchLive == null) return;
        btnWatchLive.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            if (!show) {
                btnWatchLive.setText(context.getString(R.string.close_video));
                btnWatchLive.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        AppCompatResources.getDrawable(context,
                                R.drawable.ic_visibility_off_white_24dp), null);
            } else {
                btnWatchLive.setText(context.getString(R.string.watch_live_video));
                btnWatchLive.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        AppCompatResources.getDrawable(context,
                                R.drawable.ic_video_white_24dp), null);
            }
        } else {
            btnWatchLive.setText(context.getString(R.string.watch_live_video));
            btnWatchLive.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    AppCompatResources.getDrawable(context,
                            R.drawable.ic_video_white_24dp), null);
        }
        if (!liveVideoSet) {
            liveVideoSet = true;
        }
    }

    private void loadAds() {
        saBanner = new Banner(getActivity());
        adView = new AdView(context, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adContainer = view.findViewById(R.id.chatRadio_bannerContainer);
        // A one-element array gives the anonymous listeners a mutable flag, which a captured local
        // variable cannot be.
        boolean[] isAdMobLoaded = new boolean[1];
        gAdView = new com.google.android.gms.ads.AdView(context);
        gAdView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        gAdView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
        adContainer.addView(gAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        gAdView.loadAd(adRequest);
        // The banner waterfall runs AdMob first, then the Facebook banner when AdMob fails, then
        // the StartApp banner when Facebook fails. The getParent checks exist because addView
        // throws if the view already has a parent.
        gAdView.setAdListener(new AdLoadCallback(this, isAdMobLoaded));
        loadRewardedVideoAd();
        initKeyboardListener();
    }

    /**
     * This watches layout changes to detect the soft keyboard, because the fragment gets no direct
     * callback for it.
     */
    private void initKeyboardListener() {
        LinearLayout fragment_chat_publico = view.findViewById(R.id.fragment_chat_radio_scrView);
        fragment_chat_publico.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                fragment_chat_publico.getWindowVisibleDisplayFrame(r);
                int screenHeight = fragment_chat_publico.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                // Any height difference above 350 px is taken to mean the soft keyboard is open,
                // and the banner is hidden while it is. For example, a 2000 px root with a 1200 px
                // visible frame gives 800 and hides the ad.
                if (keypadHeight > 350) {
                    adContainer.setVisibility(View.GONE);
                } else {
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initRewardedAdListener() {
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                // The reference is cleared once shown so the same ad object is never shown twice.
                // The next one loads only after dismissal.
                rewardedAd = null;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                rewardedAd = null;
                loadRewardedVideoAd();
            }
        });
    }

    private void loadRewardedVideoAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(context, "YOUR_ADMOB_REWARDED_AD_UNIT_ID", adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        rewardedAd = null;
                        // This flag is what lets requestSong and checkRequestsLeft fall back from
                        // ads to a refill or a timed wait.
                        adError = true;
                        if (requestConfig != null && requestConfig.isAds()) {
                            tvWaitTime.setVisibility(View.GONE);
                            watchAds = true;
                            if (vCoins < requestConfig.getMax()) btnWatchAd.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd mRewardedAd) {
                        rewardedAd = mRewardedAd;
                        initRewardedAdListener();
                        adError = false;
                        if (requestConfig != null && requestConfig.isAds()) {
                            watchAds = true;
                            btnWatchAd.setVisibility(View.VISIBLE);
                            tvWaitTime.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private ScrollView svMain;

    private void initDatabases() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference rootRef = firebaseDatabase.getReference();
        audioStorageRef = FirebaseStorage.getInstance()
                .getReference().child("Radio Stations")
                .child(radioID).child("Audios");
        radioRef = firebaseDatabase.getReference()
                .child("Radio Stations")
                .child(radioID).child("info");
        // This covers a userId that was never set. Every path below uses it as a key.
        if (userId == null) userId = firebaseAuth.getUid();
        DatabaseReference chatBookmarkRef = firebaseDatabase.getReference()
                .child("Users").child(userId).child("Chat_Bookmarks")
                .child(radioID);
        userReference = rootRef.child("Users").child(userId)
                .child("info");
        // Name and host name feed the petition and go-live texts. With no host name set, the
        // user's name is used.
        userInfoListener = userReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    user = dataSnapshot.getValue(User.class);
                    name = user.getName();
                    if (user.getHostName() != null) {
                        hostName = user.getHostName();
                    } else hostName = name;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // The listener is kept so onDestroyView can detach it. Fields are updated only when the server
        // value differs, and a changed banner, stream or logo is copied into this user's bookmark
        // entry for the station.
        radioListener = radioRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    ChatRadios chatRadios = dataSnapshot.getValue(ChatRadios.class);
                    if (chatRadios != null) {
                        if (chatRadios.getRadio_Slogan() != null && !chatRadios.getRadio_Slogan().isEmpty()) {
                            // radioSlogan starts as "", so the equals call never sees a null
                            // field.
                            if (!radioSlogan.equals(chatRadios.getRadio_Slogan())) {
                                tvSlogan.setText(chatRadios.getRadio_Slogan());
                                radioSlogan = chatRadios.getRadio_Slogan();
                            }
                            tvSlogan.setVisibility(View.VISIBLE);
                        } else tvSlogan.setVisibility(View.GONE);
                        if (numLikes != chatRadios.getNumLikes()) {
                            tvLikes.setText(String.valueOf(chatRadios.getNumLikes()));
                            numLikes = chatRadios.getNumLikes();
                        }
                        if (chatRadios.getBanner() != null) {
                            if (radioBanner != null && !radioBanner.equals(chatRadios.getBanner())) {
                                radioBanner = chatRadios.getBanner();
                                chatBookmarkRef.child("banner").setValue(radioBanner);
                            } else if (radioBanner == null) {
                                radioBanner = chatRadios.getBanner();
                                chatBookmarkRef.child("banner").setValue(radioBanner);
                            }
                        }
                        if (chatRadios.getRadio_Stream() != null) {
                            if (radioStream != null && !radioStream.equals(chatRadios.getRadio_Stream())) {
                                radioStream = chatRadios.getRadio_Stream();
                                chatBookmarkRef.child("radioStream").setValue(radioStream);
                            } else if (radioStream == null) {
                                radioStream = chatRadios.getRadio_Stream();
                                chatBookmarkRef.child("radioStream").setValue(radioStream);
                            }
                        }
                        if (chatRadios.getRadio_image() != null) {
                            if (logoUrl != null && !logoUrl.equals(chatRadios.getRadio_image())) {
                                logoUrl = chatRadios.getRadio_image();
                                chatBookmarkRef.child("imageUrl").setValue(logoUrl);
                            } else if (logoUrl == null) {
                                logoUrl = chatRadios.getRadio_image();
                                chatBookmarkRef.child("imageUrl").setValue(logoUrl);
                            }

                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // The saved value under userId+radioID equals userId only after this user added the
        // station to favorites; the default "userId" never matches a real UID.
        setLike(AppUtils.getString(context, userId + radioID, "userId").equals(userId));
        initLiveListener();
    }

    /**
     * This is a listener chain: DJ membership, then administrator membership, then the live
     * broadcast node. Each level is attached from inside the one before it, so the live node is
     * only watched after both roles are known.
     */
    private void initLiveListener() {
        djRef = firebaseDatabase.getReference().child("Radio Stations")
                .child(radioID).child("DJs").child(userId);
        djListener = djRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Being a DJ alone enables live video. The admin listener below widens this and
                // also controls watch-together.
                isDj = snapshot.exists();
                hasPermission = isDj;
                if (hasPermission) btnLiveVideo.setVisibility(View.VISIBLE);
                else btnLiveVideo.setVisibility(View.GONE);
                // The DJ listener fires on every change. The null checks on adminRef and
                // liveBroadcastRef make sure the admin and live listeners are each attached only
                // once per view.
                if (adminRef == null) {
                    adminRef = firebaseDatabase.getReference()
                            .child("Radio Stations").child(radioID).child("Administrators").child(userId);
                    adminListener = adminRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // The permission is granted if the user is an administrator or a DJ.
                            // isDj comes from the outer listener, so this is re-evaluated each
                            // time the admin node changes.
                            hasPermission = snapshot.exists() || isDj;
                            chatRadioActivities.setHasPermission(hasPermission);
                            if (hasPermission) {
                                btnLiveVideo.setVisibility(View.VISIBLE);
                                btnWatchTogether.setVisibility(View.VISIBLE);
                            } else {
                                btnLiveVideo.setVisibility(View.GONE);
                                btnWatchTogether.setVisibility(View.GONE);
                            }
                            if (liveBroadcastRef == null) {
                                liveBroadcastRef = firebaseDatabase.getReference().child("Radio Stations")
                                        .child(radioID).child("live");
                                liveListener = liveBroadcastRef.addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        if (snapshot.exists()) {
                                            host = snapshot.getValue(Host.class);
                                            String msg = host.getMsg();
                                            if (msg == null) {
                                                msg = context.getString(R.string.live, host.getHostName());
                                            } else {
                                                msg = host.getHostName() + ": " + host.getMsg();
                                            }
                                            tvLive.setText(msg);
                                            tvLive.setVisibility(View.VISIBLE);
                                            // Only the user who is the current host sees the
                                            // control to end the broadcast. Everyone else has the
                                            // button hidden and any pending live notification
                                            // cleared.
                                            if (userId.equals(host.getHostId())) {
                                                btnGoLive.setVisibility(View.VISIBLE);
                                                btnGoLive.setText(context.getString(R.string.end_live_stream));
                                            } else {
                                                btnGoLive.setText(context.getString(R.string.live_stream));
                                                btnGoLive.setVisibility(View.GONE);
                                                // The notification ID comes from the "live"+radioID
                                                // string, with 6 used when the helper returns -1.
                                                // The same derivation appears wherever the live
                                                // notification is cancelled, and every place must
                                                // keep it identical.
                                                int notId = AppUtils.getNotificationId("live" + radioID);
                                                if (notId == -1) notId = 6;
                                                AppUtils.cancelNotification(context, notId);
                                                FirebaseMessagingService.setBadgeCount(context, FirebaseMessagingService.getTotalBadgeCount("live" + radioID), "live" + radioID);
                                            }
                                            // Before checkDjConfig attaches a listener for the
                                            // current host, the listener for the previous host's
                                            // config is detached, so config listeners do not pile
                                            // up as hosts change.
                                            if (djConfigListener != null) {
                                                if (djConfig != null) {
                                                    djConfig.removeEventListener(djConfigListener);
                                                }
                                            }
                                            checkDjConfig(host);
                                        } else {
                                            requestConfig.setAds(true);
                                            watchAds = true;
                                            // When nobody is live, a Host is built from the
                                            // station's own name and ID. checkRequestsLeft then
                                            // still has a host ID to key the v-coins path under.
                                            host = new Host(radioName, radioID);
                                            host.setRadioName(radioName);
                                            host.setHostImg(logoUrl);
                                            host.setRadioId(radioID);
                                            host.setRadioImg(logoUrl);
                                            checkRequestsLeft(host);
                                            tvRequestsLeft.setText(String.valueOf(requestConfig.getMax()));
                                            tvWaitTime.setVisibility(View.GONE);
                                            tvLive.setVisibility(View.GONE);
                                            if (hasPermission) {
                                                btnGoLive.setText(context.getString(R.string.live_stream));
                                                btnGoLive.setVisibility(View.VISIBLE);
                                                int notId = AppUtils.getNotificationId("live" + radioID);
                                                if (notId == -1) notId = 6;
                                                AppUtils.cancelNotification(context, notId);
                                                FirebaseMessagingService.setBadgeCount(context, FirebaseMessagingService.getTotalBadgeCount("live" + radioID), "live" + radioID);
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
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // This only syncs on the first pass; later changes arrive through toggleLiveView.
        if (!liveVideoSet) {
            toggleLiveView(chatRadioActivities.isVideoLive()
                    ? View.VISIBLE : View.GONE, false);
        }
        initSkdListener();
    }

    /**
     * The clock as the schedule stores its 24-hour times (mStart, mEnd), e.g. "14:05 PM".
     */
    private static String formatMilTime(long time) {
        return new SimpleDateFormat("HH:mm a", Locale.US).format(new Date(time));
    }

    /**
     * Previews only today's schedule. Each entry under radioSkd/<radio>/<day> is a key into the
     * shared skd node, loaded once per key.
     */
    private void initSkdListener() {
        rvSkdPreview.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, false);
        rvSkdPreview.setLayoutManager(layoutManager);
        rvSkdPreview.setAdapter(skdAdapter);
        int today = BCastSkd.todayIndex();
        String day = AppUtils.monWeekDays[today];
        skdRef = FirebaseDatabase.getInstance().getReference().child("radioSkd")
                .child(radioID).child(day);
        skdChildListener = skdRef.orderByValue().addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                String key = dataSnapshot.getKey();
                if (key != null) {
                    firebaseDatabase.getReference().child("skd").child(key)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        Skd skd = snapshot.getValue(Skd.class);
                                        String end = formatMilTime(new Date().getTime());
                                        String start = formatMilTime(new Date().getTime());
                                        // Times are compared as formatted strings, so the order is
                                        // only right if formatMilTime returns fixed-width
                                        // values. Only slots that have not ended yet are added,
                                        // and the key list blocks adding the same slot twice.
                                        if (end.compareTo(skd.getMEnd()) < 0
                                                && !skdKeyList.contains(key)) {
                                            skdKeyList.add(key);
                                            skdList.add(skd);
                                            // A slot is on air when now is at or after its start
                                            // and before its end.
                                            skd.setOnAir(start.compareTo(skd.getMStart()) >= 0
                                                    && end.compareTo(skd.getMEnd()) < 0);
                                            skdAdapter.notifyItemInserted(skdKeyList.size() - 1);
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // Removal uses one index for both lists to keep them aligned with the adapter.
                String key = dataSnapshot.getKey();
                if (key != null && skdKeyList.contains(key)) {
                    int i = skdKeyList.indexOf(key);
                    skdKeyList.remove(i);
                    skdList.remove(i);
                    skdAdapter.notifyItemRemoved(i);
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * The request rules come from config_pet/<radio>/<host>. If that node is missing, the previous
     * requestConfig is kept and ads are enabled. timeRef is re-pointed at the current host here as
     * well.
     */
    private void checkDjConfig(Host host) {
        timeRef = firebaseDatabase.getReference().child("v-coins").child(radioID)
                .child(host.getHostId()).child(userId).child("time");
        djConfig = firebaseDatabase.getReference().child("config_pet").child(radioID)
                .child(host.getHostId());
        djConfigListener = djConfig.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    requestConfig = snapshot.getValue(RequestConfig.class);
                    if (requestConfig != null) {
                        watchAds = requestConfig.isAds();
                    }
                } else {
                    watchAds = true;
                }
                if (requestConfig != null && requestConfig.isAllow()) {
                    checkRequestsLeft(host);
                } else {
                    tvRequestsLeft.setText("");
                    tvWaitTime.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * This runs when requests are used up and ads are off. A missing lock starts a new one of
     * getTime() minutes; an expired lock refills the count to the maximum.
     */
    private void checkTimeLeft(Host host) {
        btnWatchAd.setVisibility(View.GONE);
        timeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                long now = new Date().getTime();
                if (snapshot.exists()) {
                    unlockTime = (long) snapshot.getValue();
                    // This clamps a stored unlock time to at most now plus the configured minutes.
                    // If the stored value lies two hours ahead and getTime() is 30, it is cut to
                    // now + 1,800,000 ms and written back, so a shorter wait set later takes
                    // effect at once.
                    if (unlockTime > (now + ((long) requestConfig.getTime() * 60000))) {
                        unlockTime = now + ((long) requestConfig.getTime() * 60000);
                        timeRef.setValue(unlockTime);
                    }
                } else {
                    unlockTime = now + ((long) requestConfig.getTime() * 60000);
                    timeRef.setValue(unlockTime);
                }
                if (now >= unlockTime) {
                    tvWaitTime.setVisibility(View.GONE);
                    vCoins = requestConfig.getMax();
                    tvRequestsLeft.setText(context.getString(R.string.requests_left, vCoins));
                } else {
                    tvWaitTime.setVisibility(View.VISIBLE);
                    tvWaitTime.setText(context.getString(R.string.pet_wait_time,
                            DateFormat.format("hh:mm a", unlockTime)));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * The count and the unlock time live under v-coins/<radio>/<host>/<user>, so each host keeps a
     * separate quota per listener. A missing count node means the full maximum.
     */
    private void checkRequestsLeft(Host host) {
        vCoinRef = firebaseDatabase.getReference().child("v-coins").child(radioID)
                .child(host.getHostId()).child(userId).child("count");
        timeRef = firebaseDatabase.getReference().child("v-coins").child(radioID)
                .child(host.getHostId()).child(userId).child("time");
        vCoinRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // The stored value is parsed through its string form, so the count works
                    // whether it arrives as a Long or as text.
                    vCoins = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));
                } else {
                    vCoins = requestConfig.getMax();
                }
                tvRequestsLeft.setText(context.getString(R.string.requests_left, vCoins));
                if (vCoins <= 0) {
                    if (watchAds) {
                        tvWaitTime.setVisibility(View.GONE);
                        btnWatchAd.setVisibility(View.VISIBLE);
                        // The user has no requests left, ads are turned on, but no rewarded ad
                        // could be loaded. In that case the fragment falls back to a fixed
                        // 30-minute wait instead of the ad button. This unlock time is kept in
                        // memory only; timeRef is not written on this path.
                        if (adError) {
                            watchAds = false;
                            requestConfig.setTime(30);
                            btnWatchAd.setVisibility(View.GONE);
                            long now = new Date().getTime();
                            unlockTime = now + ((long) requestConfig.getTime() * 60000);
                            tvWaitTime.setVisibility(View.VISIBLE);
                            tvWaitTime.setText(context.getString(R.string.pet_wait_time,
                                    DateFormat.format("hh:mm a", unlockTime)));
                        }
                    } else checkTimeLeft(host);
                } else {
                    if (vCoins < requestConfig.getMax()) {
                        if (watchAds) {
                            tvWaitTime.setVisibility(View.GONE);
                            btnWatchAd.setVisibility(View.VISIBLE);
                        }
                    } else {
                        btnWatchAd.setVisibility(View.GONE);
                        tvWaitTime.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * While the live banner is hidden this opens the go-live dialog; otherwise the same button
     * ends the broadcast by removing the live node.
     */
    private void showGoLiveDialog() {
        if (tvLive.getVisibility() == View.GONE && !chatRadioActivities.isFinishing()) {
            View parent = View.inflate(context, R.layout.alert_live_bcast, null);
            EditText etMsg = parent.findViewById(R.id.liveBcast_etMsg);
            Button btnCancel = parent.findViewById(R.id.liveBcast_btnCancel);
            Button btnSend = parent.findViewById(R.id.liveBcast_btnSend);
            String msg = getString(R.string.is_live, hostName, radioName);
            etMsg.setHint(msg);
            etMsg.setText(msg);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setView(parent);
            alertDialog.create();
            AlertDialog dialog = alertDialog.show();
            dialog.setCancelable(true);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            btnCancel.setOnClickListener(view -> dialog.dismiss());
            btnSend.setOnClickListener(view -> {
                Host host = new Host(hostName, userId);
                String liveMessage = etMsg.getText().toString().trim();
                // A custom message is stored only if the user changed the default text, so viewers
                // otherwise see the generic "live" line.
                if (!liveMessage.isEmpty() && !liveMessage.equals(msg))
                    host.setMsg(liveMessage);
                // The DJ image is preferred; the profile image is used when there is none.
                if (user.getDjImage() != null) {
                    host.setHostImg(user.getDjImage());
                } else host.setHostImg(user.getProfile_Image());
                liveBroadcastRef.setValue(host).addOnSuccessListener(new GoLiveListener(this))
                        .addOnFailureListener(new ErrorToastListener(this));
                dialog.dismiss();
            });
        } else {
            liveBroadcastRef.removeValue().addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    int notId = AppUtils.getNotificationId("live" + radioID);
                    if (notId == -1) notId = 6;
                    AppUtils.cancelNotification(context, notId);
                    FirebaseMessagingService.setBadgeCount(context, FirebaseMessagingService.getTotalBadgeCount("live" + radioID), "live" + radioID);
                    Toast.makeText(context, getString(R.string.live_ended), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showRequestDialog() {
        svPetition.setVisibility(View.VISIBLE);
        llPetitionButtons.setVisibility(View.VISIBLE);
        llBottomButtons.setVisibility(View.GONE);
        svMain.setVisibility(View.GONE);
        etSong.requestFocus();
    }

    /**
     * A user with neither DJ nor admin rights never sees go-live or watch-together. When the
     * current host is someone else, go-live is hidden for this user.
     */
    public void initIsDJ(boolean isDj) {
        this.isDj = isDj;
        if (btnGoLive != null) {
            if (!isDj && !hasPermission) {
                btnGoLive.setVisibility(View.GONE);
                btnWatchTogether.setVisibility(View.GONE);
            } else {
                if (host != null) {
                    if (radioID != null && !radioID.equals(host.getHostId())) {
                        if (!host.getHostId().equals(userId))
                            btnGoLive.setVisibility(View.GONE);
                        else btnGoLive.setVisibility(View.VISIBLE);
                    } else btnGoLive.setVisibility(View.VISIBLE);
                } else btnGoLive.setVisibility(View.VISIBLE);
                btnWatchTogether.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isValid;

    private boolean isUrlValid(String url) {
        boolean valid = false;
        try {
            new URL(url);
            if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
                if (url.matches("^(http://|https://)(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5]):[0-9]+$")) {
                    valid = true;
                } else if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
                    valid = true;
                } else if (url.endsWith(".pls") || url.endsWith(".ram") || url.endsWith(".wax")
                        || url.endsWith(".m4a") || url.endsWith(".mp3")) {
                    valid = true;
                }
            }
        } catch (MalformedURLException e) {
            valid = false;
            e.printStackTrace();
        }
        return valid;
    }

    @Override
    public void onResume() {
        // The stream URL is re-read from the arguments on the first resume only. Later resumes
        // keep any URL the radio listener has updated since.
        if (isFirstPlay) {
            radioStream = getArguments().getString("Radio_Stream");
            if (isUrlValid(radioStream)) {
                loadMetadata(true);
                isFirstPlay = false;
            } else {
                tvPlay.setText(context.getString(R.string.radio_offline));
                tvSong.setText(chatRadioActivities.getRadioSlogan());
            }
        } else {
            if (isUrlValid(radioStream)) {
                loadMetadata(true);
            } else {
                tvPlay.setText(context.getString(R.string.radio_offline));
                tvSong.setText(chatRadioActivities.getRadioSlogan());
            }
        }
        super.onResume();
    }

    private boolean isBound;

    @Override
    public void onStart() {
        super.onStart();
        startBroadcastReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver,
                AudioPlayerService.createStateFilter());
        bind();
    }

    private void startBroadcastReceiver() {
        // The receiver is created once and reused. It is registered in onStart and unregistered in
        // onStop.
        if (broadcastReceiver != null) return;
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null) return;
                switch (intent.getAction()) {
                    // Playing and buffering states update the views whatever the station. Ended
                    // and error only reset them when the broadcast's id is this station's.
                    case "state_playing":
                        setPlayingViews();
                        break;
                    case "state_buffering":
                        setBufferViews();
                        break;
                    case "state_ended":
                        if (radioID.equals(intent.getStringExtra("id"))) {
                            setStopViews();
                        }
                        break;
                    case "state_error":
                        Toast.makeText(context, getString(R.string.error_playback), Toast.LENGTH_SHORT).show();
                        if (radioID.equals(intent.getStringExtra("id"))) {
                            setStopViews();
                        }
                        break;
                }
            }
        };
    }

    private void setPlayingViews() {
        btnPlay.setImageResource(R.drawable.ic_stop_white_24dp);
        tvPlay.setText(context.getString(R.string.stop));
        videoAdProgressBar.setVisibility(View.GONE);
    }

    private void setStopViews() {
        btnPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        tvPlay.setText(context.getString(R.string.play));
        videoAdProgressBar.setVisibility(View.GONE);
    }

    private void setBufferViews() {
        btnPlay.setImageResource(R.drawable.ic_stop_white_24dp);
        tvPlay.setText(context.getString(R.string.stop));
        videoAdProgressBar.setVisibility(View.VISIBLE);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder) iBinder;
            audioService = binder.getService();
            isBound = true;
            // On connect, the play button is synced to a stream the service was already playing
            // before the fragment appeared.
            if (audioService.isPlayingId(radioID)) {
                setPlayingViews();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isBound = false;
        }
    };

    private void bind() {
        Intent intent = new Intent(context, AudioPlayerService.class);
        chatRadioActivities.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        stopTimer();
        if (metadataTask2 != null) {
            metadataTask2.cancel(true);
        }
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
        // The binding from onStart is released here, so binds and unbinds stay paired.
        chatRadioActivities.unbindService(connection);
        isBound = false;
    }

    @Override
    public void onDestroyView() {
        if (userInfoListener != null) userReference.removeEventListener(userInfoListener);
        userInfoListener = null;
        if (djListener != null) djRef.removeEventListener(djListener);
        djListener = null;
        if (adminRef != null && adminListener != null) adminRef.removeEventListener(adminListener);
        adminListener = null;
        adminRef = null;
        if (liveBroadcastRef != null && liveListener != null) liveBroadcastRef.removeEventListener(liveListener);
        liveListener = null;
        liveBroadcastRef = null;
        if (skdChildListener != null) skdRef.orderByValue().removeEventListener(skdChildListener);
        skdChildListener = null;
        if (radioListener != null) radioRef.removeEventListener(radioListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Marks the user as no longer playing when the fragment is destroyed.
        userReference.child("isPlaying").setValue(false);
        if (adView != null) adView.destroy();
        if (saBanner != null && saBanner.getParent() != null) adContainer.removeView(saBanner);
        if (gAdView != null) gAdView.destroy();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // mStartRecording false means a recording is in progress. It is stopped and its file
        // deleted when the fragment pauses, but only if something was written.
        if (!mStartRecording && audioFile != null) {
            if (audioFile.length() != 0) stopRecording(true);
        }
        // mStartPlaying false means playback of the recording is active. It is released and the
        // file deleted on pause.
        if (!mStartPlaying) stopMediaPlayer(true);
        super.onPause();
    }

    private int numLikes;
    private Handler mainHandler = new Handler();

    public void setLike(boolean toggle) {
        if (tvLike == null) return;
        if (toggle) {
            tvLike.setVisibility(View.GONE);
        } else {
            tvLike.setVisibility(View.VISIBLE);
            tvLike.setText(context.getString(R.string.add_to_favorites));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    AppCompatResources.getDrawable(context, R.drawable.ic_gray_heart),
                    null);
        }
    }

    /**
     * mStartPlaying true means the next tap plays. The flag is flipped after starting, like the
     * recording toggle; pausePlaying sets it back itself.
     */
    private void playAudio() {
        if (mStartPlaying) {
            ibPlayAudio.setImageResource(R.drawable.exo_icon_pause);
            AppUtils.onAudioStarted(chatRadioActivities);
            startPlaying();
        } else {
            ibPlayAudio.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            pausePlaying();
            return;
        }
        mStartPlaying = !mStartPlaying;
    }

    private AudioManager mAudioManager;

    private void pausePlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            handler.removeCallbacks(runnable);
            sbAudio.setOnSeekBarChangeListener(null);
            ibPlayAudio.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            if (mAudioManager != null) mAudioManager.abandonAudioFocus(null);
        }
        mStartPlaying = true;
    }

    /**
     * The toast flag also decides whether the recording is deleted. With false the file is kept on
     * disk and only the reference is dropped. That is the path used after a successful upload.
     */
    private void stopMediaPlayer(boolean toast) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(runnable);
            sbAudio.setOnSeekBarChangeListener(null);
            sbAudio.setProgress(0);
        }
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(null);
        }
        if (toast && audioFile != null) {
            if (audioFile.delete()) {
                audioFile = null;
                Toast.makeText(context, getString(R.string.recording_deleted), Toast.LENGTH_SHORT).show();
            }
        } else audioFile = null;
        tvAudioTimer.setText("");
        ibPlayAudio.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        llPlayAudio.setVisibility(View.GONE);
        mStartPlaying = true;
    }

    private SeekBar sbAudio;

    private Runnable runnable;

    private void startPlaying() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(context, Uri.fromFile(audioFile));
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                mStartPlaying = false;
                ibPlayAudio.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            }
        } else {
            mediaPlayer.start();
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.requestAudioFocus(null,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            changeSeekBar();
        }
        sbAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) mediaPlayer.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // A fresh player resumes from wherever the seek bar stands. The bar's maximum is
                // then set to the clip length in ms, so progress values map directly to seekTo
                // positions.
                mediaPlayer.seekTo(sbAudio.getProgress());
                mediaPlayer.start();
                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.requestAudioFocus(null,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                sbAudio.setMax(mediaPlayer.getDuration());
                changeSeekBar();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // On completion the player is released and reset, so the next tap prepares the file
            // again from the seek bar's position.
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.release();
                mediaPlayer = null;
                handler.removeCallbacks(runnable);
                sbAudio.setOnSeekBarChangeListener(null);
                ibPlayAudio.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                sbAudio.setProgress(0);
                if (mAudioManager != null) mAudioManager.abandonAudioFocus(null);
                AppUtils.onAudioStopped(chatRadioActivities);
                mStartPlaying = true;
            }
        });
    }

    private void changeSeekBar() {
        if (mediaPlayer != null)
            sbAudio.setProgress(mediaPlayer.getCurrentPosition());
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    changeSeekBar();
                }
            };
            // This polls the playback position with no delay while the player is playing. The
            // chain stops by itself once isPlaying() returns false.
            handler.postDelayed(runnable, 0);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private boolean isPlaying;
    private boolean isFirstPlay = true;

    private boolean isPlayEnabled = true;
    private boolean isSongInfoVisible = true;
    private boolean isPlayable = true;
    private String radioSlogan = "";

    protected static class MetadataTask2 extends AsyncTask<URL, Void, IcyStreamMeta> {
        /**
         * The fragment is held through a SoftReference so the background task does not keep a
         * destroyed fragment alive.
         */
        private SoftReference<ChatRadioFragment2> fragmentSoftReference;
        private IcyStreamMeta streamMeta;
        private String title_artist;

        MetadataTask2(IcyStreamMeta meta, ChatRadioFragment2 fragment) {
            streamMeta = meta;
            this.fragmentSoftReference = new SoftReference<>(fragment);
        }

        @Override
        protected IcyStreamMeta doInBackground(URL... params) {
            try {
                streamMeta.refreshMeta();
            } catch (Exception e) {
                // metadata refresh failures are ignored
            }
            return streamMeta;
        }

        @Override
        protected void onPostExecute(IcyStreamMeta result) {
            try {
                title_artist = streamMeta.getStreamTitle();
                if (!fragmentSoftReference.get().isPlayEnabled) {
                    fragmentSoftReference.get().isPlayEnabled = true;
                    fragmentSoftReference.get().isPlayable = true;
                    fragmentSoftReference.get().tvPlay.setText(fragmentSoftReference.get().context.getString(R.string.play));
                    fragmentSoftReference.get().tvSong.setVisibility(View.VISIBLE);

                }
                // A non-empty title replaces the slogan. On an empty title the slogan is set only
                // on the switch from song info, or when the text is blank, so it is not rewritten
                // on every poll.
                if (title_artist.length() > 0) {
                    fragmentSoftReference.get().tvSong.setText(title_artist);
                    if (!fragmentSoftReference.get().isSongInfoVisible)
                        fragmentSoftReference.get().isSongInfoVisible = true;
                } else {
                    boolean isEmpty = fragmentSoftReference.get().tvSong.getText().toString().isEmpty();
                    if (fragmentSoftReference.get().isSongInfoVisible || isEmpty) {
                        fragmentSoftReference.get().isSongInfoVisible = false;
                        fragmentSoftReference.get().tvSong.setText(fragmentSoftReference.get().chatRadioActivities.getRadioSlogan());
                    }
                }
            } catch (final Exception e) {
                fragmentSoftReference.get().videoAdProgressBar.setVisibility(View.GONE);
            }
        }
    }

    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                // Each tick runs a new metadata task and then refreshes the shared meta object
                // again on the timer thread.
                loadMetadata(false);
                streamMeta.refreshMeta();
            } catch (Exception e) {
                // metadata refresh failures are ignored
            }
            try {
                streamMeta.getStreamTitle();
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
