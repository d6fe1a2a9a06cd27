/*
 * Dialog button handler that starts exporting the detail activity's footprint to a file and shows
 * a progress dialog, but only when free storage meets the export unit size.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.FootprintUtils;

class ExportFootprintClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final FootprintDetailViewActivity activity;

    public void onClick(DialogInterface dialoginterface, int which)
    {
        // If storage is short, nothing is exported and the dialog is left open.
        if(FootprintUtils.isStorageEnough(activity, FootprintConstant.EXPORT_UNIT_SIZE))
        {
            // A null footprint or an empty name skips the export but still dismisses the dialog.
            if(activity.mFootprint != null && !TextUtils.isEmpty(activity.mFootprint.mName))
            {
                String fileName = FootprintUtils.getSingleExportedFileName(activity, activity.mFootprint.mName);
                activity.doExport(fileName, activity.mFootprint);
                activity.showDialog(FootprintDetailViewActivity.EXPORT_PROGRESS_DIALOG);
            }
            dialoginterface.dismiss();
        }
    }

    ExportFootprintClickListener(FootprintDetailViewActivity detailActivity)
    {
        activity = detailActivity;
    }
}
