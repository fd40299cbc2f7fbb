/*
 * Turns an ObjAd into a system notification: it downloads the ad image, renders a banner bitmap
 * for banner ads and attaches a tap intent that opens AdActivity. There are two parallel paths.
 * show runs through dispatch, showOrigin or showBanner and NotificationTask, whose ImageLoader
 * callback posts the notification. showAd runs through showAdByType, showOriginAd or showBannerAd
 * and BannerLoadTask, which fetches the image on a worker thread and posts in onPostExecute. Types
 * 3 and 21 go to PushNotifier on both paths. The ad's bitmap field is shared state: a non-null
 * value stops a task from starting, and the tasks write it; the notification id, the PendingIntent
 * request code and the id for cancelNotification are all ad.id.hashCode().
 */
package com.cynomex.getlocus.cpsdk.old.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.cynomex.getlocus.cpsdk.CheckinpassUtil;
import com.cynomex.getlocus.cpsdk.CpPrefs;
import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.cynomex.getlocus.cpsdk.main.data.AdConfig;
import com.cynomex.getlocus.cpsdk.main.net.ImageLoader;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;
import com.cynomex.getlocus.cpsdk.old.AdActivity;
import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;
import com.cynomex.getlocus.cpsdk.old.push.PushNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 负责广告和通知的公用方法合集
 */
public class AdNotifier  {

    /**
     * 根据广告类型显示通知
     */
    public static boolean show(Context context, ObjAd ad) {
        // Always passes badge as true, so ORIGIN ads are allowed to post and dispatch may drop the
        // bitmap afterwards.
        return dispatch(context, ad, true);
    }

    /**
     * The result reflects the routing, not a posted notification. Types 1 and 2 return true as
     * soon as a task is queued or skipped, and any type other than 1, 2, 3 or 21 returns false.
     */
    private static boolean dispatch(Context context, ObjAd ad, boolean badge) {
        boolean showed = false;
        // 1: 原生, 2: banner, 3/21: 推送
        switch (ad.type) {
            // The integer passed as the last argument is not used by showOrigin. The posted id
            // comes from ad.id inside the task.
            case 1:
                showed = showOrigin(context, ad, badge, 12345);
                break;
            case 2:
                showed = showBanner(context, ad, badge);
                break;
            // Types 3 and 21 both go to the push notifier, which decides its own return value.
            case 3:
            case 21:
                showed = PushNotifier.show(context, ad, badge);
                break;
            default:
                break;
        }
        // Debug feedback only. It vibrates for 200 ms whether or not anything was shown, and only
        // if the host holds VIBRATE.
        if (AdConfig.debugEnabled && LbsHelper.hasPermission(context, Manifest.permission.VIBRATE)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
        // When badge is set and the ad was reported shown, the ad drops its bitmap reference. For
        // types 1 and 2 the download task started just before may still be running and may set
        // ad.bitmap again later.
        if (badge && showed && ad.bitmap != null) {
            ad.bitmap = null;
        }
        return showed;
    }


    /**
     * 显示原生类型广告
     */
    public static boolean showOrigin(final Context context,
                                     final ObjAd ad, final boolean badge, final int id) {
        // The task starts only when no bitmap is cached yet. The method reports true either way,
        // including when nothing is started or posted.
        if (ad.bitmap == null) {
            // A new task is created on each call, because an AsyncTask instance can be executed
            // only once; execute is meant to be called from the main thread.
            new NotificationTask(context, ad, badge, "ORIGIN").execute(ad.imageUrl);
        }
        return true;
    }



    /**
     * 显示banner 类型广告
     */
    public static boolean showBanner(final Context context,
                                     final ObjAd ad, final boolean badge) {
        // Like showOrigin, this reports true even when a bitmap is already present and no task is
        // started.
        if (ad.bitmap == null) {
            // Uses the same task class as showOrigin; only the style string picks the banner
            // branch inside the callback.
            new NotificationTask(context, ad, badge, "banner").execute(ad.imageUrl);
        }
        return true;
    }


    /**
     * 将广告图片渲染进 banner 布局并生成位图
     */
    private static Bitmap buildBannerBitmap(Context context, Bitmap bitmap, int resIndex) {

        // Four alternative background and icon views, selected by resIndex 0..3. A value outside
        // that range throws ArrayIndexOutOfBoundsException, so callers check bannerIndex first.
        int[] bgResIds = new int[]{
                SdkUtils.getResourceId("id", "bv_p_iv_bg1"),
                SdkUtils.getResourceId("id", "bv_p_iv_bg2"),
                SdkUtils.getResourceId("id", "bv_p_iv_bg3"),
                SdkUtils.getResourceId("id", "bv_p_iv_bg4")
        };

        // Index-aligned with bgResIds, so one resIndex selects a matching background and icon
        // slot.
        int[] imageResIds = new int[]{
                SdkUtils.getResourceId("id", "bv_p_iv_icon1"),
                SdkUtils.getResourceId("id", "bv_p_iv_icon2"),
                SdkUtils.getResourceId("id", "bv_p_iv_icon3"),
                SdkUtils.getResourceId("id", "bv_p_iv_icon4")
        };

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh copy of bv_process_banner, so no view is shared between two
        // notifications rendered one after the other.
        View view = inflater.inflate(SdkUtils.getResourceId("layout", "bv_process_banner"), null);
        View layOut = view.findViewById(SdkUtils.getResourceId("id", "bv_p_rl_outline"));
        layOut.setDrawingCacheEnabled(true);
        // UNSPECIFIED specs let the banner measure at its natural size. layout() must follow, or
        // the view has zero bounds and the drawing cache is empty.
        layOut.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layOut.layout(0, 0, layOut.getMeasuredWidth(), layOut.getMeasuredHeight());

        ImageView imageView = layOut.findViewById(SdkUtils.getResourceId("id", "bv_p_iv_ad"));
        imageView.setImageBitmap(bitmap);
        // Only the selected variant is made visible here; the other three keep whatever visibility
        // the layout gives them.
        layOut.findViewById(bgResIds[resIndex]).setVisibility(View.VISIBLE);
        // The app-icon badge is 10 dp. For example, density 3.0 gives 30 px square.
        int iconSize = (int) (10.0f * context.getResources().getDisplayMetrics().density);
        ImageView icon = layOut.findViewById(imageResIds[resIndex]);
        icon.setImageBitmap(SdkUtils.getAppIconBitmap(context, iconSize, iconSize));
        layOut.findViewById(imageResIds[resIndex]).setVisibility(View.VISIBLE);
        // Copies the drawing cache before caching is disabled. Disabling may release the cache
        // bitmap that getDrawingCache returned.
        Bitmap resultBitmap = Bitmap.createBitmap(layOut.getDrawingCache());
        layOut.setDrawingCacheEnabled(false);
        return resultBitmap;
    }


    /**
     * Carries one ad through image download and notification posting. It holds the Context until
     * the loader finishes.
     */
    private static class NotificationTask extends AsyncTask<String, Boolean, Bitmap> {

        /**
         * These fields are written once in the constructor and then only read, on the worker
         * thread and inside the loader callbacks.
         */
        ObjAd ad;
        Context context;
        /**
         * Boxed, but both callers pass a primitive boolean, so the later `if (badge)` unboxing
         * never sees null.
         */
        Boolean badge;
        /**
         * Either "ORIGIN" or "banner"; any other string matches no case in either switch, and
         * nothing is posted.
         */
        String style;

        public NotificationTask(final Context context,
                                final ObjAd ad, final Boolean badge, String style) {
            this.ad = ad;
            this.context = context;
            this.badge = badge;
            this.style = style;
        }

        /**
         * Runs off the main thread. Posting through NotificationManager is allowed from a worker
         * thread.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        protected Bitmap doInBackground(String... strings) {
            return loadAdInBackground(strings);
        }


        //noinspection Duplicates
        @TargetApi(Build.VERSION_CODES.O)
        private Bitmap loadAdInBackground(String... strings) {
            // The notification id and the PendingIntent request code both come from
            // ad.id.hashCode(). Showing the same ad again replaces its notification instead of
            // adding a second one. Two ads whose ids hash equal also share one slot.
            final int id = ad.id.hashCode();
            // A null or empty URL skips the download and falls through to the default-image path
            // below.
            if (strings[0] != null && !strings[0].equals("")) {
                // The map starts empty and nothing is added before the loader receives it.
                Map<String, String> headers = new HashMap<>();
                ImageLoader loader = new ImageLoader(context, strings[0], "", headers);
                // ad.bitmap is written inside this callback, so it can change after
                // loadAdInBackground has already returned null.
                loader.load(new ImageLoader.Callback() {
                    @Override
                    public void onStream(InputStream inputStream) {
                        // Recomputed from ad.id, so it matches the outer id used for notify and
                        // the PendingIntent.
                        final int id = ad.id.hashCode();
                        // A null stream leaves ad.bitmap as it was, so the width check below
                        // decides between that value and the default image.
                        if (inputStream != null) {
                            ad.bitmap = BitmapFactory.decodeStream(inputStream);
                        }
                        // A missing, undecodable or narrow image (under 50 px wide) is replaced by
                        // a default bitmap sized to the platform notification large icon. A 40 px
                        // wide download is therefore never shown.
                        if (ad.bitmap == null || ad.bitmap.getWidth() < 50) {
                            // The platform large-icon dimensions are returned in pixels for the
                            // current screen density, so the default image matches the
                            // notification's icon slot.
                            final int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                            final int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                            ad.bitmap = SdkUtils.createDefaultBitmap(context, width, height);
                        }
                        // Both cases below build the notification from the same ad fields; banner
                        // adds a custom content view, and origin uses the standard template.
                        switch (style) {
                            case "banner":
                                // Prefers the host's ad_app_icon drawable. When that resource is
                                // absent (id 0), it falls back to the application icon. If the
                                // package lookup fails, the small icon stays 0.
                                int icon = SdkUtils.getResourceId("drawable", "ad_app_icon");
                                if (icon == 0) {
                                    try {
                                        ApplicationInfo applicationInfo = context.getPackageManager()
                                                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                                        icon = applicationInfo.icon;
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The bv_notification layout must contain the view bv_n_iv_ad,
                                // which receives the rendered banner a few lines below.
                                RemoteViews contentView = new RemoteViews(
                                        context.getPackageName(),
                                        SdkUtils.getResourceId("layout", "bv_notification"));
                                // bannerIndex must be 1..4, because it picks one of the four
                                // banner variants. Outside that range the callback leaves the
                                // switch and posts nothing.
                                if (ad.bannerIndex > 4 || ad.bannerIndex < 1)
                                    break;
                                // Converts the 1-based bannerIndex to the 0-based array slot, e.g.
                                // bannerIndex 3 shows bv_p_iv_bg3 and bv_p_iv_icon3.
                                Bitmap bitmap = buildBannerBitmap(context, ad.bitmap, ad.bannerIndex - 1);
                                // The rendered banner fills the custom content view, while the raw
                                // downloaded or default bitmap is still passed as the large icon.
                                contentView.setImageViewBitmap(
                                        SdkUtils.getResourceId("id", "bv_n_iv_ad"), bitmap);

                                Notification.Builder builder = null;
                                String channelID = SdkUtils.createNotificationChannelId(context);
                                // An empty channel id takes the compat builder, which sets high
                                // priority and an empty vibration pattern. A non-empty id takes
                                // the platform builder with that channel attached.
                                if (channelID.equals("")) {
                                    NotificationCompat.Builder notification =
                                            new NotificationCompat.Builder(context.getApplicationContext())
                                                    .setLargeIcon(ad.bitmap)
                                                    .setContent(contentView)
                                                    .setSmallIcon(icon)
                                                    .setPriority(Notification.PRIORITY_HIGH)
                                                    .setContentTitle(ad.title)
                                                    .setShowWhen(false)
                                                    .setContentText(ad.contentText)
                                                    .setVibrate(new long[0])
                                                    .setContentIntent(createContentIntent(context, ad.clickUrl, ad.id.hashCode()))
                                                    .setAutoCancel(true);
                                    // getIdentifier returns 0 when the host package has no string
                                    // named ad_app_icon_color, and the accent color is then left
                                    // unset.
                                    int colorId = context.getResources().getIdentifier("ad_app_icon_color", "string", context.getPackageName());
                                    if (colorId != 0) {
                                        // ad_app_icon_color must be a string that Color.parseColor
                                        // accepts, such as "#RRGGBB". Otherwise parseColor throws
                                        // and no notification is posted.
                                        notification.setColor(Color.parseColor(context.getString(colorId)));
                                    }
                                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification.build());
                                } else {
                                    // The platform-builder branch posts only on API 17 and above.
                                    // Below that nothing is shown.
                                    if (Build.VERSION.SDK_INT >= 17) {
                                        // Unlike the compat branch, this builder sets no priority
                                        // and no vibration pattern.
                                        builder = new Notification.Builder(context.getApplicationContext())
                                                .setLargeIcon(ad.bitmap)
                                                .setContent(contentView)
                                                .setSmallIcon(icon)
                                                .setContentTitle(ad.title)
                                                .setContentText(ad.contentText)
                                                .setShowWhen(false)
                                                .setContentIntent(createContentIntent(context, ad.clickUrl, ad.id.hashCode()))
                                                .setAutoCancel(true)
                                                .setChannelId(channelID);
                                        int colorId = context.getResources().getIdentifier("ad_app_icon_color", "string", context.getPackageName());
                                        // setColor exists on the platform builder only from API
                                        // 21, so older devices skip the accent color.
                                        if (colorId != 0 && Build.VERSION.SDK_INT >= 21)
                                            builder.setColor(Color.parseColor(context.getString(colorId)));
                                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                                                id, builder.build());
                                    }
                                }
                                break;

                            case "ORIGIN":
                                // Origin ads post only when badge is true. show() always passes
                                // true.
                                if (badge) {
                                    int appIcon = SdkUtils.getResourceId("drawable", "ad_app_icon");
                                    if (appIcon == 0) {
                                        try {
                                            ApplicationInfo applicationInfo = context.getPackageManager()
                                                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                                            appIcon = applicationInfo.icon;
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Notification.Builder originBuilder = null;
                                    String originChannelId = SdkUtils.createNotificationChannelId(context);

                                    if (originChannelId.equals("")) {
                                        // Origin notifications use the standard template with
                                        // title, text and the bitmap as large icon, and no custom
                                        // RemoteViews.
                                        NotificationCompat.Builder notification =
                                                new NotificationCompat.Builder(context.getApplicationContext())
                                                        .setLargeIcon(ad.bitmap)
                                                        .setSmallIcon(appIcon)
                                                        .setPriority(Notification.PRIORITY_HIGH)
                                                        .setContentTitle(ad.title)
                                                        .setShowWhen(false)
                                                        .setContentText(ad.contentText)
                                                        .setVibrate(new long[0])
                                                        .setContentIntent(createContentIntent(context, ad.clickUrl, ad.id.hashCode()))
                                                        .setAutoCancel(true);
                                        int colorId = context.getResources().getIdentifier("ad_app_icon_color", "string", context.getPackageName());
                                        if (colorId != 0) {
                                            notification.setColor(Color.parseColor(context.getString(colorId)));
                                        }
                                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification.build());
                                    } else {
                                        if (Build.VERSION.SDK_INT >= 17) {
                                            originBuilder = new Notification.Builder(context.getApplicationContext())
                                                    .setLargeIcon(ad.bitmap)
                                                    .setSmallIcon(appIcon)
                                                    .setContentTitle(ad.title)
                                                    .setShowWhen(false)
                                                    .setContentText(ad.contentText)
                                                    .setContentIntent(createContentIntent(context, ad.clickUrl, ad.id.hashCode()))
                                                    .setAutoCancel(true)
                                                    .setChannelId(originChannelId);
                                            int colorId = context.getResources().getIdentifier("ad_app_icon_color", "string", context.getPackageName());
                                            if (colorId != 0 && Build.VERSION.SDK_INT >= 21)
                                                originBuilder.setColor(Color.parseColor(context.getString(colorId)));
                                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                                                    id, originBuilder.build());
                                        }
                                    }
                                }
                                break;
                        }
                        // Logged after the switch, so it also appears when the banner index check
                        // skipped posting or when badge was false.
                        DebugLog.log("onIs");
                    }

                    @Override
                    public void onSucceed(String path) {
                        // Success by file path only logs. Only the stream callback builds a
                        // notification.
                        DebugLog.log("onSucceed");
                    }

                    @Override
                    public void onError(int statusCode) {
                        // A failed download is only logged. No notification, not even the
                        // default-image one, is posted from this path.
                        DebugLog.log("onError");
                    }
                });
                // With a URL present, the notification is posted from the loader callback, not
                // here, so this method returns before anything is shown. doInBackground always
                // yields null.
                return null;
            }
            //-------------------------------------------------------
            // 如果没有图片URL，使用默认图片
            //-------------------------------------------------------
            if (ad.bitmap == null || ad.bitmap.getWidth() < 50) {
                // Tasks start only when ad.bitmap was null, so on this no-URL path the default
                // large-icon-sized bitmap is normally what gets shown.
                final int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                final int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                ad.bitmap = SdkUtils.createDefaultBitmap(context, width, height);
            }

            // The posting here happens on the AsyncTask worker thread itself, before
            // doInBackground returns.
            switch (style) {
                case "banner":
                    int icon = SdkUtils.getResourceId("drawable", "ad_app_icon");
                    if (icon == 0) {
                        try {
                            ApplicationInfo applicationInfo = context.getPackageManager()
                                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                            icon = applicationInfo.icon;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    RemoteViews contentView = new RemoteViews(
                            context.getPackageName(),
                            SdkUtils.getResourceId("layout", "bv_notification"));
                    // Same 1..4 rule as in the download callback. An out-of-range index returns
                    // without posting.
                    if (ad.bannerIndex > 4 || ad.bannerIndex < 1)
                        return null;
                    // Converts the 1-based bannerIndex to the 0-based array slot used by
                    // buildBannerBitmap.
                    Bitmap bitmap = buildBannerBitmap(context, ad.bitmap, ad.bannerIndex - 1);
                    contentView.setImageViewBitmap(
                            SdkUtils.getResourceId("id", "bv_n_iv_ad"), bitmap);

                    Notification.Builder builder = null;
                    String channelID = SdkUtils.createNotificationChannelId(context);

                    if (channelID.equals("")) {
                        NotificationCompat.Builder notification =
                                new NotificationCompat.Builder(context.getApplicationContext())
                                        .setLargeIcon(ad.bitmap)
                                        .setContent(contentView)
                                        .setSmallIcon(icon)
                                        .setPriority(Notification.PRIORITY_HIGH)
                                        .setContentTitle(ad.title)
                                        .setShowWhen(false)
                                        .setContentText(ad.contentText)
                                        .setVibrate(new long[0])
                                        .setContentIntent(createContentIntent(context, ad.clickUrl, ad.id.hashCode()))
                                        .setAutoCancel(true);
                        int colorId = context.getResources().getIdentifier("ad_app_icon_color", "string", context.getPackageName());
                        if (colorId != 0) {
                            notification.setColor(Color.parseColor(context.getString(colorId)));
                        }
                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification.build());
                    } else {
                        if (Build.VERSION.SDK_INT >= 17) {
                            // On this no-URL path the platform builder also sets high priority and
                            // an empty vibration pattern, which the callback's platform branch
                            // does not.
                            builder = new Notification.Builder(context.getApplicationContext())
                                    .setLargeIcon(ad.bitmap)
                                    .setContent(contentView)
                                    .setSmallIcon(icon)
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .setContentTitle(ad.title)
                                    .setShowWhen(false)
                                    .setContentText(ad.contentText)
                                    .setVibrate(new long[0])
                                    .setContentIntent(createContentIntent(context, ad.clickUrl, ad.id.hashCode()))
                                    .setAutoCancel(true)
                                    .setChannelId(channelID);
                            int colorId = context.getResources().getIdentifier("ad_app_icon_color", "string", context.getPackageName());
                            if (colorId != 0 && Build.VERSION.SDK_INT >= 21)
                                builder.setColor(Color.parseColor(context.getString(colorId)));
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                                    id, builder.build());
                        }
                    }
                    break;

                case "ORIGIN":
                    if (badge) {
                        int appIcon = SdkUtils.getResourceId("drawable", "ad_app_icon");
                        if (appIcon == 0) {
                            try {
                                ApplicationInfo applicationInfo = context.getPackageManager()
                                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                                appIcon = applicationInfo.icon;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        Notification.Builder originBuilder = null;
                        String originChannelId = SdkUtils.createNotificationChannelId(context);

                        if (originChannelId.equals("")) {
                            NotificationCompat.Builder notification =
                                    new NotificationCompat.Builder(context.getApplicationContext())
                                            .setLargeIcon(ad.bitmap)
                                            .setSmallIcon(appIcon)
                                            .setPriority(Notification.PRIORITY_HIGH)
                                            .setContentTitle(ad.title)
                                            .setShowWhen(false)
                                            .setContentText(ad.contentText)
                                            .setVibrate(new long[0])
                                            .setContentIntent(createContentIntent(context, ad.clickUrl, ad.id.hashCode()))
                                            .setAutoCancel(true);
                            int colorId = context.getResources().getIdentifier("ad_app_icon_color", "string", context.getPackageName());
                            if (colorId != 0) {
                                notification.setColor(Color.parseColor(context.getString(colorId)));
                            }
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification.build());
                        } else {
                            // Here the platform builder is created without the API 17 check that
                            // the banner branch applies.
                            originBuilder = new Notification.Builder(context.getApplicationContext())
                                    .setLargeIcon(ad.bitmap)
                                    .setSmallIcon(appIcon)
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .setContentTitle(ad.title)
                                    .setShowWhen(false)
                                    .setContentText(ad.contentText)
                                    .setVibrate(new long[0])
                                    .setContentIntent(createContentIntent(context, ad.clickUrl, ad.id.hashCode()))
                                    .setAutoCancel(true)
                                    .setChannelId(originChannelId);
                            int colorId = context.getResources().getIdentifier("ad_app_icon_color", "string", context.getPackageName());
                            if (colorId != 0 && Build.VERSION.SDK_INT >= 21)
                                originBuilder.setColor(Color.parseColor(context.getString(colorId)));
                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                                    id, originBuilder.build());
                        }
                    }
                    break;
            }

            // Every path returns null; all of the work is done as side effects, either here or in
            // the loader callback.
            return null;
        }

    }

    private static PendingIntent createContentIntent(Context context, String url, int id) {
        Intent intent = new Intent(context, AdActivity.class);
        // AdActivity is reached through its click action with the ad's URL and hashed id as
        // extras.
        intent.setAction(AdActivity.clickAction);
        intent.putExtra("url", url);
        intent.putExtra("id", id);
        // NO_HISTORY keeps AdActivity off the back stack after the user leaves it. NEW_TASK lets
        // it start from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code id keeps a separate PendingIntent per ad. FLAG_UPDATE_CURRENT replaces
        // the extras of an existing intent with the same id, so the latest URL wins.
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 取消指定id的通知
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Pass the same id used when posting, i.e. ad.id.hashCode(). Cancelling an id with no
        // notification does nothing.
        mNotificationManager.cancel(id);
    }

    /**
     * The second entry point. It passes byRejectRule as true and sends types 1 and 2 to the
     * BannerLoadTask path instead of NotificationTask.
     */
    public static boolean showAd(Context context, ObjAd adObj) {

        return showAdByType(context, adObj, true);

    }

    /**
     * 使用ad內容 以及 廣告類型，計算後續使用的引數，如icon或是其他圖片  等呼叫實作方法
     *
     * @param context
     * @param adObj
     * @return
     */

    private static boolean showAdByType(Context context, ObjAd adObj, boolean byRejectRule) {

        boolean bRet = false;

        // Cases 0 and default both leave bRet false, so nothing is shown, there is no vibration
        // and the bitmap is kept.
        switch (adObj.type) {

            case 0:

                bRet = false;

                break;

            case 1:

                bRet = showOriginAd(context, adObj, byRejectRule, 12345);

                break;

            case 3:

            case 21:

                // The push path gets byRejectRule in the position where dispatch passes badge.
                bRet = PushNotifier.show(context, adObj, byRejectRule);

                break;

            case 2:

                // Like the origin case, this returns true whether or not a task was started.
                bRet = showBannerAd(context, adObj, byRejectRule);

                break;

            default:

                bRet = false;

                break;
        }

        // Unlike dispatch, vibration here needs the CheckinpassUtil flag and a true result, not
        // the debug setting.
        if (CheckinpassUtil.Enabled_notification_Vibrate && bRet) {

            // The service is fetched before the permission check; the 200 ms vibration runs only
            // when LbsHelper reports VIBRATE granted.
            final Vibrator vibratorService = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);

            if (LbsHelper.hasPermission(context, "android.permission.VIBRATE")) {
                vibratorService.vibrate(200);
            }
        }// 這邊打開表示要振動

        // When called on the main thread, as AsyncTask.execute requires, this clear runs before
        // the task's onPostExecute. That callback is queued on the main looper and stores the
        // fetched bitmap in adObj again afterwards.
        if (byRejectRule && bRet) {

            if (adObj.bitmap != null) {

                adObj.bitmap = null;
            }
        }

        return bRet;
    }

    /**
     * 原生廣告實作
     *
     * @param context
     * @param adObj
     * @param byRejectRule 是否根據拒絕規則
     * @param level
     * @return
     */
    public static boolean showOriginAd(Context context, ObjAd adObj, boolean byRejectRule, int level) {

        // A cached bitmap means no task and no notification from this call, yet it still returns
        // true.
        if (adObj.bitmap == null) {

            BannerLoadTask bannerLoadTask_Origin = new BannerLoadTask(context, adObj, byRejectRule,
                    "ORIGIN");

            bannerLoadTask_Origin.execute(adObj.imageUrl);//去遠端把下載好的圖片地址餵入

        }

        // Returns true whether or not a task was started; the real outcome is known only in
        // onPostExecute.
        return true;

    }

    public static boolean showBannerAd(Context context, ObjAd adObj, boolean byRejectRule) {

        adObj.id.hashCode();

        // Same guard as showOriginAd: an ad that already holds a bitmap gets no new banner
        // notification from this call.
        if (adObj.bitmap == null) {

            BannerLoadTask bannerLoadTask_Banner = new BannerLoadTask(context, adObj, byRejectRule,
                    "banner");

            bannerLoadTask_Banner.execute(adObj.imageUrl);//去遠端把下載好的圖片地址餵入

        }

        return true;

    }//showBannerAd

////////////////

    private static Bitmap buildBannerView(Context context, Bitmap bitmap, int bannerType) {

        // Index-aligned with types_logo_bg below, so bannerType 0..3 picks one background and its
        // matching icon slot. Any other value throws ArrayIndexOutOfBoundsException.
        int[] types_bg = new int[]{
                SdkUtils.getResourceId("id", "bv_p_iv_bg1"),
                SdkUtils.getResourceId("id", "bv_p_iv_bg2"),
                SdkUtils.getResourceId("id", "bv_p_iv_bg3"),
                SdkUtils.getResourceId("id", "bv_p_iv_bg4")};

        int[] types_logo_bg = new int[]{
                SdkUtils.getResourceId("id", "bv_p_iv_icon1"),
                SdkUtils.getResourceId("id", "bv_p_iv_icon2"),
                SdkUtils.getResourceId("id", "bv_p_iv_icon3"),
                SdkUtils.getResourceId("id", "bv_p_iv_icon4")};

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // A fresh copy of bv_process_banner is inflated on each call, as in buildBannerBitmap;
        // only bv_p_rl_outline is measured and captured.
        View layout = inflater.inflate(SdkUtils.getResourceId("layout", "bv_process_banner"), null);

        View overlayView = layout.findViewById(SdkUtils.getResourceId("id", "bv_p_rl_outline"));

        overlayView.setDrawingCacheEnabled(true);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        // UNSPECIFIED lets the outline measure at its natural size, and the layout call that
        // follows gives it real bounds before the drawing cache is read.
        overlayView.measure(widthSpec, heightSpec);

        overlayView.layout(0, 0, overlayView.getMeasuredWidth(), overlayView.getMeasuredHeight());

// 設定幾個 View 物件
        ImageView ivPopAd = overlayView.findViewById(SdkUtils.getResourceId("id", "bv_p_iv_ad"));

        // A null bitmap, which BannerLoadTask passes after a failed network fetch, leaves this
        // image view without an image.
        ivPopAd.setImageBitmap(bitmap);

        overlayView.findViewById(types_bg[bannerType]).setVisibility(View.VISIBLE);

        float density = context.getResources().getDisplayMetrics().density;

        // The icon is 10 dp; for example, density 2.0 gives a 20 px square.
        int iSize = (int) (density * 10);

        // Signature is the empty string, so the two checks below test for a non-empty icon source.
        String Signature = "";

        // The icon source is used only when LbsHelper's value for KEY_LATEST_ICONSOURCE is
        // non-empty. The source itself is then read from CpPrefs under the same key.
        if (!LbsHelper.getPrefKeyValue("KEY_LATEST_ICONSOURCE").equals(Signature)) {

            String source = CpPrefs.getValue("KEY_LATEST_ICONSOURCE");

            // getPkgIcon is called once to test for null and again to supply the image. When the
            // source is empty or that call returns null, the app icon is used.
            if (!source.equals(Signature) && CheckinpassUtil.getPkgIcon(source, context, iSize, iSize) != null) {

                ((ImageView) overlayView.findViewById(types_logo_bg[bannerType]))
                        .setImageBitmap(CheckinpassUtil.getPkgIcon(source, context, iSize, iSize));

            } else {//抓不到的話，先叫去抓APP的icon圖像來用

                ((ImageView) overlayView.findViewById(types_logo_bg[bannerType]))
                        .setImageBitmap(SdkUtils.getAppIconBitmap(context, iSize, iSize));

            }

        } else {
            //先把 app 的圖給上去再說
            ((ImageView) overlayView.findViewById(types_logo_bg[bannerType]))
                    .setImageBitmap(SdkUtils.getAppIconBitmap(context, iSize, iSize));

        }

        overlayView.findViewById(types_logo_bg[bannerType]).setVisibility(View.VISIBLE);

        // A copy is made so the returned bitmap is independent of the cache that is turned off on
        // the next line.
        Bitmap bitmap_Out = Bitmap.createBitmap(overlayView.getDrawingCache());

        overlayView.setDrawingCacheEnabled(false);

        return bitmap_Out;

    }//buildBannerView

    /**
     * Builds the same intent as createContentIntent. Because flags and extras do not count when
     * PendingIntents are matched, both paths share one PendingIntent per ad id, and the most
     * recent URL replaces the earlier extras.
     */
    private static PendingIntent buildPendingIntent(Context context, String url, int id) {

        Intent intent = new Intent(context, AdActivity.class);

        intent.setAction(AdActivity.clickAction);

        intent.putExtra("url", url);

        intent.putExtra("id", id);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        return pendingIntent;

    }

    /**
     * Fetches the ad image on the worker thread, then builds and posts the notification in
     * onPostExecute on the main thread.
     */
    private static class BannerLoadTask extends AsyncTask<String, Boolean, Bitmap> {


        ObjAd ad;

        Context context;

        /**
         * Boxed, but both callers pass a primitive boolean. It gates only the ORIGIN case, so
         * banners post regardless of its value.
         */
        Boolean byRejectRule;

        /**
         * Either "ORIGIN" or "banner"; any other value posts nothing.
         */
        String type;

        public BannerLoadTask(Context context, ObjAd ad, Boolean byRejectRule, String type) {
            this.ad = ad;
            this.context = context;
            this.byRejectRule = byRejectRule;
            this.type = type;
        }

        protected Bitmap loadBitmap(String... urls) {

            // A new client is built on every call, but only the network branch uses it.
            OkHttpClient client = new OkHttpClient();

            if (urls[0].contains("content://")) {//這段是給本地圖片用的

                // Local images are returned at a fixed 640 by 100 px, both when they load and in
                // the fallback.
                int maxWidth = 640;

                int maxHeight = 100;

                Matrix matrix = new Matrix();

                // Allocated before the read so it exists for the fallback return, which scales it
                // up to 640 by 100.
                Bitmap mybitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);

                try {

                    // MediaStore.Images.Media.getBitmap throws IOException when the URI cannot be
                    // opened. The catch below logs it, and the fallback bitmap is returned.
                    Bitmap myBitmap_Cache = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(urls[0]));

                    float scaleWidth = 1.0f;

                    float scaleHeight = 1.0f;

                    // Both scale factors are 1.0, so the matrix applies no scaling when the bitmap
                    // is copied below.
                    matrix.postScale(scaleWidth, scaleHeight);

                    try {
                        // The source must be at least 640 by 100 px, or createBitmap throws
                        // IllegalArgumentException. Any exception here is swallowed silently, and
                        // the 640 by 100 fallback is returned instead.
                        return Bitmap.createBitmap(CheckinpassUtil.resizeBitmapFitXY(maxWidth, maxHeight, myBitmap_Cache), 0, 0, maxWidth, maxHeight, matrix, true);

                    } catch (Exception ee) {

                    }

                } catch (IOException e) {
                    e.printStackTrace();

                }

                // 讀圖失敗時，把 1x1 的底圖放大成目標尺寸
                return Bitmap.createScaledBitmap(mybitmap, maxWidth, maxHeight, true);

            } else {//這段是給網路圖片用的

                // A plain GET built from the URL as given, with no extra headers.
                Request request = new Request.Builder()
                        .url(urls[0])
                        .build();

                Response response = null;
                Bitmap bitMap = null;

                try {
                    // The call is synchronous and blocks this worker thread. A network IOException
                    // leaves response null, so the method returns a null bitmap.
                    response = client.newCall(request).execute();
                } catch (IOException e) {

                }

                // isSuccessful means an HTTP code from 200 to 299; other codes skip decoding and
                // yield null.
                if (response != null && response.isSuccessful()) {
                    try {
                        // decodeStream returns null for data it cannot decode, and any exception
                        // thrown while reading is also turned into null.
                        bitMap = BitmapFactory.decodeStream(response.body().byteStream());

                    } catch (Exception e) {

                        bitMap = null;

                    }
                }

                // The response is closed on both the success and the failure path, which releases
                // its body and connection.
                if (response != null)
                    response.close();

                return bitMap;

            }


        }

        /**
         * Runs on the main thread from onPostExecute. Unlike NotificationTask, this path does not
         * replace a null or narrow image with a default one.
         */
        protected void showNotification(Bitmap bitmap) {

            // Stores the result even when it is null, which overwrites whatever dispatch or
            // showAdByType left in the field.
            ad.bitmap = bitmap;

            // The same id is used by notify, by the PendingIntent request code and by
            // cancelNotification, so a repeated ad replaces its earlier notification.
            int id = ad.id.hashCode();

            NotificationManager notifyManager = null;

            Notification n;

            int icon;

            switch (type) {

                case "ORIGIN":

                    // Origin notifications are posted only when byRejectRule is true; showAd
                    // always passes true.
                    if (byRejectRule) {//是否透過拒絕規則

                        // Prefers the host's ad_app_icon drawable and falls back to the
                        // application icon; if the package lookup fails, the small icon stays 0.
                        icon = SdkUtils.getResourceId("drawable", "ad_app_icon");

                        if (icon == 0) {

                            try {

                                icon = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).icon;

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }

                        // The channel-id constructor is always used, with whatever
                        // createNotificationChannelId returns; unlike NotificationTask, there is
                        // no branch on an empty id.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), SdkUtils.createNotificationChannelId(context)).setLargeIcon(ad.bitmap).setSmallIcon(icon).setPriority(NotificationCompat.PRIORITY_HIGH).setContentTitle(ad.title).setShowWhen(false)/**
                         * true表示顯示系統時間，false則不顯示
                         */
                                .setContentText(ad.contentText)

                                .setVibrate(new long[0])

                                .setContentIntent(buildPendingIntent(context, ad.clickUrl, ad.id.hashCode()))

                                .setAutoCancel(true);

                        String source = "";

                        // When an icon source is stored, its 100 by 100 px package icon replaces
                        // the downloaded bitmap as the large icon. Otherwise the downloaded bitmap
                        // stays.
                        if (!LbsHelper.getPrefKeyValue("KEY_LATEST_ICONSOURCE").equals(source)) {

                            source = CpPrefs.getValue("KEY_LATEST_ICONSOURCE");

                            if (!source.equals("") && CheckinpassUtil.getPkgIcon(source, context, 100, 100) != null) {

                                builder.setLargeIcon(CheckinpassUtil.getPkgIcon(source, context, 100, 100));

                            }

                        }

                        int color = context.getResources().getIdentifier("ad_app_icon_color", "string", context.getPackageName());

                        // The string must be a color that Color.parseColor accepts, such as
                        // "#RRGGBB"; otherwise parseColor throws on the main thread and nothing is
                        // posted.
                        if (color != 0) {
                            builder.setColor(Color.parseColor(context.getString(color)));
                        }

                        notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        n = builder.build();

                        notifyManager.notify(id, n);

                    }
                    break;

                // Unlike ORIGIN, banners ignore byRejectRule and post whenever the index is in
                // range.
                case "banner":

                    icon = SdkUtils.getResourceId("drawable", "ad_app_icon");

                    if (icon == 0) {

                        try {

                            icon = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).icon;

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }

                    // Built before the range check; when the index is out of range, nothing from
                    // it is used and no notification is posted.
                    RemoteViews notificationView = new RemoteViews(context.getPackageName(), SdkUtils.getResourceId("layout", "bv_notification"));

                    if (ad.bannerIndex <= 4 && ad.bannerIndex >= 1) {// 只處理 1~4 的 banner 樣式

                        // Converts the 1-based index to buildBannerView's 0-based slot; for
                        // example, bannerIndex 2 selects bv_p_iv_bg2 and bv_p_iv_icon2.
                        int flagBannerType = ad.bannerIndex - 1;

                        notificationView.setImageViewBitmap(SdkUtils.getResourceId("id", "bv_n_iv_ad"), buildBannerView(context, ad.bitmap, flagBannerType));

                        // No large icon is set here, so the banner notification has one only when
                        // the icon-source block below supplies it.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), SdkUtils.createNotificationChannelId(context))

                                .setContent(notificationView)

                                .setSmallIcon(icon)

                                .setPriority(NotificationCompat.PRIORITY_HIGH)

                                .setContentTitle(ad.title)

                                .setShowWhen(false)/**
                         * true表示顯示系統時間，false則不顯示
                         */

                                .setContentText(ad.contentText)

                                .setVibrate(new long[0])

                                .setContentIntent(buildPendingIntent(context, ad.clickUrl, ad.id.hashCode()))

                                .setAutoCancel(true);

                        String source = "";

                        if (!LbsHelper.getPrefKeyValue("KEY_LATEST_ICONSOURCE").equals(source)) {

                            source = CpPrefs.getValue("KEY_LATEST_ICONSOURCE");

                            if (!source.equals("") && CheckinpassUtil.getPkgIcon(source, context, 100, 100) != null) {

                                builder.setLargeIcon(CheckinpassUtil.getPkgIcon(source, context, 100, 100));

                            }

                        }

                        int color = context.getResources().getIdentifier("ad_app_icon_color", "string", context.getPackageName());
                        if (color != 0) {
                            builder.setColor(Color.parseColor(context.getString(color)));
                        }
                        notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        n = builder.build();

                        notifyManager.notify(id, n);

                    }
                    break;
            }


        }//showNotification

        /**
         * AsyncTask delivers this callback on the main thread, so the notification and the
         * ad.bitmap write both happen there.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            showNotification(bitmap);

        }


        /**
         * Runs on the AsyncTask worker thread, so the blocking HTTP call and the MediaStore read
         * stay off the main thread.
         */
        @Override
        protected Bitmap doInBackground(String... strings) {

            return loadBitmap(strings);

        }

    }

}
