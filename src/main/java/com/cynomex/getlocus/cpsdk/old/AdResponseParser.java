/*
 * Turns a placement, zone and key into an ad request URL, and turns a JSON ad response into an
 * ObjAd. buildUrl needs the Context, which is held only weakly. The two static parsers read the
 * same response fields. Every field that is missing gets a default, and only malformed JSON or a
 * null response yields null. parseAdWithPushId also records a push id and appends it to the click
 * link.
 */
package com.cynomex.getlocus.cpsdk.old;

import android.content.Context;

import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AdResponseParser {
	public String placement;
	private String zone;
	private String key;
	private AdRequestParams mAdSettings;
	/**
	 * Weak, so a parser kept by a long-lived view does not hold the Activity alive.
	 */
	private WeakReference<Context> contextRef;

	public AdResponseParser(Context context, String placement, String zone, String key, AdRequestParams settings) {
		this.contextRef = new WeakReference<Context>(context);
		this.placement = placement;
		this.zone = zone;
		this.key = key;
		this.mAdSettings = settings;
	}

	public String buildUrl() {
		// If the Context has been collected, the method returns null and no URL is built.
		Context context = contextRef.get();
		if (context == null)
			return null;
		return SdkUtils.baseUrl
				+ SdkUtils.buildQuery(context, placement, zone, key, mAdSettings);
	}

	/**
	 * Fields that are absent or of the wrong type fall back to their defaults: -1 for type, 1 for
	 * bannerIndex and "" for the strings. Only a response that is not a JSON object makes new
	 * JSONObject throw, and that gives null.
	 */
	public static ObjAd parseAd(String res) {
		if (res == null) {
			return null;
		}
		ObjAd ad = new ObjAd();
		try {
			JSONObject object = new JSONObject(res);
			ad.type = object.optInt("ad_type", -1);
			ad.id = object.optString("ad_id", "");
			ad.sid = object.optString("sid", "");
			ad.clickUrl = object.optString("ad_link", "");
			ad.imageUrl = object.optString("ad_icon", "");
			try {
				ad.bannerIndex = object.optInt("cynomex_app_position", 1);
			} catch (Exception e) {
				ad.bannerIndex = 1;
			}
			ad.reason = object.optString("reason", "");
			ad.title = object.optString("ad_title", "");
			ad.contentText = object.optString("ad_body", "");
			ad.shareLink = object.optString("bv_share_link", "");
			ad.trackImp = object.optString("track_imp", "");
			return ad;
		} catch (JSONException e) {
			return null;
		}

	}

	/**
	 * Same field mapping as parseAd. The difference is that a non-empty pushId is stored on the ad
	 * and appended to a non-empty click link.
	 */
	public static ObjAd parseAdWithPushId(String res, String pushId) {
		if (res == null) {
			return null;
		}
		ObjAd ad = new ObjAd();
		if (!pushId.equals(""))
			ad.pushId = pushId;
		try {
			JSONObject object = new JSONObject(res);
			ad.type = object.optInt("ad_type", -1);
			ad.id = object.optString("ad_id", "");
			ad.sid = object.optString("sid", "");
			ad.clickUrl = object.optString("ad_link", "");
			ad.imageUrl = object.optString("ad_icon", "");
			// An empty link stays empty. For example, link L with pushId "7" becomes "L?pushid=7",
			// and the pushId is appended even when it is "".
			if (!ad.clickUrl.equals(""))
				ad.clickUrl = ad.clickUrl + "?pushid=" + pushId;
			try {
				ad.bannerIndex = object.optInt("cynomex_app_position", 1);
			} catch (Exception e) {
				ad.bannerIndex = 1;
			}
			ad.reason = object.optString("reason", "");
			ad.title = object.optString("ad_title", "");
			ad.contentText = object.optString("ad_body", "");
			ad.shareLink = object.optString("bv_share_link", "");
			ad.trackImp = object.optString("track_imp", "");
			return ad;
		} catch (JSONException e) {
			return null;
		}

	}

}
