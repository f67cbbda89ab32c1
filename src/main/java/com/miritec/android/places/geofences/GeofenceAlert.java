/*
 * Holds one alert setting: which geoplace it is for, which user owns the setting, which user is
 * watched, and whether arrival and/or departure should alert. It travels between Android
 * components as a Parcelable, where the Parcel constructor reads back exactly the five fields
 * writeToParcel writes, in the same order; place is not part of the parcel and comes back null.
 * equals and hashCode cover the same five fields, so two alerts differing only in place compare
 * equal and hash alike. The setters under the older names write the same public fields.
 */
package com.miritec.android.places.geofences;

import android.os.Parcel;
import android.os.Parcelable;

import com.miritec.android.core.models.gson.Place;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.shared.utils.DensityUtils;

import java.util.Arrays;

public class GeofenceAlert implements Parcelable
{
   /**
    * Fields start as empty strings and false rather than null, so an alert built with the
    * no-argument constructor prints and compares without nulls; the Parcel and five-argument
    * constructors overwrite them with whatever they are given, null included.
    */
   public String geoplaceId = "";
   public String ownerUserId = "";
   public String observedUserId = "";
   public boolean arriving = false;
   public boolean departing = false;
   public Place place = null;
   
   public GeofenceAlert() {}
   /**
    * Reads three strings then two ints in the order writeToParcel writes them, and any nonzero int
    * counts as true; changing the order on one side without the other shifts every later field.
    */
   public GeofenceAlert(Parcel source)
   {
      this.geoplaceId = source.readString();
      this.ownerUserId = source.readString();
      this.observedUserId = source.readString();
      this.arriving = source.readInt() != 0;
      this.departing = source.readInt() != 0;
   }

   public GeofenceAlert(String geoplaceId, String ownerUserId, String observedUserId, boolean arriving, boolean departing)
   {
      // The no-argument constructor does nothing itself; the field initializers run in any case
      // before the assignments below.
      this();
      this.geoplaceId = geoplaceId;
      this.ownerUserId = ownerUserId;
      this.observedUserId = observedUserId;
      this.arriving = arriving;
      this.departing = departing;
   }
   
   // The names the older place-alert screen (ui.settings.PlaceAlertsSettingsActivity) uses.

   public String getPlaceId() { return geoplaceId; }

   public void setPlaceId(String placeId) { geoplaceId = placeId; }

   public String getMemberId() { return observedUserId; }

   public void setMemberId(String memberId) { observedUserId = memberId; }

   public void setOwnerId(String ownerId) { ownerUserId = ownerId; }

   public void setArrivalAlert(boolean arrival) { arriving = arrival; }

   public void setDepartureAlert(boolean departure) { departing = departure; }

   /** The place the alert is about, as the older screens keep it. */
   public void setPlace(GeofencePlace geofencePlace)
   {
      // Copies id, name, location, radius and owner from the GeofencePlace into a new Place; the
      // argument must not be null, since its getters are called at once.
      place = new Place(geofencePlace.getPlaceId(), geofencePlace.getName(), new MapLocation(geofencePlace.getLocation()),
            geofencePlace.getRadius(), geofencePlace.getOwnerUserId());
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeString(geoplaceId);
      dest.writeString(ownerUserId);
      dest.writeString(observedUserId);
      // Booleans are written as the ints 1 or 0, which the Parcel constructor turns back into true
      // or false.
      dest.writeInt(arriving == true ? 1:0);
      dest.writeInt(departing == true ? 1:0);
   }

   public static final Parcelable.Creator<GeofenceAlert> CREATOR = new Parcelable.Creator<GeofenceAlert>()
   {
      @Override
      public GeofenceAlert createFromParcel(Parcel source)
      {
         return new GeofenceAlert(source);
      }

      @Override
      public GeofenceAlert[] newArray(int size)
      {
         return new GeofenceAlert[size];
      }
   };
   
   @Override
   public boolean equals(Object other)
   {
      if (other == this)
         return true;
      
      if (!(other instanceof GeofenceAlert))
         return false;
      
      GeofenceAlert otherAlert = (GeofenceAlert) other;
      
      return DensityUtils.isEqual(otherAlert.geoplaceId, this.geoplaceId) 
            && DensityUtils.isEqual(otherAlert.ownerUserId, this.ownerUserId)
            && DensityUtils.isEqual(otherAlert.observedUserId, this.observedUserId)
            && DensityUtils.isEqual(otherAlert.arriving, this.arriving)
            && DensityUtils.isEqual(otherAlert.departing, this.departing);
   }
   
   @Override
   public int hashCode()
   {
      return Arrays.hashCode(new Object[] { geoplaceId, ownerUserId, observedUserId, arriving, departing });
   }
   
   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("GeofenceAlert ");
      sb.append("[geoplaceId=");
      sb.append(geoplaceId);
      sb.append(", ownerUserId=");
      sb.append(ownerUserId);
      sb.append(", observedUserId=");
      sb.append(observedUserId);
      sb.append(", arriving=");
      sb.append(arriving);
      sb.append(", departing=");
      sb.append(departing);
      sb.append("]");
      return sb.toString();
   }

}
