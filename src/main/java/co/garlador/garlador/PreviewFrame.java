/*
 * Immutable pair of a frame image path and its display time in milliseconds.
 */
package co.garlador.garlador;

public final class PreviewFrame {
    public final String path;
    public final int delayMs;

    PreviewFrame(String path, int delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
