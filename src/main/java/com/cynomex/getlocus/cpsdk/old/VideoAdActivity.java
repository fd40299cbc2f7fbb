/*
 * Plays a video ad full screen in landscape for the key passed in the "adKey" extra. It finishes
 * with RESULT_OK when playback completes and with RESULT_CANCELED when loading fails, and without
 * a key it finishes at once.
 */
package com.cynomex.getlocus.cpsdk.old;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class VideoAdActivity extends Activity {

    private VideoAd videoAd = null;
    private Activity activity;
    /**
     * Stays true until the video starts playing; from then on, any later onResume, such as on
     * returning after onPause, ends the activity instead of resuming playback.
     */
    private boolean finished = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Black_NoTitleBar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity = this;
        String adKey = getIntent().getStringExtra("adKey");

        if (adKey == null) {
            finish();
            return;
        }
        videoAd = new VideoAd(this, adKey);
        videoAd.setListener(new VideoAdListener() {

            @Override
            public void onVideoLoaded(VideoAd view) {
                videoAd.play();
                finished = false;
            }

            @Override
            public void onVideoFailed(VideoAd view, AdBannerView.ErrorType error) {
                videoAd.stop();
                setResult(RESULT_CANCELED);
                activity.finish();
            }

            @Override
            public void onVideoCompleted() {
                videoAd.dismiss();
                setResult(RESULT_OK);
                activity.finish();
            }
        });
        videoAd.load();
    }

    @Override
    protected void onPause() {
        if (videoAd != null)
            videoAd.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (!finished)
            finish();
        super.onResume();
    }
}
