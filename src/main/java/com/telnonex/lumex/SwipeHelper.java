/*
 * Swipe behaviour for the light list. Dragging is off, light rows can be swiped left or right and
 * section headers cannot be swiped. Rows are never removed. onChildDraw slides only the row's
 * content layout and sets up the connect button from the light's status, and onSwiped leaves the
 * row at its final position.
 */
package com.telnonex.lumex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;

public class SwipeHelper extends ItemTouchHelper.SimpleCallback {

    private static final String TAG = SwipeHelper.class.getSimpleName();

    public SwipeHelper()
    {
        // A drag flag of 0 turns off dragging, and both horizontal swipe directions are allowed.
        super(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means rows are never reordered.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (viewHolder instanceof LumeLightRecyclerViewAdapter.LCViewHolder) {
            Log.d(TAG, "Swipe on LCViewHolder");
            // The row is left where the swipe ends (open after a left swipe, closed after a right one)
            // and the list's touch helper lets go of it, so a tap reaches connectButton.
            RecyclerView list = (RecyclerView) viewHolder.itemView.getParent();
            int width = viewHolder.itemView.getWidth();
            // The full width is passed as dX. A left swipe gives -width, so the translation
            // becomes -width/5. A right swipe gives min(0, current + width), which is 0. The
            // canvas is null because the override's swipe branch never uses it.
            onChildDraw(null, list, viewHolder, direction == ItemTouchHelper.LEFT ? -width : width, 0, ItemTouchHelper.ACTION_STATE_SWIPE, false);
            // An attached ItemTouchHelper is registered as an item decoration of the list, which
            // is why it is looked up here.
            for (int j = 0; list != null && j < list.getItemDecorationCount(); j++) {
                if (list.getItemDecorationAt(j) instanceof ItemTouchHelper) {
                    ((ItemTouchHelper) list.getItemDecorationAt(j)).onChildViewDetachedFromWindow(viewHolder.itemView);
                }
            }
        } else if (viewHolder instanceof LumeLightRecyclerViewAdapter.SectionHeaderViewHolder) {
            Log.d(TAG, "Swipe on SectionHeaderViewHolder");
        }
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof LumeLightRecyclerViewAdapter.SectionHeaderViewHolder){
            // Returning 0 makes section headers unswipeable, while rows keep the directions set in
            // the constructor.
            return 0;
        } else {
            return super.getSwipeDirs(recyclerView, viewHolder);
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // super.onChildDraw is never called, so the item view itself never moves; only rowLayout
        // is translated. Other action states and header rows are ignored.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder instanceof LumeLightRecyclerViewAdapter.LCViewHolder) {
            LumeLightRecyclerViewAdapter.LCViewHolder holder = (LumeLightRecyclerViewAdapter.LCViewHolder) viewHolder;
            LumeLight light = holder.light;

            // The three connected states show a red Disconnect button, and every other status
            // shows a blue Connect button.
            if (light.getStatus() == LightStatus.Connected || light.getStatus() == LightStatus.Connected_OFF || light.getStatus() == LightStatus.Connected_ON) {
                holder.connectButton.setBackgroundColor(Color.RED);
                holder.connectButton.setText(R.string.disconnect);
            } else {
                holder.connectButton.setBackgroundColor(Color.BLUE);
                holder.connectButton.setText(R.string.connect);
            }

            // Set Up Dependent on Direction
            if (dX < 0) {
                holder.rowLayout.setTranslationX(dX / 5);
            } else {
                float translation = holder.rowLayout.getTranslationX() + dX;
                translation = Math.min(0, translation);
                holder.rowLayout.setTranslationX(translation);
            }

            View itemView = holder.itemView;
            // The threshold uses integer division. Example: a row 600 wide gives 100, so the
            // layout must move more than 100 before the button is enabled, which on a left swipe
            // needs |dX| above 500.
            if (Math.abs(holder.rowLayout.getTranslationX()) > (itemView.getWidth()) / 6){
                holder.connectButton.setEnabled(true);
            } else {
                holder.connectButton.setEnabled(false);
            }
        }
    }
}
