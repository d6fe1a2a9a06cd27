package com.htc.android.footprints;

import com.htc.android.footprints.ILocationAgentCallback;

/**
 * The location tracking that LocationAgentService offers to the screens bound to it.
 */
interface ILocationAgentService {
    void registerCallback(ILocationAgentCallback callback);
    boolean removeCallback(ILocationAgentCallback callback);
    void setTimeout(long timer);
    void enableMyLocation();
    void stopTracking();
    void shutdownAgent();
    void continueTracking();
    boolean isTracking();
    boolean isTimeout();
    void setTimeoutNotify(boolean notify);
    void stopTrackingWithoutNotify();
    void waitForPause(boolean needEnableMyLocation);
    void onResume(boolean waitPause);
}
