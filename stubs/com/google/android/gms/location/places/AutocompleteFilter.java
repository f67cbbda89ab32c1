// Stand-in for Play services places, old API (not served by any registry): an autocomplete
// filter; the app passes none.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}
