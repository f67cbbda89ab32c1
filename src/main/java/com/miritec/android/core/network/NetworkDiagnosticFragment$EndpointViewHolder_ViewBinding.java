/*
 * Binds the six TextViews of one endpoint card into an EndpointViewHolder and clears them again on
 * unbind; the holder's constructor starts this binding through ButterKnife.bind.
 */
package com.miritec.android.core.network;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class NetworkDiagnosticFragment$EndpointViewHolder_ViewBinding<T extends NetworkDiagnosticFragment.EndpointViewHolder> implements Unbinder {
  protected T target;

  /**
   * Each lookup requires a TextView under its id and fails otherwise, so the card layout must keep
   * all six ids with matching types.
   */
  public NetworkDiagnosticFragment$EndpointViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.endpointStatus = Utils.findRequiredViewAsType(source, R.id.endpoint_status, "field 'endpointStatus'", TextView.class);
    target.endpointName = Utils.findRequiredViewAsType(source, R.id.endpoint_name, "field 'endpointName'", TextView.class);
    target.numRequests = Utils.findRequiredViewAsType(source, R.id.num_requests, "field 'numRequests'", TextView.class);
    target.numErrors = Utils.findRequiredViewAsType(source, R.id.num_errors, "field 'numErrors'", TextView.class);
    target.avgDuration = Utils.findRequiredViewAsType(source, R.id.avg_duration, "field 'avgDuration'", TextView.class);
    target.lastTimestamp = Utils.findRequiredViewAsType(source, R.id.last_ts, "field 'lastTimestamp'", TextView.class);
  }

  /**
   * Nulls every bound field and drops the target, so a second unbind throws instead of touching a
   * released holder again.
   */
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.endpointStatus = null;
    target.endpointName = null;
    target.numRequests = null;
    target.numErrors = null;
    target.avgDuration = null;
    target.lastTimestamp = null;

    this.target = null;
  }
}
