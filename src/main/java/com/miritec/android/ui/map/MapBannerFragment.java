/*
 * Shows at most one of two prompts, chosen by setupIfNeeded: an invite prompt when the signed-in
 * member is the only member and an admin of the active circle, or a prompt to resend pending
 * invites. Titles and messages come from SwrveConfig, and updateView fills them into the layout,
 * whether setupIfNeeded runs before or after the view exists. A tap calls accept, which acts on
 * the current banner and removes the fragment, and the flags it sets keep those banners from being
 * chosen again in this instance.
 */
package com.miritec.android.ui.map;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.models.Invite;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.android.ui.ResultHolder;
import com.miritec.android.ui.account.SearchContactsTask;
import com.miritec.android.ui.base.BaseFragment;
import com.miritec.android.ui.onboarding.OnboardingAddFamilyActivity;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.BroadcastHelper;

public class MapBannerFragment extends BaseFragment {
    /**
     * mLonelyTapped blocks both banners, while mInvitesResent blocks only the resend banner.
     */
    private boolean mInvitesResent = false;
    private boolean mLonelyTapped = false;
    private String mBannerResourceId = null;
    /**
     * Filled by a contact search started the first time the invite banner is drawn, then handed to
     * the onboarding screen.
     */
    private ResultHolder mContactsHolder = null;

    /**
     * With no banner chosen, neither branch runs, but the fragment is still removed.
     */
    final void accept() {
        if ("BannerLonelyID".equals(mBannerResourceId)) {
            OnboardingAddFamilyActivity.launch(this, 0, mCirclesManager.getActiveCircleId(), false, true, mContactsHolder, false);
            mLonelyTapped = true;
            Analytics.trackEvent("banner-toinvite-click");

        } else if ("BannerTalkToFamilyID".equals(mBannerResourceId)) {
            Invite.asyncResendActivePending(mActivity);
            mInvitesResent = true;
            Analytics.trackEvent("banner-talktofamily-close");
        }

        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_from_bottom).remove(this).commit();
    }

    private void updateView(View parent) {
        // setupIfNeeded passes getView(), which is null before onCreateView; the text is then
        // applied when onCreateView calls this again.
        if (parent == null) {
            return;
        }
        ImageView imageView = (ImageView) parent.findViewById(R.id.image);
        TextView titleView = (TextView) parent.findViewById(R.id.title);
        TextView messageView = (TextView) parent.findViewById(R.id.message);

        if ("BannerLonelyID".equals(mBannerResourceId)) {
            String title = SwrveConfig.getString(getActivity(), SwrveConfig.ActivationConversationType.LonelyBannerTitle);
            String message = SwrveConfig.getString(getActivity(), SwrveConfig.ActivationConversationType.LonelyBannerMessage);

            // Both strings are required; if either is missing, the layout keeps its inflated
            // contents and no impression is logged.
            if ((title != null) && (message != null)) {
                imageView.setImageResource(R.drawable.add_member_lg);
                titleView.setText(title);
                messageView.setText(message);
                Analytics.trackEvent("banner-toinvite");

                if (mActivity != null) {
                    // The search runs once per fragment instance and relies on getMe() returning a
                    // member.
                    if (mContactsHolder == null) {
                        mContactsHolder = new ResultHolder();

                        FamilyMember me = CircleDataManager.getInstance(getActivity()).getMe();
                        new SearchContactsTask(mActivity, me.getFirstName(), me.getLastName(), me.getEmail(), mContactsHolder).execute();
                    }
                }
            }

        } else if ("BannerTalkToFamilyID".equals(mBannerResourceId)) {
            String title = SwrveConfig.getString(getActivity(), SwrveConfig.ActivationConversationType.TalkToFamilyTitle);
            String message = SwrveConfig.getString(getActivity(), SwrveConfig.ActivationConversationType.TalkToFamilyMessage);

            if ((title != null) && (message != null)) {
                imageView.setImageResource(R.drawable.reminder_hand);
                titleView.setText(title);
                messageView.setText(message);
                Analytics.trackEvent("banner-talktofamily");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view's layout parameters from the XML are not
        // applied.
        View parent = inflater.inflate(R.layout.map_banner, null);
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        updateView(parent);
        return parent;
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[] {};
    }

    @Override
    protected void invalidateData(Intent intent) {}

    public boolean setupIfNeeded() {
        boolean show = false;

        // The invite banner takes precedence and returns at once, so the resend banner is
        // considered only when the invite banner does not apply.
        if (!mLonelyTapped && SwrveConfig.isEnabled(SwrveConfig.Feature.LonelyBannerEnabled)) {
            CircleDataManager cdm = CircleDataManager.getInstance(getActivity());
            Circle activeCircle = cdm.getActiveCircle();
            FamilyMember me = cdm.getMe();
            // Example: an active circle with one member where that member is an admin selects the
            // invite banner.
            if ((activeCircle != null) && (activeCircle.getMemberCount() == 1) && (me != null) && me.isAdmin()) {
                show = true;
                mBannerResourceId = "BannerLonelyID";
                updateView(getView());
                return show;
            }
        }
        if (!mLonelyTapped && !mInvitesResent && SwrveConfig.isEnabled(SwrveConfig.Feature.TalkToFamilyEnabled)) {
            String activeCircleId = CircleDataManager.getInstance(getActivity()).getActiveCircleId();
            // Chosen when the active circle has any pending invites.
            if (!BroadcastHelper.getPendingInvites(mActivity, activeCircleId).isEmpty()) {
                show = true;
                mBannerResourceId = "BannerTalkToFamilyID";
                updateView(getView());
                return show;
            }
        }
        // Clearing the id makes a later tap on a still-attached view simply remove the fragment;
        // the view's text is not reset here.
        mBannerResourceId = null;
        return show;
    }
}
