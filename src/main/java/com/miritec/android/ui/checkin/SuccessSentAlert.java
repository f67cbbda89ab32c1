/*
 * Confirms that a panic alert (status type 2) or a check-in was sent, showing the user's current
 * location, its accuracy and, for panic, a call-police button. setupLayout runs on every onResume
 * and sets texts, colours and handlers for the type. onServiceReady fetches the active member and
 * shows its place and address, or starts LocationLookupTask to resolve them. It then starts
 * MemberLocationTask with the coordinates. Any exception along that path hides the progress bar
 * and is logged.
 */
package com.miritec.android.ui.checkin;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritec.android.res.Colors;
import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ImageUtils;
import com.miritec.android.shared.utils.Logger;

public class SuccessSentAlert extends BaseActivity2 {

    /**
     * Set from the active member in onServiceReady, and null when the member has no location yet.
     */
    private MapLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Layout.success_checkin_alert);
        
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so texts, colours and handlers are reapplied each time, and the
        // panic success event is logged again each time.
        this.setupLayout();
    }

    @Override
    public void onServiceReady(){

        try {
            FamilyMember u = this.getService().getActiveMember();
            location = u.getLocation();

            // Without a location, the animation view and the accuracy panel are hidden.
            if (location == null) {
                this.findViewById(Ids.viewanim).setVisibility(View.GONE);
                this.findViewById(Ids.panel_accuracy).setVisibility(View.GONE);
            } else if (u.isAddressSpecified()) {
                ((TextView) findViewById(Ids.location)).setText(u.getPlaceName() + "\n" + u.getAddress(", "));                
            } else {
                ((TextView) findViewById(Ids.location)).setText("Loading");
                // When no address is stored, the location text shows "Loading" until the lookup
                // task resolves the address from the member id.
                new LocationLookupTask(this).execute(u.getId());
            }

            // accuracy is given in meters and shown in feet
            int accuracy = Math.round(3.28f * location.getAccuracy());
            ((TextView) findViewById(Ids.accuracy)).setText(ImageUtils.formatDistance(accuracy));
            
            // The coordinates are narrowed from double to float, so they keep only about seven
            // significant digits.
            new MemberLocationTask(this, u, (float)location.getLatitude(), (float)location.getLongitude()).execute();

        } catch (Exception ex) {
            // Any failure here, such as a null member, ends in the progress bar being hidden, with
            // no other change to the views.
            hideProgressBar();
            Logger.error("SuccessSentAlert", "Could not retrieve family member", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Layouts without a progress bar are tolerated through the null check.
     */
    final void hideProgressBar() {
        View progbar = this.findViewById(Ids.success_progress_bar);
        if (progbar != null) {
            progbar.setVisibility(View.INVISIBLE);
        }
    }

    private void setupLayout() {

        int type = this.getIntent().getIntExtra("com.life369.ui.STATUS_TYPE", 1);

        View.OnClickListener closeListener = new SuccessCloseListener(this);

        View closeBtn = this.findViewById(Ids.btn_close);
        // The close button is optional in the layout, so its handler is attached only when the
        // view exists.
        if(closeBtn != null) {
            closeBtn.setOnClickListener(closeListener);    
        }
        

        TextView header = (TextView) this.findViewById(Ids.header);
        TextView titleView = (TextView) this.findViewById(Ids.title);
        TextView checkinLabelView = (TextView) this.findViewById(Ids.checkinLabel);
        // This button is optional, and both branches check it for null before using it.
        Button panicHelpBtn = (Button) this.findViewById(Ids.btnCallPolice);
        
        // Handle Panic
        if (2 == type) {
            // The panic branch swaps in its own header, red background and charcoal close button,
            // and hides the title and label.
            header.setText(Strings.success_panic_title);

            titleView.setVisibility(View.GONE);

            RelativeLayout mainLayout = (RelativeLayout) this.findViewById(Ids.main_layout);
            mainLayout.setBackgroundResource(Colors.translucent_red);

            checkinLabelView.setVisibility(View.GONE);

            closeBtn.setBackgroundResource(Drawables.charcoal_btn);

            if (panicHelpBtn != null) {
                View.OnClickListener emergencyButtonListener = new CallPoliceListener(this);
                panicHelpBtn.setOnClickListener(emergencyButtonListener);
            }
            
            Analytics.trackEvent("panic-success");
        } 
        // Handle Checkin
        else {
            RelativeLayout mainLayout = (RelativeLayout) this.findViewById(Ids.main_layout);
            mainLayout.setBackgroundResource(Colors.translucent_black);

            header.setText(Strings.nice_work_eclamation);

            titleView.setText(Strings.your_checkin_is_complete);
            checkinLabelView.setText(Strings.success_checkin_label);
            
            // The label text is set and then hidden, so it does not show for check-ins either.
            checkinLabelView.setVisibility(View.GONE);
            
            // The call-police button only appears for panic alerts.
            if(panicHelpBtn != null) {
                panicHelpBtn.setVisibility(View.GONE);
            }
        }
    }
}
