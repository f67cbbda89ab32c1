/*
 * Wires a WeekSelectorCard to its layout. Each arrow view is found, cast to ImageButton and given
 * a debounced click listener that calls forwardWeekClicked or backWeekClicked, and the week label
 * is bound as a TextView. The arrow views are also kept in private fields so unbind can detach
 * their listeners. unbind then nulls the card's fields and throws if it runs twice.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class DriveReportActivity$WeekSelectorCard_ViewBinding<T extends DriveReportActivity.WeekSelectorCard> implements Unbinder {
    protected T target;

    private View rightArrowView;

    private View leftArrowView;

    public DriveReportActivity$WeekSelectorCard_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.right_arrow_iv, "field 'forwardIcon' and method 'forwardWeekClicked'");
        target.forwardIcon = Utils.castView(view, R.id.right_arrow_iv, "field 'forwardIcon'", ImageButton.class);
        // Held here because unbind nulls target.forwardIcon before removing the listener, so this
        // reference is the only way left to reach the view.
        rightArrowView = view;
        // ButterKnife's DebouncingOnClickListener ignores further clicks until the main thread
        // re-enables it after the current one, so a quick double tap sends one week step, not two.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.forwardWeekClicked();
            }
        });

        view = Utils.findRequiredView(source, R.id.left_arrow_iv, "field 'backwardsIcon' and method 'backWeekClicked'");
        target.backwardsIcon = Utils.castView(view, R.id.left_arrow_iv, "field 'backwardsIcon'", ImageButton.class);
        leftArrowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.backWeekClicked();
            }
        });

        target.weekText = Utils.findRequiredViewAsType(source, R.id.week_tv, "field 'weekText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.forwardIcon = null;
        target.backwardsIcon = null;
        target.weekText = null;
        rightArrowView.setOnClickListener(null);
        rightArrowView = null;
        leftArrowView.setOnClickListener(null);
        leftArrowView = null;
        this.target = null;
    }
}
