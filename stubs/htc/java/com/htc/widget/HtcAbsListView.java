/*
 * Stand-in for the phone vendor's framework class com.htc.widget.HtcAbsListView: the constant and
 * the recycler callback its lists share with android.widget.AbsListView.
 */
package com.htc.widget;

import android.widget.AbsListView;

public class HtcAbsListView {
    public static final int CHOICE_MODE_MULTIPLE = AbsListView.CHOICE_MODE_MULTIPLE;

    public interface RecyclerListener extends AbsListView.RecyclerListener {
    }
}
