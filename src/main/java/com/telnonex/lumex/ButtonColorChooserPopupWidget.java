/*
 * Builds a popup holding one ImageButton per LCColorKey, in enum order, when it is constructed.
 * The key passed in as current gets its shrink image and every other key gets its expand image. A
 * click hands the button's key to whatever callback is set at that moment, so the callback can be
 * set after construction.
 */
package com.telnonex.lumex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Popup with one button per colour key; the light's current key shows its pressed image.
 */
public class ButtonColorChooserPopupWidget extends PopupWindow {

    private ButtonColorChooserCallback mButtonColorChooserCallback;

    public ButtonColorChooserPopupWidget(Context context, LCColorKey currentColorKey) {
        // The layout is inflated with no parent because the window hosts it; the window is sized
        // to its content, and the last argument makes it focusable.
        super(LayoutInflater.from(context).inflate(R.layout.button_color_chooser_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        LinearLayout colorLayout = (LinearLayout) getContentView().findViewById(R.id.color_chooser_layout);
        // The loop variable is final so that each click listener captures its own key rather than
        // the last one.
        for (final LCColorKey key : LCColorKey.values()) {
            ImageButton button = new ImageButton(context);
            // Only the key equal to currentColorKey is drawn as pressed; a null current key leaves
            // every button unpressed.
            button.setImageResource(getImageResourceForColorKey(key, key == currentColorKey));
            button.setTag(key);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no callback set yet, a click does nothing.
                    if (mButtonColorChooserCallback != null) {
                        mButtonColorChooserCallback.colorKeySelected(key);
                    }
                }
            });
            colorLayout.addView(button);
        }
    }

    public void setButtonColorChooserCallback(ButtonColorChooserCallback callback) {
        mButtonColorChooserCallback = callback;
    }

    /**
     * Maps each key to a drawable pair; any key without a case of its own falls back to the gray
     * pair.
     */
    private static int getImageResourceForColorKey(LCColorKey key, boolean isCurrent) {
        switch (key) {
            case BlueColor:
                return isCurrent ? R.drawable.shrink_cell_blue : R.drawable.expand_cell_blue;
            case GreenColor:
                return isCurrent ? R.drawable.shrink_cell_green : R.drawable.expand_cell_green;
            case RedColor:
                return isCurrent ? R.drawable.shrink_cell_red : R.drawable.expand_cell_red;
            case OrangeColor:
                return isCurrent ? R.drawable.shrink_cell_orange : R.drawable.expand_cell_orange;
            case YellowColor:
                return isCurrent ? R.drawable.shrink_cell_yellow : R.drawable.expand_cell_yellow;
            default:
                return isCurrent ? R.drawable.shrink_cell_gray : R.drawable.expand_cell_gray;
        }
    }

    public interface ButtonColorChooserCallback {
        void colorKeySelected(LCColorKey key);
    }
}
