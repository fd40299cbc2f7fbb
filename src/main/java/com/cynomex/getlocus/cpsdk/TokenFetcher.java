/*
 * Sends one update through two channels, since a receiver hears only the channel it is registered
 * on.
 */
package com.cynomex.getlocus.cpsdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tells the service and GetLocusReceiver that the push token is known or has changed.
 */
public class TokenFetcher {

    public static final String UPDATE_ACTION = "com.cynomex.getlocus.cpsdk.PUSH_TOKEN_UPDATE";
    public static final IntentFilter UPDATE_FILTER = new IntentFilter(UPDATE_ACTION);

    public static void sendUpdate(Context context) {
        // Reaches in-process listeners registered with UPDATE_FILTER through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(UPDATE_ACTION));
        // The package-restricted system broadcast reaches GetLocusReceiver's
        // TokenFetcher.UPDATE_ACTION case.
        context.sendBroadcast(new Intent(UPDATE_ACTION).setPackage(context.getPackageName()));
    }
}
