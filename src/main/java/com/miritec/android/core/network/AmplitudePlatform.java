/*
 * Builds a Retrofit client for Amplitude's identify endpoint, which posts user properties as a
 * form-encoded request. No converter factory is added, so Retrofit formats the JSONObject field
 * with toString() and sends it as JSON text.
 */
package com.miritec.android.core.network;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class AmplitudePlatform {
    private static final String BASE_URL = "https://api.amplitude.com/";

    private static final String IDENTIFY_URL = "identify";

    public interface Api {
        @FormUrlEncoded
        @POST(IDENTIFY_URL)
        Call<Void> setUserProperties(@Field("api_key") String apiKey, @Field("identification") JSONObject identification);
    }
    
    /**
     * Each call builds a new OkHttpClient with default settings and a new Retrofit instance;
     * nothing is cached between calls.
     */
    public static Api createAmplitudeInterface(){
        
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(clientBuilder.build())                  
                .build();
    
        // The proxy sends nothing until a returned Call is executed or enqueued.
        return retrofit.create(Api.class);
    }
}
