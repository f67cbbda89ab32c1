// Stand-in for Helpshift (not served by any registry), newer API generation: SDK set-up. A plain
// stand-in: it checks the set-up order and arguments and calls out to nothing.
package com.helpshift;

import android.app.Application;

import com.helpshift.exceptions.InstallException;

public final class Core {
    /** Something Core can be set up with (Support.getInstance()). */
    public interface ApiProvider {
    }

    private static ApiProvider apiProvider;

    private Core() {
    }

    public static void init(ApiProvider provider) {
        apiProvider = provider;
    }

    public static void install(Application application, String apiKey, String domain, String appId)
            throws InstallException {
        if (apiProvider == null) {
            throw new InstallException("Core.init must be called before Core.install");
        }
        if (apiKey == null || apiKey.isEmpty() || domain == null || domain.isEmpty()
                || appId == null || appId.isEmpty()) {
            throw new InstallException("apiKey, domain and appId are required");
        }
    }
}
