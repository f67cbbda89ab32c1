/*
 * Carries one GPS usage record (detection phase, timestamp, label, count) as a Parcelable and
 * sends it through the SDK's local broadcaster. broadcastEvent builds the record with the private
 * constructor. It wraps the record in an Intent that uses "gps_usage_event" as both the action and
 * the extra key, then hands it to LocalBroadcaster. Receivers rebuild the record through CREATOR,
 * which reads fields in the same order writeToParcel writes them.
 */
package com.gallevo.sdk.metrics.events;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.gallevo.sdk.f.LocalBroadcaster;

public class GpsUsageEvent implements Parcelable {
  public enum DetectionPhase {
    afterTripEnd,
    inTrip,
    falseInDetection;
  }

  public DetectionPhase phase;
  public long timestamp;
  public String label;
  public int count;

  private GpsUsageEvent(DetectionPhase phase, long timestamp, String label, int count) {
    this.phase = phase;
    this.timestamp = timestamp;
    this.label = label;
    this.count = count;
  }

  /**
   * Must read in exactly the order writeToParcel writes: phase name, timestamp, label, count. A
   * null name comes back as a null phase, and a name with no matching constant makes valueOf throw
   * IllegalArgumentException.
   */
  private GpsUsageEvent(Parcel source) {
    String phaseName = source.readString();
    phase = phaseName == null ? null : DetectionPhase.valueOf(phaseName);
    timestamp = source.readLong();
    label = source.readString();
    count = source.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The phase travels as its constant name rather than its ordinal, so both sides only need
    // matching names.
    dest.writeString(phase == null ? null : phase.name());
    dest.writeLong(timestamp);
    dest.writeString(label);
    dest.writeInt(count);
  }

  public static final Parcelable.Creator<GpsUsageEvent> CREATOR = new Parcelable.Creator<GpsUsageEvent>() {
    @Override
    public GpsUsageEvent createFromParcel(Parcel source) {
      return new GpsUsageEvent(source);
    }

    @Override
    public GpsUsageEvent[] newArray(int size) {
      return new GpsUsageEvent[size];
    }
  };

  /**
   * Broadcasts a GPS usage event locally.
   */
  public static void broadcastEvent(Context context, DetectionPhase phase, long timestamp,
      String label, int count) {
    LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(context);

    GpsUsageEvent event = new GpsUsageEvent(phase, timestamp, label, count);

    Intent intent = new Intent();
    intent.setAction("gps_usage_event");
    intent.putExtra("gps_usage_event", event);
    broadcaster.sendBroadcast(intent);
  }
}
