package co.garlador.garlador;

import java.util.Date;

/**
 * An event that the share-tracking server sends about a share.
 */
public abstract class NotificationEvent {
    /**
     * The time the event was created.
     */
    public abstract Date getCreatedAt();
}
