/*
 * Gets the app key from LbsHelper's stored preferences under KEY_APP_KEY; the context is not
 * consulted.
 */
package com.cynomex.getlocus.cpsdk.old.push;

import android.content.Context;

import com.cynomex.getlocus.cpsdk.lbs.LbsHelper;

public class AppKeyProvider {

    /** The host app's key, as it started the service with ("appKey"). */
    public static String getAppKey(Context context) {
        return LbsHelper.getPrefKeyValue("KEY_APP_KEY");
    }
}
