package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.view.KeyEvent;

class FootprintDetailEditActivity$17 implements DialogInterface.OnKeyListener {
    final FootprintDetailEditActivity activity;

    FootprintDetailEditActivity$17(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the back key's ACTION_DOWN resumes tracking and is consumed, and service errors are
        // ignored here. Other keys return false, which keeps the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                activity.mService.continueTracking();
                activity.mService.setTimeoutNotify(true);
            } catch (RemoteException e) {
            }
            dialog.dismiss();
            result = true;
        }
        return result;
    }

}
