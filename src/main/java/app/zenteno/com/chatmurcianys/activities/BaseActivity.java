/*
 * Keeps the signed-in user's presence in Firebase Realtime Database under "Users/<uid>". onCreate
 * builds the "online" flag and "lastSeen" references only when a user is signed in. onStart then
 * follows the "onlineStatus" preference, default true: either it marks the user online, stamps
 * lastSeen and sets up an offline write for disconnect, or it writes offline. The
 * ServiceConnection callbacks do nothing.
 */
package app.zenteno.com.chatmurcianys.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import app.zenteno.com.chatmurcianys.classes.AppUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;

public class BaseActivity extends AppCompatActivity implements ServiceConnection {
    private DatabaseReference onlineStatusRef;
    private DatabaseReference lastSeenRef;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String uid = FirebaseAuth.getInstance().getUid();
        // Without a signed-in user both references stay null, and onStart writes nothing.
        if (uid != null) {
            onlineStatusRef = FirebaseDatabase.getInstance().getReference().child("Users").child(uid).child("OnlineStatus").child("online");
            lastSeenRef = FirebaseDatabase.getInstance().getReference().child("Users").child(uid).child("info").child("lastSeen");
        }
    }

    @Override
    protected void onStart() {
        // When the preference is off, the user is shown offline even while the app is open.
        if (AppUtils.getBooleanPref(this, "onlineStatus", true)) {
            DatabaseReference ref = onlineStatusRef;
            if (ref != null) {
                // marks the user offline again once the connection drops
                ref.onDisconnect().setValue(Boolean.FALSE);
                onlineStatusRef.setValue(Boolean.TRUE);
                // lastSeen is stored as epoch milliseconds at the time the activity starts.
                lastSeenRef.setValue(new Date().getTime());
            }
        } else {
            DatabaseReference ref = onlineStatusRef;
            if (ref != null) {
                ref.setValue(Boolean.FALSE);
            }
        }
        super.onStart();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
