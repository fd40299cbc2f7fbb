/*
 * Banner container that shows ads from an AdLoader and reloads them on a timer while its window is
 * visible and the view is attached. When the window first becomes visible, a RefreshTask runs
 * after one second on a single background scheduler. That task checks visibility and attachment,
 * then posts a LoadTask to the main thread. The LoadTask rotates the two loaders and starts a new
 * load. addAd replaces the shown ad, sizes it from adSize, animates it and tells the listener. The
 * tasks hold the view only weakly, so a queued task never keeps a discarded view alive.
 */
package com.cynomex.getlocus.cpsdk.old;

import android.app.Activity;
import android.content.Context;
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
import com.cynomex.getlocus.cpsdk.old.util.DebugLog;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdView extends RelativeLayout implements AdDisplay {

	public enum AdErrorCode {
		NO_FILL, NETWORK_ERROR, SERVICE_ERROR, INVALID_KEY
	}

	private AdListener listener;

	/**
	 * True while a refresh chain is pending. Together with the synchronized methods, it stops a
	 * second chain from starting each time the window becomes visible again.
	 */
	private boolean scheduled;
	private boolean windowVisible;
	/**
	 * Volatile because scheduleLoad reads it on the scheduler thread, while the main thread writes
	 * it.
	 */
	private volatile boolean attached;
	public Handler handler;
	public ScheduledExecutorService scheduler;
	public WeakReference<Activity> activityRef;
	public WeakReference<RelativeLayout> containerRef;

	/**
	 * The loader whose load is in progress. It becomes currentLoader at the next load, and the
	 * loader it displaces is released.
	 */
	private AdLoader nextLoader;
	private AdLoader currentLoader;

	public AdResponseParser parser;

	private int refreshRate;
	private int adSize;

	/**
	 * The limits onMeasure actually applies; setMaxWidth and setMaxHeight copy their values in
	 * here. Zero, the default, means no limit.
	 */
	private int widthLimit;
	private int heightLimit;

	private int maxWidth;
	private int maxHeight;

	private int transitionAnimation;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * A banner whose ads come from parser at adSize, every refreshRate seconds while it is
	 * visible and attached.
	 */
	public AdView(Activity activity, AdResponseParser parser, int adSize, int refreshRate) {
		super(activity);
		this.activityRef = new WeakReference<Activity>(activity);
		this.containerRef = new WeakReference<RelativeLayout>(this);
		this.parser = parser;
		this.adSize = adSize;
		this.handler = new Handler(Looper.getMainLooper());
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
		setRefreshRate(refreshRate);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
	}

	// A non-positive rate effectively disables refreshing
	private void setRefreshRate(int refresh_rate) {
		// Rates from 1 to 14 are raised to 15 (for example, 10 becomes 15). Half of
		// Integer.MAX_VALUE seconds is far beyond any real lifetime.
		if (refresh_rate <= 0)
			this.refreshRate = Integer.MAX_VALUE / 2;
		else if (refresh_rate < 15)
			this.refreshRate = 15;
		else
			this.refreshRate = refresh_rate;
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

	public void setTransitionAnimation(int animation) {
		this.transitionAnimation = animation;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paramWidth = MeasureSpec.getSize(widthMeasureSpec);
		int paramHeight = MeasureSpec.getSize(heightMeasureSpec);
		DebugLog.log("onMeasure" + paramWidth + "," + paramHeight);
		if (widthLimit > 0) {
			// A parent offering more than the limit gets an AT_MOST spec at the limit. A smaller
			// offer keeps its own mode and size.
			if (paramWidth > widthLimit) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthLimit,
						MeasureSpec.AT_MOST);
			}
			paramWidth = MeasureSpec.getSize(widthMeasureSpec);
		}
		if (heightLimit > 0) {
			if (paramHeight > heightLimit) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightLimit,
						MeasureSpec.AT_MOST);
			}
			paramHeight = MeasureSpec.getSize(heightMeasureSpec);
		}

		// Forces the limits' height-to-width ratio. E.g. limits 320x50 (0.15625) offered 300x100:
		// height is first capped to 50, sizeRatio = 50/300 = 0.167 exceeds it, so height becomes
		// (int)(300 * 0.15625) = 46 for this pass only; the limits stay as the host set them.
		if (paramHeight != 0 && paramWidth != 0 && widthLimit > 0
				&& heightLimit > 0) {
			double limitRatio = (double) heightLimit / widthLimit;
			double sizeRatio = (double) paramHeight / paramWidth;
			// Landscape or portrait, the height is cut to the width times the ratio.
			if (paramWidth != paramHeight && sizeRatio > limitRatio) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (paramWidth * limitRatio),
						MeasureSpec.AT_MOST);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected synchronized void onWindowVisibilityChanged(final int visibility) {
		// Only the first visibility starts a chain. If scheduleLoad later finds the view hidden or
		// detached, it clears scheduled, so the next visibility starts a new chain.
		if (visibility == View.VISIBLE) {
			windowVisible = true;
			if (!scheduled) {
				scheduled = true;
				scheduleRefresh();
			}
		} else {
			windowVisible = false;
		}
	}

	final private static class RefreshTask implements Runnable {

		private final WeakReference<AdView> viewRef;

		public RefreshTask(AdView view) {
			this.viewRef = new WeakReference<AdView>(view);
		}

		@Override
		public void run() {
			final AdView view = viewRef.get();
			if (view != null) {
				view.scheduleLoad();
			}
		}
	}

	/**
	 * Runs on the scheduler thread. It posts the load to the main-thread handler, because loaders
	 * and views must be touched there.
	 */
	private synchronized void scheduleLoad() {
		if (windowVisible && attached) {
			handler.post(new LoadTask(this));
		} else {
			scheduled = false;
		}
	}

	final private static class LoadTask implements Runnable {

		private final WeakReference<AdView> viewRef;

		public LoadTask(AdView view) {
			this.viewRef = new WeakReference<AdView>(view);
		}

		@Override
		public void run() {
			final AdView view = viewRef.get();
			if (view != null)
				view.startLoad();
		}
	}

	/**
	 * On the main thread, the old current loader is released, the previous next loader becomes
	 * current, and a fresh loader is started. This way the displayed ad's loader lives until its
	 * replacement is under way. Any Throwable posts another load attempt straight away.
	 */
	private void startLoad() {
		try {
			if (currentLoader != null)
				currentLoader.release();
			currentLoader = nextLoader;
			nextLoader = new AdLoader(this);
			nextLoader.load();
		} catch (Throwable e) {
			requestLoad();
		}
	}

	public void scheduleRefresh() {
		scheduler.schedule(new RefreshTask(this), 1, TimeUnit.SECONDS);
	}

	/**
	 * Waits the longer of seconds and refreshRate. With refreshRate 30, a request for 45 waits 45
	 * seconds, and a request for 10 waits 30 seconds.
	 */
	public void scheduleRefreshAfter(int seconds) {
		if (refreshRate <= 0)
			scheduled = false;
		else if (refreshRate < seconds)
			scheduler.schedule(new RefreshTask(this), seconds,
					TimeUnit.SECONDS);
		else
			scheduler.schedule(new RefreshTask(this), refreshRate,
					TimeUnit.SECONDS);
	}

	@Override
	public void addAd(View view) {
		// The container is this view, held weakly. Any earlier ad is removed before the new one is
		// added.
		RelativeLayout container = containerRef.get();
		if (container == null)
			return;
		container.removeAllViews();
		double density = SdkUtils.getDensity(getContext());
		// The ad's width and height come from adSize via SdkUtils, scaled to pixels by the screen
		// density.
		int width = SdkUtils.toPixels(SdkUtils.widthOf(getAdSize()), density);
		int height = SdkUtils.toPixels(SdkUtils.heightOf(getAdSize()), density);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Centres the ad in the full-size layout.
		layout.setGravity(Gravity.CENTER);
		layout.addView(view, new ViewGroup.LayoutParams(width, height));
		container.addView(layout);
		playAnimation(view, transitionAnimation);
		// The listener is told only after the view is in the layout and its animation has started.
		if (listener != null)
			listener.onAdLoaded(this);
	}

	public void requestLoad() {
		handler.post(new LoadTask(this));
	}

	private void playAnimation(View view, int transition) {
		// A 100 ms fade-in is always applied; the chosen transition plays alongside it in the same
		// set.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(100);
		set.addAnimation(animation);
		// 8 picks a random transition
		if (transition == 8)
			transition = (int) (Math.random() * 8 + 1);
		switch (transition) {
		case 1:
			// Cases 1 and 2 flip the view around over 700 ms, from 180 degrees to 360 and to 0
			// respectively.
			animation = new FlipAnimation(view, 180, 360, 0.0f, 0.0f);
			animation.setDuration(700);
			set.addAnimation(animation);
			break;
		case 2:
			animation = new FlipAnimation(view, 180, 0, 0.0f, 0.0f);
			animation.setDuration(700);
			set.addAnimation(animation);
			break;
		case 3:
			// Cases 3 to 6 slide the view in by one of its own sizes: from below, from above, from
			// the left and from the right. Case 7 is a slower 500 ms fade.
			animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			animation.setDuration(500);
			set.addAnimation(animation);
			break;
		case 4:
			animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -1,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			animation.setDuration(500);
			set.addAnimation(animation);
			break;
		case 5:
			animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, -1,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			animation.setDuration(500);
			set.addAnimation(animation);
			break;
		case 6:
			animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 1,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			animation.setDuration(500);
			set.addAnimation(animation);
			break;
		case 7:
			animation = new AlphaAnimation(0, 1);
			animation.setDuration(500);
			set.addAnimation(animation);
			break;

		}
		view.startAnimation(set);
	}

}
