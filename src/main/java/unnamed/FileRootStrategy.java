package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * A file provider's roots: each name maps to a directory, and a content URI
 * content://authority/name/relative/path names the file under that root.
 */
public final class FileRootStrategy {
    public final String authority;
    public final HashMap roots = new HashMap();

    public FileRootStrategy(String authority) {
        this.authority = authority;
    }

    public final void addRoot(String name, File root) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Name must not be empty");
        }
        try {
            // Canonical, so a root reached through a link still matches canonical file paths.
            this.roots.put(name, root.getCanonicalFile());
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + root, e);
        }
    }

    /**
     * The file a content URI names. A path that leaves its root (through "..") is refused.
     */
    public final File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        int split = path.indexOf('/', 1);
        String tag = Uri.decode(path.substring(1, split));
        String relative = Uri.decode(path.substring(split + 1));
        File root = (File) this.roots.get(tag);
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File file = new File(root, relative);
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        if (!file.getPath().startsWith(root.getPath() + "/")) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }
}
