/*
 * Plays one internet radio stream at a time in the background with ExoPlayer, mirrors it in a
 * media notification and media session, and announces playback state through local broadcasts. A
 * "play" start intent stores the station's fields and calls preparePlayer, which builds a fresh
 * player and then setupNotification, which discards and rebuilds the notification manager, session
 * and connector around that player. Bound clients reach the instance through LocalBinder and
 * switch streams with togglePlayback or playRadio, which reuse the current player and rebuild the
 * notification. Receivers register with createStateFilter and read the station id from the "id"
 * extra.
 */
package app.zenteno.com.chatmurcianys.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.ChatRadioActivities;
import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import java.util.concurrent.ExecutionException;

public class AudioPlayerService extends Service {
    public static String channelId = "playback_channel";

    private final IBinder binder = new LocalBinder();
    private ExoPlayer player;
    private boolean active;

    private MediaSessionCompat mediaSession;
    private MediaSessionConnector sessionConnector;
    private PlayerNotificationManager notificationManager;
    /**
     * True only while the old notification manager is being detached in setupNotification, so that
     * onNotificationCancelled ignores a cancel raised during that replacement instead of stopping
     * the service.
     */
    private boolean replacingNotification;

    private String radioName, radioId, streamUrl, bannerUrl, logoUrl;
    // the session's artwork for logoUrl, once fetchArtwork has loaded it
    private final Bitmap[] artwork = new Bitmap[1];
    private String slogan = "";

    /**
     * Static so other components can read it without binding: set on a "play" intent and when an
     * ongoing notification is posted, cleared when the notification is cancelled or resources are
     * released.
     */
    public static boolean isForeground;

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the initial value with the audio_playback string resource.
        channelId = getString(R.string.audio_playback);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Under START_STICKY the system may restart the service with a null intent, which this
        // check ignores. For "play", a missing slogan extra becomes empty before listening_cm is
        // appended, so the slogan is then just that string; the artwork cache is cleared so the
        // new logo gets fetched.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("play")) {
                radioName = intent.getStringExtra("name");
                streamUrl = intent.getStringExtra("url");
                radioId = intent.getStringExtra("id");
                bannerUrl = intent.getStringExtra("banner");
                logoUrl = intent.getStringExtra("logo");
                artwork[0] = null;
                isForeground = true;
                slogan = intent.getStringExtra("slogan");
                if (slogan == null) slogan = "";
                slogan += getString(R.string.listening_cm);
                active = true;
                preparePlayer();
            } else if (intent.getAction().equals(AppUtils.ACTION_DEACTIVATE)) {
                active = false;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * Every broadcast carries radioId. isPlaying true sends state_playing and false sends
     * state_ended. STATE_ENDED sends state_ended and STATE_BUFFERING sends state_buffering.
     * Errors are logged and sent as state_error.
     */
    private void preparePlayer() {
        // Each "play" intent releases the previous player and builds a new one, so listeners
        // attached to an older player stop firing.
        if (player != null) player.release();
        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) AudioPlayerService.this.broadcastState("state_playing", radioId);
                else AudioPlayerService.this.broadcastState("state_ended", radioId);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // At the natural end of a stream receivers can get state_ended twice, once from
                // isPlaying turning false and once from STATE_ENDED.
                if (state == Player.STATE_ENDED) {
                    AudioPlayerService.this.broadcastState("state_ended", radioId);
                } else if (state == Player.STATE_BUFFERING) {
                    AudioPlayerService.this.broadcastState("state_buffering", radioId);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.d("AudioPlayerService", "exoplayer onPlayerError: " + error.getMessage());
                AudioPlayerService.this.broadcastState("state_error", radioId);
            }
        });
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(streamUrl));
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);
        // Runs after the player is prepared because setupNotification attaches the manager and
        // session connector to whatever the player field holds.
        setupNotification();
    }

    private void setupNotification() {
        // Old instances are detached and released before new ones are built, so only one
        // notification manager and one active session stay tied to the player.
        if (mediaSession != null) mediaSession.release();
        if (sessionConnector != null) sessionConnector.setPlayer(null);
        if (notificationManager != null) {
            replacingNotification = true;
            notificationManager.setPlayer(null);
            replacingNotification = false;
        }
        notificationManager = new PlayerNotificationManager.Builder(this, 543, "PLAYBACK.CHANNEL")
                .setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @Override
                    public CharSequence getCurrentContentText(Player player) {
                        return slogan;
                    }

                    @Override
                    public CharSequence getCurrentSubText(Player player) {
                        return slogan;
                    }

                    @Override
                    public CharSequence getCurrentContentTitle(Player player) {
                        return radioName;
                    }

                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        Intent mainIntent = new Intent(AudioPlayerService.this, ChatRadioActivities.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainIntent.putExtra("RadioId", radioId);
                        mainIntent.putExtra("RadioName", radioName);
                        mainIntent.putExtra("RadioStream", streamUrl);
                        mainIntent.putExtra("RadioImage", logoUrl);
                        mainIntent.putExtra("banner", bannerUrl);
                        mainIntent.putExtra("isPlaying", player.getPlayWhenReady());
                        // Request code 0 with FLAG_UPDATE_CURRENT means each rebuild overwrites
                        // the extras of the same pending intent; FLAG_IMMUTABLE is added only from
                        // API 23 (M) on, where it exists.
                        return PendingIntent.getActivity(AudioPlayerService.this, 0, mainIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                        PendingIntent.FLAG_IMMUTABLE : 0));
                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        // Artwork is delivered asynchronously through the callback
                        new Thread(() -> {
                            // Runs off the main thread because Glide's get() blocks; with no logo
                            // the bundled default icon is sent, and on failure only the stack
                            // trace is printed and the callback is not called.
                            try {
                                if (logoUrl == null)
                                    callback.onBitmap(getDefaultArtwork());
                                else
                                    callback.onBitmap(Glide.with(AudioPlayerService.this).asBitmap()
                                            .load(Uri.parse(logoUrl)).submit().get()
                                    );
                            } catch (InterruptedException | ExecutionException e) {
                                e.printStackTrace();
                            }
                        }).start();
                        return null;
                    }
                })
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        // An ongoing notification promotes the service to the foreground; a
                        // non-ongoing one drops foreground status but keeps the notification
                        // visible, because stopForeground gets false.
                        if (ongoing) {
                            isForeground = true;
                            AudioPlayerService.this.startForeground(notificationId, notification);
                        } else
                            AudioPlayerService.this.stopForeground(false);
                    }

                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        // Cancelling the notification stops the whole service, unless it is being
                        // replaced by a new one.
                        if (replacingNotification) return;
                        isForeground = false;
                        AudioPlayerService.this.stopSelf();
                    }
                })
                .setChannelNameResourceId(R.string.audio_playback)
                .setStopActionIconResourceId(R.drawable.ic_close_white_24)
                .setSmallIconResourceId(R.drawable.ic_cm)
                .build();
        // Turns off next, previous and fast-forward buttons; the manager's other defaults stay.
        notificationManager.setUseNextAction(false);

        notificationManager.setUseFastForwardAction(false);
        notificationManager.setUsePreviousAction(false);
        notificationManager.setPlayer(player);

        // A new session per setup; its token links the notification's media style to it.
        mediaSession = new MediaSessionCompat(this, "audio_playback");
        mediaSession.setActive(true);
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        sessionConnector = new MediaSessionConnector(mediaSession);
        // With a queue size of 1, every window's description comes from buildMetadata, which
        // reflects the current station fields rather than the media item.
        sessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession, 1) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                return buildMetadata();
            }
        });
        sessionConnector.setPlayer(player);
    }

    private void releaseResources() {
        // Detaches session, connector and notification manager from the player, then releases the
        // player and nulls it so later togglePlayback calls return early.
        if (mediaSession != null) mediaSession.release();
        if (sessionConnector != null) sessionConnector.setPlayer(null);
        if (notificationManager != null) notificationManager.setPlayer(null);
        if (player != null) {
            player.release();
            player = null;
        }
        isForeground = false;
    }

    /**
     * Lists exactly the four actions broadcastState sends, for receivers registered with
     * LocalBroadcastManager.
     */
    public static IntentFilter createStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("state_playing");
        filter.addAction("state_error");
        filter.addAction("state_buffering");
        filter.addAction("state_ended");
        return filter;
    }

    /**
     * Glide's blocking load may not run on the main thread, so until the artwork is in, fetchArtwork
     * runs on its own thread and null is returned; once it is in, the session's queue is
     * refreshed, and the next description gets it. A new logo clears it.
     */
    private Bitmap loadArtwork() {
        // A first call while artwork[0] is null returns null and starts fetchArtwork; once the
        // bitmap is stored, the queue refresh posted to the main thread makes the connector ask
        // for descriptions again, and that second pass finds the cached bitmap and starts no
        // thread.
        if (artwork[0] == null) new Thread(() -> {
            fetchArtwork(artwork);
            if (artwork[0] != null) new Handler(Looper.getMainLooper()).post(() -> sessionConnector.invalidateMediaSessionQueue());
        }).start();
        return artwork[0];
    }

    private void fetchArtwork(Bitmap[] destination) {
        // Writes into the caller's array so the background thread's result is visible to
        // loadArtwork; with no logo the default icon is used, and on failure destination[0] is
        // left as it was.
        try {
            if (logoUrl == null) {
                destination[0] = getDefaultArtwork();
                return;
            }
            Uri parse = Uri.parse(logoUrl);
            destination[0] = Glide.with(this).asBitmap()
                    .load(parse).submit().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    private void broadcastState(String action, String id) {
        // LocalBroadcastManager delivers only within this app's process.
        Intent intent = new Intent(action).putExtra("id", id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Bitmap getDefaultArtwork() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_radio_icon);
    }

    public boolean isPlayingId(String id) {
        // Compares id first, so id must not be null; this is also true while buffering, because
        // playWhenReady is checked rather than actual playback.
        return id.equals(radioId) && player != null && player.getPlayWhenReady();
    }

    public void togglePlayback(String newUrl) {
        // The same URL flips play and pause: a playing stream pauses and a paused one resumes. A
        // different URL replaces the media item on the existing player and rebuilds the
        // notification, but radioId, name, logo and slogan keep their old values.
        if (player == null) return;
        if (newUrl.equals(streamUrl)) {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        } else {
            streamUrl = newUrl;
            if (player.getPlayWhenReady()) player.stop();
            player.clearMediaItems();
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(streamUrl));
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
            setupNotification();
        }
    }

    public String getRadioId() {
        return radioId;
    }

    /**
     * Requires a player built by an earlier "play" intent, since player is used without a null
     * check. Unlike onStartCommand, the slogan is stored as given, with no listening_cm suffix and
     * no null check.
     */
    public void playRadio(String streamUrl, String radioName, String radioId, String bannerUrl, String logoUrl, String slogan) {
        this.streamUrl = streamUrl;
        this.radioName = radioName;
        this.radioId = radioId;
        this.bannerUrl = bannerUrl;
        this.logoUrl = logoUrl;
        artwork[0] = null;
        this.slogan = slogan;
        if (player.getPlayWhenReady()) player.stop();
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(streamUrl));
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);

        setupNotification();
    }

    private MediaDescriptionCompat buildMetadata() {
        Bundle bundle = new Bundle();
        // album_art may be null on the first call while the logo loads; the same bitmap serves as
        // album art, display icon and icon bitmap.
        Bitmap album_art = loadArtwork();
        bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, album_art);
        bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, album_art);

        return new MediaDescriptionCompat.Builder()
                .setMediaId(streamUrl)
                .setIconBitmap(album_art)
                .setTitle(radioName)
                .setDescription("")
                .setExtras(bundle)
                .build();
    }

    /**
     * Hands this service instance directly to clients bound in the same process.
     */
    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }
}
