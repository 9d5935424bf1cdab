/*
 * reset uses reflection to null Components' static instance and to empty GarladorFileProvider's
 * static sCache map, then calls SharingManager.reset. Recorder appends to one list in arrival
 * order: a string for completion or dismissal, or the LinkClickedEvent itself.
 */
package co.garlador.garlador;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helpers: clears the SDK's per-process state, which outlives a Robolectric test, and records
 * the events that the SDK gives its listener.
 */
final class TestSdk {
    /**
     * Links are built on this host and path, as the expected share text in SharingManagerTest
     * shows.
     */
    static final String BASE_URL = "https://links.example/game";

    private TestSdk() {
    }

    static void reset() throws ReflectiveOperationException {
        Field instance = Components.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = GarladorFileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        SharingManager.reset();
    }

    static final class Recorder extends EventListener {
        /**
         * Typed as Object because it holds both marker strings and LinkClickedEvent objects.
         */
        final List<Object> events = new ArrayList<>();

        @Override
        public void shareCompleted() {
            events.add("completed");
        }

        @Override
        public void shareDismissed() {
            events.add("dismissed");
        }

        @Override
        public void linkClicked(LinkClickedEvent event) {
            events.add(event);
        }
    }
}
