/*
 * Runs each premium backend call synchronously: each method builds a fresh Life360Platform,
 * executes one Life360Api call, and turns any failure into an exception. Because execute() blocks,
 * callers cannot run these on Android's main thread. Errors are reported differently per method.
 * sendPhoneProtectEmail and validateInAppPurchase throw ApiException, with a dedicated subclass
 * for an already-purchased reply, while creditCardPurchase throws IllegalStateException carrying a
 * message.
 */
package com.miritec.inapppurchase.network;

import android.content.Context;
import android.text.TextUtils;

import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Logger;
import com.miritec.inapppurchase.CheckoutPremium;
import com.miritec.inapppurchase.CreditCardInfo;
import com.miritec.inapppurchase.R;

import java.io.IOException;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;

public class PremiumNetworkUtils {

    private static final String LOG_TAG = "Premium";
    private static final String CREDIT_CARD = "creditcard";
    private static final String IN_APP = "inapp";

    /**
     * An HTTP 409 Conflict from the purchase endpoint means the circle already has the purchase.
     */
    private static final int PREMIUM_ALREADY_PURCHASED_RESPONSE_CODE = 409;

    /**
     * Calls the circle's lostPhone endpoint. A non-2xx reply becomes the platform's ApiException,
     * and a network failure is logged, then wrapped.
     */
    public static void sendPhoneProtectEmail(Context context, String circleId) throws ApiException {

        Life360Api api = new Life360Platform(context).getLife360Api();
        Call<Void> call = api.premiumLostPhone(circleId);

        try {
            Response<Void> apiResponse = call.execute();
            if (!apiResponse.isSuccessful()) {
                throw Life360Platform.createApiException(context, apiResponse);
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Could not connect to Life360", e);
            throw new ApiException(context, e);
        }
    }

    /**
     * Posts the card details with purchase type creditcard. Failures come back as
     * IllegalStateException: a non-2xx reply carries the server's error text, and a request that
     * cannot complete carries the server_fail string. Callers must catch it, since nothing is
     * declared.
     */
    public static void creditCardPurchase(Context context, CreditCardInfo cardInfo, String circleId) {
        Life360Api api = new Life360Platform(context).getLife360Api();
        Call<Void> call = api.premiumPurchaseCreditCard(
                circleId,
                CREDIT_CARD,
                cardInfo.plan_type,
                cardInfo.sku_id,
                cardInfo.billing_name,
                cardInfo.card_number,
                cardInfo.card_exp_year,
                cardInfo.card_exp_month);
        Response<Void> apiResponse;
        try {
            apiResponse = call.execute();
            if (!apiResponse.isSuccessful()) {
                throw new IllegalStateException(Life360Platform.getErrorMessage(context, apiResponse));
            }
        } catch (IOException e) {
            throw new IllegalStateException(context.getString(R.string.server_fail));
        }
    }

    /**
     * This lets callers tell the 409 case apart from other ApiException failures by catch type.
     */
    public static class PremiumAlreadyPurchasedException extends ApiException {
        public PremiumAlreadyPurchasedException(Context context) {
            super(context);
        }
    }

    /**
     * Reports a store purchase to the backend, sending the signed data as the receipt and the
     * app's package name as the appId. When circleId is null or empty nothing is sent and the
     * method returns normally.
     */
    public static void validateInAppPurchase(Context context,
                                             CheckoutPremium.PlanType planType,
                                             String productId,
                                             String skuId,
                                             String signedData,
                                             String circleId)
            throws ApiException, IOException, JSONException {
        CheckoutPremium.PlanType invalidTypeKey = CheckoutPremium.PlanType.INVALID;
        CheckoutPremium.PlanType nonTypeKey = CheckoutPremium.PlanType.NONE;

        Boolean hasProductId = !TextUtils.isEmpty(productId);
        Boolean hasCircleId = !TextUtils.isEmpty(circleId);

        if (!TextUtils.isEmpty(circleId)) {
            Life360Api api = new Life360Platform(context).getLife360Api();
            Call<Void> call = api.premiumPurchaseInApp(
                    circleId,
                    IN_APP,
                    CheckoutPremium.PlanType.getPlanString(planType),
                    skuId,
                    productId,
                    signedData,
                    context.getPackageName());

            Response<Void> apiResponse;
            try {
                apiResponse = call.execute();
                if (!apiResponse.isSuccessful()) {
                    // 409 is tested first so it becomes PremiumAlreadyPurchasedException rather
                    // than the generic error message.
                    if (apiResponse.code() == PREMIUM_ALREADY_PURCHASED_RESPONSE_CODE) {
                        throw new PremiumAlreadyPurchasedException(context);
                    } else {
                        throw new ApiException(Life360Platform.getErrorMessage(context, apiResponse));
                    }
                }
            } catch (IOException e) {
                // Network failures are wrapped in ApiException here, so an IOException from the
                // call does not reach the caller.
                throw new ApiException(context);
            }
        }
    }
}
