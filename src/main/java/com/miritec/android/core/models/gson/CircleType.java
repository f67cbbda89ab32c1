/*
 * Kinds of circle for Gson: each constant is written as its lowercase name, and reading also
 * accepts the uppercase spelling.
 */
package com.miritec.android.core.models.gson;

import com.google.gson.annotations.SerializedName;

public enum CircleType {
    @SerializedName(value = "basic", alternate = "BASIC")
    BASIC,
    @SerializedName(value = "caregivers", alternate = "CAREGIVERS")
    CAREGIVERS,
    @SerializedName(value = "extended", alternate = "EXTENDED")
    EXTENDED,
    @SerializedName(value = "temporary", alternate = "TEMPORARY")
    TEMPORARY;
}
