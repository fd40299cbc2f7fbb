/*
 * Static logging helper: debug messages go to Android's log under a fixed tag, and debugEnabled
 * copies SdkUtils.debug at class load.
 */
package com.cynomex.getlocus.cpsdk.old.util;

import android.util.Log;
import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;

public class SdkLog {
    public static boolean debugEnabled;

    static {
        debugEnabled = SdkUtils.debug;
    }

    public static void logDebug(String message) {
        Log.d("GETLOCUS SDK", message);
    }

    public static void logError(String message, Exception exception) {
    }
}
