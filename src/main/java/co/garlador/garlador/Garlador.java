package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.UUID;

/**
 * The SDK's entry points for the game.
 */
public final class Garlador {
    /**
     * The preference that holds the user id, which {@link ReferralCode} reads.
     */
    private static final String USER_ID_KEY = "garlador-referral-link";

    private Garlador() {
    }

    /**
     * Starts the SDK: links are built on baseUrl, and events go to listener. The user id that
     * referral codes carry is made once and kept.
     */
    public static void start(Context context, String baseUrl, BaseEventListener listener) {
        Components components = Components.getInstance(context);
        components.baseUrl = baseUrl;
        components.listener = listener;
        SharedPreferences preferences = components.getPreferences();
        // A user id is made only while none is stored, so later starts keep the same id.
        if (preferences.getString(USER_ID_KEY, null) == null) {
            preferences.edit()
                    .putString(USER_ID_KEY, UUID.randomUUID().toString().replace("-", ""))
                    .apply();
        }
    }

    /**
     * Opens the system share sheet with the configured message and a link with a referral code.
     */
    public static void share(Activity activity, ShareConfig config) {
        // The manager ignores this call while another share is under way.
        Components.getInstance(activity).getShareManager().share(activity, config);
    }

    /**
     * Tells the listener that a link was opened, with the referral code its "_m" parameter
     * carries: the user id followed by the 8-character share id.
     */
    public static void handleDeepLink(Uri url) {
        // Takes no context, so before any start there are no Components and the link is only
        // logged.
        Components components = Components.getInstance();
        BaseEventListener listener = components != null ? components.listener : null;
        if (listener == null) {
            Log2.log("Garlador is not started, ignoring link " + url);
            return;
        }
        String code = url.getQueryParameter("_m");
        // Needs more than 8 characters so the user id is not empty: 32 id characters plus
        // "89abcdef" split into 32 and 8, while "_m=89abcdef" alone gives no code.
        ReferralCode referralCode = code != null && code.length() > 8
                ? new ReferralCode(code.substring(0, code.length() - 8), code.substring(code.length() - 8))
                : null;
        listener.linkClicked(new LinkClickedEvent(url, referralCode));
    }
}
