// Stand-in for a forked-Volley extra (not in stock Volley 1.2.1, not served by any registry): the
// fork's response listener (obfuscated com.android.volley.w), told also whether the response came
// from the cache. Named here; the fork's own name is unknown.
package com.android.volley;

public interface ResponseListener<T> {
    void onResponse(T response, boolean cached);
}
