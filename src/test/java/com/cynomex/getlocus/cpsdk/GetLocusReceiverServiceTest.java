/*
 * Checks GetLocusReceiverService, the service a host app starts with its keys and mode. A start
 * stores the host's settings, subscribes the push topics, registers GetLocusReceiver for its
 * actions and schedules the first LBA task. Later starts are counted in the service status, and
 * destroy unregisters every receiver. Other tests cover the host URL check in cynomex mode, the
 * init request that stores the push token, and restarts after the task is removed. They also cover
 * the stored cell signal and the token uploads that follow a new, a changed and a re-requested
 * token.
 */
package com.cynomex.getlocus.cpsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class GetLocusReceiverServiceTest extends SdkTestCase {

    private ServiceController<GetLocusReceiverService> start(Intent intent) {
        // Runs create and then one start with flags 0 and start id 1; later starts reuse the
        // controller with a new intent and id.
        return Robolectric.buildService(GetLocusReceiverService.class, intent).create().startCommand(0, 1);
    }

    private Intent hostIntent(String mode) {
        // The topic list has an empty entry between its commas, which the service has to skip.
        return new Intent(app, GetLocusReceiverService.class).putExtra("FCMAPIKEY", "fcm-key")
                .putExtra("appKey", "app-key").putExtra("mode", mode).putExtra("topics", "news,,sport");
    }

    private boolean hasReceiverFor(String action) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            if (wrapper.broadcastReceiver instanceof GetLocusReceiver && wrapper.intentFilter.hasAction(action))
                return true;
        return false;
    }

    @Test
    public void startStoresTheHostSettingsAndRegistersItsReceivers() throws Exception {
        ServiceController<GetLocusReceiverService> controller = start(hostIntent("LBIV0"));

        assertEquals("fcm-key", CpPrefs.getValue("KEY_APP_FCMAPIKEY"));
        assertEquals("app-key", CpPrefs.getValue("KEY_APP_KEY"));
        assertEquals("LBIV0", CpPrefs.getValue("KEY_APP_LBIVERSION"));
        // Mode LBIV0 is stored as the LBI version and turns test mode on, which also points the
        // init URL at the staging host.
        assertEquals("true", CpPrefs.getValue("KEY_IS_TESTMODE"));
        assertEquals("https://staging.example/sdk/general/push_token_new", CpPrefs.getValue("KEY_CPAPI_INIT"));
        // Besides the host's topics, the service subscribes the app key, the package name and
        // getlocusall.
        assertTrue(FirebaseMessaging.getInstance().topics.containsAll(java.util.Arrays.asList(
                "app-key", app.getPackageName(), "getlocusall", "news", "sport")));
        assertTrue(!FirebaseMessaging.getInstance().topics.contains(""));

        assertTrue(hasReceiverFor(Intent.ACTION_SCREEN_ON));
        assertTrue(hasReceiverFor("CELL_CITY_CHANGE"));
        assertTrue(hasReceiverFor("ACTION_GLOBAL_RESTART_SERVICE"));
        assertTrue(hasReceiverFor(TokenFetcher.UPDATE_ACTION));

        // first run: the LBA_INIT task reaches the receiver and gets its alarm
        assertTrue(LbsHelper.getPrefKeyValue("KEY_ALARM_LBATASKLIST").contains("LBA_INIT"));
        // The init check key holds a value once LBA_INIT has run.
        assertTrue(!LbsHelper.getPrefKeyValue("KEY_CHECK_ISLBAINIT").equals(""));
        LbsHelper.ServiceMaintainBean counters = LbsHelper.getServiceMaintainBean(CpPrefs.getValue("KEY_SERVICE_STATUS"));
        // The service status counts starts; after one start the hour counter is 1.
        assertEquals("1", counters.hourtimes);

        // A second start with any other mode resets the version to its default and test mode to
        // false, and the day counter reaches 2.
        controller.withIntent(hostIntent("other")).startCommand(0, 2);
        assertEquals("Default Version", CpPrefs.getValue("KEY_APP_LBIVERSION"));
        assertEquals("false", CpPrefs.getValue("KEY_IS_TESTMODE"));
        assertEquals("2", LbsHelper.getServiceMaintainBean(CpPrefs.getValue("KEY_SERVICE_STATUS")).daytimes);

        // once stopped, its receivers are gone
        controller.destroy();
        assertTrue(!hasReceiverFor(Intent.ACTION_SCREEN_ON));
        // No receiver of any kind is left registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void cynomexModeTakesValidHostUrlsAndToastsBadOnes() throws Exception {
        start(hostIntent("cynomex").putExtra("host_ad_global", "https://ads.example/g")
                .putExtra("host_ad_lbs", "https://ads.example/l").putExtra("host_ad_lbstask", "https://ads.example/t"));
        // In cynomex mode the three host URLs go to the ad request, LBS ad request and LBS task
        // keys.
        assertEquals("https://ads.example/g", CpPrefs.getValue("KEY_CPAPI_LOG_ADREQUEST"));
        assertEquals("https://ads.example/t", CpPrefs.getValue("KEY_CPAPI_LOG_LBSTASK"));

        start(hostIntent("cynomex").putExtra("host_ad_global", "not a url")
                .putExtra("host_ad_lbs", "https://ads.example/l2").putExtra("host_ad_lbstask", "https://ads.example/t2"));
        // One invalid URL rejects the whole set: the toast appears and the LBS key keeps the first
        // start's value rather than l2.
        assertEquals("HOST_URL InValid", ShadowToast.getTextOfLatestToast());
        assertEquals("https://ads.example/l", CpPrefs.getValue("KEY_CPAPI_LOG_ADREQUEST_LBS"));

        // a host that gives no host URLs at all
        ShadowToast.reset();
        // With no host URLs at all the same toast appears.
        start(hostIntent("cynomex"));
        assertEquals("HOST_URL InValid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initRequestPostsTheDeviceInfoAndStoresTheTokenOnA200() throws Exception {
        // A MockResponse answers 200 by default, the code after which the service keeps the token.
        server.enqueue(new MockResponse().setBody("{\"err\":0}"));
        // With security off the body can be searched as plain text below.
        CpPrefs.setValue("KEY_DB_SECURITY", "false");
        FirebaseInstanceId.getInstance().setToken("token-1");
        LbsHelper.BetaDeviceInfoBean bean = LbsHelper.getBetaDeviceInfo("INIT", "token-1", app);
        GetLocusReceiverService.doAppInitRequest(app, serverUrl("/init"), "CpPref INIT", "CpPref INIT", bean);

        RecordedRequest request = server.takeRequest();
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("CpPref INIT") && body.contains("token-1"));
        // The token is stored after the answer arrives on another thread, so the test polls for
        // it.
        waitFor(() -> "token-1".equals(CpPrefs.getValue("KEY_DEVICE_PUSH_TOKEN")));
    }

    @Test
    public void taskRemovedRestartsAndCountsDeaths() throws Exception {
        ServiceController<GetLocusReceiverService> controller = start(hostIntent("other"));
        shadowOf(app).clearStartedServices();
        // The first removal restarts the service and leaves the death count at 0.
        controller.get().onTaskRemoved(null);
        assertEquals("0", CpPrefs.getValue("KEY_SERVICE_DEADTIMES"));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("start_service", restart.getAction());
        // A second removal raises the count to 1.
        controller.get().onTaskRemoved(null);
        assertEquals("1", CpPrefs.getValue("KEY_SERVICE_DEADTIMES"));
    }

    @Test
    public void signalStrengthIsStored() throws Exception {
        // The service has to be running so its signal listener is registered before the strength
        // changes.
        start(hostIntent("other"));
        // a GSM signal of -93 dBm (asu 10): indoors
        CellSignalStrengthGsm gsm = ReflectionHelpers.callConstructor(CellSignalStrengthGsm.class,
                ClassParameter.from(int.class, -93), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        // Only the GSM part carries a reading; the other technologies keep their empty defaults.
        SignalStrength strength = ReflectionHelpers.callConstructor(SignalStrength.class,
                ClassParameter.from(CellSignalStrengthCdma.class, new CellSignalStrengthCdma()),
                ClassParameter.from(CellSignalStrengthGsm.class, gsm),
                ClassParameter.from(CellSignalStrengthWcdma.class, new CellSignalStrengthWcdma()),
                ClassParameter.from(CellSignalStrengthTdscdma.class, new CellSignalStrengthTdscdma()),
                ClassParameter.from(CellSignalStrengthLte.class, new CellSignalStrengthLte()),
                ClassParameter.from(CellSignalStrengthNr.class, new CellSignalStrengthNr()));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSignalStrength(strength);
        // The shadow telephony manager passes the new strength to the registered listener, which
        // stores this text with the INDOOR class and the dBm value.
        assertEquals("UNKNOWN(INDOOR)(-93)", LbsHelper.getPrefKeyValue("KEY_LATEST_CELL_SIGNAL"));
    }

    @Test
    public void tokenReceiverSendsTheDeviceInfoOnceTheTokenIsKnownAndWhenItChanges() throws Exception {
        // One response for each of the three uploads: the first token, the changed token, and the
        // one after the user returns.
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        start(hostIntent("other"));
        CpPrefs.setValue("KEY_CPAPI_INIT", serverUrl("/token"));
        // Points the upload at the mock server and turns security off so the bodies can be read.
        CpPrefs.setValue("KEY_DB_SECURITY", "false");

        // the FCM client hands over the first token
        FirebaseInstanceId.getInstance().setToken("first");
        // The FCM id service hands the token to the SDK; the upload flag turns true only after the
        // server has answered.
        Robolectric.buildService(GetLocusFCMIDService.class).create().get().onTokenRefresh();
        waitFor(() -> "true".equals(CpPrefs.getValue("KEY_CHECK_ISTOKENUPLOAD")));
        assertEquals("first", CpPrefs.getValue("KEY_DEVICE_PUSH_TOKEN"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("GET FCM TOKEN"));
        settle();

        // it changes
        FirebaseInstanceId.getInstance().setToken("second");
        Robolectric.buildService(GetLocusFCMIDService.class).create().get().onTokenRefresh();
        // A different token sets the change flag, and the upload carries the update note.
        waitFor(() -> "true".equals(CpPrefs.getValue("KEY_CHECK_ISTOKENCHANGE")));
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("second") && body.contains("FCM TOKEN UPDATE"));
        waitFor(() -> "second".equals(CpPrefs.getValue("KEY_DEVICE_PUSH_TOKEN")));

        // the user is back: the presence listener asks again
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // USER_PRESENT triggers one more upload, the third request.
        waitFor(() -> server.getRequestCount() == 3);
    }
}
