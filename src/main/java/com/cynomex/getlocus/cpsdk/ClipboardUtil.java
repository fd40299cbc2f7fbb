/*
 * Two small text helpers: one copies to the system clipboard, one strips text down to ASCII
 * letters and digits.
 */
package com.cynomex.getlocus.cpsdk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtil {

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /** "sm-g930f" gives "smg930f", so a device name can serve as a topic name. */
    public static String stripNonAlphanumeric(String text) {
        return text.replaceAll("[^A-Za-z0-9]", "");
    }
}
