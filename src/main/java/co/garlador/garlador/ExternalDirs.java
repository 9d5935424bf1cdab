/*
 * Static pass-throughs to the Context's external files and cache directory lookups, which return
 * one entry per storage volume.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;

final class ExternalDirs {
    private ExternalDirs() {
    }

    static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }

    static File[] getExternalCacheDirs(Context context) {
        return context.getExternalCacheDirs();
    }
}
