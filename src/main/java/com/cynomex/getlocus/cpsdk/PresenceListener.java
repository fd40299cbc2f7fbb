/*
 * Relays the system's ACTION_USER_PRESENT, sent when the user unlocks the device, as the
 * in-process UPDATE_ACTION. The receiver is registered with PRESENCE_FILTER, and listeners
 * subscribe with UPDATE_FILTER.
 */
package com.cynomex.getlocus.cpsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hears the user come back to the device and asks the service's token receiver to check the push
 * token again, so a token that became known meanwhile is sent.
 */
public class PresenceListener extends BroadcastReceiver {

    public static final String UPDATE_ACTION = "com.cynomex.getlocus.cpsdk.PRESENCE_UPDATE";
    public static final IntentFilter UPDATE_FILTER = new IntentFilter(UPDATE_ACTION);
    public static final IntentFilter PRESENCE_FILTER = new IntentFilter(Intent.ACTION_USER_PRESENT);

    @Override
    public void onReceive(Context context, Intent intent) {
        // A local broadcast never leaves the app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(UPDATE_ACTION));
    }
}
