/*
 * Stand-in for the phone vendor's framework class com.htc.widget.SearchBoxView: a search box
 * holding one text field.
 */
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SearchBoxView extends LinearLayout {
    private final EditText mTextField;

    public SearchBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextField = new EditText(context);
        mTextField.setSingleLine(true);
        addView(mTextField, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public EditText getTextField() {
        return mTextField;
    }
}
