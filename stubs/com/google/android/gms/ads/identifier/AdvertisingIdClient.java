/*
 * Stand-in for Google Play services' AdvertisingIdClient (an ad service). The served client reads
 * the id from the Play services app on the device, which no machine here has: this gives the
 * process one random advertising id, as a device without a reset would.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String ID = UUID.randomUUID().toString();

    /**
     * The context is ignored and nothing can fail, unlike Play services, which throws on the main
     * thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static class Info {
        public String getId() {
            return ID;
        }
    }
}
