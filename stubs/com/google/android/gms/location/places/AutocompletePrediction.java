// Stand-in for Play services places, old API (not served by any registry): one autocomplete
// suggestion; the style, when given, marks the matched part of the text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {
    CharSequence getFullText(CharacterStyle matchStyle);
}
