package com.cynomex.getlocus.cpsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Starts the SDK in Robolectric as a host app would (not a test): the App from the manifest, the
 * service with a host's extras, and the ad/log server on this machine, which prints what it gets.
 * Then, by its arguments:
 *   panel adcheck              opens the panel with the extra type=adcheck
 *   link URI                   opens the panel with a deep link
 *   push ACTION DATA_JSON      delivers a push ({server} in DATA_JSON is the server's address)
 *   menu ID                    opens the panel (adcheck) and picks menu item ID
 * and prints what the screen shows and the notifications posted. scripts/start.sh runs it.
 */
public class HostLauncher {

    /** Robolectric loads Host in its own class loader: the arguments reach it as a system property. */
    private static final String ARGUMENTS = "cpsdk.launcher.args";

    public static void main(String[] args) {
        System.setProperty(ARGUMENTS, String.join("\u0000", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {

        private final Application app = RuntimeEnvironment.getApplication();

        @Test
        public void run() throws Exception {
            MockWebServer server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    System.out.println("server <- " + request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
                    if (!request.getPath().endsWith(".png"))
                        return new MockResponse().setBody("{\"err\":0}");
                    try {
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        ImageIO.write(new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB), "png", png);
                        return new MockResponse().setBody(new Buffer().write(png.toByteArray()));
                    } catch (java.io.IOException e) {
                        return new MockResponse().setResponseCode(500);
                    }
                }
            });
            String base = server.url("/").toString();
            // the platform grants the manifest's install-time permissions
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
            for (String key : new String[]{"KEY_CPAPI_INIT", "KEY_CPAPI_LOG_GENERAL", "KEY_CPAPI_LOG_ADREQUEST",
                    "KEY_CPAPI_LOG_ADREQUEST_LBS", "KEY_CPAPI_LOG_LBSTASK", "KEY_CPAPI_LOG_TEST", "KEY_CPAPI_LOG_AIMAPPATH",
                    "KEY_CPAPI_LOG_AIMAPPATH_CB", "KEY_CPAPI_LOG_PUSHTAGSPATH", "KEY_CPAPI_LOG_PUSHTAGSPATH_CB"})
                CpPrefs.setValue(key, base + key.substring(10).toLowerCase());
            SdkUtils.baseUrl = base + "ad";
            SdkUtils.clickUrl = base + "click";

            // the platform's part: its package manager gives the app's icon, and it lists a started
            // service among the running ones
            shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app, GetLocusReceiverService.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
            Robolectric.buildService(GetLocusReceiverService.class, new Intent(app, GetLocusReceiverService.class)
                    .putExtra("FCMAPIKEY", "host-fcm-key").putExtra("appKey", "host-app-key").putExtra("topics", "news"))
                    .create().startCommand(0, 1);
            // the FCM client registers and hands over the token
            FirebaseInstanceId.getInstance().setToken("host-push-token");
            Robolectric.buildService(GetLocusFCMIDService.class).create().get().onTokenRefresh();
            settle();

            String[] args = System.getProperty(ARGUMENTS).split("\u0000", -1);
            GetLocusPanel panel = null;
            switch (args[0]) {
                case "panel":
                    panel = open(new Intent().putExtra("type", args[1]));
                    break;
                case "link":
                    panel = open(new Intent(Intent.ACTION_VIEW, Uri.parse(args[1])));
                    break;
                case "push":
                    Map<String, String> data = new HashMap<>();
                    data.put("action", args[1]);
                    data.put("data", args[2].replace("{server}", base));
                    Robolectric.buildService(GetLocusFCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
                    break;
                case "menu":
                    panel = open(new Intent().putExtra("type", "adcheck"));
                    panel.onOptionsItemSelected(new RoboMenuItem(Integer.parseInt(args[1])));
                    break;
                default:
                    System.out.println("usage: panel adcheck | link URI | push ACTION DATA_JSON | menu ID");
            }
            settle();
            if (panel != null)
                printScreen(panel);
            if (ShadowToast.shownToastCount() > 0)
                System.out.println("toast (latest of " + ShadowToast.shownToastCount() + "): " + ShadowToast.getTextOfLatestToast());
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            int banners = 0;
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.getString(Notification.EXTRA_TEXT) + " | channel " + notification.getChannelId()
                        + (notification.extras.getBoolean(Notification.EXTRA_CONTAINS_CUSTOM_VIEW) ? " | banner" : "")
                        + " | opens " + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("url"));
                if (notification.contentView != null)
                    savePicture(notification, new File("target", "banner-" + banners++ + ".png"));
            }
            server.shutdown();
        }

        /** Saves the picture that a banner notification shows, as the screen would show it. */
        private void savePicture(Notification notification, File file) throws java.io.IOException {
            View view = notification.contentView.apply(app, new FrameLayout(app));
            Bitmap picture = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.bv_n_iv_ad)).getDrawable()).getBitmap();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("banner picture " + picture.getWidth() + "x" + picture.getHeight() + ": " + file);
        }

        private GetLocusPanel open(Intent intent) {
            return Robolectric.buildActivity(GetLocusPanel.class, intent.setClass(app, GetLocusPanel.class)).setup().get();
        }

        private void printScreen(GetLocusPanel panel) {
            if (panel.isFinishing()) {
                System.out.println("panel: finished");
                return;
            }
            System.out.println("title: " + panel.getSupportActionBar().getTitle() + " | subtitle: "
                    + panel.getSupportActionBar().getSubtitle() + (panel.getSupportActionBar().isShowing() ? "" : " (bar hidden)"));
            ViewGroup layout = (ViewGroup) ((ViewGroup) panel.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("message:\n" + ((TextView) layout.getChildAt(1)).getText());
            Menu menu = new RoboMenu(panel);
            panel.onCreateOptionsMenu(menu);
            panel.onPrepareOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).isVisible())
                    System.out.println("menu " + menu.getItem(i).getItemId() + ": " + menu.getItem(i).getTitle());
        }

        /** Runs what is due on the main thread and, as the platform would, the services started meanwhile. */
        private void settle() throws InterruptedException {
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    if (GetLocusIntentService.class.getName().equals(started.getComponent().getClassName()))
                        Robolectric.buildIntentService(GetLocusIntentService.class, started).create().startCommand(0, 1);
                    else if (GetLocusReceiverService.class.getName().equals(started.getComponent().getClassName()))
                        Robolectric.buildService(GetLocusReceiverService.class, started).create().startCommand(0, 1);
                }
            }
        }
    }
}
