/*
 * A bound Android service that exposes the process-wide LocationAgent to other components through
 * an AIDL binder, and relays the agent's events to every registered client callback. Clients bind,
 * call registerCallback, and then drive tracking through the binder methods, each of which
 * forwards straight to mAgent. onCreate installs one listener on the agent. That listener walks
 * clientList for each event and drops any client whose call throws RemoteException. When no
 * clients remain, a timeout, stop or GPS-fix status makes the service stop tracking on its own.
 * onDestroy empties the list and unregisters the agent's receiver.
 */
package com.htc.android.footprints.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.android.footprints.ILocationAgentCallback;
import com.htc.android.footprints.ILocationAgentService;

import java.util.concurrent.CopyOnWriteArrayList;

public class LocationAgentService extends Service {

	/**
	 * Status codes passed to onUpdateStatus; the values equal the INDICATOR_* codes in
	 * FootprintConstant (stop 10, timeout 12, GPS fix 13, network fix 14).
	 */
	private static final int MODE_FIX_GPS = 13;
	private static final int MODE_FIX_NETWORK = 14;
	private static final int MODE_STOP = 10;
	private static final int MODE_TIMEOUT = 12;
	final static private String TAG = "LocationAgentService";
	/**
	 * Set in onCreate and dereferenced by every binder method; Android runs onCreate before
	 * onBind, so no client can reach the binder while this is still null.
	 */
	private LocationAgent mAgent = null;
	
	// Binder threads register and remove clients while the agent's thread walks the list.
	private CopyOnWriteArrayList<ILocationAgentCallback> clientList = new CopyOnWriteArrayList<ILocationAgentCallback>();

	 
	public LocationAgentService() {
		super();
		Log.v(TAG, "LocationAgentService CTOR");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "Service onCreate");
		mAgent = LocationAgent.instance(getApplicationContext());
		// Replaces any listener the shared agent held before, so only this service instance
		// receives its events.
		mAgent.setAgentListener(new LocationAgent.AgentListener() {
			
			@Override
			public void onUpdateStatus(int status, int signalStrength, double cLat, double cLng) 
			{
				if (clientList.size() == 0)
				{
					// no clients left: stop tracking once it has ended or got a GPS fix
					switch(status)
					{
					// Cases fall through to one stop; a network fix (14) or any other status
					// leaves tracking running with nobody listening.
					case MODE_TIMEOUT:
					case MODE_STOP:
					case MODE_FIX_GPS:
					if (mBinder != null) {
						try {
							// mBinder is this process's own stub, so this is an ordinary method
							// call that reaches mAgent.stopTrackingWithoutNotify.
							mBinder.stopTrackingWithoutNotify();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
						break;
					}
				}
				else
				{
					
					// The copy-on-write list iterates over a snapshot, so removing a dead callback
					// inside the loop throws no ConcurrentModificationException and skips no later
					// client; each removal copies the array.
					for (ILocationAgentCallback callback: clientList)
					{
						Log.d(TAG,"client callback = "+callback);
						try {
							callback.onUpdateStatus(status, signalStrength, cLat, cLng);
						} catch (RemoteException e) {
							e.printStackTrace();
							// a client whose process has died is called no more
							clientList.remove(callback);
						}
						
					}
				}
			}

			@Override
			public void onAgentPause() {
				for (ILocationAgentCallback callback: clientList){
					Log.d(TAG,"client callback = "+callback);
					try {
						callback.onAgentPause();
					} catch (RemoteException e) {
						e.printStackTrace();
						// a client whose process has died is called no more
						clientList.remove(callback);
					}
					}
				
			}

			@Override
			public void resetLocation() {
				for (ILocationAgentCallback callback: clientList){
					Log.d(TAG,"client callback = "+callback);
					try {
						callback.resetLocation();
					} catch (RemoteException e) {
						e.printStackTrace();
						// a client whose process has died is called no more
						clientList.remove(callback);
					}
					}
				
			}

			@Override
			public void onLocationChange(double latitude,
					double longitude) {
				for (ILocationAgentCallback callback: clientList){
					Log.d(TAG,"client callback = "+callback);
					try {
						callback.onLocationChange(latitude, longitude);
					} catch (RemoteException e) {
						e.printStackTrace();
						// a client whose process has died is called no more
						clientList.remove(callback);
					}
					}
				
			}
			
		});
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "Service onDestroy");
		// With the list empty, any event the agent still sends takes the no-client branch instead
		// of calling old clients.
		clientList.clear();
		mAgent.unregisterReceiver();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "Service onBind");
		// Every bind receives this same stub, so all clients share one clientList.
		return mBinder;
	}

	
	
	private final ILocationAgentService.Stub mBinder = new ILocationAgentService.Stub() {

		@Override
		public void registerCallback(ILocationAgentCallback callback)
				throws RemoteException {
			Log.w(TAG, "registerCallback, callback = " + callback);
			// No duplicate check: a callback registered twice gets each event twice until
			// removeCallback has been called twice.
			clientList.add(callback);
		}

		@Override
		public boolean removeCallback(ILocationAgentCallback callback)
				throws RemoteException {
			Log.w(TAG, "removeCallback, callback = " + callback);
			// Removes the first entry equal to the argument and reports whether one was found.
			return clientList.remove(callback);
		}

		@Override
		public void setTimeout(long timer) throws RemoteException {
			Log.d(TAG, "setTimeout");
			mAgent.setTimeout(timer);
		}

		@Override
		public void enableMyLocation() throws RemoteException {
			Log.i(TAG, "enableMyLocation, mAgent = "+mAgent);
			mAgent.enableMyLocation();		
		}

		@Override
		public void stopTracking() throws RemoteException {
			Log.d(TAG, "stopTracking");
			mAgent.stopTracking();
		}

		@Override
		public void shutdownAgent() throws RemoteException {
			Log.d(TAG, "shutdownAgent");
			mAgent.shutdownAgent();
		}

		@Override
		public void continueTracking() throws RemoteException {
			Log.d(TAG, "continueTracking");
			mAgent.continueTracking();
		}

		@Override
		public boolean isTracking() throws RemoteException {
			Log.d(TAG, "isTracking");
			// Reports GPS tracking specifically, through isTrackingGps.
			return mAgent.isTrackingGps();
		}

		@Override
		public boolean isTimeout() throws RemoteException {
			Log.d(TAG, "isTimeout");
			return mAgent.isTrackingTimeout();
		}

		@Override
		public void setTimeoutNotify(boolean notify) throws RemoteException {
			Log.d(TAG, "setTimeoutNotify");
			mAgent.setTimeoutNotify(notify);
			
		}
	
		@Override
		public void stopTrackingWithoutNotify() throws RemoteException {
			Log.d(TAG, "stopTrackingWithoutNotify");
			mAgent.stopTrackingWithoutNotify();
		}

		@Override
		public void waitForPause(boolean needEnableMyLocation)
				throws RemoteException {
			Log.d(TAG, "waitForPause");
			mAgent.waitForPause(needEnableMyLocation);
		}

		@Override
		public void onResume(boolean waitPause) throws RemoteException {
			mAgent.onResume(waitPause);
		}

	};

}
