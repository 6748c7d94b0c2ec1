package com.telnonex.lumex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of a Mission Control row: the Connect/Disconnect underlay below, the row on top.
 * SwipeHelper slides the top row aside to reveal the underlay.
 */
public class SwipeRevealLayout extends FrameLayout {

    public SwipeRevealLayout(Context context) {
        super(context);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
