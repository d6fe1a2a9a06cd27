/*
 * Stand-in for the phone vendor's framework type com.htc.widget.HtcAdapterView: the adapter-view
 * callbacks of the vendor's lists, bridged to android.widget.AdapterView.
 */
package com.htc.widget;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public interface HtcAdapterView<T extends Adapter> {

    interface OnItemClickListener extends AdapterView.OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);

        default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onItemClick(parent instanceof HtcAdapterView ? (HtcAdapterView<?>) parent : null, view, position, id);
        }
    }

    /** What a long press on a vendor list hands to onCreateContextMenu. */
    class AdapterContextMenuInfo extends AdapterView.AdapterContextMenuInfo {
        public AdapterContextMenuInfo(View targetView, int position, long id) {
            super(targetView, position, id);
        }
    }
}
