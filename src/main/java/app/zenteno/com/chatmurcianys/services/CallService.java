/*
 * Runs one voice or video call at a time as a foreground service, started with the action
 * "OUTGOING" (writes the call node and rings) or "INCOMING" (only watches it). For either action
 * the node call/<toId>/<chanId> is watched, and each change of its "status" drives the call:
 * playing or stopping audio, joining the Agora channel, swapping notifications, or writing a call
 * note into both users' PrivateChat threads. Every way out ends in endCall, which resets per-call
 * state and stops the service. Most fields are static, so activities can reach the engine, views
 * and audio through static methods without binding. SharedPreferences flags "ringing", "answered"
 * and "oldRing", set through AppUtils, carry state between asynchronous Firebase callbacks.
 */
package app.zenteno.com.chatmurcianys.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.activities.InCallActivity;
import app.zenteno.com.chatmurcianys.classes.AppUtils;
import app.zenteno.com.chatmurcianys.classes.Call;
import app.zenteno.com.chatmurcianys.classes.CallHandler;
import app.zenteno.com.chatmurcianys.classes.Message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.otaliastudios.cameraview.CameraView;

import io.agora.rtc2.video.VideoCanvas;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

/**
 * Implements SensorEventListener, but onSensorChanged only logs proximity readings.
 */
public class CallService extends Service implements SensorEventListener {
    private static MediaPlayer mediaPlayer;
    /**
     * Root database reference, assigned in onCreate and null before it; package-private so
     * CallEndListener and PrivateChatWriter can write through it.
     */
    static DatabaseReference database;
    private static AudioManager audioManager;
    private static CountDownTimer timer;

    private static CameraView cameraView;

    /**
     * remoteIds, views and calls are parallel lists: entry i of each belongs to the same remote
     * user. They are null after clearLists, and every accessor recreates all three together.
     */
    private static List remoteIds;
    private static List views;
    private static List calls;

    private static RtcEngine rtcEngine;

    /**
     * Assumes the engine starts on the front camera; toggleCamera flips it and endCall does not
     * reset it.
     */
    private static boolean cameraFront = true;
    /**
     * Compared with the deviceId stored in the call node to tell whether an answer came from this
     * device; endCall resets it to "".
     */
    public static String currentDeviceId = "";
    /**
     * Epoch milliseconds at which the answer was first seen here; 0 means not answered yet. Read
     * by showOngoingNotification and logCallEnded.
     */
    private long callStart;
    public static boolean running = false;
    private InCallActivity inCallActivity;
    private final IBinder binder = new LocalBinder();
    private static int remoteVideoType;
    /**
     * Written as the call id of entries made by addRemoteUser; endCall resets it to 0.
     */
    private int callSeq;


    /**
     * Creates all three lists when null so their indexes stay aligned, then returns the live
     * remoteIds list itself rather than a copy.
     */
    public static List getRemoteIds() {
        if(remoteIds ==null){
            remoteIds = new ArrayList();

        }
        if(calls==null){
            calls =new ArrayList();
        }
        if(views==null){
            views =new ArrayList();
        }


        return remoteIds;

    }

    /**
     * Same lazy creation as getRemoteIds, returning the live views list.
     */
    public static List getViews(){
        if(remoteIds ==null){
            remoteIds = new ArrayList();

        }
        if(calls==null){
            calls =new ArrayList();
        }
        if(views==null){
            views =new ArrayList();
        }
        return views;
    }

    /**
     * Looks up the view at the same index as the id. Example: remoteIds ["7","3"] with views [v7]
     * gives index 1 for "3", which is not below size 1, so the result is null. Null is also
     * returned when the lists have been cleared.
     */
    public static SurfaceView getViewForUser(String id){
        if(remoteIds !=null && remoteIds.contains(id)){
            int index = remoteIds.indexOf(id);
            if(index< views.size()){
                return (SurfaceView) views.get(index);
            }

        }
        return null;

    }



    /**
     * Called on every "answered" event of the watched node, so each such event creates a fresh
     * engine and joins again. Only type "voiceCall" takes the audio-only path; any other type is
     * treated as video.
     */
    private void startCall(Call call, String userId){
        if(remoteIds ==null){
            remoteIds = new ArrayList();

        }
        if(calls==null){
            calls =new ArrayList();
        }
        if(views==null){
            views =new ArrayList();
        }
        boolean audio = call.getType().equals("voiceCall");
        initEngine(audio, userId);

        joinChannel(call.getChanId(), userId, audio);

    }

    /**
     * On any exception the engine is left null and endCall tears down the whole call, so a failed
     * engine never leaves a half-started service.
     */
    private void initEngine(boolean audio, String userId){
        try {

            rtcEngine = RtcEngine.create(this, getString(R.string.agora_call_app_id), rtcEventHandler);
            if(audio){
                rtcEngine.setChannelProfile(0);
                rtcEngine.disableVideo();
                rtcEngine.setParameters("{\"che.audio.live_for_comm\": true}");
            } else {
                rtcEngine.enableVideo();
            }

        } catch (Exception e) {
            rtcEngine = null;
            endCall();

        }

    }

    /**
     * Retries engine creation once if it is missing and gives up silently when that fails. The id
     * goes in as the optional-info string, and uid 0 lets the engine assign the numeric user id.
     */
    private void joinChannel(String channel, String userId, boolean audio){
        if(rtcEngine==null){
            initEngine(audio, userId);
            if(rtcEngine==null){
                return;
            }
        }
        rtcEngine.joinChannel(null, channel, userId, 0);
        if(!audio){
            // Video calls add a list entry for the given id and broadcast START_VIDEO.
            addRemoteUser(userId);
        }
    }


    /**
     * Inserts at index 0 of all three lists in the same step, keeping them aligned. The z-order
     * overlay lets this SurfaceView draw above another SurfaceView in the same window.
     */
    private void addRemoteUser(String remoteUserId){
        rtcEngine.enableVideo();
        SurfaceView remote = RtcEngine.CreateRendererView(this);

        remote.setZOrderMediaOverlay(true);

        if(remoteIds ==null){
            remoteIds = new ArrayList();

        }
        if(calls==null){
            calls =new ArrayList();
        }
        if(views==null){
            views =new ArrayList();
        }
        remoteIds.add(0, remoteUserId);
        views.add(0, remote);
        Call c = new Call();
        c.setCallId(String.valueOf(callSeq));
        calls.add(0,c);

        broadcastStartVideo();

    }


    /**
     * With no callbacks overridden, engine events never change the lists; entries come only from
     * addRemoteUser and setRemoteView.
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
    };



    /**
     * Local broadcast only; "FINISH_ACTIVITY" is one of the actions in buildIntentFilter.
     */
    private void broadcastFinish(){
        Intent i = new Intent("FINISH_ACTIVITY");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void broadcastStartVideo(){
        Intent i = new Intent("START_VIDEO");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }


    /**
     * Passes the call, with its start time, as the parcelable extra "call".
     */
    private void broadcastAnswered(Call call){
        Intent i = new Intent("answered")
                .putExtra("call", call);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }


    /**
     * Caller side. "ringing" is set before the write; the "declined" branch later uses it to
     * decide whether to log the declined note. The node is written with status "ringing" and the
     * current time as start. Watching begins only after a successful write. Missing extras or a
     * failed write end the call at once.
     */
    private void handleOutgoingCall(Intent intent){
        AppUtils.removePreference(this, "oldRing");
        AppUtils.putBoolean(this, "ringing", true);
        String signedInId = intent.getStringExtra("userId");
        final Call call = intent.getParcelableExtra("call");
        if (call!=null && signedInId!=null) {
            final DatabaseReference myCall = database.child("call")
                    .child(call.getToId()).child(call.getChanId());
            // This is the groupCall/<chanId> reference. It is passed on as "watch" and, in
            // logCallEnded, gets removeValue() near the end of the chain.
            final DatabaseReference watch = database.child("groupCall")
                    .child(call.getChanId());

            call.setStatus("ringing");
            call.setStart(new Date().getTime());

            myCall.setValue(call)
                    .addOnSuccessListener(aVoid -> onCallWritten(myCall, watch, signedInId, call, aVoid))
                    .addOnFailureListener(e -> onCallWriteFailed(e));
        } else {
            endCall();
        }
    }
    /**
     * Caller-side foreground notification (id 80). It has a full-screen intent into InCallActivity
     * and a hang-up action that broadcasts "CANCEL" to CallHandler with the call and user id.
     */
    private void showCallerNotification(Call call, String signedInId) {
        String channelId = "CM_CALLER_CHANNEL_ID";
        createChannel(channelId, getString(R.string.calling));
        Intent intent = new Intent(this, CallHandler.class);
        intent.setAction("CANCEL");
        intent.putExtra("call", call);
        intent.putExtra("userId", signedInId);
        int request = 115;
        int flag = 0;
        // From M on, the PendingIntent gets FLAG_IMMUTABLE together with FLAG_UPDATE_CURRENT;
        // below M it is FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, request, intent, PendingIntent.FLAG_UPDATE_CURRENT | flag);

        // Same target and request code 116 as the ongoing notification's content intent, so
        // FLAG_UPDATE_CURRENT refreshes the existing PendingIntent's extras with this call.
        Intent contentIntent = new Intent(this, InCallActivity.class)
                .putExtra("call", call)
                .putExtra("userId", signedInId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestContent = 116;
        int flagContent = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flagContent = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flagContent = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent opencontentIntent = PendingIntent.getActivity(this, requestContent, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | flagContent);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_cm)
                .setContentTitle(getString(R.string.calling))
                .setContentText(signedInId.equals(call.getFromId()) ? call.getCallee() : call.getCaller())
                .setOngoing(true)
                .setAutoCancel(false)
                .setWhen(0L)
                .setFullScreenIntent(opencontentIntent, true)
                .setUsesChronometer(true)
                .setContentIntent(opencontentIntent)
                .addAction(R.drawable.ic_call_end_white_50dp, getString(R.string.hang_up), pendingIntent);


        try {
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131886080"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT).setCategory(Notification.CATEGORY_SERVICE);
        }
        Notification notification = builder.build();
        // Assigning rather than or-ing replaces any flags the builder set with just these two;
        // ONLY_ALERT_ONCE stops a repost under the same id from sounding again.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        startForeground(80, notification);
    }


    /**
     * Callee side. It writes nothing and watches with caller=false, so the "answered on another
     * device" check applies. The ongoing notification is shown at once, without ringing here.
     */
    private void handleIncomingCall(Intent intent){

        String signedInId = intent.getStringExtra("userId");
        final Call call = intent.getParcelableExtra("call");
        if (call!=null && signedInId!=null) {
            final DatabaseReference myCall = database.child("call")
                    .child(call.getToId()).child(call.getChanId());
            final DatabaseReference watch = database.child("groupCall")
                    .child(call.getChanId());




            watchCallStatus(myCall, watch, signedInId, false);

            showOngoingNotification(call, signedInId);

        } else {
            endCall();
        }

    }

    /**
     * Foreground notification with id 89 and a hang-up action that broadcasts "END_CALL". When
     * callStart is set, it overwrites the call's start, so the intents carry the locally seen
     * answer time.
     */
    private void showOngoingNotification(Call call, String signedInId) {
        String channelId = "CM_ON_CALL_CHANNEL_ID";
        createChannel(channelId, getString(R.string.ongoing_call));
        if(callStart!=0){
            call.setStart(callStart);
        }

        Intent intent = new Intent(this, CallHandler.class);
        intent.setAction("END_CALL");
        intent.putExtra("call", call);
        intent.putExtra("userId", signedInId);
        int request = 115;
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, request, intent, PendingIntent.FLAG_UPDATE_CURRENT | flag);


        Intent contentIntent = new Intent(this, InCallActivity.class)
                .putExtra("call", call)
                .putExtra("userId", signedInId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestContent = 116;
        int flagContent = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flagContent = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flagContent = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent opencontentIntent = PendingIntent.getActivity(this, requestContent, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | flagContent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_cm)
                .setContentTitle(getString(R.string.ongoing_call))
                .setContentText(signedInId.equals(call.getFromId()) ? call.getCallee() : call.getCaller())
                .setOngoing(true)
                .setAutoCancel(false)
                .setWhen(0L)
                .setUsesChronometer(true)
                .setContentIntent(opencontentIntent)
                .addAction(R.drawable.ic_call_end_white_50dp, getString(R.string.hang_up), pendingIntent);

        try {
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/2131886080"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT).setCategory(Notification.CATEGORY_SERVICE);
        }
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        // An outgoing call posts id 80 first and then 89 once answered. cancelNotifications
        // removes both in endCall.
        startForeground(89, notification);

    }


    /**
     * Listener stays attached until a branch removes it. caller is true only for outgoing calls. A
     * status other than the four handled cases changes nothing.
     */
    private void watchCallStatus(DatabaseReference myCall, DatabaseReference watch, String signedInId,  boolean caller){
        myCall.addValueEventListener(new ValueEventListener() {
                             @Override
                             public void onDataChange(DataSnapshot dataSnapshot) {
                                 // The node was deleted, by the other side or by a note-writing
                                 // chain here: audio stops, the listener is detached, and the call
                                 // ends.
                                 if(!dataSnapshot.exists()){
                                     stopAudio(true);
                                     broadcastFinish();
                                     myCall.removeEventListener(this);
                                     endCall();
                                     return;
                                 }
                                 Call call = dataSnapshot.getValue(Call.class);
                                 // A node without a callee runs removeValue() and ends the call once that
                                 // completes, whether or not it succeeded.
                                 if(call==null ||call.getCallee()==null){
                                     myCall.removeValue().addOnCompleteListener( task -> {

                                         stopWatching(myCall, task);
                                     });


                                     return;
                                 }

                                 switch (call.getStatus()){
                                     case "busy":
                                         Toast.makeText(CallService.this, getString(R.string.busy_call), Toast.LENGTH_SHORT).show();
                                         // a busy callee is then handled like a declined call
                                     case "declined":
                                         stopAudio(true);

                                         // Only the caller logs the declined note, and only while
                                         // "ringing" is still set. Removing "ringing" first means
                                         // a repeated declined event on this still-attached
                                         // listener takes the else branch instead of writing the
                                         // note twice.
                                         if(signedInId.equals(call.getFromId())){
                                             broadcastFinish();
                                             cancelTimer();

                                             if(AppUtils.getBoolean(CallService.this, "ringing", false) ){
                                                 AppUtils.removePreference(CallService.this, "ringing");
                                                 logCallDeclined(call, myCall);
                                             } else {
                                                 myCall.removeEventListener(this);
                                                 endCall();
                                             }

                                         } else {
                                             broadcastFinish();
                                             myCall.removeEventListener(this);
                                             endCall();
                                         }
                                         break;
                                     case "answered":
                                         // Guest calls detach after the first answered event, so a
                                         // later "ended" status is not seen by this listener.
                                         if(call.isGuest()){
                                             myCall.removeEventListener(this);
                                         }
                                         // answered on another device of the callee
                                         if(caller==false && call.getDeviceId()!=null&&!currentDeviceId.equals(call.getDeviceId())){
                                             stopAudio(true);
                                             broadcastFinish();
                                             AppUtils.putBoolean(CallService.this, "oldRing", true);
                                             myCall.removeEventListener(this);
                                             endCall();
                                             return;
                                         }
                                         // Stops the ringtone but keeps audio focus; video calls
                                         // switch to the speakerphone.
                                         stopAudio(false);
                                         setSpeakerphone(call.getType().equals("videoCall"));
                                         // The first answered event on this device stamps
                                         // callStart with the current time and sets "answered".
                                         // Later answered events take the start stored in the node
                                         // instead, since the local stamp is not written back.
                                         if(AppUtils.getBoolean(CallService.this, "answered", false)==false){
                                             AppUtils.putBoolean(CallService.this, "answered", true);
                                             callStart = new Date().getTime();
                                             call.setStart(callStart);

                                         } else {
                                             callStart = call.getStart();
                                         }

                                         broadcastAnswered(call);
                                         // Order matters: activities learn of the answer before
                                         // the engine joins, and the ongoing notification replaces
                                         // the caller notification.
                                         startCall(call, signedInId);
                                         showOngoingNotification(call, signedInId);
                                         AppUtils.removePreference(CallService.this, "ringing");
                                         break;
                                     case "ended":
                                         stopAudio(true);
                                         broadcastFinish();
                                         // Only a caller whose call was answered logs the ended
                                         // note; that chain ends the call itself. The callee, or
                                         // an unanswered caller, just stops.
                                         if(caller){
                                             if(AppUtils.getBoolean(CallService.this, "answered", false)){
                                                 AppUtils.removePreference(CallService.this, "answered");
                                                 // The end time is stamped here; logCallEnded
                                                 // subtracts the start from it.
                                                 call.setEnd(new Date().getTime());
                                                 logCallEnded(call, myCall, watch);
                                             } else{
                                                 // call was never answered: stop watching and end
                                                 myCall.removeEventListener(this);
                                                 endCall();
                                             }

                                         } else {
                                             myCall.removeEventListener(this);
                                             endCall();
                                         }
                                         break;


                                 }
                             }

                             private void stopWatching(DatabaseReference myCall, Task t) {
                                 broadcastFinish();
                                 myCall.removeEventListener(this);
                                 endCall();
                             }

                             @Override
                             public void onCancelled(DatabaseError databaseError) {

                             }
                         });
    }

    /**
     * The watch starts before the UI and ringtone, so a status change right after the write is not
     * missed.
     */
    private void onCallWritten(DatabaseReference myCall, DatabaseReference watch, String signedInId, Call call, Void v){
        watchCallStatus(myCall, watch, signedInId,  true);
        openInCallActivity(call, signedInId);
        playRingtone(R.raw.internal_ringing);
        showCallerNotification(call, signedInId);

    }

    private void onCallWriteFailed(Exception e){
        endCall();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context; "newCall"
     * marks a freshly placed call.
     */
    private void openInCallActivity(Call call, String signedInId) {
        startActivity(new Intent(this, InCallActivity.class)

                .putExtra("call", call)
                .putExtra("userId", signedInId)
                .putExtra("newCall", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    }




    /**
     * Note text is an optional channel-name prefix for "GroupChats" calls, a type token, ": ",
     * then the formatted duration.
     */
    private void logCallEnded(Call call, DatabaseReference myCall, DatabaseReference watch) {

        String guestMode  ="";
        if("GroupChats".equals(call.getSource())){
            guestMode = call.getChanName() +" ";

        }

        String callType = "voiceCall".equals(call.getType()) ? "@25" : "@26";

        // Prefers the answer time seen on this device and falls back to the node's start when that
        // is 0.
        long start = callStart;
        if(start==0){
            start = call.getStart();
        }



        // Example: start 1,000,000 and end 1,065,000 give 65000 ms, passed to
        // AppUtils.formatDuration; a voice call in group "Team" gives "Team @25: " followed by
        // that result.
        String message = guestMode +callType+": "+AppUtils.formatDuration((int) (call.getEnd() - start));


        final Message m = new Message(message,call.getCaller(), call.getFromId(), "Text");
        m.setNote(true);
        // The chain continues in CallEndListener after removeValue() on the "watch" node completes, whatever
        // the outcome. endCall runs at the end of the chain.
        database.child("watch").child(call.getChanId()).removeValue().addOnCompleteListener(new CallEndListener(this, call, m, watch, myCall));


    }


    /**
     * Writes the declined note into both users' chats under one key, so the two copies share an
     * id. endCall runs only after both writes and removeValue() on the call node complete, including on
     * failure.
     */
    private void logCallDeclined(Call call, DatabaseReference myCall){
        String callType = "voiceCall".equals(call.getType()) ? "@30" : "@31";

        final Message m = new Message(callType, call.getCaller(), call.getFromId(), "Text");

        if("GroupChats".equals(call.getSource())){
            // Example: a voice call from group "Team" gives the text "@30: Team".
            String guestMode = m.getTextMessage()+": "+call.getChanName();
            m.setTextMessage(guestMode);
        }
        m.setNote(true);
        DatabaseReference chat = database.child("PrivateChat")
                .child(call.getFromId())
                .child(call.getToId());
        String key = chat.push().getKey();
        // Without a key, no note is written; the call node still gets removeValue() before ending.
        if(key!=null){
            chat.child(key).setValue(m).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task t) {
                    database.child("PrivateChat")
                            .child(call.getToId())
                            .child(call.getFromId())
                            .child(key)
                            .setValue(m)
                            .addOnCompleteListener(task -> awaitFinish(myCall, task));
                }

                private void awaitFinish(DatabaseReference myCall, Task t) {
                    myCall.removeValue().addOnCompleteListener(task -> endCall(task));
                }

                private void endCall(Task t) {
                    CallService.this.endCall();
                }


            });
        } else {
            // When push() yields no key, the note is skipped and only the node removal runs before
            // endCall.
            myCall.removeValue().addOnCompleteListener(task -> onCallRemoveComplete(task));
        }

    }

    private void onCallRemoveComplete(Task task) {
        endCall();
    }



    /**
     * Binds remote video in hidden render mode (cropped to fill), then records the view under
     * String.valueOf(userId). A known id replaces its view and call entry at the same index. A new
     * id is appended to all three lists; e.g. an empty state plus setRemoteView(v, 5) gives
     * remoteIds ["5"], views [v] and one Call.
     */
    public static void setRemoteView(SurfaceView view, int userId){
        if(rtcEngine!=null){
            rtcEngine.setupRemoteVideo(new VideoCanvas(view,
                    VideoCanvas.RENDER_MODE_HIDDEN, userId));
        }

        if(remoteIds ==null){
            remoteIds = new ArrayList();

        }
        if(calls==null){
            calls =new ArrayList();
        }
        if(views==null){
            views =new ArrayList();
        }
        if(remoteIds.contains(String.valueOf(userId))){
            int index = remoteIds.indexOf(String.valueOf(userId));
            if(views.size()>index){
                views.set(index, view);
            } else {
                views.add(view);
            }
            if(calls.size()>index){
                calls.set(index, new Call());
            } else {
                calls.add(new Call());
            }
        } else {
            views.add(view);
            remoteIds.add(String.valueOf(userId));

            Call call = new Call();
            calls.add(call);
        }

    }

    /**
     * Does nothing while no engine exists.
     */
    public static void setLocalCanvas(VideoCanvas localCanvas){
        if(rtcEngine!=null){
            rtcEngine.setupLocalVideo(localCanvas);
        }
    }


    /**
     * True mutes the local audio stream; does nothing without an engine.
     */
    public static void setLocalMuted(boolean muted) {
        if(rtcEngine !=null){
            rtcEngine.muteLocalAudioStream(muted);
        }
    }

    /**
     * Flips the tracked facing only when an engine exists and useCamera is true. It returns the
     * resulting state, where true means front under the initial assumption.
     */
    public static boolean toggleCamera(boolean useCamera) {
        if(rtcEngine !=null &&useCamera){
            rtcEngine.switchCamera();
            cameraFront =!cameraFront;

        }
        return cameraFront;
    }


    /**
     * Does nothing until playRingtone has fetched the AudioManager. After switching the speaker,
     * focus is requested on the music stream.
     */
    private void setSpeakerphone(boolean enable) {
        if(audioManager!=null) {
            audioManager.setSpeakerphoneOn(enable);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Puts audio in ringtone mode on the speaker and takes system-stream focus. -1 selects the
     * device's default ringtone instead of a raw resource. The player loops until stopAudio
     * releases it.
     */
    private void playRingtone(int resource) {

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(true);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_SYSTEM, AudioManager.AUDIOFOCUS_GAIN);

        if (resource != -1) {
            mediaPlayer = MediaPlayer.create(getBaseContext(),resource);
        } else {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);

            mediaPlayer = MediaPlayer.create(getBaseContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        mediaPlayer.setLooping(true);

        mediaPlayer.start();

    }



    /**
     * Restores normal mode and unmutes the microphone. kill=true also gives up audio focus. The
     * player is released and nulled, so repeated calls are harmless.
     */
    public static void stopAudio(boolean kill){
        if(audioManager!=null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMicrophoneMute(false);
            if(kill){
                audioManager.abandonAudioFocus(null);

            }

        }
        if(mediaPlayer !=null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * RtcEngine.destroy() is static and runs even when no engine reference is held.
     */
    private void releaseEngine() {
        RtcEngine.destroy();
        rtcEngine = null;
    }

    /**
     * Runs before releaseEngine in endCall, because leaving needs a live engine.
     */
    private void leaveChannel() {
        if(rtcEngine !=null){
            rtcEngine.leaveChannel();
        }
    }

    /**
     * Clears only when all three lists exist, then nulls them so the next accessor recreates all
     * three together.
     */
    private void clearLists(){
        if(calls!=null && remoteIds!=null &&views!=null){
            calls.clear();
            remoteIds.clear();
            views.clear();
            remoteIds =null;
            calls = null;
            views =null;
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }



    /**
     * Only "INCOMING" and "OUTGOING" start work. With START_STICKY the system may restart the
     * service with a null intent, which is ignored here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent!=null && intent.getAction()!=null){
            switch (intent.getAction()) {

                case "INCOMING":
                    handleIncomingCall(intent);
                    break;


                case "OUTGOING":
                    handleOutgoingCall(intent);
                    break;

            }
        }
        return START_STICKY;
    }

    /**
     * Activity with no layout: for the action "connected" it only wakes the screen.
     */
    public static class ScreenClass extends AppCompatActivity{
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            if(intent.getAction()!=null){
                String action = intent.getAction();

                if(action.equals("connected")){
                    AppUtils.wakeScreen(this);

                }
            }
        }


    }


    /**
     * Returns the running instance to bound clients, for example to hand over an InCallActivity
     * that endCall can finish.
     */
    public class LocalBinder extends Binder{
        public CallService getService(){
            return CallService.this;
        }
    }



    public void setInCallActivity(InCallActivity inCallActivity) {
        this.inCallActivity = inCallActivity;
    }


    /**
     * Sets database before any onStartCommand handler or chain listener reads it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
       database = FirebaseDatabase.getInstance().getReference();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.running = false;
    }

    /**
     * Single teardown that every ending path reaches, and several can reach it for one call. The
     * order matters: the channel is left before the engine is destroyed, and lists are cleared
     * before the foreground notification is removed and the service stops.
     */
    final void endCall(){
        if(inCallActivity!=null){
            inCallActivity.finish();
            inCallActivity = null;
        }


        AppUtils.removePreference(this, "ringing");
        AppUtils.removePreference(this, "answered");
        running = false;
        currentDeviceId = "";
        callStart = 0;
        cameraView = null;
        callSeq=0;
        remoteVideoType = 0;

        cancelNotifications();
        stopAudio(true);
        cancelTimer();
        leaveChannel();
        releaseEngine();

        clearLists();
        stopForeground(true);
        stopSelf();

    }



    /**
     * Cancels the notification ids this service posts in the foreground, 80 and 89, plus id 79.
     */
    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(79);
        notificationManager.cancel(89);
        notificationManager.cancel(80);

    }

    public static void cancelTimer(){
        if(timer!=null){
            timer.cancel();
            timer =null;
        }
    }



    /**
     * Receivers registered with this filter get the "FINISH_ACTIVITY", "START_VIDEO" and
     * "answered" broadcasts sent here, among the other listed actions.
     */
    public static IntentFilter buildIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("FINISH_ACTIVITY");
        intentFilter.addAction("JOINED");
        intentFilter.addAction("END_CALL");
        intentFilter.addAction("ANSWER_CALL");
        intentFilter.addAction("DECLINE");
        intentFilter.addAction("CANCEL");
        intentFilter.addAction("answered");
        intentFilter.addAction("LOCAL_LEFT");
        intentFilter.addAction("REMOTE JOINED");
        intentFilter.addAction("REMOTE_LEFT");
        intentFilter.addAction("START_VIDEO");
        intentFilter.addAction("ADD_REMOTE");

        return intentFilter;
    }



    /**
     * Channels exist only from O on. Creating a channel id again only updates its name, so calling
     * this for every notification is harmless.
     */
    private void createChannel(String id, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setLightColor(Color.BLUE);

                mNotifyManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Last value given to setRemoteVideoState; 0 after endCall.
     */
    public static int getRemoteVideoType(){
        return remoteVideoType;
    }

    public void setVideoEnabled(boolean enable){
        if(rtcEngine!=null ){
            if(enable) rtcEngine.enableVideo(); else rtcEngine.disableVideo();
        }
    }
    /**
     * The video type is stored only when an engine exists, so calls made with no engine leave the
     * previous value.
     */
    public void setRemoteVideoState(int videoState, int videoType){
        if(rtcEngine !=null) {
            rtcEngine.setAudioProfile(4, 3);
            rtcEngine.setAudioEffectPreset(videoState);
            remoteVideoType = videoType;
        }
    }


    /**
     * Only proximity events are logged; nothing else in the call changes.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType()==Sensor.TYPE_PROXIMITY) {
            if(event.values[0]==0) {
                Log.d("CallService", "onSensorChanged: face far");
            } else {
                Log.d("CallService", "onSensorChanged: face close");

            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
