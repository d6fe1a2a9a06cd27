/*
 * Stand-in for the phone vendor's framework class com.htc.preference.HtcPreference: one row of a
 * preference screen, with a key, a title and a summary.
 */
package com.htc.preference;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcPreference {
    String mKey;
    CharSequence mTitle;
    CharSequence mSummary;
    Runnable mOnChanged;

    /** A click on the row; the checkbox preference toggles here. */
    void onClick() {
    }

    View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(16, 16, 16, 16);
        TextView title = new TextView(context);
        title.setText(mTitle);
        title.setTextSize(18);
        row.addView(title);
        if (mSummary != null) {
            TextView summary = new TextView(context);
            summary.setText(mSummary);
            row.addView(summary);
        }
        return row;
    }

    void notifyChanged() {
        if (mOnChanged != null) mOnChanged.run();
    }
}
