package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The SDK's components, one set per process, made from the application context.
 */
final class Components {
    /**
     * Made by the first getInstance(Context); contexts passed later are ignored.
     */
    private static Components instance;

    private final SharedPreferences preferences;
    private final SharingManager shareManager = new SharingManager();
    private final Gson json = new Gson();

    /**
     * Given by {@link Garlador#start}.
     */
    volatile BaseEventListener listener;
    /**
     * Null until start sets it; SharingManager parses links from it.
     */
    volatile String baseUrl;

    private Components(Context context) {
        preferences = context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
    }

    static synchronized Components getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that no activity is held for the life of the
            // process.
            instance = new Components(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Null until the SDK has been given a context.
     */
    static synchronized Components getInstance() {
        return instance;
    }

    SharingManager getShareManager() {
        return shareManager;
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    Gson getJson() {
        return json;
    }
}
