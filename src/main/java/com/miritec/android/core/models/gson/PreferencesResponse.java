package com.miritec.android.core.models.gson;

/**
 * The signed-in member's alert preferences in a circle: by email and by push (1 on, 0 off).
 */
public class PreferencesResponse {
    private int email;
    private int push;

    public int getEmail() {
        return email;
    }

    public int getPush() {
        return push;
    }
}
