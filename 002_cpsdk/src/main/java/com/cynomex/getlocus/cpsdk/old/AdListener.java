package com.cynomex.getlocus.cpsdk.old;

/**
 * Callbacks for banner load results. AdBannerView.addAd calls onAdLoaded after the view is
 * attached and its animation started.
 */
public interface AdListener {

    /**
     * Output ad data to container.
     *
     * @param view Ad banner(Banner will implement AdView.).
     */
    void onAdLoaded(AdView view);

    /**
     * Ad fetch failure.
     *
     * @param view Ad banner
     * @param error fetch error code.
     */
    void onAdFailed(AdView view, AdBannerView.ErrorType error);

}
