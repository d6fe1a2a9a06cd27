/*
 * Handles Back on a dialog in SimpleEditActivity: it dismisses the dialog and consumes the key,
 * and when mFixedByGps is false it first asks the tracking service to continue and turns timeout
 * notification back on.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

class TrackingResumeKeyListener implements
        DialogInterface.OnKeyListener {
    final SimpleEditActivity activity;

    TrackingResumeKeyListener(SimpleEditActivity acc) {
        activity = acc;
    }

    public boolean onKey(DialogInterface dlg, int keyCode,
            android.view.KeyEvent event) {
        boolean result = false;
        // Checking ACTION_DOWN keeps the matching key-up event from running this a second time.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (!activity.mFixedByGps) {
                try {
                    activity.mService.continueTracking();
                    activity.mService.setTimeoutNotify(true);
                } catch (RemoteException e) {
                    Log.e("PostcardActivity", e.toString());
                }
            }
            dlg.dismiss();
            result = true;
        }
        return result;
    }
}
