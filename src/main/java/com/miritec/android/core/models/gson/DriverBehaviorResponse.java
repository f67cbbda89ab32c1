/*
 * Gson response models for driver-behaviour data: WatchList holds the watchlist strings and a
 * string-to-string sdkEnabled map, and BeingWatched holds one flag, each read only through
 * getters.
 */
package com.miritec.android.core.models.gson;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class DriverBehaviorResponse {
    public  static final class WatchList {
        @SerializedName("watchlist")
        List<String> watchList;
        @SerializedName("sdkEnabled")
        Map<String,String> sdkStatus;

        public List<String> getWatchList() {
            return watchList;
        }

        public Map<String, String> getSdkStatusList() {
            return sdkStatus;
        }
    }

    public  static final class BeingWatched {
        @SerializedName("beingWatched")
        boolean beingWatched;

        public boolean isBeingWatched() {
            return beingWatched;
        }
    }

}
