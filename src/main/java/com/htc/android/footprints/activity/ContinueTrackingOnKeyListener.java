package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Pressing Back on the dialog resumes tracking, turns timeout notification back on, and dismisses
 * the dialog.
 */
class ContinueTrackingOnKeyListener implements DialogInterface.OnKeyListener {
	/* package */ContinueTrackingOnKeyListener(
			FootprintDetailEditActivity activity) {
		this.activity = activity;
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the back key's ACTION_DOWN resumes tracking and is consumed. Other keys return
		// false, which keeps the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			try {
				activity.mService.continueTracking();
				activity.mService.setTimeoutNotify(true);
			} catch (RemoteException e) {

				Log.e("FootprintDetailEditActivity", e.toString());
			}
			dialog.dismiss();
			result = true;
		}
		return result;
	}

	final FootprintDetailEditActivity activity;
}
