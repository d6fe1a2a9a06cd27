package com.htc.android.footprints.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.SettingInfo;

class SelectLocationClickListener implements View.OnClickListener {
    final FootprintDetailEditActivity activity;

    SelectLocationClickListener(FootprintDetailEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The keep-screen-on flag is cleared before leaving for the picker.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = new Intent("com.htc.android.locationpicker");
        BitmapDrawable icon = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_balloon);
        Bitmap bitmap = icon.getBitmap();
        intent.putExtra("PickerIcon", bitmap);
        // A footprint at 0,0 counts as having no saved position. The network fix is used if there
        // is one, else InputLocation 4 is sent. Saved coordinates are microdegrees and are sent as
        // degrees.
        if (activity.mFootprint.mLatitude == 0 && activity.mFootprint.mLongitude == 0) {
            if (activity.mFixNetwork != null) {
                intent.putExtra("PickerLatitude", activity.mFixNetwork.getLatitude());
                intent.putExtra("PickerLongitude", activity.mFixNetwork.getLongitude());
            } else {
                intent.putExtra("InputLocation", 4);
            }
        } else {
            intent.putExtra("PickerLatitude", activity.mFootprint.mLatitude / 1E6);
            intent.putExtra("PickerLongitude", activity.mFootprint.mLongitude / 1E6);
            intent.putExtra("InputLocation", 3);
        }
        intent.putExtra("PickerZoom", 17);
        intent.putExtra("PickerMode", 1);
        intent.putExtra("PickerPanelStyle", 8);
        intent.putExtra("PickerHintFlag", 5);
        intent.putExtra("PickerHintMsg", activity.mFootprint.mName);
        intent.putExtra("PickerReturnType", 9);
        intent.putExtra("PickerAlertConnectionFailed", SettingInfo.getInstance(activity).showConnectionFailedAlert);
        try {
            // The flag is set before launching, so it is already true when the result arrives, and
            // it is cleared if launching fails.
            activity.isLocationPickerRunning = true;
            // request code 1: location picker result
            activity.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            // With no picker to launch, the GPS panel is reset and tracking is stopped before
            // dialog 6 is shown.
            activity.isLocationPickerRunning = false;
            activity.resetGpsPanel();
            try {
                activity.mService.stopTracking();
                activity.mService.setTimeoutNotify(true);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            activity.showDialog(6);
        }
        // The still-searching dialog closes whether or not the picker started.
        activity.stillSearchingDialog.dismiss();
    }

}
