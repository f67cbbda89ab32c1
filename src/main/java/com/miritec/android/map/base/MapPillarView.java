/*
 * A base card for the pillar. The subclass supplies the photo and icon resources, the texts and
 * the button handling, and onAttachedToWindow binds them into the pillar_photo_card layout.
 * Binding runs on every attach, so the getters are read again each time the card is attached. The
 * secondary button is hidden when its text is null or empty, which is the default.
 */
package com.miritec.android.map.base;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.map.pillar.PillarView;

/**
 * A pillar card with a photo, an icon, a header, a body text and one or two buttons. The texts and
 * pictures are read from the subclass when the card is attached; a card without secondary button
 * text shows only the main button.
 */
public abstract class MapPillarView extends PillarView {
    protected final AppCompatActivity mActivity;

    public MapPillarView(AppCompatActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public int getLayout() {
        // Every view id looked up in onAttachedToWindow must exist in this layout.
        return R.layout.pillar_photo_card;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((ImageView) findViewById(R.id.photo)).setImageResource(getPhotoResource());
        ((ImageView) findViewById(R.id.icon)).setImageResource(getIconResource());
        ((TextView) findViewById(R.id.header_text)).setText(getHeaderText());
        ((TextView) findViewById(R.id.body_text)).setText(getBodyText());

        TextView button = (TextView) findViewById(R.id.button_view);
        button.setText(getButtonText());
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPressed();
            }
        });

        TextView secondaryButton = (TextView) findViewById(R.id.secondary_button_view);
        String secondaryText = getSecondaryButtonText();
        // GONE takes the button out of the layout entirely; its listener is still set but cannot
        // be reached while it is hidden.
        secondaryButton.setVisibility(TextUtils.isEmpty(secondaryText) ? GONE : VISIBLE);
        secondaryButton.setText(secondaryText);
        secondaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSecondaryButtonPressed();
            }
        });
    }

    protected abstract int getPhotoResource();

    protected abstract int getIconResource();

    protected abstract String getHeaderText();

    protected abstract String getBodyText();

    protected abstract String getButtonText();

    protected String getSecondaryButtonText() {
        return null;
    }

    protected abstract void onButtonPressed();

    /**
     * Does nothing by default; it can only be reached when a subclass gives secondary button text.
     */
    protected void onSecondaryButtonPressed() {
    }
}
