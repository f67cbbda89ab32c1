/*
 * Builds an alert dialog whose custom view is a vertical column of buttons, one per added action.
 * Actions are only collected until show, which wires each button to dismiss the dialog built in
 * that call before running its listener.
 */
package com.miritec.android.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with a title, a message and a column of actions; any action closes it, and one without
 * a listener only closes it.
 */
public class ActionDialog {

    public interface OnActionClickListener {
        void onClick();
    }

    private final Context context;
    private final LinearLayout actions;
    /**
     * buttons and listeners are parallel lists: index i of one belongs with index i of the other,
     * so addAction grows both together.
     */
    private final List<Button> buttons = new ArrayList<>();
    private final List<OnActionClickListener> listeners = new ArrayList<>();
    private String title;
    private int message;

    public ActionDialog(Context context) {
        this.context = context;
        actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.VERTICAL);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    public void addAction(int text, OnActionClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        actions.addView(button);
        buttons.add(button);
        listeners.add(listener);
    }

    public void show() {
        // A view can have only one parent, so a column still attached to a dialog from an earlier
        // show is detached first; this lets show be called again.
        if (actions.getParent() instanceof ViewGroup) {
            ((ViewGroup) actions.getParent()).removeView(actions);
        }
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(actions).create();
        // Handlers are set anew on every show, so each click closes this call's dialog and not an
        // older one.
        for (int i = 0; i < buttons.size(); i++) {
            final OnActionClickListener listener = listeners.get(i);
            buttons.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes first, so it is gone even when the listener is null or
                    // throws.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick();
                    }
                }
            });
        }
        dialog.show();
    }
}
