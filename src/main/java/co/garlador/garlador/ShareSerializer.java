package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

final class ShareSerializer {
    /**
     * The type of a share's data map.
     */
    static final Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();

    private ShareSerializer() {
    }
}
