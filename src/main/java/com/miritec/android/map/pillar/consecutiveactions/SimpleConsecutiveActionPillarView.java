/*
 * Base banner view for the consecutive-action steps. It supplies a fixed layout, and once attached
 * to a window it looks up the image, body and header views and fills them from the subclass hooks.
 * Clicks anywhere on the view are forwarded to onButtonClicked. The view references stay null
 * until the view is attached, so invalidateData and setBodyText do nothing before then.
 */
package com.miritec.android.map.pillar.consecutiveactions;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.map.pillar.PillarView;

public abstract class SimpleConsecutiveActionPillarView extends PillarView
{
    private ImageView imageView;
    private TextView bodyText;
    private TextView headerText;
    protected final AppCompatActivity mActivity;

    public SimpleConsecutiveActionPillarView(AppCompatActivity activity)
    {
        super(activity);
        mActivity = activity;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        imageView = (ImageView) findViewById(R.id.image);
        imageView.setImageResource(getImageResourceId());
        bodyText = (TextView) findViewById(R.id.body_text);
        bodyText.setText(getBodyText());
        headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(getHeaderText());
        setOnClickListener(mOnClickListener);
    }

    /**
     * Subclasses may override this; by default every step shares the waiting-for-others header.
     */
    protected String getHeaderText()
    {
        return mActivity.getString(R.string.while_you_wait_for_others_to_join_ellipsis);
    }

    protected abstract int getImageResourceId();

    protected abstract String getBodyText();

    protected abstract void onButtonClicked();

    @Override
    public int getLayout()
    {
        return R.layout.pillar_simple_consecutive_action;
    }

    public void invalidateData()
    {
        // Only imageView is checked, because onAttachedToWindow assigns it first and then assigns
        // the other two views.
        if (imageView != null)
        {
            imageView.setImageResource(getImageResourceId());
            bodyText.setText(getBodyText());
            headerText.setText(getHeaderText());
        }
    }

    public void setBodyText(String text)
    {
        if (bodyText != null)
        {
            bodyText.setText(text);
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onButtonClicked();
        }
    };
}
