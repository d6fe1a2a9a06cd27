package com.htc.android.footprints.activity;

import android.content.DialogInterface;

class FootprintDetailEditActivity$22 implements DialogInterface.OnClickListener {
    final FootprintDetailEditActivity activity;

    FootprintDetailEditActivity$22(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    /**
     * Every button using this listener saves, whatever which is.
     */
    public void onClick(DialogInterface dialog, int which) {
        activity.doSaveFootprint();
    }
}
