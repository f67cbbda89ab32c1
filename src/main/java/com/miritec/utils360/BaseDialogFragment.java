package com.miritec.utils360;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.miritec.android.shared.utils.Analytics;

/**
 * Base of the app's dialogs: each names its category and an id that tells it apart.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    public abstract Analytics.Category getCategory();

    public abstract String getDialogId();

    /** Shows the dialog over the activity, tagged with its id. */
    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), getDialogId());
    }
}
