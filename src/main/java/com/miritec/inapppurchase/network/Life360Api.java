/*
 * Retrofit interface for the premium endpoints; Life360Platform builds its implementation, and
 * every path is resolved against the base URL set there. All three purchase methods post form
 * fields to the same circle purchase path and differ only in their extra fields and return type.
 * The no-commitment variant returns an RxJava Completable, and the other calls return a Call that
 * the caller executes.
 */
package com.miritec.inapppurchase.network;

import com.miritec.android.core.models.gson.PhoneNumberContainer;
import com.miritec.android.core.models.gson.PremiumStatus;

import io.reactivex.Completable;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface Life360Api {
    /**
     * All three purchase methods share these field names, so the common fields are sent under the
     * same keys whatever the purchase type.
     */
    String FIELD_PREMIUM_PURCHASE_TYPE = "purchaseType";
    String FIELD_PREMIUM_PLAN_TYPE = "planType";
    String FIELD_PREMIUM_SKU_ID = "skuId";

    /**
     * The card fields use bracketed names such as card[number], which groups them under card in
     * the encoded form body.
     */
    @FormUrlEncoded
    @POST("circles/{circleId}/premium/purchase")
    Call<Void> premiumPurchaseCreditCard(@Path("circleId") String circleId,
                                         @Field(FIELD_PREMIUM_PURCHASE_TYPE) String purchaseType,
                                         @Field(FIELD_PREMIUM_PLAN_TYPE) String planType,
                                         @Field(FIELD_PREMIUM_SKU_ID) String skuId,
                                         @Field("card[name]") String name,
                                         @Field("card[number]") String number,
                                         @Field("card[expYear]") String expYear,
                                         @Field("card[expMonth]") String expMonth);

    /**
     * Besides the common fields, this sends the store product id, the signed receipt and the app
     * id. PremiumNetworkUtils fills the app id with the package name.
     */
    @FormUrlEncoded
    @POST("circles/{circleId}/premium/purchase")
    Call<Void> premiumPurchaseInApp(@Path("circleId") String circleId,
                                    @Field(FIELD_PREMIUM_PURCHASE_TYPE) String purchaseType,
                                    @Field(FIELD_PREMIUM_PLAN_TYPE) String planType,
                                    @Field(FIELD_PREMIUM_SKU_ID) String skuId,
                                    @Field("productId") String productId,
                                    @Field("receipt") String receipt,
                                    @Field("appId") String appId);

    /**
     * Returning Completable depends on the RxJava2 call adapter registered in Life360Platform. It
     * completes on a successful reply and signals an error otherwise.
     */
    @FormUrlEncoded
    @POST("circles/{circleId}/premium/purchase")
    Completable premiumPurchaseNoCommitment(@Path("circleId") String circleId,
                                    @Field(FIELD_PREMIUM_PURCHASE_TYPE) String purchaseType,
                                    @Field(FIELD_PREMIUM_PLAN_TYPE) String planType,
                                    @Field(FIELD_PREMIUM_SKU_ID) String skuId);

    /**
     * The response body is parsed with the Gson instance from Life360Platform.getGson, so
     * primitive boolean fields accept 1/0.
     */
    @GET("users/premium")
    Call<PremiumStatus> getPremiumStatus();

    /**
     * The reply carries a PhoneNumberContainer for the circle's advisor call.
     */
    @POST("circles/{circleId}/premium/advisor")
    Call<PhoneNumberContainer> premiumAdvisorPhoneNumber(
            @Path("circleId") String circleId);

    /**
     * Callers only check the status code, because the body is Void.
     */
    @POST("circles/{circleId}/premium/lostPhone")
    Call<Void> premiumLostPhone(@Path("circleId") String circleId);

    @POST("circles/{circleId}/premium/advisor/hangup")
    Call<Void> premiumAdvisorHangup(@Path("circleId") String circleId);
}
