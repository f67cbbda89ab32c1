/*
 * onCreateView inflates share_dialog and fills it entirely from the subclass hooks: the image with
 * its background and minimum size, the title and body texts, and the button label. Button clicks
 * go to onActionButtonClick. The hooks are called on every view creation, so their values are read
 * fresh each time the dialog is built. The analytics category stays PREMIUM unless a subclass
 * overrides getCategory.
 */
package com.miritec.android.shared.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.utils360.BaseDialogFragment;

/**
 * A dialog that asks the user to share the app: an illustration over a title, a body and one
 * action button. Subclasses give the art, the texts and what the button does.
 */
public abstract class BaseShareDialogFragment extends BaseDialogFragment {

    public abstract int getIllustrationImageResource();

    public abstract String getTitleText();

    public abstract String getBodyText();

    public abstract String getButtonText();

    public abstract void onActionButtonClick();

    /** The colour behind the illustration; none by default. */
    public int getIllustrationImageBackgroundColor() {
        // 0 is fully transparent, so the image gets no visible background.
        return 0;
    }

    /** The illustration's least width in pixels; none by default. */
    public int getIllustrationImageMinWidth() {
        // A minimum of 0 sets no lower bound, leaving the size to the layout and the image.
        return 0;
    }

    /** The illustration's least height in pixels; none by default. */
    public int getIllustrationImageMinHeight() {
        return 0;
    }

    @Override
    public Analytics.Category getCategory() {
        return Analytics.Category.PREMIUM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_dialog, container, false);

        ImageView illustration = (ImageView) view.findViewById(R.id.illustration_image);
        // The resource must be a drawable, and it is loaded on the main thread during view
        // creation.
        illustration.setImageResource(getIllustrationImageResource());
        illustration.setBackgroundColor(getIllustrationImageBackgroundColor());
        illustration.setMinimumWidth(getIllustrationImageMinWidth());
        illustration.setMinimumHeight(getIllustrationImageMinHeight());

        ((TextView) view.findViewById(R.id.title_text)).setText(getTitleText());
        ((TextView) view.findViewById(R.id.body_text)).setText(getBodyText());

        Button button = (Button) view.findViewById(R.id.action_button);
        button.setText(getButtonText());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does not dismiss the dialog here; the subclass decides whether to.
                onActionButtonClick();
            }
        });
        return view;
    }
}
