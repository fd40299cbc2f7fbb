/*
 * Drives AdActivity through its intent actions: click opens the link and cancels the notification,
 * Setting shows a dialog, Share starts a send intent, and the permission action requests coarse
 * location. Setting and Share also send a click-tracking request to SdkUtils.clickUrl, which
 * points at the test server.
 */
package com.cynomex.getlocus.cpsdk.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cynomex.getlocus.cpsdk.SdkTestCase;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;
import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;
import com.cynomex.getlocus.cpsdk.old.push.PushNotification.PushAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class AdActivityTest extends SdkTestCase {

    /**
     * setClass keeps the action and extras but targets AdActivity; setup() takes it through
     * create, start and resume.
     */
    private AdActivity open(Intent intent) {
        return Robolectric.buildActivity(AdActivity.class, intent.setClass(app, AdActivity.class)).setup().get();
    }

    /**
     * The PushAction travels by name under PushAction.key(), and the ad itself as the "adInfo"
     * extra.
     */
    private Intent bigView(PushAction action) {
        ObjAd info = new ObjAd();
        info.id = "77";
        info.title = "Sale";
        info.contentText = "Half price";
        info.shareLink = "https://share.example/s";
        return new Intent(AdActivity.bigViewAction).putExtra(PushAction.key(), action.name()).putExtra("adInfo", info);
    }

    @Test
    public void clickOpensTheLinkAndCancelsTheNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under id 5 so the click below, which carries id 5, can be seen to cancel it.
        manager.notify(5, new android.app.Notification());
        AdActivity activity = open(new Intent(AdActivity.clickAction).putExtra("url", "https://shop.example/p").putExtra("id", 5));
        // Idling 500 ms of looper time also runs anything the activity posted with a delay up to
        // that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/p", view.getDataString());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(activity.isFinishing());

        // A click with no url finishes at once.
        assertTrue(open(new Intent(AdActivity.clickAction)).isFinishing());
    }

    @Test
    public void settingShowsTheDialogAndTracksTheClick() throws Exception {
        // An empty 200 reply for the click-tracking request.
        server.enqueue(new MockResponse());
        SdkUtils.clickUrl = serverUrl("/click");
        AdActivity activity = open(bigView(PushAction.Setting));
        // takeRequest without a timeout blocks until the tracking request arrives.
        RecordedRequest track = server.takeRequest();
        assertEquals("77", track.getRequestUrl().queryParameter("ad_id"));
        assertEquals("setting", track.getRequestUrl().queryParameter("type"));
        assertEquals("click", track.getRequestUrl().queryParameter("action"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // The dialog alone keeps the activity open: dismissing it finishes the activity once the
        // looper runs.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTitleBodyAndLink() throws Exception {
        server.enqueue(new MockResponse());
        SdkUtils.clickUrl = serverUrl("/click");
        AdActivity activity = open(bigView(PushAction.Share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Sale", share.getStringExtra(Intent.EXTRA_TITLE));
        // The text is the content text, a space, then the share link.
        assertEquals("Half price https://share.example/s", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
        // The tracking request is checked after the share, with type "share".
        assertEquals("share", server.takeRequest().getRequestUrl().queryParameter("type"));
    }

    @Test
    public void permissionActionAsksForCoarseLocation() {
        // Without the permission, the activity asks for coarse location as its first requested
        // permission.
        AdActivity activity = open(new Intent(AdActivity.permissionAction));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once the permission is granted, the same intent finishes straight away.
        assertTrue(open(new Intent(AdActivity.permissionAction)).isFinishing());
    }
}
