/*
 * Wraps the top_bar view found in a screen's content and keeps a title, a mode and an end button
 * made on first use. setTitle only stores the title: build, update or setTitleText must run before
 * it shows. Buttons go into the comm_bar layout inside the bar. There is one shared end button,
 * relabelled by each addButton call, and one button per drawable, found again through its resource
 * id tag.
 */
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
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private TopBarMode mode = TopBarMode.NONE;
    private String title;
    private Button rightButton;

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
        // Converts dp to pixels with the display density and drops the fraction: 8 dp at density
        // 2.0 gives 16 px, and 5 dp at 1.5 gives 7 px. The other paddings are kept.
        int px = (int) (dp * bar.getResources().getDisplayMetrics().density);
        bar.setPadding(bar.getPaddingLeft(), px, bar.getPaddingRight(), bar.getPaddingBottom());
    }

    /** Shows the title set with setTitle. */
    public void build() {
        TextView titleView = (TextView) bar.findViewById(R.id.top_bar_title);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * The bar's button at its end, with this label: made on the first call, relabelled on later
     * ones (its click listener stays).
     */
    public Button addButton(String label) {
        // The first call makes the button and adds it at the end of comm_bar; later calls only
        // change its text.
        if (rightButton == null) {
            rightButton = new Button(bar.getContext());
            ((LinearLayout) bar.findViewById(R.id.comm_bar)).addView(rightButton);
        }
        rightButton.setText(label);
        return rightButton;
    }

    /** The button at the bar's end (as addButton makes it). */
    public Button getRightButton() {
        // Sets the button's current text again, so the call only makes sure the button exists; on
        // the first call it is made with an empty label.
        return addButton(rightButton == null ? "" : rightButton.getText().toString());
    }

    public void setRightText(String label) {
        addButton(label);
    }

    public void setRightVisibility(int visibility) {
        getRightButton().setVisibility(visibility);
    }

    /** The up button at the bar's start. */
    public void setLeftVisibility(int visibility) {
        bar.findViewById(R.id.up_button).setVisibility(visibility);
    }

    /**
     * The bar's button that shows this picture, made on the first ask; it is labelled with the
     * picture's name ("send_now": "send now").
     */
    public Button findButton(int drawableId) {
        LinearLayout buttons = (LinearLayout) bar.findViewById(R.id.comm_bar);
        // The tag is the boxed drawable id, and findViewWithTag compares tags with equals, so a
        // new boxed Integer with the same value finds the button.
        Button button = (Button) buttons.findViewWithTag(drawableId);
        if (button == null) {
            button = new Button(bar.getContext());
            button.setTag(drawableId);
            button.setBackgroundResource(drawableId);
            // The label is the resource's entry name with underscores turned into spaces.
            button.setText(bar.getResources().getResourceEntryName(drawableId).replace('_', ' '));
            buttons.addView(button);
        }
        return button;
    }

    /** Sets the title and shows it. */
    public void setTitleText(String title) {
        setTitle(title);
        build();
    }

    /** Shows what was set: the title, if there is one. */
    public void update() {
        // Without a title the title view is left as the layout set it.
        if (title != null) {
            build();
        }
    }
}
