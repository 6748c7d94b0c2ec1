/*
 * Abstract TextWatcher base that keeps the EditText it was built for, so a subclass implementing
 * the text callbacks can reach that field, its parent and its root view.
 */
package com.telnonex.lumex;

import android.text.TextWatcher;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

public abstract class LCTextWatcher implements TextWatcher{
    private EditText mEditText;

    public LCTextWatcher(EditText editText){
        mEditText = editText;
    }

    public EditText getEditTextView() {
        return mEditText;
    }

    public ViewParent getParentView() {
        return mEditText.getParent();
    }

    public View getRootView() {
        return mEditText.getRootView();
    }
}
