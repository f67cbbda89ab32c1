/*
 * Connects the holder passed in to the five text views of the weekly stats card by looking each up
 * by id in the source view. unbind reverses this, nulling the same fields and then its own
 * reference to the holder.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class DriveReportAdapter$WeeklyStatsViewHolder_ViewBinding<T extends DriveReportAdapter.WeeklyStatsViewHolder> implements Unbinder {
  protected T target;

  public DriveReportAdapter$WeeklyStatsViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each required lookup fails immediately if the id is not in the source view or the view is
    // not a TextView; the quoted field name appears in that error.
    target.totalDrivesText = Utils.findRequiredViewAsType(source, R.id.total_drives_tv, "field 'totalDrivesText'", TextView.class);
    target.totalDistanceText = Utils.findRequiredViewAsType(source, R.id.total_distance_tv, "field 'totalDistanceText'", TextView.class);
    target.totalDistanceLabelText = Utils.findRequiredViewAsType(source, R.id.total_distance_label_tv, "field 'totalDistanceLabelText'", TextView.class);
    target.topSpeedText = Utils.findRequiredViewAsType(source, R.id.top_speed_tv, "field 'topSpeedText'", TextView.class);
    target.speedMetricText = Utils.findRequiredViewAsType(source, R.id.speed_metric_tv, "field 'speedMetricText'", TextView.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // Only one unbind is allowed; a repeat finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.totalDrivesText = null;
    target.totalDistanceText = null;
    target.totalDistanceLabelText = null;
    target.topSpeedText = null;
    target.speedMetricText = null;

    // Clearing target last means the null check above catches every later call.
    this.target = null;
  }
}
