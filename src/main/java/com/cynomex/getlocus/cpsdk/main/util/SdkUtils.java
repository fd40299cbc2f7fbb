/*
 * Static helpers used across the SDK: reflective resource lookup, the device id, dp-to-pixel maths
 * over a fixed table of banner sizes, ad request query building, placeholder bitmaps, the
 * notification channel and flattening JSON into string maps. No method keeps state between calls,
 * apart from the channel registered with the system.
 */
package com.cynomex.getlocus.cpsdk.main.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import com.cynomex.getlocus.cpsdk.CheckinpassUtil;
import com.cynomex.getlocus.cpsdk.main.data.AdConfig;
import com.cynomex.getlocus.cpsdk.old.AdRequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Device, resource and request helpers shared by the old (banner, notification) and main parts.
 */
public class SdkUtils {

    public static boolean debug = false;

    /** Ad request and click tracking endpoints of the ad server. */
    public static String baseUrl = "https://g.api.vendor.example/android/request/ad_banner";
    public static String clickUrl = "https://g.api.vendor.example/android/request/ad_click";

    /** Banner sizes in dp, indexed by an ad view's adSize. */
    private static final int[][] AD_SIZES = {{320, 50}, {300, 250}, {468, 60}, {728, 90}};

    /** Resource id of this SDK's resource by type and name ("layout", "bv_notification"), 0 when absent. */
    public static int getResourceId(String type, String name) {
        try {
            // Resolves the generated R inner class for the type by name and reads its static int
            // field, so a missing class or field, or any other reflection failure, yields 0.
            return Class.forName("com.cynomex.getlocus.cpsdk.R$" + type).getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Identical to getDeviceId; there is no separate user identifier.
     */
    public static String getUserId(Context context) {
        return getDeviceId(context);
    }

    public static double getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int toPixels(int dp, double density) {
        // Adding 0.5 before truncating rounds to nearest: 50 dp at density 2.625 is 131.25, plus
        // 0.5 is 131.75, which truncates to 131.
        return (int) (dp * density + 0.5);
    }

    public static int widthOf(int adSize) {
        // The modulo wraps indexes past the end of the table: adSize 1 gives 300 wide, and adSize
        // 5 also maps to index 1.
        return AD_SIZES[adSize % AD_SIZES.length][0];
    }

    public static int heightOf(int adSize) {
        return AD_SIZES[adSize % AD_SIZES.length][1];
    }

    /** "?placement_id=..&app_key=..&device_id=.." followed by the request's own parameters. */
    public static String buildQuery(Context context, String placementId, String appKey, String deviceId,
                                    AdRequestParams params) {
        // A LinkedHashMap keeps the standard keys first; a request parameter with the same name
        // replaces the value but keeps the key's original position.
        Map<String, String> query = new java.util.LinkedHashMap<>();
        query.put("placement_id", placementId);
        query.put("app_key", appKey);
        query.put("device_id", deviceId);
        if (params != null)
            query.putAll(params);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            // The first pair gets '?' and later ones '&'; keys are appended raw while values are
            // URL-encoded, with null sent as empty.
            sb.append(sb.length() == 0 ? "?" : "&").append(entry.getKey()).append("=");
            try {
                sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    /** The stand-in image for an ad whose own image is missing or too narrow. */
    public static Bitmap createDefaultBitmap(Context context, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills every pixel of the new width-by-height bitmap with one solid colour.
        bitmap.eraseColor(Color.parseColor("#ff6600"));
        return bitmap;
    }

    public static Bitmap getAppIconBitmap(Context context, int width, int height) {
        return CheckinpassUtil.getPkgIcon(context.getPackageName(), context, width, height);
    }

    /** The ad channel's id where the platform needs channels (Android 8+), else "". */
    public static String createNotificationChannelId(Context context) {
        // Before Android 8 there are no channels, so callers get an empty id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return "";
        // On Android 8 and later, the channel must be registered with the system before a
        // notification is posted on this id.
        NotificationChannel channel = new NotificationChannel(AdConfig.channelId, AdConfig.pushTag,
                NotificationManager.IMPORTANCE_HIGH);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return AdConfig.channelId;
    }

    public static HashMap<String, String> jsonToMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns non-string values into their text form, so numbers and nested
            // objects arrive as strings.
            map.put(key, json.optString(key));
        }
        return map;
    }

    public static String getMapValue(Map<String, String> map, String key, String defValue) {
        String value = map.get(key);
        // Only a missing key or a null value falls back to the default; an empty string is
        // returned as is.
        return value != null ? value : defValue;
    }
}
