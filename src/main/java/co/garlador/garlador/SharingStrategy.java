package co.garlador.garlador;

/**
 * How a share is sent.
 */
public enum SharingStrategy {
    /**
     * LINK is the only strategy: the share sends a message followed by a link.
     */
    LINK,
}
