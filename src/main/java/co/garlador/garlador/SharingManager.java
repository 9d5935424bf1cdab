/*
 * Lets only one share run at a time. share makes an 8-hex-digit share id, builds the link on the
 * base URL's host and path, wraps a plain-text ACTION_SEND in a chooser, and starts ShareActivity
 * with both. Once that start succeeds, a static flag refuses further shares until reset clears it.
 * handleShareResult passes the share's outcome to the listener that start stored.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Starts one share at a time through {@link ShareActivity} and tells the listener how it ended.
 */
final class SharingManager {
    /**
     * Static, so the flag is shared by every SharingManager in the process, not only by the one
     * held in the components.
     */
    private static volatile boolean shareUnderWay;
    private final SecureRandom random = new SecureRandom();

    void share(Activity activity, ShareConfig config) {
        Log2.startTrace("share");
        try {
            if (shareUnderWay) {
                Log2.warn("A share is already under way, ignoring this one");
                return;
            }
            // %08x always gives exactly 8 lowercase hex digits; for example, 255 gives "000000ff"
            // and -1 gives "ffffffff". handleDeepLink relies on that length when it takes the last
            // 8 characters of "_m" as the share id.
            String shareId = String.format(Locale.ENGLISH, "%08x", random.nextInt());
            Share share = config.createShare(new ReferralCode(null, shareId));
            config.writeProperties(Log2.current(), "config");

            Uri base = Uri.parse(Components.getInstance(activity).baseUrl);
            // Only the host and path of the base URL are passed on; its scheme and query are not.
            Uri link = share.buildUrl(base.getHost(), base.getPath());

            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, config.getMessage() + " " + link);
            activity.startActivity(new Intent(activity, ShareActivity.class)
                    .putExtra("EXTRA_SHARE_INTENT", Intent.createChooser(send, config.getModalTitle()))
                    .putExtra("EXTRA_SHARE_ID", shareId));
            // The flag is set only after startActivity returns. A failure before it is caught
            // below and leaves the flag clear, so the next share can still run.
            shareUnderWay = true;
        } catch (RuntimeException e) {
            Log2.logError(e);
        } finally {
            // Runs on the early return too, so the "share" scope opened above is always closed and
            // logged.
            Log2.endTrace();
        }
    }

    void handleShareResult(boolean completed, String shareId) {
        Log2.put("shareId", shareId);
        BaseEventListener listener = Components.getInstance().listener;
        if (listener == null) {
            Log2.log("No listener for the share result");
        } else if (completed) {
            listener.shareCompleted();
        } else {
            listener.shareDismissed();
        }
    }

    /**
     * Ends the share under way, so that a new one can start.
     */
    static void reset() {
        shareUnderWay = false;
    }
}
