/*
 * Lets Back close a dialog over the postcard screen, first asking the activity's service to
 * continue tracking and to turn timeout notification on.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

class ContinueTrackingKeyListener implements DialogInterface.OnKeyListener {

    final PostcardActivity activity;

    ContinueTrackingKeyListener(PostcardActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the Back key-down acts, and returning true consumes it so the dialog's own key
        // handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Tracking resumes only without a GPS fix; a RemoteException is logged and the
            // dialog still closes.
            if (!this.activity.mFixedByGps){
                try {
                    this.activity.mService.continueTracking();
                    // This call is skipped if continueTracking throws, since both share one try
                    // block.
                    this.activity.mService.setTimeoutNotify(true);
                } catch (RemoteException e) {
                    Log.e("PostcardActivity", e.toString());
                }
            }
            dialog.dismiss();
            result = true;
        }
        return result;
    }
}
