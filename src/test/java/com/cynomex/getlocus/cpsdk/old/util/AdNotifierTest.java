package com.cynomex.getlocus.cpsdk.old.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cynomex.getlocus.cpsdk.SdkTestCase;
import com.cynomex.getlocus.cpsdk.old.AdActivity;
import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;
import com.cynomex.getlocus.cpsdk.old.push.PushNotification;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;

public class AdNotifierTest extends SdkTestCase {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ObjAd ad(int type, String id, String imagePath) {
        ObjAd ad = new ObjAd();
        ad.type = type;
        ad.id = id;
        ad.title = "Title " + id;
        ad.contentText = "Body " + id;
        ad.clickUrl = "https://shop.example/" + id;
        ad.shareLink = "https://share.example/";
        ad.imageUrl = imagePath == null ? "" : serverUrl(imagePath);
        ad.bannerIndex = 1;
        return ad;
    }

    private Notification posted(String id) throws Exception {
        waitFor(() -> notifications().getNotification(id.hashCode()) != null);
        return notifications().getNotification(id.hashCode());
    }

    @Test
    public void textAdShowsItsImageAndOpensItsLink() throws Exception {
        server.enqueue(new MockResponse().setBody(png(120, 60)));
        ObjAd ad = ad(1, "a1", "/a1.png");
        assertTrue(AdNotifier.show(app, ad));
        Notification notification = posted("a1");
        assertEquals("Title a1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body a1", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(120, ad.bitmap.getWidth());
        assertEquals("888", notification.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("888"));

        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AdActivity.clickAction, click.getAction());
        assertEquals("https://shop.example/a1", click.getStringExtra("url"));
        assertEquals("a1".hashCode(), click.getIntExtra("id", 0));
    }

    @Test
    public void missingOrNarrowImagesGetTheDefaultBitmap() throws Exception {
        int width = app.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        ObjAd none = ad(1, "none", null);
        AdNotifier.show(app, none);
        posted("none");
        assertEquals(width, none.bitmap.getWidth());

        server.enqueue(new MockResponse().setBody(png(40, 40)));
        ObjAd narrow = ad(1, "narrow", "/narrow.png");
        AdNotifier.show(app, narrow);
        posted("narrow");
        assertEquals(width, narrow.bitmap.getWidth());
    }

    @Test
    public void bannerAdIsBuiltForPositionsOneToFourOnly() throws Exception {
        ObjAd outside = ad(2, "b5", null);
        outside.bannerIndex = 5;
        AdNotifier.show(app, outside);
        ObjAd banner = ad(2, "b2", null);
        banner.bannerIndex = 2;
        AdNotifier.show(app, banner);

        Notification notification = posted("b2");
        assertNotNull(notification.contentView);
        assertEquals(com.cynomex.getlocus.cpsdk.R.layout.bv_notification, notification.contentView.getLayoutId());
        assertEquals(1, notifications().getAllNotifications().size());
    }

    @Test
    public void bigViewPushCarriesItsActions() throws Exception {
        server.enqueue(new MockResponse().setBody(png(200, 100)));
        AdNotifier.show(app, ad(3, "p3", "/p3.png"));
        AdNotifier.show(app, ad(21, "p21", null));
        Notification notification = posted("p3");
        assertNotNull(posted("p21"));
        assertEquals(2, notification.actions.length);
        Intent share = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(AdActivity.bigViewAction, share.getAction());
        assertEquals("Share", share.getStringExtra(PushNotification.PushAction.key()));
        ObjAd info = share.getParcelableExtra("adInfo");
        assertEquals("Title p3", info.title);
    }

    @Test
    public void oldShowAdPathPostsTheNotification() throws Exception {
        server.enqueue(new MockResponse().setBody(png(120, 60)));
        assertTrue(AdNotifier.showAd(app, ad(1, "old1", "/old1.png")));
        Notification notification = posted("old1");
        assertEquals("Title old1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://shop.example/old1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));

        List<Notification> before = notifications().getAllNotifications();
        AdNotifier.cancelNotification(app, "old1".hashCode());
        assertEquals(before.size() - 1, notifications().getAllNotifications().size());
    }
}
