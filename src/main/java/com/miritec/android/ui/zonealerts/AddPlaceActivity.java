/*
 * Lets the user place a geofence on a map, creating a new place or editing one passed in as a
 * parcelable extra; that extra's presence alone decides the title, analytics event and whether
 * cancel or delete is shown. Location fixes arrive as broadcasts to a receiver registered in
 * onCreate, requested through one PendingIntent that onPause cancels and onResume recreates.
 * refreshLocation fills in the member id, centers the map on the active member for a new place and
 * starts an address lookup, after which onPlacesLoaded draws the loaded places, except the edited
 * one, as labeled markers. The caller gets 201 by default, 112 with the place parcel, or 200.
 */
package com.miritec.android.ui.zonealerts;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.miritec.android.remote.tasks.geofence.AddressLookupTask;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.data.geofence.GeofenceListener;
import com.miritec.android.data.geofence.GeofencePlace;
import com.miritec.android.data.geofence.GeofenceViolation;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseMapActivity;
import com.miritec.android.ui.TitleBar;
import com.miritec.android.ui.TopBarMode;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.places.PlaceMarkerFactory;
import com.miritec.android.shared.utils.ImageUtils;
import com.miritec.android.shared.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddPlaceActivity extends BaseMapActivity implements GeofenceListener {

 	private static int MODE_ADD = 0;
 	private static int MODE_EDIT = 1;
    ZoneMapView mapView;
    private Drawable markerDrawable;
    PlaceOverlay placeOverlay;

    GeofencePlace place = null;

	/**
	 * Five preset radii chosen with the seek bar; index 1 is the default for new places, and
	 * progress equals index times 25 on a 0 to 100 bar.
	 */
	private float[] radiusValues = new float[]{152.4f, 304.8f, 804.672f, 1609.344f, 3218.688f};
    private float radius = 25.f;

    /**
     * Index into radiusValues of the selected preset; it stays 1 unless an edited place matches
     * another preset.
     */
    private int radiusIndex = 1;

    EditText addressEdit;
 	/**
 	 * Empty means not yet known; refreshLocation then fills it with the active member's id.
 	 */
 	private String memberId = "";
	ResultsOverlay resultsOverlay;
	private PlaceReceiver placeReceiver;
	private AddressLookupTask addressLookup;
	private TitleBar titleBar;
	private int mode = 0;

	/**
	 * Chooses the edit or add title text purely from whether the place extra is present.
	 */
	private void updateTitle() {
		Intent i = getIntent();
	    boolean isEditPlace = i.hasExtra("com.miritec.ui.PLACE_OBJECT");
	    if (isEditPlace)
	    	titleBar.setTitleText(getResources().getString(Strings.edit_place));
	    else
	    	titleBar.setTitleText(getResources().getString(Strings.add_place));
	}

    /**
     * Static bridges to the private location setters, taking the activity explicitly.
     */
    static void applyLocation(AddPlaceActivity activity, Location location) {
        activity.updatePlaceFromLocation(location);
    }

    static void applyGeoPoint(AddPlaceActivity activity, GeoPoint point) {
        activity.setPlaceLocation(point);
    }
 	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Layout.add_your_zone);
 	   	// Default result, returned if the activity finishes before anything else sets one, as with
 	   	// the back key.
 	   	setResult(201);
        initViews();
        
        // The receiver listens for the same action that createLocationIntent broadcasts, so the
        // fixes requested later land here.
        this.placeReceiver = new PlaceReceiver(this);
        IntentFilter filter = new IntentFilter("com.miritec.android.ui.LOCATION_ACTION");
        registerReceiver(this.placeReceiver, filter);
    }
    
    protected void onDestroy() {
        if (placeReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so that case is ignored.
                unregisterReceiver(placeReceiver);
            } catch (IllegalArgumentException ignore) {
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void refreshLocation() {
    	try {
            // Needs the bound service; place is already set by initViews during onCreate.
            FamilyMember self = getService().getActiveMember();
        	if(TextUtils.isEmpty(memberId)){
                memberId = self.getId();
        	}

        	// Only a new place, one without an id, centers the map on the active member; an edited
        	// place keeps the map on its own location.
        	if(TextUtils.isEmpty(place.getPlaceId())){
                showMemberLocation(self);
        	}

        	// onPlacesLoaded cancels and clears this task, so a new one is built on the next
        	// refresh.
        	if(addressLookup == null){
        		addressLookup = new AddressLookupTask(this, this);
        	}

            addressLookup.start(memberId, true);

    	    // Requests a fix only when paused is false; onResume makes its own request when the
    	    // activity returns.
    	    if(!paused)locationService.requestLocation(createLocationIntent(PendingIntent.FLAG_CANCEL_CURRENT));
 	   	 } catch (RemoteException e) {
 	   		 Logger.warn("AddPlaceActivity", e.getMessage());
 	   	 }
    }

    private PendingIntent createLocationIntent(int flags) {
        // Request code 0 and the fixed action make every call name the same PendingIntent, so
        // FLAG_NO_CREATE finds the one FLAG_CANCEL_CURRENT made.
        return PendingIntent.getBroadcast(this, 0, new Intent("com.miritec.android.ui.LOCATION_ACTION"), flags);
    }


	@Override
    protected void onStart() {
        super.onStart();
        if(!getIntent().hasExtra("com.miritec.ui.PLACE_OBJECT")){
        	Analytics.logEvent("geofence-addplace");
        }else{
            Analytics.logEvent("geofence-editplace");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // FLAG_NO_CREATE returns the outstanding request or null without making one, and
        // cancelling it stops further location broadcasts while paused.
        PendingIntent intent = createLocationIntent(PendingIntent.FLAG_NO_CREATE);

        if (intent != null) {
            intent.cancel();
        }

        setActive(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PendingIntent intent = createLocationIntent(PendingIntent.FLAG_NO_CREATE);

        // Requests a fix only when the service is bound and no request is outstanding.
        if (locationService != null && intent == null) {
            try {
                locationService.requestLocation(createLocationIntent(PendingIntent.FLAG_CANCEL_CURRENT));
            } catch (RemoteException e) {
                Logger.error("AddPlaceActivity", "Unable to setup location", e);
            }
        }

        setActive(this, true);
    }

    private void initViews() {
        // The title bar is built and updated but hidden; the activity title set below is what
        // changes with the mode.
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        titleBar = new TitleBar(rootView);
        titleBar.setVisibility(View.GONE);
        titleBar.setMode(TopBarMode.NONE);
        titleBar.update();
        updateTitle();

    	mapView = (ZoneMapView) findViewById(Ids.zoneMapView);
    	markerDrawable = getResources().getDrawable(android.R.drawable.star_off);
    	markerDrawable.setAlpha(0);
    	// Both overlays use the transparent star as their default marker, so items without their
    	// own marker draw invisibly; they must exist before updatePlaceFromLocation, which clears
    	// placeOverlay.
    	placeOverlay = new PlaceOverlay(markerDrawable, this);
    	resultsOverlay = new ResultsOverlay(markerDrawable, this);

    	addressEdit = (EditText)findViewById(Ids.edit_address);
        // the member id tells which member the place belongs to. If empty, the logged in member's id is used
        Intent i = getIntent();
    	// Read before a new place is built below, so that place carries this member id.
    	if(i.hasExtra("com.miritec.ui.MEMBER_ID")){
    		memberId = i.getStringExtra("com.miritec.ui.MEMBER_ID");
    	}
        initRadiusSeekBar();

    	// Check if this place already exists
    	if(!i.hasExtra("com.miritec.ui.PLACE_OBJECT")) {
        	// Place doesn't already exist
    		setTitle(Strings.geofence_add_your_place);
    		// Without a last known location, the new place has no location until a search or a drag sets one.
    		updatePlaceFromLocation(LocationDispatch.getLastLocation(this));
    		// updatePlaceFromLocation leaves place null when there is no fix; the fallback has an
    		// empty id and name and the second preset radius.
    		if (place == null)
    			place = new GeofencePlace("", "", null, this.getRadiusValues()[1], memberId);
		} else {
			// Reset the title to be "Edit" instead of "Add"
			setTitle(Strings.geofence_edit_your_place);
        	// Place already exists so grab it
			place = (GeofencePlace)i.getParcelableExtra("com.miritec.ui.PLACE_OBJECT");

			if(place != null) {
                // Zoom 0 centers the map without changing the zoom level.
                centerMap(place.getLocation(), 0);
			}

            EditText txt = (EditText) findViewById(Ids.edit_zone_name); // title
            txt.setText(place.getName());
            // Puts the cursor at the end of the existing name.
            txt.setSelection(place.getName().length());

            placeOverlay.clear();
            PlaceMarkerOverlayItem overlayItem = new PlaceMarkerOverlayItem(place);
            placeOverlay.addOverlay(overlayItem);
            mapView.getOverlays().add(placeOverlay);
            mapView.invalidate();
		}

		// Looks up an address for the place's point whenever it has one, in either mode.
		if(place.getGeoPoint()!=null){
			new ReverseGeocodeTask(AddPlaceActivity.this).execute(place.getGeoPoint());
		}

       	// Pan and zoom listener for when the user scrolls and or zooms the map
        PanAndZoomListener myListener = new PanAndZoomListener(this);
        mapView.setOnPanAndZoomListener(myListener);

        // Set up the tip on what to do with the location information (i.e drag the map around) when the user first opens this activity
        TextView tipTextView = (TextView) findViewById(Ids.tipTextView);
        // Set the HTML of the string so we can make portions of it bold for readability
        tipTextView.setText(Html.fromHtml("<b>Enter an address</b> or <b>drag the map</b> to find your Place"));

        Button searchButton = (Button) findViewById(Ids.searchButton);
        searchButton.setOnClickListener(new SearchClickListener(this));

        Button cancelButton = (Button) findViewById(Ids.cancelButton);
        View.OnClickListener listener = new CancelClickListener(this);
        cancelButton.setOnClickListener(listener);

		Button saveButton = (Button) findViewById(Ids.saveButton);
        saveButton.setOnClickListener(new SaveClickListener(this));

        // ask the user if he or she really wants to delete the poi...
        DialogInterface.OnClickListener dialogClickListener = new DeleteDialogListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The name is read once here, so the dialog shows the name the place had when the screen
		// opened.
		builder.setMessage("Are you sure you want to delete " + place.getName() + "?")
			.setPositiveButton("Yes", dialogClickListener)
			.setNegativeButton("No", dialogClickListener);

        Button deleteButton = (Button) findViewById(Ids.deleteButton);
        View.OnClickListener clickListener = new DeleteClickListener(this, builder);
        deleteButton.setOnClickListener(clickListener);

		if(!i.hasExtra("com.miritec.ui.PLACE_OBJECT")) {
			// it's an ADD of a new place so only the cancel button should be visible
			cancelButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
		} else {
			// it's a EDIT of an existing place so only the delete button should be visible
			cancelButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
		}

        Button myLocationButton = (Button) findViewById(Ids.myLocationButton);
        myLocationButton.setOnClickListener(new LocationClickListener(this));

        EditText titleEditText = (EditText) findViewById(Ids.edit_zone_name);
        titleEditText.setOnEditorActionListener(new TitleEditorActionListener(this));

        addressEdit.setOnEditorActionListener(new AddressEditorActionListener(this));

        ZoneMapView mapview  = (ZoneMapView) findViewById(Ids.zoneMapView);
        mapview.getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this, mapview));

        View mainLayout = findViewById(Ids.addYourZoneMainLayout);

        // layout listener to mainLayout so we are notified when the layout changes (e.g. keyboard opens)
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ContentLayoutListener(this, mainLayout));
 	}
	
	/**
	 * Bundles up the place structure and sets it as the activity result
	 */
	final void returnPlaceResult() {
        // Result 112 carries the current place object under the same extra key the activity reads
        // on entry; the intent only serves as a carrier for the bundle.
        Logger.debug("AddPlaceActivity", "setResult(3):112");

        Intent myIntent = new Intent(AddPlaceActivity.this, AddPlaceActivity.class);
        Bundle b = new Bundle();
        // GeofencePlace is Parcelable so it can be added to Bundle object
    	b.putParcelable("com.miritec.ui.PLACE_OBJECT", place);
    	myIntent.putExtras(b);
        setResult(112, myIntent);
	}

	/**
	 * Sets the place location
	 * @param loc
	 */
	private void setPlaceLocation(GeoPoint loc) {
		if(loc != null){
            // Creates a Location with an empty provider first, so a place without coordinates can
            // take a point.
            if (place.location == null) place.location = new Location("");
            // GeoPoint stores microdegrees, so 37422000 becomes 37.422 degrees.
            place.getLocation().setLatitude((double) loc.getLatitudeE6() / 1E6);
            place.getLocation().setLongitude((double) loc.getLongitudeE6() / 1E6);
		}
	}
	
	/**
	 * Update the global place object with location
	 * @param loc Location
	 */
	private void updatePlaceFromLocation(Location loc) {
		if (loc != null) {
			// Each fix builds a new GeofencePlace that keeps the id and name, takes the given
			// location and the second preset radius, and uses the current memberId.
			if (place == null)
                place = new GeofencePlace("", "", loc, this.getRadiusValues()[1], memberId);
            else
                place =
                        new GeofencePlace(
                                place.getPlaceId(),
                                place.getName(),
                                loc,
                                this.getRadiusValues()[1],
                                memberId);

            // The place overlay holds one marker, so it is cleared before the rebuilt place is
            // added.
            placeOverlay.clear();
            PlaceMarkerOverlayItem overlayItem = new PlaceMarkerOverlayItem(place);
            placeOverlay.addOverlay(overlayItem);
            
            mapView.getOverlays().add(placeOverlay);
            mapView.invalidate();
		}
	}

    private void initRadiusSeekBar(){
        SeekBar zoneSeekBar = (SeekBar)findViewById(Ids.zone_seekbar);
        // A range of 0 to 100 in steps of 25 covers the five presets.
        zoneSeekBar.setMax(100);

        Intent i = getIntent();
        // is this add place or edit place?
        if(i.hasExtra("com.miritec.ui.PLACE_OBJECT")){
            GeofencePlace place = i.getParcelableExtra("com.miritec.ui.PLACE_OBJECT");

            // find where we are in radius array because the value in GeofencePlace may not be exactly the same
            // as the values in the array.
            for(int j = 0; j < radiusValues.length; j++){
                // A window of plus or minus 10 absorbs rounding: a stored radius of 300 falls in
                // 294.8 to 314.8 and selects index 1, progress 25. With no match, the bar, the
                // radius text and radiusIndex keep their starting values.
                if(place.getRadius() >= radiusValues[j]-10.0 && place.getRadius() <= radiusValues[j]+10.0){
                    int progress = j * 25;
                    radiusIndex = j;

                    zoneSeekBar.setProgress(progress);
                    TextView tv = (TextView)findViewById(Ids.txt_radius);
                    tv.setText(ImageUtils.formatDistance(place.getRadius()));
                    break;
                }
            }
        }else{
            zoneSeekBar.setProgress(25);
            TextView tv = (TextView) findViewById(Ids.txt_radius);
            tv.setText(ImageUtils.formatDistance(this.getRadiusValues()[1]));
        }

        zoneSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

    }

    private void centerMap(Location location, int zoom){
       	MapController mc = mapView.getController();
       	if(location!=null){
            // Converts degrees to microdegrees, truncated by the int cast, so 37.4220009 becomes
            // 37422000.
            GeoPoint gPoint = new GeoPoint((int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
        	Logger.debug("AddPlaceActivity", "setCenter lat:" + location.getLatitude() + " long:" + location.getLongitude());
        	mc.setCenter(gPoint);
        }
    	// Any nonzero zoom argument means zoom level 16; the value itself is not used.
    	if(zoom!=0)
    		mc.setZoom(16);

    }

    private void showMemberLocation(FamilyMember member) {
    	// A member without a reported location leaves the map center where it is.
    	Location loc = member.getLocation() != null ? member.getLocation().toLocation() : null;
        if(loc!= null){
            centerMap(loc, 16);
        }

        mapView.getOverlays().add(placeOverlay);
        mapView.postInvalidate();

        GeoPoint gloc = null;
        if(gloc!=null){
        	new ReverseGeocodeTask(this).execute(gloc);
        }
    }

    final void showLookupError() {
    	Toast mToast = Toast.makeText(this, getResources().getString(Strings.unable_to_lookup_address),
				Toast.LENGTH_LONG);
    	mToast.setGravity(Gravity.CENTER, 0,0);    	
    	mToast.show();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  // Only request code 112 returns the place; any other child result becomes result 200, and
	  // the activity closes either way.
	  if (requestCode == 112)  {
          returnPlaceResult();
	  } else {
		  setResult(200);
	  }
	  finish();
	}
	
	/**
	 * Leaves the last result set, 201 unless something replaced it.
	 */
	public void onBackPressed() {
		// if the user cancels with the back key on device just exit the activity
		finish();
	}

	public float[] getRadiusValues() {
		return radiusValues;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

    public int getRadiusIndex() {
        return radiusIndex;
    }

    public void setRadiusIndex(int radiusIndex) {
        this.radiusIndex = radiusIndex;
    }

    boolean pendingSearch = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Toasts reflect only the hardware keyboard state; other configuration changes pass to the
        // base class silently.
        if(newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO){
            Toast.makeText(AddPlaceActivity.this, "keyboard visible", Toast.LENGTH_SHORT).show();
        }else if(newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES){
            Toast.makeText(AddPlaceActivity.this, "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPlacesLoaded(List places) {
        // Keyed by place id and without the place being edited, so its own marker is not drawn
        // twice.
        placesByName = buildPlaceMap(places, place.getPlaceId());

        resultsOverlay.clear();

        for(Object t : placesByName.keySet()){
        	GeofencePlace cp = (GeofencePlace)placesByName.get(t);

            PlaceMarkerOverlayItem overlayItem = new PlaceMarkerOverlayItem(cp);
            // Each result gets a bitmap marker labeled with the place name, replacing the
            // transparent default.
            Drawable marker = new BitmapDrawable(getResources(), PlaceMarkerFactory.createMarkerBitmap(getResources(), cp.getName(), true, false, 32, 2));
        	overlayItem.setMarker(marker);
        	resultsOverlay.addOverlay(overlayItem);
        }

        mapView.getOverlays().add(resultsOverlay);
        mapView.invalidate();
        // The lookup ends once places are in; clearing the field makes the next refreshLocation
        // start a new task.
        addressLookup.cancel();
        addressLookup = null;
    }

    Map placesByName = new HashMap();
    boolean resultsReceived = false;

    /**
     * Maps place id to place, and duplicate ids keep the last one. For places with ids 1 and 2 and
     * placeId 2, the result holds only id 1. An empty or null placeId removes nothing.
     */
    public static Map buildPlaceMap(List places, String placeId){
        HashMap placesByName = new HashMap();

        for(Iterator i = places.iterator(); i.hasNext();){
            GeofencePlace place1 = (GeofencePlace)i.next();

            placesByName.put(place1.getPlaceId(), place1);
        }

        // the place being edited is left out of the map
        if(!TextUtils.isEmpty(placeId))
            placesByName.remove(placeId);

        return placesByName;
    }

    @Override
    public void onPlacesUnavailable(List memberIds) {
    }

    @Override
    public void onViolation(GeofenceViolation violation) {
    }

    @Override
    public void finish() {
        super.finish();
    }
}
