// Stand-in for a forked-Volley extra (not in stock Volley 1.2.1, not served by any registry): the
// fork's queue factory (obfuscated com.android.volley.toolbox.u.a(Context, Handler)), built from
// stock Volley parts: a started queue with a disk cache and HTTP network whose responses are
// delivered on the given Handler's thread. Named here; the fork's own name is unknown.
package com.android.volley.toolbox;

import android.content.Context;
import android.os.Handler;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;

import java.io.File;

public final class HandlerVolley {
    private static final int NETWORK_THREADS = 4;

    private HandlerVolley() {
    }

    public static RequestQueue newRequestQueue(Context context, Handler deliveryHandler) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()),
                NETWORK_THREADS, new ExecutorDelivery(deliveryHandler));
        queue.start();
        return queue;
    }
}
