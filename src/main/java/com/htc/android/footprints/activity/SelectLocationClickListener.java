/*
 * Click handler that launches the external location picker for the footprint being edited. It
 * builds an intent carrying the balloon icon bitmap, a starting position taken from the footprint
 * or the network fix, and zoom, mode, panel, hint and return-type options, then starts it for a
 * result under REQUEST_LOCATION_PICKER. isLocationPickerRunning is set before the launch and
 * cleared again if no picker exists. The still-searching dialog is dismissed on both paths.
 */
package com.htc.android.footprints.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.SettingInfo;

class SelectLocationClickListener implements View.OnClickListener {
    final FootprintDetailEditActivity activity;

    SelectLocationClickListener(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The keep-screen-on flag is dropped before control passes to the picker.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = new Intent("com.htc.android.locationpicker");
        // The cast requires ic_balloon to resolve to a BitmapDrawable; any other drawable type
        // throws ClassCastException here.
        BitmapDrawable icon = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_balloon);
        Bitmap bitmap = icon.getBitmap();
        intent.putExtra("PickerIcon", bitmap);
        // A footprint at 0,0 counts as having no saved position. The network fix is used if there
        // is one, else FLAG_NO_INPUT_LOCATION is sent. Saved coordinates are microdegrees and are sent as
        // degrees.
        if (activity.mFootprint.mLatitude == 0 && activity.mFootprint.mLongitude == 0) {
            // The network fix is already in degrees, so it is passed on unchanged.
            if (activity.mFixNetwork != null) {
                intent.putExtra("PickerLatitude", activity.mFixNetwork.getLatitude());
                intent.putExtra("PickerLongitude", activity.mFixNetwork.getLongitude());
            } else {
                intent.putExtra("InputLocation", FootprintConstant.FLAG_NO_INPUT_LOCATION);
            }
        } else {
            // Example: a stored latitude of 25033000 is sent as 25.033 degrees.
            intent.putExtra("PickerLatitude", activity.mFootprint.mLatitude / 1E6);
            intent.putExtra("PickerLongitude", activity.mFootprint.mLongitude / 1E6);
            intent.putExtra("InputLocation", FootprintConstant.FLAG_USE_INPUT_LOCATION);
        }
        intent.putExtra("PickerZoom", FootprintConstant.FOOTPRINT_DEFAULT_ZOOM_LEVEL);
        intent.putExtra("PickerMode", 1);
        intent.putExtra("PickerPanelStyle", FootprintConstant.FLAG_PANEL_TWO_BUTTON);
        intent.putExtra("PickerHintFlag", FootprintConstant.FLAG_HINT_ON);
        // The footprint's name is what the picker shows as its hint.
        intent.putExtra("PickerHintMsg", activity.mFootprint.mName);
        intent.putExtra("PickerReturnType", FootprintConstant.FLAG_RETURN_COORDINATE);
        // The connection-failed alert choice is read from the shared settings on each click.
        intent.putExtra("PickerAlertConnectionFailed", SettingInfo.getInstance(activity).showConnectionFailedAlert);
        try {
            activity.isLocationPickerRunning = true;
            activity.startActivityForResult(intent, FootprintDetailEditActivity.REQUEST_LOCATION_PICKER);
        } catch (ActivityNotFoundException e) {
            // With no picker to launch, the GPS panel is reset and tracking is stopped before
            // the no-picker dialog is shown.
            activity.isLocationPickerRunning = false;
            activity.resetGpsPanel();
            try {
                activity.mService.stopTracking();
                activity.mService.setTimeoutNotify(true);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            activity.showDialog(FootprintDetailEditActivity.LOCATION_PICKER_NOT_FOUND_DIALOG);
        }
        // Reached after both the launch and the fallback, so this click always closes the
        // still-searching dialog.
        activity.stillSearchingDialog.dismiss();
    }

}
