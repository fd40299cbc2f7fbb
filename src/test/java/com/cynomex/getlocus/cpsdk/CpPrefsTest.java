/*
 * Checks CpPrefs, the string store behind the SDK's settings. init writes defaults and refreshes
 * them only when the build version changes, and nothing is kept before init. Some keys are
 * encrypted under the CP2017_ prefix in the default shared preferences. The tests also cover
 * category listings, the time window on timestamp entries, the size check that reports oversized
 * values through a log request, and the permission flags. Each test starts with init already done,
 * so the defaults are readable at once.
 */
package com.cynomex.getlocus.cpsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class CpPrefsTest extends SdkTestCase {

    /**
     * Keeps only the keys, in listing order, so a category can be compared as one joined string.
     */
    private static List<String> keys(List<LbsHelper.PrefEntry> entries) {
        List<String> keys = new ArrayList<>();
        for (LbsHelper.PrefEntry entry : entries)
            keys.add(entry.key);
        return keys;
    }

    @Test
    public void initWritesTheDefaultsOncePerBuildVersion() throws Exception {
        assertEquals("3.9.6", CpPrefs.getValue("KEY_CPPREF_VER"));
        assertEquals("900000", CpPrefs.getValue("KEY_Alarm_ServiceAliveRepeater"));
        assertEquals("https://g.api.vendor.example/sdk/general/push_token_new", CpPrefs.getValue("KEY_CPAPI_INIT"));
        assertEquals("true", CpPrefs.getValue("KEY_CELL_MNC_ISREADY"));
        assertTrue(CpPrefs.getValue("KEY_CELL_MNC_89").startsWith("Keelung_City"));

        CpPrefs.setValue("KEY_DB_MaxTableRecords", "99");
        // After clear, CpPrefs acts as if never initialised (the next test shows reads then give
        // null), so the following init runs as on a fresh start.
        clear(CpPrefs.class, "prefs", "editor");
        // Same version as the one stored, so init keeps the 99 instead of rewriting the default.
        CpPrefs.init(app, "3.9.6");
        assertEquals("99", CpPrefs.getValue("KEY_DB_MaxTableRecords"));

        clear(CpPrefs.class, "prefs", "editor");
        // A new version rewrites every default, so 99 goes back to 10, and the new version is
        // recorded.
        CpPrefs.init(app, "3.9.7");
        assertEquals("10", CpPrefs.getValue("KEY_DB_MaxTableRecords"));
        assertEquals("3.9.7", CpPrefs.getValue("KEY_CPPREF_VER"));
    }

    @Test
    public void nothingIsReadOrWrittenBeforeInit() throws Exception {
        clear(CpPrefs.class, "prefs", "editor");
        CpPrefs.setValue("KEY_DEVICE_TAG", "lost");
        assertEquals(null, CpPrefs.getValue("KEY_DEVICE_TAG"));
        // A null context leaves CpPrefs uninitialised, so even the version key reads null.
        CpPrefs.init(null, "3.9.6");
        assertEquals(null, CpPrefs.getValue("KEY_CPPREF_VER"));
    }

    @Test
    public void encryptedKeysReadBackButAreNotStoredPlain() {
        CpPrefs.setValue("KEY_APP_KEY", "host-app-key");
        CpPrefs.setValue("KEY_DEVICE_TAG", "tag1");
        assertEquals("host-app-key", CpPrefs.getValue("KEY_APP_KEY"));
        // The stored form sits under the CP2017_ prefix; for KEY_APP_KEY it differs from the
        // input, while KEY_DEVICE_TAG is kept as given.
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("CP2017_KEY_APP_KEY", null);
        assertNotEquals("host-app-key", stored);
        assertEquals("tag1", PreferenceManager.getDefaultSharedPreferences(app).getString("CP2017_KEY_DEVICE_TAG", null));

        // a value stored plain under an encrypted key still reads back
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CP2017_KEY_APP_ADID", "plain").commit();
        assertEquals("plain", CpPrefs.getValue("KEY_APP_ADID"));
        // Decrypting text that was never encrypted gives the marker decodeError, so the read of
        // "plain" above shows the raw stored string is returned when decryption fails.
        assertEquals("decodeError", CheckinpassUtil.CpDecryptAES("plain"));
    }

    @Test
    public void getKeyValuesListsACategory() {
        List<LbsHelper.PrefEntry> device = CpPrefs.getKeyValues("DEVICE");
        assertEquals("KEY_DEVICE_TAG,KEY_DEVICE_ID,KEY_DEVICE_BRAND,KEY_DEVICE_MODEL,KEY_DEVICE_PUSH_GROUP,KEY_DEVICE_PUSH_TOKEN",
                String.join(",", keys(device)));
        // Entries follow the order above: index 4 is the push group with its default, and index 5,
        // the push token that was never set, is reported as the text "null".
        assertEquals("app01", device.get(4).value);
        assertEquals("null", device.get(5).value);
        // Lower-case category names match too.
        assertTrue(keys(CpPrefs.getKeyValues("lock")).contains("KEY_TIMESTAMP_SCREENON"));
        // Index 1 of the alarm listing holds 900000, the same default as the service-alive
        // repeater.
        assertEquals("900000", CpPrefs.getKeyValues("alarm").get(1).value);
        assertEquals("10000", CpPrefs.getKeyValues("power").get(0).value);
    }

    @Test
    public void timestampCategoryKeepsOnlyStampsInsideTheWindow() {
        // Thirteen hours back, 46,800,000 ms, in the default date-time format so it parses but
        // falls outside the default window.
        String old = SimpleDateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis() - 13 * 3600 * 1000L));
        CheckinpassUtil.setTs("KEY_TIMESTAMP_SCREENON", "on");
        CpPrefs.setValue("KEY_TIMESTAMP_SCREENOFF", old + "|off");
        // Text before the bar that is not a date cannot be parsed; the entry stays listed with an
        // exception note instead of being dropped.
        CpPrefs.setValue("KEY_TIMESTAMP_POWERON", "yesterday|bad");

        List<LbsHelper.PrefEntry> entries = CpPrefs.getKeyValues("timestamp");
        List<String> keys = keys(entries);
        assertTrue(keys.contains("KEY_TIMESTAMP_SCREENON"));
        assertFalse(keys.contains("KEY_TIMESTAMP_SCREENOFF"));
        for (LbsHelper.PrefEntry entry : entries) {
            if (entry.key.equals("KEY_TIMESTAMP_SCREENON"))
                assertTrue(entry.value, entry.value.startsWith("[") && entry.value.endsWith("]<on>"));
            if (entry.key.equals("KEY_TIMESTAMP_POWERON"))
                assertTrue(entry.value, entry.value.startsWith("[Exception:"));
        }

        // Widening the window to 14 hours, 50,400,000 ms, brings the 13-hour-old stamp back in.
        CpPrefs.setValue("KEY_CHECK_LOGTIME", String.valueOf(14 * 3600 * 1000L));
        assertTrue(keys(CpPrefs.getKeyValues("timestamp")).contains("KEY_TIMESTAMP_SCREENOFF"));
    }

    @Test
    public void checkValueSizesReportsAnOversizedValue() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"err\":0}"));
        CpPrefs.setValue("KEY_CPAPI_LOG_GENERAL", serverUrl("/log"));
        // A limit of 10 characters; the next value has 11, so it is reported.
        CpPrefs.setValue("KEY_DB_CPPREF_MAXVALUELENGTH", "10");
        CpPrefs.setValue("KEY_CORE_LACDB", "12345678901");
        // True even when something is reported; the report is a started service, not a request
        // already sent.
        assertTrue(CpPrefs.checkValueSizes(app));

        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("doURLRequest", request.getAction());
        // The intent service is run by hand so its queued POST reaches the mock server.
        Robolectric.buildIntentService(GetLocusIntentService.class, request).get().onHandleIntent(request);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("/log", recorded.getPath());
        assertTrue(recorded.getBody().readUtf8().contains("KEY_CORE_LACDB"));

        CpPrefs.setValue("KEY_CORE_LACDB", "short");
        // Five characters fit, so nothing new is started, yet the result is still true.
        assertTrue(CpPrefs.checkValueSizes(app));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void updateAccessPermissionsFollowsTheGrants() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grants are re-read on each call, so the flag follows the current state both ways.
        CpPrefs.updateAccessPermissions(app);
        assertEquals("true", CpPrefs.getValue("KEY_ACCESS_COARSE_LOCATION"));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        CpPrefs.updateAccessPermissions(app);
        assertEquals("false", CpPrefs.getValue("KEY_ACCESS_COARSE_LOCATION"));
    }
}
