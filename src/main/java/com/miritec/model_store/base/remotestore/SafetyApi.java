/*
 * Declares Retrofit endpoints for a circle's emergency contacts and for drive safety data.
 * Contacts travel as raw OkHttp bodies, so the caller builds the request body and parses the
 * returned bytes itself. The drive-stats calls decode typed models and wrap them in Result, so
 * network and HTTP errors come back as values instead of through onError.
 */
package com.miritec.model_store.base.remotestore;

import com.jakewharton.retrofit2.adapter.rxjava2.Result;
import com.miritec.model_store.crash_stats.CircleDriveStats;
import com.miritec.model_store.crash_stats.GlobalDriveStats;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SafetyApi {

    /*
     **********************************************************************
     * SafetyEmergencyContacts
     **********************************************************************
     */
    @POST("v3/circles/{circleId}/emergencyContacts")
    Observable<Response<ResponseBody>> addEmergencyContact(@Path("circleId") String circleId, @Body RequestBody emergencyContact);

    /**
     * Emits the raw body, which the subscriber must read and close; a non-2xx status arrives as an
     * error.
     */
    @GET("v3/circles/{circleId}/emergencyContacts")
    Single<ResponseBody> getEmergencyContacts(@Path("circleId") String circleId);

    /**
     * A null serverId fails the request before it is sent, since path values cannot be null.
     */
    @DELETE("v3/circles/{circleId}/emergencyContacts/{serverId}")
    Completable deleteEmergencyContact(@Path("circleId") String circleId, @Path("serverId") String serverId);

    /*
     **********************************************************************
     * SafetyDriving
     **********************************************************************
     */
    @GET("v3/drivereport/circle/{circleId}/stats")
    Single<Result<CircleDriveStats>> getCircleDriveStats(@Path("circleId") String circleId);

    /**
     * The leading slash makes this path resolve from the host root; the result holds string pairs
     * decoded from the response.
     */
    @GET("/v3/driverbehavior/crashenabledstatus")
    Single<Result<Map<String, String>>> getCrashDetectionLimitations();

    /**
     * Sends a POST with no body, so the circle id in the path is the only input.
     */
    @POST("/v3/circles/{circleId}/driverbehavior/crashenabledstatus")
    Completable sendCrashDetectionLimitationStatus(@Path("circleId") String circleId);

    @GET("v4/drivereport/globalstats")
    Single<Result<GlobalDriveStats>> getGlobalDriveStats();

}
