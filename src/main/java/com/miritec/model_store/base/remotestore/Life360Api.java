/*
 * Declares the Retrofit HTTP endpoints for users, circles, members, places, place alerts, privacy
 * and data-partner settings, drive reports, experiments and ads. Retrofit generates the
 * implementation, so each method only describes a request. Annotations decide how each argument
 * travels: @Path fills a URL segment, @Query appends a query parameter, @Field and @FieldMap build
 * a form body under @FormUrlEncoded, @Part builds a multipart body, and @Body is serialized by the
 * configured converter. The return type sets how failures arrive: a bare Single or Completable
 * signals an error for a non-2xx status, Single<Response<T>> delivers every status for the caller
 * to check, Result<T> also wraps network errors, and a Call must be executed by the caller.
 */
package com.miritec.model_store.base.remotestore;

import com.google.gson.JsonElement;
import com.jakewharton.retrofit2.adapter.rxjava2.Result;
import com.miritec.android.core.models.gson.AvatarUploadResponse;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.models.gson.Places;
import com.miritec.android.core.models.gson.User;
import com.miritec.model_store.base.localstore.CircleEntity;
import com.miritec.model_store.base.localstore.DriveDetailsResponse;
import com.miritec.model_store.base.localstore.MembersHistoryResponse;
import com.miritec.model_store.base.localstore.PlaceAlertResponse;
import com.miritec.model_store.base.localstore.WeeklyDriveEventStatsResponse;
import com.miritec.model_store.base.localstore.WeeklyDrivingStatsResponse;
import com.miritec.model_store.data_partner_time_stamp.DataPartnerTimeStampRequestModelContainer;
import com.miritec.model_store.privacy_data_partner.PrivacyDataPartnerRequestModelContainer;
import com.miritec.model_store.privacysettings.PrivacySettingsRequestModelContainer;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Paths without a leading slash resolve against the Retrofit base URL, while paths with one
 * resolve from the host root, ignoring any path in the base URL. Some resources have v3 and v4
 * methods side by side, and the version is chosen only by which method a caller invokes.
 */
public interface Life360Api {
    /*
     **********************************************************************
     * User
     **********************************************************************
     */
    @FormUrlEncoded
    @POST("/v3/users/devices")
    Completable registerDeviceToUser(@FieldMap Map<String, String> deviceParams);

    /**
     * Emits the decoded User on a 2xx status; any other status arrives as an HttpException through
     * onError, not as an empty value.
     */
    @GET("v3/users/me")
    Single<User> lookupSelf();

    @FormUrlEncoded
    @PUT("v3/users")
    Completable updateUser(@FieldMap Map<String, String> params);

    @Multipart
    @POST("v3/users/avatar")
    Single<AvatarUploadResponse> uploadUserAvatar(@Part MultipartBody.Part avatar, @Part MultipartBody.Part avatarParams);

    /*
     **********************************************************************
     * Circles
     **********************************************************************
     */
    @GET("v3/circles")
    Single<Circles> getCircles();

    /**
     * Same response type as the v3 call above, so both decode into Circles.
     */
    @GET("v4/circles")
    Single<Circles> getCirclesV4();

    @FormUrlEncoded
    @POST("v3/circles")
    Single<CircleEntity> createCircle(@Field("name") String name, @Field("type") String type);

    /**
     * Wrapping in Response means a 404 or other error status arrives as a value with
     * isSuccessful() false and body() null, so callers must check it before reading the entity.
     * Only transport failures reach onError.
     */
    @GET("v3/circles/{circleId}")
    Single<Response<CircleEntity>> getCircle(@Path("circleId") String circleId);

    /**
     * Same path shape and response type as getCircle, differing only in the v4 prefix.
     */
    @GET("v4/circles/{circleId}")
    Single<Response<CircleEntity>> getCircleV4(@Path("circleId") String circleId);

    /**
     * Emits the circle decoded from the response, so a caller can use the returned entity instead
     * of fetching it again.
     */
    @FormUrlEncoded
    @PUT("v3/circles/{circleId}")
    Single<CircleEntity> updateCircle(@Path("circleId") String circleId, @Field("name") String name, @Field("type") String type);

    /**
     * A null circleId fails with IllegalArgumentException when the request is built, because
     * Retrofit does not allow null path values.
     */
    @DELETE("v3/circles/{circleId}")
    Completable deleteCircle(@Path("circleId") String circleId);

    /*
     **********************************************************************
     * Members
     **********************************************************************
     */
    @DELETE("v3/circles/{circleId}/members/{memberId}")
    Completable deleteMember(@Path("circleId") String circleId, @Path("memberId") String memberId);

    /**
     * isAdmin is sent as an int form field converted with String.valueOf, so 1 goes out as
     * isAdmin=1; no boolean conversion happens here.
     */
    @FormUrlEncoded
    @PUT("v3/circles/{circleId}/members/{memberId}/permissions")
    Completable putMemberPermission(@Path("circleId") String circleId, @Path("memberId") String memberId,
                                           @Field("isAdmin") int isAdmin);

    /**
     * since is written as a decimal long, for example since=1500; its unit is not fixed here and
     * must match what the caller intends.
     */
    @GET("v3/circles/{circleId}/members/history")
    Single<Response<MembersHistoryResponse>> getMembersHistory(@Path("circleId") String circleId, @Query("since") long since);

    /*
     **********************************************************************
     * Places
     **********************************************************************
     */
    @FormUrlEncoded
    @POST("v3/circles/{circleId}/places")
    Single<Place> createPlace(@Path("circleId") String circleId,
                                                 @Field("name") String name,
                                                 @Field("latitude") double latitude,
                                                 @Field("longitude") double longitude,
                                                 @Field("radius") float radius,
                                                 @Field("type") int type);

    /**
     * Shares its name with the method above but posts a caller-built field map to the
     * membercheckin path instead of the places path. Java picks the overload by argument types, so
     * passing a Map selects this one.
     */
    @FormUrlEncoded
    @POST("v3/circles/{circleId}/membercheckin")
    Single<Place> createPlace(@Path("circleId") String circleId,
                                                 @FieldMap Map<String, String> params);

    /**
     * Error statuses come back as a Response value with a null body instead of as onError, as with
     * getCircle.
     */
    @GET("v3/circles/{circleId}/allplaces")
    Single<Response<Places>> getAllPlaces(@Path("circleId") String circleId);

    /**
     * Unlike createPlace, it sends address rather than type and emits no body. Number fields go
     * out in their Java string form, so a radius of 1.5f is sent as radius=1.5.
     */
    @FormUrlEncoded
    @PUT("v3/circles/{circleId}/places/{placeId}")
    Completable updatePlace(@Path("circleId") String circleId, @Path("placeId") String placeId,
                                   @Field("name") String name,
                                   @Field("latitude") double latitude,
                                   @Field("longitude") double longitude,
                                   @Field("radius") float radius,
                                   @Field("address") String address);

    /**
     * Both ids are path segments, and a null in either one fails the request before it is sent.
     */
    @DELETE("v3/circles/{circleId}/places/{placeId}")
    Completable deletePlace(@Path("circleId") String circleId, @Path("placeId") String placeId);

    /*
     **********************************************************************
     * Alerts
     **********************************************************************
     */
    @GET("v3/circles/{circleId}/places/alerts")
    Single<Response<PlaceAlertResponse>> getAllPlaceAlerts(@Path("circleId") String circleId);

    /**
     * Alert settings travel as a free-form field map, so the interface fixes none of the key names
     * and the caller supplies all of them.
     */
    @FormUrlEncoded
    @PUT("v3/circles/{circleId}/places/{placeId}/alerts")
    Completable putPlaceAlerts(@Path("circleId") String circleId, @Path("placeId") String placeId,
                                      @FieldMap Map<String, String> params);

    /*
     **********************************************************************
     * UserSettings
     **********************************************************************
     */
    @GET("v4/settings/privacy")
    Single<Response<PrivacySettingsRequestModelContainer>> getUserSettings();

    /**
     * Sends the same container type that getUserSettings reads, but to v4/settings, one level
     * above that read path. Response<Void> keeps the status and discards any body, so success must
     * be read from isSuccessful().
     */
    @PUT("v4/settings")
    Single<Response<Void>> putUserSettings(@Body PrivacySettingsRequestModelContainer requestContent);

    /**
     *
     * drive report endpoints
     */

    @GET("v3/circles/{circleId}/users/{userId}/driverbehavior/stats")
    Single<WeeklyDrivingStatsResponse> getWeeklyDrivingStats(@Path("circleId") String circleId,
                                                                                     @Path("userId") String userId,
                                                                                     @Query("week") int weekOffset);

    /**
     * Same response type as getWeeklyDrivingStats but under the drivereport path, with the offset
     * named weekOffset instead of week; a value of 2 is sent as weekOffset=2.
     */
    @GET("v3/drivereport/circle/{circleId}/user/{userId}/stats")
    Single<WeeklyDrivingStatsResponse> getCircleMemberWeeklyDrivingStats(@Path("circleId") String circleId,
                                                                                         @Path("userId") String userId,
                                                                                         @Query("weekOffset") final int weekOffset);

    /**
     * Takes no user id. It targets the same path as SafetyApi.getCircleDriveStats, which sends no
     * offset and decodes the response into a different type.
     */
    @GET("v3/drivereport/circle/{circleId}/stats")
    Single<WeeklyDrivingStatsResponse> getCircleWeeklyAggregateDrivingStats(@Path("circleId") String circleId,
                                                                                    @Query("weekOffset") final int weekOffset);

    @GET("v3/circles/{circleId}/users/{userId}/driverbehavior/trips")
    Single<WeeklyDriveEventStatsResponse> getUserDrivesForEventType(@Path("circleId") String circleId,
                                                                                   @Path("userId") String userId,
                                                                                   @Query("startTime") final long startTime,
                                                                                   @Query("endTime") final long endTime,
                                                                                   @Query("eventType") final String eventType);

    /**
     * All three ids are path segments, so each must be non-null and is inserted into the URL in
     * its string form.
     */
    @GET("v3/circles/{circleId}/users/{userId}/driverbehavior/trips/{tripId}")
    Single<DriveDetailsResponse> getUserDriveDetails(@Path("circleId") String circleId,
                                                                        @Path("userId") String userId,
                                                                        @Path("tripId") String tripId);

    /**
     * This PUT has no body; mode travels only as the usertag query value. Result wraps both the
     * response and any network error, so failures do not reach onError and the caller must check
     * isError() and then the response status.
     */
    @PUT("/v3/circles/{circleId}/users/{userId}/driverbehavior/trips/{tripId}")
    Single<Result<Object>> putDriveUserModeTag(@Path("circleId") String circleId,
                                                                 @Path("userId") String userId,
                                                                 @Path("tripId") String tripId,
                                                                 @Query("usertag") final int mode);

    /**
     *
     * Experiments endpoint
     */
    @GET("v3/experiments")
    Call<ResponseBody> getExperiments();

    /**
     *
     * Answers Ad endpoint
     */
    @GET("v4/answers/ad")
    Single<Response<JsonElement>> getAnswersAd(@Query("latitude") double latitude,
                               @Query("longitude") double longitude,
                               @Query("placement") String placement,
                               @Query("test") Integer test,
                                 @Query("variant") Integer variant,
                                 @Query("debug") Integer debugMode);

    /**
     * Data Partner
     */

    @PUT("v4/settings/datapartners")
    Completable putDataPartners(@Body PrivacyDataPartnerRequestModelContainer privacySettingsRequestModel);

    /**
     * As with the other settings reads, the body is wrapped in Response, so an error status
     * arrives as a value whose body() is null.
     */
    @GET("v4/settings/datapartners/user_intent_timestamp")
    Single<Response<DataPartnerTimeStampRequestModelContainer>> getDataPartnerTimeStamp();
}
