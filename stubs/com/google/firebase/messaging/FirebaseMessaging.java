// Stand-in for the topic client of Firebase Cloud Messaging (a server that can't be had here). The rest of the
// served firebase-messaging (FirebaseMessagingService, RemoteMessage) is real; this class replaces the library's
// own FirebaseMessaging (its class files are left out of the build, see pom.xml), whose topic calls need Google
// Play services and never complete under Robolectric. Subscriptions are kept in memory; each call's Task
// completes on the main looper, as the real client's listeners run there.
package com.google.firebase.messaging;

import static com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    /** The topics this device is subscribed to (what the messaging server would hold). */
    public Set<String> getSubscribedTopics() {
        return new LinkedHashSet<>(topics);
    }

    private Task<Void> change(String topic, boolean subscribe) {
        return Tasks.call(MAIN_THREAD, () -> {
            if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
                throw new IllegalArgumentException("Invalid topic name: " + topic);
            }
            if (subscribe) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
            return null;
        });
    }
}
