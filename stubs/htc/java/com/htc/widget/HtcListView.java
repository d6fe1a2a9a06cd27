/*
 * Stand-in for the phone vendor's framework class com.htc.widget.HtcListView: a ListView whose
 * long-press menu info is the vendor's type and whose fast-scroll sections can be marked stale.
 */
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class HtcListView extends ListView implements HtcAdapterView<ListAdapter> {

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        ContextMenu.ContextMenuInfo info = super.getContextMenuInfo();
        if (info instanceof AdapterView.AdapterContextMenuInfo && !(info instanceof HtcAdapterView.AdapterContextMenuInfo)) {
            AdapterView.AdapterContextMenuInfo i = (AdapterView.AdapterContextMenuInfo) info;
            info = new HtcAdapterView.AdapterContextMenuInfo(i.targetView, i.position, i.id);
        }
        return info;
    }

    /** The sections are rebuilt now; the fast scroller reads them again once the caller is done. */
    public void setFastScrollSectionsDirty() {
        post(new Runnable() {
            public void run() {
                if (isFastScrollEnabled()) {
                    setFastScrollEnabled(false);
                    setFastScrollEnabled(true);
                }
            }
        });
    }
}
