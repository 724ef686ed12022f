/*
 * Holds bitmaps for Volley's ImageLoader in a ConcurrentHashMap keyed by the loader's cache key;
 * nothing is ever removed, and a null key or bitmap makes the map throw NullPointerException.
 */
package nz.org.minolin.quake.network;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryImageCache implements ImageLoader.ImageCache {

    private final static String TAG = MemoryImageCache.class.getSimpleName();
    private final Map<String, Bitmap> mCache = new ConcurrentHashMap<>();

    @Override
    public Bitmap getBitmap(String key) {
        return mCache.get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        mCache.put(key, bitmap);
    }
}
