/*
 * Flattens activity.memberAlerts, a list of (member, alerts) pairs, into one run of positions.
 * getCount sums the lists, and getItem and section walk the pairs, taking each list's size off the
 * position until it fits. getView shows the member's name only on each section's first row and
 * binds the two boxes, so that a change updates the GeofenceAlert and hands it to
 * activity.helper.save. configurePinnedHeader fills the pinned header from the section at the
 * given position.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.places.geofences.GeofenceAlert;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;

import java.util.List;

/**
 * The place alerts, one row per member and place: the place's name with an arrive and a leave
 * box; each member's rows are headed by the member's name, which stays pinned over the list while
 * their rows scroll by. A box turned is saved (PlaceAlertsHelper).
 */
class PlaceAlertsAdapter extends AmazingAdapter implements AdapterView.OnItemClickListener {
    private final Context context;
    private final float density;
    /**
     * Not final because setActivity swaps it; every lookup reads memberAlerts and helper through
     * it.
     */
    private PlaceAlertsSettingsActivity activity;

    PlaceAlertsAdapter(Context context, PlaceAlertsSettingsActivity activity, float density) {
        this.context = context;
        this.activity = activity;
        this.density = density;
    }

    /**
     * Also gives the new activity a fresh PlaceAlertsHelper, since the box listeners save through
     * activity.helper.
     */
    void setActivity(PlaceAlertsSettingsActivity activity) {
        this.activity = activity;
        activity.helper = new PlaceAlertsHelper(activity);
    }

    @SuppressWarnings("unchecked")
    private Pair<FamilyMember, List<GeofenceAlert>> section(int position) {
        for (Object entry : activity.memberAlerts) {
            Pair<FamilyMember, List<GeofenceAlert>> pair = (Pair<FamilyMember, List<GeofenceAlert>>) entry;
            if (position < pair.second.size()) {
                return pair;
            }
            position -= pair.second.size();
        }
        return null;
    }

    private boolean isFirstOfSection(int position) {
        Pair<FamilyMember, List<GeofenceAlert>> pair = section(position);
        // Pairs are compared by reference; a row starts a section when the row before it belongs
        // to another pair. With lists of 2 and 3, position 2 starts the second section.
        return position == 0 || section(position - 1) != pair;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object entry : activity.memberAlerts) {
            count += ((List<?>) ((Pair<?, ?>) entry).second).size();
        }
        return count;
    }

    @Override
    public GeofenceAlert getItem(int position) {
        int index = position;
        for (Object entry : activity.memberAlerts) {
            List<?> alerts = (List<?>) ((Pair<?, ?>) entry).second;
            if (index < alerts.size()) {
                return (GeofenceAlert) alerts.get(index);
            }
            index -= alerts.size();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so everything below is set again for each position.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(Layout.geofence_item_composer, parent, false);
        final GeofenceAlert alert = getItem(position);
        TextView header = (TextView) row.findViewById(Ids.geofence_member_name);
        // The header is GONE on the other rows, so only the first row of each member shows the
        // name.
        header.setVisibility(isFirstOfSection(position) ? View.VISIBLE : View.GONE);
        header.setText(section(position).first.getFullName());
        ((TextView) row.findViewById(Ids.geofence_place_name)).setText(alert.place != null ? alert.place.name : "");
        // The 48 is in dp; at density 2.0 the row is at least 96 px tall.
        row.setMinimumHeight((int) (48 * density));
        bind((CheckBox) row.findViewById(Ids.chk_arrive), alert.arriving, alert, true);
        bind((CheckBox) row.findViewById(Ids.chk_leave), alert.departing, alert, false);
        return row;
    }

    private void bind(CheckBox box, boolean checked, final GeofenceAlert alert, final boolean arrival) {
        // The old listener is removed first, so setting the box on a recycled row does not save
        // the alert that the row showed before.
        box.setOnCheckedChangeListener(null);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (arrival) {
                    alert.setArrivalAlert(isChecked);
                } else {
                    alert.setDepartureAlert(isChecked);
                }
                // Each change is saved at once, with one request per box change.
                activity.helper.save(alert);
            }
        });
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        Pair<FamilyMember, List<GeofenceAlert>> pair = section(position);
        ((TextView) header.findViewById(Ids.geofence_member_name)).setText(pair != null ? pair.first.getFullName() : "");
    }

    /** A tapped row turns its arrive alert. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggling the box fires its change listener, so tapping the row saves just as tapping the
        // box does.
        CheckBox arrive = (CheckBox) view.findViewById(Ids.chk_arrive);
        arrive.setChecked(!arrive.isChecked());
    }
}
