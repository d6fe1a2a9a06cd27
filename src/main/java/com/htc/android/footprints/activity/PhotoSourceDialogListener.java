/*
 * Handles a choice in ListModeActivity's photo source dialog. Position 0 starts photo picking only
 * when StorageUtil reports enough external and internal space, and otherwise shows a short
 * not-enough-space toast. Position 1 opens the file picker, and every choice dismisses the dialog.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintUtils;
import com.htc.android.footprints.utils.StorageUtil;

class PhotoSourceDialogListener implements DialogInterface.OnClickListener {
    final ListModeActivity listModeActivity;
    PhotoSourceDialogListener(final ListModeActivity listModeActivity) {
        this.listModeActivity = listModeActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // which is the tapped item's position, so the dialog's item order must match these cases;
        // any other position only dismisses.
        switch(which){
        case 0:
        {
            if (StorageUtil
                    .isExternalStorageEnough()
                    && StorageUtil
                            .isInternalStorageEnough()) {
                listModeActivity.doPickPhotoAction();
            } else {
                FootprintUtils
                        .showStaticShortToast(
                                listModeActivity,
                                listModeActivity
                                        .getString(R.string.text_not_enough_space));
            }
            break;
        }
        case 1:
        {
            listModeActivity.doFilePickerAction();
            break;
        }
        }
        dialog.dismiss();
    }
}
