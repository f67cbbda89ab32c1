/*
 * Inflates drive_score_card_view and looks up its label, score and rating views once, so callers
 * use the fields instead of repeated findViewById calls.
 */
package com.miritec.koko.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.miritec.koko.R;

/**
 * The views of the drive score card (layout drive_score_card_view).
 */
public final class DriveScoreCardViewBinding {
    public final TextView labelText;
    public final TextView scoreText;
    public final RatingBar ratingBar;

    private DriveScoreCardViewBinding(View root) {
        // A view whose id the layout lacks leaves its field null.
        labelText = root.findViewById(R.id.label_text);
        scoreText = root.findViewById(R.id.score_text);
        ratingBar = root.findViewById(R.id.rating_bar);
    }

    public static DriveScoreCardViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attach false so that root is the layout's own view, not the parent; it is
        // added by hand when asked, which needs a non-null parent.
        View root = inflater.inflate(R.layout.drive_score_card_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new DriveScoreCardViewBinding(root);
    }
}
