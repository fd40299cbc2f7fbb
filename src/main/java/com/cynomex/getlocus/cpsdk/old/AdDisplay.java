/*
 * Implementations take each ad image view and a refresh delay in seconds, and expose the listener
 * that failures go to.
 */
package com.cynomex.getlocus.cpsdk.old;

import android.view.View;

/**
 * A view that shows banner ads (AdBannerView, AdView): AdLoader hands it each loaded ad, and
 * listener callbacks receive it.
 */
public interface AdDisplay {

    void addAd(View view);

    void scheduleRefreshAfter(int seconds);

    AdListener getListener();
}
