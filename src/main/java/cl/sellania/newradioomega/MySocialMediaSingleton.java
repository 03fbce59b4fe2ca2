/*
 * Lazily builds one shared object that holds a Volley request queue and an ImageLoader over that
 * queue. getInstance creates it on the first call, under the class lock, and every later call
 * returns that same object whatever context it passes. Images fetched through the loader are kept
 * in memory in an LruCache keyed by URL.
 */
package cl.sellania.newradioomega;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, with an image loader that keeps the loaded images
 * in memory.
 */
public class MySocialMediaSingleton {
    private static MySocialMediaSingleton instance;
    private final ImageLoader imageLoader;

    private MySocialMediaSingleton(Context context) {
        // Uses the application context, so the queue does not keep alive whichever activity first
        // asked for the instance.
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the cache counts entries, not bytes: it holds at most
            // 20 bitmaps, and the 21st put evicts the least recently used one.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * synchronized stops two threads from each building an instance on the first call; later calls
     * ignore their context argument.
     */
    public static synchronized MySocialMediaSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new MySocialMediaSingleton(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
