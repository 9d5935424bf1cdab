/*
 * Stand-in for SafeDK's SDK (an ad-monitoring SDK that is not part of this build): the hook that
 * the file provider calls before its own creation; it does nothing here.
 */
package com.safedk.android.internal;

import android.content.ContentProvider;

public final class DexBridge {
    private DexBridge() {
    }

    public static void providerOnCreateBefore(ContentProvider provider) {
    }
}
