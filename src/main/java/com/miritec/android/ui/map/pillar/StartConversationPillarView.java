/*
 * Pillar card that asks the user to message circle members who were invited but have not joined.
 * Its image, color and texts come from resources through the activity handed to the base class.
 * Pressing the button logs an event, fetches conversation text for the device language and sends
 * it to the invitees' phone numbers. The card shows only for a logged-in user whose active circle
 * falls in cohort 4 or 5 of the block-until-active-v2 feature.
 */
package com.miritec.android.ui.map.pillar;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.android.ui.map.base.BasicGraphicPillarView;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.map.pillar.PillarView;
import com.miritec.android.shared.utils.ColorResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StartConversationPillarView extends BasicGraphicPillarView {

    public StartConversationPillarView(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public int getViewType() {
        return PillarView.PILLAR_VIEW_TYPE_START_CONVERSATION;
    }

    @Override
    protected int getImageResource() {
        return R.drawable.pillarcard_message_illus;
    }

    @Override
    protected int getImageBackgroundColor() {
        return mActivity.getResources().getColor(R.color.pastel_blue);
    }

    @Override
    protected String getHeaderText() {
        return mActivity.getString(R.string.tell_everyone_why_they_should_join_your_circle);
    }

    @Override
    protected String getBodyText() {
        return mActivity.getString(R.string.let_your_invitees_know_what_life360_is_all_about);
    }

    @Override
    protected String getButtonText() {
        return mActivity.getString(R.string.send_message);
    }

    @Override
    protected void onButtonPressed() {
        Analytics.logEvent("block-activation-conversation");

        // getLanguage gives just the language part of the default locale, so a French-Canadian
        // device asks for the text in French.
        final String languageCode = Locale.getDefault().getLanguage();
        final String conversation =
                SwrveConfig.getConversationText(mActivity, languageCode, SwrveConfig.ActivationConversationType.BlockUntilActivationConversation);

        showInviteConversation(conversation);
    }

    @Override
    public boolean shouldShow() {
        // The card stays hidden when there is no active circle or the user is logged out.
        Context context = mActivity;
        CircleManager circleDataManager = CircleManager.getInstance(context);
        String currentCircleId = circleDataManager.getActiveCircleId();
        boolean shouldShow = false;
        if (currentCircleId != null) {
            int cohort = Features.get(context, "block-until-active-v2", currentCircleId);
            SessionManager sessionManager = SessionManager.getInstance(context);
            if (sessionManager.isLoggedIn()) {
                // The cohort is looked up per circle, so the same user can see the card for one
                // circle and not for another; any cohort other than 4 or 5 hides it.
                shouldShow = cohort == 4 || cohort == 5;
            }
        }

        return shouldShow;
    }

    // Sends the conversation text to the phone numbers of all invited circle members
    private void showInviteConversation(String conversation) {
        CircleManager circleDataManager = CircleManager.getInstance(mActivity);
        final Circle circle = circleDataManager.getActiveCircle();
        final ArrayList<String> invitees = new ArrayList<String>();
        if (circle != null) {
            List<FamilyMember> members = circle.getFamilyMembers();
            if (members != null) {
                for (FamilyMember member : members) {
                    // Members in any other state are skipped, as are invited members without a
                    // phone number.
                    if (member.getState() == FamilyMember.State.INVITED) {
                        final String phone = member.getE164PhoneNumberString();
                        if (!TextUtils.isEmpty(phone)) {
                            invitees.add(phone);
                        }
                    }
                }
            }
        }
        // Numbers are joined with semicolons into one recipient string, so invitees A and B give
        // "A;B", and no invitees give an empty string.
        ColorResolver.sendTextMessage(mActivity, TextUtils.join(";", invitees), conversation);
    }
}
