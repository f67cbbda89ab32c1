/*
 * Reserves space under every row and paints a line into that space for each row on screen except
 * the bottom one.
 */
package com.miritec.android.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belroria.android.c.R;

/**
 * A thin divider line below each row of a vertical list but the last.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;

    public ListDividerDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.divider_gray));
        // One density pixel rounded to whole pixels, never below 1: density 2.625 gives 3, density
        // 0.75 gives 1.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row, the last included, gets the bottom gap, so spacing is even whether or not a
        // line is drawn there.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Children are the rows currently laid out, so the one skipped is the last child on
        // screen; lines span the width inside the horizontal padding.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            canvas.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
                    child.getBottom() + height, paint);
        }
    }
}
