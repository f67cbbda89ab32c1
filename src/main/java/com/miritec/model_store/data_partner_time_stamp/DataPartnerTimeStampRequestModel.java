/*
 * Reads a user_intent_timestamp JSON string through Gson's mapping; no code here sets the field,
 * so it otherwise stays null.
 */
package com.miritec.model_store.data_partner_time_stamp;

import com.google.gson.annotations.SerializedName;

public class DataPartnerTimeStampRequestModel {
    @SerializedName(value = "user_intent_timestamp")
    private String userIntentTimeStamp;

    public String getUserIntentTimeStamp() {
        return userIntentTimeStamp;
    }
}
