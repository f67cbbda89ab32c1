/*
 * Holds a circle's email and push alert preferences, with a process-wide cache of loaded instances
 * keyed by circle id. get returns the cached instance, or fetches it with a blocking request while
 * holding the cache lock, so concurrent callers wait. saveToApi first drops the cache entry, then
 * sends a single parameter and returns the values from the server's reply. Instances are parcelled
 * as the id followed by the two flags written as ints.
 */
package com.miritec.android.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.core.models.gson.PreferencesResponse;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.ErrorType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class CirclesAlertPreferencesManager
  implements Parcelable
{
  public static final Parcelable.Creator<CirclesAlertPreferencesManager> CREATOR = new Parcelable.Creator<CirclesAlertPreferencesManager>()
  {
    @Override
    public CirclesAlertPreferencesManager createFromParcel(Parcel parcel)
    {
      return new CirclesAlertPreferencesManager(parcel);
    }
    
    @Override
    public CirclesAlertPreferencesManager[] newArray(int size)
    {
      return new CirclesAlertPreferencesManager[size];
    }
  };
  public static final String EMAIL_PARAM = "email";
  private static final String LOG_TAG = "CirclesAlertPreferencesManager";
  /**
   * A null value records a failed load; containsKey keeps it from being retried until saveToApi
   * removes the entry.
   */
  private static final HashMap<String, CirclesAlertPreferencesManager> mCirclesAlertPreferences = new HashMap<>();
  public static final String PUSH_PARAM = "push";
  public String id;
  /**
   * Both flags default to on when nothing was loaded.
   */
  public boolean sendEmail = true;
  public boolean sendPush = true;
  
  public CirclesAlertPreferencesManager() {}
  
  public CirclesAlertPreferencesManager(PreferencesResponse response, String id)
  {
    this.id = id;
    // Only a server value of 1 turns a flag on; any other value turns it off.
    this.sendEmail = response.getEmail() == 1;
    this.sendPush = response.getPush() == 1;
  }
  
  public CirclesAlertPreferencesManager(Parcel parcel)
  {
    this.id = parcel.readString();
    this.sendEmail = parcel.readInt() > 0;
    this.sendPush = parcel.readInt() > 0;
  }
  
  public static CirclesAlertPreferencesManager get(Context context, String circleId)
  {
    DensityUtils.ensureInitialized();
    CirclesAlertPreferencesManager manager = null;
    synchronized (mCirclesAlertPreferences)
    {
      // The request runs inside the lock, so a second caller for the same circle waits and then
      // reads the cached result instead of sending another request.
      if (!mCirclesAlertPreferences.containsKey(circleId))
      {
        try
        {
          manager = getFromApi(context, circleId);
        }
        catch (ApiException e) {}
        // a failed load is cached as null and answered with the defaults below
        mCirclesAlertPreferences.put(circleId, manager);
      }
      else
      {
        manager = mCirclesAlertPreferences.get(circleId);
      }
    }
    // Callers always get an instance; the fallback has a null id and both flags on.
    if (manager == null) {
      manager = new CirclesAlertPreferencesManager();
    }
    return manager;
  }
  
  public static CirclesAlertPreferencesManager getFromApi(Context context, String circleId)
    throws ApiException
  {
    try
    {
      Response<PreferencesResponse> response = Life360Platform.getInterface(context).getMemberPreferences(circleId).execute();
      if (!response.isSuccessful())
      {
        // Non-success responses become an ApiException built from the HTTP code's ErrorType and
        // the error body text.
        ErrorType errorType = ErrorType.fromCode(response.code());
        throw new ApiException(errorType, response.errorBody().string());
      }
      return new CirclesAlertPreferencesManager(response.body(), circleId);
    }
    catch (IOException e)
    {
      // Network and I/O errors become an ApiException carrying the exception's message.
      throw new ApiException(e.getLocalizedMessage());
    }
  }
  
  public static CirclesAlertPreferencesManager saveToApi(Context context, String circleId, String param, boolean enabled)
    throws ApiException
  {
    synchronized (mCirclesAlertPreferences)
    {
      // Removed before the request, so the next get fetches fresh values even if this save fails.
      mCirclesAlertPreferences.remove(circleId);
    }
    Map<String, String> params = new HashMap<>();
    // Example: saveToApi(context, id, PUSH_PARAM, false) sends push=0.
    params.put(param, enabled ? "1" : "0");
    Response<PreferencesResponse> response;
    try
    {
      response = Life360Platform.getInterface(context).putMemberPreferences(circleId, params).execute();
      if (!response.isSuccessful()) {
        throw new ApiException(response.code(), response.errorBody().string());
      }
    }
    catch (IOException e)
    {
      throw new ApiException(context, e);
    }
    // This result is not written back into the cache.
    return new CirclesAlertPreferencesManager(response.body(), circleId);
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    // Write order must match the Parcel constructor: id, sendEmail, sendPush.
    parcel.writeString(this.id);
    parcel.writeInt(this.sendEmail ? 1 : 0);
    parcel.writeInt(this.sendPush ? 1 : 0);
  }
}
