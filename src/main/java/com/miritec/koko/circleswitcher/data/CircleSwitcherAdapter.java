/*
 * Feeds a list of circles into a RecyclerView, one row per circle, each showing the name and a
 * selection icon for the circle whose id matches the stored selection. Both setters replace their
 * state and redraw every row. A row tap is passed to the listener only when a selection exists and
 * the tapped circle differs from it.
 */
package com.miritec.koko.circleswitcher.data;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.miritec.koko.R;

import java.util.ArrayList;

public class CircleSwitcherAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty so getItemCount returns zero before setCircles is first called.
     */
    private ArrayList<Circle> circles = new ArrayList<>();
    private Circle selectedCircle;

    private CircleSelectListener selectListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRowHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    public interface CircleSelectListener {
        void onCircleSelected(Circle circle);
    }

    public CircleSwitcherAdapter(CircleSelectListener circleSelectListener) {
        this.selectListener = circleSelectListener;
    }

    public void setCircles(ArrayList<Circle> circles) {
        // Copies the list so the rows do not change if the caller later edits its own list.
        this.circles = new ArrayList<>(circles);
        notifyDataSetChanged();
    }

    public void setSelectedCircle(Circle circle) {
        // Stores its own Circle built from the id and name; rows match the selection by id, not by
        // object identity.
        this.selectedCircle = new Circle(circle.id, circle.name);
        notifyDataSetChanged();
    }

    public ViewHolder createRowHolder (ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.circle_switcher_row_view, parent, false);
        CircleSwitcherAdapter.ViewHolder circleRowHolder = new CircleSwitcherAdapter.ViewHolder(v);
        return circleRowHolder;
    }

    public void bindRowHolder (ViewHolder holder, int position) {
        holder.bind(circles.get(position));
    }

    @Override
    public int getItemCount() {
        return circles.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.circle_name) TextView circleName;
        @BindView(R.id.ic_selected) View iconSelected;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bind(Circle circle) {
            circleName.setText(circle.name);

            // With no selection stored, the icon's visibility is left as it already is.
            if (selectedCircle != null) {
                if (circle.id.equals(selectedCircle.id)) {
                    iconSelected.setVisibility(View.VISIBLE);
                } else {
                    iconSelected.setVisibility(View.INVISIBLE);
                }
            }

            // A new listener is set on each bind because a recycled row may now show a different
            // circle.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("jdoe-debug", "Row onclick: " + circleName.getText().toString());
                    // Tapping the row already selected, or any row before a selection exists, does
                    // nothing.
                    if (selectListener != null &&
                            selectedCircle != null &&
                            !circle.id.equals(selectedCircle.id)) {
                        selectListener.onCircleSelected(circle);
                    }
                }
            });
        }
    }
}
