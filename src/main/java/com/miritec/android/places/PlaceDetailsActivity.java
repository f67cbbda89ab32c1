/*
 * Shows one place of a circle on a map and lists, for the other circle members, whether the user
 * is alerted when each arrives or leaves; it also lets the user edit or delete the place and
 * change those alerts. onCreate reads the circle id and PlaceInfo that createIntent put in the
 * intent, then sets up the MapView and alert list; onMapReady draws the place once the map exists.
 * onResume rebuilds the member list and either subscribes to alert rows through SqlBrite or
 * refreshes the adapter directly, and onPause cancels that subscription. A toggled alert passes
 * through onAlertSettingsChanged, which saves it through a query-then-update-or-insert chain on
 * the places content provider, or first shows a premium upsell dialog. Saving an alert on a
 * non-geofence place also rewrites that place row as a geofence. placeInfo, familyMembers and
 * alertSettingsByMember are shared by the map, the adapter and the async callbacks.
 */
package com.miritec.android.places;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.sqlbrite.SqlBrite;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.PlaceAlertSettings;
import com.miritec.android.core.models.gson.PlaceAlertSettings.AlertSettings;
import com.miritec.android.core.models.gson.PremiumStatus;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.invite.InviteHelper;
import com.miritec.android.places.data.models.PlaceInfo;
import com.miritec.android.places.geofences.GeofenceAlertAdapter;
import com.miritec.android.places.geofences.GeofenceManager;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.premium.ui.PremiumUpsellHookDialog;
import com.miritec.android.shared.ApplicationComponentProvider;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.utils360.CursorUtils;
import com.miritec.utils360.checks.Preconditions;
import com.miritec.utils360.BaseDialogFragment;
import com.miritec.utils360.dialog.DialogDismissListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

public class PlaceDetailsActivity extends NewBaseFragmentActivity implements OnMapReadyCallback, GeofenceAlertAdapter.AlertSettingsListener {

	private static final String TAG = "PlaceDetailsActivity";

	private MapView mapView;
	private GoogleMap googleMap;
	private Circle circle;
	private ListView alertListView;
	private GeofenceAlertAdapter alertAdapter;	
	/**
	 * Id of the signed-in user from SessionManager; this member is left out of familyMembers and
	 * owns the alert rows written by saveAlertSettings.
	 */
	private String currentMemberId;
	/**
	 * Other members of the circle, refilled in onResume; the same list object is handed to the
	 * adapter at creation and again in refreshAlertAdapter.
	 */
	private List<FamilyMember> familyMembers = new ArrayList<FamilyMember>();
	/**
	 * Alert settings keyed by member_id, cleared and refilled from the alert cursor in
	 * populateAlertSettings.
	 */
	private Map<String, PlaceAlertSettings.AlertSettings> alertSettingsByMember = new HashMap<String, PlaceAlertSettings.AlertSettings>();
	private PlaceInfo placeInfo;
	private PremiumUpsellHookDialog upsellDialog;
	/**
	 * Set only by PremiumPurchaseListener.purchaseCompleted, read by the upsell dismiss listener,
	 * and reset both before the dialog is shown and after it is dismissed, so only a purchase made
	 * during the current showing counts.
	 */
	private boolean upgradedToPremium;	
	/**
	 * Live query on the alert rows, opened in onResume for places whose source is "l" and
	 * cancelled in onPause.
	 */
	private Subscription subscription;


	/**
	 * Throws for a null activity; the if below repeats the place and circle id checks so that no
	 * intent is sent when either is missing, whatever the Preconditions calls do.
	 */
	public static void startPlaceDetails(Activity activity, int requestCode, PlaceInfo placeInfo, String circleId) {

		if(activity == null)
			throw new IllegalArgumentException("context cannot be null");

		Preconditions.checkNotNull(placeInfo);
		Preconditions.checkFalse(TextUtils.isEmpty(circleId));

		if(placeInfo != null && !TextUtils.isEmpty(circleId)) {
			Intent intent = createIntent(activity, placeInfo, circleId);
			activity.startActivityForResult(intent, requestCode);
		}		
	}	

	/**
	 * The extra keys must match those read in onCreate and onActivityResult.
	 */
	public static Intent createIntent(Context context, PlaceInfo placeInfo, String circleId) {

		Intent intent = new Intent(context, PlaceDetailsActivity.class);
		intent.putExtra(".CustomIntent.EXTRA_CIRCLE_ID", circleId);
		intent.putExtra("EXTRA_PLACE_INFO", placeInfo);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 888 is the one passed to PlaceEditActivity in onOptionsItemSelected; with
		// result 777 the edited PlaceInfo replaces the current one, the map is redrawn and 777 is
		// passed on to this activity's caller.
		if (888 == requestCode && 777 == resultCode && data != null) {
			placeInfo = data.getParcelableExtra("EXTRA_PLACE_INFO");
			drawPlaceOnMap();
			setResult(777);
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		Intent i = getIntent();
		Bundle extras = i.getExtras();

		// Both a PlaceInfo and a circle found in CircleManager by the given id are needed; if
		// either is missing the user gets a toast and the activity finishes.
		if(extras != null) {
			String circleId = extras.getString(".CustomIntent.EXTRA_CIRCLE_ID");
			circle = CircleManager.getInstance(this).getCircle(circleId);
			placeInfo = extras.getParcelable("EXTRA_PLACE_INFO");
		}

		if(placeInfo != null && circle != null) {
			Analytics.trackEvent("place-details", "type", placeInfo.isGeofence() ? "geofence" : "checkinplace");
			mapView = (MapView)findViewById(R.id.map_place);
			mapView.setClickable(false);
			// MapView needs its lifecycle calls forwarded; onCreate must reach it before
			// getMapAsync, and onResume, onPause and onDestroy forward the rest.
			mapView.onCreate(bundle);
			mapView.getMapAsync(this);

			alertListView = (ListView)findViewById(R.id.alert_list_view);
			currentMemberId = SessionManager.getInstance(this).getUserId();
			alertAdapter = new GeofenceAlertAdapter(this, placeInfo, familyMembers, alertSettingsByMember, CircleManager.getInstance(this).getActiveCircle(), this);
			alertListView.setAdapter(alertAdapter);
			// The solo remove button starts hidden; onResume shows it only when the circle has no
			// invited members, while the list footer below serves the case with members.
			findViewById(R.id.button_remove_place_solo).setVisibility(View.GONE);
			findViewById(R.id.layout_remove_place_solo).setVisibility(View.GONE);
			// The footer remove button is added only for circle admins or the place owner.
			if(canEditPlace()) {
				View footer = LayoutInflater.from(this).inflate(R.layout.item_remove_place, alertListView, false);
				footer.findViewById(R.id.button_remove_place).setOnClickListener(removePlaceListener);
				alertListView.addFooterView(footer);
			}
		}
		else {
			DensityUtils.makeToast(this, R.string.error_loading_place, Toast.LENGTH_LONG).show();
			finish();
			Preconditions.fail();
		}
	}

	/**
	 * True when the current user is an admin of this circle or owns the place; for example, a
	 * non-admin whose id equals placeInfo's owner id gets true.
	 */
	private boolean canEditPlace() {
		FamilyMember me = circle.getFamilyMember(currentMemberId);
		return ((null != me && me.isAdmin)) || (null != placeInfo && TextUtils.equals(currentMemberId, placeInfo.getOwnerId()))  ;
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();

		String placeName = placeInfo.getName();
		if(!TextUtils.isEmpty(placeName))
			getSupportActionBar().setTitle(placeName);

		// With invited members the alert list is shown; otherwise it is hidden and an invite
		// button and the solo remove button take its place.
		if(circle.hasInvitedFamilyMembers()) {
			findViewById(R.id.txt_no_family_members).setVisibility(View.GONE);
			findViewById(R.id.add_member_button).setVisibility(View.GONE);
			findViewById(R.id.get_notified_when).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_remove_place_solo).setVisibility(View.GONE);
			findViewById(R.id.button_remove_place_solo).setVisibility(View.GONE);
			List<FamilyMember> members = circle.getFamilyMembers();
			// Cleared first so repeated resumes do not add members twice; the current user is
			// skipped because alerts concern other members.
			familyMembers.clear();
			for(FamilyMember member : members) {
				if(!member.getId().equals(currentMemberId))
					familyMembers.add(member);
			}

			// Places with source "l" have their alert rows watched live through
			// subscribeToAlertSettings; any other place only pushes the current lists to the
			// adapter. convertToGeofence sets source to "l", so a converted place is watched from
			// the next resume on.
			if("l".equals(placeInfo.getSource())) {
				subscribeToAlertSettings();
			}
			else {
				refreshAlertAdapter();
			}

		}
		else {
			findViewById(R.id.txt_no_family_members).setVisibility(View.VISIBLE);
			View inviteView = 	findViewById(R.id.add_member_button);
			inviteView.setVisibility(View.VISIBLE);
			findViewById(R.id.get_notified_when).setVisibility(View.GONE);
			alertListView.setVisibility(View.GONE);
			findViewById(R.id.button_remove_place_solo).setVisibility(View.VISIBLE);
			findViewById(R.id.button_remove_place_solo).setOnClickListener(removePlaceListener);
			findViewById(R.id.layout_remove_place_solo).setVisibility(View.VISIBLE);

			inviteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					String circleId = circle.getId();
					InviteHelper.launchInvite(PlaceDetailsActivity.this, circleId, false, false, false);
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancelling here stops new alert loads while paused; onResume subscribes again.
		unsubscribeAlertSettings();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		if(mapView != null)
			mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public int getLayout() {

		return R.layout.place_details;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Kept so drawPlaceOnMap can draw; until this callback runs drawPlaceOnMap only logs an
		// error.
		this.googleMap = googleMap;
		googleMap.getUiSettings().setMapToolbarEnabled(false);

		drawPlaceOnMap();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_menu, menu);	
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem editPlace = menu.findItem(R.id.mpa_edit);
		FamilyMember currentMember = circle.getFamilyMember(currentMemberId);
		// Same rule as canEditPlace: the edit item is visible to admins and to the place owner.
		if((null != currentMember && currentMember.isAdmin) || currentMemberId.equals(placeInfo.getOwnerId())) {
			editPlace.setVisible(true);
		}
		else {
			editPlace.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}	

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		switch (item.getItemId()) {

		case R.id.mpa_edit:
			Analytics.trackEvent("place-edit", "type", placeInfo.isGeofence() ? "geofence" : "checkinplace");
			// Request code 888 makes onActivityResult take up the edited place.
			PlaceEditActivity.startEditPlace(this, 888, placeInfo, circle.getId(), false);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);		
			break;
		}

		return result;			
	}

	@Override
	public void onAlertSettingsChanged(final AlertSettings settings, final String circleId, final String currentMemberId) {
		// Geofence places save at once; other places save only when the circle's canAddPlace
		// allows it, otherwise the upsell dialog decides whether the change is saved or undone.
		if (placeInfo.isGeofence() || CircleManager.getInstance(PlaceDetailsActivity.this).getCircle(circleId).canAddPlace(PlaceDetailsActivity.this)) {
			saveAlertSettings(settings, circleId, currentMemberId);
		} else {
			showPremiumUpsell(settings, circleId, currentMemberId);
		}
	}

	/**
	 * Three async steps on the alert table: a query finds any row for this circle, member and
	 * place; onQueryComplete then updates that row's arrives and leaves by _id or inserts a new
	 * row. Both writes set dirty. A successful write starts an alert sync and, for a non-geofence
	 * place, converts the place. AsyncQueryHandler runs each callback on the thread that built it,
	 * here the main thread.
	 */
	private void saveAlertSettings(final AlertSettings settings, final String circleId, final String currentMemberId) {
		AsyncQueryHandler handler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onUpdateComplete(int token, Object cookie, int result) {
				if (result > 0) {
					PlacesSyncService.startAlertsSync(PlaceDetailsActivity.this, circleId, false);
					if (!placeInfo.isGeofence()) {
						convertToGeofence();
					}
				} else {
					Logger.error(TAG, "Update query failed! result = " + result + " for placeId: " + settings.placeId);
				}
			}

			@Override
			protected void onInsertComplete(int token, Object cookie, Uri uri) {
				if (uri != null) {
					PlacesSyncService.startAlertsSync(PlaceDetailsActivity.this, circleId, false);
					if (!placeInfo.isGeofence()) {
						convertToGeofence();
					}
				} else {
					Logger.error(TAG, "Insert query failed! for placeId: " + settings.placeId);
				}
			}

			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// Only the first matching row is updated if several exist.
				if (cursor != null && cursor.moveToFirst()) {
					String id = CursorUtils.getString(cursor, "_id");
					ContentValues values = new ContentValues();
					values.put("arrives", settings.arrives);
					values.put("leaves", settings.leaves);
					values.put("dirty", true);
					Logger.debug(TAG, "Updating row: " + id + " with values: " + values.toString());
					startUpdate(0, null, PlacesProvider.alertUri, values, BaseColumns._ID + " = ?", new String[] {id} );
				} else {
					ContentValues values = PlaceAlertSettings.toContentValues(circleId, currentMemberId, settings);
					values.put("dirty", true);
					Logger.debug(TAG, "Inserting new record with values: " + values.toString());
					startInsert(0, null, PlacesProvider.alertUri, values);
				}
			}
		};

		handler.startQuery(0, null, PlacesProvider.alertUri, new String[] {BaseColumns._ID},
				"circle_id = ? AND member_id = ? AND place_id = ?", new String[] {circleId, currentMemberId, settings.placeId}, null);
	}

	private void convertToGeofence() {
		// The radius is raised to at least 304.8: a radius of 100 becomes 304.8, while 500 stays
		// 500.
		final float newRadius = placeInfo.getRadius() < 304.8f ? 304.8f : placeInfo.getRadius();
		AsyncQueryHandler handler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onUpdateComplete(int token, Object cookie, int result) {
				// Only exactly one updated row counts as success; then the local PlaceInfo is
				// rebuilt with source "l", the current user as owner and the new radius, the map
				// is redrawn and 777 is set as the result. With any other count the local
				// PlaceInfo stays unchanged.
				if (1 == result) {
					placeInfo = new PlaceInfo(placeInfo.getId(), "l", placeInfo.getId(), currentMemberId, placeInfo.getName(),
						placeInfo.getAddress(), placeInfo.getLatitude(), placeInfo.getLongitude(), newRadius, placeInfo.getSelectionType(),
						placeInfo.getTypes(), placeInfo.getPriceLevel(), placeInfo.getWebsite());
					Logger.debug(TAG, "Updated place data, id: " + placeInfo.getId() + " source: " + placeInfo.getSource() + " ownerId = " + placeInfo.getOwnerId());
					drawPlaceOnMap();
					setResult(777);
				} else {
					Logger.error(TAG, "Updating checking place to geofence failed!");
				}
			}
		};

		// The place row is rewritten in place, matched by circle id and place id, with source_id
		// set to the place's own id.
		ContentValues values = placeInfo.toContentValues(circle.getId());
		values.put("source", "l");
		values.put("source_id", placeInfo.getId());
		values.put("owner_id", currentMemberId);
		values.put("radius", newRadius);

		String where = "circle_id = ? AND place_id = ?";
		handler.startUpdate(0, null, PlacesProvider.placesUri, values, where, new String[] {circle.getId(), placeInfo.getId()} );
	}

	private void showPremiumUpsell(final AlertSettings settings, final String circleId, final String currentMemberId) {
		// The dialog is built once and reused; the isAdded check keeps it from being shown twice
		// while it is already up.
		if (null == upsellDialog) {
			upsellDialog = PremiumUpsellHookDialog.newInstance(PremiumUpsellHookDialog.PremiumPromoType.PLACES,
				"places-checkinalerts-premium-show", "places-checkinalerts-premium-click", "places-checkinalerts-premium-click-trial");
		}
		if (!upsellDialog.isAdded()) {
			upsellDialog.setCustomIABListener(new PremiumPurchaseListener());
			// The listener is set again on each showing so it uses this call's settings. Without a
			// purchase, the settings object's arrives and leaves are set to false and pushed back
			// to the adapter, so the changed switch goes back to off.
			upsellDialog.setOnDismissListener(new DialogDismissListener() {
				@Override
				public void onDialogDismissed(BaseDialogFragment dialog) {
					if (upgradedToPremium) {
						Logger.debug(TAG, "PremiumUpsellHookDialog dismissed -> Upgraded to Premium ***");
						saveAlertSettings(settings, circleId, currentMemberId);
					} else {
						Logger.debug(TAG, "PremiumUpsellHookDialog dismissed.");
						settings.arrives = false;
						settings.leaves = false;
						alertAdapter.updateAlertSettings(currentMemberId, settings);
					}
					upgradedToPremium = false;
				}
			});
			upgradedToPremium = false;
			upsellDialog.show(getSupportFragmentManager(), "PremiumUpsellHookDialog");
		}
	}

	private void subscribeToAlertSettings() {
		if (placeInfo.getId() != null) {
			// The query emits once on subscribe and again whenever the alert URI or a descendant
			// changes (the final true), and each emission goes to alertSettingsAction. With no
			// place id nothing is subscribed and subscription keeps its old value.
			subscription = SqlBrite
					.create()
					.wrapContentProvider(getContentResolver())
					.createQuery(PlacesProvider.alertUri, 
							new String[] {"_id", "circle_id", "place_id", "member_id", "place_name", "place_type", "arrives", "leaves"}, 
							"circle_id = ? AND place_id = ?", 
							new String[] {circle.getId(), placeInfo.getId()},
							"place_name ASC", true)
					.subscribe(alertSettingsAction);
		}
		else {
			Logger.error(TAG, "No placeId, unable to subscribe to Alert Settings changes");
		}
	}

	private void unsubscribeAlertSettings() {
		// The null check covers places that were never subscribed, such as those whose source is
		// not "l".
		if (null != subscription && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
	}

	/**
	 * Hands the adapter the current member list and settings map, then redraws the rows.
	 */
	private void refreshAlertAdapter() {
		alertAdapter.setFamilyMembers(familyMembers);
		alertAdapter.setAlertSettings(alertSettingsByMember);
		alertAdapter.notifyDataSetChanged();
	}

	/**
	 * Clears the map, then draws the place's circle and marker and moves the camera to them. The
	 * zoom comes from GeofenceRadiusCalculator, given the latitude, the radius and 18.0f. A radius
	 * of zero or less is not set on the circle.
	 */
	private void drawPlaceOnMap() {
		Preconditions.checkNotNull(placeInfo);

		if(placeInfo != null) {
			if(null == googleMap) {
				Logger.error(TAG, "GoogleMap object not available, this function is possibly called before onMapRead callback.");
			}
			else {
				googleMap.clear();
				LatLng center = new LatLng(placeInfo.getLatitude(), placeInfo.getLongitude());
				float zoom = GeofenceRadiusCalculator.getZoomLevel((float) placeInfo.getLatitude(),
						placeInfo.getRadius(), 18.0f);
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(center, zoom);
				googleMap.moveCamera(cu);
				CircleOptions options = new CircleOptions();
				options.center(center);
				// Set circle radius in meters
				if(placeInfo.getRadius() > 0) {
					options.radius(placeInfo.getRadius()); 
				}
				options.fillColor(getResources().getColor(R.color.grape_primary_25_transp));
				options.strokeWidth(DensityUtils.dpToPx(this, 2));
				options.strokeColor(getResources().getColor(R.color.grape_primary_80_transp));
				googleMap.addCircle(options);

				MarkerOptions mo = new MarkerOptions();
				mo.position(center);
				mo.icon(BitmapDescriptorFactory.fromBitmap(PlaceMarkerFactory.createMarkerBitmap(getResources(),
						placeInfo.getName(), placeInfo.isGeofence(), false, 40, 4)));
				// Anchoring at 0.5, 0.5 puts the centre of the marker bitmap on the place's
				// location rather than its bottom edge.
				mo.anchor(0.5f, 0.5f);
				googleMap.addMarker(mo);
			}
		}
	}

	/**
	 * Used by both the footer and the solo remove button; after the user confirms, DeleteTask runs
	 * on the shared background executor.
	 */
	private final View.OnClickListener removePlaceListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(PlaceDetailsActivity.this)
			.setMessage(getString(R.string.delete_place_confirm, placeInfo.getName()))
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new DeleteTask(PlaceDetailsActivity.this, circle.getId(), placeInfo.getId(), deleteCallback).executeOnExecutor
					(ApplicationComponentProvider.getBackgroundExecutor());
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
		}
	};

	/**
	 * On success the place is removed from the circle's in-memory place map, a circle update is
	 * sent, and the activity finishes with result 778.
	 */
	private final BackgroundTask.BackgroundTaskCallback<Exception> deleteCallback = new BackgroundTask.BackgroundTaskCallback<Exception>() {

		@Override
		public void onBackgroundTaskResult(Exception result) {
			Analytics.trackEvent("place-delete", "type", placeInfo.isGeofence() ? "geofence" : "checkinplace");
			circle.getPlaces().remove(placeInfo.getId());
			UpdateService.sendCircleUpdate(PlaceDetailsActivity.this, circle);

			setResult(778);
			finish();
		}

		@Override
		public void onBackgroundTaskError(Exception result) {
			// Falls back to the server_fail string when the exception has no message.
			String errorString = result.getLocalizedMessage();

			if(TextUtils.isEmpty(errorString))
				errorString = getString(R.string.server_fail);

			DensityUtils.makeToast(PlaceDetailsActivity.this, errorString, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onBackgroundTaskCancelled() {
		}
	};

	/**
	 * Each emission of the live query runs its cursor load off the main thread through
	 * AlertSettingsLoadTask.
	 */
	private final Action1<SqlBrite.Query> alertSettingsAction = new Action1<SqlBrite.Query>() {
		@Override
		public void call(SqlBrite.Query result) {
			Logger.debug(TAG, "placeAlertSettingsChangeAction: " + result.toString());
			new AlertSettingsLoadTask(result).executeOnExecutor((ApplicationComponentProvider.getBackgroundExecutor()));
		}
	};

	/**
	 * Shows the progress bar, runs the SqlBrite query in the background, then rebuilds
	 * alertSettingsByMember on the main thread. The bar is hidden even when the cursor is null,
	 * and in that case the old settings stay in place.
	 */
	private class AlertSettingsLoadTask extends AsyncTask<Void, Void, Cursor> {

		private SqlBrite.Query result;

		public AlertSettingsLoadTask(SqlBrite.Query result) {
			this.result = result;
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return loadCursor(params);
		}

		protected Cursor loadCursor(Void... params) {
			return null != result ? result.run() : null;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			populateAlertSettings(result);
		}

		protected void populateAlertSettings(Cursor cursor) {
			if (null != cursor) {
				// The map is rebuilt from scratch on each load; if two rows share a member_id, the
				// later one in place_name order wins.
				alertSettingsByMember.clear();
				while (cursor.moveToNext()) {
					String memberId = cursor.getString(cursor.getColumnIndex("member_id"));
					AlertSettings settings = AlertSettings.fromCursor(cursor);
					alertSettingsByMember.put(memberId, settings);
				}

				refreshAlertAdapter();
			}
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
	}

	/**
	 * Static, so it keeps only the activity passed to it. The remote delete in GeofenceManager
	 * runs first; if it throws ApiException, neither local delete runs and the exception is
	 * returned. Otherwise the alert rows are removed before the place row.
	 */
	private static class DeleteTask extends BackgroundTask<Void, Exception> { 

		private final String circleId, placeId;
		private final FragmentActivity activity; 

		public DeleteTask(FragmentActivity activity, String circleId, String placeId, BackgroundTask.BackgroundTaskCallback<Exception> cb) {
			super(activity, true, cb);
			this.activity = activity;
			this.circleId = circleId;
			this.placeId = placeId;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			return deletePlaceData(params);
		}

		protected Exception deletePlaceData(Void... params) {

			Exception e = null;

			try {
				GeofenceManager.deletePlace(activity, circleId, placeId);

				/* Delete database entries */
				activity.getContentResolver().delete(PlacesProvider.alertUri,
						"circle_id = ? AND place_id = ?", new String[] {circleId, placeId});
				activity.getContentResolver().delete(PlacesProvider.placesUri, 
						"circle_id = ? AND place_id = ?", new String[] {circleId, placeId});
			} catch (ApiException x) {
				e = x;
			}

			return e;
		}
	};

	/**
	 * Links billing events to the upsell dialog; both outcomes dismiss it, and its dismiss
	 * listener then saves or undoes the alert change.
	 */
	private class PremiumPurchaseListener implements PremiumInAppBillingManager.IABListener {

		public PremiumPurchaseListener() {
		}

		@Override
		public void premiumStatusUpdated(PremiumStatus status) {
			// unimplemented
		}

		@Override
		public void purchaseCompleted() {
			// Set before dismiss so the dismiss listener sees the purchase and saves the pending
			// alert settings.
			upgradedToPremium = true;
			upsellDialog.dismiss();	// Continue execution after dismiss call
		}

		@Override
		public void purchaseCancelled() {
			upsellDialog.dismiss();
		}
	}
}
