package com.miritec.android.map.profile_v2.drive_report;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.a_2;
import butterknife.a.b_2;

import com.belroria.android.c.R;

public class DriveReportActivity$WeekSelectorCard_ViewBinding<T extends DriveReportActivity.WeekSelectorCard> implements Unbinder {
    protected T target;

    private View rightArrowView;

    private View leftArrowView;

    /**
     * right_arrow_iv is bound to forwardIcon and forwardWeekClicked, and left_arrow_iv to
     * backwardsIcon and backWeekClicked. Each view is also kept in a field of this binding.
     */
    public DriveReportActivity$WeekSelectorCard_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        view = b_2.a(source, R.id.right_arrow_iv, "field 'forwardIcon' and method 'forwardWeekClicked'");
        target.forwardIcon = b_2.b(view, R.id.right_arrow_iv, "field 'forwardIcon'", ImageButton.class);
        rightArrowView = view;
        // The listener calls the card method on target, so a click reaches whichever card this
        // binding was built for.
        view.setOnClickListener(new a_2() {
            @Override
            public void doClick(View v) {
                target.forwardWeekClicked();
            }
        });

        view = b_2.a(source, R.id.left_arrow_iv, "field 'backwardsIcon' and method 'backWeekClicked'");
        target.backwardsIcon = b_2.b(view, R.id.left_arrow_iv, "field 'backwardsIcon'", ImageButton.class);
        leftArrowView = view;
        view.setOnClickListener(new a_2() {
            @Override
            public void doClick(View v) {
                target.backWeekClicked();
            }
        });

        target.weekText = b_2.a(source, R.id.week_tv, "field 'weekText'", TextView.class);
    }
}
