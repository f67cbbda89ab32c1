/*
 * Runs the main map screen and supplies static helpers that open it. Most helpers build an intent
 * that clears the task and makes this activity its root, optionally with another activity stacked
 * above it or with extras for a dialog or a progress flag. onCreate wires the main and profile
 * toolbars, the navigation drawer, the pillar list and the profile panel. The map fragment is
 * added on a layout pass once the activity reports itself resumed. Listed broadcast actions reach
 * invalidateData, which routes them to member selection, toolbar swapping, pillar refresh, the
 * location progress overlay and logout. Selection state is read through MapMemberLauncher's static
 * calls, and in-app messages are requested only once the progress overlay is hidden.
 */
package com.miritec.android.shared.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.appsflyer.AppsFlyerLib;
import com.belroria.android.c.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.github.jinatonic.confetti.ConfettiManager;
import com.miritec.android.appboy.AttributeUpdaterService;
import com.miritec.android.appsflyer.ConversionListener;
import com.miritec.android.appsflyer.PaidAcqReporterService;
import com.miritec.android.appsflyer.model.AttributionData;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.core.services.UserService;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.data.EditProfileLauncher;
import com.miritec.android.location.InstantLocationService;
import com.miritec.android.map.MapIntents;
import com.miritec.android.map.MapMemberLauncher;
import com.miritec.android.map.controller.MapController;
import com.miritec.android.map.controller.MapControllerFactory;
import com.miritec.android.map.pillar.PillarAdapter;
import com.miritec.android.map.pillar.ProfilePanelLayout;
import com.miritec.android.map.pillar.SlidingPanelLayout;
import com.miritec.android.map.profile_v2.detail_2_0.TransitDetailViewModel;
import com.miritec.android.messaging.data.MessageStore;
import com.miritec.android.messaging.ui.MessageThreadActivity;
import com.miritec.android.places.checkin.RequestCheckinTask;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.base.LaunchUtils;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.ApiErrorTracker;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.CheckInLauncher;
import com.miritec.android.shared.utils.ConfettiUtils;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.EventTracker;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.views.BatteryDisplayView;
import com.miritec.android.shared.views.NavigationBadgeDrawable;
import com.miritec.koko.root.RootActivity;
import com.miritec.utils360.FirstTimeFlags;

public class MainMapActivity extends NewBaseFragmentActivity implements MapController.Host
{
    private static final String TAG = "MainMapActivity";

    //
    // Intent extras
    //
    private static final String EXTRA_DIALOG_NAME = "MainMapActivity.EXTRA_DIALOG_NAME";
    /**
     * Put only when createDialogIntent gets a non-empty bundle, so it is absent for null or
     * zero-entry args. No code in this class reads any of these extras directly; addMapFragment
     * hands the launch intent's whole extras bundle to the map fragment as its arguments.
     */
    private static final String EXTRA_DIALOG_BUNDLE = "MainMapActivity.EXTRA_DIALOG_BUNDLE";
    private static final String EXTRA_SHOW_PROGRESS_DIALOG = "MainMapActivity.EXTRA_SHOW_PROGRESS_DIALOG";

    /**
     * Attribute updating starts only when the "disableAppboyAttributesAndroidClient" flag is off
     * for every circle. Paid acquisition reporting also needs stored attribution data. Both
     * services get the application context, and the screen opens whether or not they start.
     */
    public static void startMainMap(Context context)
    {
        if (!Features.isEnabledForAnyCircle(context, "disableAppboyAttributesAndroidClient"))
        {
            AttributeUpdaterService.start(context.getApplicationContext());
            if (AttributionData.get(context) != null)
            {
                PaidAcqReporterService.startReporting(context.getApplicationContext());
            }
        }
        context.startActivity(createMainMapIntent(context));
    }

    /**
     * NEW_TASK with CLEAR_TASK finishes whatever the task already holds and makes this activity
     * its root. NEW_TASK also lets a non-activity context start it.
     */
    public static Intent createMainMapIntent(Context context)
    {
        Intent intent = new Intent(context, MainMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    // Main MapActivity intent
    public static Intent createIntent(Context context)
    {
        return createMainMapIntent(context);
    }

    /**
     * Same intent as startMainMap, but without starting the attribute or reporting services.
     */
    public static void launch(Context context)
    {
        context.startActivity(createIntent(context));
    }

    // Starts the given intent on top of the main map
    public static void launchWithIntent(Context context, Intent intent)
    {
        // This mutates the caller's intent. The back stack built below is map then target, so Back
        // from the target lands on a freshly cleared map.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder.create(context)
                        .addNextIntent(createIntent(context))
                        .addNextIntent(intent)
                        .startActivities();
    }

    public static Intent createRootIntent(Context context)
    {
        // Uses the same task-clearing flags as the map intent, but the root is RootActivity.
        Intent intent = new Intent(context, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Stores the dialog class by canonical name, so it is a string extra rather than a class. For
     * example, args with zero entries add no bundle extra at all.
     */
    public static Intent createDialogIntent(Context context, Class<? extends DialogFragment> dialog, Bundle args)
    {
        Intent i = createMainMapIntent(context);
        i.putExtra(EXTRA_DIALOG_NAME, dialog.getCanonicalName());
        if (args != null && args.size() > 0)
            i.putExtra(EXTRA_DIALOG_BUNDLE, args);
        return i;
    }

    public static void startWithBackStack(Context context, Class<? extends AppCompatActivity> activity)
    {
        Intent i = new Intent(context, activity);
        // SINGLE_TOP on the top activity, with the map below it as the task root from
        // createMainMapIntent.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder.create(context)
                        .addNextIntent(createMainMapIntent(context))
                        .addNextIntent(i)
                        .startActivities();
    }

    public static void startWithIntent(Context context, Intent intent)
    {
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The "koko" flag, enabled for any circle, picks RootActivity instead of this map as the
        // bottom of the stack. All other helpers here always put the map at the bottom.
        final Intent target = Features.isEnabledForAnyCircle(context, "koko")
                ? createRootIntent(context)
                : createMainMapIntent(context);

        TaskStackBuilder.create(context)
                        .addNextIntent(target)
                        .addNextIntent(intent)
                        .startActivities();
    }

    @Deprecated
    public static void startWithFragment(Context context, Class<? extends Fragment> fragment, Bundle args)
    {
        // The fragment is hosted in MainFragmentActivity, stacked above a cleared map task like
        // the other stack helpers.
        Intent i = MainFragmentActivity.createIntent(context, fragment, args);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder.create(context)
                        .addNextIntent(createMainMapIntent(context))
                        .addNextIntent(i)
                        .startActivities();
    }

    public static void startWithDialog(Context context, Class<? extends DialogFragment> fragment)
    {
        // Passes null args, so the intent carries only the dialog name.
        context.startActivity(createDialogIntent(context, fragment, null));
    }

    public static void startWithProgressDialog(Context context)
    {
        Intent i = createMainMapIntent(context);
        // The flag travels in the intent extras, which later become the map fragment's arguments.
        i.putExtra(EXTRA_SHOW_PROGRESS_DIALOG, true);
        context.startActivity(i);
    }

    /**
     * 5 * 60 * 1000 = 300000 ms. hasRecentLocation treats a last update older than this as stale.
     */
    protected static final long MAX_UPDATE_TIMEOUT_MS = 5 * 60 * 1000L;

    /**
     * Null until addMapFragment runs while resumed. takeSnapshot and the global layout listener
     * test it for null.
     */
    private MapIntents mapFragment;
    private MapController mapController;
    private NavigationDrawerHelper navigationDrawer;
    private SideMenuHelper sideMenu;
    private MapModeWidget mapModeWidget;
    private ConfettiManager confettiView;
    /**
     * Plain menu icon, captured after ic_menu is set. UnreadMessagesTask swaps between this and
     * badgeNavIcon.
     */
    private Drawable defaultNavIcon;
    private Drawable badgeNavIcon;
    private Toolbar toolbar;
    private Toolbar profileToolbar;
    private TextView toolbarMemberName;
    private View updateLocationButton;
    private BatteryDisplayView toolbarBatteryDisplay;
    private LinearLayout profileView;
    /**
     * Set to true in setupProfileToolbar. It selects the profile2 menu there, and in showMember it
     * gates the wifi banner and the first-view tracking.
     */
    private boolean profileTwoEnabled;
    /**
     * Mirrors the install-scoped first-time flag, so the first-view event is tracked once per
     * install.
     */
    private boolean profileViewedFirstTime;

    private ProfilePanelLayout profilePanel;

    private SlidingPanelLayout pillarPanel;
    private PillarAdapter pillarAdapter;
    /**
     * Time of the last options click that was acted on, used for the 1000 ms double-click guard.
     */
    private long lastOptionsClickTime = 0;
    /**
     * Non-null only while the rotation is running; stopUpdateAnimation uses it as the running
     * marker.
     */
    private Animation updateAnimation;

    private View memberStatusBanner;
    /**
     * Inflated lazily from progressViewStub the first time the overlay must be shown, and null
     * before that.
     */
    private View progressOverlay;
    private ViewStub progressViewStub;
    private PremiumInAppBillingManager premiumBillingManager;
    /**
     * Cached result of hasPremiumSku. It is recomputed on start, on circle switch and on feature
     * flag updates; a change seen in onStart notifies a visible profile panel.
     */
    private boolean premiumPurchased = false;

    private RelativeLayout rootLayout;

    @Override
    public int getLayout()
    {
        return R.layout.main_map_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created first because attach, resume, pause and the action handlers below all call it.
        mapController = MapControllerFactory.create(this, this);

        // setupActionBar must run before setupDrawer, which attaches the toolbar field that
        // setupActionBar assigns.
        setupActionBar();
        setupDrawer();
        mapController.attach(this);
        setupProfileToolbar();
        setupPillarPanel();

        final View rootView = findViewById(R.id.drawer_nav_root);
        // The listener stays registered until addMapFragment has produced a fragment, which needs
        // the activity resumed. Until then every layout pass tries again and also repeats the
        // confetti creation below.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                addMapFragment();
                if (mapFragment != null)
                {
                    // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only
                    // have the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }

                if (Features.isEnabledForActiveCircle(MainMapActivity.this, "confetti"))
                {
                    // The listener fires on a later layout pass, after rootLayout has been
                    // assigned below, so the confetti view has its parent.
                    confettiView = ConfettiUtils.createConfettiView(MainMapActivity.this, rootLayout);
                }
            }
        });

        progressViewStub = (ViewStub) findViewById(R.id.progress_overlay_viewstub);
        // Seeds the cached premium state that onStart compares against.
        premiumPurchased  = hasPremiumSku();
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

        setupMapModeWidget();
        // Unregistered in onDestroy.
        AppsFlyerLib.getInstance().registerConversionListener(this, new ConversionListener(this));
    }

    /**
     * Recreates the view on demand because onPause drops it.
     */
    private void playConfetti()
    {
        if (confettiView == null)
        {
            confettiView = ConfettiUtils.createConfettiView(this, rootLayout);
        }

        confettiView.animate();
    }

    /**
     * Premium means the active circle exists and has a non-empty SKU id; no active circle gives
     * false.
     */
    private boolean hasPremiumSku()
    {
        return CircleManager.getInstance(this).getActiveCircle() != null
                && !TextUtils.isEmpty(CircleManager.getInstance(this).getActiveCircle().getSkuId());
    }

    private void setupActionBar()
    {
        final Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar = mainToolbar;
        setSupportActionBar(mainToolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // 3 dp elevation, converted to pixels for this device's density.
            actionBar.setElevation((float) DensityUtils.dpToPx(this, 3));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
            // Called only when an action bar exists, because the method below uses it.
            updateActionBarForCircle();
        }
    }

    /**
     * Flag value 0 means the circle switcher lives in a side menu helper, which is created once
     * and then refreshed. Any other value drops the helper and shows the active circle's name as
     * the title. The method runs again on resume and on circle or flag broadcasts, so the mode can
     * change while the screen is open.
     */
    private void updateActionBarForCircle()
    {
        int sideMenuMode = Features.get(this, "sideMenuCircleSwitcher");

        final ActionBar actionBar = getSupportActionBar();
        if (sideMenuMode == 0)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            if (sideMenu == null)
            {
                sideMenu = new SideMenuHelper(this, actionBar);
            }
            sideMenu.refresh();
        }
        else
        {
            // dismiss side menu helper
            sideMenu = null;

            // show circle name on action bar
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);

            final Circle circle = CircleManager.getInstance(this).getActiveCircle();
            if (circle != null)
            {
                actionBar.setTitle(circle.getName());
                if (Features.isEnabledForActiveCircle(this, "realTimeLocationAdmin"))
                {
                    // Title colour turns white only when a circle exists and the
                    // "realTimeLocationAdmin" flag is on for it.
                    setTitleBarColor(Color.WHITE);
                }
            }
        }
    }

    private void setupDrawer()
    {
        // Needs the toolbar that setupActionBar assigned.
        navigationDrawer = new NavigationDrawerHelper(this);

        navigationDrawer.attachToolbar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        defaultNavIcon = toolbar.getNavigationIcon();
        // A layered drawable with the badge on top of the drawer image; refreshUnreadIcon then
        // picks which icon shows.
        badgeNavIcon = createDrawerIcon(this);
        refreshUnreadIcon();
    }

    private final View.OnClickListener actionBarUpdateListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            sendLocationUpdate("actionbar-update");
        }
    };

    private final View.OnClickListener profileBannerUpdateListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            sendLocationUpdate("profile-banner-update");
        }
    };

    /**
     * The back arrow of the profile toolbar; it clears the selection only if a member is selected.
     */
    private final View.OnClickListener profileHomeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (MapMemberLauncher.isMemberSelected())
            {
                MapMemberLauncher.clearSelection(MainMapActivity.this);
            }
        }
    };

    /**
     * The member is looked up from the current selection each time. If the lookup fails, false is
     * returned and the toolbar treats the item as unhandled.
     */
    private final Toolbar.OnMenuItemClickListener profileMenuItemListener = new Toolbar.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            // Find the selected member
            final FamilyMember member = CircleManager.getInstance(MainMapActivity.this).getMember(MapMemberLauncher.getSelectedMemberId());
            if (member == null) return false;

            switch (item.getItemId())
            {
                case R.id.action_request_check_in:
                {
                    Analytics.track("actionbar-requestcheckin");

                    // When a request is allowed but circle id, member id or first name is empty,
                    // nothing is sent, yet the item still counts as handled.
                    if (BatteryUtils.canRequestUpdate(MainMapActivity.this))
                    {
                        if (!TextUtils.isEmpty(member.circleId) &&
                            !TextUtils.isEmpty(member.id) &&
                            !TextUtils.isEmpty(member.firstName))
                        {
                            new RequestCheckinTask(MainMapActivity.this, member.circleId, member.id, member.firstName).execute(new String[0]);
                        }
                    }
                    else
                    {
                        CheckInLauncher.showUnavailableDialog(MainMapActivity.this);
                    }
                    return true;
                }

                case R.id.action_message:
                {
                    MessageThreadActivity.start(MainMapActivity.this, CircleManager.getInstance(MainMapActivity.this).getActiveCircleId(), MapMemberLauncher.getSelectedMemberId(), true);
                    return true;
                }

                case R.id.action_call:
                {
                    Analytics.track("actionbar-call");
                    Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + member.phoneNumber));
                    // The call starts only if CALL_PHONE is already granted. No permission request
                    // is made here, so without it the tap does nothing.
                    if (ActivityCompat.checkSelfPermission(MainMapActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                    {
                        startActivity(call);
                    }
                    return true;
                }

                case R.id.action_edit_profile:
                {
                    EditProfileLauncher.start(MainMapActivity.this);
                    return true;
                }

                // Leave and remove share one dialog; removeMemberCallback reports the outcome.
                case R.id.action_leave_circle:
                case R.id.action_remove_from_circle:
                {
                    final Circle circle = CircleManager.getInstance(MainMapActivity.this).getActiveCircle();
                    if (circle != null)
                    {
                        CheckInLauncher.showRemoveMemberDialog(MainMapActivity.this, circle, member, removeMemberCallback);
                    }
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * On success, the event name depends on whether the removed member is the signed-in user:
     * leaving versus deleting someone. A null member tracks nothing, and errors show the
     * exception's localized message.
     */
    private BackgroundTask.BackgroundTaskCallback<FamilyMember> removeMemberCallback = new BackgroundTask.BackgroundTaskCallback<FamilyMember>()
    {
        @Override
        public void onBackgroundTaskResult(FamilyMember member)
        {
            onMemberRemoved(member);
        }

        public void onMemberRemoved(FamilyMember member)
        {
            if (member != null)
            {
                Analytics.track(TextUtils.equals(SessionManager.getInstance(MainMapActivity.this).getUserId(), member.id) ?
                        "profile-circle-leave-done" : "profile-circle-deletefm");
            }
        }

        @Override
        public void onBackgroundTaskError(Exception e)
        {
            Toast.makeText(MainMapActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onBackgroundTaskCancelled()
        {
        }
    };

    /**
     * If the layout has no profile toolbar, profileView and updateLocationButton stay null, which
     * is why showMember checks profileView.
     */
    private void setupProfileToolbar()
    {
        profileTwoEnabled = true;
        profileViewedFirstTime = FirstTimeFlags.getInstance(this).isSet("PROFILE2_VIEWED_FIRST_TIME", FirstTimeFlags.Scope.INSTALL);
        profileToolbar = (Toolbar) findViewById(R.id.profile_toolbar);

        if (profileToolbar != null)
        {
            profileToolbar.setNavigationIcon(R.drawable.ic_back);
            profileToolbar.setNavigationOnClickListener(profileHomeClickListener);
            profileToolbar.setOnMenuItemClickListener(profileMenuItemListener);

            if (profileTwoEnabled)
            {
                profileToolbar.inflateMenu(R.menu.profile2_menu);
            }
            else
            {
                profileToolbar.inflateMenu(R.menu.profile_menu);
            }

            final Toolbar.LayoutParams titleLayoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);

            // Inflated against the toolbar for its layout params but not attached, then added
            // below with wrap-content toolbar params.
            profileView = (LinearLayout) getLayoutInflater().inflate(R.layout.profile_view, profileToolbar, false);
            toolbarMemberName = (TextView) profileView.findViewById(R.id.toolbar_member_name);
            toolbarBatteryDisplay = (BatteryDisplayView) profileView.findViewById(R.id.toolbar_battery_display);

            final MenuItem updateItem = profileToolbar.getMenu().findItem(R.id.action_update_location);
            // Replacing the item with an action view gives startUpdateAnimation a real view to
            // rotate.
            updateItem.setActionView(R.layout.action_update_location);
            updateLocationButton = updateItem.getActionView();
            updateLocationButton.setOnClickListener(actionBarUpdateListener);

            profileToolbar.addView(profileView, titleLayoutParams);
            ViewCompat.setElevation(profileToolbar, DensityUtils.dpToPx(this, 3));
        }

        profilePanel = (ProfilePanelLayout) findViewById(R.id.profile_panel);

        memberStatusBanner = findViewById(R.id.member_status_banner);
    }

    /**
     * The chosen map mode is forwarded to the map fragment's member launcher. Visibility follows
     * the "mapOptions" flag for any circle.
     */
    private void setupMapModeWidget()
    {
        mapModeWidget = (MapModeWidget) findViewById(R.id.pillar_options);
        if (mapModeWidget != null)
        {
            mapModeWidget.setMapOptionsClickListener(new MapModeWidget.MapOptionsClickListener()
            {
                @Override
                public void onMapOptionSelected(MapModeWidget widget, int mode)
                {
                    // This reads mapFragment when the option is picked, which depends on
                    // addMapFragment having run.
                    MapMemberLauncher launcher = mapFragment.getMemberLauncher();
                    launcher.setMapMode(mode);
                }
            });

            // set visibility for the map option widget on the main pillar
            if (Features.isEnabledForAnyCircle(this, "mapOptions"))
            {
                mapModeWidget.setVisibility(View.VISIBLE);
            }
            else
            {
                mapModeWidget.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs at most once, because a non-null mapFragment blocks later calls, and only while the
     * activity reports itself resumed. prepareMap is called before the fragment exists. The enter
     * animation is a fade-in and the exit animation is 0, meaning none.
     */
    private void addMapFragment()
    {
        if (isRezumed() && mapFragment == null)
        {
            mapController.prepareMap();
            mapFragment = new MapIntents();
            mapFragment.setArguments(getIntent().getExtras());
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_in, 0);
            transaction.replace(R.id.map_fragment, mapFragment).commit();
        }
    }

    private void setupPillarPanel()
    {
        pillarPanel = (SlidingPanelLayout) findViewById(R.id.pillar_panel);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        final RecyclerView pillar = (RecyclerView) findViewById(R.id.pillar);
        pillar.setLayoutManager(layoutManager);

        // setup panel to use scrolled view for side gesture
        pillarPanel.setScrollableView(pillar);

        // set member item adapter to recycler view
        pillarAdapter = new PillarAdapter(this);
        pillar.setAdapter(pillarAdapter);
    }

    /**
     * Does nothing without a selected member. The analytics tag is tracked only when the battery
     * check allows a request. The spinner then runs until an "instantlocationservice.updated"
     * broadcast names the selected member, or until updateLocateButton finds that member no longer
     * locating.
     */
    private void sendLocationUpdate(String analyticsTag)
    {
        if (MapMemberLauncher.isMemberSelected())
        {
            if (BatteryUtils.canRequestUpdate(this))
            {
                Analytics.track(analyticsTag);
                // start animation and send update
                startUpdateAnimation();
                InstantLocationService.requestLocation(this, MapMemberLauncher.getSelectedMemberId(), CircleManager.getInstance(this).getActiveCircleId());
            }
            else
            {
                CheckInLauncher.showUnavailableDialog(this);
            }
        }
    }

    private void startUpdateAnimation()
    {
        // Rotates about the view's centre (0.5 of its own size on both axes). Ending at 359 rather
        // than 360 means the last frame differs from the first when the animation repeats.
        updateAnimation = new RotateAnimation(0, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn per 1000 ms at constant speed, repeated until cleared; each call replaces
        // any earlier animation.
        updateAnimation.setDuration(1000);
        updateAnimation.setInterpolator(new LinearInterpolator());
        updateAnimation.setRepeatCount(Animation.INFINITE);
        updateLocationButton.startAnimation(updateAnimation);
    }

    private void stopUpdateAnimation()
    {
        if (updateAnimation != null)
        {
            updateLocationButton.clearAnimation();
            updateAnimation = null;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // refresh the pillar data
        if (pillarAdapter != null)
        {
            // Reloads pillar data on every start, including a return from another screen.
            pillarAdapter.invalidate();
        }

        boolean newPremiumValue = hasPremiumSku();
        // For example, a circle that gained a SKU while away flips the cache from false to true,
        // and an open profile panel is told about the purchase.
        if (newPremiumValue != premiumPurchased)
        {
            premiumPurchased = newPremiumValue;
            if (profilePanel != null && !profilePanel.isHidden())
            {
                profilePanel.notifyPremiumPurchased();
            }
        }

        Analytics.track("circletoforeground");
        Analytics.trackWithParams("circletoforeground");
    }

    @Override
    public void onDestroy()
    {
        // The controller is torn down before the base class runs its own destroy.
        mapController.destroy();
        AppsFlyerLib.getInstance().unregisterConversionListener();
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The side menu helper exists only in side-menu mode, hence the null check.
        navigationDrawer.resume();
        if (sideMenu != null)
        {
            sideMenu.resume();
        }
        updateActionBarForCircle();
        mapController.resume();
        refreshUnreadIcon();

        final Handler handler = new Handler();
        // The posted runnable runs after the current message, once resume has finished. It then
        // shows the selected member's profile, or otherwise resets the toolbars. The direct calls
        // below set the toolbars right away so they are correct before that.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (MapMemberLauncher.isMemberSelected())
                {
                    showMember(MapMemberLauncher.getSelectedMemberId());
                }
                else
                {
                    updateToolbarMode();
                }
            }
        });

        updateToolbarMode();
        updateLocateButton();
        updatePillarPanel();
        // If no progress overlay ends up shown, an in-app message is requested.
        onProgressStateChanged(updateProgressOverlay());
    }

    @Override
    public void onResumeFragments()
    {
        super.onResumeFragments();
        mapController.resumeFragments();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        navigationDrawer.pause();
        if (sideMenu != null)
        {
            sideMenu.pause();
        }
        mapController.pause();
        // Dropped here and recreated lazily by playConfetti or by the layout listener.
        confettiView = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.topbar_buttons, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        CircleManager cm = CircleManager.getInstance(this);
        // Check-in needs both manager permission and an active circle.
        boolean allowCheckin = cm.isCheckInAllowed() && cm.getActiveCircle() != null;

        MenuItem checkinItem = menu.findItem(R.id.checkin_item);
        if (checkinItem != null)
        {
            checkinItem.setVisible(allowCheckin);
            // The icon is cleared so the item shows its text, and it is always in the bar.
            checkinItem.setIcon(null);
            MenuItemCompat.setShowAsAction(checkinItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Also called from here so the badge is rechecked whenever the menu is invalidated.
        refreshUnreadIcon();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        if (item.getItemId() == android.R.id.home)
        {
            // Home, the drawer button, skips the double-click guard.
            result = navigationDrawer.onOptionsItemSelected(item);
        }
        else
        {
            final int id = item.getItemId();

            final long clickTime = System.currentTimeMillis();
            // If the clock moved backwards, the last time becomes clickTime - 1000, so the gap is
            // exactly 1000, not under it, and this click is accepted. For example, last = 50000
            // with a clock reset to 20000 sets last to 19000.
            if (clickTime < lastOptionsClickTime)
                lastOptionsClickTime = clickTime - 1000;
            // A click 600 ms after an accepted one (10000 then 10600) goes to the base class
            // instead of starting check-in again.
            if (clickTime - lastOptionsClickTime < 1000)
            {
                // Ignore menu item errant double-clicks
                result = super.onOptionsItemSelected(item);
            }
            else
            {
                lastOptionsClickTime = clickTime;

                if (id == R.id.checkin_item)
                {
                    Analytics.track("topbar-checkin");
                    CheckInLauncher.startCheckIn(this, null);
                    result = true;
                }
                else
                {
                    result = super.onOptionsItemSelected(item);
                }
            }
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The base class handles the result first, then the map controller.
        mapController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed()
    {
        // Back handling goes in order: close the drawer, then handle a selected member, then pull
        // back a scrolled pillar, and only then the default.
        if (navigationDrawer.isDrawerOpen())
        {
            navigationDrawer.closeDrawer();
        }
        else if (MapMemberLauncher.isMemberSelected())
        {
            // If the panel is scrolled back a bit, bring it forward and end here. Second
            // back press will de-select the member.
            final FamilyMember member = CircleManager.getInstance(this).getMember(MapMemberLauncher.getSelectedMemberId());
            // If the member is null or hidden from the map, one press clears the selection
            // straight away.
            if (profilePanel.isScrolled() && member != null && member.showOnMap())
            {
                profilePanel.scrollToRestingPosition();
            }
            else
            {
                MapMemberLauncher.clearSelection(this);
            }
        }
        else if (pillarPanel.isScrolled())
        {
            pillarPanel.scrollToRestingPosition();
        }
        else
        {
            super.onBackPressed();
        }
    }


    @Override
    protected String[] getActionListenerList()
    {
        // invalidateData matches incoming actions with endsWith, so only these suffixes matter,
        // not any prefix in front of them.
        final String[] actions = {
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH",
                ".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED",
                ".MainMapManager.ACTION_SELECT_MEMBER",
                ".MainMapManager.ACTION_CLEAR_SELECTION",
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED",
                ".FamilyOverlay.ACTION_LOADED",
                ".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE",
                ".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED",
                ".MessagingService.MESSAGING_UPDATE",
                ".instantlocationservice.updated",
                ".Life360BaseApplication.ACTION_USER_UNAUTHORIZED"
        };

        return actions;
    }

    /**
     * A null intent is ignored. Each check below uses endsWith on the action, and one action can
     * match several blocks. A circle switch, for example, recomputes premium, invalidates the
     * menu, refreshes the pillar and the action bar, and updates the progress overlay.
     */
    @Override
    protected void invalidateData(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH"))
            {
                premiumPurchased = hasPremiumSku();

                // when user switches the circle, invalidate the options menu
                supportInvalidateOptionsMenu();
            }

            if (action.endsWith(".MessagingService.MESSAGING_UPDATE"))
            {
                refreshUnreadIcon();
            }

            // When logout happens, the rest of this routing is skipped for that intent. An
            // unauthorized action that does not lead to logout falls into the else branch like any
            // other action.
            if (intent.getAction().endsWith(".Life360BaseApplication.ACTION_USER_UNAUTHORIZED") &&
                ApiErrorTracker.shouldLogoutUnauthorized(this) &&
                !Features.isEnabledForAnyCircle(this, "disableLogoutUnauthorizedUser"))
            {
                logoutUnauthorizedUser();
            }
            else
            {
                if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER"))
                {
                    // show profile for selected member
                    final String memberId = intent.getStringExtra(".CustomIntent.EXTRA_MEMBER_ID");
                    // An empty or missing member id shows nothing.
                    if (!TextUtils.isEmpty(memberId))
                    {
                        showMember(memberId);
                        // Confetti needs three things: the "confetti" flag on the active circle,
                        // the in-app goodies preference (default true) and a selection that came
                        // from the pillar.
                        if (Features.isEnabledForActiveCircle(this, "confetti")
                                && getSharedPreferences("life360Prefs", MODE_PRIVATE).getBoolean("pref_in_app_goodies", true)
                                && intent.getBooleanExtra(".CustomIntent.EXTRA_FROM_PILLAR", false))
                        {
                            playConfetti();
                        }
                    }
                }
                else
                if (action.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION"))
                {
                    updateToolbarMode();
                }

                // The map controller sees every action first; the local handler then runs for any
                // non-empty action.
                mapController.handleAction(action);
                if (!TextUtils.isEmpty(action))
                {
                    handleAction(action);
                }

                if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH") ||
                    action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED") ||
                    action.endsWith(".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED"))
                {
                    updateActionBarForCircle();
                }

                if (action.endsWith(".instantlocationservice.updated"))
                {
                    if (intent.hasExtra(".instantlocationservice.updated.userId"))
                    {
                        final String userId = intent.getStringExtra(".instantlocationservice.updated.userId");
                        // The spinner stops only when the update names the selected member,
                        // compared ignoring case.
                        if (!TextUtils.isEmpty(userId) && userId.equalsIgnoreCase(MapMemberLauncher.getSelectedMemberId()))
                        {
                            stopUpdateAnimation();
                        }
                    }
                }

                if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED") ||
                    action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE") ||
                    action.endsWith(".FamilyOverlay.ACTION_LOADED") ||
                    action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED") ||
                    action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH"))
                {
                    onProgressStateChanged(updateProgressOverlay());
                }
            }
        }
    }

    @Override
    public boolean shouldShowInAppMessage()
    {
        // In-app messages are held back while the progress overlay is visible, while a member is
        // selected or while the map controller has pending dialogs.
        final boolean progressShown = progressOverlay != null && progressOverlay.getVisibility() == View.VISIBLE;
        Logger.debug(TAG, "Show in-app Message? progress shown = " + progressShown + " selected = " + MapMemberLauncher.isMemberSelected() + " has pending dialogs = " + mapController.hasPendingDialogs());
        return !progressShown && !MapMemberLauncher.isMemberSelected() && !mapController.hasPendingDialogs();
    }

    private void onProgressStateChanged(boolean shown)
    {
        // Only the hidden state leads to a request; becoming shown does nothing further.
        Logger.debug(TAG, "Progress state changed: " + shown);
        if (!shown)
        {
            // progress is no longer shown - activate in-app messages
            showInAppMessage();
        }
    }

    private void showInAppMessage()
    {
        Logger.debug(TAG, "Checking for in-app message dialogs in Appboy");
        final AppboyInAppMessageManager manager = AppboyInAppMessageManager.getInstance();
        // The manager reports whether a message was actually displayed; here that result is only
        // logged.
        if (manager.requestDisplayInAppMessage())
        {
            Logger.debug(TAG, "Next in-app message from Appboy is being displayed.");
        }
    }

    /**
     * The overlay is shown when no recent location exists and hidden otherwise. The return value
     * says whether it is visible after the call. When the stub is missing and nothing was
     * inflated, the overlay cannot be shown and false is returned.
     */
    private boolean updateProgressOverlay()
    {
        boolean shouldShowProgress = !hasRecentLocation(this);
        boolean isProgressShown = progressOverlay != null && progressOverlay.getVisibility() == View.VISIBLE;

        if (shouldShowProgress != isProgressShown)
        {
            isProgressShown = shouldShowProgress;

            if (shouldShowProgress)
            {
                if (progressOverlay == null && progressViewStub != null)
                {
                    // A ViewStub inflates only once, so the inflated view is kept in
                    // progressOverlay and reused.
                    progressOverlay = progressViewStub.inflate();
                    ViewCompat.setElevation(progressOverlay, DensityUtils.dpToPx(this, 4));
                }

                if (progressOverlay != null)
                {
                    progressOverlay.setVisibility(View.VISIBLE);
                }
                else
                {
                    isProgressShown = false;
                }
            }
            else
            {
                // Reaching here means isProgressShown was true, which requires progressOverlay to
                // be non-null.
                progressOverlay.setVisibility(View.GONE);
                isProgressShown = false;
            }
        }

        return isProgressShown;
    }

    public static boolean hasRecentLocation(Context context)
    {
        CircleManager cm = CircleManager.getInstance(context);
        // With now = 1,000,000 the threshold is 700,000. A last update at 650,000 is then stale
        // unless the manager reports fresh data.
        long timeThreshold = System.currentTimeMillis() - MAX_UPDATE_TIMEOUT_MS;
        return cm.getLastUpdateTime() >= timeThreshold || cm.hasFreshData();
    }

    /**
     * The button shows only for another member who shares location and is not disconnected. The
     * spinner follows whether InstantLocationService says that member is locating. With no
     * selection, the button is hidden but the animation state is left alone.
     */
    private void updateLocateButton()
    {
        boolean visible = false;

        if (MapMemberLauncher.isMemberSelected())
        {
            CircleManager circleMngr = CircleManager.getInstance(MainMapActivity.this);
            FamilyMember member = circleMngr.getMember(MapMemberLauncher.getSelectedMemberId());

            if (member != null)
            {
                boolean isMine = false;
                if (circleMngr.getCurrentMember() != null)
                {
                    isMine = TextUtils.equals(circleMngr.getCurrentMember().id, member.id);
                }

                // enable only if other member
                if (!isMine)
                {
                    visible = member.features.shareLocation && !member.issues.disconnected;
                }

                if (InstantLocationService.isMemberLocating(member.id))
                {
                    startUpdateAnimation();
                }
                else
                {
                    stopUpdateAnimation();
                }
            }
        }

        updateLocationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void handleAction(final String action)
    {
        // Selection changes only move the pillar panel.
        if (action.endsWith(".MainMapManager.ACTION_SELECT_MEMBER") ||
            action.endsWith(".MainMapManager.ACTION_CLEAR_SELECTION"))
        {
            updatePillarPanel();
        }
        else
        {
            if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH") ||
                action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED") ||
                action.endsWith(".FamilyOverlay.ACTION_LOADED"))
            {
                // A circle switch always reloads the pillar; an update or load reloads it only if
                // the adapter has no data yet.
                if (!pillarAdapter.isInitialized() || action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH"))
                    pillarAdapter.invalidate();
            }
            else
            if (action.endsWith(".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED"))
            {
                premiumPurchased = hasPremiumSku();
                pillarAdapter.invalidate();
            }
        }
    }

    private void updatePillarPanel()
    {
        final boolean noMemberSelected = !MapMemberLauncher.isMemberSelected();
        final boolean isPillarShown = !pillarPanel.isHidden();

        // With no selection, a hidden pillar comes back to its resting position; with a selection,
        // a visible pillar is hidden.
        if (noMemberSelected && !isPillarShown)
        {
            pillarPanel.showResting();
        }
        else
        if (!noMemberSelected && isPillarShown)
        {
            pillarPanel.hide();
        }

        if (noMemberSelected)
        {
            // The status banner belongs to a selected member, so it goes away with the selection.
            memberStatusBanner.setVisibility(View.GONE);
        }
    }

    private Drawable createDrawerIcon(Context context)
    {
        // Layer order matters: the badge is drawn over the drawer image.
        final Drawable[] layers = new Drawable[2];
        layers[0] =  context.getResources().getDrawable(R.drawable.drawer_image);
        layers[1] = new NavigationBadgeDrawable(context);

        return new LayerDrawable(layers);
    }

    private void refreshUnreadIcon()
    {
        // An AsyncTask instance runs only once, so each refresh makes a new one.
        new UnreadMessagesTask().execute();
    }

    private class UnreadMessagesTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Uses the active circle id; an empty id means no badge.
            String me = CircleManager.getInstance(MainMapActivity.this).getActiveCircleId();
            return !TextUtils.isEmpty(me) && MessageStore.getInstance(MainMapActivity.this).getUnreadCount(me) > 0;
        }

        /**
         * Runs on the main thread, where the toolbar icon may be changed.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            updateNavigationIcon(result);
        }

        protected void updateNavigationIcon(Boolean showIcon)
        {
            if (showIcon)
            {
                // invalidateSelf makes the badge redraw before it is set as the icon.
                badgeNavIcon.invalidateSelf();
                toolbar.setNavigationIcon(badgeNavIcon);
            }
            else
            {
                toolbar.setNavigationIcon(defaultNavIcon);
            }
        }
    }

    @Override
    public void hideStatusBanner()
    {
        // Only changes visibility when the banner is not already gone.
        if (memberStatusBanner.getVisibility() != View.GONE)
        {
            memberStatusBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if the member is not in the circle manager. The battery view replaces the plain
     * title only when the battery display is enabled for that member's level and the custom
     * profile view exists.
     */
    private void showMember(final String memberId)
    {
        final FamilyMember member = CircleManager.getInstance(this).getMember(memberId);
        if (member != null)
        {
            updateLocateButton();
            updateToolbarMode();
            updateMemberMenu(member);

            float value = BatteryDisplayView.getBatteryLevelForMember(this, member);
            if (BatteryDisplayView.isBatteryPillarDisplayEnabled(this, member, value) && profileView != null)
            {
                profileToolbar.setTitle(null);
                profileView.setVisibility(View.VISIBLE);
                toolbarMemberName.setText(member.firstName);
                toolbarBatteryDisplay.setFamilyMember(member);
            }
            else
            {
                if (profileView != null)
                {
                    profileView.setVisibility(View.GONE);
                }
                profileToolbar.setTitle(member.firstName);
            }

            if (profileTwoEnabled)
            {
                // The wifi warning needs all of these: no network-failure banner already shown, a
                // member other than me, location sharing on, not disconnected, and wifi reported
                // off.
                final boolean isMe = memberId.equals(SessionManager.getInstance(this).getUserId());

                // show "Wifi turned off" warning
                if (!mapController.isBannerShown("NETWORK_FAIL_BANNER") &&
                        !isMe &&
                        member.features.shareLocation &&
                        !member.issues.disconnected &&
                        !member.getWifiState())
                {
                    // Clears any earlier click handler, so tapping this warning does nothing.
                    memberStatusBanner.setOnClickListener(null);
                    showBanner(getString(R.string.wifi_off_warning));
                }

                if (!profileViewedFirstTime)
                {
                    Analytics.track("profile-two-first-viewed");
                    profileViewedFirstTime = true;
                    // Stored so the first-view event is not tracked again on a later start.
                    FirstTimeFlags.getInstance(this).set("PROFILE2_VIEWED_FIRST_TIME");
                }
            }
        }
    }

    /**
     * The slide-in runs for 1000 ms, overriding the resource's duration. The banner is made
     * visible when the animation starts so it is seen sliding, and it stays visible afterwards.
     */
    private void showBanner(String text)
    {
        final int highlightColor = getResources().getColor(R.color.warning_background_orange);
        memberStatusBanner.setBackgroundColor(highlightColor);

        final TextView message = (TextView) memberStatusBanner.findViewById(R.id.member_banner_text);
        message.setText(text);

        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);

        slideIn.setDuration(1000);
        slideIn.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                memberStatusBanner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                memberStatusBanner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        memberStatusBanner.startAnimation(slideIn);
    }

    private void updateMemberMenu(FamilyMember selected)
    {
        if (selected != null)
        {
            FamilyMember me = CircleManager.getInstance(this).getCurrentMember();
            // showOptions is true only when the selected member is the signed-in member; with no
            // current member it is false.
            boolean showOptions = me != null && TextUtils.equals(selected.id, me.id);

            Menu menu = profileToolbar.getMenu();
            menu.findItem(R.id.action_edit_profile).setVisible(showOptions);
            menu.findItem(R.id.action_leave_circle).setVisible(showOptions);
            // Self gets edit and leave; others get update-location. updateLocateButton still
            // decides the action view's own visibility.
            menu.findItem(R.id.action_update_location).setVisible(!showOptions);

            if (profileTwoEnabled)
            {
                menu.findItem(R.id.action_message).setVisible(!showOptions);
            }
            else
            {
                // Check-in needs another member with a smartphone who is either not stale or still
                // shown on the map. For example, a stale member hidden from the map gets no
                // check-in.
                boolean canCheckIn = !showOptions &&
                        selected.hasSmartPhone() &&
                        (selected.getState() != FamilyMember.State.STALE || selected.showOnMap());

                menu.findItem(R.id.action_request_check_in).setVisible(canCheckIn);
                menu.findItem(R.id.action_call).setVisible(!showOptions && !TextUtils.isEmpty(selected.getE164PhoneNumberString()));
                menu.findItem(R.id.action_remove_from_circle).setVisible(!showOptions && me != null && me.isAdmin);
            }
        }
    }

    private void updateToolbarMode()
    {
        if (profileToolbar != null && toolbar != null)
        {
            if (MapMemberLauncher.isMemberSelected())
            {
                profileToolbar.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps each toolbar's layout space while the other
                // shows.
                toolbar.setVisibility(View.INVISIBLE);
            }
            else
            {
                toolbar.setVisibility(View.VISIBLE);
                profileToolbar.setVisibility(View.INVISIBLE);
                // Going back to the main toolbar is also a chance to show a pending in-app
                // message.
                showInAppMessage();
            }
        }
    }

    @Override
    public void setPremiumInAppBillingManager(PremiumInAppBillingManager pibm)
    {
        // Kept only to pass billing results along in onActivityResult.
        this.premiumBillingManager = pibm;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first matching branch runs. A 9876 result with no billing manager falls through
        // the later checks. Any code or result not matched, such as 204 with RESULT_CANCELED, goes
        // to the map controller.
        if (requestCode == 9876 &&
                premiumBillingManager != null)
        {
            premiumBillingManager.onActivityResultHandler(requestCode, resultCode, data);
        }
        else
        if (requestCode == 204 && resultCode == Activity.RESULT_OK)
        {
            // Invalidate pillar adapter
            pillarAdapter.invalidate();
        }
        else
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null)
        {
            final String[] tripIds = data.getStringArrayExtra("DATA_TRIP_IDS");
            if (tripIds != null)
            {
                TransitDetailViewModel.TagMode tagMode = (TransitDetailViewModel.TagMode) data.getSerializableExtra("DATA_TAG_MODE");
                // Every trip id is reported with the same tag mode.
                for (String id : tripIds)
                {
                    profilePanel.notifyProfileTagChange(id, tagMode);
                }
            }
        }
        else
        if (requestCode == 187 && resultCode == Activity.RESULT_OK)
        {
            // The result intent is passed on as-is.
            profilePanel.notifyHistoryPlaceNamed(data);
        }
        else
        {
            mapController.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void takeSnapshot(final GoogleMap.SnapshotReadyCallback callback)
    {
        // A null callback is ignored. With no map fragment yet, the callback gets null
        // synchronously; otherwise the snapshot is taken once the map is ready.
        if (callback != null)
        {
            if (mapFragment == null || mapFragment.getMapFragment() == null)
            {
                callback.onSnapshotReady(null);
            }
            else
            {
                mapFragment.getMapFragment().getMapAsync(new OnMapReadyCallback()
                {
                    @Override
                    public void onMapReady(GoogleMap googleMap)
                    {
                        googleMap.snapshot(callback);
                    }
                });
            }
        }
    }

    class LogoutUserTask extends BackgroundTask
    {
        LogoutUserTask()
        {
            // Reports through logoutCallback.
            super(MainMapActivity.this, false, logoutCallback);
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            // execute is given a Void[0]. As an argument to Object... it is passed as the array
            // itself, so this cast holds; an array of another type would throw ClassCastException.
            return logoutUser((Void[])params);
        }

        protected Void logoutUser(Void... params)
        {
            UserService.logout(MainMapActivity.this);
            return null;
        }
    }

    private final BackgroundTask.BackgroundTaskCallback<Void> logoutCallback = new BackgroundTask.BackgroundTaskCallback<Void>()
    {
        @Override
        public void onBackgroundTaskResult(Void result)
        {
            onLogoutResult(result);
        }

        // After logout, the first-use flow is started from launch and this screen finishes. On
        // error or cancel nothing happens and the screen stays open.
        public void onLogoutResult(Void result)
        {
            EventTracker.logWithParams(MainMapActivity.this, "unauthorized-user-logout");
            LaunchUtils.startFueFromLaunch(MainMapActivity.this);
            finish();
        }

        @Override
        public void onBackgroundTaskError(Exception e)
        {
        }

        @Override
        public void onBackgroundTaskCancelled()
        {
        }
    };

    /**
     * Logs the event, shows a toast and starts the logout task. The unauthorized count is reset
     * right away, without waiting for the task, so the second log line shows the reset value.
     */
    private void logoutUnauthorizedUser()
    {
        Logger.debug(TAG, "User Unauthorized log them out error 401 Count=" + ApiErrorTracker.getUnauthorizedCount(this));
        EventTracker.log(this, "unauthorized-user-logout");
        Toast.makeText(this, R.string.unauthorized_user_logout_message, Toast.LENGTH_LONG).show();
        new LogoutUserTask().execute(new Void[0]);
        ApiErrorTracker.resetUnauthorizedCount(this);
        Logger.debug(TAG, "Reset error 401 Count=" + ApiErrorTracker.getUnauthorizedCount(this));
    }

}
