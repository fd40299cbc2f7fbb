package com.cynomex.getlocus.cpsdk.old.util;

public class DebugLog {

    public static boolean enabled = DeviceUtil.debug;

    public static void log(String info) {


        if (enabled) {

        }

    }

    public static void logException(String msg, Exception e) {

        if (enabled) {

        }

    }

}
