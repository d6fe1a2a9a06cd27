/*
 * Click handler that stops the GPS search: it drops the keep-screen-on flag, resets the activity's
 * GPS panel, stops tracking on the bound service with timeout notification on, and closes the
 * still-searching dialog.
 */
package com.htc.android.footprints.activity;

import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;

class StopGpsSearchClickListener implements View.OnClickListener {
    final FootprintDetailEditActivity activity;

    StopGpsSearchClickListener(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.resetGpsPanel();
        try {
            activity.mService.stopTracking();
            activity.mService.setTimeoutNotify(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        activity.stillSearchingDialog.dismiss();
    }
}
