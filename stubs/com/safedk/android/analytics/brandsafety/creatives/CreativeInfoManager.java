/*
 * Stand-in for SafeDK's SDK (an ad-monitoring SDK that is not part of this build): the file hook
 * that GarladorFilesBridge calls; it hands the stream back unchanged.
 */
package com.safedk.android.analytics.brandsafety.creatives;

import java.io.FileOutputStream;

public final class CreativeInfoManager {
    private CreativeInfoManager() {
    }

    public static FileOutputStream a(String sdkPackage, String path, FileOutputStream stream) {
        return stream;
    }
}
