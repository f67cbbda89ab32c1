package com.miritec.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belroria.android.c.R;

/**
 * The top bar (layout legacy_top_bar) in a screen's content: its title, and buttons that a screen
 * adds to it.
 */
public class TitleBar {
    private final View bar;
    private TopBarMode mode = TopBarMode.NONE;
    private String title;

    public TitleBar(View content) {
        bar = content.findViewById(R.id.top_bar);
    }

    public void setVisibility(int visibility) {
        bar.setVisibility(visibility);
    }

    public void show() {
        bar.setVisibility(View.VISIBLE);
    }

    public void setMode(TopBarMode mode) {
        this.mode = mode;
    }

    public TopBarMode getMode() {
        return mode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Adds padding above the bar, in dp. */
    public void setTopPadding(int dp) {
        int px = (int) (dp * bar.getResources().getDisplayMetrics().density);
        bar.setPadding(bar.getPaddingLeft(), px, bar.getPaddingRight(), bar.getPaddingBottom());
    }

    /** Shows the title set with setTitle. */
    public void build() {
        TextView titleView = (TextView) bar.findViewById(R.id.top_bar_title);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /** A new button with this label at the bar's end. */
    public Button addButton(String label) {
        Button button = new Button(bar.getContext());
        button.setText(label);
        ((LinearLayout) bar.findViewById(R.id.comm_bar)).addView(button);
        return button;
    }
}
