/*
 * Builds and shows an alert with a fixed title whose only button is OK, which does nothing beyond
 * closing the dialog.
 */
package com.cynomex.getlocus.cpsdk.old;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The big-view push's Setting dialog: it shows the user's id; the listener hears when it closes.
 */
public class SettingDialog {

    public interface SettingDialogListener {
        void onDismiss();
    }

    public static void show(Activity activity, String userId, final SettingDialogListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("廣告設定")
                .setMessage("使用者 ID：" + userId)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on any dismissal, whether by the OK button, back or dismiss(), so
                        // listener must be non-null.
                        listener.onDismiss();
                    }
                })
                .show();
    }
}
