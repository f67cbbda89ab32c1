/*
 * Binds a circle's members to rows that show each member's name and sharing status. Only the row
 * whose member id matches the logged-in user gets a visible switch. Flipping it updates the status
 * text at once and hands the new value to LocationSharingService, together with a
 * ShareResultReceiver that delivers the outcome on the main thread. On success a toast confirms
 * the change. On refusal a toast shows the server's message and every row is rebound from the
 * circle's stored values, which puts the switch back.
 */
package com.miritec.android.location.location_sharing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;

/**
 * The circle's members, each with whether they share their location. The user's own row has a
 * switch that turns the user's sharing in this circle on or off (LocationSharingService); a
 * refused change is told in a toast and the switch goes back.
 */
class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MemberHolder> {
    private final Context context;
    private final String userId;
    private Circle circle;

    MembersAdapter(Context context) {
        this.context = context;
        // The user id is read once, when the adapter is made, and not read again later.
        this.userId = SessionManager.getInstance(context).getUserId();
    }

    void setCircle(Circle circle) {
        this.circle = circle;
        // Rebinds the whole list; passing null empties it, because getItemCount then returns 0.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return circle == null ? 0 : circle.getFamilyMembers().size();
    }

    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MemberHolder(LayoutInflater.from(context).inflate(R.layout.item_location_sharing_member, parent, false));
    }

    @Override
    public void onBindViewHolder(final MemberHolder holder, int position) {
        // Only reached while circle is non-null, since getItemCount reports 0 rows otherwise.
        FamilyMember member = circle.getFamilyMembers().get(position);
        boolean sharing = member.features.shareLocation;
        holder.name.setText(member.getFullName());
        holder.status.setText(sharing ? R.string.sharing_location : R.string.location_sharing_paused);
        // The listener is removed before setChecked, so setting the state of a recycled row does
        // not fire the previous row's listener and send a request.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(sharing);
        // Member ids are compared with the session's user id; other members' rows hide the switch
        // but still show their status.
        boolean own = member.getId().equals(userId);
        holder.toggle.setVisibility(own ? View.VISIBLE : View.GONE);
        if (own) {
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The status text changes before the server answers; a refusal rebinds the
                    // row, which restores the text.
                    holder.status.setText(isChecked ? R.string.sharing_location : R.string.location_sharing_paused);
                    // circle is read when the switch is flipped, so the request goes for whichever
                    // circle was set last.
                    LocationSharingService.requestCircleShareLocation(context, circle, isChecked,
                            new ShareResultReceiver(isChecked));
                }
            });
        }
    }

    static class MemberHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;
        final SwitchCompat toggle;

        MemberHolder(View view) {
            super(view);
            name = view.findViewById(R.id.member_name);
            status = view.findViewById(R.id.sharing_status);
            toggle = view.findViewById(R.id.sharing_switch);
        }
    }

    /** Result 1: the change is saved; 2: refused, with the server's message (the rows show the circle again). */
    private class ShareResultReceiver extends ResultReceiver {
        private final boolean isChecked;

        ShareResultReceiver(boolean isChecked) {
            // new Handler() binds to the looper of the thread creating the receiver, here the main
            // thread during binding, so onReceiveResult runs there and may show toasts and touch
            // rows.
            super(new Handler());
            this.isChecked = isChecked;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Every result code other than 1 is treated as a refusal.
            if (resultCode == 1) {
                Toast.makeText(context, isChecked ? R.string.location_sharing_on_toast : R.string.location_sharing_turned_off,
                        Toast.LENGTH_SHORT).show();
            } else {
                // A missing bundle or a missing message falls back to the generic server-failure
                // text.
                String message = resultData == null ? null : resultData.getString(".CustomIntent.EXTRA_MESSAGE");
                Toast.makeText(context, message != null ? message : context.getString(R.string.server_fail),
                        Toast.LENGTH_LONG).show();
                notifyDataSetChanged();
            }
        }
    }
}
