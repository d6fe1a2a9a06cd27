/*
 * Runs one shared location tracker that asks the system for GPS and network updates and reports a
 * tracking state to a single client listener. enableMyLocation registers the listeners, starts a
 * timeout and queues a status message, and while tracking the Handler re-sends that status once a
 * second. Location callbacks, the Handler and the GPS broadcast receiver all read and change
 * mCurMode and the stored fixes. A GPS fix moves to MODE_FIX_GPS, while network fixes go straight
 * to the client without a mode change. waitForPause, the Handler's pause messages and onResume
 * form a pause path that either resumes tracking or ends it.
 */
package com.htc.android.footprints.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class LocationAgent {
    private static final String TAG = "LocationAgent";
    /**
     * Created on the first successful call to instance(); stays null if the constructor throws, so
     * a later call tries again.
     */
    private static LocationAgent mInstance = null;
    private Context                mContext = null;
    private LocationManager     mLocationManager = null;
    /**
     * Last GPS fix, copied in by onLocationChanged; set to null by resetStatus and by
     * enableMyLocation, and by the receiver when GPS loses its fix.
     */
    private Location               mLocation = null;
    /**
     * Last network fix, kept apart from the GPS fix so the getters can return either one.
     */
    private Location               mLocationNetwork = null;
    
    /**
     * resetLocation comes from the broadcast receiver, onLocationChange from a repeat GPS fix,
     * onUpdateStatus from notifyClient and network fixes, and onAgentPause from the pause timeout.
     */
    public interface AgentListener {
        void resetLocation();
        void onLocationChange(double latitude, double longitude);
        void onUpdateStatus(int mode, int icon, double latitude, double longitude);
        void onAgentPause();
    }
    private AgentListener mClientListener = null;
    
    /**
     * mCurMode takes every value here except MODE_FIX_NETWORK, which is only passed to the client
     * as a status code.
     */
    private static final int MODE_STOP = 10;
    private static final int MODE_TRACKING = 11;
    private static final int MODE_TIMEOUT = 12;
    private static final int MODE_FIX_GPS = 13;
    private static final int MODE_FIX_NETWORK  = 14;
    private static final int MODE_PAUSE_STANDBY = 15;
    private static final int MODE_PAUSE_WAIT_TIMEOUT = 16;

    // Status bar icon ID
    private static final int ICON_LEVEL_SIGNAL0      = 0;
    /**
     * Levels 0 to 4 come from the average satellite SNR in getGpsSignalLevel; GPS_ON marks a GPS
     * fix and GPS_OFF a stopped agent or a network fix.
     */
    private static final int ICON_LEVEL_SIGNAL1      = 1;
    private static final int ICON_LEVEL_SIGNAL2      = 2;
    private static final int ICON_LEVEL_SIGNAL3      = 3;
    private static final int ICON_LEVEL_SIGNAL4      = 4;  
    private static final int ICON_LEVEL_GPS_ON       = 5;
    private static final int ICON_LEVEL_GPS_OFF      = 6;
    
    private static final String NETWORK = "network";
    private static final String GPS = "gps";
    /**
     * GPS is listed first, so mEnabledProviders holds GPS ahead of network and onLocationChanged
     * checks GPS freshness before it reaches the network entry.
     */
    private static String[] PROVIDER_NAMES = new String[] { GPS, NETWORK };
    
    private int mCurMode = MODE_STOP;
    private int mCurIcon = ICON_LEVEL_GPS_OFF;
    /**
     * Delay before HANDLER_TRACKING_TIMEOUT fires; setTimeout changes it and shutdownAgent
     * restores the two-minute default.
     */
    private long  mTimeout = TIMEOUT;
    private static final int LOW_SIGNAL = 5;
    /**
     * Average SNR across the satellites in the last status event; 0 when none are reported or
     * after resetStatus.
     */
    private float mGpsSignal = 0;
    
    /**
     * When true, a tracking timeout switches to MODE_TIMEOUT; when false the timer is simply
     * restarted. resetStatus sets it back to true.
     */
    private boolean isTimeoutNotify = true;
    
    /**
     * Set by waitForPause and cleared by onResume and resetStatus; while set, a GPS fix ends
     * tracking and the receiver does not reset the location.
     */
    private boolean isWaitForPause = false;
    /**
     * Read by notifyClient in MODE_PAUSE_WAIT_TIMEOUT to decide whether to stop tracking silently.
     */
    private boolean isStopTrackingOnPause = false;
    // 10 seconds: updates from the network provider are ignored while a GPS update
    // arrived within this window.
    private static final long FALLBACK_PROVIDER_THRESHOLD_MILLIS = 10000;
    
    private boolean isRegistered = false;
    /**
     * One entry per provider enabled at the last enableMyLocation, with the elapsed-realtime time
     * of its latest update.
     */
    private final ArrayList<NameAndDate> mEnabledProviders = 
        new ArrayList<NameAndDate>(PROVIDER_NAMES.length);
    
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public synchronized void onLocationChanged(Location newLocation) {
            String name = newLocation.getProvider();
            long now = SystemClock.elapsedRealtime();
            long threshold = now - FALLBACK_PROVIDER_THRESHOLD_MILLIS;
            for (NameAndDate provider : mEnabledProviders) {
                if (provider.name.equals(name)) {
                    provider.date = now;
                    break;
                }
                else if (provider.name.equals(GPS) && (provider.date > threshold)) {
                    // We're tracking something else, but the primary provider is
                    // still available, so don't listen to the fallback
                    Log.i(TAG, "Got fallback update soon after preferred udpate, ignoring");
                    return;
                }
            }
            
            // Callbacks can still arrive after stopping; they are ignored once the bookkeeping
            // above is done.
            if(mCurMode == MODE_STOP)
                return;
            
            if(name.equals(GPS)) {
                if(mLocation == null)
                    mLocation = new Location(GPS);
                mLocation.set(newLocation);
                // Only a second or later GPS fix calls onLocationChange; the first fix just
                // switches mode and reaches the client through the pending once-a-second notify
                // message, which reports MODE_FIX_GPS with coordinates.
                if(mCurMode == MODE_FIX_GPS && mClientListener != null) {
                    double latitude = mLocation.getLatitude();
                    double longitude = mLocation.getLongitude();
                    mClientListener.onLocationChange(latitude, longitude);
                }
                mCurMode = MODE_FIX_GPS;
                // A GPS fix cancels the tracking timeout.
                removeTimer();
                Log.d(TAG, "Fix GPS, MODE_FIX_GPS");
                // A fix while a pause is pending ends tracking at once, as waitForPause does in
                // MODE_FIX_GPS, and the pending standby switch goes with it.
                if (isWaitForPause) {
                    mHandler.removeMessages(HANDLER_STANDBY_WAIT_PAUSE);
                    stopTracking();
                }
            } else if(name.equals(NETWORK)) {
                Log.i(TAG, "Fix Networ");
                if(mLocationNetwork == null)
                    mLocationNetwork = new Location(NETWORK);
                // The mode stays as it is, so a network fix during tracking is reported at once
                // while the status loop keeps running.
                mLocationNetwork.set(newLocation);
                

                if(mClientListener != null) {
                    mClientListener.onUpdateStatus(MODE_FIX_NETWORK, ICON_LEVEL_GPS_OFF, mLocationNetwork.getLatitude(), mLocationNetwork.getLongitude());
                    Log.i(TAG, "notify client : MODE_FIX_NETWORK");
                }
            }
                
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    
    private GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
        // Passed back into getGpsStatus so the same status object is reused on each event.
        GpsStatus gstatus = null;
        public void onGpsStatusChanged(int event)
        {
            if(event == GpsStatus.GPS_EVENT_FIRST_FIX) {
                if(mLocation == null)
                    Log.d(TAG, "GpsStatusListener.onFirstFix");
            }
            else if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                gstatus = mLocationManager.getGpsStatus(gstatus); 
                if(mCurMode == MODE_STOP)
                    return;
                // Example: three satellites with SNR 12, 18 and 30 give 60 / 3 = 20, which
                // getGpsSignalLevel maps to ICON_LEVEL_SIGNAL3.
                float totalSignal = 0;
                int count = 0;
                for (GpsSatellite sat: gstatus.getSatellites()) {
                    totalSignal += sat.getSnr();
                    count ++;
                }
                if(count > 0) {
                    mGpsSignal = totalSignal / count;
                    Log.i(TAG, "Gps Signal = "+mGpsSignal);
                } else {
                    mGpsSignal = 0;
                    Log.i(TAG, "statellite count = "+0);
                }
            }
        }
    };
    
    private static final long LOCATION_UPDATE_MILLIS = 0;
    private static final float LOCATION_MIN_DISTANCE = 20;
    private static final long WAIT_PAUSE_TIMER = 3000;
    private static final int HANDLER_TRACKING_TIMEOUT = 100;
    private static final int HANDLER_UPDATE_STATUS = 103;
    private static final int HANDLER_NOTIFY_CLIENT = 104;
    private static final int HANDLER_STANDBY_WAIT_PAUSE = 105;    
    private static final long TIMEOUT = 2*60*1000; 
    
    /**
     * Creates the agent lazily; the context from the first successful call is kept for the life of
     * the instance.
     */
    public static LocationAgent instance(Context context) {
        if(mInstance == null) {
            try {
                mInstance = new LocationAgent(context);
            } catch( Exception e ){
                e.printStackTrace();
            }
        }
        return mInstance;
    }
    
    private LocationAgent(Context context) {
        mContext = context;
        Log.i(TAG, "mContext = "+mContext);
        init();
    }
    
    /**
     * The broadcast receiver is registered once per instance and is removed only by
     * unregisterReceiver.
     */
    private void init() {
        Log.i(TAG, "mContext = "+mContext);
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        resetStatus();
        registerReceiver();
    }
    
    /**
     * Does not touch mCurMode, the Handler messages or mTimeout; each caller sets those itself.
     */
    private void resetStatus() {
        Log.i(TAG, "resetStatus");
        isWaitForPause = false;
        isTimeoutNotify = true;
        mLocation = null;
        mLocationNetwork = null;
        mGpsSignal = 0;
        mEnabledProviders.clear();
    }

    private void removeSystemListener() {
        Log.i(TAG, "removeSystemListener");
        mLocationManager.removeGpsStatusListener(gpsListener);
        mLocationManager.removeUpdates(mLocationListener);
    }
    /**
     * Quits the Handler's looper only when it is not the main looper, and drops the listener so
     * later notifications do nothing.
     */
    public void free() {
        if(mHandler.getLooper() != Looper.getMainLooper())
            mHandler.getLooper().quit();
        mClientListener = null;
    }

    /**
     * From tracking, it moves to standby and queues a three-second switch to
     * MODE_PAUSE_WAIT_TIMEOUT. From timeout or GPS fix, it stops at once and tells the client. In
     * the other modes only the two flags change.
     */
    public void waitForPause(boolean stopTracking) {
        Log.d(TAG, "waitForPause, mCurMode = " + getModeString(mCurMode));
        isWaitForPause = true;
        isStopTrackingOnPause = stopTracking;
        
        if(mCurMode == MODE_TRACKING){
            mCurMode = MODE_PAUSE_STANDBY;
            mHandler.sendEmptyMessageDelayed(HANDLER_STANDBY_WAIT_PAUSE, WAIT_PAUSE_TIMER);
            Log.d(TAG, "waitForPause, mCurMode = MODE_PAUSE_STANDBY");
        } 
        else if(mCurMode == MODE_TIMEOUT){
            this.stopTracking();
            Log.d(TAG, "waitForPause, mCurMode = MODE_TIMEOUT");
       }
        else if(mCurMode == MODE_FIX_GPS){
            this.stopTracking();
            Log.d(TAG, "waitForPause, mCurMode = MODE_FIX_GPS");
        }
	}
    
    private void onPause() {
        Log.d(TAG, "onPause");
        if(mClientListener != null)
            mClientListener.onAgentPause();
    }

    /**
     * Cancels any pending standby switch. Standby goes back to tracking and its status loop keeps
     * running. MODE_PAUSE_WAIT_TIMEOUT also goes back to tracking, but its loop had stopped, so a
     * notify message is sent at once. Any other mode restarts tracking only when reStart is true.
     */
    public void onResume(boolean reStart) {
        Log.d(TAG, "onResume, mCurMode = " + getModeString(mCurMode));
        isWaitForPause = false;
        mHandler.removeMessages(HANDLER_STANDBY_WAIT_PAUSE);
        if(mCurMode == MODE_PAUSE_STANDBY){
            mCurMode = MODE_TRACKING;
            Log.d(TAG, "resume, mCurMode = MODE_TRACKING");
        }
        else if(mCurMode == MODE_PAUSE_WAIT_TIMEOUT){
            mCurMode = MODE_TRACKING;
            mHandler.sendEmptyMessage(HANDLER_NOTIFY_CLIENT);
            Log.d(TAG, "resume, mCurMode = MODE_TRACKING");
        }
        else {
            if (reStart) {
                Log.d(TAG, "onResume, forceTracking");
                this.stopTrackingWithoutNotify();
                // enableMyLocation queues its own status message, so the one queued is dropped.
                mHandler.removeMessages(HANDLER_NOTIFY_CLIENT);
                this.enableMyLocation();
            }
        }
    }
    
    /**
     * Standby and pause-wait modes return false even though updates are still registered.
     */
    public boolean isTrackingGps() {
        Log.i(TAG, "isTrackingGps: mCurMode = " + getModeString(mCurMode));
        return mCurMode == MODE_TRACKING;
    }
    
    public boolean isTrackingTimeout() {
        Log.i(TAG, "isTrackingTimeout: mCurMode = " + getModeString(mCurMode));
        return mCurMode == MODE_TIMEOUT;
    }
    
    /**
     * Differs from stopTracking by restoring the default timeout and removing every queued Handler
     * message. The pending notify is removed before the final stop notification, and cleanMessages
     * clears the rest afterwards.
     */
    public void shutdownAgent() {
        Log.d(TAG, "shutdownAgent");     
        mCurMode = MODE_STOP;
        mHandler.removeMessages(HANDLER_NOTIFY_CLIENT);
        removeTimer();
        resetStatus();
        mTimeout = TIMEOUT;
        removeSystemListener();
        notifyClient();
        cleanMessages();
    }
    
    public void stopTracking() {
        Log.d(TAG, "stopTracking");
        mCurMode = MODE_STOP;
        removeTimer();
        resetStatus();
        removeSystemListener();
        notifyClient();
    }
    
    /**
     * Used by onResume and by the pause-wait branch of notifyClient, where a stop report to the
     * client is not wanted.
     */
    public void stopTrackingWithoutNotify() {
        Log.d(TAG, "stopTrackingWithoutNotify");
        mCurMode = MODE_STOP;
        removeTimer();
        resetStatus();
        removeSystemListener();
    }
    
    /**
     * Restarts the full timeout from now and goes back to tracking. Any queued notify is replaced
     * by an immediate one, which then re-queues itself every second. Location listeners are not
     * registered again.
     */
    public void continueTracking() {
        Log.d(TAG, "continueTracking, mCurMode = " + getModeString(mCurMode));
        removeTimer();
        startTimer();
        mCurMode = MODE_TRACKING;
        if(mHandler.hasMessages(HANDLER_NOTIFY_CLIENT))
            mHandler.removeMessages(HANDLER_NOTIFY_CLIENT);
        notifyClient();
    }
    
    /**
     * Does nothing while already tracking. Otherwise it registers for each provider that is
     * enabled right now. A SecurityException or IllegalArgumentException for one provider is
     * logged and the next provider is still tried. The first status report follows one second
     * later.
     */
    public void enableMyLocation() {
        Log.d(TAG, "enableMyLocation");

        Log.d(TAG, "gps location: " + mLocation + ", network location: " + mLocationNetwork);
        
        if(mCurMode == MODE_TRACKING) {
            if(mLocation != null)
                Log.d(TAG, "enableMyLocation when mCurMode is MODE_TRACKING. but mLocation is not null");
            return;
        }
        mCurMode = MODE_TRACKING;
        mLocationNetwork = null;
        mLocation = null;
        mLocationManager.addGpsStatusListener(gpsListener);

        for (String provider : PROVIDER_NAMES) {
            try{
                if(isProviderEnabled(provider)) {
                    mEnabledProviders.add(new NameAndDate(provider));
                    if(provider.equals(GPS))
                        requestGPS();
                    if(provider.equals(NETWORK))
                        requestNetwork();
                     Log.i(TAG, "Request updates from "+provider);
                }
            } catch( SecurityException ex ) {
                Log.d(TAG, "Couldn't get provider " + provider + ": " + ex.getMessage());
            } catch( IllegalArgumentException ex ) {
                Log.d(TAG, "Couldn't get provider " + provider + ": " + ex.getMessage());
            }
        }
            
        startTimer();
        mHandler.sendEmptyMessageDelayed(HANDLER_NOTIFY_CLIENT, 1000);
    }
    
    private boolean isProviderEnabled(String provider){
        return mLocationManager.isProviderEnabled(provider);
    }
    
    /**
     * Minimum time 0 and distance 20 m: updates come as often as the provider gives them, but only
     * after a move of at least 20 metres.
     */
    private void requestGPS() {
        Log.i(TAG, "requestGPS");
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                LOCATION_UPDATE_MILLIS, LOCATION_MIN_DISTANCE, mLocationListener);
    }
    
    private void requestNetwork() {
        Log.i(TAG, "requestNetwork");
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                LOCATION_UPDATE_MILLIS, LOCATION_MIN_DISTANCE, mLocationListener);
    }
    
    public void setTimeoutNotify(boolean showTimeout) {
        Log.d(TAG, "setTimeoutNotify = " + showTimeout);
        isTimeoutNotify = showTimeout;
    }
    
    /**
     * Restarts the timer with the new delay in any mode. A null argument throws
     * NullPointerException when it is unboxed into mTimeout.
     */
    public void setTimeout(Long timeout) {
        mTimeout = timeout;
        removeTimer();
        startTimer();
    }
    
    private void startTimer() {
        Log.d(TAG, "startTimer");
        // Callers remove any pending timeout first, so at most one timeout message is queued.
        mHandler.sendEmptyMessageDelayed(HANDLER_TRACKING_TIMEOUT, mTimeout);
    }
    
    private void removeTimer() {
        Log.d(TAG, "removeTimer");
        if(mHandler.hasMessages(HANDLER_TRACKING_TIMEOUT))
            mHandler.removeMessages(HANDLER_TRACKING_TIMEOUT);
    }
    
    public void setAgentListener(AgentListener listener) {
        mClientListener = listener;
    }
    
    public Location getFixGpsLocation() {
        return mLocation;
    }
    
    public Location getFixNetworkLocation() {
        return mLocationNetwork;
    }
    
    /**
     * GeoPoint takes microdegrees; for example, latitude -122.4194 becomes about -122419400, with
     * the int cast truncating toward zero. It returns null until a GPS fix is stored.
     */
    public GeoPoint getFixGpsGeoPoint() {
        GeoPoint markerPoint = null;
        if(mLocation != null)
            try {
                markerPoint = new GeoPoint(
                        (int)(mLocation.getLatitude()*1E6), 
                        (int)(mLocation.getLongitude()*1E6));
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        return markerPoint;
    }
    
    public GeoPoint getFixNetworkGeoPoint() {
        GeoPoint markerPoint = null;
        if(mLocationNetwork != null)
            try {
                markerPoint = new GeoPoint(
                        (int)(mLocationNetwork.getLatitude()*1E6), 
                        (int)(mLocationNetwork.getLongitude()*1E6));
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        return markerPoint;
    }

    /**
     * Bands: below 5 gives level 0, 5 to under 10 gives 1, 10 to under 20 gives 2, 20 to under 30
     * gives 3, and 30 or more gives 4.
     */
    private int getGpsSignalLevel() {
        int level = ICON_LEVEL_SIGNAL0;
        if(mGpsSignal < LOW_SIGNAL)
            level = ICON_LEVEL_SIGNAL0;
        else if(mGpsSignal >= LOW_SIGNAL && mGpsSignal < 10)
            level = ICON_LEVEL_SIGNAL1;
        else if(mGpsSignal >= 10 && mGpsSignal < 20)
            level = ICON_LEVEL_SIGNAL2;
        else if(mGpsSignal >= 20 && mGpsSignal < 30)
            level = ICON_LEVEL_SIGNAL3;
        else if(mGpsSignal >= 30)
            level = ICON_LEVEL_SIGNAL4;
        return level;
    }

    /**
     * Only tracking and standby queue the next notify, so the once-a-second loop ends as soon as
     * the mode becomes anything else. Standby is reported as tracking, so the client does not see
     * the pending pause. MODE_STOP reuses the last icon. MODE_FIX_GPS with no stored fix sends
     * nothing.
     */
    private void notifyClient() {
        if(mClientListener == null)
            return;
        switch(mCurMode) {
        case MODE_STOP:
            mClientListener.onUpdateStatus(mCurMode, mCurIcon, 0, 0);
            Log.i(TAG, "notify client : MODE_STOP");
            break;
        case MODE_TRACKING:
            mCurIcon = getGpsSignalLevel();
            mClientListener.onUpdateStatus(mCurMode, mCurIcon, 0, 0);
            mHandler.sendEmptyMessageDelayed(HANDLER_NOTIFY_CLIENT, 1000);
            Log.i(TAG, "notify client : MODE_TRACKING");
            break;
        case MODE_TIMEOUT:
            mCurIcon = getGpsSignalLevel();
            mClientListener.onUpdateStatus(mCurMode, mCurIcon, 0, 0);
            Log.i(TAG, "notify client : MODE_TIMEOUT");
            break;
        case MODE_FIX_GPS:
            mCurIcon = ICON_LEVEL_GPS_ON;
            if(mLocation != null) {
                double latitude = mLocation.getLatitude();
                double longitude = mLocation.getLongitude();
                mClientListener.onUpdateStatus(mCurMode, mCurIcon, latitude, longitude);
            }
            Log.i(TAG, "notify client : MODE_FIX_GPS");
            break;
        case MODE_PAUSE_STANDBY:
            mCurIcon = getGpsSignalLevel();
            mClientListener.onUpdateStatus(MODE_TRACKING, mCurIcon, 0, 0);
            mHandler.sendEmptyMessageDelayed(HANDLER_NOTIFY_CLIENT, 1000);        
            Log.i(TAG, "notify client : MODE_TRACKING (MODE_PAUSE_STANDBY)");
            break;
        // Sends no status; with the stop flag set, it ends tracking without telling the client.
        case MODE_PAUSE_WAIT_TIMEOUT:
            Log.i(TAG, "notify client : MODE_PAUSE_WAIT_TIMEOUT");
            if(isStopTrackingOnPause)
                this.stopTrackingWithoutNotify();
            break;
        }
    }
    
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that first
     * creates the agent.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what) 
            {
                // Tracking becomes MODE_TIMEOUT, which the next loop tick reports once, or the
                // timer restarts when notification is off. Standby restarts the timer so a pause
                // does not end tracking. Pause-wait tells the client about the pause and then
                // stops tracking. Other modes ignore the timeout.
                case HANDLER_TRACKING_TIMEOUT:
                    Log.d(TAG, "TRACKING_TIMEOUT, isTimeoutNotify = " + isTimeoutNotify);
                    Log.d(TAG, "TRACKING_TIMEOUT, mCurMode = " + getModeString(mCurMode));
                    if(mCurMode == MODE_TRACKING){
                        if(isTimeoutNotify){
                            mCurMode = MODE_TIMEOUT;
                            Log.d(TAG, "TRACKING_TIMEOUT, mCurMode = MODE_TIMEOUT");
                        }
                        else{
                            startTimer();
                        }
                    }
                    else if(mCurMode == MODE_PAUSE_STANDBY) {
                        Log.d(TAG, "MODE_PAUSE_STANDBY  timeout !!!");
                        startTimer();
                    }
                    else if(mCurMode == MODE_PAUSE_WAIT_TIMEOUT){
                        Log.d(TAG, "MODE_PAUSE_WAIT_TIMEOUT");
                        onPause();
                        stopTracking();
                    }

                break;
                case HANDLER_UPDATE_STATUS:
                    Log.i(TAG, "HANDLER_UPDATE_STATUS");
                break;
                // Fires three seconds after waitForPause moved tracking into standby, unless
                // onResume removed it.
                case HANDLER_STANDBY_WAIT_PAUSE:
                    Log.d(TAG, "HANDLER_WAIT_FOR_PAUSE");
                    mCurMode = MODE_PAUSE_WAIT_TIMEOUT;
                break;
                case HANDLER_NOTIFY_CLIENT:
                    notifyClient();
                break;
            }
        }
    };
    
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(GPS_ENABLED_CHANGE_ACTION)
                    || action.equals(GPS_FIX_CHANGE_ACTION)) {
                updateStatus(intent);
            }
        }

        // A missing extra counts as false, so a fix-change broadcast without it is handled as a
        // lost fix.
        private final void updateStatus(Intent intent) {
            final String action = intent.getAction();
            boolean enabled = intent.getBooleanExtra(EXTRA_ENABLED, false);

            // Only two cases just log: fix-change with enabled true, and enabled-change with
            // enabled false. Fix-change with false, enabled-change with true, and any other case
            // fall to the reset branch.
            if (action.equals(GPS_FIX_CHANGE_ACTION) && enabled) {
                // GPS is getting fixes
                Log.i(TAG, "GPS_FIX_CHANGE_ACTION");
            } else if (action.equals(GPS_ENABLED_CHANGE_ACTION) && !enabled) {
                // GPS is off
                Log.i(TAG, "GPS_ENABLED_CHANGE_ACTION");
            } else {
                // GPS is on, but not receiving fixes
                Log.i(TAG, "GPS not receiving fixes");
                // A lost GPS fix drops the stored fix and returns to tracking with a fresh
                // timeout. The client gets resetLocation in every mode, including stopped, unless
                // a pause is pending.
                if(!isWaitForPause) {
                    if(mCurMode == MODE_FIX_GPS){
                        mLocation = null;
                        LocationAgent.this.continueTracking();
                    }
                    if(mClientListener != null) {
                        mClientListener.resetLocation();
                        Log.i(TAG, "notify client : resetLocation");
                    }
                }
            }
        }
    };
    
    public static final String GPS_ENABLED_CHANGE_ACTION = "android.location.GPS_ENABLED_CHANGE";
    public static final String GPS_FIX_CHANGE_ACTION = "android.location.GPS_FIX_CHANGE";
    public static final String EXTRA_ENABLED = "enabled";

    /**
     * Clears all four message codes this Handler handles.
     */
    private void cleanMessages(){
        mHandler.removeMessages(HANDLER_UPDATE_STATUS);
        mHandler.removeMessages(HANDLER_TRACKING_TIMEOUT);
        mHandler.removeMessages(HANDLER_STANDBY_WAIT_PAUSE);
        mHandler.removeMessages(HANDLER_NOTIFY_CLIENT);
    }

    private void registerReceiver() {
        IntentFilter filterGpsActivity = new IntentFilter();
        filterGpsActivity.addAction(GPS_ENABLED_CHANGE_ACTION);
        filterGpsActivity.addAction(GPS_FIX_CHANGE_ACTION);
        // With a null permission and a null scheduler, onReceive runs on the main thread.
        mContext.registerReceiver(mIntentReceiver, filterGpsActivity, null, null);  
        isRegistered = true;
    }
    
    public void unregisterReceiver(){
        // A second call does nothing because isRegistered is already false.
        if (mIntentReceiver != null && isRegistered){
            mContext.unregisterReceiver(mIntentReceiver);
            isRegistered = false;
        }
    }        
    
    /**
     * The date starts at Long.MIN_VALUE, so a GPS entry never counts as recent before its first
     * update. Equality compares only the hash codes of the names.
     */
    private static class  NameAndDate {
        
        public String name;
        public long date;
        
        public NameAndDate(String name) {
            this.name = name; 
            date  = Long.MIN_VALUE;
        }
        
        public boolean equals(Object o) {
            return hashCode() == o.hashCode();
        }
        
        public int hashCode() {
            return name.hashCode();
        }
    }
    
    /**
     * Used only in log messages; unknown codes give null.
     */
    private String getModeString(int mode) {
        String string = null;
        switch (mode) {
        case MODE_STOP:
            string = "MODE_STOP";
            break;
        case MODE_TRACKING:
            string = "MODE_TRACKING";
            break;
        case MODE_TIMEOUT:
            string = "MODE_TIMEOUT";
            break;
        case MODE_FIX_GPS:
            string = "MODE_FIX_GPS";
            break;
        case MODE_FIX_NETWORK:
            string = "MODE_FIX_NETWORK";
            break;
        case MODE_PAUSE_STANDBY:
            string = "MODE_PAUSE_STANDBY";
            break;
        case MODE_PAUSE_WAIT_TIMEOUT:
            string = "MODE_PAUSE_WAIT_TIMEOUT";
            break;
        }
        return string;
    }
}
