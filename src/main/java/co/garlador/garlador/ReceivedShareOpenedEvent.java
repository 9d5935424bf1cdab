/*
 * Immutable, serializable record of a received share being opened: the share, the sender's user
 * ID, whether it happened in the first session, and the creation date, all fixed at construction.
 * getCreatedAt supplies NotificationEvent's creation date from the stored field. toString renders
 * that date with IsoDateFormat inside an English-locale summary.
 */
package co.garlador.garlador;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class ReceivedShareOpenedEvent extends NotificationEvent implements Serializable {
    /**
     * Changing this value makes events serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Whether the share was opened in the app's first session.
     */
    private final boolean isFirstSession;

    /**
     * UserId of the sharing user.
     */
    private final String senderUserId;

    /**
     * The share object that was opened
     */
    private final Share share;

    /**
     * The date this event was created.
     */
    private final Date date;

    /**
     * Package-private, so only code in this package creates events; the date is stored as passed.
     */
    ReceivedShareOpenedEvent(boolean isFirstSession, String senderUserId, Share share, Date date) {
        this.isFirstSession = isFirstSession;
        this.senderUserId = senderUserId;
        this.share = share;
        this.date = date;
    }

    public boolean isFirstSession() {
        return isFirstSession;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public Share getShare() {
        return share;
    }

    @Override
    public Date getCreatedAt() {
        return date;
    }

    @Override
    public String toString() {
        // A new IsoDateFormat is made on each call, so no formatter state is shared between calls.
        DateFormat format = new IsoDateFormat();
        return String.format(Locale.ENGLISH,
                "ReceivedShareOpenedEvent(isFirstSession=%s, senderUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession, senderUserId, format.format(date), share);
    }
}
