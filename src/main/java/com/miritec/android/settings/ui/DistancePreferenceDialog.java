/*
 * Shows a dialog with imperial and metric radio buttons and pre-checks one of them from the unit
 * that SpeedFormatter reports for the application context. Any value other than IMPERIAL checks
 * metric. Clicking either button dismisses the dialog fragment.
 */
package com.miritec.android.settings.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RadioButton;

import com.belroria.android.c.R;
import com.miritec.utils360.units.SpeedFormatter;
import com.miritec.utils360.models.UnitOfMeasure;

public class DistancePreferenceDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final Activity parent = getActivity();
		// The application context is used for the unit lookup, which keeps the lookup separate
		// from the activity that owns the dialog.
		final Context context = parent.getApplicationContext();
		final Dialog dialog = new Dialog(parent);
		
		final View v = View.inflate(parent, R.layout.distance_options, null);
		dialog.setContentView(v);
		dialog.setTitle(R.string.distance_preferences_setting_title);
		
		RadioButton imperial = (RadioButton)v.findViewById(R.id.imperial_radio);
		RadioButton metric = (RadioButton)v.findViewById(R.id.metric_radio);
		
		final UnitOfMeasure curUnit = SpeedFormatter.getUnitOfMeasure(context);
		// Both buttons are set explicitly, so exactly one of them starts checked.
		if (curUnit == UnitOfMeasure.IMPERIAL) {
			imperial.setChecked(true);
			metric.setChecked(false);
		} else {
			imperial.setChecked(false);
			metric.setChecked(true);
		}
		

		imperial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UnitOfMeasure unit = UnitOfMeasure.METRIC;
				// Dismissing through the fragment closes the dialog and removes the fragment as
				// well.
				dismiss();
			}
		});
		
		metric.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UnitOfMeasure unit = UnitOfMeasure.IMPERIAL;
	            dismiss();
			}
		});
		
		return dialog;
	}

}
