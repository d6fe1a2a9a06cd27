/*
 * Dialog button handler that sets the camera's backFromSettings flag, closes the dialog and opens
 * the system location source settings screen.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class FootprintCamera$3 implements DialogInterface.OnClickListener {
	final FootprintCamera camera;

	FootprintCamera$3(FootprintCamera camera) {
		this.camera = camera;
	}
	public void onClick(DialogInterface dialog, int which) {
		camera.backFromSettings = true;
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		dialog.dismiss();
		camera.startActivity(intent);
	}			
}
