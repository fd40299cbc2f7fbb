/*
 * Tests the push path: a data message handed to the FCM service, the same JSON sent straight to
 * FcmReceiver.handleUrlPush, and the DemoApp entry point. Banner and location pushes fetch their
 * picture from the MockWebServer of SdkTestCase, so each test enqueues a PNG before the push that
 * needs it. Because downloads and notifications finish on background work that posts to the main
 * looper, the tests call waitFor or settle before checking the notification manager. It also
 * checks that App.onCreate subscribes to topics and that CopyToClipboardActivity copies its text.
 */
package com.cynomex.getlocus.cpsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

public class PushTest extends SdkTestCase {

    /**
     * Gives the shadow so the tests can list every notification posted in this test's application.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds a noti_test push whose inner data is a banner with an empty iconpkg, a picture at
     * /banner.png on the local server and a click link; posi is passed through unchanged.
     */
    private String bannerPush(String posi) {
        return "{\"token\":\"t\",\"type\":\"noti_test\",\"data\":{\"type\":\"banner\",\"iconpkg\":\"\",\"img\":\""
                + serverUrl("/banner.png") + "\",\"link\":\"https://promo.example/\",\"posi\":\"" + posi + "\"}}";
    }

    /** DemoApp's LBS push with its picture on this machine's server. */
    private String lbsPush(String lat, String lon) {
        // The current minute of the hour, 0 to 59, as unpadded text, so minute 7 gives "7".
        String minute = Calendar.getInstance().get(Calendar.MINUTE) + "";
        // Replaces the picture address in DemoApp's JSON with /lbs.png on the local server, so the
        // picture request reaches the MockWebServer and the path check further down can see it.
        return DemoApp.mockjson_lbscheck("101", lat, lon, minute).replace("http://i.imgur.com/55y1CvC.png", serverUrl("/lbs.png"));
    }

    /**
     * Polls until exactly one notification exists and then returns it; two notifications fail the
     * wait just as none do.
     */
    private Notification waitForNotification() throws Exception {
        waitFor(() -> notifications().getAllNotifications().size() == 1);
        return notifications().getAllNotifications().get(0);
    }

    @Test
    public void appSubscribesItsTopicsAndClipboardActivityCopies() {
        // The topics collection is held by a shared instance, so subscriptions left by earlier
        // tests are cleared before counting this one's.
        FirebaseMessaging.getInstance().topics.clear();
        // The test expects this device name to become a topic in lower case with its hyphen and
        // underscore removed.
        ShadowBuild.setDevice("SM-G930F_x");
        ((App) app).onCreate();
        assertTrue(FirebaseMessaging.getInstance().topics.contains("all"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("smg930fx"));

        // setup() runs the activity through its start; it copies EXTRA_TEXT to the clipboard and
        // then finishes itself.
        CopyToClipboardActivity activity = Robolectric.buildActivity(CopyToClipboardActivity.class,
                new Intent(app, CopyToClipboardActivity.class).putExtra(Intent.EXTRA_TEXT, "copied")).setup().get();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerPushIsSavedStampedAndShown() throws Exception {
        // Queued for the banner picture download; MockWebServer answers queued responses in order.
        server.enqueue(new MockResponse().setBody(png(300, 60)));
        Map<String, String> data = new HashMap<>();
        data.put("action", "noti_test");
        data.put("data", bannerPush("righttop"));
        Robolectric.buildService(GetLocusFCMService.class).create().get().onMessageReceived(new RemoteMessage(data));

        // The raw payload is expected in the "payloads" preferences file before the notification
        // appears.
        assertTrue(app.getSharedPreferences("payloads", Context.MODE_PRIVATE).getAll().toString().contains("noti_test"));
        // The stored value must contain a pipe followed directly by the opening brace of a JSON
        // object.
        assertTrue(LbsHelper.getPrefKeyValue("KEY_TIMESTAMP_FCM_noti_test").contains("|{"));
        Notification notification = waitForNotification();
        // The content intent carries the banner's link as its "url" extra.
        assertEquals("https://promo.example/", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_CONTAINS_CUSTOM_VIEW));

        // A second banner under the same action name is expected to leave the count at one.
        FcmReceiver.getInstance(app).handleUrlPush("noti_test", bannerPush("middle"), app);
        settle();
        assertEquals(1, notifications().getAllNotifications().size());
    }

    @Test
    public void lbsPushShowsOnlyNearAListedPoint() throws Exception {
        // Fine location is granted so the SDK may read the last known position set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0330);
        here.setLongitude(121.5654);
        here.setAccuracy(20);
        // The device sits at 25.0330, 121.5654 with 20 m accuracy.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // This listed point is about 2.4 degrees of latitude south, roughly 270 km away.
        FcmReceiver.getInstance(app).handleUrlPush("noti_test", lbsPush("22.6273", "120.3014"), app);
        settle();
        // The far point leads to no picture request at all, so no notification can follow.
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setBody(png(300, 60)));
        // This point is about 0.0009 degrees of latitude and 0.0031 degrees of longitude off,
        // roughly 100 m by 310 m, a few hundred metres in all.
        FcmReceiver.getInstance(app).handleUrlPush("noti_test", lbsPush("25.0339031", "121.5623158"), app);
        settle();
        // Waits up to 5 seconds for the picture request; takeRequest returns null on timeout, so
        // getPath then throws and fails the test.
        assertEquals("/lbs.png", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        waitForNotification();
    }

    @Test
    public void demoAppForwardsGoodJsonAndToastsBadJson() throws Exception {
        // An empty string is rejected with a toast before any parsing.
        DemoApp.getInstance().showad("", app);
        assertEquals("No Json Value", ShadowToast.getTextOfLatestToast());
        // Valid JSON without a data object and malformed JSON both give the same error toast,
        // quoting the value.
        DemoApp.getInstance().showad("{\"type\":\"noti_test\"}", app);
        assertEquals("JsonString Error![value={\"type\":\"noti_test\"}]", ShadowToast.getTextOfLatestToast());
        DemoApp.getInstance().showad("{oops", app);
        assertEquals("JsonString Error![value={oops]", ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications().getAllNotifications().size());

        // Only the well-formed banner push downloads a picture, so this is the one response that
        // is queued.
        server.enqueue(new MockResponse().setBody(png(300, 60)));
        DemoApp.getInstance().showad(bannerPush("leftbottom"), app);
        waitForNotification();
    }
}
