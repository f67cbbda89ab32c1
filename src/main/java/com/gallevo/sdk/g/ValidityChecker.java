/*
 * A plain holder: the context is fixed at construction, while callers set the key and installation
 * id, which stay null until then.
 */
package com.gallevo.sdk.g;

import android.content.Context;

/**
 * What the kill switch poll asks the backend about: the application key and this installation.
 */
public class ValidityChecker {
    public final Context context;
    public String applicationKey;
    public String installationId;

    public ValidityChecker(Context context) {
        this.context = context;
    }
}
