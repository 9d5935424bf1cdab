/*
 * Lets other apps read and write files from configured directories through content URIs. Each
 * authority has a PathStrategy that maps URIs to files. It is parsed from the provider's
 * FILE_PROVIDER_PATHS XML meta-data and cached in a static map shared with the static
 * getUriForFile. attachInfo checks the manifest flags and resolves the strategy first, and query,
 * getType, delete and openFile each resolve their URI through it. openFile polls up to five
 * seconds for a missing file. For URIs with four path segments it then retries once against a
 * "/fallback" URI, and it records each attempt in a Log2 scope.
 */
package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GarladorFileProvider extends ContentProvider {
    /**
     * Meta-data key under which parsePathStrategy looks up the XML that lists the shareable roots.
     */
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /**
     * Each tag name picks the base directory that the entry's path attribute is appended to;
     * parsePathStrategy ignores tags not listed here.
     */
    private static final String TAG_ROOT_PATH = "root-path";
    private static final String TAG_FILES_PATH = "files-path";
    private static final String TAG_CACHE_PATH = "cache-path";
    private static final String TAG_EXTERNAL = "external-path";
    private static final String TAG_EXTERNAL_FILES = "external-files-path";
    private static final String TAG_EXTERNAL_CACHE = "external-cache-path";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_PATH = "path";

    /**
     * Base for root-path entries, so their path attribute is taken from the device root.
     */
    private static final File DEVICE_ROOT = new File("/");

    /**
     * Keyed by authority and shared by all instances and the static getUriForFile; every read and
     * write happens inside synchronized(sCache) in getPathStrategy.
     */
    private static final HashMap<String, PathStrategy> sCache = new HashMap<>();
    /**
     * Set in attachInfo; the ContentProvider entry points below rely on attachInfo having run
     * before them.
     */
    private PathStrategy mStrategy;
    private static final String DIR_ANDROID = "Android";
    private static final String DIR_DATA = "data";
    private static final String DIR_FILES = "files";
    private static final String DIR_CACHE = "cache";
    /**
     * Total milliseconds openFile waits for a missing file; with 100 ms polls that is at most 50
     * sleeps.
     */
    private static final int FILE_TIMEOUT_MILLIS = 5000;
    private static final int FILE_POLL_INTERVAL = 100;
    /**
     * Default projection used by query when the caller passes null.
     */
    private static final String[] COLUMNS = new String[]{"_display_name", "_size"};


    public GarladorFileProvider() {
    }

    /**
     * super.attachInfo runs first so the context is attached; the exported check comes before the
     * grant check, and the strategy is only resolved once both pass.
     */
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if(info.exported) {
            throw new SecurityException("Provider must not be exported");
        } else if(!info.grantUriPermissions) {
            throw new SecurityException("Provider must grant uri permissions");
        } else {
            this.mStrategy = getPathStrategy(context, info.authority);
        }
    }

    /**
     * Uses the same per-authority cache as the provider instance, so URIs built here map to files
     * exactly as the provider will resolve them.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        PathStrategy strategy = getPathStrategy(context, authority);
        return strategy.getUriForFile(file);
    }

    /**
     * Builds a one-row cursor holding only the recognised columns, in projection order; e.g.
     * projection {"_size", "title"} leaves i = 1 and a cursor with just "_size".
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = this.mStrategy.getFileForUri(uri);
        if(projection == null) {
            projection = COLUMNS;
        }

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;

        for(String col : projection) {
            if("_display_name".equals(col)) {
                cols[i] = "_display_name";
                values[i++] = file.getName();
            } else if("_size".equals(col)) {
                cols[i] = "_size";
                values[i++] = Long.valueOf(file.length());
            }
        }

        // Trims both arrays to the i columns actually filled, dropping trailing null slots left by
        // unknown column names.
        cols = copyOf(cols, i);
        values = copyOf(values, i);
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    /**
     * Takes the text after the last dot, so "clip.mp4" gives "mp4" and ".hidden" gives "hidden".
     * No dot, or an extension MimeTypeMap doesn't know, falls back to octet-stream.
     */
    public String getType(Uri uri) {
        File file = this.mStrategy.getFileForUri(uri);
        int lastDot = file.getName().lastIndexOf('.');
        if(lastDot >= 0) {
            String extension = file.getName().substring(lastDot + 1);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if(mime != null) {
                return mime;
            }
        }

        return "application/octet-stream";
    }

    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    /**
     * Selection arguments are ignored; the count is 1 only if File.delete() reports success.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = this.mStrategy.getFileForUri(uri);
        return file.delete()?1:0;
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Public entry point: fallback allowed and the full five-second wait.
        return openFile(uri, mode, true, FILE_TIMEOUT_MILLIS);
    }

    /**
     * Resolves the file, waits for it to appear, and opens it. A URI with four segments may end in
     * a single recursive call to the fallback URI with supportFallback false and timeout 0, so the
     * fallback never waits or chains further.
     */
    private ParcelFileDescriptor openFile(Uri uri, String mode, boolean supportFallback, int timeout) throws FileNotFoundException {
        Log2.begin("open-file");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log2.put("caller", this.getCallingPackage());
        }

        try {
            int count = 0;
            File startFile = this.mStrategy.getFileForUri(uri);
            Log2.put("uri", uri);
            Log2.put("file", startFile);

            // URIs with four path segments may fall back to "<first segment>/fallback"
            Uri fallbackUri = null;
            List<String> segments = uri.getPathSegments();
            if (supportFallback && segments.size() == 4) {
                fallbackUri = Uri.parse(uri.getScheme() + "://" + uri.getHost() + "/" + segments.get(0) + "/fallback");
            }

            boolean found = startFile.exists();

            // count sums slept milliseconds, not iterations; with timeout 0 the loop body never
            // runs, so only the initial exists() check counts.
            while(!found && count < timeout) {
                count += FILE_POLL_INTERVAL;

                try {
                    Thread.sleep(FILE_POLL_INTERVAL);
                } catch (InterruptedException e) {
                    Log2.warn("Interrupted while waiting for file '%s', media might be missing", startFile);
                    Log2.put("interrupted", true);
                    // Restores the interrupt flag. It then checks once more: an existing file is
                    // opened, a fallback URI is tried, and otherwise the open fails.
                    Thread.currentThread().interrupt();
                    if(startFile.exists()) {
                        found = true;
                        break;
                    }

                    if(fallbackUri != null) {
                        break;
                    }

                    throw new FileNotFoundException("Unable to find file for Uri: " + uri.toString());
                }

                found = startFile.exists();
            }

            // Fallback is used only after the wait (or an interrupt) failed to find the start
            // file.
            if(!found && fallbackUri != null) {
                Log2.put("outcome", "retry-fallback");
                return this.openFile(fallbackUri, mode, false, 0);
            }

            if(!found) {
                Log2.put("outcome", "timed-out");
                throw new FileNotFoundException("Unable to find file for Uri: " + uri.toString());
            }

            Log2.put("outcome", "found");
            // Unknown modes make modeToMode throw IllegalArgumentException, which the catch below
            // turns into FileNotFoundException.
            return ParcelFileDescriptor.open(startFile, modeToMode(mode));
        } catch (RuntimeException e) {
            Log2.error(e);
            throw new FileNotFoundException("Unable to find file for '" + uri.toString() + "', caught exception: " + e.getMessage());
        } finally {
            // Closes the Log2 scope on every exit path; the recursive fallback call opens and
            // closes its own scope.
            Log2.end();
        }
    }

    /**
     * Holding the cache lock across parsing means each authority is parsed at most once. A parse
     * that throws leaves nothing cached, so the next call tries again.
     */
    private static PathStrategy getPathStrategy(Context context, String authority) {
        synchronized(sCache) {
            PathStrategy strategy = sCache.get(authority);
            if(strategy == null) {
                try {
                    strategy = parsePathStrategy(context, authority);
                } catch (IOException e) {
                    // IO and XML errors become IllegalArgumentException; an
                    // IllegalArgumentException from parsePathStrategy itself passes through
                    // unchanged.
                    throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
                } catch (XmlPullParserException e) {
                    throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
                }

                sCache.put(authority, strategy);
            }

            return strategy;
        }
    }

    /**
     * Walks every start tag of the meta-data XML and adds a root named by its name attribute. A
     * missing path attribute makes the root the base directory itself.
     */
    private static PathStrategy parsePathStrategy(Context context, String authority) throws IOException, XmlPullParserException {
        SimplePathStrategy strategy = new SimplePathStrategy(authority);
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS);
        if(in == null) {
            // Thrown when the provider entry has no FILE_PROVIDER_PATHS meta-data.
            throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
        } else {
            int type;
            while((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if(type == XmlPullParser.START_TAG) {
                    String tag = in.getName();
                    String name = in.getAttributeValue(null, ATTR_NAME);
                    String path = in.getAttributeValue(null, ATTR_PATH);
                    File target = null;
                    if(TAG_ROOT_PATH.equals(tag)) {
                        target = buildPath(DEVICE_ROOT, path);
                    } else if(TAG_FILES_PATH.equals(tag)) {
                        target = buildPath(context.getFilesDir(), path);
                    } else if(TAG_CACHE_PATH.equals(tag)) {
                        target = buildPath(context.getCacheDir(), path);
                    } else if(TAG_EXTERNAL.equals(tag)) {
                        target = buildPath(Environment.getExternalStorageDirectory(), path);
                    } else if(TAG_EXTERNAL_FILES.equals(tag)) {
                        // Only the first returned directory is used; an empty array means this
                        // entry adds no root.
                        File[] externalFiles = ExternalDirs.getExternalFilesDirs(context, null);
                        if(externalFiles.length > 0) {
                            target = buildPath(externalFiles[0], path);
                        }
                    } else if(TAG_EXTERNAL_CACHE.equals(tag)) {
                        File[] externalCacheDirs = ExternalDirs.getExternalCacheDirs(context);
                        if(externalCacheDirs.length > 0) {
                            target = buildPath(externalCacheDirs[0], path);
                        }
                    }

                    if(target != null) {
                        strategy.addRoot(name, target);
                    }
                }
            }

            return strategy;
        }
    }

    /**
     * Maps ContentProvider mode strings to ParcelFileDescriptor flags. "w" and "wt" both truncate,
     * "wa" appends, "rw" creates without truncating and "rwt" truncates. Any other value,
     * including null, throws IllegalArgumentException.
     */
    private static int modeToMode(String mode) {
        int modeBits;
        if("r".equals(mode)) {
            modeBits = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if(!"w".equals(mode) && !"wt".equals(mode)) {
            if("wa".equals(mode)) {
                modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
            } else if("rw".equals(mode)) {
                modeBits = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
            } else {
                if(!"rwt".equals(mode)) {
                    throw new IllegalArgumentException("Invalid mode: " + mode);
                }

                modeBits = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
            }
        } else {
            modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        }

        return modeBits;
    }

    /**
     * Null segments are skipped, so buildPath(base, null) returns base; e.g. base /data/x with
     * "img" gives /data/x/img.
     */
    static File buildPath(File base, String... segments) {
        File cur = base;

        for(String segment : segments) {
            if(segment != null) {
                cur = new File(cur, segment);
            }
        }

        return cur;
    }

    /**
     * Copies the first newLength elements; newLength must not exceed original.length.
     */
    private static String[] copyOf(String[] original, int newLength) {
        String[] result = new String[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

    private static Object[] copyOf(Object[] original, int newLength) {
        Object[] result = new Object[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

    /**
     * No setup is done here because the path strategy is resolved in attachInfo.
     */
    public boolean onCreateImpl()
    {
        return true;
    }

    public boolean onCreate()
    {
        Logger.d("Garlador|SafeDK: Execution> Lco/garlador/garlador/GarladorFileProvider;->onCreate()Z");
        // The DexBridge hook runs before onCreateImpl, whose result becomes onCreate's return
        // value.
        DexBridge.providerOnCreateBefore(this);
        return onCreateImpl();
    }
}
