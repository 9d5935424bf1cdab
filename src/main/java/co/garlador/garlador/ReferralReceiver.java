/*
 * Handles a broadcast carrying a "referrer" string extra by parsing it into a Uri and passing it
 * to Garlador.handleDeepLink, logging each outcome inside a trace. A null intent or an empty
 * referrer ends without handling, and RuntimeExceptions are logged rather than thrown out of
 * onReceive.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives the referrer broadcast and handles the referrer as a deep link.
 */
public class ReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log2.startTrace("receive-referral");
        try {
            if (intent == null) {
                Log2.log("Received null intent");
                return;
            }

            String referrer = intent.getStringExtra("referrer");
            Log2.log("Received the following intent " + referrer);

            if (Utils.isNotEmpty(referrer)) {
                Uri deepLink = Uri.parse(referrer);
                Garlador.handleDeepLink(deepLink);
            } else {
                Log2.log("handled", false);
            }
        } catch (RuntimeException e) {
            Log2.logError(e);
        } finally {
            // Ends the trace on every path, including the early return for a null intent.
            Log2.endTrace();
        }
    }
}
