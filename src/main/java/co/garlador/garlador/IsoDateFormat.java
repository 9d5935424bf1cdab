package co.garlador.garlador;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes dates as ISO 8601 in UTC with milliseconds, for example 2026-01-02T03:04:05.006Z.
 */
final class IsoDateFormat extends SimpleDateFormat {
    /**
     * Needed because SimpleDateFormat is Serializable.
     */
    private static final long serialVersionUID = 1L;

    IsoDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        // UTC makes the literal Z true; new Date(6) prints 1970-01-01T00:00:00.006Z. Like any
        // SimpleDateFormat, an instance is not safe to share across threads.
        setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
