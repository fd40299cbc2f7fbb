/*
 * Gates debug output on a flag copied once from SdkUtils.debug when the class loads; both methods
 * check it.
 */
package com.cynomex.getlocus.cpsdk.old.util;

import com.cynomex.getlocus.cpsdk.main.util.SdkUtils;

public class DebugLog {

    public static boolean enabled = SdkUtils.debug;

    public static void log(String info) {


        if (enabled) {

        }

    }

    public static void logException(String msg, Exception e) {

        if (enabled) {

        }

    }

}
