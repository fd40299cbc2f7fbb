/*
 * Drives GetLocusPanel through its entry points: an adcheck extra, a deep link with a cmd and an
 * optional encrypted token, and the options menu. message reads the panel's text from its root
 * layout. The panel shows the status only with the extra or a fresh token. A link without a token
 * sends a QR-code request instead, and the menu's restart item appears only once a push token
 * exists.
 */
package com.cynomex.getlocus.cpsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;
import com.cynomex.getlocus.cpsdk.payload.Payload;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class GetLocusPanelTest extends SdkTestCase {

    private GetLocusPanel open(Intent intent) {
        // setup takes the activity through create, start and resume, so the text is laid out and
        // menu calls behave as they would on screen.
        return Robolectric.buildActivity(GetLocusPanel.class, intent.setClass(app, GetLocusPanel.class)).setup().get();
    }

    private GetLocusPanel openLink(String query) {
        // The link uses this app's package as host, port 8888 and path /ad; the query carries cmd
        // and token.
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse("cynomex://" + app.getPackageName() + ":8888/ad?" + query)));
    }

    private static String message(GetLocusPanel panel) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) panel.findViewById(android.R.id.content)).getChildAt(0);
        // Tied to the layout: the message is the second view of the first child of the content
        // frame.
        return ((TextView) layout.getChildAt(1)).getText().toString();
    }

    @Test
    public void adcheckExtraShowsTheStatus() {
        // The extra alone shows the status without any token check.
        GetLocusPanel panel = open(new Intent().putExtra("type", "adcheck"));
        assertTrue(message(panel), message(panel).contains("[ 應用程式 ] GetLocus"));
        assertTrue(message(panel).contains("[ 推播金鑰 ] 未取得"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("未取得推播金鑰"));
        assertFalse(panel.isFinishing());
    }

    @Test
    public void deepLinkPostsTheQrcodeRequestAndAsksForTheToken() throws Exception {
        CpPrefs.setValue("KEY_CPAPI_LOG_GENERAL", serverUrl("/log"));
        GetLocusPanel panel = openLink("cmd=adcheck");
        assertTrue(message(panel).contains("管理者[Token]"));
        // A link without a token leaves KEY_DB_SECURITY at false and asks for a token instead of
        // showing the status.
        assertEquals("false", CpPrefs.getValue("KEY_DB_SECURITY"));

        Intent call = shadowOf(app).getNextStartedService();
        LbsHelper.ActionCallBean bean = (LbsHelper.ActionCallBean) call.getBundleExtra("actionBundle").getSerializable("bean");
        assertEquals(serverUrl("/log") + "/qrcode", bean.url);
        assertEquals("QRCODE", bean.Bean_Action);
        String tokenUrl = Uri.parse(bean.msg).getQueryParameter("token");
        // The QR request carries a link whose token decrypts to the checkinpass: prefix, the same
        // form the next test sends back.
        assertTrue(CheckinpassUtil.CpDecryptAES(tokenUrl).startsWith("checkinpass:"));
    }

    @Test
    public void tokenGrantsAccessUntilItExpires() {
        // A token is the encryption of checkinpass: followed by a time in ms; the panel compares
        // its age with TimeConfig.sessionTimeoutLong.
        String fresh = CheckinpassUtil.CpEncrypt("checkinpass:" + System.currentTimeMillis());
        GetLocusPanel granted = openLink("cmd=adcheck&token=" + fresh);
        assertTrue(message(granted).contains("[ 背景服務 ]"));

        // One second past the timeout is enough for the token to be refused.
        String old = CheckinpassUtil.CpEncrypt("checkinpass:" + (System.currentTimeMillis() - TimeConfig.sessionTimeoutLong - 1000));
        assertTrue(message(openLink("cmd=adcheck&token=" + old)).contains("頁面 Token 逾時"));
        assertEquals("ohoh 發生錯誤了", message(openLink("cmd=adcheck&token=garbage")));

        // Any cmd other than adcheck, or an intent with neither extra nor link, closes the panel
        // at once.
        assertTrue(openLink("cmd=other").isFinishing());
        assertTrue(open(new Intent()).isFinishing());
    }

    @Test
    public void menuActsAndShowsRestartOnlyWithAToken() {
        GetLocusPanel panel = open(new Intent().putExtra("type", "adcheck"));
        Menu menu = new RoboMenu(panel);
        panel.onCreateOptionsMenu(menu);
        panel.onPrepareOptionsMenu(menu);
        // Item 1 is the restart item; onPrepareOptionsMenu has to run again after the token
        // appears before the item shows.
        assertFalse(menu.findItem(1).isVisible());
        FirebaseInstanceId.getInstance().setToken("tok");
        panel.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(1).isVisible());

        panel.onOptionsItemSelected(new RoboMenuItem(1));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("start_service", restart.getAction());
        assertEquals(GetLocusIntentService.class.getName(), restart.getComponent().getClassName());
        // Restart both starts the intent service and sends the global restart broadcast.
        assertEquals("ACTION_GLOBAL_RESTART_SERVICE", shadowOf(app).getBroadcastIntents().get(0).getAction());

        java.util.Map<String, Object> push = new java.util.HashMap<>();
        push.put("action", "a");
        push.put("data", "d");
        // Stores a payload so item 2 has something to clear.
        Payload.parse(push).save(app);
        panel.onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(app.getSharedPreferences("payloads", Context.MODE_PRIVATE).getAll().isEmpty());
        // Item 2 also refreshes the message, which now shows the token set above.
        assertTrue(message(panel).contains("[ 推播金鑰 ] tok"));

        panel.onOptionsItemSelected(new RoboMenuItem(5));
        assertEquals("觸發 BANNER 測試廣告", ShadowToast.getTextOfLatestToast());
        // LBS test near its test point: the ad is queued for the coming minute
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0339);
        here.setLongitude(121.5623);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first drains earlier tasks, so Duration.ZERO means nothing is pending, and the
        // task found after item 6 comes from that item.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        panel.onOptionsItemSelected(new RoboMenuItem(6));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("當前位置 25.0339,121.5623"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("觸發LBS廣告"));
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
