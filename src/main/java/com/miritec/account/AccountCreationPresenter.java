/*
 * Decides whether the parameters of the link that opened the app describe a circle invite, and if
 * so stores it through CircleCodeManager. The boolean result tells the caller whether the link was
 * consumed as an invite.
 */
package com.miritec.account;

import android.app.Activity;
import android.text.TextUtils;

import com.miritec.android.invite.circle_codes.CircleCodeManager;

import org.json.JSONObject;

/**
 * Account creation's handling of the link that opened the app. A circle-code invite
 * ("~campaign": "circleCode") keeps its code and circle for the join screens.
 */
public final class AccountCreationPresenter {

    private AccountCreationPresenter() {
    }

    /** True when the link was an invite with a circle code. */
    public static boolean handleBranchResult(Activity activity, BranchStartMode startMode, JSONObject referringParams, Exception error) {
        // An error, missing parameters or any other campaign value means the link is not an
        // invite; optString gives an empty string for an absent key, so this test does not throw.
        if (error != null || referringParams == null || !"circleCode".equals(referringParams.optString("~campaign"))) {
            return false;
        }
        String code = referringParams.optString("circle_code");
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        // circle_id falls back to null when absent, so an invite can be stored with only its code.
        CircleCodeManager.getInstance(activity).setInvite(code, referringParams.optString("circle_id", null), startMode);
        return true;
    }
}
