/*
 * Dialog button listener that dismisses the dialog and then calls startCamera(false) on the
 * activity it was given.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

class StartCameraClickListener implements
        DialogInterface.OnClickListener {
    final SimpleEditActivity activity;

    StartCameraClickListener(SimpleEditActivity acc) {
        activity = acc;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.startCamera(false);
    }
}
