package co.garlador.garlador;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Tracing log of the SDK. A scope opened on a thread collects attributes until it is closed, then
 * writes one line with its name and attributes. The several names of each call are kept for the
 * callers that use them.
 */
final class Log2 {
    private static final String TAG = "Garlador";

    /**
     * Per thread, so a scope opened on one thread never collects another thread's attributes.
     */
    private static final ThreadLocal<Deque<Scope>> SCOPES = new ThreadLocal<Deque<Scope>>() {
        @Override
        protected Deque<Scope> initialValue() {
            return new ArrayDeque<>();
        }
    };

    private static final class Scope {
        final String name;
        final PropertySink properties = new PropertySink();

        Scope(String name) {
            this.name = name;
        }
    }

    private Log2() {
    }

    static void begin(String name) {
        // push adds at the head, so peek and poll always act on the innermost scope.
        SCOPES.get().push(new Scope(name));
    }

    static void startTrace(String name) {
        begin(name);
    }

    static void startResultTrace(String name) {
        begin(name);
    }

    /**
     * Sets an attribute on the innermost open scope; without one, the value is dropped.
     */
    static void put(String key, Object value) {
        PropertySink properties = current();
        if (properties != null) {
            properties.put(key, value);
        }
    }

    static void log(String key, boolean value) {
        put(key, value);
    }

    static void log(String key, long value) {
        put(key, value);
    }

    static void logInt(String key, int value) {
        put(key, value);
    }

    static void end() {
        // Each begin needs exactly one end; a missed end leaves later attributes landing in the
        // outer call's scope.
        Scope scope = SCOPES.get().poll();
        if (scope != null) {
            Log.i(TAG, scope.name + " " + scope.properties);
        }
    }

    static void endTrace() {
        end();
    }

    static void log(String message) {
        Log.i(TAG, message);
    }

    static void warn(String format, Object... args) {
        // A fixed locale keeps numbers formatted the same whatever the device locale.
        Log.w(TAG, String.format(Locale.ENGLISH, format, args));
    }

    static void error(Throwable e) {
        // valueOf logs a null message as "null" rather than failing.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    static void logError(Throwable e) {
        error(e);
    }

    static PropertySink current() {
        Scope scope = SCOPES.get().peek();
        return scope != null ? scope.properties : null;
    }
}
