/*
 * Parcelable record of a detection state change: the state, when it happened, the trip start
 * reason and a count. Both enums travel as their constant names, so sender and receiver only need
 * matching constant names.
 */
package com.gallevo.sdk.metrics.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallevo.sdk.i.DetectionState;
import com.gallevo.sdk.thrift.ZDRTripStartReason;

public class InDetectionStateEvent implements Parcelable {
  public DetectionState state;
  public long timestamp;
  public ZDRTripStartReason reason;
  public int count;

  public InDetectionStateEvent(DetectionState state, long timestamp, ZDRTripStartReason reason, int count) {
    this.state = state;
    this.timestamp = timestamp;
    this.reason = reason;
    this.count = count;
  }

  /**
   * The order must match writeToParcel: state name, timestamp, reason name, count. Either enum may
   * be null, in which case it is written as a null string and read back as null. A name with no
   * matching constant makes valueOf throw.
   */
  private InDetectionStateEvent(Parcel source) {
    String stateName = source.readString();
    state = stateName == null ? null : DetectionState.valueOf(stateName);
    timestamp = source.readLong();
    String reasonName = source.readString();
    reason = reasonName == null ? null : ZDRTripStartReason.valueOf(reasonName);
    count = source.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(state == null ? null : state.name());
    dest.writeLong(timestamp);
    dest.writeString(reason == null ? null : reason.name());
    dest.writeInt(count);
  }

  public static final Parcelable.Creator<InDetectionStateEvent> CREATOR = new Parcelable.Creator<InDetectionStateEvent>() {
    @Override
    public InDetectionStateEvent createFromParcel(Parcel source) {
      return new InDetectionStateEvent(source);
    }

    @Override
    public InDetectionStateEvent[] newArray(int size) {
      return new InDetectionStateEvent[size];
    }
  };
}
