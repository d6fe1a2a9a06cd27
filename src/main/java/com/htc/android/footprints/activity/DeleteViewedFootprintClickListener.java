/*
 * Dialog button handler that closes the dialog, deletes the footprint shown by the detail
 * activity, then finishes that activity.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

import com.htc.android.footprints.utils.FootprintUtils;

class DeleteViewedFootprintClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final FootprintDetailViewActivity activity;

    public void onClick(DialogInterface dialoginterface, int which)
    {
        dialoginterface.dismiss();
        // Deletes the activity's current mFootprint; the activity is finished only after this call
        // returns.
        FootprintUtils.deleteFootprint(activity.getApplicationContext(), activity.mFootprint);
        activity.finish();
    }

    DeleteViewedFootprintClickListener(FootprintDetailViewActivity detailActivity)
    {
        activity = detailActivity;
    }
}
