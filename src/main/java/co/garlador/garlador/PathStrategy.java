package co.garlador.garlador;

import android.net.Uri;

import java.io.File;

/**
 * Maps files to content URIs and back.
 */
interface PathStrategy {
    Uri getUriForFile(File file);

    /**
     * The reverse of getUriForFile; a URI that maps to no configured root is refused with an
     * exception.
     */
    File getFileForUri(Uri uri);
}
