/*
 * Holds what an ad request needs and turns a server reply into an ObjAd. buildUrl appends to the
 * base URL the query that SdkUtils builds from the placement, app key, device id and extra params.
 * The two static parsers read the same JSON fields, and the push variant also tags the ad and its
 * click link with a push id.
 */
package com.cynomex.getlocus.cpsdk.old;

import android.content.Context;

import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequest {


    /**
     * Held weakly so a request does not keep its context alive; buildUrl returns null once it has
     * been collected.
     */
    private WeakReference<Context> contextRef;
    private AdRequestParams params;
    public String placementId;
    private String appKey;
    private String deviceId;

    public AdRequest(Context context, String placementId, String appKey, AdRequestParams params) {
        this.contextRef = new WeakReference<Context>(context);
        this.placementId = placementId;
        this.appKey = appKey;
        // The device id is read once here, so every URL built later reuses it.
        this.deviceId = SdkUtils.getDeviceId(context);
        this.params = params;
    }

    public String buildUrl() {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        StringBuilder url = new StringBuilder(SdkUtils.baseUrl);
        return  url
                .append(SdkUtils.buildQuery(context, placementId, appKey, deviceId, this.params)).toString();
    }

    /**
     * Returns null for null input or for text that is not a JSON object; missing fields fall back
     * to empty strings, -1 for the type and 1 for the banner index.
     */
    public static ObjAd parseAd(String result) {
        if (result == null)
            return null;

        ObjAd ad = new ObjAd();
        try {
            JSONObject json = new JSONObject(result);
            ad.type = json.optInt("ad_type", -1);
            ad.id = json.optString("ad_id", "");
            ad.sid = json.optString("sid", "");

            ad.clickUrl = json.optString("ad_link", "");
            ad.imageUrl = json.optString("ad_icon", "");
            ad.nativeBody = json.optString("ad_native_body","");
            try { ad.bannerIndex = json.optInt("cynomex_app_position", 1); } catch (Exception e) { ad.bannerIndex = 1; }
            ad.reason = json.optString("reason", "");
            ad.title = json.optString("ad_title", "");
            ad.contentText = json.optString("ad_body", "");
            ad.shareLink = json.optString("bv_share_link", "");
            ad.trackImp = json.optString("track_imp", "");

            ad.impTrackingUrls = new ArrayList<String>();
            try {
                // getString gives the field's text whether it holds an array or a string that
                // contains one, and that text is parsed as an array; if the field is absent or
                // malformed, the list stays empty rather than failing the whole parse.
                JSONArray jsonArray = new JSONArray(json.getString("imps_tracking_url"));
                for(int i = 0; i < jsonArray.length(); i++)
                    ad.impTrackingUrls.add(jsonArray.getString(i));
            } catch (Exception e) {
            }
            ad.cynomexImp = json.optString("cynomex_imp", "");

            return ad;
        } catch (JSONException e) {
            return null;
        }
    }



    /**
     * pushId must not be null, since equals is called on it; an empty one leaves ad.pushId unset.
     */
    public static ObjAd parseAdWithPush(String result, String pushId) {
        if (result == null)
            return null;

        ObjAd ad = new ObjAd();
        if(!pushId.equals(""))
            ad.pushId = pushId;
        try {
            JSONObject json = new JSONObject(result);
            ad.type = json.optInt("ad_type", -1);
            ad.id = json.optString("ad_id", "");
            ad.sid = json.optString("sid", "");

            ad.clickUrl = json.optString("ad_link", "");
            ad.imageUrl = json.optString("ad_icon", "");
            // The push id is appended as a query string to any non-empty link, e.g. link "L" with
            // push id "7" becomes "L?pushid=7"; an empty push id still appends "?pushid=".
            if (!ad.clickUrl.equals(""))
                ad.clickUrl = ad.clickUrl + "?pushid=" + pushId;
            try { ad.bannerIndex = json.optInt("cynomex_app_position", 1); } catch (Exception e) { ad.bannerIndex = 1; }
            ad.reason = json.optString("reason", "");
            ad.title = json.optString("ad_title", "");
            ad.contentText = json.optString("ad_body", "");
            ad.nativeBody = json.optString("ad_native_body","");
            ad.shareLink = json.optString("bv_share_link", "");
            ad.trackImp = json.optString("track_imp", "");

            ad.impTrackingUrls = new ArrayList<String>();
            try {
                JSONArray jsonArray = new JSONArray(json.getString("imps_tracking_url"));
                for(int i = 0; i < jsonArray.length(); i++)
                    ad.impTrackingUrls.add(jsonArray.getString(i));
            } catch (Exception e) {
            }
            ad.cynomexImp = json.optString("cynomex_imp", "");

            return ad;
        } catch (JSONException e) {
            return null;
        }
    }


}
