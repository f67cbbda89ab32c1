/*
 * When a page finishes loading, injects the token as window.token if the page address starts with
 * the sign-in url. It dismisses the login activity's progress dialog after any page, if that
 * dialog exists.
 */
package com.miritec.android.ui.adt;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The provider's own sign-in page, shown with its token: the progress dialog goes once it is up.
 */
class AdtWebViewClient extends WebViewClient {
    private final ADTLoginActivity activity;
    private final String token;
    private final String url;

    AdtWebViewClient(ADTLoginActivity activity, String token, String url) {
        this.activity = activity;
        this.token = token;
        this.url = url;
    }

    @Override
    public void onPageFinished(WebView view, String loaded) {
        if (loaded != null && loaded.startsWith(url) && token != null) {
            // Single quotes are removed so the token cannot end the JavaScript string literal; for
            // example, ab'c becomes abc.
            view.evaluateJavascript("window.token = '" + token.replace("'", "") + "';", null);
        }
        if (activity.progressFragment != null) {
            activity.progressFragment.dismiss();
        }
    }
}
