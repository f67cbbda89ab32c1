/*
 * A content provider whose onCreate builds the method map around a FeaturesImpl given no initial
 * JSON.
 */
package com.miritec.android.shared.providers;

public class DataProvider extends DataProviderBase {
    public static final String AUTHORITY = "com.belroria.android.c.shared.providers.provider";

    @Override
    public boolean onCreate() {
        initMethodMap(new FeaturesImpl(getContext(), null));
        return true;
    }
}
