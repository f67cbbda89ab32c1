/*
 * Supplies a do-nothing base class for the Life360Api interface: each overridden method ignores
 * its arguments, sends nothing and returns null instead of a Call, Observable, Single or
 * Completable. The class has no fields and no shared state, so the methods can be called in any
 * order and any number of times with the same result. A subclass can override only the endpoints
 * it needs and inherit the null result for the rest. The Retrofit parameter annotations repeat the
 * interface signatures. Retrofit builds requests only through proxies of interfaces, so the
 * annotations here do not turn any of these methods into a request.
 */
package com.miritec.android.core.network;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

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

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.Header;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Stub implementation of all API methods; every call returns null.
 */
public abstract class AbstractLife360Api implements Life360Api {

    /**
     * The circleId argument is never read, so null, empty or unknown ids all give the same null
     * result. This holds for every path, field, query and body argument in the class.
     */
    @Override
    public Call<Circle> getCircle(@Path("circleId") String circleId) {
        return null;
    }

    /**
     * Returns null, not an empty Circles or a Call for one, so a caller has no request object to
     * execute or enqueue unless a subclass overrides this method.
     */
    @Override
    public Call<Circles> getCircles() {
        return null;
    }

    @Override
    public Call<Void> deleteCircle(@Path("circleId") String circleId) {
        return null;
    }

    @Override
    public Call<Circle> updateCircle(@Path("circleId") String circleId, @Field("name") String name, @Field("type") String type) {
        return null;
    }

    @Override
    public Call<Circle> createCircle(@Field("name") String name, @Field("type") String type) {
        return null;
    }

    @Override
    public Call<Place> getPlace(@Path("circleId") String circleId, @Path("placeId") String placeId) {
        return null;
    }

    @Override
    public Call<Places> getGeofences(@Path("circleId") String circleId) {
        return null;
    }

    /**
     * The fully qualified return type is a different Places class from the imported one returned
     * by getGeofences. Both simple names cannot be imported in the same file, so one of them must
     * be written in full.
     */
    @Override
    public Call<com.miritec.android.places.data.models.Places> getPlaces(@Path("circleId") String circleId) {
        return null;
    }

    /**
     * The two createPlace overloads differ only by the trailing source field. Each returns null on
     * its own, so overriding one of them leaves the other returning null.
     */
    @Override
    public Call<Place> createPlace(@Path("circleId") String circleId, @Field("name") String name, @Field("latitude") double latitude, @Field("longitude") double longitude, @Field("radius") float radius, @Field("type") int type) {
        return null;
    }

    @Override
    public Call<Place> createPlace(@Path("circleId") String circleId, @Field("name") String name, @Field("latitude") double latitude, @Field("longitude") double longitude, @Field("radius") float radius, @Field("type") int type, @Field("source") String source) {
        return null;
    }

    /**
     * The radius is a float here, while latitude and longitude are doubles. This signature has an
     * address field but no type, unlike createPlace.
     */
    @Override
    public Call<Place> updatePlace(@Path("circleId") String circleId, @Path("placeId") String placeId, @Field("name") String name, @Field("latitude") double latitude, @Field("longitude") double longitude, @Field("radius") float radius, @Field("address") String address) {
        return null;
    }

    @Override
    public Call<Void> deletePlace(@Path("circleId") String circleId, @Path("placeId") String placeId) {
        return null;
    }

    @Override
    public Call<PlaceAlertSettings> getAllPlaceAlerts(@Path("circleId") String circleId) {
        return null;
    }

    /**
     * This is the ResponseBody counterpart of getAllPlaceAlerts. Overriding the typed method does
     * not change this raw one, which still returns null.
     */
    @Override
    public Call<ResponseBody> getAllPlaceAlertsRaw(@Path("circleId") String circleId) {
        return null;
    }

    @Override
    public Call<ResponseBody> getPlaceAlerts(@Path("circleId") String circleId, @Path("placeId") String placeId) {
        return null;
    }

    /**
     * The params map is the content of the form fields in the interface, one entry per field. It
     * is not read here, so an empty map, a null map or duplicate keys make no difference.
     */
    @Override
    public Call<ResponseBody> putPlaceAlerts(@Path("circleId") String circleId, @Path("placeId") String placeId, @FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<ResponseBody> postPlaceViolation(@Path("id") String id, @FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<Void> deleteMember(@Path("circleId") String circleId, @Path("memberId") String memberId) {
        return null;
    }

    /**
     * The since argument is a primitive long, so it cannot be null. Any value, including zero or a
     * negative number, is accepted and ignored.
     */
    @Override
    public Call<ResponseBody> getMembersHistory(@Path("circleId") String circleId, @Query("since") long since) {
        return null;
    }

    @Override
    public Call<Void> postStartSmartRealTime(@Path("circleId") String circleId) {
        return null;
    }

    @Override
    public Call<ResponseBody> createUser(@FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<ResponseBody> loginUser(@FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<Void> updateUser(@FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<Void> deleteUser() {
        return null;
    }

    /**
     * The parameter named secret is the one bound to the appId query key. It is ignored here, like
     * every other argument.
     */
    @Override
    public Call<Void> deleteUserAuthToken(@Query("appId") String secret) {
        return null;
    }

    @Override
    public Call<ResponseBody> lookupUser(@QueryMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<User> getUser() {
        return null;
    }

    @Override
    public Call<Void> registerDeviceToUser(@FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<Void> checkLoginInfo(@FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<ResponseBody> attemptPhoneValidation(@Path("smsCode") String code, @FieldMap Map<String, String> params) {
        return null;
    }

    /**
     * Both the validation call here and attemptPhoneValidation take the SMS code as a path segment
     * plus a field map. Each must be overridden separately to return a result.
     */
    @Override
    public Call<ResponseBody> attemptTimPhoneValidation(@Path("smsCode") String code, @FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<Void> sendValidationSms(@FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<Void> sendTimValidationSms(@FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<Void> sendForgotPasswordRequest(@FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<ResponseBody> postMemberRequest(@Path("circleId") String circleId, @Path("memberId") String memberId, @Field("type") String type) {
        return null;
    }

    @Override
    public Call<ResponseBody> getMemberRequestStatus(@Path("requestId") String requestId) {
        return null;
    }

    @Override
    public Call<PreferencesResponse> getMemberPreferences(@Path("circleId") String circleId) {
        return null;
    }

    /**
     * This is a one-field form of putMemberPreferences. It sends only shareLocation as a string,
     * and both methods return null independently.
     */
    @Override
    public Call<PreferencesResponse> putMemberPreferences_shareLocation(@Path("circleId") String circleId, @Field("shareLocation") String shareLocation) {
        return null;
    }

    @Override
    public Call<PreferencesResponse> putMemberPreferences(@Path("circleId") String circleId, @FieldMap Map<String, String> params) {
        return null;
    }

    /**
     * The isAdmin flag is a primitive int, not a boolean. Whatever encoding the interface expects
     * for it is not enforced here.
     */
    @Override
    public Call<ResponseBody> putMemberPermission(@Path("circleId") String circleId, @Path("memberId") String memberId, @Field("isAdmin") int isAdmin) {
        return null;
    }

    @Override
    public Call<MemberAlerts> getMemberAlerts(@Path("circleId") String circleId) {
        return null;
    }

    /**
     * The MemberAlerts object is the request body in the interface. It is neither serialized nor
     * inspected here, so it may be null.
     */
    @Override
    public Call<Void> saveMemberAlerts(@Path("circleId") String circleId, @Body MemberAlerts alerts) {
        return null;
    }

    @Override
    public Call<ResponseBody> addEmergencyContact(@Path("circleId") String circleId, @Body RequestBody body) {
        return null;
    }

    @Override
    public Call<Void> deleteEmergencyContact(@Path("circleId") String circleId, @Path("serverId") String serverId) {
        return null;
    }

    @Override
    public Call<ResponseBody> getEmergencyContacts(@Path("circleId") String circleId) {
        return null;
    }

    @Override
    public Call<MessageThreads> getAllMessageThreads() {
        return null;
    }

    @Override
    public Call<ResponseBody> getAllMessageThreadsRaw() {
        return null;
    }

    @Override
    public Call<Messages> getThread(@Path("circleId") String circleId, @Path("threadId") String threadId) {
        return null;
    }

    /**
     * The before argument is a string cursor passed as a query value. This variant and getThread
     * each return null, whatever the cursor is.
     */
    @Override
    public Call<Messages> getThreadBefore(@Path("circleId") String circleId, @Path("threadId") String threadId, @Query("before") String before) {
        return null;
    }

    @Override
    public Call<Void> deleteThread(@Path("circleId") String circleId, @Path("threadId") String threadId) {
        return null;
    }

    @Override
    public Call<ResponseBody> sendMessage(@Path("circleId") String circleId, @Field("receiverIds") String receiverIds, @Field("message") String message, @Field("clientMessageId") String clientMessageId) {
        return null;
    }

    /**
     * The photo dimensions are primitive ints next to a photo URL string. Zero or negative sizes
     * pass straight through, since none of the values are checked.
     */
    @Override
    public Call<ResponseBody> sendMessageWithPhoto(@Path("circleId") String circleId, @Field("receiverIds") String receiverIds, @Field("message") String message, @Field("clientMessageId") String clientMessageId, @Field("photoURL") String photoURL, @Field("photoWidth") int photoWidth, @Field("photoHeight") int photoHeight) {
        return null;
    }

    @Override
    public Call<Void> markMessageAsRead(@Path("circleId") String circleId, @Path("threadId") String threadId, @Path("messageId") String messageId) {
        return null;
    }

    @Override
    public Call<Void> deleteMessage(@Path("circleId") String circleId, @Path("threadId") String threadId, @Path("messageId") String messageId) {
        return null;
    }

    @Override
    public Call<ResponseBody> sendStatus(@Path("circleId") String circleId, @Field("type") String type) {
        return null;
    }

    @Override
    public Call<ResponseBody> shareLife360(@FieldMap Map<String, String> params) {
        return null;
    }

    @Override
    public Call<ResponseBody> exchangeLinkForAuthToken(@Path("inviteUdid") String inviteUdid, @Field("secret") String appID) {
        return null;
    }

    /**
     * The avatar and name are multipart parts that a subclass would receive already built. This
     * stub never reads or closes them.
     */
    @Override
    public Call<AvatarUploadResponse> uploadMemberAvatar(@Path("circleId") String circleId, @Path("memberId") String memberId, @Part MultipartBody.Part avatar, @Part MultipartBody.Part name) {
        return null;
    }

    @Override
    public Call<AvatarUploadResponse> uploadUserAvatar(@Part MultipartBody.Part avatar, @Part MultipartBody.Part name) {
        return null;
    }

    @Override
    public Call<ResponseBody> uploadEmergencyContactAvatar(@Path("circleId") String circleId, @Path("contactId") String contactId, @Part MultipartBody.Part avatar) {
        return null;
    }

    @Override
    public Call<PremiumStatus> getPremiumStatus() {
        return null;
    }

    /**
     * Each argument binds to the field named in its annotation, not to its parameter name. For
     * example, the argument named price maps to skuId and planTime maps to planType. The card
     * values are dropped without being stored or logged.
     */
    @Override
    public Call<Void> premiumPurchaseCreditCard(@Path("circleId") String circleId, @Field("purchaseType") String purchaseType, @Field("planType") String planTime, @Field("skuId") String price, @Field("card[name]") String name, @Field("card[number]") String credCardInput, @Field("card[expYear]") String year, @Field("card[expMonth]") String month) {
        return null;
    }

    @Override
    public Call<Void> premiumPurchaseInApp(@Path("circleId") String circleId, @Field("purchaseType") String purchaseType, @Field("planType") String planType, @Field("skuId") String skuId, @Field("productId") String productId, @Field("receipt") String receipt, @Field("appId") String inAppKey) {
        return null;
    }

    @Override
    public Call<Void> premiumLostPhone(@Path("circleId") String circleId) {
        return null;
    }

    @Override
    public Call<PhoneNumberContainer> premiumAdvisorPhoneNumber(@Path("circleId") String circleId) {
        return null;
    }

    @Override
    public Call<Void> premiumAdvisorHangup(@Path("circleId") String circleId) {
        return null;
    }

    /**
     * Six separate form fields describe a reaction here, while reactToCheckinMessages takes a
     * single body object instead. Both return null.
     */
    @Override
    public Call<Void> reactTo(@Field("account_id") String accountId, @Field("user_id") String userId, @Field("type") String type, @Field("source") String source, @Field("sourceId") String sourceId, @Field("name") String name) {
        return null;
    }

    @Override
    public Call<Void> reactToCheckinMessages(@Body CheckinReactionRequest checkinReactionRequest) {
        return null;
    }

    @Override
    public Call<Void> checkin(@Path("circleId") String circleId, @Body CheckinRequest checkinRequest) {
        return null;
    }

    @Override
    public Call<Void> memberCheckin(@Path("circleId") String circleId, @FieldMap Map<String, String> params) {
        return null;
    }

    /**
     * Latitude and longitude are strings used as path segments, so no numeric range is checked.
     * The optional wifiScan query is ignored too.
     */
    @Override
    public Call<com.miritec.android.places.data.models.Places> getNearbyPlaces(@Path("circleId") String circleId, @Path("latitude") String latitude, @Path("longitude") String longitude, @Query("wifiScan") String wifiScan) {
        return null;
    }

    /**
     * The bracketed query keys describe a bounding box by its top-left and bottom-right corners.
     * getOffenders takes the same four corner strings and is stubbed the same way.
     */
    @Override
    public Call<ResponseBody> getCrimes(@Query("boundingBox[topLeftLatitude]") String topLeftLatitude, @Query("boundingBox[topLeftLongitude]") String topLeftLongitude, @Query("boundingBox[bottomRightLatitude]") String bottomRightLatitude, @Query("boundingBox[bottomRightLongitude]") String bottomRightLongitude) {
        return null;
    }

    @Override
    public Call<ResponseBody> getOffenders(@Query("boundingBox[topLeftLatitude]") String topLeftLatitude, @Query("boundingBox[topLeftLongitude]") String topLeftLongitude, @Query("boundingBox[bottomRightLatitude]") String bottomRightLatitude, @Query("boundingBox[bottomRightLongitude]") String bottomRightLongitude) {
        return null;
    }

    /**
     * A single centre point, given as two strings, stands in for the bounding box used by
     * getCrimes and getOffenders.
     */
    @Override
    public Call<ResponseBody> getSafetyPoints(@Query("centerPoint[latitude]") String latitude, @Query("centerPoint[longitude]") String longitude) {
        return null;
    }

    @Override
    public Call<DriverBehaviorResponse.WatchList> getDriverBehaviorWatchList(@Path("circleId") String circleId) {
        return null;
    }

    @Override
    public Call<DriverBehaviorResponse.WatchList> postDriverBehaviorWatchList(@Path("circleId") String circleId, @Body RequestBody request) {
        return null;
    }

    @Override
    public Call<DriverBehaviorResponse.BeingWatched> postDriverBehaviorEvents(@Body RequestBody request) {
        return null;
    }

    @Override
    public Call<Void> cancelEmergencyResponse() {
        return null;
    }

    @Override
    public Call<ResponseBody> getExperiments() {
        return null;
    }

    /**
     * The three location values are request headers in the interface, not form fields. None of
     * them is read, and no LocationPutResponse is created.
     */
    @Override
    public Call<LocationPutResponse> sendLocation(@Header("X-Location-Metadata") String locationMetadata, @Header("Geolocation") String geoLocation, @Header("X-UserContext") String userContext) {
        return null;
    }

    /**
     * The whole batch is one pre-encoded string field. Any splitting or encoding of the batch has
     * to happen before this call.
     */
    @Override
    public Call<Void> sendLocationBatch(@Field("batch") String batchPingsRequest) {
        return null;
    }

    @Override
    public Call<CircleCodeInfo> getActiveCircleCode(@Path("circleId") String circleId) {
        return null;
    }

    @Override
    public Call<ResponseBody> lookupCircleIdForCode(@Path("code") String code) {
        return null;
    }

    @Override
    public Call<CircleCodeInfo> generateCircleCode(@Path("circleId") String circleId) {
        return null;
    }

    @Override
    public Call<Void> joinCircleWithCode(@Path("circleId") String circleId, @Path("code") String code) {
        return null;
    }

    /**
     * The activity list also arrives already encoded as a single string, so this method never sees
     * the individual activities.
     */
    @Override
    public Call<Void> sendPhysicalActivities(@Field("activities") String encodedActivityList) {
        return null;
    }

    @Override
    public Call<DrivesFromHistory> getUserDriveDetails(@Path("circleId") String circleId, @Path("userId") String userId, @Path("tripId") String tripId) {
        return null;
    }

    @Override
    public Call<Void> postDriveAnalysisStatus(@Body RequestBody request) {
        return null;
    }

    /**
     * This is the reactive twin of getUserDriveDetails. It returns null rather than an empty
     * Observable, so there is no stream to subscribe to until a subclass overrides it.
     */
    @Override
    public Observable<DrivesFromHistory> getUserDriveDetailsReactive(@Path("circleId") String circleId, @Path("userId") String userId, @Path("tripId") String tripId) {
        return null;
    }

    /**
     * The wrapped Result type would carry either a response or an error in RxJava, but here no
     * Single exists at all. The mode value is a primitive int query value.
     */
    @Override
    public Single<Result<Object>> putDriveUserModeTag(@Path("circleId") String circleId, @Path("userId") String userId, @Path("tripId") String tripId, @Query("usertag") int mode) {
        return null;
    }

    /**
     * The week argument is a plain int with no range check, so zero or a negative week is accepted
     * and ignored.
     */
    @Override
    public Single<DriveReportStats> getDrivingStats(@Path("circleId") String circleId, @Path("userId") String userId, @Query("week") int week) {
        return null;
    }

    /**
     * The start and end times are in seconds, as the parameter names state. Nothing compares them
     * here, so a start after the end is not rejected.
     */
    @Override
    public Single<DrivesFromHistory> getUserDrivesForType(@Path("circleId") String circleId, @Path("userId") String userId, @Query("startTime") long startTimeInSec, @Query("endTime") long endTimeInSec, @Query("eventType") String eventType) {
        return null;
    }

    /**
     * Unlike every other method in this class, these parameters carry no Retrofit annotations. The
     * result is a null Completable, not Completable.complete().
     */
    @Override
    public Completable premiumPurchaseNoCommitment(String circleId, String purchaseType, String planType, String skuId) {
        return null;
    }

    /**
     * This is the last stub; it ignores both attribution strings and returns null like the rest.
     */
    @Override
    public Call<Void> reportPaidAcq(@Field("mediaSource") String mediaSource, @Field("campaign") String campaign) {
        return null;
    }

}
