package co.garlador.garlador;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps files under named root directories to {@code content://authority/<root name>/<path>}.
 */
class SimplePathStrategy implements PathStrategy {
    private final String authority;
    private final HashMap<String, File> roots = new HashMap<>();

    SimplePathStrategy(String authority) {
        this.authority = authority;
    }

    void addRoot(String name, File root) {
        // Kept canonical so roots compare with canonical file paths; adding a name again replaces
        // its root.
        roots.put(name, canonical(root));
    }

    /**
     * Uses the longest root that holds the file; a file under no root is refused.
     */
    @Override
    public Uri getUriForFile(File file) {
        // Canonicalizing resolves ".." and symbolic links before matching, so such paths cannot
        // slip past the root check.
        String path = canonical(file).getPath();
        Map.Entry<String, File> best = null;
        for (Map.Entry<String, File> root : roots.entrySet()) {
            if (relativePath(root.getValue(), path) != null
                    && (best == null || root.getValue().getPath().length() > best.getValue().getPath().length())) {
                best = root;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(best.getKey()) + '/' + Uri.encode(relativePath(best.getValue(), path), "/"))
                .build();
    }

    /**
     * An unknown root is refused, and so is a path that leaves its root.
     */
    @Override
    public File getFileForUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // getPathSegments decodes, so my%20score.txt arrives as "my score.txt".
        File root = segments.isEmpty() ? null : roots.get(segments.get(0));
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        // Canonicalizing after the join resolves "..": garlador/../../secret.txt ends up outside
        // the root and is refused below.
        File file = canonical(new File(root, TextUtils.join("/", segments.subList(1, segments.size()))));
        if (relativePath(root, file.getPath()) == null) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    /**
     * The part of path below root, "" for root itself, or null when path is not under root.
     */
    private static String relativePath(File root, String path) {
        String rootPath = root.getPath();
        if (path.equals(rootPath)) {
            return "";
        }
        // The trailing slash stops a root /files/garlador from matching /files/garladorx/a.txt,
        // and keeps a root of "/" from gaining a second slash.
        String prefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            // An I/O failure becomes the same exception type as any other refused path.
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }
}
