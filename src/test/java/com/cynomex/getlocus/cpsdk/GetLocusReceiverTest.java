/*
 * Checks GetLocusReceiver and GetLocusIntentService, which turn broadcasts and alarms into work.
 * The intent service either starts the receiver service or posts a URL request and broadcasts the
 * answer. The receiver restarts the service and logs server answers to the LocusDatabase table and
 * token updates to timestamp prefs. It also sets an alarm for each LBA task and runs the task when
 * the alarm fires. Alarms are read from the shadow AlarmManager, and their intents are fed back to
 * the receiver by hand.
 */
package com.cynomex.getlocus.cpsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.cynomex.getlocus.cpsdk.main.data.LocusDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class GetLocusReceiverTest extends SdkTestCase {

    private final GetLocusReceiver receiver = new GetLocusReceiver();

    private Intent intentServiceCall(String action, Bundle actionBundle) {
        // Builds a call in the form the SDK sends to the intent service: an action plus a bundle
        // of arguments.
        return new Intent(app, GetLocusIntentService.class).setAction(action).putExtra("actionBundle", actionBundle);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void intentServiceStartsTheServiceAndPostsUrlRequests() throws Exception {
        Intent start = intentServiceCall("start_service", new Bundle());
        // onHandleIntent runs on the test thread here; start_service only starts
        // GetLocusReceiverService.
        Robolectric.buildIntentService(GetLocusIntentService.class, start).get().onHandleIntent(start);
        assertEquals(GetLocusReceiverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        server.enqueue(new MockResponse().setBody("{\"err\":0,\"msg\":\"ok\"}"));
        final List<Intent> answers = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("ACTION_URL_RESPONSE"));
        LbsHelper.RequestBean bean = LbsHelper.getRequestBean(app, "QRCODE", "dev", "hello");
        // doURLRequest sends nothing itself; it starts the intent service, which the next lines
        // run by hand.
        GetLocusReceiverService.doURLRequest(app, "", serverUrl("/qrcode"), "doURLRequest", "QRCODE", "ACTION_URL_RESPONSE", "m", bean);
        Intent call = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GetLocusIntentService.class, call).get().onHandleIntent(call);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getBody().readUtf8().contains("\"action\":\"QRCODE\""));
        // The answer is broadcast from another thread, so the test polls.
        waitFor(() -> answers.size() == 1);
        LbsHelper.HttpResponseBean answer = (LbsHelper.HttpResponseBean) answers.get(0).getSerializableExtra("bean");
        // The answer bean keeps the status code and the raw body, and the action extra repeats the
        // request's action.
        assertEquals(200, answer.code);
        assertEquals("{\"err\":0,\"msg\":\"ok\"}", answer.body);
        assertEquals("QRCODE", answers.get(0).getStringExtra("action"));

        // no request without a valid URL
        GetLocusReceiverService.doURLRequest(app, "", "not a url", "doURLRequest", "QRCODE", "ACTION_URL_RESPONSE", "m", bean);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void receiverRestartsTheServiceLogsAnswersAndTheToken() {
        // The data extra names who asked for the restart and ends up in brackets at the end of the
        // restart timestamp.
        receiver.onReceive(app, new Intent("ACTION_GLOBAL_RESTART_SERVICE").putExtra("data", "GetLocusPanel"));
        assertEquals(GetLocusReceiverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(LbsHelper.getPrefKeyValue("KEY_TIMESTAMP_RESTART").endsWith("|[GetLocusPanel]"));

        LbsHelper.HttpResponseBean answer = new LbsHelper.HttpResponseBean();
        answer.body = "server said hi";
        receiver.onReceive(app, new Intent("ACTION_URL_RESPONSE").putExtra("action", "QRCODE").putExtra("bean", answer));
        // The answer is appended to the log table, so the newest row holds it.
        try (Cursor rows = LocusDatabase.getInstance(app).getReadableDatabase().query(LocusDatabase.tableName,
                new String[]{"data"}, null, null, null, null, null)) {
            assertTrue(rows.moveToLast());
            assertTrue(rows.getString(0).contains("server said hi"));
        }

        com.google.firebase.iid.FirebaseInstanceId.getInstance().setToken("tok");
        receiver.onReceive(app, new Intent(TokenFetcher.UPDATE_ACTION));
        // The update action reads the current token and stamps it after a bar.
        assertTrue(LbsHelper.getPrefKeyValue("KEY_TIMESTAMP_FCM_get_token").endsWith("|tok"));
    }

    @Test
    public void lbaTasksGetTheirAlarmAndRunOnTheirSchedule() {
        // The fifth argument, 30000, is the interval the test looks for among the scheduled
        // alarms; clearing weekdays later is what keeps a run from stamping.
        CheckinpassUtil.LbaTaskBean task = CheckinpassUtil.getLBATaskBean("700002", "LBA_TEST", "wakeup", "2030/01/02 03:04:05",
                "30000", "150000", "1,2,3,4,5,6,7", "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23", "0,59");
        // Type lba schedules the task rather than running it.
        receiver.onReceive(app, new Intent("ACTION_FCM_LBA").putExtra("type", "lba").putExtra("bean", task));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms().getScheduledAlarms())
            if (scheduled.getIntervalMs() == 30000)
                alarm = scheduled;
        // The alarm wakes the device and fires the same action back at the receiver.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("ACTION_FCM_LBA", fired.getAction());

        // Feeding the fired intent back runs the task, which stamps its id and name.
        receiver.onReceive(app, fired);
        assertTrue(LbsHelper.getPrefKeyValue("KEY_TIMESTAMP_ALARM_LBA").endsWith("|700002 LBA_TEST"));

        CpPrefs.setValue("KEY_TIMESTAMP_ALARM_LBA", "");
        task.weekdays = "";
        // With no weekdays allowed, lba_run does nothing and the stamp stays empty.
        receiver.onReceive(app, new Intent("ACTION_FCM_LBA").putExtra("type", "lba_run").putExtra("bean", task));
        assertEquals("", LbsHelper.getPrefKeyValue("KEY_TIMESTAMP_ALARM_LBA"));
    }

    @Test
    public void alarmKeepsTheServiceAlive() {
        CpPrefs.setValue("KEY_Alarm_ServiceAliveRepeater", "60000");
        // Getting the handler sets the keep-alive alarm from the interval stored in prefs.
        CpAlarmHandler.getInstance(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // 60000 ms as stored, so the setting decides the interval rather than the 900000 default.
        assertEquals(60000L, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("start_service", fired.getAction());
        assertEquals(GetLocusIntentService.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void prefListenerHearsSettingChanges() {
        final List<String> keys = new ArrayList<>();
        android.content.SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> keys.add(key);
        GetLocusReceiver.registerPrefListener(app, listener);
        CpPrefs.setValue("KEY_DEVICE_TAG", "x");
        // The listener sees the raw key with its CP2017_ prefix, not the name passed to setValue.
        assertTrue(keys.contains("CP2017_KEY_DEVICE_TAG"));
    }
}
