/*
 * Posts an ad as a high-priority big-picture notification. show returns at once and does the slow
 * part on a new thread. That thread fetches the ad's image through ImageLoader, puts in a default
 * bitmap sized to the platform's large-icon dimensions when the image is missing or narrower than
 * 50 pixels, and hands the result to post. post builds the notification: a tap intent carries the
 * click URL, there is one action button per PushNotification.PushAction, and all of them open
 * AdActivity. It posts the notification under an int id derived from the ad id.
 */
package com.cynomex.getlocus.cpsdk.old.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.cynomex.getlocus.cpsdk.main.net.ImageLoader;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;
import com.cynomex.getlocus.cpsdk.old.AdActivity;
import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Posts the big-view push (ad types 3 and 21): the ad's picture, title and body, a tap that opens
 * its link, and a button for each PushAction.
 */
public class PushNotifier {

    /** Loads the picture off the caller's thread and posts the push when badge is set. */
    public static boolean show(final Context context, final ObjAd ad, final boolean badge) {
        // Without badge nothing is started and the caller gets false; true only means the work was
        // started, not that a notification appeared.
        if (!badge)
            return false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A one-slot array, because the anonymous callback can only write through an
                // effectively final local.
                final Bitmap[] picture = new Bitmap[1];
                if (ad.imageUrl != null && !ad.imageUrl.equals("")) {
                    new ImageLoader(context, ad.imageUrl, "", new HashMap<String, String>()).load(new ImageLoader.Callback() {
                        @Override
                        public void onStream(InputStream inputStream) {
                            picture[0] = BitmapFactory.decodeStream(inputStream);
                        }

                        @Override
                        public void onSucceed(String path) {
                        }

                        @Override
                        public void onError(int statusCode) {
                        }
                    });
                }
                // The slot is read right after load returns, so only a bitmap that onStream stored
                // by then is used; a failed decode leaves null and takes the default path.
                if (picture[0] == null || picture[0].getWidth() < 50) {
                    int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                    picture[0] = SdkUtils.createDefaultBitmap(context, width, height);
                }
                post(context, ad, picture[0]);
            }
        }).start();
        return true;
    }

    private static void post(Context context, ObjAd ad, Bitmap picture) {
        // The same ad id always gives the same int, so reposting an ad replaces its earlier
        // notification; an id of "a" gives 97.
        int id = ad.id.hashCode();
        int icon = SdkUtils.getResourceId("drawable", "ad_app_icon");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SdkUtils.createNotificationChannelId(context))
                .setSmallIcon(icon)
                .setLargeIcon(picture)
                .setContentTitle(ad.title)
                .setContentText(ad.contentText)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(ad.contentText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        Intent click = new Intent(context, AdActivity.class).setAction(AdActivity.clickAction)
                .putExtra("url", ad.clickUrl).putExtra("id", id)
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(context, id, click, PendingIntent.FLAG_UPDATE_CURRENT));
        // Only id, title, text and share link travel with the buttons; the image URL and click URL
        // are not put into this copy.
        ObjAd info = new ObjAd();
        info.id = ad.id;
        info.title = ad.title;
        info.contentText = ad.contentText;
        info.shareLink = ad.shareLink;
        for (PushNotification.PushAction action : PushNotification.PushAction.values()) {
            // the data names the ad and the button: no other ad's button can stand for this one
            Intent intent = new Intent(context, AdActivity.class).setAction(AdActivity.bigViewAction)
                    .setData(Uri.fromParts("push", ad.id, action.name()))
                    .putExtra(PushNotification.PushAction.key(), action.name()).putExtra("adInfo", info)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request codes start one past the tap intent's code: with id 97 the tap uses 97 and
            // the buttons 98, 99 and so on, so each button gets its own PendingIntent. Icon 0
            // leaves the button without an icon.
            builder.addAction(0, action.label, PendingIntent.getActivity(context, id + 1 + action.ordinal(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
