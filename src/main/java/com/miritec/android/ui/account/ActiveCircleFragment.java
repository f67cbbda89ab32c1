/*
 * Builds its view from the arguments createArguments makes. It looks the circle up by id in the
 * fragment's circles manager and shows its name and its members' full names, one per line. Two
 * flags set the member list and the invite button visible or gone. The invite button opens the
 * code-sharing screen with the same circle id and onboarding flag. No actions are listened for and
 * invalidation does nothing, so the view shows the circle as it was when the view was made.
 */
package com.miritec.android.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.invite.circle_codes.CircleCodeShareActivity;
import com.miritec.android.shared.base.Life360Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One circle: its name and members, and a button that shares the circle's code to invite someone.
 */
public class ActiveCircleFragment extends Life360Fragment {
    private static final String ARG_CIRCLE_ID = "ActiveCircleFragment.ARG_CIRCLE_ID";
    private static final String ARG_IS_ONBOARDING = "ActiveCircleFragment.ARG_IS_ONBOARDING";
    private static final String ARG_HIDE_MEMBERS = "ActiveCircleFragment.ARG_HIDE_MEMBERS";
    private static final String ARG_SHOW_INVITE = "ActiveCircleFragment.ARG_SHOW_INVITE";

    /** isOnboarding: the code is shared as during sign-up; showInvite: the invite button shows. */
    public static Bundle createArguments(String circleId, boolean isOnboarding, boolean hideMembers, boolean showInvite) {
        Bundle args = new Bundle();
        args.putString(ARG_CIRCLE_ID, circleId);
        args.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
        args.putBoolean(ARG_HIDE_MEMBERS, hideMembers);
        args.putBoolean(ARG_SHOW_INVITE, showInvite);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.active_circle, container, false);
        final Bundle args = getArguments();
        Circle circle = mCirclesManager.getCircle(args.getString(ARG_CIRCLE_ID));
        // For an unknown circle id both text views keep their inflated text, but the visibility
        // flags below still apply.
        if (circle != null) {
            ((TextView) view.findViewById(R.id.circle_name)).setText(circle.getName());
            List<String> names = new ArrayList<String>();
            for (FamilyMember member : circle.getFamilyMembers()) {
                // Names follow the order the circle returns its members in.
                names.add(member.getFullName());
            }
            ((TextView) view.findViewById(R.id.circle_members)).setText(TextUtils.join("\n", names));
        }
        view.findViewById(R.id.circle_members).setVisibility(args.getBoolean(ARG_HIDE_MEMBERS) ? View.GONE : View.VISIBLE);
        View invite = view.findViewById(R.id.btn_invite);
        invite.setVisibility(args.getBoolean(ARG_SHOW_INVITE) ? View.VISIBLE : View.GONE);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arguments are read again when the button is tapped, so the circle id in the
                // fragment's arguments at that time decides which circle is shared.
                CircleCodeShareActivity.start(getActivity(), args.getString(ARG_CIRCLE_ID), args.getBoolean(ARG_IS_ONBOARDING));
            }
        });
        return view;
    }

    @Override
    protected String[] getActionListenerList() {
        // Returns null, so the fragment is sent no actions.
        return null;
    }

    /**
     * Left empty, so nothing redraws the circle when data changes.
     */
    @Override
    protected void invalidateData(Intent intent) {
    }
}
