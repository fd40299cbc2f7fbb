/*
 * Dispatches each broadcast by its action string on the main thread inside onReceive. Restart
 * requests start GetLocusReceiverService. LBA intents go to CpAlarmHandler, and server answers go
 * to LogDBController's log table. The token update stamps the current push token.
 */
package com.cynomex.getlocus.cpsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cynomex.getlocus.cpsdk.old.util.DebugLog;

/**
 * The service's receiver for what the SDK sends itself: the restart command, LBA tasks, the
 * server's answers to doURLRequest and the push token update.
 */
public class GetLocusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return;
        DebugLog.log("GetLocusReceiver:" + action);
        switch (action) {
            case "ACTION_GLOBAL_RESTART_SERVICE":
                // A missing data extra is recorded as "[null]".
                CheckinpassUtil.setTs("KEY_TIMESTAMP_RESTART", "[" + intent.getStringExtra("data") + "]");
                context.startService(new Intent(context, GetLocusReceiverService.class));
                break;
            case "ACTION_FCM_LBA":
                // A missing bean drops the intent. Type "lba" schedules the task, TYPE_RUN checks
                // it against the clock and runs it, and any other type is ignored.
                CheckinpassUtil.LbaTaskBean bean = (CheckinpassUtil.LbaTaskBean) intent.getSerializableExtra("bean");
                if (bean == null)
                    break;
                if ("lba".equals(intent.getStringExtra("type")))
                    CpAlarmHandler.getInstance(context).setLbaTask(bean);
                else if (CpAlarmHandler.TYPE_RUN.equals(intent.getStringExtra("type")))
                    CpAlarmHandler.getInstance(context).runLbaTask(bean);
                break;
            case "ACTION_URL_RESPONSE":
                // The "action" extra holds the request's Bean_Action, used here as the log tag;
                // the bean is the HttpResponseBean.
                LogDBController.getInstance(context).onLogUploaded(intent.getStringExtra("action"), intent.getSerializableExtra("bean"));
                break;
            case TokenFetcher.UPDATE_ACTION:
                // Before Firebase has a token, this records "null".
                CheckinpassUtil.setTs("KEY_TIMESTAMP_FCM_get_token", CheckinpassUtil.getPushToken());
                break;
        }
    }

    /** Calls listener on every change of the SDK's settings. */
    public static void registerPrefListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds listeners only weakly, so the caller must keep its own reference
        // or the listener may stop being called.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }
}
