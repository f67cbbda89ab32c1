/*
 * Lists the user's circles and opens the manage screen for the one tapped. The list is rebuilt
 * from the circles manager each time the fragment resumes. It is rebuilt again through
 * invalidateData when the circles-updated action named in getActionListenerList arrives. Each
 * rebuild replaces the adapter with a new CirclesAdapter over the current Circles.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroria.android.c.R;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.ui.base.Life360Fragment;
import com.miritec.android.utils.Analytics;

public class CircleListFragment extends Life360Fragment {
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackEvent("settings-circle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pick_circle_activity, null);

        mListView = (ListView) view.findViewById(R.id.cpc_circleList);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Circle circle = (Circle) parent.getAdapter().getItem(position);
                // The last argument is true only when exactly one circle is listed: a list of 1
                // passes true, and a list of 3 passes false.
                CircleManageFragment.start(mActivity, circle.getId(), mListView.getCount() == 1);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made on the manage screen before the user
        // returned here.
        mActivity.getSupportActionBar().a(getString(R.string.circles_preference_item_title));
        invalidateData(null);
    }

    @Override
    protected String[] getActionListenerList() {
        return new String[] {
                ".CustomIntent.ACTION_CIRCLES_UPDATED"
        };
    }

    @Override
    protected void invalidateData(Intent intent) {
        Circles circles = getCirclesManager().getCircles();
        // A new adapter is set instead of updating the old one, so the list always reflects the
        // manager's current Circles object.
        mListView.setAdapter(new CirclesAdapter(circles));
    }

    class CirclesAdapter extends BaseAdapter {
        final Circles mCircles;

        public CirclesAdapter(Circles circles) {
            // A null Circles becomes an empty one, so getCount returns 0 and the list shows no
            // rows instead of failing.
            if (circles == null)
                circles = new Circles();
            mCircles = circles;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Circle circle = mCircles.get(position);
            // Only freshly inflated rows get a ViewHolder. Recycled rows reuse the holder already
            // in their tag, so the findViewById lookups happen once per row view.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.circle_list_item, parent,
                        false);

                ImageView iv = (ImageView) convertView.findViewById(R.id.circle_image);
                TextView tv = (TextView) convertView.findViewById(R.id.circle_name);
                convertView.setTag(new ViewHolder(tv, iv, circle));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            // The name and circle are set on every call because a recycled row may still hold the
            // values of another position.
            holder.tv.setText(circle.getName());
            holder.circle = circle;
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Row positions double as item ids.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mCircles.get(position);
        }

        @Override
        public int getCount() {
            return mCircles.size();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Caches a row's views together with the circle that row currently displays.
     */
    class ViewHolder {
        public final TextView tv;
        public final ImageView iv;
        public Circle circle;

        public ViewHolder(TextView tv, ImageView iv, Circle circle) {
            this.tv = tv;
            this.iv = iv;
            this.circle = circle;
        }
    }
}
