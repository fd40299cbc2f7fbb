/*
 * Each load() call starts a thread that fetches the ad JSON, then its image, and decodes the
 * bitmap; every outcome is posted to the display's handler. There a success becomes a clickable
 * ImageView added to the display with an immediate refresh scheduled, and a failure is reported
 * and then retried after FAIL_DELAY. The cancelled flag is checked only when a posted result runs,
 * so cancel() stops delivery but not network work already under way.
 */
package com.cynomex.getlocus.cpsdk.old.loader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.cynomex.getlocus.cpsdk.old.AdBannerView;
import com.cynomex.getlocus.cpsdk.old.AdDisplay;
import com.cynomex.getlocus.cpsdk.old.AdRequest;
import com.cynomex.getlocus.cpsdk.old.AdView;
import com.cynomex.getlocus.cpsdk.old.net.HttpRequest;
import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;

/**
 * Fetches one banner ad and its image off the main thread, then hands the image to its display and
 * schedules the next refresh; a failure goes to the display's listener. A cancelled loader hands
 * over nothing.
 */
public class AdLoader {

    /** Seconds before the next try after a failure, when the refresh rate is shorter. */
    private static final int FAIL_DELAY = 60;

    private final AdDisplay display;
    private final Context context;
    private final Handler handler;
    private final String url;
    /**
     * Volatile because cancel() may run on a different thread from the posted runnables that read
     * the flag.
     */
    private volatile boolean cancelled;

    public AdLoader(AdBannerView view) {
        // The URL is fixed at construction, so every load() repeats this same request.
        this(view, view.getContext(), view.handler, view.adRequest.buildUrl());
    }

    public AdLoader(AdView view) {
        this(view, view.getContext(), view.handler, view.parser.buildUrl());
    }

    private AdLoader(AdDisplay display, Context context, Handler handler, String url) {
        this.display = display;
        this.context = context;
        this.handler = handler;
        this.url = url;
    }

    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequest request = new HttpRequest(context, url);
                request.run();
                byte[] body = request.getResponseBody();
                if (body == null) {
                    // fail posts to the handler, so reports reach the display on its thread and
                    // never on this worker thread.
                    fail(AdBannerView.ErrorType.NETWORK_ERROR);
                    return;
                }
                final ObjAd ad = AdRequest.parseAd(new String(body));
                if (ad == null || ad.imageUrl == null || ad.imageUrl.equals("")) {
                    fail(AdBannerView.ErrorType.NO_FILL);
                    return;
                }
                HttpRequest image = new HttpRequest(context, ad.imageUrl);
                image.run();
                byte[] imageBody = image.getResponseBody();
                // A body that does not decode as an image is reported the same way as a failed
                // download.
                final Bitmap bitmap = imageBody == null ? null : BitmapFactory.decodeByteArray(imageBody, 0, imageBody.length);
                if (bitmap == null) {
                    fail(AdBannerView.ErrorType.NETWORK_ERROR);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled)
                            show(ad, bitmap);
                    }
                });
            }
        }).start();
    }

    private void show(final ObjAd ad, Bitmap bitmap) {
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NEW_TASK lets the click start the viewer from a context that may not be an
                // activity.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        display.addAd(image);
        // A success schedules the next refresh with a delay of 0, while a failure uses FAIL_DELAY.
        display.scheduleRefreshAfter(0);
    }

    private void fail(final AdBannerView.ErrorType error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                // The listener is optional; the retry is scheduled whether or not one is set.
                if (display.getListener() != null)
                    display.getListener().onAdFailed(display, error);
                display.scheduleRefreshAfter(FAIL_DELAY);
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    public void release() {
        // The loader holds no other resources, so release is the same as cancel.
        cancel();
    }
}
