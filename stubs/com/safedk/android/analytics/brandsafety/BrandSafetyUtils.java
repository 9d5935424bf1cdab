/*
 * Stand-in for SafeDK's SDK (an ad-monitoring SDK that is not part of this build): the ad-click
 * hook that ShareActivity calls; it does nothing here.
 */
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public final class BrandSafetyUtils {
    private BrandSafetyUtils() {
    }

    public static void detectAdClick(Intent intent, String sdkPackage) {
    }
}
