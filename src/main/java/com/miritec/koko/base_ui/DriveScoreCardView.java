/*
 * Card view that inflates its layout into itself and shows a drive score twice, as one-decimal
 * text and on a rating bar. The constructor tints the label and score text with the design text
 * colour.
 */
package com.miritec.koko.base_ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.miritec.koko.databinding.DriveScoreCardViewBinding;
import com.miritec.l360design.tokens.DesignColors;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

public class DriveScoreCardView extends FrameLayout {
    private static final String TAG = DriveScoreCardView.class.getSimpleName();
    private Disposable disposable;
    private DriveScoreCardViewBinding binding;

    public DriveScoreCardView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DriveScoreCardView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyTextColors();
    }

    private void applyTextColors() {
        // Passing true attaches the inflated layout as a child of this FrameLayout. The binding
        // must exist before setScoreText or setRatingBar run, since both dereference it.
        this.binding = DriveScoreCardViewBinding.inflate(LayoutInflater.from(getContext()), this, true);
        this.binding.labelText.setTextColor(DesignColors.textColor.resolve(getContext()));
        this.binding.scoreText.setTextColor(DesignColors.textColor.resolve(getContext()));
    }

    public void setScoreText(float score) {
        // Scores above 5 are ignored and leave the old text in place, while negative scores are
        // not rejected. Using the default locale means 4.25 shows as "4.3" in English but "4,3" in
        // locales that use a decimal comma.
        if (score <= 5.0f) {
            this.binding.scoreText.setText(String.format(Locale.getDefault(), "%.1f", Float.valueOf(score)));
        }
    }

    public void setRatingBar(float rating) {
        // Uses the same upper cap of 5 as the score text; larger ratings leave the bar unchanged.
        if (rating <= 5.0f) {
            this.binding.ratingBar.setRating(rating);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Disposable current = this.disposable;
        if (current != null && !current.isDisposed()) {
            this.disposable.dispose();
        }
    }
}
