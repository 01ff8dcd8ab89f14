/*
 * Serves as Volley's image cache. It keeps decoded bitmaps in one shared LRU map keyed by URL and
 * evicts the least recently used ones once their total size passes an eighth of the VM's heap
 * limit.
 */
package com.alnelin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * 图片内存缓存，占用可用内存的八分之一
 */
public class BitmapCache implements ImageLoader.ImageCache {

    private static BitmapCache mInstance;
    private LruCache<String, Bitmap> mCache;

    private BitmapCache() {
        // The limit is in bytes, matching sizeOf: with a 256 MB heap limit the cache holds up to
        // 32 MB of pixels.
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Row stride times height gives the bitmap's pixel bytes; a 100x100 ARGB_8888
                // bitmap counts 400 × 100 = 40,000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public static BitmapCache getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BitmapCache();
        }
        return mInstance;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
