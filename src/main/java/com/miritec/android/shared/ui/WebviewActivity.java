/*
 * Shows a web page inside a WebView, keeping a cancelable progress dialog up until a page finishes
 * loading. onCreate reads the host of the intent's data URI and two boolean extras, picks the
 * action bar title from the host prefix, clears cookies if asked, then loads either the fixed base
 * URL plus the host or the full data URI. The inner client keeps http, https and file navigation
 * inside the view, routes .pdf links through the embedded viewer prefix, and hands other schemes
 * to this app as VIEW intents. onPageFinished dismisses the shared progressFragment, and
 * cancelling the dialog finishes the activity.
 */
package com.miritec.android.shared.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.base.ProgressFragment;
import com.miritec.utils360.error.ErrorReporter;

/**
 * 
 * Use this activity to show mobile web pages
 * The intent to start this must have the host of the final url, ie [base url]/[host]
 * 
 */
public class WebviewActivity extends NewBaseFragmentActivity implements ProgressFragment.CancelListener
{
	protected final String tag = "WebviewActivity";
	
	private ProgressFragment progressFragment; 
	
	@Override
	public int getLayout() {
		return R.layout.webview;
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		String host = getIntent().getData().getHost();
		// True if the base url should be put in front of the host, false if the data is the whole url
		boolean usePathBase = getIntent().getBooleanExtra("com.miritec.android.shared.ui.WebviewActivity.EXTRA_USE_URL_BASE", true);
		// True if the cookies should be cleared during create
		boolean clearCookies = getIntent().getBooleanExtra("com.miritec.android.shared.ui.WebviewActivity.EXTRA_CLEAR_COOKIES", false);

		// make sure host has a trailing slash
		if (!host.endsWith("/"))
			host += "/";
		
		// The prefixes are checked after the trailing slash is added, so "app-tos" becomes
		// "app-tos/" and gets the terms title, while any other host keeps the app name.
		int titleRes = R.string.app_name;
		if (host.startsWith("app-privacy/"))
			titleRes = R.string.privacy_policy;
		else if (host.startsWith("app-tos/"))
			titleRes = R.string.terms_of_service;
		
		// tweak the action bar title
		ActionBar ab = getSupportActionBar();
		if (ab != null)
			ab.setTitle(getString(titleRes));	
		
		// Show the waiting spinner, but let the back button cancel it
		progressFragment = ProgressFragment.newInstance(true);
		// Registering as the cancel listener means backing out of the spinner calls
		// dialogCancelled, which closes the whole activity.
		progressFragment.setCancelListener(this);
		progressFragment.show(getSupportFragmentManager(), null);
		
		final WebView browser = (WebView) findViewById(R.id.webview);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new LoadingWebViewClient());
		
		// Cookies are cleared before the first load. Before Lollipop a CookieSyncManager instance
		// is created ahead of the synchronous removeAllCookie; later versions use the asynchronous
		// removeAllCookies, whose callback result is ignored.
		if (clearCookies)
		{
			CookieManager cookieManager = CookieManager.getInstance();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				CookieSyncManager.createInstance(this);
				cookieManager.removeAllCookie();
			}
			else
			{
				cookieManager.removeAllCookies(new ValueCallback() {
					@Override
					public void onReceiveValue(Object value) {
						// Result is ignored
					}
				});
			}
		}

		// With the default true, the slash-terminated host is appended to the base, so
		// "app-privacy" loads the base plus "app-privacy/". Otherwise the data URI string is
		// loaded as given.
		if (usePathBase)
			browser.loadUrl("http://www.service.example/" + host);
		else 
			browser.loadUrl(getIntent().getData().toString());
	}

	@Override
	public void dialogCancelled() {
		finish();
	}
	
	/**
	 * Internal web page client that helps us handle the loading fragment
	 */
	private class LoadingWebViewClient extends WebViewClient
	{
		/**
		 * Returning true tells the WebView that this method has handled the URL, either by loading
		 * it here or by starting an intent.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Hand urls with other schemes to this app as view intents
			if(!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https") && !url.toLowerCase().startsWith("file")) {
				try{
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setPackage(getPackageName());
					startActivity(intent);
				}catch(Exception e){ErrorReporter.report(e);}
			} else {
			// load up pdfs with the google docs viewer
				if(url.endsWith(".pdf"))
				{
					// A URL already wrapped in the viewer prefix still ends in .pdf, so returning
					// false lets it load normally instead of being wrapped again.
					if( url.startsWith("http://docs.google.com/viewer?embedded=true&url=") || url.startsWith("https://docs.google.com/viewer?embedded=true&url=") )
						//Normal page loading side effect of url translation
						return false;
					else
						view.loadUrl( "http://docs.google.com/viewer?embedded=true&url=" + url );
				} else {	
					// Load non-pdf documents
					view.loadUrl(url);
				}

			}
			return true;
		}
		
		/**
		 * Called for every finished page; the dismiss happens only while the fragment is resumed.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Go away
			if (progressFragment != null && progressFragment.isResumed())
				progressFragment.dismiss();
		}
	}
}
