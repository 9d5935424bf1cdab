package co.garlador.garlador;

/**
 * Something that can write its settings as trace attributes or as text, each key prefixed by a
 * namespace.
 */
interface Describable {
    /**
     * properties may be null when no Log2 scope is open on the calling thread.
     */
    void writeProperties(PropertySink properties, String namespace);

    void appendDescription(StringBuilder builder, String namespace);
}
