// Stand-in for Play services places, old API (not served by any registry): a place the device may
// be at.
package com.google.android.gms.location.places;

public interface PlaceLikelihood {
    Place getPlace();
}
