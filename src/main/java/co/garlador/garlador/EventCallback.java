package co.garlador.garlador;

/**
 * Marks the callbacks that the SDK calls back.
 */
public interface EventCallback {
}
