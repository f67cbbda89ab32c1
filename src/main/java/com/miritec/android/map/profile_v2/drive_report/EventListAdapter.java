/*
 * Binds the presenter's event items to drive_event_list_item rows, showing each event's weekday,
 * date and time and its drive's distance in the user's units; a row tap goes back to the
 * presenter, which opens the drive.
 */
package com.miritec.android.map.profile_v2.drive_report;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.utils360.units.SpeedFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the event list: when each event happened and on how long a drive. Tapping a row
 * opens that drive.
 */
public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {
    private final Activity activity;
    private final DriveReportPresenter presenter;
    /**
     * Starts empty, so getItemCount works before the first setItems.
     */
    private List<DriveEventItem> items = new ArrayList<>();

    public EventListAdapter(Activity activity, DriveReportPresenter presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    public void setItems(List<DriveEventItem> items) {
        // The given list is kept, not copied, and every row is redrawn.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EventViewHolder(activity.getLayoutInflater().inflate(R.layout.drive_event_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        final DriveEventItem item = items.get(position);
        holder.timeText.setText(DateUtils.formatDateTime(activity, item.getTime(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        // The drive's distance is narrowed to a float for SpeedFormatter.
        holder.driveText.setText(SpeedFormatter.formatDistance(activity, (float) item.getDrive().distance, true, false));
        // The listener captures the item bound now; a recycled holder gets a new listener on its
        // next bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onEventClicked(activity, item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class EventViewHolder extends RecyclerView.ViewHolder {
        final TextView timeText;
        final TextView driveText;

        EventViewHolder(View view) {
            super(view);
            // Views are looked up once per holder and reused on each bind.
            timeText = view.findViewById(R.id.event_time_tv);
            driveText = view.findViewById(R.id.event_drive_tv);
        }
    }
}
