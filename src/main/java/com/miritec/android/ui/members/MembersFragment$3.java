/*
 * Receives a progress result for a members-screen toggle. On result code 2 it shows the returned
 * message, or a generic server-failure string, and refreshes the member list adapter.
 */
package com.miritec.android.ui.members;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.ui.base.ProgressReceiver;

class MembersFragment$3 extends ProgressReceiver {
    final MembersFragment fragment;

    MembersFragment$3(MembersFragment membersFragment, CompoundButton compoundButton) {
        super(compoundButton);
        fragment = membersFragment;
    }

    @Override
    protected void onReceiveResult(int i, Bundle bundle) {
        super.onReceiveResult(i, bundle);
        // Other result codes are handled only by ProgressReceiver.
        if (i == 2) {
            String string = bundle.getString(".CustomIntent.EXTRA_MESSAGE");
            if (string == null) {
                string = fragment.getString(R.string.server_fail);
            }
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(fragment.getActivity(), string, 1).show();
            // Rebinds the rows so the list redraws from the adapter's current data.
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
