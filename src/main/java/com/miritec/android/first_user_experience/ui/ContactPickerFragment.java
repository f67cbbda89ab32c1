/*
 * Builds one checkable row per contact in a vertical layout and keeps each Contact as its row's
 * tag, which refreshSelection and filter read back. The hosting screen supplies the listener, the
 * selected map and the scroll view. It calls refreshSelection after changing the map, and filter
 * as the search text changes. A tap only reports the contact; checking rows is left to
 * refreshSelection.
 */
package com.miritec.android.first_user_experience.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.miritec.android.first_user_experience.Contact;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * The device's contacts as a list of names in the screen's scroll view; a tap picks a contact.
 * With selection shown, the contacts in the selected map (by lookup key) are checked. The search
 * field of the screen filters the list by name.
 */
public class ContactPickerFragment extends Fragment {
    public interface ContactSelectionListener {
        void onContactSelected(Contact contact);
    }

    private ArrayList<Contact> contacts;
    private ContactSelectionListener listener;
    /**
     * The keys are contact lookup keys, and only the keys are read here. The map is held rather
     * than copied, so changes the caller makes show on the next refreshSelection.
     */
    private Map<String, String> selected;
    private ScrollView scrollView;
    private LinearLayout list;

    /**
     * The contacts travel in the arguments, so the list is rebuilt from them whenever the view is
     * created.
     */
    public static ContactPickerFragment newInstance(ArrayList<Contact> contacts, boolean showSelection) {
        ContactPickerFragment fragment = new ContactPickerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("EXTRA_CONTACTS", contacts);
        args.putBoolean("EXTRA_SHOW_SELECTION", showSelection);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the scroll view is kept, for use by onSearchFocused.
     */
    public void attachScrollView(ScrollView scrollView, int headerHeight, int footerHeight) {
        this.scrollView = scrollView;
    }

    public void setSelectionListener(ContactSelectionListener listener) {
        this.listener = listener;
    }

    public void setSelectedContacts(Map<String, String> selected) {
        this.selected = selected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contacts = getArguments().getParcelableArrayList("EXTRA_CONTACTS");
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        for (final Contact contact : contacts) {
            CheckedTextView row = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_multiple_choice, list, false);
            row.setText(contact.getName());
            row.setTag(contact);
            if (!getArguments().getBoolean("EXTRA_SHOW_SELECTION")) {
                // Without selection the check mark is removed, but rows still get their checked
                // state from refreshSelection.
                row.setCheckMarkDrawable(null);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener may be set after the view is built, and taps before then are
                    // dropped.
                    if (listener != null) {
                        listener.onContactSelected(contact);
                    }
                }
            });
            list.addView(row);
        }
        // Applies any map that was set before the view existed.
        refreshSelection();
        return list;
    }

    /** Checks the rows of the selected contacts. */
    public void refreshSelection() {
        // Before onCreateView runs, list is null and the loop does nothing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) list.getChildAt(i);
            row.setChecked(selected != null && selected.containsKey(((Contact) row.getTag()).getLookupKey()));
        }
    }

    /** Shows only the contacts whose name contains the text (any case). */
    public void filter(String text) {
        // An empty or null text shows every row, because every name contains the empty string.
        String filter = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = String.valueOf(((Contact) row.getTag()).getName()).toLowerCase(Locale.getDefault());
            row.setVisibility(name.contains(filter) ? View.VISIBLE : View.GONE);
        }
    }

    /** The search field took focus: the list scrolls to its top, below the field. */
    public void onSearchFocused() {
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
    }
}
