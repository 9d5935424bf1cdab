/*
 * Stand-in for SafeDK's SDK (an ad-monitoring SDK that is not part of this build): the touch hook
 * that ShareActivity calls; it does nothing here.
 */
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

public final class DetectTouchUtils {
    private DetectTouchUtils() {
    }

    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
    }
}
