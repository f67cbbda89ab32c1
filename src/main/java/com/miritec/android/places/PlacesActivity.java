/*
 * Shows the places of one circle in a list and keeps that list in step with a background sync. On
 * create it takes the circle id from the intent extra or from the active circle, and finishes if
 * there is none; it then starts a sync and renders the list. A successful sync, and every resume,
 * starts a PlacesLoader that queries the places content provider off the main thread. The loader
 * stores its result in placesResult, and updateView pushes that result to the adapter. The loading
 * flag is shared by the sync listener and the loader: it decides whether the progress overlay is
 * hidden and whether an empty list shows loading text or the empty view. Adding a place and
 * opening details both use request code 999, and a returned result code of 777 or 778 triggers a
 * resync.
 */
package com.miritec.android.places;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.places.data.models.PlaceInfo;
import com.miritec.android.premium.ui.PremiumUpsellHookDialog;
import com.miritec.android.shared.ApplicationComponentProvider;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.NetworkUtils;
import com.miritec.utils360.checks.Preconditions;

public class PlacesActivity extends NewBaseFragmentActivity {

    /**
     * The key is prefixed with the canonical class name so it cannot collide with other extras
     * carried by the same intent.
     */
    private static final String CIRCLE_ID_EXTRA = PlacesActivity.class.getCanonicalName() + ".EXTRA_CIRCLE_ID";

    /**
     * These are the columns the loader's cursor carries; FacebookLogin.buildResult receives that
     * cursor.
     */
    public static final String[] PROJECTION = new String[]{
            "place_id",
            "source",
            "source_id",
            "owner_id",
            "name",
            "selection_type",
            "address",
            "latitude",
            "longitude",
            "radius"};

    private String circleId;

    private View progressOverlay;
    private TextView statusText;
    private View emptyView;

    private RecyclerView recyclerView;
    private ContactPickerFragment adapter;
    /**
     * Set when a sync starts and cleared by either listener callback. While it is true, loader
     * results leave the progress overlay up, and an empty list shows loading text instead of the
     * empty view.
     */
    private boolean loading;

    /**
     * Holds the latest loader result. It is null until the first load finishes, and updateView
     * treats null the same as having no places.
     */
    private FacebookLogin.FacebookLoginResult placesResult;

    /**
     * Created once on first use and then reused, so repeated taps keep working with a single
     * dialog instance.
     */
    private PremiumUpsellHookDialog premiumDialog;

    private final View.OnClickListener addButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addPlace();
        }
    };

    private final ContactPickerFragment.PlaceClickListener placeClickListener = new ContactPickerFragment.PlaceClickListener() {
        @Override
        public void onPlaceClicked(PlaceInfo placeInfo) {
            if (placeInfo != null) {
                // Uses the same request code as addPlace, so onActivityResult handles returns from
                // both screens.
                PlaceDetailsActivity.startPlaceDetails(PlacesActivity.this, 999, placeInfo, circleId);
            }
        }
    };

    private PlacesSyncService.PlacesSyncListener syncListener = new PlacesSyncService.PlacesSyncListener() {
        @Override
        public void onSyncSuccess() {
            // Clearing the flag before the reload lets the loader's applyResult hide the progress
            // overlay.
            loading = false;
            refreshPlaces();
        }

        @Override
        public void onSyncFailure() {
            // No reload follows a failure, so the overlay and the views are updated here directly,
            // and placesResult keeps whatever the last load produced.
            loading = false;
            hideProgress();
            updateView();
            Toast.makeText(PlacesActivity.this, R.string.could_not_load_places, Toast.LENGTH_LONG).show();
        }
    };

    public static void launch(Context context, String circleId) {
        if (!TextUtils.isEmpty(circleId)) {
            context.startActivity(createIntent(context, circleId));
        } else {
            Preconditions.fail();
        }
    }

    public static Intent createIntent(Context context, String circleId) {
        Intent intent = null;
        if (!TextUtils.isEmpty(circleId)) {
            intent = new Intent(context, PlacesActivity.class);
            intent.putExtra(CIRCLE_ID_EXTRA, circleId);
        } else {
            Preconditions.fail();
        }
        return intent;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_places;
    }

    /**
     * Only results from screens started with code 999 that return 777 or 778 trigger a resync. Any
     * other outcome leaves the list to the reload in onResume.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (999 == requestCode && (777 == resultCode || 778 == resultCode)) {
            Logger.log("PlacesActivity", "Activity result: " + resultCode + " refresh places data");
            if (circleId != null) {
                syncPlaces();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the active circle when the activity is started without the extra.
        circleId = getIntent().getStringExtra(CIRCLE_ID_EXTRA);
        if (TextUtils.isEmpty(circleId)) {
            circleId = CircleManager.getInstance(this).getActiveCircleId();
        }

        // Without a circle id nothing can be queried or synced, so the activity shows an error and
        // closes.
        if (TextUtils.isEmpty(circleId)) {
            DensityUtils.makeToast(this, R.string.plus_generic_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Analytics.track("place-list");

        progressOverlay = findViewById(R.id.progress_overlay);
        statusText = (TextView) findViewById(R.id.text_view);
        emptyView = findViewById(R.id.empty);

        findViewById(R.id.add_place_button).setOnClickListener(addButtonListener);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ContactPickerFragment(this);
        adapter.setPlaceClickListener(placeClickListener);
        recyclerView.setAdapter(adapter);

        if (circleId != null) {
            // syncPlaces sets loading before updateView runs, so the first render shows loading
            // text while the network is up. With no network, loading stays false and the empty
            // view shows.
            syncPlaces();
            updateView();
        } else {
            statusText.setText(R.string.plus_generic_error);
            DensityUtils.makeToast(this, R.string.error_loading_place, Toast.LENGTH_LONG).show();
            finish();
            Preconditions.fail();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onCreate and on each return to the screen, so rows already stored in the
        // provider appear while a sync is still running.
        refreshPlaces();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.add_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.action_add:
                addPlace();
                break;
            default:
                // Only action_add is handled here; every other item goes to the superclass.
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    private void addPlace() {
        Logger.log("PlacesActivity", "Add place");
        // The circle's canAddPlace answer chooses between the add screen and the premium upsell
        // dialog.
        if (CircleManager.getInstance(this).getCircle(circleId).canAddPlace(this)) {
            PlaceEditActivity.startAddPlace(this, 999, null, circleId, false);
        } else {
            showPremiumUpsell();
        }
    }

    private void syncPlaces() {
        // Without a network no sync starts and loading stays false, so the list shows only what
        // the provider already holds.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.could_not_load_places, Toast.LENGTH_LONG).show();
        } else {
            loading = true;
            PlacesSyncService.startPlacesSync(this, circleId, syncListener);
        }
    }

    private void hideProgress() {
        progressOverlay.setVisibility(View.GONE);
    }

    private void refreshPlaces() {
        // Each call starts a new loader on the shared application executor. When several loaders
        // are running, their results are applied in the order they finish.
        new PlacesLoader().executeOnExecutor(ApplicationComponentProvider.getExecutor());
    }

    private void updateView() {
        // True when the result has at least one place or one alert. For example, 0 places and 2
        // alerts counts as valid, which hides both the status text and the empty view.
        boolean validPlaces = placesResult != null
                && (((placesResult.places != null && placesResult.places.size() > 0)
                || (placesResult.alerts != null && placesResult.alerts.size() > 0)));

        // The adapter receives the result even when it is null or empty.
        adapter.setPlaces(placesResult);

        if (validPlaces) {
            statusText.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            if (loading) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.loading);
                emptyView.setVisibility(View.GONE);
            } else {
                statusText.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showPremiumUpsell() {
        if (premiumDialog == null) {
            premiumDialog = PremiumUpsellHookDialog.newInstance(PremiumUpsellHookDialog.PremiumPromoType.PLACES,
                    "places-sidemenu-premium-show", "places-sidemenu-premium-click", "places-sidemenu-premium-click-trial");
        }

        // Avoids showing the dialog fragment a second time while it is already added.
        if (!premiumDialog.isAdded()) {
            premiumDialog.show(getSupportFragmentManager(), "PremiumUpsellHookDialog");
        }
    }

    private class PlacesLoader extends AsyncTask<Void, Void, FacebookLogin.FacebookLoginResult> {
        protected FacebookLogin.FacebookLoginResult doInBackground(Void... params) {
            // Runs on a background thread, which keeps the provider query off the main thread.
            Uri uri = PlacesProvider.buildPlacesUri(circleId);
            // Places of this circle whose selection type is not "t"
            Cursor cursor = getContentResolver().query(uri, PROJECTION,
                    "circle_id = ? AND (selection_type != ? OR selection_type ISNULL)",
                    new String[]{circleId, "t"}, "name ASC");
            // buildResult turns the name-sorted rows into the result that onPostExecute receives.
            FacebookLogin.FacebookLoginResult result = FacebookLogin.buildResult(cursor);
            return result;
        }

        @Override
        public void onPostExecute(FacebookLogin.FacebookLoginResult result) {
            // onPostExecute runs on the main thread, where views may be updated.
            applyResult(result);
        }

        public void applyResult(FacebookLogin.FacebookLoginResult result) {
            placesResult = result;
            // While a sync is running the overlay stays up. A successful sync clears the flag and
            // starts another load, and that load hides the overlay.
            if (!loading) {
                hideProgress();
            }
            updateView();
        }
    }
}
