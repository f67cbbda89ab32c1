// Stand-in for the now-auth library (not served by any registry): hands out an auth code for a
// web client of Google Now. There is no Google Now in this build, so it answers as on a device
// where Google Now is turned off.
package com.google.android.now;

import android.content.Context;

public final class NowAuthService {
    private NowAuthService() {
    }

    public static String getAuthCode(Context context, String clientId)
            throws DisabledException, HaveTokenAlreadyException, TooManyRequestsException, UnauthorizedException {
        throw new DisabledException();
    }

    public static class DisabledException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static class HaveTokenAlreadyException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String accessToken;

        public HaveTokenAlreadyException(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    public static class TooManyRequestsException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static class UnauthorizedException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
