/*
 * Rewrites the send button's label from add_amount_token with the count. It enables the button
 * only when at least one contact is selected, so a count of zero leaves it disabled.
 */
package com.miritec.android.ui.recommender_v2;

import com.belroria.android.c.R;

/**
 * Keeps the send button's count of selected contacts.
 */
class ContactSelectionListener implements ContactsAdapter.SelectionListener {
    private final RecommenderV2Activity activity;

    ContactSelectionListener(RecommenderV2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectionChanged(int selectedCount) {
        activity.sendButton.setText(String.format(activity.getString(R.string.add_amount_token), selectedCount));
        activity.sendButton.setEnabled(selectedCount > 0);
    }
}
