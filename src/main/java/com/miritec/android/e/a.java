/*
 * Builds, once per process, a Volley ImageLoader that fetches responses with no disk cache and
 * keeps bitmaps in an in-memory LRU map. c hands the same loader to every caller.
 */
package com.miritec.android.e;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

/**
 * The app's Volley image loader (c): images fetched over HttpURLConnection (Volley's HurlStack),
 * kept in a small memory cache.
 */
public final class a {
    private static ImageLoader imageLoader;

    private a() {
    }

    public static synchronized ImageLoader c(Context context) {
        if (imageLoader == null) {
            // NoCache keeps no HTTP responses, so the LruCache below is the only image cache.
            RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
            // This LruCache counts entries, not bytes: it holds 20 bitmaps whatever their size and
            // evicts the least recently used.
            final LruCache<String, Bitmap> cache = new LruCache<>(20);
            imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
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
        return imageLoader;
    }
}
