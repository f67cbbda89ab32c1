/*
 * Supplies a spinner with drive-mode entries built from a list of tag modes. The closed spinner
 * shows only the large icon of an entry, in a LinearLayout built in code. Each drop-down row
 * inflates a layout whose DriveTypeView holder shows the title, the small icon and a selection
 * marker. Selection is stored in each item's selected flag: the constructor selects the first
 * entry, and setSelectedPosition moves it. Data-set observers are not stored, so the spinner gets
 * no change notifications from this adapter.
 */
package com.miritec.android.map.profile_v2.detail_2_0;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.BatteryUtils;

import java.util.ArrayList;
import java.util.List;

public class DriveTypeAdapter implements SpinnerAdapter {

    Activity activity;
    ArrayList<DriveTypeItem> items;

    public DriveTypeAdapter(Activity activity, List<TransitDetailViewModel.TagMode> tagModes) {
        this.activity = activity;
        items = new ArrayList<>(tagModes.size());
        // Each item is inserted at the index given by its tag mode
        for (TransitDetailViewModel.TagMode tagMode : tagModes) {
            // ArrayList.add(index, item) needs index ≤ current size, so the modes must arrive in
            // an order whose values fill the list from 0 upward; for example, a first mode whose
            // value is 1 throws IndexOutOfBoundsException. Modes other than DRIVER and PASSENGER
            // add nothing.
            switch (tagMode) {
                case DRIVER:
                    items.add(tagMode.getValue(), new DriveTypeItem(R.string.driver, R.drawable.ic_drive_small, R.drawable.ic_drive_large));
                    break;
                case PASSENGER:
                    items.add(tagMode.getValue(), new DriveTypeItem(R.string.passenger, R.drawable.ic_pass_small, R.drawable.ic_pass_large));
                    break;
            }
        }
        // Needs at least one item. An empty tagModes list, or one holding only other modes, makes
        // get(0) throw.
        items.get(0).selected = true;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows get the full inflated row with title, small icon and selection marker;
        // only the closed view uses getView's icon-only layout.
        return bindItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // On the first call it builds a LinearLayout around a single ImageView. When a view is
        // recycled, that ImageView is found again through the id set at creation, so the id
        // assignment below must stay.
        LinearLayout root;
        ImageView typeIv;
        if (convertView == null) {
            root = new LinearLayout(activity);

            typeIv = new ImageView(activity);
            typeIv.setId(R.id.drive_type_iv);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            float marginEnd = BatteryUtils.dpToPx(activity.getResources(), 11.0f);
            // setMarginEnd exists only from API 17. Older versions fall back to a right margin,
            // which equals the end margin only in left-to-right layouts.
            if (Build.VERSION.SDK_INT >= 17) {
                params.setMarginEnd((int) marginEnd);
            } else {
                params.setMargins(0, 0, (int) marginEnd, 0);
            }
            typeIv.setLayoutParams(params);
            root.addView(typeIv, params);
        } else {
            root = (LinearLayout) convertView;
            typeIv = (ImageView) root.findViewById(R.id.drive_type_iv);
        }
        DriveTypeItem item = items.get(position);
        typeIv.setImageResource(item.largeIconRes);
        return root;

    }

    /**
     * Inflates drive_type_list_item once per row and stores its DriveTypeView in the view tag, so
     * a recycled convertView reuses that holder without looking up its children again. Passing
     * false for attachToRoot leaves attaching the row to the spinner.
     */
    private View bindItemView(int position, View convertView, ViewGroup parent) {
        View layout;
        DriveTypeView dummy;
        if (convertView == null) {
            layout = activity.getLayoutInflater().inflate(R.layout.drive_type_list_item, parent, false);
            dummy = new DriveTypeView(layout);
            layout.setTag(dummy);
        } else {
            layout = convertView;
            dummy = (DriveTypeView) layout.getTag();
        }
        DriveTypeItem item = items.get(position);
        dummy.bind(item);
        return layout;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // An empty list yields null, but a non-empty list with a position out of range still
        // throws from get.
        if (null == items || items.isEmpty()) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; hasStableIds reports false, so ids are not expected to
        // survive changes to the list.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    static class DriveTypeView {

        @BindView(R.id.selection_iv)
        ImageView selectedIcon;
        @BindView(R.id.drive_type_iv)
        ImageView typeIcon;
        @BindView(R.id.drive_type_tv)
        TextView typeName;

        DriveTypeView(View itemView) {
            ButterKnife.bind(this, itemView);
        }

        void bind(DriveTypeItem driveTypeItem) {
            typeName.setText(driveTypeItem.titleRes);
            typeIcon.setImageResource(driveTypeItem.smallIconRes);
            setSelected(driveTypeItem.selected);
        }

        void setSelected(boolean selected) {
            // INVISIBLE rather than GONE keeps the marker's space, so selected and unselected rows
            // stay aligned.
            selectedIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Selects only the entry at position and clears all others; a position outside 0..size-1
     * leaves nothing selected. Rows already drawn change only when bindItemView runs for them
     * again.
     */
    public void setSelectedPosition(int position) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = i == position;
        }
    }

    /**
     * Resource ids for one entry: a title string, a small icon for drop-down rows and a large icon
     * for the closed spinner. The selected flag is read by DriveTypeView.bind.
     */
    private static class DriveTypeItem {
        int titleRes;
        int smallIconRes;
        int largeIconRes;
        boolean selected;

        public DriveTypeItem(int titleRes, int smallIconRes, int largeIconRes) {
            this.titleRes = titleRes;
            this.smallIconRes = smallIconRes;
            this.largeIconRes = largeIconRes;
        }
    }
}
