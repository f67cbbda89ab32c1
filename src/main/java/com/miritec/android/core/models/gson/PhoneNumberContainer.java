package com.miritec.android.core.models.gson;

/**
 * A phone number the API hands out, such as the premium advisor's line.
 */
public class PhoneNumberContainer {
    /**
     * Gson wrapper holding one phone number string from the API.
     */
    public String phoneNumber;
}
