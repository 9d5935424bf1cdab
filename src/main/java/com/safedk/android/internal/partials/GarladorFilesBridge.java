/*
 * Opens a FileOutputStream for the given file, logs a debug line, and returns whatever
 * CreativeInfoManager.a gives back for the fixed identifier, path and stream.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class GarladorFilesBridge{

    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("GarladorFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/GarladorFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        // If the file cannot be opened, FileOutputStream throws before a runs.
        return CreativeInfoManager.a("co.garlador", file.getPath(), new FileOutputStream(file));
    }
}
