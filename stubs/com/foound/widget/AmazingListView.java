// Stand-in for AmazingListView (not on any registry): a ListView with a header pinned over its top
// that the AmazingAdapter fills for the first visible row as the list scrolls.
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pins one header view over the list's top: each scroll and layout has the AmazingAdapter fill it
 * for the first visible row at alpha 255, measures it to the list's width, and draws it after the
 * rows, hiding it when that row is outside the adapter's count; setAdapter refuses any other
 * adapter type.
 */
public class AmazingListView extends ListView {
    private View headerView;
    private boolean headerVisible;
    private AmazingAdapter adapter;

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                configureHeaderView(firstVisibleItem);
            }
        });
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        if (view != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /** Shows the pinned header for the row at position (hides it when there is no such row). */
    public void configureHeaderView(int position) {
        if (headerView == null || adapter == null) {
            return;
        }
        if (position < 0 || position >= adapter.getCount()) {
            headerVisible = false;
        } else {
            adapter.configurePinnedHeader(headerView, position, 255);
            headerVisible = true;
            measureHeader();
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
        }
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!(adapter instanceof AmazingAdapter)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " must use an AmazingAdapter");
        }
        this.adapter = (AmazingAdapter) adapter;
        super.setAdapter(adapter);
    }

    @Override
    public AmazingAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureHeader();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView != null) {
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && headerView != null) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    private void measureHeader() {
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headerView.measure(width, height);
    }
}
