/*
 * Draws a focus box centred on a given point, choosing one of three scaled bitmaps by whether
 * focus, exposure or both can be set. addFocusBoxAtPoint shows the box and arms a 5-second Handler
 * timer that hides it again. clearFocusBox hides it at once, and resetFocusBoxRemovalTimer
 * restarts the countdown. Every redraw tells the listener whether the box is shown or hidden.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class FocusBoxHolderOverlayView extends View {
    @SuppressWarnings("unused")
    private static final String TAG = FocusBoxHolderOverlayView.class.getSimpleName();
    /**
     * Milliseconds the box stays on screen before the timer hides it.
     */
    private static final int MANUAL_AF_AE_TIMEOUT = 5000;
    private float mFocusBoxX;
    private float mFocusBoxY;
    private boolean mDrawFocusBox;
    private FocusBoxVisibilityListener mFocusBoxVisibilityListener;
    private Handler mHandler = new Handler();
    private Bitmap mFocusAndExposureBoxBitmap;
    private Bitmap mFocusBoxBitmap;
    private Bitmap mExposureBoxBitmap;
    /**
     * These pick the bitmap in onDraw; with both false no bitmap is drawn, yet the listener is
     * still told the box appeared.
     */
    private boolean mCanSetFocus, mCanSetExposure;

    public interface FocusBoxVisibilityListener {
        void focusBoxDidAppear();
        void focusBoxDidDisappear();
    }

    public FocusBoxHolderOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Decoded once here, then scaled to the dimension resources, so all three bitmaps end up
        // the same size.
        mFocusAndExposureBoxBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_box);
        mFocusBoxBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_only_box);
        mExposureBoxBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.exposure_box);

        int focusBoxWidth = (int) getResources().getDimension(R.dimen.focusBoxWidth);
        int focusBoxHeight = (int) getResources().getDimension(R.dimen.focusBoxHeight);


        //Scale bitmaps to desired dimensions
        mFocusAndExposureBoxBitmap = Bitmap.createScaledBitmap(mFocusAndExposureBoxBitmap, focusBoxWidth, focusBoxHeight, true);
        mFocusBoxBitmap = Bitmap.createScaledBitmap(mFocusBoxBitmap, focusBoxWidth, focusBoxHeight, true);
        mExposureBoxBitmap = Bitmap.createScaledBitmap(mExposureBoxBitmap, focusBoxWidth, focusBoxHeight, true);
    }

    public void setCanSetFocus(boolean canSetFocus) {
        mCanSetFocus = canSetFocus;
    }

    public void setCanSetExposure(boolean canSetExposure) {
        mCanSetExposure = canSetExposure;
    }

    public boolean isDisplayingFocusBox() {
        return mDrawFocusBox;
    }

    public void setFocusBoxVisibilityListener(FocusBoxVisibilityListener focusBoxVisibilityListener) {
        mFocusBoxVisibilityListener = focusBoxVisibilityListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDrawFocusBox) {
            if (mCanSetFocus && mCanSetExposure) {
                // Centred on the point by subtracting half the bitmap size. The focus-only
                // bitmap's size serves every case, since all three are scaled alike.
                canvas.drawBitmap(mFocusAndExposureBoxBitmap, mFocusBoxX - (mFocusBoxBitmap.getWidth() / 2), mFocusBoxY - (mFocusBoxBitmap.getHeight() / 2), null);
            } else if (mCanSetFocus) {
                canvas.drawBitmap(mFocusBoxBitmap, mFocusBoxX - (mFocusBoxBitmap.getWidth() / 2), mFocusBoxY - (mFocusBoxBitmap.getHeight() / 2), null);
            } else if (mCanSetExposure) {
                canvas.drawBitmap(mExposureBoxBitmap, mFocusBoxX - (mFocusBoxBitmap.getWidth() / 2), mFocusBoxY - (mFocusBoxBitmap.getHeight() / 2), null);
            }
            // Called on every draw, not only when the state changes, so the listener may hear the
            // same state more than once.
            if (mFocusBoxVisibilityListener != null) {
                mFocusBoxVisibilityListener.focusBoxDidAppear();
            }
        } else {
            if (mFocusBoxVisibilityListener != null) {
                mFocusBoxVisibilityListener.focusBoxDidDisappear();
            }
        }
    }

    public void addFocusBoxAtPoint(float x, float y) {
        mFocusBoxX = x;
        mFocusBoxY = y;
        mDrawFocusBox = true;

        //Reset auto remove timer if still active
        mHandler.removeCallbacks(mFocusBoxTimeoutTimer);
        // Removing the old timer first means repeated taps restart the 5-second countdown instead
        // of stacking timers.
        mHandler.postDelayed(mFocusBoxTimeoutTimer, MANUAL_AF_AE_TIMEOUT);
        invalidate();
    }

    /**
     * Cancels the pending timer so it cannot fire later, then hides the box at once.
     */
    public void clearFocusBox() {
        mHandler.removeCallbacks(mFocusBoxTimeoutTimer);
        mDrawFocusBox = false;
        invalidate();
    }

    /**
     * Restarts the countdown without moving or showing the box.
     */
    public void resetFocusBoxRemovalTimer() {
        mHandler.removeCallbacks(mFocusBoxTimeoutTimer);
        mHandler.postDelayed(mFocusBoxTimeoutTimer, MANUAL_AF_AE_TIMEOUT);
    }

    /**
     * Hides the box when the timeout expires; invalidate leads to the redraw that tells the
     * listener.
     */
    private Runnable mFocusBoxTimeoutTimer = new Runnable() {
        @Override
        public void run() {
            mDrawFocusBox = false;
            invalidate();
        }
    };
}
