// Stand-in for the Agora RTC engine (io.agora.rtc2). The served SDK's engine is native code that can't load on the
// JVM, and its media server and the device's camera and microphone can't be had here. This plain stand-in keeps the
// engine's state (channel, uid, video on/off, mute, camera, canvases, audio profile and effect), answers 0 for done
// or a negative error code as the SDK does, and gives the join event to the handler on the main looper. No media
// flows, so no remote user ever joins.
package io.agora.rtc2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc2.video.VideoCanvas;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * create hands out one shared instance, and destroy marks it so that each later call on it answers
 * ERR_NOT_INITIALIZED. The settings land in fields that no method here reads again, so they shape
 * no result, whereas the SDK applies them to its media session. Only onJoinChannelSuccess is ever
 * posted: leaveChannel gives no onLeaveChannel, which the SDK sends after a leave.
 */
public class RtcEngine {
    static final int ERR_INVALID_ARGUMENT = -2;
    static final int ERR_REFUSED = -5;
    static final int ERR_NOT_INITIALIZED = -7;
    static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    private static RtcEngine instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final IRtcEngineEventHandler handler;
    private final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    private VideoCanvas localCanvas;
    private int channelProfile;
    private int clientRole = Constants.CLIENT_ROLE_AUDIENCE;
    private String parameters;
    private boolean videoEnabled;
    private boolean localAudioMuted;
    private boolean frontCamera = true;
    private int audioProfile;
    private int audioScenario;
    private int audioEffectPreset;
    private String channel;
    private int uid;
    private long joinedAt;
    private boolean destroyed;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("A context and an App ID are required");
        }
        if (instance == null) {
            instance = new RtcEngine(handler);
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.destroyed = true;
            instance = null;
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int setChannelProfile(int profile) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        if (channel != null) {
            return ERR_REFUSED;
        }
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        clientRole = role;
        return 0;
    }

    public int setParameters(String parameters) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        this.parameters = parameters;
        return 0;
    }

    public int enableVideo() {
        return setVideo(true);
    }

    public int disableVideo() {
        return setVideo(false);
    }

    private int setVideo(boolean enabled) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        videoEnabled = enabled;
        return 0;
    }

    public int joinChannel(String token, final String channelId, String optionalInfo, int optionalUid) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        if (channelId == null || channelId.isEmpty() || optionalUid < 0) {
            return ERR_INVALID_ARGUMENT;
        }
        if (channel != null) {
            return ERR_JOIN_CHANNEL_REJECTED;
        }
        channel = channelId;
        uid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        joinedAt = SystemClock.elapsedRealtime();
        final int joinedUid = uid;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onJoinChannelSuccess(channelId, joinedUid, (int) (SystemClock.elapsedRealtime() - joinedAt));
                }
            }
        });
        return 0;
    }

    public int leaveChannel() {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        if (channel == null) {
            return 0;
        }
        channel = null;
        remoteCanvases.clear();
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        localCanvas = canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        if (canvas == null) {
            return ERR_INVALID_ARGUMENT;
        }
        if (canvas.view == null) {
            remoteCanvases.remove(canvas.uid);
        } else {
            remoteCanvases.put(canvas.uid, canvas);
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        localAudioMuted = muted;
        return 0;
    }

    public int switchCamera() {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        frontCamera = !frontCamera;
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        audioProfile = profile;
        audioScenario = scenario;
        return 0;
    }

    public int setAudioEffectPreset(int preset) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        audioEffectPreset = preset;
        return 0;
    }
}
