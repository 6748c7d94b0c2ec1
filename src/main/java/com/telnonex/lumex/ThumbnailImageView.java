/*
 * A square image view for thumbnails: it lets ImageView measure normally, then forces the measured
 * height to equal the measured width.
 */
package com.telnonex.lumex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class ThumbnailImageView extends ImageView {

    public ThumbnailImageView(Context context) {
        super(context);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width is reused as height, so a measured width of 120px gives a 120x120 view whatever
        // height spec the parent passed.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
