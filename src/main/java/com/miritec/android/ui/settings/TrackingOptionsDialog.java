/*
 * A dialog preference in which a seek bar with positions 0 to 3 picks a background tracking
 * interval of 15 minutes, 30 minutes, 1 hour or 12 hours, held in milliseconds. Three switch
 * methods map position to interval, position to label, and interval back to position. Any
 * unmatched value falls back to position 0, which is 15 minutes. On bind, the stored "frequency"
 * setting positions the bar. On a positive close, a changed interval is saved and broadcast within
 * the app's own package.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.settings.ui.BaseDialogPreference;
import com.miritec.android.shared.utils.Analytics;

public class TrackingOptionsDialog  extends BaseDialogPreference {
    private SeekBar seekBar;

	private static final String LOG_TAG = "TrackingOptionsDialog";
	
	 /**
	  * Intervals are in milliseconds: 15*60*1000 = 900000; the largest, 12 hours, is 43200000,
	  * which still fits in an int.
	  */
	 public static final int INTERVAL_FIFTEEN_MINUTES = 15*60*1000;
	 public static final int INTERVAL_HALF_HOUR = 30*60*1000;
	 public static final int INTERVAL_HOUR = 60*60*1000;
	 public static final int INTERVAL_HALF_DAY = 12*60*60*1000;
	 
	public TrackingOptionsDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Any position other than 1 to 3, including 0, yields the 15-minute interval.
	 */
	private int getFrequencyFromProgress(int progress) {
		switch (progress) {
			case 1: return INTERVAL_HALF_HOUR;
			case 2: return INTERVAL_HOUR;
			case 3: return INTERVAL_HALF_DAY;
		}
		
		return INTERVAL_FIFTEEN_MINUTES;
	}

	final String getFrequencyStringFromProgress(int progress) {
		switch (progress) {
			case 1: return getContext().getString(R.string.min_30);				
			case 2: return getContext().getString(R.string.min_60);				
			case 3: return getContext().getString(R.string.half_day);
		}
				
		return getContext().getString(R.string.min_15);
	}
	
	/**
	 * A stored value must equal one of the three constants exactly; anything else, such as 45
	 * minutes, shows as position 0, which is 15 minutes.
	 */
	private int getProgressValueFromFrequency(int frequency) {
		switch (frequency) {
			case INTERVAL_HALF_HOUR: return 1;
			case INTERVAL_HOUR: return 2;												
			case INTERVAL_HALF_DAY: return 3;				
		}
		
		return 0;
	}
	
	@Override
    protected void onBindDialogView(final View view) {
		seekBar = (SeekBar) view.findViewById(R.id.seek_frequency);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Analytics.track("settings-change-bg");
				// The label view is looked up again on every change through the bound dialog view.
				TextView time = (TextView) view.findViewById(R.id.txt_time);
				time.setText(getFrequencyStringFromProgress(progress));
				time.postInvalidate();
				time.requestLayout();
			}


			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}                
            
        });

        TextView t = (TextView) view.findViewById(R.id.txt_time);
        
        // The listener is already attached here, so moving the bar off its current position fires
        // onProgressChanged, which records the change event and sets the label.
        seekBar.setProgress(getProgressValueFromFrequency(SettingsPrefs.getInt(getContext(), "frequency", INTERVAL_FIFTEEN_MINUTES)));
        // The label is also set directly, because setProgress does not call the listener when the
        // position stays the same, for example 0.
        t.setText(getFrequencyStringFromProgress(seekBar.getProgress()));
		Analytics.track("settings-tracking");


	}


	@Override
	protected void onDialogClosed(boolean positiveResult) {	    
	    int frequency;
	    
		// seekBar is only assigned in onBindDialogView; the null check skips saving if the dialog
		// was never bound.
		if (positiveResult && seekBar != null) {
			Context context = getContext();
			
			frequency = getFrequencyFromProgress(seekBar.getProgress());
			
			// For example, position 1 records "settings-change-bg-1800000".
			Analytics.track("settings-change-bg-" + frequency);

			// Nothing is written or broadcast when the chosen interval equals the stored one,
			// which defaults to 15 minutes.
			if (frequency != SettingsPrefs.getInt(context, "frequency", INTERVAL_FIFTEEN_MINUTES)) {
				SettingsPrefs.putInt(context, "frequency", frequency);				

				// Notify listeners that the tracking frequency changed.
				Intent intent = new Intent(context.getPackageName() + ".update.FREQUENCY_CHANGED");				
				// The extra is sent as a long, so receivers must read it as a long.
				intent.putExtra("update_freqency", (long) frequency);
				// Limiting the intent to this package means only this app's receivers get the
				// broadcast.
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
			}
		}
	}

}
