/*
 * The main map screen. It hosts a MainMapFragment, a main toolbar with a navigation drawer, and a
 * profile toolbar and panels that take over when a family member is selected. Broadcasts whose
 * actions end in the suffixes from getActionListenerList arrive in invalidateData, which refreshes
 * badges, member selection, the rating prompt and the network banner. onCreate queues startup
 * dialogs in a DialogQueue and onResumeFragments shows them, passing firstResume only on the first
 * pass. onResume and onPause pair up: resume rechecks banners, toolbars and location permission
 * and subscribes to block-state updates, while pause dismisses the location dialog and drops that
 * subscription.
 */
package com.miritec.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belroria.android.c.R;
import com.miritec.android.storage.Prefs;
import com.miritec.android.storage.CircleNotificationStore;
import com.miritec.android.data.CircleDataManager;
import com.miritec.android.data.NetworkUtils;
import com.miritec.android.data.SessionManager;
import com.miritec.android.managers.AppStateManager;
import com.miritec.android.managers.UpgradeManager;
import com.miritec.android.managers.NotificationCenterHelper;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Features;
import com.miritec.android.models.gson.User;
import com.miritec.android.swrve.SwrveManager;
import com.miritec.android.swrve.SwrveConfig;
import com.miritec.android.ui.base.MainFragmentActivity;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.ui.emergencycontacts.HelpAlertActivity;
import com.miritec.android.ui.map.MainMapFragment;
import com.miritec.android.ui.map.MainMapManager;
import com.miritec.android.ui.map.pillar.PillarPanelLayout;
import com.miritec.android.ui.map.pillar.ProfilePanelLayout;
import com.miritec.android.ui.notification_center.NotificationCenterActivity;
import com.miritec.android.ui.onboarding.OnboardingProgressDialog;
import com.miritec.android.ui.views.NavigationBadgeDrawable;
import com.miritec.android.ui.views.NotificationBellDrawable;
import com.miritec.android.utils.Analytics;
import com.miritec.android.utils.BroadcastHelper;
import com.miritec.android.utils.CircleDialogs;
import com.miritec.android.utils.CirclePromptDialogs;
import com.miritec.android.utils.FeatureUtils;
import com.miritec.android.utils.KeyboardUtils;
import com.miritec.utils360.DialogQueue;

import java.util.List;

import rx.Subscription;

public class MainMapActivity extends NewBaseFragmentActivity 
{
	/**
	 * Intent extra keys read in onCreate: the canonical class name of a DialogFragment to show,
	 * its argument bundle, and a flag that queues the onboarding progress dialog instead of the
	 * user prompt.
	 */
	private static final String EXTRA_DIALOG_NAME = "MainMapActivity.EXTRA_DIALOG_NAME";
	private static final String EXTRA_DIALOG_BUNDLE ="MainMapActivity.EXTRA_DIALOG_BUNDLE";
	private static final String EXTRA_SHOW_PROGRESS_DIALOG = "MainMapActivity.EXTRA_SHOW_PROGRESS_DIALOG";

	public static volatile boolean isRunning = false;

	private Toolbar mainToolbar;
	private Toolbar profileToolbar;
	private View statusBarBackground;

	private NotificationBellDrawable notificationBellDrawable;
	private Drawable defaultNavigationIcon;
	private Drawable badgeNavigationIcon;
	private NavigationDrawerController navigationHelper;
	private ActionBarController actionBarHelper;
	private DialogQueue dialogQueue;
	private boolean firstResume;
	private View networkFailureBanner;
    /**
     * Set on the first rating attempt so invalidateData tries the rating prompt at most once per
     * activity instance.
     */
    private boolean rateDialogShown;
	private AlertDialog locationPermissionDialog;
	private PillarPanelLayout pillarPanel;
	private ProfilePanelLayout profilePanel;

	/**
	 * Time in milliseconds of the last accepted toolbar menu click. It starts at 0, so the first
	 * click is always accepted.
	 */
	private long lastClickTime = 0;

	// scroll offset of the profile panel
	float scrollProgress;

	/**
	 * Last block state seen; onBlockStateChanged compares against it so the toolbars are refreshed
	 * only when the state actually flips.
	 */
	boolean blockActive;
	/**
	 * Held from subscribeBlockState in onResume until unsubscribeCircles in onPause; a new one is
	 * assigned on each resume that subscribes.
	 */
	Subscription subscription;

	/**
	 * Attached to the profile toolbar's up arrow and menu in onCreate.
	 */
	private final View.OnClickListener navigationClickListener = new ProfileNavigationClickListener(this);

	private final Toolbar.OnMenuItemClickListener menuItemClickListener = new ProfileMenuItemClickListener(this);

	BackgroundTask.BackgroundTaskListener<FamilyMember> memberListener = new SelectedMemberListener(this);
   
	/**
	 * invalidateData matches incoming actions with endsWith against these same strings, so both
	 * lists must stay in step when an action is added or removed.
	 */
	@Override
	protected String[] getActionListenerList() {
		return new String[] {
				".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
				".CustomIntent.ACTION_FEATURE_FLAGS_UPDATED",
				".NotificationCenterManager.NOTIFICATION_UPDATE",
				".NotificationCenterManager.NOTIFICATIONS_MARKED_AS_READ",
				".MainMapManager.ACTION_SELECT_MEMBER",
				".MainMapManager.ACTION_CLEAR_SELECTION",
				".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
				".FamilyOverlay.ACTION_LOADED",
				".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE",
				".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED",
				".MessagingService.MESSAGING_UPDATE"
		};
	}

	@Override
	public int getLayout() {
		return R.layout.main_map_activity;
	}

	@Override
	protected void invalidateData(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		CircleDataManager cdm = CircleDataManager.getInstance(this);

		// check block until add
		if(SwrveConfig.isEnabled(SwrveConfig.Feature.BlockedUntilInviteEnabled)) {
			// The blocking screen opens only with exactly one circle, exactly one member in it and
			// no pending invites, for example 1 circle, 1 member, 0 invites. This check runs for
			// every received broadcast, not just one action.
			Circles circles = cdm.getCircles();
			if (circles != null && circles.size() == 1) {
				List<FamilyMember> members = circles.get(0).getFamilyMembers();
				if (members != null && members.size() == 1) {
					// the circle has only 1 member
					List invites = AppStateManager.getInstance(this).getInvites();
					if (invites == null || invites.size() == 0) {
						BlockedUntilInviteActivity.start(this);
					}
				}
			}
		}

		// invalidate notifications count
		if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH") ||
			action.endsWith(".NotificationCenterManager.NOTIFICATION_UPDATE") ||
			action.endsWith(".NotificationCenterManager.NOTIFICATIONS_MARKED_AS_READ")) {
			// Invalidating the options menu reruns onPrepareOptionsMenu, which resets item
			// visibility and starts another progress badge check.
			refreshNotificationBadge();
			supportInvalidateOptionsMenu();
		}

		if(action.endsWith(".MessagingService.MESSAGING_UPDATE")) {
			updateProgressBadge();
		}

		if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER")) {
			// A missing or empty member id is ignored, leaving the toolbars as they are.
			String memberId = intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID");

			// check valid memberId
			if (!TextUtils.isEmpty(memberId)) {
				selectMemberById(memberId);
			}
		} else if (action.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION")) {
			// Clearing only needs the toolbars swapped back; updateToolbarVisibility reads the
			// selection from MainMapManager.
			updateToolbarVisibility();
		}

		// run this if the rating dialog wasn't shown already
		if (!rateDialogShown && (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED") ||
				action.endsWith(".FamilyOverlay.ACTION_LOADED")) &&
				dialogQueue.isIdle()) {

			// don't show multiple rating dialogs
			rateDialogShown = true;

			// show this from the second start on
			if (Prefs.getInt(this, "rate_dialog_map_starts_count", 0) > 1) {
				// Reached only when the stored count is 2 or more. At 0 or 1 the flag is already
				// true, so this instance will not try again.
				SwrveManager.triggerRateDialog();
			}
		}

		// show/hide network error banner
		if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED") ||
				action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE")) {

			hideNetworkBanner();
		} else if (action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED")) {
			if (cdm.hasUpdateFailed()) {
				showNetworkBanner();
			}
		}
	}

	/**
	 * Back is consumed in priority order: open drawer, then selected member, then scrolled pillar
	 * panel, and only then the default. For a member shown on the map, a scrolled profile panel
	 * first returns to rest and a second press clears the selection. A member who is unknown or
	 * not on the map clears at once.
	 */
	@Override
	public void onBackPressed() {
		if (navigationHelper.isOpen()) {
			navigationHelper.close();

		} else if (MainMapManager.isMemberSelected()) {
			FamilyMember selected = CircleDataManager.getInstance(this).getMember(MainMapManager.getSelectedMemberId());

			// check scroll
			if (profilePanel.isScrolled() && selected != null && selected.showOnMap()) {
				profilePanel.scrollToRestingPosition();
			} else {
				MainMapManager.clearSelection(this);
			}
		} else if (pillarPanel.isScrolled()) {

			// check scroll
			pillarPanel.scrollToRestingPosition();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{   
        super.onCreate(savedInstanceState);

        // set up toolbar
		mainToolbar = (Toolbar) findViewById(R.id.toolbar);
		// Must run before getSupportActionBar below, which otherwise returns the action bar of a
		// different or no toolbar.
		setSupportActionBar(mainToolbar);

		// change status bar color
		if (Build.VERSION.SDK_INT < 21) {
			com.f.a.a_2 tintManager = new com.f.a.a_2(this);
			tintManager.a(getResources().getColor(R.color.grape_status_bar_tint));
			tintManager.a(true);
		}

		// set up action bar
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			// set up elevation
			float baseElevation = BroadcastHelper.dpToPx(this, 3);
			// 3 dp converted to pixels for the current density.
			actionBar.setElevation(baseElevation);

			// configure
			actionBar.a(true);
			actionBar.c(false);
            actionBar.d(1);

			// initialize helper
			actionBarHelper = new ActionBarController(this, actionBar);
		}

		// set up navigation helper
		navigationHelper = new NavigationDrawerController(this);
		// The navigation icon is read after attach, so defaultNavigationIcon captures whatever
		// icon the toolbar holds at this point; ProgressBadgeTask swaps between it and the badge
		// icon.
		navigationHelper.attach(mainToolbar);

        //grab references to drawable
        defaultNavigationIcon = mainToolbar.getNavigationIcon();
        // The badge icon must exist before updateProgressBadge, whose task may install it.
        badgeNavigationIcon = createNavigationIcon(this);

        //check once on creation
        updateProgressBadge();


        // initialize dialog queue
		dialogQueue = new DialogQueue(this);
		// Makes the first onResumeFragments pass true to dialogQueue.show; later resumes pass
		// false.
		firstResume = true;

		UpgradeManager stateManager = UpgradeManager.getInstance(this);
		if (stateManager.hasChange()) {
			UpgradeManager.ChangeType changeType = stateManager.getChangeType();
			// A change notice is queued only when a change is reported and its type is neither
			// null nor NO_CHANGE.
			if (changeType != null && changeType != UpgradeManager.ChangeType.NO_CHANGE) {
				com.miritec.android.ui.dialogs.ChangeNoticeDialog dialog = new com.miritec.android.ui.dialogs.ChangeNoticeDialog();
				dialog.setChangeType(changeType);
				dialogQueue.add(dialog);
			}
		}

		//Check if show progress dialog intent extra
		Bundle extras = getIntent().getExtras();

		//Add dialogs to queue
		FamilyMember me = CircleDataManager.getInstance(this).getCurrentMember();
		User user = SessionManager.getInstance(this).getUser();

		// Dialogs are added in this order: change notice, progress or user prompt, startup,
		// activity, circle prompt, then the resume prompt in onResumeFragments. The progress flag
		// wins, skipping the UserPromptDialog check entirely.
		if(extras != null && extras.getBoolean(EXTRA_SHOW_PROGRESS_DIALOG, false)){
			dialogQueue.add(OnboardingProgressDialog.newInstance());
		} else if(com.miritec.android.ui.dialogs.UserPromptDialog.shouldShow(this, user, me, System.currentTimeMillis())) {
			dialogQueue.add(com.miritec.android.ui.dialogs.UserPromptDialog.newInstance());
		}

		dialogQueue.add(com.miritec.android.ui.dialogs.StartupPromptDialog.create(this));

		dialogQueue.add(com.miritec.android.ui.dialogs.ActivityPromptDialog.create(this));

		if (NetworkUtils.hasFailedRequest(this)) {
			// With a failed request pending, it is retried and the circle prompt is not queued for
			// this creation.
			NetworkUtils.retryFailedRequest(this);
		}else{
			String activeCircleId = CircleDataManager.getInstance(this).getActiveCircleId();
			dialogQueue.add(CirclePromptDialogs.create(this, activeCircleId, System.currentTimeMillis()));
		}

		//Grab references to banner view
		networkFailureBanner = findViewById(R.id.network_failure_banner);

		//Trigger showing dialog fragment
		if (extras != null && extras.containsKey(EXTRA_DIALOG_NAME)) {
			// A dialog named in the extras is shown directly, outside the DialogQueue.
			String dialog = extras.getString(EXTRA_DIALOG_NAME);
			Bundle args = extras.getBundle(EXTRA_DIALOG_BUNDLE);

			showDialogFragment(dialog, args);
		}

		//Create mapFragment
		MainMapFragment gmf = new MainMapFragment();
		// The map fragment receives the same extras as the activity.
		gmf.setArguments(getIntent().getExtras());

		//Add mapFragment to view
		getSupportFragmentManager().beginTransaction()
				.add(R.id.map_fragment, gmf)
				.commit();

		// create location permission dialog
		locationPermissionDialog = createLocationPermissionDialog(this);

		// get status bar background view
		statusBarBackground = findViewById(R.id.status_bar_background);

		// set up profile toolbar
		profileToolbar = (Toolbar) findViewById(R.id.profile_toolbar);
		// The profile toolbar is optional in the layout. When it is absent,
		// updateToolbarVisibility returns early without changing anything.
		if (profileToolbar != null) {
			// set icon and listener
			profileToolbar.setNavigationIcon(R.drawable.arrow_up_white);
			profileToolbar.setNavigationOnClickListener(navigationClickListener);
			profileToolbar.setOnMenuItemClickListener(menuItemClickListener);
			profileToolbar.inflateMenu(R.menu.profile_menu);

			ViewCompat.setElevation(profileToolbar, BroadcastHelper.dpToPx(this, 3));
		}

		// get panels
		pillarPanel = (PillarPanelLayout) findViewById(R.id.pillar_panel);
		profilePanel = (ProfilePanelLayout) findViewById(R.id.profile_panel);

		// add listener to profile panel
		profilePanel.setOnScrollListener(new ProfileScrollListener(this));
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //load notification bell drawable
        if (notificationBellDrawable == null) {
            // Created once and reused each time the menu is rebuilt, so the same bell drawable
            // stays on the item.
            notificationBellDrawable = new NotificationBellDrawable(this);
        }

        getMenuInflater().inflate(R.menu.topbar_buttons, menu);

        MenuItem ncItem = menu.findItem(R.id.nc_item);
        if (ncItem != null) {
            ncItem.setIcon(notificationBellDrawable);
        }
        return true;
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
   
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;

		// The drawer toggle is not throttled. Only the other items go through the one-second check
		// below.
		if (item.getItemId() == android.R.id.home) {
			success = navigationHelper.onOptionsItemSelected(item);
		} else {
			// throttle button menu
			int itemId = item.getItemId();
			long clickTime = System.currentTimeMillis();

			// check for lastClickTime > systemClock (OS was restarted)
			if (clickTime < lastClickTime) {
				// For example, lastClickTime 9000 and clickTime 3000 sets lastClickTime to 2000,
				// giving diffMills 1000, which is not under 1000, so the click is accepted.
				lastClickTime = clickTime - 1000;
			}


			// For example, last accepted click at 5000: a click at 5600 gives 600 and is ignored
			// without updating lastClickTime; a click at 6200 gives 1200, is accepted and becomes
			// the new lastClickTime.
			long diffMills = clickTime - lastClickTime;

			// don't allow more than 1 click per second
			if(diffMills < 1000) {

				// dismiss popup window and do nothing
				success = super.onOptionsItemSelected(item);

			// throttle all button menu clicks except overflow action Bar item
			} else {
				lastClickTime = clickTime;

				if(itemId == R.id.alert_item) {
					Analytics.track("emergency-contacts-help-alert-button-click");
					HelpAlertActivity.start(MainMapActivity.this);
					success = true;

				} else if(itemId == R.id.nc_item) {
					NotificationCenterHelper helper = NotificationCenterHelper.getInstance(this);
					Analytics.track("notifications-enter", "notifications", helper.getUnreadCount(CircleDataManager.getInstance(this).getActiveCircleId()));
					NotificationCenterActivity.start(this);
					success = true;

				} else if (itemId == R.id.checkin_item) {
					Analytics.track("topbar-checkin");
					CircleDialogs.showCheckIn(this, getSupportFragmentManager(), null);
					success = true;

				} else {
					success = super.onOptionsItemSelected(item);
				}
			}
		}

		// return value
		return success;
	}

    @Override
    public void onPause() 
    {
        super.onPause();

        // Each helper's onPause pairs with its onResume call.
        navigationHelper.onPause();
        actionBarHelper.onPause();
	    hideLocationDialog();

	    // Drops the block-state subscription taken in onResume so updates stop arriving while
	    // paused.
	    unsubscribeCircles();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isCheckInShown = false;

        CircleDataManager cdm = CircleDataManager.getInstance(this);
        // The alert and bell items need a loaded active circle and an unrestricted feature set.
        // The check-in item needs only the circle.
        boolean hasCircle = cdm.isCircleLoaded() && cdm.getActiveCircle() != null;
        if(hasCircle && !FeatureUtils.isRestricted(this)) {
            isCheckInShown = true;
        }

        MenuItem alertItem = menu.findItem(R.id.alert_item);
        if(alertItem != null) {
            alertItem.setVisible(isCheckInShown);
        }
        MenuItem ncItem = menu.findItem(R.id.nc_item);
        if (ncItem != null) {
            ncItem.setVisible(isCheckInShown);
        }

        MenuItem checkinItem = menu.findItem(R.id.checkin_item);
        if(checkinItem != null) {
            checkinItem.setVisible(hasCircle);
            if (!isCheckInShown) {
                checkinItem.setIcon(null);
                // In the restricted case the check-in item loses its icon. 6 combines
                // SHOW_AS_ACTION_ALWAYS (2) and SHOW_AS_ACTION_WITH_TEXT (4), so it stays in the
                // bar shown as its title.
                MenuItemCompat.setShowAsAction(checkinItem, 6);
            }
        }

        updateProgressBadge();


        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        navigationHelper.onResume();
        actionBarHelper.onResume();
        
        // show any banners
	    CircleDataManager cdm = CircleDataManager.getInstance(this);
        // Rechecked on every resume because failure broadcasts may have arrived while paused.
        if (cdm.hasUpdateFailed()) {
        	showNetworkBanner();
        } else {
        	hideNetworkBanner();
        }
        
        //Update the notifications
        refreshNotificationBadge();
        updateToolbarVisibility();
        updateProgressBadge();

	    if(!KeyboardUtils.hasLocationPermission(this)) {
		    // Shown on every resume while permission is missing; onPause dismisses it, so it
		    // reappears on each return.
		    showLocationDialog();
	    }

		// Posted rather than run inline, so MapResumeTask executes after onResume returns.
		new Handler().post(new MapResumeTask(this));

	    // subscribeBlockState also sets blockActive from the session, so onBlockStateChanged
	    // compares against the state at resume time.
	    subscribeBlockState();
	    updateToolbarVisibility();
    }

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		// A resume prompt is added on every resume, not just the first.
		dialogQueue.add(com.miritec.android.ui.dialogs.ResumePromptDialog.create(this));
		dialogQueue.show(firstResume);

		firstResume = false;
	}

    @Override
    public void onStart()
    {
        super.onStart();
        Analytics.track("circletoforeground");
    }

	/**
	 * The title fades in over the first 30 dp of profile scroll. At density 2.0 that is 60 px:
	 * scrollProgress 30 gives 0.5 and alpha 127 (the cast truncates 127.5), while 90 is clamped to
	 * 1 and gives 255.
	 */
	final void updateTitleAlpha() {
		if (hasScrolled()) {

			// calculate alpha based on scroll
			float alphaProgress = scrollProgress / BroadcastHelper.dpToPx(this, 30);
			int alpha = (int) (Math.min(1.f, alphaProgress) * 255);
			profileToolbar.setTitleTextColor(Color.argb(alpha, 255, 255, 255));
		} else {

			// reset alpha
			profileToolbar.setTitleTextColor(Color.TRANSPARENT);
		}
	}

	private boolean hasScrolled() {
		return scrollProgress > 0.f;
	}

	/**
	 * There are three states. Blocked hides the main toolbar, profile toolbar and status bar
	 * background. A selected member makes the main toolbar INVISIBLE, keeping its space, and shows
	 * the profile toolbar. Otherwise the main toolbar shows and the profile toolbar is invisible.
	 */
	final void updateToolbarVisibility() {
		if (statusBarBackground == null || profileToolbar == null || mainToolbar == null) {
			return;
		}

		int statusBackgroundVisibility = View.VISIBLE;
		int profileVisibility = View.INVISIBLE;

		if (SessionManager.getInstance(this).isBlocked()) {
			profileVisibility = View.GONE;
			statusBackgroundVisibility = View.GONE;
            mainToolbar.setVisibility(View.GONE);
        } else if (MainMapManager.isMemberSelected()) {
			mainToolbar.setVisibility(View.INVISIBLE);
			profileVisibility = View.VISIBLE;
		} else {
			mainToolbar.setVisibility(View.VISIBLE);
		}

		statusBarBackground.setVisibility(statusBackgroundVisibility);
		profileToolbar.setVisibility(profileVisibility);
	}

	private void updateProgressBadge() {
		// With the flag off no task runs and the navigation icon is left as it is.
		if (SwrveConfig.isEnabled(SwrveConfig.Feature.ProgressTopBadgeEnable)) {
			new ProgressBadgeTask().execute();
		}
	}

    /**
     * Computes badge visibility on a background thread and swaps the toolbar navigation icon in
     * onPostExecute on the UI thread.
     */
    private class ProgressBadgeTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return computeBadgeVisibility(voids);
        }

        protected Boolean computeBadgeVisibility(Void... voids){
            int unreadNotifications;


            // A free circle with progress available forces a count of 1, so the badge always shows
            // regardless of real unread counts.
            boolean freeCircle = SwrveConfig.isEnabled(SwrveConfig.Feature.ProgressMenuEnable) && NetworkUtils.isProgressAvailable(MainMapActivity.this) && !NetworkUtils.isPremium(MainMapActivity.this);

            if (freeCircle) {
                unreadNotifications = 1;
            } else {
                //See if there are notifications to read.
                String circleId = CircleDataManager.getInstance(MainMapActivity.this).getActiveCircleId();
                unreadNotifications = 0;

                // Unread counts from both stores are summed for the active circle, for example 0 +
                // 2 = 2, which shows the badge. An empty circle id leaves 0 and restores the
                // default icon.
                if (!TextUtils.isEmpty(circleId)) {
                    unreadNotifications += NotificationCenterHelper.getInstance(MainMapActivity.this).getUnreadCount(circleId);
                    unreadNotifications += CircleNotificationStore.getInstance(MainMapActivity.this).getUnreadCount(circleId);
                }

            }

            boolean show = (unreadNotifications > 0);
            return show;
        }

        protected void applyNavigationIcon(Boolean show){
            if(show){
                // invalidateSelf makes the layered drawable redraw before it is set again, so a
                // badge already in place reflects its current state.
                badgeNavigationIcon.invalidateSelf();
                mainToolbar.setNavigationIcon(badgeNavigationIcon);
            }else{
                mainToolbar.setNavigationIcon(defaultNavigationIcon);
            }
        }

        @Override
        protected void onPostExecute(Boolean o) {
            applyNavigationIcon(o);
        }
    }

    private Drawable createNavigationIcon(Context context){

        //Create combined drawable
        Drawable[] drawables = new Drawable[] {
                context.getResources().getDrawable(R.drawable.drawer_image),
                new NavigationBadgeDrawable(context)
        };

        // Layers draw in array order, so the badge is painted over the drawer image.
        LayerDrawable ld = new LayerDrawable(drawables);
        return ld;
    }

	/**
	 * An unknown id does nothing. For a known member, toolbars are updated first, then the menu,
	 * title alpha and title; a missing first name becomes an empty title.
	 */
	private void selectMemberById(String memberId) {
		FamilyMember member = CircleDataManager.getInstance(this).getMember(memberId);

		if (member != null) {
			updateToolbarVisibility();
			updateMenuVisibility(member);
			updateTitleAlpha();

			// set title
			String first = member.firstName;
			profileToolbar.setTitle(!TextUtils.isEmpty(first) ? first : "");
		}
	}

	private void updateMenuVisibility(FamilyMember member) {
		if (member != null) {
			FamilyMember me = CircleDataManager.getInstance(this).getCurrentMember();
			// Self is decided by matching ids with the current member. With no current member,
			// nobody counts as self and remove-from-circle is hidden.
			boolean isSelf = me != null && TextUtils.equals(member.id, me.id);

			Menu menu = profileToolbar.getMenu();
			menu.findItem(R.id.action_edit_profile).setVisible(isSelf);
			menu.findItem(R.id.action_leave_circle).setVisible(isSelf);
			// Request check-in is offered for others with a smartphone who are not stale, or who
			// are stale but still shown on the map.
			menu.findItem(R.id.action_request_check_in).setVisible(!isSelf && member.hasSmartPhone() && (member.getState() != FamilyMember.State.STALE || member.showOnMap()));
			menu.findItem(R.id.action_call).setVisible(!isSelf && !TextUtils.isEmpty(member.getE164PhoneNumberString()));
            menu.findItem(R.id.action_remove_from_circle).setVisible(!isSelf && me != null && me.isAdmin);
		}
	}

	private void showDialogFragment(String dialog, Bundle args) {
		// Nothing is shown for an empty name, a failed instantiation or a class that is not a
		// DialogFragment. A null args bundle is set as is, and the dialog is shown without a tag.
		if (!TextUtils.isEmpty(dialog)) {
			Fragment dialogFragment = BroadcastHelper.instantiateFragment(dialog);

			if (dialogFragment != null && dialogFragment instanceof DialogFragment) {
				DialogFragment df = (DialogFragment) dialogFragment;

				df.setArguments(args);
				df.show(getSupportFragmentManager(), null);
			}
		}
	}

	// Main MapActivity intent
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, MainMapActivity.class);
		// NEW_TASK with CLEAR_TASK makes every start through this intent replace the whole task
		// with a fresh map screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	// Starts the main map
	public static void launch(Context context) {
		context.startActivity(createIntent(context));
	}

	// The main landing screen with a dialog above the map
	public static void showDialog(Context context, @SuppressWarnings("rawtypes") Class<? extends DialogFragment> dialogClass) {
		context.startActivity(createDialogIntent(context, dialogClass, null));
	}

	public static Intent createDialogIntent(Context context, @SuppressWarnings("rawtypes") Class<? extends DialogFragment> dialogClass, Bundle params) {
		Intent intent = createIntent(context);
		intent.putExtra(EXTRA_DIALOG_NAME, dialogClass.getCanonicalName());

		// The bundle is attached only when non-empty, so onCreate then reads null arguments for
		// the dialog.
		if (params != null && params.size() > 0) {
			intent.putExtra(EXTRA_DIALOG_BUNDLE, params);
		}

		return intent;
	}

	// Starts the given intent on top of the main map
	public static void startTaskWithIntent(Context context, Intent intent) {
		// Flags are added to the caller's intent itself. The map sits beneath it, so back from the
		// started screen returns to the map.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder.create(context)
				.addNextIntent(createIntent(context))
				.addNextIntent(intent)
				.startActivities();
	}

	// Starts the given activity on top of the main map
	public static void launchWithBackStack(Context context, @SuppressWarnings("rawtypes") Class<? extends android.support.v7.app.l> cls) {
		// Same back-stack pattern as startTaskWithIntent, built from a class instead of an intent.
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder.create(context)
				.addNextIntent(createIntent(context))
				.addNextIntent(intent)
				.startActivities();
	}

	// Starts the given fragment in a MainFragmentActivity on top of the main map
	@Deprecated
	public static void startFragmentWithBackStack(Context context, @SuppressWarnings("rawtypes") Class<? extends Fragment> dialogClass, Bundle params) {
		// Same back-stack pattern, with the fragment hosted by MainFragmentActivity.
		Intent intent = MainFragmentActivity.createIntent(context, dialogClass, params);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Intent mapIntent = createIntent(context);
		TaskStackBuilder.create(context)
				.addNextIntent(mapIntent)
				.addNextIntent(intent)
				.startActivities();
	}

	// Starts the main map showing the progress dialog
	public static void startWithProgressDialog(Context context){
		Intent i = MainMapActivity.createIntent(context);
		// onCreate reads this flag and queues OnboardingProgressDialog in place of the user
		// prompt.
		i.putExtra(EXTRA_SHOW_PROGRESS_DIALOG, true);

		context.startActivity(i);
	}

	/**
	 * Only records analytics when the active circle has unread notifications; it does not change
	 * any drawable or menu item.
	 */
	private void refreshNotificationBadge() {
		String circleId = CircleDataManager.getInstance(this).getActiveCircleId();
		if (!TextUtils.isEmpty(circleId)) {
			NotificationCenterHelper helper = NotificationCenterHelper.getInstance(this);
			int notificationCount = helper.getUnreadCount(circleId);
			if(notificationCount > 0){
				Analytics.track("notifications-session-new");
				Analytics.track(String.format("notifications-session-new", notificationCount));
			}
		}
	}

	public void onBlockStateChanged() {

		boolean blockStatus = SessionManager.getInstance(this).isBlocked();

		// Acts only on a real change. A switch to unblocked also records which feature group the
		// active circle belongs to before the toolbars are refreshed.
		if(blockActive != blockStatus) {
			blockActive = blockStatus;
			if(!blockActive) {
				String circleId = CircleDataManager.getInstance(this).getActiveCircleId();
				Analytics.track("block-activation-group-activated", "group", Features.getInstance(this).get("block-until-active-v2", circleId));
			}

			updateToolbarVisibility();
		}
	}

	public void showNetworkBanner() {
		// networkFailureBanner is looked up in onCreate, so these two toggles assume onCreate has
		// run.
		networkFailureBanner.setVisibility(View.VISIBLE);
	}

	public void hideNetworkBanner() {
		networkFailureBanner.setVisibility(View.GONE);
	}

	private AlertDialog createLocationPermissionDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.location_permission_off_dialog_title)
				.setMessage(R.string.location_permission_off_dialog_message)
				.setNegativeButton(R.string.not_now, null)
				.setPositiveButton(R.string.change, new LocationSettingsClickListener(this, context));
		return builder.create();
	}

	private void subscribeBlockState() {
		SessionManager sessionManager = SessionManager.getInstance(this);

		blockActive = sessionManager.isBlocked();
		// When a block state is known and the user is not blocked, no subscription is taken and
		// subscription keeps its previous value.
		if (sessionManager.hasBlockState() && !blockActive) {
			return;
		}

		CircleDataManager cdm = CircleDataManager.getInstance(this);

		subscription =
				cdm.getBlockStateUpdates().a(new BlockStateCallback(this))
						.subscribe(new BlockStateSubscriber(this));
	}

	private void unsubscribeCircles() {
		// Pausing without a live subscription, or after it has already ended, does nothing.
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
	}

	private void showLocationDialog() {
		if (locationPermissionDialog != null) {
			locationPermissionDialog.show();
		}
	}

	private void hideLocationDialog() {
		// Dismissed only while showing, so pausing with the dialog closed does nothing.
		if (locationPermissionDialog != null && locationPermissionDialog.isShowing()) {
			locationPermissionDialog.dismiss();
		}
	}
}
