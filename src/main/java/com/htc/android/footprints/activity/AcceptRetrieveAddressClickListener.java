/*
 * Dialog button handler that records the user's consent to address lookup in the shared settings,
 * then has the edit activity geocode its mFixLocation.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

import com.htc.android.footprints.utils.SettingInfo;

class AcceptRetrieveAddressClickListener implements DialogInterface.OnClickListener {
    final FootprintDetailEditActivity activity;

    AcceptRetrieveAddressClickListener(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingInfo setting = SettingInfo.getInstance(activity.getApplicationContext());
        // The first-check flag is cleared and retrieval turned on before the dialog closes and
        // geocoding starts.
        setting.setFirstCheckRetrieveAddress(false);
        setting.setRetrieveAddress(true);
        dialog.dismiss();
        activity.geocoderTitle(activity.mFixLocation);
    }

}
