/*
 * Shows a member's history as a plain list. open starts the host activity with the circle and
 * member ids as arguments, onStart fetches the history with them, and onHistoryLoaded puts the
 * returned trips in the adapter that onCreateView made. Each row takes its title and time range
 * from the trip itself. The list is fetched again, and replaced whole, each time the screen
 * starts.
 */
package com.miritec.android.history.screens;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.android.map.profile_v2.HistoryFetchTask;
import com.miritec.android.map.profile_v2.TripSummary2;
import com.miritec.android.shared.base.MainFragmentActivity;

import java.util.List;

/**
 * A member's location history of today: the places they stayed and the trips between them,
 * newest first.
 */
public class HistoryScreen extends Fragment implements HistoryFetchTask.HistoryFetchCallback {
    /**
     * The keys carry the class name so they stay apart from other arguments in the same Bundle.
     */
    private static final String ARG_CIRCLE_ID = "HistoryScreen.ARG_CIRCLE_ID";
    private static final String ARG_MEMBER_ID = "HistoryScreen.ARG_MEMBER_ID";

    private ArrayAdapter<TripSummary2> adapter;

    public static Bundle createArguments(String circleId, String memberId) {
        Bundle args = new Bundle();
        args.putString(ARG_CIRCLE_ID, circleId);
        args.putString(ARG_MEMBER_ID, memberId);
        return args;
    }

    public static void open(Activity activity, String circleId, String memberId) {
        MainFragmentActivity.start(activity, HistoryScreen.class, createArguments(circleId, memberId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        // Uses a two-line platform row. text1 is passed so the adapter finds a TextView, and
        // getView then writes over that default text.
        adapter = new ArrayAdapter<TripSummary2>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TripSummary2 trip = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(trip.getTitle(getContext()));
                ((TextView) view.findViewById(android.R.id.text2)).setText(trip.getTimeRange(getContext()));
                return view;
            }
        };
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen fetches the history again.
        new HistoryFetchTask(getActivity(), getArguments().getString(ARG_CIRCLE_ID), getArguments().getString(ARG_MEMBER_ID), 0, 0, this).execute();
    }

    @Override
    public void onHistoryLoaded(String key, String memberId, int requestType, List<TripSummary2> responseData, boolean error) {
        // Skipped when no view, and so no adapter, has been made. Otherwise the list is cleared
        // and filled with the new trips, and the key, request type and error flag are not read.
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(responseData);
        }
    }
}
