/*
 * Confirms deletion of the footprint being edited: it marks the activity as deleting, stops
 * tracking without notification, removes the footprint through FootprintUtils, then finishes with
 * RESULT_OK and EXTRA_DELETE_FROM_EDIT set to true for the caller.
 */
package com.htc.android.footprints.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.RemoteException;

import com.htc.android.footprints.utils.FootprintUtils;

class DeleteEditedFootprintClickListener implements DialogInterface.OnClickListener {
    final FootprintDetailEditActivity activity;

    DeleteEditedFootprintClickListener(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.isDelete = true;
        dialog.dismiss();
        // The stop call is skipped when no service is bound; a RemoteException is logged and
        // deletion still goes ahead.
        if (activity.mService != null) {
            try {
                activity.mService.stopTrackingWithoutNotify();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        FootprintUtils.deleteFootprint(activity.getApplicationContext(), activity.mFootprint);
        Intent intent = new Intent();
        intent.putExtra("EXTRA_DELETE_FROM_EDIT", true);
        activity.setResult(Activity.RESULT_OK, intent);

        activity.finish();
    }
}
