/*
 * Builds the home-place picker: it lists the names of the places in the IoT session's circle, and
 * offers the current location or a new address. Every choice is handed to the hosting activity
 * through HomePlaceListener, so the host must implement it; the fragment itself stores nothing.
 * Row positions map straight into places, because names and places are filled together in the same
 * order.
 */
package com.miritec.android.ui.adt;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.location.LocationDispatch;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.iot.IotSessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the security system is: one of the circle's places, where the user is now, or an address
 * to add. The hosting activity saves the choice.
 */
public class PlaceSetupFragment extends Life360Fragment {
    public interface HomePlaceListener {
        void openAddPlace();

        void saveHomeLocation(android.location.Location location);

        void saveHomePlaceId(String placeId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.place_setup, container, false);
        // This cast throws ClassCastException if the host activity does not implement
        // HomePlaceListener.
        final HomePlaceListener listener = (HomePlaceListener) getActivity();
        Circle circle = CircleManager.getInstance(getActivity()).getCircle(IotSessionManager.getCircleId(getActivity()));
        final List<Place> places = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // With no circle or no places, both lists stay empty, so only the location and address
        // options do anything.
        if (circle != null && circle.getPlaces() != null) {
            for (Place place : circle.getPlaces()) {
                places.add(place);
                names.add(place.getName());
            }
        }
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The position indexes places directly; for example, tapping the second row saves
                // the id of places.get(1).
                listener.saveHomePlaceId(places.get(position).getId());
            }
        });
        view.findViewById(R.id.use_my_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.location.Location here = LocationDispatch.getLastLocation(getActivity());
                // Null when no location is known; in that case a toast is shown and nothing is
                // saved.
                if (here == null) {
                    Toast.makeText(getActivity(), R.string.location_unknown, Toast.LENGTH_SHORT).show();
                } else {
                    listener.saveHomeLocation(here);
                }
            }
        });
        view.findViewById(R.id.add_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openAddPlace();
            }
        });
        return view;
    }

    @Override
    protected String[] getActionListenerList() {
        // Null means the fragment listens for no actions, so invalidateData has nothing to react
        // to and stays empty.
        return null;
    }

    @Override
    protected void invalidateData(Intent intent) {
    }
}
