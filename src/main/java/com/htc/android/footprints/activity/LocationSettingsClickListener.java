/*
 * From a dialog button, opens the system location source settings screen, setting refreshRequired
 * on PostcardActivity and dismissing the dialog before that screen starts.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsClickListener implements DialogInterface.OnClickListener {

    final PostcardActivity activity;

    LocationSettingsClickListener(PostcardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.refreshRequired = true;
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        dialog.dismiss();
        this.activity.startActivity(i);
    }
}
