/*
 * Decline button of the address-retrieval prompt: it marks the first check as done without turning
 * retrieval on, then closes the dialog.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

import com.htc.android.footprints.utils.SettingInfo;

class RetrieveAddressDeclineClickListener implements
        DialogInterface.OnClickListener {
    final SimpleEditActivity activity;

    RetrieveAddressDeclineClickListener(SimpleEditActivity acc) {
        activity = acc;
    }

    public void onClick(DialogInterface dlg, int arg1) {
        SettingInfo.getInstance(activity.getApplicationContext())
                .setFirstCheckRetrieveAddress(false);
        dlg.dismiss();
    }
}
