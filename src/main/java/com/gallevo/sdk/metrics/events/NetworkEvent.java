/*
 * Parcelable record of one network connection interval: the network's name, whether it was
 * connected and roaming, and the interval's start and end times.
 */
package com.gallevo.sdk.metrics.events;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkEvent implements Parcelable {
  public boolean connected;
  public boolean roaming;
  public long startTime;
  public long endTime;
  public String networkName;

  public NetworkEvent(String networkName, boolean connected, boolean roaming, long startTime,
      long endTime) {
    this.connected = connected;
    this.roaming = roaming;
    this.startTime = startTime;
    this.endTime = endTime;
    this.networkName = networkName;
  }

  /**
   * Mirrors the order in writeToParcel: name, connected, roaming, start, end. The booleans travel
   * as ints, 1 for true and 0 for false, and any nonzero int reads back as true.
   */
  private NetworkEvent(Parcel source) {
    networkName = source.readString();
    connected = source.readInt() != 0;
    roaming = source.readInt() != 0;
    startTime = source.readLong();
    endTime = source.readLong();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(networkName);
    dest.writeInt(connected ? 1 : 0);
    dest.writeInt(roaming ? 1 : 0);
    dest.writeLong(startTime);
    dest.writeLong(endTime);
  }

  public static final Parcelable.Creator<NetworkEvent> CREATOR = new Parcelable.Creator<NetworkEvent>() {
    @Override
    public NetworkEvent createFromParcel(Parcel source) {
      return new NetworkEvent(source);
    }

    @Override
    public NetworkEvent[] newArray(int size) {
      return new NetworkEvent[size];
    }
  };
}
