/*
 * Base for the simple action pillars. On attach it fills the shared layout's image and body text
 * from subclass hooks and sends taps to the subclass's onButtonClicked.
 */
package com.miritec.android.ui.map.pillar.consecutiveactions;

import android.support.annotation.NonNull;
import android.support.v7.app.l;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.ui.map.pillar.PillarView;

public abstract class SimpleConsecutiveActionPillarView extends PillarView
{
    /**
     * Created once per view and reused on every attach, so setting it again just replaces the same
     * listener.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            onButtonClicked();
        }
    };

    @NonNull
    protected final l mActivity;

    public SimpleConsecutiveActionPillarView(@NonNull l activity)
    {
        super(activity);

        mActivity = activity;
    }

    protected abstract String getBodyText();

    protected abstract int getImageResourceId();

    @Override
    public int getLayout()
    {
        return R.layout.pillar_simple_consecutive_action;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        ((ImageView) findViewById(R.id.image)).setImageResource(getImageResourceId());
        ((TextView) findViewById(R.id.body_text)).setText(getBodyText());

        // The listener is set on the whole pillar view, so a tap anywhere on it runs the action.
        setOnClickListener(mOnClickListener);
    }

    protected abstract void onButtonClicked();
}
