/*
 * Stores byte arrays in a size-bounded DiskLruCache, with each key mapped to a file name by the
 * FileNameGenerator. The constructor validates its arguments and opens the cache, trying the
 * fallback directory if the first fails. saveBytes writes one value per entry and either commits
 * or aborts it; getFile returns that entry's file; remove deletes it.
 */
package com.evtetia.lensfly.db.cache;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

public class LruDiskCache {
    protected static final int DEFAULT_BUFFER_SIZE = 32 * 1024; // 32 Kb

    protected DiskLruCache diskLruCache;
    private File fallbackDir;


    protected final FileNameGenerator fileNameGenerator;
    protected int bufferSize = DEFAULT_BUFFER_SIZE;

    public LruDiskCache(File cacheDir, FileNameGenerator fileNameGenerator, long cacheMaxSize) throws IOException {
        this(cacheDir, null, fileNameGenerator, cacheMaxSize);
    }

    public LruDiskCache(File cacheDir, File fallbackDir, FileNameGenerator fileNameGenerator, long cacheMaxSize) throws IOException {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir argument must be not null");
        }
        if (cacheMaxSize < 0) {
            throw new IllegalArgumentException("cacheMaxSize argument must be positive number");
        }
        if (fileNameGenerator == null) {
            throw new IllegalArgumentException("fileNameGenerator argument must be not null");
        }
        // A size of zero means no limit and is turned into Long.MAX_VALUE; negatives were rejected
        // above.
        if (cacheMaxSize == 0) {
            cacheMaxSize = Long.MAX_VALUE;
        }
        this.fallbackDir = fallbackDir;
        this.fileNameGenerator = fileNameGenerator;
        this.initCache(cacheDir, fallbackDir, cacheMaxSize);
    }

    private void initCache(File cacheDir, File reserveCacheDir, long cacheMaxSize) throws IOException {
        try {
            // Opened with app version 1 and one value per entry, which is why getFile and
            // saveBytes always use index 0.
            diskLruCache = DiskLruCache.open(cacheDir, 1, 1, cacheMaxSize);
        } catch (IOException e) {
            L.e(e);
            // The fallback is tried once; passing null as its reserve stops further recursion, and
            // if it fails too, its own exception propagates.
            if (reserveCacheDir != null) {
                initCache(reserveCacheDir, null, cacheMaxSize);
            }
            // With no fallback, or a fallback that did not open, the first error is rethrown so
            // the constructor fails.
            if (diskLruCache == null) {
                throw e;
            }
        }
    }

    private String generateFileName(String key) {
        return fileNameGenerator.generate(key);
    }


    public File getFile(String key) {

        DiskLruCache.Snapshot snapshot = null;
        try {
            // The snapshot is closed in finally, but the returned File still refers to the cached
            // file.
            snapshot = diskLruCache.get(generateFileName(key));
            return snapshot != null ? snapshot.getFile(0) : null;
        } catch (IOException e) {
            L.e(e);
            return null;
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
    }


    public boolean saveBytes(String key, byte[] bytes) {
        DiskLruCache.Editor editor = null;
        BufferedOutputStream os = null;
        boolean isCompleteEditor = false;  //完成文件编写
        try {
            editor = diskLruCache.edit(generateFileName(key));
            if (editor != null) {
                // This stream uses an 8 KB buffer rather than bufferSize.
                os = new BufferedOutputStream(editor.newOutputStream(0), 8 * 1024);
                os.write(bytes);
                // The flag is set only after the whole array is written; otherwise finally aborts,
                // so a partial write is never committed.
                isCompleteEditor = true;
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the stream before committing flushes its buffered bytes into the entry.
            IoUtils.closeSilently(os);
            // When edit returns null, nothing is written and the method returns false.
            if (editor != null) {

                try {
                    if (isCompleteEditor) {
                        editor.commit();
                    } else {
                        editor.abort();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return false;
    }


    public boolean remove(String key) {
        try {
            // The key is mapped through the same generator as saveBytes, so it removes the entry
            // that was saved under it.
            return diskLruCache.remove(generateFileName(key));
        } catch (IOException e) {
            L.e(e);
            return false;
        }
    }


}
