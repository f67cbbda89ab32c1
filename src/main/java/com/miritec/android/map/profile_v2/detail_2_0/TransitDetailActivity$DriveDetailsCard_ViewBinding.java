/*
 * Fills the ten view fields of a DriveDetailsCard holder from a root view, then clears them when
 * unbind is called. Each lookup goes through Utils.findRequiredViewAsType, which fails with an
 * exception when the id is missing or the view has another type. The quoted description names the
 * field in that error, so a layout without any of the speed or event views fails at construction.
 */
package com.miritec.android.map.profile_v2.detail_2_0;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class TransitDetailActivity$DriveDetailsCard_ViewBinding<T extends TransitDetailActivity.DriveDetailsCard> implements Unbinder {
    protected T target;

    public TransitDetailActivity$DriveDetailsCard_ViewBinding(T target, View source) {
        this.target = target;
        target.topSpeedText = Utils.findRequiredViewAsType(source, R.id.top_speed_tv, "field 'topSpeedText'", TextView.class);
        target.speedUnitText = Utils.findRequiredViewAsType(source, R.id.speed_metric_tv, "field 'speedUnitText'", TextView.class);
        target.phoneEventCountText = Utils.findRequiredViewAsType(source, R.id.phone_events_tv, "field 'phoneEventCountText'", TextView.class);
        target.phoneEventImageView = Utils.findRequiredViewAsType(source, R.id.phone_event_iv, "field 'phoneEventImageView'", ImageView.class);
        target.speedEventCountText = Utils.findRequiredViewAsType(source, R.id.speed_events_tv, "field 'speedEventCountText'", TextView.class);
        target.speedEventImageView = Utils.findRequiredViewAsType(source, R.id.speed_event_iv, "field 'speedEventImageView'", ImageView.class);
        target.brakeEventCountText = Utils.findRequiredViewAsType(source, R.id.brake_events_tv, "field 'brakeEventCountText'", TextView.class);
        target.brakeEventImageView = Utils.findRequiredViewAsType(source, R.id.brake_event_iv, "field 'brakeEventImageView'", ImageView.class);
        target.accelEventCountText = Utils.findRequiredViewAsType(source, R.id.accel_events_tv, "field 'accelEventCountText'", TextView.class);
        target.accelEventImageView = Utils.findRequiredViewAsType(source, R.id.accel_event_iv, "field 'accelEventImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
        // unbind may run only once: it nulls every field set in the constructor and then drops the
        // target, so a second call finds null here and throws. A field added to the constructor
        // needs a matching null below, or the holder keeps that view.
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target.topSpeedText = null;
        target.speedUnitText = null;
        target.phoneEventCountText = null;
        target.phoneEventImageView = null;
        target.speedEventCountText = null;
        target.speedEventImageView = null;
        target.brakeEventCountText = null;
        target.brakeEventImageView = null;
        target.accelEventCountText = null;
        target.accelEventImageView = null;
        this.target = null;
    }
}
