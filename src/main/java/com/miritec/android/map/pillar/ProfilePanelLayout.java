/*
 * A sliding panel that shows the profile of the member selected on the map. When attached, it
 * fills a ViewStub with a RecyclerView backed by ProfileV2Adapter and makes that list the panel's
 * scrollable view. While the window has focus, a broadcast receiver is registered. On each
 * broadcast it loads a newly selected member, sets up the map overlay and then re-evaluates the
 * panel from MapMemberLauncher's selection. A selected member gives a resting or expanded panel;
 * no selection hides the panel and resets the adapter. Losing focus unregisters the receiver, and
 * hiding the panel clears the selection.
 */
package com.miritec.android.map.pillar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.history.screens.HistoryScreen;
import com.miritec.android.map.MapMemberLauncher;
import com.miritec.android.map.profile_v2.ProfileV2Adapter;
import com.miritec.android.map.profile_v2.detail_2_0.TransitDetailViewModel;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.views.ObservableScrollView;
import com.miritec.utils360.error.ErrorReporter;
import com.miritec.utils360.checks.Preconditions;

public class ProfilePanelLayout extends SlidingPanelLayout
{
    private static final String LOG_TAG = "ProfilePanelLayout";

    /**
     * Set only when the context is a NewBaseFragmentActivity; otherwise Preconditions.fail runs
     * and this stays null.
     */
    private NewBaseFragmentActivity mActivity;

    /**
     * Null until the ViewStub is filled, which is why the notify methods check it.
     */
    private ProfileV2Adapter mProfileV2Adapter;
    private RecyclerView mProfileV2RecyclerView;

    /**
     * False until the first window-focus gain, which rebuilds the profile from scratch; later
     * gains only re-evaluate the panel.
     */
    private boolean mWindowAttached;

    /**
     * Starts true and becomes false only when the stub lookup fails; onFinishInflate retries only
     * in that case.
     */
    private boolean mIsProfileInitialized = true;

    /**
     * Read once, when initializeProfile hands it to the scroll view, so it must be set before that
     * inflation.
     */
    private ObservableScrollView.OnScrollListener mScrollListener;

    private View mMapOverlaySection;

    /**
     * Makes the history-viewed metric fire at most once per member selection; selectMember resets
     * it.
     */
    private boolean mFiredHistoryViewMetric;

    public ProfilePanelLayout(Context context)
    {
        super(context);
        init(context);
    }

    public ProfilePanelLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ProfilePanelLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        if (context instanceof NewBaseFragmentActivity)
        {
            mActivity = (NewBaseFragmentActivity) context;
        }
        else
        {
            Preconditions.fail();
        }
        // The panel starts hidden until a member is selected.
        hide();
    }

    public void setOnScrollListener(ObservableScrollView.OnScrollListener listener)
    {
        this.mScrollListener = listener;
    }

    private void initializeProfileV2(ViewStub stub)
    {
        stub.setLayoutResource(R.layout.profilev2_layout);
        final View root = stub.inflate();
        mProfileV2RecyclerView = (RecyclerView) root.findViewById(R.id.profileV2_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mProfileV2RecyclerView.setLayoutManager(layoutManager);
        mProfileV2Adapter = new ProfileV2Adapter(mActivity);
        mProfileV2RecyclerView.setAdapter(mProfileV2Adapter);
        // Lets the sliding panel coordinate its drag with the list's own scrolling.
        setScrollableView(mProfileV2RecyclerView);
    }

    private void initializeProfile(ViewStub stub)
    {
        stub.setLayoutResource(R.layout.map_profile_fragment_layout);
        final View root = stub.inflate();
        ObservableScrollView scrollView = ((ObservableScrollView) root.findViewById(R.id.profile_scrollview));
        scrollView.setScrollViewListener(mScrollListener);
        setScrollableView(scrollView);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Runs on every attach. An inflated ViewStub removes itself from the hierarchy, so only
        // the first call finds it.
        fillViewStubIfReady();

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        if (!mIsProfileInitialized)
        {
            fillViewStubIfReady();
        }
    }

    private void fillViewStubIfReady()
    {
        ViewStub viewStub = (ViewStub) findViewById(R.id.viewStub);
        if (viewStub != null)
        {
            initializeProfileV2(viewStub);
            // Looked up only after inflation; selectMember and invalidatePanelState use it without
            // a null check.
            mMapOverlaySection = findViewById(R.id.map_overlay_section);
        }
        else
        {
            mIsProfileInitialized = false;
            ErrorReporter.report(new Throwable("View Stub was not able to be inflated!"));
        }
    }

    private void invalidatePanelState(boolean force)
    {
        final boolean wasUnloaded;
        // With force true, as sent by broadcasts and the first focus gain, the list scrolls to the
        // top and the panel snaps to resting or expanded. With force false, as on later focus
        // gains, that happens only when the adapter reports pending changes.
        if (MapMemberLauncher.isMemberSelected())
        {
            FamilyMember member = CircleManager.getInstance(mActivity).getMember(MapMemberLauncher.getSelectedMemberId());
            if (member != null)
            {
                // Read before setActive and setMember so it reflects the adapter's state before
                // this call.
                wasUnloaded = mProfileV2Adapter != null && mProfileV2Adapter.hasPendingChanges();
                if (mProfileV2Adapter != null)
                {
                    mProfileV2Adapter.setActive(true);
                    mProfileV2Adapter.setMember(member);
                }
                if (force || wasUnloaded)
                {
                    if (mProfileV2RecyclerView != null)
                    {
                        mProfileV2RecyclerView.scrollToPosition(0);
                    }

                    // Members shown on the map leave the panel resting; any other member expands
                    // it fully.
                    if (member.showOnMap())
                    {
                        showResting();
                    }
                    else
                    {
                        showExpanded();
                    }
                    if (wasUnloaded)
                    {
                        // Content is refreshed only when changes were pending, not on a plain
                        // forced update.
                        mProfileV2Adapter.refreshContent();
                    }
                }
            }
            else
            {
                // The selected id is no longer a member of the active circle, so the selection is
                // cleared instead of shown.
                MapMemberLauncher.clearSelection(mActivity);
            }
        }
        else
        {
            hide();
            if (mProfileV2Adapter != null)
            {
                mProfileV2Adapter.setActive(false);
                mProfileV2Adapter.reset();
            }
            mMapOverlaySection.setVisibility(GONE);

            // Restores the options control that selectMember hides, when the mapOptions feature is
            // enabled for any circle.
            if (Features.isEnabledForAnyCircle(mActivity, "mapOptions"))
            {
                findViewById(R.id.pillar_options).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPanelHidden()
    {
        // Clearing the selection means the next invalidatePanelState call takes the no-member
        // branch.
        MapMemberLauncher.clearSelection(mActivity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus)
        {
            // Registered on every focus gain and unregistered on every loss, so broadcasts are
            // only handled while focused.
            DensityUtils.registerReceiver(getContext(), mReceiver, ".MainMapManager.ACTION_SELECT_MEMBER", ".MainMapManager.ACTION_CLEAR_SELECTION");
            if (!mWindowAttached)
            {
                mWindowAttached = true;
                // Build the Profile from scratch
                boolean isMemberSelected = MapMemberLauncher.isMemberSelected();
                FamilyMember member = CircleManager.getInstance(mActivity).getMember(MapMemberLauncher.getSelectedMemberId());
                // A member chosen before the first focus gain is loaded here, because its
                // broadcast was not received.
                if (isMemberSelected && member != null)
                {
                    selectMember(member.getId());
                    invalidatePanelState(true);
                }
            }
            else
            {
                invalidatePanelState(false);
            }
        }
        else
        {
            DensityUtils.unregisterReceiver(getContext(), mReceiver);
            if (mProfileV2Adapter != null)
            {
                mProfileV2Adapter.setActive(false);
                mProfileV2Adapter.reset();
            }
        }
    }

    /**
     * An empty id triggers Preconditions.fail. Otherwise the member is loaded for the active
     * circle's id, and the overlay's history button and start banner are wired to that member.
     */
    private void selectMember(final String memberId)
    {
        if (!TextUtils.isEmpty(memberId))
        {
            final Circle circle = CircleManager.getInstance(mActivity).getActiveCircle();
            final String circleId = circle.getId();
            mProfileV2Adapter.loadMember(memberId, circleId);
            mFiredHistoryViewMetric = false;

            final ImageButton button = (ImageButton) mMapOverlaySection.findViewById(R.id.history_map_button);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    HistoryScreen.open(mActivity, circleId, memberId);
                }
            });

            final SharedPreferences sharedPreferences = getContext().getSharedPreferences("life360Prefs", NewBaseFragmentActivity.MODE_PRIVATE);
            final View startBanner = mMapOverlaySection.findViewById(R.id.start_banner);

            // The banner shows until the user closes it once; the preference defaults to true and
            // closing writes false with apply, which saves asynchronously.
            if (sharedPreferences.getBoolean("PREF_SHOW_START_BANNER", true))
            {
                TextView startOfHistory = ((TextView) mMapOverlaySection.findViewById(R.id.this_is_the_start_of_history));
                startOfHistory.setText(mActivity.getString(R.string.this_is_the_start_of_history, circle.getFamilyMember(memberId).getFirstName()));

                mMapOverlaySection.findViewById(R.id.banner_close).setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startBanner.setVisibility(View.GONE);
                        sharedPreferences.edit().putBoolean("PREF_SHOW_START_BANNER", false).apply();
                    }
                });
            }
            else
            {
                startBanner.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMapOverlaySection.getLayoutParams();
            // The overlay's bottom margin equals the resting panel height, so the overlay sits
            // just above the resting panel.
            layoutParams.bottomMargin = getRestingPanelHeight();
            mMapOverlaySection.setLayoutParams(layoutParams);
            mMapOverlaySection.setVisibility(VISIBLE);

            if (Features.isEnabledForAnyCircle(mActivity, "mapOptions"))
            {
                // The options control is hidden while a member is selected and restored when the
                // selection clears.
                findViewById(R.id.pillar_options).setVisibility(View.GONE);
            }
        }
        else
        {
            Preconditions.fail();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null intent or action is tolerated, and actions are matched by suffix.
            final String action = intent != null ? intent.getAction() : null;
            if (!TextUtils.isEmpty(action) && action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER"))
            {
                final String memberId = intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID");
                ProfilePanelLayout.this.selectMember(memberId);
            }
            // Runs for every broadcast. A clear-selection broadcast therefore hides the panel once
            // MapMemberLauncher reports no selection.
            ProfilePanelLayout.this.invalidatePanelState(true);
        }
    };

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Logs the metric on the first scroll gesture with a positive distanceY after each
        // selection.
        if (mFiredHistoryViewMetric == false && distanceY > 0)
        {
            Analytics.logEvent("history-viewed");
            mFiredHistoryViewMetric = true;
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    /*
     * Call this after the tag has changed to allow the profile to update the UI appropriately.
     */
    public void notifyProfileTagChange(String newTag, TransitDetailViewModel.TagMode mode)
    {
        // A missing adapter is reported to ErrorReporter instead of throwing; the two notify
        // methods below follow the same rule.
        if (mProfileV2Adapter != null)
        {
            mProfileV2Adapter.notifyTagChanged(newTag, mode);
        }
        else
        {
            ErrorReporter.report(new Throwable("Profile adapter null when tag has changed"));
        }
    }

    public void notifyPremiumPurchased()
    {
        if (mProfileV2Adapter != null)
        {
            mProfileV2Adapter.onPremiumPurchased();
        }
        else
        {
            ErrorReporter.report(new Throwable("Profile adapter null when premium purchased"));
        }
    }

    public void notifyHistoryPlaceNamed(Intent data)
    {
        if (mProfileV2Adapter != null)
        {
            mProfileV2Adapter.onHistoryPlaceNamed(data);
        }
        else
        {
            ErrorReporter.report(new Throwable("Profile adapter null place named"));
        }
    }
}
