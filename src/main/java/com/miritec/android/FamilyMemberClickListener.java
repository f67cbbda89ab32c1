/*
 * Handles a row tap in LifeWidgetMapConfigure, reading the activity's memberIds array by list
 * position. It writes the chosen member to that widget's own preferences, broadcasts an update to
 * every LifeWidgetMap instance, then returns the widget id as the result and closes the activity.
 */
package com.miritec.android;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * The member picked for the map widget: kept under the widget's id, the widget is asked to update,
 * and the configuration ends with RESULT_OK for that widget.
 */
class FamilyMemberClickListener implements AdapterView.OnItemClickListener {
    private final LifeWidgetMapConfigure activity;

    FamilyMemberClickListener(LifeWidgetMapConfigure activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Falls back to INVALID_APPWIDGET_ID when the launching intent lacks the extra, and the
        // preference file name then uses that value.
        int widgetId = activity.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Each widget id gets its own preference file, so widgets keep separate members; for
        // example id 12 writes to "com.miritec.widget.map.12". memberIds must be in the same order
        // as the list rows.
        activity.getSharedPreferences("com.miritec.widget.map." + widgetId, 0).edit()
                .putString("com.miritec.ui.USER_ID", activity.memberIds[position]).apply();
        // All of this provider's widget ids are sent, not only the one being configured, so every
        // map widget is asked to redraw.
        int[] ids = AppWidgetManager.getInstance(activity).getAppWidgetIds(new ComponentName(activity, LifeWidgetMap.class));
        activity.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(activity, LifeWidgetMap.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // The result carries the widget id with RESULT_OK, which the widget host needs to treat
        // the configuration as completed.
        activity.setResult(LifeWidgetMapConfigure.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        activity.finish();
    }
}
