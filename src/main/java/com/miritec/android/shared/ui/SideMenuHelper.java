/*
 * Puts a spinner of circle names in the action bar and keeps a parallel list of circle ids by
 * position. refresh rebuilds both from the circle manager and selects the active circle. Picking a
 * different row calls switchCircle, which sets the active circle and broadcasts the switch. resume
 * registers a receiver that refreshes on every circle update broadcast, and pause must follow to
 * unregister it.
 */
package com.miritec.android.shared.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.shared.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The circle switcher in the action bar: a list of the user's circles in place of the title,
 * showing the active one; choosing another makes it active. While resumed it follows circle
 * updates.
 */
public class SideMenuHelper {
    private final AppCompatActivity activity;
    private final ActionBar actionBar;
    private final Spinner spinner;
    /**
     * Index i holds the id of spinner row i, and refresh rebuilds it along with the adapter.
     */
    private final List<String> circleIds = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public SideMenuHelper(AppCompatActivity activity, ActionBar actionBar) {
        this.activity = activity;
        this.actionBar = actionBar;
        spinner = new Spinner(actionBar.getThemedContext());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String circleId = circleIds.get(position);
                // Setting the selection in refresh also fires this listener; comparing with the
                // active id keeps that from switching circles or broadcasting again.
                if (!circleId.equals(CircleManager.getInstance(SideMenuHelper.this.activity).getActiveCircleId())) {
                    switchCircle(SideMenuHelper.this.activity, circleId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Makes the circle the active one and tells the app. */
    static void switchCircle(Context context, String circleId) {
        CircleManager.getInstance(context).setActiveCircle(circleId);
        // Listeners must register for this same package-prefixed action to hear about the switch.
        context.sendBroadcast(new Intent(context.getPackageName() + ".CustomIntent.ACTION_ACTIVE_CIRCLE_SWITCH"));
    }

    public void refresh() {
        CircleManager manager = CircleManager.getInstance(activity);
        Circles circles = manager.getCircles();
        List<String> names = new ArrayList<>();
        circleIds.clear();
        // If no circle matches the active id, the first row stays selected.
        int selected = 0;
        for (int i = 0; i < circles.size(); i++) {
            Circle circle = circles.get(i);
            circleIds.add(circle.getId());
            names.add(circle.getName());
            if (circle.getId().equals(manager.getActiveCircleId())) {
                selected = i;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(actionBar.getThemedContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // With no circles the adapter is empty, and no selection is set.
        if (!names.isEmpty()) {
            spinner.setSelection(selected);
        }
        actionBar.setCustomView(spinner);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    public void resume() {
        DensityUtils.registerReceiver(activity, receiver, new String[]{".CustomIntent.ACTION_ACTIVE_CIRCLE_UPDATED"});
        // No update broadcasts are heard while paused, so the list is rebuilt at once to catch
        // changes made meanwhile.
        refresh();
    }

    public void pause() {
        DensityUtils.unregisterReceiver(activity, receiver);
    }
}
