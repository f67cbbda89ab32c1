/*
 * Adapts the inherited add-place screen for ADT. Its places get source adt and type HOME, skipping
 * is turned off and the name is prefilled as SmartHome, the same name SaveHomePlaceTask uses for
 * places made from a raw location. The headline and description are replaced with home-address
 * text, and the description view is shown.
 */
package com.miritec.android.ui.adt;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.ui.onboarding.OnboardingAddPlaceActivity;

public class AdtAddSmartHomePlaceActivity extends OnboardingAddPlaceActivity
{
    @Override
    protected String getPlaceSource()
    {
        return "adt";
    }

    @Override
    protected Place.Type getPlaceType()
    {
        return Place.Type.HOME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // disable skipping
        findViewById(R.id.button_skip).setVisibility(View.GONE);

        EditText placeNameInput = (EditText) findViewById(R.id.edit_place_name);

        placeNameInput.setText("SmartHome");
        ((TextView) findViewById(R.id.headline)).setText(R.string.add_home_address);
        ((TextView) findViewById(R.id.add_place_description)).setText(R.string.adt_add_home_desc);

        findViewById(R.id.place_description_view)
                .setVisibility(View.VISIBLE);
    }
}
