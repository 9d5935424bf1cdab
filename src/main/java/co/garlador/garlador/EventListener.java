package co.garlador.garlador;

import android.util.Log;

/**
 * An abstract implementation of the {@link BaseEventListener} that logs each event.
 * Clients may override the methods of interest and rely on the base implementation for
 * the rest.
 * <p>
 * Example use:
 * <code><pre>
 *     class MyShareListener extends EventListener {
 *         &#064;Override
 *         public void linkClicked(LinkClickedEvent event) {
 *             // React to a link click event
 *         }
 *     }
 * </pre></code>
 */
public abstract class EventListener implements BaseEventListener {
    /**
     * Log tag shared by all the default event handlers below.
     */
    private static final String TAG = "Garlador";

    /**
     * Overriding this method is not needed for basic use. It may be overridden if this
     * event should be acted upon.
     */
    @Override
    public void shareDismissed() {
        // Each default handler only logs, so subclasses override just the events they care about.
        Log.i(TAG, "Share dismissed");
    }

    /**
     * Overriding this method is not needed for basic use. It may be overridden if this
     * event should be acted upon.
     */
    @Override
    public void sharePossiblyCompleted() {
        Log.i(TAG, "Share possibly completed");
    }

    /**
     * Overriding this method is not needed for basic use. It may be overridden if this
     * event should be acted upon.
     *
     * @param event an event that provides access to the clicked Url and referrer
     */
    @Override
    public void linkClicked(LinkClickedEvent event) {
        // Logs the event's toString, which includes the clicked url and the referral code.
        Log.i(TAG, "Link clicked: " + event);
    }

    /**
     * Overriding this method is not needed for basic use. It may be overridden if this
     * event should be acted upon.
     *
     * @param event the event
     */
    @Override
    public void receivedShareOpened(ReceivedShareOpenedEvent event) {
        Log.i(TAG, "Received share opened: " + event);
    }

    /**
     * Overriding this method is not needed for basic use. It may be overridden if this
     * event should be acted upon.
     *
     * @param event the event
     */
    @Override
    public void sentShareOpened(SentShareOpenedEvent event) {
        Log.i(TAG, "Sent share opened: " + event);
    }

    /**
     * Overriding this method is not needed for basic use. It may be overridden if this
     * event should be acted upon.
     */
    @Override
    public void shareCompleted() {
        Log.i(TAG, "Share completed");
    }
}
