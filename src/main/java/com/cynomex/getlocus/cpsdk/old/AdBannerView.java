/*
 * Shows an ad banner inside the host activity and reloads it on a timer while it is on screen.
 * When the window becomes visible, a refresh is scheduled on a single-thread scheduler. The
 * RefreshTask checks under the view's lock that the banner is both visible and attached, and if so
 * posts a LoadTask to the main looper. That task cancels the current AdLoader, promotes the
 * preloaded one and starts a new load. The refreshScheduled flag stops a second chain from
 * starting while one is pending; it is cleared when the check fails, so the next VISIBLE event
 * starts a new chain.
 */
package com.cynomex.getlocus.cpsdk.old;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynomex.getlocus.cpsdk.old.loader.AdLoader;
import com.cynomex.getlocus.cpsdk.old.obj.FlipAnimation;
import com.cynomex.getlocus.cpsdk.old.util.SdkLog;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdBannerView extends RelativeLayout implements AdDisplay {


    /**
     * Failure kinds passed to AdListener.onAdFailed.
     */
    public enum ErrorType {
        NO_FILL,
        NETWORK_ERROR,
        SERVICE_ERROR,
        INVALID_KEY;
    }

    /**
     * Weak references let the banner be collected along with its activity; containerRef points at
     * this view itself and is where addAd places each ad.
     */
    public WeakReference<Activity> activityRef;
    public WeakReference<RelativeLayout> containerRef;
    private boolean visible;
    /**
     * Read and set under this view's lock in onWindowVisibilityChanged and loadIfReady; true from
     * the start of a refresh chain until loadIfReady finds the banner hidden or detached.
     */
    private boolean refreshScheduled;
    public Handler handler;
    public ScheduledExecutorService scheduler;
    /**
     * Caps read by onMeasure, set together with maxWidth and maxHeight; 0 means no cap.
     */
    private int widthLimit;
    private int heightLimit;

    /** Retrieve the ad from cache or network. */
    private AdLoader currentAd;
    /**
     * nextAd is loaded one step ahead: on each load the old current loader is cancelled and nextAd
     * becomes current.
     */
    private AdLoader nextAd;
    public AdRequest adRequest;
    private int refreshRate;
    private int adSize;

    private int maxWidth;
    private int maxHeight;

    private int transitionType;
    /**
     * Written on the main thread on attach and detach and read on the scheduler thread in
     * loadIfReady, hence volatile.
     */
    private volatile boolean adReady;

    private AdListener listener;

    /**
     * A banner for a host activity: ads come from adRequest at adSize (SdkUtils.widthOf and
     * heightOf), every refreshRate seconds while the banner is visible and attached.
     */
    public AdBannerView(Activity activity, AdRequest adRequest, int adSize, int refreshRate) {
        super(activity);
        this.activityRef = new WeakReference<Activity>(activity);
        this.containerRef = new WeakReference<RelativeLayout>(this);
        this.adRequest = adRequest;
        this.adSize = adSize;
        // Bound to the main looper so LoadTask, and with it loadNextAd, runs on the UI thread even
        // when posted from the scheduler thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        setRefreshRate(refreshRate);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        adReady = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        adReady = false;
        super.onDetachedFromWindow();
    }

    private void setRefreshRate(int refreshRate) {
        // Non-positive rates become the large constant below and rates under 15 are raised to 15
        // seconds, e.g. 0 gives 1073741823, 10 gives 15 and 30 stays 30.
        if (refreshRate <= 0)
            this.refreshRate = 1073741823;
        else
        if (refreshRate < 15)
            this.refreshRate = 15;
        else
            this.refreshRate = refreshRate;
    }


    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public AdListener getListener() {
        return listener;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    public int getAdSize() {
        return adSize;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        widthLimit = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        heightLimit = maxHeight;
    }


    public void setTransitionAnimation(int transitionType) {
        this.transitionType = transitionType;
    }

    /**
     * Caps each dimension at its limit with AT_MOST, then keeps the limit's aspect ratio. E.g.
     * limits 320x50 (ratio 0.15625) and size 300x100: w != h and 0.333 > 0.15625, so the height
     * is capped at (int)(300 * 0.15625) = 46 for this pass; the limits themselves stay.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = 0;
        int w = 0;

        h = MeasureSpec.getSize(heightMeasureSpec);
        w = MeasureSpec.getSize(widthMeasureSpec);
        SdkLog.logDebug("onMeasure" + w + "," + h);

        int mode;
        if(widthLimit > 0){
            mode = MeasureSpec.AT_MOST;
            if(w > widthLimit) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthLimit, mode);
            }
            w =  MeasureSpec.getSize(widthMeasureSpec);
        }
        if(heightLimit > 0) {
            mode = MeasureSpec.AT_MOST;
            if (h > heightLimit) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightLimit, mode);
            }
            h = MeasureSpec.getSize(heightMeasureSpec);
        }

        // A zero width or height skips the ratio step and measures with the specs as capped so
        // far.
        if(h == 0 || w == 0){
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            return ;
        }
        if(widthLimit > 0 && heightLimit > 0) {
            double rate = (double)heightLimit / widthLimit;
            double sizeRate = (double)h / w;
            // Square sizes are left alone; only a box taller than the limits' ratio is trimmed,
            // while a wider one keeps its height.
            if (w != h && sizeRate > rate) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (w * rate), MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);

    }

    /**
     * Only a change to VISIBLE starts a chain, and only if none is pending; going hidden just
     * clears visible, and the pending task then ends the chain in loadIfReady.
     */
    protected synchronized void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            visible = true;
            if(!refreshScheduled) {
                refreshScheduled = true;
                scheduleRefresh();
            }
        } else {
            visible = false;
        }
    }

    private synchronized void loadIfReady() {
        // Posts a load to the main thread only when both flags hold; otherwise it clears
        // refreshScheduled so the next VISIBLE restarts refreshing. Either way, nothing new is
        // scheduled here.
        if (visible && adReady)
            handler.post(new LoadTask(this));
        else
            refreshScheduled = false;
    }

    /**
     * Retrieve the ad from cache or network.
     */
    private void loadNextAd() {
        // Any Throwable from cancelling or starting a loader posts another load attempt through
        // refresh().
        try {
            if (currentAd != null)
                currentAd.cancel();
            currentAd = nextAd;
            nextAd = new AdLoader(this);
            nextAd.load();
        }catch (Throwable t){
            refresh();
        }
    }

    public void scheduleRefresh() {
        // The first load of a chain runs one second after it is scheduled.
        scheduler.schedule(new RefreshTask(this), 1, TimeUnit.SECONDS);
    }

    /**
     * Waits the larger of refreshRate and failTimes in seconds, e.g. rate 30 with failTimes 45
     * waits 45, and with failTimes 10 waits 30; a tie uses refreshRate.
     */
    public void scheduleRefreshAfter(int failTimes){
        if(refreshRate <= 0) {
            refreshScheduled = false;
        } else if(refreshRate < failTimes) {
            scheduler.schedule(new RefreshTask(this), failTimes, TimeUnit.SECONDS);
        } else {
            scheduler.schedule(new RefreshTask(this), refreshRate, TimeUnit.SECONDS);
        }
    }

    public void addAd(View image) {
        RelativeLayout containerView = containerRef.get();
        if (containerView == null)
            return;
        // Each new ad replaces everything in the banner; the image gets the ad size's dp width and
        // height converted with the screen density and is centred in a full-size LinearLayout.
        containerView.removeAllViews();
        double density = SdkUtils.getDensity(getContext());
        int widthPx = SdkUtils.toPixels(SdkUtils.widthOf(getAdSize()), density);
        int heightPx = SdkUtils.toPixels(SdkUtils.heightOf(getAdSize()), density);

        LinearLayout adview = new LinearLayout(getContext());
        ViewGroup.LayoutParams rootParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        adview.setLayoutParams(rootParam);
        adview.setGravity(Gravity.CENTER);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(widthPx, heightPx);
        adview.addView(image,params);
        containerView.addView(adview);

        // The listener is told only after the view is added and its animation has started.
        animateIn(image, transitionType);
        if(listener != null)
            listener.onAdLoaded(this);

    }

    public void refresh() {
        handler.post(new LoadTask(this));
    }


    private void animateIn(View view, int transitionType) {
        // Every transition is combined with a 100 ms fade from transparent; the true argument
        // makes the set's animations share one interpolator.
        AnimationSet animSet = new AnimationSet(true);
        Animation transparentToVisible = new AlphaAnimation(0, 1);
        transparentToVisible.setDuration(100);
        animSet.addAnimation(transparentToVisible);

        // 8 picks a transition at random
        int transition = transitionType == 8 ? (int) (Math.random() * 8) + 1 : transitionType;

        switch (transition) {
            case 1: // rotate horizontally
                Animation rotation = new FlipAnimation(view, 180, 360, 0f, 0f);
                rotation.setDuration(700);
                animSet.addAnimation(rotation);
                break;
            case 2: // rotate vertically
                rotation = new FlipAnimation(view, 180, 0, 0f, 0f);
                rotation.setDuration(700);
                animSet.addAnimation(rotation);
                break;
            case 3: // slide in from below
                Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                        Animation.RELATIVE_TO_SELF, 0);
                translate.setDuration(500);
                animSet.addAnimation(translate);
                break;
            case 4: // slide in from above
                translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                        Animation.RELATIVE_TO_SELF, 0);
                translate.setDuration(500);
                animSet.addAnimation(translate);
                break;
            case 5: // slide in from the left
                translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0);
                translate.setDuration(500);
                animSet.addAnimation(translate);
                break;
            case 6: // slide in from the right
                translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0);
                translate.setDuration(500);
                animSet.addAnimation(translate);
                break;
            case 7: // fade in
                Animation fade = new AlphaAnimation(0, 1);
                fade.setDuration(500);
                animSet.addAnimation(fade);
                break;
            default:
                break;
        }
        view.startAnimation(animSet);
    }

    /**
     * Both tasks hold the banner weakly, so a task still queued on the scheduler or handler does
     * not keep a discarded banner alive and does nothing once it has been collected.
     */
    private static class RefreshTask implements Runnable {

        private final WeakReference<AdBannerView> owner;

        public RefreshTask(AdBannerView adView) {
            owner = new WeakReference<AdBannerView>(adView);
        }

        public void run() {
            AdBannerView adView = owner.get();
            if(adView != null)
                adView.loadIfReady();
        }
    }

    private static class LoadTask implements Runnable {

        private final WeakReference<AdBannerView> owner;

        public LoadTask(AdBannerView adView) {
            owner = new WeakReference<AdBannerView>(adView);
        }

        public void run() {
            AdBannerView adView = owner.get();
            if(adView != null)
                adView.loadNextAd();
        }

    }
}
