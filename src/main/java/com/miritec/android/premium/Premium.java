/*
 * Asks the backend, through a blocking Retrofit call, to send the lost-phone message to the given
 * email address. A non-success reply becomes the ApiException the platform helper builds from the
 * response, and a network failure is logged at debug level and rethrown wrapped in an
 * ApiException, so callers handle one exception type.
 */
package com.miritec.android.premium;

import android.content.Context;

import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Logger;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class Premium
{
   private static final String LOG_TAG = "Premium";
   
   /**
    * Phone lost or stolen.
    *
    * @param context The context
    * @param email   The email address to send the phone lost message to
    */
   public static void sendPhoneProtectEmail(Context context, String email) throws ApiException
   {
      final Call<Void> call = Life360Platform.getInterface(context).premiumLostPhone(email);
      try
      {
         final Response<Void> response = call.execute();
         if (!response.isSuccessful())
         {
            throw Life360Platform.createApiException(context, response);
         }
      }
      catch (final IOException ex)
      {
         Logger.debug(LOG_TAG, "Could not connect to Life360", ex);
         throw new ApiException(context, ex);
      }
   }   
}
