/*
 * Binds the fragment's list, status, refresh button and summary views from its inflated layout and
 * clears them on unbind; the ButterKnife.bind call in the fragment's onCreateView creates this
 * binding.
 */
package com.miritec.android.core.network;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class NetworkDiagnosticFragment_ViewBinding<T extends NetworkDiagnosticFragment> implements Unbinder {
  protected T target;

  /**
   * Every lookup is required, so the layout must contain all eight ids with matching view types or
   * binding fails before onCreateView can use the fields.
   */
  public NetworkDiagnosticFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.networkStatus = Utils.findRequiredViewAsType(source, R.id.network_status, "field 'networkStatus'", TextView.class);
    target.buttonRefresh = Utils.findRequiredViewAsType(source, R.id.btn_refresh, "field 'buttonRefresh'", ImageView.class);
    target.numRequests = Utils.findRequiredViewAsType(source, R.id.num_requests, "field 'numRequests'", TextView.class);
    target.numErrors = Utils.findRequiredViewAsType(source, R.id.num_errors, "field 'numErrors'", TextView.class);
    target.avgDuration = Utils.findRequiredViewAsType(source, R.id.avg_duration, "field 'avgDuration'", TextView.class);
    target.firstTimestamp = Utils.findRequiredViewAsType(source, R.id.first_ts, "field 'firstTimestamp'", TextView.class);
    target.lastTimestamp = Utils.findRequiredViewAsType(source, R.id.last_ts, "field 'lastTimestamp'", TextView.class);
  }

  /**
   * Releases all eight view references and the target, so the views are not held after unbinding;
   * a second call finds the target null and throws IllegalStateException.
   */
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.recyclerView = null;
    target.networkStatus = null;
    target.buttonRefresh = null;
    target.numRequests = null;
    target.numErrors = null;
    target.avgDuration = null;
    target.firstTimestamp = null;
    target.lastTimestamp = null;

    this.target = null;
  }
}
