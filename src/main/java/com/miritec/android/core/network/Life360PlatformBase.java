/*
 * Holds what every API client shares and turns a failed Retrofit response into text or an
 * ApiException. checkAuthToken re-reads the token from the settings and reports whether it
 * changed. getBaseUrl prefers a URL saved under PREF_API_URL. The error helpers read the error
 * body once into a JSONObject and take errorCode and errorMessage from that single parse.
 */
package com.miritec.android.core.network;

import android.content.Context;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.ApiConstants;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.ErrorType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import retrofit2.Response;

/**
 * What the API clients share: the base URL from the settings, the signed-in user's token, and
 * how a failed answer becomes an ApiException. An error answer's body is JSON such as
 * {"errorMessage": "That email is taken", "errorCode": "ERROR_EMAIL"}.
 */
public abstract class Life360PlatformBase {
    public static final String PREF_API_URL = "pref_key_debug_api_url";

    /**
     * Static and shared by all subclasses. It starts at the built-in constant; getBaseUrl reads
     * the settings on each call and never writes this field.
     */
    protected static String baseUrl = ApiConstants.BASE_URL;
    /**
     * Null until the first checkAuthToken call; after that, it is whatever the settings held at
     * that call.
     */
    protected String authToken;
    protected NetworkManager networkManager;

    /** Takes the current token from the settings; true when it differs from the one in use. */
    protected boolean checkAuthToken(Context context) {
        String current = SettingsPrefs.getAuthToken(context);
        // TextUtils.equals treats two nulls as equal, so a user who stays signed out reports no
        // change. Going from null to "abc" returns true, and the next call returns false.
        boolean changed = !TextUtils.equals(current, authToken);
        authToken = current;
        return changed;
    }

    public static String getBaseUrl(Context context) {
        String url = SettingsPrefs.getString(context, PREF_API_URL, null);
        // A saved empty string falls back to the built-in URL, the same as no saved value.
        return TextUtils.isEmpty(url) ? ApiConstants.BASE_URL : url;
    }

    /** The message of a failed answer: the body's errorMessage, else the generic server failure. */
    public static String getErrorMessage(Context context, Response<?> response) {
        return errorMessage(context, errorBody(response));
    }

    /** A failed answer as an exception: the body's errorCode when it names a type, else the HTTP status's. */
    public static ApiException createApiException(Context context, Response<?> response) {
        // Begins with the type mapped from the HTTP status, which a matching body errorCode can
        // replace.
        ErrorType type = ErrorType.fromCode(response.code());
        // The error body can be read only once: both fields come from this one read.
        JSONObject body = errorBody(response);
        String code = body.optString("errorCode", null);
        // Exact, case-sensitive match on enum names. A missing or unknown code never matches, so
        // the status-based type stays.
        for (ErrorType candidate : ErrorType.values()) {
            if (candidate.name().equals(code)) {
                type = candidate;
            }
        }
        return new ApiException(type, errorMessage(context, body));
    }

    private static String errorMessage(Context context, JSONObject body) {
        String message = body.optString("errorMessage", null);
        return TextUtils.isEmpty(message) ? context.getString(R.string.server_fail) : message;
    }

    private static JSONObject errorBody(Response<?> response) {
        if (response.errorBody() != null) {
            try {
                // string() consumes the body, which is why every field is read from this one
                // object. A read or parse failure gives an empty object, so both optString calls
                // fall back.
                return new JSONObject(response.errorBody().string());
            } catch (IOException | JSONException e) {
                // Not JSON: no fields.
            }
        }
        return new JSONObject();
    }
}
