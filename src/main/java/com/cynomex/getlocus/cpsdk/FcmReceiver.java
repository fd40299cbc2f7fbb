/*
 * Kept as one instance on the application context. onMessageReceived saves each push, stamps it,
 * and passes its data text to handleUrlPush, which acts only on "noti_test". A "banner" ad shows
 * at once. An "lbs" ad is queued on a main-looper Handler, so it exists only in memory until the
 * delay ends.
 */
package com.cynomex.getlocus.cpsdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;
import com.cynomex.getlocus.cpsdk.old.util.AdNotifier;
import com.cynomex.getlocus.cpsdk.old.util.DebugLog;
import com.cynomex.getlocus.cpsdk.payload.Payload;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes every push: its data map is {"action": type, "data": JSON text}. It is saved as a payload,
 * its type stamped in KEY_TIMESTAMP_FCM_<type>, and a "noti_test" push shows its ad.
 */
public class FcmReceiver {

    /** Banner positions by the push's "posi": the corner where the app icon sits. */
    private static final java.util.List<String> POSITIONS = Arrays.asList("lefttop", "righttop", "leftbottom", "rightbottom");

    private static FcmReceiver instance;
    private final Context context;
    /**
     * Bound to the main looper, so delayed ads show on the main thread whichever thread handled
     * the push.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FcmReceiver(Context context) {
        this.context = context;
    }

    public static FcmReceiver getInstance(Context context) {
        if (instance == null)
            instance = new FcmReceiver(context.getApplicationContext());
        return instance;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // The push is saved before any type check, so every push is stored, whether or not it is
        // "noti_test".
        Payload.parse(data).save(context);
        String type = data.get("action");
        // A push without "action" is stamped under KEY_TIMESTAMP_FCM_null, because concatenating
        // null yields "null".
        CheckinpassUtil.setTs("KEY_TIMESTAMP_FCM_" + type, data.get("data"));
        handleUrlPush(type, data.get("data"), context);
    }

    /**
     * A "noti_test" push: data.type "banner" posts its image (img, link) as a banner at posi; "lbs"
     * shows it at data.minutes of this hour when the last known location lies within the radius
     * of a point of mockjs.pt[].llr[].
     */
    public void handleUrlPush(String type, String json, Context context) {
        if (!"noti_test".equals(type))
            return;
        try {
            // The data text is itself JSON: a nested "data" object and, for "lbs", a "mockjs"
            // object.
            JSONObject push = new JSONObject(json);
            JSONObject data = push.getJSONObject("data");
            final ObjAd ad = new ObjAd();
            ad.type = 2;
            // Built from the type and the link, so two pushes with the same link get the same id.
            ad.id = type + ":" + data.optString("link");
            ad.imageUrl = data.optString("img");
            ad.clickUrl = data.optString("link");
            // Only the banner case changes this starting index.
            ad.bannerIndex = 1;
            switch (data.optString("type")) {
                case "banner":
                    // "lefttop" gives 1 and "rightbottom" gives 4; a missing or unknown posi gives
                    // -1 + 1 = 0.
                    ad.bannerIndex = POSITIONS.indexOf(data.optString("posi")) + 1;
                    AdNotifier.show(context, ad);
                    break;
                case "lbs":
                    // A missing mockjs or pt throws JSONException, which is logged below and shows
                    // no ad.
                    if (!nearAPoint(push.getJSONObject("mockjs").getJSONArray("pt")))
                        break;
                    // Counts minutes within the current hour. With minutes "45" at 10:20 the delay
                    // is 25 min, or 1,500,000 ms; at 10:50 it is -5, clamped to 0, so the ad shows
                    // at once and does not move to the next hour.
                    int minutes = Integer.parseInt(data.optString("minutes")) - Calendar.getInstance().get(Calendar.MINUTE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AdNotifier.show(FcmReceiver.this.context, ad);
                        }
                    }, Math.max(0, minutes) * 60000L);
                    break;
            }
        } catch (JSONException | NumberFormatException e) {
            DebugLog.log("handleUrlPush:" + e.getMessage());
        }
    }

    private boolean nearAPoint(JSONArray tasks) throws JSONException {
        // Returns false when there is no known location. The stored lat and lon strings are parsed
        // back into doubles.
        LbsHelper.GpsLacBean here = LbsHelper.getLacProfileBean(context);
        if (here == null)
            return false;
        float[] distance = new float[1];
        for (int i = 0; i < tasks.length(); i++) {
            JSONArray points = tasks.getJSONObject(i).getJSONArray("llr");
            for (int j = 0; j < points.length(); j++) {
                JSONObject point = points.getJSONObject(j);
                Location.distanceBetween(Double.parseDouble(here.lat), Double.parseDouble(here.lon),
                        point.getDouble("lat"), point.getDouble("lon"), distance);
                // The radius is compared in metres, as Location.distanceBetween reports them, and
                // the bound is inclusive. The first point in range ends the search.
                if (distance[0] <= point.getDouble("radius"))
                    return true;
            }
        }
        return false;
    }
}
