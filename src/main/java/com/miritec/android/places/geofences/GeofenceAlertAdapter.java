/*
 * Builds a ListView adapter whose rows each pair a member with that member's AlertSettings for one
 * place, read from a shared map keyed by member id. Rows are drawn from familyMembers by position.
 * settingsOf fills in missing entries, and the switch listeners write back into those same objects
 * before calling the listener, so the map always holds what the switches show.
 */
package com.miritec.android.places.geofences;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.PlaceAlertSettings.AlertSettings;
import com.miritec.android.places.data.models.PlaceInfo;

import java.util.List;
import java.util.Map;

/**
 * One row per member for a place: the member's name with an arrive and a leave switch. A switch
 * the user turns changes that member's settings and hands them to the listener.
 */
public class GeofenceAlertAdapter extends BaseAdapter {

    public interface AlertSettingsListener {
        void onAlertSettingsChanged(AlertSettings settings, String circleId, String memberId);
    }

    private final Context context;
    private final PlaceInfo placeInfo;
    private final Circle circle;
    private final AlertSettingsListener listener;
    private List<FamilyMember> familyMembers;
    private Map<String, AlertSettings> alertSettings;

    public GeofenceAlertAdapter(Context context, PlaceInfo placeInfo, List<FamilyMember> familyMembers,
                                Map<String, AlertSettings> alertSettings, Circle circle, AlertSettingsListener listener) {
        this.context = context;
        this.placeInfo = placeInfo;
        this.familyMembers = familyMembers;
        this.alertSettings = alertSettings;
        this.circle = circle;
        this.listener = listener;
    }

    public void setFamilyMembers(List<FamilyMember> familyMembers) {
        // Neither this nor setAlertSettings redraws the list; the caller has to call
        // notifyDataSetChanged after them.
        this.familyMembers = familyMembers;
    }

    public void setAlertSettings(Map<String, AlertSettings> alertSettings) {
        this.alertSettings = alertSettings;
    }

    /** Puts back the member's settings (e.g. after a change was not saved) and shows them. */
    public void updateAlertSettings(String memberId, AlertSettings settings) {
        // The map must be mutable, since both this and settingsOf write into it.
        alertSettings.put(memberId, settings);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return familyMembers.size();
    }

    @Override
    public FamilyMember getItem(int position) {
        return familyMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a member when the list changes.
        return position;
    }

    /** The member's settings for this place; off when none are stored. */
    private AlertSettings settingsOf(String memberId) {
        AlertSettings settings = alertSettings.get(memberId);
        if (settings == null) {
            settings = new AlertSettings();
            settings.placeId = placeInfo.getId();
            settings.placeName = placeInfo.getName();
            // The new entry is stored, so a later toggle edits the object the map holds and the
            // listener receives the place's id and name with it.
            alertSettings.put(memberId, settings);
        }
        return settings;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_geofence_alert, parent, false);
        }
        final FamilyMember member = getItem(position);
        final AlertSettings settings = settingsOf(member.getId());
        ((TextView) view.findViewById(R.id.alert_member_name)).setText(member.getFullName());
        final SwitchCompat arrives = view.findViewById(R.id.switch_arrives);
        final SwitchCompat leaves = view.findViewById(R.id.switch_leaves);
        // Listeners are cleared first because a recycled view still carries the previous row's
        // listener, and setChecked would otherwise report that row's member as changed by the
        // user.
        arrives.setOnCheckedChangeListener(null);
        leaves.setOnCheckedChangeListener(null);
        arrives.setChecked(settings.arrives);
        leaves.setChecked(settings.leaves);
        CompoundButton.OnCheckedChangeListener changed = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Both switches are read, whichever one fired, so the settings always carry the
                // current pair of values; the object changed is the one held in the map.
                settings.arrives = arrives.isChecked();
                settings.leaves = leaves.isChecked();
                listener.onAlertSettingsChanged(settings, circle.getId(), member.getId());
            }
        };
        arrives.setOnCheckedChangeListener(changed);
        leaves.setOnCheckedChangeListener(changed);
        return view;
    }
}
