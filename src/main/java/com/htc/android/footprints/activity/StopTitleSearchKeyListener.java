/*
 * On a Back key-down, stops the TitleGenerator title search and dismisses the dialog, consuming
 * the key; other keys return false.
 */
package com.htc.android.footprints.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.htc.android.footprints.utils.TitleGenerator;

class StopTitleSearchKeyListener implements DialogInterface.OnKeyListener {

    final PostcardActivity activity;

    StopTitleSearchKeyListener(PostcardActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // getInstance gets the activity itself here, not its application context.
            TitleGenerator.getInstance(this.activity).stopTitleSearch();
            dialog.dismiss();
            result = true;
        }
        return result;
    }
}
