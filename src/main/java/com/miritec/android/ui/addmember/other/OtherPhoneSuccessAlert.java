/*
 * Shows a screen for a family member who has been located, with their name, accuracy, address and
 * a map centred on their position. onCreate resolves the circle and the member from intent extras,
 * and it finishes with an error toast when either is missing or the member has no location.
 * Afterwards, onStart clears the member's notification and records an analytics event, and
 * onResume centres the map. The map view and spinner found in onCreate reach the base class
 * through the two getters.
 */
package com.miritec.android.ui.addmember.other;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.google.android.gms.maps.MapView;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.managers.NotificationHelper;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.ui.map.FamilyMemberDrawable;
import com.miritec.android.ui.map.base.BaseStaticMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.utils.LocationFormatter;

public class OtherPhoneSuccessAlert
extends BaseStaticMapActivity {
    private Circle circle;
    /**
     * These are set only when both extras resolve, and stay null otherwise.
     */
    private FamilyMember member;
    private MapView mapView;
    private ProgressBar mapSpinner;

    @Override
    protected ProgressBar getMapSpinner() {
        // This stays null until onCreate inflates the layout, and stays null when onCreate
        // finishes early.
        return this.mapSpinner;
    }

    @Override
    protected MapView getMapView() {
        return this.mapView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            String circleId = extras.getString(".CustomIntent.EXTRA_CIRCLE_ID");
            String memberId = extras.getString(".CustomIntent.EXTRA_MEMBER_ID");
            // Both ids must be non-empty; an unknown circle id also leaves member null.
            if (!TextUtils.isEmpty(circleId) && !TextUtils.isEmpty(memberId)) {
                this.circle = CircleManager.getInstance(this).getCircle(circleId);
                if (this.circle != null) {
                    this.member = this.circle.getFamilyMember(memberId);
                }
            }
        }
        // A member without a location has nothing to show on the map, so that case takes the error
        // path too.
        if (this.circle != null && this.member != null && this.member.getLocation() != null) {
            MapLocation location = this.member.getLocation();
            this.setContentView(R.layout.other_phone_success);
            this.mapView = (MapView)this.findViewById(R.id.mapview);
            this.mapSpinner = (ProgressBar)this.findViewById(R.id.mapview_spinner);
            ((TextView)this.findViewById(R.id.txt_is_located_name)).setText(this.member.getFirstName());
            ((TextView)this.findViewById(R.id.txt_is_located)).setText(R.string.no_updates_has_been_located);
            this.findViewById(R.id.txt_is_located).setVisibility(View.VISIBLE);
            ((TextView)this.findViewById(R.id.accuracy)).setText(LocationFormatter.formatAccuracy(this, location.getAccuracy()));
            this.findViewById(R.id.txt_updates).setOnClickListener(new UpdatesClickListener(this));
            this.findViewById(R.id.btn_close).setOnClickListener(new CloseClickListener(this));
            // Remaining updates show only for a non-premium circle whose member has a feature
            // phone; Math.max turns a negative count such as -2 into 0.
            if (!this.circle.isPremium() && this.member.hasFeaturePhone()) {
                String updatesText = String.format(this.getResources().getString(R.string.add_member_other_phone_updates), Integer.valueOf(Math.max(0, this.circle.getLocationUpdatesLeft())));
                ((TextView)this.findViewById(R.id.txt_updates)).setText(updatesText);
            } else {
                // Otherwise the updates text, with its click listener, is hidden.
                this.findViewById(R.id.txt_updates).setVisibility(View.GONE);
            }
            ((TextView)this.findViewById(R.id.address1)).setText(this.member.getAddress1());
            ((TextView)this.findViewById(R.id.address2)).setText(this.member.getAddress2());
        } else {
            Toast.makeText(this, R.string.error_loading_alert, Toast.LENGTH_LONG).show();
            // When finish() is called from onCreate, Android skips onStart and onResume, so
            // onStart can use member without a null check.
            this.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.member != null && this.member.getLocation() != null) {
            FamilyMemberDrawable familyMemberDrawable = new FamilyMemberDrawable(this, this.member, false);
            // The marker drawn from the member is placed at the member's coordinates.
            this.centerOnPoint(this.member.location.toLatLng(), familyMemberDrawable.toBitmapDescriptor());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The tag, made from the member id, and the numeric id together name the notification that
        // is cancelled.
        NotificationHelper.cancel(this, "com.miritec.ui.locatedprefix_" + this.member.id, 90902);
        Analytics.track("instant-locate-success");
    }
}
