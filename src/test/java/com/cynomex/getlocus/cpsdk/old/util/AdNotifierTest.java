/*
 * Tests how AdNotifier posts ad notifications, read back through Robolectric's shadow
 * NotificationManager, with pictures served by SdkTestCase's mock server. Each notification's id
 * is the hashCode of the ad id, and posted polls for that id because posting can finish after show
 * returns. The tests cover the text layout with its click intent, the fallback to a default
 * bitmap, and the banner layout, whose frame colour and icon corner follow bannerIndex. They also
 * cover big-view actions and the older showAd and cancelNotification entry points.
 */
package com.cynomex.getlocus.cpsdk.old.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cynomex.getlocus.cpsdk.R;
import com.cynomex.getlocus.cpsdk.SdkTestCase;
import com.cynomex.getlocus.cpsdk.old.AdActivity;
import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;
import com.cynomex.getlocus.cpsdk.old.push.PushNotification;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;

public class AdNotifierTest extends SdkTestCase {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Fills every field the notifier reads. A null imagePath gives an empty imageUrl. Otherwise
     * the URL points at the mock server, so a picture response must be queued before show is
     * called.
     */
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

    /**
     * Notifications are keyed by id.hashCode(), the same int the click intent carries as its "id"
     * extra.
     */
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
        // The downloaded 120x60 picture is kept on the ad object itself as its bitmap.
        assertEquals(120, ad.bitmap.getWidth());
        // The notification uses channel "888", and the notifier has also created that channel on
        // the manager.
        assertEquals("888", notification.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("888"));

        // The saved click intent is the one AdActivity handles, carrying the ad's link and its
        // notification id, for example "a1".hashCode().
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AdActivity.clickAction, click.getAction());
        assertEquals("https://shop.example/a1", click.getStringExtra("url"));
        assertEquals("a1".hashCode(), click.getIntExtra("id", 0));
    }

    @Test
    public void missingOrNarrowImagesGetTheDefaultBitmap() throws Exception {
        // The default bitmap is recognised by its width, which equals the platform's large
        // notification icon width.
        int width = app.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        ObjAd none = ad(1, "none", null);
        AdNotifier.show(app, none);
        posted("none");
        assertEquals(width, none.bitmap.getWidth());

        // A 40x40 picture is replaced by the default, while the 120x60 one above was kept, so
        // small downloads fall back.
        server.enqueue(new MockResponse().setBody(png(40, 40)));
        ObjAd narrow = ad(1, "narrow", "/narrow.png");
        AdNotifier.show(app, narrow);
        posted("narrow");
        assertEquals(width, narrow.bitmap.getWidth());
    }

    /** The picture that the banner notification shows. */
    private Bitmap bannerPicture(Notification notification) {
        assertEquals(R.layout.bv_notification, notification.contentView.getLayoutId());
        // Inflates the RemoteViews into a real view so the bitmap set on bv_n_iv_ad can be read
        // back pixel by pixel.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.bv_n_iv_ad)).getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bannerShowsTheAdInTheFrameOfItsPositionWithTheIconAtItsCorner() throws Exception {
        // as the platform does, the package manager gives the app's icon (the manifest's)
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        // The colour the test expects the app icon to paint into the banner's icon corner.
        int icon = Color.parseColor("#FF6600");
        // This ad has bannerIndex 5 and no picture. The single notification counted at the end
        // shows that it posts nothing.
        ObjAd outside = ad(2, "b5", null);
        outside.bannerIndex = 5;
        AdNotifier.show(app, outside);
        server.enqueue(new MockResponse().setBody(png(300, 60)));
        AdNotifier.show(app, ad(2, "b1", "/b1.png"));

        Bitmap first = bannerPicture(posted("b1"));
        int w = first.getWidth(), h = first.getHeight();
        assertTrue(w + "x" + h, w > 100 && h > 20);
        // For position 1, the centre of the picture keeps the ad's own black pixels, column 1
        // takes the blue frame #1565C0, and the top-left corner shows the icon.
        assertEquals(Color.BLACK, first.getPixel(w / 2, h / 2));
        assertEquals(Color.parseColor("#1565C0"), first.getPixel(1, h / 2));
        assertEquals(icon, first.getPixel(2, 2));
        assertEquals(1, notifications().getAllNotifications().size());

        // the showAd path, at position 4
        server.enqueue(new MockResponse().setBody(png(300, 60)));
        ObjAd fourth = ad(2, "b4", "/b4.png");
        fourth.bannerIndex = 4;
        AdNotifier.showAd(app, fourth);
        Bitmap picture = bannerPicture(posted("b4"));
        assertEquals(Color.BLACK, picture.getPixel(w / 2, h / 2));
        // For position 4, the frame turns amber #F9A825 along the right edge, the icon moves to
        // the bottom-right corner, and the top-right corner stays frame colour.
        assertEquals(Color.parseColor("#F9A825"), picture.getPixel(w - 2, h / 2));
        assertEquals(icon, picture.getPixel(w - 3, h - 3));
        assertEquals(Color.parseColor("#F9A825"), picture.getPixel(w - 3, 2));
    }

    @Test
    public void bigViewPushCarriesItsActions() throws Exception {
        // two ads whose ids hash one apart: each push's buttons stay its own
        server.enqueue(new MockResponse().setBody(png(200, 100)));
        AdNotifier.show(app, ad(3, "14870002225842", "/p3.png"));
        Notification notification = posted("14870002225842");
        AdNotifier.show(app, ad(21, "14870002225843", null));
        assertNotNull(posted("14870002225843"));
        // This is checked after the neighbouring push is posted: the first notification still
        // holds exactly its own two actions.
        assertEquals(2, notification.actions.length);
        // The second action is share. Its intent carries bigViewAction, the PushAction extra set
        // to "Share", and the first ad as the parcelable adInfo.
        Intent share = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(AdActivity.bigViewAction, share.getAction());
        assertEquals("Share", share.getStringExtra(PushNotification.PushAction.key()));
        ObjAd info = share.getParcelableExtra("adInfo");
        assertEquals("Title 14870002225842", info.title);
    }

    @Test
    public void oldShowAdPathPostsTheNotification() throws Exception {
        server.enqueue(new MockResponse().setBody(png(120, 60)));
        // showAd reports true once it has accepted the ad for posting.
        assertTrue(AdNotifier.showAd(app, ad(1, "old1", "/old1.png")));
        Notification notification = posted("old1");
        assertEquals("Title old1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://shop.example/old1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));

        List<Notification> before = notifications().getAllNotifications();
        // Cancelling by "old1".hashCode() removes exactly that one notification, leaving the rest.
        AdNotifier.cancelNotification(app, "old1".hashCode());
        assertEquals(before.size() - 1, notifications().getAllNotifications().size());
    }
}
