/*
 * Immutable notification that a sent share was opened. It holds whether this was the receiver's
 * first session, the receiver's user id, the share and the creation date. getCreatedAt returns the
 * stored date, and toString formats it with IsoDateFormat.
 */
package co.garlador.garlador;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Generated when one of the shares you sent has been opened.
 */
public final class SentShareOpenedEvent extends NotificationEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean isFirstSession;
    private final String receiverUserId;
    private final Share share;
    private final Date date;

    SentShareOpenedEvent(boolean isFirstSession, String receiverUserId, Share share, Date date) {
        this.isFirstSession = isFirstSession;
        this.receiverUserId = receiverUserId;
        this.share = share;
        this.date = date;
    }

    public Share getShare() {
        return share;
    }

    public String getReceiverUserId() {
        return receiverUserId;
    }

    public boolean isFirstSession() {
        return isFirstSession;
    }

    @Override
    public Date getCreatedAt() { return date; }

    @Override
    public String toString() {
        // The share is rendered through its own toString, which includes its referral code with
        // field names and its timestamps.
        DateFormat df = new IsoDateFormat();

        return String.format(Locale.ENGLISH, "SentShareOpenedEvent(" +
                        "isFirstSession=%s, " +
                        "receiverUserId=\"%s\", " +
                        "createdAt=%s, " +
                        "share=%s" +
                ")",
                isFirstSession,
                receiverUserId,
                df.format(date),
                share);
    }
}
