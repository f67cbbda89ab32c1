/*
 * A debug profile tab whose only button sets the "koko" debug experiment value to 0, resets the
 * application's components and relaunches the app's launch activity in a fresh task. After the
 * relaunch it finishes the hosting activity. getActivity finds that activity by unwrapping the
 * view's context.
 */
package com.miritec.android.koko.tab.profile;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.belroria.android.c.R;
import com.miritec.android.shared.providers.FeaturesContract;
import com.miritec.koko.app.KokoApplication;
import com.miritec.koko.base.BasePresenter;
import com.miritec.koko.base.BaseView;

public class DebugProfileTabView extends BaseView {

    @BindView(R.id.button_switch)
    TextView buttonSwitch;

    public DebugProfileTabView(Context context, BasePresenter presenter) {
        super(context, presenter, R.layout.view_debug_profile_tab);
        // buttonSwitch has to be bound before this call, otherwise setting the listener throws
        // NullPointerException.
        setupSwitchClickListener();
    }

    private void setupSwitchClickListener() {
        buttonSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                FeaturesContract.setDebugExperimentValue(context, "koko", 0);

                ((KokoApplication) getActivity().getApplication()).getComponents().reset();

                Intent launch = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                // CLEAR_TASK together with NEW_TASK removes the current task's activities, so the
                // launch activity starts in a fresh task rather than on top of the old screens.
                launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(launch);
                // getActivity returns null when the context chain holds no Activity, so finish is
                // only called when one was found.
                if(getActivity() != null)
                    getActivity().finish();
            }
        });
    }

    /**
     * Walks down getBaseContext links while the context is a ContextWrapper and returns the first
     * Activity it meets. Returns null once a context that is not a wrapper is reached.
     */
    private Activity getActivity() {
        Context ctx = getContext();
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }
}
