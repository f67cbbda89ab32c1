/*
 * Does the map screen's work outside the map, driven by the screen's lifecycle calls. attach reads
 * the intent. resume refreshes the active circle, updates the network banner and asks once for
 * fine location. resumeFragments shows the dialog the intent named, and destroy closes the
 * progress dialog. Circle broadcasts passed to handleAction close the progress and set the banner
 * from CircleManager's failure flag.
 */
package com.miritec.android.map.controller;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.belroria.android.c.R;
import com.google.android.gms.maps.MapsInitializer;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.Logger;

/**
 * What the main map screen does around the map itself: it asks for the location permission,
 * refreshes the active circle while shown, tells of failed circle updates with a banner, and shows
 * the dialog or the progress that the screen's intent asks for (MainMapActivity.createDialogIntent,
 * startWithProgressDialog).
 */
public class MapController {
    private static final String TAG = "MapController";
    public static final String NETWORK_FAIL_BANNER = "NETWORK_FAIL_BANNER";
    private static final int REQUEST_LOCATION_PERMISSION = 411;

    /** The screen that shows the map. */
    public interface Host {
        void hideStatusBanner();
    }

    private final Host host;
    /**
     * Replaced by attach, so every later call works on the activity attached last.
     */
    private FragmentActivity activity;
    /**
     * Made in attach, shown once in resumeFragments, then dropped.
     */
    private DialogFragment pendingDialog;
    /**
     * Open from attach until a circle update broadcast or destroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Set on the first request, so a denied permission is not asked for again on every resume of
     * this controller.
     */
    private boolean permissionAsked;

    /**
     * Package-private; code in other packages gets a controller through MapControllerFactory.
     */
    MapController(FragmentActivity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /** Reads what the screen's intent asks for; the dialog waits for resumeFragments. */
    public void attach(FragmentActivity activity) {
        this.activity = activity;
        Intent intent = activity.getIntent();
        String dialogName = intent.getStringExtra("MainMapActivity.EXTRA_DIALOG_NAME");
        if (!TextUtils.isEmpty(dialogName)) {
            try {
                // The extra holds a fragment class name. A class that is not a DialogFragment is
                // dropped without a log, and one that cannot be made is logged.
                Fragment fragment = Fragment.instantiate(activity, dialogName, intent.getBundleExtra("MainMapActivity.EXTRA_DIALOG_BUNDLE"));
                if (fragment instanceof DialogFragment) {
                    pendingDialog = (DialogFragment) fragment;
                }
            } catch (Fragment.InstantiationException e) {
                Logger.warn(TAG, "no such dialog: " + dialogName);
            }
        }
        if (intent.getBooleanExtra("MainMapActivity.EXTRA_SHOW_PROGRESS_DIALOG", false)) {
            // Indeterminate and not cancelable by the user, so it stays until a circle update
            // broadcast or destroy dismisses it.
            progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading), true, false);
        }
    }

    public void prepareMap() {
        MapsInitializer.initialize(activity);
    }

    public void resume() {
        // Runs on every resume, not only the first one.
        UpdateService.requestActiveCircle(activity, null);
        updateNetworkBanner();
        if (!BatteryUtils.hasLocationPermission(activity) && !permissionAsked) {
            permissionAsked = true;
            // onRequestPermissionsResult acts only on this request code.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    public void resumeFragments() {
        if (pendingDialog != null) {
            // Cleared after showing, so a later resume does not add the same dialog again; with a
            // null tag it cannot be found by tag.
            pendingDialog.show(activity.getSupportFragmentManager(), null);
            pendingDialog = null;
        }
    }

    /** Nothing the controller starts runs on while the screen is away. */
    public void pause() {
    }

    public void destroy() {
        dismissProgress();
    }

    /** The screen's broadcasts: circle updates end the progress and set the banner. */
    public void handleAction(String action) {
        // endsWith matches these actions whatever prefix they carry. Success, no change and
        // failure all end the progress.
        if (action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED")
                || action.endsWith(".CustomIntent.ACTION_ACTIVE_CIRCLE_NO_CHANGE")
                || action.endsWith(".CustomIntent.ACTION_CIRCLE_UPDATE_FAILED")) {
            dismissProgress();
            updateNetworkBanner();
        }
    }

    public boolean isBannerShown(String banner) {
        // Only the network banner is known; any other name gives false.
        return NETWORK_FAIL_BANNER.equals(banner) && activity.findViewById(R.id.network_failure_banner).getVisibility() == View.VISIBLE;
    }

    public boolean hasPendingDialogs() {
        // True from attach until the dialog has been shown and the progress dismissed.
        return pendingDialog != null || progressDialog != null;
    }

    /** A screen opened from the map that changed something: the circle is read again. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code counts; only RESULT_OK triggers the reread.
        if (resultCode == Activity.RESULT_OK) {
            UpdateService.requestActiveCircle(activity, null);
        }
    }

    /** With the permission just granted, the user's last location is sent so they show on the map. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is the single permission asked for.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Location location = LocationDispatch.getLastLocation(activity);
            if (location != null) {
                UpdateService.sendLocationUpdate(activity, location);
            }
        }
    }

    /** The banner shows while the last circle update failed; it takes the status banner's place. */
    private void updateNetworkBanner() {
        boolean failed = CircleManager.getInstance(activity).hasUpdateFailed();
        if (failed) {
            // The status banner is only hidden here; when an update succeeds, this method does not
            // bring it back.
            host.hideStatusBanner();
        }
        activity.findViewById(R.id.network_failure_banner).setVisibility(failed ? View.VISIBLE : View.GONE);
    }

    private void dismissProgress() {
        // Nulling it makes a second call do nothing and lets hasPendingDialogs report false.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
