package com.htc.android.footprints;

/**
 * Status callbacks from LocationAgentService to its clients; mirrors LocationAgent.AgentListener.
 */
interface ILocationAgentCallback {
    void onUpdateStatus(int mode, int level, double latitude, double longitude);
    void onAgentPause();
    void resetLocation();
    void onLocationChange(double latitude, double longitude);
}
