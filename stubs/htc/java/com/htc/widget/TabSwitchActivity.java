/*
 * Stand-in for the phone vendor's framework class com.htc.widget.TabSwitchActivity: an
 * ActivityGroup whose layout holds a TabSwitchHost with the id android:id/tabhost.
 */
package com.htc.widget;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class TabSwitchActivity extends ActivityGroup {
    protected LocalActivityManager mLocalActivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalActivityManager = getLocalActivityManager();
    }

    public TabSwitchHost getTabHost() {
        return (TabSwitchHost) findViewById(android.R.id.tabhost);
    }
}
