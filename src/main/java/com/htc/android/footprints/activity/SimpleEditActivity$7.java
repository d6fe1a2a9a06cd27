/*
 * Accept button of the address-retrieval prompt: it marks the first check as done, turns address
 * retrieval on, closes the dialog and starts the title lookup for the activity's fixed location.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

import com.htc.android.footprints.utils.SettingInfo;

class RetrieveAddressAcceptClickListener implements
        DialogInterface.OnClickListener {
    final SimpleEditActivity activity;

    RetrieveAddressAcceptClickListener(SimpleEditActivity acc) {
        activity = acc;
    }

    public void onClick(DialogInterface dlg, int arg1) {
        SettingInfo settingInfo = SettingInfo
                .getInstance(activity.getApplicationContext());
        settingInfo.setFirstCheckRetrieveAddress(false);
        settingInfo.setRetrieveAddress(true);
        dlg.dismiss();
        activity.geocoderTitle(activity.mFixLocation);
    }
}
