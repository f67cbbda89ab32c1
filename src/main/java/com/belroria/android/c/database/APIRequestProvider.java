/*
 * Declares a provider subclass that adds nothing to BaseProvider.
 */
package com.belroria.android.c.database;

import com.miritec.android.provider.BaseProvider;

public class APIRequestProvider extends BaseProvider {

}
