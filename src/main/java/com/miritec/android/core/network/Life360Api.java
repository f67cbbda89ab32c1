/*
 * Declares, for Retrofit, every HTTP endpoint the app calls. Each method's annotations give the
 * verb and the path relative to the base URL, and its parameters fill path segments, query
 * strings, form fields, multipart parts, headers or a converted body. Retrofit builds the
 * implementation from these declarations. Most methods return a Call, which sends nothing until
 * the caller executes or enqueues it. The driving methods near the end return RxJava Observable,
 * Single or Completable types, which send only when subscribed. Methods typed ResponseBody hand
 * back the raw answer for the caller to parse; the others are converted into the named model
 * types.
 */
package com.miritec.android.core.network;

import com.jakewharton.retrofit2.adapter.rxjava2.Result;
import com.miritec.android.core.models.Messages;
import com.miritec.android.core.models.gson.AvatarUploadResponse;
import com.miritec.android.core.models.gson.CheckinReactionRequest;
import com.miritec.android.core.models.gson.CheckinRequest;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.DriveReportStats;
import com.miritec.android.core.models.gson.DriverBehaviorResponse;
import com.miritec.android.core.models.gson.DrivesFromHistory;
import com.miritec.android.core.models.gson.LocationPutResponse;
import com.miritec.android.core.models.gson.MemberAlerts;
import com.miritec.android.core.models.gson.MessageThreads;
import com.miritec.android.core.models.gson.PhoneNumberContainer;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.models.gson.PlaceAlertSettings;
import com.miritec.android.core.models.gson.Places;
import com.miritec.android.core.models.gson.PreferencesResponse;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.core.models.gson.User;
import com.miritec.circlecodes.models.CircleCodeInfo;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The app's API (paths relative to the base URL, e.g. https://api-production.example/v3/).
 * AbstractLife360Api gives each method a default; Life360Platform builds the client.
 */
public interface Life360Api {

    /**
     * Each {circleId} placeholder is replaced by the URL-encoded argument. Retrofit throws when
     * the call is built if a path value is null, so callers must have an id before asking.
     */
    @GET("circles/{circleId}")
    Call<Circle> getCircle(@Path("circleId") String circleId);

    /**
     * There are no arguments, so which circles come back is decided by the request alone, not by
     * anything the caller passes.
     */
    @GET("circles")
    Call<Circles> getCircles();

    /**
     * Call<Void> throws the answer's body away, so success can be judged only from the response
     * code.
     */
    @DELETE("circles/{circleId}")
    Call<Void> deleteCircle(@Path("circleId") String circleId);

    @FormUrlEncoded
    @PUT("circles/{circleId}")
    Call<Circle> updateCircle(@Path("circleId") String circleId, @Field("name") String name, @Field("type") String type);

    @FormUrlEncoded
    @POST("circles")
    Call<Circle> createCircle(@Field("name") String name, @Field("type") String type);

    /**
     * Fetches one place by both ids. An unknown pair shows up as an unsuccessful response, not as
     * a null body on success.
     */
    @GET("circles/{circleId}/places/{placeId}")
    Call<Place> getPlace(@Path("circleId") String circleId, @Path("placeId") String placeId);

    /**
     * The places path is decoded into the core Places model. getPlaces below reads the allplaces
     * path of the same circle into the places module's own Places type, so the two methods cannot
     * share results.
     */
    @GET("circles/{circleId}/places")
    Call<Places> getGeofences(@Path("circleId") String circleId);

    @GET("circles/{circleId}/allplaces")
    Call<com.miritec.android.places.data.models.Places> getPlaces(@Path("circleId") String circleId);

    /**
     * Together with the overload below, this posts to the same path. This one sends no source
     * field, so the server sees only the six fields.
     */
    @FormUrlEncoded
    @POST("circles/{circleId}/places")
    Call<Place> createPlace(@Path("circleId") String circleId, @Field("name") String name, @Field("latitude") double latitude, @Field("longitude") double longitude, @Field("radius") float radius, @Field("type") int type);

    /**
     * Identical to the previous overload except for the extra source field; a null source makes
     * the two send the same form.
     */
    @FormUrlEncoded
    @POST("circles/{circleId}/places")
    Call<Place> createPlace(@Path("circleId") String circleId, @Field("name") String name, @Field("latitude") double latitude, @Field("longitude") double longitude, @Field("radius") float radius, @Field("type") int type, @Field("source") String source);

    /**
     * The update sends an address but no type, unlike createPlace, so a place's type cannot be
     * changed through this call.
     */
    @FormUrlEncoded
    @PUT("circles/{circleId}/places/{placeId}")
    Call<Place> updatePlace(@Path("circleId") String circleId, @Path("placeId") String placeId, @Field("name") String name, @Field("latitude") double latitude, @Field("longitude") double longitude, @Field("radius") float radius, @Field("address") String address);

    @DELETE("circles/{circleId}/places/{placeId}")
    Call<Void> deletePlace(@Path("circleId") String circleId, @Path("placeId") String placeId);

    /**
     * Same endpoint as getAllPlaceAlertsRaw. This one is parsed into PlaceAlertSettings, while the
     * raw one hands the unparsed body to callers that read the JSON themselves.
     */
    @GET("circles/{circleId}/places/alerts")
    Call<PlaceAlertSettings> getAllPlaceAlerts(@Path("circleId") String circleId);

    @GET("circles/{circleId}/places/alerts")
    Call<ResponseBody> getAllPlaceAlertsRaw(@Path("circleId") String circleId);

    @GET("circles/{circleId}/places/{placeId}/alerts")
    Call<ResponseBody> getPlaceAlerts(@Path("circleId") String circleId, @Path("placeId") String placeId);

    @FormUrlEncoded
    @PUT("circles/{circleId}/places/{placeId}/alerts")
    Call<ResponseBody> putPlaceAlerts(@Path("circleId") String circleId, @Path("placeId") String placeId, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("circles/{id}/geofence/violation")
    Call<ResponseBody> postPlaceViolation(@Path("id") String id, @FieldMap Map<String, String> params);

    @DELETE("circles/{circleId}/members/{memberId}")
    Call<Void> deleteMember(@Path("circleId") String circleId, @Path("memberId") String memberId);

    /**
     * since is appended as ?since=<decimal value>, for example since=42 gives
     * circles/c1/members/history?since=42.
     */
    @GET("circles/{circleId}/members/history")
    Call<ResponseBody> getMembersHistory(@Path("circleId") String circleId, @Query("since") long since);

    /**
     * A POST with no body; the circle id in the path is the whole request.
     */
    @POST("circles/{circleId}/startSmartRealTimes")
    Call<Void> postStartSmartRealTime(@Path("circleId") String circleId);

    /**
     * The form fields are sent exactly as the caller's map holds them, and the raw body comes back
     * for the caller to parse.
     */
    @FormUrlEncoded
    @POST("users")
    Call<ResponseBody> createUser(@FieldMap Map<String, String> params);

    /**
     * Sign-in posts form fields to the token path and returns the raw body, so reading the token
     * out of it is left to the caller.
     */
    @FormUrlEncoded
    @POST("oauth2/token")
    Call<ResponseBody> loginUser(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @PUT("users")
    Call<Void> updateUser(@FieldMap Map<String, String> params);

    /**
     * Neither DELETE carries an id, so the server acts on whoever the request identifies.
     */
    @DELETE("users")
    Call<Void> deleteUser();

    @DELETE("oauth2/token")
    Call<Void> deleteUserAuthToken(@Query("appId") String secret);

    @GET("users/lookup")
    Call<ResponseBody> lookupUser(@QueryMap Map<String, String> params);

    @GET("users/me")
    Call<User> getUser();

    /**
     * Registers a device with a caller-built form; the Void result gives only success or failure.
     */
    @FormUrlEncoded
    @POST("users/devices")
    Call<Void> registerDeviceToUser(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("users/checkLogin")
    Call<Void> checkLoginInfo(@FieldMap Map<String, String> params);

    /**
     * The SMS code is a path segment, URL-encoded into the path, while the remaining fields go in
     * the form body. The Tim variant below differs only in its path.
     */
    @FormUrlEncoded
    @POST("users/validatePhone/{smsCode}")
    Call<ResponseBody> attemptPhoneValidation(@Path("smsCode") String code, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("users/validatePhoneTim/{smsCode}")
    Call<ResponseBody> attemptTimPhoneValidation(@Path("smsCode") String code, @FieldMap Map<String, String> params);

    /**
     * The plain and Tim SMS senders differ only in path, and each pairs with the validator of the
     * same name.
     */
    @FormUrlEncoded
    @POST("users/sendValidationSms")
    Call<Void> sendValidationSms(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("users/sendValidationSmsTim")
    Call<Void> sendTimValidationSms(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("users/forgotPassword")
    Call<Void> sendForgotPasswordRequest(@FieldMap Map<String, String> params);

    /**
     * Posts a request of the given type about one member, and returns the raw answer.
     */
    @FormUrlEncoded
    @POST("circles/{circleId}/members/{memberId}/request")
    Call<ResponseBody> postMemberRequest(@Path("circleId") String circleId, @Path("memberId") String memberId, @Field("type") String type);

    /**
     * The status lookup needs only the request id, with no circle in its path.
     */
    @GET("circles/members/request/{requestId}")
    Call<ResponseBody> getMemberRequestStatus(@Path("requestId") String requestId);

    @GET("circles/{circleId}/member/preferences")
    Call<PreferencesResponse> getMemberPreferences(@Path("circleId") String circleId);

    /**
     * This method and putMemberPreferences PUT to the same path. This one sends just the
     * shareLocation field; the other sends whatever fields the map holds.
     */
    @FormUrlEncoded
    @PUT("circles/{circleId}/member/preferences")
    Call<PreferencesResponse> putMemberPreferences_shareLocation(@Path("circleId") String circleId, @Field("shareLocation") String shareLocation);

    @FormUrlEncoded
    @PUT("circles/{circleId}/member/preferences")
    Call<PreferencesResponse> putMemberPreferences(@Path("circleId") String circleId, @FieldMap Map<String, String> params);

    /**
     * isAdmin goes out as decimal text, so 1 becomes isAdmin=1 in the form body.
     */
    @FormUrlEncoded
    @PUT("circles/{circleId}/members/{memberId}/permissions")
    Call<ResponseBody> putMemberPermission(@Path("circleId") String circleId, @Path("memberId") String memberId, @Field("isAdmin") int isAdmin);

    @GET("circles/{circleId}/member/alerts")
    Call<MemberAlerts> getMemberAlerts(@Path("circleId") String circleId);

    @PUT("circles/{circleId}/member/alerts")
    Call<Void> saveMemberAlerts(@Path("circleId") String circleId, @Body MemberAlerts alerts);

    /**
     * The RequestBody is sent as given, with its own content type, so the caller decides the
     * format.
     */
    @POST("circles/{circleId}/emergencyContacts")
    Call<ResponseBody> addEmergencyContact(@Path("circleId") String circleId, @Body RequestBody body);

    @DELETE("circles/{circleId}/emergencyContacts/{serverId}")
    Call<Void> deleteEmergencyContact(@Path("circleId") String circleId, @Path("serverId") String serverId);

    @GET("circles/{circleId}/emergencyContacts")
    Call<ResponseBody> getEmergencyContacts(@Path("circleId") String circleId);

    /**
     * Same endpoint as getAllMessageThreadsRaw; one is parsed into MessageThreads, the other
     * returned unparsed.
     */
    @GET("circles/threads")
    Call<MessageThreads> getAllMessageThreads();

    @GET("circles/threads")
    Call<ResponseBody> getAllMessageThreadsRaw();

    @GET("circles/{circleId}/threads/{threadId}")
    Call<Messages> getThread(@Path("circleId") String circleId, @Path("threadId") String threadId);

    /**
     * Same path as getThread, plus a before query that the caller fills from an earlier page to
     * get older messages.
     */
    @GET("circles/{circleId}/threads/{threadId}")
    Call<Messages> getThreadBefore(@Path("circleId") String circleId, @Path("threadId") String threadId, @Query("before") String before);

    @DELETE("circles/{circleId}/threads/{threadId}")
    Call<Void> deleteThread(@Path("circleId") String circleId, @Path("threadId") String threadId);

    /**
     * receiverIds is a single form field, so joining several ids into one string is up to the
     * caller.
     */
    @FormUrlEncoded
    @POST("circles/{circleId}/threads/message")
    Call<ResponseBody> sendMessage(@Path("circleId") String circleId, @Field("receiverIds") String receiverIds, @Field("message") String message, @Field("clientMessageId") String clientMessageId);

    /**
     * Same path as sendMessage, with three photo fields added; the photo is referenced by URL, not
     * uploaded in this request.
     */
    @FormUrlEncoded
    @POST("circles/{circleId}/threads/message")
    Call<ResponseBody> sendMessageWithPhoto(@Path("circleId") String circleId, @Field("receiverIds") String receiverIds, @Field("message") String message, @Field("clientMessageId") String clientMessageId, @Field("photoURL") String photoURL, @Field("photoWidth") int photoWidth, @Field("photoHeight") int photoHeight);

    /**
     * Marking read is a body-less POST; all three ids sit in the path.
     */
    @POST("circles/{circleId}/threads/{threadId}/messages/{messageId}/read")
    Call<Void> markMessageAsRead(@Path("circleId") String circleId, @Path("threadId") String threadId, @Path("messageId") String messageId);

    @DELETE("circles/{circleId}/threads/{threadId}/messages/{messageId}")
    Call<Void> deleteMessage(@Path("circleId") String circleId, @Path("threadId") String threadId, @Path("messageId") String messageId);

    @FormUrlEncoded
    @POST("circles/{circleId}/status")
    Call<ResponseBody> sendStatus(@Path("circleId") String circleId, @Field("type") String type);

    @FormUrlEncoded
    @POST("invites/share")
    Call<ResponseBody> shareLife360(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("invites/{inviteUdid}/exchange")
    Call<ResponseBody> exchangeLinkForAuthToken(@Path("inviteUdid") String inviteUdid, @Field("secret") String appID);

    /**
     * Each MultipartBody.Part carries its own name and headers. The caller must build both the
     * file part and the name part before calling.
     */
    @Multipart
    @POST("circles/{circleId}/members/{memberId}/avatar")
    Call<AvatarUploadResponse> uploadMemberAvatar(@Path("circleId") String circleId, @Path("memberId") String memberId, @Part MultipartBody.Part avatar, @Part MultipartBody.Part name);

    @Multipart
    @POST("users/avatar")
    Call<AvatarUploadResponse> uploadUserAvatar(@Part MultipartBody.Part avatar, @Part MultipartBody.Part name);

    /**
     * Unlike the member and user uploads, this one sends only the image part and returns the raw
     * body.
     */
    @Multipart
    @POST("circles/{circleId}/emergencyContacts/{contactId}/avatar")
    Call<ResponseBody> uploadEmergencyContactAvatar(@Path("circleId") String circleId, @Path("contactId") String contactId, @Part MultipartBody.Part avatar);

    @GET("users/premium")
    Call<PremiumStatus> getPremiumStatus();

    @FormUrlEncoded
    @POST("circles/{circleId}/premium/purchase")
    Call<Void> premiumPurchaseCreditCard(@Path("circleId") String circleId, @Field("purchaseType") String purchaseType, @Field("planType") String planTime, @Field("skuId") String price, @Field("card[name]") String name, @Field("card[number]") String credCardInput, @Field("card[expYear]") String year, @Field("card[expMonth]") String month);

    /**
     * Three methods post to premium/purchase with different field sets: card details, an in-app
     * receipt, or only the plan fields in premiumPurchaseNoCommitment.
     */
    @FormUrlEncoded
    @POST("circles/{circleId}/premium/purchase")
    Call<Void> premiumPurchaseInApp(@Path("circleId") String circleId, @Field("purchaseType") String purchaseType, @Field("planType") String planType, @Field("skuId") String skuId, @Field("productId") String productId, @Field("receipt") String receipt, @Field("appId") String inAppKey);

    /** The oldest order forms (a GPS device, the live advisor): the product and its form's fields. */
    @FormUrlEncoded
    @POST("circles/{circleId}/premium/order")
    Call<Void> premiumOrder(@Path("circleId") String circleId, @FieldMap Map<String, String> order);

    /**
     * Body-less POSTs on the circle; only the advisor request parses its answer, into a
     * PhoneNumberContainer.
     */
    @POST("circles/{circleId}/premium/lostPhone")
    Call<Void> premiumLostPhone(@Path("circleId") String circleId);

    @POST("circles/{circleId}/premium/advisor")
    Call<PhoneNumberContainer> premiumAdvisorPhoneNumber(@Path("circleId") String circleId);

    @POST("circles/{circleId}/premium/advisor/hangup")
    Call<Void> premiumAdvisorHangup(@Path("circleId") String circleId);

    /**
     * Both reactTo overloads share the account_id, user_id and type fields. This one adds a
     * source, sourceId and name; the other adds a location with accuracy.
     */
    @FormUrlEncoded
    @POST("reactions")
    Call<Void> reactTo(@Field("account_id") String accountId, @Field("user_id") String userId, @Field("type") String type, @Field("source") String source, @Field("sourceId") String sourceId, @Field("name") String name);

    @FormUrlEncoded
    @POST("reactions")
    Call<Void> reactTo(@Field("account_id") String circleId, @Field("user_id") String userId, @Field("type") String type, @Field("latitude") double latitude, @Field("longitude") double longitude, @Field("accuracy") float accuracy);

    /**
     * Check-in and check-in reactions send converter-serialized objects, while memberCheckin below
     * sends form fields.
     */
    @POST("reactions/checkin")
    Call<Void> reactToCheckinMessages(@Body CheckinReactionRequest checkinReactionRequest);

    @POST("circles/{circleId}/checkin")
    Call<Void> checkin(@Path("circleId") String circleId, @Body CheckinRequest checkinRequest);

    @FormUrlEncoded
    @POST("circles/{circleId}/membercheckin")
    Call<Void> memberCheckin(@Path("circleId") String circleId, @FieldMap Map<String, String> params);

    /**
     * Latitude and longitude are Strings in the path, so their text is used as given. For example
     * 37.7 and -122.4 give nearbyplaces/37.7/-122.4, with wifiScan as a query.
     */
    @GET("circles/{circleId}/nearbyplaces/{latitude}/{longitude}")
    Call<com.miritec.android.places.data.models.Places> getNearbyPlaces(@Path("circleId") String circleId, @Path("latitude") String latitude, @Path("longitude") String longitude, @Query("wifiScan") String wifiScan);

    /**
     * The four corners of a box go out as bracketed query names; getOffenders uses the same four.
     */
    @GET("crimes")
    Call<ResponseBody> getCrimes(@Query("boundingBox[topLeftLatitude]") String topLeftLatitude, @Query("boundingBox[topLeftLongitude]") String topLeftLongitude, @Query("boundingBox[bottomRightLatitude]") String bottomRightLatitude, @Query("boundingBox[bottomRightLongitude]") String bottomRightLongitude);

    @GET("offenders")
    Call<ResponseBody> getOffenders(@Query("boundingBox[topLeftLatitude]") String topLeftLatitude, @Query("boundingBox[topLeftLongitude]") String topLeftLongitude, @Query("boundingBox[bottomRightLatitude]") String bottomRightLatitude, @Query("boundingBox[bottomRightLongitude]") String bottomRightLongitude);

    /**
     * A single centre point as two bracketed query names, rather than a box.
     */
    @GET("safetyPoints")
    Call<ResponseBody> getSafetyPoints(@Query("centerPoint[latitude]") String latitude, @Query("centerPoint[longitude]") String longitude);

    @GET("circles/{circleId}/driverbehavior/watchlist")
    Call<DriverBehaviorResponse.WatchList> getDriverBehaviorWatchList(@Path("circleId") String circleId);

    /**
     * Same path as the GET above. The posted RequestBody's format is chosen by the caller, and the
     * answer is parsed into the same WatchList type.
     */
    @POST("circles/{circleId}/driverbehavior/watchlist")
    Call<DriverBehaviorResponse.WatchList> postDriverBehaviorWatchList(@Path("circleId") String circleId, @Body RequestBody request);

    @POST("driverbehavior/events")
    Call<DriverBehaviorResponse.BeingWatched> postDriverBehaviorEvents(@Body RequestBody request);

    @POST("users/emergencyResponse/cancel")
    Call<Void> cancelEmergencyResponse();

    @GET("experiments")
    Call<ResponseBody> getExperiments();

    /**
     * The location travels only in three headers and the PUT has no body. Retrofit leaves out any
     * header whose value is null.
     */
    @PUT("locations")
    Call<LocationPutResponse> sendLocation(@Header("X-Location-Metadata") String locationMetadata, @Header("Geolocation") String geoLocation, @Header("X-UserContext") String userContext);

    /**
     * The whole batch is one form field of text that the caller has already encoded.
     */
    @FormUrlEncoded
    @POST("locations/batch")
    Call<Void> sendLocationBatch(@Field("batch") String batchPingsRequest);

    /**
     * Reads a circle's code, and generateCircleCode creates one; lookupCircleIdForCode goes the
     * other way and returns the raw body.
     */
    @GET("circles/{circleId}/code")
    Call<CircleCodeInfo> getActiveCircleCode(@Path("circleId") String circleId);

    @GET("circles/code/{code}")
    Call<ResponseBody> lookupCircleIdForCode(@Path("code") String code);

    @POST("circles/{circleId}/code")
    Call<CircleCodeInfo> generateCircleCode(@Path("circleId") String circleId);

    /**
     * Joining needs both the circle id and the code in the path, so the caller must first resolve
     * the circle from the code.
     */
    @POST("circles/{circleId}/join/{code}")
    Call<Void> joinCircleWithCode(@Path("circleId") String circleId, @Path("code") String code);

    /**
     * All activities go in one pre-encoded form field.
     */
    @FormUrlEncoded
    @POST("users/activities")
    Call<Void> sendPhysicalActivities(@Field("activities") String encodedActivityList);

    @GET("circles/{circleId}/users/{userId}/driverbehavior/trips/{tripId}")
    Call<DrivesFromHistory> getUserDriveDetails(@Path("circleId") String circleId, @Path("userId") String userId, @Path("tripId") String tripId);

    @POST("driverbehavior/status")
    Call<Void> postDriveAnalysisStatus(@Body RequestBody request);

    /**
     * The same GET as getUserDriveDetails, returned as an Observable that sends when subscribed
     * and emits the parsed body once.
     */
    @GET("circles/{circleId}/users/{userId}/driverbehavior/trips/{tripId}")
    Observable<DrivesFromHistory> getUserDriveDetailsReactive(@Path("circleId") String circleId, @Path("userId") String userId, @Path("tripId") String tripId);

    /**
     * Result from the rxjava2 adapter makes the Single succeed even on an HTTP or network failure.
     * The caller must check isError() and the wrapped response. mode is sent as usertag in the
     * query.
     */
    @PUT("circles/{circleId}/users/{userId}/driverbehavior/trips/{tripId}")
    Single<Result<Object>> putDriveUserModeTag(@Path("circleId") String circleId, @Path("userId") String userId, @Path("tripId") String tripId, @Query("usertag") int mode);

    /**
     * week is sent as an integer query parameter, for example 2 gives ?week=2.
     */
    @GET("circles/{circleId}/users/{userId}/driverbehavior/stats")
    Single<DriveReportStats> getDrivingStats(@Path("circleId") String circleId, @Path("userId") String userId, @Query("week") int week);

    /**
     * Both times go out as decimal longs in the query, together with eventType; their scale is
     * whatever the caller passes.
     */
    @GET("circles/{circleId}/users/{userId}/driverbehavior/trips")
    Single<DrivesFromHistory> getUserDrivesForType(@Path("circleId") String circleId, @Path("userId") String userId, @Query("startTime") long startTimeInSec, @Query("endTime") long endTimeInSec, @Query("eventType") String eventType);

    /**
     * Completable ignores the body. It completes on a 2xx answer and errors with an HttpException
     * otherwise.
     */
    @FormUrlEncoded
    @POST("circles/{circleId}/premium/purchase")
    Completable premiumPurchaseNoCommitment(@Path("circleId") String circleId, @Field("purchaseType") String purchaseType, @Field("planType") String planType, @Field("skuId") String skuId);

    /**
     * Two plain form fields; the Void result reports only whether the post succeeded.
     */
    @FormUrlEncoded
    @POST("users/paidAcquisition")
    Call<Void> reportPaidAcq(@Field("mediaSource") String mediaSource, @Field("campaign") String campaign);

    // Settings: the account screen's location log upload
    @Multipart
    @POST("users/logs")
    Call<Void> uploadLogs(@Part MultipartBody.Part log, @Part("email") RequestBody email, @Part("phone") RequestBody phone);
}
