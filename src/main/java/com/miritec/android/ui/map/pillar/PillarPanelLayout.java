/*
 * Sliding panel around the "pillar" RecyclerView list; it hides or rests depending on member
 * selection and on whether the session is blocked. onAttachedToWindow builds the list and adapter,
 * and window focus then drives everything else: gaining focus registers two broadcast receivers,
 * may subscribe to active-circle changes and refreshes the panel, while losing focus undoes all
 * three. Selection broadcasts recompute the panel state, and circle broadcasts refresh the
 * adapter. While the session is blocked, the resting height becomes the screen height minus a map
 * strip, and the subscription restores the normal height once the block lifts.
 */
package com.miritec.android.ui.map.pillar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.map.MapMemberLauncher;
import com.miritec.android.map.pillar.PillarAdapter;
import com.miritec.android.map.pillar.SlidingPanelLayout;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.utils360.stream.MemberChangeStream;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class PillarPanelLayout extends SlidingPanelLayout {


	private AppCompatActivity mActivity;
	/**
	 * Created in onAttachedToWindow; the receivers, the subscription and onWindowFocusChanged all
	 * call it, so they depend on attach having run first.
	 */
	PillarAdapter mPillarAdapter;
	private LinearLayoutManager mPillarLayoutManager;
	private RecyclerView mPillarRecyclerView;
	Disposable mBlockUntilActiveSubscription;
	/**
	 * Last blocked state seen, so the subscription reacts only when the state changes.
	 */
	boolean mIsBlockedUntilActive;

	/**
	 * Cleared whenever the active circle switches.
	 */
	private boolean mPillarViewMetricTriggered;

	private final BroadcastReceiver mMapSelectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			invalidatePanelState();
		}
	};

	private final BroadcastReceiver mPillarInvalidateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mPillarAdapter.invalidate();
			// Only a circle switch resets the flag; update and loaded broadcasts just refresh the
			// list.
			if (".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH".equals(intent.getAction())) {
				mPillarViewMetricTriggered = false;
			}
		}
	};

	public PillarPanelLayout(Context context) {
		super(context);
		init(context);
	}

	public PillarPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PillarPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * mActivity stays null when the context is not an AppCompatActivity, and the adapter is then
	 * built with null.
	 */
	private void init(Context context) {
		if (context instanceof AppCompatActivity) {
			mActivity = (AppCompatActivity) context;
		}
	}

	final void invalidatePanelState() {
		// For example, a blocked session always shows the resting panel, even while a member is
		// selected; the panel hides only for a selection in an unblocked session.
		boolean hasScroll = !SessionManager.getInstance(getContext()).isBlocked()
			&& MapMemberLauncher.isMemberSelected();
		if (hasScroll) {
			hide();
		} else {
			showResting();
		}
	}

	private void tryToSubscribeToBlockUntilActiveMode() {
		final Context context = getContext();
		final SessionManager session = SessionManager.getInstance(context);
		mIsBlockedUntilActive = session.isBlocked();
		// With an active circle and no block there is nothing to wait for, so no subscription is
		// made.
		if (CircleManager.getInstance(context).getActiveCircle() != null && !mIsBlockedUntilActive) {
			return;
		}
		//start listening to data manager changes
		mBlockUntilActiveSubscription = CircleManager.getInstance(context)
			.observeActiveCircle()
			.subscribe(new Consumer<MemberChangeStream.ApiResult<Circle>>() {
				@Override
				public void accept(MemberChangeStream.ApiResult<Circle> response) {
					SessionManager currentSession = SessionManager.getInstance(context);
					// Emissions that leave the blocked state unchanged neither refresh the list
					// nor change the height.
					if (currentSession.isBlocked() != mIsBlockedUntilActive) {
						mIsBlockedUntilActive = currentSession.isBlocked();
						mPillarAdapter.invalidate();
						if (mIsBlockedUntilActive) {
							Point real_size = new Point();
							((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
								getDefaultDisplay().getSize(real_size);
							// For example, a 1920 px tall screen and a 400 px dimension give a
							// 1520 px resting height, leaving a 400 px strip of map.
							setRestingPanelHeight(real_size.y - getResources().
								getDimensionPixelSize(R.dimen.grape_block_until_active_map_height));
						} else {
							setRestingPanelHeight(getResources().
								getDimensionPixelSize(R.dimen.grape_pillar_panel_height));
						}
					}
					// Once unblocked, listening stops; this also ends a subscription that began
					// only because no active circle existed.
					if (!mIsBlockedUntilActive) {
						mBlockUntilActiveSubscription.dispose();
					}
				}
			});
	}

	private void unsubscribeBlockUntilActiveMode() {
		// Guards against a subscription that was never made or was already disposed inside accept.
		if (mBlockUntilActiveSubscription != null && !mBlockUntilActiveSubscription.isDisposed()) {
			mBlockUntilActiveSubscription.dispose();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Context context = getContext();
		mPillarLayoutManager = new LinearLayoutManager(context);
		// Needs a child with the id pillar to be inflated by the time the view is attached.
		mPillarRecyclerView = (RecyclerView) findViewById(R.id.pillar);
		mPillarRecyclerView.setLayoutManager(mPillarLayoutManager);
		setScrollableView(mPillarRecyclerView);
		mPillarAdapter = new PillarAdapter(mActivity);
		mPillarRecyclerView.setAdapter(mPillarAdapter);
		// Applies the blocked height at once when the view attaches in an already blocked session,
		// before any subscription emits.
		if (SessionManager.getInstance(context).isBlocked()) {
			Point real_size = new Point();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay().getSize(real_size);
			setRestingPanelHeight(real_size.y - getResources().
				getDimensionPixelSize(R.dimen.grape_block_until_active_map_height));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			// Receivers are registered only while the window has focus and are unregistered when
			// it loses it.
			DensityUtils.registerReceiver(getContext(), mMapSelectionReceiver,
				new String[]{".MainMapManager.ACTION_SELECT_MEMBER",
				".MainMapManager.ACTION_CLEAR_SELECTION"});
			DensityUtils.registerReceiver(getContext(), mPillarInvalidateReceiver,
				new String[]{".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
				".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
				".FamilyOverlay.ACTION_LOADED"});
			tryToSubscribeToBlockUntilActiveMode();
			// Broadcasts sent while the window lacked focus were missed, so the list and panel
			// state are refreshed on regaining focus.
			mPillarAdapter.invalidate();
			invalidatePanelState();
		} else {
			DensityUtils.unregisterReceiver(getContext(), mMapSelectionReceiver);
			DensityUtils.unregisterReceiver(getContext(), mPillarInvalidateReceiver);
			unsubscribeBlockUntilActiveMode();

		}
	}

}
