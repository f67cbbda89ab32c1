/*
 * Builds a developer debug screen that changes the API base URL, fires mock events, edits locally
 * stored experiment values and shows account and attribution details. onCreate wires every button
 * and list row; most handlers call a helper class straight away and show the outcome in a toast.
 * Experiment rows are built from FeaturesContract, kept in the experiments map and written back
 * through a spinner listener that sets experimentsChanged. onBackPressed reads that flag and sends
 * a package-scoped flags-updated broadcast, unless the screen was opened with a cleared task.
 * Changing the URL, or pressing back on a cleared task, runs UserServiceTask, which logs out and
 * then starts the first-run flow.
 */
package com.miritec.android.debug;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.account.AccountCreationPresenter;
import com.miritec.android.appsflyer.model.AttributionData;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.core.network.NetworkDiagnosticFragment;
import com.miritec.android.core.services.UserService;
import com.miritec.android.driver_behavior.DriverBehaviorDebugHelper;
import com.miritec.android.driver_behavior.DriverBehaviorService;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.base.LaunchUtils;
import com.miritec.android.shared.base.LauncherActivity;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.IntentFactory;
import com.miritec.android.shared.providers.FeaturesContract;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DebugLog2;
import com.gallevo.sdk.Gallevo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer debug settings
 *
 */
public class DebugSettingsActivity extends NewBaseFragmentActivity {

    private static final String TAG = DebugSettingsActivity.class.getSimpleName();
    /**
     * Experiment name mapped to its supported and current values; filled once in onCreate and read
     * by the manual-entry handlers, the reset buttons and formatExperiments.
     */
    private HashMap<String, ExperimentValue> experiments;
    private String[] experimentNames;
    /**
     * Set by any handler that stores an experiment value; onBackPressed reads it to decide whether
     * to send the flags-updated broadcast.
     */
    private boolean experimentsChanged;
    private Switch experimentsSwitch;
    /**
     * True when the screen was opened with the EXTRA_TASK_CLEARED extra; it changes back-press
     * handling to run the logout task.
     */
    private boolean taskCleared;

	public static void startDebugSettings(Activity activity, boolean clearTask) {
		
		Intent intent = new Intent(activity, DebugSettingsActivity.class);

		if (clearTask) {
			// These flags make the debug screen the root of a new task, with no activity behind it
			// to go back to, so onBackPressed needs the extra added on the next line.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("EXTRA_TASK_CLEARED", true);
		}

		activity.startActivity(intent);
		
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	@Override
    public int getLayout() {
        return R.layout.developer_debug_settings;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to false when the extra is absent, which is the case when startDebugSettings is
		// called with clearTask false.
		taskCleared = getIntent().getBooleanExtra("EXTRA_TASK_CLEARED", false);

    	PreferenceManager.getDefaultSharedPreferences(this);

    	final EditText urlEditText = (EditText) findViewById(R.id.edit_url_exit_text);
    	findViewById(R.id.ok_url_btn).setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View view) {
	            String url = urlEditText.getText().toString();
	            Pattern p = Patterns.WEB_URL;
            	Matcher m = p.matcher(url);

            	if (m.matches()) {
            		// The URL is stored before the logout task runs; when that task succeeds, its
            		// callback starts the first-run flow and finishes this screen.
            		SettingsPrefs.putStrings(DebugSettingsActivity.this, new String[]{"pref_key_debug_api_url", url});
            		new UserServiceTask().execute();
            	} else {
            		Toast.makeText(DebugSettingsActivity.this, "Invalid URL", Toast.LENGTH_SHORT).show();
            	}
            }
    	});
    	// Prefills the field with the stored URL, or with the same default the reset button writes
    	// when nothing is stored.
    	String urlString = SettingsPrefs.getString(this, "pref_key_debug_api_url", "https://api-production.example/v3");

    	urlEditText.setText(urlString);

		// Chosen once when the screen is created; the mock handler below uses this value even if
		// the login state changes while the screen is open.
		final LauncherActivity.StartMode startMode = User.isAuthenticated(this) ?
				LauncherActivity.StartMode.NORMAL : LauncherActivity.StartMode.START_INTRO;

		findViewById(R.id.inject_branch_cricle_code_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Builds a hand-made payload with campaign, circle code and circle id keys and
				// passes it to the same handler used for real results, with null as the last
				// argument.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("~campaign", "circleCode");
					jsonObject.put("circle_code", "LEGEND");
					jsonObject.put("circle_id", "2f28f318-44c5-4856-9393-402b17579e30");
					AccountCreationPresenter.handleBranchResult(
							DebugSettingsActivity.this, startMode.toBranchStartMode(),
							jsonObject, null);
				} catch(JSONException e) {
					// put only throws JSONException for invalid keys or values, so this toast
					// marks a payload that could not be built.
					Toast.makeText(DebugSettingsActivity.this, "Issue creating Json Object for mock Branch response.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		findViewById(R.id.send_drive_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.debug(TAG, "Starting mock drive start");
				IntentFactory.notifyDriveStart(DebugSettingsActivity.this);
			}
		});

		findViewById(R.id.send_drive_end).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.debug(TAG, "Starting mock drive end");
				IntentFactory.notifyDriveEnd(DebugSettingsActivity.this);
			}
		});

		findViewById(R.id.unauthorize_user_access_token).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.debug(TAG, "Unauthorizing User Access token");
				unauthorizeUser();
			}
		});

		TextView sendMockCrashTV = (TextView) findViewById(R.id.send_mock_crash_event);
		sendMockCrashTV.setVisibility(View.VISIBLE);
		sendMockCrashTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A confirmation dialog comes first because the positive button sends the mock
				// crash event; cancel only dismisses the dialog.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DebugSettingsActivity.this);
				alertDialogBuilder.setTitle(R.string.are_you_sure)
						.setMessage("Sending a mock crash event will trigger a call from a Crash Response Center representative. Are you sure?");

				alertDialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialogBuilder.setPositiveButton(R.string.ok_caps, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DriverBehaviorDebugHelper.sendMockCrashEvent(DebugSettingsActivity.this);
						dialog.dismiss();
					}
				});
				alertDialogBuilder.show();
			}
		});


		TextView showCrashCancellationScreenTV = (TextView) findViewById(R.id.show_crash_cancellation_screen);
		showCrashCancellationScreenTV.setVisibility(View.VISIBLE);
		showCrashCancellationScreenTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DriverBehaviorDebugHelper.showCrashCancellationScreen(DebugSettingsActivity.this);
			}
		});

		TextView showCrashQuestionScreenTV = (TextView) findViewById(R.id.show_crash_question_screen);
		showCrashQuestionScreenTV.setVisibility(View.VISIBLE);
		showCrashQuestionScreenTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DriverBehaviorDebugHelper.showCrashQuestionScreen(DebugSettingsActivity.this);
			}
		});

    	findViewById(R.id.reset_url_btn).setOnClickListener(new View.OnClickListener(){

			@Override
            public void onClick(View view) {
				// Only refills the text field; nothing is saved until the OK button validates and
				// stores the URL.
				urlEditText.setText("https://api-production.example/v3");
            }

    	});

    	final ViewGroup experimentsList = (ViewGroup)findViewById(R.id.experiments_list);

    	boolean debugExperimentsOn = FeaturesContract.areDebugExperimentsEnabled(this);
    	experimentsSwitch = (Switch)findViewById(R.id.experiments_switch);
    	experimentsSwitch.setChecked(debugExperimentsOn);
    	// Each change stores the new on/off state and shows or hides the experiment rows right
    	// away.
    	experimentsSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			FeaturesContract.toggleDebugExperiments(DebugSettingsActivity.this, isChecked);
    			experimentsList.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    		}
    	});

    	findViewById(R.id.experiments_hdr).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// performClick toggles the switch, which fires the listener above, so tapping the
    			// header has the same effect as tapping the switch.
    			experimentsSwitch.performClick();
    		}
    	});

    	experimentNames = FeaturesContract.getDebugExperimentsList(this);
    	experiments = new HashMap<String, ExperimentValue>();

    	final HashMap<String, Spinner> spinners = new HashMap<String, Spinner>();
    	if (experimentNames != null){
    		// Sorting in place makes the rows appear in alphabetical order.
    		Arrays.sort(experimentNames);
    		for (String experimentName : experimentNames) {
    			final ExperimentValue experimentValue = new ExperimentValue(experimentName,
    					FeaturesContract.getSupportedDebugExperimentValues(this, experimentName),
    					FeaturesContract.getCurrentDebugExperimentValue(this, experimentName));
    			experiments.put(experimentName, experimentValue);

    			View experiment = getLayoutInflater().inflate(R.layout.debug_experiment_list_item, null);

    			TextView experimentNameText = (TextView)experiment.findViewById(R.id.experiment_name_text);
    			experimentNameText.setText(experimentName);

    			final ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,
    					android.R.layout.simple_spinner_item, Arrays.asList(experimentValue.supportedValues));
    			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    			final Spinner spinner = (Spinner)experiment.findViewById(R.id.experiment_value_spinner);
    			spinner.setAdapter(adapter);
    			// Selects the row's current value; the Integer is looked up by equality among the
    			// supported values.
    			spinner.setSelection(adapter.getPosition(experimentValue.currentValue));
    			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	                    // Android calls onItemSelected once after the initial setSelection;
	                    // because the old and new values are then equal, nothing is stored until
	                    // the user really changes the value.
	                    int oldValue = experimentValue.currentValue;
	                    experimentValue.currentValue = (Integer)parent.getSelectedItem();
	                    if (oldValue != experimentValue.currentValue) {
	                    	FeaturesContract.setDebugExperimentValue(DebugSettingsActivity.this, experimentValue.name, experimentValue.currentValue);
	                    	experimentsChanged = true;
	                    }
                    }

					@Override
                    public void onNothingSelected(AdapterView<?> parent) {
	                    // Ignore
                    }

    			});

    			// Tapping anywhere on the row opens that row's dropdown.
    			experiment.setOnClickListener(new View.OnClickListener() {

					@Override
                    public void onClick(View v) {
						spinner.performClick();
                    }
    			});

    			// Kept by name so the reset buttons can move each spinner; moving one fires the
    			// listener above, which stores the value.
    			spinners.put(experimentName, spinner);
    			experimentsList.addView(experiment);
    		}
    	}

    	final EditText manualEntryExperimenName = (EditText)findViewById(R.id.manual_entry_experiment_name);
    	final EditText manualEntryExperimenValue = (EditText)findViewById(R.id.manual_entry_experiment_value);
    	final Button manualEntryOkBtn = (Button)findViewById(R.id.manual_entry_ok_btn);
    	manualEntryOkBtn.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			String experimentName = manualEntryExperimenName.getText().toString();
    			String experimentValueStr = manualEntryExperimenValue.getText().toString();
    			// Checks run in order: both fields non-empty, then a known experiment name, then
    			// an integer value, then a value in that experiment's supported list; each failure
    			// shows its own toast.
    			if (!TextUtils.isEmpty(experimentName) && !TextUtils.isEmpty(experimentValueStr)) {
    				if (experiments.containsKey(experimentName)) {
    					int experimentValue;
    					try {
    						experimentValue = Integer.valueOf(experimentValueStr);
    					} catch (NumberFormatException e) {
    						Toast.makeText(DebugSettingsActivity.this, "Invalid value", Toast.LENGTH_SHORT).show();
    						return;
    					}
    					// Unboxes each supported value for a numeric comparison; with supported
    					// values 0, 1 and 2, entering "3" falls through to "Invalid value". Only
    					// the stored value changes here; the row's spinner is not moved.
    					for (Integer value : experiments.get(experimentName).supportedValues) {
    						if (value == experimentValue) {
    							FeaturesContract.setDebugExperimentValue(DebugSettingsActivity.this, experimentName, experimentValue);
    							experimentsChanged = true;
    							Toast.makeText(DebugSettingsActivity.this, "Success!", Toast.LENGTH_SHORT).show();
    							return;
    						}
    					}
    					Toast.makeText(DebugSettingsActivity.this, "Invalid value", Toast.LENGTH_SHORT).show();
    				} else {
    					Toast.makeText(DebugSettingsActivity.this, "Invalid experiment", Toast.LENGTH_SHORT).show();
    				}
    			} else {
    				Toast.makeText(DebugSettingsActivity.this, "Empty experiment/value not allowed", Toast.LENGTH_SHORT).show();
    			}
    		}
    	});

    	final EditText manualEntryExperimentJSON = (EditText)findViewById(R.id.manual_json_entry_experiment_string);

    	final Button manualEntryJsonOkBtn = (Button)findViewById(R.id.manual_json_entry_ok_btn);

    	manualEntryJsonOkBtn.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			String experimentJsonStr = manualEntryExperimentJSON.getText().toString();
    			if (!TextUtils.isEmpty(experimentJsonStr)) {
    				JSONObject json;
    				try {
    					// The whole text must be one JSON object, for example {"name": 1};
    					// anything else shows the parse error and stores nothing.
    					json = new JSONObject(experimentJsonStr);
    				} catch (JSONException e) {
    					Toast.makeText(DebugSettingsActivity.this, "Unable to parse Json: " + e.toString(), Toast.LENGTH_SHORT).show();
    					return;
    				}
    				int numExperimentsSuccessfullySet = 0;
    				Iterator<String> experimentKeys = json.keys();
    				while (experimentKeys.hasNext()) {
    					try {
	    					String experimentName = experimentKeys.next();
	    					// getInt also accepts numeric strings such as "2", while a value like
	    					// "x" throws and ends the loop below.
	    					int experimentValue = json.getInt(experimentName);

	    					// An unknown name shows a toast but the loop goes on with the next
	    					// key.
	    					if (experiments.containsKey(experimentName)) {
    							for (Integer value : experiments.get(experimentName).supportedValues) {
    								// A value that is not in the supported list is skipped without
    								// a toast, so it is only missing from the final count.
    								if (value == experimentValue) {
    	    							FeaturesContract.setDebugExperimentValue(DebugSettingsActivity.this, experimentName, experimentValue);
    	    							experimentsChanged = true;
    	    							numExperimentsSuccessfullySet++;
    								}
    							}
	    					}
	    					else {
	    						Toast.makeText(DebugSettingsActivity.this, "Invalid experiment", Toast.LENGTH_SHORT).show();
	    					}
    					} catch (JSONException e) {
	    					Toast.makeText(DebugSettingsActivity.this, "Unable to parse Json value: " + e.toString(), Toast.LENGTH_SHORT).show();
	    					// Stops at the first bad value; keys handled before it stay stored.
	    					break;
    					}
    				}
    				// With no successful keys no summary is shown; for {"a":1}, where a supports
    				// 1, the toast reads "1 experiments were set".
    				if(numExperimentsSuccessfullySet > 0) {
    					Toast.makeText(DebugSettingsActivity.this, numExperimentsSuccessfullySet + " experiments were set", Toast.LENGTH_SHORT).show();
    				}
    			} else {
    				Toast.makeText(DebugSettingsActivity.this, "Empty experiment json not allowed", Toast.LENGTH_SHORT).show();
    			}
    		}
    	});


    	// The active circle id is the scope used when reading the defaults below and the
    	// networkManager value further down.
    	String circleId = CircleManager.getInstance(this).getActiveCircleId();
    	final HashMap<String, Integer> defaultValues = new HashMap<String, Integer>();

    	// experiments must be turned off to obtain the default values
    	if(debugExperimentsOn) {
    		FeaturesContract.toggleDebugExperiments(this, false);
    	}

    	for (String experimentName : experiments.keySet()) {
    		defaultValues.put(experimentName, FeaturesContract.get(this, experimentName, circleId));
    	}

    	if(debugExperimentsOn) {
    		// Restores the switch state read at the top of onCreate, so the stored on/off value
    		// ends where it started.
    		FeaturesContract.toggleDebugExperiments(this, true);
    	}

    	Button resetUserDefaultsBtn = (Button)findViewById(R.id.reset_user_defaults_btn);
    	resetUserDefaultsBtn.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			for (String experimentName : experiments.keySet())
    			{
    				Spinner spinner = spinners.get(experimentName);
    				// Unboxes the default read in the loop above; a default missing from the
    				// spinner's values gives position -1, and that spinner is left as it is.
    				int defaultValue = defaultValues.get(experimentName);
    				int position = ((ArrayAdapter<Integer>) spinner.getAdapter()).getPosition(defaultValue);
    				if (position >= 0) {
    					spinner.setSelection(position);
    				}
    			}
    		}
    	});

    	Button resetZeroesBtn = (Button)findViewById(R.id.reset_zeroes_btn);
    	resetZeroesBtn.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			for (String experimentName : experiments.keySet())
    			{
    				Spinner spinner = spinners.get(experimentName);
    				// Selects the first entry, which is the first supported value of each
    				// experiment; the spinner listener stores it when it differs from the current
    				// one.
    				spinner.setSelection(0);
    			}
    		}
    	});

    	// Keeps the list hidden at start when debug experiments are off; the switch listener shows
    	// it later.
    	if (!debugExperimentsOn)
    		experimentsList.setVisibility(View.GONE);

    	updateUserIdText();

        // Gallevo info stuff
        TextView textView = (TextView) findViewById(R.id.gallevo_info);
        if (DriverBehaviorService.isDriverBehaviorFlagOn(this)) {
            // Reads from a named preferences file with MODE_MULTI_PROCESS; when the ID is missing
            // the label shows an empty ID.
            SharedPreferences sharedPreferences = this.getSharedPreferences("DriverBehaviorPrefs.xml", Context.MODE_MULTI_PROCESS);
            String driversitiId = sharedPreferences.getString("PREF_DRIVERSITI_USERID", "");
            String gallevoVersion = Gallevo.getBuildVersion();
            textView.setText("Gallevo ID: " + driversitiId + "\nGallevo version " + gallevoVersion);
        } else {
            textView.setText("Driver Behavior experiment off for this circle");
        }

		Analytics.trackEvent("debugger-open");
		// Runs on every open of this screen.
		Analytics.setDebugEnabled(true);

		// The diagnostics entry stays hidden unless the active circle's networkManager value is
		// greater than zero.
		if (FeaturesContract.get(this, "networkManager", circleId) > 0) {
			final View networkDiagnostic = findViewById(R.id.network_diagnostic);
			networkDiagnostic.setVisibility(View.VISIBLE);

			networkDiagnostic.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NetworkDiagnosticFragment.startActivity(DebugSettingsActivity.this);
				}
			});
		}

        findViewById(R.id.start_koko).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // enable experiment
                FeaturesContract.toggleDebugExperiments(DebugSettingsActivity.this, true);
                // Turns debug experiments on and sets "koko" to 1 before the restart, so the
                // relaunched app starts with these values.
                FeaturesContract.setDebugExperimentValue(DebugSettingsActivity.this, "koko", 1);
                experimentsChanged = true;

                // restart app
                Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mStartActivity);
                finish();
            }
        });

		findViewById(R.id.reset_sent_paidacq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = getApplicationContext();
				AttributionData attributionData = AttributionData.get(context);
				if (attributionData != null && attributionData.isSentToPlatform()) {

					// Writes a copy with the same media source and campaign but with the sent flag
					// false, then reads it back to check that the save worked.
					AttributionData attributionDataToUpdate = AttributionData.create(
							attributionData.mediaSource(),
							attributionData.campaign(),
							false
					);
					AttributionData.save(context, attributionDataToUpdate);

					AttributionData updatedAttributionData = AttributionData.get(context);
					if(updatedAttributionData != null && !updatedAttributionData.isSentToPlatform()) {
						Toast.makeText(context, "Paid Acquisition data reset successful.", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "Paid Acquisition data reset failed.", Toast.LENGTH_SHORT).show();
					}

				} else if(attributionData == null){
					// A null record counts as an organic install, so there is nothing to reset.
					Toast.makeText(context, "Paid Acquisition data is null, organic install", Toast.LENGTH_SHORT).show();
				}
				else if(!attributionData.isSentToPlatform()){

					Toast.makeText(context, "Paid Acquisition data not sent yet to platform.", Toast.LENGTH_SHORT).show();

				}
			}
		});

		findViewById(R.id.check_sent_paidacq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Context context = getApplicationContext();
				AttributionData attributionData = AttributionData.get(context);

				if(attributionData != null) {
					Toast.makeText(context, "~isSentToPlatform() = " + attributionData.isSentToPlatform(), Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(context, "Invalid. Organic Install.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		findViewById(R.id.mock_non_organic_install).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Context context = getApplicationContext();
				// Overwrites any stored record with test values marked as not yet sent.
				AttributionData.save(context, AttributionData.create("test_media", "test_campaign", false));
				Toast.makeText(context, "Non-Organic Install Mocked.", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shared by every UserServiceTask: on success it starts the first-run flow and closes this
	 * screen; on error or cancel it does nothing, so the screen stays open.
	 */
	private final BackgroundTask.BackgroundTaskCallback<Void> taskCallback = new BackgroundTask.BackgroundTaskCallback<Void>()
	{
		@Override
		public void onBackgroundTaskResult(Void aVoid)
		{
			launchFueAndFinish(aVoid);
		}

		@Override
		public void onBackgroundTaskError(Exception error)
		{

		}

		@Override
		public void onBackgroundTaskCancelled()
		{

		}

		public void launchFueAndFinish(Void result) {
			LaunchUtils.startFueFromLaunch(DebugSettingsActivity.this);
			finish();
		}
	};

	/**
	 * Inner class so it can use this activity as its context and pass the shared callback to its
	 * parent class.
	 */
	class UserServiceTask extends BackgroundTask<Void, Void> {

		UserServiceTask() {
			super(DebugSettingsActivity.this, false, taskCallback);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Context context = DebugSettingsActivity.this;

			// Logs out on the background thread; the callback above then runs with the null
			// result.
			UserService.logout(context);


			return null;
		}
	}

	@Override
    public void onBackPressed() {
		
		// On a cleared task there is no activity to return to, so back runs the logout and
		// first-run path instead of closing; the flags broadcast is not sent on this path.
		if (taskCleared) {
			
			new UserServiceTask().execute();
			
		} else {
			
	        if (experimentsChanged) {
	    		DebugLog2.log(this, TAG, "Debug Feature values");
	        	DebugLog2.log(this, TAG, formatExperiments(experiments));
	        	String packageName = getPackageName();
	    		// The action name is built from the package name and limited to this package with
	    		// setPackage, so only receivers in this app get it.
	    		Intent intent = new Intent(packageName + ".SharedIntents.ACTION_FEATURE_FLAGS_UPDATED")
	    			.setPackage(packageName);
	    		sendBroadcast(intent);
	        }
	        
	        // Called after the broadcast is sent, so the screen closes only once the update has
	        // gone out.
	        super.onBackPressed();
		}
    }

	/**
	 * Writes "name : value, " for each entry, then cuts the text at the last comma to drop the
	 * trailing separator; for a=1 and b=0 it gives "a : 1, b : 0", in HashMap order.
	 */
	private static String formatExperiments(HashMap<String, ExperimentValue> experiments)
	{
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, ExperimentValue> newStuff : experiments.entrySet())
		{
			builder.append(newStuff.getKey());
			builder.append(" : ");
			builder.append(newStuff.getValue().currentValue);
			builder.append(", ");
		}
		builder.setLength(builder.lastIndexOf(","));
		return builder.toString();
	}

	/**
	 * One per experiment row; currentValue is changed in place by that row's spinner listener,
	 * while name and supportedValues stay as loaded in onCreate.
	 */
	private static class ExperimentValue {
		public String name;
		public int currentValue;
		public Integer[] supportedValues;
		public ExperimentValue(String name, Integer[] supportedValues, int currentValue) {
			this.currentValue = currentValue;
			this.supportedValues = supportedValues;
			this.name = name;
		}
	}

	private void updateUserIdText() {
		TextView tv = (TextView) findViewById(R.id.user_id_text_view);
		String userId;
		// TextUtils.isEmpty treats both null and "" as empty, and in either case the label shows
		// "Empty".
		if (TextUtils.isEmpty(SessionManager.getInstance(this).getUserId())) {
			userId = "Empty";
		} else {
			userId = SessionManager.getInstance(this).getUserId();
		}
		tv.setText("User ID: " + userId);
	}

	private void unauthorizeUser() {
		String userId = SessionManager.getInstance(this).getUserId();
		Logger.debug(TAG, "Replacing current User access token");
		// Keeps the token's length but replaces its first three characters with "BAD"; for example
		// "abc123" becomes "BAD123".
		String modifiedAccessToken = "BAD" + SettingsPrefs.getAccessToken(this).substring(3);

		// Saves the changed token together with the current user id and token type, which are
		// unchanged.
		SettingsPrefs.saveCredentials(this, userId,
				modifiedAccessToken,
				SettingsPrefs.getTokenType(this));
		Logger.debug(TAG, "User access token modified");
	}
}
