/*
 * Reserves a gap the height of the divider drawable below every row in getItemOffsets. onDraw then
 * paints the divider into that gap, spanning the list's width inside its left and right padding.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin line under each row of a RecyclerView.
 */
public class ListItemDivider extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public ListItemDivider(Context context) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.list_item_divider);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set, so each row moves down by the divider height and nothing
        // shifts sideways.
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The child's bottom edge is the top of its reserved gap; drawing in onDraw puts the
            // line beneath the row contents.
            int top = child.getBottom();
            mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
            mDivider.draw(c);
        }
    }
}
