/*
 * Declares the callbacks a share event listener receives: share outcomes, clicked links and opened
 * shares.
 */
package co.garlador.garlador;

public interface BaseEventListener extends EventCallback {
    void shareCompleted();
    void sharePossiblyCompleted();
    void shareDismissed();
    void linkClicked(LinkClickedEvent event);
    void receivedShareOpened(ReceivedShareOpenedEvent event);
    void sentShareOpened(SentShareOpenedEvent event);
}
