/*
 * RecyclerView adapter that pairs each FamilyMember with its low-battery AlertSettings by a linear
 * search on member id. When a switch is flipped, it builds a fresh AlertSettings and passes it to
 * the listener with the index of the matched setting, or -1. setData replaces both lists together
 * and redraws every row.
 */
package com.miritec.android.battery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.MemberAlerts;

import java.util.List;

/**
 * Rows of BatteryAlertsActivity: each member's name and a switch for the low-battery alert. A
 * member's setting is the first one in the list with the member's id.
 */
public class AlertSettingsAdapter extends RecyclerView.Adapter<AlertSettingsAdapter.ViewHolder> {

    /** Told of a flipped switch, with a new setting and the position of the member's current one. */
    public interface OnAlertChangeListener {
        void onAlertChanged(MemberAlerts.AlertSettings settings, int position);
    }

    private final Context context;
    private final OnAlertChangeListener listener;
    /**
     * The lists are held by reference; changes to them appear only after setData or another notify
     * call.
     */
    private List<FamilyMember> members;
    private List<MemberAlerts.AlertSettings> settings;

    public AlertSettingsAdapter(Context context, List<FamilyMember> members, List<MemberAlerts.AlertSettings> settings,
                                OnAlertChangeListener listener) {
        this.context = context;
        this.members = members;
        this.settings = settings;
        this.listener = listener;
    }

    public void setData(List<FamilyMember> members, List<MemberAlerts.AlertSettings> settings) {
        this.members = members;
        this.settings = settings;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null member list shows no rows instead of throwing.
        return members == null ? 0 : members.size();
    }

    private int settingsPosition(String memberId) {
        // A null settings list means no match; the first entry with the id wins, so with settings
        // for ids [b, a], member a gives 1.
        for (int i = 0; settings != null && i < settings.size(); i++) {
            if (memberId.equals(settings.get(i).memberId)) {
                return i;
            }
        }
        // -1 means the member has no setting.
        return -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.battery_alert_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final FamilyMember member = members.get(position);
        final int settingsPosition = settingsPosition(member.getId());
        holder.name.setText(member.getFirstName());
        // The old listener is removed before setChecked, so rebinding a recycled row does not
        // report a flip for the previous member.
        holder.alertSwitch.setOnCheckedChangeListener(null);
        // A member without a setting gets a disabled, unchecked switch.
        holder.alertSwitch.setEnabled(settingsPosition >= 0);
        // The short-circuit avoids calling get(-1) when no setting exists.
        holder.alertSwitch.setChecked(settingsPosition >= 0 && settings.get(settingsPosition).lowBattery);
        holder.alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // A new object is built instead of editing the list entry, so the list changes
                // only if the listener stores the new setting.
                MemberAlerts.AlertSettings changed = new MemberAlerts.AlertSettings();
                changed.memberId = member.getId();
                changed.lowBattery = isChecked;
                // Passes the index found at bind time; setData triggers a full rebind, so each row
                // gets a fresh index after the data changes.
                listener.onAlertChanged(changed, settingsPosition);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final CompoundButton alertSwitch;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            alertSwitch = (CompoundButton) view.findViewById(R.id.alert_switch);
        }
    }
}
