/*
 * Pairs whether tagging a trip succeeded with the index of the chosen TagMode; both values are
 * fixed once built.
 */
package com.miritec.android.map.profile_v2.detail_2_0;

/**
 * The outcome of tagging a trip: whether the server took it, and the chosen TagMode's index.
 */
public class TagResult {
    public final boolean success;
    public final int index;

    public TagResult(boolean success, int index) {
        this.success = success;
        this.index = index;
    }
}
