/*
 * Dialog button listener that opens the system location source settings for a result with request
 * code 6, so the SimpleEditActivity gets the outcome in its result callback.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.content.Intent;

class LocationSettingsResultClickListener implements
        DialogInterface.OnClickListener {
    final SimpleEditActivity activity;

    LocationSettingsResultClickListener(SimpleEditActivity acc) {
        activity = acc;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        // Next, kill the alert dialog.
        dialog.dismiss();
        // Now, go to the settings menu.
        activity.startActivityForResult(intent, 6);
    }
}
