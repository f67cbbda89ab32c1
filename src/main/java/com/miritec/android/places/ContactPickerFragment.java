/*
 * A RecyclerView adapter over one flat list. setPlaces fills the list with a result's alerts, then
 * its places. Each bind sets a row's name and address and a click that reports that row's place to
 * the listener.
 */
package com.miritec.android.places;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.places.data.models.PlaceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the places list: the places with alerts first, then the other places, each with
 * its name and address. A tap on a row hands its place to the click listener.
 */
class ContactPickerFragment extends RecyclerView.Adapter<ContactPickerFragment.PlaceHolder> {

    interface PlaceClickListener {
        void onPlaceClicked(PlaceInfo placeInfo);
    }

    private final Context context;
    /**
     * Owned here: setPlaces copies the result's entries in, so later changes to the result's lists
     * don't reach the rows.
     */
    private final List<PlaceInfo> rows = new ArrayList<>();
    private PlaceClickListener placeClickListener;

    ContactPickerFragment(Context context) {
        this.context = context;
    }

    void setPlaceClickListener(PlaceClickListener listener) {
        placeClickListener = listener;
    }

    /** A null result empties the list. */
    void setPlaces(FacebookLogin.FacebookLoginResult result) {
        rows.clear();
        if (result != null) {
            rows.addAll(result.alerts);
            rows.addAll(result.places);
        }
        // Tells the RecyclerView that every row may have changed, so all visible rows bind again.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaceHolder(LayoutInflater.from(context).inflate(R.layout.checkin_place_row, parent, false));
    }

    @Override
    public void onBindViewHolder(PlaceHolder holder, int position) {
        // Captured on each bind, so a recycled holder reports the place it now shows.
        final PlaceInfo place = rows.get(position);
        holder.name.setText(place.getName());
        holder.address.setText(place.getAddress());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time. A listener set after binding still gets the
                // taps, and with no listener a tap does nothing.
                if (placeClickListener != null) {
                    placeClickListener.onPlaceClicked(place);
                }
            }
        });
    }

    /**
     * Holds the row's two text views so that binding doesn't look them up again.
     */
    static class PlaceHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;

        PlaceHolder(View view) {
            super(view);
            name = view.findViewById(R.id.place_name);
            address = view.findViewById(R.id.place_address);
        }
    }
}
