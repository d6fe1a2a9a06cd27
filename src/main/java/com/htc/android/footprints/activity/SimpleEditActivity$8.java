/*
 * Back key on the address-retrieval prompt acts like declining: it marks the first check as done
 * and dismisses the dialog. Only the key-down event is handled, and returning true consumes it.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.htc.android.footprints.utils.SettingInfo;

class RetrieveAddressDeclineKeyListener implements
        DialogInterface.OnKeyListener {
    final SimpleEditActivity activity;

    RetrieveAddressDeclineKeyListener(SimpleEditActivity acc) {
        activity = acc;
    }

    public boolean onKey(DialogInterface dlg, int keyCode,
            android.view.KeyEvent event) {
        boolean result = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            SettingInfo.getInstance(activity.getApplicationContext())
                    .setFirstCheckRetrieveAddress(false);
            dlg.dismiss();
            result = true;
        }
        return result;
    }
}
