/*
 * On a dialog button, turns address retrieval on and clears its first-check flag, dismisses the
 * dialog, then has PostcardActivity build a title from its fixed location through geocoderTitle.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

import com.htc.android.footprints.utils.SettingInfo;

class EnableRetrieveAddressClickListener implements DialogInterface.OnClickListener {
    final PostcardActivity activity;

    EnableRetrieveAddressClickListener(PostcardActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        SettingInfo setting = SettingInfo.getInstance(this.activity.getApplicationContext());
        setting.setFirstCheckRetrieveAddress(false);
        setting.setRetrieveAddress(true);

        dialog.dismiss();
        this.activity.geocoderTitle(this.activity.mFixLocation);
    }
}
