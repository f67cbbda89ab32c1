/*
 * Lets the user pick which circle a home screen widget should show, then saves the choice and asks
 * the widget to refresh. Each onStart launches a CircleFetchTask that loads circles in the
 * background behind a progress dialog. Its handleResult either reports failure and closes, takes
 * the only circle directly, or offers a list dialog. selectCircle stores the circle id in the
 * widget's preferences, keyed by the app widget id from the launching intent. It then returns
 * RESULT_OK with that id and broadcasts an update to LifeWidget. On every other exit the result
 * stays RESULT_CANCELED.
 */
package com.miritec.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.first_user_experience.login_screens.FueUtils;
import com.miritec.inapppurchase.DepreciatedProgressAsyncTask;
import com.miritec.android.shared.utils.ActivityTracker;
import com.miritec.android.shared.utils.ApiException;

public class WidgetCircleActivity extends Activity {
    /**
     * Replaced on each onStart and cancelled in onStop, so leaving the screen cancels the running
     * fetch.
     */
    private CircleFetchTask fetchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added; with no title, a transparent
        // background and no content view, only the dialogs and toasts are visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onActivityStarted(this);

        // Preset so that finishing without a choice reports cancellation; only selectCircle
        // replaces it.
        setResult(RESULT_CANCELED);

        fetchTask = new CircleFetchTask();
        fetchTask.execute(new Void[0]);
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActivityTracker.onActivityStopped(this);

        // Cancelling lets the task's onCancelled dismiss its progress dialog.
        fetchTask.cancel(true);
    }

    private void selectCircle(Circle circle) {
        Intent intent = getIntent();
        // Without the extra the id is INVALID_APPWIDGET_ID, nothing is saved and the activity just
        // closes.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            SharedPreferences.Editor editor = LifeWidget.getWidgetPreferences(this, appWidgetId)
                    .edit();
            editor.putString("com.miritec.widget.CIRCLE_ID", circle.getId());
            // commit writes synchronously, so the circle id is stored before the update broadcast
            // below is sent.
            editor.commit();

            LifeWidget.showSyncing(this, appWidgetId);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The result carries the widget id back, paired with RESULT_OK, as app widget
            // configuration expects.
            setResult(RESULT_OK, resultValue);

            finish();

            // Targets LifeWidget explicitly and lists only this widget id, so only that instance
            // is asked to update.
            Intent updateI = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this,
                    LifeWidget.class);
            updateI.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {
                appWidgetId
            });
            sendBroadcast(updateI);
        }

        finish();
    }

    private class CircleFetchTask extends DepreciatedProgressAsyncTask {
        private Circles circles;

        public CircleFetchTask() {
            // Uses the constructor without a message, so the progress dialog shows the default
            // wait text.
            super(WidgetCircleActivity.this);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // fetchCircles stores the list in the circles field and returns only the error, which
            // becomes the task result.
            return fetchCircles((Void[])params);
        }

        @Override
        protected void onComplete(Object obj) {
            // The base class calls onComplete after the progress dialog is detached, so the toast
            // or chooser appears once it is gone.
            handleResult((Exception)obj);
        }

        protected void handleResult(Exception error) {
            // An error, a missing list and an empty list are all treated as failure.
            if ((error != null) || (circles == null) || (circles.size() == 0)) {
                int message;
                // A signed-out user is sent to login; otherwise a generic failure message is
                // shown. In both cases this activity closes.
                if (!User.isAuthenticated(WidgetCircleActivity.this)) {
                    message = R.string.sign_in_to_view_circles;
                    FueUtils.startLogin(WidgetCircleActivity.this, null);

                } else {
                    message = R.string.widget_get_circles_failed;
                }
                Toast toast = Toast.makeText(WidgetCircleActivity.this, getString(message),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                finish();

            } else {
                // A single circle is taken without asking. Two or more open a chooser whose rows
                // follow the list order, so the tapped index maps directly to circles.get.
                if (circles.size() > 1) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(WidgetCircleActivity.this);
                    alert.setTitle(getString(R.string.widget_choose_circle));

                    String[] names = new String[circles.size()];
                    for (int i = 0; i < circles.size(); i++) {
                        names[i] = circles.get(i).getName();
                    }

                    Context alertContext = null;
                    // AlertDialog.Builder.getContext does not exist on older platforms; there the
                    // activity serves as the adapter's context.
                    try {
                        alertContext = alert.getContext();
                    } catch (NoSuchMethodError e) {
                        alertContext = WidgetCircleActivity.this;
                    }
                    ArrayAdapter<String> ad = new ArrayAdapter<String>(alertContext,
                            android.R.layout.simple_dropdown_item_1line,
                            names);
                    alert.setAdapter(ad, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectCircle(circles.get(which));
                        }
                    });
                    alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            // Cancelling leaves the result as RESULT_CANCELED.
                            finish();
                        }
                    });
                    alert.show();

                } else {
                    selectCircle(circles.get(0));
                }
            }
        }

        protected Exception fetchCircles(Void... params) {
            try {
                // Only ApiException is caught and returned; if the call fails, circles keeps its
                // previous value, which is null at first.
                circles = Circles.getAllFromApi(WidgetCircleActivity.this);
                return null;

            } catch (ApiException e) {
                return e;
            }
        }
    }
}
