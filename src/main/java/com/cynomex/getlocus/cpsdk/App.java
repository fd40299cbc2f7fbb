package com.cynomex.getlocus.cpsdk;

import android.app.Application;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Subscribes on every start to the shared "all" topic and to one named after Build.DEVICE, so
 * devices with the same name share a topic.
 */
public class App  extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CpPrefs.init(this, "3.9.6");

        // Create Topic to Receive CynoMex Message

        FirebaseMessaging instance = FirebaseMessaging.getInstance();
        // Receive all Messages
        instance.subscribeToTopic("all");
        // Also receive Device Specified Messages
        instance.subscribeToTopic(ClipboardUtil.stripNonAlphanumeric(Build.DEVICE.toLowerCase()));
    }
}
