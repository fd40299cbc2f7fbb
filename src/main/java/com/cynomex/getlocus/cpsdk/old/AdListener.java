package com.cynomex.getlocus.cpsdk.old;

/**
 * Callbacks for banner load results. AdBannerView.addAd calls onAdLoaded after the view is
 * attached and its animation started.
 */
public interface AdListener {

    /**
     * Output ad data to container.
     *
     * @param view Ad banner(Banner will implement AdDisplay.).
     */
    void onAdLoaded(AdDisplay view);

    /**
     * Ad fetch failure.
     *
     * @param view Ad banner
     * @param error fetch error code.
     */
    void onAdFailed(AdDisplay view, AdBannerView.ErrorType error);

}
