package net.elnolor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds our bitmap memory cache.
 */

public class ImageCache {
    // Default memory cache size in kilobytes
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 20; // 20MB
    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;

    private Logger logger = LoggerFactory.getLogger(S.log.imageCache);

    private ImageCacheParams mCacheParams;
    private LruCache<Key, Bitmap> mMemoryCache;
    private HashSet<SoftReference<Bitmap>> mReusableBitmaps;


    /**
     * Create a new ImageCache object using the specified parameters.
     *
     * @param cacheParams The cache parameters to use to initialize the cache
     */
    public ImageCache(ImageCacheParams cacheParams) {
        init(cacheParams);
    }

    private void init(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;

        // Set up memory cache
        if (mCacheParams.memoryCacheEnabled) {

            // On Honeycomb or newer, create a set of reusable bitmaps
            if (CommonUtils.hasHoneycomb()) {

                // This set is created here but is never filled or read in this class.
                mReusableBitmaps =
                        new HashSet<>();
            }

            // LruCache evicts the least recently used entries once the total of sizeOf values
            // passes memCacheSize, which defaults to 20480 KB.
            mMemoryCache = new LruCache<Key, Bitmap>(mCacheParams.memCacheSize) {

                /**
                 * Measure item size in kilobytes rather than units which is more practical for a bitmap
                 * cache
                 */
                @Override
                protected int sizeOf(Key key, Bitmap bitmap) {
                    // Sizes are counted in kilobytes to match memCacheSize. Bitmaps under 1 KB
                    // count as 1 so every entry uses some capacity.
                    final int bitmapSize = getBitmapSize(bitmap) / 1024;
                    if (bitmapSize == 0)
                        return 1;
                    return bitmapSize;
                }
            };
        }
    }


    /**
     * Adds a bitmap to the memory cache.
     *
     */
    public void addBitmapToCache(Key data, Bitmap value) {
        // Null keys and values are skipped, since LruCache rejects them.
        if (data == null || value == null)
            return;
        // Add to memory cache
        if (mMemoryCache != null) {
            mMemoryCache.put(data, value);
        }
    }

    /**
     * Get from memory cache.
     *
     * @param data Unique identifier for which item to get
     * @return The bitmap if found in cache, null otherwise
     */
    public Bitmap getBitmapFromMemCache(Key data) {
        Bitmap memValue = null;
        // When the cache is disabled, mMemoryCache stays null and every lookup misses.
        if (mMemoryCache != null)
            memValue = mMemoryCache.get(data);
        if (memValue != null) {
            logger.debug("Memory cache hit");
        } else {
            logger.debug("Memory cache returns null");
        }
        return memValue;
    }

    /**
     * Clears the memory cache associated with this ImageCache object.
     */
    public void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }



    /**
     * Get the size in bytes of a bitmap.
     */

    public static int getBitmapSize(Bitmap bitmap) {
        // Bytes in use, taken as row stride times height; for example, a 100x100 ARGB_8888 bitmap
        // is 400 bytes per row times 100 rows = 40000 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static class ImageCacheParams {
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;

        public ImageCacheParams() {
        }

        public ImageCacheParams(int memCacheSize, boolean memoryCacheEnabled) {
            this.memCacheSize = memCacheSize;
            this.memoryCacheEnabled = memoryCacheEnabled;
        }
    }

    /**
     * Keyed on dimensions only, so any two bitmaps with the same width and height share one cache
     * slot.
     */
    public static class Key {
        int width;
        int height;

        public Key(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Takes the out fields, which are filled by a bounds-only decode.
         */
        public Key(BitmapFactory.Options options) {
            this.width = options.outWidth;
            this.height = options.outHeight;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;

            Key key = (Key) o;

            if (height != key.height) return false;
            if (width != key.width) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = width;
            result = 31 * result + height;
            return result;
        }
    }
}
