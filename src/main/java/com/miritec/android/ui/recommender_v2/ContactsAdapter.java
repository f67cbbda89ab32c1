/*
 * Shows a checkable list backed by two lists. contacts is the full set, whose isSelected flags
 * hold the selection; shown is the filtered subset the RecyclerView binds. Filtering rebuilds
 * shown without touching any flag, so choices survive a search. Every toggle recounts the
 * selection across all contacts and reports it to the listener, which also hears the starting
 * count from the constructor.
 */
package com.miritec.android.ui.recommender_v2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.miritec.android.core.models.RecommenderContactInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The contacts to choose from, filtered by name; a tap selects or unselects one. With preselect,
 * the recommended contacts start selected.
 */
class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.Row> {
    interface SelectionListener {
        void onSelectionChanged(int selectedCount);
    }

    private final Context context;
    /**
     * The caller's own list: the adapter writes isSelected into its elements, so those flags
     * change in place.
     */
    private final List<RecommenderContactInfo> contacts;
    /**
     * The contacts currently displayed; adapter positions index into this list, not into contacts.
     */
    private final List<RecommenderContactInfo> shown = new ArrayList<>();
    private final SelectionListener listener;

    ContactsAdapter(Context context, List<RecommenderContactInfo> contacts, boolean preselect, SelectionListener listener) {
        this.context = context;
        this.contacts = contacts;
        this.listener = listener;
        for (RecommenderContactInfo contact : contacts) {
            // Overwrites any earlier selection, so without preselect every contact starts
            // unselected.
            contact.isSelected = preselect && contact.isRecommendedContact;
        }
        shown.addAll(contacts);
        // Reports the starting count at once, so the send button is right before any tap; for
        // example, three recommended contacts with preselect give 3.
        listener.onSelectionChanged(getSelectedKeys().length);
    }

    /** Shows the contacts whose name holds the query, ignoring case; an empty query shows all. */
    void filter(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        shown.clear();
        for (RecommenderContactInfo contact : contacts) {
            // A contact with a null name appears only for an empty query. For example, the query "
            // An " becomes "an" and matches both "Joanna" and "ANDY".
            if (q.isEmpty() || (contact.name != null && contact.name.toLowerCase(Locale.getDefault()).contains(q))) {
                shown.add(contact);
            }
        }
        notifyDataSetChanged();
    }

    /** The lookup keys of the selected contacts, shown or not. */
    String[] getSelectedKeys() {
        List<String> keys = new ArrayList<>();
        for (RecommenderContactInfo contact : contacts) {
            if (contact.isSelected) {
                keys.add(contact.lookupKey);
            }
        }
        return keys.toArray(new String[0]);
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the platform's multiple-choice row, whose text1 view is the CheckedTextView that
        // Row casts to.
        return new Row(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        final RecommenderContactInfo contact = shown.get(position);
        row.name.setText(contact.name);
        // Rows are recycled, so the check state is set from the contact's flag on every bind.
        row.name.setChecked(contact.isSelected);
        // A fresh listener on each bind captures this row's contact, so a recycled row never
        // toggles the contact it showed before.
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contact.isSelected = !contact.isSelected;
                // Rebinds every shown row, which redraws the tapped row's check mark from the new
                // flag.
                notifyDataSetChanged();
                // Counts over all contacts, so selections hidden by the current filter still
                // count.
                listener.onSelectionChanged(getSelectedKeys().length);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class Row extends RecyclerView.ViewHolder {
        final CheckedTextView name;

        Row(View view) {
            super(view);
            name = (CheckedTextView) view.findViewById(android.R.id.text1);
        }
    }
}
