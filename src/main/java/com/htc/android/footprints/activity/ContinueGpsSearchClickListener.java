/*
 * Click handler for the still-searching dialog that keeps the GPS search going: it disables the
 * update button, asks the bound service to continue tracking with timeout notification on, and
 * closes the dialog.
 */
package com.htc.android.footprints.activity;

import android.os.RemoteException;
import android.view.View;

class ContinueGpsSearchClickListener implements View.OnClickListener {
    final FootprintDetailEditActivity activity;

    ContinueGpsSearchClickListener(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.mGpsUpdate.setEnabled(false);
            activity.mService.continueTracking();
            activity.mService.setTimeoutNotify(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        activity.stillSearchingDialog.dismiss();
    }

}
