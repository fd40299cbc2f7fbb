/*
 * Base class for the SDK's Robolectric tests: before each test it grants the manifest's normal
 * permissions, nulls the SDK's static singletons through reflection and reinitialises CpPrefs for
 * the current Application. Subclasses use the per-test MockWebServer for ad, click and picture
 * requests, png for image bodies and serverUrl for addresses. settle and waitFor drive the main
 * looper, because background work reaches the UI and the notification manager only through it.
 */
package com.cynomex.getlocus.cpsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cynomex.getlocus.cpsdk.main.data.AdConfig;
import com.cynomex.getlocus.cpsdk.main.data.LocusDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * Robolectric gives each test a new Application but keeps the SDK's static singletons, which would
 * still hold an earlier test's context: they are dropped and the settings store started again for
 * this test's App, as App.onCreate does. The ad/log server is a MockWebServer on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected Application app;
    /**
     * JUnit creates a new instance for every test method, so each test gets its own server and its
     * own request count.
     */
    protected final MockWebServer server = new MockWebServer();

    @Before
    public void startAfresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // install-time (normal) permissions of the manifest, as the platform grants them
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Static fields are dropped by name; a renamed field makes getDeclaredField throw and
        // fails every test in setup.
        clear(CpPrefs.class, "prefs", "editor");
        clear(CpAlarmHandler.class, "instance");
        clear(LogDBController.class, "instance");
        // The open database is closed before its singleton is nulled, so the earlier test's SQLite
        // handle is released and not simply dropped.
        Field database = LocusDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null)
            ((LocusDatabase) database.get(null)).close();
        clear(LocusDatabase.class, "instance", "database");
        clear(AdConfig.class, "instance");
        clear(FcmReceiver.class, "instance");
        // The support library's broadcast manager also holds a context in a static field.
        clear(LocalBroadcastManager.class, "mInstance");
        // Tests start with no push token, so any token must be set by the test itself.
        FirebaseInstanceId.getInstance().setToken(null);
        // CpPrefs is started again only after all singletons are cleared, so nothing rebuilt
        // during init can pick up the old context.
        CpPrefs.init(app, "3.9.6");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * field.set(null, null) works only on static fields; an instance field here would throw.
     */
    protected static void clear(Class<?> type, String... fields) throws Exception {
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A PNG picture of the given size, as the ad server sends ad images. */
    protected static Buffer png(int width, int height) throws Exception {
        // A new TYPE_INT_RGB image is all black, and encoding it gives a valid PNG of the
        // requested size, for example 300 by 60.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return new Buffer().write(bytes.toByteArray());
    }

    /**
     * Absolute address on the local server, for example serverUrl("/ad") for the ad endpoint.
     */
    protected String serverUrl(String path) {
        return server.url(path).toString();
    }

    /** Lets background tasks that are under way post their results and runs them. */
    protected static void settle() throws Exception {
        // Ten rounds of idling and 30 ms sleeps, about 300 ms in all; it checks nothing, so work
        // that takes longer is not waited for.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** Runs the main looper until the condition holds: background tasks post their results to it. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of idle plus 20 ms, about 4 seconds; the loop stops as soon as the
        // condition holds.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails as an AssertionError rather than
        // passing silently.
        assertTrue(condition.call());
    }
}
