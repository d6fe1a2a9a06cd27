/*
 * Confirms a discard in SimpleEditActivity: it deletes the stored footprint if it has a
 * non-negative ID, clears isNeedSaved, stops tracking without notification and finishes the
 * activity.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.htc.android.footprints.provider.FootprintManager;

class DiscardFootprintListener implements
        DialogInterface.OnClickListener {
    final SimpleEditActivity activity;

    DiscardFootprintListener(SimpleEditActivity acc) {
        activity = acc;
    }

    public void onClick(DialogInterface dlg, int arg1) {
        dlg.dismiss();
        if(activity.mFootprint.getID() >= 0)
            FootprintManager.getInstance(activity.getApplicationContext()).removeFootprint(activity.mFootprint.getID());
        activity.isNeedSaved = false;
        if (activity.mService != null) {
            try {
                activity.mService.stopTrackingWithoutNotify();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        activity.finish();
    }
}
