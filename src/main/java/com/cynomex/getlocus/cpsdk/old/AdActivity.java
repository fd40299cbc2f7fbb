/*
 * Routes taps on ad notifications to the right effect, chosen by the launching intent's action. A
 * click opens the ad's URL in a viewer and clears its notification. A big-view button either opens
 * the settings dialog or shares the ad, and then reports the click. A permission action asks for
 * coarse location. The work happens in onResume, and extras are removed after reading so that a
 * repeated onResume on the same intent does nothing further.
 */
package com.cynomex.getlocus.cpsdk.old;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.cynomex.getlocus.cpsdk.old.net.HttpRequest;
import com.cynomex.getlocus.cpsdk.old.obj.ObjAd;
import com.cynomex.getlocus.cpsdk.old.push.PushNotification.PushAction;
import com.cynomex.getlocus.cpsdk.old.push.AppKeyProvider;
import com.cynomex.getlocus.cpsdk.old.util.AdNotifier;
import com.cynomex.getlocus.cpsdk.old.util.SdkLog;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;

public class AdActivity extends Activity {

    /**
     * Intent actions that onResume dispatches on; a launching intent must carry one of these
     * exactly, since each is compared with equals.
     */
    public static String clickAction = "com.cynomex.getlocus.cpsdk.action.CLICK";
    public static String permissionAction = "com.cynomex.getlocus.cpsdk.action.REQUEST_PERMISSION";
    public static String bigViewAction = "com.cynomex.getlocus.cpsdk.action.BIGVIEW_INTENTV";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Looks the dialog theme up by resource name at run time; any failure, such as a
            // missing style, is swallowed and the current theme stays.
            setTheme(SdkUtils.getResourceId("style", "CynoMexDialogTheme"));
            SdkLog.logDebug("AdActivity&Rid:" + SdkUtils.getResourceId("style", "CynoMexDialogTheme"));
        } catch (Exception e) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (clickAction.equals(action)) {
            final String url = intent.getStringExtra("url");
            final int id = intent.getIntExtra("id", -1);
            // Once url and id are removed, a later onResume on this same intent reads url as null
            // and the activity simply finishes.
            intent.removeExtra("url");
            intent.removeExtra("id");
            if (url != null) {
                // The launch waits 500 ms on a handler of the current thread; if startActivity
                // throws, the notification stays up, but the activity still finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(viewIntent);
                            AdNotifier.cancelNotification(AdActivity.this, id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AdActivity.this.finish();
                    }
                }, 500);
            } else {
                finish();
            }
        } else if (bigViewAction.equals(action)) {
            String pushAction = intent.getStringExtra(PushAction.key());
            ObjAd adInfo = intent.getParcelableExtra("adInfo");
            // Removed like the click's extras, so a later onResume neither acts nor tracks again.
            intent.removeExtra(PushAction.key());
            if(pushAction == null || "".equals(pushAction)){
                return;
            }
            // valueOf needs the extra to be the exact name of a PushAction constant; any other
            // non-empty value throws IllegalArgumentException here.
            PushAction pushActionValue = PushAction.valueOf(pushAction);
            switch (pushActionValue) {
                case Setting:
                    SettingDialog.show(this, SdkUtils.getUserId(this), new SettingDialog.SettingDialogListener() {
                        @Override
                        public void onDismiss() {
                            AdActivity.this.finish();
                        }
                    });
                    break;
                case Share:
                    shareAd(this, adInfo);
                    finish();
                    break;
                default:
                    finish();
                    break;
            }
            // Reached for every non-empty push action, after the switch has shown the dialog,
            // started the share or finished, so the click is reported whichever branch ran.
            trackClick(this, pushActionValue, adInfo.id);
        } else if (permissionAction.equals(action)) {
            requestLocationPermission();
        }
    }


    /**
     * Sends a GET to SdkUtils.clickUrl on a fresh thread so onResume is not blocked; the timestamp
     * is wall-clock milliseconds and the type comes from the PushAction.
     */
    private void trackClick(Context context, PushAction action, String adId) {
        HttpRequest request = new HttpRequest(context, SdkUtils.clickUrl);
        request.setMethod(HttpRequest.HttpMethod.GET);
        request.addParam("ad_id", adId);
        request.addParam("appkey", AppKeyProvider.getAppKey(context));
        request.addParam("device_id", SdkUtils.getDeviceId(context));
        request.addParam("timestamp", System.currentTimeMillis() + "");
        request.addParam("action", "click");
        request.addParam("type", action.type());
        new Thread(request).start();
    }

    private void shareAd(Context context, ObjAd adInfo) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TITLE, adInfo.title);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, adInfo.title);
        // The shared text is the body, a space and the share link, e.g. body "Sale" and link "L"
        // give "Sale L".
        sharingIntent.putExtra(Intent.EXTRA_TEXT, adInfo.contentText + " " + adInfo.shareLink);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(sharingIntent);
        } catch (android.content.ActivityNotFoundException ex) {
        }
        // Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the share
        // sheet can be seen; it is sent even when no app could take the share.
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }

    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains first: OK makes the
            // request with code 1 and Cancel finishes the activity. Otherwise the request is made
            // at once with the same code. If the permission is already held there is nothing to
            // ask, so the activity finishes.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle("取用位置")
                        .setMessage("提供合適的優惠通知。")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(AdActivity.this,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        1);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        } else {
            finish();
        }
    }
}
