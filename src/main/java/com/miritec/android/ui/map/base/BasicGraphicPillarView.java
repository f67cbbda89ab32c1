/*
 * Template for a simple pillar card. The layout is fixed, and each subclass supplies the band
 * colour, picture, gravity, texts and button action through the abstract hooks. The hooks are read
 * each time the view is attached to a window, not in the constructor, so a subclass's own fields
 * are already set by then. A click on the button goes to onButtonPressed().
 */
package com.miritec.android.ui.map.base;

import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.map.pillar.PillarView;

/**
 * A pillar card with a picture on a coloured band, a header, a body text and one button. The texts
 * and the picture are read from the subclass when the card is attached.
 */
public abstract class BasicGraphicPillarView extends PillarView {
    /**
     * Kept for subclasses, which get the activity typed as an AppCompatActivity.
     */
    protected final AppCompatActivity mActivity;

    public BasicGraphicPillarView(AppCompatActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public int getLayout() {
        return R.layout.pillar_basic_graphic;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so detaching and attaching again reads all the hooks again and
        // replaces the click listener.
        findViewById(R.id.image_frame).setBackgroundColor(getImageBackgroundColor());
        ImageView image = (ImageView) findViewById(R.id.image);
        image.setImageResource(getImageResource());
        ((FrameLayout.LayoutParams) image.getLayoutParams()).gravity = getImageLayoutGravity();
        ((TextView) findViewById(R.id.header_text)).setText(getHeaderText());
        ((TextView) findViewById(R.id.body_text)).setText(getBodyText());

        TextView button = (TextView) findViewById(R.id.button_view);
        button.setText(getButtonText());
        // OnClickListener resolves to View.OnClickListener through inheritance, since it is not
        // imported.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPressed();
            }
        });
    }

    /** Where the picture sits on its band; centred unless a card says otherwise. */
    protected int getImageLayoutGravity() {
        return Gravity.CENTER;
    }

    /**
     * A colour value, not a resource id, because it goes straight to setBackgroundColor.
     */
    protected abstract int getImageBackgroundColor();

    /**
     * A drawable resource id, passed to setImageResource.
     */
    protected abstract int getImageResource();

    protected abstract String getHeaderText();

    protected abstract String getBodyText();

    /**
     * The button is a TextView, so this text and the click are all it has.
     */
    protected abstract String getButtonText();

    protected abstract void onButtonPressed();
}
