/*
 * Runs as a long-lived, sticky background service that keeps the SDK's receivers registered and
 * its preference-backed state current. onCreate sets up local token receivers, a presence receiver
 * and a signal-strength listener, but only when the Wi-Fi state permission is granted;
 * onStartCommand then reads the start intent's extras (API key, mode, topics) into CpPrefs,
 * subscribes to FCM topics and registers GetLocusReceiver for system, preference-change,
 * push-command and token actions. Network calls leave through doAppInitRequest, which posts an
 * encrypted device bean on a background task and stores the push token after an HTTP 200, or
 * through doURLRequest, which hands the work to GetLocusIntentService. tokenReceiver uploads the
 * token the first time and again whenever it differs from the stored one. onTaskRemoved and the
 * token receiver restart work through GetLocusIntentService and keep restart counters in CpPrefs.
 */
package com.cynomex.getlocus.cpsdk;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.cynomex.getlocus.cpsdk.old.util.DebugLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static com.cynomex.getlocus.cpsdk.lbs.LbsHelper.getPrefKeyValue;
import static com.cynomex.getlocus.cpsdk.lbs.LbsHelper.hasInternetConnection;

/**
 * Started-only service: onBind throws, so clients reach it through startService intents and
 * broadcasts, never by binding.
 */
public class GetLocusReceiverService extends Service {

    private static final String TAG = "GetLocusReceiverService";
    /**
     * Local broadcast manager used for tokenReceiver; it stays null when onCreate returns early
     * for lack of permission, and onDestroy relies on that null to skip unregistering the local
     * receivers, the presence receiver and the telephony listener.
     */
    private LocalBroadcastManager instance;
    private PresenceListener presenceEventListener;
    /**
     * True once onStartCommand has registered mSysLogReceiver, so that a later start or onDestroy
     * unregisters it before anything else.
     */
    public boolean isRegistered = false;
    private SignalStrengthListener psListener;
    private TelephonyManager telephonyManager;
    /**
     * Cell information read once in onCreate; SignalStrengthListener uses its typename as the
     * label prefix and falls back to generic labels while it is null, including when getCellBean
     * threw.
     */
    private LbsHelper.CellBean cellBean;
    private Handler handler = null;
    /**
     * Application context rather than the service, so objects built here (prefs, alarms, intents)
     * are not tied to this service instance.
     */
    private Context mContext;

    /**
     * SysLogReceiver for GetLocusReceiverService
     */
    private GetLocusReceiver mSysLogReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        DebugLog.log(TAG + ":" + "CP CONTROL INIT");
        // Alarm handler is set up before the permission check, so it runs even when the rest of
        // onCreate is skipped.
        CpAlarmHandler.getInstance(mContext);

        /**
         * register SysLogReceiver for Device Action
         */

        if (!LbsHelper.hasPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE))
            return;
        // Everything from here on needs the Wi-Fi state permission; without it mSysLogReceiver
        // stays null and no receivers or listeners exist for this service instance.
        DebugLog.log(TAG + ":" + "SYSLOG RECEIVER REGISTER");
        mSysLogReceiver = new GetLocusReceiver();
        instance = LocalBroadcastManager.getInstance(this);
        // The same local receiver handles both the token-fetch and the presence update filters, so
        // a token refresh and a presence update take the same upload path.
        instance.registerReceiver(tokenReceiver, TokenFetcher.UPDATE_FILTER);
        instance.registerReceiver(tokenReceiver, PresenceListener.UPDATE_FILTER);
        presenceEventListener = new PresenceListener();
        // Registered with the global context rather than the local manager, so the presence
        // listener hears system-wide broadcasts matching PRESENCE_FILTER.
        registerReceiver(presenceEventListener, PresenceListener.PRESENCE_FILTER);

        //GPRS Signal Strength
        psListener = new SignalStrengthListener();
        telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Starts delivering signal-strength callbacks to psListener; onDestroy stops them with
        // LISTEN_NONE.
        telephonyManager.listen(psListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        /*
        * Cell Info
        */
        try {
            // Failures reading the cell are swallowed; cellBean then stays null and signal labels
            // use the generic fallback text.
            cellBean = LbsHelper.getCellBean(mContext);
        } catch (Exception e) {

        }
        /**
         * Maintain Alarm
         */
        CheckinpassUtil.renewTodayAlarm(mContext);
        // Stamps the restart timestamp key with an onCreate marker; onStartCommand and
        // onTaskRemoved write the same key with their own markers, so it shows which lifecycle
        // event came last.
        CheckinpassUtil.setTs("KEY_TIMESTAMP_SERVICERESTART", "[onCreate]");
        //GoogleApiAvailability return codes
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Stores the Play Services check as the text SUCCESS or Fail, so other code can read it
        // from prefs without a context.
        if (googleApiAvailability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            CpPrefs.setValue("KEY_APP_GoogleApiAvailability", "SUCCESS");

        } else {
            CpPrefs.setValue("KEY_APP_GoogleApiAvailability", "Fail");

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every extra below is read only when the intent and its extras are non-null and the
        // value's text is non-empty; a null intent, which a sticky restart can deliver, skips all
        // of them.
        super.onStartCommand(intent, flags, startId);

        if (intent != null && intent.getExtras() != null && intent.getExtras().get("FCMAPIKEY") != null && !(intent.getExtras().get("FCMAPIKEY").toString()).equals(""))
            CpPrefs.setValue("KEY_APP_FCMAPIKEY", intent.getExtras().get("FCMAPIKEY").toString());

        if (intent != null && intent.getExtras() != null && intent.getExtras().get("appKey") != null && !(intent.getExtras().get("appKey").toString()).equals("")) {
            CpPrefs.setValue("KEY_APP_KEY", intent.getExtras().get("appKey").toString());
            // The app key was just stored above, so this check passes whenever the extra was
            // non-empty; the app key, the package name and a fixed shared topic are all subscribed
            // on each start that carries an app key.
            if (!getPrefKeyValue("KEY_APP_KEY").equals(""))
                FirebaseMessaging.getInstance().subscribeToTopic(LbsHelper.getPrefKeyValue("KEY_APP_KEY"));
            FirebaseMessaging.getInstance().subscribeToTopic(mContext.getPackageName());
            FirebaseMessaging.getInstance().subscribeToTopic("getlocusall");
            DebugLog.log("appKey:" + intent.getExtras().get("appKey").toString());
        }

        /*
         * mode & version
         */
        CpPrefs.setValue("KEY_IS_TESTMODE", "false");
        // The test flag is reset to false first, so it ends true only for the two test modes; the
        // custom-host mode and the default case leave it false.
        if (intent != null && intent.getExtras() != null && intent.getExtras().get("mode") != null && !(intent.getExtras().get("mode").toString()).equals("")) {
            String mode = intent.getExtras().get("mode").toString();
            LbsHelper.getBetaDeviceInfo("CpPref INIT(KEY_CPPREF_VER=" + LbsHelper.getPrefKeyValue("KEY_CPPREF_VER") + ")", CheckinpassUtil.getPushToken(), mContext);
            // Each known mode rewrites the endpoint keys in CpPrefs and then sends an init request
            // to whatever KEY_CPAPI_INIT holds; any unrecognised mode only records a default
            // version label and sends nothing.
            switch (mode) {
                case "LBIV0": {
                    CpPrefs.setValue("KEY_APP_LBIVERSION", mode);
                    CpPrefs.setValue("KEY_IS_TESTMODE", "true");
                    //log
                    CpPrefs.setValue("KEY_CPAPI_LOG_GENERAL", "https://staging.example/sdk/log/general");
                    CpPrefs.setValue("KEY_CPAPI_LOG_ADREQUEST", "https://staging.example/android/request/ad_global");
                    CpPrefs.setValue("KEY_CPAPI_LOG_ADREQUEST_LBS", "https://staging.example/android/request/ad_lbs");
                    CpPrefs.setValue("KEY_CPAPI_LOG_LBSTASK", "https://staging.example/android/request/ad_lbs_task");
                    //init
                    CpPrefs.setValue("KEY_CPAPI_INIT", "https://staging.example/sdk/general/push_token_new");

                    // Builds a fresh device-info bean labelled with the mode and prefs version to
                    // serve as the init request body.
                    LbsHelper.BetaDeviceInfoBean betaDeviceInfo = LbsHelper.getBetaDeviceInfo("CpPref INIT(MODE:" + mode + ")(KEY_CPPREF_VER=" + LbsHelper.getPrefKeyValue("KEY_CPPREF_VER") + ")", CheckinpassUtil.getPushToken(), mContext);

                    // Reads the init URL back from CpPrefs, so the value written just above is the
                    // one posted to.
                    doAppInitRequest(mContext, CpPrefs.getValue("KEY_CPAPI_INIT"), "CpPref INIT", "CpPref INIT", betaDeviceInfo);
                    DebugLog.log(TAG + ":" + "CpPref INIT(KEY_CPPREF_VER=" + LbsHelper.getPrefKeyValue("KEY_CPPREF_VER") + ")");
                    break;
                }
                case "cynomex": {
                    CpPrefs.setValue("KEY_APP_LBIVERSION", mode);
                    // String.valueOf turns a missing extra into the text "null", which fails the
                    // URL check below, so all three hosts must be supplied and valid for the mode
                    // to apply.
                    String host_ad_global = String.valueOf(intent.getExtras().get("host_ad_global"));
                    String host_ad_lbs = String.valueOf(intent.getExtras().get("host_ad_lbs"));
                    String host_ad_lbstask = String.valueOf(intent.getExtras().get("host_ad_lbstask"));

                    // Only the three ad and log endpoints are replaced here; KEY_CPAPI_INIT is
                    // left as it was, so the init request goes to the previously stored init URL.
                    if (URLUtil.isValidUrl(host_ad_global) && URLUtil.isValidUrl(host_ad_lbs) && URLUtil.isValidUrl(host_ad_lbstask)) {
                        //log
                        CpPrefs.setValue("KEY_CPAPI_LOG_ADREQUEST", host_ad_global);
                        CpPrefs.setValue("KEY_CPAPI_LOG_ADREQUEST_LBS", host_ad_lbs);
                        CpPrefs.setValue("KEY_CPAPI_LOG_LBSTASK", host_ad_lbstask);

                        LbsHelper.BetaDeviceInfoBean betaDeviceInfo = LbsHelper.getBetaDeviceInfo("CpPref INIT(MODE:" + mode + ")(KEY_CPPREF_VER=" + LbsHelper.getPrefKeyValue("KEY_CPPREF_VER") + ")", CheckinpassUtil.getPushToken(), mContext);

                        doAppInitRequest(mContext, CpPrefs.getValue("KEY_CPAPI_INIT"), "CpPref INIT", "CpPref INIT", betaDeviceInfo);

                        DebugLog.log(TAG + ":" + "CpPref INIT(MODE:cynomex)(KEY_CPPREF_VER=" + LbsHelper.getPrefKeyValue("KEY_CPPREF_VER") + ")");
                    } else {
                        // With any invalid host nothing is stored and no request is sent; the user
                        // only sees a toast.
                        Toast.makeText(mContext, "HOST_URL InValid", Toast.LENGTH_LONG).show();

                    }
                    break;
                }
                case "LBIV1": {
                    CpPrefs.setValue("KEY_APP_LBIVERSION", mode);
                    CpPrefs.setValue("KEY_IS_TESTMODE", "true");
                    //log
                    CpPrefs.setValue("KEY_CPAPI_LOG_GENERAL", "http://v2.legacy.example/api/sdk/log/general");
                    CpPrefs.setValue("KEY_CPAPI_LOG_ADREQUEST", "http://v2.legacy.example/api/android/request/ad_global");
                    CpPrefs.setValue("KEY_CPAPI_LOG_ADREQUEST_LBS", "http://v2.legacy.example/api/android/request/ad_lbs");
                    // This mode mixes hosts: three endpoints go to one host while the task-log
                    // endpoint goes to another.
                    CpPrefs.setValue("KEY_CPAPI_LOG_LBSTASK", "https://tasks.example/android/request/ad_lbs_task");
                    //init
                    CpPrefs.setValue("KEY_CPAPI_INIT", "http://v2.legacy.example/api/sdk/general/push_token");
                    LbsHelper.BetaDeviceInfoBean betaDeviceInfo = LbsHelper.getBetaDeviceInfo("CpPref INIT(MODE:" + mode + ")(KEY_CPPREF_VER=" + LbsHelper.getPrefKeyValue("KEY_CPPREF_VER") + ")", CheckinpassUtil.getPushToken(), mContext);
                    doAppInitRequest(mContext, CpPrefs.getValue("KEY_CPAPI_INIT"), "CpPref INIT", "CpPref INIT", betaDeviceInfo);
                    DebugLog.log(TAG + ":" + "CpPref INIT(MODE:LBIV0)(KEY_CPPREF_VER=" + LbsHelper.getPrefKeyValue("KEY_CPPREF_VER") + ")");
                    break;
                }
                default: {
                    CpPrefs.setValue("KEY_APP_LBIVERSION", "Default Version");
                    CpPrefs.setValue("KEY_IS_TESTMODE", "false");
                    DebugLog.log(TAG + ":" + "CpPref INIT(MODE:NORMAL)(KEY_CPPREF_VER=" + LbsHelper.getPrefKeyValue("KEY_CPPREF_VER") + ")");
                    break;
                }

            }
        }
        /*
        * register TOPIC
        */

        if (intent != null && intent.getExtras() != null && intent.getExtras().get("topics") != null && !(intent.getExtras().get("topics").toString()).equals("")) {
            // Topics come as one comma-separated string; empty pieces are skipped, so "a,,b"
            // subscribes to a and b only.
            String[] topics = intent.getExtras().get("topics").toString().split(",");

            for (String element : topics) {
                if (!element.equals(""))
                    FirebaseMessaging.getInstance().subscribeToTopic(element);
            }
        }
        // a repeated start registers the receiver afresh, so each broadcast still reaches it once
        if (isRegistered)
            unregisterReceiver(mSysLogReceiver);
        // Set before the registrations below; it is false only when onCreate returned early and
        // left mSysLogReceiver null.
        isRegistered = mSysLogReceiver != null;
        DebugLog.log(TAG + ":" + "onStartCommand ( mSysLogReceiver Registered )");
        // The same receiver is registered four times with different filters, so one
        // unregisterReceiver call in onStartCommand or onDestroy removes all four registrations.
        registerReceiver(mSysLogReceiver, sysIntentFilter());

        DebugLog.log(TAG + ":" + "onStartCommand ( PrefValueChangeReceiver Registered )");
        registerReceiver(mSysLogReceiver, prefKEYValueChangeFilter());


        DebugLog.log(TAG + ":" + "onStartCommand ( pushCmd Registered )");
        registerReceiver(mSysLogReceiver, pushCmdFilter());

        DebugLog.log(TAG + ":" + "onStartCommand ( FCM TOKEN Receiver Registered )");
        registerReceiver(mSysLogReceiver, TokenFetcher.UPDATE_FILTER);

        // Runs once per install: the empty KEY_CHECK_ISLBAINIT marks first start, and the
        // timestamp written below keeps it from running again.
        if (LbsHelper.getPrefKeyValue("KEY_CHECK_ISLBAINIT").equals("")) {
            // 604800000 ms is 7 × 24 × 3600 × 1000, one week, so the initial task's start time is
            // one week after now, formatted in the US-locale pattern below.
            long week_millisecond = 604800000;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis() + week_millisecond);
            String starttime = formatter.format(calendar.getTime());
            String interval = "30000";
            String dis_start = "150000";
            String alarmtype = "rtc";
            // The alarm type switches to wakeup when the service-running check reports this
            // service as not running; otherwise it stays rtc.
            if (!CheckinpassUtil.hasCurrentServiceRunning(mContext, "com.cynomex.getlocus.cpsdk.GetLocusReceiverService"))
                alarmtype = "wakeup";
            CheckinpassUtil.LbaTaskBean bean = CheckinpassUtil.getLBATaskBean("700001", "LBA_INIT", alarmtype, starttime, interval, dis_start, "1,3,5,6,7", "0,1,6,7,8,11,12,13,14,15,18,19,20,22,23", "1,30");

            Bundle bundleAction = new Bundle();
            bundleAction.putString("type", "lba");
            bundleAction.putSerializable("bean", bean);
            // The initial task bean is delivered as an ACTION_FCM_LBA broadcast, the same action
            // pushCmdFilter registers on mSysLogReceiver, so it takes the same path as a pushed
            // task.
            CheckinpassUtil.SendCPBroadcast(mContext, "ACTION_FCM_LBA", bundleAction);

            Long timeStampMs = System.currentTimeMillis();
            CpPrefs.setValue("KEY_CHECK_ISLBAINIT", formatter.format(timeStampMs));
            if (LbsHelper.getPrefKeyValue("KEY_APP_ADID").equals(""))
                CheckinpassUtil.getInstance(mContext).getADID(mContext);

        }
        /**
         * Service Start Enhance
         */
        Gson gen = new Gson();
        // An empty flag means this start is counted; a non-empty flag, set elsewhere, makes this
        // start skip counting and clears the flag, so exactly one start is left out.
        if (LbsHelper.getPrefKeyValue("KEY_CHECK_ISSERVICESTARTENHANCE").equals("")) {
            LbsHelper.ServiceMaintainBean bean = null;
            if (!LbsHelper.getPrefKeyValue("KEY_SERVICE_STATUS").equals("")) {
                // With no stored status, the bean is built from an empty string and its counters
                // are expected to start at numeric text.
                bean = LbsHelper.getServiceMaintainBean(CpPrefs.getValue("KEY_SERVICE_STATUS"));
            } else
                bean = LbsHelper.getServiceMaintainBean("");
            // Counters are kept as text: each is parsed, incremented and turned back into a
            // string, so "4" becomes "5"; a non-integer value throws NumberFormatException out of
            // onStartCommand.
            bean.hourtimes = Integer.parseInt(bean.hourtimes) + 1 + "";
            bean.daytimes = Integer.parseInt(bean.daytimes) + 1 + "";
            bean.monthtimes = Integer.parseInt(bean.monthtimes) + 1 + "";

            CpPrefs.setValue("KEY_SERVICE_STATUS", gen.toJson(bean));
            CheckinpassUtil.setTs("KEY_TIMESTAMP_SERVICERESTART", "[onStart][" + gen.toJson(bean) + "]");

        } else
            CpPrefs.setValue("KEY_CHECK_ISSERVICESTARTENHANCE", "");
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the extras checks above tolerate.
        return START_STICKY;
    }

    /**
     * System, power, connectivity and Bluetooth events plus two custom alarm actions, all routed
     * to mSysLogReceiver.
     */
    private IntentFilter sysIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_REBOOT);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_DELETE);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("Enable_LBS_Alarm_Repeater");
        filter.addAction("Disable_LBS_Alarm_Repeater");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return filter;
    }


    /**
     * SysLogReceiver Action For Sys Preferences Change Action Target
     */
    private IntentFilter prefKEYValueChangeFilter() {
        // Custom actions broadcast when a tracked preference value changes, so the receiver can
        // react to Wi-Fi, cell and GPS changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("WIFI_BSSID_CHANGE");
        filter.addAction("WIFI_ENABLED_CHANGE");
        filter.addAction("WIFIZONE_NSLOOKUP_COMPLETED");
        filter.addAction("APP_DOWNLOADPACKAGELIST_CHANGE");
        filter.addAction("CELL_CITY_CHANGE");
        filter.addAction("CELL_COUNTRY_CHANGE");
        filter.addAction("CELL_TYPE_CHANGE");
        filter.addAction("CELL_CARRIER_CHANGE");
        filter.addAction("GPS_DISTANCE_CHANGE");
        filter.addAction("GPS_ENABLED");
        filter.addAction("GPS_DISABLED");
        return filter;
    }


    /**
     * SysLogReceiver Action Filter For Push Command
     */
    private IntentFilter pushCmdFilter() {
        // Actions for pushed commands, task broadcasts and URL responses; ACTION_FCM_LBA is the
        // action onStartCommand broadcasts for the first-run task.
        IntentFilter filter = new IntentFilter();
        filter.addAction("GET_DBLOG");
        filter.addAction("GET_AD");
        filter.addAction("GET_ADTASK");
        filter.addAction("GET_LAC");
        filter.addAction("GET_PREF");
        filter.addAction("GET_CALLBACK");
        filter.addAction("SET_PREF");
        filter.addAction("GET_ADID");
        filter.addAction("ACTION_GLOBAL_RESTART_SERVICE");
        filter.addAction("ACTION_FCM_PUSH");
        filter.addAction("ACTION_FCM_DB");
        filter.addAction("ACTION_FCM_LBA");
        filter.addAction("ACTION_FCM_LBS_ALARMPUSH");
        filter.addAction("ACTION_FCM_GLOBAL_ALARMPUSH");
        filter.addAction("ACTION_FCM_OTA_GLOBAL_PUSH");
        filter.addAction("ACTION_FCM_OTA_GLOBAL_ALARMPUSH");
        filter.addAction("ACTION_FCM_INTENT_URL");

        filter.addAction("ACTION_URL_RESPONSE");
        filter.addAction("ACTION_URL_RESPONSE_AD");
        filter.addAction("ACTION_URL_RESPONSE_AD_MOCK");
        filter.addAction("ACTION_URL_RESPONSE_AIDB");
        filter.addAction("ACTION_URL_RESPONSE_LBSTASK");

        filter.addAction("GET_DBTableContent");

        return filter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused with an exception; the service is driven only by start intents and
        // broadcasts.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Acquires a partial wake lock so the CPU keeps running for a while.
     */

    private static void keepCPUWorking(Context context) {
        // Checks the WAKE_LOCK permission through the package manager, so without it the method
        // does nothing rather than throwing.
        int hasPermission = context.getPackageManager().checkPermission("android.permission.WAKE_LOCK",
                context.getApplicationContext().getPackageName());
        boolean hasAvailablePermission = (hasPermission == PackageManager.PERMISSION_GRANTED);
        if (hasAvailablePermission) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A new lock object is made on each call, so the isHeld check only tests that fresh
            // object.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "repeatCheck");
            if (wakeLock != null && !wakeLock.isHeld()) {
                try {
                    // The timeout comes from KEY_Power_WakeLockDuration in milliseconds when set,
                    // else 10000 ms; the lock releases itself after that time, and a non-numeric
                    // pref value throws NumberFormatException.
                    if (CpPrefs.getValue("KEY_Power_WakeLockDuration") != null && !CpPrefs.getValue("KEY_Power_WakeLockDuration").equals(""))
                        wakeLock.acquire(Integer.parseInt(CpPrefs.getValue("KEY_Power_WakeLockDuration")));
                    else
                        wakeLock.acquire(10000);
                } catch (IllegalThreadStateException itse) {
                }
            }
        }

    }


    /**
     * Posts one init request off the main thread: doInBackground sends the request and
     * onPostExecute handles the response back on the main thread.
     */
    private static class InitRequestTask extends AsyncTask<String, Integer, Response> {
        private Object bean;
        private String url;
        private String beanAction;
        private String broadcastAction;
        private Context context;

        InitRequestTask(Context context, String url, String beanAction, String broadcastAction, Object bean) {
            this.url = url;
            this.beanAction = beanAction;
            this.broadcastAction = broadcastAction;
            this.bean = bean;
            this.context = context;
        }

        /**
         * Returns null for an invalid URL or any network or encryption failure, which
         * handleResponse treats as nothing to do.
         */
        protected Response sendRequest(String... params) {
            Response response = null;
            Gson gson = new Gson();

            if (!URLUtil.isValidUrl(url))//Check Url Valid
                return response;
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(CheckinpassUtil.getMyInterceptor()).build();
            // The bean is wrapped and encrypted with beanAction as its label before being
            // serialised to JSON with Gson.
            String json = gson.toJson(LbsHelper.getEncryptedRequestBean(context, bean, beanAction));
            try {
                RequestBody body = RequestBody.create(MediaType.parse("application/json;chartset=utf-8"), json);
                Request request = new Request.Builder().addHeader("Content-Type", "application/json;charset=utf-8").url(url).post(body).build();
                response = client.newCall(request).execute();
                // only the status code is read, so the body is closed here
                response.close();
                return response;
            } catch (Exception e) {
            }
            return response;
        }

        protected void handleResponse(Response response) {
            try {
                if (response != null) {
                    // The stored push token is updated only after an HTTP 200 and only when the
                    // current token is non-null and differs from the stored one, so an unaccepted
                    // token does not become the stored token.
                    if ((response.code() + "").equals("200") && CheckinpassUtil.getPushToken() != null && !getPrefKeyValue("KEY_DEVICE_PUSH_TOKEN").equals(CheckinpassUtil.getPushToken()))
                        CpPrefs.setValue("KEY_DEVICE_PUSH_TOKEN", CheckinpassUtil.getPushToken());
                }
            } catch (Exception e) {

            }

        }

        @Override
        protected void onPostExecute(Response response) {
            handleResponse(response);
        }

        @Override
        protected Response doInBackground(String... strings) {
            return sendRequest(strings);
        }
    }

    /**
     * Silently does nothing without an internet connection; the request is otherwise sent
     * asynchronously and the caller gets no result.
     */
    public static void doAppInitRequest(Context context, String url, String beanAction, String broadcastAction, Object bean) {
        if (hasInternetConnection(context, ""))
            new InitRequestTask(context, url, beanAction, broadcastAction, bean).execute();
    }


    /**
     * Does not send anything itself: it packs the request into an ActionCallBean and starts
     * GetLocusIntentService with intentAction, after dropping the call when offline or when the
     * URL is invalid.
     */
    public static void doURLRequest(Context context, String rType, String url, String intentAction, String beanAction, String broadcastAction, String msg, Object bean) {

        if (!hasInternetConnection(context, "")) {
            return;
        }
        if (!URLUtil.isValidUrl(url)) {
            return;
        }
        LbsHelper.ActionCallBean actionCallBean = new LbsHelper.ActionCallBean();
        actionCallBean.url = url;
        actionCallBean.GetLocusIntentService_Action = intentAction;
        actionCallBean.Bean_Action = beanAction;
        actionCallBean.BroadcastReceiver_Action = broadcastAction;
        actionCallBean.rType = rType;
        actionCallBean.msg = msg;
        actionCallBean.bean = bean;
        Bundle bundle = new Bundle();
        // The bean travels as a Serializable inside a bundle under actionBundle, so the bean
        // passed in must be serialisable for the intent to be delivered.
        bundle.putSerializable("bean", actionCallBean);
        Intent serviceIntent = new Intent(context, GetLocusIntentService.class);
        serviceIntent.putExtra("actionBundle", bundle);
        serviceIntent.setAction(intentAction);
        context.startService(serviceIntent);
    }

    /**
     * Reacts to token-fetch and presence updates on the local broadcast manager; with no push
     * token yet it does nothing at all.
     */
    private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (CheckinpassUtil.getPushToken() == null) return;

            DebugLog.log(TAG + ": " + "FCMToken( " + CheckinpassUtil.getPushToken() + " )");
            CheckinpassUtil.setTs("KEY_TIMESTAMP_PUSHTOKENUPDATE", "[TOKEN RECEIVER][" + CheckinpassUtil.getPushToken() + "]");

            if (hasInternetConnection(mContext, "")) {
                LbsHelper.BetaDeviceInfoBean deviceInfoBean = null;
                // No stored token means first upload: the token is saved at once and the device
                // info is logged and sent to the init endpoint.
                if (getPrefKeyValue("KEY_DEVICE_PUSH_TOKEN").equals(""))
                {
                    if (CheckinpassUtil.getPushToken() != null)
                        CpPrefs.setValue("KEY_DEVICE_PUSH_TOKEN", CheckinpassUtil.getPushToken());
                    deviceInfoBean = LbsHelper.getBetaDeviceInfo("GET FCM TOKEN", CheckinpassUtil.getPushToken(), context);
                    LogDBController.getInstance(context).onLogUploaded("DEVICE INFO", deviceInfoBean);
                    CpPrefs.setValue("KEY_CHECK_ISTOKENUPLOAD", "true");
                    doAppInitRequest(mContext, CpPrefs.getValue("KEY_CPAPI_INIT"), "GET FCM TOKEN", "DEVICE MAC READY", deviceInfoBean);
                } else {
                    // A differing current token sets the change flag; the stored token still holds
                    // the old value here, so it is sent in the request label and is replaced only
                    // after an HTTP 200 in handleResponse.
                    if (CheckinpassUtil.getPushToken() != null && !getPrefKeyValue("KEY_DEVICE_PUSH_TOKEN").equals(CheckinpassUtil.getPushToken()))
                        CpPrefs.setValue("KEY_CHECK_ISTOKENCHANGE", "true");
                    if (getPrefKeyValue("KEY_CHECK_ISTOKENCHANGE").equals("true")) {
                        if (!getPrefKeyValue("KEY_WiFi_MAC").equals(""))
                            CpPrefs.setValue("KEY_CHECK_ISMACUPLOAD", "true");
                        if (CheckinpassUtil.getPushToken() != null)
                            CpPrefs.setValue("KEY_CHECK_ISTOKENUPLOAD", "true");
                        deviceInfoBean = LbsHelper.getBetaDeviceInfo("FCM TOKEN UPDATE", CheckinpassUtil.getPushToken(), context);
                        LogDBController.getInstance(context).onLogUploaded("DEVICE INFO", deviceInfoBean);
                        doAppInitRequest(mContext, CpPrefs.getValue("KEY_CPAPI_INIT"), "GET FCM TOKEN", "[OldToken:" + getPrefKeyValue("KEY_DEVICE_PUSH_TOKEN") + "]", deviceInfoBean);
                    }
                }
            }
            // Independent of the network branch, starts GetLocusIntentService with start_service
            // when the service-running check reports this service as not running.
            if (!CheckinpassUtil.hasCurrentServiceRunning(mContext, "com.cynomex.getlocus.cpsdk.GetLocusReceiverService")) {
                Bundle bundleAction = new Bundle();
                bundleAction.putString("action", "FCM TOKEN RECEIVER TRIGGER");
                Intent serviceIntent = new Intent(mContext, GetLocusIntentService.class);
                serviceIntent.setAction("start_service");
                serviceIntent.putExtra("actionBundle", bundleAction);
                mContext.startService(serviceIntent);
            }

        }
    };

    /**
     * Turns each signal update into a label stored in KEY_LATEST_CELL_SIGNAL; it reads cellBean
     * from the enclosing service, so it must be an inner, non-static class.
     */
    private class SignalStrengthListener extends PhoneStateListener {
        public int signalLevel = 0;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            try {
                super.onSignalStrengthsChanged(signalStrength);

                if (signalStrength.isGsm()) {
                    // GSM strength arrives in ASU and is converted by 2 × asu − 113 to dBm, so 20
                    // gives −73; 99 is kept as-is, so the stored level is then 99.
                    if (signalStrength.getGsmSignalStrength() != 99)
                        signalLevel = signalStrength.getGsmSignalStrength() * 2 - 113;
                    else
                        signalLevel = signalStrength.getGsmSignalStrength();
                } else {
                    // Non-GSM networks use the CDMA dBm value directly.
                    signalLevel = signalStrength.getCdmaDbm();
                }
                String CELL_SIGNAL = "";
                // Both SDK branches apply the same rule: a level below −77 dBm is labelled INDOOR,
                // otherwise OUTDOOR, with the cell type name as prefix when cellBean is known.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (cellBean != null) {
                        // For example, ASU 15 gives 30 − 113 = −83, which is below −77, so the
                        // label is the type name followed by (INDOOR).
                        if (signalLevel < -77)
                            CELL_SIGNAL = cellBean.typename + "(INDOOR)";
                        else
                            CELL_SIGNAL = cellBean.typename + "(OUTDOOR)";
                    } else {
                        if (signalLevel < -77)
                            CELL_SIGNAL = "POOL SIGNAL(INDOOR)";
                        else
                            CELL_SIGNAL = "GOOD SIGNAL(OUTDOOR)";
                    }
                } else {
                    if (cellBean != null) {
                        if (signalLevel < -77)
                            CELL_SIGNAL = cellBean.typename + "(INDOOR)";
                        else
                            CELL_SIGNAL = cellBean.typename + "(OUTDOOR)";
                    } else {
                        if (signalLevel < -77)
                            CELL_SIGNAL = "POOL SIGNAL(INDOOR)";
                        else
                            CELL_SIGNAL = "GOOD SIGNAL(OUTDOOR)";
                    }
                }

                // The stored text joins the label and the numeric level, such as a type name with
                // (OUTDOOR)(-73).
                CpPrefs.setValue("KEY_LATEST_CELL_SIGNAL", CELL_SIGNAL + "(" + signalLevel + ")");
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // mSysLogReceiver is unregistered only if onStartCommand registered it; the local
        // receiver, presence receiver and telephony listener are undone only if onCreate got past
        // the permission check.
        if (isRegistered)
            unregisterReceiver(mSysLogReceiver);
        if (instance != null) {
            instance.unregisterReceiver(tokenReceiver);
            unregisterReceiver(presenceEventListener);
            telephonyManager.listen(psListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
        DebugLog.log(TAG + ":" + "onDestroy");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Starts GetLocusIntentService with an onTaskRemoved marker so work continues after the
        // app's task is swiped away.
        Bundle bundleAction = new Bundle();
        bundleAction.putString("action", "onTaskRemoved");
        Intent serviceIntent = new Intent(mContext, GetLocusIntentService.class);
        serviceIntent.setAction("start_service");
        serviceIntent.putExtra("actionBundle", bundleAction);
        mContext.startService(serviceIntent);
        //DEAD_TIMES
        CheckinpassUtil.setTs("KEY_TIMESTAMP_SERVICERESTART", "[onTaskRemoved]");
        // The first removal stores 0 and each later one adds one, so the third removal stores 2.
        if (!getPrefKeyValue("KEY_SERVICE_DEADTIMES").equals("")) {
            int dead_times = Integer.parseInt(CpPrefs.getValue("KEY_SERVICE_DEADTIMES"));
            dead_times++;
            CpPrefs.setValue("KEY_SERVICE_DEADTIMES", dead_times + "");
            DebugLog.log(TAG + ": " + "SERVICE DEAD TIMES " + CpPrefs.getValue("KEY_SERVICE_DEADTIMES"));
        } else {
            CpPrefs.setValue("KEY_SERVICE_DEADTIMES", "0");
        }
        CheckinpassUtil.setTs("KEY_TIMESTAMP_TASKREMOVE", "DEAD_TIMES " + LbsHelper.getPrefKeyValue("KEY_SERVICE_DEADTIMES"));
        // Holds a timed partial wake lock so the work started above can run before the CPU sleeps.
        keepCPUWorking(mContext);
        super.onTaskRemoved(rootIntent);
    }
}
