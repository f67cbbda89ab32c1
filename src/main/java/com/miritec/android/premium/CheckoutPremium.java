/*
 * Talks to the premium backend for the active circle. redeemPromoCode posts a promo code and wraps
 * the HTTP outcome in a Response; send submits a credit-card purchase and sendInApp reports an
 * in-app purchase, both blocking on a synchronous Retrofit call. PlanType turns a plan choice into
 * the string the in-app request carries, and CheckoutCredentials bundles the values of an in-app
 * purchase. Failures leave these methods as exceptions: send uses IllegalStateException, the other
 * two ApiException, with a 409 from sendInApp singled out as PremiumAlreadyPurchasedException.
 */
package com.miritec.android.premium;

import android.content.Context;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.communication.http.HttpClient;
import com.miritec.android.communication.http.requests.ApiClient;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.utils.HttpStatus;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class CheckoutPremium
{
   // plan type values
   public static final String PARAM_PLAN_TYPE_MONTH = "month";
   /**
    * MONTH and YEAR map to these two strings in PlanType.getPlanString.
    */
   public static final String PARAM_PLAN_TYPE_YEAR = "year";
   
   /**
    * The %s is filled with the circle id by String.format in redeemPromoCode.
    */
   private static final String PROMO_CODE_URL = "https://api.example/v3/circles/%s/premium/promoCode";

   /** A product has already been purchased */
   private static final int PREMIUM_ALREADY_PURCHASED_RESPONSE_CODE = 409;
   
   /**
    * A subclass of ApiException, so a caller catching ApiException also catches it unless it
    * catches this type first.
    */
   public static class PremiumAlreadyPurchasedException extends ApiException
   {
      public PremiumAlreadyPurchasedException(Context context)
      {
         super(context);
      }
   }
    
   public static enum PlanType
   {
      INVALID, NONE, MONTH, YEAR;
      
      public static String getPlanString(PlanType planType)
      {
         String planString;
         
         // Only MONTH and YEAR yield the lower-case request values; NONE and INVALID yield their
         // own upper-case names. The default branch is not reached by the four constants, and a
         // null planType throws NullPointerException at the switch.
         switch (planType)
         {
            case NONE:
               planString = "NONE";
               break;
               
            case MONTH:
               planString = PARAM_PLAN_TYPE_MONTH;
               break;
               
            case YEAR:
               
               planString = PARAM_PLAN_TYPE_YEAR;
               break;
               
            case INVALID:
               planString = "INVALID";
               break;               
            
            default:
               planString = "";
               break;
         }
         
         return planString;
      }
   }
   
   /** What the server said to a promo code: its error, or the data of the redeemed code. */
   public static class Response
   {
      public boolean hasError;
      public String errorMessage;
      public JSONObject data;
   }

   /** Redeems the promo code for the circle; blocks. */
   public static Response redeemPromoCode(Context context, String circleId, String promoCode) throws ApiException
   {
      try
      {
         // The code goes as the single body entry under the key code; the call blocks until the
         // server answers.
         HttpClient.ApiResponse answer = ApiClient.post(context, String.format(PROMO_CODE_URL, circleId),
               Collections.singletonMap("code", promoCode));
         Response response = new Response();
         // A non-success status is returned, not thrown: hasError is set, the server message kept,
         // and data holds whatever JSON came back.
         response.hasError = !HttpStatus.isSuccessful(answer.status);
         response.errorMessage = answer.message;
         response.data = answer.json;
         return response;
      }
      catch (IOException | JSONException e)
      {
         throw new ApiException(context, e);
      }
   }

   public static class CheckoutCredentials
   {
      String planType;
      String productId;
      String skuId;
      String purchaseToken;
      String circleId;
      public String getPlanType() { return planType; }
      public String getProductId() { return productId; }
      public String getSkuId() { return skuId; }
      public String getPurchaseToken() { return purchaseToken; }
      public String getCircleId() { return circleId; }
      
      public CheckoutCredentials(String circleId, String planType, String productId, String skuId, String purchaseToken)
      {
         this.planType = planType;
         this.productId = productId;
         this.skuId = skuId;
         this.purchaseToken = purchaseToken;
         this.circleId = circleId;
         
      }
   }
   
   /**
    * Checkout premium via credit card processing flow. Credit card info must be populated in the
    * checkout info instance.
    *
    * @param context The context
    * @param model An instance of CheckoutPremiumInfo containing credit card information
    */
   public static void send(Context context,
                           CheckoutPremiumInfo model)
   {
      // Requires an active circle; its id goes into the request as is.
      final Circle circle = CircleManager.getInstance(context).getActiveCircle();
      final String circleId = circle.getId();

      final Call<Void> call =
            Life360Platform.getInterface(context).premiumPurchaseCreditCard(
                  circleId, 
                  "creditcard", 
                  model.plan_type,
                  model.sku_id,
                  model.billing_name,
                  model.card_number,
                  model.card_exp_year,
                  model.card_exp_month);

      try
      {
         final retrofit2.Response<Void> response = call.execute();
         if (!response.isSuccessful())
         {
            // A non-success reply throws with the server's error message, while a network failure
            // below throws with the generic server_fail string, so callers see one exception type
            // either way.
            throw new IllegalStateException(Life360Platform.getErrorMessage(context, response));
         }
      }
      catch (final IOException ex)
      {
         throw new IllegalStateException(context.getString(R.string.server_fail));
      }
   }
   
   /**
    * Notifies the backend that an in-app purchase was made for the active circle.
    */
   public static void sendInApp(Context context, PlanType planType, String productId, String skuId, String purhaseToken)
      throws ApiException, IOException, JSONException
   {
      final Circle circle = CircleManager.getInstance(context).getActiveCircle();
      final String circleId = circle.getId();
      
      // With an empty circle id nothing is sent and the method returns normally, which a caller
      // cannot tell apart from success.
      if (!TextUtils.isEmpty(circleId))
      {
         final Call<Void> call =
            Life360Platform.getInterface(context).premiumPurchaseInApp(
                  circleId, 
                  "inapp", 
                  PlanType.getPlanString(planType),
                  skuId,
                  productId, 
                  purhaseToken,
                  context.getPackageName());
         
         try
         {
            final retrofit2.Response<Void> response = call.execute();
            if (!response.isSuccessful()) 
            {
               // 409 is checked before the generic error so an already-purchased reply reaches the
               // caller as its own type; neither throw is an IOException, so the catch below
               // leaves both alone.
               if (response.code() == PREMIUM_ALREADY_PURCHASED_RESPONSE_CODE)
               {
                  throw new CheckoutPremium.PremiumAlreadyPurchasedException(context);
               }

               throw new ApiException(Life360Platform.getErrorMessage(context, response));
            }
         }
         catch (IOException ex)
         {
            // Network failure is reported as a generic API failure
            throw new ApiException(context);
         }
      }
   }
}
