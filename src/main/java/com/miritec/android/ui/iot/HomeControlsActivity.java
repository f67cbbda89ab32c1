/*
 * Screen for a home security system. It resolves the circle and the place from the intent or from
 * IotSessionManager, shows the system's state, and turns button taps into actions sent to
 * IOTIntentService. Disarming first opens ADTPinActivity; the entered PIN comes back in
 * onActivityResult and is checked before DISARM is sent. The state is reloaded on a background
 * task at every resume and whenever invalidateData() is called.
 */
package com.miritec.android.ui.iot;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.services.IOTIntentService;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.ui.adt.ADTCreatePinActivity;
import com.miritec.android.ui.adt.ADTPinActivity;
import com.miritec.iot.IotSessionManager;

/**
 * The security system at the home place (EXTRA_PLACE_ID): its state, and arm, disarm (after the
 * PIN) and lights, sent through IOTIntentService. Opened with the disarm action, it asks for the
 * PIN at once.
 */
public class HomeControlsActivity extends NewBaseFragmentActivity {
    /**
     * Suffix shared by all command actions. send() prefixes it with the package name, so ARM_AWAY
     * becomes the package name followed by .CustomIntent.ACTION_CONNECTED_HOME_ARM_AWAY.
     */
    private static final String ACTION = ".CustomIntent.ACTION_CONNECTED_HOME_";
    private static final int REQUEST_PIN = 1;

    private TextView state;
    private String placeId;
    private String circleId;

    @Override
    public int getLayout() {
        return R.layout.home_controls;
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[]{ACTION + "UPDATED"};
    }

    @Override
    protected void invalidateData(Intent intent) {
        // Any update reloads the state from the session rather than reading it from the intent.
        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.home_controls_title);
        }
        // A circle id in the intent wins even if its value is null; without the extra, the session
        // manager's circle is used.
        circleId = getIntent().hasExtra("EXTRA_CIRCLE_ID") ? getIntent().getStringExtra("EXTRA_CIRCLE_ID")
                : IotSessionManager.getCircleId(this);
        placeId = getIntent().getStringExtra("EXTRA_PLACE_ID");
        // With no place in the intent, the place is looked up for the circle, so the circle has to
        // be resolved first.
        if (placeId == null) {
            placeId = IotSessionManager.getInstance(this, circleId).getPlaceId("adt");
        }
        state = (TextView) findViewById(R.id.security_state);
        command(R.id.arm_away_button, "ARM_AWAY");
        command(R.id.arm_stay_button, "ARM_STAY");
        command(R.id.lights_button, "TURN_ON_LIGHTS");
        findViewById(R.id.disarm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askPin();
            }
        });
        // Only on a fresh start, not after a restore, so a rotation does not open the PIN screen a
        // second time. endsWith lets the action carry the package prefix.
        if (savedInstanceState == null && getIntent().getAction() != null && getIntent().getAction().endsWith(ACTION + "DISARM")) {
            askPin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void command(int button, final String command) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(command);
            }
        });
    }

    private void send(String command) {
        // Each command carries the place and the circle so the service knows which system to act
        // on.
        startService(new Intent(this, IOTIntentService.class).setAction(getPackageName() + ACTION + command)
                .putExtra("EXTRA_PLACE_ID", placeId).putExtra("EXTRA_CIRCLE_ID", circleId));
    }

    private void askPin() {
        startActivityForResult(new Intent(this, ADTPinActivity.class).putExtra("EXTRA_TITLE", getString(R.string.enter_pin)),
                REQUEST_PIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled PIN screen or a result without data does nothing and shows no message.
        if (requestCode == REQUEST_PIN && resultCode == RESULT_OK && data != null) {
            // A PIN that does not match shows a short toast and sends nothing.
            if (ADTCreatePinActivity.isPin(this, data.getStringExtra("EXTRA_ENTERED_PIN"))) {
                send("DISARM");
            } else {
                Toast.makeText(this, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void refresh() {
        // Taken before the task starts so the background thread works on the session for this
        // screen's circle.
        final IotSessionManager session = IotSessionManager.getInstance(this, circleId);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // A failed refresh is swallowed, so the screen shows whatever state the
                    // session last held.
                    session.refresh();
                } catch (Exception e) {
                    // The state last known is shown.
                }
                return session.getState("adt");
            }

            @Override
            protected void onPostExecute(String current) {
                // Any value other than the three known names, null included, shows the unknown
                // text.
                state.setText("armedAway".equals(current) ? R.string.security_state_armed_away
                        : "armedStay".equals(current) ? R.string.security_state_armed_stay
                        : "disarmed".equals(current) ? R.string.security_state_disarmed : R.string.security_state_unknown);
            }
        }.execute();
    }
}
