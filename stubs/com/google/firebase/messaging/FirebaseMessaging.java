/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (no served version fits this SDK): it
 * keeps the topics this app subscribed to; no FCM server is reached.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /** The topics subscribed so far, in order. */
    public final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * This only records the topic, while Firebase's version returns a Task and contacts the FCM
     * server.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
