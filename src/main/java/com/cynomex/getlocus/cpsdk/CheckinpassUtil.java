/*
 * Gathers the helpers the rest of the core calls. One AES/CBC scheme with URL-safe Base64 wraps
 * both stored settings and outgoing text. CpPrefs keeps what getADID, setTs, initMNCDB and
 * renewTodayAlarm produce, and getMyInterceptor reads its retry limits from those same settings on
 * every request. The app lookups go through PackageManager and share appIconBean to build their
 * entries. Most members are static; an instance from getInstance is needed only to call getADID.
 */
package com.cynomex.getlocus.cpsdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The core's shared tools: push token and advertising id, the settings' encryption, timestamps,
 * broadcasts to GetLocusReceiver, installed apps and their icons, and the daily alarm renewal.
 */
public class CheckinpassUtil {

    public static boolean Enabled_notification_Vibrate = false;
    /**
     * 600000 ms is ten minutes.
     */
    public static final long KEY_WiFi_PINGTABLE_LOCKDURATION = 600000L;

    /**
     * Every call to crypt uses this key and IV pair. Text encrypted under one pair decrypts only
     * under the same pair, so changing either one leaves existing stored settings and earlier
     * CpEncrypt output unreadable.
     */
    private static final byte[] KEY = "CynoMexGetLocus!".getBytes();
    private static final byte[] IV = "GetLocusCPSDK-IV".getBytes();

    private static CheckinpassUtil instance;

    /**
     * Lazy singleton built on the first call. The context argument is not kept.
     */
    public static CheckinpassUtil getInstance(Context context) {
        if (instance == null)
            instance = new CheckinpassUtil();
        return instance;
    }

    /** Reads the advertising id off the main thread and stores it as KEY_APP_ADID. */
    public void getADID(final Context context) {
        // Runs on its own thread because AdvertisingIdClient may not be called on the main thread.
        // On any failure KEY_APP_ADID keeps whatever value it had before.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CpPrefs.setValue("KEY_APP_ADID", AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                } catch (Exception e) {
                    // no advertising id on this device
                }
            }
        }).start();
    }

    public static String getPushToken() {
        // Firebase can return null here before a token has been issued, so callers must accept
        // null.
        return FirebaseInstanceId.getInstance().getToken();
    }

    public static void threadSleepDuration(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it. The sleep itself ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The mode picks the direction. Encryption takes the UTF-8 bytes and emits Base64 with
     * URL_SAFE, NO_WRAP and NO_PADDING, so the text has no '+', '/', '=' or line breaks;
     * decryption must use the same flags. For example, 5 input bytes pad to one 16-byte block,
     * which gives 22 Base64 characters.
     */
    private static String crypt(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        if (mode == Cipher.ENCRYPT_MODE)
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), flags);
        return new String(cipher.doFinal(Base64.decode(text, flags)), "UTF-8");
    }

    /** A settings value as stored; null stays null. */
    public static String CpPrefEncrypt(String value) throws UnsupportedEncodingException {
        // Returns null for null so that an unset setting stays unset.
        if (value == null)
            return null;
        try {
            return crypt(Cipher.ENCRYPT_MODE, value);
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain value of a stored setting; throws when the stored text is not encrypted. */
    public static String CpPrefDecryptAES(String stored) throws Exception {
        // Bad Base64, a wrong block length or bad padding reach the caller as exceptions.
        return stored == null ? null : crypt(Cipher.DECRYPT_MODE, stored);
    }

    /** Encrypted text safe to put in a URL, such as the panel's admin token. */
    public static String CpEncrypt(String text) {
        // There is no null check. A null text fails inside crypt and comes out as an
        // IllegalStateException.
        try {
            return crypt(Cipher.ENCRYPT_MODE, text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text of CpEncrypt's output, or "decodeError". */
    public static String CpDecryptAES(String text) {
        // Every failure, null input included, gives the literal "decodeError", so callers compare
        // against that string instead of catching.
        try {
            return crypt(Cipher.DECRYPT_MODE, text);
        } catch (Exception e) {
            return "decodeError";
        }
    }

    /** Stores "date time|message" under key, the form that CpPrefs.getKeyValues("timestamp") lists. */
    public static void setTs(String key, String message) {
        // The date part uses the device's default locale and format, so its form differs between
        // devices.
        CpPrefs.setValue(key, SimpleDateFormat.getDateTimeInstance().format(new Date()) + "|" + message);
    }

    /** Sends action with extras to the SDK's own receivers. */
    public static void SendCPBroadcast(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        // Restricting the intent to this package means only this app's receivers get it.
        intent.setPackage(context.getPackageName());
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /** Reports a setting whose value outgrew KEY_DB_CPPREF_MAXVALUELENGTH to the log server. */
    public static void doCpPrefSizeCheck(Context context, String url, String key, String value) {
        // The report holds the key, the value's length (0 for null) and the configured maximum as
        // text. It goes out under the tag "CPPREF SIZE CHECK", and the answer is expected back as
        // ACTION_URL_RESPONSE.
        Map<String, String> report = new HashMap<>();
        report.put("key", key);
        report.put("length", (value == null ? 0 : value.length()) + "");
        report.put("max", LbsHelper.getPrefKeyValue("KEY_DB_CPPREF_MAXVALUELENGTH"));
        LbsHelper.RequestBean bean = LbsHelper.getRequestBean(context, "CPPREF SIZE CHECK", LbsHelper.getTTLBean().device_str, report);
        GetLocusReceiverService.doURLRequest(context, "", url, "doURLRequest", "CPPREF SIZE CHECK", "ACTION_URL_RESPONSE", key, bean);
    }

    /** The apps the user installed, with their labels. */
    public static ArrayList<LbsHelper.AppIconBean> getAppBeanList(Context context) {
        PackageManager manager = context.getPackageManager();
        ArrayList<LbsHelper.AppIconBean> apps = new ArrayList<>();
        for (ApplicationInfo info : manager.getInstalledApplications(0)) {
            // Skips every app flagged FLAG_SYSTEM, which includes updated system apps, since they
            // keep that flag.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;
            apps.add(appIconBean(manager, info));
        }
        return apps;
    }

    /**
     * Shared by both app lists so that each entry is built the same way.
     */
    private static LbsHelper.AppIconBean appIconBean(PackageManager manager, ApplicationInfo info) {
        LbsHelper.AppIconBean bean = new LbsHelper.AppIconBean();
        bean.packageName = info.packageName;
        bean.label = manager.getApplicationLabel(info).toString();
        return bean;
    }

    /** The installed apps among the comma-separated package names, by package name. */
    public static Map<String, LbsHelper.AppIconBean> getAppIconList(Context context, String packageNames) {
        Map<String, LbsHelper.AppIconBean> apps = new HashMap<>();
        PackageManager manager = context.getPackageManager();
        // Names are not trimmed, so " com.a" with a leading space never matches. Duplicates
        // collapse into one map key, and a null string throws.
        for (String packageName : packageNames.split(",")) {
            try {
                apps.put(packageName, appIconBean(manager, manager.getApplicationInfo(packageName, 0)));
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return apps;
    }

    /** An installed app's icon at width x height, or null when the app is not installed. */
    public static Bitmap getPkgIcon(String packageName, Context context, int width, int height) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
            // Draws the icon into a fresh bitmap, stretched to exactly width x height whatever its
            // own shape. A width or height of 0 makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, width, height);
            icon.draw(new Canvas(bitmap));
            return bitmap;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Bitmap resizeBitmapFitXY(int width, int height, Bitmap bitmap) {
        // Does not keep the aspect ratio. The true flag turns on filtering while scaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** A field of the current time, such as Calendar.HOUR_OF_DAY (11) or Calendar.MINUTE (12). */
    public static int getCurrentTimeField(int field) {
        // Builds a new Calendar on each call, in the default time zone.
        return Calendar.getInstance().get(field);
    }

    public static boolean hasCurrentServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            // Matches the full class name, as given by Class.getName().
            if (service.service.getClassName().equals(serviceClassName))
                return true;
        }
        return false;
    }

    /** Stores each carrier's area table of KEY_CELL_MNC_VALUE as KEY_CELL_MNC_<code>, then marks it ready. */
    public static void initMNCDB() {
        try {
            // Expects an array of {"key","value"} objects; for example, key "123" is stored as
            // KEY_CELL_MNC_123. An empty or malformed setting goes straight to the catch.
            JSONArray tables = new JSONArray(LbsHelper.getPrefKeyValue("KEY_CELL_MNC_VALUE"));
            for (int i = 0; i < tables.length(); i++) {
                JSONObject table = tables.getJSONObject(i);
                CpPrefs.setValue("KEY_CELL_MNC_" + table.getString("key"), table.getString("value"));
            }
            CpPrefs.setValue("KEY_CELL_MNC_ISREADY", "true");
        } catch (Exception e) {
            // A failure partway clears the ready flag, although tables written before it stay
            // stored.
            CpPrefs.setValue("KEY_CELL_MNC_ISREADY", "");
        }
    }

    /** Once a day: sets the service-alive alarm again and marks the day in KEY_CHECK_ISTODAYALARMRENEW. */
    public static void renewTodayAlarm(Context context) {
        // Formatted with Locale.US so that the stored day compares the same way every time. The
        // first call of a calendar day renews the alarm, and later calls that day return early.
        String today = new SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US).format(new Date());
        if (today.equals(LbsHelper.getPrefKeyValue("KEY_CHECK_ISTODAYALARMRENEW")))
            return;
        CpAlarmHandler.getInstance(context).setServiceAliveRepeater();
        // The day is marked only after the alarm has been set, so if setting it throws, the next
        // call tries again.
        CpPrefs.setValue("KEY_CHECK_ISTODAYALARMRENEW", today);
        setTs("KEY_TIMESTAMP_ALARM_RENEW", today);
    }

    /** Retries a server error up to KEY_URL_MAXTRYCOUNT times, KEY_URL_ETRY_BACKOFFDELAY ms apart. */
    public static Interceptor getMyInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The limits are read on every request, so changed settings apply without
                // rebuilding the client. An unset or non-numeric value falls back to 3 tries and
                // 3000 ms.
                int tries = parse(LbsHelper.getPrefKeyValue("KEY_URL_MAXTRYCOUNT"), 3);
                long delay = parse(LbsHelper.getPrefKeyValue("KEY_URL_ETRY_BACKOFFDELAY"), 3000);
                Response response = chain.proceed(chain.request());
                // The count includes the first call. With 3 tries, a persistent 503 gets two
                // retries with a 3 s pause before each. Only codes of 500 and above are retried;
                // an IOException propagates at once, and 0 or 1 tries means no retry.
                for (int i = 1; i < tries && response.code() >= 500; i++) {
                    // Closes the failed response before retrying so its connection is released.
                    response.close();
                    // Sleeps on the caller's thread, which blocks that thread for the whole delay.
                    threadSleepDuration(delay);
                    response = chain.proceed(chain.request());
                }
                return response;
            }
        };
    }

    private static int parse(String value, int defValue) {
        try {
            // Values outside the int range also fall back to the default. The delay is widened to
            // long by the caller.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static LbaTaskBean getLBATaskBean(String id, String name, String alarmtype, String starttime, String interval,
                                             String dis_start, String weekdays, String hours, String minutes) {
        // Copies the fields without checking them; setLbaTask parses them later.
        LbaTaskBean bean = new LbaTaskBean();
        bean.id = id;
        bean.name = name;
        bean.alarmtype = alarmtype;
        bean.starttime = starttime;
        bean.interval = interval;
        bean.dis_start = dis_start;
        bean.weekdays = weekdays;
        bean.hours = hours;
        bean.minutes = minutes;
        return bean;
    }

    /**
     * A location-based alarm task: from starttime ("yyyy/MM/dd HH:mm:ss") on, every interval ms, it
     * runs on the listed weekdays (Calendar.DAY_OF_WEEK), hours and minute range ("from,to").
     */
    public static class LbaTaskBean implements Serializable {
        /**
         * Used as the alarm's request code, so it must be an integer and unique per task. A second
         * task with the same id replaces the first one's alarm.
         */
        public String id;
        public String name;
        /**
         * "wakeup" selects RTC_WAKEUP; any other value selects RTC.
         */
        public String alarmtype;
        public String starttime;
        /**
         * Milliseconds, parsed as a long.
         */
        public String interval;
        public String dis_start;
        public String weekdays;
        public String hours;
        /**
         * Only the first and last entries bound the range.
         */
        public String minutes;
    }
}
