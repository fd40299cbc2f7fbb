/*
 * Receives Firebase Cloud Messaging messages and passes each one on to the FcmReceiver obtained
 * with the application context. onCreate only calls the superclass.
 */
package com.cynomex.getlocus.cpsdk;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GetLocusFCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        FcmReceiver.getInstance(this.getApplicationContext()).onMessageReceived(remoteMessage);

     }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
