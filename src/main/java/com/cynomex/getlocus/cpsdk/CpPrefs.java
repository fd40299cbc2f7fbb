/*
 * Keeps the SDK's settings as strings in the app's default SharedPreferences, each under a CP2017_
 * prefix, and encrypts the values whose names appear in a fixed list. init must run first, because
 * it opens the single store and editor that getValue and setValue share. When the stored
 * KEY_CPPREF_VER differs from the build version passed in, init writes every default and then
 * hands an init request to GetLocusReceiverService. getKeyValues reads named groups of keys back
 * for reporting and filters the timestamp group by age. checkValueSizes reports an oversized core
 * value, and updateAccessPermissions refreshes the permission snapshot that init first took.
 */
package com.cynomex.getlocus.cpsdk;

import android.Manifest.permission;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.cynomex.getlocus.cpsdk.old.util.DebugLog;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;


/**
 * All state is static, so one store and one editor serve every caller in the process, and nothing
 * here works until init has set them.
 */
public class CpPrefs {
    //APP tag
    private static final String TAG = CpPrefs.class.getSimpleName() ;

    //CP Preference key
    private static String deviceKeys ="KEY_DEVICE_TAG,KEY_DEVICE_ID,KEY_DEVICE_BRAND,KEY_DEVICE_MODEL,KEY_DEVICE_PUSH_GROUP,KEY_DEVICE_PUSH_TOKEN";
    /**
     * Each group list is one comma-separated string that getKeyValues splits on commas. The names
     * must match the names given to setValue exactly, without the CP2017_ prefix, or the lookup
     * reads a different stored key.
     */
    private static String appKeys = "KEY_APP_FCMAPIKEY,KEY_APP_LBIVERSION,KEY_APP_BuildVERSION_NAME,KEY_APP_GoogleApiAvailability,KEY_APP_DOWNLOADLIST,KEY_APP_PACKAGENAME,KEY_APP_ADID,KEY_APP_KEY,KEY_APP_SDK_VERSION,KEY_APP_BuildVERSION_RELEASE,KEY_APP_BuildVERSION_SDKINT,KEY_APP_BuildVERSION_VERSIONCODES,KEY_APP_LOGABLE";
    private static String wifiKeys = "KEY_WiFi_INTERFACE,KEY_WiFi_MAC,KEY_WiFi_ENABLED,KEY_WiFi_WiFiZoneApList,KEY_WiFi_WiFiZoneDeviceList,KEY_WiFi_WiFiZoneApSSIDList,KEY_WiFi_PINGTABLE_LOCKDURATION";
    private static String bleKeys ="KEY_BLE_MAC,KEY_BLE_NAME,KEY_BLE_ENABLED";
    private static String gpsKeys ="KEY_GPS_LAT,KEY_GPS_LON,KEY_GPS_ENABLED,KEY_GPS_LATEST_TIME,KEY_GPS_LATEST_SPEED,KEY_GPS_LATEST_ACCURANCY,KEY_GPS_LATEST_LATLON,KEY_GPS_LATEST_DUMMYLACCITY_POINTLATLON,KEY_GPS_LATEST_DUMMYLACCITY_POINTNAME";
    private static String cellKeys ="KEY_CELL_LAC,KEY_CELL_CI,KEY_CELL_CITY,KEY_CELL_CARRIER,KEY_CELL_TYPE,KEY_CELL_MCC,KEY_CELL_MNC,KEY_CELL_COUNTRY,KEY_CELL_ENABLED,KEY_CELL_TYPENAME,KEY_CELL_MNC_LIST,KEY_CELL_MNC_VALUE,KEY_CELL_MNC_ISREADY,KEY_CELL_MCC_VALUE,KEY_CELL_CARRIER_LIST,KEY_CELL_CARRIER_VALUE,KEY_CELL_CARRIER_ISREADY,KEY_CELL_DUMMYPOINT_VALUE";
    /**
     * Holds ten of the eleven permission keys that init and updateAccessPermissions write.
     * KEY_ACCESS_READ_PHONE_STATE is not listed, so the access group never returns it.
     */
    private static String accessKeys ="KEY_ACCESS_CHANGE_WIFI_STATE,KEY_ACCESS_COARSE_LOCATION,KEY_ACCESS_FINE_LOCATION,KEY_ACCESS_NETWORK_STATE,KEY_ACCESS_WIFI_STATE,KEY_ACCESS_RECEIVE_BOOT_COMPLETED,KEY_ACCESS_WAKE_LOCK,KEY_ACCESS_VIBRATE,KEY_ACCESS_BLUETOOTH,KEY_ACCESS_BLUETOOTH_ADMIN";
    private static String dbKeys ="KEY_DB_SECURITY,KEY_DB_SHOWMSGJSON,KEY_DB_CPPREF_MAXVALUELENGTH,KEY_DB_MaxTableRecords,KEY_DB_MaxTableLetters,KEY_DB_TableLogWriteBackTheadSleepDuration";
    /**
     * Besides forming its own group, this list is appended to encryptedKeys, so every URL and the
     * version value named here are stored encrypted. It must stay declared above encryptedKeys,
     * because static fields are initialised in text order.
     */
    private static String cpKeys ="KEY_CPAPI_LOG_PUSHTAGSPATH_CB,KEY_CPAPI_LOG_AIMAPPATH_CB,KEY_CPAPI_LOG_AIMAPPATH,KEY_CPPREF_VER,KEY_CPHOST,KEY_CPAPI_LOG_GENERAL,KEY_CPAPI_LOG_ADREQUEST,KEY_CPAPI_LOG_TEST,KEY_CPAPI_INIT";
    private static String alarmKeys ="KEY_ALARM_ACTIVELIST,KEY_Alarm_ServiceAliveRepeater,KEY_ALARM_ACTIVEIDLIST,KEY_ALARM_LBATASKLIST";
    private static String powerKeys ="KEY_Power_WakeLockDuration";
    private static String latestKeys = "KEY_LATEST_SCREENON,KEY_LATEST_POWERON,KEY_LATEST_WIFION,KEY_LATEST_GPSON,KEY_LATEST_BLUETOOTHON,KEY_LATEST_SERVICEDEAD,KEY_LATEST_CELL_LAC,KEY_LATEST_GPS_LAC,KEY_LATEST_ADID,KEY_LATEST_ADTYPE,KEY_LATEST_LBSTASKLIST,KEY_LATEST_ICONSOURCE";
    private static String timerangeKeys ="KEY_TIMESTAMP_FCM_ota_push_global_mock,KEY_TIMESTAMP_FCM_ota_push_global,KEY_TIMERANGE_AD_GLOBAL,KEY_TIMERANGE_AD_LBS,KEY_TIMERANGE_CELL_CARRIERCHANGE,KEY_TIMERANGE_LAC_WIFI,KEY_TIMERANGE_LAC_GPS,KEY_TIMERANGE_LAC_CELL,KEY_TIMERANGE_BLE,KEY_TIMERANGE_TTL_REPORTTIME,KEY_TIMERANGE_TTL_CLEANTIME";
    private static String checkKeys = "KEY_CHECK_ISSERVICESTARTENHANCE,KEY_CHECK_LOGTIME,KEY_CHECK_ISMACUPLOAD,KEY_CHECK_ISTOKENUPLOAD,KEY_CHECK_ISTOKENCHANGE,KEY_CHECK_ISTODAYALARMRENEW,KEY_CHECK_ISLBAINIT";
    private static String lockKeys = "KEY_LOCK_TESTMODE,KEY_LOCK_IV,KEY_LOCK_KEY,KEY_LOCK_KEYHASH";
    private static String tokenKeys = "KEY_TOKEN_DURATION";
    /**
     * getKeyValues treats this group specially. Each value is expected to be a formatted
     * date-time, then a '|', then an optional message, and only recent entries are returned.
     */
    private static String timestampKeys ="KEY_TIMESTAMP_GLOBALPUSH_MOCK,KEY_TIMESTAMP_GLOBALPUSH,KEY_TIMESTAMP_ALARM_GLOBALPUSH_MOCK,KEY_TIMESTAMP_FCM_pushtags_update,KEY_TIMESTAMP_FCM_pushlocus_ota_ad,KEY_TIMESTAMP_FCM_pushlocus_alarm_ad,KEY_TIMESTAMP_FCM_APPLIST,KEY_TIMESTAMP_ALARM_LBSPRETEST,KEY_TIMESTAMP_ADLACLEVEL,KEY_TIMESTAMP_AD_RESLOCATOR,KEY_TIMESTAMP_DBUPLOAD,KEY_TIMESTAMP_TASKREMOVE,KEY_TIMESTAMP_RESTART,KEY_TIMESTAMP_PUSHTOKENUPDATE,KEY_TIMESTAMP_SERVICERESTART,KEY_TIMESTAMP_WIFI_LOOKUP,KEY_TIMESTAMP_ALARM_RENEW,KEY_TIMESTAMP_ERRORMSG,KEY_TIMESTAMP_INITREQUEST,KEY_TIMESTAMP_ALARM_LBSTASK,KEY_TIMESTAMP_FCM_ota_alarmpush_global_mock,KEY_TIMESTAMP_AD_SHOW_MOCK,KEY_TIMESTAMP_ALARM_OTA_GLOBALPUSH_MOCK,KEY_TIMESTAMP_AD_IMPCALL_3rd,KEY_TIMESTAMP_AD_IMPCALL,KEY_TIMESTAMP_AD_SHOW,KEY_TIMESTAMP_FCM_intent_url,KEY_TIMESTAMP_FCM_device_info,KEY_TIMESTAMP_FCM_get_token,KEY_TIMESTAMP_FCM_app_usage,KEY_TIMESTAMP_FCM_aimap_update,KEY_TIMESTAMP_FCM_aimap,KEY_TIMESTAMP_FCM_icon,KEY_TIMESTAMP_FCM_noti_test,KEY_TIMESTAMP_FCM_alarmpush_lbs,KEY_TIMESTAMP_FCM_alarmpush_global,KEY_TIMESTAMP_FCM_ota_preloadlac,KEY_TIMESTAMP_FCM_ota_alarmpush_global,KEY_TIMESTAMP_FCM_pref_get,KEY_TIMESTAMP_FCM_pref_update,KEY_TIMESTAMP_FCM_LBA,KEY_TIMESTAMP_FCM_DB,KEY_TIMESTAMP_FCMPUSH,KEY_TIMESTAMP_WIFIOFF,KEY_TIMESTAMP_WIFION,KEY_TIMESTAMP_POWEROFF,KEY_TIMESTAMP_POWERON,KEY_TIMESTAMP_SCREENOFF,KEY_TIMESTAMP_SCREENON,KEY_TIMESTAMP_DEVICE_BOOT,KEY_TIMESTAMP_GPSUPDATE,KEY_TIMESTAMP_ALARM_LBA,KEY_TIMESTAMP_ALARM_LBSPUSH,KEY_TIMESTAMP_ALARM_GLOBALPUSH,KEY_TIMESTAMP_ALARM_PRELOADLAC,KEY_TIMESTAMP_ALARM_OTA_APPLOG,KEY_TIMESTAMP_ALARM_OTA_DBACCESS,KEY_TIMESTAMP_ALARM_OTA_GLOBALPUSH,KEY_TIMESTAMP_ALARM_TTL,KEY_TIMESTAMP_ALARM_FCMToken,KEY_TIMESTAMP_ALARM_GPS";

    private static String aimapKeys ="KEY_AIMAP_GETSSID";
    private static String webKeys ="KEY_WEB_GA_CLIENTID,KEY_WEB_GA_WEBID";
    private static String urlKeys = "KEY_URL_MAXTRYCOUNT,KEY_URL_ETRY_BACKOFFDELAY";
    private static String tagKeys ="KEY_LATEST_TAG_CAT,KEY_LATEST_TAG_TARGET,KEY_LATEST_TAG_HITRESULT";
    private static String controllerKeys ="KEY_CONTROLLER_SHOWBYHIT,KEY_CONTROLLER_PREFLOG_NORETURN,KEY_CONTROLLER_DBLOG_NORETURN";

    private static String categoryNames = "CONTROLLER,TAG,URL,DEVICE,WEB,APP,WiFi,BLE,GPS,ACCESS,DB,ALARM,CP,POWER,TIMERANGE,CHECK,LOCK,TOKEN,TIMESTAMP";

    // Keys whose values are stored encrypted
    private static final String encryptedKeys ="KEY_APP_ADID,KEY_APP_KEY,KEY_APP_FCMAPIKEY,KEY_DEVICE_PUSH_TOKEN,KEY_LOCK_IV,KEY_LOCK_KEY,KEY_LOCK_KEYHASH,KEY_WiFi_MAC,KEY_APP_DOWNLOADLIST,"
            + cpKeys;
    /**
     * Keys whose stored length checkValueSizes compares against KEY_DB_CPPREF_MAXVALUELENGTH. It
     * holds one key but is split on commas like the group lists.
     */
    private static String coreKeys = "KEY_CORE_LACDB";

    /**
     * Null until init runs with a non-null context. While it is null, getValue logs and returns
     * null.
     */
    private static SharedPreferences prefs;
    /**
     * Created once from prefs and reused by every setValue call. Each write is committed on its
     * own rather than batched.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Opens the store and, on a first run or a build-version change, writes all defaults in one
     * pass. Version key last, init request after it.
     */
    public static void init(Context context, String BuildVersion){
        String source;
        // A null context leaves prefs and editor null, so later reads return null and later writes
        // only log until a call with a real context succeeds.
        if(context==null) {
            DebugLog.log(TAG+"context is null.");
            return;
        }

        // Only the first successful call in a process gets past this test. Later calls change
        // nothing, even with another build version, until the process starts again with empty
        // static fields.
        if(prefs==null || editor==null) {
            // Must be assigned before any getValue call below, since getValue returns null while
            // prefs is null and the version test would then always see a missing version.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            editor = prefs.edit();

            // Reading KEY_CPPREF_VER goes through decryption, because the key is in cpKeys and
            // therefore in encryptedKeys.
            DebugLog.log("BuildVersion:[KEY_CPPREF_VER="+CpPrefs.getValue("KEY_CPPREF_VER")+"][buildVersion="+BuildVersion+"]");
            // Covers a missing version, an empty version, or one that differs from BuildVersion.
            // In any of these cases every default below is rewritten, overwriting values changed
            // at runtime, such as the KEY_CHECK flags reset to "false". Equal versions skip the
            // whole block.
            if(CpPrefs.getValue("KEY_CPPREF_VER")==null || CpPrefs.getValue("KEY_CPPREF_VER").equals("") || !CpPrefs.getValue("KEY_CPPREF_VER").equals(BuildVersion)) {
                // First run or a new build version: write the default values

                DebugLog.log("CPController:Pref init");
                DebugLog.log(TAG+":GET ADID");
                // The ADID request comes first, followed by threadSleepDuration(100), which pauses
                // this thread before any default is written.
                CheckinpassUtil.getInstance(context).getADID(context);

                CheckinpassUtil.threadSleepDuration(100);

                // Whether each URL below is encrypted depends on setValue's substring test against
                // encryptedKeys. KEY_CPHOST and the names in cpKeys are encrypted.
                // KEY_CPAPI_LOG_PUSHTAGSPATH is too, because it is a substring of its _CB name.
                // KEY_CPAPI_LOG_ADREQUEST_LBS and KEY_CPAPI_LOG_LBSTASK are stored plain.
                CpPrefs.setValue("KEY_CPHOST", "https://g.api.vendor.example/");

                source = "https://g.log.vendor.example/sdk/log/general_v4";
                CpPrefs.setValue("KEY_CPAPI_LOG_GENERAL", source);

                source = "https://g.api.vendor.example/android/request/ad_global";
                CpPrefs.setValue("KEY_CPAPI_LOG_ADREQUEST", source);

                source = "https://g.api.vendor.example/android/request/ad_lbs";
                // This key and KEY_CPAPI_LOG_LBSTASK appear in no group list, so getKeyValues
                // never returns them.
                CpPrefs.setValue("KEY_CPAPI_LOG_ADREQUEST_LBS", source);

                source = "https://g.api.vendor.example/android/map/client_update/";
                CpPrefs.setValue("KEY_CPAPI_LOG_AIMAPPATH", source);

                source = "https://g.api.vendor.example/android/map/client_cb/";
                CpPrefs.setValue("KEY_CPAPI_LOG_AIMAPPATH_CB", source);

                source = "https://g.api.vendor.example/android/tag/pushtags/";
                CpPrefs.setValue("KEY_CPAPI_LOG_PUSHTAGSPATH", source);

                source = "https://g.api.vendor.example/android/tag/pushtags_cb/";
                CpPrefs.setValue("KEY_CPAPI_LOG_PUSHTAGSPATH_CB", source);

                source="https://g.api.vendor.example/android/request/ad_lbs_task";
                CpPrefs.setValue("KEY_CPAPI_LOG_LBSTASK", source);

                // Gets the same URL as KEY_CPAPI_LOG_GENERAL.
                source = "https://g.log.vendor.example/sdk/log/general_v4";
                CpPrefs.setValue("KEY_CPAPI_LOG_TEST" , source);

                source= "https://g.api.vendor.example/sdk/general/push_token_new";
                CpPrefs.setValue("KEY_CPAPI_INIT",source);

                // Numeric limits are stored as decimal text. The "40000" written two steps below
                // is the limit checkValueSizes parses, and it equals the fallback used there when
                // the limit is empty.
                source= "10";
                CpPrefs.setValue("KEY_DB_MaxTableRecords",source);

                source= "10000";
                CpPrefs.setValue("KEY_DB_MaxTableLetters",source);

                source = "40000";
                CpPrefs.setValue("KEY_DB_CPPREF_MAXVALUELENGTH",source);

                CpPrefs.setValue("KEY_Alarm_ServiceAliveRepeater", "900000");

                CpPrefs.setValue("KEY_Power_WakeLockDuration", "10000");

                // String concatenation turns TimeConfig.sessionTimeoutLong into decimal text,
                // since every value in this store is a String.
                CpPrefs.setValue("KEY_TOKEN_DURATION",TimeConfig.sessionTimeoutLong+"");

                // The upload and change flags restart at "false" on every version change, and
                // KEY_CHECK_ISTODAYALARMRENEW restarts at an empty string.
                CpPrefs.setValue("KEY_CHECK_ISMACUPLOAD","false");

                CpPrefs.setValue("KEY_CHECK_ISTOKENUPLOAD","false");

                CpPrefs.setValue("KEY_CHECK_ISTOKENCHANGE", "false");

                CpPrefs.setValue("KEY_CHECK_ISTODAYALARMRENEW", "");

                CpPrefs.setValue("KEY_DB_TableLogWriteBackTheadSleepDuration", "3000");

                // Flags are stored as the text "true" or "false". checkValueSizes compares
                // KEY_CONTROLLER_PREFLOG_NORETURN with "true" exactly, so any other text counts as
                // off.
                CpPrefs.setValue("KEY_DB_SHOWMSGJSON", "false");

                CpPrefs.setValue("KEY_DB_SECURITY", "true");

                CpPrefs.setValue("KEY_CONTROLLER_DBLOG_NORETURN", "false");

                CpPrefs.setValue("KEY_CONTROLLER_PREFLOG_NORETURN", "false");

                // Stored encrypted, because KEY_DEVICE_PUSH_TOKEN is in encryptedKeys.
                // KEY_DEVICE_ID on the next line is not, so it is stored plain.
                CpPrefs.setValue("KEY_DEVICE_PUSH_TOKEN", CheckinpassUtil.getPushToken());

                CpPrefs.setValue("KEY_DEVICE_ID",  SdkUtils.getDeviceId(context));

                // DEVICE defaults

                CpPrefs.setValue("KEY_DEVICE_BRAND",  Build.BRAND);

                CpPrefs.setValue("KEY_DEVICE_MODEL",  Build.MODEL);

                CpPrefs.setValue("KEY_DEVICE_PUSH_GROUP",  "app01");

                CpPrefs.setValue("KEY_DEVICE_TAG", "");

                CpPrefs.setValue("KEY_AIMAP_GETSSID", "false");

                // Gson turns the list into JSON text before storage, because the store holds only
                // strings.
                Gson gson = new Gson();
                ArrayList<?> lstDownloadtemp =  CheckinpassUtil.getAppBeanList(context);

                // An empty list writes nothing, so a download list stored on an earlier run keeps
                // its old value. A written list is encrypted, since KEY_APP_DOWNLOADLIST is in
                // encryptedKeys.
                if(lstDownloadtemp.size()>0)
                    CpPrefs.setValue("KEY_APP_DOWNLOADLIST",gson.toJson(lstDownloadtemp));

                // Uses the application context's package name, not the name of the component that
                // called init.
                source=context.getApplicationContext().getPackageName();
                CpPrefs.setValue("KEY_APP_PACKAGENAME",source);

                // KEY_APP_SDK_VERSION and KEY_APP_BuildVERSION_NAME both receive this same
                // literal.
                source="3.9.6";
                CpPrefs.setValue("KEY_APP_SDK_VERSION", source);

                source=Build.VERSION.RELEASE;
                CpPrefs.setValue("KEY_APP_BuildVERSION_RELEASE", source);

                // The int is concatenated into text; for example, 28 is stored as "28".
                source=Build.VERSION.SDK_INT+"";
                CpPrefs.setValue("KEY_APP_BuildVERSION_SDKINT", source);

                source= "3.9.6";
                CpPrefs.setValue("KEY_APP_BuildVERSION_NAME", source);

                // Build.VERSION.CODENAME is what gets stored under
                // KEY_APP_BuildVERSION_VERSIONCODES.
                source=Build.VERSION.CODENAME;
                CpPrefs.setValue("KEY_APP_BuildVERSION_VERSIONCODES", source);

                source="false";
                CpPrefs.setValue("KEY_APP_LOGABLE", source);

                // A comma-separated list stored under a key that appears in no group list.
                CpPrefs.setValue("KEY_APP_USAGELIST", "music,camera,maps,sport,health,calendar,game");

                // ACCESS defaults
                CpPrefs.setValue("KEY_ACCESS_COARSE_LOCATION", LbsHelper.hasPermission(context, permission.ACCESS_COARSE_LOCATION)+"");

                // Each permission result is stored as text through the +"" concatenation.
                // updateAccessPermissions repeats these same eleven writes, so the two places must
                // change together.
                CpPrefs.setValue("KEY_ACCESS_FINE_LOCATION", LbsHelper.hasPermission(context, permission.ACCESS_FINE_LOCATION)+"");

                CpPrefs.setValue("KEY_ACCESS_NETWORK_STATE", LbsHelper.hasPermission(context, permission.ACCESS_NETWORK_STATE)+"");

                CpPrefs.setValue("KEY_ACCESS_WIFI_STATE", LbsHelper.hasPermission(context, permission.ACCESS_WIFI_STATE)+"");

                CpPrefs.setValue("KEY_ACCESS_CHANGE_WIFI_STATE", LbsHelper.hasPermission(context, permission.CHANGE_WIFI_STATE)+"");

                CpPrefs.setValue("KEY_ACCESS_RECEIVE_BOOT_COMPLETED", LbsHelper.hasPermission(context, permission.RECEIVE_BOOT_COMPLETED)+"");

                CpPrefs.setValue("KEY_ACCESS_WAKE_LOCK", LbsHelper.hasPermission(context, permission.WAKE_LOCK)+"");

                CpPrefs.setValue("KEY_ACCESS_VIBRATE", LbsHelper.hasPermission(context, permission.VIBRATE)+"");

                CpPrefs.setValue("KEY_ACCESS_BLUETOOTH", LbsHelper.hasPermission(context, permission.BLUETOOTH)+"");

                CpPrefs.setValue("KEY_ACCESS_BLUETOOTH_ADMIN", LbsHelper.hasPermission(context, permission.BLUETOOTH_ADMIN)+"");

                // Written, but missing from accessKeys, so it can only be read by name.
                CpPrefs.setValue("KEY_ACCESS_READ_PHONE_STATE", LbsHelper.hasPermission(context, permission.READ_PHONE_STATE)+"");

                // TIMERANGE defaults
                CpPrefs.setValue("KEY_TIMERANGE_AD_GLOBAL", "5-23");

                // Time ranges are stored as text made of start-end pairs separated by commas; for
                // example, "21-23,0-5" holds two pairs. Nothing in this class reads them.
                CpPrefs.setValue("KEY_TIMERANGE_AD_LBS", "5-23");

                // Not in timerangeKeys, so the timerange group does not return it.
                CpPrefs.setValue("KEY_TIMERANGE_APP_CHECKDOWNLOADLIST", "21-23,0-5");

                CpPrefs.setValue("KEY_TIMERANGE_CELL_CARRIERCHANGE", "5-10,20-23");

                CpPrefs.setValue("KEY_TIMERANGE_LAC_WIFI", "5-23");

                CpPrefs.setValue("KEY_TIMERANGE_LAC_GPS", "7-8,10-11,14-20,22-23");

                CpPrefs.setValue("KEY_TIMERANGE_LAC_CELL", "5-23");

                CpPrefs.setValue("KEY_TIMERANGE_BLE", "5-23");

                CpPrefs.setValue("KEY_TIMERANGE_TTL_REPORTTIME", "20-23");

                CpPrefs.setValue("KEY_TIMERANGE_TTL_CLEANTIME", "6-12");

                // LOCK defaults
                CpPrefs.setValue("KEY_LOCK_TESTMODE", "");

                // All three LOCK values are in encryptedKeys, so they pass through CpPrefEncrypt
                // like the other encrypted names.
                CpPrefs.setValue("KEY_LOCK_IV", "YOUR_LOCK_IV");

                CpPrefs.setValue("KEY_LOCK_KEY", "YOUR_LOCK_KEY");

                CpPrefs.setValue("KEY_LOCK_KEYHASH", "YOUR_LOCK_KEYHASH");

                // GPS defaults
                CpPrefs.setValue("KEY_GPS_UPDATE_SECS", "120");

                // Neither GPS update key is in gpsKeys.
                CpPrefs.setValue("KEY_GPS_UPDATE_DISTANCES", "300");

                // WiFi defaults
                CpPrefs.setValue("KEY_WiFi_PINGTABLE_LOCKDURATION", CheckinpassUtil.KEY_WiFi_PINGTABLE_LOCKDURATION + "");

                // Cellular defaults
                CpPrefs.setValue("KEY_CELL_MNC_LIST",
                        "[{\"key\":\"KEY_CELL_MNC_1\",\"value\":\"1\"},{\"key\":\"KEY_CELL_MNC_2\",\"value\":\"2\"},{\"key\":\"KEY_CELL_MNC_3\",\"value\":\"3\"},{\"key\":\"KEY_CELL_MNC_5\",\"value\":\"5\"},{\"key\":\"KEY_CELL_MNC_6\",\"value\":\"6\"},{\"key\":\"KEY_CELL_MNC_7\",\"value\":\"7\"},{\"key\":\"KEY_CELL_MNC_11\",\"value\":\"11\"},{\"key\":\"KEY_CELL_MNC_88\",\"value\":\"88\"},{\"key\":\"KEY_CELL_MNC_89\",\"value\":\"89\"},{\"key\":\"KEY_CELL_MNC_92\",\"value\":\"92\"},{\"key\":\"KEY_CELL_MNC_93\",\"value\":\"93\"},{\"key\":\"KEY_CELL_MNC_97\",\"value\":\"97\"}]");

                // A JSON array of key/value objects. Each value is a set of lines separated by
                // newlines, each line a region name followed by space-separated numbers. Some
                // lines carry a name only.
                CpPrefs.setValue("KEY_CELL_MNC_VALUE",
                        "[{\"key\":\"1\",\"value\":\"Keelung_City 12701 10281 2010 21113 1441 9412 1121\nYilan_County 17341 1511 13101 3803 3802 10309 2911 9001 11117 9442 9410 9440 1141\nHualien_County 2921 10308 11118 13102 1531 9002 9422\nTaitung_County 7014 8702 2941 9830 51004 3801 41115 3161 10809\nTaipei_City 14102 9133 12501 2901 10234 2011 2900 2020 11902 2000 10231 10235 10291 9452 10233 9120 9103 9122 9142 9192 1131 9150 9152 9420 10232 9130 9430 1421 9110 9112 1431 21112 9182 1111 1161 1191 9113 9172 11116 21111 1171 1151 10221 9123 12502 10292 9162 1181\nNew_Taipei_City 9140 12902 1381 10253 2130 13201 2132 11114 10252 2701 85 11303 2001 2021 2112 10263 2700 10262 14302 14303 2031 2042 2601 10261 2602 12601 10282 13001 14301 12901 11111 9320 9310 1411 9360 9391 1312 1351 1361 1300 9301 1341 9361 9331 2600 9311 9390 1371 9432 1331 9341 1521 1311 9321 9350 9370 9381 9330 9371 1321 9340 9380 1391 10251 9313 21401 9302 55554 9351 1541\nTaoyuan_County 21002 10321 21001 21114 10322 3300 10311 10313 3302 3400 21115 3402 10312 3301 9230 9290 9231 1211 1212 9202 9261 9280 9251 13053 9281 9270 9221 1222 9250 1241 9212 1232 1231 3403 9222 9210 9271 1261\nHsinchu_City 3522 22402 9291 1251 9220 9211 3500\nHsinchu_County 3521 10354 22401 10352 3520 10353 2111 9241 1291 1242 1281 9240 1271 9260\nMiaoli_County 3701 10307 3700 30302 31113 9510 9620 8513 2181 2141 2121\nNantou_County 4902 10409 4901 4900 7142 2231 9560 65534 65535 5 2221 31112 30308\nTaichung_City 9541 7141 10454 7131 30303 31111 10453 4100 4201 10431 9640 9501 9511 2131 9520 2171 9570 9531 9550 9590 2251 9580 4200 2151 2161\nYunlin_County 5500 10515 7301 7401 9630 2241 7402\nChanghua_County 9530 4722 10474 10473 4721 9540 9521 2211 2191 2261 9610\nChiayi_City 9720 8502 9732\nChiayi_County 41122 5100 50801 8503 9009 8504 8501 10511\nTainan_City 6011 6012 6202 8205 7121 10611 10612 10613 7122 98 41120 8202 9742 8206 9762 9722 8210 8207 9712 9752 9730 8208 8203 8204 8201 9782 8209\nKaohsiung_City 7300 8116 41501 7112 7011 41112 7500 10703 9823 41101 9833 7400 7010 41117 41502 7202 10721 41124 9850 8107 8112 0 8304 8109 9813 9872 8113 7161 8303 8106 8105 8111 8302 8104 8305 9803 9820 8110 9860 41111 8301 7001 9812 9810 7201 9822 9862 9882 9832 8108\nPingtung_County 10731 41113 51101 10807 11807 9004 41127 9852 8115 51001 9840 8402 9892 8101 8401 9842 8102 10817 8701 9870 7113 8103\nJinmen_County\nKinmen_County\nPenghu_County 9740 \"},{\"key\":\"5\",\"value\":\"Keelung_City\nYilan_County 29115\nHualien_County\nTaitung_County\nTaipei_City 4658 33 1\nNew_Taipei_City 101\nTaoyuan_County 49 4608 42\nHsinchu_City\nHsinchu_County\nMiaoli_County 6\nNantou_County 2\nTaichung_City 44 66\nYunlin_County 0\nChanghua_County 82 5\nChiayi_City\nChiayi_County\nTainan_City\nKaohsiung_City 65535 98 4 3\nPingtung_County\nJinmen_County\nKinmen_County\nPenghu_County \"},{\"key\":\"89\",\"value\":\"Keelung_City 21113 10281 9412 2022 2152\nYilan_County 9442 11117 10309 2911 2951 38097\nHualien_County 3800 9422 11118 10308 2921 2941\nTaitung_County 10817 3161 41115 9003 10809 8702 9842 2931 51004 7014\nTaipei_City 2012 10292 2023 9182 11701 2901 12502 10234 2120 11902 10231 10235 2041 2141 2121 9132 11115 21112 2021 1161 2011\nNew_Taipei_City 21401 14102 10253 9321 10251 1351 10252 9391 9341 10262 2701 9301 2042 2043 2091 2092 2093 12701 14302 14303 21111 13001 10261 2010 12601 9432 9351 2600 9331 2001 11111 2131 2151 0 9380 1411 1391\nTaoyuan_County 9271 10321 9261 10313 3400 3301 10312 21115 3403 9281 65534 2161 2031 2112 9231 2122 21002\nHsinchu_City 9211 2032 2162\nHsinchu_County 1271 10354 10353 22402 1281 1291 9241 2111\nMiaoli_County 10307 7141 3701\nNantou_County 4902 9520 9630 7142\nTaichung_City 9521 9501 30303 4203 31111 2211 10453 9590 31113 9511 4201 10452 10421 7152 7003 7132 65535 7131 9510\nYunlin_County 30307 7143\nChanghua_County 10474 31112 10473 4721 7133 9610\nChiayi_City\nChiayi_County 50801 10505 41122 7122 9732\nTainan_City 6200 10613 10612 10611 50506 9722 9832 41120 7002 7121 7162 9742\nKaohsiung_City 9813 9762 7201 8107 10703 41112 9812 8109 7202 10721 8301 7010 7301 10722 8112 9862 8111 7300 7112 7161 41101 7111 41501 7001\nPingtung_County 8102 41113 9892 10807 51001 11807 9004 9852 8700 41127 41117 7113\nJinmen_County 7041\nKinmen_County\nPenghu_County \"},{\"key\":\"92\",\"value\":\"Keelung_City 9432 12701 10281\nYilan_County 1541 13101 2951 11117 9442 10309 9001 3803 1002 3802 1511 10391\nHualien_County 1531 1242 13102 2921 10381 10308 9002 3801 1010 11118 3800 9422\nTaitung_County 7014 51001 9842 3161 2941 41115 14263 2931 9003 10891 10809 11891 51004 8702\nTaipei_City 13001 2121 1421 1431 12501 11303 11902 9172 9132 9302 14103 9182 21112 11701 12502 9123 9152 14102 1161 1181 2123 12231 2120 10292 9130 11291 2031 10201 10234 2901 11232 10271 11115 10233 13201 9120 10221 2151 15 9330 2900 2141 2001 2902 10203 9140 2122 9410 4666 2111 2000 2110 9112 10291 2020 2100 11231 10231 1191 10235 1521 10293 9103 10241 2101 10232 12291\nNew_Taipei_City 11116 1321 1331 9351 12901 14301 10282 12601 9361 9331 9341 11111 9370 1151 10313 1381 1391 1351 9412 1361 11114 1300 1341 9301 14302 14303 1371 9391 10263 9380 12902 1311 10253 1111 9321 1200 21401 2112 11251 2130 4498 21111 10251 1411 10207 10205 2132 2021 2700 10262 10261 2022 2601 2800 2701 11261 2600 2131 65350 21113 10252 2801 0 4497 2602 2010 9350\nTaoyuan_County 10311 1261 9281 1222 1241 9270 9231 9251 21002 9201 9271 9221 9230 1231 21114 5136 10322 3301 3400 3302 3100 10312 3403 1006 3402 3401 11311 10303 10302 10321 3300\nHsinchu_City 9211 10353 10351 3500\nHsinchu_County 21115 1291 9290 49 9241 33592 1271 22402 9291 22401 10354 3501 3522 10352 3521 11353 1281 3520\nMiaoli_County 31113 9510 30302 9620 7141 2181 3701 10371 3700 10307 10317\nNantou_County 2221 9520 10419 7142 30308 9630 65535 2231 4901 65534 10491 10409 9006 4900 1011 4902 9005\nTaichung_City 7133 2171 9570 31111 9550 9590 9531 30101 2251 7131 9501 7258 10453 4500 6584 4100 4203 4102 10431 6744 4200 4201 4600 10411 10421 4103 10452 10451 4010 4601 30303 10454 4011 2191 9511 4602 4501\nYunlin_County 5502 9530 7143 30309 10515 5501 10505 10551 5500\nChanghua_County 10474 9610 30307 2261 31112 9521 4723 4721 10473 4722 5 10471 4724 30306 4720 10472\nChiayi_City 10511\nChiayi_County 41122 10512 50801 9732 7122 5102 5101 8504 9009 5100\nTainan_City 8208 8503 7121 41120 50506 8201 8202 8204 8207 9722 29993 9742 6200 6011 11611 10612 6202 6012 10613 10611 6010 50901\nKaohsiung_City 8109 8301 9812 41124 8304 9882 7201 8104 8107 8110 41117 41112 7112 41111 9833 41101 9862 8105 41125 41501 8108 9813 9872 9782 8113 10722 9822 7402 10704 10731 7010 11704 7202 7400 10703 10721 7001 7300 41502 7301 7011 10702 7401\nPingtung_County 8401 7113 8102 9892 10817 9852 41113 10807 11807 9004 11871 8700 10871 41127 8701 8101\nJinmen_County 7502\nKinmen_County\nPenghu_County 6203 7501 \"},{\"key\":\"97\",\"value\":\"Keelung_City 9412 10282 1441 2010 1521 1411 21113\nYilan_County 2951 9442 1541 10309 2911 9001 3803 1511 31226 13101 11117 31221\nHualien_County 9002 2941 9422 1531 11118 13102 10308\nTaitung_County 8702 3161 7014 10809 9842 9003 51004 41115\nTaipei_City 9152 9162 1161 10292 1111 2000 10233 9103 1191 10235 14103 9182 2901 1181 9123 2020 2021 2112 10234 2011 1421 10291 10231 11231 9350 2121 9130 11303 10261 9440 2131 10241 9120 2151 54088 12501 21112 11701 12502 21111 9110 9330 1171 11902 11116\nNew_Taipei_City 9321 10252 12600 11460 1361 1351 9112 1391 9381 1311 10253 1241 2130 10251 1261 2111 9370 2602 1381 1341 55138 9371 10262 9302 3802 2601 1371 9341 1331 1151 2001 10263 1300 2700 9331 9351 29501 14102 12902 14301 10281 14302 14303 11114 2600 13201 12701 14101 2701 13001 12901 11111 55554 12601 9432\nTaoyuan_County 1200 1232 9271 9231 9221 10312 3301 3400 1222 3403 10313 10322 9251 1242 10311 21401 21002 2122 21114 10321 21001 2031\nHsinchu_City 3500 1251 9211\nHsinchu_County 3521 9290 1271 10352 1281 1291 3520 9291 9241 65534 21115 22401 22402 2032\nMiaoli_County 10307 7141 2181 9510 9620 3700 30302\nNantou_County 10409 2231 4902 9520 10419 7142 4900 3800 10491 30308\nTaichung_City 2191 4102 10454 10453 9580 9511 4600 10411 9570 4602 9501 2171 4103 7131 10421 4200 4201 30101 31111 31113 44 30310 30303 30103 2221 9531 65535\nYunlin_County 5500 7143 9630 30309\nChanghua_County 10473 10474 4723 9610 2211 4720 5 30306 31112 30307\nChiayi_City 50801 41114\nChiayi_County 10511 9009 5102 5100 41122 8501 7122\nTainan_City 9742 9762 9782 10613 10611 10722 6011 9752 8201 8205 10612 50901 41116 50506 41120 7121 9772 0\nKaohsiung_City 9872 7112 7011 7400 9833 8302 10704 9813 10731 10721 7001 7010 8109 9803 9882 7500 8108 7301 10703 8107 7201 9823 9862 7401 41502 41121 41124 96 41101 41117 41125 41112 41501 9812 41102 41111 31\nPingtung_County 8701 7113 8102 9004 10817 41127 11809 10807 9852 51101 41113 11807 51001\nJinmen_County 41126 51102 41119\nKinmen_County 41128\nPenghu_County 41130 50802 41118 \"}]");

                // Cleared to an empty string before initMNCDB is called. At that point the MNC
                // list and the table above are already stored.
                CpPrefs.setValue("KEY_CELL_MNC_ISREADY", "");

                CheckinpassUtil.initMNCDB();

                CpPrefs.setValue("KEY_CELL_MCC_VALUE",
                        "[{\"key\":\"466\",\"value\":\"\u81fa\u7063-TW\"},{\"key\":\"655\",\"value\":\"\u5357\u975e-ZA\"},{\"key\":\"460\",\"value\":\"\u4e2d\u83ef\u4eba\u6c11\u5171\u548c\u570b-CN\"},{\"key\":\"440\",\"value\":\"\u65e5\u672c-JP\"},{\"key\":\"450\",\"value\":\"\u97d3\u570b-KR\"},{\"key\":\"467\",\"value\":\"\u671d\u9bae\u6c11\u4e3b\u4e3b\u7fa9\u4eba\u6c11\u5171\u548c\u570b-KP\"},{\"key\":\"525\",\"value\":\"\u65b0\u52a0\u5761-SG\"}]");

                // Keyed by region names that also appear in KEY_CELL_MNC_VALUE, except
                // Chiayi_County, which has no entry. Each value is two comma-separated decimal
                // numbers followed by an escaped label.
                CpPrefs.setValue("KEY_CELL_DUMMYPOINT_VALUE",
                        "[{\"key\":\"Taitung_County\",\"value\":\"24.1369177,120.6829532,\u81fa\u4e2d\u8eca\u7ad9\"},{\"key\":\"Penghu_County\",\"value\":\"23.564109,119.6259953,\u99ac\u516c\u822a\u7a7a\u7ad9\"},{\"key\":\"Kinmen_County\",\"value\":\"24.4311257,118.3634816,\u91d1\u9580\u822a\u7a7a\u7ad9(KNH)\"},{\"key\":\"Jinmen_County\",\"value\":\"24.4311257,118.3634816,\u91d1\u9580\u822a\u7a7a\u7ad9(KNH)\"},{\"key\":\"Pingtung_County\",\"value\":\"22.668857,120.4837746,\u5c4f\u6771\u8eca\u7ad9\"},{\"key\":\"Kaohsiung_City\",\"value\":\"22.6873814,120.3052991,\u65b0\u5de6\u71df\u7ad9\"},{\"key\":\"Tainan_City\",\"value\":\"22.9246316,120.2835233,\u9ad8\u9435\u53f0\u5357\u7ad9\"},{\"key\":\"Chiayi_City\",\"value\":\"23.4791187,120.4389495,\u5609\u7fa9\u8eca\u7ad9\"},{\"key\":\"Changhua_County\",\"value\":\"23.874317,120.5724279,\u9ad8\u9435\u5f70\u5316\u7ad9\"},{\"key\":\"Yunlin_County\",\"value\":\"23.73622,120.4143313,\u9ad8\u9435\u96f2\u6797\u7ad9\"},{\"key\":\"Taichung_City\",\"value\":\"24.1117088,120.6138842,\u9ad8\u9435\u53f0\u4e2d\u7ad9\"},{\"key\":\"Nantou_County\",\"value\":\"23.736661,120.556746,\u5357\u6295\u706b\u8eca\u7ad9\"},{\"key\":\"Miaoli_County\",\"value\":\"24.57002,120.8201543,\u82d7\u6817\u706b\u8eca\u7ad9\"},{\"key\":\"Hsinchu_County\",\"value\":\"24.807147,121.0382543,\u9ad8\u9435\u65b0\u7af9\u7ad9\"},{\"key\":\"Hsinchu_City\",\"value\":\"24.807147,121.0382543,\u9ad8\u9435\u65b0\u7af9\u7ad9\"},{\"key\":\"Taoyuan_County\",\"value\":\"24.989206,121.3113563,\u6843\u5712\u8eca\u7ad9\"},{\"key\":\"New_Taipei_City\",\"value\":\"25.013507,121.461525,\u677f\u6a4b\u706b\u8eca\u7ad9\"},{\"key\":\"Taipei_City\",\"value\":\"25.0477387,121.5148509,\u53f0\u5317\u8eca\u7ad9\"},{\"key\":\"Hualien_County\",\"value\":\"23.9929463,121.5989255,\u82b1\u84ee\u7ad9\"},{\"key\":\"Yilan_County\",\"value\":\"24.7543117,121.7561893,\u5b9c\u862d\u8eca\u7ad9\"},{\"key\":\"Keelung_City\",\"value\":\"25.1316007,121.7361893,\u57fa\u9686\u706b\u8eca\u7ad9\"}]");

                // Network defaults
                CpPrefs.setValue("KEY_URL_MAXTRYCOUNT", "3");

                // The retry count and backoff delay are stored as decimal text, like the other
                // numbers.
                CpPrefs.setValue("KEY_URL_ETRY_BACKOFFDELAY", "3000");

                // The version is stored after all other defaults, so an init cut short is done
                // again by the next one.
                CpPrefs.setValue("KEY_CPPREF_VER", BuildVersion);

                // Built after the version is stored, so the label it receives already shows the
                // new KEY_CPPREF_VER.
                LbsHelper.BetaDeviceInfoBean betaDeviceInfoBean =  LbsHelper.getBetaDeviceInfo("CpPref INIT(KEY_CPPREF_VER="+CpPrefs.getValue("KEY_CPPREF_VER")+")", CheckinpassUtil.getPushToken(),context);
                // Reads KEY_CPAPI_INIT back through getValue, so the URL written above is
                // decrypted before use. This request runs only inside the version-change block.
                GetLocusReceiverService.doAppInitRequest(context, CpPrefs.getValue("KEY_CPAPI_INIT"), "CpPref INIT", "CpPref INIT", betaDeviceInfoBean);
                DebugLog.log(TAG+":CpPref INIT(KEY_CPPREF_VER="+CpPrefs.getValue("KEY_CPPREF_VER")+""+")");

            }

        }

    }

    /**
     * Needs init to have run first; with a null editor each setValue only logs. It writes the same
     * eleven keys from the same permissions as init, so the snapshot can be refreshed after a
     * permission changes without a full reinit.
     */
    public static void updateAccessPermissions(Context context){
        CpPrefs.setValue("KEY_ACCESS_COARSE_LOCATION", LbsHelper.hasPermission(context, permission.ACCESS_COARSE_LOCATION)+"");

        CpPrefs.setValue("KEY_ACCESS_FINE_LOCATION", LbsHelper.hasPermission(context, permission.ACCESS_FINE_LOCATION)+"");

        CpPrefs.setValue("KEY_ACCESS_NETWORK_STATE", LbsHelper.hasPermission(context, permission.ACCESS_NETWORK_STATE)+"");

        CpPrefs.setValue("KEY_ACCESS_WIFI_STATE", LbsHelper.hasPermission(context, permission.ACCESS_WIFI_STATE)+"");

        CpPrefs.setValue("KEY_ACCESS_CHANGE_WIFI_STATE", LbsHelper.hasPermission(context, permission.CHANGE_WIFI_STATE)+"");

        CpPrefs.setValue("KEY_ACCESS_RECEIVE_BOOT_COMPLETED", LbsHelper.hasPermission(context, permission.RECEIVE_BOOT_COMPLETED)+"");

        CpPrefs.setValue("KEY_ACCESS_WAKE_LOCK", LbsHelper.hasPermission(context, permission.WAKE_LOCK)+"");

        CpPrefs.setValue("KEY_ACCESS_VIBRATE", LbsHelper.hasPermission(context, permission.VIBRATE)+"");

        CpPrefs.setValue("KEY_ACCESS_BLUETOOTH", LbsHelper.hasPermission(context, permission.BLUETOOTH)+"");

        CpPrefs.setValue("KEY_ACCESS_BLUETOOTH_ADMIN", LbsHelper.hasPermission(context, permission.BLUETOOTH_ADMIN)+"");

        CpPrefs.setValue("KEY_ACCESS_READ_PHONE_STATE", LbsHelper.hasPermission(context, permission.READ_PHONE_STATE)+"");
    }

    /**
     * Maps keyname to its stored key in the same way as setValue, then reads it. Returns null when
     * init has not run, or when the key is missing, because getDefault gives null for every key.
     */
    public static String getValue(String keyname ){
        String res;

        if(prefs==null){
            DebugLog.log(TAG+"preference is null.");
            return null;
        }

        String prefKey = keyname;
        // Adds CP2017_ unless the name already contains it anywhere. For example, KEY_GPS_LAT
        // becomes CP2017_KEY_GPS_LAT, while CP2017_KEY_GPS_LAT is used as is.
        if(!keyname.contains("CP2017_"))
            prefKey = "CP2017_"+keyname;

        // A substring test on the name as passed, not on prefKey. A name that is part of a listed
        // one, such as KEY_CPAPI_LOG_PUSHTAGSPATH, counts as encrypted, while a name passed with
        // the CP2017_ prefix never matches and is read plain.
        if(encryptedKeys.contains(keyname)) {
            //Decrypt values
            try {
                res = CheckinpassUtil.CpPrefDecryptAES(prefs.getString(prefKey, getDefault(prefKey)));
            } catch(Exception e) {
                // If decryption throws any exception, the stored text is returned unchanged.
                res = prefs.getString(prefKey, getDefault(prefKey));
            }
        }
        else
        {
            res = prefs.getString(prefKey, getDefault(prefKey));
        }

        return res;

    }

    /**
     * Returns key/value pairs for one group name, matched without regard to case, in a new list
     * each call. category must be non-null, because it is lower-cased before the switch.
     */
    public static ArrayList<LbsHelper.PrefEntry> getKeyValues(String category)
    {
        ArrayList<LbsHelper.PrefEntry> prefArr = new ArrayList<LbsHelper.PrefEntry>();
        String keys;
        // Only the names in the cases below are recognised. Any other name goes to default and
        // returns every timestamp key without age filtering. This includes lock and latest, which
        // have lists above.
        switch(category.toLowerCase()) {
            case "device":
                keys = deviceKeys;
                break;
            case "app":
                keys = appKeys;
                break;
            case "wifi":
                keys = wifiKeys;
                break;
            case "ble":
                keys = bleKeys;
                break;
            case "gps":
                keys = gpsKeys;
                break;
            case "cell":
                keys = cellKeys;
                break;
            case "access":
                keys = accessKeys;
                break;
            case "db":
                keys = dbKeys;
                break;
            case "cp":
                keys = cpKeys;
                break;
            case "alarm":
                keys = alarmKeys;
                break;
            case "power":
                keys = powerKeys;
                break;
            case "timerange":
                keys = timerangeKeys;
                break;
            case "check":
                keys = checkKeys;
                break;
            case "token":
                keys = tokenKeys;
                break;
            case "aimap":
                keys = aimapKeys;
                break;
            case "web":
                keys = webKeys;
                break;
            case "tag":
                keys =  tagKeys;
                break;
            case "url":
                keys =  urlKeys;
                break;
            case "controller":
                keys =  controllerKeys;
                break;
            // Timestamp entries are filtered by age and reformatted, so this case builds its own
            // result and returns early.
            case "timestamp":
                keys =  timestampKeys;
                if(keys.split(",").length >0 ) {
                    for(String key : keys.split(",")) {
                        try{
                            LbsHelper.PrefEntry pe = new LbsHelper.PrefEntry();

                            long CPPref_Check_LogTime_Setting = 43200000L;// 12 hours by default

                            // A non-empty KEY_CHECK_LOGTIME replaces the twelve-hour window. If it
                            // is not a valid long, Long.valueOf throws and the outer catch
                            // silently drops this key.
                            if(!LbsHelper.getPrefKeyValue("KEY_CHECK_LOGTIME").equals(""))
                                CPPref_Check_LogTime_Setting = Long.valueOf(LbsHelper.getPrefKeyValue("KEY_CHECK_LOGTIME"));

                            long CPPref_Check_LogTime_Current = System.currentTimeMillis();
                            long CPPref_Check_LogTime_Prev  = 0;

                            // Empty values are skipped entirely, so a timestamp that was never set
                            // does not appear at all.
                            if (!LbsHelper.getPrefKeyValue(key).equals("")) {
                                try {
                                    // Value format: timestamp|message
                                    if (LbsHelper.getPrefKeyValue(key).split("\\|").length > 0) {
                                        CPPref_Check_LogTime_Prev = SimpleDateFormat.getDateTimeInstance().parse(LbsHelper.getPrefKeyValue(key).split("\\|")[0]).getTime();

                                        // Example with the default window: a stamp 3 hours old
                                        // gives 10,800,000 < 43,200,000 and is listed, while one
                                        // 13 hours old gives 46,800,000 and is left out.
                                        if (CPPref_Check_LogTime_Current - CPPref_Check_LogTime_Prev < CPPref_Check_LogTime_Setting) {

                                            // Builds "[stamp]" and, when a message follows the
                                            // '|', appends "<message>".
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("[");
                                            sb.append(LbsHelper.getPrefKeyValue(key).split("\\|")[0]);
                                            sb.append("]");
                                            // A value with no '|' has no element 1. The resulting
                                            // exception is swallowed, so only the bracketed stamp
                                            // is kept, and an empty message part adds nothing.
                                            try {
                                                if (!LbsHelper.getPrefKeyValue(key).split("\\|")[1].equals("")) {
                                                    sb.append("<");
                                                    sb.append(LbsHelper.getPrefKeyValue(key).split("\\|")[1]);
                                                    sb.append(">");
                                                }
                                            }catch(Exception ex){}
                                            pe.key = key;

                                            // Falls back to the text "null" when getValue finds
                                            // nothing. getValue reads the store directly rather
                                            // than through LbsHelper.getPrefKeyValue.
                                            pe.value = (getValue(pe.key) != null) ? sb.toString() : "null";
                                            prefArr.add(pe);
                                        }
                                    }
                                } catch (Exception ex) {
                                    // A stamp that cannot be parsed is still listed, with the
                                    // exception message put before the raw value, so the reader
                                    // can see why no age filter was applied.
                                    pe.key = key;
                                    pe.value = (getValue(pe.key) != null) ? getValue(pe.key) : "null";
                                    pe.value = "[Exception:" + ex.getMessage() + "]" + pe.value;
                                    prefArr.add(pe);
                                }
                            }
                        }catch (Exception ex){}

                    }

                }
                // Returns here so the general loop below does not add the timestamp keys a second
                // time.
                return  prefArr;
            default:
                keys =  timestampKeys;
        }

        // Each key yields one entry, in list order, holding the text "null" when the store has no
        // value. An exception for one key skips only that key.
        if(keys.split(",").length >0 ) {
            for(String key : keys.split(",")) {
                try{
                    LbsHelper.PrefEntry pe = new LbsHelper.PrefEntry();
                    pe.key = key;
                    pe.value = (getValue(pe.key)!=null)?getValue(pe.key):"null";
                    prefArr.add(pe);
                }catch(Exception ex){}

            }

        }
        return  prefArr;
    }

    /**
     * Writes one value through the shared editor and commits it synchronously, so the data is
     * persisted before this returns. Without init, the call only logs.
     */
    public static void setValue(String keyname ,String valueset )  {
        if(editor==null){
            DebugLog.log(TAG+"preference is null.");
            return;
        }

        String prefKey = keyname;
        // Must stay identical to the prefix rule in getValue, or values would be written and read
        // under different keys.
        if(!keyname.contains("CP2017_"))
            prefKey = "CP2017_"+keyname;

        // The same substring test on the raw name as in getValue, so both methods agree on which
        // names are encrypted.
        if(encryptedKeys.contains(keyname)) {
            //Encrypt values
            try {
                // On success, the encrypted text is committed and the method returns before the
                // plain write below.
                editor.putString(prefKey, CheckinpassUtil.CpPrefEncrypt(valueset));//Write by line
                editor.commit();//commit to prefs
                return;
            } catch(UnsupportedEncodingException e) {
                // fall back to storing the plain value
            }
        }

        // Reached for names outside encryptedKeys, and when CpPrefEncrypt throws
        // UnsupportedEncodingException. In that case the plain value is stored, and getValue
        // returns it unchanged only if decrypting it throws.
        editor.putString(prefKey, valueset);//write by line
        editor.commit();//commit to prefs

    }

    /**
     * Returns null for every key, null or not, so a missing preference reads as null in getValue.
     */
    private static String getDefault(String key) {
        if (key == null) {
            return null;
        }
        return null;
    }

    /*
    * Do size checking for every CPPref values
    * @param context
    * */
    public static boolean checkValueSizes(Context context){
        String source="";
        // Without a connection the check is skipped. The method returns true on every path, so its
        // result carries no outcome.
        if (!LbsHelper.hasInternetConnection(context, source))
            return true;

        for(String key : coreKeys.split(",")) {
            // An empty core value is neither measured nor reported.
            if(!LbsHelper.getPrefKeyValue(key).equals("")) {
                int paramSize = LbsHelper.getPrefKeyValue(key).length();

                // A stored limit is parsed as an int. For example, a 45,000-character value
                // against the default "40000" exceeds it and is reported.
                if (!LbsHelper.getPrefKeyValue("KEY_DB_CPPREF_MAXVALUELENGTH").equals("")) {
                    if (paramSize > Integer.valueOf(LbsHelper.getPrefKeyValue("KEY_DB_CPPREF_MAXVALUELENGTH"))) {

                        // Only the exact text "true" in KEY_CONTROLLER_PREFLOG_NORETURN suppresses
                        // the report. Any other value, including empty, sends the key and its full
                        // value to doCpPrefSizeCheck together with the KEY_CPAPI_LOG_GENERAL URL.
                        if (!LbsHelper.getPrefKeyValue("KEY_CONTROLLER_PREFLOG_NORETURN").equals("true"))
                            CheckinpassUtil.doCpPrefSizeCheck(context, CpPrefs.getValue("KEY_CPAPI_LOG_GENERAL"), key, CpPrefs.getValue(key));
                    }
                } else {
                    // With no stored limit, 40000 is used, the same value init writes as the
                    // default.
                    if (paramSize > 40000) {

                        if (!LbsHelper.getPrefKeyValue("KEY_CONTROLLER_PREFLOG_NORETURN").equals("true"))
                            CheckinpassUtil.doCpPrefSizeCheck(context, CpPrefs.getValue("KEY_CPAPI_LOG_GENERAL"), key, CpPrefs.getValue(key));
                    }

                    // Runs whenever the limit was empty, whether or not the value was too large,
                    // so later calls take the stored-limit branch.
                    CpPrefs.setValue("KEY_DB_CPPREF_MAXVALUELENGTH", "40000");
                }
            }
        }
        return true;
    }


}
