/*
 * Handles the photo options dialog: item 0 picks an existing photo, item 1 recaptures one when
 * external storage is present and has enough space, and otherwise shows a not-enough-space toast.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.StorageUtil;

class SelectPhotoDialogListener implements DialogInterface.OnClickListener {
    final FootprintDetailEditActivity activity;

    SelectPhotoDialogListener(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                activity.doPickPhotoAction();
                break;
                
            case 1:
            	// Both storage checks must pass; failing either leaves isRecaptureRunning
            	// untouched.
            	if (StorageUtil.hasExternalStorage() && StorageUtil.isExternalStorageEnough()) {
	            	activity.isRecaptureRunning = true;
	                activity.recapture();
            	} else {
            		FootprintUtils.showStaticShortToast(activity, activity.getString(R.string.text_not_enough_space));
            	}
                break;
        }
        // Any other index does nothing but close the dialog.
        dialog.dismiss();
    }
}
