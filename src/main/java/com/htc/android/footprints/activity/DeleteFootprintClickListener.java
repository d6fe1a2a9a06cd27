/*
 * Confirms deletion of the footprint shown in PostcardActivity: removes it from storage, clears
 * the activity's save flag, stops tracking without a notification and finishes the activity.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.htc.android.footprints.provider.FootprintManager;

class DeleteFootprintClickListener implements DialogInterface.OnClickListener {

    final PostcardActivity activity;

    DeleteFootprintClickListener(PostcardActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // A negative ID skips only the removal; the later steps still run.
        if (this.activity.mFootprint.getID() >= 0) {
            FootprintManager fpmgr = FootprintManager.getInstance(this.activity.getApplicationContext());
            fpmgr.removeFootprint(this.activity.mFootprint.getID());
        }
        this.activity.isNeedSaved = false;
        // A RemoteException from the service is printed, and finish still runs.
        if (this.activity.mService != null) {
            try {
                this.activity.mService.stopTrackingWithoutNotify();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        this.activity.finish();
    }
}
