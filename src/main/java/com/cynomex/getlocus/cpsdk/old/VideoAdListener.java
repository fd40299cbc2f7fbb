/*
 * VideoAd's callbacks, all delivered on the main thread.
 */
package com.cynomex.getlocus.cpsdk.old;

public interface VideoAdListener {

    void onVideoLoaded(VideoAd view);

    void onVideoFailed(VideoAd view, AdBannerView.ErrorType error);

    void onVideoCompleted();
}
