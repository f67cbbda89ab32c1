/*
 * Binds the check-in picker's rows and sends the chosen one to CheckInService. Row 0 always stands
 * for the current location and row n for places[n-1], so the count is one more than the places.
 * setPlaces and setLocation replace the data and refresh the rows they affect. The mode is fixed
 * at construction and decides in pick whether a tap checks the user in, names the member's
 * location or does nothing.
 */
package com.miritec.android.places.checkin;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.places.checkin.CheckinPlacePickerActivity.CheckinMode;
import com.miritec.android.places.checkin.CheckinPlacePickerActivity.PlaceSelection;

import java.util.ArrayList;

/**
 * The check-in screen's list: the location first, then the places near it. In CHECKIN mode a tap
 * on either checks the user in there; in the naming modes a tap on a place names the member's
 * location after it. Either closes the screen.
 */
class CheckinAdapter extends RecyclerView.Adapter<CheckinAdapter.RowHolder> {
    private final Activity activity;
    private final String circleId;
    private final FamilyMember member;
    private final CheckinMode mode;
    /** Who hears of the check-in; null for the whole circle. */
    private final ArrayList<String> receiverIds;
    private ArrayList<PlaceSelection> places;
    private MapLocation location;

    /**
     * Leaves receiverIds null, so a check-in made from here goes to the whole circle.
     */
    CheckinAdapter(Activity activity, ArrayList<PlaceSelection> places, MapLocation location,
                   String circleId, FamilyMember member, CheckinMode mode) {
        this(activity, places, location, circleId, member, mode, null);
    }

    /** Checks in for the user, or names the location of another member. */
    CheckinAdapter(Activity activity, ArrayList<PlaceSelection> places, MapLocation location,
                   String circleId, FamilyMember member, ArrayList<String> receiverIds) {
        // The mode follows from whose location is shown: the user's own gives CHECKIN, any other
        // member's gives NAME_LOCATION.
        this(activity, places, location, circleId, member,
                member.isCurrentUser(activity) ? CheckinMode.CHECKIN : CheckinMode.NAME_LOCATION, receiverIds);
    }

    private CheckinAdapter(Activity activity, ArrayList<PlaceSelection> places, MapLocation location,
                           String circleId, FamilyMember member, CheckinMode mode, ArrayList<String> receiverIds) {
        this.activity = activity;
        this.places = places;
        this.location = location;
        this.circleId = circleId;
        this.member = member;
        this.mode = mode;
        this.receiverIds = receiverIds;
    }

    /** A null list shows no places. */
    void setPlaces(ArrayList<PlaceSelection> places) {
        this.places = places;
        notifyDataSetChanged();
    }

    void setLocation(MapLocation location) {
        this.location = location;
        // Only the first row shows the location, so only that row is redrawn.
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        // Never below 1: with no places list the location row still shows.
        return 1 + (places != null ? places.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.checkin_place_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Shifts by one to skip the location row; e.g. position 3 binds places.get(2).
        final PlaceSelection place = position == 0 ? null : places.get(position - 1);
        if (place == null) {
            holder.name.setText(mode == CheckinMode.CHECKIN ? R.string.check_in : R.string.name_this_location);
            holder.address.setText(location.getAddress());
        } else {
            holder.name.setText(place.name);
            holder.address.setText(place.address);
        }
        // Each bind sets a new listener, so a recycled view never keeps the choice of the row it
        // showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(place);
            }
        });
    }

    /** The place picked; null for the location itself. */
    private void pick(PlaceSelection place) {
        if (mode == CheckinMode.CHECKIN) {
            // place is passed as is, so a tap on the location row (null) checks in at the bare
            // location.
            CheckInService.startCheckInWithPlace(activity, circleId, receiverIds, location, place);
        } else if (place != null) {
            CheckInService.startMemberCheckIn(activity, circleId, member.getId(), location, place);
        } else {
            // In the naming modes the location row has nothing to name the location after, so the
            // tap is ignored and the screen stays open.
            return;
        }
        // Reached only after one of the service calls was started.
        activity.finish();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;

        RowHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.place_name);
            address = (TextView) view.findViewById(R.id.place_address);
        }
    }
}
