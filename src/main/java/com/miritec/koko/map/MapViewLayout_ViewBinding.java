/*
 * Binds MapViewLayout's mapView field to the required map view in the inflated layout, failing if
 * it is absent or not a MapView; unbind nulls the field and the target, so it can run only once.
 */
package com.miritec.koko.map;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.miritec.koko.R;

public class MapViewLayout_ViewBinding<T extends MapViewLayout> implements Unbinder {
  protected T target;

  public MapViewLayout_ViewBinding(T target, View source) {
    this.target = target;

    target.mapView = Utils.findRequiredViewAsType(source, R.id.g_map, "field 'mapView'", MapView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mapView = null;

    this.target = null;
  }
}
