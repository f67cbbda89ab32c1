/*
 * Binds the family service from onStart to onStop. Each time it connects, the screen builds a
 * location source that forwards the last known fix, and then runs the updatePremiumState and
 * refreshLocation hooks in that order. Both service fields are null before the first connection,
 * after a disconnect and after onStop, so subclasses must check them before use. setActive keeps
 * the paused flag and the activity tracker in step with whether the screen is in front.
 */
package com.miritec.android.ui;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.maps.MapActivity;
import com.miritec.android.core.service.FamilyService;
import com.miritec.android.core.service.FamilyServiceStub;
import com.miritec.android.core.service.ServiceActionProvider;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.shared.utils.ActivityTracker;

/**
 * The base of the older screens that show the map add-on's MapView (the history and the place
 * screens). An EnhancedMapView made with its key reports its gestures to the activity that hosts
 * it. While the screen is started the family service is bound; once it connects, the screen reads
 * the premium state (updatePremiumState) and the location (refreshLocation), and locationService
 * hands the phone's location to a PendingIntent (as LocationManager.KEY_LOCATION_CHANGED).
 */
public abstract class BaseMapActivity extends MapActivity {

    /** Hands the phone's location to the listener. */
    public interface LocationService {
        void requestLocation(PendingIntent listener) throws RemoteException;
    }

    protected FamilyService familyService;

    protected LocationService locationService;

    /** True while the screen is not in front. */
    protected boolean paused = true;

    /**
     * Holds what bindService returned, so onStop unbinds only a binding that was made.
     */
    private boolean bound;

    private final ServiceConnection familyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            familyService = FamilyServiceStub.asInterface(service);
            locationService = new LocationService() {
                @Override
                public void requestLocation(PendingIntent listener) {
                    // Answers with the last known fix, not a fresh one; with no fix the listener
                    // is never called.
                    Location location = LocationDispatch.getLastLocation(BaseMapActivity.this);
                    if (location == null) {
                        return;
                    }
                    try {
                        // The fix travels under LocationManager's own key, so a receiver reads it
                        // as it reads the system's pending-intent updates; request code 0 carries
                        // no meaning here.
                        listener.send(BaseMapActivity.this, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
                    } catch (PendingIntent.CanceledException e) {
                        // the screen no longer listens
                    }
                }
            };
            // The hooks run after locationService is set, so refreshLocation can already ask it
            // for the location.
            updatePremiumState();
            refreshLocation();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            familyService = null;
            locationService = null;
        }
    };

    /** Creates the screen with its layout. */
    protected void onCreate(Bundle savedInstanceState, int layoutId) {
        // Subclasses call this overload with their layout instead of setting the content view
        // themselves.
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
    }

    @Override
    protected boolean isRouteDisplayed() {
        // The map shows no routes, which MapActivity requires every subclass to state.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityStarted(this);
        // Binding again on each start gives a new connection, so the hooks run again after every
        // return to the screen.
        bound = bindService(ServiceActionProvider.createBindIntent(this), familyConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (bound) {
            unbindService(familyConnection);
            bound = false;
        }
        // Cleared here as well, since unbinding does not call onServiceDisconnected; without this,
        // subclasses would keep using a service that is no longer bound.
        familyService = null;
        locationService = null;
        ActivityTracker.onActivityStopped(this);
        super.onStop();
    }

    /** Marks the screen as in front (or not): only then does it ask for the location. */
    protected static void setActive(BaseMapActivity activity, boolean active) {
        // Only the flag and the tracker change; no location is requested here.
        activity.paused = !active;
        if (active) {
            ActivityTracker.onActivityResumed(activity);
        } else {
            ActivityTracker.onActivityPaused(activity);
        }
    }

    public FamilyService getFamilyService() {
        return familyService;
    }

    /**
     * Same field as getFamilyService; null whenever the service is not bound.
     */
    public FamilyService getService() {
        return familyService;
    }

    /** Runs once the family service is bound: the screen reads whether the user has premium. */
    protected void updatePremiumState() {
    }

    /** Runs once the family service is bound: the screen shows where the user is. */
    protected void refreshLocation() {
    }
}
