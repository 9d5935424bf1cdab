package co.garlador.garlador;

import java.util.Date;

final class Utils {
    private Utils() {
    }

    static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    static Date now() {
        return new Date();
    }

    /**
     * The text after the last dot, or "" when there is none.
     */
    static String getFileExtension(String path) {
        int lastDot = path.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives "gz", "data" gives "".
        return lastDot >= 0 ? path.substring(lastDot + 1) : "";
    }
}
