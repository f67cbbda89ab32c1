/*
 * Connects the holder passed in to the six views of an event graph card. The constructor looks up
 * each view by id in the source view and stores it in the matching holder field. unbind sets those
 * fields back to null and then drops the holder.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;
import com.github.mikephil.charting.charts.BarChart;

public class DriveReportAdapter$EventGraphViewHolder_ViewBinding<T extends DriveReportAdapter.EventGraphViewHolder> implements Unbinder {
  protected T target;

  public DriveReportAdapter$EventGraphViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup fails at once if the id is missing from the source view or the view has another
    // type; the quoted field name is what that error reports.
    target.chevronView = Utils.findRequiredViewAsType(source, R.id.chevron_iv, "field 'chevronView'", ImageView.class);
    target.eventTypeText = Utils.findRequiredViewAsType(source, R.id.event_type_tv, "field 'eventTypeText'", TextView.class);
    target.eventChart = Utils.findRequiredViewAsType(source, R.id.event_chart, "field 'eventChart'", BarChart.class);
    // rootLayout is only looked up, not cast, because its field is a plain View.
    target.rootLayout = Utils.findRequiredView(source, R.id.root_layout, "field 'rootLayout'");
    target.emptyImage = Utils.findRequiredViewAsType(source, R.id.empty_event_circle_iv, "field 'emptyImage'", ImageView.class);
    target.emptyText = Utils.findRequiredViewAsType(source, R.id.empty_event_tv, "field 'emptyText'", TextView.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // A second unbind throws rather than passing quietly, since target is already null by then.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.chevronView = null;
    target.eventTypeText = null;
    target.eventChart = null;
    target.rootLayout = null;
    target.emptyImage = null;
    target.emptyText = null;

    this.target = null;
  }
}
