/*
 * Lists the circle invitations the user has not answered. onCreate attaches an adapter over the
 * invites list, then loads the list in the background. Each row's join or decline button sends the
 * answer in the background and afterwards reloads the whole list. The list is the adapter's only
 * data and changes only in onPostExecute, on the main thread. Errors from either call show as a
 * short toast; a failed load leaves the previous list in place.
 */
package com.miritec.android.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.managers.AppStateManager;
import com.miritec.android.models.PendingInvite;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.utils.ApiException;

import java.util.ArrayList;
import java.util.List;

/**
 * The circle invitations the user has not answered (a push told of one): who invites into which
 * circle, to join or decline.
 */
public class InvitedToCircleActivity extends NewBaseFragmentActivity {
    private static final String EXTRA_INVITER_ID = "EXTRA_INVITER_ID";
    /**
     * Filled only after a successful load; cleared and refilled as a whole, never edited item by
     * item.
     */
    private final List<PendingInvite> invites = new ArrayList<>();
    private BaseAdapter adapter;

    public static Intent createIntent(Context context, String inviterId) {
        return new Intent(context, InvitedToCircleActivity.class).putExtra(EXTRA_INVITER_ID, inviterId);
    }

    @Override
    public int getLayout() {
        return R.layout.invited_to_circle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return invites.size();
            }

            @Override
            public PendingInvite getItem(int position) {
                return invites.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on each call, with fresh click listeners bound to that
                // row's invite.
                View row = LayoutInflater.from(InvitedToCircleActivity.this).inflate(R.layout.invited_to_circle_row, parent, false);
                final PendingInvite invite = getItem(position);
                ((TextView) row.findViewById(R.id.invite_text)).setText(getString(R.string.invited_to_circle,
                        invite.getInvitedByFirstName(), invite.getCircle().getName()));
                row.findViewById(R.id.join_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The invite is taken from the position when the row is built, so the tap
                        // answers the invite this row shows.
                        answer(invite, true);
                    }
                });
                row.findViewById(R.id.decline_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answer(invite, false);
                    }
                });
                return row;
            }
        };
        ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
        // The load starts after the adapter is attached, so its notifyDataSetChanged reaches the
        // list.
        load();
    }

    private void load() {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // Returns either the list or the ApiException as one Object, so onPostExecute
                    // can tell the two apart; other exceptions are not caught here.
                    return AppStateManager.getInstance(InvitedToCircleActivity.this).loadPendingInvites();
                } catch (ApiException e) {
                    return e;
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object result) {
                // On failure the toast shows and the list and empty view are left as they were.
                if (result instanceof ApiException) {
                    Toast.makeText(InvitedToCircleActivity.this, ((ApiException) result).getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                invites.clear();
                // The cast holds because the only other result doInBackground returns is the
                // ApiException handled above.
                invites.addAll((List<PendingInvite>) result);
                adapter.notifyDataSetChanged();
                // The empty view is set only after a load succeeds; before that it stays as the
                // layout has it.
                findViewById(android.R.id.empty).setVisibility(invites.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.execute();
    }

    private void answer(final PendingInvite invite, final boolean join) {
        new AsyncTask<Void, Void, ApiException>() {
            @Override
            protected ApiException doInBackground(Void... params) {
                try {
                    if (join) {
                        // accept and decline run off the main thread and signal failure only by
                        // ApiException.
                        invite.accept(InvitedToCircleActivity.this);
                    } else {
                        invite.decline(InvitedToCircleActivity.this);
                    }
                    return null;
                } catch (ApiException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(ApiException error) {
                if (error != null) {
                    Toast.makeText(InvitedToCircleActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // Reloads after errors too, so the list shows the invitations as the server now
                // has them.
                load();
            }
        }.execute();
    }
}
