/*
 * On a Back key-down, clears the first-check flag for address retrieval and dismisses the dialog,
 * as ClearFirstCheckClickListener does for a button.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.htc.android.footprints.utils.SettingInfo;

class ClearFirstCheckKeyListener implements DialogInterface.OnKeyListener {

    final PostcardActivity activity;

    ClearFirstCheckKeyListener(PostcardActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
        boolean result = false;
        // Only the down event acts, so the following up event does nothing; other keys return
        // false and get the dialog's default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            SettingInfo setting = SettingInfo.getInstance(this.activity.getApplicationContext());
            setting.setFirstCheckRetrieveAddress(false);

            dialog.dismiss();
            result = true;
        }
        return result;
    }
}
