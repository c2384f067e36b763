/*
 * Stages one cache entry in a ".tmp" file beside the path DiskLruCache.fileOf gives for index 0,
 * so DiskLruCache.get does not find the entry until commit renames the finished file into place.
 */
package jp.obnotia.vamp.player.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one cache entry to a temporary file; commit puts it in place, abort throws it away.
 */
public final class DiskLruCacheEditor {
    private final File target;
    private final File temp;

    DiskLruCacheEditor(DiskLruCache cache, String key) {
        target = cache.fileOf(key, 0);
        temp = new File(target.getPath() + ".tmp");
    }

    public OutputStream newOutputStream(int index) throws IOException {
        File parent = temp.getParentFile();
        // mkdirs returns false when the folder already exists, so an error is raised only when the
        // folder is still missing afterward.
        if (!parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create " + parent);
        }
        return new FileOutputStream(temp);
    }

    public void commit() throws IOException {
        // renameTo signals failure by returning false instead of throwing, so it is turned into an
        // IOException here.
        if (!temp.renameTo(target)) {
            throw new IOException("Cannot write " + target);
        }
    }

    public void abort() throws IOException {
        temp.delete();
    }
}
