/*
 * Answers any button on a dialog by clearing the first-check flag for address retrieval in the
 * shared settings, then dismissing the dialog; which button was pressed does not matter.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

import com.htc.android.footprints.utils.SettingInfo;

class ClearFirstCheckClickListener implements DialogInterface.OnClickListener {

    final PostcardActivity activity;

    ClearFirstCheckClickListener(PostcardActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        SettingInfo setting = SettingInfo.getInstance(this.activity.getApplicationContext());
        setting.setFirstCheckRetrieveAddress(false);
        dialog.dismiss();
    }
}
