/*
 * Tests the ad views AdBannerView and AdView: each requests an ad from SdkUtils.baseUrl when its
 * window becomes visible, then loads the picture and reports through the AdListener. Every request
 * takes the next queued response from the test server, so responses are enqueued in the order the
 * view makes its calls. It also checks the transition animation set on the shown image, the
 * refresh rate, the max width and height caps, and that a detached banner makes no requests.
 */
package com.cynomex.getlocus.cpsdk.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;

import com.cynomex.getlocus.cpsdk.SdkTestCase;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;
import com.cynomex.getlocus.cpsdk.old.obj.FlipAnimation;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class AdBannerViewTest extends SdkTestCase {

    /**
     * Listener callbacks in arrival order, so waitFor can watch for a given outcome.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Success is recorded as "loaded", a failure as the ErrorType name, for example NO_FILL.
     */
    private final AdListener listener = new AdListener() {
        @Override
        public void onAdLoaded(AdDisplay view) {
            events.add("loaded");
        }

        @Override
        public void onAdFailed(AdDisplay view, AdBannerView.ErrorType error) {
            events.add(error.name());
        }
    };

    private Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The ad JSON comes first and the 320 by 50 PNG second, matching the ad request and then the
     * download of ad_icon.
     */
    private void enqueueAd(String imagePath) throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ad_type\":2,\"ad_id\":\"9\",\"ad_link\":\"https://shop.example/b\",\"ad_icon\":\""
                + serverUrl(imagePath) + "\"}"));
        server.enqueue(new MockResponse().setBody(png(320, 50)));
    }

    /**
     * The displayed image is the first child of the view's first child.
     */
    private static View shownImage(ViewGroup banner) {
        return ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void bannerLoadsWhenVisibleAndAttachedThenReportsFailures() throws Exception {
        SdkUtils.baseUrl = serverUrl("/ad");
        enqueueAd("/b.png");
        Activity activity = host();
        // The same constructor shape as in the other tests; 30 comes back below as the refresh
        // rate.
        AdBannerView banner = new AdBannerView(activity, new AdRequest(activity, "banner1", "key1", null), 0, 30);
        banner.setListener(listener);
        // Transition 1 gives an AnimationSet whose second member is a FlipAnimation.
        banner.setTransitionAnimation(1);
        activity.setContentView(banner);
        // Robolectric's window never reports itself shown: dispatch it as the window manager would
        banner.dispatchWindowVisibilityChanged(View.VISIBLE);

        waitFor(() -> events.contains("loaded"));
        RecordedRequest request = server.takeRequest();
        // The placement id from the AdRequest is sent as the placement_id query parameter.
        assertEquals("banner1", request.getRequestUrl().queryParameter("placement_id"));
        AnimationSet animation = (AnimationSet) shadowOf(shownImage(banner)).getAnimations().get(0);
        assertTrue(animation.getAnimations().get(1) instanceof FlipAnimation);
        assertEquals(30, banner.getRefreshRate());

        // A reply with a nonzero err reports NO_FILL.
        server.enqueue(new MockResponse().setBody("{\"err\":1}"));
        banner.refresh();
        waitFor(() -> events.contains("NO_FILL"));
        // An HTTP 500 reports NETWORK_ERROR instead.
        server.enqueue(new MockResponse().setResponseCode(500));
        banner.refresh();
        waitFor(() -> events.contains("NETWORK_ERROR"));


        // a banner taken off the window loads nothing when it is shown
        AdBannerView detached = new AdBannerView(activity, new AdRequest(activity, "banner2", "key1", null), 0, 30);
        activity.setContentView(detached);
        // Replacing the content view takes the new banner off the window again.
        activity.setContentView(new View(activity));
        int requests = server.getRequestCount();
        detached.dispatchWindowVisibilityChanged(View.VISIBLE);
        // The wait and settle give any request time to go out, so the unchanged count shows that
        // none was made.
        Thread.sleep(1500);
        settle();
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void hostCapsLimitTheMeasuredSize() {
        Activity activity = host();
        AdBannerView banner = new AdBannerView(activity, new AdRequest(activity, "banner3", "key1", null), 0, 30);
        banner.setMaxWidth(200);
        banner.setMaxHeight(40);
        // Both view classes must apply the same caps, so the loop below checks them together.
        AdView view = new AdView(activity, new AdResponseParser(activity, "p3", "key3", "dev3", null), 0, 30);
        view.setMaxWidth(200);
        view.setMaxHeight(40);
        for (ViewGroup capped : new ViewGroup[]{banner, view}) {
            // The child fills its parent, so the capped view's measured size alone shows the caps
            // at work.
            capped.addView(new View(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // narrow passes keep the caps' ratio within the offered width, and leave the caps as set
            measure(capped, 100, 800);
            // The caps 200 by 40 are 5 to 1, so a width of 100 gives a height of 20.
            assertEquals(100, capped.getMeasuredWidth());
            assertEquals(20, capped.getMeasuredHeight());
            // Width 30 gives height 6, the same 5 to 1 ratio.
            measure(capped, 30, 800);
            assertEquals(30, capped.getMeasuredWidth());
            assertEquals(6, capped.getMeasuredHeight());
            // With 480 offered, both caps apply as set, 200 by 40.
            measure(capped, 480, 800);
            assertEquals(200, capped.getMeasuredWidth());
            assertEquals(40, capped.getMeasuredHeight());
        }
    }

    /**
     * AT_MOST specs offer a maximum only; the 800 height never binds in these tests.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void adViewLoadsThroughItsParser() throws Exception {
        SdkUtils.baseUrl = serverUrl("/ad");
        enqueueAd("/v.png");
        Activity activity = host();
        // Built from an AdResponseParser instead of an AdRequest; its placement p2 is checked
        // below.
        AdView view = new AdView(activity, new AdResponseParser(activity, "p2", "key2", "dev2", null), 0, 5);
        view.setListener(listener);
        view.setTransitionAnimation(3);
        activity.setContentView(view);
        view.dispatchWindowVisibilityChanged(View.VISIBLE);

        waitFor(() -> events.contains("loaded"));
        assertEquals("p2", server.takeRequest().getRequestUrl().queryParameter("placement_id"));
        // The refresh argument 5 comes back as 15, while 30 in the banner test stayed 30.
        assertEquals(15, view.getRefreshRate());
        // Transition 3 also gives a set, here of two animations.
        assertEquals(2, ((AnimationSet) shadowOf(shownImage(view)).getAnimations().get(0)).getAnimations().size());
    }
}
