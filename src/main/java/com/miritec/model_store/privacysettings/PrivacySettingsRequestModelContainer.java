/*
 * Wraps one request model so Gson nests it under a "privacy" key.
 */
package com.miritec.model_store.privacysettings;

import java.util.Objects;

public class PrivacySettingsRequestModelContainer {

    private PrivacySettingsRequestModel privacy;

    public PrivacySettingsRequestModelContainer(PrivacySettingsRequestModel privacy) {
        this.privacy = Objects.requireNonNull(privacy);
    }

    /**
     * Leaves privacy null, which the public constructor refuses.
     */
    PrivacySettingsRequestModelContainer() {}

    public PrivacySettingsRequestModel getPrivacy() {
        return privacy;
    }

}
