/*
 * Retrofit declaration of the GET v3/experiments request, in two forms: a suspending call that
 * takes a coroutine continuation and yields the raw Response, and a Call for blocking or callback
 * use.
 */
package com.miritec.android.settings.features.internal;

import kotlin.coroutines.Continuation;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;

public interface FeaturesApi {
    @GET("v3/experiments")
    Object getExperiments(Continuation<? super Response<ResponseBody>> continuation);

    @GET("v3/experiments")
    Call<ResponseBody> getExperimentsCall();
}
