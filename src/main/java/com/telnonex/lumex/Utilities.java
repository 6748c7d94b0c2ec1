package com.telnonex.lumex;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

/**
 * Small helpers shared by the screens.
 */
public class Utilities {

    /**
     * True when the text is a well-formed email address.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The view's bounds on screen, or null when it is not in a window.
     */
    public static Rect locateView(View view) {
        if (view == null || view.getWindowToken() == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
