/*
 * Sliding panel that shows the profile of the member selected on the map. While its window has
 * focus it listens for the select and clear-selection broadcasts. On each broadcast, and whenever
 * focus returns, it recomputes the panel state and loads a MapProfileFragment for the selected id.
 * The panel is hidden when nothing is selected or the user is logged out, resting when the member
 * is shown on the map, and expanded otherwise. Hiding the panel clears the map selection, and the
 * host activity reference set in init is used by both the state and fragment logic.
 */
package com.miritec.android.ui.map.pillar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.l;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.belroria.android.c.R;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.data.SessionManager;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.ui.map.MainMapManager;
import com.miritec.android.ui.map.MapProfileFragment;
import com.miritec.android.ui.views.ObservableScrollView;
import com.miritec.android.utils.BroadcastHelper;

public class ProfilePanelLayout extends SlidingPanelLayout {
    /**
     * Tapping the mini profile expands the panel; selectMember attaches this listener to every
     * fragment it creates.
     */
    private final View.OnClickListener mMiniProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showExpanded();
        }
    };
    private ObservableScrollView.OnScrollListener mScrollListener;
    private ObservableScrollView mScrollView;
    /**
     * Assigned only when the context is an l; selectMember uses it without a null check, so the
     * panel must be inflated with such a context.
     */
    l mActivity;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // State is recomputed before the fragment is loaded, so the panel has already switched
            // to resting or expanded when the profile arrives.
            invalidatePanelState();
            if (MainMapManager.isMemberSelected()) {
                selectMember(MainMapManager.getSelectedMemberId());
            }
        }
    };

    @SuppressWarnings("UnusedDeclaration")
    public ProfilePanelLayout(Context context) {
        super(context);
        init(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ProfilePanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ProfilePanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (context instanceof l) {
            mActivity = (l) context;
        }
        // The panel starts hidden until a selection makes invalidatePanelState show it.
        hide();
    }

    final void invalidatePanelState() {
        // A selection made while logged out still counts as no selection and hides the panel.
        final boolean isMemberSelected = MainMapManager.isMemberSelected() && SessionManager
                .getInstance(getContext()).isLoggedIn();
        if (isMemberSelected) {
            final String id = MainMapManager.getSelectedMemberId();
            FamilyMember fm = CircleDataManager.getInstance(mActivity).getMemberById(id);
            if (fm != null) {
                if (fm.showOnMap()) {
                    showResting();
                } else {
                    showExpanded();
                }
            } else {
                // The selected id matches no known member, so the selection is dropped instead of
                // showing an empty profile.
                MainMapManager.clearSelection(mActivity);
            }
        } else {
            hide();
        }
    }

    final void selectMember(String id) {
        if (!TextUtils.isEmpty(id)) {
            FragmentManager manager = mActivity.getSupportFragmentManager();
            MapProfileFragment fragment = (MapProfileFragment) manager.findFragmentById(R.id.profile);
            // The fragment is replaced only when none exists or it shows another member, so
            // repeated broadcasts for the same id keep the current fragment.
            if (fragment == null || !TextUtils.equals(id, fragment.getMemberId())) {
                fragment = MapProfileFragment.newInstance(id);
                fragment.setOnMiniProfileClickListener(mMiniProfileClickListener);
                // commitAllowingStateLoss lets the swap run even after the activity has saved its
                // state, at the cost of the change not being restored.
                manager.beginTransaction().replace(R.id.profile, fragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mScrollView = (ObservableScrollView) findViewById(R.id.profile_scrollview);
        // Only a listener set through setOnScrollListener before attachment reaches the scroll
        // view; a later call just updates the field.
        mScrollView.setScrollViewListener(mScrollListener);
        setScrollableView(mScrollView);

        WindowManager windowManager =
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
    }

    @Override
    protected void onPanelHidden() {
        MainMapManager.clearSelection(mActivity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // The receiver is registered only while the window has focus, so broadcasts sent meanwhile
        // are missed; the refresh below catches up on them.
        if (hasWindowFocus) {
            BroadcastHelper.registerReceiver(getContext(), mReceiver,
                    new String[]{".MainMapManager.ACTION_SELECT_MEMBER",
                            ".MainMapManager.ACTION_CLEAR_SELECTION"});
            invalidatePanelState();
            if (MainMapManager.isMemberSelected()) {
                selectMember(MainMapManager.getSelectedMemberId());
            }
        } else {
            BroadcastHelper.unregisterReceiver(getContext(), mReceiver);
        }
    }

    public void setOnScrollListener(ObservableScrollView.OnScrollListener listener) {
        mScrollListener = listener;
    }
}
