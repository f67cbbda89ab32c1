package com.miritec.android.invite.circle_codes;

import android.content.Context;

import com.miritec.circlecodes.models.CircleCodeInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The invite codes of the user's circles, as the API last gave them.
 */
public class CircleCodeManager {
    private static CircleCodeManager instance;
    private final Map<String, CircleCodeInfo> codesByCircle = new HashMap<>();

    private CircleCodeManager(Context context) {
    }

    public static synchronized CircleCodeManager getInstance(Context context) {
        if (instance == null) {
            instance = new CircleCodeManager(context);
        }
        return instance;
    }

    /** Forgets the codes, at sign-out. */
    public synchronized void clear() {
        codesByCircle.clear();
    }
}
