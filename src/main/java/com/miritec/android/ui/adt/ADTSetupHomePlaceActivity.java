/*
 * Lets the user pick or create a home place and binds the ADT site's first device to it.
 * PlaceSetupFragment calls back through HomePlaceListener in one of three ways: an existing place
 * id, a raw location, or a request to open the add-place screen. The add-place screen returns its
 * id through onActivityResult. Every path that gets a place id or location runs SaveHomePlaceTask.
 * That task creates the place if needed, binds the device and, on success, opens notification
 * onboarding with the place id.
 */
package com.miritec.android.ui.adt;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.communication.http.requests.PlaceRequests;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.core.services.UpdateService;
import com.miritec.android.shared.base.BaseLife360FragmentActivity;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.android.ui.dialogs.ProgressDialogFragment;
import com.miritec.android.ui.map.base.MapConstants;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.iot.IotSessionManager;
import com.miritec.iot.model.IotDevice;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class ADTSetupHomePlaceActivity extends BaseLife360FragmentActivity
        implements PlaceSetupFragment.HomePlaceListener
{
    private ProgressDialogFragment progressFragment;
    String logTag = "ADTSetupHomePlaceActivity";

    /* Add place */

    @Override
    public void openAddPlace()
    {
        // Request code 0 is never checked in onActivityResult, which looks only at the result code
        // and the EXTRA_PLACE_ID extra.
        startActivityForResult(new Intent(this, AdtAddSmartHomePlaceActivity.class), 0);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void saveHomeLocation(Location location)
    {
        // save location
        new SaveHomePlaceTask(this, null, location)
                .execute();
    }

    @Override
    public void saveHomePlaceId(String placeId)
    {
        Logger.debug(logTag, placeId);
        new SaveHomePlaceTask(this, placeId, null)
                .execute();
    }

    @Override
    public Life360Fragment getDefaultFragment() {
        return new PlaceSetupFragment();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_fragment_container;
    }

    /* Lifecycle */

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // defer handling of the selected place to the main looper
        if ((resultCode == RESULT_OK) && (data != null)) {
            if (data.hasExtra("EXTRA_PLACE_ID")) {
                final String placeId = data.getStringExtra("EXTRA_PLACE_ID");
                Logger.debug(logTag, placeId);
                new Handler(getMainLooper()).post(new SaveHomePlaceRunnable(this, placeId));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, new PlaceSetupFragment())
                    .commit();
        }
    }

    /**
     * The calls here pass either a place id with a null location or a location with a null id.
     */
    class SaveHomePlaceTask extends AsyncTask<Void, Void, String>
    {
        private Activity activity;
        private Location location;
        private String placeId;

        public SaveHomePlaceTask(Activity activity, String placeId, Location location)
        {
            this.activity = activity;
            this.placeId = placeId;
            this.location = location;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // The generic error is the default and is cleared only when binding succeeds. For
            // example, with a location whose createPlace returns place p9, placeId becomes p9, the
            // place is added to the circle, a circle update is sent and the first device is bound
            // to p9. If createPlace returns null, placeId stays empty, nothing is bound and the
            // error remains.
            String error = getString(R.string.generic_processing_error);
            try {
                IotSessionManager iotManager = IotSessionManager.getInstance(activity);
                if (TextUtils.isEmpty(placeId) && (location != null)) {
                    // create new place
                    String userId = SessionManager.getInstance(activity).getUserId();
                    String circleId = IotSessionManager.getCircleId(activity);
                    Circle circle = CircleManager.getInstance(activity).getCircle(circleId);

                    // A place created from a raw location is named SmartHome, uses radiusArray[1]
                    // as its radius and belongs to the current user.
                    Place place = new Place("", "SmartHome", new MapLocation(location),
                            MapConstants.radiusArray[1],
                            userId);
                    Place newPlace = PlaceRequests.createPlace(ADTSetupHomePlaceActivity.this,
                            place, circleId, Place.Type.HOME, "adt");
                    if (newPlace != null) {
                        placeId = newPlace.getPid();
                        circle.getPlaces().addOrUpdate(newPlace);
                        UpdateService.sendCircleUpdate(ADTSetupHomePlaceActivity.this, circle);
                    }
                }

                if (!TextUtils.isEmpty(placeId)) {
                    // Only the first device of the ADT site is bound, and an empty or null device
                    // list leaves the error set.
                    List<IotDevice> devices = iotManager.getSites().getSite("adt").getDevices();
                    if ((devices != null) && !devices.isEmpty()) {
                        IotDevice panel = devices.get(0);
                        if (iotManager.bindDevice(panel, placeId)) {
                            error = null;
                        }
                    }
                }
            } catch (final ApiException | JSONException | IOException e) {
                Logger.error(logTag, e.getMessage(), e);
            }

            return error;
        }

        @Override
        public void onPreExecute()
        {
            // Each run creates a fresh dialog and stores it in the field, where onSaveResult later
            // dismisses it.
            progressFragment = ProgressDialogFragment.newInstance(false);
            progressFragment.show(getSupportFragmentManager(), null);
            progressFragment.setCancelable(false);
        }

        @Override
        public void onPostExecute(String result)
        {
            onSaveResult(result);
        }

        public void onSaveResult(String error)
        {
            progressFragment.dismiss();
            // placeId may have been replaced in doInBackground. AsyncTask makes that write visible
            // here on the main thread.
            if (error == null) {
                // close and open next
                activity.startActivity(new Intent(activity, AdtOnboardingNotificationSettings.class)
                        .putExtra("EXTRA_PLACE_ID", placeId));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                activity.finish();
            } else {
                // show the error
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
