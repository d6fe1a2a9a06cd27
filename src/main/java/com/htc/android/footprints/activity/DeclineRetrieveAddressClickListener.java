/*
 * Dialog button handler for declining address lookup: it only clears the first-check flag in the
 * shared settings and closes the dialog, leaving the retrieve-address setting as it was.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

import com.htc.android.footprints.utils.SettingInfo;

class DeclineRetrieveAddressClickListener implements DialogInterface.OnClickListener {
    final FootprintDetailEditActivity activity;

    DeclineRetrieveAddressClickListener(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingInfo.getInstance(activity.getApplicationContext()).setFirstCheckRetrieveAddress(false);
        dialog.dismiss();
    }

}
