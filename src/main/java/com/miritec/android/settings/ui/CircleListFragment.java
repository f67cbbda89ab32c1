/*
 * Fills a list with the circles from the circles manager and opens the manage screen for the
 * tapped row. onResume sets the title and calls invalidateData, which builds a new adapter from
 * the current circles; a circles-updated action is also listed for it. Each row keeps a ViewHolder
 * tag holding its views and circle, which the click handler reads.
 */
package com.miritec.android.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.settings.CircleManageFragment;

/**
 * A list of circles to manage. Selecting a circle opens {@link com.miritec.android.ui.settings.CircleManageFragment}
 */
public class CircleListFragment extends Life360Fragment {
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.track("settings-circle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.pick_circle_activity, null);

        mListView = (ListView) rootView.findViewById(R.id.cpc_circleList);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is set in getView; a row whose holder has no circle opens nothing.
                final ViewHolder viewHolder = (ViewHolder) view.getTag();
                if (viewHolder.circle == null) {
                    return;
                }

                // True only when the list holds exactly one circle; passed on as the third
                // argument.
                boolean viewModFeatures = (parent.getAdapter().getCount() == 1);
                CircleManageFragment.start(mActivity, viewHolder.circle.getId(), viewModFeatures);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar =  mActivity.getSupportActionBar();
        actionBar.setTitle(getString(R.string.circles_preference_item_title));

        // Null is enough because invalidateData does not read the intent.
        invalidateData(null);
    }

    @Override
    protected void invalidateData(Intent intent) {
        Circles circles = getCirclesManager().getCircles();

        // A new adapter each time instead of updating the old one, so the list shows the current
        // circles.
        CirclesAdapter adapter = new CirclesAdapter(circles);
        mListView.setAdapter(adapter);
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[]{ ".CustomIntent.ACTION_CIRCLES_UPDATED" };
    }

    class CirclesAdapter extends BaseAdapter {
        final Circles mCircles;

        public CirclesAdapter(Circles circles) {
            // Null circles become an empty list, so getCount is 0 and the list shows no rows.
            mCircles = circles == null ? new Circles(): circles;
        }

        @Override
        public int getCount() {
            return mCircles.size();
        }

        @Override
        public Object getItem(int position) {
            return mCircles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row id is just the position.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Circle circle = mCircles.get(position);

            // Views are inflated only when none is recycled; the holder set here is refreshed
            // below on every call.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.circle_list_item, parent, false);

                ImageView iv = (ImageView)convertView.findViewById(R.id.circle_image);
                TextView tv = (TextView)convertView.findViewById(R.id.circle_name);
                convertView.setTag(new ViewHolder(tv, iv, circle));
            }
            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            viewHolder.tv.setText(circle.getName());
            // Reassigned on every bind so a recycled row's holder points at the circle now shown,
            // which the click handler relies on.
            viewHolder.circle = circle;
            return convertView;
        }

    }

    class ViewHolder {
        public final TextView tv;
        public final ImageView iv;
        /**
         * Not final because getView rebinds it for recycled rows.
         */
        public Circle circle;

        public ViewHolder(TextView tv, ImageView iv, Circle circle) {
            this.tv = tv;
            this.iv = iv;
            this.circle = circle;
        }
    }
}
