/*
 * Exercises the file provider through the application's ContentResolver. setUp resets the SDK and
 * creates a fresh provider from the resolved ProviderInfo. The tests write files under
 * files/garlador, the directory served as the "garlador" root. They cover URI building with
 * encoding, query columns, MIME types by extension, reading and deleting, and refusals of paths
 * outside the root and of unsupported operations. They also cover a fallback file for missing
 * four-segment URIs and a refusal to start when the provider is exported or lacks URI grants.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarladorFileProviderTest {
    private static final String AUTHORITY = "co.garlador.garlador.files";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private File root;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSdk.reset();
        root = new File(context.getFilesDir(), "garlador");
        // The provider is rebuilt after every reset, so the resolver routes each test's content
        // URIs to a new instance.
        Robolectric.buildContentProvider(GarladorFileProvider.class).create(providerInfo());
    }

    private ProviderInfo providerInfo() {
        return context.getPackageManager().resolveContentProvider(AUTHORITY, PackageManager.GET_META_DATA);
    }

    private File write(String path, String text) throws IOException {
        File file = new File(root, path);
        // Parent directories are created first, because nested paths such as shares/ do not exist
        // in a fresh files directory.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesFileUnderItsRoot() throws IOException {
        File file = write("shares/my score.txt", "4200");
        Uri uri = GarladorFileProvider.getUriForFile(context, AUTHORITY, file);
        // The space becomes %20 while "/" stays a separator, and the root name "garlador" is the
        // first segment.
        assertEquals("content://co.garlador.garlador.files/garlador/shares/my%20score.txt", uri.toString());

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("my score.txt", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
            // "4200" is 4 bytes in UTF-8, which is the reported size.
            assertEquals(4, cursor.getLong(cursor.getColumnIndexOrThrow("_size")));
        }
        assertEquals("text/plain", resolver.getType(uri));
        assertEquals("4200", read(uri));
        // The first delete removes the file and counts 1; the second finds nothing and counts 0.
        assertEquals(1, resolver.delete(uri, null, null));
        assertEquals(0, resolver.delete(uri, null, null));
    }

    @Test
    public void queryKeepsOnlyKnownColumnsAndUnknownTypesAreBinary() throws IOException {
        Uri uri = GarladorFileProvider.getUriForFile(context, AUTHORITY, write("data.unknownext", "x"));
        try (Cursor cursor = resolver.query(uri, new String[]{"_size", "title"}, null, null, null)) {
            // The unknown column "title" is dropped, and only the known "_size" is returned.
            assertArrayEquals(new String[]{"_size"}, cursor.getColumnNames());
        }
        assertEquals("application/octet-stream", resolver.getType(uri));
        Uri noExtension = GarladorFileProvider.getUriForFile(context, AUTHORITY, write("data", "x"));
        // With no dot in the name, the extension is "", and that falls back to the binary type
        // just as an unknown extension does.
        assertEquals("application/octet-stream", resolver.getType(noExtension));
    }

    @Test
    public void refusesWhatLiesOutsideItsRootsAndWhatItDoesNotDo() throws IOException {
        // "garladorx" starts with the text of the root's path but not with the root followed by
        // "/", so it lies under no root and no URI is made for it.
        File outside = new File(context.getFilesDir(), "garladorx/a.txt");
        assertThrows(IllegalArgumentException.class,
                () -> GarladorFileProvider.getUriForFile(context, AUTHORITY, outside));
        write("a.txt", "a");
        Uri uri = Uri.parse("content://" + AUTHORITY + "/garlador/a.txt");
        assertThrows(IllegalArgumentException.class,
                () -> resolver.getType(Uri.parse("content://" + AUTHORITY + "/other/a.txt")));
        assertThrows(SecurityException.class,
                () -> resolver.getType(Uri.parse("content://" + AUTHORITY + "/garlador/../../secret.txt")));
        assertThrows(FileNotFoundException.class,
                () -> resolver.openInputStream(Uri.parse("content://" + AUTHORITY + "/garlador/../garlador.txt")));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
        // "x" is not a file mode, and opening with it is asserted to fail as a missing file.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "x"));
    }

    @Test
    public void missingFileFallsBackOnlyWithFourSegments() throws IOException {
        // The URI has four segments: garlador, a, b and missing.gif. It fails until
        // files/garlador/fallback exists, and after that it reads the fallback's content.
        Uri missing = Uri.parse("content://" + AUTHORITY + "/garlador/a/b/missing.gif");
        assertThrows(FileNotFoundException.class, () -> read(missing));
        write("fallback", "fallback image");
        assertEquals("fallback image", read(missing));
    }

    @Test
    public void refusesExportedProviderOrOneWithoutGrants() {
        // Each ProviderInfo changes one flag, so each refusal has a single cause.
        ProviderInfo exported = providerInfo();
        exported.exported = true;
        assertThrows(SecurityException.class,
                () -> Robolectric.buildContentProvider(GarladorFileProvider.class).create(exported));
        ProviderInfo noGrants = providerInfo();
        noGrants.grantUriPermissions = false;
        assertThrows(SecurityException.class,
                () -> Robolectric.buildContentProvider(GarladorFileProvider.class).create(noGrants));
    }
}
