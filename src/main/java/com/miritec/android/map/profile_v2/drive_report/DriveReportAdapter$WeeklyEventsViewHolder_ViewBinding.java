/*
 * Connects the holder passed in to the four event-count text views of the weekly events card by
 * looking each up by id in the source view. unbind later sets those fields back to null.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class DriveReportAdapter$WeeklyEventsViewHolder_ViewBinding<T extends DriveReportAdapter.WeeklyEventsViewHolder> implements Unbinder {
  protected T target;

  public DriveReportAdapter$WeeklyEventsViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup fails at once if the id is absent from the source view or is not a TextView, and
    // the error names the quoted field.
    target.phoneEventCountText = Utils.findRequiredViewAsType(source, R.id.phone_events_tv, "field 'phoneEventCountText'", TextView.class);
    target.speedEventCountText = Utils.findRequiredViewAsType(source, R.id.speed_events_tv, "field 'speedEventCountText'", TextView.class);
    target.brakeEventCountText = Utils.findRequiredViewAsType(source, R.id.brake_events_tv, "field 'brakeEventCountText'", TextView.class);
    target.accelEventCountText = Utils.findRequiredViewAsType(source, R.id.accel_events_tv, "field 'accelEventCountText'", TextView.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // Calling unbind twice throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.phoneEventCountText = null;
    target.speedEventCountText = null;
    target.brakeEventCountText = null;
    target.accelEventCountText = null;

    // Dropping target leaves this binding unusable and releases the holder.
    this.target = null;
  }
}
