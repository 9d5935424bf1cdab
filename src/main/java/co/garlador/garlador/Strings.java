package co.garlador.garlador;

final class Strings {
    private Strings() {
    }

    /**
     * Appends null as {@code null}, any other value in double quotes.
     */
    static void appendValue(StringBuilder builder, String value) {
        // The quotes tell a null value apart from the text "null".
        if (value == null) {
            builder.append("null");
        } else {
            builder.append('"').append(value).append('"');
        }
    }
}
