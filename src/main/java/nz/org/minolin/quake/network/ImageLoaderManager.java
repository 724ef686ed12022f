/*
 * Creates a Volley ImageLoader that issues image requests on the given queue and keeps decoded
 * bitmaps in a MemoryImageCache owned by this manager.
 */
package nz.org.minolin.quake.network;

import com.android.volley.toolbox.ImageLoader;

import com.android.volley.RequestQueue;

public class ImageLoaderManager {

    private final ImageLoader mImageLoader;

    public ImageLoaderManager(RequestQueue pRequestQueue) {
        MemoryImageCache memoryImageCache = new MemoryImageCache();
        mImageLoader = new ImageLoader(pRequestQueue, memoryImageCache);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
