/*
 * Stand-in for SafeDK's SDK (an ad-monitoring SDK that is not part of this build): only the member
 * that the Garlador code calls, writing its message to the debug log.
 */
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
