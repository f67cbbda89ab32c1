// Stand-in for the Google Now auth library "now-auth" (not on any registry): fetches a server auth
// code for Google Now cards. There is no Google Now on this build, so it reports it disabled.
package com.google.android.now;

import android.content.Context;

import java.io.IOException;

public final class NowAuthService {
    private NowAuthService() {
    }

    public static String getAuthCode(Context context, String serverClientId) throws DisabledException,
            HaveTokenAlreadyException, TooManyRequestsException, UnauthorizedException, IOException {
        throw new DisabledException("Google Now is not available");
    }

    public static class DisabledException extends Exception {
        public DisabledException(String message) {
            super(message);
        }
    }

    public static class HaveTokenAlreadyException extends Exception {
        private final String accessToken;

        public HaveTokenAlreadyException(String accessToken) {
            super("Have token already");
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    public static class TooManyRequestsException extends Exception {
        public TooManyRequestsException(String message) {
            super(message);
        }
    }

    public static class UnauthorizedException extends Exception {
        public UnauthorizedException(String message) {
            super(message);
        }
    }
}
