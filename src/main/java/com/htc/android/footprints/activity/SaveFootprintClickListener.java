/*
 * Saves the footprint from a dialog button by calling the edit activity's doSaveFootprint; the
 * listener holds that activity for as long as the dialog keeps it.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

class SaveFootprintClickListener implements DialogInterface.OnClickListener {
    final FootprintDetailEditActivity activity;

    SaveFootprintClickListener(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    /**
     * Every button using this listener saves, whatever which is.
     */
    public void onClick(DialogInterface dialog, int which) {
        activity.doSaveFootprint();
    }
}
