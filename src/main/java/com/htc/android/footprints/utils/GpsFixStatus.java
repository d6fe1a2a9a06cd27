/*
 * Tracks whether GPS currently has a fix by listening for the platform's GPS-enabled and GPS-fix
 * change broadcasts. A single instance is created on the first getInstance call, which keeps that
 * context and registers the receiver. Each matching broadcast goes through updateGps, which sets
 * the flag read by isGpsFix and notifies an optional listener when a fix is gained.
 * removeGpsReceiver unregisters from the same context.
 */
package com.htc.android.footprints.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class GpsFixStatus {

    private static final String TAG = "GpsFixStatus";
    private static GpsFixStatus mInstance = null;
    private static final String GPS_ENABLED_CHANGE_ACTION = "android.location.GPS_ENABLED_CHANGE";
    private static final String EXTRA_ENABLED = "enabled";
    private static final String GPS_FIX_CHANGE_ACTION = "android.location.GPS_FIX_CHANGE";
    private Context mContext = null;
    /**
     * Starts false, so isGpsFix reports no fix until a fix broadcast arrives after registration.
     */
    private boolean isFix = false;
    private FixListener mListener = null;

    private GpsFixStatus() {

    }

    /**
     * Only the first call's context is kept; later calls ignore ctx and return the existing
     * instance. removeGpsReceiver does not clear the instance, so after it, getInstance does not
     * register again.
     */
    public static GpsFixStatus getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new GpsFixStatus();
            mInstance.mContext = ctx;
            mInstance.registerGpsReceiver();
        }
        return mInstance;
    }

    private BroadcastReceiver mGpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(GPS_ENABLED_CHANGE_ACTION) || action.equals(GPS_FIX_CHANGE_ACTION)) {
                updateGps(intent);
            }
        }
    };

    public void removeGpsReceiver() {
        mContext.unregisterReceiver(mGpsReceiver);
    }

    public boolean isGpsFix() {
        return isFix;
    }

    /**
     * Holds a single listener; a new call replaces the old one, and null stops notifications.
     */
    public void setFixListener(FixListener listener) {
        mListener = listener;

    }

    /**
     * A fix change with enabled=true sets a fix; a lost fix or GPS being disabled clears it. GPS
     * being enabled leaves isFix unchanged.
     */
    private void updateGps(Intent intent) {
        final String action = intent.getAction();
        final boolean enabled = intent.getBooleanExtra(EXTRA_ENABLED, false);
        // The listener fires on every fix broadcast with enabled true, even when isFix was already
        // true, and never when a fix is lost.
        if (action.equals(GPS_FIX_CHANGE_ACTION) && enabled) {
            isFix = true;
            if (mListener != null) {
                mListener.onFix();
            }
            Log.i(TAG, "GPS_FIX_CHANGE_ACTION");
        } else if (!enabled) {
            isFix = false;
            Log.i(TAG, "GPS_ENABLED_CHANGE_ACTION_OFF");
        } else {
            Log.i(TAG, "GPS_ENABLED_CHANGE_ACTION_ON");
        }
    }

    private void registerGpsReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(GPS_FIX_CHANGE_ACTION);
        filter.addAction(GPS_ENABLED_CHANGE_ACTION);
        mContext.registerReceiver(mGpsReceiver, filter);
    }

    public interface FixListener {
        public void onFix();
    }

}
