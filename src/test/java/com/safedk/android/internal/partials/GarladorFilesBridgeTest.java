/*
 * Checks that the stream GarladorFilesBridge.fileOutputStreamCtor returns for a file really writes
 * to it, by writing "frame" and reading the file back as UTF-8.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarladorFilesBridgeTest {
    @Test
    public void streamWritesTheFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "frame.bin");
        try (FileOutputStream out = GarladorFilesBridge.fileOutputStreamCtor(file)) {
            out.write("frame".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("frame", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
