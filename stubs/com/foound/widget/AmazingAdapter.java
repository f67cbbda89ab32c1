// Stand-in for AmazingListView (not on any registry): the adapter an AmazingListView needs. It
// fills the pinned header for the first visible row.
package com.foound.widget;

import android.view.View;
import android.widget.BaseAdapter;

public abstract class AmazingAdapter extends BaseAdapter {
    /** Fills header for the row at position; alpha (0-255) is how opaque it is drawn. */
    public abstract void configurePinnedHeader(View header, int position, int alpha);
}
