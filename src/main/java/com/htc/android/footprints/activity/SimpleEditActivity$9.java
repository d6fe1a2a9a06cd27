/*
 * Back key on the title-search dialog stops the running search through the TitleGenerator instance
 * and then dismisses the dialog. Only the key-down event is acted on, and it is consumed.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.htc.android.footprints.utils.TitleGenerator;

class TitleSearchKeyListener implements DialogInterface.OnKeyListener {
    final SimpleEditActivity activity;

    TitleSearchKeyListener(SimpleEditActivity acc) {
        activity = acc;
    }

    public boolean onKey(DialogInterface dlg, int keyCode,
            android.view.KeyEvent event) {
        boolean result = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            TitleGenerator.getInstance(activity).stopTitleSearch();
            dlg.dismiss();
            result = true;
        }
        return result;
    }
}
