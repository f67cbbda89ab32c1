/*
 * Signs the user into an ADT account for the IoT session and sends them to the next setup screen.
 * onCreate first asks resolveNextIntent whether stored session state already settles the next
 * screen. If it does not, onCreate starts RefreshSitesTask behind a non-cancelable progress dialog
 * and wires up the login form. When the refresh ends, resolveNextIntent is asked again. A null
 * answer leads to showLoginForm, which either loads a credential URL into the WebView or reveals
 * the native form. LoginTask and CheckSitesTask make server calls in the background and report
 * back through toasts and the shared progress dialog.
 */
package com.miritec.android.ui.adt;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.data.BroadcastIntents;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.managers.AppSessionStarter;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.ui.dialogs.ProgressDialogFragment;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.iot.IotSessionManager;
import com.miritec.iot.model.site.SiteCredentials;

import java.io.IOException;

import org.json.JSONException;

public class ADTLoginActivity extends NewBaseFragmentActivity
{
    /**
     * Set in onCreate before resolveNextIntent runs, because that method and every background task
     * here read it.
     */
    IotSessionManager sessionManager;

    /**
     * Created in onCreate and shown again by LoginTask. It is dismissed by showLoginForm's
     * native-form branch, by LoginTask's result and by CheckSitesTask's result.
     */
    ProgressDialogFragment progressFragment;

    WebView webView;
    EditText usernameInput;
    EditText passwordInput;
    Button signInButton;
    View loginForm;

    @Override
    public int getLayout()
    {
        return R.layout.activity_adtlogin;
    }

    /* Lifecycle */

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowTitleEnabled(false);
        }

        sessionManager = IotSessionManager.getInstance(this);

        // When stored state already picks the next screen, the activity leaves at once. The return
        // skips the refresh, the dialog and every view lookup, so no view field is set on this
        // path.
        Intent nextIntent = resolveNextIntent();
        if (nextIntent != null) {
            startActivity(nextIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
            return;
        }

        // check the list of ADT sites
        new RefreshSitesTask().execute();

        // The refresh task is already running at this point, but its onPostExecute is posted to
        // the main thread and cannot run until onCreate returns. So this dialog and the view
        // fields below are in place before showLoginForm can touch them.
        progressFragment = ProgressDialogFragment.newInstance(false);
        progressFragment.setCancelable(false);
        progressFragment.show(getSupportFragmentManager(), "progress");

        AppSessionStarter.startSession(IotSessionManager.getCircleId(this), this);

        loginForm = findViewById(R.id.login_form);
        webView = (WebView) findViewById(R.id.webview);
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);

        signInButton = (Button) findViewById(R.id.signin_button);
        signInButton.setOnClickListener(new SignInClickListener(this));

        String showPassword = getResources().getString(R.string.show_password);
        // The password starts masked. The show_password string is both the toggle's first label
        // and the text handed to its click listener.
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        TextView showPasswordHideView = (TextView) findViewById(R.id.show_hide);
        showPasswordHideView.setText(R.string.show_password);
        showPasswordHideView.setOnClickListener(new ShowPasswordClickListener(this, showPassword));

        findViewById(R.id.forgot_password).setOnClickListener(new ForgotPasswordClickListener(this));
    }

    /* UI */

    private void showLoginForm()
    {
        String url = null;
        String token = null;

        // A credential URL means sign-in happens on a web page. A JSONException while reading the
        // credentials is logged and leaves url null, which falls back to the native form.
        SiteCredentials credentials = sessionManager.getCredentials("adt");
        if (credentials != null) {
            try {
                url = credentials.getUrl();
                token = credentials.getToken();
            } catch (JSONException e) {
                Logger.error("ADTLoginActivity", e.getMessage(), e);
            }
        }

        // Only the native-form branch dismisses the progress dialog. In the WebView branch the
        // dialog stays up.
        if (TextUtils.isEmpty(url)) {
            progressFragment.dismiss();
            loginForm.setVisibility(View.VISIBLE);
        } else {
            loadAdtPage(url, token);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    final void loadAdtPage(String url, final String token)
    {
        // JavaScript is turned on and the client gets the token and URL. Cookies are cleared so
        // the page loads without an earlier web session.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new AdtWebViewClient(this, token, url));

        // flush cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, the synchronous removeAllCookie is preceded by
        // CookieSyncManager.createInstance. From Lollipop on, removal is asynchronous with a
        // callback, and loadUrl below does not wait for that callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
            //noinspection deprecation
            cookieManager.removeAllCookie();
        } else {
            cookieManager.removeAllCookies(new CookieRemovalCallback(this));
        }

        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * Stores the success flag in the IoT preferences and broadcasts the action that closes the
     * leadgen flow. It is called from resolveNextIntent whenever that method returns a screen, and
     * from LoginTask after a successful login.
     */
    private void markAdtLoginSuccessful()
    {
        IotSessionManager
                .getPreferences(ADTLoginActivity.this)
                .edit()
                .putBoolean("PREF_ADT_PULSE_LOGIN_SUCCESSFUL", true)
                .apply();

        // close leadgen flow
        sendBroadcast(BroadcastIntents.createIntent(this, ".CustomIntent.ACTION_ADT_CLOSE_LEADGEN_FLOW"));
    }

    /* Login & site refresh */

    private Intent resolveNextIntent()
    {
        // Checks cached state in order. First it looks for a stored ADT place present in the
        // current circle: for example, place p1 that the circle contains gives the notification
        // settings screen with EXTRA_PLACE_ID p1. A stored place the circle lacks returns null and
        // starts CheckSitesTask. If there is no place but sites exist, the result is PIN creation.
        // Otherwise the result is null.
        Intent nextIntent = null;
        if (sessionManager.hasPlace("adt")) {
            String placeId = sessionManager.getPlaceId("adt");
            String circleId = IotSessionManager.getCircleId(this);

            Circle circle = CircleManager.getInstance(this).getCircle(circleId);
            if ((circle != null) && (circle.getPlace(placeId) != null)) {
                nextIntent = new Intent(this, AdtOnboardingNotificationSettings.class)
                        .putExtra("EXTRA_PLACE_ID", placeId);
            } else {
                // place not found in the circle, verify the site
                new CheckSitesTask().execute();
            }
        } else if (sessionManager.hasSites("adt")) {
            // proceed to PIN entry
            nextIntent = new Intent(ADTLoginActivity.this, ADTCreatePinActivity.class);
        }

        if (nextIntent != null) {
            markAdtLoginSuccessful();
        }

        return nextIntent;
    }

    /**
     * Expects the auth string in params[0]. A JSON, IO or API failure is reported, sets the
     * login_error text and becomes FALSE.
     */
    class LoginTask extends AsyncTask<String, Void, Boolean>
    {
        String errorMessage;

        @Override
        protected Boolean doInBackground(String... params)
        {
            Boolean result;
            try {
                String authString = params[0];
                Logger.debug("ADTLoginActivity", "sending auth string");
                result = sessionManager.login("adt", authString);
            } catch (final JSONException | IOException | ApiException e) {
                Life360SilentException.report(e);
                errorMessage = getString(R.string.login_error);
                result = Boolean.FALSE;
            }

            return result;
        }

        @Override
        public void onPreExecute()
        {
            progressFragment.show(getSupportFragmentManager(), "progress");
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            onLoginResult(result);
        }

        /**
         * A successful login still counts as a failure when no ADT site is bound;
         * markAdtLoginSuccessful has already run by then. On failure the user gets a toast and
         * showLoginForm runs again, which reloads the web page if the credentials hold a URL.
         */
        public void onLoginResult(Boolean result)
        {
            progressFragment.dismiss();
            if (result) {
                markAdtLoginSuccessful();

                // check whether we're bound
                if (!sessionManager.hasSites("adt")) {
                    errorMessage = getString(R.string.adt_error_no_sites);
                    result = Boolean.FALSE;
                }
            }

            if (result) {
                // jump to PIN entry
                startActivity(new Intent(ADTLoginActivity.this, ADTCreatePinActivity.class));
                finish();
            } else {
                // errorMessage stays null when login returned false without throwing, so the
                // generic text is used.
                if (errorMessage == null) {
                    errorMessage = getString(R.string.login_error);
                }
                Toast.makeText(ADTLoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                // go back to the login form
                showLoginForm();
            }
        }
    }

    /**
     * Refresh failures are ignored. resolveNextIntent then decides from whatever site state the
     * session manager holds.
     */
    class RefreshSitesTask extends AsyncTask<Void, Void, Void>
    {
        protected Void doInBackground(Void... arg0)
        {
            try {
                sessionManager.refreshSites();
            } catch (IOException | JSONException | ApiException ignored) {
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            onRefreshResult(result);
        }

        public void onRefreshResult(Void result)
        {
            // check whether it's safe to proceed
            Intent nextIntent = resolveNextIntent();
            if (nextIntent != null) {
                startActivity(nextIntent);
                finish();
            } else {
                showLoginForm();
            }
        }
    }

    /**
     * The operation error is the default. It is cleared only when verifySite returns true;
     * exceptions are logged and leave it set. The result is a toast, and the progress dialog is
     * dismissed whenever it exists.
     */
    private class CheckSitesTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            String error = getString(R.string.adt_operation_error);
            try {
                if (sessionManager.verifySite("adt")) {
                    error = null;
                }
            } catch (JSONException | IOException | ApiException e) {
                Logger.error("ADTLoginActivity", e.getMessage(), e);
            }

            return error;
        }

        @Override
        public void onPostExecute(String result)
        {
            onCheckResult(result);
        }

        public void onCheckResult(String error)
        {
            if (error != null) {
                Toast.makeText(ADTLoginActivity.this, error, Toast.LENGTH_LONG).show();
            }

            if (progressFragment != null) {
                progressFragment.dismiss();
            }
        }
    }
}
