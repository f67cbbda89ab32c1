/*
 * Fills itself with its layout on construction. With only a Context constructor, it is made in
 * code and cannot be inflated from XML.
 */
package com.miritec.koko.settings.psos;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.miritec.koko.R;

/**
 * The SOS PIN settings screen's view (layout psos_pin_settings).
 */
public class PSOSPinSettingsLayout extends FrameLayout {
    public PSOSPinSettingsLayout(Context context) {
        super(context);
        // attachToRoot true adds the inflated views as children of this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.psos_pin_settings, this, true);
    }
}
