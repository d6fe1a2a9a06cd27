/*
 * Dismiss listener that re-enables the camera's take button whenever the dialog closes, doing
 * nothing if the button is null.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;

class FootprintCamera$4 implements DialogInterface.OnDismissListener {
	final FootprintCamera camera;

	FootprintCamera$4(FootprintCamera camera) {
		this.camera = camera;
	}
	public void onDismiss(final DialogInterface dialog) {
		if( camera.takeButton != null )
			camera.takeButton.setEnabled(true);
	}
}
