/*
 * Builds a Retrofit client for the features API on an OkHttp client. The client carries an auth
 * interceptor, a response logger, the network manager's interceptor and, outside release builds, a
 * debug network interceptor. The base URL is the shared default unless the v3-strip flag is on. In
 * that case the settings URL is used and anything from "/v3" on is cut off. All setup runs in the
 * constructor, so featuresApi is ready once the object exists.
 */
package com.miritec.android.settings.features.internal

import android.content.Context
import com.miritec.android.core.network.AuthInterceptorBase
import com.miritec.android.core.network.Life360PlatformBase
import com.miritec.android.core.network.NetworkManager
import com.miritec.android.core.network.ResponseLoggerInterceptor
import com.miritec.android.debug.DebugInterceptor
import com.miritec.android.settings.data.AppSettings
import com.miritec.android.settings.data.SettingsPrefs
import com.miritec.android.shared.SharedConstants
import okhttp3.OkHttpClient
import retrofit2.Retrofit

internal class Life360FeaturesPlatform(context: Context, appSettings: AppSettings) :
    Life360PlatformBase() {

    val featuresApi: FeaturesApi

    init {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.addInterceptor(AuthInterceptor(context))
        clientBuilder.addInterceptor(ResponseLoggerInterceptor(context))
        if (!SharedConstants.isRelease) {
            clientBuilder.addNetworkInterceptor(DebugInterceptor())
        }
        // Assigned before its interceptor is read on the next step.
        networkManager = NetworkManager(context)
        clientBuilder.addInterceptor(networkManager.interceptor)
        // A slash is appended because Retrofit rejects base URLs that do not end in "/".
        val retrofit = Retrofit.Builder()
            .baseUrl("${getSafeBaseUrl(appSettings)}/")
            .client(clientBuilder.build())
            .build()
        featuresApi = retrofit.create(FeaturesApi::class.java)
    }

    private fun getSafeBaseUrl(appSettings: AppSettings): String {
        var base = SharedConstants.defaultBaseUrl
        if (SharedConstants.stripV3) {
            // A null settings URL keeps the default.
            base = appSettings.getBaseUrl() ?: base
            val stripped = base.split("/v3".toRegex())
            if (stripped.size > 1)
                base = stripped[0]
        }
        return base
    }

    private class AuthInterceptor(context: Context) :
        AuthInterceptorBase(context, SettingsPrefs.getAuthToken(context)) {

        /**
         * Returns false for every path and method.
         */
        override fun shouldUseBasicAuth(path: String, method: String): Boolean {
            return false
        }
    }
}
