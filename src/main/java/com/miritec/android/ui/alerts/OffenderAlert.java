/*
 * Displays one offender passed as a parcelable extra: name, date of birth, address lines, a
 * gender/height/weight description and charges. A default avatar shows until a photo loads.
 * onCreate reads the offender and fills the views. Each onStart logs an analytics event and starts
 * a new OffenderPhotoLoader bound to this activity. The close button is handled by
 * OffenderCloseListener.
 */
package com.miritec.android.ui.alerts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.map.models.Offender;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.shared.utils.Analytics;

public class OffenderAlert extends BaseActivity {

    /**
     * Null when the intent carries no offender, and showDetails then leaves every text view as the
     * layout defines it.
     */
    Offender offender = null;

    /**
     * A new loader replaces this one on every onStart.
     */
    private OffenderPhotoLoader photoLoader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Layout.offender_alert);

        this.offender = this.getIntent().getParcelableExtra("com.miritec.ui.offender");
        
        setupButtons(); 
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    
        Analytics.trackEvent("offender");
        
        this.photoLoader = new OffenderPhotoLoader(this);
        this.photoLoader.execute();
    }
    
    
    void  setupButtons() {
        View.OnClickListener closeBtnListener = new OffenderCloseListener(this);
        this.findViewById(Ids.close_btn).setOnClickListener(closeBtnListener);
        
        ImageView imgView = (ImageView) this.findViewById(Ids.offender_photo);
        // The default avatar is set first so the photo view has a placeholder while the loader
        // runs.
        imgView.setImageResource(Drawables.popup_default_avatar);
        
        this.showDetails();
    }
    
    void showDetails() {
        // Both the offender and its info must be present, since every field below except the
        // address lines reads from getOffenderInfo().
        if(this.offender == null || this.offender.getOffenderInfo() == null) {
            return;
        }
        
        TextView textView = (TextView) this.findViewById(Ids.dob);
        textView.setText(this.offender.getOffenderInfo().dateOfBirth);
        
        textView = (TextView) this.findViewById(Ids.full_name);
        textView.setText(this.offender.getOffenderInfo().fullName);
        
        // An empty first address line hides its view, but the text is still assigned below.
        if(TextUtils.isEmpty(this.offender.getAddressLine1())) {
            ((TextView)this.findViewById(Ids.address_str1)).setVisibility(View.GONE);
        }
        else {
            ((TextView)this.findViewById(Ids.address_str1)).setVisibility(View.VISIBLE);
        }
        
        textView = (TextView) this.findViewById(Ids.address_str1);
        textView.setText(this.offender.getAddressLine1());
        
        textView = (TextView) this.findViewById(Ids.address_str2);
        textView.setText(this.offender.getAddressLine2());
        
        // Values M, 5'10 and 180 give "M, 5'10, 180", and a null field appears as the text "null".
        String desc = String.format("%s, %s, %s", this.offender.getOffenderInfo().gender, this.offender.getOffenderInfo().height, this.offender.getOffenderInfo().weight);
        textView = (TextView) this.findViewById(Ids.description);
        textView.setText(desc);
        
        textView = (TextView) this.findViewById(Ids.charges);
        textView.setText(this.offender.getOffenderInfo().charges);
    }

}
