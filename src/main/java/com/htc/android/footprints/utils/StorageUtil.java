/*
 * Free space is checked by reading StatFs for a folder and comparing it with the app's fixed
 * thresholds. The watcher is one BroadcastReceiver registered under two filters; it turns each
 * broadcast action into a status code and passes it to the listener. startStorageUtil and
 * closeStorageUtil must be called in pairs on the same context. The listener may be set before or
 * after starting.
 */
package com.htc.android.footprints.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

/**
 * Storage checks, and a watcher that reports storage changes to one listener: 1 when the external
 * storage is mounted, 2 when it is unmounted, removed or shared, 0 when free space runs low or
 * recovers.
 */
public class StorageUtil {
    private static final String TAG = "StorageUtil";

    public static final int STATUS_SPACE_CHANGED = 0;
    public static final int STATUS_MOUNTED = 1;
    public static final int STATUS_UNMOUNTED = 2;

    private Context mContext;
    private OnChangeStorageListener mListener;
    /**
     * A non-null receiver means it is registered; start and close both use this as their guard.
     */
    private BroadcastReceiver mReceiver;

    public static interface OnChangeStorageListener {
        void onStorageChanged(int statusCode);
    }

    public StorageUtil(Context context) {
        mContext = context;
    }

    public void setOnChangeStorageListener(OnChangeStorageListener listener) {
        mListener = listener;
    }

    /**
     * Starts watching; a second call while watching does nothing.
     */
    public void startStorageUtil() {
        if (mReceiver != null)
            return;
        // One receiver serves both filters, so the action alone decides the status.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                int status;
                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    status = STATUS_MOUNTED;
                } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)
                        || Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
                    status = STATUS_SPACE_CHANGED;
                } else {
                    // Every other action from the media filter (unmounted, removed, bad removal,
                    // shared, eject) falls here.
                    status = STATUS_UNMOUNTED;
                }
                Log.d(TAG, action + " -> " + status);
                // The listener is read when each broadcast arrives, so one set after starting
                // still hears it; with none, the status is only logged.
                if (mListener != null)
                    mListener.onStorageChanged(status);
            }
        };
        IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        media.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        media.addAction(Intent.ACTION_MEDIA_REMOVED);
        media.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        media.addAction(Intent.ACTION_MEDIA_SHARED);
        media.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data URI, and a filter with no data scheme would not
        // match them.
        media.addDataScheme("file");
        mContext.registerReceiver(mReceiver, media);
        // Storage low and OK broadcasts carry no data, so they need a second filter without a
        // scheme.
        IntentFilter space = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        space.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        mContext.registerReceiver(mReceiver, space);
    }

    /**
     * Stops watching; it may be called again, or before startStorageUtil.
     */
    public void closeStorageUtil() {
        if (mReceiver == null)
            return;
        mContext.unregisterReceiver(mReceiver);
        // Clearing the field lets a later startStorageUtil register again.
        mReceiver = null;
    }

    public static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageEnough() {
        return isExternalStorageEnough(FootprintConstant.EXTERNAL_MEMORY_THRESHOLD);
    }

    public static boolean isExternalStorageEnough(long bytes) {
        // The card must be mounted before its free space counts; an unmounted card gives false at
        // any threshold.
        return hasExternalStorage() && freeBytes(Environment.getExternalStorageDirectory()) >= bytes;
    }

    /**
     * The phone's own storage, where the database lives.
     */
    public static boolean isInternalStorageEnough() {
        return freeBytes(Environment.getDataDirectory()) >= FootprintConstant.INTERNAL_MEMORY_THRESHOLD;
    }

    /**
     * Free bytes for voice recordings above the reserve the app keeps, or 0.
     */
    public static long availableStorage() {
        if (!hasExternalStorage())
            return 0;
        // Free space under the reserve gives 0, not a negative number: 3 MB free against a 5 MB
        // reserve gives 0.
        return Math.max(0, freeBytes(Environment.getExternalStorageDirectory()) - FootprintConstant.EXTERNAL_MEMORY_THRESHOLD);
    }

    public static String getStorageDirectory() {
        // The static flag is read on each call, so changing the setting changes the path that
        // later callers get.
        return SettingInfo.isUseExternalStorage ? FootprintConstant.EXTERNAL_STORAGE : FootprintConstant.INTERNAL_STORAGE;
    }

    public static String getFootprintStorageDirectory() {
        return getStorageDirectory() + File.separator + ".footprints";
    }

    private static long freeBytes(File dir) {
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
