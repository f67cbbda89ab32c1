/*
 * Builds the last screen before an account is deleted: a radio group of reason strings in shuffled
 * order, with the "other" reason always added last, and a delete button. Pressing delete with
 * nothing checked only shows a toast. With a reason checked it opens a yes/cancel dialog, and
 * "yes" starts a DeleteAccountTask with the checked button's text. The fragment keeps no data, so
 * invalidation does nothing and it listens for no actions.
 */
package com.miritec.android.settings.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.android.shared.utils.Analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfirmDeleteAccountFragment extends Life360Fragment {
    private RadioGroup radioGroup;
    /**
     * String resource ids for the five fixed reasons, resolved and reshuffled each time the view
     * is created; the "other" reason is kept out of this array so the shuffle cannot move it.
     */
    private int[] reasonArray = new int[] { R.string.delete_reason_battery,
            R.string.delete_reason_location, R.string.delete_reason_stagnant,
            R.string.delete_reason_competitor, R.string.delete_reason_duplicate};
    /**
     * Holds the task started by the most recent "yes"; each confirmation creates a new task and
     * replaces this reference.
     */
    private DeleteAccountTask deleteAccountTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Analytics.track("settings-account-delete-feedback");

        View root = inflater.inflate(R.layout.settings_confirm_delete_account, null);

        // get our reasons in a list and randomize the array
        List<String> reasonsList = new ArrayList<String>();
        for (int reason : reasonArray) {
            reasonsList.add(getString(reason));
        }
        // The resolved texts are shuffled rather than the ids, so the buttons are added in a new
        // random order on every creation of the view.
        Collections.shuffle(reasonsList);

        // radio buttons are added now after being shuffled
        radioGroup = (RadioGroup)root.findViewById(R.id.cancelAccountRadioGroup);
        for (String reason : reasonsList) {
            RadioButton rb = new RadioButton(mActivity);
            rb.setText(reason);
            radioGroup.addView(rb);
        }
        // Added after the loop so "other" is always the final choice, whatever order the shuffle
        // produced.
        RadioButton rb = new RadioButton(mActivity);
        rb.setText(getString(R.string.delete_reason_other));
        radioGroup.addView(rb);

        root.findViewById(R.id.deleteAccountButton).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // RadioGroup returns -1 when no child is checked; it gives generated ids to added
                // buttons that have none, which is what lets the lookup below find the checked
                // one.
                int id = radioGroup.getCheckedRadioButtonId();
                if (id == -1) { // nothing selected
                    Toast.makeText(mActivity, getString(R.string.delete_account_select_first), Toast.LENGTH_LONG).show();
                } else { // something has been selected
                    // The displayed text, not an index, is the reason; it is final so the dialog
                    // listener can capture it.
                    final String reason = ((RadioButton)radioGroup.findViewById(id)).getText().toString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(getString(R.string.delete_account_sure_title));
                    builder.setMessage(getString(R.string.delete_account_sure_message));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAccountTask = new DeleteAccountTask(mActivity);
                            deleteAccountTask.execute(reason);
                        }
                    });
                    // Cancel has no listener, so it only closes the dialog and nothing is deleted.
                    builder.setNegativeButton(getString(R.string.btn_cancel), null);
                    builder.show();
                    // Recorded when the confirmation dialog appears, before the user has answered
                    // it.
                    Analytics.track("account-settings-delete");
                }
            }
        });
        
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so the title is restored whenever this fragment comes back to the front.
        mActivity.getSupportActionBar().setTitle(getString(R.string.delete_account));
    }
    
    @Override
    protected void invalidateData(Intent intent) {
        // We have no data in this fragment
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[0];
    }
    
}
