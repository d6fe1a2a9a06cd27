/*
 * Stand-in for the phone vendor's framework class com.htc.preference.HtcCheckBoxPreference: a
 * preference row with a check box that a click toggles.
 */
package com.htc.preference;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class HtcCheckBoxPreference extends HtcPreference {
    private boolean mChecked;

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // The checked state lives only in this field; unlike the platform's CheckBoxPreference,
        // nothing is read from or saved to SharedPreferences under the key.
        mChecked = checked;
        notifyChanged();
    }

    @Override
    void onClick() {
        setChecked(!mChecked);
    }

    @Override
    View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        View text = super.createView(context);
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        CheckBox box = new CheckBox(context);
        box.setChecked(mChecked);
        box.setClickable(false);
        box.setFocusable(false);
        row.addView(box);
        return row;
    }
}
