/*
 * Static helpers read settings through getPrefKeyValue, which turns unset values into "", so
 * callers compare and concatenate strings without null checks. They build snapshots of the device,
 * the cell network and the last location. getRequestBean builds the request body with plain JSON
 * data, which getEncryptedRequestBean may replace with CpEncrypt output. getServiceMaintainBean
 * resets its start counters as hours, days and months roll over.
 */
package com.cynomex.getlocus.cpsdk.lbs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.cynomex.getlocus.cpsdk.CheckinpassUtil;
import com.cynomex.getlocus.cpsdk.CpPrefs;
import com.google.gson.Gson;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Location, device and request helpers of the SDK's core, and the beans that travel with them.
 */
public class LbsHelper {

    /** A setting's value, or "" when it is not set. */
    public static String getPrefKeyValue(String key) {
        String value = CpPrefs.getValue(key);
        // Returning "" lets callers use equals and fall back from parse failures safely.
        return value != null ? value : "";
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** A connected network of any kind, or of Wi-Fi only when type is "wifi". */
    public static boolean hasInternetConnection(Context context, String type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network info when no network is up. Any type other than "wifi", null
        // included, accepts every connected network; "wifi" on mobile data returns false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        return !"wifi".equals(type) || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static BetaDeviceInfoBean getBetaDeviceInfo(String title, String pushToken, Context context) {
        // Setting-based fields are "" when unset, and pushToken may be null.
        BetaDeviceInfoBean bean = new BetaDeviceInfoBean();
        bean.title = title;
        bean.push_token = pushToken;
        bean.device_id = getPrefKeyValue("KEY_DEVICE_ID");
        bean.brand = Build.BRAND;
        bean.model = Build.MODEL;
        bean.os_version = Build.VERSION.RELEASE;
        bean.package_name = context.getPackageName();
        bean.app_key = getPrefKeyValue("KEY_APP_KEY");
        bean.adid = getPrefKeyValue("KEY_APP_ADID");
        bean.sdk_version = getPrefKeyValue("KEY_APP_SDK_VERSION");
        bean.pref_version = getPrefKeyValue("KEY_CPPREF_VER");
        return bean;
    }

    public static CellBean getCellBean(Context context) {
        // getDataNetworkType needs API 24 and the READ_PHONE_STATE permission.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CellBean bean = new CellBean();
        bean.carrier = manager.getNetworkOperatorName();
        // The numeric MCC+MNC code, which is empty when not registered to a network.
        bean.operator = manager.getNetworkOperator();
        bean.typename = networkTypeName(manager.getDataNetworkType());
        return bean;
    }

    /**
     * Groups radio types into families. Types not listed, such as 1xRTT or EHRPD, give "UNKNOWN".
     */
    private static String networkTypeName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "WCDMA";
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "GSM";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * The last known location (GPS first, then network) and its level: 1 for an accuracy within
     * 50 m up to 5 beyond 1 km; null without the permission or a fix.
     */
    public static GpsLacBean getLacProfileBean(Context context) {
        // Either the fine or the coarse permission is enough.
        if (!hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION))
            return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Tries GPS first and asks the network provider only when GPS has no fix. A
        // SecurityException counts as no fix.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                location = null;
            }
            if (location != null)
                break;
        }
        if (location == null)
            return null;
        GpsLacBean bean = new GpsLacBean();
        // Stored as Double text, which FcmReceiver parses back into numbers.
        bean.lat = location.getLatitude() + "";
        bean.lon = location.getLongitude() + "";
        bean.gps = bean.lat + "," + bean.lon;
        bean.provider = location.getProvider();
        bean.accuracy = location.getAccuracy() + "";
        float accuracy = location.getAccuracy();
        // An accuracy of 75 m gives "2", 1000 m gives "4" and 1000.5 m gives "5". A location with
        // no accuracy reports 0 and gets "1".
        bean.gpslevel = accuracy <= 50 ? "1" : accuracy <= 100 ? "2" : accuracy <= 300 ? "3" : accuracy <= 1000 ? "4" : "5";
        // The time of the fix, not of this call, in the device's time zone.
        bean.time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
        return bean;
    }

    /** The request body the log server takes; with KEY_DB_SECURITY "true" the data goes encrypted. */
    public static RequestBean getEncryptedRequestBean(Context context, Object bean, String beanAction) {
        RequestBean requestBean = getRequestBean(context, beanAction, getTTLBean().device_str, bean);
        // Only the exact text "true" turns encryption on; "TRUE" or an unset value leaves data as
        // plain JSON.
        if (getPrefKeyValue("KEY_DB_SECURITY").equals("true")) {
            requestBean.data = CheckinpassUtil.CpEncrypt(new Gson().toJson(bean));
            requestBean.encrypted = true;
        }
        return requestBean;
    }

    public static RequestBean getRequestBean(Context context, String action, String deviceStr, Object bean) {
        RequestBean requestBean = new RequestBean();
        requestBean.action = action;
        requestBean.device_str = deviceStr;
        requestBean.app_key = getPrefKeyValue("KEY_APP_KEY");
        requestBean.package_name = context.getPackageName();
        // Milliseconds since the epoch, as text.
        requestBean.ts = System.currentTimeMillis() + "";
        requestBean.data = new Gson().toJson(bean);
        return requestBean;
    }

    /** Who is asking: the device string "brand|model|device id" with the time of the request. */
    public static TTLBean getTTLBean() {
        TTLBean bean = new TTLBean();
        // Unset parts leave empty segments, so with none of the three set the result is "||".
        bean.device_str = getPrefKeyValue("KEY_DEVICE_BRAND") + "|" + getPrefKeyValue("KEY_DEVICE_MODEL") + "|"
                + getPrefKeyValue("KEY_DEVICE_ID");
        bean.ts = System.currentTimeMillis() + "";
        return bean;
    }

    /**
     * The service start counters stored as JSON; each counter starts again at 0 when its hour, day
     * or month has passed.
     */
    public static ServiceMaintainBean getServiceMaintainBean(String json) {
        ServiceMaintainBean bean = null;
        try {
            // Malformed JSON throws and empty text gives null from Gson; either way a fresh bean
            // follows.
            bean = new Gson().fromJson(json, ServiceMaintainBean.class);
        } catch (Exception e) {
            bean = null;
        }
        if (bean == null)
            bean = new ServiceMaintainBean();
        // now holds ten digits: the first 6 name the month, the first 8 the day, and all ten the
        // hour.
        String now = new SimpleDateFormat("yyyyMMddHH", Locale.US).format(new Date());
        // The checks are independent. A bean from an earlier hour of the same day resets only
        // hourtimes, while a new month resets all three counters.
        if (!now.substring(0, 6).equals(bean.month)) {
            bean.month = now.substring(0, 6);
            bean.monthtimes = "0";
        }
        if (!now.substring(0, 8).equals(bean.day)) {
            bean.day = now.substring(0, 8);
            bean.daytimes = "0";
        }
        if (!now.equals(bean.hour)) {
            bean.hour = now;
            bean.hourtimes = "0";
        }
        return bean;
    }

    public static class PrefEntry {
        public String key;
        public String value;
    }

    public static class BetaDeviceInfoBean implements Serializable {
        public String title;
        public String push_token;
        public String device_id;
        public String brand;
        public String model;
        public String os_version;
        public String package_name;
        public String app_key;
        public String adid;
        public String sdk_version;
        public String pref_version;
    }

    public static class CellBean {
        public String typename;
        public String carrier;
        public String operator;
    }

    public static class GpsLacBean {
        public String gpslevel;
        public String gps;
        public String lat;
        public String lon;
        public String accuracy;
        public String provider;
        public String time;
    }

    /**
     * data holds plain JSON, or CpEncrypt output when encrypted is true.
     */
    public static class RequestBean implements Serializable {
        public String action;
        public String device_str;
        public String app_key;
        public String package_name;
        public String ts;
        public String payload;
        public String data;
        public boolean encrypted;
    }

    public static class TTLBean {
        public String device_str;
        public String ts;
    }

    public static class ServiceMaintainBean {
        /**
         * Holds the full ten-digit hour stamp, not just the hour.
         */
        public String hour;
        public String day;
        public String month;
        public String hourtimes = "0";
        public String daytimes = "0";
        public String monthtimes = "0";
    }

    /** What doURLRequest hands GetLocusIntentService. */
    public static class ActionCallBean implements Serializable {
        public String url;
        public String GetLocusIntentService_Action;
        public String Bean_Action;
        public String BroadcastReceiver_Action;
        public String rType;
        public String msg;
        public Object bean;
    }

    /** A server's answer as broadcast to the receivers. */
    public static class HttpResponseBean implements Serializable {
        public String url;
        /**
         * -1 when the request got no response at all.
         */
        public int code;
        public String body;
        public String msg;
    }

    public static class AppIconBean implements Serializable {
        public String packageName;
        public String label;
    }
}
