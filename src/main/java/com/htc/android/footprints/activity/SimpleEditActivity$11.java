/*
 * Dialog button listener that sets refreshRequired on the SimpleEditActivity, dismisses the dialog
 * and opens the system location source settings.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.content.Intent;

class LocationSettingsClickListener implements
        DialogInterface.OnClickListener {
    final SimpleEditActivity activity;

    LocationSettingsClickListener(SimpleEditActivity acc) {
        activity = acc;
    }

    public void onClick(DialogInterface dlg, int arg1) {
        activity.refreshRequired = true;
        Intent intent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        // Next, kill the alert dialog.
        dlg.dismiss();
        // Now, go to the settings menu.
        activity.startActivity(intent);
    }
}
