package jp.obnotia.vamp.player.cache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A disk cache whose entries are plain files, kept where AdCache.getCachePath finds them: the key
 * "spot-hash_ext" is stored at "dir/spot/hash.index.ext". A read marks an entry as recently used;
 * cleanUp drops the least recently used files until the folder fits the size given to open.
 */
public final class DiskLruCache {
    private final File directory;
    private final long maxSize;

    private DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        return new DiskLruCache(directory, maxSize);
    }

    public File getDirectory() {
        return directory;
    }

    /** The entry's first file, or null when it is not cached. */
    public File get(String key) throws IOException {
        File file = fileOf(key, 0);
        if (!file.isFile()) {
            return null;
        }
        // The modification time is the recency that cleanUp sorts by. Only the entry's index-0
        // file is looked up.
        file.setLastModified(System.currentTimeMillis());
        return file;
    }

    public DiskLruCacheEditor edit(String key) throws IOException {
        return new DiskLruCacheEditor(this, key);
    }

    public void flush() throws IOException {
        // Entries are written straight to their files; nothing is buffered here.
    }

    /**
     * Every regular file below the directory counts against maxSize, in any subfolder.
     */
    public void cleanUp() throws IOException {
        List<File> files = new ArrayList<>();
        collect(directory, files);
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        // Oldest modification time first, so the least recently read or written files are deleted
        // first.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Stops once the total is at or below maxSize. With maxSize 0 every file goes, and emptied
        // subfolders stay.
        for (int i = 0; i < files.size() && size > maxSize; i++) {
            size -= files.get(i).length();
            files.get(i).delete();
        }
    }

    /**
     * Example: key "spot-abc_mp4" with index 0 gives dir/spot/abc.0.mp4. Without a dash the file
     * sits in dir itself, so "abc" gives dir/abc.0.
     */
    File fileOf(String key, int index) {
        int dash = key.indexOf('-');
        int underscore = key.lastIndexOf('_');
        // An underscore ends the hash only when it comes after the dash: "a_b-c" gives folder
        // "a_b" and file "c.0".
        String hash = key.substring(dash + 1, underscore > dash ? underscore : key.length());
        String name = hash + "." + index + (underscore > dash ? "." + key.substring(underscore + 1) : "");
        return new File(dash != -1 ? new File(directory, key.substring(0, dash)) : directory, name);
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f, out);
            } else {
                out.add(f);
            }
        }
    }
}
