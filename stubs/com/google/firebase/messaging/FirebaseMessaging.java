/*
 * Stand-in for Firebase Cloud Messaging's client, whose servers can't be reached here: it keeps the
 * auto-init flag and the set of subscribed topics. A valid topic name changes the set and its task
 * succeeds; any other name leaves the set alone and its task fails.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = ConcurrentHashMap.newKeySet();
    private volatile boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public Task<Void> subscribeToTopic(String topic) {
        boolean valid = valid(topic);
        if (valid) topics.add(topic);
        return new Task<>(valid);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        boolean valid = valid(topic);
        if (valid) topics.remove(topic);
        return new Task<>(valid);
    }

    private static boolean valid(String topic) {
        return topic != null && topic.matches("[a-zA-Z0-9-_.~%]{1,900}");
    }
}
