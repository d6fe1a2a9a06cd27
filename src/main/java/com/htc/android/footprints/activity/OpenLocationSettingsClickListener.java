/*
 * Dialog button handler that sets gpsUpdateRequired on the edit activity, closes the dialog and
 * opens the system location source settings; the flag is set before that screen starts.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenLocationSettingsClickListener implements DialogInterface.OnClickListener {
    final FootprintDetailEditActivity activity;

    OpenLocationSettingsClickListener(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }
    
    public void onClick(DialogInterface dialog, int which) {
		activity.gpsUpdateRequired = true;
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		dialog.dismiss();
		activity.startActivity(intent);
    }
}
