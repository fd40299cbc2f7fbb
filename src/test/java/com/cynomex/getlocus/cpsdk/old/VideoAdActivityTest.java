/*
 * Drives VideoAdActivity under Robolectric against SdkTestCase's mock server. The activity takes
 * its adKey extra, requests an ad with it as placement_id, and plays the returned ad_icon link in
 * a VideoView placed as the content view's first child. Playback completion finishes it with
 * RESULT_OK. A missing key finishes it at once, and a failed request finishes it with
 * RESULT_CANCELED.
 */
package com.cynomex.getlocus.cpsdk.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.cynomex.getlocus.cpsdk.SdkTestCase;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

public class VideoAdActivityTest extends SdkTestCase {

    /**
     * Runs the activity through its setup lifecycle; a null key leaves the extra out of the intent
     * entirely.
     */
    private VideoAdActivity open(String adKey) {
        Intent intent = new Intent(app, VideoAdActivity.class);
        if (adKey != null)
            intent.putExtra("adKey", adKey);
        return Robolectric.buildActivity(VideoAdActivity.class, intent).setup().get();
    }

    /**
     * Null until the activity has added its video view, which only happens once the ad response
     * arrives, so callers poll it with waitFor.
     */
    private static VideoView video(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() == 0 ? null : (VideoView) content.getChildAt(0);
    }

    @Test
    public void videoPlaysAndFinishesWithOk() throws Exception {
        // The ad endpoint is a static field, so it must point at the mock server before the
        // activity starts its request.
        SdkUtils.baseUrl = serverUrl("/ad");
        // A type 5 ad whose ad_icon is an mp4 link; the assertions below expect that link to
        // become the video URI.
        server.enqueue(new MockResponse().setBody("{\"ad_type\":5,\"ad_id\":\"v1\",\"ad_icon\":\"https://cdn.example/v1.mp4\"}"));
        VideoAdActivity activity = open("video1");
        waitFor(() -> video(activity) != null);

        ShadowVideoView shadow = shadowOf(video(activity));
        assertEquals("https://cdn.example/v1.mp4", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals("video1", server.takeRequest().getRequestUrl().queryParameter("placement_id"));

        // Simulates the end of playback by firing the listener the activity registered on its
        // VideoView.
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void noKeyFinishesAndAFailedLoadCancels() throws Exception {
        // Without an adKey, the activity is already finishing when setup returns.
        assertTrue(open(null).isFinishing());

        SdkUtils.baseUrl = serverUrl("/ad");
        // the answer comes late: until then the activity holds another result, which only the
        // failure replaces
        server.enqueue(new MockResponse().setResponseCode(503).setHeadersDelay(1, TimeUnit.SECONDS));
        VideoAdActivity activity = open("video2");
        activity.setResult(Activity.RESULT_OK);
        waitFor(() -> shadowOf(activity).getResultCode() == Activity.RESULT_CANCELED);
        // Exactly one request reached the server, so the 503 response was not retried before
        // cancelling.
        assertEquals(1, server.getRequestCount());
        assertTrue(activity.isFinishing());
    }
}
