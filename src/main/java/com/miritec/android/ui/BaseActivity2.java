package com.miritec.android.ui;

import android.content.Intent;
import android.text.TextUtils;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.FamilyMember;

/**
 * Base of the oldest screens about one family member: the member the caller passed
 * (com.miritec.ui.FAMILY_MEMBER), or the names and contacts it passed as extras.
 */
public class BaseActivity2 extends BaseActivity {

    /** The member passed in the intent; null when none was. */
    public FamilyMember getMember() {
        return getIntent().getParcelableExtra("com.miritec.ui.FAMILY_MEMBER");
    }

    // The other names the screens give the member passed in.

    public FamilyMember getInitialMember() {
        return getMember();
    }

    public FamilyMember getIntentMember() {
        return getMember();
    }

    public FamilyMember getFamilyMember() {
        return getMember();
    }

    public FamilyMember loadMember() {
        return getMember();
    }

    /** Fills the screen from the member passed in; screens that show one override it. */
    public void prefillFromMember() {
    }

    public void populateFromMember() {
    }

    /** Enables what only an admin may do; runs once the family service is bound. */
    public void refreshDeleteControls() {
    }

    /** Starts locating the member; runs once the family service is bound. */
    public void startLocating() {
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        refreshDeleteControls();
        startLocating();
    }

    /** True when the signed-in user is an admin of the active circle. */
    public boolean isAdminUser() {
        FamilyMember self = CircleManager.getInstance(this).getActiveMember();
        return self != null && self.isAdmin();
    }

    /** An intent for another screen about the same member, with this screen's extras. */
    public Intent createIntent(Class<?> type) {
        return new Intent(this, type).putExtras(getIntent());
    }

    private String extraOr(String name, String memberValue) {
        String value = getIntent().getStringExtra(name);
        return !TextUtils.isEmpty(value) ? value : (memberValue != null ? memberValue : "");
    }

    public String getInitialFirstName() {
        FamilyMember member = getMember();
        return extraOr("com.miritec.ui.FIRST_NAME", member != null ? member.getFirstName() : null);
    }

    public String getInitialLastName() {
        FamilyMember member = getMember();
        return extraOr("com.miritec.ui.LAST_NAME", member != null ? member.getLastName() : null);
    }

    public String getInitialEmail() {
        FamilyMember member = getMember();
        return extraOr("com.miritec.ui.EMAIL", member != null ? member.getEmail() : null);
    }

    public String getInitialPhone() {
        FamilyMember member = getMember();
        return extraOr("com.miritec.ui.PHONE_NUMBER", member != null ? member.getPhoneNumberString() : null);
    }

    public String getEmailAddress() {
        return getInitialEmail();
    }

    public String getPhoneNumber() {
        return getInitialPhone();
    }

    /** How the member is reached: the email, else the phone number. */
    public String getContactInfo() {
        return !TextUtils.isEmpty(getEmailAddress()) ? getEmailAddress() : getPhoneNumber();
    }

    public String getMemberFirstName() {
        return getInitialFirstName();
    }

    public String getMemberLastName() {
        return getInitialLastName();
    }

    public String getFirstName() {
        return getInitialFirstName();
    }

    public String getMemberName() {
        return getInitialFirstName();
    }

    public String getMemberEmail() {
        return getInitialEmail();
    }

    public String getMemberPhone() {
        return getInitialPhone();
    }

    public String getMemberId() {
        FamilyMember member = getMember();
        return extraOr("com.miritec.ui.USER_ID", member != null ? member.getId() : null);
    }
}
