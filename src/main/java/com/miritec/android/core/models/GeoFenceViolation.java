/*
 * Data holder for a member crossing a place in a circle, with its direction and timestamp; Gson
 * fills the fields from JSON.
 */
package com.miritec.android.core.models;

import com.google.gson.annotations.SerializedName;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Place;

public class GeoFenceViolation
{
  public final Circle circle = null;
  public final Direction direction;
  public final FamilyMember member = null;
  public final Place place = null;
  public final long timestamp;
  
  public GeoFenceViolation()
  {
    this.timestamp = 0L;
    this.direction = null;
  }
  
  /**
   * Maps the JSON strings "in" and "out" to IN and OUT.
   */
  public static enum Direction
  {
    @SerializedName("in")
    IN,  @SerializedName("out") 
    OUT;
  }
}
