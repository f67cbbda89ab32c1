/*
 * Shows an upgrade prompt whose header, message, button labels and OK action all come from the
 * arguments built by createArguments. OK sends the stored PendingIntent and then finishes; Cancel
 * only finishes. onCreateView reads getArguments directly, so those arguments must be set before
 * the view is created.
 */
package com.miritec.android.ui.upgrade;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.Life360Fragment;

/**
 * Asks the user to get the newer app: the push's header and text, "OK" (which sends the push's
 * intent, e.g. the app's store page) and "Cancel".
 */
public class UpgradePromptFragment extends Life360Fragment {
    private static final String ARG_HEADER = "ARG_HEADER";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_OK = "ARG_OK";
    private static final String ARG_CANCEL = "ARG_CANCEL";
    private static final String ARG_INTENT = "ARG_INTENT";

    /**
     * Builds the bundle that onCreateView reads, so the same ARG_ keys must be used on both sides.
     */
    public static Bundle createArguments(String header, String message, String ok, String cancel, PendingIntent upgrade) {
        Bundle args = new Bundle();
        args.putString(ARG_HEADER, header);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_OK, ok);
        args.putString(ARG_CANCEL, cancel);
        args.putParcelable(ARG_INTENT, upgrade);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.upgrade_prompt, container, false);
        // Final so that the OK listener reads the PendingIntent when tapped, not when the view is
        // built.
        final Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.upgrade_header)).setText(args.getString(ARG_HEADER));
        ((TextView) view.findViewById(R.id.upgrade_message)).setText(args.getString(ARG_MESSAGE));
        Button ok = (Button) view.findViewById(R.id.upgrade_ok);
        ok.setText(args.getString(ARG_OK));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing intent (the NullPointerException) or one its creator cancelled is
                // ignored, and finish still runs.
                try {
                    ((PendingIntent) args.getParcelable(ARG_INTENT)).send();
                } catch (PendingIntent.CanceledException | NullPointerException e) {
                    // Nothing to open: the prompt just closes.
                }
                finish();
            }
        });
        Button cancel = (Button) view.findViewById(R.id.upgrade_cancel);
        cancel.setText(args.getString(ARG_CANCEL));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return view;
    }

    /**
     * Returns null, and invalidateData does nothing, because the prompt's content comes only from
     * its arguments.
     */
    @Override
    protected String[] getActionListenerList() {
        return null;
    }

    @Override
    protected void invalidateData(Intent intent) {
    }
}
