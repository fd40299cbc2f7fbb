package com.cynomex.getlocus.cpsdk.old.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.cynomex.getlocus.cpsdk.old.AdActivity;
import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;
import com.cynomex.getlocus.cpsdk.old.push.PushNotifier;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Notification 套件
 */
public class AdNotifier {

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

        boolean bíRet = false;

        switch (adObj.type) {

            case 0:

                bíRet = false;

                break;

            case 1:

                bíRet = showOriginAd(context, adObj, byRejectRule, 12345);

                break;

            case 3:

            case 21:

                bíRet = PushNotifier.showPush(context, adObj, byRejectRule);

                break;

            case 2:

                bíRet = showBannerAd(context, adObj, byRejectRule);

                break;

            default:

                bíRet = false;

                break;
        }

        if (CheckinpassUtil.Enabled_notification_Vibrate) {

            final Vibrator vibratorService = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);

            if (LbsHelper.hasPermission(context, "android.permission.VIBRATE")) {
                vibratorService.vibrate(200);
            }
        }// 這邊打開表示要振動

        if (byRejectRule && bíRet) {

            if (adObj.bitmap != null) {

                adObj.bitmap = null;
            }
        }

        return bíRet;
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

        if (adObj.bitmap == null) {

            BannerLoadTask bannerLoadTask_Origin = new BannerLoadTask(context, adObj, byRejectRule,
                    "ORIGIN");

            bannerLoadTask_Origin.execute(adObj.imageUrl);//去遠端把下載好的圖片地址餵入

        }

        return true;

    }

    public static boolean showBannerAd(Context context, ObjAd adObj, boolean byRejectRule) {

        adObj.adId.hashCode();

        if (adObj.bitmap == null) {

            BannerLoadTask bannerLoadTask_Banner = new BannerLoadTask(context, adObj, byRejectRule,
                    "banner");

            bannerLoadTask_Banner.execute(adObj.imageUrl);//去遠端把下載好的圖片地址餵入

        }

        return true;

    }//showBannerAd

////////////////

    private static Bitmap buildBannerView(Context context, Bitmap bitmap, int bannerType) {

        int[] types_bg = new int[]{
                DeviceUtil.getResId("id", "bv_p_iv_bg1"),
                DeviceUtil.getResId("id", "bv_p_iv_bg2"),
                DeviceUtil.getResId("id", "bv_p_iv_bg3"),
                DeviceUtil.getResId("id", "bv_p_iv_bg4")};

        int[] types_logo_bg = new int[]{
                DeviceUtil.getResId("id", "bv_p_iv_icon1"),
                DeviceUtil.getResId("id", "bv_p_iv_icon2"),
                DeviceUtil.getResId("id", "bv_p_iv_icon3"),
                DeviceUtil.getResId("id", "bv_p_iv_icon4")};

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(DeviceUtil.getResId("layout", "bv_process_banner"), null);

        View overlayView = layout.findViewById(DeviceUtil.getResId("id", "bv_p_rl_outline"));

        overlayView.setDrawingCacheEnabled(true);

        int measuredWidth = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        int measuredHeight = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);

        overlayView.measure(measuredWidth, measuredHeight);

        overlayView.layout(0, 0, overlayView.getMeasuredWidth(), overlayView.getMeasuredHeight());

// 設定幾個 View 物件
        ImageView ivPopAd = (ImageView) overlayView.findViewById(DeviceUtil.getResId("id", "bv_p_iv_ad"));

        ivPopAd.setImageBitmap(bitmap);

        overlayView.findViewById(types_bg[bannerType]).setVisibility(View.VISIBLE);

        float density = context.getResources().getDisplayMetrics().density;

        int iSize = (int) (density * 10);

        String Signature = "";

        if (!LbsHelper.getPrefKeyValue("KEY_LATEST_ICONSOURCE").equals(Signature)) {

            String source = CpPrefs.getValue(("KEY_LATEST_ICONSOURCE"));

            if (!source.equals(Signature) && CheckinpassUtil.getPkgIcon(source, context, iSize, iSize) != null) {

                ((ImageView) overlayView.findViewById(types_logo_bg[bannerType]))
                        .setImageBitmap(CheckinpassUtil.getPkgIcon(source, context, iSize, iSize));

            } else {//抓不到的話，先叫去抓APP的icon圖像來用

                ((ImageView) overlayView.findViewById(types_logo_bg[bannerType]))
                        .setImageBitmap(DeviceUtil.getAppIcon(context, iSize, iSize));

            }

        } else {
            //先把 app 的圖給上去再說
            ((ImageView) overlayView.findViewById(types_logo_bg[bannerType]))
                    .setImageBitmap(DeviceUtil.getAppIcon(context, iSize, iSize));

        }

        overlayView.findViewById(types_logo_bg[bannerType]).setVisibility(View.VISIBLE);

        Bitmap bitmap_Out = Bitmap.createBitmap(overlayView.getDrawingCache());

        overlayView.setDrawingCacheEnabled(false);

        return bitmap_Out;

    }//buildBannerView

    private static PendingIntent buildPendingIntent(Context context, String url, int id) {

        Intent intent = new Intent(context, AdActivity.class);

        intent.setAction(AdActivity.ACTION_SHOW_AD);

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

    public static void cancelNotification(Context context, int id) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(id);

    }

    private static class BannerLoadTask extends AsyncTask<String, Boolean, Bitmap> {


        ObjAd ad;

        Context context;

        Boolean byRejectRule;

        String type;

        public BannerLoadTask(Context context, ObjAd ad, Boolean byRejectRule, String type) {
            this.ad = ad;
            this.context = context;
            this.byRejectRule = byRejectRule;
            this.type = type;
        }

        protected Bitmap loadBitmap(String... urls) {

            OkHttpClient client = new OkHttpClient();

            if (urls[0].contains("content://")) {//這段是給本地圖片用的

                int maxWidth = 640;

                int maxHeight = 100;

                Matrix matrix = new Matrix();

                Bitmap mybitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);

                try {

                    Bitmap myBitmap_Cache = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(urls[0]));

                    float scaleWidth = (float) 1.0;

                    float scaleHeight = (float) 1.0;

                    matrix.postScale(scaleWidth, scaleHeight);

                    try {
                        return Bitmap.createBitmap(CheckinpassUtil.resizeBitmapFitXY(maxWidth, maxHeight, myBitmap_Cache), 0, 0, maxWidth, maxHeight, matrix, true);

                    } catch (Exception ee) {

                    }

                } catch (IOException e) {
                    e.printStackTrace();

                }

                // 讀圖失敗時，把 1x1 的底圖放大成目標尺寸
                return Bitmap.createScaledBitmap(mybitmap, maxWidth, maxHeight, true);

            } else {//這段是給網路圖片用的

                Request request = new Request.Builder()
                        .url(urls[0])
                        .build();

                Response response = null;
                Bitmap bitMap = null;

                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {

                }

                if (response != null && response.isSuccessful()) {
                    try {
                        bitMap = BitmapFactory.decodeStream(response.body().byteStream());

                    } catch (Exception e) {

                        bitMap = null;

                    }
                }

                return bitMap;

            }


        }

        protected void showNotification(Bitmap bitmap) {

            ad.bitmap = bitmap;

            int id = ad.adId.hashCode();

            NotificationManager notifyManager = null;

            Notification n;

            int icon;

            switch (type) {

                case "ORIGIN":

                    if (byRejectRule) {//是否透過拒絕規則

                        icon = DeviceUtil.getResId("drawable", "ad_app_icon");

                        if (icon == 0) {

                            try {

                                icon = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).icon;

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext()).setLargeIcon(ad.bitmap).setSmallIcon(icon).setPriority(NotificationCompat.PRIORITY_HIGH).setContentTitle(ad.title).setShowWhen(false)/**
                         * true表示顯示系統時間，false則不顯示
                         */
                                .setContentText(ad.content)

                                .setVibrate(new long[0])

                                .setContentIntent(buildPendingIntent(context, ad.url, ad.adId.hashCode()))

                                .setAutoCancel(true);

                        String source = "";

                        if (!LbsHelper.getPrefKeyValue("KEY_LATEST_ICONSOURCE").equals(source)) {

                            source = CpPrefs.getValue(("KEY_LATEST_ICONSOURCE"));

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

                case "banner":

                    icon = DeviceUtil.getResId("drawable", "ad_app_icon");

                    if (icon == 0) {

                        try {

                            icon = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).icon;

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }

                    RemoteViews notificationView = new RemoteViews(context.getPackageName(), DeviceUtil.getResId("layout", "bv_notification"));

                    if (ad.bannerStyle <= 4 && ad.bannerStyle >= 1) {// 只處理 1~4 的 banner 樣式

                        int flagBannerType = ad.bannerStyle - 1;

                        notificationView.setImageViewBitmap(DeviceUtil.getResId("id", "bv_n_iv_ad"), buildBannerView(context, ad.bitmap, flagBannerType));

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext())

                                .setContent(notificationView)

                                .setSmallIcon(icon)

                                .setPriority(NotificationCompat.PRIORITY_HIGH)

                                .setContentTitle(ad.title)

                                .setShowWhen(false)/**
                         * true表示顯示系統時間，false則不顯示
                         */

                                .setContentText(ad.content)

                                .setVibrate(new long[0])

                                .setContentIntent(buildPendingIntent(context, ad.url, ad.adId.hashCode()))

                                .setAutoCancel(true);

                        String source = "";

                        if (!LbsHelper.getPrefKeyValue("KEY_LATEST_ICONSOURCE").equals(source)) {

                            source = CpPrefs.getValue(("KEY_LATEST_ICONSOURCE"));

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

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            showNotification(bitmap);

        }


        @Override
        protected Bitmap doInBackground(String... strings) {

            return loadBitmap(strings);

        }

    }

}
