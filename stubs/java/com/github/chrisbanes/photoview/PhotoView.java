/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview): not the real library, which the
 * registry does not serve at this package. A plain ImageView that layouts can name and Glide can
 * load into; it does no pinch-zoom.
 */
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
