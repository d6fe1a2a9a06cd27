/*
 * Schedules a reload of preset footprint data when the app signals a first launch, or when a
 * customization-complete broadcast carries a true CID flag. onReceive only stores the context and
 * posts a delayed message. On delivery, the handler starts a PresetRunnable on a new thread with
 * the last stored context. The runnable replaces the stored presets with the customization data
 * and announces completion by broadcast.
 */
package com.htc.android.footprints.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.android.footprints.provider.FootprintManager;
import com.htc.android.footprints.vo.Footprint;

import java.util.ArrayList;

public class FootprintsCustomizationReceiver extends BroadcastReceiver {

    public static String TAG = "FootprintsCustomizationReceiver";
    private Context mCtx;
    private static int MSG_PRESET = 256;
    PresetRunnable appPresetRunnable;

    @Override
    public void onReceive(Context context, Intent intent) {
        mCtx = context;
        if (intent.getAction().equals(FootprintConstant.APP_LAUNCH_PRESET)) {
            Log.d(TAG, "Get app first laucn preset signal!");
            // Only one launch-triggered run is pending at a time; a repeat signal within the 5
            // second delay is dropped.
            if(!mHandler.hasMessages(MSG_PRESET)){
                mHandler.sendEmptyMessageDelayed(MSG_PRESET, 5 * 1000);
            }
        } else {
            boolean isCID = intent.getBooleanExtra("CID", false);
            Log.d(TAG, "Get customization complete signal! (CID signal:" + isCID + ")");
            if (isCID) {
                // Unlike the launch path, nothing checks for a pending message here, so each CID
                // broadcast queues its own run 30 seconds later.
                mHandler.sendEmptyMessageDelayed(MSG_PRESET, 30 * 1000);
            }
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_PRESET && null!=mCtx){
                Log.d(TAG, "handleMessage:MSG_PRESET");
                // Loading the data and the database work run on a new thread, not on the handler's
                // thread.
                new Thread(new PresetRunnable(mCtx)).start();
            }
        }
    };

    class PresetRunnable implements Runnable {
        Context mCtx;

        public PresetRunnable(Context ctx) {
            mCtx = ctx;
        }

        @Override
        public void run() {
            ArrayList<Footprint> datalist = FootprintUtils.getCustomizationData(mCtx);
            Log.i(TAG, "preset data size " + datalist.size());
            FootprintManager dbManager = FootprintManager.getInstance(mCtx);
            // Existing presets are removed first, then the loaded list is passed in as an array.
            dbManager.removePreset();
            dbManager.addNonDuplicatedPreset(datalist.toArray(new Footprint[datalist.size()]));
            mCtx.sendBroadcast(new Intent("Footprints.Preset.Complete"));
            Log.d(TAG, "Footprints customization completely!");
        }
    }
}
