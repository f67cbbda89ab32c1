/*
 * Constants the API clients read: the release switch, the default base URL (a compile-time copy of
 * ApiConstants.BASE_URL) and the v3 path flag.
 */
package com.miritec.android.shared;

/**
 * Build-wide values that the newer API clients read.
 */
public final class SharedConstants {
    /** This build has no release type: it keeps its debug network interceptor. */
    public static final boolean isRelease = false;

    public static final String defaultBaseUrl = ApiConstants.BASE_URL;

    /** A base URL from the settings is used, with its "/v3" path handled by the client. */
    public static final boolean stripV3 = true;

    private SharedConstants() {
    }
}
