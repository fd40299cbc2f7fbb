/*
 * Fetches the ad on a fresh thread, then posts the outcome to the main thread. There a failure
 * goes to the listener, and a success builds a VideoView, makes it the activity's whole content
 * and reports it loaded. Playback starts only when play() is called; play, pause and stop do
 * nothing before the view exists or after dismiss().
 */
package com.cynomex.getlocus.cpsdk.old;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import com.cynomex.getlocus.cpsdk.old.net.HttpRequest;
import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;
import com.cynomex.getlocus.cpsdk.old.push.AppKeyProvider;

/**
 * A full-screen video ad: load() asks the ad server for the ad of adKey, whose ad_icon is the video,
 * and puts it in a VideoView over the activity; the listener hears the load, a failure and the end.
 */
public class VideoAd {

    private final Activity activity;
    private final String adKey;
    /**
     * Bound to the main looper, so the result and every listener call run on the UI thread,
     * whatever thread called load().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoView videoView;
    private VideoAdListener listener;

    public VideoAd(Activity activity, String adKey) {
        this.activity = activity;
        this.adKey = adKey;
    }

    public void setListener(VideoAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        // The request URL is built on the caller's thread; only the network fetch runs in the
        // background.
        final String url = new AdRequest(activity, adKey, AppKeyProvider.getAppKey(activity), null).buildUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequest request = new HttpRequest(activity, url);
                request.run();
                byte[] body = request.getResponseBody();
                final ObjAd ad = body == null ? null : AdRequest.parseAd(new String(body));
                // A missing body means a network failure; a body that parses to no ad, or to an ad
                // with an empty ad_icon, means no fill.
                final AdBannerView.ErrorType error = body == null ? AdBannerView.ErrorType.NETWORK_ERROR
                        : ad == null || ad.imageUrl.equals("") ? AdBannerView.ErrorType.NO_FILL : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener must be set before the result arrives, because it is called
                        // without a null check.
                        if (error != null)
                            listener.onVideoFailed(VideoAd.this, error);
                        else
                            show(ad.imageUrl);
                    }
                });
            }
        }).start();
    }

    private void show(String videoUrl) {
        videoView = new VideoView(activity);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                listener.onVideoCompleted();
            }
        });
        videoView.setVideoURI(Uri.parse(videoUrl));
        activity.setContentView(videoView);
        listener.onVideoLoaded(this);
    }

    public void play() {
        if (videoView != null)
            videoView.start();
    }

    public void pause() {
        if (videoView != null)
            videoView.pause();
    }

    public void stop() {
        if (videoView != null)
            videoView.stopPlayback();
    }

    public void dismiss() {
        stop();
        // The view reference is dropped, but the view stays as the activity's content view.
        videoView = null;
    }
}
