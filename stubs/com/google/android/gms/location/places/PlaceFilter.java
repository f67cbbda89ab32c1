// Stand-in for Play services places, old API (not served by any registry): a current-place
// filter; the app passes none.
package com.google.android.gms.location.places;

public final class PlaceFilter {
    private PlaceFilter() {
    }
}
