package com.miritec.android.e;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * The app's Volley image loader (c): images fetched over HttpURLConnection, kept in a small memory
 * cache.
 */
public final class a {
    private static ImageLoader imageLoader;

    private a() {
    }

    public static synchronized ImageLoader c(Context context) {
        if (imageLoader == null) {
            RequestQueue queue = new RequestQueue(new NoCache(), new Network() {
                @Override
                public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                        int status = connection.getResponseCode();
                        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                        connection.disconnect();
                        NetworkResponse response = new NetworkResponse(status, body.toByteArray(), false, 0,
                                Collections.<Header>emptyList());
                        if (status >= 400) {
                            throw new ServerError(response);
                        }
                        return response;
                    } catch (IOException e) {
                        throw new NoConnectionError(e);
                    }
                }
            });
            queue.start();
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
